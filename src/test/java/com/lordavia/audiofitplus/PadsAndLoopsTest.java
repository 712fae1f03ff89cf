/*
 * Robolectric tests for the FX XY pad and its lock, the loop panel (loop length, BPM loop, slip
 * pad, hot cues), the main CUE button and the sample pads. They drive views with raw touch events
 * from DeckLoadTest and measure playback through WaveformView.getPlayPosition or the engine's pad
 * positions. Timing checks assume a track from load(), 8 seconds at 120 bpm, so one beat is 500
 * ms. Some checks read MainActivity's private fields by reflection, so they depend on those field
 * names.
 */
package com.lordavia.audiofitplus;

import static com.lordavia.audiofitplus.DeckLoadTest.load;
import static com.lordavia.audiofitplus.DeckLoadTest.tapWave;
import static com.lordavia.audiofitplus.DeckLoadTest.touch;
import static com.lordavia.audiofitplus.DeckLoadTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordavia.audiofitplus.acts.MainActivity;
import com.lordavia.audiofitplus.engine.Engine;
import com.lordavia.common.widget.WaveformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;

/** Jobs 7-9: the FX pad and lock, the loop panel (length, BPM loop, slip pad, hot cues), main CUE, sample pads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PadsAndLoopsTest {

    /** The XY pad's marker stays after release only while locked; another effect or unlocking removes it. */
    @Test
    public void fxMarkerStaysOnlyWhileLocked() {
        MainActivity main = TestSupport.startMain().get();
        // The short pass lets the panel switch finish before its visibility is read.
        TestSupport.view(main, R.id.fx).performClick();
        TestSupport.pass(50);
        View panel = TestSupport.view(main, R.id.layout_fx_a);
        assertEquals(View.VISIBLE, panel.getVisibility());
        View pad = panel.findViewById(R.id.fxValue), lock = panel.findViewById(R.id.fx_lock);
        // Without the lock, the marker is gone once the finger lifts.
        press(pad);
        assertFalse(markerShown(pad));
        lock.performClick();
        press(pad);
        assertTrue(markerShown(pad));
        ((Spinner) panel.findViewById(R.id.fxType)).setSelection(3);
        TestSupport.pass(50);
        assertFalse(markerShown(pad));
        // Unlocking after a locked press also removes the marker.
        press(pad);
        lock.performClick();
        assertFalse(lock.isSelected());
        assertFalse(markerShown(pad));
    }

    /** Loop length labels run 1/32 .. 32; the BPM loop and a held slip-pad cell keep the playhead in their beats. */
    @Test
    public void loopLengthBpmLoopAndSlipPad() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        load(main, R.id.addMusicA, wav("a.wav", 8, 120));
        TestSupport.view(main, R.id.loop).performClick();
        TestSupport.pass(50);
        View panel = TestSupport.view(main, R.id.layout_loop_a);
        TextView beats = panel.findViewById(R.id.loopBpm);
        StringBuilder labels = new StringBuilder();
        // From the starting length 1, six adds give 2, 4, 8, 16, 32 and 32 (capped), then eleven
        // minus clicks walk down to 1/32 and stay capped there.
        for (int i = 0; i < 17; i++) {
            panel.findViewById(i < 6 ? R.id.loopBpmAdd : R.id.loopBpmMinus).performClick();
            labels.append(beats.getText()).append(' ');
        }
        assertEquals("2 4 8 16 32 32 16 8 4 2 1 1/2 1/4 1/8 1/16 1/32 1/32 ", labels.toString());
        // Five adds from 1/32 go 1/16, 1/8, 1/4, 1/2 and back to 1.
        for (int i = 0; i < 5; i++) {
            panel.findViewById(R.id.loopBpmAdd).performClick();
        }
        assertEquals("1", beats.getText().toString());
        WaveformView wave = TestSupport.view(main, R.id.waveViewA);
        TestSupport.view(main, R.id.playBtnA).performClick();
        beats.performClick();
        // A one-beat loop at 120 bpm lasts 500 ms, so the playhead moves less than that over 1200
        // ms; clicking the label again ends the loop and the playhead moves over 700 ms in a
        // second.
        assertTrue(Math.abs(drift(wave, 1200)) < 500);
        beats.performClick();
        assertTrue(drift(wave, 1000) > 700);

        panel.findViewById(R.id.btnSlip).performClick();
        TestSupport.pass(50);
        View slip = panel.findViewById(R.id.layoutSlip);
        assertEquals(View.GONE, panel.findViewById(R.id.btnClear).getVisibility());
        // The touch point at 75% width and 90% height lands on the 1/2 cell.
        touch(slip, MotionEvent.ACTION_DOWN, slip.getWidth() * 0.75f, slip.getHeight() * 0.9f);
        assertTrue(panel.findViewById(R.id.loopBpm1_2).isSelected());
        // Half a beat at 120 bpm is 250 ms, so the held loop keeps drift under that.
        assertTrue(Math.abs(drift(wave, 1000)) < 250);
        // Dragging to 25% width and 10% height moves the selection to the 1/16 cell.
        touch(slip, MotionEvent.ACTION_MOVE, slip.getWidth() * 0.25f, slip.getHeight() * 0.1f);
        assertTrue(panel.findViewById(R.id.loopBpm1_16).isSelected());
        assertFalse(panel.findViewById(R.id.loopBpm1_2).isSelected());
        // Lifting clears the cell and normal playback resumes.
        touch(slip, MotionEvent.ACTION_UP, slip.getWidth() * 0.25f, slip.getHeight() * 0.1f);
        assertFalse(panel.findViewById(R.id.loopBpm1_16).isSelected());
        assertTrue(drift(wave, 1000) > 700);
    }

    /** Hot cue: set, jump and play while held, clear; main CUE: set when stopped, play from it while held, pause when playing. */
    @Test
    public void hotCuesAndMainCue() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        load(main, R.id.addMusicA, wav("a.wav", 8, 120));
        TestSupport.view(main, R.id.loop).performClick();
        View panel = TestSupport.view(main, R.id.layout_loop_a);
        View cue1 = panel.findViewById(R.id.cue1), play = TestSupport.view(main, R.id.playBtnA);
        WaveformView wave = TestSupport.view(main, R.id.waveViewA);
        // 0.25 of an 8-second track puts the playhead near 2 s, where the press sets hot cue 1.
        tapWave(main, R.id.waveViewA, 0.25f);
        press(cue1);
        assertTrue(cue1.isSelected());
        tapWave(main, R.id.waveViewA, 0.75f);
        // Holding the cue jumps back and plays only while held; the position ends near 2500 ms,
        // within 500 ms.
        hold(cue1, 300, () -> assertTrue(play.isSelected()));
        assertFalse(play.isSelected());
        assertEquals(2500, wave.getPlayPosition(), 500);
        panel.findViewById(R.id.btnClear).performClick();
        // After btnClear the press clears the cue instead of jumping to it.
        press(cue1);
        assertFalse(cue1.isSelected());

        View cue = TestSupport.view(main, R.id.cueA);
        // 0.125 of 8 seconds is 1 s; pressing CUE while stopped sets the main cue there.
        tapWave(main, R.id.waveViewA, 0.125f);
        press(cue);
        tapWave(main, R.id.waveViewA, 0.75f);
        hold(cue, 300, () -> assertTrue(play.isSelected()));
        assertFalse(play.isSelected());
        assertEquals(1500, wave.getPlayPosition(), 500);
        // Once playing, touching CUE pauses instead of playing from the cue.
        play.performClick();
        touch(cue, MotionEvent.ACTION_DOWN, 1, 1);
        assertFalse(play.isSelected());
        touch(cue, MotionEvent.ACTION_UP, 1, 1);
    }

    /** A tap plays a pad's sample once; a long press loops it until the next tap or a recording's stop. */
    @Test
    public void padsPlayOnceOrLoop() throws Exception {
        // Granted so the recording started later does not stop for a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = TestSupport.startMain().get();
        // Read by reflection, so renaming these private fields breaks the test.
        Engine engine = field(main, "engine");
        View pad = TestSupport.view(main, R.id.pad1);
        Map<View, Long> poolIds = field(main, "padPoolIds");
        long id = poolIds.get(pad);
        pad.performClick();
        // A tap plays once: the position rises, returns to 0 and stays there.
        TestSupport.waitFor(() -> engine.getCurrentPosition(id) > 0);
        TestSupport.waitFor(() -> engine.getCurrentPosition(id) == 0);
        TestSupport.pass(200);
        assertEquals(0, engine.getCurrentPosition(id), 0);
        pad.performLongClick();
        assertTrue(pad.isSelected());
        // After two sample lengths a looping pad is still moving, which a single play would not
        // be.
        TestSupport.pass(2 * engine.getDurationMs(id));
        double position = engine.getCurrentPosition(id);
        TestSupport.pass(50);
        assertNotEquals(position, engine.getCurrentPosition(id), 0);
        // A tap ends the loop and the position stays frozen.
        pad.performClick();
        assertFalse(pad.isSelected());
        position = engine.getCurrentPosition(id);
        TestSupport.pass(100);
        assertEquals(position, engine.getCurrentPosition(id), 0);
        pad.performLongClick();
        View record = TestSupport.view(main, R.id.record);
        // Starting and stopping a recording also ends the pad's loop.
        record.performClick();
        record.performClick();
        assertFalse(pad.isSelected());
        pad.performClick();
        // After the stop, a tap plays once again and ends at position 0.
        TestSupport.pass(2 * engine.getDurationMs(id));
        assertEquals(0, engine.getCurrentPosition(id), 0);
    }

    /**
     * Down at a third of the size, then a move to the centre, so the pad sees a drag before the
     * lift.
     */
    private static void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 3f, view.getHeight() / 3f);
        touch(view, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** How far the polled playhead moves in the given time, from a fresh poll on. */
    private static double drift(WaveformView wave, long ms) {
        // Waits first so the measurement starts from a freshly polled position.
        TestSupport.pass(150);
        double start = wave.getPlayPosition();
        TestSupport.pass(ms);
        return wave.getPlayPosition() - start;
    }

    /**
     * Keeps the touch down for the given time and runs the check while still held.
     */
    private static void hold(View view, long ms, Runnable whileHeld) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        TestSupport.pass(ms);
        whileHeld.run();
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /** Whether drawing the pad draws the marker (the legacy canvas records what is drawn). */
    private static boolean markerShown(View pad) {
        Bitmap bitmap = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bitmap));
        // The shadow bitmap records what was drawn, so the marker drawable's resource name appears
        // only when the marker was drawn.
        return shadowOf(bitmap).getDescription().contains("drawable/fx_left_value_point");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
