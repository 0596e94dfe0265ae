/*
 * Lists the items with the highest sold profit, showing at most maxRows of them. onResume and
 * applyFilter each start an ItemsLoadTask. populateItems rebuilds the list from a cursor of
 * solditem and soldprofit rows and formats profit with currencyFormat. This view wires no filter
 * button of its own, so new filter values arrive through applyFilter.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;

/**
 * Displays top items
 */
public class ReportTopItemsFragment extends BaseFragment {

	private LinearLayout contentBlock;
	
	int maxRows = 10;
	String periodFilter = "y+0";
	
	private void loadItems()
	{
		new ItemsLoadTask(this).execute();
	}

	protected void populateItems(Cursor cursor) {
		// Clearing first makes each load replace the rows rather than add to them.
		contentBlock.removeAllViews();
		
		for (int i=0; i<cursor.getCount(); i++) {
			// Rows past maxRows are skipped. A cursor of 3 rows with maxRows 10 shows all 3; one
			// of 40 shows the first 10.
			if (i>=maxRows)
				break;
			cursor.moveToPosition(i);
			String name = AppUtils.getStringColumn(cursor, "solditem");
			// The value column shows soldprofit, formatted as currency.
			double totalSales = AppUtils.getDoubleColumn(cursor, "soldprofit");
			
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
		// A non-numeric maxRows string throws here, after periodFilter is set and before any
		// reload.
		this.maxRows = Integer.valueOf(maxRows);
		loadItems();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View mainView = inflater.inflate(R.layout.fragment_rpt_top_items, null);
		contentBlock = (LinearLayout)mainView.findViewById(R.id.content_block);

		return mainView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadItems();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Taps on the container itself are taken and ignored.
		contentBlock.setClickable(true);
		contentBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

}
