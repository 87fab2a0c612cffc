/*
 * Draws a toolbar image scaled to three fifths of the display width and centred in the view, with
 * a pre-listen button near its left edge, a mix button near its right edge, and a text label
 * outside each side. onDraw runs the steps in a fixed order. updateBackground records the toolbar
 * bounds in mBgRectF, and the button methods place themselves against those bounds. The button
 * methods then record their own hit rectangles, which the touch handlers test. mState and the two
 * press flags pick the images. Releasing a finger inside a still-pressed button sends PRECLICKED
 * or MIXCLICKED to the listener, and touches are refused while the state is idle.
 */
package com.dalvotro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalvotro.R;

public class HKMixMusicView extends View{
	
	/**
	 * Selects which images the two buttons show; idle also makes onTouchEvent refuse every touch.
	 */
	public enum STATE {
		idle, canPlay, playing
	};
	
	/**
	 * Codes passed to onMixClickListener.onChange: PRECLICKED when the left button is released
	 * inside its bounds, MIXCLICKED for the right button.
	 */
	public static final int PRECLICKED = 0;
	public static final int MIXCLICKED = 1;
	
	private onMixClickListener mListener;

	private int mWidth;

	private float mYinYing = 8f;

	private float mTopHeight = 224f;

	private float mLineHeight = 10f;

	private float mTextZoneH = 80f;
	
	private RectF mPreListenRectF;
	private RectF mMixRectF;
	private RectF mBgRectF;
	
	private Bitmap mBackgroundOrg;
	private Bitmap mBackground;
	
	/**
	 * Each Org bitmap is a decoded resource that is scaled by mScale on first draw into its
	 * partner field, then recycled and set to null; only mBackgroundOrg is kept, because
	 * updateBackground reads its height on every draw.
	 */
	private Bitmap mMixOrgNorP;
	private Bitmap mMixNorP;
	private Bitmap mMixOrgNor;
	private Bitmap mMixNor;
	private Bitmap mMixOrgPrs;
	private Bitmap mMixPrs;
	
	private Bitmap mPreStartOrgNorP;
	private Bitmap mPreStartNorP;
	private Bitmap mPreStartOrgNor;
	private Bitmap mPreStartNor;
	private Bitmap mPreStartOrgPrs;
	private Bitmap mPreStartPrs;
	private Bitmap mPreStopOrgNor;
	private Bitmap mPreStopNor;
	private Bitmap mPreStopOrgPrs;
	private Bitmap mPreStopPrs;
	
	private float mTextSize;
	private Paint mTextPaint;
	
	/**
	 * Ratio from source bitmap pixels to screen pixels, set in initialize so the toolbar image
	 * spans three fifths of the display width; every button image and the 18-pixel inset are
	 * multiplied by it.
	 */
	private float mScale = 1f;
	private boolean mPrePressed = false;
	private boolean mMixPressed = false;
	private STATE mState = STATE.idle;
	public HKMixMusicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	    initialize();
	}

	public HKMixMusicView(Context context) {
		super(context, null);
		this.mContext = context;
	    initialize();
	}
	
	private void initialize() {
		Display display = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mWidth = display.getWidth();
		mBackgroundOrg = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.mix_toolbar);
		mMixOrgNorP = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.mix_save_n);
		mMixOrgNor = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.mix_save_p);
		mMixOrgPrs = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.mix_save_press);
		mPreStartOrgNorP = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.mix_pre_start_n);
		mPreStartOrgNor = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.mix_pre_start_p);
		mPreStartOrgPrs = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.mix_pre_start_press);
		mPreStopOrgNor = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.mix_pre_stop);
		mPreStopOrgPrs = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.mix_pre_stop_press);
		
		// Example: a 1080-pixel display and a 900-pixel-wide toolbar image give 1080 * 3 / 5 / 900
		// = 0.72.
		mScale = mWidth * 3.0f / 5f / mBackgroundOrg.getWidth();
		
		mTextSize = this.getResources().getDimension(R.dimen.mix_text_size);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setColor(-43888);		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateBackground(canvas);
		updatePrelisterenButton(canvas);
		updateMixButton(canvas);
		drawAllText(canvas);
	}

	/**
	 * Builds the scaled toolbar once, or again if its width no longer equals three fifths of
	 * mWidth, draws it starting at one fifth of the display width and centred vertically, and
	 * stores its bounds in mBgRectF; it must run first in onDraw because the other draw steps read
	 * mBgRectF.
	 */
	private void updateBackground(Canvas canvas) {
		if (mBackground == null
				|| mBackground.getWidth() != (mWidth * 3) / 5) {
			mBackground = Bitmap.createScaledBitmap(mBackgroundOrg,
					(mWidth * 3) / 5,
					Math.round(mBackgroundOrg.getHeight() * mScale), true);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float l = mWidth / 5;
		// Integer division: a 400-pixel-high view and a 101-pixel-high toolbar give t = 200 - 50 =
		// 150.
		float t = getHeight() / 2 - mBackground.getHeight() / 2;
		canvas.drawBitmap(mBackground, l, t, paint);
		
		mBgRectF = new RectF(mWidth/5, getHeight()/2 - mBackground.getHeight()/2,
				mWidth/5 + mWidth*3/5,
				getHeight()/2 - mBackground.getHeight()/2 + mBackgroundOrg.getHeight()*mScale);
	}
	
	/**
	 * Scales the five left-button images on the first call, then picks one from mState and
	 * mPrePressed, draws it inset by mScale*18 from the toolbar's top-left corner and saves its
	 * bounds in mPreListenRectF for the touch handlers.
	 */
	private void updatePrelisterenButton(Canvas canvas) {
		if(mPreStartNorP == null) {
			mPreStartNorP = resizeBitmap(mPreStartOrgNorP,
					(int)(mPreStartOrgNorP.getWidth()*mScale), 
					(int)(mPreStartOrgNorP.getHeight()*mScale));
			mPreStartOrgNorP.recycle();
			mPreStartOrgNorP = null;
		}
		if(mPreStartPrs == null) {
			mPreStartPrs = resizeBitmap(mPreStartOrgPrs,
					(int)(mPreStartOrgPrs.getWidth()*mScale),
					(int)(mPreStartOrgPrs.getHeight()*mScale));
			mPreStartOrgPrs.recycle();
			mPreStartOrgPrs = null;
		}
		if(mPreStartNor == null) {
			mPreStartNor = resizeBitmap(mPreStartOrgNor, 
					(int)(mPreStartOrgNor.getWidth()*mScale),
					(int)(mPreStartOrgNor.getHeight()*mScale));
			mPreStartOrgNor.recycle();
			mPreStartOrgNor = null;
		}
		if(mPreStopNor == null) {
			mPreStopNor = resizeBitmap(mPreStopOrgNor,
					(int)(mPreStopOrgNor.getWidth()*mScale), 
					(int)(mPreStopOrgNor.getHeight()*mScale));
			mPreStopOrgNor.recycle();
			mPreStopOrgNor = null;
		}
		if(mPreStopPrs == null) {
			mPreStopPrs = resizeBitmap(mPreStopOrgPrs, 
					(int)(mPreStopOrgPrs.getWidth()*mScale), 
					(int)(mPreStopOrgPrs.getHeight()*mScale));
			mPreStopOrgPrs.recycle();
			mPreStopOrgPrs = null;
		}
		Bitmap bitmap;
		// Idle uses one image whether pressed or not; canPlay uses the start images and playing
		// the stop images, each switching to its pressed variant while mPrePressed is set. A null
		// state falls through to the idle image.
		if (mState == STATE.idle) {
			bitmap = mPreStartNorP;
		} else if (mState == STATE.canPlay) {
			if (mPrePressed) {
				bitmap = mPreStartPrs;
			} else {
				bitmap = mPreStartNor;
			}
		}else if (mState == STATE.playing) {
			if (mPrePressed) {
				bitmap = mPreStopPrs;
			} else {
				bitmap = mPreStopNor;
			}
		}else {
			bitmap = mPreStartNorP;
		}
		
		// Hit bounds equal the drawn image rectangle and are recomputed on every draw, so touches
		// follow the image currently shown.
		mPreListenRectF = new RectF(mBgRectF.left + mScale*18, 
				mBgRectF.top + mScale*18,
				mBgRectF.left + mScale*18 + bitmap.getWidth(),
				mBgRectF.top + mScale*18 + bitmap.getHeight());
		canvas.drawBitmap(bitmap, 
				mBgRectF.left + mScale*18,
				mBgRectF.top + mScale*18, 
				null);
	}
	
	/**
	 * Same scheme as the left button but with three images, right-aligned so the image's right
	 * edge sits mScale*18 inside the toolbar's right edge; its bounds go to mMixRectF.
	 */
	private void updateMixButton(Canvas canvas) {
		if(mMixNorP == null) {
			mMixNorP = resizeBitmap(mMixOrgNorP,
					(int)(mMixOrgNorP.getWidth()*mScale),
					(int)(mMixOrgNorP.getHeight()*mScale));
			mMixOrgNorP.recycle();
			mMixOrgNorP = null;
		}
		if(mMixPrs == null) {
			mMixPrs = resizeBitmap(mMixOrgPrs,
					(int)(mMixOrgPrs.getWidth()*mScale),
					(int)(mMixOrgPrs.getHeight()*mScale));
			mMixOrgPrs.recycle();
			mMixOrgPrs = null;
		}
		if(mMixNor == null) {
			mMixNor = resizeBitmap(mMixOrgNor, 
					(int)(mMixOrgNor.getWidth()*mScale),
					(int)(mMixOrgNor.getHeight()*mScale));
			mMixOrgNor.recycle();
			mMixOrgNor = null;
		}
		Bitmap bitmap;
		// Unlike the left button, canPlay and playing show the same images here; only mMixPressed
		// chooses between them.
		if (mState == STATE.idle) {
			bitmap = mMixNorP;
		} else if (mState == STATE.canPlay || mState == STATE.playing) {
			if (mMixPressed) {
				bitmap = mMixPrs;
			} else {
				bitmap = mMixNor;
			}
		} else {
			bitmap = mMixNorP;
		}
		
		mMixRectF = new RectF(mBgRectF.right - mScale*18 - bitmap.getWidth(),
				mBgRectF.top + mScale*18,
				mBgRectF.right - mScale*18 - bitmap.getWidth() + bitmap.getWidth(),
				mBgRectF.top + mScale*18 + bitmap.getHeight());
		canvas.drawBitmap(bitmap,
				mBgRectF.right - mScale*18 - bitmap.getWidth(),
				mBgRectF.top + mScale*18, 
				null);
	}
	/**
	 * Both labels share a baseline at the toolbar's vertical middle: the pre-listen label is
	 * measured so it ends exactly at the toolbar's left edge, and the save label begins at its
	 * right edge.
	 */
	private void drawAllText(Canvas canvas) {
		float baseLine = mBgRectF.top + (mBgRectF.bottom - mBgRectF.top)/2f;
		canvas.drawText(this.getResources().getString(R.string.mix_pre_listen),
				mBgRectF.left - mTextPaint.measureText(this.getResources().getString(R.string.mix_pre_listen)),
				baseLine, mTextPaint);
		canvas.drawText(this.getResources().getString(R.string.mix_save),
				mBgRectF.right,
				baseLine, mTextPaint);
	}
	
	private Bitmap resizeBitmap(Bitmap rawBitmap, int width, int height) {
		return Bitmap.createScaledBitmap(rawBitmap,
						width,
						height,
						true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false, including on ACTION_DOWN, tells Android the view does not want the
		// gesture, so it gets no later events for it; multi-touch gestures and the idle state
		// therefore never press a button.
		if(event.getPointerCount() > 1 || mState == STATE.idle) return false;
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		// Only down, move, up and cancel change state; a cancel releases both buttons without a
		// click. Every other action is still reported as handled.
		if(action == MotionEvent.ACTION_DOWN) {
			onTouchDown(x,y);
		}else if(action == MotionEvent.ACTION_MOVE) {
			onTouchMove(x,y);
		}else if(action == MotionEvent.ACTION_UP) {
			onTouchUp(x,y);
		}else if(action == MotionEvent.ACTION_CANCEL) {
			mPrePressed = false;
			mMixPressed = false;
			invalidate();
		}
		return true;
	}

	/**
	 * A point inside both rectangles would press both buttons; each flag is released on its own
	 * later.
	 */
	private void onTouchDown(float x, float y) {
		if(mPreListenRectF.contains(x, y)) {
			mPrePressed = true;
		}
		if(mMixRectF.contains(x, y)){
			mMixPressed = true;
		}
		invalidate();
	}
	
	/**
	 * While the finger stays inside a pressed button the method returns before invalidate,
	 * avoiding a redraw; leaving the button clears its press, and re-entering does not restore it
	 * because only onTouchDown sets the flags.
	 */
	private void onTouchMove(float x, float y) {
		if(mPrePressed) {
			if(mPreListenRectF.contains(x, y)) {
				return;
			}else {
				mPrePressed = false;
			}
		}
		if (mMixPressed) {
			if (mMixRectF.contains(x, y)) {
				return;
			} else {
				mMixPressed = false;
			}
		}
		invalidate();
	}
	
	/**
	 * A click needs the press to have survived every move and the release point to be inside the
	 * same button; the flags are cleared in every case so the next draw shows the unpressed
	 * images.
	 */
	private void onTouchUp(float x, float y) {
		if(mPrePressed && mPreListenRectF.contains(x, y)) {
			if(mListener != null) {
				mListener.onChange(PRECLICKED);
			}
		}
		if(mMixPressed && mMixRectF.contains(x, y)) {
			if(mListener != null) {
				mListener.onChange(MIXCLICKED);
			}
		}
		mPrePressed = false;
		mMixPressed = false;
		invalidate();
	}
	
	/**
	 * Changing the state changes which images onDraw picks and whether onTouchEvent accepts
	 * touches; the press flags are left as they are.
	 */
	public void setState(STATE state) {
		mState = state;
		this.setBackgroundColor(Color.TRANSPARENT);
		invalidate();
	}
	
	public void setOnMixClickListener(onMixClickListener listener) {
		this.mListener = listener;
	}

	protected Context mContext;
	
	/**
	 * Receives PRECLICKED or MIXCLICKED from onTouchUp; with no listener set, clicks are dropped.
	 */
	public static interface onMixClickListener{
		void onChange(int index);
	}
}
