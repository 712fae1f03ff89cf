// Stand-in for Firebase Analytics (com.google.firebase.analytics), which is not served to this
// build: one instance per process that keeps what it is told in memory and sends nothing.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new HashMap<>();
    private boolean collectionEnabled = true;
    private String screenName;
    private String screenClass;

    /** Collection starts as the application's meta-data firebase_analytics_collection_enabled says: on when absent. */
    private FirebaseAnalytics(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                collectionEnabled = metaData.getBoolean("firebase_analytics_collection_enabled", true);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        // Stores any name and value as given. Firebase itself drops names over 24 characters and
        // values over 36, and a null value there removes the property.
        userProperties.put(name, value);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        this.screenName = screenName;
        this.screenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
    }
}
