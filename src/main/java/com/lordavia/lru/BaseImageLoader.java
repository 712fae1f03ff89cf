/*
 * Shows a cached or newly made icon in an ImageView. A memory hit is set on the calling thread. A
 * miss goes to LruAsyncTask's shared pool, which tries the disk cache and then the subclass's
 * processBitmap.
 */
package com.lordavia.lru;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Loads icons into ImageViews: from the memory cache at once, otherwise from the disk cache or
 * made by processBitmap on a background thread and stored in both. The view's tag holds the path
 * it should show, so a recycled view never gets an icon loaded for an earlier path.
 */
public abstract class BaseImageLoader {
    /**
     * Must be set before loadIcon, which uses it without a null check.
     */
    private ImageCache imageCache;

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    /**
     * Makes the icon for the path. Runs on a background thread; returns null when it can't.
     */
    protected abstract Bitmap processBitmap(String path);

    public void loadIcon(final String path, final ImageView imageView) {
        // Tagging first lets the background result check later whether this view still wants the
        // same path.
        imageView.setTag(path);
        Bitmap bitmap = imageCache.getBitmapFromMemCache(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Clears the icon a recycled view still shows for its earlier path.
        imageView.setImageDrawable(null);
        new LruAsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = imageCache.getBitmapFromDiskCache(path);
                if (bitmap != null) {
                    // A disk hit is copied into memory only, since its file already exists.
                    imageCache.addBitmapToMemCache(path, bitmap);
                    return bitmap;
                }
                bitmap = processBitmap(path);
                if (bitmap != null) {
                    // A new icon goes into both caches. A null result is not cached, so the next
                    // request tries again.
                    imageCache.addBitmapToCache(path, bitmap);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // If the view was bound to another path in the meantime, its tag differs and this
                // result is dropped.
                if (bitmap != null && path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(LruAsyncTask.BACKGROUND_EXECUTOR, path);
    }
}
