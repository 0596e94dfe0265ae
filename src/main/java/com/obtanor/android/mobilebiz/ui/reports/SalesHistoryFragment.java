/*
 * Shows a sales dashboard of summary totals plus a chart, either for one calendar year (monthly
 * mode) or for a chosen period (daily mode). The fields year, startDate, endDate and mode are
 * shared state: the spinners and menu items change them, and refresh() then re-runs the background
 * totals query and the chart with the new values. onCreate parses the period options and computes
 * the current year's range before any view exists. onCreateView binds widgets, and onViewCreated
 * attaches the year and totals-block listeners and starts the first load. The host activity must
 * implement SalesHistoryListener and is told of every year or mode change.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFormFragment;
import com.obtanor.android.mobilebiz.ui.DateRange;
import com.obtanor.android.mobilebiz.ui.ReportSalesRegister;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SalesHistoryFragment extends BaseFormFragment {

	public static int MODE_DAILY = 1;
	public static int MODE_MONTHLY = 2;
	
	private TextView averageSaleTotal;
	private TextView averageSaleValue;
	private TextView totalSales;
	private TextView maxSales;
	private TextView countSales;
	private LinearLayout blockTotals;
	private int year;
	/**
	 * Bounds used by the summary query and the daily chart. They come from the whole selected year
	 * in monthly mode, or from the selected period's DateRange in daily mode.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Year strings held in the same order as yearSpinner's positions, so a spinner index reads its
	 * year directly. Filled by loadYears.
	 */
	private String[] years;
	int mode = MODE_MONTHLY;
	private Spinner yearSpinner;
	private Spinner daysSpinner; // period options
	
	/**
	 * Starts as a do-nothing listener so callbacks can be called without null checks; onAttach
	 * replaces it with the activity.
	 */
	private SalesHistoryListener listener = noOpListener;
	public interface SalesHistoryListener {
		void onYearChanged(int newYear);
		void onModeChanged(int mode);
	}
	private static SalesHistoryListener noOpListener = new SalesHistoryListener() {
		@Override
		public void onYearChanged(int newYear) {
			
		}
		@Override
		public void onModeChanged(int mode) {
			
		}
    };
    
	@Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// Fails fast at attach time, so later listener calls can rely on the cast.
    	if (!(activity instanceof SalesHistoryListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        listener = (SalesHistoryListener) activity;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Defaults to the current year so the first totals query already has a full-year range.
		year = Calendar.getInstance().get(Calendar.YEAR);
		computeYearDates();
		
		periodLabels = new ArrayList<String>();
		periodValues = new ArrayList<String>();
		
		String[] optionLabels = getResources().getStringArray(R.array.list_rpt_sales_history_period_options);
		// Each entry is split on the first '|' into label and value, and both are added at the
		// same index. A spinner position therefore maps straight to its value. An entry with no
		// '|' throws ArrayIndexOutOfBoundsException on labelValueParts[1].
		for (int i=0; i<optionLabels.length; i++) {
			String str = optionLabels[i];
			// [Label]|[Value]
			String[] labelValueParts = str.split("\\|");
			String label = labelValueParts[0];
			String value = labelValueParts[1];
			periodValues.add(value);
			periodLabels.add(label);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.fragment_saleshistory, menu);
		// Hide the saved reports group.
		menu.setGroupVisible(R.id.menu_group_savedreports, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rpt_dashboard_saleshistory, null);
		
		totalSales = (TextView)view.findViewById(R.id.total_sales);
		averageSaleTotal = (TextView)view.findViewById(R.id.average_sale_total);
		averageSaleValue = (TextView)view.findViewById(R.id.average_sale_value);
		maxSales = (TextView)view.findViewById(R.id.max_sales);
		countSales = (TextView)view.findViewById(R.id.count_sales);
		blockTotals = (LinearLayout)view.findViewById(R.id.block_totals);
		yearSpinner = (Spinner) view.findViewById(R.id.year_spinner);
		daysSpinner = (Spinner) view.findViewById(R.id.days_spinner);
		
		
		Button buttonRefresh = (Button)view.findViewById(R.id.btn_refresh);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A manual refresh also rebuilds the year list, picking up years that gained
				// transactions since the last load.
				loadYears();
				loadTotals();
				loadChart();
			}
		});


		// Set visibility
		AppUtils.setViewVisible(getActivity(), R.id.days_spinner, false);
		
		// Days Spinner
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item);
		// Labels are added in periodValues order, so the selected index is valid for
		// periodValues.get(index) in the listener below.
		for (String periodLabel : periodLabels) {
			adapter1.add(periodLabel);
		}
		// A layout to be used when the list of choices appears
        adapter1.setDropDownViewResource(R.layout.simple_list_item_3);
		daysSpinner.setAdapter(adapter1);
		daysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> av, View view, int index, long id) {
				// Turns the selected period value into a [start, end] pair; both bounds are
				// replaced before refresh() queries with them.
				final String value = periodValues.get(index);
				final DateRange range = new DateRange(value);
				final Date[] dates = range.resolveDates();
				startDate = dates[0];
				endDate = dates[1];
				refresh();
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_chart_monthlysales:
            	mode = SalesHistoryFragment.MODE_MONTHLY;
            	listener.onModeChanged(mode);
            	loadYears();
            	refresh();
            	return true;
            // Resets to the first period option and resolves its dates here rather than waiting on
            // a spinner callback. This way refresh() already uses a daily range instead of the
            // previous full-year range.
            case R.id.menu_chart_dailysales:
            	mode = SalesHistoryFragment.MODE_DAILY;
            	listener.onModeChanged(mode);
            	daysSpinner.setSelection(0);
            	final DateRange range = new DateRange(periodValues.get(0));
				final Date[] dates = range.resolveDates();
				startDate = dates[0];
				endDate = dates[1];
            	refresh();
            	listener.onModeChanged(mode);
            	return true;
            default:
            	return false;
        }
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
    }
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Registered after onCreateView because it indexes years, which loadYears fills. Each pick
		// recomputes the full-year bounds before refreshing and notifying the activity.
		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> av, View view, int index, long id) {
				year = Integer.valueOf(years[index]);
				computeYearDates();
        		refresh();
        		listener.onYearChanged(year);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		// What the totals block opens depends on mode: the monthly report for the selected year,
		// or the sales register for the selected period.
		blockTotals.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mode == SalesHistoryFragment.MODE_MONTHLY) {
					openMonthlyReport();
				}
				if(mode == SalesHistoryFragment.MODE_DAILY) {
					openSalesRegister();
				}
			}
		});
        
		// Now load everything else
        loadYears();
        loadTotals();
        loadChart();
	}
	
	/**
	 * Fetches the first and last transaction dates in the background. onPostExecute then lists
	 * every year between them inclusive. If either date is null, the list holds only the current
	 * year. For example, a first sale in year Y and a last in Y+2 gives three entries, and Y+2 is
	 * selected.
	 */
	private void loadYears() {
		new AsyncTask<Void, Void, Object>() {        	
            protected Object doInBackground(Void... unused) {
            	return dataManager.getTransactionDateRange(company.getUserId());
            }

            protected void onPostExecute(Object obj) {
            	Date[] d = (Date[])obj;
            	
            	Calendar cal = Calendar.getInstance();
            	int minYear = cal.get(Calendar.YEAR);
            	int maxYear = cal.get(Calendar.YEAR);
            	if (d[0] != null && d[1] != null) {
                	cal.setTime(d[0]);
                	minYear = cal.get(Calendar.YEAR);
                	cal.setTime(d[1]);
                	maxYear = cal.get(Calendar.YEAR);
            	}
            	int j = minYear;
            	ArrayList<String> list = new ArrayList<String>();
            	for (int i=minYear; i<=maxYear; i++) {
            		list.add(""+(j++));
            	}
            	years = list.toArray(new String[list.size()]);
            	
            	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item);
	    		// A layout to be used when the list of choices appears
		        adapter.setDropDownViewResource(R.layout.simple_list_item_3);
		        for (String item : years) {
					adapter.add(item);
				}
	    		yearSpinner.setAdapter(adapter);
	    		// Select the latest year.
	    		year = maxYear;
    			AppUtils.selectSpinnerItem(yearSpinner, ""+year);
            }
		}.execute();
	}
	
	/**
	 * Toggles which spinner is visible so it matches the mode. The daily chart reads
	 * startDate/endDate, while the monthly chart reads only year.
	 */
	private void loadChart() {
		if (mode == MODE_DAILY) {
			AppUtils.setViewVisible(getActivity(), R.id.days_spinner, true);
			AppUtils.setViewVisible(getActivity(), R.id.year_spinner, false);
			DailySalesReport report = new DailySalesReport(this);
			report.showReport(startDate, endDate);
		}
		if (mode == MODE_MONTHLY) {
			AppUtils.setViewVisible(getActivity(), R.id.days_spinner, false);
			AppUtils.setViewVisible(getActivity(), R.id.year_spinner, true);
			MonthlySalesReport report = new MonthlySalesReport(this);
			report.loadYearSales(year);
		}
	}
	
	private void loadTotals() {
		// AsyncTask to query totals
		new AsyncTask<Void, Void, HashMap<String, String>>() {
        	
            protected HashMap<String, String> doInBackground(Void... unused) {
            	return queryTotals();
            }

            // Reads just the first summary row. The doubles are formatted through numberFormat,
            // and salescount is kept as the raw column string. If the cursor has no row, data
            // stays null.
            private HashMap<String, String> queryTotals() {
            	HashMap<String, String> data = null;
            	
            	Cursor cur = dataManager.querySalesSummary(company.getUserId(), startDate, endDate);
            	if (cur.moveToFirst()) {
            		data = new HashMap<String, String>();
            		double maxsales = AppUtils.getDoubleColumn(cur, "maxsales");
            		double salesTotal = AppUtils.getDoubleColumn(cur, "totalsales");
            		double averageDayTotal = AppUtils.getDoubleColumn(cur, "averagedaytotal");
            		double averageSale = AppUtils.getDoubleColumn(cur, "averagesales");
            		String salesCount = AppUtils.getStringColumn(cur, "salescount");
            		data.put("maxsales", numberFormat.format(maxsales));
            		data.put("totalsales", numberFormat.format(salesTotal));
            		data.put("averagesales", numberFormat.format(averageSale));
            		data.put("averagedaytotal", numberFormat.format(averageDayTotal));
            		data.put("salescount", salesCount);
            	}
            	// Closed whether or not a row was found.
            	cur.close();
            	
            	return data;
            }

            protected void onPostExecute(HashMap<String, String> data) {
            	showTotals(data);
            }
        }.execute();
	}
	
	/**
	 * The report receives the year as a string under "year".
	 */
	private void openMonthlyReport() {
		final Bundle params = new Bundle();
		params.putString("year", ""+year);
		AppUtils.openReport(getActivity(), ReportType.SALES_BY_MONTH, params);
	}
	
	private void openSalesRegister() {
		// The register's period is taken from the spinner's current position, so it matches the
		// range behind the displayed totals.
		final int index = daysSpinner.getSelectedItemPosition();
		final String value = periodValues.get(index);
		
		// Copies the default filter, then narrows it to the chosen period, the invoice and
		// cash-sale types, and the status ids that dataManager maps from the listed type codes.
		final TransactionFilter filter = new TransactionFilter(AppUtils.getDefaultFilter());
		filter.setTranDate(value);
		filter.setType("invoice,cashsale");
		filter.setStatus(AppUtils.joinList(dataManager.getStatusIdsByType(company.getUserId(), 
				new int[] {5, 4, 6, 2, 12, 11, 10}), ","));
		
		long id = dataManager.getOrCreateReport(company.getUserId(), 1, true);
		final Intent intent = new Intent(getActivity(), ReportSalesRegister.class);
		intent.putExtra("id", id);
		// The filter travels as JSON beside the report id that getOrCreateReport returns.
		intent.putExtra("criteria", filter.toJson());
		startActivity(intent);
	}
	
	private ArrayList<String> periodLabels;
	private ArrayList<String> periodValues;

	/**
	 * Sets day 1 of the year, then adds one year and subtracts one day to land on the last day, so
	 * leap years need no special case. The time of day stays at the current clock time for both
	 * bounds.
	 */
	private void computeYearDates() {
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.DAY_OF_YEAR, 1);
		startDate = cal.getTime();
		cal.add(Calendar.YEAR, 1);
		cal.add(Calendar.DATE, -1);
		endDate = cal.getTime();
	}
	
	/**
	 * Re-runs totals and chart with the current state but leaves the year list as it is.
	 */
	protected void refresh() {
		loadTotals();
		loadChart();
	}
	
	/**
	 * The map keys are those written by queryTotals; each one fills one summary TextView.
	 */
	private void showTotals(HashMap<String, String> data) {
		totalSales.setText(data.get("totalsales"));
		averageSaleTotal.setText(data.get("averagesales"));
		averageSaleValue.setText(data.get("averagedaytotal"));
		maxSales.setText(data.get("maxsales"));
		countSales.setText(data.get("salescount"));
	}
}
