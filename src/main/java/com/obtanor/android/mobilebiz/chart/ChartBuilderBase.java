/*
 * Helpers that turn plain arrays and lists into objects of the chart library, so subclasses such
 * as BudgetChartBuilder need not build them by hand. The renderer builders configure one renderer
 * and add one child per color. The series builders loop over titles or values to fill a series or
 * dataset. Nothing is stored between calls, and each call returns newly created objects.
 */
package com.obtanor.android.mobilebiz.chart;

import java.util.Date;
import java.util.List;

import org.achartengine.f.h_2;
import org.achartengine.g.e_2;
import org.achartengine.h.c_2;
import org.achartengine.h.d_2;

public abstract class ChartBuilderBase {

    /**
     * Builds a renderer.
     */
    protected org.achartengine.h.b_2 buildPieRenderer(int[] colors) {
        org.achartengine.h.b_2 renderer = new org.achartengine.h.b_2();
        renderer.b(15.0F);
        renderer.c(15.0F);
        renderer.a(new int[] { 20, 30, 15, 0 });

        // Adds one child per color, in the array's order; an empty array leaves the renderer with
        // no children.
        for (int color : colors) {
            c_2 r = new c_2();
            r.a(color);
            renderer.a(r);
        }
        return renderer;
    }

    protected e_2 buildTimeSeries(String[] titles, List<Date[]> xValues,
                                             List<double[]> yValues) {
        e_2 dataset = new e_2();

        // The titles array drives the loop, so xValues and yValues need at least titles.length
        // entries, or get throws IndexOutOfBoundsException.
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            org.achartengine.g.d_2 series = new org.achartengine.g.d_2(titles[i]);
            Date[] xV = xValues.get(i);
            double[] yV = yValues.get(i);
            // The x array sets the length, so each y array must be at least as long; x and y are
            // paired by index.
            int seriesLength = xV.length;
            for (int k = 0; k < seriesLength; k++) {
                series.a(xV[k], yV[k]);
            }
            dataset.a(series);
        }

        return dataset;
    }

    protected org.achartengine.g.a_2 buildCategorySeries(String title, double[] values) {
        org.achartengine.g.a_2 series = new org.achartengine.g.a_2(title);
        // The pre-increment numbers labels from 1: values {12, 14} give "Project 1" with 12, then
        // "Project 2" with 14.
        int k = 0;
        for (double value : values) {
            series.a("Project " + ++k, value);
        }

        return series;
    }

    protected e_2 buildSeriesSet(String[] titles, List<double[]> yValues) {
        e_2 dataset = new e_2();
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            org.achartengine.g.a_2 series = new org.achartengine.g.a_2(titles[i]);
            double[] yV = yValues.get(i);
            for (double value : yV) {
                series.a(value);
            }
            // The dataset receives the result of series.y(), one entry per title, rather than the
            // series object itself.
            dataset.a(series.y());
        }

        return dataset;
    }

    protected d_2 buildBarRenderer(int[] colors) {
        d_2 renderer = new d_2();
        // This is the float 0.6 widened to double, which is why the trailing digits appear.
        renderer.a(0.6000000238418579);
        for (int color : colors) {
            c_2 r = new c_2();
            r.a(12.0F);
            r.a(color);
            r.a(false);
            renderer.a(r);
        }

        return renderer;
    }


    protected void applyRendererStyle(d_2 renderer, String title,
                                                 String xTitle, String yTitle, double xMin, double xMax, double yMin,
                                                 double yMax, int axesColor, int labelsColor) {
        renderer.a(title);
        renderer.b(xTitle);
        renderer.c(yTitle);
        renderer.c(xMin);
        renderer.b(xMax);
        renderer.e(yMin);
        renderer.d(yMax);
        renderer.b(axesColor);
        renderer.d(labelsColor);
    }

    protected double findMaxValue(List<double[]> yValues) {
        // Starting from 0 means empty input, or input with only negative values, returns 0.
        double maxValue = 0;
        for (double[] data : yValues) {
            for (int i = 0; i < data.length; i++) {
                // Entries equal to Double.MAX_VALUE are skipped: {3, Double.MAX_VALUE, 7} gives 7.
                if (data[i] != Double.MAX_VALUE && data[i] > maxValue) {
                    maxValue = data[i];
                }
            }
        }

        return maxValue;
    }

    /**
     * Builds a renderer.
     */

    protected d_2 buildLineRenderer(int[] colors, h_2[] styles) {
        d_2 renderer = new d_2();
        renderer.e(16.0F);
        renderer.a(20.0F);
        renderer.b(15.0F);
        renderer.c(15.0F);
        renderer.f(0f);
        renderer.a(new int[] { 20, 30, 15, 20 });

        // The colors array drives the loop, so styles needs at least as many entries, or styles[i]
        // throws ArrayIndexOutOfBoundsException.
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            org.achartengine.h.e_2 r = new org.achartengine.h.e_2();
            r.a(colors[i]);
            r.a(styles[i]);
            r.b(3f);
            renderer.a(r);
        }

        return renderer;
    }
}
