package com.lordavia.core.ads;

/**
 * A full-screen ad source; BasicAdService and ActivityAdService say how it is shown.
 */
public interface InterstitialService {

    /**
     * Handed along with a load or show request.
     */
    interface InterstitialCallback {
    }
}
