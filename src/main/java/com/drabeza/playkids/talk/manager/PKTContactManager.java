package com.drabeza.playkids.talk.manager;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.helper.PKTEncryptionHelper;
import com.drabeza.playkids.talk.helper.PKTImageCompressorHelper;
import com.drabeza.playkids.talk.helper.PKTQuiverHelper;
import com.drabeza.playkids.talk.manager.PKTFileUploader.UploadFileTask;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.model.PKTUserSettings;
import com.drabeza.playkids.talk.model.PKTUserUpload;
import com.drabeza.playkids.talk.quiver.contacts.api.QVRContactListResponse;
import com.drabeza.playkids.talk.quiver.push_moderation.QVRPushModel;
import com.drabeza.playkids.talk.quiver.subordinates.QVRSubordinateModel;
import com.drabeza.playkids.talk.quiver.subordinates.api.QVRCreateSubordinateResponse;
import com.drabeza.playkids.talk.quiver.supervisor.QVRSupervisorModel;
import com.drabeza.playkids.talk.utils.PKTConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Singleton for contact and subordinate calls. Server work runs on new threads, and this class
 * does not post callbacks to the main thread.
 */
public class PKTContactManager {

	private static PKTContactManager instance = null;
	private final String LOG_TAG = PKTContactManager.class.getSimpleName();
	private final String AWS_ROOT_ADDRESS = PKTConstants.getPKTAWSAddress();
	private final String AWS_BUCKET = PKTConstants.getPKTAWSAvatarStorageName();

	/**
	 * Pairs the on-device file path of an avatar with the address it is uploaded to.
	 */
	public class AvatarUrls {
		// Url that points to a local file
		private String localURL;
		// url that points to a remote aws address
		private String remoteURL;

		public AvatarUrls() {
		}

		public AvatarUrls(String localURL, String remoteURL) {
			this.localURL = localURL;
			this.remoteURL = remoteURL;
		}

		public String getLocalURL() {
			return localURL;
		}

		public void setLocalURL(String localURL) {
			this.localURL = localURL;
		}

		public String getRemoteURL() {
			return remoteURL;
		}

		public void setRemoteURL(String remoteURL) {
			this.remoteURL = remoteURL;
		}
	}

	protected PKTContactManager() {

	}

	public static PKTContactManager getInstance() {
		if (instance == null) {
			instance = new PKTContactManager();
		}
		return instance;
	}

	/**
	 * Creates subordinates (children) for a parent (Responsible user). When
	 * creating a list of subordinates, this method expects to have a list of
	 * name + avatar. In order to create a batch, you need to pair each one by
	 * position inside the list.
	 * 
	 * @param supervisorId
	 *            Responsible user id
	 * @param supervisorName
	 *            Responsible name
	 * @param avatarUrls
	 *            List of avatars
	 * @param namesList
	 *            List of names
	 * @param callback
	 */
	public void createSubordinatesWithParent(final String supervisorId,
			final String supervisorName, final List<AvatarUrls> avatarUrls,
			final List<String> namesList,
			final CreateSubordinatesListCallback callback) {

		// A size mismatch fails synchronously on the caller's thread, and no thread is started.
		if (avatarUrls.size() != namesList.size()) {
			// Avatar size must match with names size
			callback.failed(new Exception(
					"Avatar list needs to be same size as names list!"));
		} else {

			new Thread(new Runnable() {
				@Override
				public void run() {

					final PKTQuiverHelper qvrHelper = new PKTQuiverHelper(
							PKTApplication.getAppContext());
					try {
						qvrHelper.init(supervisorId, supervisorName);
						final List<QVRSubordinateModel> models = new ArrayList<QVRSubordinateModel>();
						for (int i = 0; i < avatarUrls.size(); i++) {
							QVRSubordinateModel qvrModel = new QVRSubordinateModel();
							qvrModel.name = namesList.get(i);
							// The list index is sent as external_id, so the response order can be
							// checked. For example, the third name is sent with "2".
							qvrModel.external_id = String.valueOf(i);
							qvrModel.ignoreExternalId = false;

							Map<String, String> userMap = new HashMap<String, String>();
							userMap.put("avatar_url", avatarUrls.get(i)
									.getRemoteURL());
							qvrModel.user_settings = userMap;
							models.add(qvrModel);
						}

						qvrHelper
								.createSubordinatesInBatch(
										supervisorId,
										models,
										new Callback<List<QVRCreateSubordinateResponse>>() {

											@Override
											public void success(
													List<QVRCreateSubordinateResponse> result,
													Response response) {
												List<PKTUser> pktUsers = new ArrayList<PKTUser>();
												for (int i = 0; i < result
														.size(); i++) {
													QVRCreateSubordinateResponse subResponse = result
															.get(i);

													// We've set the external_id in local, checking if the other
													// one came in the same position
													if (subResponse.external_id == null
															|| !subResponse.external_id
																	.equals(String
																			.valueOf(i))) {
														// The first missing or out-of-order id fails the
														// whole call. No users are passed to success, even
														// those already read.
														callback.failed(new Exception(
																"Some of the children was not added."));
														return;
													} else {
														// Batch results carry only the graph id; name and
														// avatar fields stay null.
														PKTUser pktUser = new PKTUser(
																subResponse.graph_id,
																null,
																null,
																null,
																null);
														pktUsers.add(pktUser);
													}
												}

												callback.success(pktUsers);
											}

											@Override
											public void failure(
													RetrofitError error) {
												callback.failed(error);
											}
										});
					} catch (Exception e) {
						callback.failed(e);
					}
				}
			}).start();
		}
	}

	public interface CreateSubordinatesListCallback {
		public void success(List<PKTUser> users);

		public void failed(Exception exception);
	}

	/**
	 * Creates a single subordinate (child) based on his supervisor (responsible
	 * user)
	 * 
	 * @param supervisorId
	 *            Responsible user id
	 * @param supervisorName
	 *            Responsible name
	 * @param avatarUrl
	 *            Avatar url object
	 * @param childName
	 *            Child name
	 * @param callback
	 */
	public void createSubordinateWithParent(final String supervisorId,
			final String supervisorName, final AvatarUrls avatarUrl,
			final String childName, final CreateSubordinateCallback callback) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				final PKTQuiverHelper qvrHelper = new PKTQuiverHelper(
						PKTApplication.getAppContext());
				try {
					qvrHelper.init(supervisorId, supervisorName);
					QVRSubordinateModel qvrModel = new QVRSubordinateModel();
					qvrModel.name = childName;

					Map<String, String> userSettings = new HashMap<String, String>();
					userSettings.put("avatar_url", avatarUrl.getRemoteURL());
					qvrModel.user_settings = userSettings;

					qvrHelper
							.createSubordinate(
									supervisorId,
									qvrModel,
									new Callback<QVRCreateSubordinateResponse>() {

										@Override
										public void success(
												QVRCreateSubordinateResponse subResponse,
												Response response) {

											// Unlike the batch call, the returned user carries
											// both avatar URLs and the child name.
											PKTUser pktUser = new PKTUser(
													subResponse.graph_id, null,
													avatarUrl.getLocalURL(),
													avatarUrl.getRemoteURL(),
													childName);
											callback.success(pktUser);
										}

										@Override
										public void failure(RetrofitError error) {
											callback.failed(error);
										}
									});
				} catch (Exception e) {
					callback.failed(e);
				}
			}
		}).start();
	}

	public interface CreateSubordinateCallback {
		public void success(PKTUser children);

		public void failed(Exception exception);
	}

	/**
	 * Updates Subordinates (Child) in batch!
	 * 
	 * @param supervidorId
	 * @param supervisorName
	 * @param subordinateList
	 * @param subordinateId
	 * @param callback
	 */
	public Thread updateSubordinates(final String supervidorId,
			final String supervisorName,
			final List<PKTUserUpload> subordinateList,
			final String subordinateId,
			final UpdateSubordinateListCallBack callback) {
		// The thread is returned already started, so the caller can join or track it.
		Thread updateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				PKTQuiverHelper qvrHelper = new PKTQuiverHelper(
						PKTApplication.getAppContext());
				try {
					qvrHelper.init(supervidorId, supervisorName);

					final List<QVRSubordinateModel> updateList = new ArrayList<QVRSubordinateModel>();

					for (int i = 0; i < subordinateList.size(); i++) {
						QVRSubordinateModel qvrSubModel = new QVRSubordinateModel();
						qvrSubModel.graph_id = (subordinateList.get(i)
								.getUserId());
						qvrSubModel.name = (subordinateList.get(i)
								.getNickname());
						// Index external ids, the same scheme as the batch create.
						qvrSubModel.external_id = (String.valueOf(i));
						qvrSubModel.ignoreExternalId = false;

						Map<String, String> userMap = new HashMap<String, String>();
						userMap.put("avatar_url", subordinateList.get(i)
								.getRemoteAvatarUrl());
						qvrSubModel.user_settings = userMap;
						updateList.add(qvrSubModel);
					}
					qvrHelper.updateSubordinatesInBatch(supervidorId,
							updateList, new Callback<Void>() {

								@Override
								public void success(Void result,
										Response response) {
									if (callback != null) {
										callback.success();
									}
								}

								@Override
								public void failure(RetrofitError error) {
									if (callback != null) {
										callback.failed(error);
									}
								}
							});
				} catch (Exception e) {
					if (callback != null) {
						callback.failed(e);
					}
				}
			}
		});
		updateThread.start();
		return updateThread;
	}

	public interface UpdateSubordinateListCallBack {
		public void success();

		public void failed(Exception exception);
	}

	/**
	 * Updated user on ContactsAPI
	 * 
	 * @param userId
	 * @param supervisorName
	 * @param nickname
	 * @param email
	 * @param remoteAvatarURL
	 * @param pushToken
	 * @param callback
	 */
	public Thread updateUser(final String userId,
			final String supervisorName, final String nickname,
			final String email, final String remoteAvatarURL,
			final String pushToken, final UpdateUserCallback callback) {

		Thread updateUserThread = null;
		// A null or empty id fails synchronously, and the method returns null instead of a thread.
		if (userId == null || userId.isEmpty()) {
			if (callback != null) {
				callback.failed(new Exception("User can not be empty!"));
			}
		} else {
			updateUserThread = new Thread(new Runnable() {
				@Override
				public void run() {
					final PKTQuiverHelper qvrHelper = new PKTQuiverHelper(
							PKTApplication.getAppContext());
					try {
						
						qvrHelper.init(userId, supervisorName);

						QVRSupervisorModel qvrSupervisorModel = new QVRSupervisorModel();
						qvrSupervisorModel.name = nickname;
						Map<String, String> userMap = new HashMap<String, String>();
						PKTUserSettings userSettings = new PKTUserSettings();
						userSettings.setUser_name(supervisorName);
						// The settings object is stored as a JSON string because user_settings
						// maps strings to strings.
						userMap.put("settings", new GsonBuilder().create()
								.toJson(userSettings));
						userMap.put("avatar_url", remoteAvatarURL);
						userMap.put("email", email);
						qvrSupervisorModel.user_settings = userMap;
						
						
						Map<String, QVRPushModel>  pushTokenMap = new HashMap<String, QVRPushModel>();
						QVRPushModel qvrPushModel = new QVRPushModel();
						qvrPushModel.platform = "android";
						// Push information is keyed by the install id of the supervisor logged
						// user. The platform is always "android".
						pushTokenMap.put(PKTChatManager.getInstance().getSupervisorLoggedUser().installId(), qvrPushModel);
						
						// An empty token is sent as null.
						if(pushToken != null && !pushToken.isEmpty()){
							qvrPushModel.push_token = pushToken;
						}else{
							qvrPushModel.push_token = null;
						}
						qvrSupervisorModel.push_information = pushTokenMap;
						

						qvrHelper.updateSupervisor(qvrSupervisorModel, userId,
								new Callback<Void>() {

									@Override
									public void success(Void result,
											Response response) {
										PKTUser pktUser = new PKTUser(userId,
												email, null, remoteAvatarURL,
												nickname);
										pktUser.setUserSettings(userSettings);
										
										if (callback != null) {
											callback.success(pktUser);
										}
									}

									@Override
									public void failure(RetrofitError error) {
										if (callback != null) {
											callback.failed(error);
										}
									}
								});
					} catch (Exception e) {
						if (callback != null) {
							callback.failed(e);
						}
					}
				}
			});
			updateUserThread.start();
		}
		return updateUserThread;
	}

	public interface UpdateUserCallback {
		public void success(PKTUser user);

		public void failed(Exception exception);
	}

	/**
	 * Returns all IDs that were deleted successfully
	 * 
	 * @param supervisorId
	 * @param supervisorName
	 * @param userIdList
	 * @param callback
	 */
	public void deleteSubordinatesInBatch(final String supervisorId,
			final String supervisorName, final List<String> userIdList,
			final DeleteSubordinateCallBack callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PKTQuiverHelper qvrHelper = new PKTQuiverHelper(
							PKTApplication.getAppContext());
					qvrHelper.init(supervisorId, supervisorName);
					qvrHelper.deleteSubordinatesInBatch(supervisorId,
							userIdList, new Callback<Void>() {

								@Override
								public void success(Void result,
										Response response) {
									if (callback != null) {
										// Success hands back the same id list that was passed in.
										// The server response body is not inspected.
										callback.success(userIdList);
									}
								}

								@Override
								public void failure(RetrofitError error) {
									if (callback != null) {
										// The Retrofit error is reduced to a plain Exception that
										// keeps only its message.
										callback.failed(new Exception(error
												.getMessage()));
									}
								}
							});
				} catch (Exception e) {
					if (callback != null) {
						callback.failed(e);
					}
				}
			}
		}).start();
	}

	public interface DeleteSubordinateCallBack {
		public void success(List<String> ids);

		public void failed(Exception exception);
	}

	/**
	 * Upload a profile avatar
	 * 
	 * @param bitmapImage
	 *            user profile image
	 * @param userId
	 *            user id
	 * @return Remote link and local link, or null if the avatar could not be saved locally
	 */
	public AvatarUrls uploadAvatarImage(Bitmap bitmapImage, final String userId) {
		// Compression and encryption run on the calling thread. The upload runs asynchronously, so
		// this returns before the upload finishes.
		AvatarUrls avatarUrls = null;

		// First it compress the image and save it locally, return a local link
		File savedFile = compressAndSaveAvatar(bitmapImage);
		if (savedFile == null) {
			return avatarUrls;
		}

		// Then it encrypts it using user id
		String encryptedPath = encryptImage(savedFile, userId);
		// Then starts to upload it

		String avatarUrl = savedFile.getName();
		// The remote address is the root plus bucket plus "/" plus the name of the local avatar
		// file, so a retry from the pending list uploads to the same address. For example,
		// "/x/_1700000000000.jpg" gives root + bucket + "/_1700000000000.jpg".
		avatarUrl = AWS_ROOT_ADDRESS + AWS_BUCKET + "/" + avatarUrl;
		avatarUrls = new AvatarUrls();
		avatarUrls.setLocalURL(savedFile.getAbsolutePath());
		avatarUrls.setRemoteURL(avatarUrl);
		// Recorded before the upload starts, so uploadPendingAvatars can retry after an error or
		// restart. Each user id keeps the list of its avatars still waiting, and a success removes
		// only its own avatar.
		setPendingUploadAtPref(userId, avatarUrls.localURL);
		PKTFileUploader uploader = new PKTFileUploader(AWS_BUCKET);
		uploader.uploadFileFromLocalURL(encryptedPath, true,
				new PKTFileUploadCallback() {

					@Override
					public void onUploadProgressChanged(
							UploadFileTask uploadFileTask, long bytesCurrent,
							long bytesTotal) {

					}

					@Override
					public void onUploadError(UploadFileTask uploadFileTask,
							Exception error) {
						Log.e(LOG_TAG,
								"Error uploading avatar. Error: "
										+ error.getMessage());
					}

					@Override
					public void onUploadSuccess(UploadFileTask uploadFileTask) {
						// Remove from the pending list cause it was uploaded
						removePendingUploadAtPref(userId, savedFile.getAbsolutePath());
						Log.i(LOG_TAG, "Avatar upload with success.");
					}

					@Override
					public void onUploadCanceled(UploadFileTask uploadFileTask) {

					}
				}, savedFile.getName());

		return avatarUrls;
	}
	
	
	/**
	 * Upload a list of profile avatars
	 * 
	 * @param bitmapImages list of user profile images
	 * @param supervisorId user id
	 * @return List with avatar resume
	 */
	public List<AvatarUrls> uploadListOfAvatar(List<Bitmap> bitmapImages, final String supervisorId){
		
		List<AvatarUrls> response = new ArrayList<PKTContactManager.AvatarUrls>();
		
		for (int i = 0; i < bitmapImages.size(); i++){
			// Every image is encrypted with supervisorId and recorded in that key's pending list.
			response.add(uploadAvatarImage(bitmapImages.get(i), supervisorId));
		}
		return response;
	}
	
	
	/**
	 * Uploads any image/avatar that was not uploaded previously on the app session
	 */
	public void uploadPendingAvatars() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Context context = PKTApplication.getAppContext();
				if (context != null) {
					SharedPreferences sp = context.getSharedPreferences(
							"pending_avatar_upload", Context.MODE_PRIVATE);
					// Keys are user ids and values are their local file paths, joined by the path
					// separator. Each retry encrypts the original local file again.
					Map<String, ?> pendingAvatars = sp.getAll();
					for (Entry<String, ?> se : pendingAvatars.entrySet()) {
						for (String localUrl : se.getValue().toString().split(File.pathSeparator)) {
							uploadAvatarFromLocalUrl(localUrl,
									se.getKey());
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Gets a local avatar url and uploads it to S3
	 * 
	 * @param localUrl
	 * @param userId
	 */
	private void uploadAvatarFromLocalUrl(String localUrl, final String userId) {

		// It encrypts the file using the user id
		String encryptedPath = encryptImage(new File(localUrl), userId);
		PKTFileUploader uploader = new PKTFileUploader(AWS_BUCKET);
		uploader.uploadFileFromLocalURL(encryptedPath, true,
				new PKTFileUploadCallback() {

					@Override
					public void onUploadProgressChanged(
							UploadFileTask uploadFileTask, long bytesCurrent,
							long bytesTotal) {

					}

					@Override
					public void onUploadError(UploadFileTask uploadFileTask,
							Exception error) {
						Log.e(LOG_TAG,
								"Error uploading avatar. Error: "
										+ error.getMessage());
					}

					@Override
					public void onUploadSuccess(UploadFileTask uploadFileTask) {
						// Remove from the pending list cause it was uploaded
						removePendingUploadAtPref(userId, localUrl);
						Log.i(LOG_TAG, "Avatar upload with success.");
					}

					@Override
					public void onUploadCanceled(UploadFileTask uploadFileTask) {

					}
				}, new File(localUrl).getName());

	}

	/**
	 * Adds an avatar/image local link to the pending upload list
	 * 
	 * @param userId
	 *            Podia ser o contact id
	 * @param localURL
	 *            Local path of the file
	 */
	private synchronized void setPendingUploadAtPref(String userId, String localURL) {
		Context context = PKTApplication.getAppContext();
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(
					"pending_avatar_upload", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			String pending = sp.getString(userId, null);
			editor.putString(userId, pending == null ? localURL : pending + File.pathSeparator + localURL);
			// commit() writes synchronously, so the entry is stored before the upload is started.
			editor.commit();
		}
	}

	/**
	 * Removes a pendent image/avatar from the local storage
	 * 
	 * @param userId
	 *            Responsible userId
	 * @param localURL
	 *            Local path of the uploaded file
	 */
	private synchronized void removePendingUploadAtPref(String userId, String localURL) {
		Context context = PKTApplication.getAppContext();
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(
					"pending_avatar_upload", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			List<String> pending = new ArrayList<String>(Arrays.asList(sp.getString(userId, localURL).split(File.pathSeparator)));
			pending.remove(localURL);
			if (pending.isEmpty()) {
				editor.remove(userId);
			} else {
				editor.putString(userId, TextUtils.join(File.pathSeparator, pending));
			}
			editor.commit();
		}
	}

	/**
	 * Returns a full list of all contacts and users that the Responsible user has
	 * 
	 * @param callback
	 */
	public void getUserContactsFromServer(Callback<QVRContactListResponse> callback) {
		PKTChatManager mChatManager = PKTChatManager.getInstance();
		User user = mChatManager.getSupervisorLoggedUser();
		if (user != null) {
			try {
				// A failed init is only printed; contacts are still requested. With no logged
				// user, the callback is never called.
				PKTQuiverHelper.getInstance(PKTApplication.getAppContext()).initWithNoUser();
			} catch (Exception e) {
				e.printStackTrace();
			}
			PKTQuiverHelper.getInstance(PKTApplication.getAppContext()).getContactsAndSubordinates(user.userId(), callback);
			
		}
	}

	/**
	 * Resizes the picture into an avatar and saves the final file so it can
	 * be encrypted after
	 * 
	 * @param bitmapImage
	 *            RawImage
	 */
	private File compressAndSaveAvatar(Bitmap bitmapImage) {
		
		bitmapImage = PKTImageCompressorHelper.avatarFromImage(bitmapImage);

		// Creates timestamp used to name the file
		String appendTimeInMS = "_" + Calendar.getInstance().getTimeInMillis();

		File mypath = null;
		try {
			ContextWrapper cw = new ContextWrapper(
					PKTApplication.getAppContext());
			File directory = cw.getDir("Media", Context.MODE_PRIVATE);
			// The file name is "_" plus the current milliseconds plus ".jpg", for example
			// "_1700000000000.jpg", inside the app-private "Media" directory.
			mypath = new File(directory, appendTimeInMS + ".jpg");

			// Writes JPEG at quality 100. If any step fails, null is returned.
			FileOutputStream fos = new FileOutputStream(mypath);
			// Use the compress method on the BitMap object to write image to
			// the OutputStream
			boolean written = bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			if (!written) {
				throw new Exception("Avatar could not be compressed.");
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error saving avatar locally.");
			mypath = null;
		}

		return mypath;
	}

	/**
	 * Encrypt a picture using a password
	 * 
	 * @param savedFile
	 *            File to encrypt
	 * @param sharedKey
	 *            Password used to encrypt file
	 * @return Path of the encrypted image
	 */
	private String encryptImage(File savedFile, String sharedKey) {
		String encryptedPath = "";
		// A failure is only logged, and the caller receives the initial value of encryptedPath.
		try {
			encryptedPath = PKTEncryptionHelper
					.encryptFileUsingPassword(savedFile.getAbsolutePath(),
							sharedKey);
			Log.i(LOG_TAG, "Encrypted file path: " + encryptedPath);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error during encrypt avatar process.");
		}
		return encryptedPath;
	}
}
