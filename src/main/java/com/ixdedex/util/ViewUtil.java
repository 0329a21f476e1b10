/*
 * Picks one edge length for a square view from two measure specs. It uses the width spec's size
 * when its mode is EXACTLY. For example, an EXACTLY width of 300 gives 300, while an AT_MOST width
 * of 500 with a height spec of 200 gives 200.
 */
package com.ixdedex.util;

import android.view.View;

public final class ViewUtil {
    private ViewUtil() {
    }

    public static int measureSquare(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);

        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = View.MeasureSpec.getSize(widthMeasureSpec);

        } else {
            // Overwrite the width with the height.
            width = View.MeasureSpec.getSize(heightMeasureSpec);
        }
        return width;
    }
}
