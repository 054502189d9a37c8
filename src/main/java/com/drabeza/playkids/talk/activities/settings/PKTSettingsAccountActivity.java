/*
 * Shows the current user and their subordinate accounts in a RecyclerView and switches between a
 * view mode and an edit mode. Edit mode changes the toolbar button, the menu items and the
 * adapter's mode together. Saving runs two independent steps: uploading changed parent and child
 * data and avatars, then deleting in one batch the children that were marked earlier. The shared
 * mUploadCount and mIsHandleError fields collect the results of the update callbacks, so the
 * progress dialog closes and a single error toast appears only after the last pending request
 * returns. Adding a child goes through the kids profile screen and then creates the subordinate on
 * a background thread.
 */
package com.drabeza.playkids.talk.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.avatarimagecapture.PKTAvatarImageCaptureActivity;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.activities.common.PKTProgressDialog;
import com.drabeza.playkids.talk.activities.kidsprofile.PKTKidsProfileActivity;
import com.drabeza.playkids.talk.adapters.SettingsAccountAdapter;
import com.drabeza.playkids.talk.helper.PKTImageCache;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.manager.PKTContactManager;
import com.drabeza.playkids.talk.manager.PKTContactManager.AvatarUrls;
import com.drabeza.playkids.talk.manager.PKTContactManager.CreateSubordinateCallback;
import com.drabeza.playkids.talk.manager.PKTContactManager.DeleteSubordinateCallBack;
import com.drabeza.playkids.talk.manager.PKTContactManager.UpdateSubordinateListCallBack;
import com.drabeza.playkids.talk.manager.PKTContactManager.UpdateUserCallback;
import com.drabeza.playkids.talk.manager.ParseManager;
import com.drabeza.playkids.talk.model.PKTFamilyDataHolder;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.model.PKTUserUpload;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

import java.util.ArrayList;
import java.util.List;

public class PKTSettingsAccountActivity extends PKTBaseActivity {

	private static final String LOG_TAG = PKTSettingsAccountActivity.class.getSimpleName();
	public static final int EDIT_PROFILE = 0; 
	/**
	 * Static, so every instance of this screen shares it. init resets it to false. It decides the
	 * toolbar button, the menu items and the adapter mode.
	 */
	private static boolean mEditMode;
	private PKTUser mCurrentUser;
	/**
	 * The cast requires the manager's subordinate list to be an ArrayList. Subordinates created in
	 * onActivityResult are appended here.
	 */
	private ArrayList<PKTUser> mChildernList;
	AlertDialog mDialog;
	private String[] mPictureOptions;
	private DialogInterface.OnClickListener mDecisionListener;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;
    private static final int TAKEN_PICTURE = 2;
    private static final int ADD_CHILD = 3;
    /**
     * Tag handed over by requestForAvatarBitmap and kept until the TAKEN_PICTURE result arrives,
     * when it is passed back to the adapter together with the bitmap.
     */
    private int mOjectTag;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SettingsAccountAdapter mChildrenAdapter;
    private Menu mMenu;
    /**
     * Number of update requests still pending in the current save. It is at most 2: one for the
     * parent and one for the whole child list, not one per child.
     */
    private int mUploadCount;
    private PKTProgressDialog mProgress;
    /**
     * Created in init, so it is bound to the Looper of the thread running onCreate. Messages
     * posted from callbacks therefore show the toast on that thread.
     */
    private Handler mHandlerError;
    /**
     * Set when an update fails while another is still pending, so that the later success still
     * reports the failure.
     */
    private boolean mIsHandleError;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_settings_account);
        init();
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_settings_acoount, menu);
	    // The show/hide helpers and toggleMenu look up items in this stored menu, so they only
	    // work after this method has run.
	    mMenu = menu;
	    return super.onCreateOptionsMenu(menu);
	}
	
	public void showAddItem(){
		mMenu.findItem(R.id.pkt_menu_settings_account_add_child).setVisible(true);
	}
	
	public void hideAddItem(){
		mMenu.findItem(R.id.pkt_menu_settings_account_add_child).setVisible(false);
	}
	
	public void showDeleteItem(){
		mMenu.findItem(R.id.pkt_menu_settings_account_delete_child).setVisible(true);
	}
	
	public void hideDeleteItem(){
		mMenu.findItem(R.id.pkt_menu_settings_account_delete_child).setVisible(false);
	}
	
	public void showSaveItem(){
		mMenu.findItem(R.id.pkt_menu_settings_account_save).setVisible(true);
	}
	
	public void hideSaveItem(){
		mMenu.findItem(R.id.pkt_menu_settings_account_save).setVisible(false);
	}
	
	public void showEditItem(){
		mMenu.findItem(R.id.pkt_menu_settings_account_edit).setVisible(true);
	}
	
	public void hideEditItem(){
		mMenu.findItem(R.id.pkt_menu_settings_account_edit).setVisible(false);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	onBackPressed();
	            return true;
	        // The result comes back as ADD_CHILD, where the subordinate is actually created on the
	        // server.
	        case R.id.pkt_menu_settings_account_add_child:
	        	Intent i = new Intent(this, PKTKidsProfileActivity.class);
				startActivityForResult(i, ADD_CHILD);
				overridePendingTransition(R.animator.slide_in, R.animator.stay);
	            return true;
	        case R.id.pkt_menu_settings_account_delete_child:
	        	// Only removes the selected rows from the adapter. The server deletion waits until
	        	// Save calls startDeleteChildren.
	        	removeChildrenFromAdapterOnly();
	        	
	        	return true;
	        case R.id.pkt_menu_settings_account_edit:
	        	changeMode();
	            return true;
	        case R.id.pkt_menu_settings_account_save:
	        	
	        	// Uploads are started before the deletion. Both steps run independently, and each
	        	// one shows the progress dialog.
	        	startUploadChanges();
	        	startDeleteChildren();
	        	
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
    public void onBackPressed() {

		if(mEditMode){
			// The adapter is rebuilt while mEditMode is still true, and changeMode then switches
			// it to view mode. toggleMenu only sets the edit and save items again to match the new
			// mode.
			discardChanges();
			changeMode();
			toggleMenu();
			
		}else{
			// Outside edit mode, back returns RESULT_OK to the caller and closes the screen.
			this.setResult(Activity.RESULT_OK);
	
			finish();
			overridePendingTransition(R.animator.stay, R.animator.slide_out);
		}
    }

	private void init(){
		
		configureToolbar("", PKTLayoutUtils.NavigationButtons.Close,
				R.id.settings_account_composer_toolbar,
				R.id.settings_account_composer_elevationSub,
				20,
				Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf")
				);
		
		// Resets the shared static mode before toggleToolbarButton reads it, so each new screen
		// opens in view mode.
		mEditMode=false;
		
		toggleToolbarButton();
		
		mCurrentUser = PKTChatManager.getInstance().getCurrentUser();
		mChildernList = (ArrayList<PKTUser>) PKTChatManager.getInstance().getSubordinates();
		
		mPictureOptions = new String[] {
                getString(R.string.PKT_ALERT_TAKE_PIC),
                getString(R.string.PKT_ALERT_CHOOSE_GALLERY)
        };
		
		mDecisionListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The option is chosen by comparing the selected label with the take-picture
				// string. Any other choice opens the gallery picker.
				if(mPictureOptions[which].equalsIgnoreCase(getString(R.string.PKT_ALERT_TAKE_PIC))){
					
					Intent in = new Intent(getApplicationContext(),PKTAvatarImageCaptureActivity.class);
				    startActivityForResult(in,TAKEN_PICTURE);
					
				}else{
					
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// A gallery pick returns as SELECT_PICTURE and is then forwarded to the
					// capture activity as TAKEN_PICTURE, so both choices end in the same branch.
					startActivityForResult(Intent.createChooser(intent,"Select Picture"), SELECT_PICTURE);
					
				}
				
				overridePendingTransition(R.animator.slide_in, R.animator.stay);
				
			}

		};
			
		mDialog = (new AlertDialog.Builder(this)).setItems(mPictureOptions, mDecisionListener).create();

		initRecyclerView();
		
		mProgress = new PKTProgressDialog(this);
		// The dialog cannot be dismissed by the user while requests are running. Only the code
		// paths in this class close it.
		mProgress.setCancelable(false);
		mProgress.setCanceledOnTouchOutside(false);
		
		mHandlerError = new Handler(){
			
			@Override
		    public void handleMessage(Message msg) {
				// The same delete-error toast is shown whether an upload or a deletion failed.
				mProgress.dismiss();
				
				Toast.makeText(getApplicationContext(), 
						getString(R.string.PKT_MANAGE_CONTACTS_DELETE_ERROR_MESSAGE),
						Toast.LENGTH_LONG).show();
				
			}
			
		};
		
	}
	
	private void initRecyclerView(){
		
		// Get the recyclerview
		mRecyclerView = (RecyclerView)findViewById(R.id.childrenListView);

		// Use a linear layout manager
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// The adapter gets the manager's subordinate list and the current mode. Pending edits live
		// in the adapter until they are saved.
		mChildrenAdapter = new SettingsAccountAdapter(this,PKTChatManager.getInstance().getSubordinates(),mEditMode);

		// Set the adapter for the RecyclerView.
		mRecyclerView.setAdapter(mChildrenAdapter);
		
	}

	private void discardChanges(){
		
		// Replacing the adapter drops every unsaved edit held by the old one, because the new
		// adapter starts again from the manager's list.
		mChildrenAdapter = new SettingsAccountAdapter(this,PKTChatManager.getInstance().getSubordinates(),mEditMode);

		// Set the adapter for the RecyclerView.
		mRecyclerView.setAdapter(mChildrenAdapter);
		
	}
	
	private void toggleToolbarButton(){
		
		// Edit mode shows a back arrow, which onBackPressed treats as discard. View mode shows
		// Close.
		if(mEditMode)
			PKTLayoutUtils.setActionBarNavigation(getSupportActionBar(), PKTLayoutUtils.NavigationButtons.ArrowBack);
		else
			PKTLayoutUtils.setActionBarNavigation(getSupportActionBar(), PKTLayoutUtils.NavigationButtons.Close);
	}
	
	private void toggleMenu(){
		
		if(mEditMode){
			mMenu.findItem(R.id.pkt_menu_settings_account_edit).setVisible(false);
			mMenu.findItem(R.id.pkt_menu_settings_account_save).setVisible(true);	
		}else{
			mMenu.findItem(R.id.pkt_menu_settings_account_edit).setVisible(true);
			mMenu.findItem(R.id.pkt_menu_settings_account_save).setVisible(false);
		}
	}
	
	public void changeMode(){
		
		mEditMode=!mEditMode;
		toggleToolbarButton();
		
		// Propagates the new mode to the adapter. In edit mode, delete and save are shown and add
		// and edit are hidden; view mode does the reverse.
		mChildrenAdapter.changeMode(mEditMode);
		
		if(!mEditMode){
			
			hideDeleteItem();
			showEditItem();
			hideSaveItem();
			showAddItem();
			
		}else{
			
			showDeleteItem();
			showSaveItem();
			hideAddItem();
			hideEditItem();
			
		}
		
	}
	
	private void startUploadChanges(){
		
		// Resets the per-save state. Example: if both parent and children changed, the count
		// becomes 2; the first callback lowers it to 1 and the second to 0, which closes the
		// progress dialog.
		mIsHandleError = false;
		int childrenUploadStarted = 0;
		mUploadCount = 0;
		
		PKTUserUpload parentToUpload = mChildrenAdapter.getParentUpload();
		ArrayList<PKTUserUpload> childrenToUpload = mChildrenAdapter.getSubordinatesToUpload();
		
		if(parentToUpload!=null)
			mUploadCount++;
		
		if(childrenToUpload!=null)
			mUploadCount++;
		
		// With nothing to upload, the screen leaves edit mode at once. The deletion step still
		// runs afterwards.
		if((parentToUpload==null) && (childrenToUpload==null))
			changeMode();
			
		
		if(parentToUpload!=null){
			
			mProgress.show();
			
			// A null result (the avatar could not be saved locally) leaves the avatar unchanged.
			AvatarUrls urlParent = parentToUpload.getBitmap() != null ? PKTContactManager.getInstance().uploadAvatarImage(parentToUpload.getBitmap(),parentToUpload.getUserId()) : null;
			if(urlParent != null){
				
				parentToUpload.setRemoteAvatarUrl(urlParent.getRemoteURL());
				parentToUpload.setLocalAvatarUrl(urlParent.getLocalURL());
				
				// From here on the model refers to the uploaded URLs instead of the in-memory
				// bitmap.
				parentToUpload.setBitmap(null);
				
				// When addUrlDataToCache returns false, the remote URL is registered with
				// addCryptoKey under the user id and loaded through the Picasso avatar instance.
				if(!PKTPicassoHelper.addUrlDataToCache(getApplicationContext(), urlParent.getRemoteURL(), urlParent.getLocalURL())){
					PKTPicassoHelper.addCryptoKey(urlParent.getRemoteURL(), parentToUpload.getUserId());
					PKTPicassoHelper.getPicassoAvatar(getApplicationContext()).load(parentToUpload.getRemoteAvatarUrl());
				}
				
			}
			
			try{
				
				// The remote avatar URL sent here is the new one only if the upload above returned
				// URLs; otherwise it is the model's existing value. On success, handleSuccess runs
				// before the adapter commits the parent model.
				PKTContactManager.getInstance().updateUser(
						parentToUpload.getUserId(), 
						parentToUpload.getName(), 
						parentToUpload.getNickname(), 
						parentToUpload.getEmail(), 
						parentToUpload.getRemoteAvatarUrl(), 
						ParseManager.getInstance().getDeviceToken(this,null),
						new UpdateUserCallback() {
							
							@Override
							public void success(PKTUser user) {
								
								handleSuccess();
								mChildrenAdapter.uploadParentModel();
								
							}
							
							@Override
							public void failed(Exception e) {
								
								handleError();
								
							}
						}
						);
				
				// Marks that the progress dialog is already showing, so the children branch does
				// not show it again. It is set on both the try and catch paths.
				childrenUploadStarted = 1;
				
			}catch (Exception e) {
				
				// A thrown exception counts as a failed request and lowers mUploadCount just like
				// the failed callback.
				handleError();
				childrenUploadStarted = 1;
				
			}
			
		}
		
		if(childrenToUpload!=null){
			
			if(childrenUploadStarted == 0)
				mProgress.show();
			
			// uploadAvatarImage returns its URLs directly, so every child avatar is uploaded in
			// turn on the calling thread before the single list update is sent.
			for (int i = 0; i < childrenToUpload.size(); i++) {
				
				// Child avatars are uploaded under the current user's id, while the parent
				// avatar uses its own user id. A null result leaves the avatar unchanged.
				AvatarUrls url = childrenToUpload.get(i).getBitmap() != null ? PKTContactManager.getInstance().uploadAvatarImage(childrenToUpload.get(i).getBitmap(),PKTChatManager.getInstance().getCurrentUser().id()) : null;
				if(url != null){
					
					childrenToUpload.get(i).setRemoteAvatarUrl(url.getRemoteURL());
					childrenToUpload.get(i).setLocalAvatarUrl(url.getLocalURL());
					
					childrenToUpload.get(i).setBitmap(null);
					
					if(!PKTPicassoHelper.addUrlDataToCache(getApplicationContext(), url.getRemoteURL(), url.getLocalURL())){
						PKTPicassoHelper.addCryptoKey(url.getRemoteURL(), childrenToUpload.get(i).getUserId());
						PKTPicassoHelper.getPicassoAvatar(getApplicationContext()).load(childrenToUpload.get(i).getRemoteAvatarUrl());
					}
					
				}
				
			}
			
			try{
				
				// One request covers the whole child list and uses the current user's id and user
				// name.
				PKTContactManager.getInstance().updateSubordinates(PKTChatManager.getInstance().getCurrentUser().id(),PKTChatManager.getInstance().getCurrentUser().getUserSettings().getUser_name(),childrenToUpload, ParseManager.getInstance().getDeviceToken(this,null), new UpdateSubordinateListCallBack() {
					
					@Override
					public void success() {
						
						Log.i(LOG_TAG,"upload subordinates success");
						
						handleSuccess();
						mChildrenAdapter.uploadChildrenModel();
					}
					
					@Override
					public void failed(Exception e) {

						Log.e(LOG_TAG,"upload subordinates failed: " + e.getMessage());
						handleError();
						
					}
					
				});
				
			}catch (Exception e) {
				
				Log.e(LOG_TAG,"upload subordinates failed: " + e.getMessage());
				handleError();
				
			}
			
		}
		
	}
	
	private void removeChildrenFromAdapterOnly(){
		
		// Each press replaces the pending list with the adapter's current selection. The rows are
		// then removed from the adapter model by user id.
		mChildrenAdapter.mDeletedChildren = mChildrenAdapter.getUsersToDelete();
		
		if(mChildrenAdapter.mDeletedChildren!=null){
			
			List<String> idList = new ArrayList<>();
			
			for (int i = 0; i < mChildrenAdapter.mDeletedChildren.size(); i++) 
				idList.add(mChildrenAdapter.mDeletedChildren.get(i).getUserId());

			mChildrenAdapter.updateDeleteChildrenModelLocally(idList);

		}
		
	}
	
	public void startDeleteChildren(){
		
		ArrayList<PKTUserUpload> childrenToDelete = mChildrenAdapter.mDeletedChildren;
		
		// A null list means nothing was marked, so no request is sent and the progress dialog
		// stays hidden.
		if(childrenToDelete != null){
			
			List<String> idList = new ArrayList<>();
			
			for (int i = 0; i < childrenToDelete.size(); i++) 
				idList.add(childrenToDelete.get(i).getUserId());
			
			mProgress.show();
			
			try{
				
				PKTContactManager.getInstance().deleteSubordinatesInBatch(PKTChatManager.getInstance().getCurrentUser().id(), PKTChatManager.getInstance().getCurrentUser().getUserSettings().getUser_name(), idList, new DeleteSubordinateCallBack() {
					
					@Override
					public void success(List<String> subordinatesId) {
						
						Log.i(LOG_TAG,"delete children success");
						
						// The adapter is updated with the ids returned by the server, not with the
						// ids that were sent.
						mChildrenAdapter.uploadDeleteChildrenModel(subordinatesId);
						
						// Cleared so that a later save does not send the same deletions again.
						mChildrenAdapter.mDeletedChildren = null;
						
						mProgress.dismiss();
						
						hideDeleteItem();
						
					}
					
					@Override
					public void failed(Exception e) {
						
						Log.e(LOG_TAG,"delete children failed: " + e.getMessage());
						
						mProgress.dismiss();
						
						// The error is routed through mHandlerError so that the toast runs on the
						// handler's thread, whichever thread this callback runs on.
						Message msg = mHandlerError.obtainMessage();
						mHandlerError.sendMessage(msg);
						
					}
				});
				
			}catch (Exception e) {
				
				Log.e(LOG_TAG,"delete children failed: " + e.getMessage());
				
				mProgress.dismiss();
				
				Message msg = mHandlerError.obtainMessage();
				mHandlerError.sendMessage(msg);
				
			}
			
		}
		
	}
	
	public void handleSuccess(){
		
		// When the count reaches zero, the progress dialog closes and the screen leaves edit mode.
		// Example: the parent update fails first (2 to 1, flag set) and the children then succeed
		// (1 to 0). The screen closes edit mode and still shows the error toast.
		mUploadCount--;
		
		if(mUploadCount == 0){
			mProgress.dismiss();
			changeMode();
		}
		
		if(mIsHandleError){
			Message msg = mHandlerError.obtainMessage();
			mHandlerError.sendMessage(msg);
		}
		
	}
	
	public void handleError(){
		
		// When the failing request is the last one, the error is reported at once and the screen
		// stays in edit mode. Otherwise the flag defers the report to handleSuccess.
		mUploadCount--;
		
		if(mUploadCount == 0){
			
			mProgress.dismiss();
			
			Message msg = mHandlerError.obtainMessage();
			mHandlerError.sendMessage(msg);
			
		}else
			mIsHandleError = true;
		
	}
	
	public void requestForAvatarBitmap(int ojectTag){
		
		// The tag is stored before the picture dialog opens, because the picture result only comes
		// back later in onActivityResult.
		mOjectTag = ojectTag;
		mDialog.show();
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled pick, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                if (null != selectedImageUri) {
                    try {
                        Intent in = new Intent(this,PKTAvatarImageCaptureActivity.class);
                        
                        // The gallery URI is passed as intent data so the capture activity works
                        // on the selected image.
                        in.setData(selectedImageUri);
                        startActivityForResult(in,TAKEN_PICTURE);
                        overridePendingTransition(R.animator.slide_in, R.animator.stay);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error retrieving picture from gallery. Error: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == TAKEN_PICTURE) {
            	
                // The capture result is read from the shared image cache's temporary avatar, not
                // from the returned intent.
                Bitmap avatarBitmap = PKTImageCache.getInstance().getTempNoUserAvatar();
                
                if (null != avatarBitmap) {
                    mChildrenAdapter.responseForAvatarBitmap(avatarBitmap,mOjectTag);
                } else {
                    Log.e(LOG_TAG, "Error decoding the bitmap file.");
                }

            } else if (requestCode == ADD_CHILD) {
				
            	// The last entry of the family data holder's children list is taken as the child
            	// that was just added.
            	int childIndex = PKTFamilyDataHolder.getInstance().getChildrenList().size() - 1;
            	final PKTUser child = PKTFamilyDataHolder.getInstance().getChildByIndex(childIndex);
				final Bitmap avatar = PKTImageCache.getInstance().getTempNoUserAvatar();
				
    	    	//Initializes the progress dialog.
            	mProgress.setCancelable(false);
            	mProgress.setCanceledOnTouchOutside(false);
            	mProgress.show();
            	
            	// The avatar upload returns its result directly, so it runs off the UI thread.
            	// Every UI change is sent back through runOnUiThread.
            	new Thread(new Runnable() {
            		
					@Override
					public void run() {
						
						final PKTUser parent = PKTChatManager.getInstance().getParent();
						
						// Without a parent nothing is uploaded, and the progress dialog shown
						// above is closed again.
						if (parent != null) {
							// The new child's avatar is uploaded under the parent's id.
							AvatarUrls urls = PKTContactManager.getInstance().uploadAvatarImage(avatar, parent.id());
							
							PKTContactManager.getInstance().createSubordinateWithParent(parent.id(), parent.name(), urls, child.getNickname(), new CreateSubordinateCallback() {
								
								@Override
								public void success(PKTUser subordinate) {

									subordinate.setParentID(parent.id());
									subordinate.setParent(parent);

									if(!PKTPicassoHelper.addUrlDataToCache(PKTSettingsAccountActivity.this, subordinate.getRemoteAvatarImageURL(), subordinate.getLocalAvatarImageURL())){
										PKTPicassoHelper.addCryptoKey(subordinate.getRemoteAvatarImageURL(), subordinate.id());
										PKTPicassoHelper.getPicassoAvatar(PKTSettingsAccountActivity.this).load(subordinate.getRemoteAvatarImageURL());
									}
				                    
									// The new subordinate is added both to this activity's list
									// and to the adapter. The adapter is refreshed on the UI
									// thread below.
									mChildernList.add(subordinate);
									
									mChildrenAdapter.addNewUploadUser(subordinate);
									
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											
											mProgress.dismiss();
											mChildrenAdapter.notifyDataSetChanged();

										}
									});
									
								}
								
								@Override
								public void failed(Exception e) {
					
									Log.e(LOG_TAG, "Error trying to upload avatar list to Quiver: " + e.getMessage());
									
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											
											mProgress.dismiss();
											// The error toast is shown together with closing the
											// dialog, on the UI thread.
											Toast.makeText(getApplicationContext(), getString(R.string.PKT_SUBORDINATE_ERROR), Toast.LENGTH_LONG).show();
											
										}
									});
									
								}
							});	
						} else {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									// Without a parent nothing is created, and only the progress
									// dialog shown before the thread started is closed.
									mProgress.dismiss();
									
								}
							});
						}
					}
				}).start();
				
			}
        }
    }

	@Override
	public String screenName() {
		return "Settings | Edit Profile";
	}
	
}
