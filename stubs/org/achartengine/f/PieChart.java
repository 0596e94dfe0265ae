/*
 * Part of the stand-in for the chart library the sales charts use (org.achartengine.*; no library is served):
 * the pie chart: a slice per value of a category series, with names, values, a highlighted slice set apart,
 * and a legend.
 */
package org.achartengine.f;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.g.a_2;
import org.achartengine.g.c_2;
import org.achartengine.h.b_2;

public class PieChart extends AbstractChart {

    private final a_2 series;
    private final b_2 renderer;
    private float centerX;
    private float centerY;
    private float radius;
    private float[] startAngles = new float[0];
    private float[] sweepAngles = new float[0];

    public PieChart(a_2 series, b_2 renderer) {
        this.series = series;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(0, 0, width, height, paint);
        }
        int[] m = renderer.getMargins();
        RectF area = new RectF(m[1], m[0], width - m[3], height - m[2] - legendHeight(renderer));
        if (area.width() <= 0 || area.height() <= 0) {
            return;
        }
        centerX = area.centerX();
        centerY = area.centerY();
        radius = Math.min(area.width(), area.height()) / 2f * (renderer.isShowLabels() ? 0.7f : 0.9f);

        int count = series.getItemCount();
        double total = 0;
        for (int i = 0; i < count; i++) {
            total += Math.max(0, series.getValue(i));
        }
        startAngles = new float[count];
        sweepAngles = new float[count];
        String[] titles = new String[count];
        int[] colors = new int[count];
        // Slices always start at 0 degrees here. The library starts them at the renderer's start
        // angle.
        float angle = 0;
        paint.setTextSize(renderer.getLabelsTextSize());
        for (int i = 0; i < count; i++) {
            float sweep = total > 0 ? (float) (Math.max(0, series.getValue(i)) / total * 360) : 0;
            org.achartengine.h.c_2 style = renderer.J() == 0 ? null : renderer.a(i % renderer.J());
            colors[i] = style != null ? style.getColor() : renderer.getLabelsColor();
            titles[i] = series.getCategory(i);
            startAngles[i] = angle;
            sweepAngles[i] = sweep;

            double mid = Math.toRadians(angle + sweep / 2);
            float shift = style != null && style.isHighlighted() ? radius * 0.1f : 0;
            float cx = centerX + (float) Math.cos(mid) * shift;
            float cy = centerY + (float) Math.sin(mid) * shift;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors[i]);
            canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), angle, sweep, true, paint);

            paint.setColor(renderer.getLabelsColor());
            // Labels sit at 1.1 radius with no leader line. The library draws a line from each
            // slice to its label.
            if (renderer.isShowLabels()) {
                float lx = cx + (float) Math.cos(mid) * radius * 1.1f;
                float ly = cy + (float) Math.sin(mid) * radius * 1.1f;
                paint.setTextAlign(Math.cos(mid) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(titles[i], lx, ly, paint);
            }
            if (renderer.isDisplayValues() || (style != null && style.isDisplayChartValues())) {
                float vx = cx + (float) Math.cos(mid) * radius * 0.6f;
                float vy = cy + (float) Math.sin(mid) * radius * 0.6f;
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(format(series.getValue(i)), vx, vy, paint);
            }
            angle += sweep;
        }
        drawLegend(canvas, renderer, titles, colors, m[1], width - m[3], height, paint);
    }

    /**
     * Returns the slice under (x, y), or null.
     */
    @Override
    public c_2 select(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        if (Math.sqrt(dx * dx + dy * dy) > radius * 1.1f) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0) {
            angle += 360;
        }
        for (int i = 0; i < startAngles.length; i++) {
            if (angle >= startAngles[i] && angle < startAngles[i] + sweepAngles[i]) {
                return new c_2(0, i, i, series.getValue(i));
            }
        }
        return null;
    }
}
