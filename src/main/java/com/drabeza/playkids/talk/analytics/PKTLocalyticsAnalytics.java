/*
 * Implements the analytics adapter on top of Localytics. The constructor reads the user id from
 * KiwiManager and registers it as the Localytics customer id only when it is non-null. Tags,
 * events and custom dimensions are forwarded, with null name or email replaced by "unknown"; timed
 * events are not supported and are only logged.
 */
package com.drabeza.playkids.talk.analytics;

import android.util.Log;

import com.localytics.android.Localytics;
import com.drabeza.playkids.talk.manager.KiwiManager;

import java.util.Map;

/**
 * Logs events to Localytics.
 */
public class PKTLocalyticsAnalytics implements PKTAnalyticsAdapter {

    /**
     * Static, so each new adapter overwrites it; null when the user id lookup failed.
     */
    public static String kiwiUserId;
    private static final int version = 1;

    public PKTLocalyticsAnalytics(){
        // Any exception from the lookup leaves the id null, and the customer id is then not set.
        try {
             kiwiUserId = KiwiManager.getInstance().getUserId();
        }catch (Exception e) {
            kiwiUserId = null;
        }

        Log.d("Localytics","customerId: "+kiwiUserId);
        if( kiwiUserId != null ){
            Localytics.setCustomerId(kiwiUserId);
        }
    }

    @Override
    public void tagEmail(String email) {
        Localytics.setProfileAttribute("Email",email != null ? email : "unknown");
    }

    @Override
    public void tagName(String name) {
        Localytics.setProfileAttribute("Name",name != null ? name : "unknown");
    }

    @Override
    public void tagScreenName(String screenName) {
        Localytics.tagScreen(screenName);
    }

    @Override
    public void logEvent(String eventName) {
        Localytics.tagEvent(eventName);
    }

    @Override
    public void logEvent(String eventName, Map<String,String> params){
        // params.toString() is called for the debug log, so a null params map throws here before
        // anything is sent.
        Log.d("Localytics","Sending localytics events " + params.toString());
        Localytics.tagEvent(eventName,params);
    }

    @Override
    public void setValueForCustomDimension(String value, int dimension){
        Log.d("Localytics","Sending localytics custom dimension- value:" + value + " dimension: " + dimension);
        // Localytics takes the dimension index first, the reverse of this method's parameter
        // order.
        Localytics.setCustomDimension(dimension,value);
    }

    @Override
    public void logTimedEvent(String eventName, Map<String,String> params) {
        Log.i("Localytics", "Timed event not supported on Localytics");
    }

    @Override
    public void endTimeEvent(String eventName, Map<String,String> params) {
        Log.i("Localytics", "Timed event not supported on Localytics");
    }

    public String version() {
        return Integer.toString(PKTLocalyticsAnalytics.version);
    }
}
