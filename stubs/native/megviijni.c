/*
 * Stand-in for the native face SDK's JNI library (libmegviijni), not the vendor's library: the
 * native methods of com.megvii.api's FaceDetection, PartsDetection and SmilingTest, handed on to
 * the stand-in detector in libmegvii (megvii.c). Handles are the detector's pointers; 0 means
 * "could not create". Built with the machine's C compiler by build/native.sh.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include "megvii.h"

#define HANDLE(type, value) ((type *) (intptr_t) (value))

/* the first width*height bytes of image, or NULL (and MG_INVALID_ARGUMENT) when it is shorter */
static jbyte *frame(JNIEnv *env, jbyteArray image, jint width, jint height) {
    if (!image || width <= 0 || height <= 0
        || (*env)->GetArrayLength(env, image) < (jlong) width * height)
        return NULL;
    return (*env)->GetByteArrayElements(env, image, NULL);
}

static int release(void *pointer) {
    if (!pointer) return MG_INVALID_HANDLE;
    free(pointer);
    return MG_OK;
}

JNIEXPORT jlong JNICALL Java_com_megvii_api_FaceDetection_nativeCreateHandle(
        JNIEnv *env, jclass cls, jobject context) {
    return (jlong) (intptr_t) mg_face_create_handle();
}

JNIEXPORT jint JNICALL Java_com_megvii_api_FaceDetection_nativeReleaseHandle(
        JNIEnv *env, jclass cls, jlong handle) {
    return release(HANDLE(void, handle));
}

JNIEXPORT jlong JNICALL Java_com_megvii_api_FaceDetection_nativeCreateResult(
        JNIEnv *env, jclass cls, jobject context) {
    return (jlong) (intptr_t) mg_face_create_result();
}

JNIEXPORT jint JNICALL Java_com_megvii_api_FaceDetection_nativeReleaseResult(
        JNIEnv *env, jclass cls, jlong result) {
    return release(HANDLE(void, result));
}

JNIEXPORT jint JNICALL Java_com_megvii_api_FaceDetection_nativeSetMode(
        JNIEnv *env, jclass cls, jlong handle, jint mode) {
    return mg_face_set_mode(HANDLE(mg_face_handle, handle), mode);
}

JNIEXPORT jint JNICALL Java_com_megvii_api_FaceDetection_nativeSetFaceSizeRange(
        JNIEnv *env, jclass cls, jlong handle, jint min_size, jint max_size) {
    return mg_face_set_size_range(HANDLE(mg_face_handle, handle), min_size, max_size);
}

JNIEXPORT jint JNICALL Java_com_megvii_api_FaceDetection_nativeDetect(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray image, jint width, jint height,
        jlong result) {
    jbyte *pixels = frame(env, image, width, height);
    if (!pixels) return MG_INVALID_ARGUMENT;
    int code = mg_face_detect(HANDLE(mg_face_handle, handle), (unsigned char *) pixels, width,
                              height, HANDLE(mg_face_result, result));
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    return code;
}

/* the face count in the high 16 bits, the return code in the low 16 */
JNIEXPORT jint JNICALL Java_com_megvii_api_FaceDetection_nativeGetFaceCount(
        JNIEnv *env, jclass cls, jlong result) {
    mg_face_result *faces = HANDLE(mg_face_result, result);
    return faces ? faces->count << 16 : MG_INVALID_HANDLE;
}

/* {return code, face id, left, top, width, height} */
JNIEXPORT jintArray JNICALL Java_com_megvii_api_FaceDetection_nativeGetFaceInfo(
        JNIEnv *env, jclass cls, jlong result, jint index) {
    mg_face_result *faces = HANDLE(mg_face_result, result);
    jint info[6] = {MG_OK, 0, 0, 0, 0, 0};
    if (!faces) {
        info[0] = MG_INVALID_HANDLE;
    } else if (index < 0 || index >= faces->count) {
        info[0] = MG_INDEX_OUT_OF_RANGE;
    } else {
        mg_face *f = &faces->faces[index];
        info[1] = f->id;
        info[2] = f->left;
        info[3] = f->top;
        info[4] = f->width;
        info[5] = f->height;
    }
    jintArray array = (*env)->NewIntArray(env, 6);
    (*env)->SetIntArrayRegion(env, array, 0, 6, info);
    return array;
}

JNIEXPORT jlong JNICALL Java_com_megvii_api_PartsDetection_nativeCreateHandle(
        JNIEnv *env, jclass cls, jobject context) {
    return (jlong) (intptr_t) calloc(1, 1);
}

JNIEXPORT jint JNICALL Java_com_megvii_api_PartsDetection_nativeReleaseHandle(
        JNIEnv *env, jclass cls, jlong handle) {
    return release(HANDLE(void, handle));
}

JNIEXPORT jlong JNICALL Java_com_megvii_api_PartsDetection_nativeCreateResult(
        JNIEnv *env, jclass cls, jobject context) {
    return (jlong) (intptr_t) calloc(1, sizeof(mg_parts_result));
}

JNIEXPORT jint JNICALL Java_com_megvii_api_PartsDetection_nativeReleaseResult(
        JNIEnv *env, jclass cls, jlong result) {
    return release(HANDLE(void, result));
}

JNIEXPORT jint JNICALL Java_com_megvii_api_PartsDetection_nativeDetectKeyPoint(
        JNIEnv *env, jclass cls, jlong handle, jlong faces, jint index, jbyteArray image,
        jint width, jint height, jlong result) {
    if (!handle) return MG_INVALID_HANDLE;
    jbyte *pixels = frame(env, image, width, height);
    if (!pixels) return MG_INVALID_ARGUMENT;
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    return mg_parts_detect(HANDLE(mg_face_result, faces), index, width, height,
                           HANDLE(mg_parts_result, result));
}

JNIEXPORT jlong JNICALL Java_com_megvii_api_SmilingTest_nativeCreateHandle(
        JNIEnv *env, jclass cls, jobject context) {
    return (jlong) (intptr_t) calloc(1, 1);
}

JNIEXPORT jint JNICALL Java_com_megvii_api_SmilingTest_nativeReleaseHandle(
        JNIEnv *env, jclass cls, jlong handle) {
    return release(HANDLE(void, handle));
}

/* {return code, smile value} */
JNIEXPORT jfloatArray JNICALL Java_com_megvii_api_SmilingTest_nativeSmilingTest(
        JNIEnv *env, jclass cls, jlong handle, jlong parts, jbyteArray image, jint width,
        jint height) {
    jfloat values[2] = {MG_INVALID_HANDLE, 0};
    jbyte *pixels = handle ? frame(env, image, width, height) : NULL;
    if (handle && !pixels) values[0] = MG_INVALID_ARGUMENT;
    if (pixels) {
        values[0] = mg_smile_detect(HANDLE(mg_parts_result, parts), (unsigned char *) pixels,
                                    width, height, &values[1]);
        (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    }
    jfloatArray array = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, array, 0, 2, values);
    return array;
}
