/*
 * Holds the verification session shared by every screen as one lazily created instance with public
 * fields. getInstance sets defaults and the device token on first use. The home screen then copies
 * fetched client settings into it, while the other screens read its texts and set the acceptance
 * and result flags. Values persist in that single instance as the user moves between screens.
 */
package com.bravivik.vcdemo.android.ui;

import android.content.Context;

import com.bravivik.vcdemo.android.AppResources.StringResources;

public class SessionState {

	public String notice;
	public String endpointUrl;
	public String appName;
	public long sessionStartSeconds;
	public String deviceId;
	public String deviceToken;
	public String server;
	public String apiKey;
	public String secretKey;
	public String intentApiKey;
	public String intentSecretKey;
	public String ageVerification;
	public String privacyPolicy;
	public String appPrivacyPolicy;
	public String instructionsLink;
	public String instructions;
	public String appPolicyLink;
	public String privacyPolicyLink;
	public String warning;
	public String footer;
	public String vericamAgreement;
	public String vericamDescription;
	public String waitText;
	public String placeholder;
	public String clientUserId;
	public String pendingText;
	public boolean initialized;
	public boolean completed;
	public boolean dismissed;
	public boolean verified;
	public boolean pending;
	public boolean configLoaded;
	public int thresholdAge;
	public int thresholdAgeRange;
	public int active;
	public int apiLimit;
	public int coppaAccepted;
	public int privacyAccepted;
	public int failAttempts;
	public int waitSeconds;
	public int processingAttempts;
	public int processingHelpAttempts;
	public int configured;
	public int finishedScans;
	/**
	 * Instance singleton
	 */
	private static SessionState instance = null;
	
	/**
	 * Protected, so outside this package and its subclasses instances come only from getInstance.
	 */
	protected SessionState() {}

	/**
	 * Only creation is synchronized; field reads and writes elsewhere are not. context is used
	 * only on the first call, to read the endpoint setting and build the device id.
	 */
	public static synchronized SessionState getInstance(
	    Context context
    ){
		if (null == instance) {
			instance = new SessionState();
			
			// Defaults until the home screen's fetched settings replace them: nothing accepted
			// yet, active, and not over the API limit.
			instance.coppaAccepted = 0;
			instance.privacyAccepted = 0;
			instance.active = 1;
			instance.apiLimit = 0;
			// Base for the settings request, from the app's VC_ENDPOINT_URL setting. It ends in "?",
			// so parameters are appended starting with "&".
			instance.endpointUrl = context.getString(StringResources.VC_ENDPOINT_URL);
			instance.notice = "";
			// Fallback thresholds; the fetched threshold_age and threshold_age_range overwrite
			// them.
			instance.thresholdAge = 18;
			instance.thresholdAgeRange = 7;
			instance.sessionStartSeconds = (System.currentTimeMillis()/1000);
			
			DeviceIdProvider deviceIdHandle = new DeviceIdProvider(context);
			instance.deviceId = deviceIdHandle.getDeviceId().toString();
			
			String startStr = String.valueOf(instance.sessionStartSeconds);
			// Joins the device id and the start time in seconds, e.g. id "d1" started at 1234
			// gives "d1-1234".
			instance.deviceToken = instance.deviceId.concat("-").concat(startStr);
			
			
			// initialized is true once defaults are set; configLoaded stays false until the home
			// screen has applied fetched settings.
			instance.initialized = true;
			instance.completed = false;
			instance.dismissed = false;
			instance.verified = false;
			instance.pendingText = "";
			
			instance.clientUserId = "";
			instance.server = "";
			instance.intentApiKey = "";
			instance.intentSecretKey = "";
			instance.apiKey = "";
			instance.secretKey = "";
			instance.ageVerification = "";
			instance.privacyPolicy = "";
			instance.appPrivacyPolicy = "";
			instance.appName = "";
			instance.instructionsLink = "";
			instance.instructions = "";
			instance.appPolicyLink = "";
			instance.privacyPolicyLink = "";
			instance.warning = "";
			instance.footer = "";
			instance.vericamAgreement = "";
			instance.vericamDescription = "";
			
			instance.failAttempts = 0;
			// 86400 seconds is one day; this is replaced by the fetched wait_seconds.
			instance.waitSeconds = 86400;
			instance.waitText = "";
			instance.placeholder = "";
			instance.processingAttempts = 5;
			instance.processingHelpAttempts = 2;
			
			instance.configured = 0;
			instance.pending = false;
			instance.configLoaded = false;
			
			
		}
		return instance;
	}
}
