package com.drabeza.android.potsdam.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.drabeza.android.potsdam.R;
import com.drabeza.android.potsdam.api.bean.UpdatePushToken;
import com.drabeza.android.potsdam.api.bean.register.ConfirmRegisterBody;
import com.drabeza.android.potsdam.api.bean.register.ConfirmSubordinateRegisterBody;
import com.drabeza.android.potsdam.api.bean.register.StartUserRegister;
import com.drabeza.android.potsdam.api.bean.register.StartUserSubordinateRegister;
import com.drabeza.android.potsdam.bean.Profile;
import com.drabeza.android.potsdam.bean.RegisterType;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.auth.AuthenticationPreferences;
import com.drabeza.android.potsdam.utils.http.PotsdamHeader;
import com.drabeza.android.potsdam.utils.http.PotsdamHttp;
import com.drabeza.android.potsdam.utils.http.PotsdamHttpRequest;
import com.drabeza.android.potsdam.utils.http.PotsdamResponse;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstraction in order to communicate with Potsdam Server.
 * 
 */
public abstract class PotsdamApi {

  /**
   * Inserted between the server URL and every action path, so all endpoints share one version
   * prefix: buildAction(API_CONFIRM_REGISTER) yields the server URL followed by /2.0/register.
   */
  private static final String API_VERSION = "/2.0";

  protected static final String HEADER_AUTH_TOKEN = "X-Auth-Token";

  protected static final String HEADER_INSTALL_ID = "X-Install-Id";

  protected static final String HEADER_APPLICATION_ID = "X-Application-Id";

  protected static final String HEADER_SUPERVISOR_INSTALL_ID =
      "X-Supervisor-Install-Id";

  protected static final String HEADER_SUPERVISOR_AUTH_TOKEN =
      "X-Supervisor-Auth-Token";

  /**
   * The {register_type} placeholder is filled with PATH_REGISTER_TYPE by String.replace, so both
   * strings must match exactly.
   */
  protected static final String API_START_REGISTER = "/register/{register_type}";

  protected static final String API_CONFIRM_REGISTER = "/register";

  protected static final String API_UPDATE_PUSH_TOKEN = "/installs/push_token";

  /**
   * Load and update share this path and differ only in the HTTP method set by the subclass.
   */
  protected static final String API_LOAD_PROFILE = "/profiles/{user_id}";

  protected static final String API_UPDATE_PROFILE = "/profiles/{user_id}";

  protected static final String API_LOAD_CONTACTS = "/contacts/{user_id}";

  protected static final String API_SUBORDINATE_PRE_REGISTER =
      "/pre_register/subordinate";

  protected static final String API_SUBORDINATE_CONFIRM_REGISTER =
      "/register/subordinate";

  /**
   * String.replace swaps every literal occurrence, so this text must match the placeholder in the
   * templates character for character.
   */
  protected static final String PATH_USER_ID = "{user_id}";

  protected static final String PATH_REGISTER_TYPE = "{register_type}";

  /**
   * Left unset here; a subclass must assign it before any request, or call() throws
   * NullPointerException.
   */
  protected PotsdamHttp mPotsdamHttp;

  private Context mContext;

  protected String mAppId;

  protected String mPotsdamServerUrl;

  /**
   * Both resource strings are read once; the context is kept because buildBaseHeaders reads the
   * stored user on each request.
   */
  public PotsdamApi(Context context) {
    mContext = context;
    mPotsdamServerUrl = mContext.getString(R.string.potsdam_server_url);
    mAppId = mContext.getResources().getString(R.string.potsdam_application_id);
  }

  protected PotsdamResponse call(PotsdamHttpRequest request) {
    return mPotsdamHttp.call(request);
  }

  /**
   * No separator is added, so the server URL must not end with a slash and each action must start
   * with one.
   */
  protected String buildAction(String action) {
    return new StringBuilder(mPotsdamServerUrl).append(API_VERSION)
        .append(action).toString();
  }

  /**
   * A new Gson is built for every conversion, so no converter state is shared between calls.
   */
  protected String toJson(Object object) {
    return new Gson().toJson(object);
  }

  protected <T> T fromJson(String jsonString, Class<T> clazz) {
    return new Gson().fromJson(jsonString, clazz);
  }

  /**
   * Passing ArrayList.class alone would lose the element type to erasure, and Gson would fill the
   * list with maps instead of instances of clazz.
   */
  protected <T> List<T> fromJsonArray(String jsonString, Class<T> clazz) {
    ParameterizedType typeOfT =
        $Gson$Types.newParameterizedTypeWithOwner(null, ArrayList.class, clazz);
    return new Gson().fromJson(jsonString, typeOfT);
  }

  /**
   * Builds a {@link PotsdamHeader} that maps the default header values to make
   * requests to Potsdam Server once the user is already authenticated in the
   * device and registered in the server.
   * 
   * @see PotsdamApi#HEADER_AUTH_TOKEN
   * @see PotsdamApi#HEADER_INSTALL_ID
   * @see PotsdamApi#HEADER_APPLICATION_ID
   * @return the default header values for request calls
   */
  protected PotsdamHeader buildBaseHeaders() {
    // The stored user is read on every call, so headers always carry the latest saved token. If
    // user() returns null, this line throws NullPointerException.
    User user = new AuthenticationPreferences(mContext).user();
    String authToken = user.credentials().authToken();
    String installId = user.installId();

    PotsdamHeader header = new PotsdamHeader();
    header.addHeader(HEADER_AUTH_TOKEN, authToken);
    header.addHeader(HEADER_INSTALL_ID, installId);
    header.addHeader(HEADER_APPLICATION_ID, mAppId);
    return header;
  }

  /**
   * Starts a user registration within Potsdam Server.
   * 
   * @param registerType
   *          the user register type.
   * 
   * @param startUserRegister
   *          related data to register a new user.
   * @param callback
   *          callback to receive the API call reply.
   */
  public abstract void startRegistration(RegisterType registerType,
      StartUserRegister startUserRegister, PotsdamApiCallback<User> callback);

  /**
   * Confirms a user registration within Potsdam Server.
   * 
   * @param confirmRegisterBody
   *          related data to confirm the registration of a new user.
   * @param callback
   *          callback to receive the API call reply.
   */
  public abstract void confirmRegistration(
      ConfirmRegisterBody confirmRegisterBody, PotsdamApiCallback<User> callback);

  /**
   * Updates the installation PushToken within Potsdam Server.
   * 
   * @param updatePushToken
   *          the new PushToken.
   * @param callback
   *          callback to receive the API call reply.
   */
  public abstract void updatePushToken(UpdatePushToken updatePushToken,
      PotsdamApiCallback<PotsdamResponse> callback);

  /**
   * Loads all user's related contacts from Potsdam Server.
   * 
   * @param userId
   *          the user identifier to load the contacts from.
   * @param callback
   *          callback to receive the API call reply.
   */
  public abstract void loadContacts(String userId,
      PotsdamApiCallback<List<PotsdamUser>> callback);

  /**
   * Updates the user's profile within Potsdam Server.
   * 
   * @param userId
   *          the user identifier that is updating the profile information.
   * @param profile
   *          related profile information to update.
   * @param callback
   *          callback to receive the API call reply.
   */
  public abstract void updateProfile(String userId, Profile profile,
      PotsdamApiCallback<PotsdamResponse> callback);

  /**
   * Loads a user's profile from the Potsdam Server.
   * 
   * @param userId
   *          the user identifier to load the information from.
   * @param callback
   *          callback to receive the API call reply.
   */
  public abstract void loadProfile(String userId,
      PotsdamApiCallback<Profile> callback);

  /**
   * Starts a subordinate user registration within Potsdam Server.
   * 
   * @param supervisorAuthToken
   *          the supervisor AuthToken.
   * @param supervisorInstallId
   *          the supervisor InstallId.
   * @param startUserSubordinateRegister
   *          contains the required data to register a new subordinate user.
   * @param callback
   *          callback to receive the API call reply.
   */
  public abstract void startSubordinateRegistration(String supervisorAuthToken,
      String supervisorInstallId,
      StartUserSubordinateRegister startUserSubordinateRegister,
      PotsdamApiCallback<User> callback);

  /**
   * Confirms a subordinate user registration within Potsdam Server.
   * 
   * @param supervisorAuthToken
   *          the supervisor AuthToken.
   * @param supervisorInstallId
   *          the supervisor InstallId.
   * @param confirmSubordinateRegisterBody
   *          contains the required data to confirm the subordinate user
   *          registration.
   * @param callback
   *          callback to receive the API call reply.
   */
  public abstract void confirmSubordinateRegistration(
      String supervisorAuthToken, String supervisorInstallId,
      ConfirmSubordinateRegisterBody confirmSubordinateRegisterBody,
      PotsdamApiCallback<User> callback);
}
