/*
 * Covers the settings screen reached from the main screen's settings button. Each row is clicked
 * and the activity intent it starts, or the share dialog it shows, is checked. The toolbar's back
 * button finishes the screen. A second test sets the SIM country so the data-collection switch
 * appears, accepts the start-up consent dialog, and checks that the switch toggles the consent
 * mediator's setting.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;

import com.lordavia.audiofitplus.acts.AudiosAct;
import com.lordavia.audiofitplus.acts.MainActivity;
import com.lordavia.audiofitplus.acts.SettingActivity;
import com.lordavia.audiofitplus.acts.VideoListActivity;
import com.lordavia.audiofitplus.fragment.ShareDialogFragment;
import com.lordavia.common.ShareUtils;
import com.lordavia.userdatacollection.mediation.ConsentMediator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 15: the settings screen from MainActivity's settings button, its rows and the data switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Shared by both tests; the region test changes its telephony shadow before starting the main
     * screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric only records the intent, so the settings activity is built from that intent to
     * receive the same extras.
     */
    private static SettingActivity openSettings(MainActivity main) {
        TestSupport.view(main, R.id.ivSetting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static Intent click(SettingActivity settings, int id) {
        TestSupport.view(settings, id).performClick();
        // Idling first lets any work the click posted run, so a started activity is recorded
        // before it is read; a row that starts nothing gives null.
        ShadowLooper.idleMainLooper();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void eachRowReachesItsScreenOrCall() {
        SettingActivity settings = openSettings(TestSupport.startMain().get());

        Intent recordings = click(settings, R.id.tvMyRecordings);
        assertEquals(AudiosAct.class.getName(), recordings.getComponent().getClassName());
        // Opened from settings, the recordings list must not be in its pick-a-file mode.
        assertFalse(recordings.getBooleanExtra(AudiosAct.EXTRA_IS_SELECT, false));
        assertEquals(VideoListActivity.class.getName(),
                click(settings, R.id.tvMyVideos).getComponent().getClassName());
        // The more-apps row opens a store search whose URL is checked exactly.
        assertEquals("https://play.google.com/store/search?q=pub:MiKite",
                click(settings, R.id.tvMoreApps).getDataString());

        // Sharing shows a dialog fragment found by its tag, not an activity, so the returned
        // intent is ignored.
        click(settings, R.id.tvShareApp);
        ShareDialogFragment share = (ShareDialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("ShareDialogFragment");
        assertNotNull(share);
        assertEquals(ShareUtils.ContentType.APP, share.getArguments().getSerializable("ARGS_SHARE_TYPE"));
        // Outside a GDPR region there is no data-collection switch.
        assertEquals(View.GONE, TestSupport.view(settings, R.id.layoutDataCollection).getVisibility());

        Toolbar toolbar = TestSupport.view(settings, R.id.toolbar);
        // The toolbar's navigation button is its ImageButton child; clicking it must finish the
        // settings activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(settings.isFinishing());
    }

    @Test
    public void inTheRegionTheSwitchChangesDataCollection() {
        // A SIM country inside the region, set before the main screen starts, makes it show the
        // consent dialog that is confirmed next.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("at");
        MainActivity main = TestSupport.startMain().get();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_confirm).performClick();
        ConsentMediator consent = ConsentMediator.getInstance();
        SettingActivity settings = openSettings(main);

        assertEquals(View.VISIBLE, TestSupport.view(settings, R.id.layoutDataCollection).getVisibility());
        SwitchCompat data = TestSupport.view(settings, R.id.swDataCollection);
        // After the start-up consent is confirmed the switch starts on, and each click flips the
        // mediator's stored answer.
        assertTrue(data.isChecked());
        data.performClick();
        assertFalse(consent.isDataCollectionAllowed(settings));
        data.performClick();
        assertTrue(consent.isDataCollectionAllowed(settings));
    }
}
