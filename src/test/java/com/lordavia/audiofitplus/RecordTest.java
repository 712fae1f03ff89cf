/*
 * Drives recording on the main screen end to end: a generated WAV is loaded onto deck A and
 * played, the record button is toggled, and the engine's output file is read back to check its
 * length and loudness against the wall-clock time between the two clicks. The stop opens a save
 * dialog. Saving writes the named copy, registers it with the content provider and opens a detail
 * dialog that can play, seek and delete it. Other tests cover an empty name and cancel, a file the
 * player cannot open, and the storage permission request that guards the record button.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.audiofitplus.acts.MainActivity;
import com.lordavia.audiofitplus.engine.Engine;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.AudioDetailDialog;
import com.lordavia.common.widget.PermissionTipDialog;
import com.lordavia.common.widget.SaveFileDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/** Job 10: record the mix, the save dialog and the saved-audio dialog from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Rebuilt for every test by setUp, so no activity state carries over between tests.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Granted before the activity starts so the record click goes straight to recording; the
        // permission test denies it again itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = TestSupport.startMain().get();
    }

    @Test
    public void recordingOfAPlayingDeckIsSavedRegisteredAndPlayable() throws Exception {
        // Twenty seconds at 120 BPM puts a click every 22050 samples, so deck A is still audible
        // during the 1.5 s recording.
        File track = TestSupport.writeWav(new File(RuntimeEnvironment.getApplication().getFilesDir(), "beat.wav"), 20, 120);
        TestSupport.view(main, R.id.addMusicA).performClick();
        // The deck's add button starts a picker for a result; the test answers it with the
        // generated file.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(track)));
        TextView remaining = TestSupport.view(main, R.id.timeA);
        // The remaining-time label only reads -00:20 once the track has been decoded onto the
        // deck, so play is pressed after that.
        TestSupport.waitFor(() -> remaining.getText().toString().startsWith("-00:20"));
        TestSupport.view(main, R.id.playBtnA).performClick();

        ImageButton record = TestSupport.view(main, R.id.record);
        // The start time is taken before the first click and the two end times around the second,
        // so the recording must lie between least and most.
        long start = System.nanoTime();
        record.performClick();
        assertTrue(record.getDrawable() instanceof AnimationDrawable);
        TestSupport.pass(1500);
        long least = (System.nanoTime() - start) / 1000000;
        record.performClick();
        long most = (System.nanoTime() - start) / 1000000;
        // Stopping the recording is expected to leave deck A's play button unselected.
        assertFalse(TestSupport.view(main, R.id.playBtnA).isSelected());

        SaveFileDialog save = (SaveFileDialog) ShadowDialog.getLatestDialog();
        EditText name = save.findViewById(R.id.filename);
        File audios = StorageDirs.getAudiosDir(main);
        // The dialog's pre-filled name already names the file the engine wrote, so its length and
        // loudness can be read before any save.
        long recordedMs = wavMs(new File(audios, name.getText() + ".wav"), true);
        // The 30 ms slack on each side absorbs the engine thread's start and stop latency against
        // the test clock.
        assertTrue(least + " <= " + recordedMs + " <= " + most, recordedMs >= least - 30 && recordedMs <= most + 30);
        File saved = new File(audios, "my mix.wav");
        // Registered before the save so the shadow player reports this duration for the new path
        // when the detail dialog opens it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) recordedMs, 0));
        name.setText("my mix");
        save.findViewById(R.id.butOK).performClick();
        // Saving finishes off the main thread, so the test waits for the detail dialog rather than
        // checking right after the click.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AudioDetailDialog);

        // The renamed copy must hold exactly the same number of samples; loudness is not checked a
        // second time.
        assertEquals(recordedMs, wavMs(saved, false));
        try (Cursor row = main.getContentResolver().query(
                MediaStore.Audio.Media.getContentUriForPath(saved.getAbsolutePath()),
                new String[]{MediaStore.Audio.Media.DURATION}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{saved.getAbsolutePath()}, null)) {
            // The saved file must have a MediaStore row, matched by its absolute path in the DATA
            // column, whose duration equals the measured length.
            assertTrue(row.moveToFirst());
            assertEquals(recordedMs, row.getLong(0));
        }

        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.findViewById(R.id.tvSaveSucceed).isShown());
        assertEquals(saved.getAbsolutePath(), ((TextView) detail.findViewById(R.id.tvFileName)).getText().toString());
        detail.findViewById(R.id.ibPlay).performClick();
        // After 1.2 s of playing, the progress bar has moved and the clock shows whole seconds, so
        // it reads 00:01.
        TestSupport.pass(1200);
        assertTrue(((SeekBar) detail.findViewById(R.id.sbProgress)).getProgress() > 0);
        TextView time = detail.findViewById(R.id.tvCurrentTime);
        assertEquals("00:01", time.getText().toString());
        // Pauses playback before seeking so the clock cannot move on after the seek.
        detail.findViewById(R.id.ibPlay).performClick();
        SeekBar bar = detail.findViewById(R.id.sbProgress);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and up at x = 1, halfway down the bar, seeks to the very start; after a
            // further second paused, the clock must read 00:00.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, bar.getHeight() / 2f, 0));
        }
        TestSupport.pass(1000);
        assertEquals("00:00", time.getText().toString());

        detail.findViewById(R.id.btnDelete).performClick();
        // Delete removes the file at once and reports the file name in a toast.
        assertFalse(saved.exists());
        assertEquals(main.getString(R.string.delete_succeed, saved.getName()), ShadowToast.getTextOfLatestToast());
    }

    /** Records 200 ms of the mix and types the name into the save dialog that the stop opens. */
    private SaveFileDialog recordBriefly(String name) {
        ImageButton record = TestSupport.view(main, R.id.record);
        record.performClick();
        TestSupport.pass(200);
        record.performClick();
        // The second click opens the save dialog synchronously, so it is already the latest dialog
        // here.
        SaveFileDialog save = (SaveFileDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.filename)).setText(name);
        return save;
    }

    @Test
    public void emptyNameIsRefusedAndCancelDiscardsTheRecording() {
        SaveFileDialog save = recordBriefly("");
        save.findViewById(R.id.butOK).performClick();
        // An empty name keeps the dialog open and only shows a toast.
        assertTrue(save.isShowing());
        assertEquals(main.getString(R.string.file_not_empty), ShadowToast.getTextOfLatestToast());

        save.findViewById(R.id.butCancel).performClick();
        TestSupport.pass(200);
        assertFalse(save.isShowing());
        // No other dialog may open after cancel. The engine must forget the recorded file name and
        // the record button must stop animating.
        assertSame(save, ShadowDialog.getLatestDialog());
        assertNull(((Engine) ReflectionHelpers.getField(main, "engine")).getRecordFileName());
        assertFalse(((ImageButton) TestSupport.view(main, R.id.record)).getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void aRecordingThePlayerCannotOpenDoesNotPlay() {
        SaveFileDialog save = recordBriefly("gone");
        DataSource gone = DataSource.toDataSource(new File(StorageDirs.getAudiosDir(main), "gone.wav").getAbsolutePath());
        ShadowMediaPlayer.addMediaInfo(gone, new ShadowMediaPlayer.MediaInfo(200, 0));
        // The save reads the file on a pool thread; by the time its dialog opens it can't be opened.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Only players created on the main looper get the exception, so the save's read on the
            // pool thread still succeeds.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowMediaPlayer.addException(gone, new FileNotFoundException("gone.wav"));
            }
        });
        save.findViewById(R.id.butOK).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AudioDetailDialog);
        Dialog detail = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.ibPlay).performClick();
        TestSupport.pass(1200);
        // With the file failing to open, a play click must leave progress at zero instead of
        // advancing.
        assertEquals(0, ((SeekBar) detail.findViewById(R.id.sbProgress)).getProgress());
    }

    @Test
    public void storagePermissionCode10RefusedShowsTheTipGrantedStartsRecording() {
        // With storage denied, the record click asks for permission with request code 10 instead
        // of recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageButton record = TestSupport.view(main, R.id.record);
        record.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // A denial shows the tip dialog with the storage text in its description view, and
        // recording does not start.
        main.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof PermissionTipDialog && tip.isShowing());
        assertEquals(main.getString(R.string.desc_write_external_storage),
                ((TextView) tip.findViewById(R.id.desc_read_phone_state)).getText().toString());
        assertFalse(record.getDrawable() instanceof AnimationDrawable);

        // A later grant for the same request code starts recording without a further click.
        main.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(record.getDrawable() instanceof AnimationDrawable);
    }

    /** The length of a 44.1 kHz stereo 16-bit WAV the engine wrote; optionally checks it has sound. */
    private static long wavMs(File file, boolean loud) throws Exception {
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            // In the canonical 44-byte WAV header, the data chunk's size sits at byte 40 and is
            // little-endian, hence the byte reversal.
            wav.seek(40);
            byte[] data = new byte[Integer.reverseBytes(wav.readInt())];
            wav.readFully(data);
            int loudest = 0;
            for (int i = 0; i < data.length; i += 2) {
                // Each sample is two little-endian bytes; masking the low byte keeps its sign bit
                // from spreading before the cast back to short.
                loudest = Math.max(loudest, Math.abs((short) (data[i] & 0xff | data[i + 1] << 8)));
            }
            // The threshold of 10000 out of 32767 is only checked when loud is set, as for the
            // engine's own output.
            assertTrue("the mix has sound", !loud || loudest > 10000);
            // Four bytes per stereo 16-bit frame: for example, 264600 data bytes are 66150 frames,
            // which is 1500 ms at 44100 Hz.
            return data.length / 4 * 1000L / 44100;
        }
    }
}
