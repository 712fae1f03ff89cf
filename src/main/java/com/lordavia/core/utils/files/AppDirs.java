package com.lordavia.core.utils.files;

import android.content.Context;

import java.io.File;

/**
 * Named working folders of the app, kept in the app's external files folder (internal files
 * folder when no external storage is mounted).
 */
public class AppDirs {

    /**
     * Returns the folder with the given name, creating it (and its parents) when missing.
     */
    public static File getAppDir(Context context, String name) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, name);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
