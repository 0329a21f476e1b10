/*
 * Draws the color drawable and then, once the owner's click button has a height, a one-pixel grey
 * line down its left edge.
 */
package com.misavo.library.e;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;

final class ShadeDrawable extends ColorDrawable {
    final LinearSkin owner;
    
    ShadeDrawable(LinearSkin owner) {
        super();
        
        this.owner = owner;
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        float height = 0;
        
        // Before layout the height is zero and no line is drawn.
        if (owner.clickButton != null)
            height = owner.clickButton.getHeight();
        
        if (height > 0) {
            // fill button color
            Paint fillPaint = new Paint();
            fillPaint.setColor(0x99666666);
            fillPaint.setStyle(Paint.Style.FILL);            
            canvas.drawRect(0, 0, 1, height, fillPaint);
        }
    }
};
