/*
 * Is set up with the Application through init, and afterwards hands out the matching banner,
 * interstitial, splash or native service for whichever AdProvider is asked for.
 */
package com.lordavia.core.ads;

import android.app.Application;

/**
 * Maps each ad provider to its banner, interstitial, splash and native services.
 */
public interface AdServiceRegistry {

    enum AdProvider {
        Default, AdMob, Facebook
    }

    void init(Application application);

    BannerService getBannerService(AdProvider provider);

    InterstitialService getInterstitialService(AdProvider provider);

    SplashAdService getSplashService(AdProvider provider);

    AdEvents getNativeService(AdProvider provider);
}
