/*
 * Part of the stand-in for the chart library the sales charts use (org.achartengine.*; no library is served):
 * one series of (x, y) points, as CategorySeries a_2.y() and TimeSeries d_2 give it.
 */
package org.achartengine.g;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public XYSeries(String title) {
        this.title = title;
    }

    /**
     * Adds a point.
     */
    public void add(double x, double y) {
        points.add(new double[] { x, y });
    }

    /**
     * Returns the series title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the number of points.
     */
    public int getItemCount() {
        return points.size();
    }

    /**
     * Returns the x value of the given point.
     */
    public double getX(int index) {
        return points.get(index)[0];
    }

    /**
     * Returns the y value of the given point.
     */
    public double getY(int index) {
        return points.get(index)[1];
    }
}
