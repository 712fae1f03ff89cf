/*
 * Routes native ad view requests to the Facebook or the Default native source held by
 * AdServiceFactory, after checking the stored ad-removal preferences. The static AdKinds fields
 * are shared placements that AdServiceFactory.initAds assigns and callers such as ExitDialog pass
 * in.
 */
package com.lordavia.common.adcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.lordavia.common.MyApp;
import com.lordavia.common.adservice.AdServiceFactory;
import com.lordavia.core.ads.AdEvents;
import com.lordavia.core.ads.AdServiceRegistry;
import com.lordavia.core.ads.model.AdKinds;

public class NativeAdProvider implements AdEvents {

    public static AdKinds splashAd; // 启动界面
    public static AdKinds smallListAd; // 滚动界面
    public static AdKinds bigListAd; // 滚动界面,包括大图片
    public static AdKinds luckyAd; // 广告轮盘界面
    public static AdKinds secondarySmallAd;
    public static AdKinds listAd;
    public static AdKinds loadingAd; // 加载界面

    private static NativeAdProvider instance;
    private AdEvents defaultAdSource;
    private AdEvents facebookAdSource;

    private NativeAdProvider() {
        // Both sources are looked up once, so the factory's init must have run before the first
        // getInstance call, or the Facebook source stays null for good.
        defaultAdSource = AdServiceFactory.getInstance().getNativeService(AdServiceRegistry.AdProvider.Default);
        facebookAdSource = AdServiceFactory.getInstance().getNativeService(AdServiceRegistry.AdProvider.Facebook);
    }

    public static final synchronized NativeAdProvider getInstance() {
        if (instance == null) {
            instance = new NativeAdProvider();
        }
        return instance;
    }

    @Override
    public View loadView(AdKinds adKinds, AdListener2 listener) {
        if (adKinds == null) return null;
        SharedPreferences prefs = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        boolean disableAdOrRemovedAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        // 如果已经去除广告，则不显示
        if (disableAdOrRemovedAd) return null;
        // 如果在去除广告期限内，则不显示
        long nextTime = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        // A removal period whose expiry timestamp is still in the future hides every kind except
        // the luckyAd object, compared by identity; the default -1 means no period was stored.
        if (nextTime != -1 && System.currentTimeMillis() < nextTime && luckyAd != adKinds) {
            return null;
        }
        // Only the two Facebook types go to the Facebook source; if the chosen source is null the
        // result is null, with no fallback to the other source.
        if (adKinds.getAdType() == AdKinds.AdType.TYPE_FACEBOOK_ALL || adKinds.getAdType() == AdKinds.AdType.TYPE_FACEBOOK_SMALL) {
            if (facebookAdSource != null) return facebookAdSource.loadView(adKinds, listener);
        } else {
            if (defaultAdSource != null) return defaultAdSource.loadView(adKinds, listener);
        }
        return null;
    }

}
