/*
 * Activity that produces a square avatar bitmap, either from a gallery image passed as the
 * intent's data Uri or from the live camera. Without a usable Uri, onCreate checks the camera
 * permission and either requests it or sends the user to a settings screen and cancels. On the
 * first window focus, once views are measured, the frame is sized to the camera preview, or the
 * gallery image goes straight into edit mode. The same button first captures a photo, whose JPEG
 * callback decodes and rotates it into edit mode. A second press snapshots the frame, crops its
 * centre to the mask, passes it to PKTImageCache and finishes with RESULT_OK.
 */
package com.drabeza.playkids.talk.activities.avatarimagecapture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.activities.common.PKTCameraPreview;
import com.drabeza.playkids.talk.activities.common.PKTPermissionsGoSettingsActivity;
import com.drabeza.playkids.talk.activities.common.PKTTouchImageView;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.helper.PKTImageCache;
import com.drabeza.playkids.talk.helper.PKTImageCompressorHelper;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;
import com.drabeza.playkids.talk.utils.PKTPhotoMessageUtils;

import java.io.IOException;
import java.io.InputStream;

import static com.drabeza.playkids.talk.activities.common.PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCamera;

public class PKTAvatarImageCaptureActivity extends PKTBaseActivity {

    private final String LOG_TAG = PKTAvatarImageCaptureActivity.class.getSimpleName();
    /**
     * Request code checked in onRequestPermissionsResult.
     */
    private final int CAMERA_REQUEST = 1;

    private PKTCameraPreview mCameraView;
    ImageButton mTakePicBtn = null;
    /**
     * Holds the decoded gallery or camera bitmap; saveImageViewDrawableToBmp later replaces it
     * with a snapshot of the frame.
     */
    private Bitmap mImage = null;
    /**
     * True while the snap button captures a photo; setEditPicState sets it to false so the next
     * press confirms instead.
     */
    private boolean isTakenPic = true;
    private PKTTouchImageView mImageResult;
    private ImageView mMask;
    private FrameLayout mFrame;
    /**
     * Set only when the gallery image decodes successfully. If decoding fails, the camera path is
     * used.
     */
    private boolean isFromGallery = false;
    /**
     * Makes sure the layout sizing in onWindowFocusChanged runs only once.
     */
    private boolean isPreviewSizeConfigured = false;
    /**
     * Assigned in onCreateOptionsMenu.
     */
    private MenuItem mMenuChangeCamItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pkt_avatar_image_capture);

        // Set toolbar
        setIsToolbarElavated(false);
        configureToolbar(getString(R.string.title_activity_pkt_avatar_image_capture), PKTLayoutUtils.NavigationButtons.Close, R.id.pkt_avatar_image_capture_header, -1);

        // A decode error only shows a toast and leaves isFromGallery false, so the activity falls
        // back to the camera.
        Uri uri = getIntent().getData();
        if (uri != null) {
            InputStream in = null;
            try {
                // From the picture chosen in the gallery.
                in = getContentResolver().openInputStream(uri);
                mImage = BitmapFactory.decodeStream(in);
                if (mImage == null) {
                    Log.e(LOG_TAG, "Error decoding the bitmap file from gallery.");
                    Toast.makeText(this, "Error decoding the bitmap file from gallery.", Toast.LENGTH_SHORT).show();
                } else {
                    isFromGallery = true;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error retrieving picture from gallery. Error: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Closed in finally whether decoding succeeded or not; errors on close are
                // ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        // Check if should setup camera
        if (! isFromGallery) {
            // shouldShowRequestPermissionRationale is also false before the first request, so the
            // stored everShown flag tells the cases apart. If it was never asked, the permission
            // is requested. If it was denied with a rationale due, it is requested again. If it
            // was asked before and no rationale is due, the settings gate opens and this activity
            // cancels.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                boolean everShown = sharedPreferences.contains("permissionCameraEverShown");

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) && everShown) {
                    // Ask the user to authorize the app to use
                    Intent intent = new Intent(this, PKTPermissionsGoSettingsActivity.class);
                    intent.putExtra("type", PermissionGateTypeCamera.toInt());
                    startActivity(intent);

                    // Cancel camera step
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    overridePendingTransition(R.animator.stay, R.animator.slide_out);
                } else {
                    // Log that the permission is requested
                    PKTAnalyticsManager.getInstance().logPermissionOpen(PermissionGateTypeCamera);

                    // Written before requesting, so a later refusal with no rationale can be
                    // recognized as a repeat.
                    sharedPreferences.edit().putBoolean("permissionCameraEverShown", true).apply();

                    // Request permission
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            CAMERA_REQUEST);
                }
            }
        }

        mTakePicBtn = (ImageButton) findViewById(R.id.pkt_avatar_image_capture_btn_snap);

        mMask = ((ImageView) findViewById(R.id.pkt_avatar_image_capture_mask));
        mFrame = ((FrameLayout) findViewById(R.id.pkt_avatar_image_capture_frame));

        setUpCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST: {
                // An empty result array, as when the request is interrupted, leaves the activity
                // as it is. A grant restarts the camera, and a denial cancels and closes the
                // activity.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // User has accepted the permission
                        PKTAnalyticsManager.getInstance().logPermissionAllow(PermissionGateTypeCamera);
                        mCameraView.refreshCamera();
                    } else {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            // User has NOT accepted the permission
                            PKTAnalyticsManager.getInstance().logPermissionNotAllow(PermissionGateTypeCamera);
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                            overridePendingTransition(R.animator.stay, R.animator.slide_out);
                        }
                    }
                }
            }
            // Ends the CAMERA_REQUEST case so it does not fall through to the superclass handler.
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_capture, menu);
        // Get Menu ref
        mMenuChangeCamItem = menu.getItem(0);
        // Set initial cam icon
        chengeCameraIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_change_camera:
                changeCamera(null);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // set animation
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View widths are zero before the first focus, so sizing waits until here. surfaceChanged
        // is called with placeholder arguments only so the preview size gets computed before
        // reconfigureFrameSize reads it.
        if (! isPreviewSizeConfigured) {
            isPreviewSizeConfigured = true;
            if (! isFromGallery) {
                mCameraView.setMinWidth(mMask.getWidth());
                // Get preview size
                mCameraView.surfaceChanged(null, 0, 0, 0);
                // Configure the frame to match the camera preview size
                reconfigureFrameSize();
            } else {
                setEditPicState();
            }
        }
        // Show or hide change cam menu
        if (isFromGallery) {
            mMenuChangeCamItem.setVisible(false);
        } else {
            // With only one camera, the switch item stays visible but disabled.
            if (! mCameraView.hasBothCameras()) {
                mMenuChangeCamItem.setVisible(true);
                mMenuChangeCamItem.setEnabled(false);
            }
            chengeCameraIcon();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the preview and releases the camera when the activity is destroyed.
        mCameraView.stopPreviewAndFreeCamera();
    }

    private void setUpCamera() {
        mImageResult = (PKTTouchImageView) findViewById(R.id.pkt_avatar_image_capture_view);
        mCameraView = (PKTCameraPreview) findViewById(R.id.pkt_avatar_image_capture_preview);

        // In camera mode the screen width is a first minimum width, replaced by the mask width on
        // first focus. In gallery mode the camera is released and its view removed.
        if (! isFromGallery) {
            // That will create a dynamic square Preview where the
            // size volume of the mask can change according to
            // the preview size in the layout.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Set camera view with the stoke width
            // indication. This way it is possible to
            // get the PreviewSize information.
            mCameraView.setMinWidth(dm.widthPixels);

            mFrame.bringChildToFront(mCameraView);
        } else {
            mImageResult.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mFrame.bringChildToFront(mImageResult);
            mCameraView.stopPreviewAndFreeCamera();
            mFrame.removeView(mCameraView);
        }
    }

    private void reconfigureFrameSize() {
        // Preview width and height are used swapped, which gives the frame the preview's shape
        // turned to portrait. For example, a 1280×720 preview with a 600-pixel mask gives a width
        // of 600 and a height of (int)(1280 × 600 / 720) = 1066.
        ViewGroup.LayoutParams resizeFrame = mFrame.getLayoutParams();
        int widthPrev = mCameraView.getPreviewWidth();
        int heightPrev = mCameraView.getPreviewHeight();

        // Set the frame as the preview size
        resizeFrame.height = (int)(widthPrev * ((float) mMask.getWidth() / (float) heightPrev));
        resizeFrame.width = mMask.getWidth();

        // Set the touch image view with same
        // size of the frame
        mImageResult.getLayoutParams().width = resizeFrame.width;
        mImageResult.getLayoutParams().height = resizeFrame.height;
    }

    /**
     * The bitmap must be shown before saveImageViewDrawableToBmp runs, because the snapshot taken
     * from the frame becomes the image that is then scaled. This method also sets the button to
     * confirm and makes it clickable again after a capture.
     */
    private void setEditPicState() {
        mImageResult.setImageBitmap(mImage);
        mFrame.bringChildToFront(mImageResult);

        // Save ZoomImage
        saveImageViewDrawableToBmp();
        // Set image scale size
        mImageResult.setImageAndSetMatrixScale(mImage);

        mFrame.removeView(mCameraView);
        mTakePicBtn.setImageResource(R.drawable.login_register_btn_send);
        isTakenPic = false;
        mTakePicBtn.setClickable(true);
    }

    private void saveImageViewDrawableToBmp() {
        // The drawing cache is read into mImage before caching is switched off.
        mFrame.setDrawingCacheEnabled(true);
        mFrame.buildDrawingCache(true);
        mImage = Bitmap.createBitmap(mFrame.getDrawingCache(true));
        mFrame.setDrawingCacheEnabled(false);
    }

    @Override
    public String screenName() {
        return "Choose Profile Picture";
    }

    // Adds the logic of android bitmap callback to our handler accordingly
    private Camera.PictureCallback jpegHandler = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bitmapDataArray, Camera camera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraView.getCameraId(), info);

            int width = mImageResult.getWidth();
            int height = mImageResult.getHeight();

            int rotation = PKTPhotoMessageUtils.getCameraDisplayOrientation(PKTAvatarImageCaptureActivity.this, mCameraView.getCameraId());
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mImage = PKTImageCompressorHelper.rotateImage(
                        PKTImageCompressorHelper.decodeSampledBitmapFromArray(
                                bitmapDataArray, width, height), rotation, true);
            } else {
                mImage = PKTImageCompressorHelper.rotateImage(
                        PKTImageCompressorHelper.decodeSampledBitmapFromArray(
                                bitmapDataArray, width, height), rotation, false);
            }

            setEditPicState();
        }
    };

    public void snapPicture(View view) {
        // On capture, the button and camera switch stay disabled until the callback's
        // setEditPicState runs. On confirm, the centre is cropped to the mask. For example, a
        // 1080×1400 snapshot with a 600×600 mask gives offsets 240 and 400. If either offset is
        // negative, the whole snapshot is used uncropped.
        if (isTakenPic) {
            mCameraView.capture(jpegHandler);
            // Set Menu
            mMenuChangeCamItem.setVisible(true);
            mMenuChangeCamItem.setEnabled(false);
            // Set Button
            mTakePicBtn.setClickable(false);
        } else {
            saveImageViewDrawableToBmp();

            final int xOffset = (mImage.getWidth() - mMask.getWidth()) / 2;
            final int yOffset = (mImage.getHeight() - mMask.getHeight()) / 2;

            if (xOffset < 0 || yOffset < 0) {
                //se só uma das dimensões for menor, a outra pode ser aplicada, mas achei assim melhor
                PKTImageCache.getInstance().holdTempBitmapWithNoUser(mImage);

            } else {
                // Crop the centre of the bitmap to the mask size
                Bitmap out = Bitmap.createBitmap(mImage,
                        xOffset,
                        yOffset,
                        mMask.getWidth(),
                        mMask.getHeight());

                PKTImageCache.getInstance().holdTempBitmapWithNoUser(out);
            }

            setResult(Activity.RESULT_OK);
            finish();
            overridePendingTransition(R.animator.stay, R.animator.slide_out);
        }
    }

    public void changeCamera(View view) {
        // The frame is resized after switching, because the new camera's preview size can differ.
        mCameraView.changeCamera();
        chengeCameraIcon();
        // Configure the frame
        reconfigureFrameSize();
    }

    /**
     * The icon shows the camera that a tap would switch to: the rear icon while the front camera
     * is active, and the front icon otherwise.
     */
    private void chengeCameraIcon() {
        if (mCameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mMenuChangeCamItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_camera_rear_white_48dp));
        } else {
            mMenuChangeCamItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_camera_front_white_48dp));
        }
    }
}
