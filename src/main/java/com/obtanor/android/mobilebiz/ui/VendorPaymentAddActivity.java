/*
 * Lets the user pay a vendor's open transactions. Each transaction is listed with its outstanding
 * balance, a check box and an amount field, and the chosen amounts are kept in paymentLines. On
 * save, each line becomes a vendor payment record passed to session.applyPayments.
 * loadOpenTransactions builds the rows and gives each row's views ids derived from the transaction
 * id, so the handlers can find them again with findViewById. Typing an amount or ticking a box
 * updates paymentLines and the totals through updateTotals. The pay method, date, lines and total
 * are kept in the saved instance state, which onCreate restores before the rows are built.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Applies a payment to the open transactions of a vendor.
 */
public class VendorPaymentAddActivity extends BaseActivity_ {

	// Vendor whose open transactions are being paid.
	private long vendorId;

	/**
	 * applyAmountView shows the sum of paymentLines, balanceView the summed outstanding balance of
	 * every listed transaction, and unappliedView how far the applied sum exceeds that balance.
	 */
	private TextView applyAmountView;
	private TextView balanceView;
	private TextView unappliedView;

	private Button payMethodButton;
	private Button dateButton;

	private static final int PAYMETHOD_DIALOG_ID = 1;

	private static final int DATE_DIALOG_ID = 2;

	/**
	 * Payment date parts in Calendar form, so payMonth is zero-based; they start as today and are
	 * changed by the date picker.
	 */
	private int payYear;
	private int payMonth;
	private int payDay;
	/**
	 * payMethodCursor feeds the selection dialog, while payMethodsCursor supplies the default
	 * method when none was chosen or restored.
	 */
	private Cursor payMethodCursor;
	private String payMethodName;
	
	/**
	 * Stored as the paymethod of every payment row written by applyPayment.
	 */
	private long payMethodId;

	private Cursor payMethodsCursor;

	private EditText memoField;
	private LinearLayout mainBlock;

	double paymentTotal;
	/**
	 * Amount to pay per transaction, keyed by transaction id as a string; a key stays only while
	 * its field holds a value, and the row's check box is kept ticked to match.
	 */
	Map<String, Double> paymentLines = new HashMap<String, Double>();

	/**
	 * Amount fields by transaction id, kept so onDestroy can detach amountWatcher from each.
	 */
	HashMap<String, View> amountFields = new HashMap<String, View>();

	/**
	 * Id of the row last focused or tapped; amountWatcher writes to this id's line, so it must be
	 * set before that field's text changes.
	 */
	String currentTransactionId;
			
	private TextWatcher amountWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence cs, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable inputs) {

			if (AppUtils.isNotBlank(currentTransactionId)) {
			String payAmount = inputs.toString();
			// The row's check box has id 300000 plus the transaction id, e.g. transaction 42 gives
			// 300042.
			CheckBox payCheck = (CheckBox) findViewById(Integer
					.valueOf(currentTransactionId) + 300000);

			// A lone "-" counts as empty, so a negative amount still being typed drops the line
			// instead of being parsed.
			if (AppUtils.isNotBlank(payAmount) && !payAmount.equalsIgnoreCase("-")) {
				double payAmt = AppUtils.parseAmount(inputs);
				paymentLines.put(currentTransactionId, payAmt);
				payCheck.setChecked(true);
				

			} else {
				paymentLines.remove(currentTransactionId);
				payCheck.setChecked(false);
				

			}

			updateTotals();
			}

		}
	};

	private TextWatcher totalsWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence cs, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable inputs) {
			updateTotals();

		}
	};

	// Remembers which transaction's amount field has focus
	private View.OnFocusChangeListener amountFocusListener = new View.OnFocusChangeListener() {

		// Runs on both gaining and losing focus; either way the id comes from the tag, e.g.
		// "amtpaid_42" gives "42".
		public void onFocusChange(View view, boolean hasFocus) {
			currentTransactionId = view.getTag().toString().replace("amtpaid_", "");
		}
	};

	/**
	 * Recomputes the applied total from paymentLines on every call rather than adjusting it, so
	 * added, changed and removed lines are all counted once.
	 */
	private void updateTotals() {

		// compute total
		
		paymentTotal = 0;

		for (double amount : paymentLines.values()) {
			paymentTotal += amount;
		}

		applyAmountView.setText(decimalFormat.format(paymentTotal));
		// Compared against the overall balance, not per line: lines of 40 and 60 give 100, and
		// with a balance of 80 the unapplied amount is 20; with 150 the difference is negative and
		// 0 is shown.
		double unapplied = paymentTotal - getBalance();

		unappliedView.setText(unapplied > 0 ? AppUtils.formatAmount(unapplied)
				: AppUtils.formatAmount(0));

	}
	
	/**
	 * Reads back the text loadOpenTransactions put in balanceView, parsing it with the same
	 * decimalFormat that produced it.
	 */
	private double getBalance(){
		String balance = this.balanceView.getText().toString();
		double balanceAmt = 0;		
		try {
			balanceAmt = decimalFormat.parse(balance).doubleValue();
		} catch (ParseException e) {
			// keep zero when the text is not a number
		}
		return balanceAmt;
		
	}
	
	private void applyPayment(){
		Calendar payDate = Calendar.getInstance();
		// Calendar.set changes only the date fields, so the current time of day is kept.
		payDate.set(payYear, payMonth, payDay);
		String memo = memoField.getText().toString();
		
		ArrayList<ContentValues> contentList = new ArrayList<ContentValues>();
		
		// Each entry becomes one vendor payment linked to its transaction through linkid; an empty
		// map gives an empty list, which is still passed on.
		for (String tran : paymentLines.keySet()) {
			Double amount = paymentLines.get(tran);
			ContentValues values = new ContentValues();
			values.put("tranmemo", memo);
			values.put("trantype", "vendorpayment");
			values.put("entity", vendorId);
			values.put("paymethod", payMethodId);
			values.put("linkid", tran);
			values.put("trandate", AppUtils.formatDateTime( payDate.getTime()));
			// The due date gets the same value as the transaction date.
			values.put("tranduedate", AppUtils.formatDateTime( payDate.getTime()));
			values.put("tranamount", amount);
	
			contentList.add(values);
		}
		
		// now apply payment
		
		boolean success = session.applyPayments(contentList, company);
		
		// On success the vendor's payments are opened and this screen returns RESULT_OK; on
		// failure it stays open with all entries intact.
		if (success) {
			AppUtils.showToast(this, this.getString(R.string.payment_applied_msg));
			// show the vendor's payments and close this screen
			AppUtils.openContactView(this, vendorId, 1, "payments");
			setResult(RESULT_OK, null);
			this.finish();
		} else {
			AppUtils.showToast(this, "Failed to apply the paymentLines.");
		}
		
	}

	/**
	 * Looks up the vendor by vendorId and the company user and shows its entityid on the
	 * pay_customer button; with no row the button text is left as it is.
	 */
	private void loadCustomerName() {
		Cursor vendor = session.findCustomerDetails(vendorId, company.getUserId());
		if (vendor.moveToFirst()) {
			String vendorName = AppUtils.getStringColumn(vendor, "entityid");
			Button payCustomer = (Button) this.findViewById(R.id.pay_customer);
			payCustomer.setText(vendorName);
		}
	}

	protected void updateDateButton() {
		Calendar payDate = Calendar.getInstance();
		payDate.set(payYear, payMonth, payDay);
		dateButton.setText(AppUtils.formatDate(company, payDate.getTime()));
	}

	/**
	 * A known name, restored or chosen, is shown as is; otherwise the id and name are read from
	 * the current row of payMethodsCursor.
	 */
	protected void updatePayMethodButton() {
		if (!AppUtils.isBlank(payMethodName)) {
			payMethodButton.setText(payMethodName);
			return;
		}
		payMethodId = payMethodsCursor.getLong(payMethodsCursor
				.getColumnIndex("_id"));
		payMethodName = payMethodsCursor.getString(payMethodsCursor
				.getColumnIndex("name"));
		payMethodButton.setText(payMethodName);
	}

	/**
	 * Tap handler that sets the current id as the focus listener does, so later typing goes to
	 * this row's line.
	 */
	public void onAmountPaidClick(View amoutPaid) {
		currentTransactionId =  amoutPaid.getTag().toString().replace("amtpaid_", "");
	}

	/**
	 * Ticking copies the row's balance into its amount field; unticking clears and disables the
	 * field and drops the line.
	 */
	public void onCheckClick(View check) {
		CheckBox payCheck = (CheckBox) check;
		currentTransactionId = payCheck.getTag().toString().replace("check_", "");
		
		// Ids follow the row offsets, e.g. transaction 42 gives balance view 100042 and amount
		// field 200042.
		TextView balance = (TextView) findViewById(Integer
				.valueOf(currentTransactionId) + 100000);
		EditText payAmount = (EditText) findViewById(Integer
				.valueOf(currentTransactionId) + 200000);

		boolean checked = payCheck.isChecked();

		double balanceAmount = 0;
		try {
			balanceAmount = decimalFormat.parse(balance.getText().toString()).doubleValue();
		} catch (ParseException e) {
			// keep zero when the text is not a number
		}

		updateTotals();

		// setText also fires amountWatcher for the same id, which stores or removes the same line;
		// the explicit put and remove keep the map right either way.
		if (checked) {
			paymentLines.put(currentTransactionId, balanceAmount);
			payAmount.setText(AppUtils.formatAmount(balanceAmount));
			payAmount.setEnabled(true);
			
		} else {
			payAmount.setText("");
			payAmount.setEnabled(false);
			paymentLines.remove(currentTransactionId);
		}

		updateTotals();
		
		applyAmountView.setText(decimalFormat.format(paymentTotal));

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate, ahead of any view creation.
		Screens.applyThemeFromPreferences(this);

		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras vendorId stays 0.
			vendorId = extras.getLong("vendor");
		}

		setTitle(R.string.issue_payment_hdr);

		// Keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Calendar payDate = Calendar.getInstance();
		payYear = payDate.get(Calendar.YEAR);
		payMonth = payDate.get(Calendar.MONTH);
		payDay = payDate.get(Calendar.DATE);

		// Restored before the rows are built, so loadOpenTransactions can put saved amounts back
		// into the new rows.
		if (savedInstanceState != null) {
			payMethodId = savedInstanceState.getLong("payMethodId");
			payMethodName = savedInstanceState.getString("payMethodName");
			payYear = savedInstanceState.getInt("payYear");
			payMonth = savedInstanceState.getInt("payMonth");
			payDay = savedInstanceState.getInt("payDay");
			paymentLines = (Map<String, Double>) savedInstanceState.getSerializable("paymentLines");
			paymentTotal = savedInstanceState.getDouble("paymentTotal");
			currentTransactionId = savedInstanceState.getString("currentTransactionId");
		}

		this.setContentView(R.layout.activity_payment_apply);

		// Queried before updatePayMethodButton, which may read payMethodsCursor.
		payMethodCursor = session.searchPayMethods(company, null);
		payMethodsCursor = session.queryPaymethods(company.getUserId(), 1);

		applyAmountView = (TextView) findViewById(R.id.pay_applyamount);

		dateButton = (Button) this.findViewById(R.id.pay_date);
		payMethodButton = (Button) this.findViewById(R.id.pay_method);
		memoField = (EditText) this.findViewById(R.id.pay_memo);
		balanceView = (TextView) this.findViewById(R.id.pay_balanceamount);
		unappliedView = (TextView) this.findViewById(R.id.pay_unappliedamount);
		mainBlock = (LinearLayout) this.findViewById(R.id.pay_mainblock);

		// The views above must be found first, because these helpers write to them.
		this.loadCustomerName();

		this.updatePayMethodButton();

		this.updateDateButton();

		// load content
		this.loadOpenTransactions(company.getUserId());
		
		


	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case PAYMETHOD_DIALOG_ID:
			// Preselects the dialog row whose _id matches payMethodId.
			int payMethod = AppUtils.findRowIndex(payMethodCursor, ("" + payMethodId));
			return new AlertDialog.Builder(VendorPaymentAddActivity.this)
			
					.setTitle(R.string.tnx_pay_select_method_hdr)
					.setSingleChoiceItems(payMethodCursor, payMethod, "name", new DialogInterface.OnClickListener() {
										
						// Moves the dialog cursor to the chosen row and copies its id and name
						// before refreshing the button.
						public void onClick(DialogInterface dialog, int which) {
							payMethodCursor.moveToPosition(which);
							payMethodId = Long.valueOf(AppUtils.getStringColumn(payMethodCursor, "_id"));
							payMethodName = AppUtils.getStringColumn(payMethodCursor, "name");
							updatePayMethodButton();
							dialog.dismiss();
						}
					}).create();

		case DATE_DIALOG_ID:
			// Opens at the stored date parts; dateSetListener writes the picked date back.
			return new DatePickerDialog(this, dateSetListener, payYear, payMonth, payDay);
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_apply_payment, menu);
		return true;
	}
	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int month,
				int day) {
			payYear = year;
			payMonth = month;
			payDay = day;
			updateDateButton();
		}
	};

	public void onDateClick(View view) {
		showDialog(DATE_DIALOG_ID);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Detaches amountWatcher from every registered field.
		for (View view : amountFields.values()) {
			EditText field = (EditText) view;
			if (field != null) {
				field.removeTextChangedListener(amountWatcher);
			}
		}
		applyAmountView.removeTextChangedListener(totalsWatcher);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Cancel returns RESULT_CANCELED without saving anything.
		case R.id.menu_cancel:
			setResult(RESULT_CANCELED, null);
			finish();
			return true;

		case R.id.menu_save:
			applyPayment();
			return true;

		case android.R.id.home:
			// The Up button closes this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onPayMethodClick(View view) {
		showDialog(PAYMETHOD_DIALOG_ID);
	}

	@Override
	public void onSaveClick(View view) {
		this.applyPayment();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Keys match those read in onCreate; the lines map is stored as one serializable value.
		outState.putLong("payMethodId", payMethodId);
		outState.putString("payMethodName", payMethodName);
		outState.putInt("payYear", payYear);
		outState.putInt("payMonth", payMonth);
		outState.putInt("payDay", payDay);
		outState.putSerializable("paymentLines", (Serializable) paymentLines);
		outState.putDouble("paymentTotal", paymentTotal);
		outState.putString("currentTransactionId", currentTransactionId);
		
	}

	/**
	 * Adds one row per open transaction for this user and vendor, then shows the count and summed
	 * balance and refills any restored amounts.
	 */
	private void loadOpenTransactions(long customerId) {
		Cursor trans = session.queryPurchaseOrders2(customerId, vendorId);

		int recordsToPay = trans.getCount();

		double totalBalance = 0;

		if (trans.moveToFirst()) {
			

			for (int i = 0; i < trans.getCount(); i++) {
				trans.moveToPosition(i);

				long tranId = AppUtils.getLongColumn(trans, "_id");
				String tranNumber = AppUtils.getStringColumn(trans, "tranid");

				// Each balance is computed per transaction and summed, and the sum shown in
				// balanceView is what getBalance later reads.
				double balance = session.computeOutstandingBalance(tranId);

				View row = LayoutInflater.from(this).inflate(R.layout.list_payment_apply, null, false);

				row.setTag(trans);

				TextView tranNumberView = (TextView) row.findViewById(R.id.pay_tranid);
				CheckBox payCheck = (CheckBox) row.findViewById(R.id.pay_check);
				TextView balanceView = (TextView) row.findViewById(R.id.pay_amtbal);

				totalBalance += balance;

				EditText payAmount = (EditText) row.findViewById(R.id.pay_amtpaid);
				payAmount.addTextChangedListener(amountWatcher);
				payAmount.setOnFocusChangeListener(amountFocusListener);
				// Registered so onDestroy can detach the watcher.
				amountFields.put("" + tranId, payAmount);
				payAmount.setTag("amtpaid_" + tranId);
				balanceView.setTag("amtbal_" +  tranId);
				payCheck.setTag("check_" + tranId);
				
				// These need to be unique for android to correctly match
				balanceView.setId(100000 + (int ) tranId);
				// For example, transaction 42 gets ids 100042, 200042 and 300042; onCheckClick,
				// amountWatcher and the restore loop below find the views by these offsets.
				payAmount.setId(200000 + (int ) tranId);
				payCheck.setId(300000 + (int ) tranId);				

				tranNumberView.setText(tranNumber);
				balanceView.setText(decimalFormat.format(balance));
				mainBlock.addView(row);
			}
		}
		trans.close();

		TextView payCountView = (TextView) this
				.findViewById(R.id.pay_recordstopay);

		// Shows the number of transactions returned, zero included.
		payCountView.setText("" + recordsToPay);
		balanceView.setText(decimalFormat.format(totalBalance));
		
		// now check if one may have any values to load; with no current line, amountWatcher leaves
		// the restored amounts as they are until a paid field is focused or tapped
		currentTransactionId = null;
		for (Map.Entry<String, Double> entry : paymentLines.entrySet()) {
				String accountString = entry.getKey();
				Double amount =entry.getValue();
				
				// Only positive amounts are put back; each ticks its box, enables its field and
				// refreshes the totals.
				if (amount != null && amount > 0) {				
				EditText amt = (EditText) findViewById(Integer.valueOf(accountString) + 200000);
				amt.setEnabled(true);
				
				CheckBox check = (CheckBox) findViewById(Integer.valueOf(accountString) + 300000);
				amt.setText(AppUtils.formatAmount(amount));
				check.setChecked(true);
				updateTotals();
				}
			}
	}
}
