// Stand-in for the Audience Network SDK (com.facebook.ads), which is not served to this build:
// only the members the app's ad managers call. It never loads an ad.
package com.facebook.ads;

import android.content.Context;

/**
 * A full-screen ad for one placement.
 */
public class InterstitialAd {

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    /**
     * Does nothing and never calls the listener, unlike the SDK, which fetches an ad and reports
     * onAdLoaded or onError.
     */
    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }
}
