/*
 * Stand-in for the chart library's selection (SeriesSelection): the series and point under the last touch on
 * a chart. No library is served.
 */
package org.achartengine.g;

public class c_2 {

    private final int seriesIndex;
    private final int pointIndex;
    private final double xValue;
    private final double value;

    public c_2(int seriesIndex, int pointIndex, double xValue, double value) {
        this.seriesIndex = seriesIndex;
        this.pointIndex = pointIndex;
        this.xValue = xValue;
        this.value = value;
    }

    /**
     * Returns the index of the selected series.
     */
    public int a() {
        return seriesIndex;
    }

    /**
     * Returns the x value of the selected point.
     */
    public double b() {
        return xValue;
    }

    /**
     * Returns the index of the selected point within its series.
     */
    public int getPointIndex() {
        return pointIndex;
    }

    /**
     * Returns the y value (or slice value) of the selected point.
     */
    public double getValue() {
        return value;
    }
}
