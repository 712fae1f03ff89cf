/*
 * Drives a two-deck DJ screen. Each deck, A and B, loads a track picked through AudiosAct and
 * shows it on a spinning platter, a full waveform and a rolling waveform. Play, seek, jog, tempo,
 * EQ, volume, crossfader, loop, hot-cue and effect input from both decks go to one shared Engine.
 * A track load runs resetDeck, registers a PlayerCallBack, then calls engine.addToMain; the
 * callback sets the loaded and analyzed flags that most controls check before they act. While a
 * deck plays, PlayheadHandler polls the engine every 100 ms and moves the platter, both waveforms
 * and the remaining-time label. Twelve sample pads play pooled raw sounds, and the record button
 * captures the mix to a file that is named, saved, added to the media store and offered in a
 * detail dialog.
 */
package com.lordavia.audiofitplus.acts;

import io.reactivex.functions.Consumer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RawRes;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.engine.Engine;
import com.lordavia.audiofitplus.media.AudioMediaHelper;
import com.lordavia.audiofitplus.widget.EffectTouchView;
import com.lordavia.audiofitplus.widget.RotatView;
import com.lordavia.audiofitplus.widget.VerticalSeekBar;
import com.lordavia.common.BroadcastHelper;
import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.adcontrol.NativeAdProvider;
import com.lordavia.common.adcontrol.PageSwitchAdController;
import com.lordavia.common.dialog.ExitDialog;
import com.lordavia.common.widget.AdProgressDialog;
import com.lordavia.common.widget.AudioDetailDialog;
import com.lordavia.common.widget.FullWaveFormView;
import com.lordavia.common.widget.PermissionTipDialog;
import com.lordavia.common.widget.RollWaveFormView;
import com.lordavia.common.widget.SaveFileDialog;
import com.lordavia.common.widget.TitledDialog;
import com.lordavia.common.widget.WaveformView;
import com.lordavia.core.base.ActivityLifecycleHelper;
import com.lordavia.core.utils.LogUtils;
import com.lordavia.core.base.ads.AdViewSize;
import com.lordavia.core.base.utils.HelpLauncher;
import com.lordavia.core.ads.util.TimeFormat;
import com.lordavia.userdatacollection.mediation.ConsentMediator;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Deck state lives in parallel A and B fields. Each handler picks the deck by comparing the view
 * or the player id, then runs the same steps on that deck's fields, so a change to one deck's path
 * usually needs the matching change on the other.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

    private ImageButton settingButton, awardButton, eqButton, fxButton, loopButton, recordButton, addTrackButtonA, addTrackButtonB;
    private Button syncButtonA, syncButtonB, cueButtonA, cueButtonB, bpmButtonA, bpmButtonB;
    /**
     * The full waveforms show the whole track with cue markers and accept seek touches. The
     * rolling waveforms get the analyzer's levels, peaks and BPM through initData.
     */
    private FullWaveFormView waveViewA, waveViewB;
    /**
     * Platter angle is the play position divided by 10, so one degree is 10 ms; a 180000 ms track
     * gets a max degree of 18000.
     */
    private RotatView rotatA, rotatB;
    private RollWaveFormView rollWaveViewA, rollWaveViewB;
    private LinearLayout eqPanelA, eqPanelB, fxPanelA, fxPanelB, loopPanelA, loopPanelB;
    private LinearLayout adContainer;
    /**
     * Ad view that setupAdBanner puts into adContainer, driven by resume, pause and destroy. Every
     * use checks it for null first.
     */
    private ActivityLifecycleHelper lifecycleHelper;
    //播放按钮
    private ImageButton playButtonA, playButtonB;
    //音量，速度，EQ控制
    private VerticalSeekBar volumeSeekBarA, volumeSeekBarB, eqHighSeekBarA, eqHighSeekBarB,
            eqLowSeekBarA, eqLowSeekBarB, eqMidSeekBarA, eqMidSeekBarB;
    /**
     * Tempo sliders, where 500 means normal speed; applyTempo and tempoRateToProgress convert
     * between progress and engine rate.
     */
    private SeekBar tempoSeekBarA, tempoSeekBarB;
    private TextView titleA, titleB, remainingTimeA, remainingTimeB;

    /**
     * The one audio engine shared by both decks, the pads and the recorder; onDestroy releases it.
     */
    private Engine engine;
    /**
     * These start as the engine's fixed ids for the two main players. addToMain returns the id to
     * use afterwards, and the load-error dialogs put the fixed id back.
     */
    private long playerIdA = Engine.MainPlayerAID, playerIdB = Engine.MainPlayerBID;
    /**
     * loaded* turn true on the engine's LoadSuccess event and gate play, cue and jog. analyzed*
     * turn true once analysis finishes and gate sync, BPM loops and the slip panel.
     */
    private boolean loadedA = false, loadedB = false;
    private boolean analyzedA = false, analyzedB = false;
    /**
     * True from the start of a recording until toggleRecording stops it.
     */
    private boolean recordingActive;
    private Uri trackUriA, trackUriB;
    /**
     * Track lengths in ms from the engine, used for the remaining-time labels and the platter's
     * max degree.
     */
    private long durationA, durationB;
    /**
     * Set while AudiosAct is open for a deck, so further platter taps don't open a second picker;
     * onActivityResult clears both.
     */
    private boolean pickingA = false, pickingB = false;
    /**
     * These hold the state this screen last asked the engine for, not a value read back from it.
     * updatePlayState* and the EOF event keep them current.
     */
    boolean playingA = false, playingB = false;

    //LOOP按钮
    private List<View> cueViewsA = new ArrayList<View>();
    private List<View> cueViewsB = new ArrayList<View>();
    /**
     * Slip-panel loop cells in the order 1/16, 1/8, 1/4, 1/2, 1, 2. loopTouchListener keeps at
     * most one of them selected per deck.
     */
    private List<View> loopButtonsA = new ArrayList<View>();
    private List<View> loopButtonsB = new ArrayList<View>();

    /**
     * Cue positions in ms keyed by slot. Slot 0 is the main CUE button and slots 1 to 8 are the
     * hot-cue pads of the loop panel; a missing key means the slot is empty.
     */
    private Map<Integer, Double> cueTimesA = new HashMap<Integer, Double>();
    private Map<Integer, Double> cueTimesB = new HashMap<Integer, Double>();

    /**
     * Created after initViews in onCreate; the listeners that use it run only on later touches.
     */
    private PlayheadHandler playheadHandler;

    /**
     * padViews keeps the pad order. padSounds maps each pad to its source, an Integer raw id here;
     * a String goes through the other addToPool overload. padPoolIds maps each pad to the engine
     * pool id its sound got.
     */
    private List<View> padViews = new ArrayList<>();
    private Map<View, Object> padSounds = new HashMap<>();
    private Map<View, Long> padPoolIds = new HashMap<>();

    /**
     * Lock overlays on four pads, hidden at startup and again when the commented broadcast
     * arrives.
     */
    private List<View> lockViews = new ArrayList<>();

    /**
     * Progress dialog created lazily in stopRecording and reused by the save and export steps,
     * which expect it to exist by then.
     */
    private AdProgressDialog saveDialog;

    /**
     * Limits the consent request to one call per activity instance.
     */
    private boolean consentRequested = false;

    /**
     * Centre panel that is hidden while the EQ, FX or loop panels are shown.
     */
    private View mainPanel;
    private View rollWaveLayout;
    /**
     * Only one of the two waveform layouts is visible at a time; switchWaveView swaps them
     * together with their switch buttons.
     */
    private View fullWaveLayout;
    private View switchToSmallWaveButton;
    private View switchToBigWaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initBaseViews();
        // The engine must exist before initViews runs, because initViews adds every pad sound to
        // the engine's pool.
        engine = new Engine(this);

        initViews();
        setupAdBanner();

        // The pad lock overlays start hidden.
        hideLockButtons();
        // One receiver handles both the commented and the remove-ad broadcasts; onDestroy
        // unregisters it.
        BroadcastHelper.registerCommented(playbackReceiver);
        BroadcastHelper.registerRemoveAd(playbackReceiver);
        playheadHandler = new PlayheadHandler(this);
        // Starts loading the listAd native ad view.
        NativeAdProvider.getInstance().loadView(NativeAdProvider.listAd, null);

        // Only store builds ask for consent. Once the consent call reports back, a permission
        // request with code 11 follows, and onPermissionsResult handles it.
        if (MyApp.isStoreChannel() && !consentRequested) {
            ConsentMediator.getInstance().requestConsent(this, false).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    ConsentMediator.getInstance().requestPermission(MainActivity.this, 11, null, false).subscribe();
                }
            });
            consentRequested = true;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The banner stays hidden when there is no ad view, when a stored no-ad expiry in epoch ms
        // is still in the future, or when ad removal was bought. An expiry of -1 means none is
        // stored.
        SharedPreferences sp = getSharedPreferences("PRE_DEFAULT", 0);
        long noAdExpireTime = sp.getLong("KEY_NO_AD_EXPIRE", -1);
        //没有显示广告
        if (lifecycleHelper == null || (noAdExpireTime != -1 && System.currentTimeMillis() < noAdExpireTime) || sp.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
            hideAdBanner();
        } else {
            adContainer.setVisibility(View.VISIBLE);
        }
        if (lifecycleHelper != null) {
            lifecycleHelper.resume();
        }

    }

    @Override
    protected void onDestroy() {
        LogUtils.log("onDestroy");
        BroadcastHelper.unregisterLocalReceiver(playbackReceiver);
        // PlayheadHandler messages still queued after this point are not removed here; the handler
        // drops them through its destroyed check.
        engine.release();
        super.onDestroy();
        if (lifecycleHelper != null) {
            lifecycleHelper.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (lifecycleHelper != null) {
            lifecycleHelper.pause();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press shows the exit dialog and consumes the key; auto-repeats of a
        // held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both flags clear on every result, including a cancelled pick, so the next platter tap
        // can open the picker again.
        pickingA = false;
        pickingB = false;
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();
            // Request codes 1 and 2 come from chooseTrackA and chooseTrackB. A uri with an empty
            // path is ignored.
            if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                if (requestCode == 1) {
                    //加载A
                    loadDeckA(uri);
                } else if (requestCode == 2) {
                    //加载B
                    loadDeckB(uri);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {
        adContainer = findViewById(R.id.lvAds);
        mainPanel = findViewById(R.id.midRl);
        rollWaveLayout = findViewById(R.id.rlRollWaveView);
        fullWaveLayout = findViewById(R.id.llFullWaveView);
        switchToSmallWaveButton = findViewById(R.id.switchWaveSmall);
        switchToBigWaveButton = findViewById(R.id.switchWaveBig);
        waveViewA = findViewById(R.id.waveViewA);
        waveViewB = findViewById(R.id.waveViewB);
        waveViewA.setWaveColor(R.color.a_main_color);
        waveViewB.setWaveColor(R.color.b_main_color);
        waveViewA.setOnTouchListener(waveTouchListener);
        waveViewB.setOnTouchListener(waveTouchListener);
        // Screen density scales the waveform labels; for example, a 320 dpi screen gives a density
        // of 2.0.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        waveViewA.setLabelScale(density);
        waveViewB.setLabelScale(density);

        rollWaveViewA = findViewById(R.id.rollWaveViewA);
        rollWaveViewB = findViewById(R.id.rollWaveViewB);
        rollWaveViewA.setWaveColor(R.color.a_main_color);
        // The two rolling waveforms are drawn with opposite orientations, A at TOP and B at
        // BOTTOM.
        rollWaveViewA.setWaveOrientation(WaveformView.WaveOrientation.TOP);
        rollWaveViewB.setWaveColor(R.color.b_main_color);
        rollWaveViewB.setWaveOrientation(WaveformView.WaveOrientation.BOTTOM);

        remainingTimeA = findViewById(R.id.timeA);
        remainingTimeB = findViewById(R.id.timeB);

        loopButton = findViewById(R.id.loop);
        eqButton = findViewById(R.id.eq);
        fxButton = findViewById(R.id.fx);
        //初始化录音按钮
        recordButton = findViewById(R.id.record);
        recordButton.setOnClickListener(this);

        addTrackButtonA = findViewById(R.id.addMusicA);
        addTrackButtonB = findViewById(R.id.addMusicB);
        cueButtonA = findViewById(R.id.cueA);
        cueButtonB = findViewById(R.id.cueB);
        titleA = findViewById(R.id.tvTitleA);
        titleB = findViewById(R.id.tvTitleB);
        // TextView marquee scrolling, when the layout enables it, runs only while the view is
        // selected.
        titleA.setSelected(true);
        titleB.setSelected(true);
        syncButtonA = findViewById(R.id.syncTopA);
        syncButtonB = findViewById(R.id.syncTopB);
        //播放
        playButtonA = findViewById(R.id.playBtnA);
        playButtonB = findViewById(R.id.playBtnB);
        //唱片
        rotatA = findViewById(R.id.playA);
        // Jogging stays off until the LoadSuccess event enables it.
        rotatA.setCanRotate(false);
        Bitmap bmpA = BitmapFactory.decodeResource(getResources(), R.drawable.cd_left);
        rotatA.setRotatBitmap(bmpA);
        rotatA.setDegreeListener(new RotatView.DegreeListener() {

            @Override
            public void onRotateStart(float degree) {
                // Platter angle at the start of this drag; onRotate sends the offset from it.
                jogStartA = degree;
                // Starts engine jog handling for deck A and removes message 1, the 100 ms playhead
                // refresh, which would otherwise keep setting the platter angle during the drag.
                engine.jogTouchBegin(playerIdA, 3600, 1, 500);
                playheadHandler.removeMessages(1);
            }

            @Override
            public void onRotate(float degree) {
                // Offset since the drag began, truncated to whole degrees. For example, a start of
                // 1200.7 and a current angle of 1250.2 give 49.
                int distance = (int) (degree - jogStartA);
                engine.jogTick(playerIdA, distance, true, 0.3f, 2000, true);
            }

            @Override
            public void onRotateEnd(float degree) {
                engine.jogTouchEnd(playerIdA, 1.0F, false);
                // One degree is 10 ms, so a drag that ends at 4500 degrees seeks to 45000 ms.
                double seekPositionMs = degree * 10;
                engine.seek(playerIdA, seekPositionMs);
                // Message 3 seeks again 100 ms later, updates both waveforms and the time label,
                // and restarts playback and the refresh if the deck is playing.
                Message msg = playheadHandler.obtainMessage(3);
                msg.obj = seekPositionMs;
                playheadHandler.sendMessageDelayed(msg, 100);
            }

            @Override
            public void onTap() {
                // A tap only matters on an empty deck. It opens the picker unless a pick is
                // already pending.
                if (!loadedA) {
                    if (pickingA) {
                        return;
                    }
                    chooseTrackA();
                }
            }

        });
        // Deck B's platter works like deck A's, with messages 2 and 4 in place of 1 and 3.
        rotatB = findViewById(R.id.playB);
        rotatB.setCanRotate(false);
        Bitmap bmpB = BitmapFactory.decodeResource(getResources(), R.drawable.cd_right);
        rotatB.setRotatBitmap(bmpB);
        rotatB.setDegreeListener(new RotatView.DegreeListener() {

            @Override
            public void onRotateStart(float degree) {
                jogStartB = degree;
                engine.jogTouchBegin(playerIdB, 3600, 1, 500);
                playheadHandler.removeMessages(2);
            }

            @Override
            public void onRotate(float degree) {
                int distance = (int) (degree - jogStartB);
                engine.jogTick(playerIdB, distance, true, 0.3f, 2000, true);
            }

            @Override
            public void onRotateEnd(float degree) {
                engine.jogTouchEnd(playerIdB, 1.0F, false);
                double seekPositionMs = degree * 10;
                engine.seek(playerIdB, seekPositionMs);
                Message msg = playheadHandler.obtainMessage(4);
                msg.obj = seekPositionMs;
                playheadHandler.sendMessageDelayed(msg, 100);
            }

            @Override
            public void onTap() {
                if (!loadedB) {
                    if (pickingB) {
                        return;
                    }
                    chooseTrackB();
                }
            }
        });

        awardButton = findViewById(R.id.ivAward);
        settingButton = findViewById(R.id.ivSetting);
        ((SeekBar) findViewById(R.id.volABSeekBar)).setOnSeekBarChangeListener(seekBarListener);
        tempoSeekBarA = findViewById(R.id.tempoASeekBar);
        tempoSeekBarA.setOnSeekBarChangeListener(seekBarListener);
        tempoSeekBarB = findViewById(R.id.tempoBSeekBar);
        tempoSeekBarB.setOnSeekBarChangeListener(seekBarListener);

        addTrackButtonA.setOnClickListener(this);
        addTrackButtonB.setOnClickListener(this);
        cueButtonA.setOnTouchListener(cueTouchListener);
        cueButtonB.setOnTouchListener(cueTouchListener);
        syncButtonA.setOnClickListener(this);
        syncButtonA.setOnLongClickListener(this);
        syncButtonB.setOnClickListener(this);
        syncButtonB.setOnLongClickListener(this);
        playButtonA.setOnClickListener(this);
        playButtonB.setOnClickListener(this);
        awardButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        eqButton.setOnClickListener(this);
        fxButton.setOnClickListener(this);

        initEqViews();
        initFxViews();
        initLoopViews();

        // Each pad is paired with a raw sound. padViews sets the order in which the pads are added
        // to the pool below.
        View pad1 = findViewById(R.id.pad1);
        padViews.add(pad1);
        padSounds.put(pad1, R.raw.bass1);

        View pad2 = findViewById(R.id.pad2);
        padViews.add(pad2);
        padSounds.put(pad2, R.raw.drum2);

        View pad3 = findViewById(R.id.pad3);
        padViews.add(pad3);
        padSounds.put(pad3, R.raw.loop1);

        View pad4 = findViewById(R.id.pad4);
        padViews.add(pad4);
        padSounds.put(pad4, R.raw.lead4);

        View pad5 = findViewById(R.id.pad5);
        padViews.add(pad5);
        padSounds.put(pad5, R.raw.vocal0);

        View pad6 = findViewById(R.id.pad6);
        padViews.add(pad6);
        padSounds.put(pad6, R.raw.synth4);

        View pad7 = findViewById(R.id.pad7);
        padViews.add(pad7);
        padSounds.put(pad7, R.raw.bass2);

        View pad8 = findViewById(R.id.pad8);
        padViews.add(pad8);
        padSounds.put(pad8, R.raw.drum4);

        View pad9 = findViewById(R.id.pad9);
        padViews.add(pad9);
        padSounds.put(pad9, R.raw.loop4);

        View pad10 = findViewById(R.id.pad10);
        padViews.add(pad10);
        padSounds.put(pad10, R.raw.lead5);

        View pad11 = findViewById(R.id.pad11);
        padViews.add(pad11);
        padSounds.put(pad11, R.raw.vocal5);

        View pad12 = findViewById(R.id.pad12);
        padViews.add(pad12);
        padSounds.put(pad12, R.raw.synth5);


        // Loads every pad's sound into the engine pool once. Tap, long press and recording stop
        // later use the returned pool id to control that sound.
        for (int i = 0; i < padViews.size(); i++) {
            View pad = padViews.get(i);
            pad.setOnClickListener(padClickListener);
            pad.setOnLongClickListener(padLongClickListener);
            if (padSounds.get(pad) instanceof Integer) {
                int resId = (Integer) padSounds.get(pad);
                // shouldAnalyze supplies the analysis flag passed to the pool for each raw sound.
                Long poolId = engine.addToPool(resId, shouldAnalyze(resId));
                padPoolIds.put(pad, poolId);
            } else if (padSounds.get(pad) instanceof String) {
                Long poolId = engine.addToPool((String) padSounds.get(pad), 0, 0, false);
                padPoolIds.put(pad, poolId);
            }
        }

        lockViews.add(findViewById(R.id.lock4));
        lockViews.add(findViewById(R.id.lock6));
        lockViews.add(findViewById(R.id.lock10));
        lockViews.add(findViewById(R.id.lock12));
        /**********************************引导页*******************************/
        if (!MyApp.isStoreChannel()) {
            findViewById(R.id.ivHelp).setVisibility(View.GONE);
        }
        findViewById(R.id.ivHelp).setOnClickListener(this);
    }

    /**
     * Both decks include the same EQ layout, so each deck's sliders are looked up inside its own
     * panel by the shared ids. seekBarListener tells them apart by instance.
     */
    private void initEqViews() {
        eqPanelA = findViewById(R.id.layout_eq_a);
        volumeSeekBarA = eqPanelA.findViewById(R.id.volSeekBar);
        eqHighSeekBarA = eqPanelA.findViewById(R.id.eqHighSeekBar);
        eqLowSeekBarA = eqPanelA.findViewById(R.id.eqLowSeekBar);
        eqMidSeekBarA = eqPanelA.findViewById(R.id.eqMidSeekBar);

        volumeSeekBarA.setOnSeekBarChangeListener(seekBarListener);
        eqHighSeekBarA.setOnSeekBarChangeListener(seekBarListener);
        eqLowSeekBarA.setOnSeekBarChangeListener(seekBarListener);
        eqMidSeekBarA.setOnSeekBarChangeListener(seekBarListener);

        eqPanelB = findViewById(R.id.layout_eq_b);
        volumeSeekBarB = eqPanelB.findViewById(R.id.volSeekBar);
        eqHighSeekBarB = eqPanelB.findViewById(R.id.eqHighSeekBar);
        eqLowSeekBarB = eqPanelB.findViewById(R.id.eqLowSeekBar);
        eqMidSeekBarB = eqPanelB.findViewById(R.id.eqMidSeekBar);

        volumeSeekBarB.setOnSeekBarChangeListener(seekBarListener);
        eqHighSeekBarB.setOnSeekBarChangeListener(seekBarListener);
        eqLowSeekBarB.setOnSeekBarChangeListener(seekBarListener);
        eqMidSeekBarB.setOnSeekBarChangeListener(seekBarListener);
    }

    private EffectTouchView fxValueViewA, fxValueViewB;
    private Spinner fxSpinnerA, fxSpinnerB;
    private View fxLockA, fxLockB;
    private boolean fxHeldA, fxHeldB;

    /**
     * Both decks use one FX layout and share one adapter over the fx_types array. The spinner
     * position goes straight to engine.onFxSelect as the effect index.
     */
    private void initFxViews() {
        fxPanelA = findViewById(R.id.layout_fx_a);
        fxValueViewA = fxPanelA.findViewById(R.id.fxValue);
        fxSpinnerA = fxPanelA.findViewById(R.id.fxType);
        fxLockA = fxPanelA.findViewById(R.id.fx_lock);

        fxValueViewA.setTouchViewImageResource(R.drawable.fx_left_value_point);
        fxValueViewA.setEffectValueListener(fxCallback);

        ArrayAdapter<String> fxTypes = new ArrayAdapter<String>(MainActivity.this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.fx_types));
        fxTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        fxSpinnerA.setAdapter(fxTypes);
        fxSpinnerA.setSelection(0);
        fxSpinnerA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Changing effect first turns the old one off and recentres the touch pad, so no
                // touch value from the old effect carries over.
                engine.onFxOff(playerIdA);
                fxValueViewA.reset();
                engine.onFxSelect(playerIdA, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        fxLockA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlocking turns the effect off at once only when no finger is on the pad. With a
                // finger down, onValueEnd turns it off on release, because the lock is unselected
                // by then.
                if (fxLockA.isSelected()) {
                    if (!fxHeldA) {
                        engine.onFxOff(playerIdA);
                        fxValueViewA.reset();
                    }
                    fxLockA.setSelected(false);
                } else {
                    fxLockA.setSelected(true);
                }
            }
        });

        fxPanelB = findViewById(R.id.layout_fx_b);
        fxValueViewB = fxPanelB.findViewById(R.id.fxValue);
        fxSpinnerB = fxPanelB.findViewById(R.id.fxType);
        fxLockB = fxPanelB.findViewById(R.id.fx_lock);

        fxValueViewB.setTouchViewImageResource(R.drawable.fx_right_value_point);
        fxValueViewB.setEffectValueListener(fxCallback);
        fxSpinnerB.setAdapter(fxTypes);
        fxSpinnerB.setSelection(0);
        fxSpinnerB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Same sequence as deck A: effect off, pad reset, new effect selected.
                engine.onFxOff(playerIdB);
                fxValueViewB.reset();
                engine.onFxSelect(playerIdB, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        fxLockB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same lock rules as deck A, using fxHeldB.
                if (fxLockB.isSelected()) {
                    if (!fxHeldB) {
                        engine.onFxOff(playerIdB);
                        fxValueViewB.reset();
                    }
                    fxLockB.setSelected(false);
                } else {
                    fxLockB.setSelected(true);
                }
            }
        });
    }

    /**
     * Loop-panel views per deck: the slip panel and its toggle, the clear-mode toggle, loop-length
     * plus and minus, and eight hot-cue pads.
     */
    private View slipPanelA, slipButtonA, clearButtonA, bpmIncreaseA, bpmDecreaseA, cue1A, cue2A, cue3A, cue4A, cue5A, cue6A, cue7A, cue8A;
    private View slipPanelB, slipButtonB, clearButtonB, bpmIncreaseB, bpmDecreaseB, cue1B, cue2B, cue3B, cue4B, cue5B, cue6B, cue7B, cue8B;
    /**
     * Index into Engine.LOOPBEATS for the loop-length button. It starts at 5, and the plus and
     * minus handlers keep it within 0..10.
     */
    private int beatIndexA = 5, beatIndexB = 5;
    /**
     * Whether the deck was playing when a hot cue was pressed. On release the deck keeps playing
     * or is paused again to match.
     */
    private boolean resumeAfterCueA;
    private boolean resumeAfterCueB;
    /**
     * Platter angle at the start of the current jog drag, one per deck.
     */
    private float jogStartA, jogStartB;


    /**
     * The hot-cue pads share cueTouchListener with the main CUE buttons. The slip area uses
     * loopTouchListener, which finds its cells by id inside the touched panel rather than through
     * loopButtons*.
     */
    private void initLoopViews() {
        loopPanelA = findViewById(R.id.layout_loop_a);
        slipPanelA = loopPanelA.findViewById(R.id.layoutSlip);
        slipButtonA = loopPanelA.findViewById(R.id.btnSlip);
        clearButtonA = loopPanelA.findViewById(R.id.btnClear);

        loopButtonsA.add(loopPanelA.findViewById(R.id.loopBpm1_16));
        loopButtonsA.add(loopPanelA.findViewById(R.id.loopBpm1_8));
        loopButtonsA.add(loopPanelA.findViewById(R.id.loopBpm1_4));
        loopButtonsA.add(loopPanelA.findViewById(R.id.loopBpm1_2));
        loopButtonsA.add(loopPanelA.findViewById(R.id.loopBpm1));
        loopButtonsA.add(loopPanelA.findViewById(R.id.loopBpm2));
        bpmButtonA = loopPanelA.findViewById(R.id.loopBpm);
        bpmIncreaseA = loopPanelA.findViewById(R.id.loopBpmAdd);
        bpmDecreaseA = loopPanelA.findViewById(R.id.loopBpmMinus);

        cue1A = loopPanelA.findViewById(R.id.cue1);
        cue2A = loopPanelA.findViewById(R.id.cue2);
        cue3A = loopPanelA.findViewById(R.id.cue3);
        cue4A = loopPanelA.findViewById(R.id.cue4);
        cue5A = loopPanelA.findViewById(R.id.cue5);
        cue6A = loopPanelA.findViewById(R.id.cue6);
        cue7A = loopPanelA.findViewById(R.id.cue7);
        cue8A = loopPanelA.findViewById(R.id.cue8);

        cueViewsA.add(cue1A);
        cueViewsA.add(cue2A);
        cueViewsA.add(cue3A);
        cueViewsA.add(cue4A);
        cueViewsA.add(cue5A);
        cueViewsA.add(cue6A);
        cueViewsA.add(cue7A);
        cueViewsA.add(cue8A);

        for (View v : cueViewsA) {
            v.setOnTouchListener(cueTouchListener);
        }

        slipButtonA.setOnClickListener(this);
        clearButtonA.setOnClickListener(this);
        bpmIncreaseA.setOnClickListener(this);
        bpmDecreaseA.setOnClickListener(this);
        bpmButtonA.setOnClickListener(this);

        slipPanelA.setOnTouchListener(loopTouchListener);

        loopPanelB = findViewById(R.id.layout_loop_b);
        slipPanelB = loopPanelB.findViewById(R.id.layoutSlip);
        slipButtonB = loopPanelB.findViewById(R.id.btnSlip);
        clearButtonB = loopPanelB.findViewById(R.id.btnClear);

        loopButtonsB.add(loopPanelB.findViewById(R.id.loopBpm1_16));
        loopButtonsB.add(loopPanelB.findViewById(R.id.loopBpm1_8));
        loopButtonsB.add(loopPanelB.findViewById(R.id.loopBpm1_4));
        loopButtonsB.add(loopPanelB.findViewById(R.id.loopBpm1_2));
        loopButtonsB.add(loopPanelB.findViewById(R.id.loopBpm1));
        loopButtonsB.add(loopPanelB.findViewById(R.id.loopBpm2));
        bpmButtonB = loopPanelB.findViewById(R.id.loopBpm);

        bpmIncreaseB = loopPanelB.findViewById(R.id.loopBpmAdd);
        bpmDecreaseB = loopPanelB.findViewById(R.id.loopBpmMinus);

        cue1B = loopPanelB.findViewById(R.id.cue1);
        cue2B = loopPanelB.findViewById(R.id.cue2);
        cue3B = loopPanelB.findViewById(R.id.cue3);
        cue4B = loopPanelB.findViewById(R.id.cue4);
        cue5B = loopPanelB.findViewById(R.id.cue5);
        cue6B = loopPanelB.findViewById(R.id.cue6);
        cue7B = loopPanelB.findViewById(R.id.cue7);
        cue8B = loopPanelB.findViewById(R.id.cue8);

        cueViewsB.add(cue1B);
        cueViewsB.add(cue2B);
        cueViewsB.add(cue3B);
        cueViewsB.add(cue4B);
        cueViewsB.add(cue5B);
        cueViewsB.add(cue6B);
        cueViewsB.add(cue7B);
        cueViewsB.add(cue8B);

        for (View v : cueViewsB) {
            v.setOnTouchListener(cueTouchListener);
        }

        slipButtonB.setOnClickListener(this);
        clearButtonB.setOnClickListener(this);
        bpmIncreaseB.setOnClickListener(this);
        bpmDecreaseB.setOnClickListener(this);
        bpmButtonB.setOnClickListener(this);

        slipPanelB.setOnTouchListener(loopTouchListener);
    }

    @Override
    public void onClick(View view) {
        // Play flips the last state this screen set. On an empty deck, togglePlay opens the picker
        // instead.
        if (view.getId() == R.id.playA || view.getId() == R.id.playBtnA) {
            togglePlayA(!playingA);
        } else if (view.getId() == R.id.playB || view.getId() == R.id.playBtnB) {
            togglePlayB(!playingB);
        } else if (view.getId() == R.id.eq) {
            //点击EQ
            toggleEqPanel();
        } else if (view.getId() == R.id.fx) {
            //点击FX
            toggleFxPanel();
        } else if (view.getId() == R.id.loop) {
            //Loop
            toggleLoopPanel();
        } else if (view.getId() == R.id.record) {
            //录音
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // On Android 6 and later, recording needs write access first. Request code 10
                // comes back through onPermissionsResult, which calls toggleRecording if the
                // permission is granted.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                return;
            }
            toggleRecording();
        } else if (view.getId() == R.id.syncTopA) {
            // Sync needs both decks analyzed; a press on A does nothing while B is unanalyzed.
            if (!analyzedA) {
                return;
            }
            //单击的A，同步B的BPM
            if (analyzedB) {
                double bpmB = engine.getCurrentBpm(playerIdB);
                // A takes B's current BPM. If either deck is playing, A is started through
                // updatePlayStateA with force set, and the label shows B's BPM because that is A's
                // new target.
                engine.syncBpm(playerIdA, bpmB);
                if (playingA || playingB) {
                    updatePlayStateA(true, true);
                }
                showBpmA(engine.getCurrentBpm(playerIdB));
            }
        } else if (view.getId() == R.id.syncTopB) {
            if (!analyzedB) {
                return;
            }
            //单击B，同步A的BPM
            if (analyzedA) {
                double bpmA = engine.getCurrentBpm(playerIdA);
                // Mirror of the A case: B takes A's BPM and shows it.
                engine.syncBpm(playerIdB, bpmA);
                if (playingA || playingB) {
                    updatePlayStateB(true, true);
                }
                showBpmB(engine.getCurrentBpm(playerIdA));
            }
        } else if (view.getId() == R.id.addMusicA) {
            //添加A音轨
            chooseTrackA();
        } else if (view.getId() == R.id.addMusicB) {
            //添加B音轨
            chooseTrackB();
        } else if (view.getId() == R.id.ivAward) {
            //点击奖励
        } else if (view.getId() == R.id.ivSetting) {
            //设置
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (view == slipButtonA) {
            //Slip按钮
            if (slipPanelA.getVisibility() == View.VISIBLE) {
                slipPanelA.setVisibility(View.GONE);
                clearButtonA.setVisibility(View.VISIBLE);
                slipButtonA.setSelected(false);
            } else {
                slipPanelA.setVisibility(View.VISIBLE);
                clearButtonA.setVisibility(View.GONE);
                slipButtonA.setSelected(true);
            }
        } else if (view == slipButtonB) {
            if (slipPanelB.getVisibility() == View.VISIBLE) {
                slipPanelB.setVisibility(View.GONE);
                clearButtonB.setVisibility(View.VISIBLE);
                slipButtonB.setSelected(false);
            } else {
                slipPanelB.setVisibility(View.VISIBLE);
                clearButtonB.setVisibility(View.GONE);
                slipButtonB.setSelected(true);
            }
        } else if (view == clearButtonA) {
            // Clear mode. While the button is selected, hot-cue presses do nothing and releases
            // erase the cue (see onCueTouchUp).
            if (clearButtonA.isSelected()) {
                clearButtonA.setSelected(false);
            } else {
                clearButtonA.setSelected(true);
            }
        } else if (view == clearButtonB) {
            if (clearButtonB.isSelected()) {
                clearButtonB.setSelected(false);
            } else {
                clearButtonB.setSelected(true);
            }
        } else if (view == bpmButtonA) {
            // Fixed-length loop toggle, allowed only on an analyzed deck. The loop length is
            // LOOPBEATS at the deck's current index.
            if (!analyzedA) {
                return;
            }
            if (view.isSelected()) {
                view.setSelected(false);
                engine.exitLoop(playerIdA, false);
            } else {
                view.setSelected(true);
                engine.loop(playerIdA, Engine.LOOPBEATS[beatIndexA], true, false);
            }
        } else if (view == bpmIncreaseA) {
            // Clamped to 0..10. At a limit the index is put back and the label left unchanged; for
            // example, a press at 10 leaves 10.
            beatIndexA++;
            if (beatIndexA > 10) {
                beatIndexA = 10;
                return;
            }
            updateLoopBeatButton(beatIndexA, bpmButtonA);
        } else if (view == bpmDecreaseA) {
            // At 0 the index stays 0 and nothing is updated.
            beatIndexA--;
            if (beatIndexA < 0) {
                beatIndexA = 0;
                return;
            }
            updateLoopBeatButton(beatIndexA, bpmButtonA);
        } else if (view == bpmButtonB) {
            if (!analyzedB) {
                return;
            }
            if (view.isSelected()) {
                view.setSelected(false);
                engine.exitLoop(playerIdB, false);
            } else {
                view.setSelected(true);
                engine.loop(playerIdB, Engine.LOOPBEATS[beatIndexB], true, false);
            }
        } else if (view == bpmIncreaseB) {
            // Same clamp as deck A.
            beatIndexB++;
            if (beatIndexB > 10) {
                beatIndexB = 10;
                return;
            }
            updateLoopBeatButton(beatIndexB, bpmButtonB);
        } else if (view == bpmDecreaseB) {
            beatIndexB--;
            if (beatIndexB < 0) {
                beatIndexB = 0;
                return;
            }
            updateLoopBeatButton(beatIndexB, bpmButtonB);
        } else if (view.getId() == R.id.ivHelp) {
            HelpLauncher.open(this, "KhNHYFfYGG8");
        }
    }

    private void toggleRecording() {
        recordButton.setEnabled(false);
        // Stopping pauses both decks, then stops every pad (looping pads included) and unselects
        // it, before the recording is closed and the save dialog shown.
        if (recordingActive) {
            recordingActive = false;
            stopRecordingAnimation();
            updatePlayStateA(false, false);
            updatePlayStateB(false, false);
            for (View pad : padPoolIds.keySet()) {
                engine.setLoop(padPoolIds.get(pad), false);
                engine.onPlayPause(padPoolIds.get(pad), false);
                pad.setSelected(false);
            }
            stopRecording();
        } else {
            startRecordingAnimation();
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd-HH-mm-ss", Locale.US);
            // The name is the app name, an underscore, and a US-locale timestamp in
            // yyyy-MM-dd-HH-mm-ss form, placed in the app's audio directory. After stopping, the
            // name is read back through engine.getRecordFileName.
            String filename = MyApp.getAppContext().getString(R.string.app_name_common) + "_" + formatter.format(new Date());
            final String recordingPath = new File(StorageDirs.getAudiosDir(this), filename)
                    .getAbsolutePath();
            engine.startRecord(recordingPath);
            recordingActive = true;
        }
        recordButton.setEnabled(true);
    }

    /**
     * A long press on sync resets that deck to its original tempo, but only when both decks are
     * analyzed. setProgress(500) also fires applyTempo, which sends rate 1.0 again. Returning true
     * consumes the long press, so the click-handler sync doesn't also run.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.syncTopA) {
            if (!analyzedA) {
                return true;
            }
            //长按A的BPM，恢复原始速度
            if (analyzedB) {
                engine.setTempo(playerIdA, 1.0);
                tempoSeekBarA.setProgress(500);
            }
        } else if (view.getId() == R.id.syncTopB) {
            if (!analyzedB) {
                return true;
            }
            //长按B的BPM，恢复原始速度
            if (analyzedA) {
                engine.setTempo(playerIdB, 1.0);
                tempoSeekBarB.setProgress(500);
            }
        }
        return true;
    }

    /**
     * Negative LOOPBEATS entries are fractions of a beat: -4 is shown as 1/4, using
     * File.separator, which is a slash on Android. Positive entries show as whole beats. If the
     * loop is running, it restarts at once with the new length.
     */
    private void updateLoopBeatButton(int beatIndex, Button button) {
        int beats = Engine.LOOPBEATS[beatIndex];
        String beatsLabel = String.valueOf(beats);
        if (beats < 0) {
            beatsLabel = "1" + File.separator + -beats;
        }
        button.setText(beatsLabel);
        if (button.isSelected()) {
            engine.loop(button == bpmButtonA ? playerIdA : playerIdB, Engine.LOOPBEATS[beatIndex],
                    true, false);
        }
    }

    private void showExitDialog() {
        // Create the fragment and show it as a dialog.
        new ExitDialog().show(getFragmentManager(), "BottomExitDialogFragment");
    }

    private void hideAdBanner() {
        adContainer.setVisibility(View.GONE);
    }

    private void setupAdBanner() {
        AdViewSize adSizeNative = AdViewSize.BANNER;
        if ("google_free_intl".equals("version_xiaomi_free")) {
            adSizeNative.setWidth(getResources().getDimensionPixelSize(R.dimen.ad_view_width));
            adSizeNative.setHeight(getResources().getDimensionPixelSize(R.dimen.ad_view_height));
        }
        // The ad view is added and loaded only when one exists.
        if (lifecycleHelper != null) {
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(lifecycleHelper);
            lifecycleHelper.load();
        }
    }

    /**
     * Opens AudiosAct in select mode and passes the current track's path, or null on an empty
     * deck. The result returns to onActivityResult with code 1.
     */
    private void chooseTrackA() {
        pickingA = true;
        Intent intent = new Intent(this, AudiosAct.class);
        intent.putExtra("EXTRA_IS_SELECT", true);
        intent.putExtra("EXTRA_SELECT_AUDIO_PATH", trackUriA != null ? trackUriA.getPath() : null);
        startActivityForResult(intent, 1);
    }

    private void chooseTrackB() {
        pickingB = true;
        Intent intent = new Intent(this, AudiosAct.class);
        intent.putExtra("EXTRA_IS_SELECT", true);
        intent.putExtra("EXTRA_SELECT_AUDIO_PATH", trackUriB != null ? trackUriB.getPath() : null);
        startActivityForResult(intent, 2);
    }

    /**
     * Order matters: resetDeckA destroys the old player and clears the UI, the callback is
     * registered on the current id, then addToMain is called. The uri and title are stored only if
     * addToMain succeeds.
     */
    private void loadDeckA(Uri uri) {
        resetDeckA();
        engine.registerPlayerEvent(playerIdA, new Engine.PlayerCallBack() {

            @Override
            public void onPlayerEvent(long pid, Engine.PlayerEvent event) {
                // The AnalyzerCompleted event and onAnalyzerCompleted both mark analysis done and
                // show the BPM; only onAnalyzerCompleted carries waveform data.
                if (event == Engine.PlayerEvent.AnalyzerCompleted) {
                    analyzedA = true;
                    showBpmA(engine.getCurrentBpm(pid));
                } else if (event == Engine.PlayerEvent.LoadSuccess) {
                    // A successful load enables the platter with a max angle of duration / 10
                    // (240000 ms gives 24000 degrees) and shows the full length as the remaining
                    // time.
                    loadedA = true;
                    rotatA.setCanRotate(true);
                    durationA = engine.getDurationMs(playerIdA);
                    LogUtils.log("LoadSuccess durationMsA:" + durationA);
                    rotatA.setMaxDegree(durationA / 10);
                    remainingTimeA.setVisibility(View.VISIBLE);
                    remainingTimeA.setText("-" + TimeFormat.format(durationA));
                } else if (event == Engine.PlayerEvent.LoadError || event == Engine.PlayerEvent.HLSNetworkError) {
                    showLoadErrorA();
                } else if (event == Engine.PlayerEvent.EOF) {
                    // End of track: the play state and every display go back to the start, and the
                    // full length is shown as remaining.
                    playingA = false;
                    playButtonA.setImageResource(playingA ? R.drawable.pause : R.drawable.play);
                    playButtonA.setSelected(false);
                    rollWaveViewA.setPlayPosition(0);
                    waveViewA.setPlayPosition(0);
                    rotatA.setDegree(0);
                    remainingTimeA.setText("-" + TimeFormat.format(durationA));
                }
            }

            @Override
            public void onAnalyzerCompleted(long pid, float bpm, char[] levels, char[] peaks) {
                analyzedA = true;
                showBpmA(engine.getCurrentBpm(pid));
                waveViewA.loadSamples(peaks);

                // The roll view gets both the analyzer's BPM from this callback and the engine's
                // stored track BPM.
                double trackBpm = engine.getBpm(playerIdA);
                rollWaveViewA.initData(levels, peaks, bpm, trackBpm);
            }

            @Override
            public void onTempoChanged(long pid, double tempo) {
                tempoSeekBarA.setProgress(tempoRateToProgress(tempo));
                // Moving the slider sent the rate of its nearest step, or of its end for a rate
                // past its range, through applyTempo; the synced tempo is set again.
                engine.setTempo(pid, tempo);
                rollWaveViewA.setTempoRate(tempo);
            }

            @Override
            public void onBpmChanged(long pid, double bpm) {
                showBpmA(bpm);
            }
        });

        String path = uri.getPath();
        LogUtils.log("addToMain path：" + path);
        playerIdA = engine.addToMain(playerIdA, path);
        // addToMain returns either a player id or an error code; any value below
        // ERRORCODE_BASE_ERROR is an error.
        if (playerIdA < Engine.ERRORCODE_BASE_ERROR) {
            showLoadErrorA();
            return;
        }
        trackUriA = uri;
        titleA.setText(new File(uri.getPath()).getName());

    }

    private void showLoadErrorA() {
        // Restores the fixed id, because playerIdA may now hold an error code. The dialog's cancel
        // button reopens the picker.
        playerIdA = Engine.MainPlayerAID;
        TitledDialog dialog = new TitledDialog(MainActivity.this);
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseTrackA();
            }
        });
        dialog.setTitle(R.string.play_error);
        dialog.show();
    }

    /**
     * Returns deck A to its empty state. Setting the sliders also fires seekBarListener with
     * neutral values: tempo 1.0 at 500, EQ gain 1.0 at 500, and volume 100 at 1000.
     */
    private void resetDeckA() {
        trackUriA = null;
        tempoSeekBarA.setProgress(500);
        showBpmA(-1);
        rotatA.setCanRotate(false);
        rotatA.setDegree(0);
        rotatA.setMaxDegree(0);
        updatePlayStateA(false, false);
        analyzedA = false;
        engine.destroyPlayer(playerIdA);
        loadedA = false;
        // Every cue slot, including the main CUE slot 0, is cleared, and every hot-cue pad is
        // unselected and unpressed.
        cueTimesA.clear();
        bpmButtonA.setSelected(false);
        for (View v : cueViewsA) {
            v.setSelected(false);
            v.setPressed(false);
        }
        volumeSeekBarA.setProgress(1000);
        eqHighSeekBarA.setProgress(500);
        eqMidSeekBarA.setProgress(500);
        eqLowSeekBarA.setProgress(500);

        titleA.setText("");
        waveViewA.reset();
        rollWaveViewA.reset();
        remainingTimeA.setVisibility(View.INVISIBLE);
    }

    /**
     * Deck B follows loadDeckA step for step, with its own fields and callback.
     */
    private void loadDeckB(Uri uri) {
        resetDeckB();

        engine.registerPlayerEvent(playerIdB, new Engine.PlayerCallBack() {

            @Override
            public void onPlayerEvent(long pid, Engine.PlayerEvent event) {
                if (event == Engine.PlayerEvent.AnalyzerCompleted) {
                    analyzedB = true;
                    showBpmB(engine.getCurrentBpm(pid));
                } else if (event == Engine.PlayerEvent.LoadSuccess) {
                    loadedB = true;
                    rotatB.setCanRotate(true);
                    durationB = engine.getDurationMs(playerIdB);
                    rotatB.setMaxDegree(durationB / 10);
                    remainingTimeB.setVisibility(View.VISIBLE);
                    remainingTimeB.setText("-" + TimeFormat.format(durationB));
                } else if (event == Engine.PlayerEvent.LoadError || event == Engine.PlayerEvent.HLSNetworkError) {
                    showLoadErrorB();
                } else if (event == Engine.PlayerEvent.EOF) {
                    playingB = false;
                    playButtonB.setImageResource(playingB ? R.drawable.pause : R.drawable.play);
                    playButtonB.setSelected(false);
                    rollWaveViewB.setPlayPosition(0);
                    waveViewB.setPlayPosition(0);
                    rotatB.setDegree(0);
                    remainingTimeB.setText("-" + TimeFormat.format(durationB));
                }
            }

            @Override
            public void onAnalyzerCompleted(long pid, float bpm, char[] levels, char[] peaks) {
                analyzedB = true;
                showBpmB(engine.getCurrentBpm(pid));
                waveViewB.loadSamples(peaks);

                double trackBpm = engine.getBpm(playerIdB);
                rollWaveViewB.initData(levels, peaks, bpm, trackBpm);
            }

            @Override
            public void onTempoChanged(long pid, double tempo) {
                // The roll view gets the engine's exact rate, while the slider only holds the
                // nearest step.
                tempoSeekBarB.setProgress(tempoRateToProgress(tempo));
                engine.setTempo(pid, tempo);
                rollWaveViewB.setTempoRate(tempo);
            }

            @Override
            public void onBpmChanged(long pid, double bpm) {
                showBpmB(bpm);
            }
        });

        String path = uri.getPath();
        LogUtils.log("addToMain path：" + path);
        playerIdB = engine.addToMain(playerIdB, path);
        if (playerIdB < Engine.ERRORCODE_BASE_ERROR) {
            showLoadErrorB();
            return;
        }
        trackUriB = uri;
        titleB.setText(new File(uri.getPath()).getName());
    }

    private void showLoadErrorB() {
        playerIdB = Engine.MainPlayerBID;
        TitledDialog dialog = new TitledDialog(this);
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseTrackB();
            }
        });
        dialog.setTitle(R.string.play_error);
        dialog.show();
    }

    private void resetDeckB() {
        trackUriB = null;
        tempoSeekBarB.setProgress(500);
        showBpmB(-1);
        rotatB.setCanRotate(false);
        rotatB.setDegree(0);
        rotatB.setMaxDegree(0);
        updatePlayStateB(false, false);
        engine.destroyPlayer(playerIdB);
        // After the player is destroyed, the id goes back to the fixed deck B id.
        playerIdB = Engine.MainPlayerBID;
        loadedB = false;
        analyzedB = false;
        cueTimesB.clear();
        bpmButtonB.setSelected(false);
        for (View v : cueViewsB) {
            v.setSelected(false);
            v.setPressed(false);
        }
        volumeSeekBarB.setProgress(1000);
        eqHighSeekBarB.setProgress(500);
        eqMidSeekBarB.setProgress(500);
        eqLowSeekBarB.setProgress(500);

        titleB.setText("");
        waveViewB.reset();
        rollWaveViewB.reset();
        remainingTimeB.setVisibility(View.INVISIBLE);

    }

    /**
     * Shows the BPM to one decimal above the sync label, so 128 becomes 128.0. Zero or negative
     * values, such as the -1 from resetDeckA, show the label alone. The pattern has no integer
     * digit, so 0.5 prints as .5.
     */
    private void showBpmA(final double bpm) {
        DecimalFormat decimalFormat = new DecimalFormat(".0");
        String text = decimalFormat.format(bpm) + "\n" + getString(R.string.sync);
        if (bpm > 0) {
            syncButtonA.setText(text);
        } else {
            syncButtonA.setText(getString(R.string.sync));
        }
    }

    private void showBpmB(final double bpm) {
        DecimalFormat decimalFormat = new DecimalFormat(".0");
        String text = decimalFormat.format(bpm) + "\n" + getString(R.string.sync);
        if (bpm > 0) {
            syncButtonB.setText(text);
        } else {
            syncButtonB.setText(getString(R.string.sync));
        }
    }


    /**********************
     * LISTENERS
     *********************/
    private View.OnTouchListener waveTouchListener = new View.OnTouchListener() {

        // Touches on an empty waveform return false and are not consumed. DOWN does nothing. Each
        // MOVE and the final UP seek to the touched x, where ms = x × 1000 / getFps(); for
        // example, x 200 with getFps() 10 gives 20000 ms.
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view == waveViewA) {
                if (!waveViewA.hasData()) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        float touchX = event.getX();
                        double fps = waveViewA.getFps();
                        double positionMs = touchX * 1000 / fps;
                        engine.seek(playerIdA, positionMs);

                        // A playing deck gets another play call after the seek. The displays then
                        // use the position the engine reports rather than the computed one.
                        if (playingA) {
                            engine.onPlayPause(playerIdA, true);
                        }
                        double posCurrA = engine.getCurrentPosition(playerIdA);
                        waveViewA.setPlayPosition(posCurrA);
                        rollWaveViewA.setPlayPosition(posCurrA);
                        rotatA.setDegree((float) (posCurrA / 10));
                        remainingTimeA.setText("-" + TimeFormat.format((long) (durationA - posCurrA)));
                        break;

                    default:
                        break;
                }
            } else {
                if (!waveViewB.hasData()) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        float touchX = event.getX();
                        double fps = waveViewB.getFps();
                        double positionMs = touchX * 1000 / fps;
                        engine.seek(playerIdB, positionMs);

                        // Same seek and refresh steps for deck B.
                        if (playingB) {
                            engine.onPlayPause(playerIdB, true);
                        }
                        double posCurrB = engine.getCurrentPosition(playerIdB);
                        waveViewB.setPlayPosition(posCurrB);
                        rollWaveViewB.setPlayPosition(posCurrB);
                        rotatB.setDegree((float) (posCurrB / 10));
                        remainingTimeB.setText("-" + TimeFormat.format((long) (durationB - posCurrB)));
                        break;

                    default:
                        break;
                }
            }

            return true;
        }
    };

    /**
     * A tap on a looping, selected pad stops it. Otherwise the sound restarts from 0 as a one-shot
     * and the pad stays unselected, so the next tap restarts it again.
     */
    private View.OnClickListener padClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isViewLocked(v)) {
                return;
            }
            if (padSounds.get(v) instanceof Integer) {
                Long id = padPoolIds.get(v);
                if (v.isSelected()) {
                    engine.setLoop(id, false);
                    engine.onPlayPause(id, false);
                    v.setSelected(false);
                } else {
                    engine.seek(id, 0.0);
                    engine.onPlayPause(id, true);
                }
            }
        }
    };

    /**
     * A long press toggles looping: it either seeks to 0, loops, plays and selects the pad, or
     * stops and unselects it. Returning true keeps the tap handler from also firing.
     */
    private View.OnLongClickListener padLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (isViewLocked(v)) {
                return true;
            }
            if (padSounds.get(v) instanceof Integer) {
                Long id = padPoolIds.get(v);
                if (v.isSelected()) {
                    engine.setLoop(id, false);
                    engine.onPlayPause(id, false);
                    v.setSelected(false);
                } else {
                    engine.seek(id, 0.0);
                    engine.setLoop(id, true);
                    engine.onPlayPause(id, true);
                    v.setSelected(true);
                }
            }
            return true;
        }
    };

    BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The commented action hides the pad locks, and the remove-ad action hides the banner.
            if (intent.getAction().equals(BroadcastHelper.commentedAction)) {
                MainActivity.this.hideLockButtons();
            } else if (intent.getAction().equals(BroadcastHelper.removeAdAction)) {
                MainActivity.this.hideAdBanner();
            }
        }
    };

    /**
     * One listener for every slider, chosen by id or by instance. Instance checks are needed for
     * the EQ and volume sliders because both EQ panels reuse the same ids.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar.getId() == R.id.tempoASeekBar) {
                applyTempo(playerIdA, progress);
            } else if (seekBar.getId() == R.id.tempoBSeekBar) {
                applyTempo(playerIdB, progress);
            } else if (seekBar.getId() == R.id.volABSeekBar) {
                // Crossfader and deck volume get a tenth of the slider value, truncated: 1000
                // becomes 100 and 455 becomes 45.
                engine.onCrossfader((int) (0.1 * progress));
            } else if (seekBar == eqHighSeekBarA) {
                // onEQBand takes band 1 for low, 2 for mid and 3 for high.
                applyEqBand(playerIdA, 3, progress);
            } else if (seekBar == eqLowSeekBarA) {
                applyEqBand(playerIdA, 1, progress);
            } else if (seekBar == eqMidSeekBarA) {
                applyEqBand(playerIdA, 2, progress);
            } else if (seekBar == volumeSeekBarA) {
                engine.onVol(playerIdA, (int) (0.1 * progress));
            } else if (seekBar == eqHighSeekBarB) {
                applyEqBand(playerIdB, 3, progress);
            } else if (seekBar == eqLowSeekBarB) {
                applyEqBand(playerIdB, 1, progress);
            } else if (seekBar == eqMidSeekBarB) {
                applyEqBand(playerIdB, 2, progress);
            } else if (seekBar == volumeSeekBarB) {
                engine.onVol(playerIdB, (int) (0.1 * progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (seekBar.getId() == R.id.tempoASeekBar || seekBar.getId() == R.id.tempoBSeekBar) {
            } else if (seekBar.getId() == R.id.volABSeekBar) {

            } else if (seekBar == eqHighSeekBarA) {

            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.getId() == R.id.tempoASeekBar || seekBar.getId() == R.id.tempoBSeekBar) {
            } else if (seekBar.getId() == R.id.volABSeekBar) {
            } else if (seekBar == eqHighSeekBarA) {

            }
        }
    };

    /**
     * DOWN goes to onCueTouchDown and UP to onCueTouchUp. Returning true keeps the view receiving
     * the rest of the gesture.
     */
    View.OnTouchListener cueTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onCueTouchDown(v);
                    break;
                case MotionEvent.ACTION_UP:
                    onCueTouchUp(v);
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Holding a finger on the slip panel plays a loop whose length depends on the cell under it.
     * Sliding into another cell switches the loop, and lifting the finger or a CANCEL ends it.
     * Nothing happens on an unanalyzed deck.
     */
    View.OnTouchListener loopTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            long pid = playerIdA;
            if (v == slipPanelB) {
                pid = playerIdB;
                if (!analyzedB) {
                    return true;
                }
            } else {
                if (!analyzedA) {
                    return true;
                }
            }
            if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                // A touch that moves outside the panel finds no cell and leaves the running loop
                // as it is.
                Object[] loopData = findLoopButtonAt(v, event);
                if (loopData != null) {
                    View loopBtn = (View) loopData[0];
                    int loopBeat = (Integer) loopData[1];
                    // Nothing is sent while the finger stays inside the cell that is already
                    // selected.
                    if (!loopBtn.isSelected()) {
                        List<View> loopButtons = v == slipPanelA ? loopButtonsA : loopButtonsB;
                        clearSelectedButtons(loopButtons);
                        loopBtn.setSelected(true);
                        engine.loop(pid, loopBeat, true, false);
                    }
                }
            } else {
                // UP, or a CANCEL from the system, ends the loop.
                engine.exitLoop(pid, false);
                clearSelectedButtons(v == slipPanelA ? loopButtonsA : loopButtonsB);
            }
            return true;
        }
    };

    /**
     * The FX pads report x and y as percentages to the engine. The held flags record whether a
     * finger is down; the lock buttons read them when unlocking.
     */
    EffectTouchView.EffectValueListener fxCallback = new EffectTouchView.EffectValueListener() {

        @Override
        public void onValueStart(EffectTouchView touchView, int xPercent, int yPercent) {
            if (touchView == fxValueViewA) {
                fxHeldA = true;
                engine.onFxValue(playerIdA, xPercent, yPercent);
            } else if (touchView == fxValueViewB) {
                fxHeldB = true;
                engine.onFxValue(playerIdB, xPercent, yPercent);
            }
        }

        @Override
        public void onValueChanged(EffectTouchView touchView, int xPercent, int yPercent) {
            if (touchView == fxValueViewA) {
                engine.onFxValue(playerIdA, xPercent, yPercent);
            } else if (touchView == fxValueViewB) {
                engine.onFxValue(playerIdB, xPercent, yPercent);
            }
        }

        @Override
        public boolean onValueEnd(EffectTouchView touchView) {
            if (touchView == fxValueViewA) {
                fxHeldA = false;
                if (fxLockA.isSelected()) {
                    // Locked: keep the effect on after release.
                    return true;
                } else {
                    // Unlocked: the effect turns off as soon as the finger lifts.
                    engine.onFxOff(playerIdA);
                    return false;
                }
            } else {
                fxHeldB = false;
                if (fxLockB.isSelected()) {
                    return true;
                } else {
                    engine.onFxOff(playerIdB);
                    return false;
                }
            }
        }
    };

    /**
     * Main CUE uses slot 0. On an empty deck it opens the picker. While playing, it pauses and
     * stores the current position. While stopped with a stored cue, it jumps there and plays until
     * release. While stopped with no cue, it stores the current position.
     */
    private void onCueTouchDown(View view) {
        int cueIndex;
        if (view.getId() == R.id.cueA) {
            //Cue A
            if (!loadedA) {
                chooseTrackA();
                return;
            }
            if (playingA) {
                view.setPressed(true);
                togglePlayA(false);
                double currentPosition = engine.getCurrentPosition(playerIdA);
                cueTimesA.put(0, currentPosition);
                waveViewA.addMarker(0, currentPosition);
            } else {
                if (cueTimesA.get(0) != null) {
                    view.setSelected(true);
                    engine.seek(playerIdA, cueTimesA.get(0));
                    togglePlayA(true);
                } else {
                    view.setPressed(true);
                    double currentPosition = engine.getCurrentPosition(playerIdA);
                    cueTimesA.put(0, currentPosition);
                    waveViewA.addMarker(0, currentPosition);
                }
            }
        } else if (view.getId() == R.id.cueB) {
            //Cue B
            if (!loadedB) {
                chooseTrackB();
                return;
            }
            if (playingB) {
                // Deck B runs the same steps as deck A, but without setting the pressed state.
                togglePlayB(!playingB);
                double currentPosition = engine.getCurrentPosition(playerIdB);
                cueTimesB.put(0, currentPosition);
                waveViewB.addMarker(0, currentPosition);
            } else {
                if (cueTimesB.get(0) != null) {
                    view.setSelected(true);
                    engine.seek(playerIdB, cueTimesB.get(0));
                    togglePlayB(true);
                } else {
                    double currentPosition = engine.getCurrentPosition(playerIdB);
                    cueTimesB.put(0, currentPosition);
                    waveViewB.addMarker(0, currentPosition);
                }
            }
        } else if (view == cue1A || view == cue2A || view == cue3A || view == cue4A || view == cue5A || view == cue6A || view == cue7A
                || view == cue8A) {
            //Loop 模式下的cues
            if (!loadedA) {
                return;
            }
            // Pads cue1 to cue8 map to slots 1 to 8; slot 0 belongs to the main CUE button.
            cueIndex = 0;
            if (view == cue1A) {
                cueIndex = 1;
            } else if (view == cue2A) {
                cueIndex = 2;
            } else if (view == cue3A) {
                cueIndex = 3;
            } else if (view == cue4A) {
                cueIndex = 4;
            } else if (view == cue5A) {
                cueIndex = 5;
            } else if (view == cue6A) {
                cueIndex = 6;
            } else if (view == cue7A) {
                cueIndex = 7;
            } else if (view == cue8A) {
                cueIndex = 8;
            }

            // In clear mode a press does nothing here; the release erases the cue.
            if (!clearButtonA.isSelected()) {
                //非Clear
                resumeAfterCueA = playingA;
                // A pad with a stored cue jumps there and plays while held. An empty pad stores
                // the current position, draws a marker and becomes selected.
                if (view.isSelected()) {
                    view.setPressed(true);
                    engine.seek(playerIdA, cueTimesA.get(cueIndex));
                    togglePlayA(true);
                } else {
                    double currentPosition = engine.getCurrentPosition(playerIdA);
                    cueTimesA.put(cueIndex, currentPosition);
                    waveViewA.addMarker(cueIndex, currentPosition);
                    view.setSelected(true);
                }
            }
        } else if (view == cue1B || view == cue2B || view == cue3B || view == cue4B || view == cue5B || view == cue6B || view == cue7B
                || view == cue8B) {
            //Loop 模式下的cues
            if (!loadedB) {
                return;
            }
            // Same slot mapping and press handling as deck A.
            cueIndex = 0;
            if (view == cue1B) {
                cueIndex = 1;
            } else if (view == cue2B) {
                cueIndex = 2;
            } else if (view == cue3B) {
                cueIndex = 3;
            } else if (view == cue4B) {
                cueIndex = 4;
            } else if (view == cue5B) {
                cueIndex = 5;
            } else if (view == cue6B) {
                cueIndex = 6;
            } else if (view == cue7B) {
                cueIndex = 7;
            } else if (view == cue8B) {
                cueIndex = 8;
            }

            if (!clearButtonB.isSelected()) {
                //非Clear
                resumeAfterCueB = playingB;
                if (view.isSelected()) {
                    view.setPressed(true);
                    engine.seek(playerIdB, cueTimesB.get(cueIndex));
                    togglePlayB(true);
                } else {
                    double currentPosition = engine.getCurrentPosition(playerIdB);
                    cueTimesB.put(cueIndex, currentPosition);
                    waveViewB.addMarker(cueIndex, currentPosition);
                    view.setSelected(true);
                }
            }
        }

    }

    /**
     * Releasing a main CUE pauses a playing deck, so a cue preview started in onCueTouchDown lasts
     * only while the button is held.
     */
    private void onCueTouchUp(View view) {
        int cueIndex;
        if (view.getId() == R.id.cueA) {
            view.setPressed(false);
            view.setSelected(false);
            if (!loadedA) {
                return;
            }
            if (playingA) {
                togglePlayA(!playingA);
            }
        } else if (view.getId() == R.id.cueB) {
            view.setPressed(false);
            view.setSelected(false);
            if (!loadedB) {
                return;
            }
            if (playingB) {
                togglePlayB(!playingB);
            }
        } else if (view == cue1A || view == cue2A || view == cue3A || view == cue4A || view == cue5A || view == cue6A || view == cue7A
                || view == cue8A) {

            if (!loadedA) {
                return;
            }
            cueIndex = 0;
            if (view == cue1A) {
                cueIndex = 1;
            } else if (view == cue2A) {
                cueIndex = 2;
            } else if (view == cue3A) {
                cueIndex = 3;
            } else if (view == cue4A) {
                cueIndex = 4;
            } else if (view == cue5A) {
                cueIndex = 5;
            } else if (view == cue6A) {
                cueIndex = 6;
            } else if (view == cue7A) {
                cueIndex = 7;
            } else if (view == cue8A) {
                cueIndex = 8;
            }

            // In clear mode, releasing a hot cue drops its stored time, passes the index to
            // waveViewA.removeMarker, and unselects the pad so the next press stores a new
            // point.
            if (clearButtonA.isSelected()) {
                // In clear mode the release drops the stored time, removes the marker for that
                // index, and unselects the pad so the next press stores a new point.
                cueTimesA.remove(cueIndex);
                waveViewA.removeMarker(cueIndex);
                view.setSelected(false);
                view.setPressed(false);
            } else {
                // On release the deck keeps playing if it was playing at press time, or is paused
                // again, so on a stopped deck a hot cue plays only while held.
                view.setPressed(false);
                if (resumeAfterCueA) {
                    togglePlayA(true);
                } else {
                    togglePlayA(false);
                }
            }
        } else if (view == cue1B || view == cue2B || view == cue3B || view == cue4B || view == cue5B || view == cue6B || view == cue7B
                || view == cue8B) {
            if (!loadedB) {
                return;
            }
            cueIndex = 0;
            if (view == cue1B) {
                cueIndex = 1;
            } else if (view == cue2B) {
                cueIndex = 2;
            } else if (view == cue3B) {
                cueIndex = 3;
            } else if (view == cue4B) {
                cueIndex = 4;
            } else if (view == cue5B) {
                cueIndex = 5;
            } else if (view == cue6B) {
                cueIndex = 6;
            } else if (view == cue7B) {
                cueIndex = 7;
            } else if (view == cue8B) {
                cueIndex = 8;
            }

            // Same clear and release handling as deck A.
            if (clearButtonB.isSelected()) {
                cueTimesB.remove(cueIndex);
                waveViewB.removeMarker(cueIndex);
                view.setSelected(false);
                view.setPressed(false);
            } else {
                view.setPressed(false);
                if (resumeAfterCueB) {
                    togglePlayB(true);
                } else {
                    togglePlayB(false);
                }
            }
        }
    }

    /**
     * Clears only the first selected button found. loopTouchListener keeps at most one selected
     * per list, so one pass is enough.
     */
    private void clearSelectedButtons(List<View> buttons) {
        for (View btn : buttons) {
            if (btn.isSelected()) {
                btn.setSelected(false);
                break;
            }
        }
    }

    /**
     * Splits the panel into a 2 × 3 grid. The left column is 1/16, 1/8, 1/4 and the right column
     * 2, 1, 1/2, top to bottom. Returns the button found by id with its beat value (negative for
     * fractions), or null outside the panel. With h 240, a touch at exactly y 80 passes neither
     * row test and lands in the bottom row.
     */
    private Object[] findLoopButtonAt(View parent, MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        int w = parent.getWidth(), h = parent.getHeight();
        // The bounds are strict, so x or y of exactly 0, or exactly the width or height, counts as
        // outside.
        if (!(touchX > 0 && touchX < w && touchY > 0 && touchY < h)) {
            return null;
        }
        Object[] result = new Object[2];
        // The halves use integer division; with w 301 the split is at 150, and x 150.0 falls in
        // the right column.
        if (touchX > 0 && touchX < w / 2) {
            //左侧按钮
            if (touchY > 0 && touchY < h / 3) {
                result[0] = parent.findViewById(R.id.loopBpm1_16);
                result[1] = -16;
            } else if (touchY > h / 3 && touchY < h * 2 / 3) {
                result[0] = parent.findViewById(R.id.loopBpm1_8);
                result[1] = -8;
            } else {
                result[0] = parent.findViewById(R.id.loopBpm1_4);
                result[1] = -4;
            }
        } else {
            if (touchY > 0 && touchY < h / 3) {
                result[0] = parent.findViewById(R.id.loopBpm2);
                result[1] = 2;
            } else if (touchY > h / 3 && touchY < h * 2 / 3) {
                result[0] = parent.findViewById(R.id.loopBpm1);
                result[1] = 1;
            } else {
                result[0] = parent.findViewById(R.id.loopBpm1_2);
                result[1] = -2;
            }
        }

        return result;
    }

    /**
     * Converts slider progress to a playback rate. Above 500 the rate rises by 0.16 per 250 steps,
     * so 750 gives 1.16 and 1000 gives 1.32. Below 500 it falls by 0.16 over 500 steps, so 250
     * gives 0.92 and 0 gives 0.84. The matching deck's roll view gets the same rate.
     */
    private void applyTempo(long pid, int progress) {
        double rate = 1.0;
        if (progress == 500) {
            // Normal rate.
        } else if (progress > 500) {
            double percent = (progress - 500) * 2 / 500.0;
            rate = 1.0 + (percent * 0.16);
        } else if (progress < 500) {
            double percent = (500 - progress) / 500.0;
            rate = 1.0 - (percent * 0.16); // Up to 16% slower.
        }
        engine.setTempo(pid, rate);
        if (pid == playerIdA) {
            rollWaveViewA.setTempoRate(rate);
        } else {
            rollWaveViewB.setTempoRate(rate);
        }
    }

    /**
     * Maps an EQ slider (0..1000, centre 500) to the gain passed to onEQBand. Below the centre,
     * the gain is progress / 500, so 250 gives 0.5; above it, the gain rises from 1.0 to 10.0 at
     * 1000, so 750 gives 5.5.
     */
    private void applyEqBand(long pid, int band, int progress) {
        float gain = 1.0F;
        if (progress > 500) {
            float num = (progress - 500) / 500.0F;
            gain = 1.0F + num * 9.0F;
        } else if (progress < 500) {
            gain = progress / 500.0F;
        }
        // Floors the gain at 0.01, so any progress from 0 to 5 gives 0.01.
        if (gain < 0.01) {
            gain = 0.01F;
        }
        engine.onEQBand(pid, band, gain);
    }

    /**
     * On an empty deck, any play or pause request opens the picker instead.
     */
    private void togglePlayA(boolean play) {
        if (!loadedA) {
            chooseTrackA();
            return;
        }
        updatePlayStateA(play, false);
    }

    /**
     * Sets the flag, passes it and force to the engine, swaps the button icon, and starts or stops
     * the 100 ms playhead refresh (message 1). The two log lines record the engine position before
     * and after the play call.
     */
    private void updatePlayStateA(boolean play, boolean force) {
        playingA = play;
        LogUtils.log("updatePlayOrPauseA play before seek getCurrentPosition" + engine.getCurrentPosition(playerIdA));
        engine.onPlayPause(playerIdA, playingA, force);
        LogUtils.log("updatePlayOrPauseA play after seek getCurrentPosition" + engine.getCurrentPosition(playerIdA));
        playButtonA.setImageResource(playingA ? R.drawable.pause : R.drawable.play);
        playButtonA.setSelected(playingA);

        // Each play call sends a new refresh message, and each pause removes every pending message
        // 1.
        if (playingA) {
            playheadHandler.sendEmptyMessageDelayed(1, 100);
        } else {
            playheadHandler.removeMessages(1);
        }
    }

    private void togglePlayB(boolean play) {
        if (!loadedB) {
            chooseTrackB();
            return;
        }
        updatePlayStateB(play, false);
    }

    /**
     * Same steps as updatePlayStateA, using message 2 and without the position logs.
     */
    private void updatePlayStateB(boolean play, boolean force) {
        playingB = play;
        engine.onPlayPause(playerIdB, playingB, force);
        playButtonB.setImageResource(playingB ? R.drawable.pause : R.drawable.play);
        playButtonB.setSelected(playingB);

        if (playingB) {
            playheadHandler.sendEmptyMessageDelayed(2, 100);
        } else {
            playheadHandler.removeMessages(2);
        }
    }

    /**
     * The EQ, FX and loop panels exclude each other and replace the centre panel. This opens EQ on
     * both decks if either EQ panel is hidden; otherwise it closes both and brings the centre
     * panel back. It also reports the current screen to analytics.
     */
    private void toggleEqPanel() {
        if (eqPanelA.getVisibility() == View.GONE || eqPanelB.getVisibility() == View.GONE) {
            fxPanelA.setVisibility(View.GONE);
            fxPanelB.setVisibility(View.GONE);
            loopPanelA.setVisibility(View.GONE);
            loopPanelB.setVisibility(View.GONE);
            eqPanelA.setVisibility(View.VISIBLE);
            eqPanelB.setVisibility(View.VISIBLE);
            mainPanel.setVisibility(View.GONE);
            eqButton.setSelected(true);
            loopButton.setSelected(false);
            fxButton.setSelected(false);
            analytics.setCurrentScreen(this, "EQView", null);
        } else {
            eqPanelA.setVisibility(View.GONE);
            eqPanelB.setVisibility(View.GONE);
            mainPanel.setVisibility(View.VISIBLE);
            eqButton.setSelected(false);
            analytics.setCurrentScreen(this, "auto", "MainActivity");
        }
    }

    /**
     * Same pattern as toggleEqPanel for the FX panels, opening them if either is hidden.
     */
    private void toggleFxPanel() {
        if (fxPanelA.getVisibility() == View.GONE || fxPanelB.getVisibility() == View.GONE) {
            eqPanelA.setVisibility(View.GONE);
            eqPanelB.setVisibility(View.GONE);
            loopPanelA.setVisibility(View.GONE);
            loopPanelB.setVisibility(View.GONE);
            fxPanelA.setVisibility(View.VISIBLE);
            fxPanelB.setVisibility(View.VISIBLE);
            mainPanel.setVisibility(View.GONE);
            eqButton.setSelected(false);
            loopButton.setSelected(false);
            fxButton.setSelected(true);
            analytics.setCurrentScreen(this, "FXView", null);
        } else {
            fxPanelA.setVisibility(View.GONE);
            fxPanelB.setVisibility(View.GONE);
            mainPanel.setVisibility(View.VISIBLE);
            fxButton.setSelected(false);
        }
    }

    /**
     * Same pattern as toggleEqPanel for the loop panels.
     */
    private void toggleLoopPanel() {
        if (loopPanelA.getVisibility() == View.GONE || loopPanelB.getVisibility() == View.GONE) {
            fxPanelA.setVisibility(View.GONE);
            fxPanelB.setVisibility(View.GONE);
            eqPanelA.setVisibility(View.GONE);
            eqPanelB.setVisibility(View.GONE);
            loopPanelA.setVisibility(View.VISIBLE);
            loopPanelB.setVisibility(View.VISIBLE);
            mainPanel.setVisibility(View.GONE);
            eqButton.setSelected(false);
            loopButton.setSelected(true);
            fxButton.setSelected(false);
            analytics.setCurrentScreen(this, "LOOPView", null);
        } else {
            loopPanelA.setVisibility(View.GONE);
            loopPanelB.setVisibility(View.GONE);
            mainPanel.setVisibility(View.VISIBLE);
            loopButton.setSelected(false);
        }
    }

    /**
     * 切换不同大小波形
     */
    public void switchWaveView(View view) {
        // Swaps the rolling and full waveform layouts along with which switch button shows. The
        // small-wave button is hidden with INVISIBLE, not GONE, so it keeps its layout space.
        if (rollWaveLayout.getVisibility() == View.GONE) {
            rollWaveLayout.setVisibility(View.VISIBLE);
            fullWaveLayout.setVisibility(View.GONE);
            switchToSmallWaveButton.setVisibility(View.VISIBLE);
            switchToBigWaveButton.setVisibility(View.GONE);
        } else {
            fullWaveLayout.setVisibility(View.VISIBLE);
            rollWaveLayout.setVisibility(View.GONE);
            switchToBigWaveButton.setVisibility(View.VISIBLE);
            switchToSmallWaveButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the looper of the thread that creates it, which is the main thread in onCreate. It
     * holds the activity weakly, so queued messages don't keep a closed screen alive. Messages 1
     * and 2 refresh decks A and B every 100 ms while they play; messages 3 and 4 finish a platter
     * jog for A and B with the target ms in obj.
     */
    static class PlayheadHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        public PlayheadHandler(MainActivity activity) {
            super();
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            // Messages that arrive after the activity is gone or destroyed are dropped.
            if (activity == null || activity.destroyed) {
                return;
            }

            if (msg.what == 1) {
                double posCurrA = activity.engine.getCurrentPosition(activity.playerIdA);
                activity.rotatA.setDegree((float) (posCurrA / 10));
                activity.waveViewA.setPlayPosition(posCurrA);
                activity.rollWaveViewA.setPlayPosition(posCurrA);

                activity.remainingTimeA.setText("-" + TimeFormat
                        .format((long) (activity.durationA - posCurrA)));
                // The chain stops by itself once the deck is no longer playing.
                if (activity.playingA) {
                    sendEmptyMessageDelayed(1, 100);
                }

            } else if (msg.what == 2) {
                double posCurrB = activity.engine.getCurrentPosition(activity.playerIdB);
                activity.rotatB.setDegree((float) (posCurrB / 10));
                activity.waveViewB.setPlayPosition(posCurrB);
                activity.rollWaveViewB.setPlayPosition(posCurrB);
                activity.remainingTimeB.setText("-" + TimeFormat
                        .format((long) (activity.durationB - posCurrB)));
                if (activity.playingB) {
                    sendEmptyMessageDelayed(2, 100);
                }

            } else if (msg.what == 3) {
                // Seeks again to the jog's end position. If the deck is playing, it restarts
                // playback and the refresh chain that onRotateStart removed.
                double toPos = (double) msg.obj;
                activity.engine.seek(activity.playerIdA, toPos);
                activity.waveViewA.setPlayPosition(toPos);
                activity.rollWaveViewA.setPlayPosition(toPos);
                activity.remainingTimeA.setText("-" + TimeFormat
                        .format((long) (activity.durationA - toPos)));
                if (activity.playingA) {
                    activity.engine.onPlayPause(activity.playerIdA, true);
                    sendEmptyMessageDelayed(1, 100);
                }
            } else if (msg.what == 4) {
                double toPos = (double) msg.obj;
                activity.engine.seek(activity.playerIdB, toPos);
                activity.waveViewB.setPlayPosition(toPos);
                activity.rollWaveViewB.setPlayPosition(toPos);
                activity.remainingTimeB.setText("-" + TimeFormat
                        .format((long) (activity.durationB - toPos)));
                if (activity.playingB) {
                    activity.engine.onPlayPause(activity.playerIdB, true);
                    sendEmptyMessageDelayed(2, 100);
                }
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog while engine.stopRecord runs, then opens the naming
     * dialog. The progress dialog is built once and kept in saveDialog for the later save and
     * export steps.
     */
    private void stopRecording() {
        if (saveDialog == null) {
            saveDialog = new AdProgressDialog(this);
            saveDialog.setMessage(getString(R.string.saveing));
            saveDialog.setCanceledOnTouchOutside(false);
            saveDialog.setCancelable(false);
            saveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }
        saveDialog.setMessage(getString(R.string.in_processing));
        saveDialog.setAdsEnabled(false);
        saveDialog.show();
        engine.stopRecord();
        saveDialog.dismiss();
        showSaveRecordingDialog();
    }

    /**
     * show saveing file dialog
     */
    private void showSaveRecordingDialog() {
        String tempfile = engine.getRecordFileName();
        // With no file name from the engine there is nothing to save, and no dialog is shown.
        if (TextUtils.isEmpty(tempfile)) {
            return;
        }
        SaveFileDialog dialog = new SaveFileDialog(this, getResources(), tempfile);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setSaveListener(new SaveFileDialog.SaveListener() {
            @Override
            public void onSave(String name, boolean startPlay) {
                // Saves under the chosen name in the audio directory. A path that exists
                // afterwards goes on to exportRecording; otherwise a failure toast ends the flow
                // and the progress dialog closes.
                saveDialog.setMessage(getString(R.string.saveing));
                saveDialog.show();
                engine.saveRecord(new Engine.RecordSaveListener() {
                    @Override
                    public void onSaved(String path) {
                        if (path != null && new File(path).exists()) {
                            exportRecording(path);
                        } else {
                            Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                            saveDialog.dismiss();
                        }
                    }
                }, new File(StorageDirs.getAudiosDir(MainActivity.this), name).getAbsolutePath());
            }

            @Override
            public void onCancel() {
                // Cancelling discards the recording in the engine and, outside non-Google builds,
                // shows a page-switch ad.
                engine.cancelRecord();
                if (!MyApp.isNotGoogle()) {
                    PageSwitchAdController.getInstance().showAd(MainActivity.this);
                }
            }
        });
        dialog.show();
    }

    /**
     * Runs on the app thread pool. MediaPlayer is prepared only to read the duration, then
     * AudioMediaHelper registers the file as WAV. Both outcomes post back to the main thread to
     * dismiss saveDialog and show either the options dialog or a failure toast.
     */
    private void exportRecording(final String filePath) {
        MyApp.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(filePath);
                    player.prepare();
                    long duration = player.getDuration();
                    AudioMediaHelper.insertAudioFile(new File(filePath), duration, AudioMediaHelper.AudioFormat.WAV);
                    MyApp.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            saveDialog.dismiss();
                            showRecordingOptions(filePath);
                        }
                    });
                } catch (IOException e) {
                    // On a read error, the file is marked for deletion when the VM exits.
                    new File(filePath).deleteOnExit();
                    MyApp.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            saveDialog.dismiss();
                            Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                player.release();
            }
        });
    }

    private void showRecordingOptions(final String path) {
        // Detail dialog for the new file. Deleting the file from there removes it and toasts its
        // name if the delete succeeds.
        AudioDetailDialog options = new AudioDetailDialog(this, 1, path, new AudioDetailDialog.RingtoneCallback() {
            @Override
            public void onRingtoneDeleted(String path) {
                File delfile = new File(path);
                if (delfile.delete()) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.delete_succeed, delfile.getName()), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRingtoneSaved() {
            }
        });
        options.setCanceledOnTouchOutside(false);
        // Closing the dialog shows a page-switch ad, except in non-Google builds.
        options.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!MyApp.isNotGoogle()) {
                    PageSwitchAdController.getInstance().showAd(MainActivity.this);
                }
            }
        });
        options.show();
    }

    private void startRecordingAnimation() {
        recordButton.setImageResource(R.drawable.recording_icon);
        // recording_icon must be an animation-list drawable, because it is cast to
        // AnimationDrawable and started.
        AnimationDrawable anim = (AnimationDrawable) recordButton.getDrawable();
        anim.start();
    }

    private void stopRecordingAnimation() {
        recordButton.setImageResource(R.drawable.record);
    }

    /**
     * Hides each of the four pad lock overlays.
     */
    private void hideLockButtons() {
        for (View view : lockViews) {
            view.setVisibility(View.GONE);
        }
    }

    private boolean isViewLocked(View v) {
        return false;
    }

    /**
     * Code 10 is the write-storage request made before recording: a grant starts recording at
     * once, and a denial shows an explanation. Code 11 follows consent: its result goes to
     * ConsentMediator, and an explanation shows unless the first permission is fine location and
     * was granted. Other codes, or an empty permissions array, return false.
     */
    @Override
    public boolean onPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // The base class handles the result first; if it returns true, nothing more happens here.
        if (super.onPermissionsResult(permsRequestCode, permissions, grantResults))
            return true;
        if (permissions.length > 0) {
            if (permsRequestCode == 10) {
                if (permissions[0].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleRecording();
                } else {
                    showHtmlDialog(R.string.desc_write_external_storage);
                }
                return true;
            } else if (permsRequestCode == 11) {
                ConsentMediator.getInstance().onRequestPermissionsResult(this, permsRequestCode, permissions, grantResults);
                if (!permissions[0].equals(android.Manifest.permission.ACCESS_FINE_LOCATION) || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showHtmlDialog(R.string.desc_access_fine_location);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 打开权限对话框，告诉用户为什么要这个权限
     *
     * @param strResid 权限描述
     */
    private void showHtmlDialog(int strResid) {
        // The string resource is parsed as HTML so its markup shows as styled text. Choosing to
        // open settings closes the dialog.
        final PermissionTipDialog permissionDialog = new PermissionTipDialog(this);
        permissionDialog.setListener(new PermissionTipDialog.PermissionListener() {
            @Override
            public void onSettingsOpened() {
                permissionDialog.dismiss();
            }

            @Override
            public void onCancelled() {
            }
        });
        Spanned description = Html.fromHtml(getString(strResid));
        permissionDialog.setDescription(description);
        permissionDialog.show();
    }

    private boolean shouldAnalyze(@RawRes int resId) {
        return false;
    }

    /**
     * Turns an engine tempo rate back into a slider position, the inverse of applyTempo, with 500
     * for a rate of 1.0. For example, 1.16 gives 500 + 0.16 × 1562.5 = 750, and 0.92 gives
     * 500 − 0.08 × 3125 = 250. The result is rounded to the nearest step.
     */
    private int tempoRateToProgress(double rate) {
        // Rates outside 0.84..1.32 map outside 0..1000; for example, 1.4 gives 1125.
        int progress = 500;
        if (rate == 1.0) {
        } else if (rate > 1.0) {
            progress = (int) Math.round((rate - 1.0) * 500.0 / 0.32 + 500.0);
        } else if (rate < 1.0) {
            progress = (int) Math.round(500.0 - (1.0 - rate) * 500.0 / 0.16);
        }
        return progress;
    }
}
