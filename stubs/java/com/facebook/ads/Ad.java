// Stand-in for the Audience Network SDK (com.facebook.ads), which is not served to this build:
// only the members the app's ad managers call.
package com.facebook.ads;

/**
 * A loaded or loading ad, as handed to AdListener.
 */
public interface Ad {
}
