/*
 * Decodes the image Uri from the launching intent into a bitmap that is kept for the activity's
 * life, shows it, and on the crop button turns it into a square file. The button gets its listener
 * only after decoding succeeds, so crop always works on a non-null bitmap. When decoding fails,
 * the screen closes with a toast and sets no result. The saved path comes back in an intent extra,
 * not as the data Uri.
 */
package com.lordavia.audiofitplus.acts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.core.utils.LogUtils;
import com.lordavia.core.util.tools.BitmapSaver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picture given as the intent's data and, on confirm, crops it to its centred square,
 * saves that as a JPEG in the temp folder and returns the path as EXTRA_CROP_RESULT with
 * RESULT_OK. Back or up return RESULT_CANCELED.
 */
public class CropImageActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_CROP_RESULT = "EXTRA_CROP_RESULT";
    /**
     * The side of the saved square is at most this many pixels; the video is made from it.
     */
    private static final int MAX_SIDE = 1080;

    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        initToolbar();
        getSupportActionBar().setTitle(R.string.crop_image);
        bitmap = decode(getIntent().getData());
        if (bitmap == null) {
            Toast.makeText(this, R.string.crop_load_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.ivCropImage)).setImageBitmap(bitmap);
        findViewById(R.id.butCrop).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butCrop) {
            String path = crop();
            if (path == null) {
                Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CROP_RESULT, path));
            finish();
        }
    }

    /**
     * Cuts the centred square, scales it down to MAX_SIDE when larger and saves it; returns the
     * file's path or null when it could not be written.
     */
    private String crop() {
        // Example: a 1920x1080 bitmap gives side 1080, x = (1920 - 1080) / 2 = 420 and y = 0, so
        // the middle 1080 square is kept. An odd difference rounds the offset down and leaves the
        // extra pixel on the right or bottom.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - side) / 2;
        int y = (bitmap.getHeight() - side) / 2;
        Bitmap square = Bitmap.createBitmap(bitmap, x, y, side, side);
        // Only larger squares are scaled, with filtering. A 3000x4000 photo gives a 3000 square
        // that becomes 1080x1080, while an 800 square is saved as it is.
        if (side > MAX_SIDE) {
            square = Bitmap.createScaledBitmap(square, MAX_SIDE, MAX_SIDE, true);
        }
        // One file for every crop: the picture it replaces in AudioToMVActivity is no longer
        // used.
        File file = new File(StorageDirs.getTempDir(this), "crop_image.jpg");
        // A false from BitmapSaver.save becomes the null that onClick shows as a save failure; the
        // activity stays open, so the user can try again.
        return BitmapSaver.save(square, file.getAbsolutePath()) ? file.getAbsolutePath() : null;
    }

    /**
     * Decodes the picture from a content or file Uri; null when it can't be read.
     */
    private Bitmap decode(Uri uri) {
        // try-with-resources closes the stream on both the success path and the error path. A
        // missing file arrives as FileNotFoundException, which is an IOException, so it is caught
        // here too.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for data that is not an image, and onCreate treats that
            // the same as a read error.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtils.error("CropImageActivity", "decode error ", e);
            return null;
        }
    }
}
