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
 * Payments tab of a purchase order: the vendor payments linked to it, with the order amount, the
 * total paid and the balance. transactionId comes from the "transaction" extra.
 */
public class POPaymentsActivity extends BaseSimpleListActivity {

	private long transactionId;
	private long vendorId;

	/**
	 * A payment id of 0 makes the vendor payment editor add a new payment to this order.
	 */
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
			dataManager.deleteTransaction(company, info.id);
			loadPayments();
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vendorpayments);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			transactionId = extras.getLong("transaction");

		View headerView = addListHeader(R.layout.row_header_simple);

		((TextView) headerView.findViewById(R.id.text1))
				.setText(R.string.payment);

		((TextView) headerView.findViewById(R.id.text2))
				.setText(R.string.amount_lbl);

		((TextView) headerView.findViewById(R.id.text3))
				.setText(R.string.date);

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

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Position 0 is the header row.
		if (position > 0) {
			AppUtils.openVendorPaymentEdit(this, transactionId, id, vendorId);
		}
	}

	private void loadPayments() {
		double orderAmount = 0;
		Cursor order = dataManager.queryTransactionDetails(transactionId);
		if (order.moveToFirst()) {
			orderAmount = AppUtils.getDoubleColumn(order, "tranamount");
			vendorId = AppUtils.getLongColumn(order, "entity");
		}
		order.close();

		Cursor managedCursor = dataManager.queryVendorPayments(transactionId);
		startManagingCursor(managedCursor);

		// The paid total is the sum of the payments listed.
		double totalPaid = 0;
		for (int i = 0; i < managedCursor.getCount(); i++) {
			managedCursor.moveToPosition(i);
			totalPaid += AppUtils.getDoubleColumn(managedCursor, "tranamount");
		}

		((TextView) findViewById(R.id.customerview_totaldue)).setText(numberFormat.format(orderAmount));
		((TextView) findViewById(R.id.customerview_totalpaid)).setText(numberFormat.format(totalPaid));
		((TextView) findViewById(R.id.customerview_balance)).setText(numberFormat.format(orderAmount - totalPaid));

		String[] from = new String[] { "name", "tranamount", "trandate", "tranmemo" };
		int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };

		SimpleCursorAdapter results = new SimpleCursorAdapter(this,
				R.layout.list_item_simple, managedCursor, from, to);

		// Only the amount and date views are formatted here; method name and memo bind as text.
		results.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				int id = view.getId();
				if (id == R.id.text3) {
					((TextView) view).setText(AppUtils.formatDateWithPattern(company,
							cursor.getString(cursor.getColumnIndex("trandate"))));
					return true;
				} else if (id == R.id.text2) {
					((TextView) view).setText(numberFormat.format(
							cursor.getDouble(cursor.getColumnIndex("tranamount"))));
					return true;
				}
				return false;
			}
		});

		setListAdapter(results);
	}
}
