package com.lordavia.ad.service.facebookad;

import com.lordavia.core.ads.AdEnabledProvider;
import com.lordavia.core.ads.BannerService;

/**
 * 脸书广告开启开关，默认关闭
 */

public class AdSwitch implements AdEnabledProvider, BannerService {
    /**
     * Static, so one flag is shared by every ad manager; starts false.
     */
    public static boolean enabled = false;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The switch only gates native and interstitial loading; it shows no banner itself.
     */
    @Override
    public boolean isBannerShown() {
        return false;
    }
}
