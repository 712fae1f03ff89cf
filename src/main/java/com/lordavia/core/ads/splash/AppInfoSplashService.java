/*
 * Adds a show variant that takes the activity and an AppInfo besides the callback; errors still
 * arrive through SplashCallback.onError.
 */
package com.lordavia.core.ads.splash;

import android.app.Activity;

import com.lordavia.core.ads.SplashAdService;
import com.lordavia.core.ads.model.AppInfo;

/**
 * A start-screen ad source that shows over an activity together with the app's name and
 * description.
 */
public interface AppInfoSplashService extends SplashAdService {
    void show(Activity activity, SplashCallback callback, AppInfo appInfo);
}
