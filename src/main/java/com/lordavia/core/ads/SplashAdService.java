/*
 * Shows a start-screen ad inside a given container, and failures reach the callback as a message.
 */
package com.lordavia.core.ads;

import android.view.ViewGroup;

/**
 * A start-screen ad source.
 */
public interface SplashAdService {

    interface SplashCallback {
        void onError(String message);
    }

    void show(ViewGroup container, SplashCallback callback);
}
