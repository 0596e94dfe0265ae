/*
 * Part of the stand-in for the chart library the sales charts use (org.achartengine.*; no library is served):
 * the time chart, a line chart whose x values are dates (milliseconds) labelled with a date pattern.
 */
package org.achartengine.f;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.g.e_2;
import org.achartengine.h.d_2;

public class TimeChart extends LineChart {

    private final SimpleDateFormat dateFormat;

    /**
     * A time chart whose x labels follow the given date pattern (e.g. "MMM dd").
     */
    public TimeChart(e_2 dataset, d_2 renderer, String pattern) {
        super(dataset, renderer);
        // A null pattern throws here. With a null pattern the library picks a date format from the
        // x span.
        dateFormat = new SimpleDateFormat(pattern);
    }

    @Override
    protected String xLabel(double x) {
        return dateFormat.format(new Date((long) x));
    }
}
