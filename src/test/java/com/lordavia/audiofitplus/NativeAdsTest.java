/*
 * Tests that native ad rows appear in the audio and video lists, the save progress dialog and the
 * exit dialog, and disappear while the purchase or no-ad-period preferences say so. Ads load
 * asynchronously, so the checks wait or idle the main looper and count ad views by their ad_title
 * id through adRows. Preferences are written straight into PRE_DEFAULT with pref() before the
 * activity under test starts, because some screens read them only when they start. A local
 * broadcast of removeAdAction is the path that hides ads in a list that is already open.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.audiofitplus.acts.AudioToMVActivity;
import com.lordavia.audiofitplus.acts.AudiosAct;
import com.lordavia.audiofitplus.acts.MainActivity;
import com.lordavia.audiofitplus.acts.VideoListActivity;
import com.lordavia.common.BroadcastHelper;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.adcontrol.NativeAdProvider;
import com.lordavia.core.ads.AdEvents;
import com.lordavia.core.ads.model.AdKinds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job 17: native ad rows (NativeAdProvider, NativeAdManager, the Audience Network stand-in) in the
 * lists, the progress dialog and the exit dialog; none while the purchase flags say so.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // Granted up front so the lists can read storage without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Counts every view with id ad_title in the subtree, whatever its visibility, so each ad
     * layout with one title counts as one row.
     */
    private static int adRows(View view) {
        int rows = view.getId() == R.id.ad_title ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows += adRows(((ViewGroup) view).getChildAt(i));
            }
        }
        return rows;
    }

    private static int adRows(Activity activity) {
        return adRows(activity.getWindow().getDecorView());
    }

    /**
     * A Long is stored with putLong; any other value is cast to Boolean, so another type throws
     * ClassCastException.
     */
    private void pref(String key, Object value) {
        if (value instanceof Long) {
            app.getSharedPreferences("PRE_DEFAULT", 0).edit().putLong(key, (Long) value).commit();
        } else {
            app.getSharedPreferences("PRE_DEFAULT", 0).edit().putBoolean(key, (Boolean) value).commit();
        }
    }

    private void video() throws Exception {
        // An empty file in the app's videos directory; the MediaInfo gives it a 1000 ms duration
        // and no preparation delay, so the shadow media player can report it.
        File file = new File(StorageDirs.getVideosDir(app), "clip.mp4");
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static RecyclerView.Adapter<?> videoList(VideoListActivity activity) {
        return ((RecyclerView) TestSupport.view(activity, R.id.audioListView)).getAdapter();
    }

    private static View exitDialog(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        // Unlike the exit-dialog helper in ExitAndHelpTest, this does not assert that the dialog
        // is showing.
        return main.getFragmentManager().findFragmentByTag("BottomExitDialogFragment").getView();
    }

    @Test
    public void adRowsShowInTheAudioAndVideoLists() {
        TestSupport.startMain();
        final AudiosAct audios = Robolectric.buildActivity(AudiosAct.class, new Intent(app, AudiosAct.class)).setup().get();
        // The ad row arrives after loading, so the count is polled instead of read once.
        TestSupport.waitFor(() -> adRows(audios) == 1);

        final VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        TestSupport.waitFor(() -> adRows(videos) == 1);
    }

    /**
     * Stores the loaded view into slot i and returns true; failures leave the slot null.
     */
    private static AdEvents.AdListener2 into(final View[] got, final int i) {
        return new AdEvents.AdListener2() {
            @Override
            public boolean onLoadAdView(View adView) {
                got[i] = adView;
                return true;
            }

            @Override
            public void onAdFailed() {
            }
        };
    }

    @Test
    public void slotsLoadingTogetherEachGetTheirOwnAd() {
        // A page's own equal copy of the list slot, and the big list slot, both asked before any load answers.
        AdKinds listSlot = new AdKinds(NativeAdProvider.listAd.getPlacementId(), AdKinds.AdType.TYPE_FACEBOOK_SMALL);
        listSlot.setLayoutId(R.layout.list_ad_small_view);
        View[] got = new View[2];
        NativeAdProvider.getInstance().loadView(listSlot, into(got, 0));
        NativeAdProvider.getInstance().loadView(NativeAdProvider.bigListAd, into(got, 1));
        ShadowLooper.idleMainLooper();

        assertEquals("Ad YOUR_FACEBOOK_PLACEMENT_ID_LIST", ((TextView) got[0].findViewById(R.id.ad_title)).getText().toString());
        assertEquals("Ad YOUR_FACEBOOK_PLACEMENT_ID_BIG_LIST", ((TextView) got[1].findViewById(R.id.ad_title)).getText().toString());
    }

    @Test
    public void theProgressDialogShowsAnAdWhileTheVideoIsSaved() throws Exception {
        File wav = TestSupport.writeWav(new File(app.getCacheDir(), "mix.wav"), 1, 120);
        // A 1-second WAV, registered so the media player can report its duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(app, AudioToMVActivity.class)
                .putExtra("EXTRA_AUDIO_PATH", wav.getAbsolutePath()).putExtra("EXTRA_IS_SAVE_AS_VIDEO", true);
        AudioToMVActivity mv = Robolectric.buildActivity(AudioToMVActivity.class, intent).setup().get();

        TestSupport.view(mv, R.id.butSave).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Idling runs the ad load so the dialog's ad area holds one row.
        ShadowLooper.idleMainLooper();
        assertEquals(1, adRows(progress.findViewById(R.id.lvFacebookAds)));
        // Waits for the save to finish and close the dialog so no work is left running after the
        // test.
        TestSupport.waitFor(() -> !progress.isShowing());
    }

    @Test
    public void boughtRemovalShowsNoneAndTheBroadcastHidesThem() throws Exception {
        video();
        TestSupport.startMain();
        VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        // Two items: the one video and one ad row.
        TestSupport.waitFor(() -> videoList(videos).getItemCount() == 2);

        pref("KEY_IS_BUY_REMOVE_AD", true);
        BroadcastHelper.sendLocalBroadcast(new Intent(BroadcastHelper.removeAdAction));
        // Gives the receiver and adapter time to drop the ad row after the broadcast.
        TestSupport.pass(300);
        assertEquals(1, videoList(videos).getItemCount());
        assertEquals(0, adRows(videos));

        // A list started after the flag is set shows only the video.
        VideoListActivity again = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        TestSupport.waitFor(() -> videoList(again).getItemCount() == 1);
        // Marks the app as rated so the exit dialog uses its ad layout, which must still stay
        // hidden.
        pref("KEY_IS_COMMENTED", true);
        MainActivity main = TestSupport.startMain().get();
        View exit = exitDialog(main);
        assertEquals(View.GONE, exit.findViewById(R.id.lvAds).getVisibility());
        assertEquals(0, adRows(exit));
    }

    @Test
    public void aNoAdPeriodShowsNoneUntilItExpires() {
        pref("KEY_IS_COMMENTED", true);
        // Expiry one minute ahead means no ad; one millisecond in the past means the ad is back.
        pref("KEY_NO_AD_EXPIRE", System.currentTimeMillis() + 60000);
        MainActivity main = TestSupport.startMain().get();
        assertEquals(0, adRows(exitDialog(main)));

        pref("KEY_NO_AD_EXPIRE", System.currentTimeMillis() - 1);
        MainActivity later = TestSupport.startMain().get();
        assertEquals(1, adRows(exitDialog(later)));
    }
}
