/*
 * Loads and shows interstitials without an activity: at once, only when allowed, or with a
 * callback.
 */
package com.lordavia.core.ads;

/**
 * An interstitial source that needs no activity to show.
 */
public interface BasicAdService extends InterstitialService {
    void show();

    void showIfAllowed();

    void load(InterstitialCallback callback);

    void showWithCallback(InterstitialCallback callback);
}
