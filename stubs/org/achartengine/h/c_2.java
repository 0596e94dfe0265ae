/*
 * Stand-in for the chart library's per-series style (SimpleSeriesRenderer): colour, values on the chart,
 * gradient, highlight. No library is served; read by the org.achartengine.f charts.
 */
package org.achartengine.h;

import android.graphics.Color;

public class c_2 {

    private int color = Color.BLUE;
    private float chartValuesTextSize = 10;
    private boolean displayChartValues;
    private boolean gradientEnabled;
    private double gradientStartValue;
    private int gradientStartColor;
    private double gradientStopValue;
    private int gradientStopColor;
    private boolean highlighted;

    /**
     * Sets the series colour.
     */
    public void a(int color) {
        this.color = color;
    }

    /**
     * Sets the text size of the values drawn on the chart.
     */
    public void a(float size) {
        chartValuesTextSize = size;
    }

    /**
     * Sets whether each point's value is drawn on the chart.
     */
    public void a(boolean display) {
        displayChartValues = display;
    }

    /**
     * Sets whether bars are filled with a gradient (from the start to the stop colour).
     */
    public void b(boolean enabled) {
        gradientEnabled = enabled;
    }

    /**
     * Sets the gradient's start value and colour.
     */
    public void a(double value, int color) {
        gradientStartValue = value;
        gradientStartColor = color;
    }

    /**
     * Sets the gradient's stop value and colour.
     */
    public void b(double value, int color) {
        gradientStopValue = value;
        gradientStopColor = color;
    }

    /**
     * Sets whether the series (pie slice) is drawn highlighted, set apart from the rest.
     */
    public void c(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public int getColor() {
        return color;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public boolean isGradientEnabled() {
        return gradientEnabled;
    }

    public double getGradientStartValue() {
        return gradientStartValue;
    }

    public int getGradientStartColor() {
        return gradientStartColor;
    }

    public double getGradientStopValue() {
        return gradientStopValue;
    }

    public int getGradientStopColor() {
        return gradientStopColor;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
