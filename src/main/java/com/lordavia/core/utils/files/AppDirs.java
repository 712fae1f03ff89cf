/*
 * Returns a named subfolder of the app-specific external files folder, creating it first if
 * needed.
 */
package com.lordavia.core.utils.files;

import android.content.Context;

import java.io.File;

/**
 * Named working folders of the app, kept in the app's external files folder.
 */
public class AppDirs {

    /**
     * Returns the folder with the given name, creating it (and its parents) when missing.
     */
    public static File getAppDir(Context context, String name) {
        File dir = new File(context.getExternalFilesDir(null), name);
        // The result is ignored because mkdirs also returns false when the folder already exists.
        dir.mkdirs();
        return dir;
    }
}
