// Stand-in for the Audience Network SDK (com.facebook.ads), which is not served to this build:
// only the members the app's ad managers call.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * The small "AdChoices" mark shown on a native ad row.
 */
public class AdChoicesView extends TextView {

    /**
     * nativeAd and expandable are ignored and only fixed text is shown, unlike the SDK's view,
     * which links to the ad's AdChoices page.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setText("AdChoices");
        setTextSize(10);
    }
}
