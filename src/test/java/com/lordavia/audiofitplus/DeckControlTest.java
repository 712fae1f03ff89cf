/*
 * Exercises MainActivity's two decks with clicks and raw touch events on a fixed 1280 x 800 dp
 * landscape screen at mdpi. At that density one dp is one pixel, so the pixel coordinates used in
 * the tests land on known parts of each view. Tracks are synthetic WAVs from DeckLoadTest.wav,
 * given a length in seconds and a BPM, and are loaded through DeckLoadTest.load. The tests read
 * the remaining-time label, the waveforms' play positions, the tempo and SYNC labels and slider
 * progress. The mixer test records the mix to a WAV and measures it with recordedLevel.
 */
package com.lordavia.audiofitplus;

import static com.lordavia.audiofitplus.DeckLoadTest.load;
import static com.lordavia.audiofitplus.DeckLoadTest.tapWave;
import static com.lordavia.audiofitplus.DeckLoadTest.text;
import static com.lordavia.audiofitplus.DeckLoadTest.touch;
import static com.lordavia.audiofitplus.DeckLoadTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.lordavia.audiofitplus.acts.MainActivity;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.SaveFileDialog;
import com.lordavia.common.widget.WaveformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Jobs 3-6: play/pause, seeking with the waveform and the disc, tempo and SYNC, the mixer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DeckControlTest {

    @Test
    public void playMovesThePlayheadPauseHoldsItAndTheEndResetsTheDeck() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        load(main, R.id.addMusicA, wav("short.wav", 3, 120));
        View play = TestSupport.view(main, R.id.playBtnA);
        WaveformView wave = TestSupport.view(main, R.id.waveViewA);
        play.performClick();
        assertTrue(play.isSelected());
        // The label counts down the time left, so in a 3 s track "-00:01" means more than 1 s has
        // played, which the next line checks.
        TestSupport.waitFor(() -> text(main, R.id.timeA).equals("-00:01"));
        assertTrue(wave.getPlayPosition() > 1000);
        play.performClick();
        assertFalse(play.isSelected());
        // The deck stays paused for 1.2 s before play resumes.
        TestSupport.pass(1200);
        // Played on while paused, the deck would be past 2 s by the next poll.
        play.performClick();
        TestSupport.pass(150);
        assertEquals("-00:01", text(main, R.id.timeA));
        // Left to run, the deck stops by itself at the end and returns to the full "-00:03", with
        // both waves back at 0.
        TestSupport.waitFor(() -> !play.isSelected());
        assertEquals("-00:03", text(main, R.id.timeA));
        assertEquals(0, wave.getPlayPosition(), 0);
        assertEquals(0, ((WaveformView) TestSupport.view(main, R.id.rollWaveViewA)).getPlayPosition(), 0);
    }

    @Test
    public void waveformTouchAndDiscDragSeek() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // 6 s give fewer wave points (150 a second) than the view has pixels: the drawn wave ends at x = 899.
        load(main, R.id.addMusicA, wav("six.wav", 6, 120));
        WaveformView wave = TestSupport.view(main, R.id.waveViewA);
        // The argument is a fraction of the view's width. 450 px is the middle of the 900 drawn
        // columns, so the seek lands at 3000 of 6000 ms.
        tapWave(main, R.id.waveViewA, 450f / wave.getWidth());
        assertEquals(3000, wave.getPlayPosition(), 10);
        assertEquals("-00:03", text(main, R.id.timeA));
        // The poll turns the disc with the playhead; a quarter turn from there seeks 90 x 10 ms on.
        TestSupport.view(main, R.id.playBtnA).performClick();
        // Half a second of play from 3 s. The position read after pausing is where the disc turn
        // starts from.
        TestSupport.pass(500);
        TestSupport.view(main, R.id.playBtnA).performClick();
        double polled = wave.getPlayPosition();
        assertTrue(polled > 3200);
        View disc = TestSupport.view(main, R.id.playA);
        // r is half the smaller half-size of the disc, so both touch points sit well inside it.
        float cx = disc.getWidth() / 2f, cy = disc.getHeight() / 2f, r = Math.min(cx, cy) / 2;
        // Down to the right of the centre, then a move to below it. Because y grows downward, this
        // is a 90-degree clockwise turn.
        touch(disc, MotionEvent.ACTION_DOWN, cx + r, cy);
        touch(disc, MotionEvent.ACTION_MOVE, cx, cy + r);
        touch(disc, MotionEvent.ACTION_UP, cx, cy + r);
        TestSupport.pass(200);
        assertEquals(polled + 900, wave.getPlayPosition(), 1);
        // The label truncates. For example, polled 3700 leaves 6000 - 3700 - 900 = 1400 ms, shown
        // as "-00:01".
        assertEquals("-00:0" + (int) ((6000 - polled - 900) / 1000), text(main, R.id.timeA));
    }

    @Test
    public void tempoSliderChangesTheBpmAndSyncMatchesTheOtherDeck() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // The rolling waves show, so they are laid out before the tracks load.
        TestSupport.view(main, R.id.switchWaveBig).performClick();
        TestSupport.pass(50);
        load(main, R.id.addMusicA, wav("a.wav", 8, 120));
        load(main, R.id.addMusicB, wav("b.wav", 8, 110));
        SeekBar tempo = TestSupport.view(main, R.id.tempoASeekBar);
        WaveformView roll = TestSupport.view(main, R.id.rollWaveViewA);
        // The rolling wave's columns per second before any tempo change.
        double fps = roll.getFps();
        // A tap at the middle of the bar's width, on its top edge.
        touch(tempo, MotionEvent.ACTION_DOWN, tempo.getWidth() / 2f, 1);
        touch(tempo, MotionEvent.ACTION_UP, tempo.getWidth() / 2f, 1);
        // 158.4 is 120 x 1.32.
        assertEquals("158.4\nSYNC", text(main, R.id.syncTopA));
        // A long click on SYNC resets A to its own 120 BPM and the slider to 500, its rate-1
        // position.
        TestSupport.view(main, R.id.syncTopA).performLongClick();
        assertEquals("120.0\nSYNC", text(main, R.id.syncTopA));
        assertEquals(500, tempo.getProgress());
        // Back at rate 1 the rolling wave's play head and beat lines use the columns per second of the start.
        assertEquals(fps, roll.getFps(), 0);
        // A short click matches deck B's 110 BPM.
        TestSupport.view(main, R.id.syncTopA).performClick();
        assertEquals("110.0\nSYNC", text(main, R.id.syncTopA));
        // The slider stands where its own mapping gives the synced rate: a one-step nudge keeps about 110.
        tempo.setProgress(tempo.getProgress() + 1);
        assertEquals(110, Double.parseDouble(text(main, R.id.syncTopA).split("\n")[0]), 0.2);
        // SYNC on B shows A's BPM as it now plays: already B's.
        TestSupport.view(main, R.id.syncTopB).performClick();
        assertEquals("110.0\nSYNC", text(main, R.id.syncTopB));
    }

    /** The crossfader, volume and EQ sliders shape the recorded mix; a new track starts at full volume, flat EQ. */
    @Test
    public void eqPanelVolumeAndCrossfaderShapeTheMix() throws Exception {
        // Recording writes a WAV to storage, so the write permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = TestSupport.startMain().get();
        // At 3000 BPM the 20 ms clicks join: a steady 60 Hz tone under the quiet 440 Hz one.
        load(main, R.id.addMusicA, wav("hum.wav", 8, 3000));
        double full = recordedLevel(main);
        // The unchanged mix of a steady loud tone, used as the reference for every later level.
        assertTrue(full > 15000);
        TestSupport.view(main, R.id.eq).performClick();
        TestSupport.pass(50);
        View panel = TestSupport.view(main, R.id.layout_eq_a);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, TestSupport.view(main, R.id.layout_eq_b).getVisibility());
        assertEquals(View.GONE, TestSupport.view(main, R.id.midRl).getVisibility());
        SeekBar volume = panel.findViewById(R.id.volSeekBar), low = panel.findViewById(R.id.eqLowSeekBar);
        SeekBar fader = TestSupport.view(main, R.id.volABSeekBar);
        // At the right end the crossfader reads 1000 and leaves almost nothing of deck A in the
        // recording.
        slide(fader, fader.getWidth() - 1, fader.getHeight() / 2f);
        assertEquals(1000, fader.getProgress());
        assertTrue(recordedLevel(main) < 10);
        slide(fader, fader.getWidth() / 2f, fader.getHeight() / 2f);
        // With the fader back in the middle, a volume tap at half the slider's height gives about
        // 500. The RMS then halves, within a tenth of the full level.
        slide(volume, 5, volume.getHeight() / 2f);
        assertEquals(500, volume.getProgress(), 10);
        assertEquals(full / 2, recordedLevel(main), full / 10);
        // A tap at y = 1, the top edge, raises the volume again before the EQ checks, which
        // compare against the full level.
        slide(volume, 5, 1);
        // Just above the centre the low band lifts the mix a little.
        slide(low, 5, low.getHeight() * 0.47f);
        // 0.47 of the height lies 3% above the centre, about 530. It is accepted as 525, give or
        // take 24.
        assertEquals(525, low.getProgress(), 24);
        assertTrue(recordedLevel(main) > full);
        // The low band cut leaves mostly the 440 Hz tone.
        slide(low, 5, low.getHeight() - 1);
        assertEquals(0, low.getProgress(), 10);
        assertTrue(recordedLevel(main) < full / 2);
        // Loading a new track into A resets its sliders even while the panel stays open.
        load(main, R.id.addMusicA, wav("next.wav", 4, 120));
        assertEquals(1000, volume.getProgress());
        assertEquals(500, low.getProgress());
        // A second click closes the EQ panels and brings the middle section back.
        TestSupport.view(main, R.id.eq).performClick();
        assertEquals(View.VISIBLE, TestSupport.view(main, R.id.midRl).getVisibility());
    }

    /**
     * A down and an up at one point make the bar jump to that spot.
     */
    private static void slide(View bar, float x, float y) {
        touch(bar, MotionEvent.ACTION_DOWN, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
    }

    /** Plays deck A and records 700 ms of the mix (the stop pauses the decks); the recording's RMS level. */
    private static double recordedLevel(MainActivity main) throws Exception {
        TestSupport.view(main, R.id.playBtnA).performClick();
        View record = TestSupport.view(main, R.id.record);
        record.performClick();
        TestSupport.pass(700);
        record.performClick();
        SaveFileDialog save = (SaveFileDialog) ShadowDialog.getLatestDialog();
        // The recorded file already sits in the audios folder under the dialog's suggested name
        // before any save is confirmed.
        File recorded = new File(StorageDirs.getAudiosDir(main), ((EditText) save.findViewById(R.id.filename)).getText() + ".wav");
        byte[] data = Files.readAllBytes(recorded.toPath());
        save.findViewById(R.id.butCancel).performClick();
        double sum = 0;
        // Skips the 44-byte WAV header and reads 16-bit little-endian samples. The low byte is
        // masked to 0..255, and the high byte keeps its sign through the shift, so bytes 0x00 0x80
        // give -32768. i + 1 < length drops an odd trailing byte.
        for (int i = 44; i + 1 < data.length; i += 2) {
            short sample = (short) (data[i] & 0xff | data[i + 1] << 8);
            // sample * sample is an int whose largest value is 32768 squared = 1,073,741,824,
            // within int range. The sum is a double.
            sum += sample * sample;
        }
        // Divides by the number of whole samples. With no samples after the header, this is 0.0 /
        // 0 and gives NaN.
        return Math.sqrt(sum / ((data.length - 44) / 2));
    }
}
