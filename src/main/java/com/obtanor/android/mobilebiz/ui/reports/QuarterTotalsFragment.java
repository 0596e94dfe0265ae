/*
 * Shows a year's sales totals per calendar quarter, each broken into its three months, in a layout
 * holding four views tagged "quarter_1" to "quarter_4". Monthly totals are queried off the main
 * thread on every onResume and every setYear call, collected into a month-to-total map, and
 * written into each quarter view by QuarterTotalsAdapter. Tapping a quarter opens the
 * sales-by-month report with that quarter number and the current year as string parameters.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFormFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class QuarterTotalsFragment extends BaseFormFragment {

	/**
	 * Year whose sales are shown; onCreate sets it to the current calendar year and setYear
	 * replaces it.
	 */
	private int year;
	
	public QuarterTotalsFragment() {}
	
	protected void openQuarterReport(int quarter) {
		Bundle params = new Bundle();
		params.putString("quarter", ""+quarter);
		params.putString("year", ""+year);
		AppUtils.openReport(getActivity(), ReportType.SALES_BY_MONTH, params);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_rpt_dashboard_quarter_totals, null);
		inflater.inflate(R.layout.fragment_progressbar, null);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadQuarterTotals();
	}	
	
	
	private void loadQuarterTotals() {

		AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {

	        @Override
	        protected Cursor doInBackground(Void... params) {
	    		// Status ids for the fixed type codes are joined with commas and passed to the
	    		// monthly sales query together with the year as text.
	    		ArrayList<Integer> stats = dataManager.getStatusIdsByType(company.getUserId(), new int[]{6, 5, 4, 10, 12, 11, 2});
	            String statusIds = AppUtils.joinInts(stats, ",");
	            return dataManager.queryMonthlySales(null, ""+year, company.getUserId(), statusIds);
	        }

	        @Override
	        protected void onPostExecute(Cursor c) {
	            // If the view is gone when the query finishes, the cursor is closed here;
	            // otherwise showQuarterTotals takes it over and closes it.
	            if (getView() == null) {
	                c.close();
	                return;
	            }
	            showQuarterTotals(c);
	        }
		};		
		task.execute();
	}
	
	
	protected void showQuarterTotals(Cursor c) {
		try {

			HashMap<Integer, Double> monthlyDat = new HashMap<Integer, Double>();
	
			for (int n=0; n<c.getCount(); n++) {
				c.moveToPosition(n);
				double totalamt = AppUtils.getDoubleColumn(c, "totalamt");
				String month = AppUtils.getStringColumn(c, "month");
				// The month column is parsed as an integer key, read by the adapter as 1 to 12; a
				// second row for the same month overwrites the first, and a non-numeric value
				// throws, with the cursor still closed by the finally block.
				int m = Integer.valueOf(month);
				monthlyDat.put(m, totalamt);
			}		
			
			QuarterTotalsAdapter adapter = new QuarterTotalsAdapter(monthlyDat);
		
			for (int q=0; q<adapter.getCount(); q++) {
				adapter.bindQuarter(q);
			}
		} finally {
			c.close();
		}				
	}
	
	
	/**
	 * Starts a new load at once; if the view is gone when it finishes, the result is dropped in
	 * onPostExecute.
	 */
	public void setYear(int year) {
		this.year = year;
		loadQuarterTotals();
	}	
	

	
	/**
	 * Fills the four quarter views from the month totals; getCount fixes the count at four, so
	 * bindQuarter runs for positions 0 to 3.
	 */
	public class QuarterTotalsAdapter {

		/**
		 * The four-slot array is replaced by the localized quarter headers in the constructor.
		 */
		private String[] quarterTitles = new String[4];
		
		private HashMap<Integer, Double> monthTotals;
		
		private String[] monthNames;

		public QuarterTotalsAdapter(HashMap<Integer, Double> monthTotals) {
			quarterTitles = new String[]{getString(R.string.dash_quater1_hdr), getString(R.string.dash_quater2_hdr), getString(R.string.dash_quater3_hdr), getString(R.string.dash_quater4_hdr)};
			this.monthTotals = monthTotals;			
			monthNames = AppUtils.getLocalizedMonthNames(3, company.getLocale());
		}
		
		private String monthName(int monthInt) {
			// monthInt is 1-based, so month 1 reads index 0 of the names array.
			return monthNames[monthInt-1].toUpperCase();
		}
		
		// Takes the first month (1-based) of the quarter
		private ArrayList<MonthTotal> monthsOfQuarter(int arrayPos) {
			
			// Example: 4 gives months 4, 5 and 6; a month missing from the map gets a total of 0.
			ArrayList<MonthTotal> list = new ArrayList<MonthTotal>();

			int q = arrayPos;
			
			for (int i=1; i<=3; i++) {
				int m = q+i-1;
				Double v = monthTotals.get(m);
				if (v==null) v = 0d;
				list.add(new MonthTotal(m, v));
			}		
			return list;
		}
		
		private String quarterTitle(int month) {
			// Maps a month 1 to 12 to its quarter's header; any other value yields an empty
			// string.
			switch (month) {
				case 1: 
				case 2: 
				case 3: return quarterTitles[0];
				case 4: 
				case 5: 
				case 6: return quarterTitles[1];
				case 7: 
				case 8: 
				case 9: return quarterTitles[2];
				case 10: 
				case 11: 
				case 12: return quarterTitles[3];
				default: return "";
			}
		}
		
		public Object getQuarterMonths(int position) {
			ArrayList<MonthTotal> list = new ArrayList<MonthTotal>();
			// Position 0 to 3 selects the quarter starting at month 1, 4, 7 or 10.
			list = position == 0 ? monthsOfQuarter(1) : list;
			list = position == 1 ? monthsOfQuarter(4) : list;
			list = position == 2 ? monthsOfQuarter(7) : list;
			list = position == 3 ? monthsOfQuarter(10) : list;
			return list;
		}		
		
		public void bindQuarter(int position) {
			// Views are tagged 1-based, so position 1 binds "quarter_2" and its click opens
			// quarter 2.
			final int quarterNum = position+1;
			View v = (View) getView().findViewWithTag("quarter_"+quarterNum);
			v.setClickable(true);
			v.setBackgroundResource(R.drawable.state_color_lightgray);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openQuarterReport(quarterNum);
				}
			});
			
			ArrayList<MonthTotal> monthTotals = (ArrayList<MonthTotal>) getQuarterMonths(position);

			// After the loop, month holds the quarter's last month, which picks the header, and
			// quarterTotal sums the three months. Example: position 1 with totals 100, 0 and 50
			// for months 4 to 6 shows 150 under the second quarter's header.
			int month = 0;
			double quarterTotal = 0;

			for (int i=0; i<3; i++) {
				MonthTotal obj = monthTotals.get(i);
				
				int m = i+1;
				
				// Month slots inside a quarter view are tagged 1 to 3 by position within the
				// quarter, not by calendar month.
				TextView quarterMonth0 = (TextView) v.findViewWithTag("month_title_"+m);
				TextView quarterMonthVal0 = (TextView) v.findViewWithTag("month_value_"+m);

				quarterMonth0.setText(monthName(obj.month));
				quarterMonthVal0.setText(numberFormat.format(obj.total));
				
				month = obj.month;
				quarterTotal += obj.total;
			}

			TextView quarterTitle_tv = (TextView) v.findViewWithTag("quarter_title");
			quarterTitle_tv.setText(quarterTitle(month));
			
			TextView quarterTotal_tv = (TextView) v.findViewWithTag("quarter_total");
			quarterTotal_tv.setText(numberFormat.format(quarterTotal));
		}
		
		public int getCount() {
			return 4;
		}
	}	
	
	
	
	/**
	 * Pairs a calendar month (1 to 12) with its sales total, 0 when the query had no row for it.
	 */
	public class MonthTotal {
		private int month;
		private Double total;
		
		public MonthTotal(int month, Double total) {
			this.month = month;
			this.total = total;
		}
	}

}
