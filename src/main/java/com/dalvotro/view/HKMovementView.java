/*
 * Plots a sequence of long values as a horizontal timeline, each drawn point joined to the
 * previous one by a line and labelled with an HH:mm string. The first value sits at the left
 * padding, and each later value is offset by its distance from the first times a fixed
 * pixels-per-unit factor. Values arrive through addData or as a comma-separated string in
 * setDataArray and are kept in an HKMoveDataCollector. After each change the view lays itself out
 * to the span width plus padding on both sides, so it grows as data arrives. getTimeStr writes the
 * same comma-separated form back, and the gap queries report the largest and smallest step between
 * neighbours.
 */
package com.dalvotro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.dalvotro.R;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.recorder.HKMoveDataCollector;

public class HKMovementView extends View{
	
	private HKMoveDataCollector moveDataCollector;
	
	private Paint mTextPaint;
	
	private float mTimeWidth;
	
	private Paint mPaint;
	
	private int mWidth;
	
	private Context mContext;
	
	private int mCircleRadius;
	
	private int mTextSize;
	
	private int mStrokeWidth;
	
	private float mPadding = 30f;
	
	private float mPerWidth;
	
	public HKMovementView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialize();
	}

	public HKMovementView(Context context) {
		super(context, null);
		this.mContext = context;
	    initialize();
	}

	private void initialize() {
		Display display = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mTextSize = this.getResources().getDimensionPixelOffset(R.dimen.move_text_size);
		mStrokeWidth = this.getResources().getDimensionPixelOffset(R.dimen.move_stroke_width);
		// The resource value replaces the 30f default before mPerWidth uses it.
		mPadding = this.getResources().getDimensionPixelOffset(R.dimen.move_padding);
		mCircleRadius = this.getResources().getDimensionPixelOffset(R.dimen.move_circle_radius);
		moveDataCollector = new HKMoveDataCollector();
 
		mWidth = display.getWidth();
		// Pixels per unit of data: a span of 3,600,000 units fills the display width less both
		// paddings. Example: 1080 pixels and padding 30 give 1020 / 3600000, about 0.00028, so a
		// gap of 1,800,000 spans 510 pixels.
		mPerWidth = (mWidth - mPadding*2) / 3600f / 1000;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(mStrokeWidth);
		
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setStrokeWidth(mStrokeWidth);
		mTextPaint.setTextSize(mTextSize);
		
		mTimeWidth = mTextPaint.measureText("00:00");
		// Widened after mPerWidth is computed, so a label centred on the first or last point fits;
		// this extra half-label width does not affect the scale.
		mPadding += (mTimeWidth) * 0.5f;
		this.setWillNotDraw(false);
	}
	
	@Override
	public void onMeasure(int wMeasure, int hMeasure) {
		// With data, the width is the span plus both paddings; getSize on a plain pixel count only
		// strips the mode bits. An empty view takes the size from the parent's spec.
		if (!moveDataCollector.isEmpty()) {
			setMeasuredDimension(View.MeasureSpec
					.getSize(Math.round(getMoveWidth()+mPadding * 2)),
					View.MeasureSpec.getSize(hMeasure));
		} else {
			setMeasuredDimension(View.MeasureSpec.getSize(wMeasure),
					View.MeasureSpec.getSize(hMeasure));
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(canvas == null || moveDataCollector.isEmpty()) return;
		drawMovePoint(canvas);
	}
	
	private void drawMoveTime(Canvas canvas,long date, float beginX,boolean top) {
		float baseline;
		if(top) {
			baseline = (float)getHeight()/2 - mTextSize*1.2f;
		}else {
			baseline = (float)getHeight()/2+ mTextSize*2;
		}
		String time = HKCommonUtils.getTimeString(date, "HH:mm");
		canvas.drawText(time, beginX, baseline, mTextPaint);
	}
	
	private void drawMoveLine(Canvas canvas,float beginX, float endX) {
		canvas.drawLine(beginX, getHeight()/2, endX, getHeight()/2f, mPaint);
	}
	
	/**
	 * The first label and those at even indexes sit above the line and odd ones below, so
	 * neighbouring labels alternate sides; each label is shifted left by half its width to centre
	 * it on its point.
	 */
	private void drawMovePoint(Canvas canvas) {
		canvas.drawCircle(mPadding, getHeight()/2, mCircleRadius, mPaint);
		drawMoveTime(canvas,moveDataCollector.getFirstData(),mPadding-mTimeWidth*0.5f,true);
		for(int i=1; i<moveDataCollector.dataSize(); i++) {
			canvas.drawCircle(mPadding+(moveDataCollector.
					getCurrentData(i) - moveDataCollector.
					getFirstData())*mPerWidth, 
					getHeight()/2, 
					mCircleRadius, 
					mPaint);
			drawMoveLine(canvas, 
					mPadding+(moveDataCollector.
							getCurrentData(i-1) - moveDataCollector.
							getFirstData())*mPerWidth, 
					mPadding+(moveDataCollector.
							getCurrentData(i) - moveDataCollector.
							getFirstData())*mPerWidth);
			drawMoveTime(canvas, moveDataCollector.getCurrentData(i),
					mPadding+(moveDataCollector.
							getCurrentData(i) - moveDataCollector.
							getFirstData())*mPerWidth - mTimeWidth*0.5f,
					i%2==0);
		}
	}
	
	public float getMoveWidth() {
		return !moveDataCollector.isEmpty() ? 
				mPerWidth * (moveDataCollector.getLastData() - 
						moveDataCollector.getFirstData()) : 0;
	}
	
	public void addData(long date) {
		moveDataCollector.addData(date);
		this.setBackgroundColor(Color.TRANSPARENT);
		// Calls layout and measure directly so the new width applies at once; because data now
		// exists, measure with zero specs takes onMeasure's data-width branch.
		this.layout(0, 0, (int)(getMoveWidth() + mPadding*2), getHeight());
		this.measure(0, 0);
		invalidate();
	}
	
	public void setDataArray(String list) {
		if(list == null || list.isEmpty()) return;
		// Each entry must parse as a long, or Long.valueOf throws NumberFormatException partway
		// and the earlier entries stay added; values are appended to any existing data.
		String[] dataList = list.split(",");
		for(int i=0; i<dataList.length; i++) {
			moveDataCollector.addData(Long.valueOf(dataList[i]));
		}
		this.layout(0, 0, (int)(getMoveWidth() + mPadding*2), getHeight());
		this.measure(0, 0);
		invalidate();
	}
	
	public HKMoveDataCollector getDataList() {
		return moveDataCollector;
	}
	
	public long getLastData() {
		return moveDataCollector.getLastData();
	}
	
	/**
	 * Largest gap between neighbouring values; 0 when there are fewer than two, since the loop
	 * never runs.
	 */
	public long getMaxTime() {
		long tmp = 0;
		for(int i=1; i<moveDataCollector.dataSize(); i++) {
			long cur = moveDataCollector.getCurrentData(i)
					- moveDataCollector.getCurrentData(i-1);
			tmp = Math.max(tmp, cur);
		}
		return tmp;
	}
	
	/**
	 * Smallest gap between neighbouring values, also 0 for fewer than two; without that early
	 * return Long.MAX_VALUE would come back.
	 */
	public long getMinTime() {
		long tmp = Long.MAX_VALUE;
		if(moveDataCollector.dataSize() == 1||
				moveDataCollector.dataSize() == 0) {
			return 0;
		}
		for(int i=1; i<moveDataCollector.dataSize(); i++) {
			long cur = moveDataCollector.getCurrentData(i)
					- moveDataCollector.getCurrentData(i-1);
			tmp = Math.min(tmp, cur);
		}
		return tmp;
	}
	
	public long getFirstData() {
		return moveDataCollector.getFirstData();
	}
	
	/**
	 * Produces the comma-separated form that setDataArray reads, e.g. "5,9,12"; returns an empty
	 * string when there is no data.
	 */
	public String getTimeStr() {
		String tmp = "";
		for(int i = 0; i < moveDataCollector.dataSize(); i++) {
			if(i == 0) {
				tmp = String.valueOf(moveDataCollector.getCurrentData(i));
			}else {
				tmp += ","+String.valueOf(moveDataCollector.getCurrentData(i));
			}
		}
		return tmp;
	}
}
