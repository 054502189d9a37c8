/*
 * Static checks that throw the unchecked PlayKidsAccountException with a message telling the host
 * what to fix. The activity checks ask the PackageManager whether the given activity class is
 * declared as a component of the context's package. A missing manifest entry therefore fails with
 * a readable message instead of an activity-not-found error later.
 */
package com.drabeza.playkids.account.business;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.drabeza.playkids.account.exception.PlayKidsAccountException;
import com.drabeza.playkids.account.presentation.activities.AccountFlowActivity;
import com.drabeza.playkids.account.presentation.activities.FacebookLoginActivity;
import com.drabeza.playkids.account.presentation.activities.KiwiSignInActivity;
import com.drabeza.playkids.account.presentation.activities.KiwiSignUpActivity;
import com.drabeza.playkids.account.presentation.activities.ProfilesInfoActivity;

/**
 * Preconditions of the SDK's calls; each one throws PlayKidsAccountException when it fails.
 */
public final class Validate {

    public static void sdkInitialized() {
        if (!PlaykidsAccountSDK.isInitialized()) {
            throw new PlayKidsAccountException("The SDK has not been initialized, call PlaykidsAccountSDK.sdkInitialize() first");
        }
    }

    /**
     * The name only labels the message. Example: notNull(null, "callback") throws "Argument
     * 'callback' cannot be null".
     */
    public static void notNull(Object argument, String name) {
        if (argument == null) {
            throw new PlayKidsAccountException("Argument '" + name + "' cannot be null");
        }
    }

    public static void hasAccountFlowActivity(Context context) {
        hasActivity(context, AccountFlowActivity.class);
    }

    public static void hasProfilesInfoActivity(Context context) {
        hasActivity(context, ProfilesInfoActivity.class);
    }

    public static void hasKiwiSignInActivity(Context context) {
        hasActivity(context, KiwiSignInActivity.class);
    }

    public static void hasKiwiSignUpActivity(Context context) {
        hasActivity(context, KiwiSignUpActivity.class);
    }

    public static void hasFacebookLoginActivity(Context context) {
        hasActivity(context, FacebookLoginActivity.class);
    }

    private static void hasActivity(Context context, Class<? extends Activity> activity) {
        try {
            // Only existence matters: flags 0 and the returned ActivityInfo is discarded.
            // ComponentName pairs the context's package with the class, so the lookup is made in
            // the host app's package.
            context.getPackageManager().getActivityInfo(new ComponentName(context, activity), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The NameNotFoundException is not kept as a cause; only the class name reaches the
            // message.
            throw new PlayKidsAccountException(activity.getName() + " is not declared in the AndroidManifest.xml");
        }
    }
}
