/*
 * Draws a text view over a dark rounded rectangle with a thin grey outline, and draws the shape
 * only while it holds text.
 */
package com.misavo.library.e;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class RoundedTextView extends TextView {
    private Paint borderPaint;
    private Paint fillPaint;
    private RectF rect;
    
    public RoundedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public RoundedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RoundedTextView(Context context) {
        super(context);
        initPaints();
    }
    
    private void initPaints() {
        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(Color.LTGRAY);
        // Padding and radius are raw pixels, while the text size of 14 is in scaled pixels.
        setPadding(32, 18, 32, 18);
        setTextSize(14);
        
        // init paints
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xff666666);
        borderPaint.setStrokeWidth(1);
        borderPaint.setAntiAlias(true);
        
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xcc000000);
        
        // init drawing targets
        rect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With empty text, only the text view's own drawing runs, leaving the transparent
        // background.
        if (getText().length() > 0) {
            final int w = getWidth();
            final int h = getHeight();
            final int radius = 6;
    
            // background
            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            
            // border
            rect.set(2, 2, w - 2, h - 2);
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        }
        
        // Called last so the text is painted over the shapes.
        super.onDraw(canvas);
    }

}
