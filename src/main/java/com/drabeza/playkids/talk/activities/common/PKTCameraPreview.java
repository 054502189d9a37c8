package com.drabeza.playkids.talk.activities.common;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.drabeza.playkids.talk.utils.PKTLayoutUtils;
import com.drabeza.playkids.talk.utils.PKTPhotoMessageUtils;

import java.util.List;

/**
 * A camera preview surface.
 */
public class PKTCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final String LOG_TAG = PKTCameraPreview.class.getSimpleName();

    private SurfaceHolder mHolder;
    private Camera mCamera = null;
    private int mCameraId = 0;
    private int mInitialCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * 0 selects full-screen sizing in surfaceChanged; any other value selects 4:3 mask sizing.
     */
    private int mMinimumSizeToFitMask = 0; // Minimum size to fit mask
    private int mPreviewWidth;
    private int mPreviewHeight;

    private int mScreenWidth;
    private int mScreenHeight;

    public PKTCameraPreview(Context context) {
        super(context);
        sharedConstructor(context);
    }

    public PKTCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructor(context);
    }

    public PKTCameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructor(context);
    }

    private void sharedConstructor(Context ctx) {
        // Get Screen Size
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // The screen size is read once at construction and is the full-screen sizing target.
        mScreenWidth  = wm.getDefaultDisplay().getWidth();
        mScreenHeight = wm.getDefaultDisplay().getHeight();
        Log.d(LOG_TAG, "Screen width: " + mScreenWidth + " height: " + mScreenHeight);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    /*****************************/
    /** SurfaceHolder Callbacks **/
    /*****************************/
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Look for the initial camera on the list and change mCameraId accordingly
            int numberOfCameras = Camera.getNumberOfCameras();
            // Maps the stored facing to a camera index. If several cameras match, the last one
            // wins. If none matches, mCameraId keeps its previous value (0 at first).
            mInitialCameraFacing = getInitialCamera();

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i=0; i<numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == mInitialCameraFacing) {
                    mCameraId = i;
                }
            }

            // The Surface has been created, acquire the camera and tell it where
            // to draw.
            mCamera = Camera.open(mCameraId);

            int cameraOrientation = PKTPhotoMessageUtils.getCameraDisplayOrientation(getContext(), mCameraId);
            mCamera.setDisplayOrientation(cameraOrientation);

            mCamera.setPreviewDisplay(mHolder);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Fatal error to open the camera.");
            e.printStackTrace();
            // On failure mCamera ends up null, so surfaceChanged skips parameter setup and
            // preview.
            stopPreviewAndFreeCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Also called from createNewCamera with zeros. The w and h arguments are not used.
        if (mCamera != null) {
            // Now that the size is known, set up the camera parameters and begin
            // the preview.
            Camera.Parameters parameters = mCamera.getParameters();

            if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            if (mMinimumSizeToFitMask != 0) {
                Camera.Size previewSize = determineBestSize(parameters.getSupportedPreviewSizes());
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                Camera.Size pictureSize = determineBestSize(parameters.getSupportedPictureSizes());
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                mPreviewHeight = previewSize.height;
                mPreviewWidth = previewSize.width;
            } else {
                // Preview Size
                Log.d(LOG_TAG, "Preview size");
                Camera.Size previewSize = determineBestPicSizeFullScreen(parameters.getSupportedPreviewSizes(), Math.max(mScreenWidth, mScreenHeight), Math.min(mScreenWidth, mScreenHeight));
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                // Picture Size
                Log.d(LOG_TAG, "Picture size");
                // The picture size is matched to the chosen preview size, so captured photos share
                // the preview's shape.
                Camera.Size pictureSize = determineBestPicSizeFullScreen(parameters.getSupportedPictureSizes(), previewSize.width, previewSize.height);
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                // Picture Format in jpeg
                parameters.setPictureFormat(ImageFormat.JPEG);


                mPreviewHeight = previewSize.height;
                mPreviewWidth = previewSize.width;

                // Assumes the view sits in a RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
                float bestScale = PKTLayoutUtils.getBestScale(mPreviewWidth, mPreviewHeight, mScreenHeight, mScreenWidth);
                int previewHeight = (int)(mPreviewWidth  * bestScale);
                // Width and height are swapped against the preview size for a portrait view. With
                // bestScale 1.5, a 1280x720 preview gives a view 1080 wide and 1920 tall.
                int previewWidth  = (int)(mPreviewHeight * bestScale);

                layoutParams.height = previewHeight;
                layoutParams.width  = previewWidth ;
                this.setLayoutParams(layoutParams);
            }

            // Parameters must be applied before startPreview.
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            stopPreviewAndFreeCamera();
        }
    }

    public void capture(Camera.PictureCallback callback) {
        if (mCamera != null) {
            // Shutter and raw callbacks are null, so only the JPEG callback is delivered.
            mCamera.takePicture(null, null, callback);
        }
    }

    /**
     * Determines the biggest preview size possible with a 4/3 ratio and that
     * will fit the minimum required dimension specified by the mask. If there is
     * no size that fulfills this requirement the first size of the list is chosen
     * @param sizes The list of possible preview sizes
     * @return successfulSize The best determined size
     */
    private Camera.Size determineBestSize(List<Camera.Size> sizes) {
        Camera.Size successfulSize = null;

        for (Camera.Size size : sizes) {
            // Uses integer division. 640x480 gives 160 == 160 and passes; 1280x720 gives 320 vs
            // 240 and fails.
            boolean ratioKeeped = (size.width / 4 == size.height / 3);
            boolean isBiggerThanSuccessfulSize = successfulSize == null || size.width > successfulSize.width;
            boolean hasAdequateSize = size.width >= mMinimumSizeToFitMask;

            // We choose the bigger size that fit the mask and keeps the ratio
            if (ratioKeeped && hasAdequateSize && isBiggerThanSuccessfulSize) {
                successfulSize = size;
            }
        }

        // Case a size that fulfills the requirement above was not found
        if (successfulSize == null) {
            // An empty list makes get(0) throw.
            successfulSize = sizes.get(0);
        }

        return successfulSize;
    }
    /**
     * Picks the size whose aspect ratio is close to w / h and whose height is
     * closest to h. If no size matches the ratio, the closest height is chosen
     * @param sizes The list of possible sizes
     * @param w The target width
     * @param h The target height
     * @return sizeResolution The best determined size
     */
    private Camera.Size determineBestPicSizeFullScreen(List<Camera.Size> sizes, int w, int h) {
        // Tolerance on the width/height ratio. For a 1920x1080 target (1.78), 1280x720 (1.78)
        // passes and 640x480 (1.33) is skipped.
        final double ASPECT_TOLERANCE = 0.2;

        Camera.Size sizeResolution;

        // A null list yields null.
        if(sizes == null){
            return null;
        }
        else{
            sizeResolution = null;

            double screenAspect = (double)w / h;
            double minDelta = Double.MAX_VALUE;

            for (Camera.Size size : sizes) {
                double aspect = (double)size.width / size.height;

                if (Math.abs(aspect - screenAspect) > ASPECT_TOLERANCE) continue;
                // Strict comparison, so on equal height distance the earlier size in the list is
                // kept.
                if (Math.abs(size.height - h) < minDelta) {
                    sizeResolution = size;
                    minDelta = Math.abs(size.height - h);
                }
            }

            // Fallback ignores the aspect ratio, so any non-empty list yields a size.
            if (sizeResolution == null) {
                minDelta = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - h) < minDelta) {
                        sizeResolution = size;
                        minDelta = Math.abs(size.height - h);
                    }
                }
            }
        }
        return sizeResolution;
    }

    /*************************/
    /** Custom Camera Stuff **/
    /*************************/

    public void stopPreviewAndFreeCamera() {
        // Once the camera is freed, calling this again does nothing.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Switches mCameraId to the index of a camera with the other facing, if one exists, and
     * stores the facing of the selected camera. The stored value is later read back as a facing
     * in surfaceCreated.
     */
    public void changeCamera() {
        if (hasBothCameras()) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, cameraInfo);
            int newFacing = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == newFacing) {
                    mCameraId = i;
                }
            }
            Camera.getCameraInfo(mCameraId, cameraInfo);
            saveLastCamera(cameraInfo.facing); // Save the new selected camera so it will remain after screen reload
            createNewCamera();
        }
    }

    public void refreshCamera(){
        createNewCamera();
    }

    public void saveLastCamera(int cameraFacing) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("preferredCameraFacing", cameraFacing).apply();
    }

    public int getInitialCamera() {
        return  PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("preferredCameraFacing", Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBothCameras() {
        // Counts cameras only and does not check their facings.
        return Camera.getNumberOfCameras() > 1;
    }

    public int getCameraId() {
        return mCameraId;
    }

    private void createNewCamera() {
        try {
            // The held camera must be released before another can be opened.
            stopPreviewAndFreeCamera();
            mCamera = Camera.open(mCameraId);
            int cameraOrientation = PKTPhotoMessageUtils.getCameraDisplayOrientation(getContext(), mCameraId);
            mCamera.setDisplayOrientation(cameraOrientation);
            mCamera.setPreviewDisplay(mHolder);
            // Reruns sizing and starts the preview for the new camera. The arguments are ignored.
            surfaceChanged(null, 0, 0, 0);
            Log.v(LOG_TAG, "mPreviewWidth: " + mPreviewWidth);
            Log.v(LOG_TAG, "mPreviewHeight: " + mPreviewHeight);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error to open the camera.");
            e.printStackTrace();
        }
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    /**
     * Takes effect at the next surfaceChanged. Passing 0 returns to full-screen sizing.
     */
    public void setMinWidth(int minimumSizeToFitMask) {
        mMinimumSizeToFitMask = minimumSizeToFitMask;
    }
}
