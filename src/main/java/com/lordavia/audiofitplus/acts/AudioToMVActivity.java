/*
 * Plays an audio file over a still picture and renders the two into an MP4 video, which the user
 * can save or share through a chosen channel. onCreate reads the audio path and the save/share
 * mode from the launching intent, prepares a MediaPlayer and wires the clicks. While playback
 * runs, ProgressHandler polls the position once a second. A new picture goes from the camera
 * (request 2) or the gallery (request 1) to the crop screen (request 3), and the cropped file
 * replaces the preview. generateVideo renders on a background thread and posts the outcome to the
 * main thread. savedVideoPath is the shared state: it is assigned before rendering, set back to
 * null on failure or on a new crop, and while it is non-null, save and share skip rendering.
 */
package com.lordavia.audiofitplus.acts;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.convert.AudioToVideo;
import com.lordavia.common.BroadcastHelper;
import com.lordavia.common.MyApp;
import com.lordavia.common.ShareUtils;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.widget.AdProgressDialog;
import com.lordavia.common.widget.ImageChoiceDialog;
import com.lordavia.common.widget.PermissionTipDialog;
import com.lordavia.core.ads.util.TimeFormat;
import com.lordavia.core.base.ActivityLifecycleHelper;
import com.lordavia.core.util.tools.BitmapSaver;
import com.lordavia.core.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen for previewing an audio track over a picture and turning it into a video, driven by click
 * handlers, activity results and one background render thread.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioToMVActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Bundle keys for the camera URI and path, so a pending photo capture survives the activity
     * being recreated.
     */
    private String takePhotoUriKey = "SAVED_INSTANCE_TAKE_PHOTO_URI";
    private String takePhotoFileKey = "SAVED_INSTANCE_TAKE_PHOTO_FILE";
    /**
     * URI handed to the camera as EXTRA_OUTPUT; request 2 falls back to it when the camera returns
     * no data URI.
     */
    private Uri photoUri;
    private String photoPath; // 拍照保存的绝对路径
    private String audioPath;
    /**
     * File returned by the crop screen; while null, rendering uses the main_bg drawable instead.
     */
    private String cropImagePath;
    /**
     * Target video path; non-null means the save button only toasts and sharing goes straight to
     * the share call.
     */
    private String savedVideoPath;
    private ImageView mvImageView;
    private ImageView logoImageView;
    private ImageButton playButton;
    private ImageButton switchImageButton;
    private SeekBar progressBar;
    private TextView currentTimeText;
    private MediaPlayer mediaPlayer = null;
    private Button saveButton;
    private CheckBox removeLogoBox;
    private TextView fileNameText;

    private ActivityLifecycleHelper lifecycleHelper;
    private LinearLayout adsLayout;
    private AdProgressDialog processingDialog;
    private ProgressHandler progressHandler;
    /**
     * Set at the very start of onDestroy so the progress handler and hideProcessing stop touching
     * views of a finished activity.
     */
    private boolean destroyed;
    private TextView audioTimeText;
    /**
     * True when launched to save: the save button is shown; otherwise it is hidden and rendering
     * happens only on a share tap.
     */
    private boolean saveAsVideo;

    /**
     * Hides the ad container, plus the optional R.id.ad view when the layout has one, when the
     * remove-ad broadcast arrives; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver hideAdsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BroadcastHelper.removeAdAction)) {
                adsLayout.setVisibility(View.GONE);
                View adView2 = findViewById(R.id.ad);
                if (adView2 != null) {
                    adView2.setVisibility(View.GONE);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_audio_to_mv);
        initToolbar();
        // A missing flag defaults to share mode.
        saveAsVideo = getIntent().getBooleanExtra("EXTRA_IS_SAVE_AS_VIDEO",false);
        audioPath = getIntent().getStringExtra("EXTRA_AUDIO_PATH");
        saveButton = findViewById(R.id.butSave);
        if(saveAsVideo){
            saveButton.setText(R.string.save);
            getSupportActionBar().setTitle(R.string.save_as_video);
        }else{
            saveButton.setVisibility(View.GONE);
            getSupportActionBar().setTitle(R.string.share);
        }
        // Restores the camera target written by onSaveInstanceState so a photo taken before
        // recreation can still be cropped.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable(takePhotoUriKey);
            photoPath = savedInstanceState.getString(takePhotoFileKey);
        }
        removeLogoBox = findViewById(R.id.rbRemoveLogo);
        fileNameText = findViewById(R.id.tvFileName);
        playButton = findViewById(R.id.ibPlay);
        mvImageView = findViewById(R.id.ivMVImage);
        logoImageView = findViewById(R.id.ivLogo);
        switchImageButton = findViewById(R.id.ibSwitchImage);
        adsLayout = findViewById(R.id.lvAds);
        progressBar = findViewById(R.id.sbProgress);
        currentTimeText = findViewById(R.id.tvCurrentTime);
        audioTimeText = findViewById(R.id.tvAudioTime);
        // The bar's max is the duration in milliseconds, so a progress value is directly a seek
        // position.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateProgress also moves the bar, with fromUser false; only user drags must
                // seek, or the player would keep seeking to where it already is.
                if(fromUser && mediaPlayer != null){
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Toggles only the preview logo; the render reads isChecked itself in generateVideo.
        removeLogoBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPreferences("PRE_DEFAULT", MODE_PRIVATE);
                if(isChecked){
                    logoImageView.setVisibility(View.GONE);
                }else{
                    logoImageView.setVisibility(View.VISIBLE);
                }
            }
        });
        playButton.setOnClickListener(this);
        switchImageButton.setOnClickListener(this);
        mvImageView.setOnClickListener(this);
        findViewById(R.id.ibShareFaceBook).setOnClickListener(this);
        findViewById(R.id.ibShareGooglePlus).setOnClickListener(this);
        findViewById(R.id.ibShareInstagram).setOnClickListener(this);
        findViewById(R.id.ibShareYoutube).setOnClickListener(this);
        findViewById(R.id.ibShareOther).setOnClickListener(this);
        findViewById(R.id.ibSwitchImage).setOnClickListener(this);
        findViewById(R.id.butSave).setOnClickListener(this);

        // Created before initMediaPlayer because the completion listener removes this handler's
        // messages.
        progressHandler = new ProgressHandler(this);

        initMediaPlayer();
        BroadcastHelper.registerRemoveAd(hideAdsReceiver);
    }



    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(lifecycleHelper != null) {
            lifecycleHelper.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(lifecycleHelper != null) {
            lifecycleHelper.pause();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
        if(lifecycleHelper != null) {
            lifecycleHelper.destroy();
        }
        if(cropImagePath != null){
            File file = new File(cropImagePath);
            file.deleteOnExit();
        }
        BroadcastHelper.unregisterLocalReceiver(hideAdsReceiver);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Creates and prepares the player once; prepare() blocks the calling thread. On IOException
     * the error is only logged, and the player is left without a prepared source.
     */
    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // On reaching the end, the UI returns to the start position and polling stops, because
            // no further ticks are needed.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setVisibility(View.VISIBLE);
                    switchImageButton.setVisibility(View.VISIBLE);
                    currentTimeText.setText(TimeFormat.format(0L));
                    progressBar.setProgress(0);
                    progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer = mp;
                    int duration = mediaPlayer.getDuration();
                    // E.g. a 185000 ms track gives a bar range of 0..185000, with the total time
                    // label formatted from the same value.
                    progressBar.setMax(duration);
                    progressBar.setProgress(0);
                    audioTimeText.setText(TimeFormat.format(duration));
                    currentTimeText.setText(TimeFormat.format(0L));

                }
            });

            try {
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                LogUtils.error("AudioToMVActivity", "initMediaPlayer error ",e);
            }

        }

    }

    /**
     * The first tick comes after one second; each tick then schedules the next one, so polling
     * continues until the message is removed.
     */
    private void startPlayback() {
        mediaPlayer.start();
        progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);
        updatePlayButtons();
    }

    /**
     * The play and switch-image buttons are visible only while not playing; togglePlayback uses
     * the play button's visibility as its playing flag.
     */
    private void updatePlayButtons() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            playButton.setVisibility(View.GONE);
            switchImageButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            switchImageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removing the pending tick stops the polling loop; the final updateProgress leaves the bar
     * and label at the paused position.
     */
    private void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
        updatePlayButtons();

        updateProgress();
    }

    /**
     * Tapping the picture pauses when the play button is hidden (playing) and starts playback
     * otherwise.
     */
    private void togglePlayback() {
        if (playButton.getVisibility() == View.GONE) {
            pausePlayback();
        } else {
            startPlayback();
        }

        updatePlayButtons();
    }
    /**
     * E.g. a position of 61500 ms sets the bar to 61500 and the label to TimeFormat's rendering of
     * 61500.
     */
    private void updateProgress() {
        int currentPos = mediaPlayer.getCurrentPosition();
        progressBar.setProgress(currentPos);
        currentTimeText.setText(TimeFormat.format(currentPos));

    }

    /**
     * Each share button passes its channel to shareVideo, which renders first when no video exists
     * yet.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.ibShareFaceBook) {
            shareVideo(ShareUtils.ShareChannel.FACEBOOK);
        } else if (v.getId() == R.id.ibShareYoutube) {
            shareVideo(ShareUtils.ShareChannel.YOUTUBE);
        } else if (v.getId() == R.id.ibShareInstagram) {
            shareVideo(ShareUtils.ShareChannel.INSTAGRAM);
        } else if (v.getId() == R.id.ibShareGooglePlus) {
            shareVideo(ShareUtils.ShareChannel.GOOGLE_PLUS);
        } else if (v.getId() == R.id.ibShareOther) {
            shareVideo(ShareUtils.ShareChannel.OTHER);
        } else if (v.getId() == R.id.ibPlay) {
            startPlayback();
        } else if (v.getId() == R.id.ivMVImage) {
            togglePlayback();
        } else if (v.getId() == R.id.ibSwitchImage) {
            // Offers two sources for a new picture: camera (request 2) or gallery (request 1);
            // both results go through the crop screen.
            ImageChoiceDialog choiceDialog = new ImageChoiceDialog(this);
            choiceDialog.setCanceledOnTouchOutside(true);
            choiceDialog.setCancelable(true);
            choiceDialog.setFirstButton(R.string.user_shoot, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 调用android的图像捕获功能
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // 用于保存调用相机拍照后所生成的文件
                    File tmpFile = new File(StorageDirs.getTempDir(MyApp.getAppContext()), "take_photo.jpg");
                    // The camera always writes to the same temp file, so each new shot replaces
                    // the previous one.
                    photoPath = tmpFile.getAbsolutePath();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        photoUri = FileProvider.getUriForFile(MyApp.getAppContext(),"com.lordavia.djmixerstudio.intl.minions.fileProvider", tmpFile);

                    } else {
                        photoUri = Uri.fromFile(tmpFile);
                    }

                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(cameraIntent, 2);
                }
            });
            choiceDialog.setSecondButton(R.string.select_photo, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 调用系统的照片
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 1);
                }
            });
            choiceDialog.show();
        } else if(v.getId() == R.id.butSave) {
            // Renders only when no video exists for the current picture; otherwise the earlier
            // result is reported again.
            if(savedVideoPath == null){
                saveVideo();
            } else {
                Toast.makeText(this, R.string.save_succeed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(takePhotoUriKey, photoUri);
        outState.putString(takePhotoFileKey, photoPath);
    }

    /**
     * Request codes: 1 gallery pick, 2 camera capture, 3 crop result; any result other than
     * RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                startCrop(data.getData());
            } else if (requestCode == 2) {
                Uri uri;
                // The URI returned by the camera is preferred; if there is none, the URI passed as
                // EXTRA_OUTPUT is used.
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                } else {
                    uri = photoUri;
                }
                if (uri == null) {
                    return;
                }
                startCrop(uri);
                // 开始裁剪之后，清空两个值
                photoUri = null;
                photoPath = null;
            } else if (requestCode == 3) {
                // A new picture invalidates any earlier video, so savedVideoPath is cleared and
                // the next save or share renders again; the file name label is emptied too.
                cropImagePath = data.getStringExtra("EXTRA_CROP_RESULT");
                Bitmap bitmap = BitmapFactory.decodeFile(cropImagePath);
                mvImageView.setImageBitmap(bitmap);
                savedVideoPath = null;
                fileNameText.setText("");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the crop screen for the chosen image; its output path comes back under request code 3.
     */
    public void startCrop(Uri uri) {
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.setData(uri);
        startActivityForResult(intent, 3);
    }


    /**
     * The dialog is built once and reused; it cannot be cancelled, so the user waits for the
     * render to finish.
     */
    private void showProcessing() {
        if (processingDialog == null) {
            processingDialog = new AdProgressDialog(this);
            processingDialog.setCancelable(false);
            processingDialog.setCanceledOnTouchOutside(false);
            processingDialog.setMessage(R.string.in_processing);
        }
        processingDialog.show();
    }

    private void hideProcessing() {
        // The render thread can finish after the activity is gone, so dismissal is skipped once
        // destroyed is set.
        if (!destroyed && processingDialog != null) {
            processingDialog.dismiss();
        }
    }

    /**
     * The base class gets the first chance to handle the result. For the storage request, a denial
     * shows a tip dialog whose cancel closes the screen. Returns true when the result was handled
     * here.
     */
    @Override
    public boolean onPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if(super.onPermissionsResult(requestCode, permissions, grantResults)){
            return true;
        }
        if (requestCode == REQ_STORAGE_PERMISSION && permissions.length > 0) {
            if (!permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                final PermissionTipDialog permissionDialog = new PermissionTipDialog(this);
                permissionDialog.setListener(new PermissionTipDialog.PermissionListener() {
                    @Override
                    public void onSettingsOpened() {
                        permissionDialog.dismiss();
                    }

                    @Override
                    public void onCancelled() {
                        finish();
                    }
                });
                permissionDialog.setDescription(Html.fromHtml(getString(R.string.desc_write_external_storage)));
                permissionDialog.show();
            }
            return true;
        }
        return false;
    }

    /**
     * Render and save without sharing afterwards.
     */
    private void saveVideo() {
        generateVideo(false,null);

    }


    private static final int REQ_STORAGE_PERMISSION = 10;
    private static final int MSG_UPDATE_PROGRESS = 2;


    /**
     * On Android M and later without read-storage permission, this only requests it and returns;
     * nothing is rendered until the next tap. Otherwise it renders off the main thread and reports
     * back through MyApp.postToMainThread.
     */
    private void generateVideo(final boolean shareAfterSave, final ShareUtils.ShareChannel shareChannel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest
                    .permission.READ_EXTERNAL_STORAGE}, REQ_STORAGE_PERMISSION);
            return;
        }
        // show processing
        showProcessing();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (savedVideoPath == null) {
                    // Locale.US keeps the timestamp digits ASCII; the name has one-second
                    // resolution in the videos directory.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                    // 作为最后的输出文件名
                    String videoName = df.format(new Date()) + ".mp4";
                    File targetFile = new File(StorageDirs.getVideosDir(AudioToMVActivity.this), videoName);
                    savedVideoPath = targetFile.getAbsolutePath();
                }
                String filePath = null;
                Bitmap bitmap = null;
                // Four cases: the cropped file with or without the logo, or the main_bg drawable
                // with or without the logo; the logo cases go through a temp file.
                if(cropImagePath != null){
                    // Add logo
                    if (removeLogoBox.isChecked()) {
                        filePath = cropImagePath;
                    } else {
                        filePath = addLogoToFile(AudioToMVActivity.this, cropImagePath);
                    }
                    bitmap = BitmapFactory.decodeFile(filePath);
                }else{
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Equal input and target densities stop decodeResource from scaling, so the
                    // bitmap keeps the drawable's own pixel size.
                    options.inDensity = DisplayMetrics.DENSITY_XXHIGH;
                    options.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;
                    // Add logo
                    if (removeLogoBox.isChecked()) {
                        bitmap = BitmapFactory.decodeResource(MyApp.getAppContext().getResources(), R.drawable.main_bg,options);
                    } else {
                        filePath = addLogoToResource(AudioToMVActivity.this, R.drawable.main_bg);
                        bitmap = BitmapFactory.decodeFile(filePath);
                    }
                }


                // convert() runs on this worker thread and blocks until the video is written or an
                // exception is thrown.
                AudioToVideo audioToVideo = new AudioToVideo(audioPath,bitmap,savedVideoPath);
                try {
                    audioToVideo.convert();
                } catch (Exception e) {
                    // Clearing the path makes the result toast report failure and lets the next
                    // tap try again.
                    savedVideoPath = null;
                    LogUtils.error(" audioToVideo.execute error",e);
                }

                // When the logo was removed, filePath is the cropped file itself, so that file is
                // marked for deletion as well.
                if (filePath  != null) {
                    File file = new File(filePath);
                    file.deleteOnExit();
                }

                // The outcome touches views, so it is handed back to the main thread.
                MyApp.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProcessing();
                        if (savedVideoPath != null) {
                            Toast.makeText(AudioToMVActivity.this, R.string.save_succeed, Toast.LENGTH_SHORT).show();
                            fileNameText.setVisibility(View.VISIBLE);
                            fileNameText.setText(getString(R.string.save_to) + "\n" + savedVideoPath);
                        } else {
                            Toast.makeText(AudioToMVActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        }
                        // For share requests, the saved video is shared here once the render has
                        // finished; a failed attempt shares nothing.
                        if (shareAfterSave && savedVideoPath != null) {
                            shareVideo(shareChannel);
                        }
                    }
                });

            }
        }).start();

    }
    /**
     * Shares the existing video directly; without one, it renders first and shares from the render
     * callback.
     */
    private void shareVideo(final ShareUtils.ShareChannel shareChannel){
        if (savedVideoPath == null) {
            generateVideo(true, shareChannel);
        } else {
            ShareUtils.shareToPlatform(AudioToMVActivity.this, shareChannel, savedVideoPath);
        }
    }
    /**
     * Decodes the drawable unscaled (same density trick as in generateVideo) and stamps the logo
     * on it.
     */
    public static String addLogoToResource(Context context,int resId){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        options.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId,options);

        return addLogoToBitmap(context,bitmap);
    }

    public static String addLogoToFile(Context context,String filePath){
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        return addLogoToBitmap(context,bitmap);

    }

    /**
     * Draws the picture at the top-left and the logo at the bottom-right, inset 30 px, on a canvas
     * as large as the bigger of the two in each dimension. E.g. a 1080x1080 picture with a 200x80
     * logo puts the logo at (850, 970). The result goes to a fixed temp path that each call
     * overwrites. All three bitmaps are recycled, including the caller's, so it must not be used
     * afterwards.
     */
    public static String addLogoToBitmap(Context context,Bitmap bitmap){

        // A pro build gets a different logo drawable.
        int resId = MyApp.isGooglePro() ? R.drawable.video_logo_pro : R.drawable.video_logo;
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), resId);
        // Matching densities keeps drawBitmap from rescaling the logo relative to the picture.
        logo.setDensity(bitmap.getDensity());

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        int width = Math.max(bitmapWidth, logoWidth);
        int height = Math.max(bitmapHeight, logoHeight);

        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvasBitmap.setDensity(bitmap.getDensity());

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Canvas canvas = new Canvas(canvasBitmap);
        // Starts fully transparent, so any area not covered by the picture stays empty before the
        // image is saved.
        canvas.drawARGB(0,0,0,0);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.drawBitmap(logo, width - logoWidth - 30, height - logoHeight - 30, paint);

        String addedLogoPath = StorageDirs.getTempDir(MyApp.getAppContext()) + "addLogoImage.jpg";
        BitmapSaver.save(canvasBitmap, addedLogoPath);
        canvasBitmap.recycle();
        logo.recycle();
        bitmap.recycle();
        return addedLogoPath;
    }

    /**
     * Holds the activity weakly so queued delayed ticks do not keep a finished activity in memory.
     * It drops messages once the activity is gone or destroyed, which also ends the polling loop.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference<AudioToMVActivity> activityRef;

        public ProgressHandler(AudioToMVActivity activity) {
            activityRef = new WeakReference<AudioToMVActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioToMVActivity activity = activityRef.get();
            if (activity == null || activity.destroyed) {
                return;
            }
            if (msg.what == MSG_UPDATE_PROGRESS) {
                activity.updateProgress();
                // Reschedules itself; the loop stops only when pausePlayback or the completion
                // listener removes the message.
                sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);
            }
        }
    }
}
