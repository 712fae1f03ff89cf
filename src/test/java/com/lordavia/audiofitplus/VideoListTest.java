/*
 * Tests the saved-videos list over real MP4 files made by AudioToVideo from generated WAVs.
 * makeVideo also sets each file's modification time and registers its duration with the shadow
 * media player. openList grants read access, builds the list activity and waits until the adapter
 * holds the expected number of rows, counting one ad row; row lays out the RecyclerView so view
 * holders exist. The tests check ordering, row contents, phone and large layouts, opening,
 * sharing, deleting after confirmation, and the permission refusal path.
 */
package com.lordavia.audiofitplus;

import static com.lordavia.audiofitplus.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.audiofitplus.acts.VideoDetailActivity;
import com.lordavia.audiofitplus.acts.VideoListActivity;
import com.lordavia.audiofitplus.adapter.VideoListAdapter;
import com.lordavia.audiofitplus.convert.AudioToVideo;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.PermissionTipDialog;
import com.lordavia.common.widget.TitledDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Issue 6: the saved videos list over MP4s made by the app's AudioToVideo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListTest {

    /**
     * Shared by the tests to create files and to change permissions on its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // Each test starts with the static state reset, as the activities here are built directly
        // rather than through startMain.
        TestSupport.newProcess();
    }

    /** An MP4 in the Videos folder, as AudioToMVActivity saves it, with the host's media info. */
    static File makeVideo(Context app, String name, long modified, int seconds) throws Exception {
        // Each video reuses the same WAV in the cache directory, overwritten with the requested
        // length.
        File wav = TestSupport.writeWav(new File(app.getCacheDir(), "clip.wav"), seconds, 120);
        Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File mp4 = new File(StorageDirs.getVideosDir(app), name);
        new AudioToVideo(wav.getPath(), picture, mp4.getPath()).convert();
        // The modification time sets list order, as the names alone would not.
        assertTrue(mp4.setLastModified(modified));
        // The duration given here is what the row later shows, for example 1 s as 00:01.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp4.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return mp4;
    }

    static VideoListActivity openList(int rows) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        RecyclerView view = view(list, R.id.audioListView);
        // Loading runs off the main thread, so the test waits for the row count; two videos give
        // three rows because of the ad row.
        TestSupport.waitFor(() -> view.getAdapter().getItemCount() == rows);
        return list;
    }

    private static RecyclerView.ViewHolder row(VideoListActivity list, int position) {
        RecyclerView view = view(list, R.id.audioListView);
        // Measuring with unspecified specs and laying out in a fixed 2000 by 400 box makes the
        // RecyclerView bind its visible rows.
        view.measure(0, 0);
        view.layout(0, 0, 2000, 400);
        return view.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listsNewestFirstWithDateSizeIconAndAnAdRow() throws Exception {
        File older = makeVideo(app, "2024-01-01-10-00-00.mp4", 1_700_000_000_000L, 1);
        File newer = makeVideo(app, "2024-01-02-10-00-00.mp4", 1_700_000_100_000L, 1);
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A 40 pixel wide frame at time 1 tells the newer row's thumbnail apart from any default
        // icon.
        ShadowMediaMetadataRetriever.addFrame(newer.getPath(), 1, frame);

        VideoListActivity list = openList(3);
        RecyclerView view = view(list, R.id.audioListView);
        VideoListAdapter adapter = (VideoListAdapter) view.getAdapter();
        assertEquals(newer.getPath(), adapter.getItem(0).getPath());
        // The null item at position 1 is the ad row placed between the videos.
        assertNull(adapter.getItem(1));
        assertEquals(older.getPath(), adapter.getItem(2).getPath());
        LinearLayoutManager linear = (LinearLayoutManager) view.getLayoutManager();
        assertEquals(LinearLayoutManager.HORIZONTAL, linear.getOrientation());

        RecyclerView.ViewHolder first = row(list, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The row title is the modification time formatted in the default locale, not the file
        // name.
        assertEquals(format.format(new Date(newer.lastModified())),
                ((TextView) first.itemView.findViewById(R.id.fileName)).getText().toString());
        assertEquals("00:01", ((TextView) first.itemView.findViewById(R.id.tvFileSize)).getText().toString());
        ImageView icon = first.itemView.findViewById(R.id.icon);
        TestSupport.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertTrue(row(list, 1).itemView.findViewById(R.id.root) != null);

        // With the large qualifier a newly built list uses a four-span grid instead of the
        // horizontal list.
        RuntimeEnvironment.setQualifiers("+large");
        VideoListActivity large = openList(3);
        RecyclerView grid = view(large, R.id.audioListView);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void rowOpensSharesAndDeletesAfterAsking() throws Exception {
        File older = makeVideo(app, "2024-01-01-10-00-00.mp4", 1_700_000_000_000L, 1);
        File newer = makeVideo(app, "2024-01-02-10-00-00.mp4", 1_700_000_100_000L, 1);
        VideoListActivity list = openList(3);

        row(list, 0).itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(newer.getPath(), open.getStringExtra("EXTRA_VIDEO_PATH"));

        // Row 2 holds the older video, so sharing it must send that file's name.
        row(list, 2).itemView.findViewById(R.id.ivShare).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment share = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment");
        GridView choices = share.getDialog().findViewById(R.id.grid_view);
        // The share grid has five choices, the last being the other-apps icon, which starts a
        // chooser around an ACTION_SEND intent.
        assertEquals(5, choices.getAdapter().getCount());
        assertEquals(R.drawable.icon_other, choices.getAdapter().getItem(4));
        choices.performItemClick(null, 4, 0);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(older.getName()));

        row(list, 2).itemView.findViewById(R.id.ivDelete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof TitledDialog && ask.isShowing());
        // The delete button only asks; the file stays until OK is pressed.
        assertTrue(older.exists());
        ask.findViewById(R.id.butOK).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(older.exists());
        RecyclerView view = view(list, R.id.audioListView);
        // After deletion, the list holds the newer video and the ad row.
        assertEquals(2, view.getAdapter().getItemCount());
        assertEquals(newer.getPath(), ((VideoListAdapter) view.getAdapter()).getItem(0).getPath());
    }

    @Test
    public void refusedReadPermissionShowsTheTipAndCancelCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        // A denied read permission makes the activity request it with code 20 as soon as it
        // starts.
        assertEquals(20, shadowOf(list).getLastRequestedPermission().requestCode);
        // A result with empty arrays shows no tip, as happens when the request is cancelled.
        list.onRequestPermissionsResult(20, new String[0], new int[0]);
        assertNull(ShadowDialog.getLatestDialog());
        list.onRequestPermissionsResult(20, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof PermissionTipDialog && tip.isShowing());
        tip.findViewById(R.id.butCancel).performClick();
        // Cancelling the tip finishes the list activity.
        assertTrue(list.isFinishing());
    }
}
