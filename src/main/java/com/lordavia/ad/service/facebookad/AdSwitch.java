package com.lordavia.ad.service.facebookad;

import com.lordavia.core.ads.AdEnabledProvider;

/**
 * 脸书广告开启开关，默认关闭
 */

public class AdSwitch implements AdEnabledProvider {
    /**
     * Static, so one flag is shared by every ad manager; starts false.
     */
    public static boolean enabled = false;

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
