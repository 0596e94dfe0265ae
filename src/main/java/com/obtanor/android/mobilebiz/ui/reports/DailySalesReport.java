/*
 * Draws a line chart of sales per day between two dates. showReport puts a progress view into the
 * graph_history_fragment frame and loads per-day totals off the main thread through
 * loadDailySales. Back on the main thread it lays the totals onto one slot per day from startDate
 * and swaps the progress view for the chart. The keys built from the query rows and the keys
 * rebuilt from the calendar must be formed the same way, or those days plot as zero.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFormFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DailySalesReport extends BaseReportFragment {

	/**
	 * When true, renderChart uses point size 15 and line size 20 instead of 10 and 15.
	 */
	boolean	fullView= false;
	public DailySalesReport(BaseFormFragment parentFragment) {
		super(parentFragment);
	}

	/**
	 * Returns total sales per day keyed by the row's year, month and day text joined with no
	 * separator. A period with no rows gives an empty map, and a repeated key keeps the last row
	 * read.
	 */
	private HashMap<String, Double> loadDailySales(Date startDate, Date endDate)
	{
		final HashMap<String, Double> salesAmounts = new HashMap<String, Double>();
		Cursor c = preferences.getInvoiceSalesByPeriod(dataHelper.getUserId()
											, startDate, endDate, "day");
		for (int ii = 0; ii < c.getCount(); ii++)
		{
			c.moveToPosition(ii);
			String day = AppUtils.getStringColumn(c, "day");
			String month= AppUtils.getStringColumn(c, "month");
			String year = AppUtils.getStringColumn(c, "year");
			Double totalSalesAmount= AppUtils.getDoubleColumn(c, "totalsales");

			salesAmounts.put(year + month + day, totalSalesAmount);
		}
		// The cursor is closed only after every row has been copied into the map.
		c.close();

		return salesAmounts;
	}

	/**
	 * Must be called on the main thread, since onPreExecute and onPostExecute touch views; only
	 * the query runs in doInBackground.
	 */
	public void showReport(final Date startDate, final Date endDate)
	{
		new AsyncTask<Void, Void, Object> () {
			private FrameLayout frameLayout;
			@Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            // The same frame first holds the progress view and later the chart, so each step
	            // clears it before adding.
	            frameLayout = (FrameLayout) view.findViewById(R.id.graph_history_fragment);

	            frameLayout.removeAllViews();
	            View newView = activity.getLayoutInflater().inflate(R.layout.fragment_progressbar, null);
	            frameLayout.addView(newView);
	        }
			
			@Override
		    protected Object doInBackground(Void... params) {
				return loadDailySales(startDate, endDate);
			}
			
			@Override
	        protected void onPostExecute(Object result) {

				final HashMap<String, Double> salesAmounts = (HashMap<String, Double>) result;
				// One slot per day, as counted by AppUtils.daysBetween. Days with no sales get 0,
				// so the line still has a point for them.
				int days = AppUtils.daysBetween(startDate, endDate);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(startDate);

				double[] series= new double[days];
				Date[] yearDates= new Date[days];
				Date currentDate;
				for (int ii= 0; ii< days; ii++)
				{
					// Calendar fields become text without zero padding, so day 5 of month 3 is
					// looked up as the year text plus "35". The query's day and month columns must
					// use the same unpadded form to match.
					String day = "" + calendar.get(Calendar.DAY_OF_MONTH);
					String month= "" + (calendar.get(Calendar.MONTH) + 1);
					String year = "" + calendar.get(Calendar.YEAR);

					Double totalSales= salesAmounts.get(year + month + day);
					if (totalSales != null) {
						series[ii] = totalSales.doubleValue();
					} else {
						series[ii] = 0;
					}
					// Each slot's date is read before the calendar moves on one day, so
					// yearDates[0] is startDate.
					currentDate= calendar.getTime();
					yearDates[ii]= currentDate;
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				} 
				// The time-series builder takes one date array per series; here there is a single
				// series.
				List<Date[]> xAxis= new ArrayList<Date[]>();
				xAxis.add(yearDates);

				renderChart(frameLayout, xAxis, series, days);
			} //end onPostExecute
			
			protected void renderChart(FrameLayout frameLayout, List<Date[]> xAxis, double[] series, int totalPeriods) {
				String[] titles = new String[] {activity.getString(R.string.rpt_daily_sales_lbl)};
				
				List<double[]> values = new ArrayList<double[]>();
				values.add(series);
			
				double maxValue= findMaxValue(values);

				int[] colors = new int[] { Color.parseColor("#0001fc") };
				org.achartengine.f.h_2[] styles = new org.achartengine.f.h_2[] { org.achartengine.f.h_2.CIRCLE, org.achartengine.f.h_2.CIRCLE};
				
				org.achartengine.h.d_2 chartRenderer = buildLineRenderer(colors, styles);

				int length = chartRenderer.J();
				float pointSize = fullView ? 15 : 10;
				float lineSize= fullView ? 20 : 15;
				chartRenderer.a(lineSize);
				chartRenderer.b(pointSize);
				chartRenderer.c(pointSize);
				chartRenderer.e(true);
				chartRenderer.f(true);
				chartRenderer.v(activity.getResources().getColor(R.color.ltgray));
				
				chartRenderer.a(new int[] { 20, 30, 15, 0 });
				chartRenderer.w(Color.parseColor("#EEEDED"));
				chartRenderer.y(Color.BLACK);
				chartRenderer.h(4.0f);
				chartRenderer.g(45.0f);
				chartRenderer.a(Paint.Align.LEFT);
				chartRenderer.a(0, Color.BLACK);
				chartRenderer.i(10.0f);
				chartRenderer.a(true);
				chartRenderer.c(Color.WHITE);
				chartRenderer.h(true);
				chartRenderer.d(true);
				chartRenderer.i(true);

				chartRenderer.a(org.achartengine.h.d_2.a_2.HORIZONTAL);

				java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT
																						, dataHelper.getLocale());
				// The title is both dates in the short format of dataHelper's locale, joined by "
				// - ".
				String title = dateFormat.format(startDate) + " - " +  dateFormat.format(endDate);
				for (int i = 0; i < length; i++) {
					((org.achartengine.h.e_2) chartRenderer.a(i)).d(true);
				}

				// The x axis runs from the first slot's date to the last, in milliseconds, so days
				// must be at least 1 here. The y axis runs from 0 to 5% above the largest total,
				// so a peak of 200 gives 210.
				applyRendererStyle(chartRenderer, title, null
						, null, xAxis.get(0)[0].getTime(), xAxis.get(0)[xAxis.get(0).length - 1].getTime(), 0, maxValue * 1.05, Color.BLACK, Color.BLACK);
				chartRenderer.x(totalPeriods);
				chartRenderer.z(10);

				// Dates on the x axis use the "MMM dd" pattern.
				org.achartengine.b_2 lineChart = org.achartengine.a_2.a(activity, buildTimeSeries(titles, xAxis, values), chartRenderer, "MMM dd");

				// The progress view is removed only now, so it stays visible until the chart is
				// ready.
				frameLayout.removeAllViews();
				frameLayout.addView(lineChart);
			}			
		}.execute();
	}
}
