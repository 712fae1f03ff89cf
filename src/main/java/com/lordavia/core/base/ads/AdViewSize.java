/*
 * Describes a banner's width and height. The shared BANNER instance starts at 320 by 50, and its
 * setters change that one instance for every holder of it.
 */
package com.lordavia.core.base.ads;

/**
 * Size of a banner ad view, in pixels once set from the app's dimensions.
 */
public class AdViewSize {
    /**
     * The standard 320 x 50 banner.
     */
    public static final AdViewSize BANNER = new AdViewSize(320, 50);

    private int width;
    private int height;

    private AdViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
