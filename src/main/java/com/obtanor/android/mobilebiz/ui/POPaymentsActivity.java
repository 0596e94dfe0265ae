/*
 * Lists the vendor payments of one purchase order by reusing the customer payments screen.
 * onCreate reads the order id, then loadPayments looks up the order's amount and vendor, queries
 * the order's payments, sums them and passes the list and totals to showPayments. Adding, editing
 * and opening a payment all go to the vendor payment editor with the order id and vendor. Deleting
 * removes the payment's transaction and reloads the list. vendorId stays 0 until loadPayments has
 * found the order row.
 */
package com.obtanor.android.mobilebiz.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;

/**
 * Payments tab of a purchase order: the vendor payments linked to it, with the order amount, the
 * total paid and the balance. transactionId comes from the "transaction" extra. The layout, the
 * list header, the context menu, the reload on resume and the list are the customer tab's.
 */
public class POPaymentsActivity extends CustomerPaymentsActivity {

	/**
	 * Purchase order whose payments are listed; stays 0 when the intent carries no extras.
	 */
	private long transactionId;
	/**
	 * Vendor of the order, taken from its entity column in loadPayments; 0 until a load finds the
	 * order.
	 */
	private long vendorId;

	/**
	 * A payment id of 0 makes the vendor payment editor add a new payment to this order.
	 */
	@Override
	public void onAddPaymentClick(View v) {
		AppUtils.openVendorPaymentEdit(this, transactionId, 0L, vendorId);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {

		case R.id.menu_edit:
			AppUtils.openVendorPaymentEdit(this, transactionId, info.id, vendorId);
			return true;

		case R.id.menu_delete:
			// info.id is the row id of the pressed payment, which is deleted as a transaction; the
			// list is then queried again so the paid total and balance follow.
			dataManager.deleteTransaction(company, info.id);
			loadPayments();
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			transactionId = extras.getLong("transaction");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the vendor payment, not the customer tab's payment. Position 0 is the header row.
		if (position > 0) {
			AppUtils.openVendorPaymentEdit(this, transactionId, id, vendorId);
		}
	}

	@Override
	protected void loadPayments() {
		double orderAmount = 0;
		Cursor order = dataManager.queryTransactionDetails(transactionId);
		// When the order row is missing, the amount stays 0 and vendorId keeps its previous value.
		if (order.moveToFirst()) {
			orderAmount = AppUtils.getDoubleColumn(order, "tranamount");
			vendorId = AppUtils.getLongColumn(order, "entity");
		}
		order.close();

		Cursor managedCursor = dataManager.queryVendorPayments(transactionId);
		// The activity manages this cursor because it backs the list, so unlike the order cursor
		// it is not closed here.
		startManagingCursor(managedCursor);

		// The paid total is the sum of the payments listed.
		double totalPaid = 0;
		for (int i = 0; i < managedCursor.getCount(); i++) {
			managedCursor.moveToPosition(i);
			totalPaid += AppUtils.getDoubleColumn(managedCursor, "tranamount");
		}

		showPayments(managedCursor, orderAmount, totalPaid, "tranmemo");
	}
}
