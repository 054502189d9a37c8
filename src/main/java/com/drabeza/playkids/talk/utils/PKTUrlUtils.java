/*
 * Builds File locations for media under the app's internal files directory, a temp subfolder of
 * it, or the external files directory. The internal root is cached in a static field, set either
 * by an explicit initializePath call or lazily from the application context on first use. Each
 * File-returning method creates its folder if needed, then returns a File for the given name.
 */
package com.drabeza.playkids.talk.utils;

import android.content.Context;

import com.drabeza.playkids.talk.PKTApplication;

import java.io.File;

public class PKTUrlUtils {

    public static String filesRootPath = null;
    public static String mediaFolder = "/Media/";

    public static void initializePath(Context context) {

        filesRootPath = context.getFilesDir().getAbsolutePath();
    }

    public static String getMediaDirectory() {

        if (filesRootPath == null) {
            initializePath(PKTApplication.getAppContext());
        }

        // mediaFolder has a slash at both ends, so the result is the root path plus "/Media/" with
        // a trailing separator, ready to take a file name.
        String directoryPath = filesRootPath + mediaFolder;

        return directoryPath;
    }

    public static File mediaDirectoryForFile(String fileName) throws Exception {
        if (filesRootPath == null) {
            initializePath(PKTApplication.getAppContext());
        }

        File dir = new File(filesRootPath + mediaFolder);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        return file;
    }

    public static File mediaTempDirectoryForFile(String fileName) throws Exception {
        if (filesRootPath == null) {
            initializePath(PKTApplication.getAppContext());
        }

        File dir = new File(filesRootPath + mediaFolder + "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        return file;
    }

    public static File mediaExternalDirectoryForFile(String fileName) throws Exception {

        File dir = new File(PKTApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath() + mediaFolder);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        return file;
    }
}
