/*
 * Builds absolute directory paths under the external storage root for the app folder, photos,
 * voice clips and plugins, each ending with a separator so file names can be appended directly.
 */
package com.cydero.seeklove2;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

    public static String appFolder = "xunai";
    public static String photosFolder = "photos";
    /**
     * Computed once when the class initializes, so assigning appFolder or photosFolder later does
     * not change this path or photosDir.
     */
    public static final String appRootDir = Environment
            .getExternalStorageDirectory()
            + File.separator
            + appFolder + File.separator;
    public static final String photosDir = appRootDir + photosFolder + File.separator;

    /**
     * Uses a literal folder name rather than appFolder, so voiceDir and pluginDir do not follow
     * changes to that field.
     */
    public static final String xunaiDir = Environment.getExternalStorageDirectory() + "/xunai/";
    public static final String voiceDir = xunaiDir + "voice/";

    public static final String pluginDir = xunaiDir + "plugin/";

}
