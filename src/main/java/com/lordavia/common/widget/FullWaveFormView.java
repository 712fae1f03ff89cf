/*
 * Waveform view that draws the whole track from its start, shades the part already played, and
 * overlays a playhead and numbered markers. Markers map an integer label to a time in milliseconds
 * and live in a concurrent map, and addMarker and removeMarker redraw with postInvalidate, so both
 * can be called off the UI thread. reset clears the markers along with the base data. Every x
 * position is milliseconds times getFps over 1000, one column per waveform entry.
 */
package com.lordavia.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.lordavia.audiofitplus.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FullWaveFormView extends WaveformView {

    private Paint playedPaint;
    private Paint labelPaint;
    private Paint playheadPaint;
    private Map<Integer, Double> markers = new ConcurrentHashMap<>();
    private float scale;
    private int labelY;
    /**
     * Label text size in pixels before scaling; labelY takes the same value as the text baseline,
     * so labels sit against the top edge.
     */
    private final float baseTextSize = 9f;

    public FullWaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources resources = getResources();

        playheadPaint = new Paint();
        playheadPaint.setAntiAlias(false);
        playheadPaint.setColor(resources.getColor(R.color.white));

        playedPaint = new Paint();
        playedPaint.setAntiAlias(false);
        playedPaint.setColor(resources.getColor(R.color.waveform_played_bg));

        scale = 1f;
        labelY = (int) (baseTextSize * scale);
        labelPaint = new Paint();
        labelPaint.setTextSize(baseTextSize * scale);
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(resources.getColor(R.color.black));
    }

    public void setLabelScale(float scale) {
        this.scale = scale;
        labelY = (int) (baseTextSize * this.scale);
        // Unlike the constructor, this truncates the text size to whole pixels; scale 1.5 gives
        // 13.5, so both the size and labelY become 13.
        labelPaint.setTextSize((int) (baseTextSize * scale));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int measuredHeight = getMeasuredHeight();
        // With no waveform data, the view height is used as the column count, and only zero-length
        // lines are drawn at the top.
        int filledWidth = waveform != null ? waveform.length : measuredHeight;

        int center = measuredHeight / 2;
        int val = 0;
        for (int i = 0; i < filledWidth; i++) {
            if (waveform == null) {
                canvas.drawLine(i, val, i, val, playedPaint);
            } else {
                drawColumn(canvas, i, center, waveform[i]);
            }
        }

        // At 50 fps, a play time of 4000 ms lands at x 200, and everything left of it is covered
        // by the played paint.
        int playHeadPosition = (int) ((getPlayPosition() * getFps()) / 1000.0);
        canvas.drawRect(0, val, playHeadPosition, measuredHeight, playedPaint);
        // The playhead is a 2 px bar ending at the play position, drawn after the shading so it
        // stays on top.
        canvas.drawRect(playHeadPosition - 2, val, playHeadPosition, getMeasuredHeight(), playheadPaint);
        for (Map.Entry<Integer, Double> marker : markers.entrySet()) {
            int point = marker.getKey();
            double time = marker.getValue();
            int markerX = (int) ((time * getFps()) / 1000.0);
            canvas.drawRect(markerX - 2, val, markerX, getMeasuredHeight(), playheadPaint);
            String labelText = String.valueOf(point);
            // Each marker gets a 2 px line and a tab as wide as its label plus 10 px; the tab is
            // drawn for every marker, but the text is left out for point 0.
            canvas.drawRect(markerX, val, markerX + labelPaint.measureText(labelText) + 10, labelY + 5, playheadPaint);
            if (point != 0) {
                canvas.drawText(labelText, markerX + 5, labelY, labelPaint);
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        markers.clear();
    }

    /**
     * A point already present has its time replaced instead of gaining a second marker.
     */
    public void addMarker(int point, double time) {
        markers.put(point, time);
        postInvalidate();
    }

    /**
     * Removes the marker keyed by point. A point that is not present is ignored.
     */
    public void removeMarker(int point) {
        markers.remove(point);
        postInvalidate();
    }
}
