/*
 * Turns the wave drawing inherited from HKPlayWaveView into a shareable JPEG: a cream background,
 * the parent's wave, a scaled logo, the website text, and three labels rotated up the left edge.
 * save and saveThumb set a width cap, force measure and layout, draw into an ARGB bitmap and
 * compress it to JPEG at quality 60. The image is mWidth plus the wave width, capped by mMaxWidth,
 * and mHeight pixels high. Padding, text size, paints and collectors are parent fields that this
 * class overwrites or reads.
 */
package com.dalvotro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalvotro.R;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HKCreateShareImgView extends HKPlayWaveView {
    /**
     * Caps the whole image width through getWaveWidth. save sets it to 2000 and saveThumb to 800,
     * and the value stays until the next call.
     */
    private float mMaxWidth = 2000;
    private int mHeight = 300;
    private Bitmap mLogo = null;
    private String mWebUrl = "www.sample-host.example";
    private String mSpeed = "10";
    private String mAverageText = "000";
    private String mDateString = "0000-00-00 00:00";

    public HKCreateShareImgView(Context context){
        this(context,null);
    }

    public HKCreateShareImgView(Context context, AttributeSet attr){
        super(context,attr);

        if(mLogo == null){
            mLogo = BitmapFactory.decodeResource(getResources(),R.drawable.logo_top);
            // The logo is drawn at a fixed 150x50 pixels.
            mLogo = Bitmap.createScaledBitmap(mLogo,150,50,true);
        }

        mWebUrl = getResources().getString(R.string.about_website);
        mSpeed = getResources().getString(R.string.play_introduce_speed);
        mAverageText = getResources().getString(R.string.play_average_title);
        mPaddingTop = 20;
        mPaddingBottom = 20;
        mTextSize = 24;
        mTextPaint.setTextSize(mTextSize);
        // The width of this three-character sample sets the width of the text background resized
        // below.
        mTextWidth = mTextPaint.measureText("111");
        if(mTextBg!=null) {
            mTextBg = resizeBackground(mTextBg, mTextWidth, mTextSize);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // getSize only strips mode bits, so the plain 300 comes back as 300. The unit width is
        // 3/20 of one grid row, so with 260 usable pixels and a gridYnum of 10 it would be 3.9.
        float height = View.MeasureSpec.getSize(mHeight) - mPaddingTop - mPaddingBottom;
        float unitHeight = height/gridYnum;
        mUnitWidth = (unitHeight * 3)/20;
        // With a frequency collector the size ignores the parent's specs: the width is mWidth plus
        // the wave width, and the height is fixed at mHeight.
        if(mFrequenceCollector!= null) {
            setMeasuredDimension(mWidth + Math.round(getWaveWidth()), View.MeasureSpec.getSize(mHeight));
        } else {
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),View.MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    @Override
    public void onDraw(Canvas canvas){
        //背景
        Paint paint = new Paint();
        // The background is painted before super.onDraw so the wave lands on top of it.
        paint.setColor(0xfffcf9ee);
        canvas.drawPaint(paint);

        super.onDraw(canvas);
        drawLogo(canvas);
        drawInteroduceText(canvas);
    }

    private void drawLogo(Canvas canvas){
        canvas.drawBitmap(mLogo,40,mPaddingTop*2,null);
    }

    private void drawInteroduceText(Canvas canvas){
        //日期，url
        canvas.drawText(mWebUrl,40,mPaddingTop*3 + mLogo.getHeight(),mInteroducePaint);

        // After rotating -90 about the origin, a point (x,y) appears at screen (y,-x), and text
        // reads bottom to top. So x = 20 - 300 = -280 puts the baseline start 280 pixels down, and
        // y values of 40/60/80 become columns from the left edge.
        canvas.rotate(-90);
        canvas.drawText(mAverageText,mPaddingBottom-getHeight(),40,mInteroducePaint);
        canvas.drawText(mDateString,mPaddingBottom-getHeight(),60,mInteroducePaint);
        canvas.drawText(mSpeed,mPaddingBottom-getHeight(),80,mInteroducePaint);
    }

    @Override
    public float getWaveWidth(){
        float width;
        if (mTimeCollector == null) {
            width = 0;
        }else {
            // Multiplies the unit width by the last value in the time collector. The result is
            // trimmed so that mWidth plus the wave width never exceeds mMaxWidth.
            width = mUnitWidth * mTimeCollector.getCurrentData(mTimeCollector.dataSize()-1);
            if(width > mMaxWidth - mWidth)
                width = mMaxWidth - mWidth;
        }
        return width;
    }

    /**
     * Builds the file name from the audio directory, a resource prefix and a timestamp pattern.
     * The returned path is how the caller finds the image.
     */
    public String save(long time){
        String path = HKCommonUtils.getAudioPath() + File.separator +
                getResources().getString(R.string.share_pic_sub)+
                HKCommonUtils.getTimeString(time, "yyyy-MM-dd HH-mm-ss") + ".jpg";
        try{
            mMaxWidth = 2000;
            // Measuring first recomputes mUnitWidth, which getWaveWidth needs for the layout and
            // bitmap sizes below.
            measure(0,0);
            layout(0,0,(int)(mWidth + getWaveWidth()),mHeight);

            Bitmap bitmap = Bitmap.createBitmap((int)(mWidth + getWaveWidth()), mHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            draw(canvas);
            FileOutputStream out = new FileOutputStream(new File(path));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60,out);
            out.close();
            bitmap.recycle();
        }catch(IOException e){
            HKLog.printExceptionStackTrace(e);
            // The method returns null when the file cannot be opened or written. On
            // OutOfMemoryError it still returns the path.
            path = null;
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
        return path;
    }

    public String saveThumb(){
        String path = HKCommonUtils.getAudioPath() + File.separator + "thumb.jpg";
        try{
            // Uses a smaller cap, then halves the bitmap: at most 800x300 becomes 400x150, and the
            // result is written to the same thumb.jpg each time.
            mMaxWidth = 800;
            measure(0,0);
            layout(0,0,(int)(mWidth + getWaveWidth()),mHeight);

            Bitmap bitmap = Bitmap.createBitmap((int)(mWidth + getWaveWidth()), mHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            draw(canvas);
            bitmap = Bitmap.createScaledBitmap(bitmap,bitmap.getWidth()/2,bitmap.getHeight()/2,true);
            FileOutputStream out = new FileOutputStream(new File(path));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60,out);
            out.close();
            bitmap.recycle();
        }catch(IOException e){
            e.printStackTrace();
            // Here only an IOException leads to null.
            path = null;
        }
        return path;
    }

    /**
     * The average is appended to the existing label text, so each call adds it again, while the
     * date is replaced.
     */
    public void setIntroduceInfo(String date,String average){
        mAverageText +=average;
        mDateString = date;
        invalidate();
    }
}
