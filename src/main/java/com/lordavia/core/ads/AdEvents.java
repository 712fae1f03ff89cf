/*
 * Lets a page ask for a native ad view per slot and get it either at once or later through
 * AdListener2.
 */
package com.lordavia.core.ads;

import android.view.View;

import com.lordavia.core.ads.model.AdKinds;

/**
 * A source of native ad views, asked per ad slot.
 */
public interface AdEvents {

    /**
     * Returns the slot's ready ad view, or null; when null, the listener (if any) hears later
     * whether a view arrived or the load failed.
     */
    View loadView(AdKinds adKinds, AdListener2 listener);

    interface AdListener2 {
        /**
         * A view has arrived for the slot; returns whether the page took it.
         */
        boolean onLoadAdView(View adView);

        /**
         * Called instead of onLoadAdView when the slot's load fails.
         */
        void onAdFailed();
    }
}
