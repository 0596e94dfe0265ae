/*
 * Stand-in for the chart library's bar chart (BarChart) and its bar types; no library is served. Draws the bars
 * of every series side by side around each x value.
 */
package org.achartengine.f;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import org.achartengine.g.XYSeries;
import org.achartengine.g.c_2;
import org.achartengine.g.e_2;
import org.achartengine.h.d_2;

/**
 * Only the side-by-side DEFAULT placement exists in this stub; the library's BarChart.Type also
 * offers STACKED and HEAP.
 */
public class b_2 extends XYChart {

    /**
     * How the bars of several series are placed.
     */
    public enum a_2 {
        /** Side by side. */
        DEFAULT
    }

    private final a_2 type;

    public b_2(e_2 dataset, d_2 renderer, a_2 type) {
        super(dataset, renderer);
        this.type = type;
    }

    /**
     * Returns how the bars are placed.
     */
    public a_2 getType() {
        return type;
    }

    @Override
    protected double xPadding() {
        return 0.5;
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint) {
        int seriesCount = Math.max(1, dataset.getSeriesCount());
        float unit = (float) (plot.width() / (maxX - minX));
        float groupWidth = (float) (unit / (1 + renderer.getBarSpacing()));
        float barWidth = groupWidth / seriesCount;
        float base = toScreenY(Math.max(minY, Math.min(maxY, 0)));
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            // With fewer styles than series, this stub reuses a style by index modulo the style
            // count, or uses none when no styles exist; the library's XYChart reads
            // getSeriesRendererAt for each series index, so too few styles make it throw.
            org.achartengine.h.c_2 style = renderer.J() == 0 ? null : renderer.a(s % renderer.J());
            for (int i = 0; i < series.getItemCount(); i++) {
                double value = series.getY(i);
                if (value == NULL_VALUE) {
                    continue;
                }
                float left = toScreenX(series.getX(i)) - groupWidth / 2 + s * barWidth;
                float top = toScreenY(value);
                RectF bar = new RectF(left, Math.min(top, base), left + barWidth, Math.max(top, base));
                paint.setColor(seriesColor(s));
                if (style != null && style.isGradientEnabled()) {
                    paint.setShader(new LinearGradient(0, toScreenY(style.getGradientStartValue()), 0,
                            toScreenY(style.getGradientStopValue()), style.getGradientStartColor(),
                            style.getGradientStopColor(), Shader.TileMode.CLAMP));
                }
                canvas.drawRect(bar, paint);
                paint.setShader(null);
                if (style != null && style.isDisplayChartValues()) {
                    paint.setTextSize(style.getChartValuesTextSize());
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(format(value), bar.centerX(), bar.top - 4, paint);
                }
                addHit(new RectF(left, plot.top, left + barWidth, plot.bottom),
                        new c_2(s, i, series.getX(i), value));
            }
        }
    }
}
