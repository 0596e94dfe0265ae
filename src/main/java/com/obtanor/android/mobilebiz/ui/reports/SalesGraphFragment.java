/*
 * Shows sales charts for a year: either a month-by-month comparison of the chosen year with the
 * year before, or a product chart, picked from a spinner. loadChart reads the spinner, shows a
 * progress view in the chart frame, gathers data in the background and swaps in the new chart view
 * on the main thread. Monthly totals are cached in salesByKey so the two chart buttons can redraw
 * without a new query. Tapping the chart opens the full-view activity with the current filters,
 * or, when already in full view, opens a sales journal for the tapped month.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalesGraphFragment extends ChartReportBase {

	/**
	 * Holds the last chart built. openChartDetails does nothing while it is null, and onResume
	 * uses null to decide whether to query the database.
	 */
	org.achartengine.b_2 chartView;
	private Spinner chartTypeSpinner;
	/**
	 * The year of the second series; the first series is the year before. It comes from yearFilter
	 * when that is not blank, else the current year.
	 */
	private Integer currentYear;	
	/**
	 * Cache of querySalesTotals results keyed "year_month". It is refilled only when
	 * buildMonthlyData is told to use the database.
	 */
	private Map<String, SalesTotal> salesByKey;
	// 1 = bar chart, 2 = line chart, 3 = product chart
	private int chartType = 1;
	// 1 = sales comparison by month, 3 = popular products
	private int reportType = 1;
	/**
	 * Filters taken from the arguments and passed on unchanged to the full-view activity.
	 */
	private String yearFilter;
	private String monthFilter;
	private String quarterFilter;
		
	public SalesGraphFragment() {
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Both buttons redraw with loadChart(false), which reuses salesByKey, so they rely on an
        // earlier load having filled it.
        ImageButton lineChartButton = (ImageButton) getView().findViewById(R.id.chart_line);
        lineChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chartType = 2;
                loadChart(false);
            }
        });

        ImageButton barChartButton = (ImageButton) getView().findViewById(R.id.chart_bar);
        barChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chartType = 1;
                loadChart(false);
            }
        });


    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The keys read here match the extras openChartDetails puts into its Intent.
		Bundle extras = getArguments();
		if (extras!= null) {
			useWideLines = extras.getBoolean("fullview", false);
			yearFilter = extras.getString("year");
			monthFilter = extras.getString("month");
			quarterFilter = extras.getString("quarter");
			chartType = extras.getInt("charttype", 1);
			reportType = extras.getInt("chartreporttype", 1);
		}

		currentYear= Calendar.getInstance().get(Calendar.YEAR);
		if (AppUtils.isNotBlank(yearFilter))
		{
			// Integer.valueOf throws NumberFormatException when the text is not a whole number.
			currentYear= Integer.valueOf(yearFilter);
		}

		Calendar calendar = Calendar.getInstance();
		if (yearFilter == null) {
			yearFilter = "" + calendar.get(Calendar.YEAR);
		}

		// The quarter defaults to "all" when none is given.
		if (quarterFilter == null) {
			quarterFilter = "all";
		}
	} //onCreate()

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sales_graph, null);

		chartTypeSpinner = (Spinner) v.findViewById(R.id.chart_types);
		// Any spinner selection reloads the chart with a fresh database query.
		chartTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View v, int i, long l) {	
				
				loadChart(true);	
			}
			public void onNothingSelected(AdapterView<?> adapter) {
				
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		
		super.onResume();

		// The database is queried only when no chart has been built yet; later resumes redraw from
		// the cached totals.
		loadChart(chartView == null);
	} //onResume()

	/**
	 * Sets chartType to 3 ahead of the check further down, so that check always passes and a view
	 * is returned.
	 */
	private org.achartengine.b_2 buildProductChart(List<SalesTotal> salesTotals) {
		chartType= 3;
		String[] categories = new String[] { "Screwdriver", "Hammers", "Nuts and bolts" 
											, "Screwdriver", "Hammers", "Nuts and bolts" 
											, "Screwdriver", "Hammers", "Nuts and bolts" };

		double[] seriesValues = new double[] { 12, 14, 11, 12, 14, 11, 12, 14, 11 };
		int[] colors = new int[] { Color.BLUE, Color.GREEN, Color.MAGENTA
				, Color.BLUE, Color.GREEN, Color.MAGENTA
				, Color.BLUE, Color.GREEN, Color.MAGENTA };

        
        org.achartengine.h.b_2 renderer = buildBarRenderer(colors);
        
		renderer.i(true);
		renderer.j(true);
		renderer.a(20.0f);
		renderer.c(true);

        renderer.g(false);
        renderer.b(true);
        renderer.a(new int[] { 20, 30, 15, 20 });
        org.achartengine.h.c_2 r = renderer.a(0);
        r.b(true);
        r.a(0.0, Color.BLUE);
        r.b(0.0, Color.GREEN);
        r.c(true);

        org.achartengine.b_2 chartView = null;
        
        if (this.chartType == 3) {
            chartView = org.achartengine.a_2.a(getActivity(), buildSeries("Items", categories, seriesValues), renderer);
		}
        
        return chartView;
	}

	/**
	 * Expects y as built by buildMonthlyData: the previous year's twelve values first, then
	 * currentYear's, in the same order as titles.
	 */
	private org.achartengine.b_2 buildSalesChart(List<double[]> y)
	{
        double max = findMaxValue(y);

		// Any chartType other than 1 or 2, such as 3 left by the product chart, falls back to 1.
		// This keeps renderer from staying null below.
		if (chartType == 1
			|| chartType == 2)
		{
			
		} else {
			chartType = 1;
		}
		
		String[] titles = new String[] { "Sales " + (currentYear - 1), "Sales " + currentYear };
		
		int[] colors = new int[] { Color.parseColor("#00b0f2"), Color.parseColor("#0000fd") };

        org.achartengine.h.d_2 renderer = null;
		// chartType 2 builds the renderer with buildPieRenderer and circle point styles, and
		// chartType 1 with buildLineRenderer. The matching chart factory is chosen further down.
		if (chartType == 2) {
            org.achartengine.f.h_2[] styles = new org.achartengine.f.h_2[] { org.achartengine.f.h_2.CIRCLE, org.achartengine.f.h_2.CIRCLE};
            renderer = buildPieRenderer(colors, styles);
		}
		if (chartType == 1) {
            renderer = buildLineRenderer(colors);
		}
		
		float pointSize = useWideLines ? 15 : 10;
		float lineSize= useWideLines ? 20 : 15;
		renderer.a(lineSize);
		renderer.b(pointSize);
		renderer.c(pointSize);
		renderer.e(true);
		renderer.v(getResources().getColor(R.color.ltgray));
		
		renderer.a(new int[] { 20, 30, 15, 0 });
		renderer.w(Color.parseColor("#EEEDED"));
		renderer.y(Color.BLACK);
		renderer.h(4.0f);
		renderer.a(0, Color.BLACK);
		renderer.a(true);
		renderer.c(Color.parseColor("#FBFBFC"));
		renderer.h(true);
		renderer.b(true);
		renderer.a(org.achartengine.h.d_2.a_2.HORIZONTAL);
		String title = null;
		// x runs from 0.5 to 10.5 and y from 0 to 5% above the largest value in either year, so
		// 400 gives 420. No title is set.
		styleRenderer(renderer, title, null
                , null, 0.5, 10.5, 0, max*1.05, Color.BLACK, Color.BLACK);
		renderer.x(1);
		renderer.z(10);


		// Month names in the company's locale label x positions 1 to 12.
		String[] months = AppUtils.getLocalizedMonthNames(java.text.DateFormat.SHORT
																			, company.getLocale());
		for (int idx= 0; idx < months.length; idx++)
		{
			renderer.a(idx + 1, months[idx].toUpperCase());
		}

		int length = renderer.J();
		for (int i = 0; i < length; i++)
		{
			if (chartType == 2) {
				((org.achartengine.h.e_2) renderer.a(i)).d(chartType == 2);
			}
			if (chartType == 1){
				renderer.a(i).a(chartType == 1);
			}
		}

		org.achartengine.b_2 chartView = null;

        // After the fallback above chartType is 1 or 2, so exactly one factory runs and chartView
        // is set.
        if (chartType == 2) {
            chartView = org.achartengine.a_2.a(getActivity(), buildDataset(titles, y), renderer);
        }

		if (chartType == 1)
		{
			chartView = org.achartengine.a_2.a(getActivity(), buildDataset(titles, y), renderer, org.achartengine.f.b_2.a_2.DEFAULT);
		}
        return chartView;
	}

	/**
	 * showLoading is passed to buildMonthlyData as useDatabase: true queries the totals again,
	 * false redraws from salesByKey.
	 */
	private void loadChart(final boolean showLoading)
	{
		// The progress view is inflated on the caller's thread and added only in onPreExecute.
		final View newView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_progressbar, null);
		// The spinner text picks the report: the popular-products label gives 3, the
		// monthly-comparison label gives 1, and any other text keeps the previous reportType.
		String option = (String) chartTypeSpinner.getSelectedItem();

		if (option.equals(
			getString(R.string.charttype_products_popular))) {
			reportType = 3;
		}

		if (option.equals(
			getString(R.string.charttype_sales_comparison_by_month))) {
			reportType = 1;
		}

		new AsyncTask<Void, Void, Object> () {
			private FrameLayout frameLayout;
			@Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            
	            frameLayout = (FrameLayout) getView().findViewById(R.id.chart);

	            frameLayout.removeAllViews();
	            frameLayout.addView(newView);
	        }

			@Override
		    protected Object doInBackground(final Void... params) {
				
				if (reportType == 3) {
					return loadProducts("month");
				}
				return buildMonthlyData(showLoading);
			}
			
			@Override
	        protected void onPostExecute(final Object result) {
				// Any failure while building or attaching the chart is printed, and the progress
				// view stays in place.
				try
				{
					if (reportType == 3) {
						chartView= buildProductChart((List<SalesTotal>) result);
					} else {
						chartView= buildSalesChart((List<double[]>) result);
					}
					// Each new chart view gets its own click handler, so taps act on the chart now
					// shown.
					chartView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							openChartDetails();
						}
					});

		            final FrameLayout chartLayout = frameLayout;
		            chartLayout.removeAllViews();
					chartLayout.addView(chartView);
				} catch (Exception ee)
				{
					ee.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Runs one summary query and maps each row's totalamt to a key chosen by groupBy. "day" gives
	 * year_month_day, "week" year_week, "month" year_month, "quarter" year_quarter and "year" just
	 * the year. Any other groupBy yields an empty map.
	 */
	private Map<String, SalesTotal> querySalesTotals(Integer year, String groupBy, int lastDays)
	{
		Map<String, SalesTotal> totals = new HashMap<String, SalesTotal>();
		
		Cursor c = dataManager.getSalesSummary(company.getUserId()
										, groupBy, year, null, null, null, lastDays);
		
		for (int ii = 0; ii < c.getCount(); ii++)
		{
			c.moveToPosition(ii);
			double totalAmt = AppUtils.getDoubleColumn(c, "totalamt");
			double totalTax = AppUtils.getDoubleColumn(c, "totaltax");
			double totalCost = AppUtils.getDoubleColumn(c, "totalcost");
			double gp = AppUtils.getDoubleColumn(c, "grossprofit");
			double totalPayments = AppUtils.getDoubleColumn(c, "totalpayment");
			double totalCount = AppUtils.getDoubleColumn(c, "totalcount");
			String dayIndex = AppUtils.getStringColumn(c, "day");
			String weekIndex = AppUtils.getStringColumn(c, "week");
			String monthIndex = AppUtils.getStringColumn(c, "month");
			String quarterIndex = AppUtils.getStringColumn(c, "quarter");
			String yearIndex = AppUtils.getStringColumn(c, "year");
		
			// Going through Integer drops leading zeros, so "03" becomes "3" and keys match the
			// unpadded numbers buildMonthlyData looks up. All five columns must hold integer text,
			// or Integer.valueOf throws.
			dayIndex = "" + Integer.valueOf(dayIndex);
			weekIndex = "" + Integer.valueOf(weekIndex);
			monthIndex = "" + Integer.valueOf(monthIndex);
			quarterIndex = "" + Integer.valueOf(quarterIndex);
			yearIndex = "" + Integer.valueOf(yearIndex);
			
			SalesTotal totalObject= new SalesTotal();
			totalObject.total= totalAmt;

			if ("day".equals(groupBy)) 
			{
				totals.put(yearIndex + "_" + monthIndex + "_" + dayIndex, totalObject);
			}
			if ("week".equals(groupBy)) 
			{
				totals.put(yearIndex + "_" + weekIndex, totalObject);
			}
				
			if ("month".equals(groupBy)) 
			{
				totals.put(yearIndex + "_" + monthIndex, totalObject);
			}
			if ("quarter".equals(groupBy)) 
			{
				totals.put(yearIndex + "_" + quarterIndex, totalObject);
			}
			if ("year".equals(groupBy)) 
			{
				totals.put(yearIndex, totalObject);
			}
		}
			
		// The cursor is closed only after every row has been turned into a map entry.
		c.close();
		
		return totals;
	}
	
	/**
	 * Outside full view this opens ReportSalesGraphActivity with fullview true and the current
	 * types and filters. In full view only the monthly comparison reacts to taps.
	 */
	private void openChartDetails() {
		if (this.chartView == null) {
			return;
		}
		
		if (!useWideLines) {
			Intent intent = new Intent(getActivity(), ReportSalesGraphActivity.class);

			intent.putExtra("fullview", true);
			intent.putExtra("charttype", chartType);
			intent.putExtra("chartreporttype", reportType);
			intent.putExtra("month", monthFilter);
			intent.putExtra("quarter", quarterFilter);
			intent.putExtra("year", yearFilter);

			getActivity().startActivity(intent);
		}
		else {

			if (reportType == 1)
			{
				// When point is not null, (int) point.b() is used as the month and point.a() == 0
				// picks the previous year's series. For example, b() 3.0 and a() 0 open month 3 of
				// currentYear - 1.
				org.achartengine.g.c_2 point = this.chartView.a();
				if (point != null) {
					int idx = (int)point.b();
					int thisYear = point.a() == 0 ? currentYear - 1 : currentYear;
					
					// The link's scheme comes from the app_scheme string resource, and it is
					// launched through ACTION_VIEW.
					String uri = getResources().getString(R.string.app_scheme) + "://standardReport?type=sales_journal&year=" + thisYear + "&month=" + idx;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				}
			}
		}
	}


    /**
     * Returns two twelve-month arrays, previous year first. With useDatabase false it reads
     * salesByKey as left by the last query.
     */
    private List<double[]> buildMonthlyData(boolean useDatabase) {

		final TransactionFilter transFilter= new TransactionFilter();
		transFilter.setType("invoice,cashsale");

		if (useDatabase) {
            salesByKey = querySalesTotals(currentYear, "month", -2);
		}

		List<double[]>	results= new ArrayList<double[]>();
		// Math.abs(-2) - 1 is 1, so idxYear runs 1 then 0: currentYear - 1 is added first, then
		// currentYear.
		for (int idxYear= Math.abs(-2) - 1; idxYear >=0; idxYear--)
		{
			int selectedYear = currentYear - idxYear;
			double[] series = new double[12];
			for (int idxMonth= 0; idxMonth < series.length; idxMonth++)
			{
				int month= idxMonth + 1;
                // Keys use the same year_month form as querySalesTotals, so month 3 looks up
                // selectedYear + "_3".
                SalesTotal sales = salesByKey.get(selectedYear + "_" + month);

				if (sales != null) {
					series[idxMonth]= sales.getTotal();
				} else {
					series[idxMonth]= Double.MAX_VALUE;
				}
			}
			results.add(series);
		}

		return results;
    }//buildMonthlyData()

	private List<SalesTotal> loadProducts(String lastDays)
	{
		return null;
	}

	/**
	 * Holds one period's totalamt as read by querySalesTotals.
	 */
	class SalesTotal {
		double total;

		public double getTotal()
		{
			// The total goes through AppUtils.formatDecimal and back, so that text must parse with
			// Double.valueOf.
			return Double.valueOf(AppUtils.formatDecimal(total));
		}
	}
	
}
