/*
 * A single yes-or-no check that an ad source consults before it loads ads.
 */
package com.lordavia.core.ads;

/**
 * Says whether an ad source may load ads.
 */
public interface AdEnabledProvider {
    boolean isEnabled();
}
