/*
 * Builds a view intent for a YouTube video id and starts it, preferring the YouTube app.
 */
package com.lordavia.core.base.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a help video: in the YouTube app when it is installed, otherwise its web page.
 */
public class HelpLauncher {
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    public static void open(Context context, String videoId) {
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        // Pinning the package means resolveActivity succeeds only if the YouTube app can handle
        // vnd.youtube links.
        appIntent.setPackage(YOUTUBE_PACKAGE);
        if (appIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(appIntent);
            return;
        }
        // Otherwise the watch page URL is opened by whatever app handles web links.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
    }
}
