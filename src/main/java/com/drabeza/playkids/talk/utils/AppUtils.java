/*
 * Opens another app by package name, or sends the user to its store listing when it is not
 * installed, and logs a "PK World Usage" analytics event either way. openApp checks installation
 * with isPackageInstalled, then calls openAppInPlayStore or openAppInDevice. It then builds the
 * event parameters from origin, an action and an app label taken from the scheme.
 */
package com.drabeza.playkids.talk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;

import java.util.HashMap;

public class AppUtils {

    public static void openApp(String packageName, String appScheme, String origin, Context context) {
        // The install check chooses both where the user goes and the logged action: "Download" for
        // the store path, "Open" for the device path.
        if (!isPackageInstalled(packageName, context)) {

            openAppInPlayStore(packageName, context);

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("origin", origin);
            parameters.put("action", "Download");

            // Only "playkids" and "playkids-party" map to an app label; any other scheme logs the
            // event without an "app" key. appScheme must not be null, since equals is called on
            // it.
            if (appScheme.equals("playkids")) {
                parameters.put("app",  "Playkids");
            } else if (appScheme.equals("playkids-party")) {
                parameters.put("app", "Playkids Party");
            }

            PKTAnalyticsManager.getInstance().logEvent("PK World Usage", parameters);

        } else {
            openAppInDevice(packageName, appScheme, context);

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("action", "Open");
            parameters.put("origin", origin);

            if (appScheme.equals("playkids")) {
                parameters.put("app", "Playkids");
            } else if (appScheme.equals("playkids-party")) {
                parameters.put("app", "Playkids Party");
            }

            PKTAnalyticsManager.getInstance().logEvent("PK World Usage", parameters);
        }
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // return means the package is installed.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openAppInPlayStore(String appPackageName, Context context) {
        try {
            // The market URI needs a store app to handle it; if none resolves, startActivity
            // throws and the catch opens the web URL. Both URIs carry from=playkids-talk.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName + "&from=playkids-talk"));
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            // No market app available; fall back to the Play Store web page
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName + "&from=playkids-talk"));
            context.startActivity(intent);
        }
    }

    public static void openAppInDevice(String packageName, String appScheme, Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage returns null when the package has no launch activity; then
        // nothing starts, though openApp still logs "Open".
        if (intent == null) {
            return;
        }
        intent.setData(Uri.parse(appScheme + "://?from=playkids-talk"));
        intent.putExtra("url_scheme", appScheme + "://");
        intent.putExtra("from", "playkids-talk");
        context.startActivity(intent);
    }
}
