/*
 * Makes list icons for video files by grabbing one frame and shrinking large frames, then leaves
 * the caching to BaseImageLoader.
 */
package com.lordavia.lru;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Makes the icon of a video file: a frame from MediaMetadataRetriever, scaled down so its longer
 * side is at most 512 pixels (the size of a MINI_KIND thumbnail).
 */
public class ImageLoader extends BaseImageLoader {
    private static final int MAX_SIDE = 512;

    public ImageLoader(Context context) {
    }

    @Override
    protected Bitmap processBitmap(String path) {
        Bitmap frame;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            // A missing or unreadable file.
            return null;
        } finally {
            try {
                // Release runs on every path, and any exception it throws is swallowed so it
                // cannot replace the result.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (frame == null) {
            return null;
        }
        int longer = Math.max(frame.getWidth(), frame.getHeight());
        if (longer <= MAX_SIDE) {
            return frame;
        }
        // A 1920 x 1080 frame gives a scale of 512/1920 = 0.2667, so it becomes 512 x 288.
        float scale = (float) MAX_SIDE / longer;
        // Filtering is turned on to smooth the downscaled image.
        return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                Math.round(frame.getHeight() * scale), true);
    }
}
