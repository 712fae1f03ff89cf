/*
 * Application subclass that sets up process-wide statics when the app starts: a main-thread
 * Handler, the application context, the ad service and two Firebase user properties for channel
 * and region. The channel checks compare the fixed literal "google_free_intl" with other literals,
 * so their results are the same on every run. The static getters hand out the context, thread pool
 * and handler, and they depend on onCreate having run. shouldShowAd combines two channel checks
 * with a purchase flag kept in SharedPreferences.
 */
package com.lordavia.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lordavia.common.adservice.AdServiceFactory;
import com.lordavia.core.utils.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApp extends Application {


    private static Handler mainHandler;
    private static Context appContext;
    public static int threadPoolSize = 4;
    /**
     * Sized once at class load from threadPoolSize (4). Assigning threadPoolSize later does not
     * resize this pool.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(threadPoolSize);
    /**
     * Per-instance flag changed only by enableAd and disableAd; shouldShowAd does not read it.
     */
    private boolean adEnabled=true;
    public static int flags = 0;
    public static int mode = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.setDebug(false);
        // Created inside onCreate, which runs on the main thread, so the Handler is tied to the
        // main looper that postToMainThread depends on.
        mainHandler = new Handler();
        // Until this assignment runs, getAppContext returns null, and BroadcastHelper's static
        // fields cannot be built.
        appContext = this;
        AdServiceFactory.getInstance().init(this);
        initChannelProperties();
    }

    // 按渠道设置Firebase用户属性
    private void initChannelProperties() {
        // Defaults that apply when none of the branches below matches.
        String channel = "google_free_intl";
        String region = "china";
        // With "google_free_intl" this first test matches, so apk_channel becomes "googleplay" and
        // apk_region becomes "oversea".
        if ("google_free_intl".contains("google")) {
            channel = "googleplay";
            region = "oversea";
        } else if ("google_free_intl".contains("huawei_intl")) {
            channel = "huawei";
            region = "oversea";
        } else if ("google_free_intl".contains("oppo_intl")) {
            channel = "oppo";
            region = "oversea";
        } else if ("google_free_intl".contains("samsung_intl")) {
            channel = "samsung";
            region = "oversea";
        }
        FirebaseAnalytics.getInstance(this).setUserProperty("apk_channel", channel);
        FirebaseAnalytics.getInstance(this).setUserProperty("apk_region", region);
    }

    public static boolean isGoogleFree() {
        // An exact match is required, so "google_free_intl" does not equal "google_free" and this
        // returns false.
        return "google_free_intl".equals("google_free");
    }

    public static boolean isGooglePro() {
        return "google_free_intl".equals("google_pro");
    }


    public static boolean isSamsungIntl() {
        return "google_free_intl".equals("samsung_intl");
    }

    public static boolean isHuaweiIntl(){
        return "google_free_intl".equals("huawei_intl");
    }

    public static boolean isOppoIntl(){
        return "google_free_intl".equals("oppo_intl");
    }

    public static boolean isAdHub(){
        return "google_free_intl".equals("adHub");
    }

    public static boolean isUc(){
        return "google_free_intl".equals("uc");
    }

    public static boolean isStoreChannel() {
        // The first operand is a substring test, so "google_free_intl" makes this true without
        // evaluating the other checks.
        return "google_free_intl".contains("google") || isSamsungIntl() || isHuaweiIntl() || isOppoIntl();
    }

    public static boolean isNotGoogle(){
        return !"google_free_intl".contains("google");
    }

    public void enableAd(){
        this.adEnabled=true;
    }
    public boolean getAdEnabled(){
        return this.adEnabled;
    }
    public void disableAd(){
        this.adEnabled=false;
    }


    public static Context getAppContext() {
        return appContext;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static void postToMainThread(Runnable runnable) {
        // Throws NullPointerException if it is called before onCreate has created mainHandler.
        mainHandler.post(runnable);
    }

    public static boolean shouldShowAd() {
        SharedPreferences prefs = getAppContext().getSharedPreferences("PRE_DEFAULT", MODE_PRIVATE);
        // Ads show unless the channel is google_pro or uc, or "KEY_IS_BUY_REMOVE_AD" is true in
        // "PRE_DEFAULT". A missing key counts as not bought. For "google_free_intl" both channel
        // checks are false, so only the stored flag decides the result.
        return !isGooglePro() && !isUc() && !prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
    }
}
