/*
 * Stand-in for the chart library's chart view (GraphicalView); no library is served. A plain View that draws
 * its chart with android.graphics.Canvas and tells which point the last touch was on.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.f.AbstractChart;
import org.achartengine.g.c_2;

public class b_2 extends View {

    private final AbstractChart chart;
    private final Paint paint = new Paint();
    private float touchX = -1;
    private float touchY = -1;

    public b_2(Context context, AbstractChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_UP) {
            touchX = event.getX();
            touchY = event.getY();
        }
        // Touches here only record the last position. The library's view also passes them to its
        // pan and zoom handling when the renderer enables either.
        return super.onTouchEvent(event);
    }

    /**
     * Returns the series and point under the last touch, or null when there is none.
     */
    public c_2 a() {
        if (touchX < 0) {
            return null;
        }
        return chart.select(touchX, touchY);
    }
}
