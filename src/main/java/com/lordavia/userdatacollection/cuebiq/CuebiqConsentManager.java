/*
 * Turns the Cuebiq SDK's data collection on or off, records the choice under a boolean key in its
 * own shared-preference store, and describes the one location permission it needs through
 * PermissionMessages. A shared instance comes from the synchronized getInstance, but the public
 * constructor still lets callers make separate ones.
 */
package com.lordavia.userdatacollection.cuebiq;

import io.reactivex.ObservableEmitter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.cuebiq.cuebiqsdk.CuebiqSDK;
import com.lordavia.userdatacollection.core.PreferenceStore;
import com.lordavia.userdatacollection.core.permission.PermissionMessages;
import com.lordavia.userdatacollection.core.storage.SharedPreferenceStore;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class CuebiqConsentManager {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static CuebiqConsentManager instance;

    /**
     * Weak keys let an Activity be garbage collected without its entry being removed by hand.
     */
    private WeakHashMap<Activity, Map<Integer, ObservableEmitter>> pendingCallbacks;
    private WeakHashMap<Activity, Map<Integer, List>> pendingRationales;

    private WeakHashMap<Activity, Map<Integer, ObservableEmitter>> pendingEmitters;

    public CuebiqConsentManager() {
        pendingCallbacks = new WeakHashMap<>(1);
        pendingRationales = new WeakHashMap<>(1);

        pendingEmitters = new WeakHashMap<>(1);
    }

    public static synchronized CuebiqConsentManager getInstance() {
        if (instance == null) {
            instance = new CuebiqConsentManager();
        }

        return instance;
    }

    /**
     * The SDK call and the stored flag are always written together, so the preference matches the
     * last state set through this method.
     */
    public void setDataCollectionEnabled(Context context, boolean enabled) {
        PreferenceStore preferenceStore = getPreferenceStore(context);

        if (enabled) {
            CuebiqSDK.enableSDKCollection(context);
            preferenceStore.putBoolean("allow_data_collection", true);
        } else {
            CuebiqSDK.disableSDKCollection(context);
            preferenceStore.putBoolean("allow_data_collection", false);
        }
    }

    public Map<String, String> getPermissions(Context context) {
        return PermissionMessages.describePermissions(context,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                });
    }

    /**
     * Builds a new wrapper on each call over the same named file, a different file from the
     * Firebase manager's, so the shared key does not collide.
     */
    private PreferenceStore getPreferenceStore(Context context) {
        return new SharedPreferenceStore(context, "cuebiq_usr_collection");
    }

}
