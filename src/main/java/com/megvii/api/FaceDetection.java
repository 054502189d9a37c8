/*
 * Wraps the native face detector. The create calls return native pointers boxed in FaceHandle and
 * FaceResult, or null when the native side returns 0. The usual order is createHandle and
 * createResult, optionally setMode and setFaceSizeRange, then detect to fill the result, then
 * getFaceCount and getFaceInfo to read it, and finally releasing both objects. Every native status
 * passes through ResultCheck, which turns codes 1 to 3 into MegviiException. The filled FaceResult
 * is also the input of PartsDetection.detectKeyPoint.
 */
package com.megvii.api;

import android.content.Context;
import android.graphics.Rect;

import com.megvii.api.error.MegviiException;

/**
 * 人脸检测
 */
public final class FaceDetection {
    static {
        // Loaded in this order when the class initializes; a missing library throws
        // UnsatisfiedLinkError on first use of the class.
        System.loadLibrary("megvii");
        System.loadLibrary("megviijni");
    }

    /**
     * 创建人脸检测的Handle
     *
     * @param context ANDROID程序上下文
     * @return 检测器的Handle，失败返回null
     */
    public static FaceHandle createHandle(final Context context) {
        long handle = nativeCreateHandle(context);
        // A zero native pointer means creation failed, so callers must check for null.
        return handle != 0 ? new FaceHandle(handle) : null;
    }

    private static native long nativeCreateHandle(Context context);

    /**
     * 释放人脸检测的Handle
     *
     * @param faceHandle 需要释放的Handle
     */
    public static void releaseHandle(final FaceHandle faceHandle)
            throws MegviiException {
        // The release status is checked like every other call; the wrapper keeps its long value
        // afterwards.
        ResultCheck.checkResult(nativeReleaseHandle(faceHandle.handle));
    }

    private static native int nativeReleaseHandle(long faceHandle);

    /**
     * 创建人脸检测结果
     *
     * @param context ANDROID程序上下文
     * @return 人脸检测结果，失败返回null
     */
    public static FaceResult createResult(final Context context) {
        long result = nativeCreateResult(context);
        return result != 0 ? new FaceResult(result) : null;
    }

    private static native long nativeCreateResult(Context context);

    /**
     * 释放人脸检测结果
     *
     * @param faceResult 需要释放人脸检测结果
     */
    public static void releaseResult(final FaceResult faceResult)
            throws MegviiException {
        ResultCheck.checkResult(nativeReleaseResult(faceResult.handle));
    }

    private static native int nativeReleaseResult(long faceResult);

    /**
     * 设置人脸检测工作模式
     *
     * @param faceHandle 人脸检测器的Handle
     * @param mode       检测工作模式
     */
    public static void setMode(final FaceHandle faceHandle,
                               final DetectionMode mode) throws MegviiException {
        // The enum ordinal is the native mode value, NORMAL 0 and TRACKING 1, so reordering the
        // constants changes what the native side receives.
        ResultCheck
                .checkResult(nativeSetMode(faceHandle.handle, mode.ordinal()));
    }

    private static native int nativeSetMode(long faceHandle, int mode);

    /**
     * 设置人脸检测范围
     *
     * @param faceHandle  人脸检测器的Handle
     * @param minFaceSize 检测范围的下限
     * @param maxFaceSize 检测范围的上限
     */
    public static void setFaceSizeRange(final FaceHandle faceHandle,
                                        final int minFaceSize, final int maxFaceSize)
            throws MegviiException {
        ResultCheck.checkResult(nativeSetFaceSizeRange(faceHandle.handle,
                minFaceSize, maxFaceSize));
    }

    private static native int nativeSetFaceSizeRange(long faceHandle,
                                                     int minFaceSize, int maxFaceSize);

    /**
     * 进行人脸检测
     *
     * @param faceHandle  人脸检测器的Handle
     * @param image       图像数据
     * @param imageWidth  图像宽度
     * @param imageHeight 图像高度
     * @param result      人脸检测结果
     */
    public static void detect(final FaceHandle faceHandle, final byte[] image,
                              final int imageWidth, final int imageHeight, final FaceResult result)
            throws MegviiException {
        // The native side writes into result, which getFaceCount and getFaceInfo read afterwards.
        ResultCheck.checkResult(nativeDetect(faceHandle.handle, image,
                imageWidth, imageHeight, result.handle));
    }

    private static native int nativeDetect(long faceHandle, byte[] image,
                                           int imageWidth, int imageHeight, long result);

    /**
     * 获取人脸个数
     *
     * @param result 人脸检测结果
     * @return 人脸个数
     */
    public static int getFaceCount(final FaceResult result)
            throws MegviiException {
        // 低16位为返回码，高16位为人脸个数
        int v = nativeGetFaceCount(result.handle);
        // Example: v = 0x00020000 gives status 0 and count 2; v = 2 throws MG_INVALID_HANDLE
        // before any count is returned.
        ResultCheck.checkResult(v & 0xffff);
        return v >> 16;
    }

    private static native int nativeGetFaceCount(long result);

    /**
     * 获取人脸信息
     *
     * @param result     人脸检测结果
     * @param faceNumber 某一个人脸的编号
     * @return 指定的人脸信息
     */
    public static FaceInfo getFaceInfo(final FaceResult result,
                                   final int faceNumber) throws MegviiException {
        // Array layout: index 0 is the status, then face id, left, top, width and height.
        int[] v = nativeGetFaceInfo(result.handle, faceNumber);
        ResultCheck.checkResult(v[0]);
        // The status is checked before the other entries are used.
        return new FaceInfo(v[1], v[2], v[3], v[4], v[5]);
    }

    private static native int[] nativeGetFaceInfo(long result, int faceNumber);

    /**
     * 检测工作模式
     */
    public static enum DetectionMode {
        MG_DETECTION_MODE_NORMAL,

        MG_DETECTION_MODE_TRACKING
    }

    /**
     * 人脸检测的Handle，等价于一个检测器
     */
    public static final class FaceHandle {
        /**
         * Package-visible so the other detector classes can pass this pointer to their native
         * calls.
         */
        long handle;

        private FaceHandle(long handle) {
            this.handle = handle;
        }
    }

    /**
     * 人脸检测的结果
     */
    public static final class FaceResult {
        long handle;

        private FaceResult(long handle) {
            this.handle = handle;
        }
    }

    /**
     * 单个人脸的信息
     */
    public static class FaceInfo {
        public FaceInfo(int id, int left, int top, int width, int height) {
            faceId = id;
            // Width and height become the right and bottom edges: id 7 with 10, 20, 30, 40 gives
            // Rect(10, 20, 40, 60).
            bounds = new Rect(left, top, left + width, top + height);
        }

        int faceId;
        /**
         * No getter exists for bounds, so only code in this package reads it.
         */
        Rect bounds;

        public int getFaceId() {
            return faceId;
        }
    }
}
