/*
 * Waveform view that scrolls under a fixed playhead at the horizontal center and draws a beat grid
 * over the track. initData stores the beat start offset and the beat interval derived from the
 * BPM, then passes the peaks to the base class. onDraw maps each screen column to a waveform index
 * around the current play position and stops at the end of the data.
 */
package com.lordavia.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;

import com.lordavia.audiofitplus.R;
import com.lordavia.core.utils.LogUtils;

public class RollWaveFormView extends WaveformView {

    protected int[] levels = null;
    private float startOffset;//节拍开始偏移
    private float beatIntervalMs;//BPM多少ms
    private char[] textData = null;

    private int scrollOffset = 0;
    private Paint linePaint;
    private Paint peakPaint;


    public RollWaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources resources = getResources();

        linePaint = new Paint();
        linePaint.setAntiAlias(false);
        linePaint.setColor(resources.getColor(R.color.white));

        peakPaint = new Paint();
        peakPaint.setAntiAlias(false);
        peakPaint.setColor(resources.getColor(android.R.color.holo_red_dark));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();


        int width = measuredWidth;
        int filledWidth = waveform != null ? waveform.length : width;
        // Beat offset and interval are converted from ms to columns like the play position; at 50
        // fps and 120 BPM, the 500 ms interval is 25 columns.
        int startColumn = (int) ((startOffset * getFps()) / 1000.0);
        int beatInterval = (int) ((beatIntervalMs * getFps()) / 1000.0);


        int playHeadPosition = (int) ((getPlayPosition() * getFps()) / 1000.0);//转换程屏幕宽度单位的px
        int i = 0;
        for (; i < width; i++) {
            int val = 0;
            // Column i shows data index i plus the play position minus half the width, which puts
            // the play position in the middle; with width 400 and play position 1000, column 0
            // shows index 800.
            final int dataIndex = i + playHeadPosition - measuredWidth / 2;
            //超过歌曲总长度就退出画图
            if (dataIndex >= filledWidth) {
                break;
            }
            // Columns before the track start, or all columns when no data is loaded, get only a
            // zero-length line.
            if (waveform == null || dataIndex < 0) {
                canvas.drawLine(i, val, i, val, linePaint);
                continue;
            }

            // A grid line marks each column whose distance from the beat start is a whole multiple
            // of the interval; columns before startColumn match too, since a negative multiple
            // leaves remainder zero.
            if ((dataIndex - startColumn) % beatInterval == 0) {
                canvas.drawRect(i - 1, val, i + 1, measuredHeight, linePaint);
            }

            val = 0;
            drawColumn(canvas, i, val, waveform[dataIndex]);
        }
    }

    public void setPeakWaveColor(@ColorRes int color) {
        peakPaint.setColor(getResources().getColor(color));
    }

    @Override
    public void reset() {
        super.reset();
        levels = null;
    }

    public void initData(char[] textData, char[] peaks, float startOffset, double bpm) {
        this.startOffset = startOffset;
        // 60000 ms over beats per minute gives ms per beat; 128 BPM gives 468.75 ms.
        this.beatIntervalMs = (float) (60 * 1000F / bpm);
        super.loadSamples(peaks);
        LogUtils.log("initData- " + this + "  bpMs:" + beatIntervalMs);
    }


}
