/*
 * Central registry that hands out banner, interstitial, native and splash services per provider
 * from one app-wide instance. Default and AdMob map to one set of fields and Facebook to another;
 * any other provider is logged and yields null. init must run before the adcontrol controllers
 * first call getInstance, because they cache services in their constructors and init creates the
 * Facebook native manager and, through initAds, fills NativeAdProvider's static placements.
 */
package com.lordavia.common.adservice;

import android.app.Application;

import com.lordavia.ad.service.facebookad.AdSwitch;
import com.lordavia.ad.service.facebookad.InterstitialAdManager;
import com.lordavia.ad.service.facebookad.NativeAdManager;
import com.lordavia.audiofitplus.R;
import com.lordavia.common.adcontrol.NativeAdProvider;
import com.lordavia.core.ads.AdEvents;
import com.lordavia.core.ads.AdServiceRegistry;
import com.lordavia.core.ads.BannerService;
import com.lordavia.core.ads.InterstitialService;
import com.lordavia.core.ads.SplashAdService;
import com.lordavia.core.ads.model.AdKinds;
import com.lordavia.core.utils.LogUtils;

public class AdServiceFactory implements AdServiceRegistry {
    private static AdServiceRegistry instance;
    private Application application;
    // 默认的广告服务源
    private BannerService defaultBannerService;
    private InterstitialService interstitialService;
    private AdEvents defaultNativeService;

    // facebook广告源
    private AdSwitch facebookBannerService;
    private NativeAdManager facebookNativeService;
    private InterstitialAdManager facebookInterstitialService;


    private AdServiceFactory() {
    }

    /**
     * The declared return type is the interface, so callers reach only the AdServiceRegistry
     * methods.
     */
    public static synchronized AdServiceRegistry getInstance() {
        if (instance == null) {
            instance = new AdServiceFactory();
        }
        return instance;
    }

    @Override
    public void init(Application application) {
        this.application = application;
        // Created before initAds, which registers every placement with this manager; swapping
        // these lines would dereference a null manager.
        facebookNativeService = new NativeAdManager(false,application);

        initAds();
    }

    @Override
    public BannerService getBannerService(AdProvider provider) {
        // The outer test only splits supported providers from the rest. Inside it, Default and
        // AdMob share defaultBannerService and Facebook gets facebookBannerService.
        if (provider == AdProvider.Default || provider == AdProvider.AdMob || provider == AdProvider.Facebook) {
            if (provider == AdProvider.Default || provider == AdProvider.AdMob) {
                return defaultBannerService;
            } else {
                return facebookBannerService;
            }
        } else {
            LogUtils.warn(provider + " unsupported in this AdServiceFactory");
            return null;
        }
    }

    @Override
    public InterstitialService getInterstitialService(AdProvider provider) {
        // Uses the same provider mapping as getBannerService and returns the shared interstitial
        // field or the Facebook interstitial manager.
        if (provider == AdProvider.Default || provider == AdProvider.AdMob || provider == AdProvider.Facebook) {
            if (provider == AdProvider.Default || provider == AdProvider.AdMob) {
                return interstitialService;
            } else {
                return facebookInterstitialService;
            }
        } else {
            LogUtils.warn(provider + " unsupported in this AdServiceFactory");
            return null;
        }
    }

    @Override
    public SplashAdService getSplashService(AdProvider provider) {
        // Every provider, Default included, is reported as unsupported.
        LogUtils.warn(provider + " unsupported in this AdServiceFactory");
        return null;
    }

    @Override
    public AdEvents getNativeService(AdProvider provider) {
        // Facebook maps to the manager built in init, so before init the Facebook result is null.
        if (provider == AdProvider.Default || provider == AdProvider.AdMob || provider == AdProvider.Facebook) {
            if (provider == AdProvider.Default || provider == AdProvider.AdMob) {
                return defaultNativeService;
            } else {
                return facebookNativeService;
            }
        } else {
            LogUtils.warn(provider + " unsupported in this AdServiceFactory");
            return null;
        }
    }

    /**
     * Builds each native placement from an ID, ad type and layout, stores it in a NativeAdProvider
     * static field and registers it with the Facebook manager. All types are Facebook types, so
     * NativeAdProvider.loadView routes every one to the Facebook source. secondarySmallAd reuses
     * luckyAd's placement ID but is a separate object, so the identity check in loadView exempts
     * only luckyAd from the removal period.
     */
    private void initAds() {
        NativeAdProvider.smallListAd = new AdKinds("YOUR_FACEBOOK_PLACEMENT_ID_SMALL_LIST", AdKinds.AdType.TYPE_FACEBOOK_SMALL);
        NativeAdProvider.smallListAd.setLayoutId(R.layout.list_ad_small_view);
        facebookNativeService.register(NativeAdProvider.smallListAd);

        NativeAdProvider.bigListAd = new AdKinds("YOUR_FACEBOOK_PLACEMENT_ID_BIG_LIST", AdKinds.AdType.TYPE_FACEBOOK_ALL);
        NativeAdProvider.bigListAd.setLayoutId(R.layout.list_facebook_ad_big_view);
        facebookNativeService.register(NativeAdProvider.bigListAd);

        NativeAdProvider.loadingAd = new AdKinds("YOUR_FACEBOOK_PLACEMENT_ID_LOADING", AdKinds.AdType.TYPE_FACEBOOK_SMALL);
        NativeAdProvider.loadingAd.setLayoutId(R.layout.loading_facebook_ad_view);
        facebookNativeService.register(NativeAdProvider.loadingAd);

        NativeAdProvider.luckyAd = new AdKinds("YOUR_FACEBOOK_PLACEMENT_ID_LUCKY", AdKinds.AdType.TYPE_FACEBOOK_SMALL);
        NativeAdProvider.luckyAd.setLayoutId(R.layout.lucky_ad_view);
        facebookNativeService.register(NativeAdProvider.luckyAd);

        // listAd is the placement ExitDialog requests, and it shares the small list layout with
        // smallListAd.
        NativeAdProvider.listAd = new AdKinds("YOUR_FACEBOOK_PLACEMENT_ID_LIST", AdKinds.AdType.TYPE_FACEBOOK_SMALL);
        NativeAdProvider.listAd.setLayoutId(R.layout.list_ad_small_view);
        facebookNativeService.register(NativeAdProvider.listAd);

        NativeAdProvider.secondarySmallAd = new AdKinds("YOUR_FACEBOOK_PLACEMENT_ID_LUCKY", AdKinds.AdType.TYPE_FACEBOOK_SMALL);
        NativeAdProvider.secondarySmallAd.setLayoutId(R.layout.list_ad_small_view);
        facebookNativeService.register(NativeAdProvider.secondarySmallAd);

        // The splash placement uses TYPE_FACEBOOK_ALL like bigListAd, with its own splash layout.
        NativeAdProvider.splashAd = new AdKinds("YOUR_FACEBOOK_PLACEMENT_ID_SPLASH", AdKinds.AdType.TYPE_FACEBOOK_ALL);
        NativeAdProvider.splashAd.setLayoutId(R.layout.native_splash_facebook_ad);
        facebookNativeService.register(NativeAdProvider.splashAd);
    }
}
