/*
 * Shows a Default-provider interstitial once every pageSwitchInterval page switches, keeping the
 * count in shared preferences. No ad is shown when removal was bought or a removal period is still
 * running. The wrapped service is either an ActivityAdService, which receives the activity, or is
 * cast to BasicAdService, and each public method branches on that type.
 */
package com.lordavia.common.adcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lordavia.common.MyApp;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.adservice.AdServiceFactory;
import com.lordavia.core.ads.ActivityAdService;
import com.lordavia.core.ads.AdServiceRegistry;
import com.lordavia.core.ads.BasicAdService;
import com.lordavia.core.ads.InterstitialService;

/** 翻页时的广告
 *
 */

public class PageSwitchAdController implements InterstitialService {

    // 间隔多少页
    public static int pageSwitchInterval = 12;

    private static PageSwitchAdController instance;
    /**
     * Read when the instance is built, so MyApp's app context must be available at the first
     * getInstance call.
     */
    private SharedPreferences prefs = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
    private InterstitialService adService;

    private PageSwitchAdController() {
        adService = AdServiceFactory.getInstance().getInterstitialService(AdServiceRegistry.AdProvider.Default);
    }

    public static final synchronized PageSwitchAdController getInstance() {
        if (instance == null) {
            instance = new PageSwitchAdController();
        }
        return instance;
    }

    public void prepareAd(Activity activity) {
        if (adService instanceof ActivityAdService){
            ((ActivityAdService) adService).prepare(activity);
        }
    }

    public void showAd(Activity activity) {
        boolean disableAdOrRemovedAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        // 如果已经去除广告，则不显示
        if (disableAdOrRemovedAd) return;
        // 如果在去除广告期限内，则不显示
        long nextTime = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        // An expiry in the future suppresses the ad; the default -1 means no removal period.
        if (nextTime != -1 && System.currentTimeMillis() < nextTime) {
            return;
        }

        if (adService != null) {
            // Any service that is not an ActivityAdService is cast to BasicAdService, so the
            // factory must return one of these two types.
            if (adService instanceof ActivityAdService){
                ((ActivityAdService) adService).show(activity);
            }else {
                ((BasicAdService) adService).show();
            }
        }
    }


    /**
     * Runs the same removal checks as showAd but calls showIfAllowed. A null activity quietly
     * skips the activity-based service, because that screen may already be closed.
     */
    private void showAdIfAllowed(Activity activity) {
        boolean disableAdOrRemovedAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        // 如果已经去除广告，则不显示
        if (disableAdOrRemovedAd) return;
        // 如果在去除广告期限内，则不显示
        long nextTime = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        if (nextTime != -1 && System.currentTimeMillis() < nextTime) {
            return;
        }

        if (adService != null) {
            if (adService instanceof ActivityAdService){
                if (activity != null) // 活动界面可能已经关闭，所以显示不出来
                    ((ActivityAdService) adService).showIfAllowed(activity);
            }else {
                ((BasicAdService) adService).showIfAllowed();
            }
        }
    }

    public void loadAdWithCallback(Activity activity, InterstitialCallback callback) {
        if (adService != null){
            if (adService instanceof ActivityAdService){
                ((ActivityAdService) adService).load(activity, callback);
            }else {
                ((BasicAdService) adService).load(callback);
            }
        }
    }

    /**
     * The activity branch shows the pending ad without the callback, only the basic branch
     * receives it, and neither branch checks ad removal.
     */
    public void showAdWithCallback(Activity activity, InterstitialCallback callback) {
        if (adService != null){
            if (adService instanceof ActivityAdService){
                ((ActivityAdService) adService).showPending(activity);
            }else {
                ((BasicAdService) adService).showWithCallback(callback);
            }
        }
    }

    public void showPageSwitchAd(BaseActivity activity) {
        if (MyApp.isNotGoogle()) return;

        // A negative interval turns page-switch ads off, and an interval of 0 or 1 shows one on
        // every call.
        if (pageSwitchInterval < 0) return;
        // With interval 12 the counter starts at 1 and goes up by one per call. On the call that
        // reads 12 an ad is shown and the counter resets to 1, giving one ad per 12 switches.
        int pageCount = prefs.getInt("KEY_SHOW_PAGE_SWITCH_AD", 1);
        SharedPreferences.Editor editor = prefs.edit();
        if (pageCount >= pageSwitchInterval) {
            // While a banner is visible, showIfAllowed is used instead of a plain show.
            if (DefaultAdHandler.getInstance().isBannerShown()) showAdIfAllowed(activity);
            else showAd(activity);
            editor.putInt("KEY_SHOW_PAGE_SWITCH_AD", 1);
        } else {
            editor.putInt("KEY_SHOW_PAGE_SWITCH_AD", pageCount + 1);
        }
        // apply writes asynchronously, and the counter is reset even when the removal checks
        // suppressed the ad.
        editor.apply();
    }
}
