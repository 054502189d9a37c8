/*
 * Drives the voice-message rows of a chat list: it styles each balloon for its mouth character and
 * sender side, plays one audio file at a time through a single shared MediaPlayer, and moves the
 * mouth picture in time with the sound. setAudioAlignment is the entry point per row, calling
 * initMouth for the layout and then setOnAudioClick to wire the balloon and share button. All
 * playback state is static and shared by every row: the player, the message being played, the
 * paused flag, the Visualizer and the mouth AnimationDrawable. The Visualizer feeds waveform
 * frames to captureListener, which picks mouth frames. The share button of the active row can be
 * shown or hidden, and only for a parent or when no user is known.
 */
package com.drabeza.playkids.talk.utils;

import android.Manifest;
import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTMomentsDialog;
import com.drabeza.playkids.talk.activities.common.PKTPermissionsGoSettingsActivity;
import com.drabeza.playkids.talk.adapters.MessageListAdapter.ViewAudioHolder;
import com.drabeza.playkids.talk.helper.PKTShareHelper;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.model.PKTAudioMessageContent;
import com.drabeza.playkids.talk.model.PKTMessage;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Utils for Audio Messages interations, like play/stop, animations and sharing
 */
public class PKTAudioMessageUtils {
	/**
	 * Request code passed with the storage permission request made when the share button is tapped
	 * without that permission.
	 */
	private final static int EXTERNAL_STORAGE_REQUEST = 1;
	/**
	 * Mouth characters for a voice balloon, each with a stored number and a display name; the
	 * number is what fromString parses back.
	 */
	public enum PKTAudioMouthType {
		
		ALIEN(0, "Alien"),
		PIZZA(1, "Pizza"),
        ROBOT(2, "Robot"),
        MONSTER(3, "Monster"),
		SANTA(4, "Santa Claus"),
        RENA(5, "Reindeer");


		private int intValue;
		private String stringValue;

		/**
		 * Lazily filled cache of values(), so fromInt does not build a new array on each call.
		 */
		private static PKTAudioMouthType[] values = null;

		PKTAudioMouthType(int value, String string) {
			intValue = value;
			stringValue = string;
		}

		/**
		 * Indexes values() by position, not by intValue; the two agree only because the constants
		 * are declared in the order 0 to 5, so any new constant must keep its number equal to its
		 * position.
		 */
		public static PKTAudioMouthType fromInt(int i) {
			if (values == null) {
				values = PKTAudioMouthType.values();
			}
			return values[i];
		}

		/**
		 * Any failure falls back to ALIEN: "2" gives ROBOT, "x" fails parsing, and "9" passes
		 * parsing but fromInt throws on index 9 of a six-element array, so both end as ALIEN.
		 */
		public static PKTAudioMouthType fromString(String string) {
			try {
				return PKTAudioMouthType.fromInt(Integer.parseInt(string));
			} catch (Exception e) {
				return ALIEN;
			}
		}

		public int toInt() {
			return intValue;
		}

		@Override
		public String toString() {
			return stringValue;
		}
	}

	/**
	 * Pulse animation for the share button, loaded from resources the first time the button is
	 * shown and reused afterwards.
	 */
	private static Animation mAnimAppearBounce;
	/**
	 * One player for the whole list, so starting a message always resets whatever was playing
	 * before.
	 */
	private static MediaPlayer mAudioPlayer = new MediaPlayer();
	/**
	 * Mouth animation of the row being played; captureListener changes its frame, and it is set to
	 * null when playback stops so later captures leave the view alone.
	 */
	private static AnimationDrawable mMouthAnimation = new AnimationDrawable();
	/**
	 * Message whose audio was last started; its content's playing flag is cleared when playback
	 * ends, fails or another message starts.
	 */
	private static PKTMessage mPlayingMessageId;
	/**
	 * Held only while the mouth animation is stopped and swapped for the new row's drawable in the
	 * balloon click handler.
	 */
	private static Lock mAudioAnimationlock = new ReentrantLock();
	/**
	 * True only between a pause on the playing message and the next resume, stop, completion or
	 * error; the balloon click uses it to choose resume over restart.
	 */
	private static boolean mAudioIsPaused = false;
    /**
     * Non-null while a message is loaded for playback; showButtonAndAnimateMouthAlreadyPlaying
     * treats this as the sign that audio is still playing.
     */
    private static Visualizer mVisualizer;
    
    /**
     * Share button of the active row; showHideShareButton always acts on this one, so
     * setCurrentShareButton must run before showing or hiding it.
     */
    private static ImageView currentAudioShareButton;
    
    /**
     * Set the correct design and other features for AudioMessages
     * @param holder
     * @param isMyMessage 
     * @param activityContext 
     * @param mouthType
     * @param uri
     * @param message
     */
    public static void setAudioAlignment(final ViewAudioHolder holder, boolean isMyMessage, Activity activityContext, PKTAudioMouthType mouthType, String uri, final PKTMessage message) {
    	// initMouth sets the drawables and alignment first, then setOnAudioClick attaches
    	// listeners that capture this holder's views and message.
    	initMouth(activityContext, mouthType, holder.mMouth, holder.mBalloon,
                holder.mShareButton, isMyMessage, holder.mAvatarFrame, holder);
    	setOnAudioClick(activityContext, holder.mBalloon, holder.mMouth, mouthType, uri, holder.mShareButton, holder, message);        	
    }

    /**
     * Create an ViewHolder Object for the audioMessage row bundling all the relevant UI elements
     * @param row
     * @param activity
     * @return
     */
    public static ViewAudioHolder createViewAudioHolder(final View row, final Activity activity) {
    	// Looks up each view once so list rebinding can reuse the holder instead of calling
    	// findViewById again.
    	final ViewAudioHolder audioHolder = new ViewAudioHolder(row);
    	audioHolder.mAvatarFrame = (RelativeLayout) row.findViewById(R.id.avatar_frame);
        audioHolder.mAvatarImage = (ImageView) row.findViewById(R.id.avatar_image);
        audioHolder.mAvatarBorder = (ImageView) row.findViewById(R.id.avatar_border);
        audioHolder.mAudioContent = (RelativeLayout) row.findViewById(R.id.audioContent);
    	audioHolder.mBalloon = (ImageView) row.findViewById(R.id.audioBalloon);
    	audioHolder.mMouth = (ImageView) row.findViewById(R.id.audioMouth);
    	audioHolder.mShareButton = (ImageView) row.findViewById(R.id.audioShareButton);
    	audioHolder.mAudioDownloadProgress = (ProgressBar) row.findViewById(R.id.audio_progress);
    	audioHolder.mBalloonContent = (RelativeLayout) row.findViewById(R.id.audio_balloon_content);
    	return audioHolder;
    }
 
    /**
     * Change balloon mouth, "mirror" (if necessary) other UI elements and avatar alignment
     * @param context 
     * @param audioMouthType
     * @param aMouthView
     * @param balloon
     * @param audioShareButton
     * @param isSentByMe
     * @param avatarFrame
     * @param audioHolder
     */
    public static void initMouth(Activity context, final PKTAudioMouthType audioMouthType, final ImageView aMouthView, final ImageView balloon,
            final ImageView audioShareButton, boolean isSentByMe, RelativeLayout avatarFrame, ViewAudioHolder audioHolder) {
        // The mouth view's params are read and set back unchanged; only its background changes
        // here.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) aMouthView.getLayoutParams();
        RelativeLayout.LayoutParams params2;
        int width = (int) context.getResources().getDimension(R.dimen.audioBalloon_layoutWidth);

        aMouthView.setBackgroundResource(getCorrectMouthResource(audioMouthType));
        balloon.setImageResource(getCorrectBalloonResource(audioMouthType));
        aMouthView.setLayoutParams(params);

        // ALIGN AUDIOCONTENT WHITE BALLOON RELATIVE TO SIDE
        if (!isSentByMe) {

            balloon.setScaleX(-1);

            params = (RelativeLayout.LayoutParams) audioHolder.mAudioDownloadProgress.getLayoutParams();
            // Centres the progress bar inside the balloon width: with a balloon 200 wide and a bar
            // 40 wide, the margin is (200 - 40) / 2 = 80.
            params.leftMargin = ((width - (int) context.getResources().getDimension(
                            R.dimen.audio_progress_width)) / 2);
            params.rightMargin = 0;
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

            audioHolder.mAudioDownloadProgress.setLayoutParams(params);
            audioHolder.mAudioDownloadProgress.setVisibility(View.VISIBLE);

            params = (RelativeLayout.LayoutParams) audioHolder.mBalloonContent.getLayoutParams();
            params.leftMargin = ((int) context
                    .getResources()
                    .getDimension(R.dimen.audioBalloon_leftMargin));
            params.rightMargin = 0;
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

            audioHolder.mBalloonContent.setLayoutParams(params);

            avatarFrame.setVisibility(View.VISIBLE);

            // Puts the share button on the outer side of the balloon content, clearing the rule
            // for the other side that a recycled row may have set.
            params2 = (RelativeLayout.LayoutParams) audioShareButton.getLayoutParams();
            params2.addRule(RelativeLayout.LEFT_OF, 0);
            params2.addRule(RelativeLayout.RIGHT_OF, R.id.audio_balloon_content);
            audioShareButton.setLayoutParams(params2);

        } else {

            balloon.setScaleX(1);

            params = (RelativeLayout.LayoutParams) audioHolder.mAudioDownloadProgress.getLayoutParams();
            params.rightMargin = ((width - (int) context.getResources().getDimension(
                            R.dimen.audio_progress_width)) / 2);
            params.leftMargin = 0;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

            audioHolder.mAudioDownloadProgress.setLayoutParams(params);
            audioHolder.mAudioDownloadProgress.setVisibility(View.VISIBLE);

            params = (RelativeLayout.LayoutParams) audioHolder.mBalloonContent.getLayoutParams();
            params.rightMargin = ((int) context
                    .getResources()
                    .getDimension(R.dimen.audioBalloon_rightMargin));
            params.leftMargin = 0;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

            audioHolder.mBalloonContent.setLayoutParams(params);

            avatarFrame.setVisibility(View.INVISIBLE);

            params2 = (RelativeLayout.LayoutParams) audioShareButton.getLayoutParams();
            params2.addRule(RelativeLayout.RIGHT_OF, 0);
            params2.addRule(RelativeLayout.LEFT_OF, R.id.audio_balloon_content);
            audioShareButton.setLayoutParams(params2);

        }
    }
    
    /**
     * Created on first hide, on the thread that first hides the button; it holds the delayed hide
     * so a later show can cancel it.
     */
    private static Handler audioShareDelayHandler;

    /**
     * Makes the button appear or dissapear, note: if animate = true we have a delaypost to make it dissapear
     * @param context
     * @param showButton
     * @param animate
     */
	private static void showHideShareButton(Context context, boolean showButton, boolean animate) {
		// CHECK PARENT TO DISABLE
		if (PKTChatManager.getInstance().getCurrentUser() == null
				|| PKTChatManager.getInstance().getCurrentUser().isParent()) {
			try {
				if (!showButton) {
					if (audioShareDelayHandler == null) {
						audioShareDelayHandler = new Handler();
					}
					// Cancels any pending delayed hide so that only the latest request takes
					// effect.
					audioShareDelayHandler.removeCallbacksAndMessages(null);
					// ANIMATE BUTTON DISSAPEARANCE
					if (animate) {
						// MAKE SHARE BUTTON INVISIBLE
						audioShareDelayHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// HIDE SHARE BUTTON
								try {
									currentAudioShareButton.animate()
											.alpha(0.0f).setDuration(200)
											.setListener(new AnimatorListener() {
												@Override
												public void onAnimationStart(
														Animator arg0) {
												}

												@Override
												public void onAnimationRepeat(
														Animator arg0) {
												}

												@Override
												public void onAnimationEnd(
														Animator arg0) {
													// SET IT INVISIBLE
													currentAudioShareButton
															.setVisibility(View.GONE);
												}

												@Override
												public void onAnimationCancel(
														Animator arg0) {
												}
											});
								} catch (Exception e) {
								}
							}
						}, 1000);
					}
					// JUST DISSAPEAR
					else {
						currentAudioShareButton.setVisibility(View.GONE);
					}
				} else {
					// The moments dialog appears the first time the button is shown, as long as
					// PKTMomentsDialog.hasEverShown reports it has never been shown.
					if (!PKTMomentsDialog.hasEverShown(context)) {
						final PKTMomentsDialog momentsDialog = new PKTMomentsDialog(
								context);
						momentsDialog.show();
					}
					if (audioShareDelayHandler != null) {
						audioShareDelayHandler.removeCallbacksAndMessages(null);
					}
					if (mAnimAppearBounce == null) {
						mAnimAppearBounce = AnimationUtils.loadAnimation(
								context, R.anim.one_pulse);
					}
					// Alpha is restored to 1 because an earlier fade-out leaves the button fully
					// transparent.
					currentAudioShareButton.setAlpha(1.0f);
					currentAudioShareButton.setVisibility(View.VISIBLE);
					currentAudioShareButton.startAnimation(mAnimAppearBounce);
				}
			} catch (Exception e) {
			}
		}
		else {
			currentAudioShareButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stop playing audio and reset the mouth animation
	 */
    public static void stopAudio() {
    	// The Visualizer is disabled and released before the player is reset, and nulled so later
    	// code sees nothing as playing.
    	if(mVisualizer != null) {
    		mVisualizer.setEnabled(false);
    		mVisualizer.release();
    		mVisualizer = null;
    	}
        mAudioPlayer.reset();
        mAudioIsPaused = false;
        // Returns the mouth to frame 0 and drops the reference so captureListener stops updating
        // this view.
        if (mMouthAnimation != null) {
            mMouthAnimation.stop();
            mMouthAnimation.selectDrawable(0);
            mMouthAnimation = null;
        }
    }
    
    /**
     * Hides button and stops the mouth animation
     * @param context
     * @param holder
     */
    public static void stopSoundAndHideButtonAlreadyPlaying(final Context context, final ViewAudioHolder holder) {
    	// HIDE SHARE BUTTON
		showHideShareButton(context, false, false);
		if (mMouthAnimation != null) {
			mMouthAnimation.stop();
			mMouthAnimation.selectDrawable(0);
			mMouthAnimation = null;
		}
    }
    
    /**
     * Shows button and animates mouth if something is still playing, otherwise hides button
     * @param context
     * @param viewAudioHolder
     * @param type
     */
    public static void showButtonAndAnimateMouthAlreadyPlaying(final Context context, final ViewAudioHolder viewAudioHolder, PKTAudioMouthType type) {
    	setCurrentShareButton(viewAudioHolder.mShareButton);
    	// SOMETHING IS BEING PLAYED STILL
    	if(mVisualizer != null) {
			// SHOW SHARE BUTTON
			showHideShareButton(context, true, true);
			// The animation drawable must be set as background before getBackground is cast to
			// AnimationDrawable.
			viewAudioHolder.mMouth.setBackgroundResource(getCorrectAnimation(type));

			if (mMouthAnimation != null) {
				mMouthAnimation.stop();
			}
			mMouthAnimation = (AnimationDrawable) viewAudioHolder.mMouth
					.getBackground();

			// Rate is in milliHertz, so 10000 asks for about ten waveform captures a second;
			// waveform only, no FFT.
			mVisualizer.setDataCaptureListener(captureListener, 10000, true, false);

			// ANIMATE BUTTON AT END
			mAudioPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							if (viewAudioHolder.mShareButton != null) {
								setCurrentShareButton(viewAudioHolder.mShareButton);
								showHideShareButton(context, false, true);
							}
							try {
								if(mVisualizer != null) {
									mVisualizer.setEnabled(false);
									mVisualizer.release();
									mVisualizer = null;
								}
							} catch (Exception e) {
							}
							mAudioIsPaused = false;
							mAudioPlayer.reset();
							((PKTAudioMessageContent) (mPlayingMessageId
									.getContent())).setIsPlaying(false);
							if (mMouthAnimation != null) {
								mMouthAnimation.selectDrawable(0);
							}
						}
					});
		} 
    	else {
			// HIDE SHARE BUTTON
			showHideShareButton(context, false, false);
			((PKTAudioMessageContent) (mPlayingMessageId.getContent())).setIsPlaying(false);
		}
    }

	/**
	 * Hides the previous row's button when a different one takes over, so at most one share button
	 * stays visible; passing the same button again changes nothing.
	 */
	private static void setCurrentShareButton(ImageView audioShareButton) {
		if(PKTAudioMessageUtils.currentAudioShareButton != null
    			&& !PKTAudioMessageUtils.currentAudioShareButton.equals(audioShareButton)) {
    		PKTAudioMessageUtils.currentAudioShareButton.setVisibility(View.GONE);
    	}
    	PKTAudioMessageUtils.currentAudioShareButton = audioShareButton;
	}
	
	/**
	 * Each of the six types has its own case; the initial ALIEN value is what a type without a
	 * case would get. Same pattern in the two resource methods below.
	 */
	private static int getCorrectAnimation(PKTAudioMouthType audioMouthType) {
		int correctAnimation = R.drawable.animation_mouth_alien_baloon;

		switch (audioMouthType) {
		case ALIEN:
			correctAnimation = R.drawable.animation_mouth_alien_baloon;
			break;
		case PIZZA:
			correctAnimation = R.drawable.animation_mouth_pizza_baloon;
			break;
        case ROBOT:
            correctAnimation = R.drawable.animation_mouth_robot_baloon;
            break;
        case MONSTER:
            correctAnimation = R.drawable.animation_mouth_monster_baloon;
            break;
		case SANTA:
			correctAnimation = R.drawable.animation_mouth_xmas_santa_baloon;
			break;
        case RENA:
            correctAnimation = R.drawable.animation_mouth_xmas_rena_baloon;
            break;
		}

		return correctAnimation;
	}

	/**
	 * Still mouth picture shown when the message is idle, as opposed to the animation from
	 * getCorrectAnimation used while playing.
	 */
	private static int getCorrectMouthResource(PKTAudioMouthType audioMouthType) {
		int correctMouthResource = R.drawable.audio_alien_m_b_p_baloon;

		switch (audioMouthType) {
		case ALIEN:
			correctMouthResource = R.drawable.audio_alien_m_b_p_baloon;
			break;
		case PIZZA:
			correctMouthResource = R.drawable.audio_pizza_m_b_p_baloon;
			break;
        case ROBOT:
            correctMouthResource = R.drawable.audio_robot_m_b_p_baloon;
            break;
        case MONSTER:
            correctMouthResource = R.drawable.audio_monster_m_b_p_baloon;
            break;
		case SANTA:
			correctMouthResource = R.drawable.xmas_santa_m_b_p_baloon;
			break;
        case RENA:
            correctMouthResource = R.drawable.xmas_rena_m_b_p_baloon;
            break;
		}

		return correctMouthResource;
	}

	private static int getCorrectBalloonResource(PKTAudioMouthType audioMouthType) {
		int correctBalloonResource = R.drawable.balloon_voice_alien;
		
		switch (audioMouthType) {
        case ALIEN:
            correctBalloonResource = R.drawable.balloon_voice_alien;
            break;
        case PIZZA:
            correctBalloonResource = R.drawable.balloon_voice_pizza;
            break;
        case ROBOT:
            correctBalloonResource = R.drawable.balloon_voice_robot;
            break;
        case MONSTER:
            correctBalloonResource = R.drawable.balloon_voice_monster;
            break;
		case SANTA:
			correctBalloonResource = R.drawable.xmas_baloon_voice_santa;
			break;
        case RENA:
            correctBalloonResource = R.drawable.xmas_baloon_voice_rena;
            break;
		}
		
		return correctBalloonResource;
	}
	
	/**
	 * Set the onclick of the balloon for playing and stopping sound and the
	 * onclick of the give moment button
	 * 
	 * @param context
	 * @param balloon
	 * @param aMouthView
	 * @param audioMouthType
	 * @param aAudioUrl
	 * @param audioShareButton
	 * @param audioHolder
	 * @param message
	 */
	private static void setOnAudioClick(final Activity context,
			final ImageView balloon, final ImageView aMouthView, final PKTAudioMouthType audioMouthType,
			final String aAudioUrl, final ImageView audioShareButton,
			final ViewAudioHolder audioHolder, final PKTMessage message) {
		audioShareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// PERMISSIONS RUNTIME CHECKS AND REQUESTS
				if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
					boolean everShown = false;
					// Only the key's presence counts, not its value; it is written just before the
					// first permission request.
					if(mPrefs.contains("permissionExternalEverShown")) {
						everShown = true;
					}
					boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					// DENIED AND DONT ASK AGAIN
					if(!showRationale && everShown) {
						Intent goSettings = new Intent(context, PKTPermissionsGoSettingsActivity.class);
						goSettings.putExtra("type", PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCameraRoll.toInt());
						context.startActivity(goSettings);
					}
					else {
						mPrefs.edit().putBoolean("permissionExternalEverShown", true).apply();
						ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQUEST);
					}
				}
				else {
					// With permission granted, the local audio path is passed to the share dialog
					// as an AudioMP4 share.
					PKTShareHelper.shareDialog(context,
							PKTShareHelper.PKTShareType.AudioMP4, aAudioUrl, null);
				}
			}
		});

		balloon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The animated mouth is set on every tap, before the branch is chosen, so the
					// later getBackground cast yields an AnimationDrawable.
					aMouthView
							.setBackgroundResource(getCorrectAnimation(audioMouthType));

					// IS PLAYING THIS MESSAGE? pause
					if (mPlayingMessageId != null
							&& mPlayingMessageId.id().equals(message.id())
							&& mAudioPlayer.isPlaying()) {
						// if it is being playing, pause
						mAudioPlayer.pause();
						mAudioIsPaused = true;
						if (mVisualizer != null) {
							mVisualizer.setEnabled(false);
						}
						if (mMouthAnimation != null) {
							mMouthAnimation.selectDrawable(0);
						}
					} else if (mAudioIsPaused && mPlayingMessageId != null
							&& mPlayingMessageId.id().equals(message.id())) {
						// resume
						mAudioIsPaused = false;
						mAudioPlayer.start();
						if (mVisualizer != null) {
							mVisualizer.setEnabled(true);
						}
					}
					// IS PLAYING SOMETHING ELSE
					else {
						// SET SHARE BUTTON GIVE MOMENT
			    		setCurrentShareButton(audioShareButton);
						// SHOW SHARE BUTTON
						showHideShareButton(context, true, true);
						// MAKE LAST MESSAGE NOT PLAYING
						if (mPlayingMessageId != null) {
							((PKTAudioMessageContent) (mPlayingMessageId
									.getContent())).setIsPlaying(false);
						}
						// MAKE THIS MESSAGE PLAY
						mPlayingMessageId = message;
						// set playing
						mAudioAnimationlock.lock();
						mAudioIsPaused = false;
						if (mMouthAnimation != null) {
							mMouthAnimation.stop();
							mMouthAnimation.selectDrawable(0);
							mMouthAnimation = null;
						}
						mMouthAnimation = (AnimationDrawable) aMouthView
								.getBackground();
						mAudioAnimationlock.unlock();
						if (mAudioPlayer != null) {
							mAudioPlayer.stop();
							mAudioPlayer.reset();
						}
						// make player play
						((PKTAudioMessageContent) (mPlayingMessageId
								.getContent())).setIsPlaying(true);

						// aAudioUrl is opened as a local file path; the stream is closed in
						// finally even if setDataSource throws.
						FileInputStream lInputStream = new FileInputStream(
								aAudioUrl);
						try {
							mAudioPlayer.setDataSource(lInputStream.getFD());
						} finally {
							lInputStream.close();
						}
						// Preparation is asynchronous; playback and the Visualizer only start in
						// onPrepared below.
						mAudioPlayer.prepareAsync();
						
						try {
							// Any Visualizer from the previous message is released first, since a
							// new one is tied to the player's audio session.
							if(mVisualizer != null) {
								mVisualizer.release();
							}
						} catch (Exception e) {
						}
						try {
							// If the Visualizer cannot be created it stays null; audio still
							// plays, but the mouth stays still.
							mVisualizer = new Visualizer(mAudioPlayer.getAudioSessionId());
						} catch (Exception e) {
							mVisualizer = null;
						}
						if(mVisualizer != null) {
							// Index 1 of getCaptureSizeRange is the largest capture size allowed.
							mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
							mVisualizer.setDataCaptureListener(captureListener, 10000, true, false);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					((PKTAudioMessageContent) (message.getContent())).setIsPlaying(false);
					showHideShareButton(context, false, false);
				}
				// Set after every tap, whichever branch ran, replacing the previous listener; it
				// fires only when a prepareAsync completes.
				mAudioPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								try {
									if (mVisualizer != null) {
										mVisualizer.setEnabled(true);
									}
								} catch (Exception e) {
								}
								// ANIMATE BUTTON AT END
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
										// HIDE SHARE BUTTON
										showHideShareButton(context, false, true);
										try {
											if (mVisualizer != null) {
												mVisualizer.setEnabled(false);
												mVisualizer.release();
												mVisualizer = null;
											}
										} catch (Exception e) {
										}
										mAudioIsPaused = false;
										mAudioPlayer.reset();
										((PKTAudioMessageContent) (mPlayingMessageId
												.getContent()))
												.setIsPlaying(false);
										if (mMouthAnimation != null) {
											mMouthAnimation.stop();
											mMouthAnimation.selectDrawable(0);
											mMouthAnimation = null;
										}
										aMouthView
												.setBackgroundResource(getCorrectMouthResource(audioMouthType));

									}
								});

								// Cleanup as on completion, except the mouth animation is stopped
								// but kept. Returning false means the player also calls the
								// completion listener afterwards.
								mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
									@Override
									public boolean onError(MediaPlayer mp,
											int what, int extra) {
										// HIDE SHARE BUTTON
										showHideShareButton(context, false, true);
										try {
											if (mVisualizer != null) {
												mVisualizer.setEnabled(false);
												mVisualizer.release();
												mVisualizer = null;
											}
										} catch (Exception e) {
										}
										mAudioIsPaused = false;
										mAudioPlayer.reset();
										((PKTAudioMessageContent) (mPlayingMessageId
												.getContent()))
												.setIsPlaying(false);
										if (mMouthAnimation != null) {
											mMouthAnimation.stop();
										}
										aMouthView
												.setBackgroundResource(getCorrectMouthResource(audioMouthType));
										return false;
									}
								});
							}
						});
			}
		});
	}
	
	// DEFINE A CALLBACK THAT UPDATES THE VIEW, TIMED BY VISUALIZER FRAMES
	private static Visualizer.OnDataCaptureListener captureListener
	   = new Visualizer.OnDataCaptureListener() {
		@Override
	    public void onWaveFormDataCapture(Visualizer visualizer,
	      byte[] bytes, int samplingRate) {
			if (bytes != null) {
				double db = 0;
				for (int i = 0; i < bytes.length; i++) {
					int value = (bytes[i] & 0xFF) - 128;
					db += value * value;
				}
				// Mean squared amplitude of the frame; an empty array gives 0 and so counts as
				// quiet.
				double powerDb = bytes.length > 0 ? db / bytes.length : 0;
				// Above 300 the mouth shows a random open frame from index 1 up, using
				// PKTRandomUtils.randInt; at or below 300 it shows frame 0, the same frame used
				// when playback stops or pauses.
				if(powerDb > 300) {
					if(mMouthAnimation != null) {		
						// Chooses a random upper bound first and then a frame up to that bound, so
						// in a 5-frame animation the upper bound falls between 1 and 4.
						int left = PKTRandomUtils.randInt(1, mMouthAnimation.getNumberOfFrames()-1);
						mMouthAnimation.selectDrawable(PKTRandomUtils.randInt(1, left));
					}
				}
				else {
					if(mMouthAnimation != null) {
						mMouthAnimation.selectDrawable(0);
					}
				}
			}
	    }

		@Override
		public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
		}
	};

}
