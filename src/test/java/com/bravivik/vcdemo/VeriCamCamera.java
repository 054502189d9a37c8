package com.bravivik.vcdemo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravivik.vcdemo.android.AppResources.ResourceIds;
import com.bravivik.vcdemo.android.ui.VCMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * A person in front of VeriCam's camera screen, for tests: the front camera, its surface, and
 * frames that the stand-in detector reads as a straight face or a smile (a bright box as the face,
 * a wide dark mouth as the smile).
 */
public final class VeriCamCamera {
    public static final byte[] STRAIGHT_FACE = frame(24);
    public static final byte[] SMILE = frame(84);

    private VeriCamCamera() {
    }

    /**
     * The host's camera surface: Robolectric's holder has none, and the camera screen needs one. As
     * on a device, it is valid from its first change on, and it keeps the size it was given.
     */
    @Implements(SurfaceView.class)
    public static class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private Rect frame;

            @Override
            public Surface getSurface() {
                Surface surface = new Surface();
                if (frame == null) {
                    surface.release();
                }
                return surface;
            }

            @Override
            public Rect getSurfaceFrame() {
                return frame;
            }

            @Override
            public void emitSurfaceChanged(int format, int width, int height) {
                frame = new Rect(0, 0, width, height);
                super.emitSurfaceChanged(format, width, height);
            }
        };

        @Implementation
        @Override
        protected FakeSurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The device's one camera, a front one. */
    public static void addFrontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Robolectric's camera stores the display orientation as the sensor's, so only 0 stays put
        front.orientation = 0;
        ShadowCamera.addCameraInfo(0, front);
    }

    /** The camera screen's surface comes up. */
    public static void surfaceReady(VCMainActivity main) {
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder)
                ((SurfaceView) main.findViewById(ResourceIds.vc_preview)).getHolder();
        holder.emitSurfaceChanged(0, 640, 480);
    }

    /** One attempt: a straight face until the code shows, the code typed, then a smile. */
    public static String scan(VCMainActivity main) throws Exception {
        String code = faceTheCamera(main);
        push(main, SMILE);
        await(() -> main.findViewById(ResourceIds.vc_result_message).getVisibility() == View.VISIBLE);
        return code;
    }

    /** The attempt's frames but the last smile, with which the screen checks the smile. */
    public static String faceTheCamera(VCMainActivity main) throws Exception {
        String code = showCode(main);
        for (char digit : code.toCharArray()) {
            key(main.findViewById(ResourceIds.vc_number_pad), String.valueOf(digit)).performClick();
        }
        for (int i = 0; i < 6; i++) {
            push(main, STRAIGHT_FACE);
        }
        for (int i = 0; i < 5; i++) {
            push(main, SMILE);
        }
        return code;
    }

    public static String showCode(VCMainActivity main) throws Exception {
        push(main, STRAIGHT_FACE);
        await(() -> main.findViewById(ResourceIds.vc_activation).getVisibility() == View.VISIBLE);
        return ((TextView) main.findViewById(ResourceIds.vc_activation_code)).getText().toString();
    }

    /** Hands a frame to the camera's preview callback and waits until the detection thread took it. */
    public static void push(VCMainActivity main, byte[] frame) throws Exception {
        Camera camera = ReflectionHelpers.getField(main, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        BlockingQueue<byte[]> queue = ReflectionHelpers.getField(main, "frameQueue");
        await(queue::isEmpty);
    }

    public static Button key(View view, String digit) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(digit)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = key(((ViewGroup) view).getChildAt(i), digit);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /**
     * A 640x480 NV21 frame from the front camera; the screen turns it a quarter so that the
     * detector sees a 240x320 grey picture, here a 120x150 face with a mouth this wide.
     */
    private static byte[] frame(int mouth) {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                int col = 239 - y / 2;
                int row = x / 2;
                boolean face = col >= 60 && col < 180 && row >= 80 && row < 230;
                boolean eye = row >= 120 && row < 132 && (Math.abs(col - 92) < 8 || Math.abs(col - 148) < 8);
                boolean gap = row >= 195 && row < 205 && Math.abs(col - 120) < mouth / 2;
                nv21[y * 640 + x] = (byte) (face && !eye && !gap ? 200 : face ? 20 : 30);
            }
        }
        return nv21;
    }
}
