/*
 * Builds ACTION_SEND intents for text or media and tries to send each one straight to a chosen
 * app, falling back to the system chooser. shareToPlatform and shareAppContent both end in
 * shareWithIntent. That method sets the MIME type and payload from the ContentType, maps the
 * ShareChannel to package names through getPackagesFor, and scans the activities PackageManager
 * reports for the intent. File paths become FileProvider content URIs on Android 7.0 and later,
 * and file URIs before that. shareUrl is a mutable static that buildShareText puts at the start of
 * the text when it is set.
 */
package com.lordavia.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.lordavia.common.utils.MarketUtils;
import com.lordavia.core.utils.LogUtils;
import com.lordavia.lru.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
    /**
     * When non-null, buildShareText writes the app name followed directly by this value, with no
     * separator, as the first line.
     */
    public static String shareUrl = null;

    private static String youtubePackage = "com.google.android.youtube";
    private static String googlePlusPackage = "com.google.android.apps.plus";
    private static String facebookPackage = "com.facebook.katana";
    private static String instagramAltPackage = "com.instagram.androidfrewsvb";
    private static String instagramPackage = "com.instagram.android";



    /**
     * 分享类型
     */
    public enum ShareChannel {
        /**
         * 通过短信方式分享
         */
        SMS,

        /**
         * 通过邮件方式分享
         */
        EMAIL,

        /**
         * 通过Facebook方式分享
         */
        FACEBOOK,

        /**
         * 通过Twitter方式分享(待定)
         */
        TWITTER,

        /**
         * 通过Google+方式分享
         */
        GOOGLE_PLUS,

        /**
         * 通过Youtube方式分享
         */
        YOUTUBE,

        /**
         * 通过其他SharePlatform方式分享(待定)
         */
        SharePlatform,

        /**
         * 通过Instagram方式分享
         */
        INSTAGRAM,

        /**
         * 调用第三方软件自行分享
         */
        OTHER
    }

    public enum ContentType {
        APP,
        IMAGE,
        VIDEO,
        CONTENT
    }

    public static void shareToPlatform(Context context, ShareChannel platform, String videoSavedPath) {
        // Each supported channel shares the path as VIDEO. SMS, EMAIL, TWITTER and SharePlatform
        // fall through to the default branch and throw RuntimeException.
        switch (platform) {
            case FACEBOOK:
                shareWithIntent(context, platform , ContentType.VIDEO, videoSavedPath);
                break;
            case GOOGLE_PLUS:
                shareWithIntent(context, platform , ContentType.VIDEO, videoSavedPath);
                break;
            case YOUTUBE:
                shareWithIntent(context, platform , ContentType.VIDEO, videoSavedPath);
                break;
            case INSTAGRAM:
                shareWithIntent(context, platform , ContentType.VIDEO, videoSavedPath);
                break;
            case OTHER:
                shareWithIntent(context, platform , ContentType.VIDEO, videoSavedPath);
                break;
            default:
                throw new RuntimeException("not supprot type:" + platform);
        }
    }

    /**
     * 用Intent的方式分享app的内容信息和下载url
     *
     * @param context
     */
    public static void shareAppContent(Context context, ShareChannel platform) {
        // hasUrl is true, so the text always ends with the store URL; CONTENT sends it as
        // EXTRA_TEXT.
        shareWithIntent(context, platform, ContentType.CONTENT, buildShareText(context, true));
    }

    public static String buildShareText(Context context, boolean hasUrl) {
        StringBuffer stringBuffer = new StringBuffer();
        if(shareUrl != null) {
            stringBuffer.append(context.getString(R.string.app_name));
            stringBuffer.append(shareUrl);
            stringBuffer.append("\n");
        }
        // Example: with shareUrl null and hasUrl true, the result is a newline, then share_content
        // formatted with the app name, then another newline, then the URL from
        // MarketUtils.getStoreUrl.
        if (hasUrl) {
            stringBuffer.append("\n");
            stringBuffer.append(context.getString(com.lordavia.audiofitplus.R.string.share_content, context.getString(R.string.app_name)));
            stringBuffer.append("\n");
            stringBuffer.append(MarketUtils.getStoreUrl(context));
        }

        return stringBuffer.toString();
    }

    /**
     * content is a file path for IMAGE and VIDEO, but the text itself for APP and CONTENT.
     */
    private static void shareWithIntent(Context context, ShareChannel channel, ContentType contentType, String content) {
        Intent shareInt = new Intent(Intent.ACTION_SEND);
        switch (contentType) {
            case IMAGE:
                shareInt.setType("image/*");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // setFlags replaces any earlier flags; this grant lets the receiving app read
                    // the content URI.
                    shareInt.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri data = FileProvider.getUriForFile(context, "com.lordavia.djmixerstudio.intl.minions.fileProvider", new File(content));
                    shareInt.setDataAndType(data, "image/*");
                } else {
                    shareInt.setDataAndType(Uri.fromFile(new File(content)), "image/*");
                    // On older versions the plain file URI is used, and the flags are replaced
                    // with FLAG_ACTIVITY_NEW_TASK.
                    shareInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                break;
            case APP:
            case CONTENT:
                shareInt.setType("text/plain");
                shareInt.putExtra(Intent.EXTRA_TEXT, content);
                break;
            case VIDEO:
                shareInt.setType("video/*");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri data = FileProvider.getUriForFile(context, "com.lordavia.djmixerstudio.intl.minions.fileProvider", new File(content));
                    shareInt.putExtra(Intent.EXTRA_STREAM, data);
                } else {
                    shareInt.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(content)));
                }
                break;
        }

        // OTHER and the channels without a package list get null back, skip the targeted search,
        // and go straight to the chooser.
        List<String> packageNames = getPackagesFor(channel);
        if(packageNames != null && packageNames.size()>0){
            try {
                // Matching uses the action and MIME type set above, so only apps that accept this
                // content type are listed.
                List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareInt, 0);
                for (ResolveInfo ri : resInfo) {
                    String resolvedName = ri.activityInfo.packageName;
                    LogUtils.debug( "resolvedName:" + resolvedName);
                    // The first listed activity whose package is on the list decides the outcome;
                    // later activities of the same package are never checked.
                    if(packageNames.contains(resolvedName)) {
                        // Google+只通过GatewayActivity分享，否则交给选择器
                        if (!packageNames.contains(googlePlusPackage) || ri.activityInfo.name.contains("GatewayActivity")) {
                            // Naming the class makes the intent explicit, so the app opens
                            // directly, and the return skips the toast and the chooser.
                            shareInt.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                            context.startActivity(shareInt);
                            return;
                        }
                        // Ends the search at the first matching package when the Google+ rule
                        // rejects that activity, so control falls through to the chooser.
                        break;
                    }
                }
            } catch (Exception e) {
                // Any failure, including an error from startActivity, is logged here, and the user
                // still gets the chooser below.
                LogUtils.error("ShareUtils", "shareToByPackageName", e);
            }
        }

        // Reached whenever a named channel could not be targeted, for example when its app is not
        // installed; OTHER opens the chooser without a toast.
        if (channel != ShareChannel.OTHER) {
            Toast.makeText(context, com.lordavia.audiofitplus.R.string.not_support_share_mode, Toast.LENGTH_LONG).show();
        }
        context.startActivity(Intent.createChooser(shareInt, "Share to"));
    }

    private static List<String> getPackagesFor(ShareChannel channel) {
        // Channels that have no package list return null rather than an empty list. Instagram
        // lists two package names, so either one can match.
        List<String> packageNames = new ArrayList<>();
        switch (channel) {
            case SMS:
                break;
            case EMAIL:
                break;
            case INSTAGRAM:
                packageNames.add(instagramAltPackage);
                packageNames.add(instagramPackage);
                return packageNames;
            case FACEBOOK:
                packageNames.add(facebookPackage);
                return packageNames;
            case TWITTER:
                break;
            case GOOGLE_PLUS:
                packageNames.add(googlePlusPackage);
                return packageNames;
            case YOUTUBE:
                packageNames.add(youtubePackage);
                return packageNames;
            case SharePlatform:
                break;
            case OTHER:
                return null;
        }
        return null;
    }
}
