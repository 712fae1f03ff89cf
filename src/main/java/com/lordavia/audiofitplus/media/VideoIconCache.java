/*
 * Provides one lazily created, process-wide ImageLoader whose ImageCache uses the "VideoIconDir"
 * directory, has disk caching enabled and sets its memory cache percentage to 0.3.
 */
package com.lordavia.audiofitplus.media;

import com.lordavia.common.MyApp;
import com.lordavia.lru.BaseImageLoader;
import com.lordavia.lru.ImageCache;
import com.lordavia.lru.ImageLoader;

public class VideoIconCache {
    private ImageLoader cache;

    private VideoIconCache() {
        ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(MyApp.getAppContext(),"VideoIconDir");
        cacheParams.setDiskCacheEnabled(true);
        cacheParams.setMemCacheSizePercent(0.3f);
        cache = new ImageLoader(MyApp.getAppContext());
        cache.setImageCache(ImageCache.create(cacheParams));
    }

    private static VideoIconCache instance;

    /**
     * Synchronized, so threads racing on the first call still create only one instance.
     */
    public static synchronized VideoIconCache getInstance() {
        if (instance == null)
            instance = new VideoIconCache();
        return instance;
    }

    public BaseImageLoader getCache(){
        return cache;
    }
}
