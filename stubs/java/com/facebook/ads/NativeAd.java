// Stand-in for the Audience Network SDK (com.facebook.ads), which is not served to this build:
// only the members the app's ad managers call. Nothing goes to the network: a load answers on the
// main thread, with an ad whose title and call to action name the placement id, or with an error
// when the placement id is empty.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * A native ad for one placement: its texts and icon once loaded, and the views that open it.
 */
public class NativeAd implements Ad {

    /**
     * An ad image.
     */
    public static class Image {
    }

    private final String placementId;
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    adListener.onError(NativeAd.this, new AdError(1001, "No fill"));
                } else {
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public String getAdTitle() {
        return "Ad " + placementId;
    }

    public String getAdBody() {
        return "Sponsored";
    }

    public String getAdCallToAction() {
        return "Open " + placementId;
    }

    public String getAdSocialContext() {
        return "Sponsored";
    }

    public Image getAdIcon() {
        return new Image();
    }

    /**
     * Shows the image in the view; the stand-in's images are a plain coloured square.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        imageView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
    }

    /**
     * A click on any of the given views counts as a click on the ad.
     */
    public void registerViewForInteraction(View adView, List<View> clickableViews) {
        // adView is ignored and onLoggingImpression is never called, unlike the SDK, which watches
        // adView to log an impression.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adListener.onAdClicked(NativeAd.this);
            }
        };
        for (View view : clickableViews) {
            view.setOnClickListener(click);
        }
    }
}
