package com.lordavia.core.base;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.lordavia.core.ads.AdEvents;
import com.lordavia.core.ads.model.AdKinds;

/**
 * A banner area that an activity adds to its layout and drives from its lifecycle: load asks the
 * ad source for the slot's view, a view arriving while the activity is paused waits for resume,
 * and destroy empties the area and ignores later arrivals.
 */
public class ActivityLifecycleHelper extends FrameLayout {
    private final AdEvents source;
    private final AdKinds slot;
    private View pendingView;
    private boolean paused;
    private boolean destroyed;

    public ActivityLifecycleHelper(Context context, AdEvents source, AdKinds slot) {
        super(context);
        this.source = source;
        this.slot = slot;
    }

    public void load() {
        if (destroyed) return;
        View view = source.loadView(slot, new AdEvents.AdListener2() {
            @Override
            public boolean onLoadAdView(View adView) {
                if (destroyed) return false;
                showAd(adView);
                return true;
            }

            @Override
            public void onAdFailed() {
            }
        });
        if (view != null) {
            showAd(view);
        }
    }

    public void resume() {
        paused = false;
        if (pendingView != null && !destroyed) {
            showAd(pendingView);
        }
    }

    public void pause() {
        paused = true;
    }

    public void destroy() {
        destroyed = true;
        pendingView = null;
        removeAllViews();
    }

    private void showAd(View view) {
        if (paused) {
            pendingView = view;
            return;
        }
        pendingView = null;
        removeAllViews();
        addView(view);
    }
}
