/*
 * Lays out RecyclerView items in a grid of spanCount columns as GridLayoutManager does, but
 * catches an IndexOutOfBoundsException thrown during layout, logs it and keeps the app running.
 */
package com.lordavia.common.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * A GridLayoutManager that survives the IndexOutOfBoundsException RecyclerView throws from
 * onLayoutChildren when the data changes under a layout pass.
 */
public class WrapGridLayoutManager extends GridLayoutManager {

    public WrapGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The exception is logged with its stack trace under this class's own tag, and
            // whatever remained of that layout pass is skipped.
            Log.e("WrapGridLayoutManager", "onLayoutChildren", e);
        }
    }
}
