/*
 * Tests for MainActivity's BACK-key exit dialog and its help button. back() sends the key, drains
 * the main looper and looks the dialog fragment up by tag. Between steps of a test, state lives in
 * the PRE_DEFAULT shared preferences, where KEY_IS_COMMENTED chooses between the rate prompt and
 * the exit layout with an ad. install() registers an activity for a URI scheme, so the code under
 * test finds an installed app and aims its intent at that package instead of a web address.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lordavia.audiofitplus.acts.MainActivity;
import com.lordavia.common.BroadcastHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Job 16: BACK opens the exit dialog (rate prompt before rating, exit with an ad after); help. */
@RunWith(RobolectricTestRunner.class)
public class ExitAndHelpTest {

    /**
     * Shared by the preference reads and the package-manager shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /** Installs an app whose activity answers ACTION_VIEW for the scheme. */
    private void install(String pkg, String scheme) {
        // Only the package and the intent filter matter for resolution; the ".Main" class name is
        // just a unique component.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        try {
            // The checked exception is rethrown as AssertionError so callers stay unchecked and a
            // failed install fails the test.
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static View back(MainActivity main) {
        // onKeyDown is called directly instead of dispatched; idling the main looper lets the
        // fragment be added before the tag lookup.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        DialogFragment exit = (DialogFragment) main.getFragmentManager().findFragmentByTag("BottomExitDialogFragment");
        assertTrue(exit.getDialog().isShowing());
        // The fragment's view is returned so callers can find the dialog's buttons and layouts.
        return exit.getView();
    }

    @Test
    public void beforeRatingRateOpensTheStorePageAndStoresTheFlag() {
        MainActivity main = TestSupport.startMain().get();
        final List<String> broadcasts = new ArrayList<>();
        // Counts what registerCommented delivers; rating must send exactly one broadcast.
        BroadcastHelper.registerCommented(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        });

        View exit = back(main);
        assertEquals(View.VISIBLE, exit.findViewById(R.id.rate_prompt_layout).getVisibility());
        assertEquals(View.GONE, exit.findViewById(R.id.lvAds).getVisibility());
        // In the not-yet-rated state btn_sure is the rate button.
        exit.findViewById(R.id.btn_sure).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(app.getSharedPreferences("PRE_DEFAULT", 0).getBoolean("KEY_IS_COMMENTED", false));
        assertEquals(1, broadcasts.size());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());
        // Rating leaves the activity running.
        assertFalse(main.isFinishing());

        // Once rated: one exit button, and a native ad.
        exit = back(main);
        assertEquals(View.GONE, exit.findViewById(R.id.rate_prompt_layout).getVisibility());
        assertEquals(View.GONE, exit.findViewById(R.id.btn_sure).getVisibility());
        ViewGroup ads = exit.findViewById(R.id.lvAds);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.findViewById(R.id.ad_title) != null);
        Button quit = exit.findViewById(R.id.btn_cancel);
        // In the rated layout btn_cancel is the exit button and finishes the activity.
        assertEquals(app.getString(R.string.sure_exit_app), quit.getText().toString());
        quit.performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void rateUsesTheStoreAppWhenThereAndTheOtherButtonExits() {
        // Installed before MainActivity starts, so the market scheme resolves when rate is tapped.
        install("com.android.vending", "market");
        MainActivity main = TestSupport.startMain().get();
        View exit = back(main);
        exit.findViewById(R.id.btn_sure).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        // Clearing the flag brings the rate layout back; its btn_cancel must also exit.
        app.getSharedPreferences("PRE_DEFAULT", 0).edit().remove("KEY_IS_COMMENTED").commit();
        back(main).findViewById(R.id.btn_cancel).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void helpOpensTheVideoInYouTubeWhenInstalledElseOnTheWeb() {
        MainActivity main = TestSupport.startMain().get();
        View help = TestSupport.view(main, R.id.ivHelp);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        // With no video app installed, the web address is opened; after install() the app scheme
        // is used and the intent is addressed to that package.
        assertEquals("https://www.youtube.com/watch?v=KhNHYFfYGG8", shadowOf(main).getNextStartedActivity().getDataString());

        install("com.google.android.youtube", "vnd.youtube");
        help.performClick();
        Intent youtube = shadowOf(main).getNextStartedActivity();
        assertEquals("vnd.youtube:KhNHYFfYGG8", youtube.getDataString());
        assertEquals("com.google.android.youtube", youtube.getPackage());
    }
}
