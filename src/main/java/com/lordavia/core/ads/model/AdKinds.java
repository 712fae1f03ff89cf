/*
 * Holds the state of one native ad slot, which a loader fills and pages take from. Identity comes
 * only from placement id, type and layout, so the slot's mutable state never changes equals or
 * hashCode.
 */
package com.lordavia.core.ads.model;

import android.view.View;

import com.lordavia.core.ads.AdEvents;

/**
 * One native ad slot: its placement id, type and row layout, plus the loading state, the
 * listener waiting for a view and the last loaded view with the time it arrived. Slots with the
 * same placement id, type and layout are equal.
 */
public class AdKinds {

    public enum AdType {
        TYPE_FACEBOOK_ALL, TYPE_FACEBOOK_SMALL, TYPE_ADMOB
    }

    private final String placementId;
    private final AdType adType;
    /**
     * -1 marks a slot with no row layout set. The value takes part in equals and hashCode, so
     * changing it after the slot is used as a map key would lose that entry.
     */
    private int layoutId = -1;
    private boolean loading;
    private View adView;
    /**
     * Milliseconds since the epoch when adView was loaded; it stays 0 until a view is first
     * stored.
     */
    private long time;
    private AdEvents.AdListener2 listener;

    public AdKinds(String placementId, AdType adType) {
        this.placementId = placementId;
        this.adType = adType;
    }

    public String getPlacementId() {
        return placementId;
    }

    public AdType getAdType() {
        return adType;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Hands out the loaded view and empties the slot, so one view goes to one page only; a page
     * that does not take it puts it back with cacheAdView.
     */
    public View getAdView() {
        View v = adView;
        adView = null;
        return v;
    }

    /**
     * Stores a freshly loaded view (null empties the slot), stamped with the current time.
     */
    public void setAdView(View adView) {
        cacheAdView(adView, System.currentTimeMillis());
    }

    /**
     * Puts a view back with the time it was first loaded.
     */
    public void cacheAdView(View adView, long time) {
        // Overwrites any view already held, and its time along with it.
        this.adView = adView;
        this.time = time;
    }

    /**
     * When the current view was loaded.
     */
    public long getTime() {
        return time;
    }

    public AdEvents.AdListener2 getListener() {
        return listener;
    }

    public void setListener(AdEvents.AdListener2 listener) {
        this.listener = listener;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdKinds)) return false;
        AdKinds other = (AdKinds) o;
        // Loading state, view, time and listener are left out, so a slot keeps its identity while
        // those change; placementId may be null on both sides.
        return layoutId == other.layoutId && adType == other.adType
                && (placementId == null ? other.placementId == null : placementId.equals(other.placementId));
    }

    @Override
    public int hashCode() {
        // Folds in the same three fields that equals compares. For example, a null placementId and
        // null adType with layout -1 give 31*(31*0+0)+(-1) = -1.
        return 31 * (31 * (placementId == null ? 0 : placementId.hashCode()) + (adType == null ? 0 : adType.hashCode())) + layoutId;
    }
}
