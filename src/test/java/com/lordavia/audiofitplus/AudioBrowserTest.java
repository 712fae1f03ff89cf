/*
 * Runs the audio browser under Robolectric against a MediaStore provider that keeps its cursors,
 * with one recording in the app's audio folder and one song outside it. The tests read the lists
 * by laying out the RecyclerViews themselves, then drive the recording's detail dialog: ringtone,
 * share, save as video and delete. Playback is faked per file through ShadowMediaPlayer, and the
 * write-settings permission through the shadowed AppOpsManager.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.audiofitplus.acts.AudioToMVActivity;
import com.lordavia.audiofitplus.acts.AudiosAct;
import com.lordavia.audiofitplus.media.AudioMediaHelper;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.AudioDetailDialog;
import com.lordavia.common.widget.TitledDialog;
import com.lordavia.host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 12: the audio browser (AudiosAct as SettingActivity opens it) and the detail dialog it opens. */
@RunWith(RobolectricTestRunner.class)
public class AudioBrowserTest {

    private AudiosAct browser;
    private File recording;
    private File song;

    @Before
    public void setUp() throws Exception {
        // The list is static, so cursors from an earlier test are dropped before the provider is
        // registered again.
        KeptCursors.cursors.clear();
        // Registering under MediaStore's authority sends every MediaStore query and insert made by
        // the app to KeptCursors.
        Robolectric.setupContentProvider(KeptCursors.class, MediaStore.AUTHORITY);
        recording = TestSupport.writeWav(new File(StorageDirs.getAudiosDir(RuntimeEnvironment.getApplication()), "take.wav"), 2, 120);
        // Registered as the app's own 2000 ms WAV, so it is the single row of the my_audio list.
        AudioMediaHelper.insertAudioFile(recording, 2000, AudioMediaHelper.AudioFormat.WAV);
        song = TestSupport.writeWav(new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.wav"), 3, 100);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, song.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, "song");
        values.put(MediaStore.Audio.Media.ARTIST, "Band");
        // Inserted straight into MediaStore from outside the audio folder, so it shows only under
        // all audio.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        for (File f : new File[]{recording, song}) {
            // Both files get a 2000 ms duration with no preparation delay, so the faked player can
            // open them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // setup takes the activity through create, start and resume, so its list fragments exist
        // before rows is called.
        browser = Robolectric.buildActivity(AudiosAct.class, new Intent(RuntimeEnvironment.getApplication(), AudiosAct.class)).setup().get();
    }

    /** The host's MediaStore, keeping each cursor it hands out. */
    public static class KeptCursors extends MediaStoreProvider {
        /**
         * A copy-on-write list lets queries add cursors while a test iterates over it, without a
         * ConcurrentModificationException.
         */
        static final List<Cursor> cursors = new CopyOnWriteArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // Cursors are kept even after they are closed, so isClosed can still be asked of them
            // later.
            cursors.add(cursor);
            return cursor;
        }
    }

    /** The audio rows a list shows, waiting until it has the given count. */
    private List<View> rows(String tag, int count) {
        RecyclerView list = browser.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.recycler_view);
        List<View> rows = new ArrayList<>();
        TestSupport.waitFor(() -> {
            // Measuring and laying out on every poll lets the RecyclerView bind rows for any data
            // that arrived since the last try.
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 1200);
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Children without a fileName view are not audio rows and are left out of the
                // count.
                if (list.getChildAt(i).findViewById(R.id.fileName) != null) {
                    rows.add(list.getChildAt(i));
                }
            }
            // Polling stops once the count matches, so asking for 0 waits until the list is empty.
            return rows.size() == count;
        });
        return rows;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.fileName)).getText().toString();
    }

    private AudioDetailDialog openDetail() {
        // The more button of the only recording row opens the detail dialog, which is then read
        // back as the latest dialog.
        rows("my_audio", 1).get(0).findViewById(R.id.more).performClick();
        return (AudioDetailDialog) ShadowDialog.getLatestDialog();
    }

    /** The user's "modify system settings" switch for the app. */
    private void writeSettings(int mode) {
        // The mode is keyed by this process's uid and the activity's package name.
        shadowOf(browser.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), browser.getPackageName(), mode);
    }

    @Test
    public void listsMyRecordingsAndAllAudioAndPreviewsARow() throws Exception {
        List<View> mine = rows("my_audio", 1);
        assertEquals("take.wav", title(mine.get(0)));
        // The recording's 2000 ms duration is shown as whole seconds, "2s".
        assertEquals("2s", ((TextView) mine.get(0).findViewById(R.id.album)).getText().toString());
        assertEquals(View.VISIBLE, mine.get(0).findViewById(R.id.more).getVisibility());

        // An upper-case extension is listed too; a file the player can't open shows the error, and each tap tries again.
        File loud = TestSupport.writeWav(new File(song.getParentFile(), "LOUD.WAV"), 1, 120);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, loud.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, "loud");
        browser.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Opening this file in the faked player throws, so it can never play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(loud.getAbsolutePath()), new IOException("unreadable"));
        TestSupport.view(browser, R.id.rbAllAudio).performClick();
        List<String> titles = new ArrayList<>();
        for (View row : rows("all_audio", 3)) {
            titles.add(title(row));
        }
        // containsAll is used because the test does not fix the order of the list.
        assertTrue(titles.containsAll(List.of("song", "take.wav", "loud")));
        for (int tap = 1; tap <= 2; tap++) {
            rows("all_audio", 3).get(titles.indexOf("loud")).performClick();
            TestSupport.pass(100);
            // The toast count equals the tap number, and no playing animation is left on the row.
            assertEquals(tap, ShadowToast.shownToastCount());
            assertFalse(((ImageView) rows("all_audio", 3).get(titles.indexOf("loud")).findViewById(R.id.icon)).getDrawable() instanceof AnimationDrawable);
        }

        // The first tap on song starts playback and shows the animated icon; the second tap stops
        // it, and the icon is static again.
        for (boolean playing : new boolean[]{true, false}) {
            rows("all_audio", 3).get(titles.indexOf("song")).performClick();
            TestSupport.pass(100);
            assertEquals(playing, ((ImageView) rows("all_audio", 3).get(titles.indexOf("song")).findViewById(R.id.icon)).getDrawable() instanceof AnimationDrawable);
        }
        // Every MediaStore query of the lists closes its cursor.
        TestSupport.waitFor(() -> KeptCursors.cursors.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void ringtoneNeedsWriteSettingsThenBecomesTheDefault() {
        AudioDetailDialog detail = openDetail();
        // Before any action, the dialog hides its player row and the saved notice.
        assertEquals(View.GONE, detail.findViewById(R.id.playLL).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tvSaveSucceed).getVisibility());
        // The dialog shows the recording's full path, not just its name.
        assertEquals(recording.getAbsolutePath(), ((TextView) detail.findViewById(R.id.tvFileName)).getText().toString());

        writeSettings(AppOpsManager.MODE_ERRORED);
        detail.findViewById(R.id.butSetPhoneRinging).performClick();
        // Without write permission, the tap only sends the user to the system's write-settings
        // screen and leaves the ringtone unset.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(browser).getNextStartedActivity().getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(browser, RingtoneManager.TYPE_RINGTONE));

        writeSettings(AppOpsManager.MODE_ALLOWED);
        detail.findViewById(R.id.butSetPhoneRinging).performClick();
        // Once writing is allowed, the default ringtone becomes a MediaStore URI whose last
        // segment is the row's _ID.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(browser, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = browser.getContentResolver().query(ringtone, new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media._ID + "=?", new String[]{ringtone.getLastPathSegment()}, null)) {
            assertTrue(row.moveToFirst());
            // The ringtone row points at the recording, is flagged as a ringtone and is titled
            // with the file name minus its .wav.
            assertEquals(recording.getAbsolutePath(), row.getString(0));
            assertEquals(1, row.getInt(1));
            assertEquals("take", row.getString(2));
        }
        assertEquals(browser.getString(R.string.set_phone_ringing_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAndSaveAsVideoOpenAudioToVideo() {
        AudioDetailDialog detail = openDetail();
        for (int id : new int[]{R.id.butShare, R.id.butSaveAsVideo}) {
            detail.findViewById(id).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(AudioToMVActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(recording.getAbsolutePath(), started.getStringExtra("EXTRA_AUDIO_PATH"));
            // The default passed is the opposite of the expected value, so a missing extra fails
            // the check; only save as video sets it to true.
            assertEquals(id == R.id.butSaveAsVideo, started.getBooleanExtra("EXTRA_IS_SAVE_AS_VIDEO", !(id == R.id.butSaveAsVideo)));
        }
    }

    @Test
    public void deleteAsksFirstThenRemovesTheRow() {
        openDetail().findViewById(R.id.btnDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Delete first opens a TitledDialog and leaves the file in place until the user confirms.
        assertTrue(confirm instanceof TitledDialog);
        assertTrue(recording.exists());
        confirm.findViewById(R.id.butOK).performClick();
        assertFalse(recording.exists());
        // Waits until the my_audio list has no audio rows left.
        rows("my_audio", 0);
    }
}
