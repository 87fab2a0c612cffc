/*
 * Draws a tag drawable over each true entry of the array set by updateTag, using the same equal
 * slots across the width as the live wave.
 */
package com.dalvotro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dalvotro.R;

/**
 * Tag marks over the live wave: index i of the tag array sits at the same x as wave point i in
 * HKRecordWaveView, so a mark moves left with its point.
 */
public class HKTagView extends View {
    private boolean[] mTags;
    private Drawable mTag;

    public HKTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTag = getResources().getDrawable(R.drawable.tag);
    }

    /**
     * The array is drawn as it is at the next frame; null clears the marks.
     */
    public void updateTag(boolean[] tags) {
        mTags = tags;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTags == null || mTags.length == 0) {
            return;
        }
        float step = (float) getWidth() / mTags.length;
        // Marks are squares at most a tenth of the width and never taller than the view, hanging
        // from the top. With 30 tags on a 300 px width the step is 10 and tag 0 is centred at x 5.
        int size = Math.min(getHeight(), getWidth() / 10);
        for (int i = 0; i < mTags.length; i++) {
            if (mTags[i]) {
                int x = Math.round((i + 0.5f) * step);
                mTag.setBounds(x - size / 2, 0, x + size / 2, size);
                mTag.draw(canvas);
            }
        }
    }
}
