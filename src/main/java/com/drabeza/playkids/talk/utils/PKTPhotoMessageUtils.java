/*
 * Binds photo chat messages into list rows and zooms them fullscreen. createViewPhotoHolder finds
 * the sender and receiver sub-layouts and tilts each around a fixed pivot. setPhotoAlignment shows
 * one side and calls loadPhoto, which displays a blurred copy of the given bitmap and swaps in the
 * full image when Picasso delivers it. It then installs a tap listener that runs startZoomingView,
 * which animates the photo into the activity's fullscreen view and, once fullscreen is reported,
 * wires the share and composer buttons. One static flag, set and cleared by the zoom status
 * callback and cleared on bind, blocks new zooms while a photo is fullscreen.
 */
package com.drabeza.playkids.talk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.chat.photocomposer.PhotoComposerActivity;
import com.drabeza.playkids.talk.activities.common.PKTFullscreenImageView;
import com.drabeza.playkids.talk.activities.common.PKTMomentsDialog;
import com.drabeza.playkids.talk.activities.common.PKTPermissionsGoSettingsActivity;
import com.drabeza.playkids.talk.adapters.MessageListAdapter;
import com.drabeza.playkids.talk.helper.PKTImageCompressorHelper;
import com.drabeza.playkids.talk.helper.PKTShareHelper;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.model.PKTMessage;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

public class PKTPhotoMessageUtils {

    private static final int SHORT_ANIMATION_DURATION = 550;
    /**
     * Request code for the storage permission request; the activity's permission result callback
     * receives this value back.
     */
    private static final int EXTERNAL_STORAGE_REQUEST = 1;
    /**
     * Tilt in degrees: sender layouts rotate by +12 and receiver layouts by -12, and the same
     * signed value is forwarded as viewAngle to the zoom animation.
     */
    private static final int PHOTO_ANGLE = 12;

    /**
     * Static, so one flag is shared by every list and activity that uses this class; while true,
     * startZoomingView starts no new zoom.
     */
    private static boolean mIsFullScreen = false;

    ///////////////////////
    // PUBLIC FUNCTIONS ///
    ///////////////////////

    public static void setPhotoAlignment(final MessageListAdapter.ViewPhotoHolder viewHolder, String remoteImagePath,
                                         Bitmap photoBitmap, boolean isRightAligned, final Activity context,
                                         final String cryptoKey, final boolean isMonitored) {

        // A bind clears the shared fullscreen flag unless this chat is showing a photo fullscreen,
        // so a flag left from an earlier chat does not make startZoomingView ignore the next tap.
        if (context.findViewById(R.id.fullscreen_image).getVisibility() != View.VISIBLE) {
            mIsFullScreen = false;
        }

        // Right-aligned rows show the sender layout and hide the receiver layout and avatar; the
        // other branch does the reverse, so a recycled holder ends with exactly one side visible.
        if(isRightAligned) {

            viewHolder.contentReceiver.setVisibility(View.GONE);
            viewHolder.mAvatarFrame.setVisibility(View.GONE);
            viewHolder.contentSender.setVisibility(View.VISIBLE);

            // getDimensionPixelSize rounds to whole pixels; these sizes go to PhotoTransformation
            // for both the blurred preview and the loaded image.
            int senderWidth = context.getResources().getDimensionPixelSize(R.dimen.sender_image_width);
            int senderHeight = context.getResources().getDimensionPixelSize(R.dimen.sender_image_height);

            loadPhoto(context, photoBitmap, viewHolder.photoImageViewSender, viewHolder, remoteImagePath, cryptoKey, PHOTO_ANGLE, senderWidth, senderHeight, true, viewHolder.photoSenderDownloadProgress, isMonitored);

        } else {

            viewHolder.contentSender.setVisibility(View.GONE);
            viewHolder.contentReceiver.setVisibility(View.VISIBLE);
            viewHolder.mAvatarFrame.setVisibility(View.VISIBLE);

            int receiverWidth = context.getResources().getDimensionPixelSize(R.dimen.receiver_image_width);
            int receiverHeight = context.getResources().getDimensionPixelSize(R.dimen.receiver_image_height);

            loadPhoto(context, photoBitmap, viewHolder.photoImageViewReceiver, viewHolder, remoteImagePath, cryptoKey, -PHOTO_ANGLE, receiverWidth, receiverHeight, false, viewHolder.photoReceiverDownloadProgress, isMonitored);
        }
    }

    /**
     * Shows a placeholder at once and the real photo later: the local bitmap is blurred and
     * resized as a preview, the spinner appears, and a Picasso request for remoteImagePath fills
     * the same view when it succeeds.
     */
    public static void loadPhoto(final Activity context, Bitmap photoBitmap, final ImageView photoImageView, final MessageListAdapter.ViewPhotoHolder holder, final String remoteImagePath, String cryptoKey, final int angle, final int imageWidth, final int imageHeight, final boolean isRightAligned, final ProgressBar photSenderProgress, final boolean isMonitored) {

        // photoBitmap must be non-null, since its width and height are read here; the blur keeps
        // its full size and only PhotoTransformation scales it to imageWidth by imageHeight.
        Bitmap blurredTransform = PKTImageCompressorHelper.blur(context, photoBitmap, photoBitmap.getWidth(), photoBitmap.getHeight());
        PhotoTransformation classicTransform = new PhotoTransformation(imageWidth, imageHeight);

        photoImageView.setImageBitmap(classicTransform.transform(blurredTransform));

        // Only onBitmapLoaded hides the spinner; the failure and prepare callbacks are empty, so
        // after a failed load the spinner and blurred preview stay as they are.
        photSenderProgress.setVisibility(View.VISIBLE);
        // Picasso holds targets only weakly, so keeping this one in the holder field keeps it
        // reachable until the load ends; a later bind of the same holder replaces it.
        holder.photoTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                PhotoTransformation classicTransform = new PhotoTransformation(imageWidth, imageHeight);
                photSenderProgress.setVisibility(View.GONE);
                photoImageView.setImageBitmap(classicTransform.transform(bitmap));
                // The zoom listener is attached only once the full bitmap arrives and captures
                // that bitmap for zooming and sharing; !isRightAligned makes receiver photos
                // animate as the left-side image.
                setOnPhotoClick(context, photoImageView, bitmap, remoteImagePath, angle, !isRightAligned, isMonitored);
            }
            @Override public void onBitmapFailed(Drawable errorDrawable) {}
            @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };

        PKTPicassoHelper.addCryptoKey(remoteImagePath, cryptoKey);
        PKTPicassoHelper.getPicassoPKTGeneral(context).load(remoteImagePath).into(holder.photoTarget);
    }

    /**
     * Finds both sides' views and sets their pivots and tilt once, so setPhotoAlignment only
     * toggles visibility and loads images on each bind.
     */
    public static MessageListAdapter.ViewPhotoHolder createViewPhotoHolder(View view, Activity context) {
        MessageListAdapter.ViewPhotoHolder holder = new MessageListAdapter.ViewPhotoHolder(view);

        holder.mAvatarFrame = (RelativeLayout) view.findViewById(R.id.avatar_frame);
        holder.mAvatarImage = (ImageView) view.findViewById(R.id.avatar_image);
        holder.mAvatarBorder = (ImageView) view.findViewById(R.id.avatar_border);

        holder.contentReceiver = (RelativeLayout) view.findViewById(R.id.contentPhotoReceiver);
        holder.photoImageViewReceiver = (ImageView) view.findViewById(R.id.photoReceiver);
        holder.borderImageViewReceiver = (ImageView) view.findViewById(R.id.borderReceiver);
        holder.photoReceiverDownloadProgress = (ProgressBar) view.findViewById(R.id.photo_receiver_progress);

        // Receiver pivot: half the layout height down, and the left margin plus half the border
        // width across; e.g. a 16 px margin and a 200 px border give pivotX 116.
        float receiverLayoutPivotY = context.getResources().getDimension(R.dimen.receiver_layout_height) / 2;
        float receiverLayoutPivotX = context.getResources().getDimension(R.dimen.receiver_layout_margin_left) + context.getResources().getDimension(R.dimen.receiver_border_width) / 2;

        holder.contentReceiver.setPivotX(receiverLayoutPivotX);
        holder.contentReceiver.setPivotY(receiverLayoutPivotY);
        holder.contentReceiver.setRotation(-PHOTO_ANGLE);

        holder.contentSender = (RelativeLayout) view.findViewById(R.id.contentPhotoSender);
        holder.photoImageViewSender = (ImageView) view.findViewById(R.id.photoSender);
        holder.borderImageViewSender = (ImageView) view.findViewById(R.id.borderSender);
        holder.photoSenderDownloadProgress = (ProgressBar) view.findViewById(R.id.photo_sender_progress);

        float senderLayoutPivotY = context.getResources().getDimension(R.dimen.sender_layout_height) / 2;
        // Sender pivot is measured from the display width: a 1080 px display with a 200 px border
        // gives pivotX 1080 - 100 = 980, which lines up with the border only when the row spans
        // the full display.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = context.getWindowManager();
        wm.getDefaultDisplay().getMetrics(metrics);
        float senderBorderWidth = context.getResources().getDimension(R.dimen.sender_border_width);
        float senderLayoutPivotX = metrics.widthPixels - (senderBorderWidth / 2);

        holder.contentSender.setPivotX(senderLayoutPivotX);
        holder.contentSender.setPivotY(senderLayoutPivotY);
        holder.contentSender.setRotation(PHOTO_ANGLE);

        return holder;
    }

    //################################
    // ZOOM ANIMATION ZONE ###########
    //################################/

    private static void setOnPhotoClick(final Activity context, final ImageView photoImageView, final Bitmap bmp, final String remotePath, final int viewAngle, final boolean animatingImageOnLeft, final boolean isMonitored) {

        photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startZoomingView(context, photoImageView, bmp, remotePath, viewAngle, animatingImageOnLeft, isMonitored);
            }
        });
    }

    /**
     * The activity layout must contain the fullscreen image view and both buttons, since they are
     * looked up by id and used directly.
     */
    public static void startZoomingView(final Activity context, final ImageView view, final Bitmap bmp, final String remotePath, final int viewAngle, final boolean animatingImageOnLeft, final boolean isMonitored) {

        final PKTFullscreenImageView expandedImageView = (PKTFullscreenImageView) context.findViewById(R.id.fullscreen_image);
        final Button button = (Button) context.findViewById(R.id.fullscreen_image_composer_btn);
        final Button shareButton= (Button) context.findViewById(R.id.fullscreen_image_share_btn_btn);

        // Ignore taps while an image is already shown fullscreen
        if (!mIsFullScreen) {

            // The callback gets true when the image has become fullscreen and false otherwise;
            // only the true case wires the buttons, so their listeners are set for the photo being
            // shown.
            expandedImageView.startZoomingAnimation(view, bmp, viewAngle, SHORT_ANIMATION_DURATION, button, shareButton, animatingImageOnLeft, isMonitored, new PKTFullscreenImageView.FullScreenStatusCallback() {
                @Override
                public void isFullscrenStatusChanged(boolean status) {

                    // Treated as a child only when a current user exists and is not a parent; with
                    // no current user, this check does not block the share button or the moments
                    // dialog.
                    boolean isChild = PKTChatManager.getInstance().getCurrentUser() != null && PKTChatManager.getInstance().getCurrentUser().isParent() == false;

                    if (status) {

                        mIsFullScreen = true;

                        if (! PKTMomentsDialog.hasEverShown(context) && ! isChild) {
                            new PKTMomentsDialog(context).show();
                        }

                        // Share is offered only to non-child users and only when isMonitored is
                        // false; otherwise the button is hidden.
                        if (isChild == false && isMonitored == false) {

                            shareButton.setVisibility(View.VISIBLE);
                            shareButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Without storage permission the tap only asks for it or opens
                                    // the settings gate; sharing needs another tap once permission
                                    // is granted, because this listener does not retry after the
                                    // request.
                                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                                        // shouldShowRequestPermissionRationale is false both
                                        // before the first request and after the user blocks
                                        // further prompts, so this stored key tells the two apart:
                                        // the first time requests, and later false answers go to
                                        // the settings screen.
                                        boolean everRequested = sharedPreferences.contains("permissionExternalEverShown");
                                        if(ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) || !everRequested)
                                        {

                                            // The key is written before requesting, so a later
                                            // false rationale is read as a permanent denial; only
                                            // its presence matters, not the stored boolean.
                                            sharedPreferences.edit().putBoolean("permissionExternalEverShown", true).apply();
                                            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQUEST);
                                        }
                                        else
                                        {

                                            Intent intent = new Intent(context, PKTPermissionsGoSettingsActivity.class);
                                            // The gate screen learns which permission to explain
                                            // from the "type" extra, here the camera-roll type as
                                            // an int.
                                            intent.putExtra("type", PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCameraRoll.toInt());
                                            context.startActivity(intent);
                                        }
                                    }
                                    else {

                                        PKTShareHelper.shareDialog(context, PKTShareHelper.PKTShareType.PhotoJPEG, null, bmp);
                                    }
                                }
                            });
                        }
                        else {

                            shareButton.setVisibility(View.GONE);
                        }

                        // Re-set on every entry to fullscreen, so the composer opens with this
                        // photo's remote path.
                        button.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {

                                Intent intent = new Intent(v.getContext(), PhotoComposerActivity.class);
                                intent.putExtra(PhotoComposerActivity.IMAGE_ALREADY_EXIST_EXTRA, remotePath);
                                // The request code is the photo message kind's ordinal, which the
                                // activity's result handler receives back; the zero transition
                                // overrides drop the switch animation.
                                context.startActivityForResult(intent, PKTMessage.PKTMessageKind.PKTMessageKindPhoto.ordinal());
                                context.overridePendingTransition(0, 0);

                                // The zoom-out runs 500 ms after the composer is launched, on the
                                // current thread's looper, so the fullscreen image is not
                                // collapsed before the composer starts.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Hide the fullscreen image
                                        expandedImageView.forceZoomOutFromImage();
                                    }
                                }, 500);
                            }
                        });

                    } else {
                        mIsFullScreen = false;
                    }
                }
            });
        }
    }

    ////////////////////////
    // OTHER FUNCTIONS /////
    ////////////////////////

    public static boolean isFullScreenImageOpened() {
        // This is true between the status callback reporting fullscreen and either the callback
        // reporting otherwise or a photo bind while no photo is shown fullscreen.
        return mIsFullScreen;
    }

    /**
     * Does not touch mIsFullScreen itself; the flag changes only through the zoom status callback
     * or the next bind in setPhotoAlignment.
     */
    public static void forceHideFullScreenImage(Activity context) {
        PKTFullscreenImageView expandedImageView = (PKTFullscreenImageView) context.findViewById(R.id.fullscreen_image);
        expandedImageView.forceZoomOutFromImage();
    }

    /**
     * Returns the degrees to rotate a camera preview for the current display rotation, worked out
     * from the camera's mounting orientation; cameraId must be a valid index for getCameraInfo.
     */
    public static int getCameraDisplayOrientation (Context context, int cameraId) {

        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;

        // Any rotation value outside the four Surface constants leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int result;
        // Front example: orientation 270 with the display at 90 gives (270 + 90) % 360 = 0,
        // mirrored to 0; orientation 270 at 0 gives 270, mirrored to 90.
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera preview is mirrored
            result = (info.orientation + degrees) % 360;
            // The outer % 360 maps 360 back to 0 when the sum was a multiple of 360.
            result = (360 - result) % 360;
        } else {
            // Back example: orientation 90 with the display at 270 gives (90 - 270 + 360) % 360 =
            // 180; adding 360 keeps the operand non-negative before the modulo.
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }
}
