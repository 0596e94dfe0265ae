/*
 * Lists the customers with the highest sales, showing at most maxRows of them for the period held
 * in periodFilter. onResume and applyFilter each start a CustomersLoadTask, and populateCustomers
 * rebuilds the list from a cursor of customer and totalamt rows. The filter button opens
 * FilterDialogFragment seeded with the current maxRows and periodFilter; applyFilter stores new
 * values and reloads.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;

/**
 * Displays top customers
 * 
 */
public class ReportTopCustomersFragment extends BaseFragment {

	private LinearLayout contentBlock;
	
	/**
	 * This is the upper bound on shown rows. It defaults to 10 and is replaced by applyFilter.
	 */
	int maxRows = 10;
	/**
	 * The current period choice is passed unchanged to the filter dialog.
	 */
	String periodFilter = "y+0";
	
	private void loadCustomers()
	{
		new CustomersLoadTask(this).execute();
	}

	protected void showFilterDialog() {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// A dialog already showing under the same tag is removed in this transaction, so only one
		// filter dialog stays open.
		Fragment prev = getFragmentManager().findFragmentByTag("dialog_options");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment dialogFragment = FilterDialogFragment.newInstance(maxRows, periodFilter);
		dialogFragment.show(ft, "dialog_options");
	}

	protected void populateCustomers(Cursor cursor) {
		// Old rows are cleared first, so each load replaces the list rather than appending to it.
		contentBlock.removeAllViews();
		
		for (int i=0; i<cursor.getCount(); i++) {
			// Rows are capped at maxRows even when the cursor holds more. With 25 rows and maxRows
			// 10, only positions 0 to 9 are shown.
			if (i>=maxRows)
				break;
			cursor.moveToPosition(i);
			String name = AppUtils.getStringColumn(cursor, "customer");
			double totalSales = AppUtils.getDoubleColumn(cursor, "totalamt");
			
			View view = this.getLayoutInflater(null).inflate(R.layout.fragment_rpt_top_records_detail, null);
			TextView nameView = (TextView)view.findViewById(R.id.name);
			TextView valueView = (TextView)view.findViewById(R.id.value);

			nameView.setText(name);
			valueView.setText(currencyFormat.format(totalSales));

			contentBlock.addView(view);
		}
	}
	
	public void applyFilter(String periodFilter, String maxRows) {
		this.periodFilter = periodFilter;
		// maxRows arrives as text, and a non-numeric string throws before the reload starts. By
		// then periodFilter has already been updated.
		this.maxRows = Integer.valueOf(maxRows);
		loadCustomers();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View mainView = inflater.inflate(R.layout.fragment_rpt_top_customers, null);
		contentBlock = (LinearLayout)mainView.findViewById(R.id.content_block);
		
		Button filterBtn = (Button)mainView.findViewById(R.id.filter_btn);		
		filterBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showFilterDialog();
			}
		});
		
		return mainView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadCustomers();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A clickable container with an empty listener takes taps on the list itself and does
		// nothing with them.
		contentBlock.setClickable(true);
		contentBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

	}

}
