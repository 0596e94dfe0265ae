/*
 * Draws a bar chart of sales for each month of one calendar year. loadYearSales works out the
 * year's first and last day and shows a progress view. It queries monthly totals in the background
 * through querySalesByMonth and then fills twelve bars from January. Bars are labelled with
 * localized short month names and replace the progress view in the graph_history_fragment frame.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.database.Cursor;
import android.graphics.Color;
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

public class MonthlySalesReport extends BaseReportFragment {

	/**
	 * When true, renderChart uses point size 15 and line size 20 instead of 12 and 15.
	 */
	boolean	fullView= false;
	public MonthlySalesReport(BaseFormFragment parentFragment) {
		super(parentFragment);
	}
	
	/**
	 * DAY_OF_YEAR is set to 1, then YEAR to year, and AppUtils.truncateCalendarToDay cuts the
	 * time. Adding one year and taking away one day then gives December 31 of the same year as
	 * endDate.
	 */
	public void loadYearSales(int year)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.YEAR, year);
		
		AppUtils.truncateCalendarToDay(calendar);
		final Date startDate = calendar.getTime();
		calendar.add(Calendar.YEAR, 1);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		final Date endDate= calendar.getTime();
		// Must be started on the main thread; only querySalesByMonth runs in the background.
		new AsyncTask<Void, Void, Object> () {
			private FrameLayout frameLayout;
			@Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            frameLayout = (FrameLayout) view.findViewById(R.id.graph_history_fragment);

	            frameLayout.removeAllViews();
	            View newView = activity.getLayoutInflater().inflate(R.layout.fragment_progressbar, null);
	            frameLayout.addView(newView);
	        }
			
			@Override
		    protected Object doInBackground(final Void... params) {
				
				return querySalesByMonth(startDate, endDate);
			}
			
			@Override
	        protected void onPostExecute(final Object result) {
				
				final HashMap<String, Double> salesAmounts = (HashMap<String, Double>) result;
				// Always twelve bars, one per month from January, because startDate is January 1.
				int months= 12;
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(startDate);

				double[] series= new double[months];
				for (int ii= 0; ii< months; ii++)
				{
					// The month is Calendar.MONTH + 1 without padding, so March looks up the year
					// text plus "3". This matches the key querySalesByMonth builds from the
					// integer month column.
					String month= "" + (calendar.get(Calendar.MONTH) + 1);
					String year = "" + calendar.get(Calendar.YEAR);

					Double totalSales= salesAmounts.get(year + month);
					if (totalSales != null) {
						// Found totals are rounded through AppUtils.roundAmount before plotting.
						series[ii] = Double.valueOf(AppUtils.roundAmount(totalSales.doubleValue(), true));
					} else {
						series[ii] = Double.MAX_VALUE;
					}
					calendar.add(Calendar.MONTH, 1);
				} 

				renderChart(frameLayout, series, months);
			} //end onPostExecute
			
			protected void renderChart(FrameLayout frameLayout, double[] series, int totalPeriods)
			{
				final String[] titles = new String[] {activity.getString(R.string.rpt_monthly_sales_lbl)};

				ArrayList<double[]> values = new ArrayList<double[]>();
				values.add(series);
			

				// The largest plotted value sets the top of the y axis below.
				double maxValue= findMaxValue(values);

				int[] colors = new int[] { Color.parseColor("#00b0f2") };
				org.achartengine.h.d_2 chartRenderer = buildBarRenderer(colors);
	
				
				int length = chartRenderer.J();
				float pointSize = fullView ? 15 : 12;
				float lineSize= fullView ? 20 : 15;
				chartRenderer.e(16.0f);
				chartRenderer.a(lineSize);
				chartRenderer.b(pointSize);
				chartRenderer.c(pointSize);
				chartRenderer.e(true);
				chartRenderer.v(activity.getResources().getColor(R.color.ltgray));
				
				chartRenderer.a(new int[] { 20, 30, 15, 20 });
				chartRenderer.w(Color.parseColor("#EEEDED"));
				chartRenderer.y(Color.BLACK);
				chartRenderer.h(4.0f);
				chartRenderer.a(0, Color.BLACK);
				chartRenderer.i(10.0f);
				chartRenderer.a(true);
				chartRenderer.c(Color.WHITE);
				chartRenderer.h(true);
				chartRenderer.d(true);
				chartRenderer.i(true);
				chartRenderer.a(org.achartengine.h.d_2.a_2.HORIZONTAL);

				// The title is the year's first and last day in the short date format of
				// dataHelper's locale.
				String title = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT
						, dataHelper.getLocale()).format(startDate) + " - " +  
						java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT
								, dataHelper.getLocale()).format(endDate);
				// year is the argument of loadYearSales, captured by this anonymous task.
				String xAxisTitle = "Months (" + year + ")";
				for (int i = 0; i < length; i++) {
					chartRenderer.a(i).a(false);
				}

				// x spans 0 to totalPeriods, which is 12, and y runs from 0 to 5% above the peak,
				// so 1000 gives 1050.
				applyRendererStyle(chartRenderer, title, xAxisTitle
						, null, 0, totalPeriods, 0, maxValue* 1.05, Color.BLACK, Color.BLACK);
				chartRenderer.x(0);
				chartRenderer.z(10);

				// Month name idx is placed at x position idx + 1, so labels sit at 1 to 12, in
				// upper case.
				String[] months = AppUtils.getLocalizedMonthNames(DateFormat.SHORT
																, dataHelper.getLocale());
				for (int idx= 0; idx < months.length; idx++)
				{
					chartRenderer.a(idx + 1, months[idx].toUpperCase());
				}
				org.achartengine.b_2 lineChart = org.achartengine.a_2.a(activity, buildSeriesSet(titles, values), chartRenderer
																		, org.achartengine.f.b_2.a_2.DEFAULT);

				frameLayout.removeAllViews();
				frameLayout.addView(lineChart);
			}
		}.execute();
	} //loadYearSales()

	/**
	 * Returns totals keyed by the year text followed by the month number. The month is read as an
	 * int, so the key never carries a leading zero, and a repeated key keeps the last row.
	 */
	private HashMap<String, Double> querySalesByMonth(Date startDate, Date endDate)
	{
		final HashMap<String, Double> salesAmounts = new HashMap<String, Double>();
		Cursor c = preferences.getInvoiceSalesByPeriod(dataHelper.getUserId()
											, startDate, endDate, "month");
		for (int ii = 0; ii < c.getCount(); ii++)
		{
			c.moveToPosition(ii);
			int month= AppUtils.getIntColumn(c, "month");
			String year = AppUtils.getStringColumn(c, "year");
			Double totalSalesAmount= AppUtils.getDoubleColumn(c, "totalsales");

			salesAmounts.put(year + month, totalSalesAmount);
		}
		c.close();

		return salesAmounts;
	}
}
