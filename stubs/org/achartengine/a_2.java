/*
 * Stand-in for the chart library's factory (ChartFactory) the sales charts call; no library is served. Returns
 * a chart view (b_2) that draws the given data with android.graphics.Canvas: pie, line, bar or time chart.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.f.LineChart;
import org.achartengine.f.PieChart;
import org.achartengine.f.TimeChart;

public class a_2 {

    /**
     * Returns a pie chart view of the category series.
     */
    public static b_2 a(Context context, org.achartengine.g.a_2 series, org.achartengine.h.b_2 renderer) {
        // None of these factories checks its arguments, and a mismatch surfaces later. The
        // library's factory instead throws IllegalArgumentException on a null dataset or renderer,
        // or when the series and renderer counts differ.
        return new b_2(context, new PieChart(series, renderer));
    }

    /**
     * Returns a line chart view of the dataset.
     */
    public static b_2 a(Context context, org.achartengine.g.e_2 dataset, org.achartengine.h.d_2 renderer) {
        return new b_2(context, new LineChart(dataset, renderer));
    }

    /**
     * Returns a bar chart view of the dataset.
     */
    public static b_2 a(Context context, org.achartengine.g.e_2 dataset, org.achartengine.h.d_2 renderer,
            org.achartengine.f.b_2.a_2 type) {
        return new b_2(context, new org.achartengine.f.b_2(dataset, renderer, type));
    }

    /**
     * Returns a time chart view of the dataset, its x labels in the given date pattern.
     */
    public static b_2 a(Context context, org.achartengine.g.e_2 dataset, org.achartengine.h.d_2 renderer,
            String pattern) {
        return new b_2(context, new TimeChart(dataset, renderer, pattern));
    }
}
