/*
 * A single callback that reports true when the ad appeared and false otherwise.
 */
package com.lordavia.core.ads.util;

/**
 * Told whether a requested ad show actually took place.
 */
public interface ShowCallback {
    void onShowResult(boolean shown);
}
