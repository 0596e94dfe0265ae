/*
 * Lists the customers with the highest sales totals in a date range as rows in a content block,
 * capped at limit rows. The list reloads off the main thread on each onResume and after setFilter,
 * which replaces both settings; showFilterDialog opens a dialog seeded with the current values.
 * Tapping the list opens the sales-by-customer report for the year in which the filtered date
 * range starts.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import java.util.ArrayList;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFormFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.ui.DateRange;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;

import java.util.Calendar;
import java.util.Date;

public class TopCustomersFragment extends BaseFormFragment {

	private LinearLayout contentLayout;
	
	/**
	 * Maximum rows shown; showCustomers stops at this count even when the query returns more.
	 */
	int limit = 10;
	/**
	 * Date filter string handed unchanged to TransactionFilter and DateRange.
	 */
	String dateFilter = "y+0";
	
	public TopCustomersFragment() {}
	
	
	private void loadCustomers() {

		AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {

	        @Override
	        protected Cursor doInBackground(Void... params) {
	    		// Only statuses of the listed fixed type codes count, joined with commas; sorting
	    		// by totalamt descending puts the largest customers first, so the row cap keeps
	    		// the top ones.
	    		ArrayList<Integer> stats = dataManager.getStatusIdsByType(company.getUserId(), new int[]{6, 5, 4, 2, 10, 12, 11});
	            String statusIds = AppUtils.joinInts(stats, ",");
				TransactionFilter filter = new TransactionFilter();
				filter.setTranDate(dateFilter);
				filter.setSort1("totalamt desc");
				filter.setSort2("");
				filter.setStatus(statusIds);
				filter.setType("invoice,cashsale");	            
				
				return dataManager.querySalesByCustomer2(company.getUserId(), filter);
	        }

	        @Override
	        protected void onPostExecute(Cursor c) {
	        	try {
	        		// A view destroyed before the query ends is left alone.
	        		if (getView() != null)
	        			showCustomers(c);
	        	} finally {
	        		// Closing here covers both the shown and the skipped case, since showCustomers
	        		// leaves the cursor open.
	        		if (c != null)
	        		c.close();
	        	}
	        }
		};		
		task.execute();
	}

	
	protected void showFilterDialog() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Any dialog still under the same tag is removed in the same transaction, so only one
        // filter dialog is shown at a time.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog_options");
        if (prev != null) {
        	fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);
        
        TopCustomersFilterDialog dialog = TopCustomersFilterDialog.newInstance(limit, dateFilter);
        dialog.show(fragmentTransaction, "dialog_options");
	}	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_rpt_top_customers, null);
		// contentLayout is assigned here and used by onViewCreated and showCustomers, which rely
		// on this running first, as the fragment lifecycle orders it.
		contentLayout = (LinearLayout)v.findViewById(R.id.content_block);
		
		Button filterBtn = (Button)v.findViewById(R.id.filter_btn);
		filterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFilterDialog();
			}
		});		
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadCustomers();
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		
		contentLayout.setClickable(true);
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				DateRange dr = new DateRange(dateFilter);
				Date[] dates = dr.resolveDates();
				Calendar cal = Calendar.getInstance();
				// The report year comes from the start date of the resolved range, so a range that
				// crosses a year boundary opens the earlier year.
				cal.setTime(dates[0]);
				int year = cal.get(Calendar.YEAR);
				
				Bundle params = new Bundle();
				params.putString("year", ""+year);
				AppUtils.openReport(getActivity(), ReportType.SALES_BY_CUSTOMER, params);
			}
		});			
	}
	

	protected void showCustomers(Cursor c) {
		// Old rows are cleared so a reload replaces the list rather than appending to it.
		contentLayout.removeAllViews();
		
		// Example: 25 rows with limit 10 shows the first 10; 4 rows show all 4.
		for (int n=0; n<c.getCount() && n<limit; n++) {
			c.moveToPosition(n);
			
			String customer = AppUtils.getStringColumn(c, "customer");
			double amount = AppUtils.getDoubleColumn(c, "totalamt");
			
			LayoutInflater inflater = LayoutInflater.from(getContext());			
			View rowView = inflater.inflate(R.layout.fragment_rpt_top_records_detail, null);
			TextView nameTV = (TextView) rowView.findViewById(R.id.name);
			TextView valueTV = (TextView) rowView.findViewById(R.id.value);
			
			nameTV.setText(customer);
			valueTV.setText(numberFormat.format(amount));
			
			contentLayout.addView(rowView);
		}
	}
	
	
	public void setFilter(String filter, String lim) {
		dateFilter = filter;
		// dateFilter is set before parsing, so a non-numeric lim throws NumberFormatException
		// after changing the date filter but before changing the limit or reloading.
		limit = Integer.valueOf(lim);
		loadCustomers();
	}	
	
}
