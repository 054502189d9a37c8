/*
 * Wraps the native smile scorer, the last step after face and key point detection. It takes a
 * PartsResult and the same image and returns a smile score. The handle follows the other
 * detectors' pattern, null when the native pointer is 0, with statuses checked by ResultCheck.
 */
package com.megvii.api;

import android.content.Context;

import com.megvii.api.error.MegviiException;

/**
 * 微笑程度测试，需要人脸关键点作为输入
 */
public final class SmilingTest {
    static {
        System.loadLibrary("megvii");
        System.loadLibrary("megviijni");
    }

    /**
     * 创建微笑测试的Handle
     *
     * @param context ANDROID程序上下文
     * @return 微笑测试的Handle, 失败返回null
     */
    public static SmilingHandle createHandle(final Context context) {
        long handle = nativeCreateHandle(context);
        // Same null-on-zero rule as the other detectors, with the test written the other way
        // round.
        return handle == 0 ? null : new SmilingHandle(handle);
    }

    private static native long nativeCreateHandle(Context context);

    /**
     * 释放微笑测试的Handle
     *
     * @param smilingHandle 微笑测试的Handle
     */
    public static void releaseHandle(final SmilingHandle smilingHandle)
            throws MegviiException {
        ResultCheck.checkResult(nativeReleaseHandle(smilingHandle.handle));
    }

    private static native int nativeReleaseHandle(long smilingHandle);

    /**
     * 微笑程度测试
     *
     * @param smilingHandle 微笑测试的Handle
     * @param partsResult   依赖关键点检测的结果
     * @param image         图像数据
     * @param imageWidth    图像的宽度
     * @param imageHeight   图像的高度
     * @return 输出的微笑程度
     */
    public static float detectSmile(final SmilingHandle smilingHandle,
                                    final PartsDetection.PartsResult partsResult, final byte[] image,
                                    final int imageWidth, final int imageHeight) throws MegviiException {
        float[] floats = nativeSmilingTest(smilingHandle.handle,
                partsResult.handle, image, imageWidth, imageHeight);
        // Status and score come back in one float array; the status is cast to int, so 2.0 becomes
        // 2 and throws MG_INVALID_HANDLE.
        ResultCheck.checkResult((int) floats[0]);
        // Read only after the status check, so callers never get a score from a failed call.
        return floats[1];
    }

    private static native float[] nativeSmilingTest(long smilingHandle,
                                                    long partsResult, byte[] image, int imageWidth, int imageHeight);

    /**
     * 微笑测试的Handle，等价于一个检测器
     */
    public static final class SmilingHandle {
        long handle;

        public SmilingHandle(long handle) {
            this.handle = handle;
        }
    }
}
