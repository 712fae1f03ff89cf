/*
 * Wraps the Default-provider banner service from AdServiceFactory in a lazily created singleton
 * that reports whether a banner is on screen, treating a missing service as no banner.
 */
package com.lordavia.common.adcontrol;

import com.lordavia.common.adservice.AdServiceFactory;
import com.lordavia.core.ads.AdServiceRegistry;
import com.lordavia.core.ads.BannerService;

/** 默认横幅广告，处理各种调用情况
 *
 */

public class DefaultAdHandler implements BannerService {
    private static DefaultAdHandler instance;
    private BannerService adService;

    private DefaultAdHandler() {
        // The service is looked up once here, so the singleton never sees later changes in the
        // factory.
        adService = AdServiceFactory.getInstance().getBannerService(AdServiceRegistry.AdProvider.Default);
    }

    public static final synchronized DefaultAdHandler getInstance() {
        if (instance == null) {
            instance = new DefaultAdHandler();
        }
        return instance;
    }

    @Override
    public boolean isBannerShown() {
        return adService != null && adService.isBannerShown();
    }
}
