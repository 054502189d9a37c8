/*
 * Routes app analytics to two pluggable adapters and to Crashlytics. General events, screen and
 * profile tags and custom dimensions go to primaryAnalytics, while high-frequency and timed events
 * go to secondaryAnalytics. Both adapters are static fields that must be assigned before any
 * forwarding call, because each call uses them without a null check. Sign-up error counts live in
 * static counters: addWrongToType increments them, logFinishedSignUpWithChildProfiles reports them
 * and cleanWrongTypes zeroes them, so entering Create Account and finishing sign-up bracket one
 * user's tally. logSession reads PKTAppSessionData, sends one "App Session" event and then resets
 * that data, while most other methods build a small string map and send one named event.
 */
package com.drabeza.playkids.talk.analytics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.activities.common.PKTPermissionGateAllActivity;
import com.drabeza.playkids.talk.activities.common.PKTPermissionsGoSettingsActivity;
import com.drabeza.playkids.talk.helper.PKTUserLoggedHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Instance used to send analytics to other tools. This class manages the sending of logs to the
 * primary and secondary analytics adapters and to Crashlytics.
 */
public class PKTAnalyticsManager {

    /**
     * Selects which static sign-up error counter addWrongToType increments; each constant maps to
     * exactly one counter.
     */
    public enum WrongType {
        WrongTypeAvatar,
        WrongTypeNickname,
        WrongTypeName,
        WrongTypePassword,
        WrongTypeEmail
    }

    /**
     * Sent as the "Short", "Medium" or "Long" value of the FlowType key in the "Finish account
     * creation" event.
     */
    public enum FlowType {
        ShortFlowType,
        MediumFlowType,
        LongFlowType
    }

    /**
     * Created lazily by getInstance; the manager keeps no per-instance state, since every data
     * field here is static.
     */
    private static PKTAnalyticsManager instance = null;
    /**
     * Per-user sign-up error counters, shared process-wide because they are static; they
     * accumulate across calls until cleanWrongTypes zeroes them and are reported as the Wrong
     * fields when sign-up finishes.
     */
    public static int totalWrongPassword = 0;
    public static int totalWrongAvatar = 0;
    public static int totalWrongNickname = 0;
    public static int totalWrongName = 0;
    public static int totalWrongEmail = 0;

    public final static int SESSION_INACTIVITY_TIME = 15;

    /**
     * Dimension indexes meant for setValue; PKTAnalyticsVersionDimension and launchedFromDimension
     * both hold 1, so they address the same dimension slot.
     */
    public static final int PKTUserTypeDimension = 0;
    public static final int PKTAnalyticsVersionDimension = 1;
    public static final int launchedFromDimension = 1;

    /**
     * Assigned from outside this class; every forwarding method dereferences them directly, so a
     * call made before assignment throws NullPointerException. Primary receives general events,
     * tags and dimensions, and secondary receives high-frequency and timed events.
     */
    public static PKTAnalyticsAdapter primaryAnalytics;
    public static PKTAnalyticsAdapter secondaryAnalytics;

    /**
     * Shared event name and keys for every sign-up step event; Last Screen is added only by the
     * two Home entry methods.
     */
    private static final String SignUpEventName = "Sign Up";
    private static final String SignUpEventScreenKey = "Screen";
    private static final String SignUpEventLastScreenKey = "Last Screen";

    /**
     * Creates the manager on the first call and returns that same object on every later call.
     */
    public static PKTAnalyticsManager getInstance() {
        if (instance == null){
            instance = new PKTAnalyticsManager();
        }
        return instance;
    }

    public static int numOfFaces(Bitmap bitmap){
        return -1;
    }

    private static Bitmap convert(Bitmap bitmap, Bitmap.Config config) {
        Bitmap convertedBitmap = Bitmap.createBitmap(
                bitmap.getWidth() + (bitmap.getWidth() % 2),
                bitmap.getHeight() + (bitmap.getHeight() % 2),
                config);

        Canvas canvas = new Canvas(convertedBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return convertedBitmap;
    }

    /**
     * Counts UTF-16 surrogate pairs whose high surrogate is 0xD83C with a low surrogate in
     * 0xDF00–0xDFFF, or 0xD83D with a low surrogate in 0xDC00–0xDDFF; only these two ranges count.
     * Example: "a", one matching pair, "b" is 4 chars and yields 1. An empty string yields 0, and
     * null text throws from toCharArray.
     */
    public static int countEmojis(String text){
        char[] chars = text.toCharArray();

        int emojisFound = 0;
        // Stops one char before the end so chars[i+1] stays in bounds; a lone high surrogate in
        // the last position is never examined.
        for(int i=0; i<chars.length-1; i++){
            char currentChar = chars[i];
            if(currentChar == 0xd83c){
                char followingChar = chars[i+1];
                if(followingChar >= 0xdf00 && followingChar <= 0xdfff){
                    emojisFound++;
                    // Skips the low surrogate just matched so it is not examined again as the
                    // start of a pair.
                    i++;
                }
            }else if(currentChar == 0xd83d){
                char followingChar = chars[i+1];
                if(followingChar >= 0xdc00 && followingChar <= 0xddff){
                    emojisFound++;
                    i++;
                }
            }
        }

        return emojisFound;
    }

    // Wrong Entries
    public void addWrongToType(WrongType wrongType) {
        // A null wrongType throws NullPointerException at this switch; each constant increments
        // exactly one counter.
        switch (wrongType) {
            case WrongTypeAvatar:
                totalWrongAvatar++;
                break;
            case WrongTypeNickname:
                totalWrongNickname++;
                break;
            case WrongTypeName:
                totalWrongName++;
                break;
            case WrongTypePassword:
                totalWrongPassword++;
                break;
            case WrongTypeEmail:
                totalWrongEmail++;
                break;
            default:
                break;
        }
    }

    // Clean Wrong Types for next user
    public void cleanWrongTypes() {
        // Called when sign-up starts in logEnteredCreateAccount and again after the finish event
        // has read the counters.
        PKTAnalyticsManager.totalWrongAvatar = 0;
        PKTAnalyticsManager.totalWrongEmail = 0;
        PKTAnalyticsManager.totalWrongName = 0;
        PKTAnalyticsManager.totalWrongNickname = 0;
        PKTAnalyticsManager.totalWrongPassword = 0;
    }

    public void tagProfileName(String name){
        // Profile tags go only to the primary adapter; the Flurry adapter just logs that this is
        // unsupported, and the Localytics adapter stores "unknown" for null.
        primaryAnalytics.tagName(name);
    }

    public void tagProfileEmail(String email){
        primaryAnalytics.tagEmail(email);
    }

    public void tagScreenName(String screenName){
        primaryAnalytics.tagScreenName(screenName);
    }

    /**
     * Appends " screen" to the name, so a screen named "Home" is tagged as "Home screen"; a null
     * name sends nothing. screenName() is called twice here.
     */
    public void tagScreen(PKTNamedScreen pktNamedScreen){
        if( pktNamedScreen.screenName() != null ){
            tagScreenName(pktNamedScreen.screenName() + " screen");
        }
    }

    /**
     * Plain events go to primaryAnalytics, unlike logHighFrequencyEvent, which uses the secondary
     * adapter.
     */
    public void logEvent(String eventName) {
        primaryAnalytics.logEvent(eventName);
    }

    public void logEvent(String eventName, Map<String,String> params){
        primaryAnalytics.logEvent(eventName, params);
    }

    /**
     * Renders entries as key="value" joined by ", ", and checks hasNext after each entry so no
     * trailing separator is written. Example: entries a=1 and b=2 give a="1", b="2", in the map's
     * iteration order. An empty map gives an empty string.
     */
    public String toString(Map<String,String> map){
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String,String>> iterator = map.entrySet().iterator();

        while(iterator.hasNext()){
            Map.Entry<String,String> pair = iterator.next();
            builder.append(pair.getKey());
            builder.append('=').append('"');
            builder.append(pair.getValue());
            builder.append('"');
            if(iterator.hasNext()) {
                builder.append(',').append(' ');
            }
        }

        return builder.toString();
    }

    public void setValue(String value, int dimension){
        // Forwards to the primary adapter's custom dimension; the dimension index is normally one
        // of the Dimension constants above.
        primaryAnalytics.setValueForCustomDimension(value,dimension);
    }

    /**
     * Ends, on the secondary adapter, a timed event started by logTimedEvent with the same event
     * name.
     */
    public void endTimeHighFrequencyEvent(String eventName, Map<String,String> params) {
        secondaryAnalytics.endTimeEvent(eventName, params);
    }

    public void logTimedEvent(String eventName, Map<String,String> params){
        // Timed and high-frequency events go only to secondaryAnalytics, never to the primary
        // adapter.
        secondaryAnalytics.logTimedEvent(eventName, params);
    }

    public void logHighFrequencyEvent(String eventName) {
        secondaryAnalytics.logEvent(eventName);
    }

    public void logHighFrequencyEvent(String eventName, Map<String,String> params){
        secondaryAnalytics.logEvent(eventName, params);
    }

    /**
     * Sets the user id to be used to identify crash
     * @param userIndetifier
     */
    public void setUserIdentifier(String userIndetifier) {
        // Both Crashlytics guards must pass; otherwise the value is dropped without error, so this
        // can be called before Fabric is set up.
        if (Fabric.isInitialized() && Crashlytics.getInstance() != null) {
            Crashlytics.getInstance().setUserIdentifier(userIndetifier);
        }
    }

    /**
     * Sets the email for the current user
     * @param userEmail
     */
    public void setUserEmail(String userEmail) {
        if (Fabric.isInitialized() && Crashlytics.getInstance() != null) {
            Crashlytics.getInstance().setUserEmail(userEmail);
        }
    }

    /**
     * Sets the userIdentifier used to chat logs
     * @param userIdentifier
     */
    public void setChatUserIdentifier(String userIdentifier){
        // Stored as the custom Crashlytics key chat_identifier, separate from the identifier set
        // by setUserIdentifier.
        if (Fabric.isInitialized() && Crashlytics.getInstance() != null) {
            Crashlytics.getInstance().setString("chat_identifier",userIdentifier);
        }
    }

    /**
     * Logs current session data
     */
    public void logSession(long time) {

        // Each PKTAppSessionData counter is copied into the map as a decimal string under a fixed
        // display key.
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Message - Sticker",
                String.valueOf(PKTAppSessionData.stickerMessagesSent));
        eventData.put("Message - Photo",
                String.valueOf(PKTAppSessionData.photoMessagesSent));
        eventData.put("Message - Text",
                String.valueOf(PKTAppSessionData.textMessagesSent));
        eventData.put("Message - Audio",
                String.valueOf(PKTAppSessionData.audioMessagesSent));
        // Totals are computed here, not stored; for example 2 sticker, 1 photo, 3 text and 0 audio
        // messages give "6".
        eventData.put("Message - Total",
                String.valueOf(PKTAppSessionData.stickerMessagesSent +
                        PKTAppSessionData.photoMessagesSent +
                        PKTAppSessionData.textMessagesSent +
                        PKTAppSessionData.audioMessagesSent));

        eventData.put("Moments - Photo",String.valueOf(PKTAppSessionData.photoMomentsSent));
        eventData.put("Moments - Audio",String.valueOf(PKTAppSessionData.audioMomentsSent));
        eventData.put("Moments - Total",
                String.valueOf(PKTAppSessionData.photoMomentsSent + PKTAppSessionData.audioMomentsSent));


        eventData.put("Invites - Made",
                String.valueOf(PKTAppSessionData.invitesMade));
        eventData.put("Invites - Accepted",
                String.valueOf(PKTAppSessionData.invitesAccepted));
        eventData.put("Invites - Declined",
                String.valueOf(PKTAppSessionData.invitesDeclined));


        eventData.put("Message - Kid to Parent",
                String.valueOf(PKTAppSessionData.messagesToParent));
        eventData.put("Message - Kid to Sibling",
                String.valueOf(PKTAppSessionData.messagesToSibling));
        eventData.put("Message - Parent to Kid",
                String.valueOf(PKTAppSessionData.messagesToChild));
        eventData.put("Message - Other adult",
                String.valueOf(PKTAppSessionData.messagesToOtherAdult));
        eventData.put("Message - Other kid",
                String.valueOf(PKTAppSessionData.messagesToOtherKid));

        // firstUse is sent as TRUE or FALSE, and time is sent as given by the caller with no unit
        // conversion.
        eventData.put("First use",PKTAppSessionData.firstUse ? "TRUE" : "FALSE");
        eventData.put("Length",String.valueOf(time));


        logEvent("App Session",eventData);

        // Runs only after the event is sent; resetting earlier would report zeros. It also
        // restarts sessionInitialTime for the next session.
        PKTAppSessionData.reset();
    }

    /*
     * ------------- Log Sign Up  --------------------
     */
    public void logEnteredCreateAccount() {
        // clean wrong types for another user
        this.cleanWrongTypes();

        // Every sign-up step event has this shape: event "Sign Up" with the Screen key naming the
        // step, sent to the primary adapter.
        Map<String,String> eventData = new HashMap<>();
        eventData.put(PKTAnalyticsManager.SignUpEventScreenKey,"Create Account");
        logEvent(PKTAnalyticsManager.SignUpEventName,eventData);
    }

    public void logEnteredSetupProfileAsEmpty(boolean empty) {
        Map<String,String> eventData = new HashMap<>();
        eventData.put(PKTAnalyticsManager.SignUpEventScreenKey,"Setup Profile");
        logEvent(PKTAnalyticsManager.SignUpEventName,eventData);
    }

    public void logEnteredUpdateParent() {
        Map<String,String> eventData = new HashMap<>();
        eventData.put(PKTAnalyticsManager.SignUpEventScreenKey,"Update Parent");
        logEvent(PKTAnalyticsManager.SignUpEventName,eventData);
    }

    public void logEnteredUpdateChild() {
        Map<String,String> eventData = new HashMap<>();
        eventData.put(PKTAnalyticsManager.SignUpEventScreenKey,"Update Child");
        logEvent(PKTAnalyticsManager.SignUpEventName,eventData);
    }

    public void logEnteredCreateChild() {
        Map<String,String> eventData = new HashMap<>();
        eventData.put(PKTAnalyticsManager.SignUpEventScreenKey,"Create Child");
        logEvent(PKTAnalyticsManager.SignUpEventName,eventData);
    }

    public void logEnteredHomeFromLastScreen(String lastScreen) {
        // Home events also record the previous screen under Last Screen; a null lastScreen is
        // stored in the HashMap as a null value.
        Map<String,String> eventData = new HashMap<>();
        eventData.put(PKTAnalyticsManager.SignUpEventScreenKey,"Home");
        eventData.put(PKTAnalyticsManager.SignUpEventLastScreenKey,lastScreen);
        logEvent(PKTAnalyticsManager.SignUpEventName,eventData);
    }

    public void logEnteredEmptyHomeFromLastScreen(String lastScreen) {
        Map<String,String> eventData = new HashMap<>();
        eventData.put(PKTAnalyticsManager.SignUpEventScreenKey,"Empty Home");
        eventData.put(PKTAnalyticsManager.SignUpEventLastScreenKey,lastScreen);
        logEvent(PKTAnalyticsManager.SignUpEventName,eventData);
    }

    public void logEnteredAddChildren() {
        Map<String,String> eventData = new HashMap<>();
        eventData.put(PKTAnalyticsManager.SignUpEventScreenKey,"Add Children");
        logEvent(PKTAnalyticsManager.SignUpEventName,eventData);
    }

    public void logEnteredInstructions(){
        Map<String,String> eventData = new HashMap<>();
        eventData.put(PKTAnalyticsManager.SignUpEventScreenKey,"Instructions");
        logEvent(PKTAnalyticsManager.SignUpEventName,eventData);
    }

    public void logFinishedSignUpWithChildProfiles(int numberOfChildProfiles, boolean parentInvitationSent, FlowType flowType) {
        // Country code of the app configuration's locale; any exception while reading it falls
        // back to "unknown".
        String locale = "unknown";
        try {
            locale = PKTApplication.getAppContext().getResources().getConfiguration().locale.getCountry();
        }catch (Exception e) {
            locale = "unknown";
        }

        String flowTypeString = "";
        // A null flowType throws NullPointerException at this switch; each current constant sets a
        // value.
        switch (flowType) {
            case ShortFlowType: flowTypeString = "Short"; break;
            case MediumFlowType: flowTypeString = "Medium"; break;
            case LongFlowType: flowTypeString = "Long"; break;
        }

        Map<String,String> eventData = new HashMap<>();
        // The counters are read here before cleanWrongTypes clears them at the end, so these two
        // steps must stay in this order.
        eventData.put("Wrong Photo", String.valueOf(PKTAnalyticsManager.totalWrongAvatar));
        eventData.put("Wrong Nickname", String.valueOf(PKTAnalyticsManager.totalWrongNickname));
        eventData.put("Wrong Name", String.valueOf(PKTAnalyticsManager.totalWrongName));
        eventData.put("Wrong Email", String.valueOf(PKTAnalyticsManager.totalWrongEmail));
        eventData.put("Wrong Password", String.valueOf(PKTAnalyticsManager.totalWrongPassword));
        eventData.put("Child Profiles", String.valueOf(numberOfChildProfiles));
        // The boolean is sent as "1" or "0".
        eventData.put("Parent Invitation", String.valueOf(parentInvitationSent ? 1 : 0));
        eventData.put("Locale", locale);
        eventData.put("FlowType", flowTypeString);

        logEvent("Finish account creation",eventData);

        // clean wrong types for another user
        this.cleanWrongTypes();
    }

    /*
     * ------------- Send Messages Event Adapters  --------------------
     */

    // Audio events
    public void logAudioMessageSentWithDuration(float recordDuration, int numberOfRecordingAttemps, int numberOfPlaybackButtonPresses, float timeIntComposer, String chosenMouthType) {
        // Message-sent events go through getInstance() to the secondary adapter as high-frequency
        // events, each tagged with the current user type.
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Length", String.valueOf(recordDuration));
        eventData.put("Recording Attemps", String.valueOf(numberOfRecordingAttemps));
        eventData.put("Playback button taps", String.valueOf(numberOfPlaybackButtonPresses));
        eventData.put("Time in composer", String.valueOf(timeIntComposer));
        eventData.put("Chosen Mouth", chosenMouthType);
        eventData.put("User type", PKTUserLoggedHelper.currentActiveUserStringType());
        getInstance().logHighFrequencyEvent("Audio message sent", eventData);
    }

    // Text events
    public void logTextMessageSentWithLength(int length, int NumberOfEmojis, float timeInComposer) {
        // Emoji count is passed in by the caller, for example from countEmojis.
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Length", String.valueOf(length));
        eventData.put("Number of Emoji (Beta)", String.valueOf(NumberOfEmojis));
        eventData.put("Time in composer", String.valueOf(timeInComposer));
        eventData.put("User type", PKTUserLoggedHelper.currentActiveUserStringType());
        getInstance().logHighFrequencyEvent("Text message sent", eventData);
    }

    // Photo events
    public void logPhotoComposerMessageSent(int numberOfUndos, boolean hasDrawing, int numberOfStickers, float timeInComposer) {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Has drawing", hasDrawing ? "YES" : "NO");
        eventData.put("Number of stickers", String.valueOf(numberOfStickers));
        eventData.put("Time in composer", String.valueOf(timeInComposer));
        eventData.put("User type", PKTUserLoggedHelper.currentActiveUserStringType());
        getInstance().logHighFrequencyEvent("Photo message sent", eventData);
    }

    // Sticker events
    public void logStickerMessageSent(String stickerCode, float stickerLocalTime) {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Name", stickerCode);
        eventData.put("User type", PKTUserLoggedHelper.currentActiveUserStringType());
        getInstance().logHighFrequencyEvent("Sticker message sent", eventData);
    }

    /*
     * ------------- Switch Account Event Adapter --------------
     */

    public void logOpenFromHome() {
        // Switch account events differ only in the Action value and all go to the primary adapter.
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Action","open_from_home");
        logEvent("Switch account",eventData);
    }

    public void logOpenFromLogin() {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Action","open_from_login");
        logEvent("Switch account",eventData);
    }

    public void logDidNotSwitch() {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Action","did_not_switch");
        logEvent("Switch account",eventData);
    }

    public void logToParent() {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Action","to_parent");
        logEvent("Switch account",eventData);
    }

    public void logToChild() {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Action","to_child");
        logEvent("Switch account",eventData);
    }

    public void logParentPassword() {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Action","parent_password");
        logEvent("Switch account",eventData);
    }


    /*
     * ------------- Permission Gates  --------------
     */

    public void logMultiplePermissionGate(PKTPermissionGateAllActivity.PKTAuthorizationStatus micStatus, PKTPermissionGateAllActivity.PKTAuthorizationStatus cameraStatus, PKTPermissionGateAllActivity.PKTAuthorizationStatus notificationStatus) {
        // Each status is sent via its toString(); a null status throws NullPointerException before
        // anything is logged.
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Type","Multiple");
        eventData.put("Event","Mutiple OK");
        eventData.put("Multiple Mic",micStatus.toString());
        eventData.put("Multiple Camera",cameraStatus.toString());
        eventData.put("Multiple Notification",notificationStatus.toString());
        logEvent("Permission Gate",eventData);
    }

    /**
     * Multiple-permission events use Type "Multiple"; single-permission events below use the
     * permission type instead.
     */
    public void logMultiplePermissionOpen() {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Type","Multiple");
        eventData.put("Event","Start Open");
        logEvent("Permission Gate",eventData);
    }

    public void logMultiplePermissionBack() {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Type","Multiple");
        eventData.put("Event","Mutiple Back");
        logEvent("Permission Gate",eventData);
    }

    /**
     * Type is the permission type's toString(); the single-permission events differ only in their
     * Event value.
     */
    public void logPermissionOpen(PKTPermissionsGoSettingsActivity.PKTPermissionType pktPermissionType) {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Type",pktPermissionType.toString());
        eventData.put("Event","Start Open");
        logEvent("Permission Gate",eventData);
    }

    public void logPermissionClose(PKTPermissionsGoSettingsActivity.PKTPermissionType pktPermissionType) {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Type",pktPermissionType.toString());
        eventData.put("Event","Start Close");
        logEvent("Permission Gate",eventData);
    }

    /**
     * Also sends how many times the gate has appeared, as a decimal string.
     */
    public void logPermissionRecover(PKTPermissionsGoSettingsActivity.PKTPermissionType pktPermissionType, int numberOfAppearences) {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Type",pktPermissionType.toString());
        eventData.put("Event","Recover Open");
        eventData.put("Number of Appearances",String.valueOf(numberOfAppearences));
        logEvent("Permission Gate",eventData);
    }

    public void logPermissionAllow(PKTPermissionsGoSettingsActivity.PKTPermissionType pktPermissionType) {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Type",pktPermissionType.toString());
        eventData.put("Event","System Allow");
        logEvent("Permission Gate",eventData);
    }

    public void logPermissionNotAllow(PKTPermissionsGoSettingsActivity.PKTPermissionType pktPermissionType) {
        Map<String,String> eventData = new HashMap<>();
        eventData.put("Type",pktPermissionType.toString());
        eventData.put("Event","System NotAllow");
        logEvent("Permission Gate",eventData);
    }
}
