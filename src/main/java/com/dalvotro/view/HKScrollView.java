/*
 * Lays its children out in a row, each sized to the pager, and moves the row with scrollTo.
 * Dragging changes scrollX directly in onTouchEvent; on release snapToScreen starts a Scroller
 * animation that computeScroll steps frame by frame. mCurScreen is the page last snapped to, which
 * layout returns to and flings count from.
 */
package com.dalvotro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvotro.Utils.HKLog;

/**
 * Horizontal pager: the children are pages of the view's size, side by side. A drag moves the
 * pages, a release snaps to the nearest page (or the next one after a fling), and the listener
 * gets the index of the page snapped to. Only horizontal drags are taken from the children.
 */
public class HKScrollView extends ViewGroup {
    private static final String TAG = "HKScrollView";
    private static final int SNAP_VELOCITY = 600;

    public interface OnViewChangeListener {
        void OnViewChange(int view);
    }

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private OnViewChangeListener mListener;
    private int mCurScreen = 0;
    private int mTouchSlop;
    private float mLastMotionX;
    private float mLastMotionY;
    private boolean mDragging;

    public HKScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child gets exactly the pager's size, so page i starts at i times the width.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // After a size change the offset is rebuilt from the page index so the same page stays in
        // view; skipped while a snap runs, since that ends at its own target.
        if (changed && mScroller.isFinished()) {
            scrollTo(mCurScreen * getWidth(), 0);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            // Asks for another frame while the Scroller still moves; computeScrollOffset returns
            // false once it has finished.
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                // A touch landing during a snap is taken at once, so the finger catches the moving
                // page.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mLastMotionX);
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY)) {
                    mDragging = true;
                    // Resets the reference so the first drag step in onTouchEvent does not jump by
                    // the slop.
                    mLastMotionX = ev.getX();
                }
                break;
            default:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                int max = (getChildCount() - 1) * getWidth();
                // Moving the finger left raises scrollX, kept between the first and last page;
                // with width 720 and three pages it stays within 0 to 1440.
                int target = Math.max(0, Math.min(max, getScrollX() + Math.round(mLastMotionX - x)));
                scrollTo(target, 0);
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                // Pixels per second, positive when the finger moves right, which goes back one
                // page.
                float velocity = mVelocityTracker.getXVelocity();
                if (velocity > SNAP_VELOCITY && mCurScreen > 0) {
                    snapToScreen(mCurScreen - 1);
                } else if (velocity < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
                    snapToScreen(mCurScreen + 1);
                } else {
                    // Otherwise the nearest page: with width 720, scrollX 1000 gives 1360 / 720 =
                    // 1 and scrollX 1100 gives 2; the max guards a zero width.
                    snapToScreen((getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1));
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                break;
        }
        // Always true, so once it takes the down the pager gets the rest of the gesture.
        return true;
    }

    private void snapToScreen(int screen) {
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));
        int delta = screen * getWidth() - getScrollX();
        // 2 ms per pixel, so half of a 720 px page takes 720 ms.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        mCurScreen = screen;
        invalidate();
        HKLog.trace(TAG, "snap to page " + screen);
        // Called as the animation starts, even when the page index is unchanged.
        if (mListener != null) {
            mListener.OnViewChange(mCurScreen);
        }
    }
}
