/*
 * Part of the stand-in for the chart library the sales charts use (org.achartengine.*; no library is served):
 * the line chart: a line per series through its points, with optional round points and values.
 */
package org.achartengine.f;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.achartengine.g.XYSeries;
import org.achartengine.g.c_2;
import org.achartengine.g.e_2;
import org.achartengine.h.d_2;

public class LineChart extends XYChart {

    public LineChart(e_2 dataset, d_2 renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint) {
        // The touch half-size is fixed from the point size here. The library takes it from the
        // renderer's selectable buffer.
        float touch = Math.max(renderer.getPointSize() * 3, 24);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            org.achartengine.h.c_2 style = renderer.J() == 0 ? new org.achartengine.h.e_2() : renderer.a(s % renderer.J());
            org.achartengine.h.e_2 lineStyle = style instanceof org.achartengine.h.e_2
                    ? (org.achartengine.h.e_2) style : null;
            paint.setColor(style.getColor());
            paint.setStrokeWidth(lineStyle != null ? lineStyle.getLineWidth() : 1);
            paint.setStyle(Paint.Style.STROKE);

            Path path = new Path();
            boolean inLine = false;
            for (int i = 0; i < series.getItemCount(); i++) {
                if (series.getY(i) == NULL_VALUE) {
                    inLine = false;
                    continue;
                }
                float x = toScreenX(series.getX(i));
                float y = toScreenY(series.getY(i));
                if (inLine) {
                    path.lineTo(x, y);
                } else {
                    path.moveTo(x, y);
                    inLine = true;
                }
            }
            canvas.drawPath(path, paint);

            for (int i = 0; i < series.getItemCount(); i++) {
                double value = series.getY(i);
                if (value == NULL_VALUE) {
                    continue;
                }
                float x = toScreenX(series.getX(i));
                float y = toScreenY(value);
                // Only circle points are drawn here. The library also draws its other point
                // styles, such as X, square, triangle and diamond.
                if (lineStyle != null && lineStyle.getPointStyle() == h_2.CIRCLE) {
                    paint.setStyle(lineStyle.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawCircle(x, y, renderer.getPointSize(), paint);
                }
                if (style.isDisplayChartValues()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(style.getChartValuesTextSize());
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(format(value), x, y - renderer.getPointSize() - 4, paint);
                }
                addHit(new RectF(x - touch, y - touch, x + touch, y + touch),
                        new c_2(s, i, series.getX(i), value));
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }
}
