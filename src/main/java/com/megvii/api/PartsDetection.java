/*
 * Wraps the native key point detector, which works on one face of a FaceDetection result. Its
 * handles and results are native pointers held in PartsHandle and PartsResult, or null when
 * creation returns 0, and each native status goes through ResultCheck. detectKeyPoint writes into
 * a PartsResult, which SmilingTest.detectSmile then takes as input. Loading the same two libraries
 * here lets this class be used before FaceDetection is touched.
 */
package com.megvii.api;

import android.content.Context;

import com.megvii.api.error.MegviiException;

/**
 * 关键点检测，依赖于人脸检测的结果
 */
public final class PartsDetection {
    static {
        System.loadLibrary("megvii");
        System.loadLibrary("megviijni");
    }

    /**
     * 创建关键点检测的Handle
     *
     * @param context ANDROID程序上下文
     * @return 关键点检测的Handle, 失败返回null
     */
    public static PartsHandle createHandle(final Context context) {
        long handle = nativeCreateHandle(context);
        // A zero native pointer means failure and gives null.
        return handle != 0 ? new PartsHandle(handle) : null;
    }

    private static native long nativeCreateHandle(Context context);

    /**
     * 释放关键点检测的Handle
     *
     * @param partsHandle 需要释放的Handle
     */
    public static void releaseHandle(final PartsHandle partsHandle)
            throws MegviiException {
        ResultCheck.checkResult(nativeReleaseHandle(partsHandle.handle));
    }

    private static native int nativeReleaseHandle(long partsHandle);

    /**
     * 创建关键点检测的结果
     *
     * @param context ANDROID程序上下文
     * @return 关键点检测结果, 失败返回null
     */
    public static PartsResult createResult(final Context context) {
        long result = nativeCreateResult(context);
        return result != 0 ? new PartsResult(result) : null;
    }

    private static native long nativeCreateResult(Context context);

    /**
     * 释放关键点检测结果
     *
     * @param partsResult 需要释放的关键点检测结果
     */
    public static void releaseResult(final PartsResult partsResult)
            throws MegviiException {
        ResultCheck.checkResult(nativeReleaseResult(partsResult.handle));
    }

    private static native int nativeReleaseResult(long partsResult);

    /**
     * 进行关键点检测
     *
     * @param partsHandle 关键点检测的Handle
     * @param faceResult  人脸的结果
     * @param faceIndex   指定进行关键点检测的人脸
     * @param image       图像数据
     * @param imageWidth  图像数据的宽度
     * @param imageHeight 图像数据的高度
     * @param result      输出的关键点检测结果
     */
    public static void detectKeyPoint(final PartsHandle partsHandle,
                                      final FaceDetection.FaceResult faceResult, final int faceIndex,
                                      final byte[] image, final int imageWidth, final int imageHeight,
                                      final PartsResult result) throws MegviiException {
        // faceIndex selects which face of faceResult is used; a native status of 3 surfaces as
        // MG_INDEX_OUT_OF_RANGE.
        ResultCheck.checkResult(nativeDetectKeyPoint(partsHandle.handle,
                faceResult.handle, faceIndex, image, imageWidth, imageHeight,
                result.handle));
    }

    private static native int nativeDetectKeyPoint(long partsHandle,
                                                   long faceResult, int faceIndex, byte[] image, int imageWidth,
                                                   int imageHeight, long result);

    /**
     * 关键点检测的Handle，等价于检测器
     */
    public static class PartsHandle {
        /**
         * Package-visible native pointer for this detector.
         */
        long handle;

        private PartsHandle(long handle) {
            this.handle = handle;
        }
    }

    /**
     * 关键点检测结果
     */
    public static class PartsResult {
        /**
         * Package-visible so SmilingTest can pass this pointer to its native call.
         */
        long handle;

        private PartsResult(long handle) {
            this.handle = handle;
        }
    }
}
