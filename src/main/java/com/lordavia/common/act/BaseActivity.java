/*
 * Screens that extend this class call its helpers from their own onCreate after setContentView,
 * since initToolbar finds the toolbar in the content view. Permission results pass through
 * onRequestPermissionsResult. Each registered callback is asked in the order it was added, and the
 * first to return true ends the dispatch. Only when none returns true is onPermissionsResult
 * called. Nothing shown removes a callback, so a registration lasts as long as the activity.
 */
package com.lordavia.common.act;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lordavia.audiofitplus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: toolbar and window setup, analytics, a destroyed flag, and
 * permission results offered first to registered callbacks (e.g. dialogs), then to the
 * activity's own hook.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Gets a permission result before the activity; returns true when it handled it.
     */
    public interface PermissionCallback {
        boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    /**
     * Created in onCreate, so it is null until a subclass's call to super.onCreate returns.
     */
    protected FirebaseAnalytics analytics;
    /**
     * Set in onDestroy, so work posted earlier can tell the screen is gone.
     */
    protected boolean destroyed;
    private final List<PermissionCallback> permissionCallbacks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        // The flag is set before super.onDestroy, so it is already true while the base class tears
        // the screen down.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Uses the layout's Toolbar (id toolbar) as the action bar, with an up arrow that closes the
     * screen.
     */
    protected void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation click finishes the activity directly rather than going through the
        // options-menu home item.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sets up the views that screens share: the toolbar, when the layout has one.
     */
    protected void initBaseViews() {
        // Checking first lets layouts without a toolbar call this too, since initToolbar needs
        // one.
        if (findViewById(R.id.toolbar) != null) {
            initToolbar();
        }
    }

    /**
     * Full screen without the status bar, for the video player.
     */
    protected void initWindowStyle() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void addPermissionCallback(PermissionCallback callback) {
        // A callback added twice is kept only once, so it is not asked twice about the same
        // result.
        if (!permissionCallbacks.contains(callback)) {
            permissionCallbacks.add(callback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // super runs first, letting the support library deliver results meant for its fragments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (PermissionCallback callback : permissionCallbacks) {
            // The first callback to claim the result stops the loop, and the activity's own hook
            // is then skipped.
            if (callback.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                return;
            }
        }
        onPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The activity's own handling of a permission result no callback took; returns true when
     * handled. Subclasses call super first.
     */
    public boolean onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The default handles nothing, so a result that no callback claims is dropped unless a
        // subclass overrides this.
        return false;
    }
}
