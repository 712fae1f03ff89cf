/*
 * Checks that the application object is MyApp and that the main screen shows both deck play
 * buttons and the EQ, FX, loop and record controls.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lordavia.audiofitplus.acts.MainActivity;
import com.lordavia.common.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: MyApp, then MainActivity with both decks, the pads and the panel buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsOnTheDjScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        MainActivity main = TestSupport.startMain().get();
        // TestSupport.view fails by id name if a control is absent, so this loop also checks that
        // each view exists.
        for (int id : new int[]{R.id.playA, R.id.playB, R.id.eq, R.id.fx, R.id.loop, R.id.record}) {
            assertEquals(View.VISIBLE, TestSupport.view(main, id).getVisibility());
        }
    }
}
