/*
 * Compresses a bitmap to a JPEG file at quality 90 and reports success as a boolean.
 */
package com.lordavia.core.util.tools;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bitmaps to files.
 */
public class BitmapSaver {
    private static final int JPEG_QUALITY = 90;

    /**
     * Writes the bitmap as a JPEG at path, replacing any file there. Returns false when it could
     * not be written.
     */
    public static boolean save(Bitmap bitmap, String path) {
        // try-with-resources closes the stream even when compress fails. A missing folder surfaces
        // as FileNotFoundException, which is an IOException, so it also returns false.
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
