/*
 * Lists a vendor's purchase transactions under a header row, for the vendor in the "entity" extra
 * and the type in the "trantype" extra. loadPurchases gets its cursor from queryPurchaseOrders
 * when the type is "purchaseorder" and shows id, amount, date and status name, with amount and
 * date formatted by a view binder. Tapping a row opens that transaction's document by its row id.
 */
package com.obtanor.android.mobilebiz.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity;

public class VendorPurchasesActivity extends BaseSimpleListActivity {

	private long entityId;
	private String tranType;

	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_transactionlines);

		// Extract data from extras
		Bundle extras = getIntent().getExtras();

		// Without extras, entityId stays 0 and tranType stays null.
		if (extras != null) {
			entityId = extras.getLong("entity");
			tranType = extras.getString("trantype");
		}

		View headerView = addListHeader(R.layout.row_header_simple);

		((TextView) headerView.findViewById(R.id.text1))
				.setText(R.string.transaction);

		((TextView) headerView.findViewById(R.id.text2))
				.setText(R.string.total_lbl);

		((TextView) headerView.findViewById(R.id.text3))
				.setText(R.string.date);

		// Runs after the header is added, since loadPurchases sets the list adapter.
		loadPurchases(tranType);
	}

	// handles clicking on one of the lines
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Uses the row id, not the position, so the header row needs no adjustment here.
		AppUtils.openCustomerDocument(this, id);
	}

	private void loadPurchases(String tranType) {
		Cursor managedCursor = null;

		if (tranType.equals("purchaseorder"))
			managedCursor = dataManager.queryPurchaseOrders(company.getUserId(), entityId);

		// The activity manages the cursor's lifecycle.
		startManagingCursor(managedCursor);

		String[] from = new String[] { "tranid",
				"tranamount", "trandate", "STATUS_NAME" };
		int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3,
				R.id.text4 };

		// now create an array adapter and set it to display using our row
		SimpleCursorAdapter results = new SimpleCursorAdapter(this,
				R.layout.list_item_simple, managedCursor, from, to);

		// Amount uses the shared numberFormat and date the company pattern; returning false leaves
		// tranid and STATUS_NAME to default text binding.
		results.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {

				int id = view.getId();

				if (id == R.id.text3) {
					String date = cursor.getString(cursor
							.getColumnIndex("trandate"));

					((TextView) view).setText(AppUtils.formatDateWithPattern(
							company, date));

					return true;
				} else if (id == R.id.text2) {
					double amount = cursor
							.getDouble(cursor.getColumnIndex("tranamount"));

					((TextView) view).setText(numberFormat.format(amount));
					return true;
				}
				return false;
			}
		});

		setListAdapter(results);
	}
}
