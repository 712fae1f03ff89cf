/*
 * Scales dp by the display density and rounds the result, so 16 dp at density 2.625 gives 42 px.
 */
package com.lordavia.core.util.tool;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels of the device's screen.
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
