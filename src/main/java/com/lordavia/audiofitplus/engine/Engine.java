/*
 * Wraps a native audio engine behind a Java API in which each player is a long id returned by the
 * native layer. The constructor reads the device output sample rate and buffer size, falling back
 * to 44100 and 512, and initialises the native engine with them. One PlayerCallBack can be
 * registered per player id. Native events pass through onPlayerEventCallback or
 * onPlayerDataEventCallback and are posted to the Handler created in the constructor, which maps
 * integer codes to PlayerEvent values. Recording runs through startRecord, then either saveRecord
 * or cancelRecord, with the pending .wav path held in recordFilePath between them.
 */
package com.lordavia.audiofitplus.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Engine - 封装了Native层的音乐引擎调用
 */
public class Engine {
	public static final long MainPlayerAID = -1;//主播放器 A轨
	public static final long MainPlayerBID = -2;//主播放器 B轨
	
	public static final int ERRORCODE_UN_OPEN_FILE = -1001;
	public static final int ERRORCODE_BASE_ERROR = -1000;

	/**
	 * Static, so all Engine instances share one pool of four threads, created when the class is
	 * initialised.
	 */
	private static ExecutorService mThreadPool = Executors.newFixedThreadPool(4);
	
	/**
	 * Values suited to loop(player_id, beat_loops, ...): positive entries are whole beats per loop
	 * and negative entries are fractions of a beat, so -4 gives a quarter-beat loop.
	 */
	public static final int [] LOOPBEATS = new int[]{-32,-16,-8,-4,-2,1,2,4,8,16,32};

	/**
	 * postCallbackToMain maps native codes 0 to 7 onto the first eight constants in declaration
	 * order, code 101 onto AnalyzerCompleted and code 102 onto AnalyzerFailed.
	 */
	public enum PlayerEvent {
		LoadSuccess, // Success loading an audio asset.
		LoadError,
		HLSNetworkError,
		ProgressiveDownloadError,
		EOF, // End-of-file.
		JogParameter, DurationChanged, LoopEnd,
		AnalyzerCompleted,AnalyzerFailed
	}

	/**
	 * onPlayerEvent and onAnalyzerCompleted arrive through the Handler, while onTempoChanged and
	 * onBpmChanged are called directly on the thread that calls syncBpm or setTempo.
	 */
	public interface PlayerCallBack {
		public void onPlayerEvent(long player_id, PlayerEvent event);

		public void onAnalyzerCompleted(long player_id, float bpm, char[] data,	char[] seqData);

		public void onTempoChanged(long player_id, double tempo);

		public void onBpmChanged(long player_id, double bpm);

	}
	
	private Context ctx;
	/**
	 * Holds one callback per player id; registering again under the same id replaces the earlier
	 * callback.
	 */
	private LongSparseArray<PlayerCallBack> mPlayerEvents = new LongSparseArray<>();
	/**
	 * Created with no Looper argument, so it posts to the constructing thread's Looper, and the
	 * Engine must be built on a thread that has one.
	 */
	private Handler mHandler;
	static {
		// Runs when the class is initialised, before any native method below can be called.
		System.loadLibrary("SuperpoweredExample");
	}

	public Engine(Context ctx) {
		this.ctx = ctx;
		mHandler = new Handler();
		{
			String samplerateString = null, buffersizeString = null;
		    // The AudioManager output properties exist only from API 17, and getProperty can also
		    // return null, so both cases fall back to the defaults below.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		        samplerateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		        buffersizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		    }
		    if (samplerateString == null) samplerateString = "44100";
		    if (buffersizeString == null) buffersizeString = "512";

		    // Integer.parseInt throws NumberFormatException if a reported property is not a plain
		    // integer.
		    SuperpoweredExample(Integer.parseInt(samplerateString), Integer.parseInt(buffersizeString));
		}
	}
	
	public void registerPlayerEvent(long player_id, PlayerCallBack callback) {
		mPlayerEvents.put(player_id, callback);
	}

	/**
	 * Removes whatever is registered under player_id; the callback argument is not compared.
	 */
	public void unRegisterPlayerEvent(long player_id, PlayerCallBack callback) {
		mPlayerEvents.remove(player_id);
	}
	
	public void destroyPlayer(long player_id){
		// The callback is removed first, so events already posted for this id find no listener and
		// are dropped before the native player is released.
		mPlayerEvents.remove(player_id);
		releasePlayer(player_id);
	}

	/**
	 * 添加资源文件到缓冲池,获得player_id
	 * 
	 * @param resId
	 *            资源id号
	 * @param enable_analyze
	 * @return long player_id
	 */
	public long addToPool(int resId, boolean enable_analyze) {
		// The raw resource is read from the APK itself: the descriptor only supplies the
		// resource's byte offset and length within the package file, which the native overload
		// then opens by path.
		AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(resId);
		int offset = (int) afd.getStartOffset();
		int length = (int) afd.getLength();

		try {
			afd.getParcelFileDescriptor().close();
			afd.getParcelFileDescriptor().close();
		} catch (IOException e) {
			Log.d("", "Close error.");
		}

		return addToPool(ctx.getPackageResourcePath(), offset, length, enable_analyze);

	}

	/**
	 * Tempo is the ratio of the target BPM to the track's own BPM, clamped to 0.2 through 2.0; for
	 * example, a 120 BPM track synced to 150 gets 1.25, and synced to 300 it gets 2.5, clamped to
	 * 2.0.
	 */
	public void syncBpm(long player_id, double newBpm) {
		double tempo = newBpm / getBpm(player_id);
		if (tempo > 2.0)
			tempo = 2.0;
		if (tempo < 0.2)
			tempo = 0.2;
		onTempo(player_id, tempo);

		PlayerCallBack callback = mPlayerEvents.get(player_id);
		if (callback == null)
			return;
		callback.onTempoChanged(player_id, tempo);
	}

	/**
	 * No clamping is applied here, and listeners receive the resulting current BPM rather than the
	 * tempo.
	 */
	public void setTempo(long player_id, double newTempo) {
		onTempo(player_id, newTempo);
		PlayerCallBack callback = mPlayerEvents.get(player_id);
		if (callback == null)
			return;
		callback.onBpmChanged(player_id, getCurrentBpm(player_id));
	}

	/**
	 * 通过节拍数去加载循环
	 * 
	 * @param player_id
	 * @param beat_loops
	 *            拍数
	 * @param sync
	 *            是否对齐
	 * @param isLocal
	 *            是否本地
	 */
	public void loop(long player_id, int beat_loops, boolean sync, boolean isLocal) {

		double bpm = getCurrentBpm(player_id);// 获得当前的bpm
		// 60 * 1000 is integer arithmetic giving 60000 before the division by bpm; at 120 BPM a
		// beat lasts 500 ms.
		double beat_time = 60 * 1000 / bpm;// 每个beat的真实循环时间
		// Positive counts multiply and negative counts divide the beat length: at 500 ms per beat,
		// 4 gives 2000 ms and -4 gives 125 ms.
		double loop_time = beat_loops > 0 ? beat_time * beat_loops : beat_time / -beat_loops;

		// The loop starts at the current position; sync is passed as the native resync flag and
		// isLocal as enableQuantization.
		loop(player_id, getCurrentPosition(player_id), loop_time, sync, isLocal);

	}

	private void onPlayerEventCallback(long player_id, int eventCode) {
		Log.d("Engine", " onPlayerEventCallback playerId:" + player_id + ",event:" + eventCode);
		// No analysis data is passed, so code 101 arriving here reaches listeners as the bare
		// AnalyzerCompleted event.
		postCallbackToMain(player_id, eventCode, 0, null, null);
	}

	private void onPlayerDataEventCallback(long player_id, int eventCode, float bpm, char[] data, char[] seqData) {
		Log.d("Engine", "onPlayerDataEventCallback playerId:" + player_id + ",event:" + eventCode+",startMs:"+bpm);
		postCallbackToMain(player_id, eventCode, bpm, data, seqData);
	}

	/**
	 * The callback is looked up when the Runnable runs, not when it is posted, so a callback
	 * unregistered in between is never called.
	 */
	private void postCallbackToMain(final long player_id, final int eventCode, final float bpm, final char[] data, final char[] seqData) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				PlayerCallBack callback = mPlayerEvents.get(player_id);
				Log.d("Engine", "postCallbackToMain playerId:" + player_id + ",event:" + eventCode);
				if (null == callback)
					return;
				// Codes not listed here are silently ignored.
				switch (eventCode) {
				case 0:
					callback.onPlayerEvent(player_id, PlayerEvent.LoadSuccess);
					break;
				case 1:
					callback.onPlayerEvent(player_id, PlayerEvent.LoadError);
					break;
				case 2:
					callback.onPlayerEvent(player_id, PlayerEvent.HLSNetworkError);
					break;
				case 3:
					callback.onPlayerEvent(player_id, PlayerEvent.ProgressiveDownloadError);
					break;
				case 4:
					callback.onPlayerEvent(player_id, PlayerEvent.EOF);
					break;
				case 5:
					callback.onPlayerEvent(player_id, PlayerEvent.JogParameter);
					break;
				case 6:
					callback.onPlayerEvent(player_id, PlayerEvent.DurationChanged);
					break;
				case 7:
					callback.onPlayerEvent(player_id, PlayerEvent.LoopEnd);
					break;
				case 101:
					// onAnalyzerCompleted is used only when sequence data is present; otherwise
					// the plain AnalyzerCompleted event is sent.
					if (null != seqData)
						callback.onAnalyzerCompleted(player_id, bpm, data, seqData);
					else
						callback.onPlayerEvent(player_id, PlayerEvent.AnalyzerCompleted);
					break;
				case 102:
					callback.onPlayerEvent(player_id, PlayerEvent.AnalyzerFailed);
					break;
				}
			}
		});
	}
	/**
	 * Set only after a successful native startRecord, to the output name plus ".wav". saveRecord
	 * and cancelRecord clear it, so null means no recording is pending.
	 */
	private String recordFilePath;
	
	/**
	 * 录音入口方法
	 * @param out_filename 生成的录音wav文件名字
	 * @return 
	 */
	public boolean startRecord(String out_filename) {
		final String mixTempFilePath = "/storage/emulated/0/superpower_recordTemp.temp";
		// The native call writes the mix to the temporary file and the WAV under out_filename,
		// which the stored path assumes gains a ".wav" extension.
		boolean result = startRecord(mixTempFilePath, out_filename);
		if (result) {
			recordFilePath = out_filename+".wav";
		}
		return result;
	}

	public interface RecordSaveListener {
		public void onSaved(String recordMixFilePath);
	}

	/**
	 * 录音保存方法
	 * @param recordSaveListener
	 * @param filePath
	 */
	public void saveRecord(RecordSaveListener recordSaveListener, String filePath) {
		// Native recording is stopped before the file is moved, and the listener is called
		// synchronously on every path below.
		stopRecord();
		if (recordFilePath != null) {
			boolean renamed = true;
			// Renaming is skipped when the target equals the current path, which counts as
			// success.
			if (!recordFilePath.equals(filePath))
				renamed = new File(recordFilePath).renameTo(new File(filePath));
			if (renamed) {
				recordSaveListener.onSaved(filePath);
				recordFilePath = null;
			} else {
				// On a failed rename the file is only scheduled for deletion at VM exit, and the
				// listener receives null.
				new File(recordFilePath).deleteOnExit();
				recordFilePath = null;
				recordSaveListener.onSaved(null);
			}
		} else {
			recordSaveListener.onSaved(null);
		}
	}


	/**
	 * 录音取消
	 */
	public void cancelRecord() {
		if (recordFilePath != null) {
			// Deletion is scheduled for VM exit rather than done now.
			new File(recordFilePath).deleteOnExit();
			recordFilePath = null;
		}
	}

	public String getRecordFileName() {
		if (TextUtils.isEmpty(recordFilePath))
			return null;
		// Returns the file's base name without the extension, for example "take1" for
		// "/x/take1.wav".
		final String filename = new File(recordFilePath).getName();
		final int idx=filename.indexOf(".wav");
		return filename.substring(0,idx);
	}
	
	public void onPlayPause(long player_id,boolean play){
		// Passes now as false.
		onPlayPause(player_id, play, false);
	}
	
    /**
     * 初始化引擎<br>
     * Engine initalization.
     * 
     * @param samplerate
     *            采样率<br>
     *            Audio sampling rate. such as: 44100.
     * @param buffersize
     *            音频缓冲区大小<br>
     *            Given buffersize for audio handler.such as: 512.
     */
	public native void SuperpoweredExample(int samplerate, int buffersize);

	public native void release();

	/**
	 * 把音频资源加入缓存池中
	 * @param apkPath 音频资源所在的apk路径
	 * @param offset 音频的偏移值
	 * @param length 音频的长度
	 * @param enable_analyze 是否添加分析功能
	 * @return
	 */
	public native long addToPool(String apkPath, int offset, int length, boolean enable_analyze);

	/**
	 * 把当前通道加入到主控
	 * @param player_id 通道
	 * @param name 名字
	 * @return
	 */
	public native long addToMain(long player_id, String name);
	public native float[] analyzerBpm(String filepath); //分析BPM
	public native double getBpm(long player_id); //获得当前player的真实BPM
	public native void seek(long player_id, double ms);

	public native void onCrossfader(int value);

	public native void onFxSelect(long player_id, int value);

	public native void onFxOff(long player_id);

	public native void onFxValue(long player_id, int ival, int value);

	public native void onEQBand(long player_id, int band, float KIB);

	public native void onPlayPause(long player_id, boolean bPlay,boolean now);

	/**
	 * Reached through syncBpm or setTempo, so tempo changes also notify the registered callback.
	 */
	private native void onTempo(long player_id, double tempo);

	public native void onPitch(long player_id, int pitch);
	
	public native void onVol(long player_id, int idx);


	public native void jogTick(long player_id, int ticks, boolean scratching, float radsPerSec, int movingAverage, boolean paused);

	public native void jogTouchBegin(long player_id, int x, int y, int pitch);

	public native void jogTouchEnd(long player_id, float vel, boolean paused);

	public native boolean startRecord(String mixfile, String wavfile);

	public native void stopRecord();

	/**
	 * Reached through destroyPlayer, which also drops the player's callback.
	 */
	private native void releasePlayer(long player_id);
	public native void loopBetween(long player_id, double startMs, double endMs, boolean allowRangeBeforeCurrentPosition, boolean resync);

	/**
	 * 退出循环
	 * @param player_id 播放通道
	 * @param immediate 是否立即退出循环
	 */
	public native void exitLoop(long player_id, boolean immediate);
	/**
	 * Called by the beat-count loop overload, which computes startMs and lengthMs.
	 */
	private native void loop(long player_id, double startMs, double lengthMs, boolean resync, boolean enableQuantization);
	public native double setLoop(long player_id, boolean resync);

	public native double getCurrentBpm(long player_id);
	public native double getCurrentPosition(long player_id);
	public native long getDurationMs(long player_id);


}
