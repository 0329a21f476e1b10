/*
 * ViewPager whose height follows its first child when the parent does not fix the height exactly.
 * onMeasure first lets ViewPager measure normally. It then remeasures the first child with specs
 * reduced by padding and by the first page's width fraction, and sets its own height from that
 * child. Finally it remeasures every child with the same specs so all pages match.
 */
package com.ixdedex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WrapContentHeightViewPager extends ViewPager {
    public WrapContentHeightViewPager(Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View view = getChildAt(0);
        int mode = MeasureSpec.getMode(heightMeasureSpec);

        // An EXACTLY height keeps the superclass result, and with no children there is nothing to
        // size from.
        if (view != null && mode != MeasureSpec.EXACTLY) {
            int childWidthMeasureSpec = getChildWidthMeasureSpec(widthMeasureSpec);
            int childHeightMeasureSpec = getChildHeightMeasureSpec(heightMeasureSpec);
            view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            int height = view.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            // Under AT_MOST the height is capped: a 600 px child plus 20 px of padding under a 500
            // px limit gives 500.
            if (mode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    private int getChildWidthMeasureSpec(int widthMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (mode != MeasureSpec.UNSPECIFIED) {
            int paddings = getPaddingLeft() + getPaddingRight();
            int size = MeasureSpec.getSize(widthMeasureSpec) - paddings;
            // Scales by the first page's width fraction: a 1000 px spec minus 40 px of padding at
            // 0.5 gives 480. A null adapter would throw here.
            size = (int) (size * getAdapter().getPageWidth(0));
            return MeasureSpec.makeMeasureSpec(size, mode);
        }
        return widthMeasureSpec;
    }

    private int getChildHeightMeasureSpec(int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode != MeasureSpec.UNSPECIFIED) {
            int paddings = getPaddingTop() + getPaddingBottom();
            int size = MeasureSpec.getSize(heightMeasureSpec) - paddings;
            return MeasureSpec.makeMeasureSpec(size, mode);
        }
        return heightMeasureSpec;
    }
}
