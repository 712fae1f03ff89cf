/*
 * Dialog with an optional message and a container that receives a native ad from NativeAdProvider
 * each time it is shown. The container is chosen at construction from the type of
 * NativeAdProvider.loadingAd, and show asks the provider for a view of that same ad. A view
 * returned at once is added directly, while one delivered later through the listener is added only
 * if the dialog is still showing. setAdsEnabled(false) before show skips the whole ad step.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.adcontrol.NativeAdProvider;
import com.lordavia.core.ads.AdEvents;
import com.lordavia.core.ads.model.AdKinds;

public class AdProgressDialog extends Dialog {
    private TextView messageView;
    private LinearLayout adContainer;
    private final View dividerLine;
    private boolean adsEnabled = true;

    public AdProgressDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.ad_progress_layout);
        messageView = findViewById(android.support.design.R.id.message);
        // The container is fixed here, so a later change of loadingAd does not move it; one ad
        // type gets its own container, and every other type, or no ad at all, uses the default
        // one.
        if (NativeAdProvider.loadingAd != null && NativeAdProvider.loadingAd.getAdType() == AdKinds.AdType.TYPE_FACEBOOK_SMALL) {
            adContainer = findViewById(R.id.lvFacebookAds);
        } else {
            adContainer = findViewById(R.id.lvAds);
        }
         dividerLine = findViewById(R.id.line);
    }


    public AdProgressDialog(Context context) {
        this(context, R.style.default_dialog);
    }


    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setMessage(@StringRes int resId) {
        messageView.setText(resId);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    @Override
    public void show() {
        super.show();
        if (!adsEnabled) return;
        // Clearing first keeps ad views from piling up when the same dialog is shown again; the
        // divider starts hidden and comes back only for the TYPE_ADMOB ad type.
        adContainer.removeAllViews();
        dividerLine.setVisibility(View.GONE);
        //广告有可能下载很久，那么就只只显示dialog就行了
        View view = NativeAdProvider.getInstance().loadView(NativeAdProvider.loadingAd, new AdEvents.AdListener2() {
            @Override
            public boolean onLoadAdView(View adView) {
                // Adds nothing and returns false if the dialog was dismissed before the ad view
                // arrived.
                if (!isShowing()) return false;
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(adView);
                if (NativeAdProvider.loadingAd.getAdType() == AdKinds.AdType.TYPE_ADMOB) {
                    dividerLine.setVisibility(View.VISIBLE);
                }
                return true;

            }

            @Override
            public void onAdFailed() {

            }
        });

        // A non-null return is added here at once; with null the container stays empty unless the
        // listener adds a view later.
        if (view != null) {
            adContainer.setVisibility(View.VISIBLE);
            if (NativeAdProvider.loadingAd.getAdType() == AdKinds.AdType.TYPE_ADMOB) {
                dividerLine.setVisibility(View.VISIBLE);
            }
            adContainer.addView(view);
        }
    }
}
