/*
 * Builds the settings screen: four clickable rows that each open another screen or dialog through
 * the shared onClick, plus an optional switch bound to ConsentMediator. The switch row is made
 * visible and wired up only when ConsentMediator reports a GDPR region. Its state is always read
 * from and written to ConsentMediator rather than kept in this activity.
 */
package com.lordavia.audiofitplus.acts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.fragment.ShareDialogFragment;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.utils.MarketUtils;
import com.lordavia.userdatacollection.mediation.ConsentMediator;

/**
 * Settings: rows to my recordings, my videos, sharing the app and the developer's other apps,
 * and, in a GDPR region, the data-collection switch.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initToolbar();
        getSupportActionBar().setTitle(R.string.settings);
        findViewById(R.id.tvMyRecordings).setOnClickListener(this);
        findViewById(R.id.tvMyVideos).setOnClickListener(this);
        findViewById(R.id.tvShareApp).setOnClickListener(this);
        findViewById(R.id.tvMoreApps).setOnClickListener(this);

        // The switch is only offered where the consent dialog was asked, that is in a GDPR
        // region; elsewhere collection stays as the first start set it.
        final ConsentMediator consentMediator = ConsentMediator.getInstance();
        if (consentMediator.isGdprRegion(this)) {
            findViewById(R.id.layoutDataCollection).setVisibility(View.VISIBLE);
            SwitchCompat dataCollectionSwitch = findViewById(R.id.swDataCollection);
            // Set before the listener, so showing the stored value does not store it again.
            dataCollectionSwitch.setChecked(consentMediator.isDataCollectionAllowed(this));
            dataCollectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Every toggle is passed straight through, so the stored consent follows the
                    // switch with no separate save step.
                    consentMediator.setDataCollectionAllowed(SettingActivity.this, isChecked);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves all four rows and branches on the clicked view's id; a click whose
        // id matches no branch does nothing.
        if (v.getId() == R.id.tvMyRecordings) {
            // The audio browser: AudiosAct without EXTRA_IS_SELECT.
            startActivity(new Intent(this, AudiosAct.class));
        } else if (v.getId() == R.id.tvMyVideos) {
            startActivity(new Intent(this, VideoListActivity.class));
        } else if (v.getId() == R.id.tvShareApp) {
            // The tag names this dialog instance inside the fragment manager.
            ShareDialogFragment.newAppInstance().show(getSupportFragmentManager(), "ShareDialogFragment");
        } else if (v.getId() == R.id.tvMoreApps) {
            MarketUtils.openDeveloperPage(this);
        }
    }
}
