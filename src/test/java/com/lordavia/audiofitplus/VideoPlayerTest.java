/*
 * Checks under Robolectric that VideoDetailActivity plays a saved MP4. The first test opens the
 * player straight from an intent, then uses prepare() in place of the media framework: it feeds
 * the shadow VideoView a real MediaPlayer. It then advances the main looper clock and taps views
 * to check times, the seek bar, the play/pause icon and the controls hiding. The second test
 * reaches the player by clicking the first row of VideoListActivity, opens the share dialog,
 * deletes the clip and waits until the list's adapter has reloaded without it. Every test starts
 * from TestSupport.newProcess.
 */
package com.lordavia.audiofitplus;

import static com.lordavia.audiofitplus.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.lordavia.audiofitplus.acts.VideoDetailActivity;
import com.lordavia.audiofitplus.acts.VideoListActivity;
import com.lordavia.audiofitplus.adapter.VideoListAdapter;
import com.lordavia.core.ads.util.TimeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Issue 6: VideoDetailActivity playing a saved MP4, opened from the list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        TestSupport.newProcess();
    }

    private VideoDetailActivity openPlayer(String path) {
        // The extra's key must match the one VideoDetailActivity reads. setup() runs create, start
        // and resume, so the views exist and the VideoView has already been given its path when
        // this returns.
        Intent intent = new Intent(app, VideoDetailActivity.class).putExtra("EXTRA_VIDEO_PATH", path);
        return Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
    }

    /** The host's VideoView: prepared with the file's player, which starts as onPrepared asks. */
    private static MediaPlayer prepare(VideoView video, String path) throws Exception {
        ShadowVideoView shadow = shadowOf(video);
        // Fails early if the activity did not pass the extra's path to the VideoView unchanged.
        assertEquals(path, shadow.getVideoPath());
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // The shadow only reports a duration it is told. It gets the real player's length here
        // (3000 ms for the 3-second clip), which the test later expects in tvEndTime and as the
        // seek bar's max.
        shadow.setDuration(player.getDuration());
        video.start();
        // The listener gets the test's own MediaPlayer, so player.isPlaying() afterwards shows
        // whether onPrepared started it.
        shadow.getOnPreparedListener().onPrepared(player);
        return player;
    }

    private static int icon(VideoDetailActivity activity) {
        // Reads the resource id the play/pause button's current drawable was created from, so it
        // can be compared with R.drawable.ic_pause or ic_play.
        return shadowOf(((ImageView) view(activity, R.id.ivPlay)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsWithControlsThatHideAndASeekBar() throws Exception {
        // The checks of 3000 and "00:03" below rest on this clip lasting 3 seconds.
        File mp4 = VideoListTest.makeVideo(app, "2024-01-01-10-00-00.mp4", 1_700_000_000_000L, 3);
        VideoDetailActivity activity = openPlayer(mp4.getPath());
        VideoView video = view(activity, R.id.videoView);
        View controls = view(activity, R.id.llBottomControlView);
        SeekBar bar = view(activity, R.id.sbProgress);
        TextView start = view(activity, R.id.tvStartTime);
        MediaPlayer player = prepare(video, mp4.getPath());
        assertTrue(player.isPlaying());
        assertEquals("00:03", ((TextView) view(activity, R.id.tvEndTime)).getText().toString());
        // The bar's range is the duration in milliseconds, so a progress value is a position in
        // ms.
        assertEquals(3000, bar.getMax());
        assertEquals(R.drawable.ic_pause, icon(activity));

        // Controls hide after 2 s of playing, and a tap on the video brings them back.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.GONE, view(activity, R.id.llTop).getVisibility());
        AudioToVideoTest.tap(video, 10);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // Dragging the bar seeks; the next tick shows the new time.
        AudioToVideoTest.tap(bar, bar.getWidth() / 2f);
        // A tap at half the width of a 3000 ms bar should seek to about 1500 ms. The 150 ms of
        // slack allows for the tap not landing exactly at half the range.
        assertEquals(1500, video.getCurrentPosition(), 150);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The expected text is built from the position read at this moment, so the check holds
        // whether or not the position moved during the idle second.
        assertEquals(TimeFormat.format(video.getCurrentPosition()), start.getText().toString());

        // Pause switches the icon and keeps the controls up; play switches it back.
        view(activity, R.id.ivPlay).performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.ic_play, icon(activity));
        // 2.1 s is past the 2 s hide delay, so controls that are still visible afterwards show
        // that pausing stops the auto-hide.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, controls.getVisibility());
        view(activity, R.id.ivPlay).performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(activity));

        // The end shows the whole duration, and the controls stay.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        // After completion, both the time text and the bar must show the full 3000 ms, not the
        // last position the ticker set.
        assertEquals("00:03", start.getText().toString());
        assertEquals(3000, bar.getProgress());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void shareAndDeleteFromThePlayerThenTheListReloads() throws Exception {
        File older = VideoListTest.makeVideo(app, "2024-01-01-10-00-00.mp4", 1_700_000_000_000L, 1);
        File newer = VideoListTest.makeVideo(app, "2024-01-02-10-00-00.mp4", 1_700_000_100_000L, 1);
        VideoListActivity list = VideoListTest.openList(3);
        RecyclerView rows = view(list, R.id.audioListView);
        VideoListAdapter adapter = (VideoListAdapter) rows.getAdapter();
        // Row 0 must be the newer file, because that is the one checked as deleted below.
        // Robolectric only records the started intent, so the detail activity is built from
        // getNextStartedActivity.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        VideoDetailActivity activity = Robolectric.buildActivity(VideoDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        view(activity, R.id.butShare).performClick();
        // Lets the dialog fragment's pending transaction run before it is looked up by tag.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment"));

        view(activity, R.id.butDelete).performClick();
        // The file is gone and the player is finishing at once, but the list reloads later, hence
        // waitFor. Adapter items may be null, so both the wait and the loop guard for that before
        // comparing paths.
        assertFalse(newer.exists());
        assertTrue(activity.isFinishing());
        TestSupport.waitFor(() -> adapter.getItemCount() > 0 && adapter.getItem(0) != null
                && adapter.getItem(0).getPath().equals(older.getPath()));
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertTrue(adapter.getItem(i) == null || !adapter.getItem(i).getPath().equals(newer.getPath()));
        }
    }
}
