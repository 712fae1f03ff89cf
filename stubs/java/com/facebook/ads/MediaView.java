// Stand-in for the Audience Network SDK (com.facebook.ads), which is not served to this build:
// only the members the app's ad managers call. The stand-in ads have no video, so the view stays
// empty and its listener is never called.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The media (image or video) area of a native ad row; usable in layouts.
 */
public class MediaView extends FrameLayout {

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
    }

    public void setListener(MediaViewListener listener) {
    }
}
