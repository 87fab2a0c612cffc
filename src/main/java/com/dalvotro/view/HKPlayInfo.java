/*
 * Draws three text rows. The first is a time string, and the other two pair an average title and a
 * duration title with values right-aligned to the time string's width. The view's size comes from
 * the measured time text, so updateInfo re-measures every width and calls requestLayout before
 * redrawing. The constructor runs resource loading, paint setup and measuring in order, because
 * each step uses the previous one's results.
 */
package com.dalvotro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalvotro.R;

public class HKPlayInfo extends View {

	/** time text and paint. */
	private String mTime = "0000-00-00 00:00";
	private Paint mTimePaint;
	private float mTimeSize;
	private float mTimeWidth;

	/** title text and paint. */
	private String mAverageTitle;
	private float mTitleSize;
	private Paint mTitlePaint;

	/** subtitle text and paint. */
	private String mAverageText = "000";
	private float mAverageTextWidth;
	private Paint mSubTitlePaint;
	private float mSubTitleSize;

	private float mDurationTextWidth;
	private String mDurationText = "00:00";
	private String mDurationTitle;

	/** extra width and height added to the measured size. */
	private int padding = 5;

	public HKPlayInfo(Context context) {
		super(context, null);
		initialize();
	}

	public HKPlayInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		initResources();
		initTimePaint();
		initTitlePaint();
		initSubTitlePaint();
		measureWidth();
	}

	private void initResources() {
		mAverageTitle = this.getResources().getString(
				R.string.play_average_title);
		mDurationTitle = this.getResources().getString(
				R.string.play_duration_title);
		mTimeSize = this.getResources().getDimension(R.dimen.frequence_text_size);
		mTitleSize = this.getResources().getDimension(R.dimen.frequence_text_size);
		mSubTitleSize = this.getResources().getDimension(R.dimen.frequence_text_size);
	}

	private void initTimePaint() {
		mTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTimePaint.setColor(this.getResources().getColor(
				R.color.play_time_color));
		mTimePaint.setTextSize(mTimeSize);
		mTimePaint.setAntiAlias(true);
	}

	private void initTitlePaint() {
		mTitlePaint = new Paint();
		mTitlePaint.setColor(this.getResources()
				.getColor(R.color.play_title_color));
		mTitlePaint.setTextSize(mTitleSize);
		mTitlePaint.setAntiAlias(true);
	}

	private void initSubTitlePaint() {
		mSubTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSubTitlePaint.setColor(this.getResources().getColor(
				R.color.play_subtitle_color));
		mSubTitlePaint.setTextSize(mSubTitleSize);
		mSubTitlePaint.setAntiAlias(true);
	}

	/**
	 * Widths must be refreshed whenever the text changes, since onMeasure and the value x
	 * positions in onDraw read them.
	 */
	private void measureWidth() {
		mTimeWidth = mTimePaint.measureText(mTime);
		mAverageTextWidth = mSubTitlePaint.measureText(mAverageText);
		mDurationTextWidth = mSubTitlePaint.measureText(mDurationText);
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The parent's spec is overridden. Example: with all three sizes 30 and padding 5, the
		// height is 3*30 + 30 + 5 = 125.
		setMeasuredDimension((int) mTimeWidth + padding,
				(int) (3 * mTimeSize + mTitleSize) + padding);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Baselines are the time size, then 1.5 and 3 times it plus the title size; with size 30
		// these are 30, 75 and 120, so the last row fits inside the 125 height.
		canvas.drawText(mTime, 0f, mTimeSize, mTimePaint);
		canvas.drawText(mAverageTitle, 0f, 1.5f * mTimeSize + mTitleSize,
				mTitlePaint);
		// x is mTimeWidth minus the value's width, so the value ends at the time text's right
		// edge.
		canvas.drawText(mAverageText, mTimeWidth - mAverageTextWidth, 1.5f * mTimeSize
				+ mTitleSize, mSubTitlePaint);
		canvas.drawText(mDurationTitle, 0f, 3f * mTimeSize + mTitleSize,
				mTitlePaint);
		canvas.drawText(mDurationText, mTimeWidth - mDurationTextWidth , 3f * mTimeSize + mTitleSize,
				mSubTitlePaint);
	}
	
	/**
	 * All three strings are replaced together; requestLayout is needed because a new time string
	 * changes the view's width.
	 */
	public void updateInfo(String time, String averText, String durationText) {
		this.mTime = time;
		this.mAverageText = averText;
		this.mDurationText = durationText;
		measureWidth();
		requestLayout();
		invalidate();
	}
}
