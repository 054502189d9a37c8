package com.drabeza.playkids.talk.utils;

import com.drabeza.playkids.talk.PKTApplication;

import java.io.File;
import java.util.UUID;

/**
 * New file names: the prefix, a random part and the extension, in the folder each method names.
 * The files are not created; each call gives a new name.
 */
public class PKTFileUtils {

    /**
     * In the app's cache folder, for files that only live until they are sent or read.
     */
    public static File tempFileWithPrefix(String prefix, String extension) throws Exception {
        return new File(PKTApplication.getAppContext().getCacheDir(), fileName(prefix, extension));
    }

    public static File mediaFileWithPrefix(String prefix, String extension) throws Exception {
        return PKTUrlUtils.mediaDirectoryForFile(fileName(prefix, extension));
    }

    public static File mediaFileWithPrefixExternal(String prefix, String extension) throws Exception {
        return PKTUrlUtils.mediaExternalDirectoryForFile(fileName(prefix, extension));
    }

    public static File mediaTempFileWithPrefix(String prefix, String extension) throws Exception {
        return PKTUrlUtils.mediaTempDirectoryForFile(fileName(prefix, extension));
    }

    private static String fileName(String prefix, String extension) {
        return prefix + UUID.randomUUID().toString().replace("-", "") + extension;
    }
}
