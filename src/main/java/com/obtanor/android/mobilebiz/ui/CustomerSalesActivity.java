/*
 * Lists the open invoices of one entity below a header whose three captions are set in code. Rows
 * come from a SimpleCursorAdapter over a cursor managed by the activity, and a view binder formats
 * the date and amount columns. A click opens the customer document for the clicked row.
 */
package com.obtanor.android.mobilebiz.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;

public class CustomerSalesActivity extends BaseSimpleListActivity {

	private long entityId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_transactionlines);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Defaults to 0 when the intent carries no extras.
			entityId = extras.getLong("entity");
		}
		
		View headerLayout = addListHeader(R.layout.row_header_simple);
		TextView headerItem = (TextView) headerLayout.findViewById(R.id.text1);
		headerItem.setText(R.string.transaction);
		headerItem = (TextView) headerLayout.findViewById(R.id.text2);
		headerItem.setText(R.string.total_lbl);
		headerItem = (TextView) headerLayout.findViewById(R.id.text3);
		headerItem.setText(R.string.date);

		loadTransactionLines();
	}	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// For a SimpleCursorAdapter, id is the row's _id column value, so it identifies the
		// document directly, with no header offset needed.
		AppUtils.openCustomerDocument(this, id);
	}
	
	private void loadTransactionLines() {
		Cursor cursor = dataManager.getOpenInvoices(company.getUserId(), entityId);
		// Managing the cursor ties it to the activity lifecycle, which is why it is never closed
		// here.
		startManagingCursor(cursor);
		
		String[] from = new String[] {"tranid", "tranamount", "trandate", "STATUS_NAME" };
		// Columns and views pair up by index, so STATUS_NAME fills text4 through the default
		// binding.
		int[] to = new int[] {R.id.text1, R.id.text2, R.id.text3, R.id.text4 };
		
		@SuppressWarnings("deprecation")
		SimpleCursorAdapter ca = new SimpleCursorAdapter(this, R.layout.list_item_simple, cursor, from, to);
		ca.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				
				int viewId = view.getId();
								
				// Returning true marks the view as already filled. Returning false lets the
				// adapter put the raw column text into text1 and text4.
				switch (viewId) {
					case R.id.text3:
						// The date is stored as text and is reformatted with the company's date
						// pattern.
						String creditText = cursor.getString(cursor.getColumnIndex("trandate"));
						TextView date = (TextView) view;
						date.setText(AppUtils.formatDateWithPattern(company, creditText));
						return true;
					case R.id.text2:
						double credit = cursor.getDouble(cursor.getColumnIndex("tranamount"));
						TextView tv = (TextView) view;
						 // numberFormat comes from the base activity, so amounts display in its
						 // number format.
						 tv.setText(numberFormat.format(credit));
						return true;
					default:
						return false;
				}
			}
		});
		setListAdapter(ca);
	}
	
}
