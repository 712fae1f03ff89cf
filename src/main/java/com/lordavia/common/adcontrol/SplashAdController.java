/*
 * Shows a splash ad through the Default-provider splash service and reports an error to the
 * callback when there is none. An AppInfoSplashService receives the hosting activity plus the
 * app's name and description in place of the container.
 */
package com.lordavia.common.adcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;

import com.lordavia.common.adservice.AdServiceFactory;
import com.lordavia.core.ads.AdServiceRegistry;
import com.lordavia.core.ads.SplashAdService;
import com.lordavia.core.ads.model.AppInfo;
import com.lordavia.core.ads.splash.AppInfoSplashService;
import com.lordavia.lru.R;

public class SplashAdController implements SplashAdService {
    private static SplashAdController instance;
    private SplashAdService adService;

    private SplashAdController() {
        adService = AdServiceFactory.getInstance().getSplashService(AdServiceRegistry.AdProvider.Default);
    }

    public static final synchronized SplashAdController getInstance() {
        if (instance == null) {
            instance = new SplashAdController();
        }
        return instance;
    }

    @Override
    public void show(ViewGroup container, SplashCallback callback) {
        // AdServiceFactory.getSplashService always returns null, so with that factory this error
        // path is the one taken.
        if (adService == null) {
            if (callback != null) callback.onError("no splash ad service");
            return;
        }
        if (adService instanceof AppInfoSplashService){
            // The name comes from com.lordavia.lru resources and the description from
            // com.lordavia.audiofitplus resources.
            AppInfo appInfo = new AppInfo(container.getContext().getString(R.string.app_name), container.getContext().getString(com.lordavia.audiofitplus.R.string.app_desc));
            ((AppInfoSplashService)adService).show(findActivity(container.getContext()),callback,appInfo);
        }else {
            adService.show(container,callback);
        }
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until an Activity appears, and returns
     * null once it reaches a context that is not a wrapper.
     */
    private Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
}
