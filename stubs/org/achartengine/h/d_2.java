/*
 * Stand-in for the chart library's line/bar chart style (XYMultipleSeriesRenderer): titles, axis ranges,
 * colours, label counts and text labels, grid, orientation. No library is served; read by the
 * org.achartengine.f charts.
 */
package org.achartengine.h;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class d_2 extends b_2 {

    /**
     * Chart orientation.
     */
    public enum a_2 {
        /** X axis along the bottom, values upward. */
        HORIZONTAL
    }

    private float axisTitleTextSize = 12;
    private float pointSize = 3;
    private float xLabelsAngle;
    private float xLabelsPadding;
    private float yLabelsPadding;
    private double barSpacing;
    private String chartTitle = "";
    private String xTitle = "";
    private String yTitle = "";
    private double xMin = Double.NaN;
    private double xMax = Double.NaN;
    private double yMin = Double.NaN;
    private double yMax = Double.NaN;
    private int axesColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int marginsColor = Color.TRANSPARENT;
    private int xLabelsColor = Color.LTGRAY;
    private final Map<Integer, Integer> yLabelsColors = new HashMap<Integer, Integer>();
    private int xLabels = 5;
    private int yLabels = 5;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private final SortedMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    /**
     * Only HORIZONTAL exists in this stub; the library's Orientation also has VERTICAL.
     */
    private a_2 orientation = a_2.HORIZONTAL;
    private boolean panEnabled = true;
    private boolean showGrid;
    private boolean xyZoomEnabled = true;
    private boolean clickEnabled;

    /**
     * Sets the axis titles' text size.
     */
    public void e(float size) {
        axisTitleTextSize = size;
    }

    /**
     * Sets the radius of the points.
     */
    public void f(float size) {
        pointSize = size;
    }

    /**
     * Sets the angle of the x labels, in degrees.
     */
    public void g(float angle) {
        xLabelsAngle = angle;
    }

    /**
     * Sets the gap between the x axis and its labels.
     */
    public void h(float padding) {
        xLabelsPadding = padding;
    }

    /**
     * Sets the gap between the y axis and its labels.
     */
    public void i(float padding) {
        yLabelsPadding = padding;
    }

    /**
     * Sets the space between bar groups, as a share of a bar group's width.
     */
    public void a(double spacing) {
        barSpacing = spacing;
    }

    /**
     * Sets the chart title.
     */
    public void a(String title) {
        chartTitle = title;
    }

    /**
     * Sets the x axis title.
     */
    public void b(String title) {
        xTitle = title;
    }

    /**
     * Sets the y axis title.
     */
    public void c(String title) {
        yTitle = title;
    }

    /**
     * Sets the smallest x shown.
     */
    public void c(double min) {
        xMin = min;
    }

    /**
     * Sets the largest x shown.
     */
    public void b(double max) {
        xMax = max;
    }

    /**
     * Sets the smallest y shown.
     */
    public void e(double min) {
        yMin = min;
    }

    /**
     * Sets the largest y shown.
     */
    public void d(double max) {
        yMax = max;
    }

    /**
     * Sets the colour of the axes.
     */
    public void b(int color) {
        axesColor = color;
    }

    /**
     * Sets the colour of the labels and titles.
     */
    public void d(int color) {
        setLabelsColor(color);
    }

    /**
     * Sets the colour of the grid.
     */
    public void v(int color) {
        gridColor = color;
    }

    /**
     * Sets the colour painted in the margins around the plot.
     */
    public void w(int color) {
        marginsColor = color;
    }

    /**
     * Sets the colour of the x labels.
     */
    public void y(int color) {
        xLabelsColor = color;
    }

    /**
     * Sets the colour of the y labels of the given scale.
     */
    public void a(int scale, int color) {
        yLabelsColors.put(scale, color);
    }

    /**
     * Sets roughly how many numeric x labels are drawn (0 for none; text labels are always drawn).
     */
    public void x(int count) {
        xLabels = count;
    }

    /**
     * Sets roughly how many y labels are drawn.
     */
    public void z(int count) {
        yLabels = count;
    }

    /**
     * Sets the alignment of the x labels.
     */
    public void a(Paint.Align align) {
        xLabelsAlign = align;
    }

    /**
     * Sets the alignment of the y labels.
     */
    public void b(Paint.Align align) {
        yLabelsAlign = align;
    }

    /**
     * Adds a text label at the given x.
     */
    public void a(double x, String text) {
        xTextLabels.put(x, text);
    }

    /**
     * Sets the orientation.
     */
    public void a(a_2 orientation) {
        this.orientation = orientation;
    }

    /**
     * Sets whether panning is wanted (kept as given; the chart view is drawn at one scale).
     */
    public void d(boolean enabled) {
        panEnabled = enabled;
    }

    /**
     * Sets whether the grid is drawn.
     */
    public void e(boolean show) {
        showGrid = show;
    }

    /**
     * Sets whether zooming the axes is wanted (kept as given; the chart view is drawn at one scale).
     */
    public void f(boolean enabled) {
        xyZoomEnabled = enabled;
    }

    /**
     * Sets whether a tap selects the point under it (read back through the chart view's a()).
     */
    public void h(boolean enabled) {
        clickEnabled = enabled;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public float getPointSize() {
        return pointSize;
    }

    public float getXLabelsAngle() {
        return xLabelsAngle;
    }

    public float getXLabelsPadding() {
        return xLabelsPadding;
    }

    public float getYLabelsPadding() {
        return yLabelsPadding;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public String getXTitle() {
        return xTitle;
    }

    public String getYTitle() {
        return yTitle;
    }

    public double getXMin() {
        return xMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getYMin() {
        return yMin;
    }

    public double getYMax() {
        return yMax;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    /**
     * Returns the colour of the y labels of the given scale (the labels colour when none was set).
     */
    public int getYLabelsColor(int scale) {
        Integer color = yLabelsColors.get(scale);
        return color != null ? color : getLabelsColor();
    }

    public int getXLabels() {
        return xLabels;
    }

    public int getYLabels() {
        return yLabels;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public SortedMap<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public a_2 getOrientation() {
        return orientation;
    }

    public boolean isPanEnabled() {
        return panEnabled;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public boolean isXYZoomEnabled() {
        return xyZoomEnabled;
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }
}
