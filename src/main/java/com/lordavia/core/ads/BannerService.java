/*
 * Reports only whether its banner is currently on screen.
 */
package com.lordavia.core.ads;

/**
 * A banner ad source.
 */
public interface BannerService {
    boolean isBannerShown();
}
