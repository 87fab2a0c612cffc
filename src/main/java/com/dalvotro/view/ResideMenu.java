/*
 * Wraps an activity's content together with a shadow and a left and a right menu. openMenu and
 * closeMenu animate the content and shadow scale along with the menu's alpha. mOpened and
 * mDirection are the state the touch code reads to decide whether a drag opens, closes or goes to
 * the content. openMenu and the touch code use the content, so attachToActivity must run first.
 */
package com.dalvotro.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalvotro.R;
import com.dalvotro.Utils.HKLog;

/**
 * Side menu behind the activity. attachToActivity puts this view in the window in place of the
 * activity's content, which becomes its top child. Opening shrinks the content aside and shows
 * the menu of that side; a tap on the shrunk content or a drag back towards it closes the menu.
 * A drag from the screen edge of a side that is not disabled opens that side.
 */
public class ResideMenu extends FrameLayout {
    private static final String TAG = "ResideMenu";
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;
    private static final float SCALE = 0.5f;
    private static final float EDGE = 0.1f;
    private static final int DURATION = 250;

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }

    private View mShadow;
    private View[] mMenus = new View[2];
    private ViewGroup[] mMenuLayouts = new ViewGroup[2];
    private boolean[] mDisabled = new boolean[2];
    private View mContent;
    private OnMenuListener mListener;
    private boolean mOpened;
    private int mDirection;
    private int mTouchSlop;

    // The activity passes each event here and then dispatches it, which reaches this view again.
    private long mLastEventTime = -1;
    private int mLastAction = -1;
    private float mLastX;
    private boolean mLastResult;
    private float mDownX;
    private float mDownY;
    private boolean mOnContent;
    private boolean mGestureDone;
    private int mSwipeDirection = -1;

    public ResideMenu(Context context) {
        super(context);
        // Inflated into this view, so shadow and menus come before the content added later and are
        // drawn beneath it.
        LayoutInflater.from(context).inflate(R.layout.residemenu, this);
        mShadow = findViewById(R.id.iv_shadow);
        mMenus[DIRECTION_LEFT] = findViewById(R.id.sv_left_menu);
        mMenus[DIRECTION_RIGHT] = findViewById(R.id.sv_right_menu);
        mMenuLayouts[DIRECTION_LEFT] = (ViewGroup) findViewById(R.id.layout_left_menu);
        mMenuLayouts[DIRECTION_RIGHT] = (ViewGroup) findViewById(R.id.layout_right_menu);
        mMenus[DIRECTION_LEFT].setVisibility(View.GONE);
        mMenus[DIRECTION_RIGHT].setVisibility(View.GONE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mContent = decor.getChildAt(0);
        // The content must leave the decor view before being added here, as a view has one parent;
        // this view then takes its slot at index 0.
        decor.removeViewAt(0);
        addView(mContent);
        decor.addView(this, 0);
    }

    public void setMenuListener(OnMenuListener listener) {
        mListener = listener;
    }

    public void addMenuItem(ResideMenuItem item, int direction) {
        // direction must be DIRECTION_LEFT or DIRECTION_RIGHT, as it indexes a two-slot array.
        mMenuLayouts[direction].addView(item);
    }

    public void setDirectionDisable(int direction) {
        // Only blocks the edge drag on that side; openMenu can still open it.
        mDisabled[direction] = true;
    }

    public void openMenu(int direction) {
        HKLog.trace(TAG, "open menu " + direction);
        // Set before animateTo, which fades in the menu at mDirection.
        mDirection = direction;
        mOpened = true;
        // The pivot lies off screen, so the content moves away from the menu's side as it shrinks.
        float pivotX = direction == DIRECTION_LEFT ? getWidth() * 1.5f : getWidth() * -0.5f;
        // With width 1080 and the left menu the pivot is at 1620, so at scale 0.5 the content's
        // edges go from 0 and 1080 to 810 and 1350.
        for (View view : new View[] { mContent, mShadow }) {
            view.setPivotX(pivotX);
            view.setPivotY(getHeight() * 0.5f);
        }
        mMenus[1 - direction].setVisibility(View.GONE);
        mMenus[direction].setVisibility(View.VISIBLE);
        animateTo(SCALE, 1f, null);
        if (mListener != null) {
            mListener.openMenu();
        }
    }

    public void closeMenu() {
        HKLog.trace(TAG, "close menu");
        mOpened = false;
        // Captured now; the end callback hides it only if no openMenu came during the animation.
        final View menu = mMenus[mDirection];
        animateTo(1f, 0f, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mOpened) {
                    menu.setVisibility(View.GONE);
                }
            }
        });
        if (mListener != null) {
            mListener.closeMenu();
        }
    }

    private void animateTo(float scale, float alpha, Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        // Each animator starts from the current value, so closing mid-opening reverses from where
        // things are. The shadow ends 0.06 larger, 0.56 against 0.5, so its edge shows around the
        // content.
        set.playTogether(ObjectAnimator.ofFloat(mContent, "scaleX", scale),
                ObjectAnimator.ofFloat(mContent, "scaleY", scale),
                ObjectAnimator.ofFloat(mShadow, "scaleX", scale == 1f ? 1f : scale + 0.06f),
                ObjectAnimator.ofFloat(mShadow, "scaleY", scale == 1f ? 1f : scale + 0.06f),
                ObjectAnimator.ofFloat(mMenus[mDirection], "alpha", alpha));
        if (listener != null) {
            set.addListener(listener);
        }
        set.setDuration(DURATION);
        set.start();
    }

    private boolean isOnContent(float x, float y) {
        Rect rect = new Rect();
        // The rectangle includes the content's scale, so a tap on the menu area beside it does not
        // count.
        mContent.getHitRect(rect);
        return rect.contains((int) x, (int) y);
    }

    /**
     * Handles each event once, whether it comes from the activity or from dispatch. Returns true
     * for gestures the menu takes, so the shrunk content's own views get none.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        // A repeat with the same time, action and x gets the cached answer and changes no state.
        if (ev.getEventTime() == mLastEventTime && ev.getActionMasked() == mLastAction
                && x == mLastX) {
            return mLastResult;
        }
        mLastEventTime = ev.getEventTime();
        mLastAction = ev.getActionMasked();
        mLastX = x;
        float dx = x - mDownX;
        // Measured from the down point: past the slop and more horizontal than vertical.
        boolean moved = Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY);
        switch (mLastAction) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = ev.getY();
                mGestureDone = false;
                mOnContent = mOpened && isOnContent(x, mDownY);
                mSwipeDirection = -1;
                // The edge zone is the outer tenth on each side; with 1080 px a down below x 108
                // can open the left menu.
                if (!mOpened && x < getWidth() * EDGE && !mDisabled[DIRECTION_LEFT]) {
                    mSwipeDirection = DIRECTION_LEFT;
                } else if (!mOpened && x > getWidth() * (1 - EDGE) && !mDisabled[DIRECTION_RIGHT]) {
                    mSwipeDirection = DIRECTION_RIGHT;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mGestureDone && moved) {
                    // With the left menu open the content is on the right, so a drag left closes
                    // it; for the right menu, a drag right.
                    if (mOpened && (dx < 0) == (mDirection == DIRECTION_LEFT)) {
                        closeMenu();
                        mGestureDone = true;
                    } else if (!mOpened && mSwipeDirection != -1
                            && (dx > 0) == (mSwipeDirection == DIRECTION_LEFT)) {
                        openMenu(mSwipeDirection);
                        mGestureDone = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Jitter within the slop still counts as a tap.
                if (mOpened && mOnContent && !mGestureDone && !moved) {
                    closeMenu();
                    mGestureDone = true;
                }
                break;
        }
        mLastResult = mOnContent || mGestureDone;
        return mLastResult;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Also claims the down of an edge drag, so later moves keep arriving even when no child
        // took the down.
        return onInterceptTouchEvent(ev) || mSwipeDirection != -1;
    }
}
