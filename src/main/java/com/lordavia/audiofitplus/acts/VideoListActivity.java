/*
 * Shows the video files from the app's videos directory, newest first, as a four-column grid on
 * large or bigger screens and as a horizontal list on others. LoadVideosTask builds the list on
 * the background executor, reading each file's length with a short-lived MediaPlayer, and hands it
 * to the adapter on the main thread. A single receiver reloads the list after the delete-video
 * broadcast, which the detail screen's delete button sends, and after the remove-ad broadcast,
 * which also hides the ad view. From Android M on, loading waits until read access to external
 * storage is granted; a refusal shows a tip dialog whose cancel closes the screen.
 */
package com.lordavia.audiofitplus.acts;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.adapter.VideoListAdapter;
import com.lordavia.common.BroadcastHelper;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.widget.PermissionTipDialog;
import com.lordavia.common.widget.WrapContentLinearLayoutManager;
import com.lordavia.common.widget.WrapGridLayoutManager;
import com.lordavia.lru.LruAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoListActivity extends BaseActivity {
    private RecyclerView videoListView;
    private VideoListAdapter videoAdapter;
    /**
     * Registered for both actions in onCreate and unregistered in onDestroy. Each broadcast starts
     * a new task without cancelling earlier ones, so whichever finishes last sets the adapter
     * data.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BroadcastHelper.deleteVideoAction)) {
                new LoadVideosTask().executeOnExecutor(LruAsyncTask.BACKGROUND_EXECUTOR, new String[0]);
            } else if (intent.getAction().equals(BroadcastHelper.removeAdAction)) {
                new LoadVideosTask().executeOnExecutor(LruAsyncTask.BACKGROUND_EXECUTOR, new String[0]);
                // The layout may have no ad view, so a null result is skipped.
                View adView = findViewById(R.id.ad);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        initToolbar();
        getSupportActionBar().setTitle(R.string.video);
        videoListView = findViewById(R.id.audioListView);
        // Screen size classes are numbered in ascending order, so comparing with >= LARGE covers
        // both large and extra-large screens.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            WrapGridLayoutManager layoutManager = new WrapGridLayoutManager(this, 4);
            videoListView.setLayoutManager(layoutManager);
        } else {
            WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            videoListView.setLayoutManager(layoutManager);
        }
        videoAdapter = new VideoListAdapter(this);
        videoListView.setAdapter(videoAdapter);
        BroadcastHelper.registerDeleteVideo(reloadReceiver);
        BroadcastHelper.registerRemoveAd(reloadReceiver);
        // Below M the permission is granted at install. On M and later, loading waits for
        // onPermissionsResult with request code 20.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        20);
                return;
            }
        }
        // Reached below M, or when the permission is already held.
        new LoadVideosTask().executeOnExecutor(LruAsyncTask.BACKGROUND_EXECUTOR, new String[0]);
    }

    private class LoadVideosTask extends LruAsyncTask<String, Integer, List<VideoListAdapter.VideoItem>> {
        @Override
        protected List<VideoListAdapter.VideoItem> doInBackground(String... params) {
            // listFiles returns null when the directory is missing or unreadable; the loop below
            // then adds nothing and an empty list is shown.
            File[] videoFiles = StorageDirs.getVideosDir(VideoListActivity.this).listFiles();

            List<VideoListAdapter.VideoItem> list = new ArrayList<>();
            if (videoFiles != null) {
                for (File file : videoFiles) {
                    // Skips directories and any name containing ".temp", for example
                    // "clip.mp4.temp".
                    if (file.isFile() && !file.getName().contains(".temp")) {
                        // The duration stays 0 ms when probing throws IOException, and the file is
                        // still listed.
                        long duration = 0;
                        MediaPlayer mediaPlayer = null;
                        try {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(file.getAbsolutePath());
                            mediaPlayer.prepare();
                            duration = mediaPlayer.getDuration();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Released in finally so that each probe player is freed even when
                            // setDataSource or prepare fails.
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                        }
                        list.add(new VideoListAdapter.VideoItem(file.getPath(), file.lastModified(), duration));
                    }
                }
            }
            // Newest first.
            Collections.sort(list, new Comparator<VideoListAdapter.VideoItem>() {
                @Override
                public int compare(VideoListAdapter.VideoItem o1, VideoListAdapter.VideoItem o2) {
                    // Sorts by lastModified in descending order with explicit comparisons, which
                    // avoids casting a difference of two longs to an int.
                    if (o1.getDate() > o2.getDate()) {
                        return -1;
                    } else if (o1.getDate() == o2.getDate()) {
                        return 0;
                    }
                    return 1;
                }
            });
            return list;
        }

        @Override
        protected void onPostExecute(List<VideoListAdapter.VideoItem> videoItems) {
            // Runs on the main thread and replaces the adapter's whole data set.
            videoAdapter.setData(videoItems);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastHelper.unregisterLocalReceiver(reloadReceiver);
    }

    @Override
    public boolean onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class gets the first chance at the result; if it reports the result as handled,
        // nothing else happens here.
        if (super.onPermissionsResult(requestCode, permissions, grantResults)) {
            return true;
        }
        // Only one permission was requested under code 20, so only the first entry is checked;
        // an interrupted request reports none.
        if (requestCode == 20 && permissions.length > 0) {
            // Only the length of permissions is checked before grantResults[0] is read.
            if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new LoadVideosTask().executeOnExecutor(LruAsyncTask.BACKGROUND_EXECUTOR, new String[0]);
            } else {
                final PermissionTipDialog dialog = new PermissionTipDialog(this);
                dialog.setListener(new PermissionTipDialog.PermissionListener() {
                    @Override
                    public void onSettingsOpened() {
                        // Opening settings only dismisses the dialog, so the screen stays open.
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancelled() {
                        // Cancelling closes the screen, since no videos can be listed without the
                        // permission.
                        finish();
                    }
                });
                dialog.setDescription(Html.fromHtml(getString(R.string.desc_read_external_storage)));
                dialog.show();
            }
            // Returns true so callers treat request code 20 as handled, whether or not the
            // permission was granted.
            return true;
        }
        return false;
    }
}
