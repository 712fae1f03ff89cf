/*
 * Checks what MainActivity does about data-collection consent on its first start. The
 * ConsentMediator singleton and the SIM country decide whether the device is in the GDPR region.
 * Each test sets the country, starts MainActivity through TestSupport.startMain, then reads the
 * consent dialog, the stored answer, Firebase's collection flag and the last permission request
 * from Robolectric shadows. A second start within the same test shows whether the answer was kept,
 * because the latest alert dialog must still be the first one.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Pair;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lordavia.audiofitplus.acts.MainActivity;
import com.lordavia.common.widget.PermissionTipDialog;
import com.lordavia.userdatacollection.mediation.ConsentMediator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 1: consent at the first start (no dialog outside a GDPR region; inside, the compliance
 * dialog, whose answer is kept), then permission request 11 and the location tip.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance for the whole process, so an answer given at one startMain is still there at
     * the next within a test.
     */
    private final ConsentMediator consent = ConsentMediator.getInstance();

    @Before
    public void normalPermissionsGrantedAtInstall() {
        // A device grants the manifest's normal permissions at install; only location is asked.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
    }

    private void simCountry(String iso) {
        // The region check follows the SIM country: "us" counts as outside, "de" and "fr" as
        // inside.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private boolean firebaseCollecting() {
        // FirebaseAnalytics' collection flag, read by reflection from its private
        // collectionEnabled field.
        return ReflectionHelpers.getField(FirebaseAnalytics.getInstance(app), "collectionEnabled");
    }

    private String html(int res) {
        // Strings holding HTML markup are compared as the text a TextView would show, with the
        // tags removed.
        return Html.fromHtml(app.getString(res)).toString();
    }

    @Test
    public void outsideTheRegionCollectionIsAllowedWithoutDialogAndLocationIsAsked() {
        simCountry("us");
        MainActivity main = TestSupport.startMain().get();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(consent.isDataCollectionAllowed(main));
        assertFalse(consent.isGdprRegion(main));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Request 11 asks only for fine location, because the normal permissions were granted
        // before the test.
        assertEquals(11, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void refusedLocationShowsTheTipAndGrantedShowsNone() {
        MainActivity main = TestSupport.startMain().get();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<Pair<String, Boolean>> answers = new ArrayList<>();
        // requestPermission emits pairs of permission and granted flag. The list collects them so
        // the latest answer can be read after each result.
        consent.requestPermission(main, 11, null, false).subscribe(answers::add);

        main.onRequestPermissionsResult(11, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Pair.create(location[0], false), answers.get(answers.size() - 1));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof PermissionTipDialog && tip.isShowing());
        // The tip shows its text in the view whose id is desc_read_phone_state, here filled with
        // the location description.
        assertEquals(html(R.string.desc_access_fine_location),
                ((TextView) tip.findViewById(R.id.desc_read_phone_state)).getText().toString());
        tip.findViewById(R.id.butCancel).performClick();

        main.onRequestPermissionsResult(11, location, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting after the tip was cancelled opens no new dialog: the latest dialog is still the
        // cancelled tip.
        assertSame(tip, ShadowDialog.getLatestDialog());
    }

    @Test
    public void inTheRegionTheDialogShowsTheNotesAndCancelIsKept() {
        simCountry("de");
        MainActivity main = TestSupport.startMain().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(html(R.string.firebase_note_compliance), text(dialog, R.id.message1));
        assertEquals(html(R.string.firebase_more_info), text(dialog, R.id.message2));
        assertEquals(html(R.string.cuebiq_more_info), text(dialog, R.id.message3));
        assertEquals(app.getString(R.string.firebase_label_more), text(dialog, R.id.anchor1));
        assertEquals(app.getString(R.string.cuebiq_label_more), text(dialog, R.id.anchor2));
        // The permission request waits for the answer.
        assertNull(shadowOf(main).getLastRequestedPermission());

        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(consent.isDataCollectionAllowed(main));
        assertFalse(firebaseCollecting());
        assertTrue(consent.isGdprRegion(main));
        // Only after the answer is the location request made, still with code 11.
        assertEquals(11, shadowOf(main).getLastRequestedPermission().requestCode);

        MainActivity next = TestSupport.startMain().get();
        // The second start shows no dialog and reuses the stored refusal.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(consent.isDataCollectionAllowed(next));
    }

    @Test
    public void inTheRegionConfirmAllowsCollectionAndIsNotAskedAgain() {
        simCountry("fr");
        TestSupport.startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(consent.isDataCollectionAllowed(app));
        assertTrue(firebaseCollecting());

        TestSupport.startMain();
        // The same holds for a confirmation: no new dialog, and collection stays allowed.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(consent.isDataCollectionAllowed(app));
    }
}
