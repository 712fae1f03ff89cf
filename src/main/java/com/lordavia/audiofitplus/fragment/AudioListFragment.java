/*
 * Lists audio files from the device and, in select mode, returns the tapped file to the calling
 * activity. Loading runs on the app thread pool: it merges two AudioMediaHelper queries, drops
 * duplicate paths, keeps known audio extensions and sends the list through ResultHandler to the
 * main thread for the adapter. In "my audio" mode the list loads as soon as the view is built,
 * with the artist set to the app name string. Otherwise it loads the first time the fragment is
 * shown through onHiddenChanged. The destroyed flag lets late results be dropped.
 */
package com.lordavia.audiofitplus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.adapter.AudioListAdapter;
import com.lordavia.audiofitplus.media.AudioMediaHelper;
import com.lordavia.audiofitplus.model.AudioItem;
import com.lordavia.common.MyApp;
import com.lordavia.common.widget.WrapContentLinearLayoutManager;
import com.lordavia.core.utils.LogUtils;
import com.lordavia.core.util.tool.MimeTypeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AudioListFragment extends Fragment {
    private SwipeRefreshLayout swipeRefresh;
    private AudioListAdapter adapter;
    private ResultHandler resultHandler;
    private String artist = null;
    private boolean loaded = false;
    private String query = "";
    private boolean myAudio = false;
    private boolean selectMode = false;
    private String selectPath;
    private boolean destroyed = false;

    /**
     * The keys written here are the ones onCreate reads back, so the fragment should be created
     * through this method.
     */
    public static AudioListFragment newInstance(boolean selectMode, boolean myAudio, String path) {
        Bundle args = new Bundle();
        AudioListFragment fragment = new AudioListFragment();
        args.putBoolean("EXTRA_IS_SELECT", selectMode);
        args.putBoolean("EXTRA_IS_MY_AUDIO", myAudio);
        args.putString("EXTRA_SELECT_AUDIO_PATH", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultHandler = new ResultHandler(this);
        // getArguments() must be non-null here, which newInstance guarantees.
        myAudio = getArguments().getBoolean("EXTRA_IS_MY_AUDIO");
        selectMode = getArguments().getBoolean("EXTRA_IS_SELECT");
        selectPath = getArguments().getString("EXTRA_SELECT_AUDIO_PATH");
        // Marking loaded here keeps onHiddenChanged from loading a second time.
        if (myAudio) {
            artist = getResources().getString(R.string.app_name_common);
            loaded = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_audil_list, container, false);
        initViews(v);
        if (myAudio) loadAudios(artist, null);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any preview playing in the adapter whenever the fragment leaves the foreground.
        adapter.stopPlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Read by ResultHandler to ignore results that arrive after destruction.
        destroyed = true;
    }

    private void initViews(View v) {
        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // In select mode a tap returns the item's path as the result Uri and closes the activity.
        adapter = new AudioListAdapter(getActivity(), selectMode, new AudioListAdapter.OnAudioSelectListener() {
            @Override
            public void onAudioSelected(AudioItem item) {
                Intent i = new Intent();
                i.setData(Uri.parse(item.getPath()));
                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();
            }
        }, selectPath);
        recyclerView.setAdapter(adapter);
        swipeRefresh = v.findViewById(R.id.swiperefreshlayout);
        // A pull-to-refresh only hides the spinner; it does not reload.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogUtils.log("GetAllAudioTask getSystemAudio execute onRefresh");
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Loads once on the first show; loaded stops later shows from loading again.
        if (!loaded && !hidden) {
            loaded = true;
            LogUtils.log("GetAllAudioTask getSystemAudio execute onHiddenChanged 1");
            loadAudios(artist, null);
        }
        // On hide, a non-empty query is cleared and the list is loaded again with no filter.
        if (hidden && !TextUtils.isEmpty(query)) {
            query = "";
            LogUtils.log("GetAllAudioTask getSystemAudio execute onHiddenChanged 2");
            loadAudios(artist, query);
        }
    }

    private void loadAudios(final String artist, final String query) {
        MyApp.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.log("GetAllAudioTask getSystemAudio start");
                final List<AudioItem> audios = new ArrayList<>();
                // The first call's results come first in the merged list; a null result adds
                // nothing.
                List<AudioItem> items = AudioMediaHelper.queryAudio(1, false, artist, query);
                if(items != null) {
                    audios.addAll(items);
                }
                items = AudioMediaHelper.queryAudio(0, false, artist, query);
                if(items != null) {
                    audios.addAll(items);
                }
                List<AudioItem> itemList = new ArrayList<>();
                // contains uses AudioItem.equals, which compares paths only, so for a path found
                // by both queries the first copy is kept.
                for (AudioItem item : audios) {
                    if (!itemList.contains(item)) {
                        LogUtils.log(item.getPath() + ",MineType:" + MimeTypeUtils.getMimeType(item.getPath()));
                        // The match ignores case, so a name such as "song.MP3" is kept.
                        String path = item.getPath().toLowerCase(Locale.US);
                        if (path.endsWith(".mp3")
                                || path.endsWith(".wav")
                                || path.endsWith(".aac")
                                || path.endsWith(".aiff")
                                || path.endsWith(".m4a")) {
                            itemList.add(item);
                        }
                    }
                }
                LogUtils.log("GetAllAudioTask getSystemAudio end");
                // resultHandler is set in onCreate; without it there is nowhere to deliver the
                // list.
                if (resultHandler == null) {
                    return;
                }
                // what = 1 is the only message kind ResultHandler handles; obj carries the
                // filtered list.
                Message msg = resultHandler.obtainMessage();
                msg.what = 1;
                msg.obj = itemList;
                msg.sendToTarget();
            }
        });
    }

    /**
     * Built in onCreate on the main thread, so the list reaches the adapter on that thread. It
     * holds the fragment weakly so a pending result does not keep it alive.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<AudioListFragment> fragmentRef;

        public ResultHandler(AudioListFragment fragment) {
            fragmentRef = new WeakReference<AudioListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioListFragment fragment = fragmentRef.get();
            // Drops the result if the fragment has been collected, detached or destroyed, so the
            // adapter is not updated after teardown.
            if (fragment == null || fragment.isDetached() || fragment.destroyed) return;
            switch (msg.what) {
                case 1:
                    if (fragment.swipeRefresh != null) fragment.swipeRefresh.setRefreshing(false);
                    fragment.adapter.setData((List<AudioItem>) msg.obj);
                    break;
            }

        }
    }
}
