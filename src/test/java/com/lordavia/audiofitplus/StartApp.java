/*
 * Starts the app the way a launcher would and saves a picture of its first screen. It registers
 * the host content provider for the MediaStore authority, asks the package manager for the launch
 * intent, and builds whatever activity that intent names. Two seconds of main-looper time are
 * allowed before the window's decor view is drawn into a bitmap and written as a PNG.
 */
package com.lordavia.audiofitplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;

import com.lordavia.host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start in its host: builds MyApp, starts the launcher activity named by the manifest's
 * launcher intent, lets the main looper run, and writes a screenshot of the window to
 * target/screens/main.png. Run with `mvn test -Dtest=StartApp` (left out of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Registered before any activity exists, so queries made while the launcher starts find
        // the provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launch intent, so a new launcher activity
        // needs no change here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Two seconds of looper time let posted start-up work and animations settle before the
        // shot.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        View decor = activity.getWindow().getDecorView();
        // The decor's size follows the configured qualifiers, 1280 by 800 dp at mdpi, so the
        // bitmap is 1280 by 800 pixels.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File out = new File("target/screens/main.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + launcher.getName() + "; screenshot: " + out.getAbsolutePath());
    }
}
