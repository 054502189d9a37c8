/*
 * Records a short voice message from the microphone, lets the user replay it with an animated
 * mouth drawing, and hands the file path and chosen mouth style back to the calling screen.
 * MediaRecorder writes to a new .m4a file whose path is kept in the static mFileName. Once
 * recording stops, delete and send buttons replace the record button. While recording, a handler
 * polls microphone loudness every 100 ms; during a preview, a Visualizer on the MediaPlayer reads
 * waveform loudness. Both show a random mouth frame when the sound is loud and frame 0 when it is
 * quiet. The mouth change button and swipes cycle mCurrentMouthId through five themes, and that
 * index picks the background, frames, toolbar and status bar colors, and the mouth type sent back.
 */
package com.drabeza.playkids.talk.activities.chat.audiocomposer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.chat.ChatWindowActivity;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.activities.common.PKTPermissionsGoSettingsActivity;
import com.drabeza.playkids.talk.activities.common.PKTPermissionsGoSettingsActivity.PKTPermissionType;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.analytics.PKTAppSessionData;
import com.drabeza.playkids.talk.utils.PKTAudioMessageUtils;
import com.drabeza.playkids.talk.utils.PKTFileUtils;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;
import com.drabeza.playkids.talk.utils.PKTRandomUtils;
import com.drabeza.playkids.talk.utils.PKTSoundUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * New audio message screen
 */
public class AudioComposerActivity extends PKTBaseActivity
{
    /**
     * Recording sample rate in Hz on devices; when PKTSoundUtils.isEmulator() is true,
     * EMULATOR_SAMPLE_RATE (8000 Hz) is used instead. CHANNELS set to 1 gives mono recording.
     */
    private final static int SAMPLE_RATE = 16000;
    private static final int EMULATOR_SAMPLE_RATE = 8000;
    private static final int CHANNELS = 1;

    /**
     * mFileName is static and shared by every instance of this screen. onCreate clears
     * mFileName so a new screen starts without a recording.
     */
    private static String mFileName = null;
    /**
     * One MediaPlayer serves every preview for the life of the screen: stopAudioPlayer resets it
     * to Idle between previews and onDestroy releases it.
     */
    private MediaPlayer mAudioPlayer = new MediaPlayer();
    private ImageButton mRecordAudioBtn = null;
    private ImageButton mAudioDeleteBtn = null;
    private ImageButton mSendBtn = null;
    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * the polling runnables it runs can update views directly.
     */
    private Handler pingMicAmpHandler = new Handler();
    /**
     * Decoded frames of the current mouth, taken from mMouthAnimationRscr[mCurrentMouthId]. Frame
     * 0 is shown in silence or when nothing plays, and frames from 1 onward are picked at random
     * while sound is loud. The set is recycled and replaced on each mouth change.
     */
    Bitmap[] mMouthAnimation;
    private ImageView mMouthBck = null;
    /**
     * attempts counts startRecording calls and playbacks counts previews that reach the prepared
     * state; both go to analytics when the message is sent.
     */
    private int attempts = 0;
    private int playbacks = 0;
    private View mFooter = null;
    private Toolbar mToolbar = null;
    private MediaRecorder mRecorder = null;
    /**
     * mIsRecording is true only between a successful MediaRecorder.start() and stopRecording, and
     * both the polling runnable and stopRecording check it. mLongClickPressed marks a recording
     * begun by a long press, so lifting the finger ends it. mPreviewIsPaused makes the next tap
     * resume the preview instead of restarting it.
     */
    private boolean mIsRecording = false;
    private boolean mLongClickPressed = false;
    private boolean mPreviewIsPaused = false;
    /**
     * Index from 0 to 4 into the five per-mouth arrays below. The mouth change button and swipes
     * change it, always wrapping modulo mMouthBgIds.length.
     */
    private int mCurrentMouthId = 0;
    /**
     * Request code linking the permission screen started in checkPermission to the analytics
     * branch in onActivityResult.
     */
    private int REQUEST_PERMISSION_ACTIVITY = 1;
    private Visualizer mVisualizer;
    private Animation mAnimAppear;
    private Animation mAnimDisappear;
    private ImageButton mMouthChangeBtn;
    /**
     * Set in onCreate; the send handler reports the seconds between this moment and sending.
     */
    private Date openDate;

    /**
     * Background for each mouth. This array, mStatusbarColor, mToolbarColor, mMouthAnimationRscr
     * and mMouthType each hold five entries in the same order, so one index selects a whole theme.
     * Adding a mouth means adding an entry to every one of them.
     */
    private Integer[] mMouthBgIds = { R.drawable.xmas_rena_bg,
                                      R.drawable.audio_alien_bg,
                                      R.drawable.audio_pizza_bg,
                                      R.drawable.audio_robot_bg,
                                      R.drawable.audio_monster_bg
                                    };
    private Integer[] mStatusbarColor = {R.color.rena_statusbar,
                                         R.color.limeade,
                                         R.color.corn_yellow,
                                         R.color.blue_zodiac,
                                         R.color.purple_ripe_plum
    };
    private Integer[] mToolbarColor = { R.color.rena_brown,
                                        R.color.pistacheo,
                                        R.color.saffron_yellow,
                                        R.color.blue_zello,
                                        R.color.purple_pigment_indigo
                                     };

    /**
     * Mouth frames for one theme; the first entry becomes frame 0, used for silence. The robot set
     * has six frames and the others eight, so callers use mMouthAnimation.length rather than a
     * fixed count.
     */
    private int [] mMouthAlienResources = { R.drawable.audio_alien_m_b_p,
                                            R.drawable.audio_alien_a,
                                            R.drawable.audio_alien_e,
                                            R.drawable.audio_alien_f_v,
                                            R.drawable.audio_alien_l_n,
                                            R.drawable.audio_alien_o,
                                            R.drawable.audio_alien_t_s,
                                            R.drawable.audio_alien_w_r
    };

    private int[] mMouthMonsterResources = { R.drawable.audio_monster_m_b_p,
                                             R.drawable.audio_monster_a,
                                             R.drawable.audio_monster_e,
                                             R.drawable.audio_monster_f_v,
                                             R.drawable.audio_monster_l_n,
                                             R.drawable.audio_monster_o,
                                             R.drawable.audio_monster_t_s,
                                             R.drawable.audio_monster_w_r
    };
    private int[] mMouthRobotResources = {  R.drawable.audio_robot_m_b_p,
                                            R.drawable.audio_robot_e,
                                            R.drawable.audio_robot_l_n,
                                            R.drawable.audio_robot_o,
                                            R.drawable.audio_robot_t_s,
                                            R.drawable.audio_robot_w_r
    };

    private int[] mMouthPizzaResources = {  R.drawable.audio_pizza_m_b_p,
                                            R.drawable.audio_pizza_a,
                                            R.drawable.audio_pizza_e,
                                            R.drawable.audio_pizza_f_v,
                                            R.drawable.audio_pizza_l_n,
                                            R.drawable.audio_pizza_o,
                                            R.drawable.audio_pizza_t_s,
                                            R.drawable.audio_pizza_w_r
    };

    private int[] mMouthRenaResources = {  R.drawable.xmas_rena_m_b_p,
                                           R.drawable.xmas_rena_a,
                                           R.drawable.xmas_rena_e,
                                           R.drawable.xmas_rena_f_v,
                                           R.drawable.xmas_rena_l_n,
                                           R.drawable.xmas_rena_o,
                                           R.drawable.xmas_rena_t_s,
                                           R.drawable.xmas_rena_w_r
    };

    /**
     * Java runs field initializers in textual order, so the per-mouth arrays above are already
     * assigned when this table reads them. Moving it above them would fill it with nulls.
     */
    private int[][] mMouthAnimationRscr = {
                                            mMouthRenaResources,
                                            mMouthAlienResources,
                                            mMouthPizzaResources,
                                            mMouthRobotResources,
                                            mMouthMonsterResources
    };

    /**
     * Mouth type returned with the recording, read with the same index as the background.
     */
    private PKTAudioMessageUtils.PKTAudioMouthType[] mMouthType = {
                                            PKTAudioMessageUtils.PKTAudioMouthType.RENA,
                                            PKTAudioMessageUtils.PKTAudioMouthType.ALIEN,
                                            PKTAudioMessageUtils.PKTAudioMouthType.PIZZA,
                                            PKTAudioMessageUtils.PKTAudioMouthType.ROBOT,
                                            PKTAudioMessageUtils.PKTAudioMouthType.MONSTER
    };

    @Override
    public String screenName() {
        return "Composer | Audio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the microphone permission screen are handled. An OK result is logged
        // as allowed and anything else, including a cancel, as not allowed. Recording does not
        // start here; the user presses the record button again.
        if (requestCode == REQUEST_PERMISSION_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                // user has accepted the permission
                PKTAnalyticsManager.getInstance().logPermissionAllow(PKTPermissionType.PermissionGateTypeMicrophone);
            }
            else {
                // user has not accepted the permission
                PKTAnalyticsManager.getInstance().logPermissionNotAllow(PKTPermissionType.PermissionGateTypeMicrophone);
            }
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audio_composer);

        // configure toolbar
        configureToolbar("", PKTLayoutUtils.NavigationButtons.Close,
                R.id.audio_composer_header, R.id.audio_composer_elevationSub);
        mToolbar = (Toolbar) findViewById(R.id.audio_composer_header);
        mFooter = findViewById(R.id.audio_composer_footer);

        mAnimAppear = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
        mAnimDisappear = AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear);

        // On Lollipop and above the window may paint the status bar, so its color can follow the
        // mouth theme. updateNavbarColor, called later in this method, replaces this color with
        // the one for mouth 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getBaseContext(), R.color.limeade));
        }

        // The opening time and counters restart with each new screen, for the analytics sent on
        // send.
        openDate = new Date();
        attempts = 0;
        playbacks = 0;

        // setupMouthBackground and setImageMouth load the background and frames for
        // mCurrentMouthId, which is still 0 here. The color updates rely on mToolbar and mFooter,
        // which are looked up above.
        setUpSendBtn();
        setupMouthBackground(0);
        setImageMouth();
        setupAudioRecordButton();
        updateToolbarColor();
        updateFooterColor();
        updateNavbarColor();

        // Cleared because mFileName is static and may still hold a path from an earlier screen.
        // While it is null, taps on the mouth area and on the delete button do nothing.
        mFileName = null;

        mMouthChangeBtn = (ImageButton) findViewById(R.id.mouthChange_btn);

        mMouthChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward through the themes and wraps; with five mouths, id 4 becomes 0.
                mCurrentMouthId = (mCurrentMouthId + 1) % mMouthBgIds.length;
                changeMouthUI();
            }
        });


        mAudioDeleteBtn = (ImageButton) findViewById(R.id.delete_audio_btn);
        // Stays hidden until stopRecording(false) keeps a recording.
        mAudioDeleteBtn.setVisibility(View.GONE);
        mAudioDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards the kept recording: hides send and delete, removes the file, clears the
                // path and any preview, and brings back the record button with the appear
                // animation.
                if(mFileName != null)
                {
                    mSendBtn.clearAnimation();
                    mSendBtn.setVisibility(View.GONE);
                    v.setVisibility(View.GONE);
                    v.startAnimation(mAnimDisappear);
                    File fileToDelete = new File(mFileName);
                    if(fileToDelete.exists()){
                        fileToDelete.delete();
                    }
                    mFileName = null;
                    stopAudioPlayer();
                    mRecordAudioBtn.setVisibility(View.VISIBLE);
                    mRecordAudioBtn.startAnimation(mAnimAppear);
                }
            }
        });
    }

    // =======================================================================================
    // LIFECYCLE AND MENU METHODS
    // =======================================================================================

    protected void onDestroy()
    {
        super.onDestroy();
        // stopRecording(false) ends any recording in progress before releaseResources recycles the
        // frame bitmaps it draws; the shared player is released last.
        if (pingMicAmpHandler != null)
            pingMicAmpHandler.removeCallbacks(null);
        stopRecording(false);
        releaseResources();
        mAudioPlayer.release();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen discards a recording in progress (ignore true deletes its file) and
        // stops the preview. A recording that was already kept stays available.
        // setIsChatRunning(false) pairs with the true set in onResume.
        stopRecording(true);
        stopAudioPlayer();
        PKTContactListActivity.setIsChatRunning(false);
    }

    @Override
    public void onBackPressed() {
        // Stops and discards any recording in progress, stops the preview and closes with the
        // slide-out transition.
        super.onBackPressed();
        stopRecording(true);
        stopAudioPlayer();
        finish();
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's close button goes through onBackPressed, so recording and preview stop
            // the same way as with the back key.
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.animator.stay, R.animator.slide_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PKTContactListActivity.setIsChatRunning(true);
    }

    /**
     * x1 holds the x position of ACTION_DOWN and x2 that of ACTION_UP. MIN_DISTANCE is the
     * horizontal travel, in pixels, above which the gesture counts as a swipe rather than a tap.
     */
    private float x1;
    private float x2;
    private static final int MIN_DISTANCE = 30;

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        switch (touchevent.getAction()) {
            // when user first touches the screen, we get x coordinate
            case MotionEvent.ACTION_DOWN:
                x1 = touchevent.getX();
                break;
            case MotionEvent.ACTION_UP:
                x2 = touchevent.getX();
                // Example: down at x 100 and up at x 150 gives deltaX 50 > 30 with x1 < x2, so
                // this left to right swipe moves to the previous mouth. Up at x 120 instead gives
                // 20, a tap, which toggles the preview of the recording.
                float deltaX = Math.abs(x2 - x1);
                if (deltaX > MIN_DISTANCE) {
                    // Left to Right swipe action
                    if (x1 < x2) {
                        // Adding the length before the modulo keeps the result non-negative when
                        // going back from 0: id 0 becomes (0 - 1 + 5) % 5 = 4.
                        mCurrentMouthId = (mCurrentMouthId - 1 + mMouthBgIds.length) % mMouthBgIds.length;
                        changeMouthUI();
                    }

                    // Right to left swipe action
                    else {
                        mCurrentMouthId = (mCurrentMouthId + 1) % mMouthBgIds.length;
                        changeMouthUI();
                    }
                }else{
                    setAudioPreviewClick(this, mFileName);
                }
                break;
        }
        return super.onTouchEvent(touchevent);
    }

    /**
     * Applies the new mCurrentMouthId everywhere: pulses the change button, swaps the background
     * and frames, and recolors the toolbar, status bar and footer. Callers must set
     * mCurrentMouthId first.
     */
    public void changeMouthUI()
    {
        final Animation animation = AnimationUtils.loadAnimation(mMouthChangeBtn.getContext(), R.anim.one_pulse);
        mMouthChangeBtn.startAnimation(animation);
        setupMouthBackground(mCurrentMouthId);
        switchImageMouth();
        updateToolbarColor();
        updateNavbarColor();
        updateFooterColor();
    }

    /**
     * Lookups by mouth index; an index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     * getToolbarColor and getFooterColor both resolve colors from mToolbarColor, so footer and
     * toolbar match, while getStatusbarColor returns an unresolved resource id.
     */
    public int getMouthBg(int id)
    {
        return mMouthBgIds[id];
    }

    public int getToolbarColor(int id)
    {
        return ContextCompat.getColor(this, mToolbarColor[id]);
    }

    public int getFooterColor(int id)
    {
        return ContextCompat.getColor(this, mToolbarColor[id]);
    }

    public int getStatusbarColor(int id)
    {
        return mStatusbarColor[id];
    }

    /**
     * The status bar color can only be set on Lollipop and above; older versions keep their
     * default.
     */
    public void updateNavbarColor()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(getBaseContext(), getStatusbarColor(mCurrentMouthId)));
        }
    }

    public void updateFooterColor()
    {
        mFooter.setBackgroundColor(getFooterColor(mCurrentMouthId));
    }

    public void updateToolbarColor()
    {
        mToolbar.setBackgroundColor(getToolbarColor(mCurrentMouthId));
    }

    /**
     * Sets the background in screen according the theme parameter chosen by user.
     * @param theme
     */
    public void setupMouthBackground(int theme) {

        // Recycles the bitmap now shown before decoding the new background, so the old pixels are
        // freed. The cast holds for images set with setImageBitmap, which is how this method sets
        // them.
        mMouthBck = (ImageView) findViewById(R.id.mouth_bck);

        if(mMouthBck.getDrawable() != null) {
            ((BitmapDrawable)mMouthBck.getDrawable()).getBitmap().recycle();
        }

        mMouthBck.setImageBitmap(createBGBitmapFromResources(getMouthBg(theme)));
    }

    public void setupAudioRecordButton()
    {
        // Listeners are attached only once; later calls do nothing.
        if(mRecordAudioBtn == null) {
            mRecordAudioBtn = (ImageButton)findViewById(R.id.recordAudio_btn);
            mRecordAudioBtn.setBackgroundResource(R.drawable.btn_record_audio);
            mRecordAudioBtn.setVisibility(View.VISIBLE);

            // Set microphone click callback to record audio
            mRecordAudioBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap toggles recording. When permission is missing, checkPermission opens
                    // another screen and returns false, so nothing starts.
                    if (checkPermission()) {
                        if (!mIsRecording)
                            startRecording();
                        else
                            stopRecording(false);
                    }
                }
            });

            mRecordAudioBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long click, so the tap listener does not also
                    // fire and stop the recording that just started.
                    if (checkPermission()) {

                        // Start to record audio
                        if (!mIsRecording)
                            startRecording();

                        mLongClickPressed = true;
                    }
                    return true;
                }
            });

            mRecordAudioBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Stop when user lifts the finger after a long click
                    if (mLongClickPressed && event.getAction() == MotionEvent.ACTION_UP) {
                        stopRecording(false);
                        mLongClickPressed = false;
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is granted. If it is not, and the stored
     * permissionMicEverShown key exists while the system has no rationale to show, the settings
     * guide screen opens. In every other case the open is logged and the composer's own permission
     * screen starts for a result. Both of these branches return false.
     */
    private boolean checkPermission() {
        // check if needs to request mic permission
        int permissionState = ContextCompat.checkSelfPermission(AudioComposerActivity.this, Manifest.permission.RECORD_AUDIO);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean permissionEverShown = PreferenceManager.getDefaultSharedPreferences(AudioComposerActivity.this).contains("permissionMicEverShown");
            // if user has asked and denied permission
            if (!ActivityCompat.shouldShowRequestPermissionRationale(AudioComposerActivity.this, Manifest.permission.RECORD_AUDIO)
                && permissionEverShown)
                {
                    Intent intent = new Intent(AudioComposerActivity.this, PKTPermissionsGoSettingsActivity.class);
                    intent.putExtra("type", PKTPermissionType.PermissionGateTypeMicrophone.toInt());
                    startActivity(intent);

            } else { // otherwise show the permission request screen
                PKTAnalyticsManager.getInstance().logPermissionOpen(PKTPermissionType.PermissionGateTypeMicrophone);
                startActivityForResult(new Intent(AudioComposerActivity.this, AudioComposerPermissionActivity.class), REQUEST_PERMISSION_ACTIVITY);
                overridePendingTransition(R.animator.slide_in, R.animator.stay);
            }
            return false;
        }
        else
            return true;

    }

    private void setRecordBtnBackground(int id)
    {
        mRecordAudioBtn.setBackgroundResource(id);
    }

    private ImageView mMouthView;
    /**
     * First load of the current mouth's frames, showing frame 0. Nothing is recycled here, so it
     * runs only from onCreate.
     */
    private void setImageMouth()
    {
        mMouthView = (ImageView) findViewById(R.id.mouth_img);
        mMouthAnimation = createAnimationDrawableFromResources(mMouthAnimationRscr[mCurrentMouthId], null, 90);
        mMouthView.setImageBitmap(mMouthAnimation[0]);
    }

    private void switchImageMouth()
    {

        // Old frames are recycled before the new set is decoded. The for-each reads the array once
        // before looping, so setting the field to null inside the loop does not end the loop
        // early.
        if(mMouthAnimation != null) {
            for (Bitmap aMMouthAnimation : mMouthAnimation) {
                aMMouthAnimation.recycle();
                mMouthAnimation = null;
            }
        }
        mMouthAnimation = createAnimationDrawableFromResources(mMouthAnimationRscr[mCurrentMouthId], null, 90);
        mMouthView.setImageBitmap(mMouthAnimation[0]);
    }

    /**
     * Decodes each frame of one mouth in order. inScaled false keeps each bitmap at its resource's
     * pixel size instead of scaling it for screen density.
     */
    private Bitmap[] createAnimationDrawableFromResources (int[] resources, int soundResources[], int duration)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap[] weakbmp = new Bitmap[resources.length] ;
        options.inScaled = false;
        for (int i = 0; i < resources.length; i++)
        {
            WeakReference<Bitmap> ref = new WeakReference<>(BitmapFactory.decodeResource(getResources(), resources[i], options));
            weakbmp[i] = ref.get();
        }
        return weakbmp;
    }

    /**
     * Decodes one background the same way, without density scaling.
     */
    private Bitmap createBGBitmapFromResources (int resources)
    {
        Bitmap weakbmp;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inScaled = false;
        WeakReference<Bitmap> ref = new WeakReference<>(BitmapFactory.decodeResource(getResources(), resources, options));
        weakbmp= ref.get();
        return weakbmp;
    }

    private void setUpSendBtn()
    {
        // Wired only once. Sending with no recording still logs and closes the screen, but sets no
        // result for the caller.
        if(mSendBtn == null) {
            mSendBtn = (ImageButton)findViewById(R.id.audioSend_btn);
            mSendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent(getBaseContext(), ChatWindowActivity.class);
                    PKTAudioMessageUtils.PKTAudioMouthType type = mMouthType[mCurrentMouthId];
                    resultIntent.putExtra("audiotype", type.toInt());
                    resultIntent.putExtra("filepath", mFileName);
                    if(mFileName != null)
                    {
                        setResult(RESULT_OK, resultIntent);
                    }

                    // Time on screen, cut to whole seconds: opened 75400 ms before sending gives
                    // 75. getAudioDuration gives 0 when the file cannot be read.
                    long lengthInMilliseconds = new Date().getTime() - openDate.getTime();
                    long lengthInSeconds = TimeUnit.MILLISECONDS.toSeconds(lengthInMilliseconds);
                    PKTAnalyticsManager.getInstance().logAudioMessageSentWithDuration(getAudioDuration(mFileName),
                            attempts, playbacks, lengthInSeconds, type.toString());
                    // Counted on every send click, whether or not there is a recording.
                    PKTAppSessionData.audioMessagesSent++;
                    finish();
                    overridePendingTransition(R.animator.stay, R.animator.slide_out);
                }
            });
            // Shown only after a recording is kept.
            mSendBtn.setVisibility(View.GONE);
        }
    }

    // =======================================================================================
    // MIC CLASS METHODS
    // =======================================================================================

    private final static int AMP_SILENCE_LIMIT = 1000;

    /**
     * Creates a fresh output file, configures and starts MediaRecorder, then polls loudness every
     * 100 ms to animate the mouth. The click handlers call it only when not recording, and each
     * call counts one attempt.
     */
    private void startRecording() {
        File file;
        try {
            // Draws names until one does not exist yet. Internal media storage is tried first,
            // external storage if anything in that path throws, and an empty path is used if both
            // fail.
            file = PKTFileUtils.mediaFileWithPrefix("PKT", ".m4a");
            boolean exists = file.exists();
            while (exists) {
                file = PKTFileUtils.mediaFileWithPrefix("PKT", ".m4a");
                exists = file.exists();
            }

            file.createNewFile();
            mFileName = file.getAbsolutePath();
        } catch (Exception e) {
            try {
                file = PKTFileUtils.mediaFileWithPrefixExternal("PKT", ".m4a");
                boolean exists = file.exists();
                while (exists) {
                    file = PKTFileUtils.mediaFileWithPrefixExternal("PKT", ".m4a");
                    exists = file.exists();
                }

                file.createNewFile();
                mFileName = file.getAbsolutePath();
            } catch (Exception tempE) {
                mFileName = "";
            }
        }

        attempts++;
        setRecordBtnBackground(R.drawable.btn_recording_audio);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.pulse);
        mRecordAudioBtn.startAnimation(animation);

        mRecorder = new MediaRecorder();
        // MediaRecorder calls follow its required order: source before output format, format
        // before output file and encoder, and all of these before prepare and start. The result is
        // AAC in an MPEG-4 container.
        mRecorder.reset();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioChannels(CHANNELS);
        if (!PKTSoundUtils.isEmulator()) {
            mRecorder.setAudioSamplingRate(SAMPLE_RATE);
        } else {
            mRecorder.setAudioSamplingRate(EMULATOR_SAMPLE_RATE);
        }

        // A failed prepare is only logged; the start() block below handles a recorder that will
        // not start.
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e("audio_record_error", "prepare() failed");
        }

        // If start() throws, the recorder is released and the record button reset; mIsRecording
        // stays false, so the polling runnable stops on its first run.
        try
        {
            mRecorder.start();
            mIsRecording = true;
        }
        catch(Exception e)
        {
            Log.e("audio_record_error", "start() failed: " + e.getMessage());
            mRecorder.release();
            mRecorder = null;
            mRecordAudioBtn.clearAnimation();
            restartAudioRecordUI();
        }

        // Runs every 100 ms on the main thread. getMaxAmplitude returns the peak since its
        // previous call, so each tick sees roughly the last 100 ms. A peak below AMP_SILENCE_LIMIT
        // (1000) shows frame 0; a peak such as 2500 shows a frame chosen by randInt between 1 and
        // length - 1. The runnable re-posts itself while mIsRecording holds and stops once it
        // turns false.
        pingMicAmpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsRecording) {
                    try {
                        if (mRecorder != null) {
                            if (mRecorder.getMaxAmplitude() < AMP_SILENCE_LIMIT) {
                                mMouthView.setImageBitmap(mMouthAnimation[0]);
                            } else {
                                int mouthIndexShow = PKTRandomUtils.randInt(1, mMouthAnimation.length - 1);
                                mMouthView.setImageBitmap(mMouthAnimation[mouthIndexShow]);
                            }
                        }
                        pingMicAmpHandler.postDelayed(this, 100);
                    } catch (Exception e) {
                        // Any failure while reading the recorder ends the polling without touching
                        // the recording.
                        pingMicAmpHandler.removeCallbacks(this);
                    }
                } else {
                    pingMicAmpHandler.removeCallbacks(this);
                }
            }
        }, 100);

    }

    /**
     * Acts only while a recorder is running. ignore true discards the file and resets the record
     * button, as used when leaving the screen; false keeps the file and swaps the record button
     * for delete and send.
     */
    private void stopRecording(boolean ignore) {
        if (mRecorder != null && mIsRecording) {
            try {
                // stop() throws RuntimeException when the recorder got no valid audio, for example
                // after a very short press. The catch below then releases the recorder and deletes
                // the file through restartAudioRecordUI.
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;

                if(ignore)
                {
                    restartAudioRecordUI();
                }
                else
                {

                    setRecordBtnBackground(R.drawable.btn_record_audio);
                    mAudioDeleteBtn.setVisibility(View.VISIBLE);
                    mAudioDeleteBtn.setEnabled(true);
                    mAudioDeleteBtn.startAnimation(mAnimAppear);
                    mRecordAudioBtn.setVisibility(View.GONE);
                    mSendBtn.setVisibility(View.VISIBLE);
                    mSendBtn.startAnimation(mAnimAppear);

                }

            } catch (RuntimeException stopException) {
                // handle cleanup here
                if (mRecorder != null) {
                    mRecorder.release();
                    mRecorder = null;
                }

                restartAudioRecordUI();
            }

            // Clearing the flag also ends the polling runnable on its next tick, and frame 0 puts
            // the mouth back at rest.
            mIsRecording = false;
            mRecordAudioBtn.clearAnimation();
            mMouthView.setImageBitmap(mMouthAnimation[0]);
        }
    }

    /**
     * Returns to the state before any recording: stops a preview, deletes the file at mFileName if
     * there is one, clears the path and restores the idle record button image.
     */
    private void restartAudioRecordUI()
    {
        stopAudioPlayer();

        if(mFileName != null)
        {
            File fileToDelete = new File(mFileName);
            if(fileToDelete.exists()){
                fileToDelete.delete();
            }
            mFileName = null;
        }
        setRecordBtnBackground(R.drawable.btn_record_audio);
    }
    /**
     * Reads the duration metadata, a string of milliseconds, and converts it to seconds: "3450"
     * gives 3.45. Any failure, such as a missing or unreadable file, leaves 0. The retriever is
     * released in the finally block whether or not the read succeeds.
     */
    private float getAudioDuration(String filePath)
    {
        float duration = 0.0f;
        try {
            int millSecond;
            Uri uri = Uri.parse(filePath);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            String durationStr;
            try {
                mmr.setDataSource(this, uri);
                durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                mmr.release();
            }
            millSecond = Integer.parseInt(durationStr);
            duration = millSecond/1000.F;
        } catch (Exception e) {
            // duration stays 0 if the file can't be read
        }
        return duration;
    }

    /**
     * Tap handler for the preview, with three states. Playing pauses and shows frame 0; paused
     * resumes; otherwise a new playback is prepared from the given path. Nothing happens until a
     * recording exists.
     */
    private void setAudioPreviewClick(Activity host, String audioPreview) {
        if(mFileName != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.pause();
                mPreviewIsPaused = true;

                mMouthView.setImageBitmap(mMouthAnimation[0]);
                if (mVisualizer != null)
                    mVisualizer.setEnabled(false);
            } else if (mPreviewIsPaused) {

                mAudioPlayer.start();
                mPreviewIsPaused = false;
                if (mVisualizer != null)
                    mVisualizer.setEnabled(true);

            } else {
                try {

                    // reset() returns the player to Idle, the only state in which setDataSource is
                    // allowed. prepareAsync returns at once, and onPrepared starts playback later.
                    mAudioPlayer.reset();
                    mAudioPlayer.setDataSource(host, Uri.parse(audioPreview));
                    mAudioPlayer.prepareAsync();

                    // Create the Visualizer object and attach it to our media player.
                    if (mVisualizer != null)
                        mVisualizer.release();

                    // Attached to the player's audio session and rebuilt on each new playback,
                    // since any earlier one has been released; it uses the largest size from
                    // getCaptureSizeRange.
                    mVisualizer = new Visualizer(mAudioPlayer.getAudioSessionId());
                    mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                    // The capture rate is in milliHertz, so 10000 asks for ten waveform captures
                    // per second, with waveform capture on and FFT off.
                    mVisualizer.setDataCaptureListener(
                            new Visualizer.OnDataCaptureListener() {
                                public void onWaveFormDataCapture(Visualizer visualizer,
                                                                  byte[] bytes, int samplingRate) {
                                    // Waveform bytes are unsigned 8-bit samples centered on 128,
                                    // so subtracting 128 gives a signed amplitude. The mean of
                                    // their squares is compared with 500. Example: every byte 160
                                    // gives 32 squared = 1024, above 500, so a random frame shows;
                                    // every byte 138 gives 100, so frame 0 shows.
                                    double rms = 0.;
                                    if (bytes != null) {
                                        for (int j = 0; j < bytes.length; j++) {
                                            final int a = (bytes[j] & 0xff) - 128;
                                            rms += a * a;
                                        }
                                        if (bytes.length > 0)
                                            rms /= bytes.length;

                                        if (rms > 500) {
                                            int mouthIndexShow = PKTRandomUtils.randInt(1, mMouthAnimation.length - 1);
                                            Log.i("next", "" + mouthIndexShow);
                                            if (mMouthView != null)
                                                mMouthView.setImageBitmap(mMouthAnimation[mouthIndexShow]);
                                        } else {
                                            if (mMouthView != null)
                                                mMouthView.setImageBitmap(mMouthAnimation[0]);
                                        }
                                    }
                                }

                                public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                                             int samplingRate) {
                                }
                            }, 10000, true, false);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        //track playbacks for analytics
                        playbacks++;

                        // Completion and errors both go through stopAudioPlayer, so the next tap
                        // starts a fresh playback. Returning false from onError also leads the
                        // player to call the completion listener.
                        mp.start();

                        if (mVisualizer != null)
                            mVisualizer.setEnabled(true);
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                stopAudioPlayer();
                            }
                        });

                        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                stopAudioPlayer();
                                return false;
                            }
                        });

                    }
                });
            }
        }
    }

    /**
     * reset() returns the player to the Idle state so the next preview can call
     * setDataSource again. Clearing mPreviewIsPaused makes the next tap start a fresh playback
     * instead of resuming.
     */
    private void stopAudioPlayer() {

        // Visualizer errors are swallowed so the player still gets stopped and reset.
        try {
            if (mVisualizer != null) {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
            }
        } catch(Exception e){
        }

        if(mAudioPlayer.isPlaying())
        {
            mAudioPlayer.stop();
        }

        mAudioPlayer.reset();
        // These checks let this run before the mouth view or frames exist, or after
        // releaseResources has cleared them.
        if(mMouthView != null && mMouthAnimation != null && mMouthAnimation.length > 0)
            mMouthView.setImageBitmap(mMouthAnimation[0]);
        mPreviewIsPaused = false;
    }

    private void releaseResources()
    {
        // Recycles each frame bitmap and drops the array. onDestroy calls this only after
        // stopRecording, because recording and preview draw from these frames.
        if (mMouthAnimation != null)
            for(Bitmap aMMouthAnimation : mMouthAnimation)
            {
                aMMouthAnimation.recycle();
            }
        mMouthAnimation = null;
    }

}
