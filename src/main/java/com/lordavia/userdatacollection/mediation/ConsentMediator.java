/*
 * Decides and records whether user data collection is allowed, keeping two SDK consent managers
 * and a preference store in step. requestConsent, on each subscription, either reuses a recorded
 * answer, allows collection outright outside the GDPR region, or shows a non-cancelable dialog
 * whose buttons write the flags and emit the choice. setDataCollectionAllowed pushes one flag to
 * both managers and the store, and the getters read stored flags back, defaulting to false.
 * Permission requests and their results both go through the Firebase manager, using a map that
 * merges the Cuebiq permissions with caller-supplied text.
 */
package com.lordavia.userdatacollection.mediation;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;

import com.lordavia.userdatacollection.core.PreferenceStore;
import com.lordavia.userdatacollection.core.dialog.ComplianceDialog;
import com.lordavia.userdatacollection.core.permission.RegionUtils;
import com.lordavia.userdatacollection.core.storage.SharedPreferenceStore;
import com.lordavia.userdatacollection.cuebiq.CuebiqConsentManager;
import com.lordavia.userdatacollection.firebase.FirebaseConsentManager;

import java.util.HashMap;
import java.util.Map;

public class ConsentMediator {
    /**
     * Store keys. For GDPR_COMPLIANCE_SHOWN only its presence matters: requestConsent checks
     * contains(), not the stored value.
     */
    private static final String PREFS_NAME = "mediation_usr_collection";
    private static final String GDPR_COMPLIANCE_SHOWN = "gdpr_compliance_shown";
    private static final String GIVEN_GDPR_CONSENT = "given_gdpr_consent";
    private static final String IS_GDPR_REGION = "is_gdpr_region";
    private static final String ALLOW_DATA_COLLECTION = "allow_data_collection";

    private FirebaseConsentManager firebase;
    private CuebiqConsentManager cuebiq;

    private static ConsentMediator instance;

    /**
     * The constructor is public, so getInstance is not the only way in; every instance opens its
     * store under the same PREFS_NAME.
     */
    public ConsentMediator(){
        firebase =  FirebaseConsentManager.getInstance();
        cuebiq = CuebiqConsentManager.getInstance();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static ConsentMediator getInstance() {
        if (instance == null) {
            instance = new ConsentMediator();
        }

        return instance;
    }

    public Observable<Boolean> requestConsent(final Activity activity, final boolean force) {
        // Observable.create is cold: this body runs again for every subscriber, so each
        // subscription may show its own dialog, and it must run on the Android main thread because
        // it may show one.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                final PreferenceStore store = getPreferences(activity);
                // With force false and an answer on record, emits the stored GIVEN_GDPR_CONSENT
                // (false if absent) without checking the region again.
                if (!force && store.contains(GDPR_COMPLIANCE_SHOWN)) {
                    // Already asked, return the previous setting
                    emitter.onNext(store.getBoolean(GIVEN_GDPR_CONSENT, false));
                    emitter.onComplete();
                    return;
                }

                // Outside the region, the flags are written only after onComplete, and
                // GDPR_COMPLIANCE_SHOWN is never set, so every later call checks the region again.
                if (!RegionUtils.isInGdprRegion(activity)) {
                    // non-GDPR region, always allowed
                    firebase.setAnalyticsEnabled(activity, true);
                    cuebiq.setDataCollectionEnabled(activity, true);
                    emitter.onNext(true);
                    emitter.onComplete();
                    store.putBoolean(IS_GDPR_REGION, false);
                    store.putBoolean(ALLOW_DATA_COLLECTION, true);
                    return;
                }

                // This point is reached only when the check above returned true, so the flag is
                // always written here.
                if (RegionUtils.isInGdprRegion(activity)) {
                    store.putBoolean(IS_GDPR_REGION, true);
                }

                try {
                    // Nothing is emitted until a button is clicked. Because the dialog cannot be
                    // cancelled, a button click is the only way this path finishes.
                    new ComplianceDialog.ComplianceBuilder(activity)
                            .setCancelable(false)
                            .setMessage(com.lordavia.userdatacollection.firebase.R.string.firebase_note_compliance)
                            .setFirstInfo(com.lordavia.userdatacollection.firebase.R.string.firebase_more_info, com.lordavia.userdatacollection.firebase.R.string.firebase_label_more)
                            .setSecondInfo(com.lordavia.userdatacollection.cuebiq.R.string.cuebiq_more_info, com.lordavia.userdatacollection.cuebiq.R.string.cuebiq_label_more)
                            .setNegativeButton(com.lordavia.userdatacollection.firebase.R.string.udc_label_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // setDataCollectionAllowed already writes
                                    // ALLOW_DATA_COLLECTION; writing it again below leaves the
                                    // same value.
                                    setDataCollectionAllowed(activity,false);
                                    store.putBoolean(GDPR_COMPLIANCE_SHOWN, true);
                                    store.putBoolean(GIVEN_GDPR_CONSENT, false);
                                    store.putBoolean(ALLOW_DATA_COLLECTION, false);
                                    emitter.onNext(false);
                                    emitter.onComplete();
                                }
                            })
                            .setPositiveButton(com.lordavia.userdatacollection.firebase.R.string.udc_label_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setDataCollectionAllowed(activity,true);
                                    store.putBoolean(GIVEN_GDPR_CONSENT, true);
                                    store.putBoolean(GDPR_COMPLIANCE_SHOWN, true);
                                    store.putBoolean(ALLOW_DATA_COLLECTION, true);
                                    emitter.onNext(true);
                                    emitter.onComplete();
                                }
                            })
                            .show();
                }
                catch (Exception ex){
                    // If the dialog fails, the stream completes with no item, IS_GDPR_REGION stays
                    // true and no answer is recorded, so the next call tries the dialog again.
                    ex.printStackTrace();
                    emitter.onComplete();
                }
            }
        });

    }


    /**
     * Caller entries override Cuebiq's on equal keys. For example, if Cuebiq gives {A: x, B: y}
     * and the caller passes {B: z}, the request uses {A: x, B: z}. A null map leaves Cuebiq's
     * entries unchanged.
     */
    public Observable<Pair<String, Boolean>> requestPermission(final Activity activity, int requestCode, Map<String, String> cuebiqTitleDescriptions, final boolean showRationale){
        Map<String, String> permissions = cuebiq.getPermissions(activity);
        Map<String, String> mergedPermissions = new HashMap<>(permissions);
        if (cuebiqTitleDescriptions != null){
            for(Map.Entry<String, String> tmpEntry: cuebiqTitleDescriptions.entrySet()){
                mergedPermissions.put(tmpEntry.getKey(), tmpEntry.getValue());
            }
        }

        return firebase.requestPermissions(activity, requestCode, mergedPermissions, showRationale);
    }


    /**
     * Call this from the Activity's permission callback so the Firebase manager can finish the
     * pending request.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults){
        firebase.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void setDataCollectionAllowed(Context context, boolean allowed){
        firebase.setAnalyticsEnabled(context, allowed);
        cuebiq.setDataCollectionEnabled(context, allowed);
        PreferenceStore store = getPreferences(context);
        store.putBoolean(ALLOW_DATA_COLLECTION, allowed);
    }

    /**
     * This returns false until something writes the flag, such as a consent answer, the non-GDPR
     * path or setDataCollectionAllowed.
     */
    public boolean isDataCollectionAllowed(Context context){
        return getPreferences(context).getBoolean(ALLOW_DATA_COLLECTION, false);
    }

    public boolean isGdprRegion(Context context){
        return getPreferences(context).getBoolean(IS_GDPR_REGION, false);
    }

    /**
     * A new store object is made on every call; state is shared only through PREFS_NAME.
     */
    private PreferenceStore getPreferences(Context context){

        return new SharedPreferenceStore(context, PREFS_NAME);
    }
}
