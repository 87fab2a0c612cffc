/*
 * Draws a ring in one color and overlays an arc in a second color that starts at the top and
 * sweeps clockwise by the percent times 3.6 degrees. The centre and radius come from the values
 * given to setViewWidth and setViewHeight, not from the measured size, so those must be set before
 * drawing. No setter calls invalidate, so the caller must trigger a redraw.
 */
package com.dalvotro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class HKCircleView extends View{
    private Paint mPaint;
    private int mViewWidth;
    private int mViewHeight;
    private float mCircleWidth;
    private int mCircleColor;
    private int mArcColor;
    private int mPercent;
    private Context mContext;

    public HKCircleView(Context context){
        this(context,null);
    }

    public HKCircleView(Context context, AttributeSet attr){
        super(context,attr);
        mContext = context;
        // Default stroke width; onDraw also subtracts it from the radius.
        mCircleWidth = 5;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mCircleWidth);
    }

    public void setViewWidth(int width){
        mViewWidth = width;
    }

    public void setViewHeight(int height){
        mViewHeight = height;
    }

    public void setCircleWidth(float width){
        mCircleWidth = width;
        mPaint.setStrokeWidth(mCircleWidth);
    }

    public void setCircleColor(int color){
        mCircleColor = color;
    }

    public void setArcColor(int color){
        mArcColor = color;
    }

    public void setPercent(int percent){
        mPercent = percent;
    }

    /**
     * Maps 0..100 to 0..360 degrees, so 25 gives 90. Values outside that range give 0, which draws
     * no arc.
     */
    private float getSweepAngle(){
        float angle;
        if(mPercent < 0 || mPercent > 100) //成绩0-100
            angle = 0;
        else
            angle = (float)(mPercent * 3.6);

        return angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The integer division runs before the cast, so an odd width of 101 gives a centre of 50.
        float width = (float) (mViewWidth / 2);
        float height = (float) (mViewHeight / 2);
        // Takes half the smaller side minus the stroke width. For a 200x100 view with stroke 5,
        // the centre is (100,50) and the radius is 45.
        float radius = (width > height ? height : width) - mCircleWidth;

        mPaint.setColor(mCircleColor);
        canvas.drawCircle(width, height, radius, mPaint);

        mPaint.setColor(mArcColor);
        RectF oval = new RectF(width - radius, height - radius, width + radius, height + radius);
        // 270 degrees is the top of the oval, so progress starts at twelve o'clock.
        canvas.drawArc(oval, 270f, getSweepAngle(), false, mPaint);
    }
}
