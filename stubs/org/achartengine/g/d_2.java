/*
 * Stand-in for the chart library's time series (TimeSeries): points whose x is a date (kept in milliseconds).
 * No library is served; drawn by org.achartengine.f.TimeChart.
 */
package org.achartengine.g;

import java.util.Date;

public class d_2 extends XYSeries {

    public d_2(String title) {
        super(title);
    }

    /**
     * Adds a point at the given date.
     */
    public void a(Date x, double y) {
        add(x.getTime(), y);
    }
}
