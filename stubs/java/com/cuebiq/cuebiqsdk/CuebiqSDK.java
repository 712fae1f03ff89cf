// Stand-in for the Cuebiq SDK (com.cuebiq.cuebiqsdk), which is not served to this build: it keeps
// the collection switch in memory and collects nothing.
package com.cuebiq.cuebiqsdk;

import android.content.Context;

public class CuebiqSDK {
    private static boolean collectionEnabled;

    public static void enableSDKCollection(Context context) {
        collectionEnabled = true;
    }

    public static void disableSDKCollection(Context context) {
        collectionEnabled = false;
    }
}
