/*
 * Turns vertical drags at the ends of the list into two gestures. At the top, each move changes
 * the header container's height. At the bottom, each move grows the footer container's bottom
 * padding. On release, those sizes decide whether to set mRefreshing or mLoading and call the
 * listener; both flags hold off repeat calls until stopRefresh or stopLoadMore clears them. The
 * header returns by animation: resetHeaderHeight starts the Scroller, and computeScroll applies
 * each frame's value through setHeaderVisibleHeight. The footer padding simply snaps back to zero.
 */
package com.dalvotro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.dalvotro.R;
import com.dalvotro.Utils.HKCommonUtils;

/**
 * ListView with pull-to-refresh and load-more. One header (R.layout.xlistview_header) comes
 * before the items and is hidden at rest: pulling down at the top reveals it, past its height it
 * is "ready", and releasing there calls onRefresh(). The footer (R.layout.xlistview_footer) comes
 * after the items while load-more is enabled: pulling up at the bottom past PULL_LOAD_DELTA and
 * releasing, or tapping it, calls onLoadMore(). stopRefresh()/stopLoadMore() do nothing when
 * nothing is in progress.
 */
public class XListView extends ListView {
    /**
     * Shared by header and footer: normal shows the pull hint, ready shows the release hint,
     * loading shows the progress bar.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;
    /**
     * Length in milliseconds of the header's animated return, passed to Scroller.startScroll.
     */
    private static final int SCROLL_DURATION = 400;
    /**
     * Footer bottom padding in pixels that a release must exceed to start a load.
     */
    private static final int PULL_LOAD_DELTA = 50;
    /**
     * Finger travel is divided by this before it resizes header or footer, so a 90-pixel drag
     * moves them 50 pixels.
     */
    private static final float OFFSET_RADIO = 1.8f;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListener;
    private Scroller mScroller;
    /**
     * Raw Y of the previous touch event; -1 means no baseline yet.
     */
    private float mLastY = -1;

    // The header container's height is the visible part of the header.
    private LinearLayout mHeader;
    private View mHeaderArrow;
    private View mHeaderProgress;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    private int mHeaderHeight;
    /**
     * Starts at -1, which matches no state, so the constructor's setHeaderState(STATE_NORMAL) is
     * not skipped by the early return.
     */
    private int mHeaderState = -1;
    /**
     * True from a release past the full header height until stopRefresh; while set, the header
     * keeps its loading look and settles at full height rather than zero.
     */
    private boolean mRefreshing;

    // The footer container's bottom padding is how far it was pulled up.
    private LinearLayout mFooter;
    private View mFooterContent;
    private View mFooterProgress;
    private TextView mFooterHint;
    private boolean mPullLoadEnable;
    /**
     * True from startLoadMore until stopLoadMore; it blocks a second load and keeps the footer in
     * its loading look.
     */
    private boolean mLoading;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        mHeader = new LinearLayout(context);
        // Bottom gravity pins the header to the container's bottom edge, so a short container
        // shows the header's lower part.
        mHeader.setGravity(Gravity.BOTTOM);
        View header = inflater.inflate(R.layout.xlistview_header, mHeader, false);
        // The header keeps its own height, however little of it the container shows.
        header.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Full header height: the ready threshold and the height kept while refreshing.
        mHeaderHeight = header.getMeasuredHeight();
        mHeader.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, mHeaderHeight));
        // Height 0 hides the header at rest; later code changes only this container height, never
        // the header's own.
        mHeader.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, 0));
        mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
        mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
        setHeaderState(STATE_NORMAL);
        addHeaderView(mHeader, null, false);

        mFooter = new LinearLayout(context);
        mFooter.setOrientation(LinearLayout.VERTICAL);
        View footer = inflater.inflate(R.layout.xlistview_footer, mFooter, false);
        mFooter.addView(footer);
        mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
        mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
        mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
        // Taps go through startLoadMore, whose guard ignores them while load-more is disabled or a
        // load is running.
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(mFooter, null, false);
        // Load-more starts disabled: the footer container stays in the list, but its content is
        // gone and it cannot be clicked.
        setPullLoadEnable(false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
        mFooter.setClickable(enable);
        // Resets the hint and progress even if a load was showing; mLoading itself is left
        // unchanged.
        setFooterState(STATE_NORMAL);
    }

    public void stopRefresh() {
        if (mRefreshing) {
            mRefreshing = false;
            // The flag is cleared first so that resetHeaderHeight animates to 0 instead of holding
            // full height.
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (mLoading) {
            mLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    public void setRefreshTime(long time) {
        mHeaderTime.setText(HKCommonUtils.getTimeString(time, "yyyy-MM-dd HH:mm"));
    }

    private void setHeaderState(int state) {
        // Skipping a repeated state stops every drag move from rewriting the same views.
        if (state == mHeaderState) {
            return;
        }
        mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        // The arrow turns half round in the ready state.
        mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
        mHeaderHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
                : state == STATE_LOADING ? R.string.xlistview_header_hint_loading
                : R.string.xlistview_header_hint_normal);
        mHeaderState = state;
    }

    private void setFooterState(int state) {
        mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        mFooterHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
                : R.string.xlistview_footer_hint_normal);
    }

    private int getHeaderVisibleHeight() {
        return mHeader.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        ViewGroup.LayoutParams params = mHeader.getLayoutParams();
        // Negative heights are clamped, so an upward drag can shrink the header to 0 but no
        // further.
        params.height = Math.max(height, 0);
        mHeader.setLayoutParams(params);
    }

    private void updateHeaderHeight(float delta) {
        setHeaderVisibleHeight(getHeaderVisibleHeight() + Math.round(delta));
        if (!mRefreshing) {
            // Ready once the visible part exceeds the full height; with a 100-pixel header, 101 is
            // ready and 100 is still normal.
            setHeaderState(getHeaderVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
        }
        // Keeps the list at its first position so the growing header stays on screen.
        setSelection(0);
    }

    private void resetHeaderHeight() {
        int height = getHeaderVisibleHeight();
        // While refreshing, a header at or below full height is left where it is; only an
        // over-pull is animated back.
        if (mRefreshing && height <= mHeaderHeight) {
            return;
        }
        // Example: refreshing with 150 pixels shown and a 100-pixel header scrolls from 150 by
        // -50; when not refreshing, it scrolls from 150 to 0.
        int finalHeight = mRefreshing ? mHeaderHeight : 0;
        mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        // The redraw makes the list call computeScroll, which carries out the animation.
        invalidate();
    }

    private void updateFooterHeight(float delta) {
        // Clamped at 0, so pushing back down cannot make the padding negative.
        int bottom = Math.max(mFooter.getPaddingBottom() + Math.round(delta), 0);
        mFooter.setPadding(0, 0, 0, bottom);
        if (!mLoading) {
            // While loading, the pull still moves the footer but does not change its loading look.
            setFooterState(bottom > PULL_LOAD_DELTA ? STATE_READY : STATE_NORMAL);
        }
    }

    private void startLoadMore() {
        if (!mPullLoadEnable || mLoading) {
            return;
        }
        mLoading = true;
        setFooterState(STATE_LOADING);
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a baseline, the current position becomes one, so the first move is measured from
        // here rather than from -1.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        // Header and footer count as list positions, so at the top means the header container is
        // the first visible row.
        boolean atTop = getFirstVisiblePosition() == 0;
        boolean atBottom = getLastVisiblePosition() == getCount() - 1;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Once the header shows, moves in either direction resize it, so dragging back up
                // hides it; from zero, only a downward pull opens it.
                if (atTop && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (mPullLoadEnable && atBottom
                        && (mFooter.getPaddingBottom() > 0 || deltaY < 0)) {
                    // Upward motion gives a negative delta, which is negated here to grow the
                    // padding.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (atTop) {
                    // Only the first release past full height starts a refresh; later releases
                    // during it just settle the header.
                    if (!mRefreshing && getHeaderVisibleHeight() > mHeaderHeight) {
                        mRefreshing = true;
                        setHeaderState(STATE_LOADING);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    }
                    // Runs on every release at the top, settling the header at full height while
                    // refreshing and at 0 otherwise.
                    resetHeaderHeight();
                }
                // The footer pull is settled on release whether or not the list still shows its
                // last row.
                if (mFooter.getPaddingBottom() > 0) {
                    if (mFooter.getPaddingBottom() > PULL_LOAD_DELTA) {
                        startLoadMore();
                    }
                    mFooter.setPadding(0, 0, 0, 0);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // True while the animation runs; each frame applies the Scroller's current Y as the header
        // height.
        if (mScroller.computeScrollOffset()) {
            setHeaderVisibleHeight(mScroller.getCurrY());
            // Schedules another frame so computeScroll runs again until the Scroller finishes.
            postInvalidate();
        }
        super.computeScroll();
    }
}
