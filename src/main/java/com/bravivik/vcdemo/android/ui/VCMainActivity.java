/*
 * Runs an age check on the front camera. The live preview feeds downscaled, rotated frames into a
 * small queue, and a worker thread reads it to lock onto one face, keep it neutral while a random
 * five-digit code is typed on an on-screen keypad, and then wait for a smile. The smiling frame is
 * saved as a JPEG and sent to a remote face detector, whose age and glasses attributes decide
 * pass, fail or retry; both frames and session details are then posted to a configured endpoint.
 * The worker updates the screen through runOnUiThread and shares codeMatched, enteredCode, the
 * saved frames and the SessionState singleton's flags and counters with the UI thread. The camera
 * opens in onResume and is released in onPause, the preview and worker start once the surface size
 * is known, and each retry or finish stops the worker by interrupting and joining it.
 */
package com.bravivik.vcdemo.android.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravivik.vcdemo.AnalyticsTracker;
import com.bravivik.vcdemo.android.AppResources.LayoutResources;
import com.bravivik.vcdemo.android.AppResources.ResourceIds;
import com.bravivik.vcdemo.android.AppResources.StringResources;
import com.megvii.api.FaceDetection;
import com.megvii.api.PartsDetection;
import com.megvii.api.SmilingTest;
import com.megvii.api.error.MegviiException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own preview and surface callback, so surface size changes drive when the preview
 * starts and each preview frame arrives in onPreviewFrame.
 */
public class VCMainActivity extends VCBaseActivity implements Camera.PreviewCallback,
        SurfaceHolder.Callback {

    /**
     * Seconds a locked face may stay in stage 1 or 2 before the worker drops back to stage 0; the
     * check is strictly greater than, so with whole-second timestamps it fires once 16 seconds
     * have passed.
     */
    private final int faceTimeoutSec = 15;
    /**
     * Face losses tolerated while the keypad prompt is pending; the loss after three counted ones
     * records a failed attempt and resets the count.
     */
    private final int maxFailures = 3;
    private final int smileIntervalMs = 50;
    /**
     * Score above which a stage-2 frame counts toward the smile; stage 1 rejects scores of 50 or
     * more with its own literal.
     */
    private final int smileScoreMin = 40;
    /**
     * Both stages move on only once their counter exceeds this, so 6 qualifying frames are needed.
     */
    private final int requiredFrameCount = 5;
    /**
     * Gate for showing the code keypad; resetAttempt clears it and only the restart button sets it
     * again.
     */
    private boolean activationAllowed;
    /**
     * Bounds of the generated code; generateActivationCode adds nextInt(90000) to the minimum,
     * giving 10000 to 99999, so the code is always five digits.
     */
    final int activationCodeMax = 99999;
    final int activationCodeMin = 10000;
    /**
     * Code to be typed; empty means none has been generated yet, which showActivationPrompt checks
     * before making a new one.
     */
    private String activationCode;
    /**
     * Digits typed so far; onKeyPressed never lets it grow past the length of activationCode.
     */
    private String enteredCode;
    /**
     * Set when the typed code equals activationCode and read by the worker, which only counts
     * neutral frames toward stage 2 while it is set; cleared by a smile in stage 1, by
     * resetAttempt and by restart.
     */
    private boolean codeMatched;
    private LinearLayout messageLayout;
    private TextView messageView;
    private TextView smileText;
    private RelativeLayout activationLayout;
    public TextView activationCodeView;
    private LinearLayout numberPad;
    private ImageButton backspaceButton;
    private RelativeLayout scannerLayout;
    private TextView resultMessageView;
    private Button restartButton;
    private Button sendMessageButton;
    private LinearLayout helpGroup;
    /**
     * Wrong-code and lost-face failures in this activity instance, compared with
     * SessionState.failAttempts; showResult resets it to 0.
     */
    private int failedAttempts;

    private SurfaceView previewView;
    private SurfaceHolder previewHolder;
    /**
     * True between startPreview and the next stop; startCameraPreview and onPause use it to stop a
     * running preview.
     */
    private boolean previewing;
    private Camera camera;
    private DetectionThread detectionThread;

    /**
     * Preview size and format chosen by configureCamera; onPreviewFrame, the worker and saveFrame
     * all read them, so they must be set before a worker starts.
     */
    private int previewWidth;
    private int previewHeight;
    private int previewFormat;
    private int cameraId;
    /**
     * Carries downscaled frames from the camera callback to the worker, with room for at most 3;
     * offer drops a frame when the queue is full, so the callback never blocks.
     */
    private BlockingQueue<byte[]> frameQueue;
    /**
     * First face object from the last remote detection; showResult and the upload read its
     * attribute values.
     */
    private JSONObject detectedFace;

    /**
     * Full-size preview buffer of the last frame; the worker stores this reference as the neutral
     * or smiling frame, which saveFrame later encodes at previewWidth by previewHeight.
     */
    private byte[] latestFrame;
    private byte[] smilingFaceFrame;
    private byte[] neutralFaceFrame;

    public VCMainActivity() {
        previewView = null;
        previewHolder = null;
        previewing = false;
        // A capacity of 3 bounds how many frames can wait for detection.
        frameQueue = new LinkedBlockingDeque<>(3);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below; registering the surface callback
        // here lets surfaceChanged start the preview.
        setContentView(LayoutResources.vc_activity_main);

        previewView = (SurfaceView)findViewById(ResourceIds.vc_preview);
        previewHolder = previewView.getHolder();
        previewHolder.addCallback(this);
        // Resolved once; onResume opens this index and computeDisplayRotation reads its info.
        cameraId = findFrontCameraIndex();

        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.trackScreen("VeriCam | Camera");
        AnalyticsTracker.trackCameraScreen();
    }

    /**
     * Returns the index of the first front-facing camera, or 0 when none is found, so a device
     * without a front camera uses camera 0.
     */
    private int findFrontCameraIndex() {
        int i = 0;
        int cameraIndex = 0;
        for (int numberOfCameras = Camera.getNumberOfCameras() ;
                i < numberOfCameras ; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraIndex = i;
                break;
            }
        }
        return cameraIndex;
    }

    /**
     * Looks up views, sets their starting visibility and resets the code state; the keypad,
     * backspace, restart and feedback buttons get their listeners here.
     */
    private void initViews() {
        messageLayout = (LinearLayout)findViewById(ResourceIds.vc_message_layout);
        numberPad = (LinearLayout)findViewById(ResourceIds.vc_number_pad);

        activationLayout = (RelativeLayout)findViewById(ResourceIds.vc_activation);
        activationLayout.setVisibility(View.GONE);
        activationCode = "";
        enteredCode = "";
        codeMatched = false;
        activationAllowed = true;
        activationCodeView = (TextView)findViewById(ResourceIds.vc_activation_code);

        messageView = (TextView)findViewById(ResourceIds.vc_main_message);

        smileText = (TextView)findViewById(ResourceIds.vc_smile);
        smileText.setVisibility(View.GONE);

        restartButton = (Button) findViewById(ResourceIds.vc_restart);
        restartButton.setVisibility(View.GONE);
        // Restart goes back to the look-into-screen prompt, clears the code, enables the keypad
        // again and starts a fresh worker.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideHelpGroup();

                        smileText.setVisibility(View.GONE);
                        restartButton.setVisibility(View.GONE);
                        resultMessageView.setVisibility(View.GONE);
                        messageView.setText(StringResources.VC_LOOK_INTO_SCREEN);
                        messageView.setVisibility(View.VISIBLE);

                        SessionState preferences = SessionState.getInstance(
                                getApplicationContext());
                        // The new worker reads and clears dismissed on its first detected face to
                        // restart its timer; pending false lets it show the keypad again.
                        preferences.dismissed = true;
                        preferences.pending = false;

                        activationCode = "";
                        enteredCode = "";

                        activationAllowed = true;

                        codeMatched = false;

                        startDetectionThread();
                    }
                });
            }
        });

        scannerLayout = (RelativeLayout)findViewById(ResourceIds.vc_scanner);
        scannerLayout.setVisibility(View.GONE);

        resultMessageView = (TextView)findViewById(ResourceIds.vc_result_message);

        sendMessageButton = (Button) findViewById(ResourceIds.vc_send_message);
        // Opens a mail chooser with a fixed recipient, subject and body; ACTION_SENDTO with a bare
        // mailto: URI limits the choice to mail apps.
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackMailComposerScreen();
                Intent intent = buildFeedbackIntent("support@helpdesk.example",
                        "[Talk] VeriCam Issue",
                        "Please, describe your issue so we can assist you.");

                startActivity(Intent.createChooser(intent, getString(StringResources.VC_SEND_MESSAGE)));
            }
            private Intent buildFeedbackIntent(final String zendeskId,final String subject,final String body) {
                return new Intent(Intent.ACTION_SENDTO)
                        .setData(Uri.parse("mailto:"))
                        .putExtra(Intent.EXTRA_EMAIL, new String[] { zendeskId })
                        .putExtra(Intent.EXTRA_SUBJECT, subject)
                        .putExtra(Intent.EXTRA_TEXT, body);
            }
        });

        helpGroup = (LinearLayout)findViewById(ResourceIds.vc_help_group);

        // Binds every Button inside the number pad, however deeply nested, to onKeyPressed.
        bindKeypad(numberPad);

        backspaceButton = (ImageButton) findViewById(ResourceIds.vc_backspace);
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLastDigit();
            }
        });
    }

    /**
     * Walks the view tree depth first and makes each Button send its own label to onKeyPressed, so
     * a digit key reports its digit text.
     */
    public void bindKeypad(ViewGroup content)
    {
        for (int i = content.getChildCount() - 1; i >= 0; i --) {
            final View child = content.getChildAt(i);
            if (child instanceof ViewGroup) {
                bindKeypad((ViewGroup) child);
            } else if (child != null && child instanceof Button) {
                final Button btn = (Button) child;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onKeyPressed(btn.getText().toString());
                    }
                });
            }
        }
    }

    /**
     * Marks the buttons whose label equals key as pressed and clears all the others, which shows
     * the next digit to type as a hint; a key that matches no label clears every button.
     */
    public void setKeyPressed(ViewGroup content, String key)
    {
        for (int i = content.getChildCount() - 1; i >= 0; i --) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup) {
                setKeyPressed((ViewGroup) child, key);
            } else if (child != null && child instanceof Button) {
                final Button btn = (Button) child;
                if (btn.getText().toString().equals(key)) {
                    btn.setPressed(true);
                } else {
                    btn.setPressed(false);
                }
            }
        }
    }
    /**
     * Appends a digit while the code is incomplete, then checks the whole entry. A full match
     * shows the smile prompt. A complete mismatch, for example 48219 typed for 48213, counts a
     * failed attempt, stops the worker through resetAttempt and either offers a restart or, once
     * failedAttempts reaches SessionState.failAttempts, exits after 3 seconds.
     */
    private void onKeyPressed(String key)
    {
        // Keys pressed after the entry is full are not appended, but the checks below still run.
        if (enteredCode.length() < activationCode.length()) {
            enteredCode = enteredCode.concat(key);
            updateCodeDisplay();
        }


        if (enteredCode.equals(activationCode)) {
            codeMatched = true;
            SessionState preferences = SessionState.getInstance(
                    getApplicationContext());
            preferences.pending = false;
            showSuccess();
        } else if (enteredCode.length() == activationCode.length()) {
            // resetAttempt runs first so the worker is stopped and the keypad disabled before the
            // failure is shown.
            resetAttempt();
            failedAttempts++;
            SessionState preferences = SessionState.getInstance(
                    getApplicationContext());
            preferences.pending = false;
            messageLayout.setVisibility(View.VISIBLE);
            activationLayout.setVisibility(View.GONE);
            enteredCode = "";
            if (failedAttempts >= preferences.failAttempts) {
                messageView.setText(StringResources.VC_ATTEMPTS_EXCEEDED_REDIRECT);
                restartButton.setVisibility(View.GONE);
                exitAfterSeconds(3);
            } else {
                messageView.setText(StringResources.VC_INCORRECT_ACTIVATION_CODE);
                restartButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Redraws the code with each typed position coloured: white where the typed digit matches, red
     * where it doesn't, and default colour beyond. Example: code 48213 with 481 typed gives 4 and
     * 8 white, index 2 red (1 typed for 2), and 13 unchanged; then the key hint moves on.
     */
    private void updateCodeDisplay()
    {
        Spannable spannable = new SpannableString(activationCode);
        for (int i = 0; i < enteredCode.length(); i ++) {
            if (enteredCode.charAt(i) == activationCode.charAt(i)) {
                spannable.setSpan(new ForegroundColorSpan(Color.WHITE), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannable.setSpan(new ForegroundColorSpan(Color.RED), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        activationCodeView.setText(spannable, TextView.BufferType.SPANNABLE);
        highlightNextKey();
    }

    /**
     * Drops the last digit if there is one; the display and key hint refresh even when nothing was
     * removed.
     */
    private void deleteLastDigit()
    {
        if (enteredCode.length() > 0) {
            enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
        }
        updateCodeDisplay();
    }

    /**
     * Hides the keypad and the text prompt and shows the smile prompt; the worker moves to stage 2
     * by itself once it has counted enough neutral frames with codeMatched set.
     */
    private void showSuccess() {
        smileText.setVisibility(View.VISIBLE);
        activationLayout.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Highlights the key for the next expected digit. Splitting on a lookbehind that excludes the
     * start yields one string per character, so 48213 becomes [4, 8, 2, 1, 3]; with 2 digits
     * typed, index 2 gives 2. Once the entry is complete nothing changes, so the last highlight
     * stays.
     */
    private void highlightNextKey()
    {
        if (enteredCode.length() < activationCode.length()) {
            String nextKey = activationCode.split("(?<!^)")[enteredCode.length()];
            setKeyPressed(numberPad, nextKey);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The preview starts in surfaceChanged, once the surface size is known, or here when the
        // surface outlived the pause, since no surfaceChanged follows then.
        camera = Camera.open(cameraId);
        // Frames start arriving once a preview starts; onPause clears this callback before it
        // releases the camera.
        camera.setPreviewCallback(this);
        if (previewHolder.getSurface().isValid()) {
            startCameraPreview(previewHolder.getSurfaceFrame().width(), previewHolder.getSurfaceFrame().height());
        }
    }

    /**
     * Stops any running preview and worker, applies size and orientation for the new surface, and
     * restarts the preview; configureCamera starts the new worker. Does nothing while the camera
     * is closed.
     */
    private void startCameraPreview(int width, int height)
    {
        if (camera != null) {
            // A later surface change stops the running preview and its detection thread first,
            // as parameters are set only while the preview is stopped.
            if (previewing) {
                camera.stopPreview();
                stopDetectionThread();
            }
            configureCamera(width, height);

            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * Each call creates a new thread and replaces the stored reference, and stopDetectionThread
     * reaches only the thread stored here.
     */
    private void startDetectionThread()
    {
        detectionThread = new DetectionThread();
        detectionThread.start();
    }

    private void showHelpGroup()
    {
        if (helpGroup.getVisibility() != View.VISIBLE) {
            helpGroup.setVisibility(View.VISIBLE);
        }
    }

    private void hideHelpGroup()
    {
        if (helpGroup.getVisibility() != View.GONE) {
            helpGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Picks a code from 10000 to 99999; showActivationPrompt calls this only while activationCode
     * is empty, which is at the first prompt and after a restart.
     */
    public void generateActivationCode()
    {
        activationCode = Integer.toString((new Random()).nextInt(90000) + activationCodeMin);
        activationCodeView.setText(activationCode);
        highlightNextKey();
    }

    /**
     * Stops the worker first so it can't change the screen during the delay, then finishes after
     * the given seconds. The Handler binds to the calling thread's looper; every caller here runs
     * on the UI thread.
     */
    public void exitAfterSeconds(int seconds)
    {
        stopDetectionThread();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                exitWithResult();
            }
        }, seconds * 1000);
    }

    /**
     * Marks the session completed and returns RESULT_OK with VERICAM_EXIT true whatever the
     * outcome; the verified flag in SessionState carries the result.
     */
    public void exitWithResult() {
        SessionState.getInstance(getApplicationContext()).completed = true;
        Intent resultIntent = new Intent();
        resultIntent.putExtra("VERICAM_EXIT", true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public void showScanner()
    {
        scannerLayout.setVisibility(View.VISIBLE);
    }

    public void hideScanner()
    {
        scannerLayout.setVisibility(View.GONE);
    }

    /**
     * Stops the preview and clears the callback before release so no frame reaches onPreviewFrame
     * afterwards; the worker is stopped last, and onResume reopens the camera.
     */
    @Override
    public void onPause() {
        if (previewing) {
            camera.stopPreview();
        }
        camera.setPreviewCallback(null);
        camera.release();
        this.camera = null;
        previewing = false;
        stopDetectionThread();
        super.onPause();
    }

    private Camera.Size chooseBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        return findClosestSize(width, height, parameters.getSupportedPreviewSizes());
    }

    private Camera.Size chooseBestPictureSize(int width, int height, Camera.Parameters parameters) {
        return findClosestSize(width, height , parameters.getSupportedPictureSizes());
    }

    /**
     * Chooses, among sizes within 0.2 of the target aspect ratio, the one whose height is closest
     * to the target, and otherwise the closest height overall; returns null for a null or empty
     * list. Example for a 1280x720 target (1.78): 1920x1080 matches the ratio with a height gap of
     * 360, 1280x720 with a gap of 0, and 640x480 (1.33) is outside the tolerance, so 1280x720
     * wins; on equal gaps the earlier size wins.
     */
    private Camera.Size findClosestSize(int width, int height, List<Camera.Size> sizes) {
        Camera.Size closestSize = null;
        if (sizes == null) {
            closestSize = null;
        } else {
            double aspectTolerance = 0.2d;
            double targetRatio = (double) width / height;
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                double ratio = ((double) size.width) / size.height;
                // Sizes outside the tolerance fall into this empty branch and are skipped.
                if (Math.abs(ratio - targetRatio) > aspectTolerance) {
                } else if (Math.abs(size.height - height) < minDiff) {
                    closestSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
            // no size matches the aspect ratio: fall back to the closest height
            if (closestSize == null) {
                double minDiff2 = Double.MAX_VALUE;
                for (Camera.Size size2 : sizes) {
                    if (Math.abs(size2.height - height) < minDiff2) {
                        closestSize = size2;
                        minDiff2 = Math.abs(size2.height - height);
                    }
                }
            }
        }
        return closestSize;
    }

    /**
     * Needs an open camera, and setPreviewDisplay failures are only logged. Preview and picture
     * sizes are chosen from the surface size, and previewWidth, previewHeight and previewFormat
     * are stored before the worker starts, because the worker reads them in its constructor and in
     * run. Without a preview size nothing is applied and no worker starts.
     */
    private void configureCamera(int width, int height) {
        if (this.camera != null && this.previewHolder.getSurface() != null) {
            try {
                this.camera.setPreviewDisplay(this.previewHolder);
            } catch (Throwable t) {
                Log.e("surfaceCallback", "Exception in setPreviewDisplay()", t);
            }
            // Parameters are read, edited and written back in one setParameters call while the
            // preview is stopped.
            Camera.Parameters parameters = this.camera.getParameters();
            Camera.Size size = chooseBestPreviewSize(width, height, parameters);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                Camera.Size pictureSize = chooseBestPictureSize(width, height, parameters);
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                this.applyDisplayOrientation();
                this.camera.setParameters(parameters);
                this.previewHeight = size.height;
                this.previewWidth = size.width;
                this.previewFormat = parameters.getPreviewFormat();
                // The worker starts only after the preview fields above are set.
                startDetectionThread();
                messageLayout.bringToFront();
            }
        }
    }

    /**
     * Uses the same rotation value that onPreviewFrame and saveFrame use to orient the frames.
     */
    public void applyDisplayOrientation() {
        int degrees = computeDisplayRotation();
        this.camera.setDisplayOrientation(degrees);
    }

    /**
     * Returns the degrees that turn the preview upright. The display rotation is mapped to
     * degrees, and for a mirrored front camera the sum is negated. Example: a front camera with
     * orientation 270 and the display at 0 gives (360 − 270) % 360 = 90; a back camera with
     * orientation 90 and the display at 90 gives (90 − 90 + 360) % 360 = 0.
     */
    public int computeDisplayRotation() {
        int position = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(this.cameraId, cameraInfo);
        Display display = getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                position = 90;
                break;
            case Surface.ROTATION_180:
                position = 180;
                break;
            case Surface.ROTATION_270:
                position = 270;
                break;
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((position + cameraInfo.orientation) % 360)) % 360;
        }
        return ((cameraInfo.orientation - position) + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Called with the surface size after the surface is created and on each change; this is where
     * the preview normally starts.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        startCameraPreview(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Halves the luminance plane of the full preview frame, turns it 90° in the direction set by
     * the display rotation, and queues it for the worker; the full-size buffer is kept in
     * latestFrame for saving. Example for a 640x480 preview: the scaled plane is 320x240 = 76800
     * bytes, and the rotated array is 115200 bytes with only the first 76800 filled.
     */
    @Override
    public void onPreviewFrame(byte[] buffer, Camera camera) {
        byte[] scaledBytes = new byte[this.previewWidth / 2 * this.previewHeight / 2];
        scaleImage(scaledBytes, buffer, this.previewWidth, this.previewHeight, this.previewWidth / 2, this.previewHeight / 2);
        byte[] rotatedBytes;
        // Recomputed for each frame, so a change in display rotation takes effect on the next
        // frame.
        int rotation = computeDisplayRotation();
        if (rotation == 90) {
            rotatedBytes = rotateFrameLeft(scaledBytes, this.previewWidth / 2, this.previewHeight / 2);
        } else {
            rotatedBytes = rotateFrameRight(scaledBytes, this.previewWidth / 2, this.previewHeight / 2);
        }

        latestFrame = buffer;
        // Uses offer, not put, so a full queue drops this frame instead of blocking the camera
        // callback.
        frameQueue.offer(rotatedBytes);
    }

     /**
      * Resamples one row by nearest neighbour, using an integer step plus a carried remainder.
      * Example 5 → 3: the step is 1 and the remainder 2; outputs take inputs 0 and 1, then the
      * carry reaches 4 ≥ 3, the offset skips one, and the third output takes input 3.
      */
     static void scaleRow(byte[] output, byte[] input, int outputOffset, int inputOffset,
             int inputSize, int outputSize) {
         int inputStep = inputSize / outputSize;
         int extinput = inputSize % outputSize;
         int extcount = 0;

         for (int i = outputSize; i > 0; i--) {
             output[outputOffset++] = input[inputOffset];
             inputOffset += inputStep;
             extcount += extinput;

             if (extcount >= outputSize) {
                 extcount -= outputSize;
                 inputOffset++;
             }
         }
     }

     /**
      * Resamples one byte plane row by row with the same step-and-carry scheme as scaleRow; for
      * exact halving, such as 640x480 → 320x240, each output row takes every other input row and
      * every other byte. output must hold outputWidth × outputHeight bytes.
      */
     public static void scaleImage(byte[] output, byte[] input, int inputWidth, int inputHeight,
             int outputWidth, int outputHeight) {
         // Bytes to advance in the input per output row: the whole number of input rows per output
         // row, times the row width.
         int inputRowSize = inputWidth * (inputHeight / outputHeight);
         int inputRowStep = inputWidth;
         int outputRowSize = outputWidth;

         int inputRowPos = 0;
         int outputRowPos = 0;
         int extcount = 0;
         int lastI = -1;

         for (int i = outputHeight; i > 0; i--) {
             // the same source row again: copy the previous output row
             if (inputRowPos == lastI) {
                 System.arraycopy(output, outputRowPos-outputRowSize, output, outputRowPos, outputRowSize);
             } else {
                 scaleRow(output, input, outputRowPos, inputRowPos, inputWidth, outputWidth);
             }

             lastI = inputRowPos;
             outputRowPos += outputRowSize;
             inputRowPos += inputRowSize;
             // Carries the fractional row ratio; when it reaches outputHeight, one more input row
             // is skipped.
             extcount += inputHeight % outputHeight;

             if (extcount >= outputHeight) {
                 inputRowPos += inputRowStep;
                 extcount -= outputHeight;
             }
         }

     }

    /**
     * Turns a width × height plane by 90°: output row k is input column width−1−k read from top to
     * bottom, so the result is height wide and width tall. The array is sized for a full 4:2:0
     * frame, but only the first width × height bytes are written and the rest stay zero.
     */
    private static byte[] rotateFrameLeft(byte[] bytes, int width, int height) {
        byte[] rotated = new byte[((width * height) * 3) / 2];
        int i = 0;
        int startPos = width - 1;
        while (startPos >= 0) {
            int ypos = 0;
            for (int row = 0; row < height; row++) {
                rotated[i] = bytes[ypos + startPos];
                ypos += width;
                i++;
            }
            startPos--;
        }
        return rotated;
    }

    /**
     * Makes the opposite 90° turn: output row k is input column k read from bottom to top.
     */
    public static byte[] rotateFrameRight(byte[] bytes, int width, int height) {
        byte[] rotated = new byte[((width * height) * 3) / 2];
        int i = 0;
        int startPos = 0;
        while (startPos < width) {
            for (int ypos = height - 1; ypos >= 0; ypos--) {
                rotated[i] = bytes[(ypos * width) + startPos];
                i++;
            }
            startPos++;
        }
        return rotated;
    }

    /**
     * Worker that owns the face, landmark and smile handles for one attempt; they are created when
     * the thread object is constructed and released when run ends. A new instance is created for
     * each preview start and each restart.
     */
    class DetectionThread extends Thread {
        FaceDetection.FaceHandle faceHandle = FaceDetection.createHandle(VCMainActivity.this);
        FaceDetection.FaceResult faceResult = FaceDetection.createResult(VCMainActivity.this);
        PartsDetection.PartsHandle partsHandle = PartsDetection.createHandle(VCMainActivity.this);
        PartsDetection.PartsResult partsResult = PartsDetection.createResult(VCMainActivity.this);
        SmilingTest.SmilingHandle smilingHandle = SmilingTest.createHandle(VCMainActivity.this);

        /**
         * The minimum face size is a quarter of the half-size frame height, for example 60 when
         * previewHeight is 480; run compares face ids across frames.
         */
        public DetectionThread() {
            try {
                FaceDetection.setFaceSizeRange(this.faceHandle, VCMainActivity.this.previewHeight / 4 / 2, 10000);
                FaceDetection.setMode(this.faceHandle, FaceDetection.DetectionMode.MG_DETECTION_MODE_TRACKING);
            } catch (MegviiException e) {
                e.printStackTrace();
            }
        }
        /**
         * Errors on release are only printed.
         */
        public void releaseHandles()
        {
            try {
                FaceDetection.releaseHandle(faceHandle);
                FaceDetection.releaseResult(faceResult);
                PartsDetection.releaseHandle(partsHandle);
                PartsDetection.releaseResult(partsResult);
                SmilingTest.releaseHandle(smilingHandle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Stage 1: a neutral face while the activation code is typed,
        // stage 2: the same face smiling, stage 3: the frames are being processed.
        @Override
        public void run() {
            // rows and cols match the half-size frames queued by onPreviewFrame.
            int rows = VCMainActivity.this.previewHeight / 2;
            int cols = VCMainActivity.this.previewWidth / 2;

            try {
                int stage = 0;
                int currentId = -1;
                long faceTimer = 0;
                int smileCount = 0;
                int failureCount = 0;
                int pendingCode = 0;
                boolean showTimeout = true;
                // stage 0 means no face is locked yet, 1 to 3 as above.
                // Stage 3 ends the loop on the next frame. A continue skips the 2 ms sleep.
                while (true) {
                    // Blocks until a frame arrives; the interrupt from stopDetectionThread makes
                    // take throw, which leaves the loop and still releases the handles.
                    byte[] buffer = frameQueue.take();
                    if (buffer == null) {
                        break;
                    }
                    try {
                        // Checked for each frame, so an interrupt that arrives during detection
                        // ends the loop before the next frame is processed.
                        if (isInterrupted() || stage == 3) {
                            break;
                        }
                        SessionState preferences = SessionState.getInstance(getApplicationContext());
                        FaceDetection.detect(this.faceHandle, buffer, rows, cols, this.faceResult);
                        int faceCount;
                        try {
                            faceCount = FaceDetection.getFaceCount(this.faceResult);
                        } catch (MegviiException e) {
                            e.printStackTrace();
                            faceCount = 0;
                        }
                        // Anything other than exactly one face counts as no face. While the keypad
                        // is pending, losses are counted: the first three prompt again, and the
                        // fourth records a failed attempt through showFaceMessage and resets the
                        // count. After a code match a retry is offered; otherwise the prompt is
                        // shown again.
                        if (faceCount != 1) {
                            if (preferences.pending) {
                                preferences.pending = false;
                                if (failureCount >= maxFailures) {
                                    failureCount = 0;
                                    showFaceMessage("VC_FACE_NOT_DETECTED");
                                } else {
                                    failureCount++;
                                    showPromptMessage("VC_LOOK_INTO_SCREEN");
                                }
                            } else if (codeMatched) {
                                showRetryMessage("VC_FACE_NOT_DETECTED");
                            } else {
                                showPromptMessage("VC_LOOK_INTO_SCREEN");
                            }
                            continue;
                        }
                        long now = System.currentTimeMillis() / 1000;
                        // After a restart from the button, the timer is rebased to now on the
                        // first detected face.
                        if (preferences.dismissed) {
                            faceTimer = System.currentTimeMillis() / 1000;
                            preferences.dismissed = false;
                        }
                        // A timeout in stage 1 or 2 drops back to stage 0. showRetryMessage also
                        // runs resetAttempt on the UI thread, which interrupts and joins this
                        // worker.
                        if (stage > 0 && stage < 3 && now - faceTimer > faceTimeoutSec) {
                            if (showTimeout) {
                                if (codeMatched) {
                                    showRetryMessage("VC_TIME_RAN_OUT_OR_NO_SMILE");
                                } else {
                                    showRetryMessage("VC_TIME_RAN_OUT");
                                    showTimeout = false;
                                }
                            }
                            stage = 0;
                            continue;
                        }
                        FaceDetection.FaceInfo faceInfo = FaceDetection.getFaceInfo(this.faceResult, 0);
                        // The first face locks its id and starts stage 1 with a fresh timer and
                        // counter; a different id later returns to stage 0, and the next frame
                        // locks the new face.
                        if (stage == 0) {
                            currentId = faceInfo.getFaceId();
                            stage = 1;
                            preferences.pending = false;
                            smileCount = 0;
                            faceTimer = now;
                        } else if (currentId != faceInfo.getFaceId()) {
                            stage = 0;
                            continue;
                        }
                        // Landmarks for face 0 feed the smile score; a MegviiException from either
                        // call skips only this frame.
                        PartsDetection.detectKeyPoint(this.partsHandle, this.faceResult, 0, buffer, rows, cols, this.partsResult);
                        float score = SmilingTest.detectSmile(this.smilingHandle, this.partsResult, buffer, rows, cols);
                        if (stage == 1) {
                            // A smile during stage 1 voids any matched code and clears the typed
                            // digits through showPromptMessage, so the same code must be typed
                            // again with a neutral face; the timer restarts.
                            if (score >= 50.0f) {
                                showPromptMessage("VC_DO_NOT_SMILE");
                                preferences.pending = false;
                                codeMatched = false;
                                smileCount = 0;
                                faceTimer = now;
                                continue;
                            }
                            smileCount++;
                            // Shows the keypad once per pending period; pending stays true until a
                            // face loss, a smile prompt, a failure or a restart clears it.
                            if (!codeMatched && !preferences.pending && pendingCode == 0) {
                                pendingCode = 1;
                                preferences.pending = true;
                                showActivationPrompt();
                                pendingCode = 0;
                            }
                            // Needs more than requiredFrameCount (5) neutral frames, so 6, and only
                            // counts after the code matches. neutralFaceFrame stores the neutral
                            // face here.
                            if (smileCount > requiredFrameCount && codeMatched) {
                                smileCount = 0;
                                neutralFaceFrame = latestFrame;
                                faceTimer = now;
                                stage = 2;
                                continue;
                            }
                        } else if (stage == 2) {
                            // Frames at or below smileScoreMin do not reset the count, so 6
                            // smiling frames are needed in total within the time window.
                            // smilingFaceFrame stores the smiling face and becomes out.jpg.
                            if (score > smileScoreMin) {
                                smileCount++;
                            }
                            if (smileCount > requiredFrameCount) {
                                smileCount = 0;
                                smilingFaceFrame = latestFrame;
                                showProcessing();
                                // Runs on this worker thread, so the network detection blocks the
                                // frame loop. stage is set to 3 only afterwards.
                                checkGlasses();
                                faceTimer = now;
                                stage = 3;
                                continue;
                            }
                        }
                    } catch (MegviiException e) {
                        // a failed detection only skips this frame
                    }
                    sleep(2);
                }
            } catch (InterruptedException e3) {
                // An interrupt from stopDetectionThread lands here and falls through to release
                // the handles.
                e3.printStackTrace();
            }
            releaseHandles();
        }

        /**
         * Switches to the scanning view while the remote check runs on the worker.
         */
        private void showProcessing()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageView.setText(StringResources.VC_PROCESSING);
                    messageLayout.setVisibility(View.GONE);
                    smileText.setVisibility(View.GONE);
                    activationLayout.setVisibility(View.GONE);
                    showScanner();
                }
            });
        }

        /**
         * When glasses are found, counts a finished scan and offers a restart, then still uploads
         * the frames and attributes.
         */
        private void showGlassesFailed()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideScanner();
                    AnalyticsTracker.trackScreen("VeriCam | Not passed Glasses");
                    AnalyticsTracker.trackNotPassedGlassesScreen();
                    messageView.setText(StringResources.VC_HAS_GLASSES);
                    messageView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.VISIBLE);
                    smileText.setVisibility(View.GONE);
                    restartButton.setVisibility(View.VISIBLE);
                    SessionState preferences = SessionState.getInstance(getApplicationContext());
                    preferences.finishedScans++;
                    uploadAsync();
                }
            });
        }

        /**
         * Runs on the worker: encodes the smiling frame to out.jpg, sends it to the remote
         * detector with the SessionState keys and server, and branches on the first face's glass
         * value. A value ending in None goes to showResult, any other value to showGlassesFailed,
         * and a null response, an empty face list or a missing field to a VC_FAILED retry.
         */
        private void checkGlasses()
        {
            SessionState preferences = SessionState.getInstance(getApplicationContext());
            ApiClient client = new ApiClient(preferences.apiKey,
                    preferences.secretKey, preferences.server);
            saveFrame(smilingFaceFrame, "out");
            File file = new File(getFilesDir().getPath()+"/out"+".jpg");
            JSONObject response = detectFace(file, client);

            try {
                if (response != null &&
                        response.getJSONArray("face").length() > 0 &&
                        response.getJSONArray("face").getJSONObject(0).length() > 0) {
                    // Kept in the activity field so showResult and the upload can read it later.
                    detectedFace = response.getJSONArray("face").getJSONObject(0);
                    String glasses = String.valueOf(detectedFace.getJSONObject("attribute")
                            .getJSONObject("glass").getString("value"));
                    if (glasses == null || glasses.endsWith("None")) {
                        showResult();
                    } else {
                        showGlassesFailed();
                    }
                } else {
                    showRetryMessage("VC_FAILED");
                }
            } catch (JSONException e) {
                showRetryMessage("VC_FAILED");
            }
        }

        /**
         * On the UI thread: counts the scan, resets the code failures and stops the worker, then
         * compares the age value with its range plus thresholdAge. Example: value 25, range 5 and
         * threshold 18 give 25 ≥ 23, which verifies and exits after 3 s, while value 20 fails.
         * Both outcomes upload; a missing attribute skips the rest, upload included.
         */
        private void showResult()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SessionState preferences = SessionState.getInstance(getApplicationContext());
                    preferences.finishedScans++;

                    // Any finished scan resets the code-entry failures; finishedScans counts it.
                    failedAttempts = 0;
                    // Joins the worker that posted this runnable; it finishes checkGlasses and
                    // then ends on the interrupt.
                    stopDetectionThread();
                    scannerLayout.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    restartButton.setVisibility(View.GONE);
                    smileText.setVisibility(View.GONE);
                    try {
                        if (detectedFace.getJSONObject("attribute").getJSONObject("age")
                                .getInt("value") >= detectedFace.getJSONObject("attribute")
                                .getJSONObject("age").getInt("range") +
                                preferences.thresholdAge)
                        {
                            preferences.verified = true;
                            AnalyticsTracker.trackScreen("VeriCam | Passed");
                            AnalyticsTracker.trackPassedScreen();
                            resultMessageView.setText(StringResources.VC_VERIFIED_MESSAGE);
                            resultMessageView.setTextColor(Color.GREEN);
                            resultMessageView.setVisibility(View.VISIBLE);
                            messageLayout.setVisibility(View.VISIBLE);
                            exitAfterSeconds(3);
                        } else {
                            AnalyticsTracker.trackScreen("VeriCam | Not passed");
                            AnalyticsTracker.trackNotPassedScreen(preferences.finishedScans == 1);
                            resultMessageView.setText(StringResources.VC_NOT_VERIFED_MESSAGE);
                            resultMessageView.setTextColor(Color.WHITE);
                            resultMessageView.setVisibility(View.VISIBLE);
                            messageLayout.setVisibility(View.VISIBLE);

                            // From the second finished scan on, support options are shown with the
                            // failure.
                            if (preferences.finishedScans >= 2) {
                                showHelpGroup();
                            }

                            // The lockout starts once finishedScans reaches processingAttempts.
                            // Otherwise another attempt is offered.
                            if (preferences.finishedScans >= preferences.processingAttempts) {
                                String message = getResources().getString(StringResources.VC_ATTEMPTS_EXCEEDED_WAIT)
                                        .concat(" ").concat(preferences.waitText).concat(".");
                                messageView.setText(message);
                                messageView.setVisibility(View.VISIBLE);
                                startLockout();
                            } else {
                                restartButton.setVisibility(View.VISIBLE);
                            }
                        }
                        uploadAsync();
                    } catch (JSONException e) {
                        // missing face attributes leave the screen as it is
                    }
                }
            });
        }

        /**
         * When waitSeconds is positive, stores a wait deadline in epoch milliseconds under
         * vericamXwait in the default SharedPreferences, then exits after 2 s. Calendar is lenient
         * by default, so overflowing seconds roll over: second 50 plus 30 becomes second 20 of the
         * next minute.
         */
        private void startLockout()
        {
            SessionState preferences = SessionState.getInstance(getApplicationContext());
            if (preferences.waitSeconds > 0) {
                Calendar now = Calendar.getInstance();
                int seconds = now.get(Calendar.SECOND);

                now.set(Calendar.SECOND, seconds + preferences.waitSeconds);
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("vericamXwait", now.getTimeInMillis());
                editor.apply();
            }

            exitAfterSeconds(2);
        }

        /**
         * Encodes the neutral frame to out2.jpg on the calling thread, then posts both files from
         * a background task; checkGlasses has already written out.jpg.
         */
        private void uploadAsync() {
            saveFrame(neutralFaceFrame, "out2");
            new UploadTask().execute();
        }

        private class UploadTask extends AsyncTask<Void, Void, Void> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                uploadImages();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
            /**
             * Builds a multipart POST by hand: each part is the boundary line, a
             * Content-Disposition header, a blank line and the value. Face attributes, session
             * settings, device details and the two JPEGs are sent to SessionState.endpointUrl; the
             * response is requested only to complete the exchange and isn't used. Any IO or JSON
             * error is printed and the upload stops there.
             */
            public Void uploadImages()
            {
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                String boundary =  "*****";

                SessionState preferences = SessionState.getInstance(getApplicationContext());
                URL url = null;
                try {
                    url = new URL(preferences.endpointUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    conn.setRequestProperty("uploaded_file", "image.jpg");
                    conn.setRequestProperty("uploaded_file_ns", "image.jpg");

                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                    writeFormField("image[glass]", String.valueOf(detectedFace.getJSONObject("attribute").getJSONObject("glass").getString("value")), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("image[glass_confidence]", String.valueOf(detectedFace.getJSONObject("attribute").getJSONObject("glass").getDouble("confidence")), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("image[gender]", String.valueOf(detectedFace.getJSONObject("attribute").getJSONObject("gender").getString("value")), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("image[gender_confidence]", String.valueOf(detectedFace.getJSONObject("attribute").getJSONObject("gender").getDouble("confidence")), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("image[age]", String.valueOf(detectedFace.getJSONObject("attribute").getJSONObject("age").getInt("value")), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("image[age_range]", String.valueOf(detectedFace.getJSONObject("attribute").getJSONObject("age").getInt("range")), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("image[smiling]", String.valueOf(detectedFace.getJSONObject("attribute").getJSONObject("smiling").getDouble("value")), dos, lineEnd, twoHyphens, boundary);

                    writeFormField("session[attempts]", String.valueOf(preferences.finishedScans), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("session[client_policy]", String.valueOf(preferences.privacyAccepted), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("session[cam_policy]", String.valueOf(preferences.coppaAccepted), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("session[threshold_age_range]", String.valueOf(preferences.thresholdAgeRange), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("session[threshold_age]", String.valueOf(preferences.thresholdAge), dos, lineEnd, twoHyphens, boundary);
                    // Seconds elapsed since SessionState.sessionStartSeconds.
                    writeFormField("session[duration]", String.valueOf((System.currentTimeMillis() / 1000) - preferences.sessionStartSeconds), dos, lineEnd, twoHyphens, boundary);
                    int faceAge = detectedFace.getJSONObject("attribute").getJSONObject("age").getInt("value");
                    String faceGlasses = detectedFace.getJSONObject("attribute").getJSONObject("glass").getString("value");

                    // passed is 1 only when the age reaches thresholdAge plus thresholdAgeRange
                    // and the glass value equals None exactly; here the margin is the configured
                    // thresholdAgeRange, while showResult adds the detector's age range.
                    String passed = "0";

                    if (faceAge >= (preferences.thresholdAge + preferences.thresholdAgeRange) &&
                            faceGlasses != null && faceGlasses.equals("None")) {
                        passed = "1";
                    }
                    writeFormField("session[passed]", passed, dos, lineEnd, twoHyphens, boundary);
                    writeFormField("image[passed]", passed, dos, lineEnd, twoHyphens, boundary);

                    writeFormField("session[client_user_id]", String.valueOf(preferences.clientUserId), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("session[session_id]", String.valueOf(preferences.deviceToken), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("session[device_id]", String.valueOf(preferences.deviceId), dos, lineEnd, twoHyphens, boundary);

                    writeFormField("image[activation_code]", activationCode, dos, lineEnd, twoHyphens, boundary);
                    writeFormField("function_name", "upload_image", dos, lineEnd, twoHyphens, boundary);
                    writeFormField("session[country]", getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(), dos, lineEnd, twoHyphens, boundary);
                    writeFormField("session[device_type]", Build.DEVICE, dos, lineEnd, twoHyphens, boundary);
                    String deviceName = Build.MODEL;
                    // The Bluetooth adapter name replaces the model name when an adapter exists.
                    BluetoothAdapter bA = BluetoothAdapter.getDefaultAdapter();
                    if (bA != null) {
                        deviceName = bA.getName();
                    }
                    writeFormField("session[device_name]", deviceName, dos, lineEnd, twoHyphens, boundary);
                    writeFormField("verify[apikey]", preferences.intentApiKey, dos, lineEnd, twoHyphens, boundary);
                    writeFormField("verify[secretkey]", preferences.intentSecretKey, dos, lineEnd, twoHyphens, boundary);

                    // Files are streamed in chunks of at most 1 MiB.
                    int maxBufferSize = 1024*1024;
                    writeFileField("out.jpg", "uploaded_file", dos, lineEnd, twoHyphens, boundary, maxBufferSize);
                    writeFileField("out2.jpg", "uploaded_file_ns", dos, lineEnd, twoHyphens, boundary, maxBufferSize);
                    // A closing boundary with trailing hyphens ends the multipart body.
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // Reading the response message sends the request and waits for the server's
                    // reply.
                    conn.getResponseMessage();

                    dos.flush();
                    dos.close();

                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }
        /**
         * Asks the remote detector for the glass, age, gender and smiling attributes of the file;
         * any failure is printed and null is returned, which checkGlasses treats as a failed
         * check.
         */
        public JSONObject detectFace(File file, ApiClient client) {
            JSONObject result = null;
            try {
                MultipartBuilder builder = new MultipartBuilder().addImage(file);
                builder.addAttribute("glass,age,gender,smiling");
                result = client.detect(builder);
            } catch (ApiException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        /**
         * Writes one text part; an IO error is printed and the later parts are still attempted.
         */
        private void writeFormField(String name, String value, DataOutputStream dos, String lineEnd, String twoHyphens, String boundary) {
            try {
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
                dos.writeBytes(lineEnd);
                dos.writeBytes(value);
                dos.writeBytes(lineEnd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Writes one file part under the given field name, always labelled image.jpg. It reads the
         * file from app storage in chunks sized by available() up to maxBufferSize until read
         * returns 0 or less; an IO error is printed after the part header has already been
         * written.
         */
        private void writeFileField(String filename, String name, DataOutputStream dos, String lineEnd, String twoHyphens, String boundary, int maxBufferSize) {
            try {
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\""+name+"\";filename=\"" + "image.jpg" + "\"" + lineEnd);
                dos.writeBytes(lineEnd);
                File file = new File(getFilesDir().getPath()+"/"+filename);

                FileInputStream fis = new FileInputStream(file);
                int bytesAvailable = fis.available();

                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                int bytesRead = fis.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bytesRead);
                    bytesAvailable = fis.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fis.read(buffer, 0, bufferSize);
                }
                fis.close();
                dos.writeBytes(lineEnd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the keypad only while code entry is allowed and the keypad isn't already visible;
         * a code is generated on first use and kept across later prompts until a restart clears
         * it.
         */
        private void showActivationPrompt() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activationAllowed && activationLayout.getVisibility() == View.GONE) {
                            if (TextUtils.isEmpty(activationCode)) {
                                generateActivationCode();
                            }
                            messageLayout.setVisibility(View.GONE);
                            activationLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        /**
         * Treats a lost face as a failed attempt through showAttemptError.
         */
        private void showFaceMessage(String stringName)
        {
            showAttemptError(stringName);
        }

        /**
         * Resolves the message by resource name on the worker, where getIdentifier returns 0 if
         * the name is absent. Then, on the UI thread, it ends the attempt, counts a failure and
         * shows either the message or, once SessionState.failAttempts is reached, the redirect
         * text before exiting after 3 s.
         */
        private void showAttemptError(String stringName) {
            Context context = VCMainActivity.this.getApplicationContext();
            final int message_id = context.getResources().getIdentifier(stringName,
                    "string", context.getPackageName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetAttempt();
                    failedAttempts++;
                    SessionState preferences = SessionState.getInstance(
                            getApplicationContext());
                    preferences.pending = false;

                    enteredCode = "";
                    smileText.setVisibility(View.GONE);

                    if (failedAttempts >= preferences.failAttempts) {
                        messageView.setText(StringResources.VC_ATTEMPTS_EXCEEDED_REDIRECT);
                        restartButton.setVisibility(View.GONE);
                        exitAfterSeconds(3);
                    } else {
                        messageView.setText(message_id);
                    }
                    messageLayout.setVisibility(View.VISIBLE);
                    activationLayout.setVisibility(View.GONE);
                    enteredCode = "";
                }
            });
        }

        /**
         * Ends the attempt through resetAttempt and shows the named message with the restart
         * button.
         */
        private void showRetryMessage(String stringName)
        {
            Context context = VCMainActivity.this.getApplicationContext();
            final int message_id = context.getResources().getIdentifier(stringName,
                    "string", context.getPackageName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetAttempt();
                    restartButton.setVisibility(View.VISIBLE);
                    messageView.setText(message_id);
                    messageView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.VISIBLE);
                    activationLayout.setVisibility(View.GONE);
                    smileText.setVisibility(View.GONE);
                }
            });
        }

        private void showPromptMessage(String stringName) {
            showPromptAndReset(stringName);
        }
        /**
         * Shows a prompt without ending the attempt: hides the keypad and clears the typed digits,
         * redrawing the code so the colours and key hint start over.
         */
        private void showPromptAndReset(String stringName) {
            Context context = VCMainActivity.this.getApplicationContext();
            final int message_id = context.getResources().getIdentifier(stringName,
                    "string", context.getPackageName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageView.setText(message_id);
                    messageLayout.setVisibility(View.VISIBLE);
                    activationLayout.setVisibility(View.GONE);
                    enteredCode = "";
                    updateCodeDisplay();
                }
            });
        }

        /**
         * Uses the preview format kept by configureCamera, so it works after onPause has released
         * the camera. YuvImage accepts only NV21 or YUY2 preview formats. The file is written
         * twice: first as a full frame at quality 90, then as the rotated, resized version at
         * quality 100.
         */
        public void saveFrame(byte[] frame, String filename) {
            try {
                int outputWidth = 200;
                int outputHeight = 200;
                YuvImage yuv_image = new YuvImage(frame,
                        previewFormat, previewWidth, previewHeight, null);
                File file = new File(getFilesDir().getPath()+"/"+filename+".jpg");
                FileOutputStream filecon = new FileOutputStream(file);
                // This first pass writes the full frame, which BitmapFactory reads back for
                // rotation.
                yuv_image.compressToJpeg(new Rect(0, 0, yuv_image.getWidth(), yuv_image.getHeight()), 90, filecon);

                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                Matrix matrix = new Matrix();
                int rotation = computeDisplayRotation();
                // Turns opposite to the display rotation check in onPreviewFrame: 270 when the
                // display rotation is 90, otherwise 90.
                if (rotation == 90) {
                    matrix.postRotate(270);
                } else {
                    matrix.postRotate(90);
                }

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // A new stream on the same path truncates the first JPEG, whose pixels now live in
                // the bitmap.
                filecon = new FileOutputStream(file.getAbsolutePath());

                // scale the longer side down to 200 pixels
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Example: a 480x640 bitmap after rotation gives outputWidth 480 × 200 / 640 = 150
                // and outputHeight 200.
                if (width > height) {
                    outputHeight = height * outputHeight / width;
                } else {
                    outputWidth = width * outputWidth / height;
                }
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, outputWidth, outputHeight, false);
                resized.compress(Bitmap.CompressFormat.JPEG, 100, filecon);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the current attempt: disables the keypad until a restart, clears the code state, stops
     * the worker and offers a restart. Callers run it on the UI thread.
     */
    public void resetAttempt()
    {
        activationAllowed = false;

        SessionState preferences = SessionState.getInstance(getApplicationContext());
        preferences.pending = false;

        codeMatched = false;
        enteredCode = "";
        stopDetectionThread();
        restartButton.setVisibility(View.VISIBLE);
    }

    /**
     * Interrupts the worker and waits for it to exit, so its handles are released before a new
     * worker starts; a finished or never-started thread is left alone.
     */
    private void stopDetectionThread()
    {
        if (detectionThread != null && detectionThread.isAlive()) {
            try {
                detectionThread.interrupt();
                detectionThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
