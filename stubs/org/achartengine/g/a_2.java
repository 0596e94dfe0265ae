/*
 * Stand-in for the chart library's category series (CategorySeries): named values for pie charts, which also
 * give an XY series (x = 1, 2, ...) for line and bar charts. No library is served.
 */
package org.achartengine.g;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    private final String title;
    private final List<String> categories = new ArrayList<String>();
    private final List<Double> values = new ArrayList<Double>();

    public a_2(String title) {
        this.title = title;
    }

    /**
     * Adds a named value.
     */
    public void a(String category, double value) {
        categories.add(category);
        values.add(value);
    }

    /**
     * Adds a value named by its position (1, 2, ...).
     */
    public void a(double value) {
        a(String.valueOf(values.size() + 1), value);
    }

    /**
     * Returns the values as an XY series whose x runs 1, 2, ... in the order added.
     */
    public XYSeries y() {
        XYSeries series = new XYSeries(title);
        for (int i = 0; i < values.size(); i++) {
            series.add(i + 1, values.get(i));
        }
        return series;
    }

    /**
     * Returns the series title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the number of values.
     */
    public int getItemCount() {
        return values.size();
    }

    /**
     * Returns the name of the given value.
     */
    public String getCategory(int index) {
        return categories.get(index);
    }

    /**
     * Returns the given value.
     */
    public double getValue(int index) {
        return values.get(index);
    }
}
