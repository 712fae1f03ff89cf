/*
 * Drives AudioToMVActivity through Robolectric with a WAV path and a save-or-share flag in the
 * intent, then clicks its buttons and checks what follows on disk and on screen. Each test resets
 * process state, writes or picks its input files and opens the activity through open. Rendered
 * MP4s in the videos folder are read back with jcodec to check track lengths and pixel values.
 * Toasts, dialogs and started intents are read from Robolectric shadows. Rendering finishes off
 * the main thread, so save and the share checks poll with TestSupport.waitFor until the toast or
 * intent that ends the work appears.
 */
package com.lordavia.audiofitplus;

import static com.lordavia.audiofitplus.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.audiofitplus.acts.AudioToMVActivity;
import com.lordavia.audiofitplus.acts.CropImageActivity;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.ImageChoiceDialog;
import com.lordavia.common.widget.PermissionTipDialog;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Issue 5: AudioToMVActivity opened as AudioDetailDialog opens it, with a recorded WAV. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioToVideoTest {

    /**
     * FileProvider authority that the activity is expected to put on every content Uri it hands
     * out: the camera's output file and the shared video alike.
     */
    private static final String AUTHORITY = "com.lordavia.djmixerstudio.intl.minions.fileProvider";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The tests read videos()[0] and compare file counts, so this reset has to run before each
     * test and leave the videos folder as each test expects it.
     */
    @Before
    public void newProcess() {
        TestSupport.newProcess();
    }

    /**
     * The saved MP4 is later checked to last 2.0 s, matching the 2000 ms duration that open
     * registers for the player. saveMode true gives the Save button and false gives the share
     * buttons.
     */
    private AudioToMVActivity open(boolean saveMode) throws IOException {
        return open(saveMode, TestSupport.writeWav(new File(StorageDirs.getAudiosDir(app), "mix.wav"), 2, 120));
    }

    private AudioToMVActivity open(boolean saveMode, File audio) {
        // The permission is granted before opening so that Save renders at once; the refusal test
        // revokes it after opening.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // ShadowMediaPlayer decodes nothing, so the file is registered as 2000 ms long with no
        // preparation delay. This is where the "00:02" total and the 2.1 s play-to-end in the
        // player test come from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent intent = new Intent(app, AudioToMVActivity.class);
        intent.putExtra("EXTRA_IS_SAVE_AS_VIDEO", saveMode);
        intent.putExtra("EXTRA_AUDIO_PATH", audio.getAbsolutePath());
        // setup() runs create, start and resume, so the views are laid out before any click or
        // touch.
        return Robolectric.buildActivity(AudioToMVActivity.class, intent).setup().get();
    }

    /** Clicks Save and waits for the toast that ends the render. */
    private static void save(AudioToMVActivity activity) {
        // waitFor below ends on any toast, so an earlier toast left in place would end the wait
        // before the render had finished.
        ShadowToast.reset();
        view(activity, R.id.butSave).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    private File[] videos() {
        // The order returned by listFiles is not defined, so tests index [0] only when exactly one
        // video should exist.
        return StorageDirs.getVideosDir(app).listFiles();
    }

    private static Picture firstFrame(File mp4) throws Exception {
        // Decodes frame 0 in the stream's own colour layout; the tests read plane 0 as luma and
        // plane 2 as Cr.
        return FrameGrab.getFrameFromFile(mp4, 0);
    }

    /** Full-range luma (0..255) of the frame at (x, y). */
    private static int luma(Picture frame, int x, int y) {
        // jcodec keeps samples as signed bytes from -128 to 127, so adding 128 restores 0..255: a
        // stored -128 becomes 0 and a stored 127 becomes 255. The index walks rows of the full
        // frame width.
        return frame.getPlaneData(0)[y * frame.getWidth() + x] + 128;
    }

    /** A tap at x on the view's middle line, then the looper runs. */
    static void tap(View view, float x) {
        // Both events share one down time, and the UP comes 50 ms later at the same point. A
        // SeekBar takes this as a tap that moves its thumb to x. The middle line keeps y inside
        // the view.
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the touch listeners posted, such as the player seek, before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * After the first save, a second click must not render again. Its toast appears at once, with
     * no waiting, and 300 ms later there is still one file with its first modification time.
     */
    @Test
    public void saveWritesTheMp4OnceThenOnlyRepeatsTheToast() throws Exception {
        AudioToMVActivity activity = open(true);
        assertEquals(app.getString(R.string.save_as_video), activity.getSupportActionBar().getTitle());
        save(activity);
        assertEquals(app.getString(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
        File video = videos()[0];
        // The name is four digits followed by five dash-separated pairs of digits and .mp4, for
        // example 1234-56-78-90-12-34.mp4.
        assertTrue(video.getName(), video.getName().matches("\\d{4}(-\\d\\d){5}\\.mp4"));
        try (SeekableByteChannel in = NIOUtils.readableChannel(video)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
            // Both tracks must match the 2-second input within 50 ms, so the picture lasts exactly
            // as long as the audio.
            assertEquals(2.0, demuxer.getVideoTrack().getMeta().getTotalDuration(), 0.05);
            assertEquals(2.0, demuxer.getAudioTracks().get(0).getMeta().getTotalDuration(), 0.05);
        }
        TextView fileName = view(activity, R.id.tvFileName);
        assertEquals(View.VISIBLE, fileName.getVisibility());
        // Only the end of the label is checked, so any prefix before the absolute path is free.
        assertTrue(fileName.getText().toString().endsWith(video.getAbsolutePath()));

        long written = video.lastModified();
        ShadowToast.reset();
        view(activity, R.id.butSave).performClick();
        assertEquals(app.getString(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
        // Gives any background render 300 ms to show itself before the file checks.
        TestSupport.pass(300);
        assertEquals(1, videos().length);
        assertEquals(written, video.lastModified());
    }

    @Test
    public void unreadableAudioReportsSaveFailedAndTheNextSaveTriesAgain() throws Exception {
        File broken = new File(StorageDirs.getAudiosDir(app), "broken.wav");
        // Plain text under a .wav name. open registers media info for it, so the player still
        // accepts the file and only the render fails.
        Files.write(broken.toPath(), "not a wav".getBytes());
        AudioToMVActivity activity = open(true, broken);
        save(activity);
        assertEquals(app.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(activity, R.id.tvFileName).getVisibility());
        assertEquals(0, videos().length);
        // A second save must run and fail again rather than reuse the earlier outcome.
        save(activity);
        assertEquals(app.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());

        // In share mode the failed attempt says so once and shares nothing.
        AudioToMVActivity share = open(false, broken);
        ShadowToast.reset();
        view(share, R.id.ibShareYoutube).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // Waits long enough after the first toast for a second toast or a share intent to appear;
        // neither may appear.
        TestSupport.pass(500);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void removeLogoRendersThePictureAloneElseTheLogoBottomRight() throws Exception {
        AudioToMVActivity plain = open(true);
        view(plain, R.id.rbRemoveLogo).performClick();
        assertEquals(View.GONE, view(plain, R.id.ivLogo).getVisibility());
        save(plain);
        Picture frame = firstFrame(videos()[0]);
        // (160, 160) serves as the background reference. (242, 274) lies in the bottom-right logo
        // corner and must match the background within 3 luma steps when the logo is removed.
        int background = luma(frame, 160, 160);
        assertEquals(background, luma(frame, 242, 274), 3);
        // Deleted so that videos()[0] below is the second render.
        videos()[0].delete();

        AudioToMVActivity logo = open(true);
        assertEquals(View.VISIBLE, view(logo, R.id.ivLogo).getVisibility());
        save(logo);
        frame = firstFrame(videos()[0]);
        assertEquals(background, luma(frame, 160, 160), 3);
        // With the logo shown, the corner pixel differs from the background by more than 10.
        assertTrue(Math.abs(background - luma(frame, 242, 274)) > 10);
    }

    private static File writePicture(File file, int width, int height, int color) throws IOException {
        // A solid-colour picture compressed as JPEG at quality 95. mkdirs creates the parent
        // folder when needed, and its result is not checked.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Taps change picture and a button of the choice dialog; returns the intent it started. */
    private static Intent choose(AudioToMVActivity activity, int button) {
        view(activity, R.id.ibSwitchImage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImageChoiceDialog && dialog.isShowing());
        dialog.findViewById(button).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each call returns
        // only what its own button started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Bitmap shown(Activity activity, int id) {
        // Throws ClassCastException when the view holds anything other than a BitmapDrawable,
        // which fails the test.
        return ((BitmapDrawable) ((ImageView) view(activity, id)).getDrawable()).getBitmap();
    }

    @Test
    public void changedPictureIsCroppedShownAndRendered() throws Exception {
        AudioToMVActivity activity = open(true);
        // Camera: the photo goes to take_photo.jpg in the temp folder through the FileProvider.
        Intent camera = choose(activity, R.id.but1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photoUri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AUTHORITY, photoUri.getAuthority());
        assertTrue(photoUri.getPath().endsWith("/temp/take_photo.jpg"));
        // The photo is written to the very file the camera Uri points at, standing in for what the
        // camera app would save.
        writePicture(new File(StorageDirs.getTempDir(app), "take_photo.jpg"), 64, 48, Color.GREEN);
        // The result carries no data, so the activity must find the photo through its file rather
        // than through the result intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent cropPhoto = shadowOf(activity).getNextStartedActivity();
        // The crop screen receives the photo's content Uri as data. Opened with that intent, it
        // loads the 64-pixel-wide photo.
        assertEquals(photoUri, cropPhoto.getData());
        assertEquals(64, shown(Robolectric.buildActivity(CropImageActivity.class, cropPhoto).setup().get(), R.id.ivCropImage).getWidth());

        // Gallery: the pick is cropped to its centred square, shown, and rendered by the next save.
        Intent pick = choose(activity, R.id.but2);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 240 x 160 picture makes the crop visible: its centred square is 160 x 160.
        File red = writePicture(new File(app.getCacheDir(), "red.jpg"), 240, 160, Color.RED);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(red)));
        // The crop after a gallery pick is started for result, so its answer can be fed back
        // below.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity cropActivity = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        view(cropActivity, R.id.butCrop).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).getResultCode());
        // Hands the crop screen's own result intent back, as the system would when it finishes.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropActivity).getResultIntent());

        assertEquals(160, shown(activity, R.id.ivMVImage).getWidth());
        save(activity);
        Picture frame = firstFrame(videos()[0]);
        // The video takes the cropped picture's size, so the frame is 160 wide.
        assertEquals(160, frame.getWidth());
        // Red: luma about 76, Cr far above neutral.
        assertEquals(76, luma(frame, 80, 80), 8);
        // The index treats plane 2 as 80 wide, half of the 160-pixel frame, so [40 * 80 + 40] is
        // the Cr sample under luma pixel (80, 80). Stored signed, 0 is neutral, so a value above
        // 80 is strongly red.
        assertTrue(frame.getPlaneData(2)[40 * 80 + 40] > 80);
    }

    @Test
    public void shareModeRendersThenSendsToThePlatformOrTheChooser() throws Exception {
        AudioToMVActivity activity = open(false);
        // Share mode hides Save. Each share button renders the video first when there is none yet.
        assertEquals(View.GONE, view(activity, R.id.butSave).getVisibility());

        // Facebook is not installed: rendered first, then the chooser and the not-supported toast.
        ShadowToast.reset();
        view(activity, R.id.ibShareFaceBook).performClick();
        // The render runs off the main thread, so the test waits for the started intent itself.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.not_support_share_mode), ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, stream.getAuthority());
        // The shared Uri points at the one video that was rendered.
        assertTrue(stream.getPath().endsWith(videos()[0].getName()));

        // YouTube is installed: the same video goes straight to its package.
        ResolveInfo youtube = new ResolveInfo();
        youtube.activityInfo = new ActivityInfo();
        youtube.activityInfo.packageName = "com.google.android.youtube";
        youtube.activityInfo.name = "com.google.android.youtube.UploadActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/*"), youtube);
        view(activity, R.id.ibShareYoutube).performClick();
        // No waiting here: the video from the Facebook step is reused, so the intent starts at
        // once and the file count stays at 1.
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.youtube", direct.getComponent().getPackageName());
        assertEquals(stream, direct.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, videos().length);
    }

    @Test
    public void playPauseAndSeekBarDriveThePlayerAndTimes() throws Exception {
        AudioToMVActivity activity = open(true);
        // The activity's private player, read by reflection so its playing state and position can
        // be checked directly.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        View play = view(activity, R.id.ibPlay);
        TextView current = view(activity, R.id.tvCurrentTime);
        SeekBar bar = view(activity, R.id.sbProgress);
        assertEquals("00:02", ((TextView) view(activity, R.id.tvAudioTime)).getText().toString());

        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        // Advances the main looper's clock by 1.1 s. The shadow player's position moves with it,
        // and any updates the activity has posted run along the way.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("00:01", current.getText().toString());
        // Progress counts milliseconds here, so 1.1 s of playing gives at least 1000.
        assertTrue(bar.getProgress() >= 1000);

        // A tap on the picture pauses playback.
        view(activity, R.id.ivMVImage).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());

        // A tap at the start of the bar seeks the player back.
        tap(bar, bar.getPaddingLeft() + 1);
        // paddingLeft + 1 is the first pixel of the track, about progress 0. The 200 ms margin
        // allows for the rounding of one pixel.
        assertTrue(player.getCurrentPosition() < 200);

        // Playing to the end resets the times and shows the buttons again.
        play.performClick();
        // 2.1 s covers the whole 2 s clip from its start, so the completion handling runs.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals("00:00", current.getText().toString());
        assertEquals(0, bar.getProgress());
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void refusedStoragePermissionShowsTheTipAndCancelCloses() throws Exception {
        AudioToMVActivity activity = open(true);
        // open granted the permission, so it is denied afterwards to make the Save click ask for
        // it again.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        view(activity, R.id.butSave).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        // Robolectric answers no permission request by itself, so the denial is delivered by hand
        // with the activity's own request code.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof PermissionTipDialog && tip.isShowing());
        tip.findViewById(R.id.butCancel).performClick();
        // Cancelling the tip closes the activity before anything is rendered.
        assertTrue(activity.isFinishing());
        assertEquals(0, videos().length);
    }
}
