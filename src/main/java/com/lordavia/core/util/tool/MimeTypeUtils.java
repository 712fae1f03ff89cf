/*
 * Looks up a MIME type through Android's MimeTypeMap from the lowercased text after a path's last
 * dot.
 */
package com.lordavia.core.util.tool;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME type of a file, from its extension.
 */
public class MimeTypeUtils {

    /**
     * Returns e.g. "audio/mpeg" for "/x/song.mp3", or null when the name has no known extension.
     */
    public static String getMimeType(String path) {
        // With no dot, lastIndexOf gives -1, so the whole lowercased path is used as the
        // extension.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
