package com.drabeza.playkids.account.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.data.model.Avatar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that have some util functions
 *
 */
public class AppUtil {
    /**
     * Method thar validates email field and check if it is valid on format
     *
     * @param email String containing the email to be validated
     * @return true if email are on right format and false if it is invalid
     */
    public static boolean isEmailFieldValid(String email) {
        Pattern emailPattern = Pattern.compile(".+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2}[A-Za-z]*", Pattern.CASE_INSENSITIVE);

        Matcher matcher = emailPattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Method thar transform a small date in a medium date format
     *
     * @param smallDate String containing the date to be transform
     * @return String containing formatted date on format "MMM dd, yyyy"
     */
    public static String transformSmallDateToMedium(String smallDate) {
        Date mediumDate = null;
        String formattedDate = null;
        // Expects "dd-MM-yyyy" input. "05-03-2010" becomes "Mar 05, 2010". Returns null when
        // parsing fails.
        if ((mediumDate = getDateByString(smallDate)) != null) {
            formattedDate = new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(mediumDate);
        }
        return formattedDate;
    }

    /**
     * Method thar transform a medium date in a small date format
     *
     * @param mediumDate String containing the date to be transform
     * @return String containing formatted date on format "dd-MM-yyyy"
     */
    public static String transformMediumDateToSmall(String mediumDate) {
        // Locale.US keeps English month abbreviations on both sides, whatever the device locale
        // is. "Mar 05, 2010" becomes "05-03-2010". Returns null when parsing fails and only logs
        // the error.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        Date parsedDate;
        String formattedDate = null;

        try {
            parsedDate = sdf.parse(mediumDate);
            formattedDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(parsedDate);
        } catch (ParseException e) {
            String errMsg = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "No error message";
            Log.e(AppUtil.class.getSimpleName(), errMsg);
        }

        return formattedDate;
    }

    /**
     * Method that parses a medium date string into a Date
     *
     * @param mediumDate String containing the date on format "MMM dd, yyyy"
     * @return the parsed date, or null if the string could not be parsed
     */
    public static Date getLongDateByString(String mediumDate) {
        // Same "MMM dd, yyyy" pattern as transformMediumDateToSmall, so the output of
        // transformSmallDateToMedium parses back here.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        Date parsedDate = null;

        try {
            parsedDate = sdf.parse(mediumDate);
        } catch (ParseException e) {
            String errMsg = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "No error message";
            Log.e(AppUtil.class.getSimpleName(), errMsg);
        }

        return parsedDate;
    }

    /**
     * Method that calculate a value representing the number of complete years between two dates,
     * relative to a start date given on method signature
     *
     * @param strDateFrom String containing the date that should be used as reference on calculation
     * @return int containing the complete years relative to the date on play
     */
    public static int getRelativeYears(String strDateFrom) {
        // Stays 0 when the date cannot be parsed, so a bad string reads the same as an age under
        // one year.
        int age = 0;

        Date dateFrom = getDateByString(strDateFrom);

        if (dateFrom != null) {
            long timeInMillis = System.currentTimeMillis();
            // Counted against the current device clock in the default time zone.
            int numberOfYears = getDiffYears(dateFrom.getTime(), timeInMillis);
            age = numberOfYears;
        }

        return age;

    }

    /**
     * Support function that realize the date time calculation
     *
     * @param first long containing a value representing the date on play
     * @param last  long containing a value representing the date that will be used as referencing
     * @return a value containing the compete years between two dates
     */
    private static int getDiffYears(long first, long last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        // Takes the raw year difference, then drops one if the month and day of the first date
        // have not yet come round in the last year. From 15-06-2010 to 10-03-2020 this gives 10 -
        // 1 = 9. A first date later than the last gives a negative result. Someone born on 29 Feb
        // turns a year older on 1 Mar in non-leap years.
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    /**
     * Return a calendar instance relative to the send millis
     *
     * @param timeInMillis long value containing the date on millis
     * @return calendar corresponding to the date given
     */
    private static Calendar getCalendar(long timeInMillis) {
        // The locale affects only calendar rules such as the first day of the week; both calendars
        // use the default time zone, so the two dates are compared alike.
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }

    /**
     * Parses a date string into a java.util.Date
     *
     * @param strBirthday String containing the birthday date on format dd-MM-yyyy
     * @return the parsed date, or null if the string could not be parsed
     */
    private static Date getDateByString(String strBirthday) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        Date parsedDate = null;

        try {
            parsedDate = sdf.parse(strBirthday);

        } catch (ParseException e) {
            String errMsg = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "No error message";
            Log.e(AppUtil.class.getSimpleName(), errMsg);
        }

        return parsedDate;
    }

    /**
     * Support function that return a resource id relative  to a avatar name
     *
     * @param avatarName String containing the avatar name to be parsed on id
     * @param context    Context of the Application.
     * @return integer representing the avatar id, -1 if id is invalid
     */
    public static int getAvatarResourceId(String avatarName, Context context) {
        // getIdentifier returns 0 for a name with no drawable, so -1 comes back only for a null or
        // empty name.
        int avatarResourceId = -1;
        if (!TextUtils.isEmpty(avatarName)) {
            String packageName = context.getPackageName();
            avatarResourceId = context.getResources().getIdentifier(avatarName, "drawable", packageName);
        }
        return avatarResourceId;
    }

    /**
     * Support function that return a background color relative  to a avatar name
     *
     * @param avatarName String containing the avatar name to be looked up
     * @return integer representing the avatar background color, -1 if no avatar has that name
     */
    public static int getAvatarBackGround(String avatarName) {
        // A null or unknown name matches nothing and returns -1.
        int avatarBackground = -1;
        List<Avatar> avatarList = getAvatarList();
        for (int i = 0; i < avatarList.size(); i++) {
            Avatar avatar = avatarList.get(i);
            if (avatar.getName().equals(avatarName)) {
                avatarBackground = avatar.getBackgroundColor();
                break;
            }
        }
        return avatarBackground;
    }

    /**
     * Method that returns a mapped avatar list
     *
     * @return a mapped list with the avatar name and avatar background
     */
    public static List<Avatar> getAvatarList() {
        // The list is rebuilt on every call. Names skip "avatar12", so there are 15 entries and a
        // name cannot be derived from a list index.
        List<Avatar> avatarList = new ArrayList<>(16);
        avatarList.add(new Avatar("avatar01", "#40DCFF"));
        avatarList.add(new Avatar("avatar02", "#8547EF"));
        avatarList.add(new Avatar("avatar03", "#FF93D1"));
        avatarList.add(new Avatar("avatar04", "#FF629C"));
        avatarList.add(new Avatar("avatar05", "#BEFF7C"));
        avatarList.add(new Avatar("avatar06", "#5A1EE2"));
        avatarList.add(new Avatar("avatar07", "#B60F0F"));
        avatarList.add(new Avatar("avatar08", "#00FF6E"));
        avatarList.add(new Avatar("avatar09", "#FFE500"));
        avatarList.add(new Avatar("avatar10", "#001EFF"));
        avatarList.add(new Avatar("avatar11", "#5B008C"));
        avatarList.add(new Avatar("avatar13", "#593A85"));
        avatarList.add(new Avatar("avatar14", "#FF8800"));
        avatarList.add(new Avatar("avatar15", "#AAEC66"));
        avatarList.add(new Avatar("avatar16", "#FFF000"));
        return avatarList;
    }


    /**
     * Method that read a metadata that store a boolean value containing the status with the
     * immersive mode
     *
     * @param context Context to access the application metadata
     * @return true if immersive mode is enable
     */
    public static boolean isImmersiveModeEnabled(Context context) {
        boolean immersiveModeEnabled = false;
        try {
            ApplicationInfo appInfo = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data; the resulting
            // NullPointerException is caught below and the result stays false.
            immersiveModeEnabled = appInfo.metaData.getBoolean("com.drabeza.playkids.account.immersiveMode", false);

        } catch (PackageManager.NameNotFoundException e) {
            String err = e.getMessage();
            Log.e(AppUtil.class.getSimpleName(), "Failed to load meta-data, NameNotFound: " + err);
        } catch (NullPointerException e) {
            String err = e.getMessage();
            Log.e(AppUtil.class.getSimpleName(), "Failed to load meta-data, NullPointer: " + err);
        }
        return immersiveModeEnabled;
    }

    /**
     * Method that transforms a JSONObject on a Map<String, String> instance
     *
     * @param jo JSONObject to be transformed
     * @return HashMap of <String, String> relative  to the JSONObject
     * @throws JSONException
     */
    public static Map<String, String> toMap(JSONObject jo) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns non-string values into their text form, and a missing key cannot
            // occur because keys come from the object itself. Key order is not kept in the
            // HashMap.
            String value = jo.getString(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Method that reads the default json template from the raw resources (res/raw/default_template)
     *
     * @param context Application Context
     * @return a String with the file content
     */
    public static String readDefaultThemeFromRawFile(Context context){
        // Reads the whole resource as UTF-8 in 1024-char chunks. After an IOException, whatever
        // was read so far is returned, possibly an empty string.
        InputStream inputStream =context.getResources().openRawResource(R.raw.default_template);   // to read any res/raw file, we have to use the Context Object and its Resources
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];

        try {
            Reader reader = new BufferedReader(
                new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return writer.toString();
    }

    /**
     *
     * This method reads a custom json template from the raw resources of another package
     *
     * @param externalFileName name of the file . ( Must be stored on res/raw from external project )
     * @param customPackageName Package name from external project
     * @param context Application Context
     * @return a String with the file content
     */
    public static String readJsonFromExternalRawFile(String externalFileName,String customPackageName, Context context){
        // An unknown name gives id 0, and openRawResource then throws Resources.NotFoundException,
        // which is not caught here.
        int resourceId= context.getResources().getIdentifier(externalFileName, "raw", customPackageName);
        InputStream inputStream =context.getResources().openRawResource(resourceId);   // to read any res/raw file, we have to use the Context Object and its Resources
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];

        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return writer.toString();
    }

    /**
     * Method that retrieves the network country code, falling back to the country of the
     * device Locale
     *
     * @param context Context
     * @return a String with the country code of the device
     */
    public static String getDeviceCountry(Context context) {
        String country = "";
        TelephonyManager teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The network ISO code is lowercase and is empty when no mobile network is registered. The
        // locale fallback is uppercase, so callers must compare without regard to case.
        country = teleManager.getNetworkCountryIso();

        if (TextUtils.isEmpty(country)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }

        return country;
    }

    /**
     * Method that verifies if the faceBook feature is available based on the given country code
     *
     * @param country a string result from method getDeviceCountry
     * @return true if facebook is available
     */
    public static boolean isFacebookAvailable(String country) {
        // An empty country counts as available. Otherwise it returns false for "us", "cn" and "tw"
        // in any letter case, and true for everything else.
        if (TextUtils.isEmpty(country)) {
            return true;
        } else {
            if (Locale.US.getCountry().toLowerCase().equals(country.toLowerCase()) ||
                    Locale.CHINA.getCountry().toLowerCase().equals(country.toLowerCase()) ||
                    Locale.CHINESE.getCountry().toLowerCase().equals(country.toLowerCase()) ||
                    Locale.TRADITIONAL_CHINESE.getCountry().toLowerCase().equals(country.toLowerCase()) ||
                    Locale.SIMPLIFIED_CHINESE.getCountry().toLowerCase().equals(country.toLowerCase())) {

                return false;
            }
        }
        return true;
    }

    /**
     * Method that checks a stored flag telling whether the app has run before, and sets it on the
     * first run
     *
     * @param context Context used to access the shared preferences
     * @return true if is the first run
     */
    public static boolean isFirstRun(Context context) {
        boolean firstRun;
        SharedPreferences prefs = context.getSharedPreferences("FIRST_RUN_PREFERENCE", Context.MODE_PRIVATE);
        // A missing key reads as true, meaning the app has not run yet. The first call returns
        // true and stores false, so every later call returns false, even within the same run.
        // Callers must keep the first result.
        boolean hasRun = prefs.getBoolean("FIRST_RUN", true);
        if (hasRun) {
            firstRun = true;
            SharedPreferences.Editor Ed = prefs.edit();
            Ed.putBoolean("FIRST_RUN", false);
            // apply() updates the in-memory preferences at once, so a second call sees false even
            // before the disk write ends.
            Ed.apply();
        } else {
            firstRun = false;
        }
        return firstRun;
    }

}
