/*
 * Part of the stand-in for the chart library the sales charts use (org.achartengine.*; no library is served):
 * base of the charts drawn with android.graphics.Canvas by the chart view org.achartengine.b_2. Keeps the areas
 * drawn for each point so a touch can be turned into a selection.
 */
package org.achartengine.f;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.g.c_2;
import org.achartengine.h.b_2;

public abstract class AbstractChart {

    /** The value the charts treat as "no value" (a gap). */
    public static final double NULL_VALUE = Double.MAX_VALUE;

    private final List<RectF> hitAreas = new ArrayList<RectF>();
    private final List<c_2> hitSelections = new ArrayList<c_2>();

    /**
     * Draws the chart into a width x height area.
     */
    public abstract void draw(Canvas canvas, int width, int height, Paint paint);

    /**
     * Returns the point drawn nearest to (x, y) among those whose area holds it, or null.
     */
    public c_2 select(float x, float y) {
        c_2 best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < hitAreas.size(); i++) {
            RectF area = hitAreas.get(i);
            if (area.contains(x, y)) {
                float distance = Math.abs(area.centerX() - x) + Math.abs(area.centerY() - y);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = hitSelections.get(i);
                }
            }
        }
        return best;
    }

    /**
     * Forgets the areas of the last drawing.
     */
    protected void clearHits() {
        hitAreas.clear();
        hitSelections.clear();
    }

    /**
     * Records the area drawn for a point.
     */
    protected void addHit(RectF area, c_2 selection) {
        hitAreas.add(area);
        hitSelections.add(selection);
    }

    /**
     * Returns the height the legend takes (0 when it is not shown).
     */
    protected float legendHeight(b_2 renderer) {
        // The height here is twice the legend text size. The library takes it from the renderer's
        // own legend height setting.
        return renderer.isShowLegend() ? renderer.getLegendTextSize() * 2f : 0;
    }

    /**
     * Draws the legend, a coloured square and a title per entry, in one row along the bottom.
     */
    protected void drawLegend(Canvas canvas, b_2 renderer, String[] titles, int[] colors, float left, float right,
            float bottom, Paint paint) {
        if (!renderer.isShowLegend()) {
            return;
        }
        float size = renderer.getLegendTextSize();
        float y = bottom - size * 0.6f;
        float x = left;
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < titles.length; i++) {
            String title = titles[i] == null ? "" : titles[i];
            float entryWidth = size + size / 2 + paint.measureText(title) + size;
            // Entries that no longer fit are dropped here. The library starts a new legend row for
            // them instead.
            if (x + entryWidth > right && x > left) {
                break;
            }
            paint.setColor(colors[i]);
            canvas.drawRect(x, y - size * 0.8f, x + size * 0.8f, y, paint);
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(title, x + size * 1.3f, y, paint);
            x += entryWidth;
        }
    }

    /**
     * Formats a value for labels: whole numbers without decimals, others with up to two.
     */
    protected static String format(double value) {
        // This is always a locale number format with at most two decimals and digit grouping. The
        // library prints the plain value unless a label format is set.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }
}
