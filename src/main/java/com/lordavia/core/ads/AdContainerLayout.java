/*
 * The media callbacks only toggle setKeepScreenOn, and that flag has effect only while this view
 * sits in a visible window. Both pause and completion clear it, so a stopped or finished video
 * lets the screen sleep again.
 */
package com.lordavia.core.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds an inflated native ad row and hears its media events: the screen stays on while the ad's
 * video plays.
 */
public class AdContainerLayout extends FrameLayout {

    public AdContainerLayout(Context context) {
        super(context);
    }

    public void onMediaPlay() {
        setKeepScreenOn(true);
    }

    public void onMediaPause() {
        setKeepScreenOn(false);
    }

    public void onMediaComplete() {
        setKeepScreenOn(false);
    }
}
