/*
 * Keeps the logged-in user in ComplexPreferences under one fixed key and mirrors that user into
 * analytics. saveCurrentUser stores or removes the user, restarts the Localytics session and
 * pushes the user's attributes. getCurrentUser reads the stored user and pushes the same
 * attributes, but only while the static needsToUpdateAnalytics flag is still set. Every update
 * clears that flag, so later reads skip that work.
 */
package com.drabeza.playkids.talk.helper;

import android.util.Log;

import com.localytics.android.Localytics;
import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.utils.ComplexPreferences;

public class PKTUserLoggedHelper {

    final static String PKTUserLoggedHelperStorredUserKey = "PKTUserLoggedHelperStorredUserKey";
    /**
     * Lazily created singleton with no instance state; every field and method of the class is
     * static.
     */
    private static PKTUserLoggedHelper instance = null;
    private static final String TAG = "PKTApplication";
    private static boolean needsToUpdateAnalytics = true;

    private PKTUserLoggedHelper(){
    }

    public static PKTUserLoggedHelper getInstance (){
        if (instance == null) {
            instance = new PKTUserLoggedHelper();
        }

        return instance;
    }

    /**
     * A null user clears the stored entry. The Localytics session cycle and the analytics update
     * run even when preferences are unavailable and nothing was stored.
     */
    public static void saveCurrentUser(PKTUser user){
        ComplexPreferences complexPreferences = PKTApplication.getComplexPreference();
        if (complexPreferences != null){
            if (user != null){
                complexPreferences.putObject(PKTUserLoggedHelperStorredUserKey, user);
            } else {
                complexPreferences.remove(PKTUserLoggedHelperStorredUserKey);
            }
            complexPreferences.commit();
        }

        PKTApplication.getInstance().finalizeAndRestartLocalyticsSession();

        Localytics.closeSession();
        Localytics.upload();
        Localytics.openSession();
        Localytics.upload();

        PKTUserLoggedHelper.updateAnalyticsInfo(user);
    }

    private static void updateAnalyticsInfo(PKTUser user) {
        if (user == null){
            // A null user resets each analytics attribute to null so nothing from a previous user
            // carries over.
            PKTAnalyticsManager.getInstance().setValue(null, 0);
            PKTAnalyticsManager.getInstance().setUserIdentifier(null);
            PKTAnalyticsManager.getInstance().setChatUserIdentifier(null);
            PKTAnalyticsManager.getInstance().setUserEmail(null);
            PKTAnalyticsManager.getInstance().tagProfileEmail(null);
            PKTAnalyticsManager.getInstance().tagProfileName(null);
        } else {
            String userProfile = user.isParent() ? "Parent" : "Child";
            PKTAnalyticsManager.getInstance().setValue(userProfile, 0);
            PKTAnalyticsManager.getInstance().setUserIdentifier(user.id());
            PKTAnalyticsManager.getInstance().setChatUserIdentifier(user.id());

            // Email identity is set only for parents, while the profile email tag receives the
            // email for any user, possibly null.
            if (user.isParent() && user.getEmail() != null){
                PKTAnalyticsManager.getInstance().setUserEmail(user.getEmail());
            }

            PKTAnalyticsManager.getInstance().tagProfileEmail(user.getEmail());

            // Any exception while reading the name, such as missing settings, is swallowed and
            // leaves the name tag unset.
            try {
                PKTAnalyticsManager.getInstance().tagProfileName(user.getUserSettings().getUser_name());
            } catch (Exception ex){}
        }

        needsToUpdateAnalytics = false;
    }

    public static PKTUser getCurrentUser(){
        PKTUser user = null;

        ComplexPreferences complexPreferences = PKTApplication.getComplexPreference();

        if (complexPreferences != null) {
            user = complexPreferences.getObject(PKTUserLoggedHelperStorredUserKey, PKTUser.class);

            if (PKTUserLoggedHelper.needsToUpdateAnalytics) {
                PKTUserLoggedHelper.updateAnalyticsInfo(user);
            }
        } else {
            Log.e(TAG, "Error accessing complex preference.");
        }

        return user;
    }

    /**
     * Expects a stored user, since the result of getCurrentUser is dereferenced directly.
     */
    public static String currentActiveUserStringType() {
        return PKTUserLoggedHelper.getCurrentUser().isParent() ? "Parent" : "Child";
    }
}
