/*
 * Lists the items with the highest sold profit in a date range as rows in a content block, capped
 * at limit rows, reloading off the main thread on each onResume and after setFilter. Tapping the
 * list opens the item profitability report screen with criteria built from the same date filter
 * and status types, so the report covers the same sales as the list.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import java.util.ArrayList;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFormFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.ui.ReportItemProfitability;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;

public class TopItemsFragment extends BaseFormFragment {

	private LinearLayout contentLayout;
	
	/**
	 * Maximum rows shown; showItems stops at this count even when the query returns more.
	 */
	int limit = 10;
	String dateFilter = "y+0";

	
	public TopItemsFragment() {}
	
	
	private void loadItems() {

		AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {

	        @Override
	        protected Cursor doInBackground(Void... params) {
	    		ArrayList<Integer> stats = dataManager.getStatusIdsByType(company.getUserId(), new int[]{6, 5, 4, 2, 10, 12, 11});
	            String statusIds = AppUtils.joinInts(stats, ",");
	            TransactionFilter filter = new TransactionFilter();
				filter.setTranDate(dateFilter);
				// Sorting by soldprofit descending puts the most profitable items first, so the
				// row cap in showItems keeps the top ones.
				filter.setSort1("soldprofit desc");
				filter.setSort2("");
				filter.setStatus(statusIds);
				filter.setType("invoice,cashsale");	            
				
				return dataManager.querySoldItems(company.getUserId(), filter);
	        }

	        @Override
	        protected void onPostExecute(Cursor c) {
	        	try {
	        		// A view destroyed before the query ends is left alone.
	        		if (getView() != null)
	        			showItems(c);
	        	} finally {
	        		// The cursor is closed whether or not it was shown, since showItems leaves it
	        		// open.
	        		if (c != null)
	        		c.close();
	        	}
	        }
		};		
		task.execute();
	}

	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_rpt_top_items, null);
		contentLayout = (LinearLayout)v.findViewById(R.id.content_block);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadItems();
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		
		contentLayout.setClickable(true);
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
        		// Status ids are looked up again at click time with the same type codes as
        		// loadItems, so the report matches the list's statuses.
        		ArrayList<Integer> stats = dataManager.getStatusIdsByType(company.getUserId(), new int[]{6, 5, 4, 2, 10, 12, 11});
                String statusIds = AppUtils.joinInts(stats, ",");

				// The criteria start from the profit query text built with a null argument, then
				// take the invoice and cash sale types, the column list and the current date
				// filter.
				TransactionFilter criteria = new TransactionFilter(AppUtils.buildProfitQuery((String) null));
				criteria.setType("invoice,cashsale");
				criteria.setSort1WithDefault("profit desc");
				criteria.setCols("item,qty,taxamt,amount,cost,profit");
				criteria.setTranDate(dateFilter);
				criteria.setStatus(statusIds);				
				
		        // The report id from getOrCreateReport with the fixed type code 4 and the true
		        // flag goes to the new screen under "id", with the criteria as JSON under
		        // "criteria".
		        long rptId = dataManager.getOrCreateReport(company.getUserId(), 4, true);
		        Intent intent = new Intent(getActivity(), ReportItemProfitability.class);
		        intent.putExtra("id", rptId);
		        intent.putExtra("criteria", criteria.toJson());
		        startActivity(intent);
			}
		});			
	}
	
	
	protected void showItems(Cursor c) {
		// Old rows are removed first so each load replaces the list rather than appending to it.
		contentLayout.removeAllViews();
		
		// Reads the item name and profit columns for at most limit rows; for example 3 rows with
		// limit 10 shows all 3.
		for (int n=0; n<c.getCount() && n<limit; n++) {
			c.moveToPosition(n);
			
			String item = AppUtils.getStringColumn(c, "solditem");
			double amount = AppUtils.getDoubleColumn(c, "soldprofit");
			
			LayoutInflater inflater = LayoutInflater.from(getContext());			
			View rowView = inflater.inflate(R.layout.fragment_rpt_top_records_detail, null);
			TextView nameTV = (TextView) rowView.findViewById(R.id.name);
			TextView valueTV = (TextView) rowView.findViewById(R.id.value);
			
			nameTV.setText(item);
			valueTV.setText(numberFormat.format(amount));
			
			contentLayout.addView(rowView);
		}
	}
	
	
	public void setFilter(String filter, String lim) {
		dateFilter = filter;
		// A non-numeric lim throws NumberFormatException after dateFilter has already changed and
		// before any reload.
		limit = Integer.valueOf(lim);
		loadItems();
	}	
	
}
