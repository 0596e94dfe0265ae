/*
 * Stand-in for the chart library's chart style (DefaultRenderer): text sizes, margins, background, labels,
 * legend and the per-series styles. No library is served; read by the org.achartengine.f charts.
 */
package org.achartengine.h;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

    private float chartTitleTextSize = 15;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private int[] margins = new int[] { 20, 30, 10, 20 };
    private final List<c_2> seriesRenderers = new ArrayList<c_2>();
    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor;
    private boolean showLabels = true;
    private boolean displayValues;
    private boolean showLegend = true;
    private boolean zoomButtonsVisible;
    private boolean zoomEnabled = true;
    private int labelsColor = Color.LTGRAY;

    /**
     * Sets the chart title's text size.
     */
    public void a(float size) {
        chartTitleTextSize = size;
    }

    /**
     * Sets the labels' text size.
     */
    public void b(float size) {
        labelsTextSize = size;
    }

    /**
     * Sets the legend's text size.
     */
    public void c(float size) {
        legendTextSize = size;
    }

    /**
     * Sets the margins: top, left, bottom, right.
     */
    public void a(int[] margins) {
        this.margins = margins;
    }

    /**
     * Adds the style of the next series (or pie slice).
     */
    public void a(c_2 renderer) {
        seriesRenderers.add(renderer);
    }

    /**
     * Returns the style of the given series.
     */
    public c_2 a(int index) {
        return seriesRenderers.get(index);
    }

    /**
     * Returns the number of series styles.
     */
    public int J() {
        return seriesRenderers.size();
    }

    /**
     * Sets the background colour (used when a(true) is set).
     */
    public void c(int color) {
        backgroundColor = color;
    }

    /**
     * Sets whether the background colour is painted.
     */
    public void a(boolean apply) {
        applyBackgroundColor = apply;
    }

    /**
     * Sets whether labels (axis labels, pie slice names) are drawn.
     */
    public void b(boolean show) {
        showLabels = show;
    }

    /**
     * Sets whether the pie slices' values are drawn.
     */
    public void c(boolean display) {
        displayValues = display;
    }

    /**
     * Sets whether the legend is drawn.
     */
    public void g(boolean show) {
        showLegend = show;
    }

    /**
     * Sets whether zoom buttons are wanted (kept as given; the chart view is drawn at one scale).
     */
    public void i(boolean visible) {
        zoomButtonsVisible = visible;
    }

    /**
     * Sets whether zooming is wanted (kept as given; the chart view is drawn at one scale).
     */
    public void j(boolean enabled) {
        zoomEnabled = enabled;
    }

    /**
     * Sets the colour of the labels.
     */
    protected void setLabelsColor(int color) {
        // This is protected in this stub, so code outside these style classes sets the labels
        // colour through d_2.d(int); the library's DefaultRenderer.setLabelsColor is public.
        labelsColor = color;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public int[] getMargins() {
        return margins;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public boolean isDisplayValues() {
        return displayValues;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public boolean isZoomButtonsVisible() {
        return zoomButtonsVisible;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public int getLabelsColor() {
        return labelsColor;
    }
}
