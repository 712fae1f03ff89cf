/*
 * Holds the helpers every test uses. startMain resets static state that outlives a test and
 * registers the host content provider for the MediaStore authority; only then does it build, set
 * up and idle the main activity. pass and waitFor move real time and the main looper forward
 * together, as the audio engine runs on its own thread against the wall clock. writeWav builds
 * input audio with a known beat, and view looks up a view by id.
 */
package com.lordavia.audiofitplus;

import android.app.Activity;
import android.provider.MediaStore;

import android.support.v4.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lordavia.audiofitplus.acts.MainActivity;
import com.lordavia.common.adcontrol.NativeAdProvider;
import com.lordavia.host.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests share: the host's MediaStore, the app's start, WAV files and waiting. */
public final class TestSupport {

    /**
     * Only static helpers; never instantiated.
     */
    private TestSupport() {
    }

    /**
     * Each test is a new process, but Robolectric keeps static fields between tests: FileProvider's
     * roots, NativeAdProvider's ad sources (of the first MyApp) and Firebase's state start afresh here.
     */
    public static void newProcess() {
        // Clearing FileProvider's path cache makes it read its roots again for this test's files
        // directory.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Nulling the singletons makes the next MyApp create new ones instead of reusing those of
        // an earlier test's application.
        ReflectionHelpers.setStaticField(NativeAdProvider.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseAnalytics.class, "instance", null);
    }

    /** The app from its start: the MediaStore stand-in, then MainActivity as the launcher. */
    public static ActivityController<MainActivity> startMain() {
        newProcess();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work posted during setup so the screen is in its started state when returned.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Lets real time pass (the engine's clock and thread) and the main looper run as long. */
    public static void pass(long ms) {
        // Each round sleeps 20 ms of real time and then advances the main looper by 20 ms, so both
        // clocks move together; a request of 0 runs no round.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper and real time until the condition holds, at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before any waiting, so one that already holds returns at once;
        // otherwise it is rechecked after each 20 ms step until the 10 s limit.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            pass(20);
        }
    }

    /** A 16-bit PCM mono WAV of clicks at the given BPM over a quiet tone, 44.1 kHz. */
    public static File writeWav(File file, double seconds, double bpm) throws IOException {
        int rate = 44100;
        // For example, 20 s at 120 BPM gives 882000 frames with a beat every 22050 frames.
        int frames = (int) (seconds * rate);
        int beat = (int) (rate * 60 / bpm);
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // The RIFF size is the 36 header bytes after this field plus two bytes per mono 16-bit
            // frame; WAV numbers are little-endian, hence each reverseBytes.
            out.writeInt(Integer.reverseBytes(36 + frames * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // PCM format 1, one channel, byte rate rate * 2 and block align 2 all follow from mono
            // 16-bit samples.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(frames * 2));
            for (int i = 0; i < frames; i++) {
                double v = 0.1 * Math.sin(2 * Math.PI * 440 * i / rate);
                // The first rate / 50 frames of each beat, 882 frames or 20 ms, add a loud 60 Hz
                // click to the quiet 440 Hz tone, reaching about 0.9 of full scale.
                if (i % beat < rate / 50) {
                    v += 0.8 * Math.sin(2 * Math.PI * 60 * i / rate);
                }
                out.writeShort(Short.reverseBytes((short) (v * 32767)));
            }
        }
        return file;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so a caller's loop can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Finds a view by id, failing with the id's name when the screen does not have it. */
    @SuppressWarnings("unchecked")
    public static <T extends android.view.View> T view(Activity activity, int id) {
        // The unchecked cast means a wrong expected type shows up as a ClassCastException where
        // the caller assigns the result.
        T v = (T) activity.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        return v;
    }
}
