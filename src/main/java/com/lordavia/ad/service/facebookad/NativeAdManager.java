/*
 * Loads Facebook native ads for each AdKinds slot and keeps the state of each slot on the slot
 * object itself: a loading flag, a waiting listener and the last inflated view. Slots are kept in
 * pendingParams and matched with equals, so a caller may pass a different but equal AdKinds and
 * still reach the stored slot. loadAd starts a fresh NativeAd request for a slot. When it
 * succeeds, inflateAdView builds a wrapped view, which is either handed to the waiting listener or
 * kept on the slot for the next loadView call. Failures report onAdFailed and, while
 * AdSwitch.enabled is true, retry after 8 seconds on the main thread.
 */
package com.lordavia.ad.service.facebookad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewListener;
import com.facebook.ads.NativeAd;
import com.lordavia.core.ads.AdContainerLayout;
import com.lordavia.core.ads.AdEvents;
import com.lordavia.core.ads.model.AdKinds;
import com.lordavia.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads native ads per AdKinds slot and keeps each slot's last inflated view on the stored slot
 * itself, so a later loadView can hand it out at once.
 */
public class NativeAdManager implements AdEvents {
    private NativeAd nativeAd;
    private long lastInflateTime = 0;
    /**
     * Bound to the main looper so that delayed retries run loadAd on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every known slot, added by register or by the first loadView for that slot; entries are
     * never removed.
     */
    private List<AdKinds> pendingParams = new ArrayList<>();
    private Context context;

    public NativeAdManager(Boolean customAD, Context context) {
        this.context = context;
    }

    public void register(AdKinds adParameter) {
        // A slot already present (by equals) is ignored, so registering twice starts no second
        // load.
        if (pendingParams.contains(adParameter))
            return;
        pendingParams.add(adParameter);
        // Registration only preloads while the switch is on; otherwise the first load waits until
        // loadView asks for it.
        if (AdSwitch.enabled) {
            loadAd(adParameter);
        }
    }

    @Override
    public View loadView(AdKinds adKinds, AdEvents.AdListener2 listener) {
        AdKinds.AdType adType = adKinds.getAdType();
        // Only the two Facebook types are accepted; any other type throws a RuntimeException.
        if (adType != AdKinds.AdType.TYPE_FACEBOOK_ALL && adType != AdKinds.AdType.TYPE_FACEBOOK_SMALL) {
            throw new RuntimeException("Admob NativeAdService not support adType:" + adType);
        }

        if (pendingParams.contains(adKinds)) {
            // The stored instance is used from here on because it carries the loading flag and
            // cached view, which the caller's equal copy may lack.
            AdKinds storedSlot = pendingParams.get(pendingParams.indexOf(adKinds));
            long t = storedSlot.getTime();
            View v = storedSlot.getAdView();
            // With the switch on, a refresh starts even when a cached view is about to be handed
            // out; loadAd ignores the call if the slot is already loading.
            if (AdSwitch.enabled) {
                loadAd(storedSlot);
            }
            if (v != null) {
                //广告已成功获得，直接显示
                if (listener == null) {
                    // A null listener means the caller wants the view cached on its own AdKinds
                    // with the stored time instead of returned, so the method returns null.
                    adKinds.cacheAdView(v, t);
                    return null;
                }
                //要求返回View
                return v;
            } else {
                //广告正在获得中，记住监听器，等待通知加载成功或失败
                storedSlot.setListener(listener); //把监听器存到AdParameter中，等待__onAdLoaded__通知
                //重新请求最新广告
                if (!AdSwitch.enabled) {
                    // With the switch on, the load already started above; this branch makes sure a
                    // load is also requested when the switch is off.
                    loadAd(storedSlot);
                }
            }
        } else {
            //广告正在获得中，记住监听器，等待通知加载成功或失败
            adKinds.setListener(listener); //把监听器存到AdParameter中，等待__onAdLoaded__通知
            // A slot seen here for the first time is stored and loaded whatever the switch says.
            pendingParams.add(adKinds);
            //请求最新广告
            loadAd(adKinds);
        }
        return null;
    }

    private void loadAd(final AdKinds kind) {
        //如果已经在加载中，就放弃这一次加载
        if (kind.isLoading()) {
            return;
        }
        kind.setLoading(true);
        // nativeAd is one field shared by all slots, so inflateAdView is given the Ad passed to
        // onAdLoaded, not that field.
        nativeAd = new NativeAd(context, kind.getPlacementId());

        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                LogUtils.warn("onError error:" + error.getErrorCode() + " " + error.getErrorMessage());
                if (kind.getListener() != null) {
                    kind.getListener().onAdFailed();
                }
                kind.setListener(null);
                kind.setLoading(false);
                kind.setAdView(null);
                // Retries run only while the switch is on; with it off, the slot stays idle until
                // the next loadView.
                if (AdSwitch.enabled)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadAd(kind);
                        }
                    }, 8000);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                LogUtils.debug("onAdLoaded  adParameter:" + kind);
                // A null result means the layout was unusable, and it is treated like a load
                // error, including the 8-second retry.
                View v = inflateAdView(kind, (NativeAd) ad);
                if (v == null) {
                    if (kind.getListener() != null) {
                        kind.getListener().onAdFailed();
                    }
                    kind.setListener(null);
                    kind.setLoading(false);
                    kind.setAdView(null);
                    //为了下一次加载成功，尝试重新加载一次广告
                    if (AdSwitch.enabled)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadAd(kind);
                            }
                        }, 8000);
                    return;
                }
                kind.setAdView(v);
                //如果有需要回调的监听器，就回调出去给页面的View
                long t = kind.getTime(); //存起来，万一校验不通过，可以放上次打开时间
                if (kind.getListener() != null) {
                    // onLoadAdView returning false means the listener did not use the view, so it
                    // is cached on the slot together with the time saved just above.
                    if (!kind.getListener().onLoadAdView(kind.getAdView())) {
                        kind.cacheAdView(v, t);
                    }
                    //一旦调用完监听器就去掉
                    kind.setListener(null);
                    // loading is cleared before the follow-up loadAd; otherwise the guard in
                    // loadAd would drop that preload.
                    kind.setLoading(false);
                    if (AdSwitch.enabled)
                        //加载完后，继续加载新的广告到缓存中，以供下次打开时立刻能拿到新的广告来显示
                        loadAd(kind);
                } else {
                    // With nobody waiting, the view just stays on the slot for the next loadView
                    // and no further load starts.
                    kind.setLoading(false);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                LogUtils.warn("onAdClicked ");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                LogUtils.debug("onLoggingImpression ");
            }
        });
        nativeAd.loadAd();
    }

    /**
     * Builds the ad row from the slot's layout and the slot's loaded nativeAd. Returns null when
     * the layout id is -1 or the title, action button, AdChoices container or icon is missing;
     * body, media and social context are filled only if present.
     */
    private View inflateAdView(AdKinds adParameter, NativeAd nativeAd) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View adView;
        AdChoicesView adChoicesView;
        lastInflateTime = System.currentTimeMillis();

        // A layout id of -1 means no custom layout was set, so no view can be built.
        if (adParameter.getLayoutId() == -1) {
            LogUtils.error("CustomAdView not set！");
            return null;
        }

        adView = inflater.inflate(adParameter.getLayoutId(), null, false);

        ImageView adIcon = adView.findViewById(R.id.ad_icon);
        TextView adTitle = adView.findViewById(R.id.ad_title);
        TextView adBody = adView.findViewById(R.id.ad_body);
        MediaView adMedia = adView.findViewById(R.id.ad_media);
        TextView adSocialContext = adView.findViewById(R.id.ad_social_context);
        Button adCallToAction = adView.findViewById(R.id.ad_action_btn);
        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);

        if (adTitle == null || adCallToAction == null || adChoicesContainer == null || adIcon == null) {
            LogUtils.error("CustomAdView 必须包含控件 facebook_ad_title，facebook_ad_action_btn，facebook_ad_choices_container,facebook_ad_icon");
            return null;
        }

        // Add the AdChoices icon
        adChoicesView = new AdChoicesView(context, nativeAd, true);
        // Cleared first so that the container holds only this ad's AdChoices view.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adChoicesView);

        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), adIcon);
        adTitle.setText(nativeAd.getAdTitle());
        adCallToAction.setText(nativeAd.getAdCallToAction());

        if (adSocialContext != null) {
            adSocialContext.setText(nativeAd.getAdSocialContext());
        }
        if (adBody != null) {
            adBody.setText(nativeAd.getAdBody());
        }
        if (adMedia != null) {
            adMedia.setNativeAd(nativeAd);
        }

        // The title, action button and icon are always clickable; body and social context are
        // added only when the layout has them; the media view is not in this list.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adTitle);
        clickableViews.add(adCallToAction);
        clickableViews.add(adIcon);
        if (adSocialContext != null) {
            clickableViews.add(adSocialContext);
        }
        if (adBody != null) {
            clickableViews.add(adBody);
        }

        // Register the views to listen for clicks.
        nativeAd.registerViewForInteraction(adView, clickableViews);

        // The ad is returned inside an AdContainerLayout rather than as the raw layout, so that
        // media playback events can be forwarded to it below.
        final AdContainerLayout adContainer = new AdContainerLayout(context);
        adContainer.addView(adView);

        if (adMedia != null) {
            // Only play, pause and complete are forwarded to the container; volume and fullscreen
            // events are ignored.
            adMedia.setListener(new MediaViewListener() {
                @Override
                public void onPlay(MediaView mediaView) {
                    adContainer.onMediaPlay();
                }

                @Override
                public void onVolumeChange(MediaView mediaView, float v) {

                }

                @Override
                public void onPause(MediaView mediaView) {
                    adContainer.onMediaPause();
                }

                @Override
                public void onComplete(MediaView mediaView) {
                    adContainer.onMediaComplete();
                }

                @Override
                public void onEnterFullscreen(MediaView mediaView) {

                }

                @Override
                public void onExitFullscreen(MediaView mediaView) {

                }

                @Override
                public void onFullscreenBackground(MediaView mediaView) {

                }

                @Override
                public void onFullscreenForeground(MediaView mediaView) {

                }
            });
        }

        return adContainer;
    }
}
