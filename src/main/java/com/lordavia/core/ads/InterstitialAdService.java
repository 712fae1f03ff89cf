package com.lordavia.core.ads;

/**
 * An interstitial source that loads on request and tells its listeners when an ad is ready.
 */
public interface InterstitialAdService extends InterstitialService, AdService {
    /**
     * Shows the loaded ad now, if there is one.
     */
    void show();

    /**
     * Shows the ad now if loaded, otherwise as soon as it has loaded.
     */
    void requestShow();
}
