/*
 * Hosts two AudioListFragment instances in one container and switches between them by hiding one
 * and showing the other when the radio group's checked button changes. onCreate reads the select
 * flag and the preselected path from the intent once. Both lists are built from those same two
 * values, so they behave alike and differ only in the second argument to newInstance. The
 * fragments are later found only by their tags, so addLists and showList must use the same tags.
 */
package com.lordavia.audiofitplus.acts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.fragment.AudioListFragment;
import com.lordavia.common.act.BaseActivity;

/**
 * Two audio lists behind two tabs: the app's recordings and all audio on the device. With
 * EXTRA_IS_SELECT it is the track picker: tapping an item returns RESULT_OK with the file's path
 * as the data Uri (AudioListFragment does that), and back returns nothing. Without it the lists
 * preview audio and open the detail dialog.
 */
public class AudiosAct extends BaseActivity {
    /**
     * Read with getBooleanExtra defaulting to false, so a caller that leaves it out gets the
     * browsing screen, not the picker.
     */
    public static final String EXTRA_IS_SELECT = "EXTRA_IS_SELECT";
    /**
     * The path of the track already loaded, marked in the lists; may be null.
     */
    public static final String EXTRA_SELECT_AUDIO_PATH = "EXTRA_SELECT_AUDIO_PATH";

    /**
     * Fragment tags: showList looks both lists up by them, and onCreate uses TAG_MY_AUDIO to tell
     * a first start from a restore.
     */
    private static final String TAG_MY_AUDIO = "my_audio";
    private static final String TAG_ALL_AUDIO = "all_audio";
    private boolean selectMode;
    private String selectPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audios);
        initToolbar();
        selectMode = getIntent().getBooleanExtra(EXTRA_IS_SELECT, false);
        selectPath = getIntent().getStringExtra(EXTRA_SELECT_AUDIO_PATH);
        getSupportActionBar().setTitle(selectMode ? R.string.audios_select_title : R.string.audios_title);
        ((RadioGroup) findViewById(R.id.rgAudioTabs)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than rbAllAudio shows my recordings, including -1 when the
                // group is cleared.
                showList(checkedId == R.id.rbAllAudio);
            }
        });
        // After a restore the fragment manager has brought the lists back with their hidden
        // states.
        if (getSupportFragmentManager().findFragmentByTag(TAG_MY_AUDIO) == null) {
            addLists();
        }
    }

    /**
     * Adds both lists with all audio hidden: my recordings load at once, all audio loads when it
     * is first shown (AudioListFragment.onHiddenChanged).
     */
    private void addLists() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment myAudio = AudioListFragment.newInstance(selectMode, true, selectPath);
        Fragment allAudio = AudioListFragment.newInstance(selectMode, false, selectPath);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.audioListContainer, myAudio, TAG_MY_AUDIO);
        ft.add(R.id.audioListContainer, allAudio, TAG_ALL_AUDIO);
        // All audio is hidden in the same transaction that adds it, so after the commit only my
        // recordings is visible; from then on showList only toggles the two.
        ft.hide(allAudio);
        ft.commit();
    }

    /**
     * Shows one list and hides the other.
     */
    private void showList(boolean allAudio) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment myAudio = fm.findFragmentByTag(TAG_MY_AUDIO);
        Fragment all = fm.findFragmentByTag(TAG_ALL_AUDIO);
        FragmentTransaction ft = fm.beginTransaction();
        // The hide and the show are committed together, so the swap is applied as one change.
        if (allAudio) {
            ft.hide(myAudio);
            ft.show(all);
        } else {
            ft.hide(all);
            ft.show(myAudio);
        }
        ft.commit();
    }
}
