/*
 * Asks for the runtime permissions that Firebase analytics needs, plus any the caller adds,
 * reports each one as an emitted (permission, granted) pair, and turns analytics collection on or
 * off with the choice saved. requestPermissions returns a cold Observable: on subscribe it emits
 * the permissions already granted, asks the platform for the rest, and stores the emitter and the
 * optional rationale texts in weak maps keyed by activity and request code. The host Activity must
 * pass its permission result to onRequestPermissionsResult. That method emits the outcomes, clears
 * the stored state, and then either completes or shows a rationale dialog whose buttons emit a
 * final marker pair and complete.
 */
package com.lordavia.userdatacollection.firebase;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lordavia.userdatacollection.core.PreferenceStore;
import com.lordavia.userdatacollection.core.dialog.RationaleDialog;
import com.lordavia.userdatacollection.core.permission.PermissionMessages;
import com.lordavia.userdatacollection.core.storage.SharedPreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FirebaseConsentManager {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static FirebaseConsentManager instance;

    /**
     * Emitters waiting for a permission result, keyed by activity and then by request code; weak
     * keys drop the entry once an activity is collected.
     */
    private WeakHashMap<Activity, Map<Integer, ObservableEmitter>> pendingCallbacks;
    /**
     * Rationale messages for the requested permissions, in request order; they are stored only
     * when showRationale was true.
     */
    private WeakHashMap<Activity, Map<Integer, List>> pendingRationales;

    public FirebaseConsentManager() {
        pendingCallbacks = new WeakHashMap<>(1);
        pendingRationales = new WeakHashMap<>(1);
    }

    public static synchronized FirebaseConsentManager getInstance() {
        if (instance == null) {
            instance = new FirebaseConsentManager();
        }

        return instance;
    }

    /**
     * Nothing runs until subscription, and each new subscription checks and requests again;
     * extraPermissions may be null.
     */
    public Observable<Pair<String, Boolean>> requestPermissions(final Activity activity, final int requestCode,
                                                                final Map<String, String> extraPermissions, final boolean showRationale) {
        return Observable.create(new ObservableOnSubscribe<Pair<String, Boolean>>() {
            @Override
            public void subscribe(ObservableEmitter<Pair<String, Boolean>> emitter) throws Exception {
                // Runtime permission checks and requests exist only from API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    List<String> reqList = new ArrayList<>();
                    List<String> rationaleList = null;
                    if (showRationale) {
                        rationaleList = new ArrayList<>();
                    }

                    Map<String, String> permissionMessages = getPermissions(activity);

                    // Merges into a copy, so on a duplicate key the caller's message replaces the
                    // built-in one.
                    Map<String, String> permissionMap = new HashMap<>(permissionMessages);
                    if (extraPermissions != null) {
                        for (Map.Entry<String, String> entry : extraPermissions.entrySet()) {
                            permissionMap.put(entry.getKey(), entry.getValue());
                        }
                    }

                    // HashMap order is unspecified, so the order of emitted grants can vary, but
                    // rationaleList stays aligned with reqList because both are appended in the
                    // same pass.
                    for (Map.Entry<String, String> entry : permissionMap.entrySet()) {
                        String permission = entry.getKey();
                        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            reqList.add(permission);

                            if (showRationale) {
                                rationaleList.add(entry.getValue());
                            }
                        } else {
                            emitter.onNext(new Pair(permission, true));
                        }
                    }

                    // Example: if INTERNET and WAKE_LOCK are granted and ACCESS_NETWORK_STATE is
                    // not, two true pairs are emitted now, one permission is requested, and the
                    // stream stays open until the result is forwarded.
                    if (reqList.size() > 0) {
                        String permissions[] = new String[reqList.size()];
                        reqList.toArray(permissions);
                        activity.requestPermissions(permissions, requestCode);

                        Map<Integer, ObservableEmitter> callbacksByCode = new HashMap<>();
                        callbacksByCode.put(requestCode, emitter);
                        // Puts in a fresh map, so only the latest request code stays pending for
                        // this activity.
                        pendingCallbacks.put(activity, callbacksByCode);

                        if (showRationale) {
                            Map<Integer, List> rationalesByCode = new HashMap<>();
                            rationalesByCode.put(requestCode, rationaleList);
                            pendingRationales.put(activity, rationalesByCode);
                        }
                    } else {
                        // Everything is already granted, so a marker pair is emitted and the
                        // stream completes without a platform request.
                        emitter.onNext(new Pair<String, Boolean>("ent_no_req", true));
                        emitter.onComplete();
                    }
                } else {
                    // Before API 23 every permission is granted at install, so nothing needs requesting.
                    emitter.onNext(new Pair<String, Boolean>("ent_no_req", true));
                    emitter.onComplete();
                }
            }
        });
    }

    public void onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Either lookup is null when this activity has no stored request.
        Map<Integer, ObservableEmitter> callbackMap = pendingCallbacks.get(activity);
        Map<Integer, List> rationaleMap = pendingRationales.get(activity);

        List rationaleList = null;
        Map<String, String> rationaleMessages = null;
        boolean showRationale = false;

        // Whether rationales were stored for this code decides if denied permissions collect
        // messages for the dialog.
        if (rationaleMap != null && rationaleMap.containsKey(requestCode)) {
            rationaleList = rationaleMap.get(requestCode);
            rationaleMessages = new HashMap();
            showRationale = true;
        }


        // A result for an unknown request code is ignored and leaves the stored state unchanged.
        if (callbackMap != null && callbackMap.containsKey(requestCode)) {
            final ObservableEmitter emitter = callbackMap.get(requestCode);
            if (emitter != null) {
                // permissions and grantResults are parallel arrays from the platform callback.
                for (int i = 0; i < permissions.length; i++) {
                    String perm = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        emitter.onNext(new Pair<String, Boolean>(perm, true));
                    } else {
                        emitter.onNext(new Pair<String, Boolean>(perm, false));

                        if (showRationale) {
                            // Indexes rationaleList by the result position, so this depends on the
                            // result listing permissions in the order they were requested.
                            rationaleMessages.put(perm, (String)rationaleList.get(i));
                        }
                    }
                }

                // The dialog appears only if at least one permission was denied; completion then
                // waits for a dialog button.
                if (showRationale && rationaleMessages.size() > 0) {
                    pendingRationales.remove(activity);
                    showRationaleDialog(activity, rationaleMessages, emitter);
                } else {
                    pendingRationales.remove(activity);
                    emitter.onComplete();
                }
            }

            // Removes the whole activity entry, not just this request code.
            pendingCallbacks.remove(activity);
        }

    }

    /**
     * Acts only when the value differs from the stored flag, which defaults to false. For example,
     * stored false with enabled true turns collection on and stores true, while a repeated value
     * calls nothing.
     */
    public void setAnalyticsEnabled(Context context, boolean enabled) {
        PreferenceStore preferenceStore = getPreferenceStore(context);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        boolean prev = preferenceStore.getBoolean("allow_data_collection", false);
        if (prev && !enabled) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
            preferenceStore.putBoolean("allow_data_collection", false);
        } else if (!prev && enabled) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
            preferenceStore.putBoolean("allow_data_collection", true);
        }
    }

    /**
     * A fixed set of three permissions, each paired with its description text.
     */
    public final Map<String, String> getPermissions(Context context) {
        return PermissionMessages.describePermissions(context,
                new String[] {
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.WAKE_LOCK
                });
    }

    /**
     * Each button emits one marker pair, either a cancel or a go-to-settings marker, and then
     * completes the request stream.
     */
    private void showRationaleDialog(final Activity activity, Map<String, String> permissions,
                                     final ObservableEmitter emitter) {
        RationaleDialog.RationaleBuilder dialogBuilder = new RationaleDialog.RationaleBuilder(activity);
        dialogBuilder.setPermissions(permissions);
        dialogBuilder.setNegativeListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                emitter.onNext(new Pair("ent_cancel", true));
                emitter.onComplete();
            }

        }).setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                emitter.onNext(new Pair("ent_goto_set", true));
                emitter.onComplete();
            }
        });

        dialogBuilder.show();
    }

    /**
     * Uses a different file name from the Cuebiq manager, so the shared key name stays separate.
     */
    private PreferenceStore getPreferenceStore(Context context) {
        return new SharedPreferenceStore(context, "firebase_usr_collection");
    }

}
