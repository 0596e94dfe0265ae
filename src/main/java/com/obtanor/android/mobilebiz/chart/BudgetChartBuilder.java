/*
 * Feeds fixed data to the base helpers: five colors go to buildPieRenderer and five values to
 * buildCategorySeries. It then returns what the static a_2.a call makes from them and the context.
 */
package com.obtanor.android.mobilebiz.chart;

import android.content.Context;
import android.graphics.Color;

public class BudgetChartBuilder extends ChartBuilderBase {

    public org.achartengine.b_2 buildBudgetChart(Context context) {

        org.achartengine.h.b_2 piering = buildPieRenderer(
                new int[]{Color.BLUE, Color.GREEN, Color.MAGENTA, Color.YELLOW, Color.CYAN});


        org.achartengine.g.a_2 series = buildCategorySeries("Project budget",
                new double[]{12, 14, 11, 10, 19});


        return org.achartengine.a_2.a(context,
                series, piering);
    }

}
