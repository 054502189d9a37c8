/*
 * Resolves the push device token, caching it both in a static field and in the default
 * SharedPreferences under "newDeviceToken". getDeviceToken reads the preference first and falls
 * back to the current ParseInstallation. If the installation has no token yet, the method saves
 * the installation in the background and delivers the token later through the callback. So the
 * method returns either a token at once or null while that asynchronous path runs. The single
 * instance is created lazily on the first getInstance call.
 */
package com.drabeza.playkids.talk.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

public class ParseManager {
	
	/**
	 * Receives either a non-null exception with a null token, or a null exception with a token
	 * that is still null when the save succeeded but produced no token.
	 */
	public interface GetDeviceTokenCallBack {
		void done(Exception e, String deviceToken);
	}
	
	private static ParseManager instance = null;
	private static String deviceToken = null;
	
	protected ParseManager() {}
	
	public static ParseManager getInstance() {
		
		if(instance == null) instance = new ParseManager();
		
		return instance; 
	}
	
	/**
	 * When a token is already stored or already on the installation, it is returned directly and
	 * the callback is never invoked; null is returned only when the background save is started.
	 */
	public String getDeviceToken(Context context, final GetDeviceTokenCallBack callBack) {
		String resultDeviceToken = null;
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		if(!sharedPreferences.contains("newDeviceToken")) {
			deviceToken = (String) ParseInstallation.getCurrentInstallation().get("deviceToken");
			
			// No token yet: saving the installation may populate it, and the result is reported
			// solely through the SaveCallback.
			if(deviceToken == null) {
				ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
					
					@Override
					public void done(ParseException e) {
						
						if(null == e) {
							final String newDeviceToken = (String) ParseInstallation.getCurrentInstallation().get("deviceToken");
							
							if(newDeviceToken != null) {
								Log.d("PARSER", "Device Token:" + newDeviceToken);
								deviceToken = newDeviceToken;
								
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("newDeviceToken", deviceToken);
								editor.apply();
								
								if(callBack != null) callBack.done(null, deviceToken);
							} else {
								if(callBack != null) callBack.done(null, null);
							}
							
							
						} else {
							if(callBack != null) callBack.done(e, null);
						}
					}
				});
			} else {
				// Persisting the token here makes later calls take the preference branch instead
				// of querying the installation again.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("newDeviceToken", deviceToken);
				editor.apply();
				resultDeviceToken = deviceToken;
			}

			
		} else {
			deviceToken = sharedPreferences.getString("newDeviceToken", null);
			
			// A stored null value is removed before recursing, so the recursive call finds the key
			// absent, takes the first branch and cannot come back here.
			if(deviceToken == null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove("newDeviceToken");
				editor.apply();
				resultDeviceToken = getDeviceToken(context, callBack);
			} else {
				resultDeviceToken = deviceToken;
			}
		}
		
		return resultDeviceToken;
		
	}
	
	public ParseInstallation getCurrentInstallation() {
		return ParseInstallation.getCurrentInstallation();
	}
}
