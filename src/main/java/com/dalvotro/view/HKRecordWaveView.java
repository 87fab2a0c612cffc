/*
 * Draws the array set by updateVisualizer as vertical bars, one equal slot per level across the
 * width, each bar centred in its slot.
 */
package com.dalvotro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalvotro.R;

/**
 * Live wave while listening. Each level (0..17, oldest first) is a bar centred on the middle line,
 * at least R.dimen.record_wave_base high on each side; the newest point is at the right edge.
 */
public class HKRecordWaveView extends View {
    private static final float MAX_LEVEL = 17f;

    private float[] mData;
    private Paint mPaint;
    private float mBase;

    public HKRecordWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBase = getResources().getDimension(R.dimen.record_wave_base);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.main_wave_color));
        mPaint.setStrokeWidth(getResources().getDimension(R.dimen.recording_stroke_width));
    }

    /**
     * The array is drawn as it is at the next frame; null clears the wave.
     */
    public void updateVisualizer(float[] data) {
        mData = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.length == 0) {
            return;
        }
        float step = (float) getWidth() / mData.length;
        float middle = getHeight() / 2f;
        // Room above the minimum bar; never negative, so a view shorter than twice the base still
        // draws base-height bars.
        float range = Math.max(middle - mBase, 0);
        for (int i = 0; i < mData.length; i++) {
            // Levels above MAX_LEVEL are capped. With height 100 and base 4 the range is 46, so
            // level 8.5 gives half = 4 + 23 = 27 and a bar from y 23 to 77.
            float half = mBase + range * Math.min(mData[i], MAX_LEVEL) / MAX_LEVEL;
            float x = (i + 0.5f) * step;
            canvas.drawLine(x, middle - half, x, middle + half, mPaint);
        }
    }
}
