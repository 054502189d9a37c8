/*
 * Lets the user take a photo with the camera, or load an existing image named in the launching
 * intent, then draw and place stickers on it and return the flattened JPEG's path as the activity
 * result. A small state machine drives the screen: a capture moves TAKING_PIC to EDIT through
 * jpegHandler, the draw button toggles EDIT and ON_DRAWING, and back unwinds one step using the
 * previous state. The take-picture button has three roles, chosen in order: delete the selected
 * sticker, capture, or send. PhotoComposerSpecialView holds the drawing and stickers, and the
 * activity reads from it when sending.
 */
package com.drabeza.playkids.talk.activities.chat.photocomposer;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.activities.common.PKTCameraPreview;
import com.drabeza.playkids.talk.activities.common.PKTPermissionsGoSettingsActivity;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.analytics.PKTAppSessionData;
import com.drabeza.playkids.talk.helper.PKTImageCompressorHelper;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.utils.PKTFileUtils;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;
import com.drabeza.playkids.talk.utils.PKTPhotoMessageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PhotoComposerActivity extends PKTBaseActivity implements View.OnClickListener {

	private  final String LOG_TAG = PhotoComposerActivity.class.getSimpleName();

	/**
	 * Screen modes. setCurrentState keeps the previous mode in mLastState so onBackPressed can
	 * return to it.
	 */
	private enum STATES { TAKING_PIC, EDIT, ON_DRAWING, SELECTING_STICKER, NONE};

	/**
	 * Also 1, like CAMERA_REQUEST, but the two never clash: this one comes back through
	 * onActivityResult and CAMERA_REQUEST through onRequestPermissionsResult.
	 */
	private final int STICKER_SELECTION = 1;

	private final int CAMERA_REQUEST = 1;

	/**
	 * The result intent carries the composed file under this key. IMAGE_ALREADY_EXIST_EXTRA is
	 * read from the incoming intent to open an existing image for editing.
	 */
	public static String IMAGE_PATH_EXTRA = "image_path";
	public static String IMAGE_ALREADY_EXIST_EXTRA = "image_already_exist";

	/**
	 * Layout view-related variables
	 */
	private ActionBar mActionBar;
	private PhotoComposerSpecialView mComposerView;
	private Button mDrawBtn;
	private Button mTakePicBtn;
	private ImageView mComposerBkgImageView;
	private PKTCameraPreview mCameraView;
	private LinearLayout mFooterButtons;
	private ViewGroup mComposerLayout;
	private RadioGroup mPallet;
	private View mPalletView;

	private STATES mState;
	/**
	 * Read when leaving ON_DRAWING, to pick between the edit look and the camera look.
	 */
	private STATES mLastState;

	/**
	 * Set to false on the first tap of the take-picture button so repeated taps are ignored.
	 * setTakingPictureState and setEditState set it back to true.
	 */
	private boolean isAlreadyClickable = true;

	/**
	 * True means the background came from an existing image, not from this screen's camera. That
	 * changes back navigation, the options menu and bitmap cleanup in onDestroy.
	 */
	private boolean isEditImageComposer;

	/**
	 * If a sticker is instantiated, it can be selected with gesture
	 */
	private boolean mIsSomeItemSelected;

    /**
     * Counted on each sticker returned by FaceStickerActivity and reported with the sent-message
     * analytics.
     */
    private int numberOfStickersAdded = 0;

	/**
	 * Change Camera Menu Item
	 */
	private MenuItem mMenuChangeCamItem;
	/**
	 * Start time for the seconds-on-screen value logged when the photo is sent.
	 */
	private Date openDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		openDate = new Date();


		setContentView(R.layout.photo_composer);

		// Toolbar
		configureToolbar("", PKTLayoutUtils.NavigationButtons.Close, R.id.photo_composer_header, R.id.photo_composer_elevation_header);

		mActionBar = getSupportActionBar();

		// Special layout view to draw and add stickers
		mComposerView = (PhotoComposerSpecialView)findViewById(R.id.photo_composer_special_view);
		// Set the callback to let us know if some item was selected
		mComposerView.setItemSelectedCallback(new PhotoComposerSpecialView.IsItemSelectedCallBack() {
			// When an item is selected, the take-picture button turns into a delete button. When
			// the selection clears, the current state's setter is applied again to restore that
			// button's look.
			@Override
			public void ItemSelected(boolean isItemSelected) {
				mIsSomeItemSelected = isItemSelected;

				if (mIsSomeItemSelected){
					mTakePicBtn.setBackgroundResource(R.drawable.btn_delete_audio);
				}else{
					if (mState == STATES.TAKING_PIC)
						setTakingPictureState();
					else if (mState == STATES.EDIT)
						setEditState();
				}
			}
		});

		// Set the listeners to all buttons
		mDrawBtn = (Button)findViewById(R.id.photo_composer_draw_btn);
		mDrawBtn.setOnClickListener(this);

		mTakePicBtn = (Button)findViewById(R.id.photo_composer_take_pic_btn);
		mTakePicBtn.setOnClickListener(this);

		findViewById(R.id.photo_composer_sticker_btn).setOnClickListener(this);

		// This image view will be set with the bitmap result created by the camera
		// NOTE: The image view will be with null image when the activity starts for the first time
		mComposerBkgImageView = (ImageView)findViewById(R.id.photo_composer_frame_bkg_img);

		// The camera view to make a preview of the camera instance
		mCameraView = (PKTCameraPreview)findViewById(R.id.photo_composer_preview);

		// Layout with "init buttons"
		mFooterButtons = (LinearLayout)findViewById(R.id.photo_composer_footer_buttons);

		// Layout with drawing pallet
		mPalletView = findViewById(R.id.photo_composer_drawing_pallet_view);
		// The palette stays hidden until setDrawingState shows it.
		mPallet = (RadioGroup)mPalletView.findViewById(R.id.photo_composer_drawing_pallet);
		mPallet.setVisibility(View.INVISIBLE);
		mPalletView.setVisibility(View.INVISIBLE);

		// Placed here to get with/height
		mComposerLayout = (ViewGroup) findViewById(R.id.photo_composer_action_area_layout);

		// Create pallet's colors and select the first one
		createPalletItems();

		// Any non-null extras bundle sets the edit flag. The branch below depends on the image
		// path itself.
		isEditImageComposer = false;
		Bundle extras = getIntent().getExtras();
		String imagePath = null;
		if (extras != null) {
			imagePath = extras.getString(IMAGE_ALREADY_EXIST_EXTRA);
			isEditImageComposer = true;
		}

		// Edit path: Picasso loads the existing image into the background, and the screen goes
		// straight to EDIT with the preview hidden.
		if (imagePath != null && !imagePath.isEmpty()) {
			PKTPicassoHelper.getPicassoPKTGeneral(this).load(imagePath).into(mComposerBkgImageView);
			mComposerBkgImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// The camera preview is stopped and freed 1000 ms later on the main thread, while the
			// view itself is hidden at once below.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mCameraView.stopPreviewAndFreeCamera();
				}
			}, 1000);
			setEditState();

			mCameraView.setVisibility(View.INVISIBLE);
		} else {
			// Capture path. If the camera permission is missing, it is either requested or handed
			// to the settings gate screen.
			setTakingPictureState();

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

				// Should we show an explanation?
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				// This preference key is written just before the first permission request, so its
				// presence means the user has already been asked once.
				boolean permissionCameraEverShown = sharedPref.contains("permissionCameraEverShown");

				// Per the Android permission API, no rationale after an earlier request means the
				// system will not ask again. The user is sent to the settings gate screen and this
				// activity closes.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.CAMERA) && permissionCameraEverShown) {

					Intent intent = new Intent(this, PKTPermissionsGoSettingsActivity.class);
					intent.putExtra("type", PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCamera.toInt());
					startActivity(intent);
					finish();
				} else {

					PKTAnalyticsManager.getInstance().logPermissionOpen(PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCamera);
					// Stored before the request so a later launch can tell an earlier refusal
					// apart from a first run.
					sharedPref.edit().putBoolean("permissionCameraEverShown", true).apply();

					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.CAMERA},
							CAMERA_REQUEST);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// An empty result array (request cancelled) leaves the screen as it is. Grant restarts
			// the preview, and denial closes with RESULT_CANCELED and a slide-out animation.
			case CAMERA_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						PKTAnalyticsManager.getInstance().logPermissionAllow(PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCamera);
						mCameraView.refreshCamera();
					} else if (grantResults[0] == PackageManager.PERMISSION_DENIED){
						PKTAnalyticsManager.getInstance().logPermissionNotAllow(PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCamera);
						setResult(RESULT_CANCELED);
						finish();
						overridePendingTransition(R.animator.stay, R.animator.slide_out);
					}
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The change-camera menu exists only in capture mode. Item 0 of menu_image_capture is
		// taken as that item and hidden when the device lacks two cameras.
		if (!isEditImageComposer) {
			menuInflater.inflate(R.menu.menu_image_capture, menu);
			mMenuChangeCamItem = menu.getItem(0);
			if (!mCameraView.hasBothCameras())
				mMenuChangeCamItem.setVisible(false);

			// Safe to call here because mMenuChangeCamItem was just assigned. Later state setters
			// check it for null, since the menu may not exist yet.
			changeCameraIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_change_camera:
				changeCamera();
				break;
			default:
				success = super.onOptionsItemSelected(item);
				break;
		}
		return success;
	}

	@Override
	public void onBackPressed() {

		// Back leaves drawing for the state it came from. A photo captured on this screen is
		// dropped and the camera restarted. Every other case closes the screen.
		if (mState == STATES.ON_DRAWING) {
			if (mLastState == STATES.EDIT)
				setEditState();
			else
				setTakingPictureState();
		}
		// Restart camera
		else if (mState == STATES.EDIT && !isEditImageComposer)
		{
			// Clears the captured bitmap from the background so the live preview shows through
			// again.
			mComposerBkgImageView.setImageResource(android.R.color.transparent);
			mCameraView.refreshCamera();
			setTakingPictureState();
		} else {

			super.onBackPressed();
			overridePendingTransition(R.animator.stay, R.animator.slide_out);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.photo_composer_draw_btn:
				// The draw button toggles between drawing and editing.
				if (mState == STATES.ON_DRAWING) {
					setEditState();
				} else
					setDrawingState();
				break;
			case R.id.photo_composer_take_pic_btn:
				// Some element was selected to be removed
				if(isAlreadyClickable) {
					isAlreadyClickable = false;
					// Removes the selected sticker instead of capturing or sending. The state's
					// setter then restores the button look and re-enables clicks.
					if (mIsSomeItemSelected) {
						mComposerView.deleteSelectedItem();
						mIsSomeItemSelected = false;
						if (mState == STATES.TAKING_PIC)
							setTakingPictureState();
						else if (mState == STATES.EDIT)
							setEditState();
					}
					// Only take pic is there is nothing selected
					else {
						// Take picture
						if (mState == STATES.TAKING_PIC)
							mCameraView.capture(jpegHandler);
						else {

							// Send path. The background drawable is cast to BitmapDrawable to
							// count faces for analytics. Elapsed time is truncated to whole
							// seconds: 42,700 ms since openDate gives 42.
							int faces = PKTAnalyticsManager.numOfFaces(((BitmapDrawable) mComposerBkgImageView.getDrawable()).getBitmap());
							long seconds = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - openDate.getTime());

							PKTAnalyticsManager.getInstance().logPhotoComposerMessageSent(faces, mComposerView.mHasDrawn, numberOfStickersAdded, seconds);
							PKTAppSessionData.photoMessagesSent ++;

							// Empty when the temp file could not be created or written. The result
							// is returned as is either way.
							String finalPath = composeFinalBitmap();
							Intent resultData = new Intent();
							resultData.putExtra(IMAGE_PATH_EXTRA, finalPath);
							setResult(RESULT_OK, resultData);
							finish();
						}
					}
				}
				break;
			case R.id.photo_composer_sticker_btn:
				Intent intent = new Intent(this, FaceStickerActivity.class);
				startActivityForResult(intent, STICKER_SELECTION);
				overridePendingTransition(R.animator.slide_in, R.animator.stay);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case STICKER_SELECTION:
					// -1 is the fallback when the sticker screen returns no id, and then nothing
					// is added.
					int imageId = data.getIntExtra("sticker_id", -1);
					if (imageId != -1) {
						mComposerView.addImages(this, imageId);
                        numberOfStickersAdded++;
					}
					break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The camera is freed and the canvas cleared first.
		super.onDestroy();

		// Has camera
		mCameraView.stopPreviewAndFreeCamera();

		mComposerView.clearCanvas();

		// Get from drawable must be checked to avoid crashes
		// That happen when it is drawable
		if (mComposerBkgImageView.getDrawable() != null && !isEditImageComposer) {
			try {
				Bitmap bitmap = ((BitmapDrawable) mComposerBkgImageView.getDrawable()).getBitmap();
				if (bitmap != null)
					bitmap.recycle();
			}catch (ClassCastException e) {}
		}
	}

	/**
	 * Receives the captured picture, rotates it and shows it as the background to edit
	 */
	private Camera.PictureCallback jpegHandler = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Bitmap srcBitmap;
			Bitmap rotatedBitmap;
			// The JPEG bytes are decoded and rotated by the display orientation angle of the
			// active camera. Only the last argument to rotateImage differs, true for a
			// front-facing camera.
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraView.getCameraId(), info);

			int angle = PKTPhotoMessageUtils.getCameraDisplayOrientation(PhotoComposerActivity.this, mCameraView.getCameraId());

			if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				srcBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
				rotatedBitmap = PKTImageCompressorHelper.rotateImage(srcBitmap, angle, true);
			}
			else {
				srcBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
				rotatedBitmap = PKTImageCompressorHelper.rotateImage(srcBitmap, angle, false);
			}

			// The action area is resized to the preview's layout size so the flattened output
			// matches the picture area. EDIT is entered even if decoding produced no bitmap.
			if(rotatedBitmap != null) {
				// Since a new image must be set-up, we must update the layout of image
				// It saves the space for other layout elements
				ViewGroup.LayoutParams params = mComposerLayout.getLayoutParams();
				params.width = mCameraView.getLayoutParams().width;
				params.height = mCameraView.getLayoutParams().height;
				mComposerLayout.setLayoutParams(params);

				// Set the bitmap as background to edit
				mComposerBkgImageView.setImageBitmap(rotatedBitmap);
			}
			// Set state
			setEditState();
		}
	};

	/**
	 * Change camera between front and back
	 */
	private void changeCamera() {

		// The icon is refreshed after switching so it reflects the new camera id.
		mCameraView.changeCamera();
		changeCameraIcon();
	}

	/**
	 * Change cam icon
	 */
	private void changeCameraIcon() {
		// The camera id is compared with the front-facing constant. The icon shows the other
		// camera, the one a tap would switch to.
		if (mCameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			mMenuChangeCamItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_camera_rear_white_48dp));
		} else {
			mMenuChangeCamItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_camera_front_white_48dp));
		}
	}

	private void setTakingPictureState() {
		// Camera mode shows the close button and the capture icon, disables drawing, hides the
		// palette and shows the preview again.
		setCurrentState(STATES.TAKING_PIC);

		PKTLayoutUtils.setActionBarNavigation(mActionBar, PKTLayoutUtils.NavigationButtons.Close);

		mTakePicBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.take_pic_btn));
		mComposerView.setEnableDrawing(false);

		if (mMenuChangeCamItem != null)
			mMenuChangeCamItem.setVisible(true);

		mFooterButtons.setVisibility(View.VISIBLE);
		mPallet.setVisibility(View.INVISIBLE);
		mPalletView.setVisibility(View.INVISIBLE);

		// Re-arms the take-picture button after a tap disabled it.
		isAlreadyClickable = true;

		mCameraView.setVisibility(View.VISIBLE);
	}

	/**
	 * Drawing mode swaps the footer for the palette and hides the camera switch. Back then returns
	 * through onBackPressed to mLastState.
	 */
	private void setDrawingState() {
		setCurrentState(STATES.ON_DRAWING);
		PKTLayoutUtils.setActionBarNavigation(mActionBar, PKTLayoutUtils.NavigationButtons.ArrowBack);
		if (mMenuChangeCamItem != null)
			mMenuChangeCamItem.setVisible(false);

		// Since user is drawing
		mComposerView.setEnableDrawing(true);

		mFooterButtons.setVisibility(View.INVISIBLE);
		mPallet.setVisibility(View.VISIBLE);
		mPalletView.setVisibility(View.VISIBLE);
	}

	private void setEditState() {
		setCurrentState(STATES.EDIT);
		if (mLastState == STATES.ON_DRAWING) {

		}

		// Editing an existing image has no camera to go back to, so it shows close. A fresh
		// capture shows the back arrow, which returns to the camera.
		if (isEditImageComposer) {
			PKTLayoutUtils.setActionBarNavigation(mActionBar, PKTLayoutUtils.NavigationButtons.Close);
		} else {
			PKTLayoutUtils.setActionBarNavigation(mActionBar, PKTLayoutUtils.NavigationButtons.ArrowBack);
		}
		mComposerView.setEnableDrawing(false);

		// In EDIT the take-picture button becomes the send button.
		mTakePicBtn.setBackgroundResource(R.drawable.login_register_btn_send);
		if (mMenuChangeCamItem != null)
			mMenuChangeCamItem.setVisible(false);

		mFooterButtons.setVisibility(View.VISIBLE);
		mPallet.setVisibility(View.INVISIBLE);
		mPalletView.setVisibility(View.INVISIBLE);

		isAlreadyClickable = true;
	}

	/**
	 * Shifts the current state into mLastState. Example: going from EDIT to ON_DRAWING leaves
	 * mLastState at EDIT, so back calls setEditState.
	 */
	private void setCurrentState(STATES nextState) {
		mLastState = mState;
		mState = nextState;
	}

	// Pair <ResId, color ResId>
	// Colors are the same as Android the paint color
	private static final List<Pair<Integer, Integer>> mPalletDrawableAndColors = new ArrayList<Pair<Integer, Integer>>();
	static {
		mPalletDrawableAndColors.add(new Pair<>(R.drawable.pallet_item_button_0, R.color.pkt_pallet_sunshine_yellow));
		mPalletDrawableAndColors.add(new Pair<>(R.drawable.pallet_item_button_2, R.color.pkt_pallet_orangey_red));
		mPalletDrawableAndColors.add(new Pair<>(R.drawable.pallet_item_button_1, R.color.pkt_pallet_orangeish));
		mPalletDrawableAndColors.add(new Pair<>(R.drawable.pallet_item_button_3, R.color.pkt_pallet_violet_pink));
		mPalletDrawableAndColors.add(new Pair<>(R.drawable.pallet_item_button_4, R.color.pkt_pallet_bright_cyan));
		mPalletDrawableAndColors.add(new Pair<>(R.drawable.pallet_item_button_5, R.color.pkt_pallet_true_blue));
		mPalletDrawableAndColors.add(new Pair<>(R.drawable.pallet_item_button_6, R.color.pkt_pallet_highlighter_green));
		mPalletDrawableAndColors.add(new Pair<>(R.drawable.pallet_item_button_7, R.color.pkt_pallet_true_green));
		mPalletDrawableAndColors.add(new Pair<>(R.drawable.pallet_item_button_8, R.color.pkt_pallet_black));
		mPalletDrawableAndColors.add(new Pair<>(R.drawable.pallet_item_button_9, R.color.pkt_pallet_white));

		mPalletDrawableAndColors.add(new Pair<>(R.drawable.pallet_item_button_10, R.color.white));
	}
	/**
	 * Builds one radio button per palette entry, all sharing a single LayoutParams instance of the
	 * configured size and side margins. Stroke size and the color-change listener are set once
	 * after the loop.
	 */
	private void createPalletItems() {
		// Get item size
		int buttonSize = (int)getResources().getDimension(R.dimen.photo_composer_pallet_radio_button_size);
		// Make margin
		int margin = (int)getResources().getDimension(R.dimen.photo_composer_pallet_radio_button_margin);

		// Set the layout params for the radio button
		RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(this, null);
		layoutParams.setMargins(margin, 0, margin, 0);
		layoutParams.width = buttonSize;
		layoutParams.height = buttonSize;

		for(int index = 0; index < mPalletDrawableAndColors.size(); index ++) {
			RadioButton radioButton = new RadioButton(this);
			// Ids run 0 to 10 and match the list indexes used in onCheckedChanged.
			radioButton.setId(index);

			// The first is being the current
			if (index == 0) {
				// The first button is checked before the listener is attached, so the first color
				// is also pushed to the drawing view directly here.
				radioButton.setChecked(true);
				mComposerView.setPaintColor((int) mPalletDrawableAndColors.get(index).second);
			}

			// Set the drawable
			radioButton.setBackgroundResource((int)mPalletDrawableAndColors.get(index).first);
			radioButton.setButtonDrawable(android.R.color.transparent);

			mPallet.addView(radioButton, layoutParams);
		}
		float stroke_size = getResources().getDimension(R.dimen.photo_composer_stroke_size);
		mComposerView.setStrokeSize(stroke_size);
		mPallet.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Passes the color resource id of the checked entry to the drawing view.
				mComposerView.setPaintColor((int) mPalletDrawableAndColors.get(checkedId).second);
			}
		});
	}

	/**
	 * Snapshots the action area (background, drawing and stickers) through the view's drawing
	 * cache. It copies the snapshot with createBitmap before turning the cache off, because that
	 * discards the cached bitmap. The copy is written as a JPEG to a new temp file, and the method
	 * returns the file's absolute path, or "" on failure.
	 */
	private String composeFinalBitmap() {
		String path = "";
		// Create bitmap screen capture
		View v1 = mComposerLayout;
		v1.setDrawingCacheEnabled(true);
		v1.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		v1.buildDrawingCache(true);
		Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache(true));
		v1.setDrawingCacheEnabled(false);

		// Save the bitmap locally
		File pictureFile;
		try {
			pictureFile = PKTFileUtils.mediaTempFileWithPrefix("PKT", ".jpg");
			// New names are generated until one does not exist yet, so an existing file is never
			// overwritten.
			while (pictureFile.exists()) {
				pictureFile = PKTFileUtils.mediaTempFileWithPrefix("PKT", ".jpg");
			}

			pictureFile.createNewFile();
		} catch (Exception e) {
			return path;
		}
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			// Quality 100 is the highest JPEG setting.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			path = pictureFile.getAbsolutePath();
		} catch (Exception error) {
			Log.e(LOG_TAG, "Error saving image locally.");
		}

		//Clear bitmaps
		bitmap.recycle();
		return path;
	}

	@Override
	public String screenName() {
		return "Composer | Photo";
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set while this screen is in the foreground and cleared in onPause, through a static
		// setter on the contact list screen.
		PKTContactListActivity.setIsChatRunning(true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		PKTContactListActivity.setIsChatRunning(false);
	}
}
