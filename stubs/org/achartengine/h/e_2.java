/*
 * Stand-in for the chart library's line-series style (XYSeriesRenderer): point style, line width, filled
 * points. No library is served.
 */
package org.achartengine.h;

import org.achartengine.f.h_2;

public class e_2 extends c_2 {

    /**
     * This starts as null in this stub, so no points are drawn until a style is set; the library's
     * XYSeriesRenderer starts with PointStyle.POINT.
     */
    private h_2 pointStyle;
    private float lineWidth = 1;
    private boolean fillPoints;

    /**
     * Sets the style of the points (null draws none).
     */
    public void a(h_2 style) {
        pointStyle = style;
    }

    /**
     * Sets the line width.
     */
    public void b(float width) {
        lineWidth = width;
    }

    /**
     * Sets whether points are filled.
     */
    public void d(boolean fill) {
        fillPoints = fill;
    }

    public h_2 getPointStyle() {
        return pointStyle;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }
}
