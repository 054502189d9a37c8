/*
 * Holds a parent account (email, birth year, user name), its child profiles and its subscriptions,
 * and converts it to and from a two-level string map keyed first by section and then by entry. The
 * constructor reads the "playkids.account" section, whose "parent" JSON lists profile IDs; each
 * profile's own JSON sits in the same section under that ID. Favorites for each profile come from
 * a second section, keyed by the SDK's preference application ID when one is set. parseToMap
 * rebuilds the same layout. isSubscribed reads only the subscription set, which the map never
 * fills.
 */
package com.drabeza.playkids.account.data.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.drabeza.kiwi.sdk.api.model.Subscription;
import com.drabeza.kiwi.sdk.api.model.SubscriptionStatus;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.business.bo.AuthenticationBO;
import com.drabeza.playkids.account.business.bo.AuthenticationBOImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount implements Serializable {

    private List<Profile> profileList;
    /**
     * The map constructor never fills this set; only setSubscriptions replaces it, and
     * isSubscribed scans it.
     */
    private Set<Subscription> subscriptionSet;
    private String email;
    private String birthYear;
    private String userName;


    /**
     * Starts with empty collections, so the loops in isSubscribed, parseToJson and parseToMap work
     * on a fresh account.
     */
    public UserAccount() {
        profileList = new ArrayList<Profile>();
        subscriptionSet = new HashSet<Subscription>();
    }

    /**
     * A null map, or one without a "parent" entry, leaves an account with empty lists and null
     * email and birth year.
     */
    public UserAccount(final Map<String, Map<String, String>> applicationMap) throws JSONException {
        this.profileList = new ArrayList<Profile>();
        this.subscriptionSet = new HashSet<Subscription>();
        if (applicationMap != null) {
            final Map<String, String> playkidsMap = applicationMap.get("playkids.account");
            final Map<String, String> preferenceMap;
            // The preference section is looked up only when the SDK reports an application ID;
            // without one, profiles get no favorites.
            if (PlaykidsAccountSDK.getPreferenceApplicationID() != null) {
                preferenceMap = applicationMap.get(PlaykidsAccountSDK.getPreferenceApplicationID().getValue());
            } else {
                preferenceMap = null;
            }
            if (playkidsMap != null) {
                final String parentJsonString = playkidsMap.get("parent");
                if (parentJsonString != null) {
                    final JSONObject parent = new JSONObject(parentJsonString);
                    // optString gives "" for a missing key, so a parent JSON without these keys
                    // yields empty strings rather than null.
                    this.email = parent.optString("email");
                    this.birthYear = parent.optString("birthYear");
                    final JSONArray profileIdList = parent.optJSONArray("profiles");
                    final int profileCount = profileIdList.length();
                    for (int count = 0; count < profileCount; count++) {
                        final String profileId = profileIdList.optString(count);
                        // Profiles are added in the order their IDs appear in the parent's array,
                        // e.g. ["a1","b2"] reads playkidsMap.get("a1") and then "b2".
                        final String profileJson = playkidsMap.get(profileId);
                        final Profile profile = new Profile(profileJson);
                        if (preferenceMap != null) {
                            final String preference = preferenceMap.get(profileId);
                            // An empty or missing preference string leaves the profile without
                            // favorites. Otherwise each "favorites" element becomes a Preference
                            // through toString, in order, e.g. {"favorites":[12,"x"]} adds "12"
                            // and "x".
                            if (!TextUtils.isEmpty(preference)) {
                                final JSONArray preferenceArray = new JSONObject(preference).optJSONArray("favorites");
                                final int preferenceCount = preferenceArray.length();
                                for (int preferenceLoop = 0; preferenceLoop < preferenceCount; preferenceLoop++) {
                                    final String currentPreferenceId = preferenceArray.get(preferenceLoop).toString();
                                    profile.getPreferenceList().add(new Preference(currentPreferenceId));
                                }
                            }
                        }
                        profileList.add(profile);
                    }
                }
            }
        }
    }

    public LocalInformation getLocalInformation(final Context context) {
        LocalInformation localInformation;
        // A new AuthenticationBOImpl is built on each call. A JSONException is logged, with a
        // fallback text when it has no message, and null is returned, so callers must handle null.
        AuthenticationBO authenticationBO = new AuthenticationBOImpl();
        try {
            localInformation = authenticationBO.getLocalUserInformation(context);
        } catch (final JSONException jsonException) {
            final String errorMsg = !TextUtils.isEmpty(jsonException.getMessage()) ? jsonException.getMessage() : "No error message";
            Log.e(UserAccount.class.getSimpleName(), errorMsg);
            localInformation = null;
        }
        return localInformation;
    }

    /**
     * True only when some subscription is ACTIVE and its expiresAt is later than the current time
     * in milliseconds; expiresAt 1000 with a current time of 2000 counts as expired. An empty set
     * gives false.
     */
    public boolean isSubscribed() {
        boolean isSubscribed = false;
        for (final Subscription subscription : subscriptionSet) {
            if (SubscriptionStatus.ACTIVE.equals(subscription.getSubscriptionStatus())) {
                if (subscription.getExpiresAt() > System.currentTimeMillis()) {
                    isSubscribed = true;
                    break;
                }
            }
        }
        return isSubscribed;
    }

    public Set<Subscription> getSubscriptions() {
        return subscriptionSet;
    }

    /**
     * Keeps the caller's set itself, so later changes to that set show up in isSubscribed.
     */
    public void setSubscriptions(final Set<Subscription> subscription) {
        this.subscriptionSet = subscription;
    }

    public String getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(final String birthYear) {
        this.birthYear = birthYear;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public List<Profile> getProfileList() {
        return profileList;
    }

    public void setProfileList(final List<Profile> profileList) {
        this.profileList = profileList;
    }

    public JSONObject parseToJson() throws JSONException {
        final JSONObject finalJson = new JSONObject();
        final JSONArray jsonArray = new JSONArray();
        // A null or empty email or birth year is written as "", so both keys are always present.
        // Profiles appear here only by UUID; their full JSON goes into parseToMap.
        finalJson.put("email", TextUtils.isEmpty(this.email) ? "" : email);
        finalJson.put("birthYear", TextUtils.isEmpty(this.birthYear) ? "" : birthYear);
        for (final Profile profile : profileList) {
            jsonArray.put(profile.getUUID());
        }
        finalJson.put("profiles", jsonArray);
        return finalJson;
    }

    public Map<String, Map<String, String>> parseToMap() throws JSONException {
        // LinkedHashMap keeps "parent" first, followed by profiles in list order.
        final Map<String, Map<String, String>> applicationMap = new LinkedHashMap<String, Map<String, String>>();
        final Map<String, String> playkidsMap = new LinkedHashMap<String, String>();
        playkidsMap.put("parent", this.parseToJson().toString());
        for (final Profile profile : profileList) {
            playkidsMap.put(profile.getUUID(), profile.parseToJson().toString());
        }
        applicationMap.put("playkids.account", playkidsMap);
        // As in the constructor, the preference section exists only when an application ID is set,
        // with one entry per profile UUID.
        if (PlaykidsAccountSDK.getPreferenceApplicationID() != null) {
            final Map<String, String> preferenceMap = new LinkedHashMap<String, String>();
            for (final Profile profile : profileList) {
                preferenceMap.put(profile.getUUID(), profile.getPreferenceIdListAsString());
            }
            applicationMap.put(PlaykidsAccountSDK.getPreferenceApplicationID().getValue(), preferenceMap);
        }
        return applicationMap;
    }

    /**
     * The user name is neither read from nor written to the map; only this pair of accessors
     * carries it.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }
}
