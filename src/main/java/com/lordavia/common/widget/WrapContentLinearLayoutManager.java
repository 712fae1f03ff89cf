/*
 * Lays out RecyclerView rows in a line as LinearLayoutManager does, but catches the
 * IndexOutOfBoundsException a layout pass can throw, logs it and lets the app keep running.
 */
package com.lordavia.common.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * A LinearLayoutManager that survives the IndexOutOfBoundsException RecyclerView throws from
 * onLayoutChildren when the data changes under a layout pass.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The exception is logged with its stack trace under this class's own tag, and the
            // rest of that layout pass is dropped.
            Log.e("WrapContentLinearLayoutManager", "onLayoutChildren", e);
        }
    }
}
