/*
 * Models a chat user keyed by the inherited id, holding display fields, an optional parent link, a
 * connection status and lazily created settings. Family roles come from the parent object: a user
 * without one counts as a parent account, and getParentID, getCryptoKey, isChildOf and isFamily
 * all build on that rule. Supervision is found by matching a user's parentID field against this
 * id, ignoring case. nameForUser picks between the nickname and the settings' user_name depending
 * on who is looking. Equality and hashing use the id ignoring case, and sorting uses the trimmed
 * name ignoring case.
 */
package com.drabeza.playkids.talk.model;

import android.text.TextUtils;

import java.util.Locale;

import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.auth.AuthenticationPreferences;
import com.drabeza.playkids.talk.PKTApplication;

public class PKTUser extends PotsdamUser implements Comparable<PKTUser>  {

    /**
     * Wire strings that setStatus(String) maps onto PKTUserStatus; the deleted status arrives as
     * the string held in StatusDeleted.
     */
    public static final String StatusConnected = "connected";
    public static final String StatusPending = "pending";
    public static final String StatusDeleted = "blocked";

    String nickname;
    String email;
    String remoteAvatarImageURL;
    String localAvatarImageURL;
    String parentID;
    String initials;
    PKTUser parent;
    /**
     * Stays null until one of the setStatus overloads runs.
     */
    PKTUserStatus status;
    /**
     * May be null here; read it through getUserSettings, which creates default settings on first
     * use.
     */
    PKTUserSettings userSettings;

    public enum PKTUserStatus {
        PKTUserStatusConnected,
        PKTUserStatusPending,
        PKTUserStatusDeleted
    }

    public PKTUser(String accountname) {
        this(accountname, null, null, null, null);
    }

    public PKTUser(String accountname, String email, String localAvatarImageURL, String remoteAvatarImageURL, String nickname) {
        super();
        this.setId(accountname);
        this.email = email;
        this.localAvatarImageURL = localAvatarImageURL;
        this.remoteAvatarImageURL = remoteAvatarImageURL;
        this.nickname = nickname;
    }

    /**
     * The parent must be non-null, because its id is copied into parentID at once.
     */
    public PKTUser(String accountname, String email, String localAvatarImageURL, String remoteAvatarImageURL, String nickname, PKTUser parent) {
        super();
        this.setId(accountname);
        this.email = email;
        this.localAvatarImageURL = localAvatarImageURL;
        this.remoteAvatarImageURL = remoteAvatarImageURL;
        this.nickname = nickname;
        this.parent = parent;
        this.parentID = parent.id();
    }

    //Check is it parent
    public boolean isSupervisorOfUser(PKTUser user) {
        // Reads the other user's raw parentID field rather than getParentID, so a null user or an
        // unset parentID gives false, never a match on the user's own id.
        return user != null && user.parentID != null ? user.parentID.equalsIgnoreCase(this.id()) : false;
    }

    //Return the nickname for specific user
    public String nameForUser(PKTUser user) {
        // With nickname "Mom" and user_name "Ana": a child whose parentID is this id sees "Mom",
        // and any other viewer falls through and sees "Ana"; with no user_name, every viewer sees
        // "Mom".
        if (!TextUtils.isEmpty(this.nickname)) {
            if(TextUtils.isEmpty(getUserSettings().getUser_name())) {
                return this.nickname;
            }else {
                if(this.isSupervisorOfUser(user)){
                    return this.nickname;
                }
            }
        }

        String userName = getUserSettings().getUser_name();
        // An empty user_name, or the literal text "null" in any case, falls back to the nickname,
        // which may itself be empty or null.
        if (TextUtils.isEmpty(userName) || userName.compareToIgnoreCase("null") == 0) {
            userName = nickname;
        }

        return userName;
    }

    //Return the name of this user
    public String name() {
        return nickname;
    }

    /** Override equals and hashCode **/
    public boolean equals(Object obj) {
        boolean retVal = false;
        if(obj != null && this.getClass() == obj.getClass()){
            PKTUser newUser = (PKTUser)obj;
            // Two users with null ids are equal; otherwise the ids are compared ignoring case.
            if(id() == null) {
                retVal =  newUser.id() == null;
            }else{
                retVal = id().equalsIgnoreCase(newUser.id());
            }
        }

        return retVal;
    }

    @Override
    public int hashCode() {
        // Folding case with Locale.ROOT gives ids that differ only in case the same hash, matching
        // equals; the id must be non-null here.
        return this.id().toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
    }
    /******end*****/

    //return true if this user is a child account.
    public boolean isChild() {
        // Derived from the parent object alone, so setting only parentID does not make a user a
        // child.
        return this.parent != null ? true : false;
    }

    //return true if this user is a parent account.
    public boolean isParent() {
        return this.parent == null ? true : false;
    }

    //Getter and setter

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRemoteAvatarImageURL() {
        return this.remoteAvatarImageURL;
    }

    public void setRemoteAvatarImageURL(String remoteAvatarImageURL) {
        this.remoteAvatarImageURL = remoteAvatarImageURL;
    }

    public String getLocalAvatarImageURL() {
        return this.localAvatarImageURL;
    }

    public void setLocalAvatarImageURL(String localAvatarImageURL) {
        this.localAvatarImageURL = localAvatarImageURL;
    }

    public String getParentID() {
        // A parent account reports its own id, so children and their parent share one value.
        return isParent() ? this.id() : this.parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public PKTUser getParent() {
        return this.parent;
    }

    public void setParent(PKTUser parent) {
        this.parent = parent;
    }

    public PKTUserStatus getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // An unknown string leaves the status unchanged, and a null string throws, since switch on
        // a String dereferences it.
        switch (status) {
            case StatusConnected:
                this.status = PKTUserStatus.PKTUserStatusConnected;
                break;
            case StatusPending:
                this.status = PKTUserStatus.PKTUserStatusPending;
                break;
            case StatusDeleted:
                this.status = PKTUserStatus.PKTUserStatusDeleted;
                break;
        }
    }
    public void setStatus(PKTUserStatus status) {
        this.status = status;
    }

    /**
     * Creating the settings on first read means nameForUser can call getUser_name without a null
     * check.
     */
    public PKTUserSettings getUserSettings() {

        if(userSettings == null) {
            userSettings = new PKTUserSettings();
        }
        return userSettings;
    }

    public void setUserSettings(PKTUserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public String getCryptoKey() {
        // Both branches give the family's parent id: parent P yields "P", and a child whose
        // parentID is "P" yields "P".
        return  isParent() ? id() : getParentID();
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public String getInstallIdentifier() {
        // Reads the install id from the app's stored authentication data, so every PKTUser
        // instance returns the same value.
        AuthenticationPreferences prefs = new AuthenticationPreferences(PKTApplication.getAppContext());
        return prefs.user().installId();
    }

    public boolean isChildOf(PKTUser user) {
        // Matches when the given user is this user's parent, since getParentID returns a parent's
        // own id, and also when it is a sibling child with the same parentID. The comparison is
        // case-sensitive.
        return (user != null && this.getParent() != null && this.getParent().id().equals(user.getParentID()));
    }

    public boolean isFamily(PKTUser user) {
        return (this.isChildOf(user) || this.isSupervisorOfUser(user));
    }

    @Override
    public int compareTo(PKTUser newUser) {
        // Both names must be non-null; compareToIgnoreCase orders "ana" and " Ana" as equal after
        // trimming.
        return this.name().trim().compareToIgnoreCase(newUser.name().trim());
    }
}
