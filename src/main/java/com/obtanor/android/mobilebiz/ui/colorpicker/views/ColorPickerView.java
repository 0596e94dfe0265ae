/*
 * Edits a colour held as hue, saturation, value and alpha fields; getColor joins them into one
 * ARGB int. onMeasure picks a size, onSizeChanged lays out the square, hue bar and alpha bar, and
 * onDraw and onTouchEvent both use those rectangles with inverse mappings between field values and
 * positions. The part is chosen once, at ACTION_DOWN, and held in touchedPart, so a drag that
 * leaves the part keeps editing it, clamped to its edges. setColor fills the fields from an int
 * and records the first colour it is given.
 */
package com.obtanor.android.mobilebiz.ui.colorpicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * HSV colour picker: a saturation/value square, a hue bar beside it and, when enabled, an alpha
 * bar below it. Touching a part moves its marker and reports the new colour to the
 * OnColorChangedListener.
 */
public class ColorPickerView extends View {

    /**
     * Told about every colour the user picks.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /** Width of the hue bar and height of the alpha bar, in dp. */
    private static final float BAR_SIZE_DP = 30f;
    /** Space between the parts, in dp. */
    private static final float SPACING_DP = 10f;

    private final float density;
    private final float barSize;
    private final float spacing;

    /**
     * Hue runs from 0 to 360; the hue bar puts 360 at its top, and 360 gives the same red as 0.
     */
    private float hue = 360f;
    private float saturation = 0f;
    private float value = 0f;
    /**
     * Alpha runs from 0 (transparent) to 255 (opaque).
     */
    private int alpha = 0xff;
    private int initialColor = Color.BLACK;
    private boolean alphaSliderVisible;
    private int borderColor = 0xff6e6e6e;
    private int textColor = 0xff6e6e6e;

    private OnColorChangedListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * All three rectangles are set in onSizeChanged; drawing and touch handling read them.
     */
    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();

    /** Which part the current touch started in: 0 none, 1 square, 2 hue, 3 alpha. */
    private int touchedPart;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        barSize = BAR_SIZE_DP * density;
        spacing = SPACING_DP * density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
        markerPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Software layer: ComposeShader of two gradients is not drawn by older hardware pipelines.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Screen density, used by the host to pad the colour panels.
     */
    public float getDensity() {
        return density;
    }

    /**
     * The colour given to the first setColor call.
     */
    public int getInitialColor() {
        return initialColor;
    }

    /**
     * The picked colour, with alpha.
     */
    public int getColor() {
        // Saturation and value are fractions from 0 to 1, as Color.HSVToColor expects.
        return Color.HSVToColor(alpha, new float[] { hue, saturation, value });
    }

    /**
     * Moves the markers to the colour; callback=true tells the listener as well.
     */
    public void setColor(int color, boolean callback) {
        // Only the first call records initialColor; later calls change just the picked colour.
        if (!isColorSet) {
            initialColor = color;
            isColorSet = true;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Read separately because Color.colorToHSV ignores the alpha channel.
        alpha = Color.alpha(color);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        // The one-argument setColor passes false, so setting a colour in code does not call the
        // listener.
        if (callback && listener != null) {
            listener.onColorChanged(getColor());
        }
        invalidate();
    }

    /**
     * false until the first setColor call.
     */
    private boolean isColorSet;

    public void setColor(int color) {
        setColor(color, false);
    }

    public void setAlphaSliderVisible(boolean visible) {
        if (alphaSliderVisible != visible) {
            alphaSliderVisible = visible;
            // requestLayout is needed because the alpha bar changes the height measured in
            // onMeasure and the layout set in onSizeChanged.
            requestLayout();
            invalidate();
        }
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Without a width limit the view asks for 300 dp.
            width = Math.round(300 * density);
        }
        // The square is as high as it is wide; the alpha bar adds its own height below.
        float square = width - getPaddingLeft() - getPaddingRight() - barSize - spacing;
        // For example, at density 1 with no padding and a width of 300: the square is 300 − 30 −
        // 10 = 260, so the height is 260, or 300 with the alpha bar.
        int height = Math.round(square + getPaddingTop() + getPaddingBottom()
                + (alphaSliderVisible ? spacing + barSize : 0));
        // AT_MOST caps the wanted height; EXACTLY replaces it; UNSPECIFIED keeps it.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = w - getPaddingRight();
        // Leaves room for the alpha bar below the square when it is visible.
        float bottom = h - getPaddingBottom() - (alphaSliderVisible ? spacing + barSize : 0);
        // The side is the smaller of the width and height available, and never below 0, so a very
        // small view gets empty rectangles rather than inverted ones.
        float side = Math.max(0, Math.min(right - left - barSize - spacing, bottom - top));
        satValRect.set(left, top, left + side, top + side);
        // The hue bar is as tall as the square and sits one spacing to its right.
        hueRect.set(satValRect.right + spacing, top, satValRect.right + spacing + barSize, top + side);
        // The alpha bar runs from the square's left edge to the hue bar's right edge.
        alphaRect.set(left, satValRect.bottom + spacing, hueRect.right, satValRect.bottom + spacing + barSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);

        // Saturation runs left to right, value top to bottom, over the pure hue.
        int pureHue = Color.HSVToColor(new float[] { hue, 1f, 1f });
        // The gradients are rebuilt on each draw because they depend on the current hue and
        // rectangles.
        Shader valShader = new LinearGradient(satValRect.left, satValRect.top, satValRect.left, satValRect.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader satShader = new LinearGradient(satValRect.left, satValRect.top, satValRect.right, satValRect.top,
                Color.WHITE, pureHue, Shader.TileMode.CLAMP);
        // MULTIPLY of the white-to-black value gradient and the white-to-hue saturation gradient
        // gives white at top left, the pure hue at top right and black along the bottom.
        paint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(satValRect, paint);
        canvas.drawRect(satValRect, borderPaint);
        // The inverse of the touch mapping: saturation 0.5 and value 0.25 in a 200 px square at
        // (0,0) put the marker at (100, 150).
        float sx = satValRect.left + saturation * satValRect.width();
        float sy = satValRect.top + (1f - value) * satValRect.height();
        canvas.drawCircle(sx, sy, 6 * density, markerPaint);

        // Hue runs from 360 at the top to 0 at the bottom.
        int[] hueColors = new int[7];
        for (int i = 0; i < hueColors.length; i++) {
            // Seven stops from 360 down to 0 in steps of 60; LinearGradient spaces them evenly
            // because positions are null, and both ends are red.
            hueColors[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1f, 1f });
        }
        paint.setShader(new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom, hueColors, null,
                Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        canvas.drawRect(hueRect, borderPaint);
        // For example, hue 90 puts the marker a quarter of the way down the bar.
        float hy = hueRect.top + (360f - hue) / 360f * hueRect.height();
        canvas.drawRect(hueRect.left - 2 * density, hy - 2 * density, hueRect.right + 2 * density, hy + 2 * density,
                markerPaint);

        if (alphaSliderVisible) {
            int opaque = Color.HSVToColor(new float[] { hue, saturation, value });
            // From the opaque colour at the left to the same RGB with zero alpha at the right.
            paint.setShader(new LinearGradient(alphaRect.left, alphaRect.top, alphaRect.right, alphaRect.top,
                    opaque, opaque & 0x00ffffff, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            canvas.drawRect(alphaRect, borderPaint);
            textPaint.setColor(textColor);
            canvas.drawText("Alpha", alphaRect.centerX(), alphaRect.centerY() + 5 * density, textPaint);
            // Alpha 255 sits at the left edge and 0 at the right; 128 sits about halfway.
            float ax = alphaRect.left + (255 - alpha) / 255f * alphaRect.width();
            canvas.drawRect(ax - 2 * density, alphaRect.top - 2 * density, ax + 2 * density,
                    alphaRect.bottom + 2 * density, markerPaint);
        }
        // Drops the last gradient from the shared paint once drawing is done.
        paint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The square is tested first, then the hue bar, then the alpha bar, which only
                // counts while it is visible.
                touchedPart = satValRect.contains(x, y) ? 1 : hueRect.contains(x, y) ? 2
                        : (alphaSliderVisible && alphaRect.contains(x, y)) ? 3 : 0;
                break;
            // Lifting or cancelling changes no colour; it reports the gesture as handled only if
            // it started on a part.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = touchedPart != 0;
                touchedPart = 0;
                return handled;
        }
        // ACTION_DOWN and ACTION_MOVE both reach this point, so a tap alone already picks a
        // colour.
        if (touchedPart == 0) {
            // Touches that started outside every part get the default View handling.
            return super.onTouchEvent(event);
        }
        if (touchedPart == 1) {
            // Clamping pins drags beyond the square to its edges; a touch at the right edge and
            // the top gives saturation 1 and value 1.
            saturation = clamp((x - satValRect.left) / satValRect.width());
            value = 1f - clamp((y - satValRect.top) / satValRect.height());
        } else if (touchedPart == 2) {
            // The top of the bar gives 360 and the bottom gives 0.
            hue = 360f - clamp((y - hueRect.top) / hueRect.height()) * 360f;
        } else {
            // Rounded to an int from 0 to 255: the left end gives 255, the right end 0.
            alpha = 255 - Math.round(clamp((x - alphaRect.left) / alphaRect.width()) * 255);
        }
        // The listener is called on every down and move event, not only when the finger lifts.
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
        invalidate();
        return true;
    }

    private static float clamp(float f) {
        // Limits f to the range 0 to 1.
        return Math.max(0f, Math.min(1f, f));
    }
}
