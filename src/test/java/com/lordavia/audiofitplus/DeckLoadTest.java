/*
 * Robolectric tests that load tracks onto MainActivity's decks through the AudiosAct picker. A WAV
 * is written to the cache directory, registered in MediaStore, picked through an
 * activity-for-result intent, and the deck's BPM label, title, remaining time and waveforms are
 * then checked. Picker results never flow back on their own: each click that starts a picker must
 * be matched by a nextPicker call and a receiveResult call to MainActivity. The static helpers at
 * the end (wav, pick, load, text, touch, tap, tapWave) are also imported by the other deck tests.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lordavia.audiofitplus.acts.AudiosAct;
import com.lordavia.audiofitplus.acts.MainActivity;
import com.lordavia.common.widget.WaveformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Job 2: loading tracks on the decks through the picker (AudiosAct over MediaStore). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DeckLoadTest {

    @Test
    public void pickerListsTheTrackAndBothDecksLoad() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // The later assertions come from these arguments: 8 seconds shows as "-00:08" and 120 bpm
        // as "120.0".
        File track = wav("house.wav", 8, 120);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DATA, track.getAbsolutePath());
        row.put(MediaStore.Audio.Media.TITLE, "house");
        // The row makes "house" appear in the picker's all-audio list; the same ContentValues
        // object is reused further down with another path and title.
        main.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);

        // A tap on the empty disc opens one picker; back returns nothing and the disc opens it again.
        View disc = TestSupport.view(main, R.id.playA);
        // Two taps on an empty disc must start only one picker, so the second nextPicker call
        // below returns null.
        tap(disc);
        tap(disc);
        // Permission requests started with the activity are skipped here, so the first picker
        // intent is what comes back.
        IntentForResult first = nextPicker(main);
        assertNull(nextPicker(main));
        // The picker is built from the captured intent so it sees the same extras MainActivity put
        // on it.
        AudiosAct picker = Robolectric.buildActivity(AudiosAct.class, first.intent).setup().get();
        picker.onBackPressed();
        // The cancelled result is delivered to main before the next tap, which must open a fresh
        // picker.
        shadowOf(main).receiveResult(first.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        tap(disc);
        IntentForResult started = nextPicker(main);
        assertTrue(started.intent.getBooleanExtra(AudiosAct.EXTRA_IS_SELECT, false));

        AudiosAct select = Robolectric.buildActivity(AudiosAct.class, started.intent).setup().get();
        // The inserted MediaStore row is listed under the all-audio choice.
        select.findViewById(R.id.rbAllAudio).performClick();
        View[] found = new View[1];
        // The list fills asynchronously; the one-element array lets the lambda hand the found row
        // out to the test.
        TestSupport.waitFor(() -> (found[0] = row(select.getWindow().getDecorView(), "house")) != null);
        found[0].performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(track.getAbsolutePath(), result.getData().getPath());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The sync label only contains a newline once the BPM is shown, as "120.0\nSYNC", so
        // waiting on it means loading has finished before the other fields are read.
        TestSupport.waitFor(() -> text(main, R.id.syncTopA).contains("\n"));
        assertEquals("120.0\nSYNC", text(main, R.id.syncTopA));
        assertEquals("house.wav", text(main, R.id.tvTitleA));
        assertEquals("-00:08", text(main, R.id.timeA));
        assertEquals(View.VISIBLE, main.findViewById(R.id.timeA).getVisibility());
        assertTrue(((WaveformView) main.findViewById(R.id.waveViewA)).hasData());
        assertTrue(((WaveformView) main.findViewById(R.id.rollWaveViewA)).hasData());

        // Same flow through the load helper for deck B: 6 seconds at 100 bpm gives "100.0" and
        // "-00:06".
        load(main, R.id.addMusicB, wav("slow.wav", 6, 100));
        assertEquals("100.0\nSYNC", text(main, R.id.syncTopB));
        assertEquals("slow.wav", text(main, R.id.tvTitleB));
        assertEquals("-00:06", text(main, R.id.timeB));
        assertTrue(((WaveformView) main.findViewById(R.id.waveViewB)).hasData());
        assertTrue(((WaveformView) main.findViewById(R.id.rollWaveViewB)).hasData());

        // Deck A's picker marks its track; another row's tap moves the mark, and the track can be picked again.
        row.put(MediaStore.Audio.Media.DATA, new File(track.getParentFile(), "slow.wav").getAbsolutePath());
        row.put(MediaStore.Audio.Media.TITLE, "slow");
        main.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        TestSupport.view(main, R.id.addMusicA).performClick();
        AudiosAct again = Robolectric.buildActivity(AudiosAct.class, nextPicker(main).intent).setup().get();
        again.findViewById(R.id.rbAllAudio).performClick();
        View decor = again.getWindow().getDecorView();
        TestSupport.waitFor(() -> row(decor, "house") != null && row(decor, "slow") != null);
        // The row of the track already on deck A starts checked.
        assertTrue(((RadioButton) row(decor, "house").findViewById(R.id.rbSelect)).isChecked());
        row(decor, "slow").performClick();
        // Gives the list time to rebind before the moved mark is checked.
        TestSupport.pass(100);
        assertFalse(((RadioButton) row(decor, "house").findViewById(R.id.rbSelect)).isChecked());
        // Tapping the already-loaded track still returns it as the picker's result.
        row(decor, "house").performClick();
        assertEquals(track.getAbsolutePath(), shadowOf(again).getResultIntent().getData().getPath());
    }

    /** A file the engine can't open (deck A: no title, no track for the picker) or decode (deck B): the dialog, whose button reopens the picker. */
    @Test
    public void loadErrorsShowTheDialogThatReopensThePicker() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // A file that exists but holds text instead of wave data, so it can be opened but not
        // decoded.
        File notWav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(notWav)) {
            out.write("ID3 not a wave file".getBytes("US-ASCII"));
        }
        // Never created, so opening it fails.
        File missing = new File(notWav.getParentFile(), "gone.wav");
        // Each add button is paired with the request code the reopened picker must use: 1 for deck
        // A, 2 for deck B.
        int[][] cases = {{R.id.addMusicA, 1}, {R.id.addMusicB, 2}};
        File[] files = {missing, notWav};
        for (int i = 0; i < 2; i++) {
            pick(main, cases[i][0], files[i]);
            // The error dialog appears asynchronously after the load result is handled.
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.play_error), ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
            // The dialog's button starts the picker again for the same deck.
            dialog.findViewById(R.id.butCancel).performClick();
            IntentForResult again = nextPicker(main);
            assertEquals(cases[i][1], again.requestCode);
            // After a failed open, deck A keeps an empty title and the reopened picker carries no
            // selected path.
            if (files[i] == missing) {
                assertEquals("", text(main, R.id.tvTitleA));
                assertNull(again.intent.getStringExtra(AudiosAct.EXTRA_SELECT_AUDIO_PATH));
            }
            // Cancelling clears this picker so the next iteration's add click starts a new one.
            shadowOf(main).receiveResult(again.intent, Activity.RESULT_CANCELED, null);
        }
        assertEquals(View.INVISIBLE, main.findViewById(R.id.timeA).getVisibility());
    }

    // ---- shared by the deck tests ----

    static File wav(String name, double seconds, double bpm) throws IOException {
        // Writes the WAV through TestSupport into the app cache directory and returns that file.
        return TestSupport.writeWav(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), seconds, bpm);
    }

    /** Clicks the deck's add button and answers the picker with the file. */
    static void pick(MainActivity main, int addButton, File file) {
        TestSupport.view(main, addButton).performClick();
        IntentForResult started = nextPicker(main);
        // The result's data is a Uri parsed from a bare path, so its getPath returns the file
        // path; no MediaStore row is needed.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(file.getAbsolutePath())));
    }

    /** The next activity started for a result that is the picker (the start also asks for permissions). */
    static IntentForResult nextPicker(MainActivity main) {
        IntentForResult next;
        // Each call consumes one queued start, so skipped intents are gone for good; the loop
        // returns null once the queue is empty.
        while ((next = shadowOf(main).getNextStartedActivityForResult()) != null) {
            // Intents without a component are compared as null, which never equals the picker's
            // class name.
            if (AudiosAct.class.getName().equals(next.intent.getComponent() == null ? null : next.intent.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Loads a WAV through the add button and waits until the deck shows its BPM. */
    static void load(MainActivity main, int addButton, File file) {
        pick(main, addButton, file);
        // Any button other than addMusicA maps to deck B's sync label.
        int sync = addButton == R.id.addMusicA ? R.id.syncTopA : R.id.syncTopB;
        TestSupport.waitFor(() -> text(main, sync).contains("\n"));
    }

    static String text(Activity activity, int id) {
        return ((TextView) TestSupport.view(activity, id)).getText().toString();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One pointer, down time equal to event time, no meta state; the event goes straight to
        // the view without the looper.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(View view) {
        // Down and up at the view's centre, with no move in between.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Taps a waveform at the given fraction of its width. */
    static void tapWave(MainActivity main, int wave, float fraction) {
        View view = TestSupport.view(main, wave);
        // x is a fraction of the width, for example 0.25 of a 400-pixel wave gives 100; y stays 5
        // pixels from the top.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * fraction, 5);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() * fraction, 5);
    }

    /** The shown list row whose file name is the given title. */
    private static View row(View view, String title) {
        // Depth-first search of the view tree; only shown RecyclerViews are checked, and only
        // their attached children, so rows scrolled out of view are not found.
        if (view instanceof RecyclerView && view.isShown()) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.fileName);
                // An exact, case-sensitive match of the row's fileName text; the first match found
                // is returned.
                if (name != null && title.contentEquals(name.getText())) {
                    return list.getChildAt(i);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
