/*
 * Paints a colour swatch from a few fields. Each setter stores its value and calls invalidate, and
 * onDraw repaints entirely from those fields. onDraw paints in order: the checkerboard for
 * translucent colours, the colour, the strip with the original colour, then the border. onMeasure
 * takes the full offered width and a height of 40 dp unless the height is fixed exactly.
 */
package com.obtanor.android.mobilebiz.ui.colorpicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bordered panel filled with one colour. Colours with transparency are shown over a
 * checkerboard; the original colour, when set, fills a thin strip on the left for comparison.
 */
public class ColorPanelView extends View {

    private int color = Color.BLACK;
    private int originalColor = Color.TRANSPARENT;
    /**
     * Tells "never set" apart from an original colour that really is transparent, since
     * originalColor starts as TRANSPARENT.
     */
    private boolean originalSet;
    private int borderColor = 0xff6e6e6e;

    /**
     * Converts dp to pixels for the default height and the checkerboard cell size.
     */
    private final float density;
    private final Paint paint = new Paint();
    private final RectF rect = new RectF();

    public ColorPanelView(Context context) {
        this(context, null);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    /**
     * The colour the picker started from, shown in a strip beside the current colour.
     */
    public void setOriginalColor(int color) {
        originalColor = color;
        originalSet = true;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, at density 2 the default height is 80 px; AT_MOST and UNSPECIFIED height
        // specs keep this value.
        int height = Math.round(40 * density);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawing area is the view inside its padding.
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Checkerboard under translucent colours.
        if (Color.alpha(color) < 0xff) {
            float cell = 5 * density;
            for (float y = rect.top; y < rect.bottom; y += cell) {
                for (float x = rect.left; x < rect.right; x += cell) {
                    // (x - left) / cell gives the column index and (y - top) / cell the row index;
                    // rounding absorbs float drift from the repeated additions. An even sum paints
                    // grey, so cells (0,0) and (1,1) are grey and (0,1) is white.
                    boolean dark = (Math.round((x - rect.left) / cell) + Math.round((y - rect.top) / cell)) % 2 == 0;
                    paint.setColor(dark ? 0xffc0c0c0 : Color.WHITE);
                    // Clips the last cell of each row and column to the area's edge.
                    canvas.drawRect(x, y, Math.min(x + cell, rect.right), Math.min(y + cell, rect.bottom), paint);
                }
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Painted over the checkerboard, a colour with alpha below 0xff lets the pattern show
        // through.
        canvas.drawRect(rect, paint);
        // The strip takes one sixth of the width (50 px of a 300 px panel) and is drawn only when
        // the original colour differs from the current one.
        if (originalSet && originalColor != color) {
            paint.setColor(originalColor);
            canvas.drawRect(rect.left, rect.top, rect.left + rect.width() / 6, rect.bottom, paint);
        }
        // The border is stroked after the fills so that it stays on top.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        canvas.drawRect(rect, paint);
        // Put back to FILL because the next draw's checkerboard sets only the colour; left as
        // STROKE, the cells would be drawn as outlines.
        paint.setStyle(Paint.Style.FILL);
    }
}
