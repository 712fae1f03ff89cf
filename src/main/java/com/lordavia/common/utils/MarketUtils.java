/*
 * Opens store pages for the current app, any package, or a publisher search, and builds a web link
 * to the current app's listing. Each opener goes through launchStore, which uses the Play Store
 * app when it is among the handlers of the market: link and otherwise opens the matching https
 * page. rateApp also records in shared preferences that rating was done and broadcasts that fact
 * before opening the store.
 */
package com.lordavia.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lordavia.common.BroadcastHelper;

import java.util.List;

public class MarketUtils {

    private static void launchStore(Context context, String internalKey, String id) {
        String internalUrl = internalKey + id;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(internalUrl));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        boolean launched = false;
        for (ResolveInfo resolveInfo : list) {
            if (resolveInfo.activityInfo.packageName.equals("com.android.vending")) {
                intent.setPackage("com.android.vending");
                context.startActivity(intent);
                launched = true;
                break;
            }
        }

        // With no Play Store handler the key picks the web form: a key containing "search" maps to
        // the publisher search page and any other key to the details page, both ending in the same
        // id.
        if (launched == false) {
            String externalUrl;
            if (internalKey.contains("search")) {
                externalUrl = "https://play.google.com/store/search?q=pub:" + id;
            } else {
                externalUrl = "https://play.google.com/store/apps/details?id=" + id;
            }
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl)));
        }
    }

    /**
     * The preference flag and the broadcast both happen before launchStore, so they stand even if
     * opening the store throws.
     */
    public static void rateApp(Context activity) {
        // 不再提醒评分
        SharedPreferences.Editor editor = activity.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE).edit();
        editor.putBoolean("KEY_IS_COMMENTED", true);
        editor.apply();

        BroadcastHelper.sendCommented();

        String appPkg = activity.getPackageName();
        launchStore(activity, "market://details?id=", appPkg);
    }

    public static void openAppPage(Context activity, String pkgName) {
        String internalKey = "market://details?id=";
        launchStore(activity, internalKey, pkgName);
    }

    public static void openDeveloperPage(Context activity) {
        String internalKey = "market://search?q=pub:";
        String pname = "MiKite";
        launchStore(activity, internalKey, pname);
    }

    /**
     * Returns the https details link rather than a market: link; AudioDetailDialog puts it into
     * its share text.
     */
    public static String getStoreUrl(Context activity) {
        String appPkg = activity.getPackageName();
        return "https://play.google.com/store/apps/details?id=" + appPkg;
    }
}
