/*
 * Draws a recorded heart-rate trace for playback. setDataList hands in parallel beat, time and tag
 * collectors, onMeasure widens the view by the span of the times, and onDraw paints the normal
 * band, grid, labels, beat path and tag marks in that order, each layer over the last. mUnitWidth
 * is shared state: onMeasure recomputes it from the height before reading getWaveWidth, so values
 * a parent reads after layout match the drawing.
 */
package com.dalvotro.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dalvotro.R;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.recorder.HKFloatDataCollector;
import com.dalvotro.recorder.HKWaveDataCollector;

/**
 * Heart-rate chart along the time axis. Second t is drawn at x = mWidth/2 + t * getUnitX(), so a
 * parent scrolled to scrollX shows second scrollX/getUnitX() in the middle of a screen-wide
 * viewport, and scrollX = getWaveWidth() shows the end. The rows span the labels of
 * R.array.frequence_level, ROW_BEATS beats per row; zero beats (unstable) leave a gap.
 */
public class HKPlayWaveView extends View {
    private static final String TAG = "HKPlayWaveView";
    /**
     * Vertical grid step in beats, counted from the lowest level; with levels 60 to 210 rows fall
     * at 60, 70 and so on up to 210.
     */
    private static final int ROW_BEATS = 10;
    /**
     * Beat bounds of the shaded band behind the grid; beatY pins them inside the level range.
     */
    private static final int NORMAL_LOW = 110;
    private static final int NORMAL_HIGH = 160;
    private static final int DEFAULT_HEIGHT_DP = 200;

    // Width beside the wave: total width = mWidth + getWaveWidth().
    protected int mWidth;
    protected int mPaddingTop;
    protected int mPaddingBottom;
    protected float mTextSize;
    protected Paint mTextPaint;
    protected float mTextWidth;
    protected Bitmap mTextBg;
    protected int gridYnum;
    // Pixels per second.
    protected float mUnitWidth;
    protected HKWaveDataCollector mFrequenceCollector;
    protected HKFloatDataCollector mTimeCollector;
    protected HKFloatDataCollector mTagCollector;
    protected Paint mInteroducePaint;

    private Paint mWavePaint;
    private Paint mBondPaint;
    private Paint mNorPaint;
    private Paint mLevelPaint;
    private int[] mLevels;
    /**
     * Start at the opposite extremes so the first parsed level sets both; afterwards they hold the
     * lowest and highest labels, which fix the vertical scale.
     */
    private int mMinBeat = Integer.MAX_VALUE;
    private int mMaxBeat = Integer.MIN_VALUE;
    private int mDefaultHeight;
    private Drawable mTag;

    public HKPlayWaveView(Context context) {
        this(context, null);
    }

    public HKPlayWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        mWidth = res.getDisplayMetrics().widthPixels;
        mDefaultHeight = Math.round(DEFAULT_HEIGHT_DP * res.getDisplayMetrics().density);
        mPaddingTop = res.getDimensionPixelOffset(R.dimen.frequence_view_padding_top);
        mPaddingBottom = res.getDimensionPixelOffset(R.dimen.frequence_view_padding_bottom);
        mTextSize = res.getDimension(R.dimen.frequence_text_size);

        String[] levels = res.getStringArray(R.array.frequence_level);
        mLevels = new int[levels.length];
        for (int i = 0; i < levels.length; i++) {
            // Spaces around a label are allowed; a label that is not a whole number throws
            // NumberFormatException here.
            mLevels[i] = Integer.parseInt(levels[i].trim());
            mMinBeat = Math.min(mMinBeat, mLevels[i]);
            mMaxBeat = Math.max(mMaxBeat, mLevels[i]);
        }
        // Integer division: a range of 145 gives 14, so the top row is at min + 140 and not at the
        // top edge.
        gridYnum = (mMaxBeat - mMinBeat) / ROW_BEATS;
        // Until the first measure the scale assumes the default height.
        mUnitWidth = unitWidth(mDefaultHeight);

        mWavePaint = newPaint(R.color.frequence_wave_color, R.dimen.play_frequence_wave_size);
        mWavePaint.setStyle(Paint.Style.STROKE);
        mBondPaint = newPaint(R.color.text_grid_bond_color, R.dimen.play_grid_bond_size);
        mNorPaint = newPaint(R.color.text_grid_nor_color, R.dimen.play_grid_nor_size);
        mLevelPaint = newPaint(R.color.level_rect_color, 0);
        mTextPaint = newPaint(R.color.text_level_color, 0);
        mTextPaint.setTextSize(mTextSize);
        // Width of three digits, used both as the label width and for the label background.
        mTextWidth = mTextPaint.measureText("111");
        mInteroducePaint = newPaint(R.color.text_level_color, 0);
        mInteroducePaint.setTextSize(mTextSize);
        mTextBg = BitmapFactory.decodeResource(res, R.drawable.text_bg);
        if (mTextBg != null) {
            mTextBg = resizeBackground(mTextBg, mTextWidth, mTextSize);
        }
        mTag = res.getDrawable(R.drawable.tag);
    }

    private Paint newPaint(int color, int strokeDimen) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(color));
        if (strokeDimen != 0) {
            paint.setStrokeWidth(getResources().getDimension(strokeDimen));
        }
        return paint;
    }

    private float unitWidth(int height) {
        // One second is 3/20 of the plot height.
        return (float) (height - mPaddingTop - mPaddingBottom) * 3 / 20;
    }

    protected Bitmap resizeBackground(Bitmap bg, float width, float height) {
        return Bitmap.createScaledBitmap(bg, Math.round(width), Math.round(height), true);
    }

    public void setDataList(HKWaveDataCollector beats, HKFloatDataCollector times,
            HKFloatDataCollector tags) {
        mFrequenceCollector = beats;
        mTimeCollector = times;
        mTagCollector = tags;
        HKLog.trace(TAG, "set data, points: " + (times == null ? 0 : times.dataSize()));
        // The width follows the data.
        requestLayout();
        invalidate();
    }

    public float getUnitX() {
        return mUnitWidth;
    }

    public float getWaveWidth() {
        // With no times the view is exactly one screen wide.
        if (mTimeCollector == null || mTimeCollector.dataSize() == 0) {
            return 0;
        }
        // The last time is taken as the whole span, so times are read as growing from the first
        // point to the last.
        return mUnitWidth * mTimeCollector.getCurrentData(mTimeCollector.dataSize() - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(mDefaultHeight, heightMeasureSpec);
        // The scale has to follow the height before getWaveWidth is read, as the wave width is
        // built from it.
        mUnitWidth = unitWidth(height);
        // The extra screen width lets both the first and the last second reach the middle of a
        // screen-wide viewport.
        setMeasuredDimension(mWidth + Math.round(getWaveWidth()), height);
    }

    private float beatY(int beat) {
        // Beats outside the levels are pinned to the bottom or top row. With a 400 px height, 20
        // px top and 40 px bottom padding and levels 60 to 210, beat 135 lands at 360 - 340 * 75 /
        // 150 = 190.
        beat = Math.max(mMinBeat, Math.min(mMaxBeat, beat));
        float bottom = getHeight() - mPaddingBottom;
        return bottom - (bottom - mPaddingTop) * (beat - mMinBeat) / (mMaxBeat - mMinBeat);
    }

    /**
     * Linear search over the labels, so onDraw can give rows that carry a label the bond paint.
     */
    private boolean isLevel(int beat) {
        for (int level : mLevels) {
            if (level == beat) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = mPaddingTop;
        float bottom = getHeight() - mPaddingBottom;
        float right = getWidth();
        float x0 = mWidth / 2f;

        // Higher beats have smaller y, so beatY(NORMAL_HIGH) is the band's top.
        canvas.drawRect(0, beatY(NORMAL_HIGH), right, beatY(NORMAL_LOW), mLevelPaint);
        for (int i = 0; i <= gridYnum; i++) {
            int beat = mMinBeat + i * ROW_BEATS;
            float y = beatY(beat);
            canvas.drawLine(0, y, right, y, isLevel(beat) ? mBondPaint : mNorPaint);
        }
        // A line every 10 seconds, bold each minute.
        for (int s = 0; x0 + s * mUnitWidth <= right; s += 10) {
            float x = x0 + s * mUnitWidth;
            // s = 0 is the start line at x0, so it is always bold.
            canvas.drawLine(x, top, x, bottom, s % 60 == 0 ? mBondPaint : mNorPaint);
        }
        // Level labels left of the start, then every half screen.
        for (float x = x0 - mTextWidth; x < right; x += Math.max(mWidth / 2, 1)) {
            // Each pass draws every label at one x; the half-screen step, at least 1 px so the
            // loop ends, keeps one set of labels in any screen-wide view.
            for (int level : mLevels) {
                float y = beatY(level);
                if (mTextBg != null) {
                    canvas.drawBitmap(mTextBg, x, y - mTextBg.getHeight() / 2f, null);
                }
                // Adding a third of the text size to the baseline roughly centres the digits on
                // their row.
                canvas.drawText(String.valueOf(level), x, y + mTextSize / 3, mTextPaint);
            }
        }

        if (mFrequenceCollector != null && mTimeCollector != null) {
            Path path = new Path();
            boolean drawing = false;
            // Beat i is paired with time i; points past the shorter collector are left out.
            int size = Math.min(mFrequenceCollector.dataSize(), mTimeCollector.dataSize());
            for (int i = 0; i < size; i++) {
                int beat = mFrequenceCollector.getCurrentData(i);
                float x = x0 + mTimeCollector.getCurrentData(i) * mUnitWidth;
                // A zero or negative beat ends the segment, and the next positive beat starts a
                // new one with moveTo, leaving a gap; a lone positive point between gaps adds no
                // line.
                if (beat <= 0) {
                    drawing = false;
                } else if (drawing) {
                    path.lineTo(x, beatY(beat));
                } else {
                    path.moveTo(x, beatY(beat));
                    drawing = true;
                }
            }
            canvas.drawPath(path, mWavePaint);
        }

        if (mTagCollector != null) {
            // Tag marks are squares as wide as the text size, centred on their line and hanging
            // from the top padding.
            int size = Math.round(mTextSize);
            for (int i = 0; i < mTagCollector.dataSize(); i++) {
                float x = x0 + mTagCollector.getCurrentData(i) * mUnitWidth;
                canvas.drawLine(x, top, x, bottom, mBondPaint);
                mTag.setBounds(Math.round(x) - size / 2, Math.round(top),
                        Math.round(x) + size / 2, Math.round(top) + size);
                mTag.draw(canvas);
            }
        }
    }
}
