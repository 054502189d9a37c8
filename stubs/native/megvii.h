/*
 * Stand-in for the native face SDK (libmegvii), not the vendor's library: the plain C interface
 * of a small detector that libmegviijni (megviijni.c) exposes to com.megvii.api. Return codes are
 * those that ResultCheck knows.
 */
#ifndef MEGVII_STAND_IN_H
#define MEGVII_STAND_IN_H

#define MG_OK 0
#define MG_INVALID_ARGUMENT 1
#define MG_INVALID_HANDLE 2
#define MG_INDEX_OUT_OF_RANGE 3

#define MG_DETECTION_MODE_NORMAL 0
#define MG_DETECTION_MODE_TRACKING 1

#define MG_MAX_FACES 8

typedef struct {
    int id, left, top, width, height;
} mg_face;

typedef struct {
    int mode, min_size, max_size, next_id, tracked_count;
    mg_face tracked[MG_MAX_FACES];
} mg_face_handle;

typedef struct {
    int count;
    mg_face faces[MG_MAX_FACES];
} mg_face_result;

typedef struct {
    int valid;
    mg_face face;
} mg_parts_result;

mg_face_handle *mg_face_create_handle(void);
mg_face_result *mg_face_create_result(void);
int mg_face_set_mode(mg_face_handle *handle, int mode);
int mg_face_set_size_range(mg_face_handle *handle, int min_size, int max_size);
int mg_face_detect(mg_face_handle *handle, const unsigned char *image, int width, int height,
                   mg_face_result *result);
int mg_parts_detect(const mg_face_result *faces, int index, int width, int height,
                    mg_parts_result *result);
int mg_smile_detect(const mg_parts_result *parts, const unsigned char *image, int width,
                    int height, float *smile);

#endif
