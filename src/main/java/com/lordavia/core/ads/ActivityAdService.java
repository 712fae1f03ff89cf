/*
 * Declares how an interstitial is prepared, loaded, shown, shown when allowed or shown from a
 * pending state, each time over the activity passed in.
 */
package com.lordavia.core.ads;

import android.app.Activity;

/**
 * An interstitial source that shows over a given activity.
 */
public interface ActivityAdService extends InterstitialService {
    void prepare(Activity activity);

    void show(Activity activity);

    void showIfAllowed(Activity activity);

    void load(Activity activity, InterstitialCallback callback);

    void showPending(Activity activity);
}
