/*
 * Lets callers subscribe to and unsubscribe from availability changes of an ad source, each
 * listener getting true or false as its state flips.
 */
package com.lordavia.core.ads;

/**
 * An ad source whose listeners hear when an ad becomes available or is used up.
 */
public interface AdService {

    interface AvailabilityListener {
        void onAvailabilityChanged(boolean available);
    }

    void addListener(AvailabilityListener listener);

    void removeListener(AvailabilityListener listener);
}
