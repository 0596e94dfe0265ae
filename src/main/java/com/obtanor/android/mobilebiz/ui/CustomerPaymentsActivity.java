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
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;

/**
 * Payments tab of a customer: the customer's payments together with the total due on invoices
 * and cash sales, the total paid and the balance. entityId comes from the "entity" extra and
 * stays 0 without extras. The customer counterpart of VendorPaymentsActivity; POPaymentsActivity
 * lists a purchase order's payments through showPayments.
 */
public class CustomerPaymentsActivity extends BaseSimpleListActivity {

	private long entityId;

	public void onAddPaymentClick(View v) {
		AppUtils.openPaymentAdd(this, entityId);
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
		// info.id is the payment row id. TNX_ID is the document the payment is applied to.
		long invoiceId = AppUtils.getLongColumn(payment, "TNX_ID");

		switch (item.getItemId()) {

		case R.id.menu_edit:
			AppUtils.openNewPayment(this, invoiceId, info.id);
			return true;

		case R.id.menu_delete:
			dataManager.deleteTransaction(company, info.id);

			// refresh view on its payments tab
			AppUtils.openContactView(this, entityId, 2, "payments");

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
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so payments added from this tab show up.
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

		// Position 0 is the header row, so list position 1 is cursor row 0.
		if (position < 1) {
			return;
		}
		Cursor payment = (Cursor) getListAdapter().getItem(position - 1);
		long invoiceId = AppUtils.getLongColumn(payment, "TNX_ID");
		AppUtils.openNewPayment(this, invoiceId, id);
	}

	/**
	 * Lists the customer's payments with the total due, the total paid and the balance.
	 */
	protected void loadPayments() {
		Cursor managedCursor = dataManager.queryCustomerPayments(company.getUserId(), entityId);
		startManagingCursor(managedCursor);

		double totalPaid = dataManager.sumCustomerPayments(company.getUserId(), entityId);
		double totalDue = dataManager.getReceivablesTotal(company.getUserId(), entityId);
		showPayments(managedCursor, totalDue, totalPaid, "TNX_TRANID");
	}

	/**
	 * Shows the total due, the total paid and the balance, and lists the payments: name, amount,
	 * date and the column named lastColumn.
	 */
	protected void showPayments(Cursor managedCursor, double totalDue, double totalPaid, String lastColumn) {
		TextView totalDueTxt = (TextView) findViewById(R.id.customerview_totaldue);
		TextView totalPaidTxt = (TextView) findViewById(R.id.customerview_totalpaid);
		TextView balanceTxt = (TextView) findViewById(R.id.customerview_balance);

		totalDueTxt.setText(numberFormat.format(totalDue));
		totalPaidTxt.setText(numberFormat.format(totalPaid));
		// Balance is due minus paid.
		balanceTxt.setText(numberFormat.format(totalDue - totalPaid));

		String[] from = new String[] { "name", "tranamount",
				"trandate", lastColumn };
		int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };

		SimpleCursorAdapter results = new SimpleCursorAdapter(this,
				R.layout.list_item_simple, managedCursor, from, to);

		// Only the amount and date views are formatted here; name and lastColumn bind as text.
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
