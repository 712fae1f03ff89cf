/*
 * A view that turns 8-bit-scale peak values into a float waveform sized for drawing. loadSamples
 * copies the peaks, computeScale picks a floor and range from a histogram of smoothed values, and
 * prepareWave builds the waveform once the view has a width. CENTER resamples to the width and
 * drops the source samples. TOP and BOTTOM stretch the data by 1.5 and keep the stretched copy as
 * the new source. setTempoRate rebuilds the waveform from that source. drawColumn draws one
 * normalized vertical line per call. fps is rescaled with every change in waveform length.
 */
package com.lordavia.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;
import android.view.View;

import com.lordavia.audiofitplus.R;
import com.lordavia.core.utils.LogUtils;

/**
 * WaveformView is an Android view that displays a visual representation
 * of an audio waveform, resampled to the view's width and scaled to its height.
 */
public class WaveformView extends View {
    private Paint mGridPaint;
    private Paint mWavePaint;

    /**
     * Compared exactly in setTempoRate, so setting the same rate twice rebuilds nothing.
     */
    private double tempoRate = 1;
    private double fps = 150f;
    private int waveLength;
    protected float[] waveform = null;
    private float[] samples = null;
    private int offset = 0;
    private int cursor;
    private WaveOrientation mWaveOrientation;
    /**
     * Set by computeScale. normalize maps values from floor to floor + range onto 0 to 1.
     */
    private int floor;
    private float range;
    private double playPosition;
    private boolean hasData;

    public void setWaveColor(@ColorRes int color) {
        mWavePaint.setColor(getResources().getColor(color));
    }

    public void setPlayPosition(double playPosition) {
        this.playPosition = playPosition;
        postInvalidate();
    }

    public double getPlayPosition() {
        return playPosition;
    }

    public double getFps() {
        return fps;
    }

    public boolean hasData() {
        return hasData;
    }

    public enum WaveOrientation {
        CENTER,
        TOP,
        BOTTOM
    }


    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();

        mGridPaint = new Paint();
        mGridPaint.setAntiAlias(false);
        mGridPaint.setColor(res.getColor(R.color.grid_line));
        mWavePaint = new Paint();
        mWavePaint.setAntiAlias(false);
        mWavePaint.setColor(res.getColor(R.color.waveform_line_default));
        offset = 0;
        cursor = -1;
        mWaveOrientation = WaveOrientation.CENTER;

    }

    public void setWaveOrientation(WaveOrientation waveOrientation) {
        mWaveOrientation = waveOrientation;
    }

    /**
     * 音速调节
     */
    public void setTempoRate(double rate) {
        // Nothing happens before data is loaded. After a CENTER prepareWave, samples is null, so
        // tempo changes do nothing in that orientation.
        if (waveform == null || samples == null || tempoRate == rate)
            return;
        tempoRate = rate;
        if (rate == 1) {
            waveform = samples;
            // A rate of 1 reuses the source array as it is and sets fps to 225, not back to its
            // previous value.
            fps = 225.0;
            postInvalidate();
            return;
        }
        // Rate 2 on 1000 samples gives scale 0.5, 500 points and fps 112.5, with point i averaging
        // smoothed samples 2i and 2i+1. Rate 0.5 gives 2000 points and fps 450 through upsampling.
        float scale = (float) (1 / rate);
        waveLength = (int) (samples.length / rate);
        waveform = new float[waveLength];

        fps = 225.0 / rate;
        LogUtils.log("currentWaveLength:" + waveLength + ",tempoRate:" + rate + ",fps:" + fps);
        for (int i = 0; i < waveLength; i++) {
            waveform[i] = sampleScaled(scale, i, samples);
        }
        postInvalidate();
    }

    public WaveOrientation getWaveOrientation() {
        return mWaveOrientation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onDraw only prepares the data. prepareWave returns at once when a waveform already
        // exists, so the build happens on the first draw that has a width.
        prepareWave();
    }

    public void reset() {
        // The waveform has to be cleared here, because loadSamples does not clear it and
        // prepareWave keeps an existing one.
        waveform = null;
        samples = null;
        playPosition = 0;
        tempoRate = 1;
        fps = 150f;
        range = 0;
        cursor = 0;
        floor = 0;
        hasData = false;
        postInvalidate();
    }

    public void loadSamples(char[] peaks) {
        int len = peaks.length;
        // Each char becomes a float unchanged. computeScale clamps only its own histogram values
        // to 0-255, not the stored samples.
        samples = new float[len];

        for (int i = 0; i < len; i++) {
            samples[i] = peaks[i];
        }

        computeScale();

        // This does nothing if the view is not yet measured; the build then waits for onDraw.
        prepareWave();

        hasData = true;
        postInvalidate();
    }

    protected void drawColumn(Canvas canvas, int index, int center, float gain) {
        int value;
        switch (mWaveOrientation) {
            case CENTER:
                // The line length is at most half the height. CENTER draws from center - value to
                // center + 1 + value. TOP draws up from the bottom edge and BOTTOM draws down from
                // the top edge. center is used only by CENTER.
                value = (int) (normalize(gain) * getMeasuredHeight() / 2f);
                canvas.drawLine(index, center - value, index, center + 1 + value, mWavePaint);
                break;
            case TOP:
                value = (int) (normalize(gain) * getMeasuredHeight() / 2f);
                canvas.drawLine(index, getMeasuredHeight() - value, index, getMeasuredHeight(), mWavePaint);
                break;
            case BOTTOM:
                value = (int) (normalize(gain) * getMeasuredHeight() / 2f);
                canvas.drawLine(index, 0, index, value, mWavePaint);
                break;
        }
    }

    private float normalize(float value) {
        // With floor 10 and range 100, a value of 60 gives 0.5. Values below the floor clamp to 0
        // and values above floor + range clamp to 1.
        float v = (value - floor) / range;
        if (v < 0) v = 0f;
        return v > 1 ? 1f : v;
    }

    private void computeScale() {
        // compute the scale's range to adapt to our wave's height
        int len = samples.length;
        float max = 0;
        int value;
        int[] histogram = new int[256];
        for (int i = 0; i < len; i++) {
            value = (int) smoothedSample(i, samples);
            if (value < 0) value = 0;
            if (value > 255) value = 255;
            if (value > max) {
                max = value;
            }
            histogram[value]++;
        }

        floor = 0;
        int count = 0;
        // The floor rises until at least len/20 samples (5%) are counted and ends one bin past the
        // last bin counted; with 1000 samples it stops once 50 are counted. Fewer than 20 samples
        // leave the floor at 0.
        while (floor < 255 && count < len / 20) {
            count += histogram[floor];
            floor++;
        }
        count = 0;
        int ceiling = (int) max;
        // The ceiling falls from the maximum until len/100 samples (1%) are counted, but not below
        // 2. Fewer than 100 samples leave it at the maximum.
        while (ceiling > 2 && count < len / 100) {
            count += histogram[ceiling];
            ceiling--;
        }
        range = ceiling - floor;
    }

    private void prepareWave() {
        int width = getMeasuredWidth();
        // A build needs a measured width, no existing waveform and loaded samples.
        if (width <= 0) return;
        if (waveform != null) return;
        if (samples == null) return;

        switch (mWaveOrientation) {
            case CENTER:
                resampleToWidth(width);
                samples = null;// 不需要保存
                break;
            case TOP:
            case BOTTOM:
                // 1000 samples become 1500 points, and fps grows by 1.5. samples then points to
                // the stretched copy, so later tempo changes start from it.
                float scale = 1.5F;
                waveLength = (int) (samples.length * 1.5);
                waveform = new float[waveLength];

                fps = fps * scale;
                for (int i = 0; i < waveLength; i++) {
                    waveform[i] = sampleScaled(scale, i, samples);
                }
                samples = waveform;
                break;
        }
    }

    private void resampleToWidth(int width) {
        int len = samples.length;
        float scale;
        // With 600 samples on 300 px, compressScale is 2 and scale is 0.5. With 1000 samples on
        // 300 px, compressScale is 3.33, so blocks of 3 are averaged into 333 points and scale
        // becomes 300/333 ≈ 0.90. waveLength equals the width in both cases.
        if (width < samples.length) {
            float compressScale = samples.length / (float) width;
            waveLength = width;
            if (compressScale <= 3) {
                // 小于3倍压缩，只需要scale，不用重采样
                scale = 1 / compressScale;
            } else {
                int scaleInt = (int) compressScale;
                int downsampledLength = samples.length / scaleInt;// 降低采样的长度
                float[] downsampled = new float[downsampledLength];
                double sum;
                for (int i = 0; i < downsampledLength; i++) {
                    sum = 0;
                    for (int j = 0; j < scaleInt; j++) {
                        sum += samples[i * scaleInt + j];
                    }
                    downsampled[i] = (float) (sum / scaleInt);
                }
                samples = downsampled;
                scale = width / (float) downsampled.length;
            }
        } else {
            scale = 1;
            // With 100 samples on 300 px, the data doubles to 200 points. With 200 samples, 150 >
            // 200 fails, so scale stays 1. Either way the waveform can be narrower than the view.
            if (width / 2 > samples.length) {
                scale = 2;
            }
            waveLength = (int) (samples.length * scale);
        }

        // Points drawn per source point, with the length from before block averaging: fps 150,
        // width 300 and 1000 samples give 45; 200 samples on 300 px keep 150.
        fps = (waveLength * fps) / len;
        waveform = new float[waveLength];
        for (int i = 0; i < waveLength; i++) {
            waveform[i] = sampleScaled(scale, i, samples);
        }
    }

    /**
     * This is a three-point moving average, with two points at each end. Indexes past the end
     * clamp to the last sample. For {3,6,9}: index 0 gives 4.5, index 1 gives 6, and index 5
     * clamps to 2, giving 7.5.
     */
    private float smoothedSample(int i, float a[]) {
        int n = a.length;
        i = Math.min(i, n - 1);

        if (n < 2) {
            return a[i];
        } else if (i == 0) {
            return a[0] / 2 + a[1] / 2;
        } else if (i == (n - 1)) {
            return a[n - 2] / 2 + a[n - 1] / 2;
        } else {
            return a[i - 1] / 3 + a[i] / 3 + a[i + 1] / 3;
        }
    }

    /**
     * At scale 2, index 4 hits the first branch and averages smoothed samples 1 and 2. Index 5
     * hits the second branch and returns smoothed sample 2. So even indexes fall between source
     * points and odd indexes land on them. Index 0 is half the first sample.
     */
    protected float sampleUpscaled(float scale, int index, float a[]) {
        if (index == 0) {
            // 0号取一个数
            return 0.5f * smoothedSample(0, a);
        } else if (index == 1) {
            // 1号取两个数
            return 0.5f * (smoothedSample(0, a) + smoothedSample(1, a));
        } else {
            if (index % scale == 0) {
                float i2 = index / scale;
                // i2表示原数据中下一个整数点
                // 这里取下一个和上一个两个点的平均值
                return 0.5f * (smoothedSample((int) (i2 - 1), a) + smoothedSample((int) i2, a));
            } else if ((index - 1) % scale == 0) {
                float i2 = (index - 1) / scale;
                return smoothedSample((int) (i2), a);
            } else {
                float i2 = index / scale;
                // i2表示原数据中下一个整数点
                // 这里取下一个和上一个两个点的平均值
                return 0.5f * (smoothedSample((int) (i2 - 1), a) + smoothedSample((int) i2, a));
            }
        }
    }

    /**
     * i2 + 1 may pass the end; smoothedSample clamps it to the last sample.
     */
    protected float sampleDownscaled(float scale, int index, float a[]) {
        int i2 = (int) (index / scale);
        return 0.5f * (smoothedSample(i2, a) + smoothedSample(i2 + 1, a));
    }

    protected float sampleAt(int index, float a[]) {
        return smoothedSample(index, a);
    }

    /**
     * A scale of exactly 1 reads points directly, below 1 averages pairs, and above 1
     * interpolates.
     */
    protected float sampleScaled(float scale, int index, float a[]) {
        if (scale == 1) {
            return sampleAt(index, a);
        } else if (scale < 1) {
            return sampleDownscaled(scale, index, a);
        } else {
            return sampleUpscaled(scale, index, a);
        }
    }

}
