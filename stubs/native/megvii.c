/*
 * Stand-in for the native face SDK (libmegvii), not the vendor's library. A plain detector for
 * the grey (luminance) frames that VCMainActivity hands on:
 * - a face is a bright, compact region whose sides lie within the handle's size range, on a
 *   frame split at the midpoint of its darkest and brightest pixels;
 * - in tracking mode a face that overlaps one of the previous frame's faces keeps its id;
 * - the key points are the face's box, and the smile value (0-100) is the widest dark gap
 *   across the lower third of that box, as a share of the box's width.
 * Built with the machine's C compiler by build/native.sh.
 */
#include <stdlib.h>
#include <string.h>

#include "megvii.h"

mg_face_handle *mg_face_create_handle(void) {
    mg_face_handle *handle = calloc(1, sizeof(mg_face_handle));
    if (handle) {
        handle->min_size = 1;
        handle->max_size = 1 << 30;
    }
    return handle;
}

mg_face_result *mg_face_create_result(void) {
    return calloc(1, sizeof(mg_face_result));
}

int mg_face_set_mode(mg_face_handle *handle, int mode) {
    if (!handle) return MG_INVALID_HANDLE;
    if (mode != MG_DETECTION_MODE_NORMAL && mode != MG_DETECTION_MODE_TRACKING)
        return MG_INVALID_ARGUMENT;
    handle->mode = mode;
    handle->tracked_count = 0;
    return MG_OK;
}

int mg_face_set_size_range(mg_face_handle *handle, int min_size, int max_size) {
    if (!handle) return MG_INVALID_HANDLE;
    if (min_size < 1 || max_size < min_size) return MG_INVALID_ARGUMENT;
    handle->min_size = min_size;
    handle->max_size = max_size;
    return MG_OK;
}

static int overlaps(const mg_face *a, const mg_face *b) {
    return a->left < b->left + b->width && b->left < a->left + a->width
        && a->top < b->top + b->height && b->top < a->top + a->height;
}

/* the bright region around (x, y): its box and pixel count, marking it in seen */
static int fill(const unsigned char *image, int width, int height, int threshold,
                unsigned char *seen, int *stack, int start, mg_face *box) {
    int top = 0, count = 0;
    int left = width, right = -1, upper = height, lower = -1;
    stack[top++] = start;
    seen[start] = 1;
    while (top > 0) {
        int p = stack[--top], x = p % width, y = p / width;
        int next[4] = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1,
                       y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
        count++;
        if (x < left) left = x;
        if (x > right) right = x;
        if (y < upper) upper = y;
        if (y > lower) lower = y;
        for (int i = 0; i < 4; i++) {
            int q = next[i];
            if (q >= 0 && !seen[q] && image[q] >= threshold) {
                seen[q] = 1;
                stack[top++] = q;
            }
        }
    }
    box->left = left;
    box->top = upper;
    box->width = right - left + 1;
    box->height = lower - upper + 1;
    return count;
}

int mg_face_detect(mg_face_handle *handle, const unsigned char *image, int width, int height,
                   mg_face_result *result) {
    if (!handle || !result) return MG_INVALID_HANDLE;
    if (!image || width <= 0 || height <= 0) return MG_INVALID_ARGUMENT;
    int size = width * height, darkest = 255, brightest = 0;
    for (int p = 0; p < size; p++) {
        if (image[p] < darkest) darkest = image[p];
        if (image[p] > brightest) brightest = image[p];
    }
    result->count = 0;
    if (brightest - darkest >= 64) {
        int threshold = (darkest + brightest + 1) / 2;
        unsigned char *seen = calloc(size, 1);
        int *stack = malloc(sizeof(int) * size);
        if (!seen || !stack) {
            free(seen);
            free(stack);
            return MG_INVALID_ARGUMENT;
        }
        for (int p = 0; p < size && result->count < MG_MAX_FACES; p++) {
            if (seen[p] || image[p] < threshold) continue;
            mg_face box;
            int count = fill(image, width, height, threshold, seen, stack, p, &box);
            if (box.width < handle->min_size || box.height < handle->min_size
                || box.width > handle->max_size || box.height > handle->max_size
                || count * 2 < box.width * box.height)
                continue;
            box.id = 0;
            for (int i = 0; handle->mode == MG_DETECTION_MODE_TRACKING
                            && i < handle->tracked_count; i++) {
                if (overlaps(&box, &handle->tracked[i])) box.id = handle->tracked[i].id;
            }
            if (box.id == 0) box.id = ++handle->next_id;
            result->faces[result->count++] = box;
        }
        free(seen);
        free(stack);
    }
    handle->tracked_count = result->count;
    memcpy(handle->tracked, result->faces, sizeof(mg_face) * result->count);
    return MG_OK;
}

int mg_parts_detect(const mg_face_result *faces, int index, int width, int height,
                    mg_parts_result *result) {
    if (!faces || !result) return MG_INVALID_HANDLE;
    if (width <= 0 || height <= 0) return MG_INVALID_ARGUMENT;
    if (index < 0 || index >= faces->count) return MG_INDEX_OUT_OF_RANGE;
    result->face = faces->faces[index];
    result->valid = 1;
    return MG_OK;
}

int mg_smile_detect(const mg_parts_result *parts, const unsigned char *image, int width,
                    int height, float *smile) {
    if (!parts) return MG_INVALID_HANDLE;
    const mg_face *f = &parts->face;
    if (!image || !parts->valid || f->left + f->width > width || f->top + f->height > height)
        return MG_INVALID_ARGUMENT;
    int darkest = 255, brightest = 0, widest = 0;
    for (int y = f->top; y < f->top + f->height; y++) {
        for (int x = f->left; x < f->left + f->width; x++) {
            int v = image[y * width + x];
            if (v < darkest) darkest = v;
            if (v > brightest) brightest = v;
        }
    }
    int threshold = (darkest + brightest + 1) / 2;
    for (int y = f->top + f->height * 2 / 3; y < f->top + f->height; y++) {
        int run = 0;
        for (int x = f->left; x < f->left + f->width; x++) {
            run = image[y * width + x] < threshold ? run + 1 : 0;
            if (run > widest) widest = run;
        }
    }
    *smile = 100.0f * widest / f->width;
    return MG_OK;
}
