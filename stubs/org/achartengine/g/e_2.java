/*
 * Stand-in for the chart library's multiple-series dataset (XYMultipleSeriesDataset) of line and bar charts.
 * No library is served.
 */
package org.achartengine.g;

import java.util.ArrayList;
import java.util.List;

public class e_2 {

    private final List<XYSeries> series = new ArrayList<XYSeries>();

    /**
     * Adds a series.
     */
    public void a(XYSeries s) {
        series.add(s);
    }

    /**
     * Returns the number of series.
     */
    public int getSeriesCount() {
        return series.size();
    }

    /**
     * Returns the given series.
     */
    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
