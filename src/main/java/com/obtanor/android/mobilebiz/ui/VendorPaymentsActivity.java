/*
 * Lists a vendor's payments under a header row, with due, paid and balance totals above the list.
 * The vendor id comes from the "entity" extra, and loadPayments builds the cursor, the totals and
 * the formatted amount and date columns. Tapping a row or choosing Edit from its context menu
 * opens the payment editor; Delete removes the transaction and reopens the contact's payments
 * view.
 */
package com.obtanor.android.mobilebiz.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity;

public class VendorPaymentsActivity extends BaseSimpleListActivity {

	private long entityId;

	/**
	 * Opens the add-payment screen for this vendor.
	 */
	public void onAddPaymentClick(View v) {
		AppUtils.openVendorPaymentAdd(this, entityId);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// Position 0 is the header row; it has no payment behind it.
		if (info.position < 1) {
			return super.onContextItemSelected(item);
		}

		// fetch the result for this position
		Cursor payment = (Cursor) getListAdapter().getItem(
				info.position - 1); // we have one item at pos 0
		long invoiceId = AppUtils.getLongColumn(payment, "TNX_ID");

		switch (item.getItemId()) {

		case R.id.menu_edit:
			AppUtils.openVendorPaymentEdit(this, invoiceId, info.id, entityId);
			return true;

		case R.id.menu_delete:
			// After deleting, the contact's payments view is reopened so the list and totals are
			// rebuilt.
			dataManager.deleteTransaction(company, info.id);
			
			// refresh view
            AppUtils.openContactView(this, entityId, 1, "payments");

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vendorpayments);

		// Extract data from extras
		Bundle extras = getIntent().getExtras();

		// Without the extra, entityId stays 0.
		if (extras != null)
			entityId = extras.getLong("entity");

		// add list header

		View headerView = addListHeader(R.layout.row_header_simple);

		((TextView) headerView.findViewById(R.id.text1))
				.setText(R.string.payment);

		((TextView) headerView.findViewById(R.id.text2))
				.setText(R.string.amount_lbl);

		((TextView) headerView.findViewById(R.id.text3))
				.setText(R.string.date);

		// register context menu on list
		registerForContextMenu(getListView());

		// Runs after the header is added, since loadPayments sets the list adapter.
		loadPayments();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ctx_list_customerpayments, menu);
	}

	// handles clicking on one of the lines
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Cursor payment = (Cursor) getListAdapter().getItem(position - 1);
		long invoiceId = AppUtils.getLongColumn(payment, "TNX_ID");

		if (payment.moveToFirst()) {
			AppUtils.openVendorPaymentEdit(this, invoiceId, id, entityId);
		}
	}

	private void loadPayments() {
		// The activity manages the cursor's lifecycle.
		Cursor managedCursor = dataManager.getVendorPayments(company.getUserId(), entityId);
		startManagingCursor(managedCursor);

		double totalPaid = dataManager.getVendorPaymentTotal(company.getUserId(), entityId);
		double totalDue = dataManager.getOpenPurchaseTotal(company.getUserId(), entityId);

		// overriding text value
		TextView totalDueTxt = (TextView) findViewById(R.id.customerview_totaldue);
		TextView totalPaidTxt = (TextView) findViewById(R.id.customerview_totalpaid);
		TextView balanceTxt = (TextView) findViewById(R.id.customerview_balance);

		totalDueTxt.setText(numberFormat.format(totalDue));
		totalPaidTxt.setText(numberFormat.format(totalPaid));
		// Balance is due minus paid; e.g. 500.00 due and 320.00 paid show 180.00, and overpayment
		// shows a negative value.
		balanceTxt.setText(numberFormat.format(totalDue - totalPaid));

		String[] from = new String[] { "name", "tranamount",
				"trandate", "TNX_TRANID" };
		int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };

		// now create an array adapter and set it to display using our row
		SimpleCursorAdapter results = new SimpleCursorAdapter(this,
				R.layout.list_item_simple, managedCursor, from, to);

		// Only amount and date are formatted here; returning false for other views leaves name and
		// TNX_TRANID to the adapter's default text binding.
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
