/*
 * Part of the stand-in for the chart library the sales charts use (org.achartengine.*; no library is served):
 * base of the line, time and bar charts. Draws background, title, grid, axes, labels, axis titles and legend,
 * and maps values to the plot area; subclasses draw the series.
 */
package org.achartengine.f;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Map;

import org.achartengine.g.XYSeries;
import org.achartengine.g.c_2;
import org.achartengine.g.e_2;
import org.achartengine.h.d_2;

public abstract class XYChart extends AbstractChart {

    protected final e_2 dataset;
    protected final d_2 renderer;
    protected RectF plot = new RectF();
    protected double minX;
    protected double maxX;
    protected double minY;
    protected double maxY;

    protected XYChart(e_2 dataset, d_2 renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /**
     * Draws the series inside the plot area.
     */
    protected abstract void drawSeries(Canvas canvas, Paint paint);

    /**
     * Returns how far the x range reaches past the outermost points when no x range was set.
     */
    protected double xPadding() {
        return 0;
    }

    /**
     * Returns the text of a numeric x label.
     */
    protected String xLabel(double x) {
        return format(x);
    }

    @Override
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        clearHits();
        paint.setAntiAlias(true);
        int[] m = renderer.getMargins();
        float legend = legendHeight(renderer);
        plot = new RectF(m[1], m[0], width - m[3], height - m[2] - legend);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }
        computeRanges();

        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(0, 0, width, height, paint);
        }
        if (((renderer.getMarginsColor() >>> 24) & 0xff) != 0) {
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(0, 0, width, plot.top, paint);
            canvas.drawRect(0, plot.bottom, width, height, paint);
            canvas.drawRect(0, plot.top, plot.left, plot.bottom, paint);
            canvas.drawRect(plot.right, plot.top, width, plot.bottom, paint);
        }

        drawTitles(canvas, width, height, paint);
        drawYLabels(canvas, paint);
        drawXLabels(canvas, paint);

        paint.setColor(renderer.getAxesColor());
        paint.setStrokeWidth(1);
        // Axes are always drawn here. The library draws them only when the renderer's show-axes
        // setting is on.
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);

        canvas.save();
        canvas.clipRect(plot);
        drawSeries(canvas, paint);
        canvas.restore();

        int count = dataset.getSeriesCount();
        String[] titles = new String[count];
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            titles[i] = dataset.getSeriesAt(i).getTitle();
            colors[i] = seriesColor(i);
        }
        drawLegend(canvas, renderer, titles, colors, m[1], width - m[3], height, paint);
    }

    @Override
    public c_2 select(float x, float y) {
        return renderer.isClickEnabled() ? super.select(x, y) : null;
    }

    /**
     * Returns the colour of the given series.
     */
    protected int seriesColor(int index) {
        int count = renderer.J();
        return count == 0 ? renderer.getLabelsColor() : renderer.a(index % count).getColor();
    }

    /**
     * Takes the ranges set on the renderer, and the data's own range for those not set.
     */
    private void computeRanges() {
        double dataMinX = Double.MAX_VALUE, dataMaxX = -Double.MAX_VALUE;
        // Starting both at 0 means the data y range always includes zero. The library uses only
        // the data's own minimum and maximum.
        double dataMinY = 0, dataMaxY = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                dataMinX = Math.min(dataMinX, series.getX(i));
                dataMaxX = Math.max(dataMaxX, series.getX(i));
                if (series.getY(i) != NULL_VALUE) {
                    dataMinY = Math.min(dataMinY, series.getY(i));
                    dataMaxY = Math.max(dataMaxY, series.getY(i));
                }
            }
        }
        if (dataMinX > dataMaxX) {
            dataMinX = 0;
            dataMaxX = 1;
        }
        minX = Double.isNaN(renderer.getXMin()) ? dataMinX - xPadding() : renderer.getXMin();
        maxX = Double.isNaN(renderer.getXMax()) ? dataMaxX + xPadding() : renderer.getXMax();
        minY = Double.isNaN(renderer.getYMin()) ? dataMinY : renderer.getYMin();
        maxY = Double.isNaN(renderer.getYMax()) ? dataMaxY : renderer.getYMax();
        if (maxX <= minX) {
            maxX = minX + 1;
        }
        if (maxY <= minY) {
            maxY = minY + 1;
        }
    }

    /**
     * Returns the screen x of a value.
     */
    protected float toScreenX(double x) {
        return (float) (plot.left + (x - minX) / (maxX - minX) * plot.width());
    }

    /**
     * Returns the screen y of a value.
     */
    protected float toScreenY(double y) {
        return (float) (plot.bottom - (y - minY) / (maxY - minY) * plot.height());
    }

    private void drawTitles(Canvas canvas, int width, int height, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        String title = renderer.getChartTitle();
        if (title != null && title.length() > 0) {
            paint.setTextSize(renderer.getChartTitleTextSize());
            canvas.drawText(title, width / 2f, Math.max(plot.top / 2f + renderer.getChartTitleTextSize() / 3f,
                    renderer.getChartTitleTextSize()), paint);
        }
        paint.setTextSize(renderer.getAxisTitleTextSize());
        String xTitle = renderer.getXTitle();
        if (xTitle != null && xTitle.length() > 0) {
            float y = plot.bottom + renderer.getLabelsTextSize() * 2 + renderer.getXLabelsPadding()
                    + renderer.getAxisTitleTextSize();
            canvas.drawText(xTitle, plot.centerX(), Math.min(y, height - legendHeight(renderer) - 2), paint);
        }
        String yTitle = renderer.getYTitle();
        if (yTitle != null && yTitle.length() > 0) {
            canvas.save();
            canvas.rotate(-90, renderer.getAxisTitleTextSize(), plot.centerY());
            canvas.drawText(yTitle, renderer.getAxisTitleTextSize(), plot.centerY(), paint);
            canvas.restore();
        }
    }

    private void drawYLabels(Canvas canvas, Paint paint) {
        // There is one y scale only, so every series shares one y range and one label column. The
        // library supports several y scales.
        int count = renderer.getYLabels();
        if (count <= 0) {
            return;
        }
        double step = niceStep((maxY - minY) / count);
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(renderer.getYLabelsAlign());
        float labelX = plot.left - renderer.getYLabelsPadding() - 2;
        if (renderer.getYLabelsAlign() == Paint.Align.CENTER) {
            labelX = plot.left / 2f;
        } else if (renderer.getYLabelsAlign() == Paint.Align.LEFT) {
            labelX = renderer.getYLabelsPadding();
        }
        for (double v = Math.ceil(minY / step) * step; v <= maxY + step / 1000; v += step) {
            float y = toScreenY(v);
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(plot.left, y, plot.right, y, paint);
            }
            if (renderer.isShowLabels()) {
                paint.setColor(renderer.getYLabelsColor(0));
                canvas.drawText(format(v), labelX, y + renderer.getLabelsTextSize() / 3, paint);
            }
        }
    }

    private void drawXLabels(Canvas canvas, Paint paint) {
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(renderer.getXLabelsAlign());
        Map<Double, String> textLabels = renderer.getXTextLabels();
        // Text labels replace the numeric ones here. The library draws both unless the numeric
        // label count is set to 0.
        if (!textLabels.isEmpty()) {
            for (Map.Entry<Double, String> label : textLabels.entrySet()) {
                if (label.getKey() >= minX && label.getKey() <= maxX) {
                    drawXLabel(canvas, paint, label.getKey(), label.getValue());
                }
            }
            return;
        }
        int count = renderer.getXLabels();
        if (count <= 0) {
            return;
        }
        // Labels fall at even steps from minX with no rounding. The library picks rounded label
        // values across the range.
        double step = (maxX - minX) / count;
        for (int i = 0; i <= count; i++) {
            double x = minX + i * step;
            drawXLabel(canvas, paint, x, xLabel(x));
        }
    }

    private void drawXLabel(Canvas canvas, Paint paint, double value, String text) {
        float x = toScreenX(value);
        if (renderer.isShowGrid()) {
            paint.setColor(renderer.getGridColor());
            canvas.drawLine(x, plot.top, x, plot.bottom, paint);
        }
        if (!renderer.isShowLabels() || text == null) {
            return;
        }
        float y = plot.bottom + renderer.getLabelsTextSize() + renderer.getXLabelsPadding();
        paint.setColor(renderer.getXLabelsColor());
        canvas.save();
        canvas.rotate(renderer.getXLabelsAngle(), x, y);
        canvas.drawText(text, x, y, paint);
        canvas.restore();
    }

    /**
     * Rounds a step up to 1, 2 or 5 times a power of ten.
     */
    private static double niceStep(double raw) {
        if (raw <= 0 || Double.isNaN(raw) || Double.isInfinite(raw)) {
            return 1;
        }
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / power;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        return nice * power;
    }
}
