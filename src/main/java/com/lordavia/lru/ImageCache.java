/*
 * Caches bitmaps by string key in memory and, when enabled, as JPEG files named by the key's hash.
 * CacheParams collects the disk folder, the on/off switch and the memory size before create builds
 * the cache. The memory limit and each entry's size are both counted in KB, so they compare
 * directly. Disk reads and writes do file I/O and are meant for background threads, while memory
 * lookups are cheap.
 */
package com.lordavia.lru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two levels of bitmap cache: a memory LruCache sized as a share of the app's maximum memory, and
 * a folder of JPEG files under the app's cache directory.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    private LruCache<String, Bitmap> memoryCache;
    /**
     * Null when the disk cache is disabled; the disk read then returns null, and addBitmapToCache
     * stores to memory only.
     */
    private File diskCacheDir;

    public static class CacheParams {
        private File diskCacheDir;
        private boolean diskCacheEnabled;
        /**
         * Stays 0 until setMemCacheSizePercent runs. LruCache rejects a maximum size of 0, so that
         * method must be called with a positive share before create.
         */
        private int memCacheSize;

        public CacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        public void setDiskCacheEnabled(boolean diskCacheEnabled) {
            this.diskCacheEnabled = diskCacheEnabled;
        }

        /**
         * Memory cache size as a share of the app's maximum memory, in KB. For example, 0.3 of
         * 256 MB gives about 78643 KB.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private ImageCache(CacheParams params) {
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counting in KB matches memCacheSize: a 512 x 288 ARGB_8888 bitmap is 589824
                // bytes, so it weighs 576.
                return bitmap.getByteCount() / 1024;
            }
        };
        if (params.diskCacheEnabled) {
            diskCacheDir = params.diskCacheDir;
        }
    }

    public static ImageCache create(CacheParams params) {
        return new ImageCache(params);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    /**
     * Reads the disk file for the key. Does file I/O, so not for the main thread.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        if (diskCacheDir == null) {
            return null;
        }
        File file = new File(diskCacheDir, hashKey(key));
        // A missing file gives null, and so does a file that BitmapFactory cannot decode.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Stores the bitmap in memory and on disk as a JPEG. Does file I/O, so not for the main
     * thread.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        addBitmapToMemCache(key, bitmap);
        if (diskCacheDir == null) {
            return;
        }
        // Creates the folder on the first write. If that fails, opening the file throws and the
        // error is only logged.
        diskCacheDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(diskCacheDir, hashKey(key)))) {
            // The memory copy stays even if the disk write fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "addBitmapToCache - " + e);
        }
    }

    /**
     * A file name for the key: the MD5 of the key in hex, or its hash code if MD5 is missing.
     */
    private static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes as two hex digits, so the 16-byte MD5
                // always becomes 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
