/*
 * Gives a screen one FrameLayout type for its banner. A subclass decides what load, resume, pause
 * and destroy do, and the owning screen calls them from its own lifecycle callbacks.
 */
package com.lordavia.core.base;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A screen's banner area, driven by the screen's lifecycle. MainActivity adds it to its ad
 * container and loads it; MainActivity and AudioToMVActivity resume, pause and destroy it. Nothing
 * in the app creates one (both only check their field for null), so no banner shows.
 */
public abstract class ActivityLifecycleHelper extends FrameLayout {

    protected ActivityLifecycleHelper(Context context) {
        super(context);
    }

    public abstract void load();

    public abstract void resume();

    public abstract void pause();

    public abstract void destroy();
}
