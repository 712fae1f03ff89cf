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
    private boolean loaded;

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
                    if (adListener != null) {
                        adListener.onError(NativeAd.this, new AdError(1001, "No fill"));
                    }
                    return;
                }
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public String getAdTitle() {
        return loaded ? "Ad " + placementId : null;
    }

    public String getAdBody() {
        return loaded ? "Sponsored" : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Open " + placementId : null;
    }

    public String getAdSocialContext() {
        return loaded ? "Sponsored" : null;
    }

    public Image getAdIcon() {
        return loaded ? new Image() : null;
    }

    /**
     * Shows the image in the view; the stand-in's images are a plain coloured square.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (image == null || imageView == null) {
            return;
        }
        imageView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
    }

    /**
     * A click on any of the given views (null entries are skipped) counts as a click on the ad.
     */
    public void registerViewForInteraction(View adView, List<View> clickableViews) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View view : clickableViews) {
            if (view != null) {
                view.setOnClickListener(click);
            }
        }
    }
}
