/*
 * Lets the user add or edit one payment against a transaction, chosen by the "transaction",
 * "payment" and "vendor" extras. onCreate loads the stored payment only on first creation, then
 * fills the date, method and amount controls from the pay fields, which hold all later edits.
 * Numbered managed dialogs (1 method, 2 date, 3 after-payment notice, 4 install prompt, 5
 * currency) write choices back into those fields and refresh the buttons. Saving checks the
 * method, writes a ContentValues row as an update or a create, then navigates away and finishes.
 * New payments can also be handed to an external payment app through a deep link.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendorPaymentEditActivity extends BaseActivity_ {

	/**
	 * Payment date parts in Calendar form; payMonth is zero-based (January is 0), as
	 * Calendar.MONTH returns it and DatePickerDialog expects it.
	 */
	private int payYear;
	private int payMonth;
	private int payDay;

	/**
	 * Name shown on the method button; when it is blank, updatePayMethodButton takes both the id
	 * and the name from payMethodCursor's current row.
	 */
	private String payMethodName;
	private EditText amountField;
	private Button payMethodButton;
	private Button dateButton;

	private EditText memoField;
	/**
	 * Used only to prefill an empty amount field: the stored payment amount when editing,
	 * otherwise the transaction's outstanding balance.
	 */
	private double tranAmount;
	private DecimalFormat formatter = new DecimalFormat("###.##");
	/**
	 * Id of the transaction the payment belongs to, written as "linkid"; an existing payment's own
	 * linkid replaces the value from the extras.
	 */
	private long transactionId;
	private long payMethodId;
	/**
	 * 0 or less means a new payment; after a successful create it holds the new row id.
	 */
	private long paymentId;
	/**
	 * methodsCursor also backs the method dialog, so choosing an item moves its position.
	 */
	private Cursor paymentCursor, transactionCursor, methodsCursor;
	/**
	 * Queried with the user id and 1; its current row supplies the fallback method when none has
	 * been chosen.
	 */
	Cursor payMethodCursor;
	/**
	 * When positive, saving returns to this contact's payments view instead of the transaction
	 * document.
	 */
	private long vendorId;

	/**
	 * Codes from the paypal_currencies array; selectedCurrencyIndex indexes into it and survives
	 * recreation through the saved state.
	 */
	private String[] currencies;
	/**
	 * Preference key under which onCreate reads the last currency and openPayPalHere writes the
	 * chosen one.
	 */
	private String currencyPrefKey;
	private int selectedCurrencyIndex = 0;

	/**
	 * Appends the fixed note to the memo, on a new line only when the memo already has text, so an
	 * empty memo gets the note with no leading line break.
	 */
	private void setPayPalMemo() {
		String memoValue = AppUtils.trimOrEmpty(AppUtils
				.getEditTextValue(memoField));

		String newId = memoValue
				+ (AppUtils.isNotBlank(memoValue) ? "\n"
						+ "Paid through PayPal Here " : "Paid through PayPal Here ");

		memoField.setText(newId);
	}

	/**
	 * Builds an invoice JSON with one item (quantity 1, the typed amount as unit price, zero tax)
	 * and opens a takePayment deep link with ACTION_VIEW. The returnUrl, encoded as one value,
	 * uses this app's scheme and carries the transaction id, amount, method id, memo and date in
	 * millis so a result can be matched to this payment. The {…} placeholders are left for the
	 * other app to fill. Any exception, from JSON building or from no matching activity, ends in a
	 * toast.
	 */
	private void openPayPalHere() {
		try {
			String amount = AppUtils.getEditTextValue(amountField);
			String user = AppUtils.getStringColumn(transactionCursor, "entityid");
			String userEmail = AppUtils.getStringColumn(transactionCursor, "email");
			String userPhone = AppUtils.getStringColumn(transactionCursor, "phone");
			String memo = AppUtils.getEditTextValue(memoField);
			String invoice = AppUtils.getStringColumn(transactionCursor, "tranid");

			String currencyCode = currencies[selectedCurrencyIndex];
			// date
			Calendar tranDate = Calendar.getInstance();
			// Calendar.getInstance keeps the current time of day, so date is the chosen day at the
			// present clock time, in millis.
			tranDate.set(payYear, payMonth, payDay);
			long date = tranDate.getTimeInMillis();

			// save currency
			preferences.edit().putString(currencyPrefKey, currencyCode);

			// invoice
			JSONObject invJson = new JSONObject();

			// The merchant email falls back to the synced EMAIL preference when the company record
			// has none.
			String email = company.getEmail();
			email = AppUtils.isBlank(email) ? SynchManager.getPref(this,
					SyncPref.EMAIL) : email;

			invJson.put("merchantEmail", email);

			invJson.put("payerEmail", userEmail);
			JSONArray itemsJson = new JSONArray();
			JSONObject firstItem = new JSONObject();
			// The item name joins the transaction's tranid and entityid, for example "PO-12 - 7".
			firstItem.put("name", invoice + " - " + user);
			firstItem.put("description", "Payment for " + invoice);
			firstItem.put("quantity", 1);
			firstItem.put("unitPrice", amount);
			firstItem.put("taxName", "Tax");
			firstItem.put("taxRate", "0");

			itemsJson.put(firstItem);
			invJson.put("itemList", itemsJson);
			invJson.put("currencyCode", currencyCode);
			invJson.put("paymentTerms", "DueOnReceipt");
			invJson.put("discountPercent", 0);
			String invoiceStr = invJson.toString();

			// paypalhere params
			String url = "paypalhere://takePayment?" + "&returnUrl="
					+ URLEncoder.encode(getString(R.string.app_scheme)
							+ "://paymentResult/?{result}?Type={Type}"
							+ "&InvoiceId={InvoiceId}" + "&Tip={Tip}"
							+ "&Email={Email}" + "&TxId={TxId}" + "&tnxid="
							+ transactionId + "&tnxpayamount=" + amount
							+ "&tnxpaymethod=" + payMethodId + "&tnxpaymemo="
							+ memo + "&tnxdate=" + date);

			// These parameters are appended after the encoded returnUrl; of them, only the invoice
			// JSON is URL-encoded.
			url += "&step=choosePayment";
			url += "&payerPhone=" + userPhone;
			url += "&invoice="
					+ URLEncoder.encode(invoiceStr);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.showToast(this, "Failed to open PayPal Here");
		}
	}

	/**
	 * The external payment block shows only for new payments and only when
	 * AppUtils.isIntentAvailable finds the external app's intent.
	 */
	private void updatePayPalBlock() {
		if (paymentId > 0) {
			// editing, hide paypal block
			AppUtils.setViewVisible(this, R.id.pay_paypal_block, false);
		} else {
			AppUtils.setViewVisible(this, R.id.pay_paypal_block,
					AppUtils.isIntentAvailable(this, "com.paypal.here"));
		}
	}

	/**
	 * Looks up the button in the inflated layout, so it can only run after setContentView.
	 */
	private void updateCurrencyButton() {
		Button b = (Button) this.findViewById(R.id.btn_paypal_currency);
		b.setText(currencies[selectedCurrencyIndex]);
	}

	/**
	 * Fills only a blank field, so an amount the user typed, or one restored after recreation, is
	 * kept.
	 */
	protected void fillDefaultAmount() {
		boolean isEmpty = AppUtils.isBlank(AppUtils
				.getEditTextValue(amountField));

		if (isEmpty)
			amountField.setText(AppUtils.formatPreciseOrKeep("" + tranAmount));
	}

	protected void updateDateButton() {
		Calendar tranDate = Calendar.getInstance();
		tranDate.set(payYear, payMonth, payDay);
		dateButton.setText(AppUtils.formatDate(company, tranDate.getTime()));

	}

	/**
	 * A name already set (by the stored payment, saved state or the method dialog) wins; otherwise
	 * id and name are both read from payMethodCursor so they match.
	 */
	protected void updatePayMethodButton() {
		if (!AppUtils.isBlank(payMethodName)) {
			payMethodButton.setText(payMethodName);
		} else {
			// default to the pay method cursor's current row
			payMethodId = payMethodCursor.getLong(payMethodCursor
					.getColumnIndex("_id"));
			payMethodName = payMethodCursor.getString(payMethodCursor
					.getColumnIndex("name"));
			payMethodButton.setText(payMethodName);
		}
	}

	/**
	 * Stores the picked date parts and relabels the date button; monthOfYear is zero-based like
	 * payMonth.
	 */
	private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			payYear = year;
			payMonth = monthOfYear;
			payDay = dayOfMonth;

			updateDateButton();
		}
	};

	/**
	 * Request code 1 is treated as the external payment app: result 0 (RESULT_CANCELED) shows a
	 * toast, -1 (RESULT_OK) opens notice dialog 3, and any other code does nothing.
	 */
	protected void onActivityResult(int area, int code, Intent data) {
		// PayPal Here activity
		if (area == 1) {
			if (code == 0) {
				// canceled
				AppUtils.showToast(this,
						"Payment by PayPal Here was cancelled.");
			} else if (code == -1) {
				// completed
				showDialog(3);
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window and its views are created with
		// it.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);

		final ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(false);

		// Today is the default date, replaced later by saved state or by the stored payment.
		Calendar tranDate = Calendar.getInstance();
		payYear = tranDate.get(Calendar.YEAR);
		payMonth = tranDate.get(Calendar.MONTH);
		payDay = tranDate.get(Calendar.DAY_OF_MONTH);

		// currency
		currencies = getResources().getStringArray(R.array.paypal_currencies);

		// The company currency wins; otherwise the saved preference, or "USD" when none is stored;
		// a code missing from the array selects index 0.
		String currencySymbol = company.getPaypalCurrency();
		String currency = AppUtils.isBlank(currencySymbol) ? preferences
				.getString(currencyPrefKey, "USD") : currencySymbol;

		selectedCurrencyIndex = indexOfCurrency(currency);

		// Saved state overrides the defaults above and, because the stored-payment load below is
		// skipped, the stored payment too.
		if (savedInstanceState != null) {
			payMethodId = savedInstanceState.getLong("payMethodId");
			payMethodName = savedInstanceState.getString("payMethodName");
			payYear = savedInstanceState.getInt("payYear");
			payMonth = savedInstanceState.getInt("payMonth");
			payDay = savedInstanceState.getInt("payDay");
			selectedCurrencyIndex = savedInstanceState
					.getInt("selectedPayPalCurrencyIndex");
		}

		setContentView(R.layout.activity_payment_edit);

		updateCurrencyButton();

		payMethodButton = (Button) findViewById(R.id.pay_method);
		dateButton = (Button) findViewById(R.id.pay_date);
		amountField = (EditText) findViewById(R.id.pay_amount);
		memoField = (EditText) findViewById(R.id.pay_memo);

		// Extract data from extras
		Bundle extras = getIntent().getExtras();
		// Without extras the ids keep their default 0, meaning a new payment with no vendor to
		// return to.
		transactionId = (extras != null) ? extras.getLong("transaction")
				: transactionId;
		paymentId = (extras != null) ? extras.getLong("payment") : paymentId;
		vendorId = (extras != null) ? extras.getLong("vendor") : vendorId;

		paymentCursor = session.queryTransactionPayment(paymentId);
		methodsCursor = session.queryAllPaymethods(company);
		payMethodCursor = session.queryPaymethods(company.getUserId(), 1);

		// Loads the stored payment only on first creation. tranAmount is not in the saved state,
		// so after recreation the balance below is used, which matters only if the amount field is
		// blank.
		if (savedInstanceState == null && paymentCursor.moveToFirst()) {
			transactionId = paymentCursor.getLong(paymentCursor
					.getColumnIndex("linkid"));
			payMethodId = paymentCursor.getLong(paymentCursor
					.getColumnIndex("paymethod"));
			payMethodName = paymentCursor.getString(paymentCursor
					.getColumnIndex("name"));
			tranAmount = paymentCursor.getDouble(paymentCursor
					.getColumnIndex("tranamount"));
			memoField.setText(paymentCursor.getString(paymentCursor
					.getColumnIndex("tranmemo")));
			Date paymentDate = AppUtils.parseDateTime(paymentCursor
					.getString(paymentCursor.getColumnIndex("trandate")));

			Calendar c = Calendar.getInstance();
			c.setTime(paymentDate);

			payYear = c.get(Calendar.YEAR);
			payMonth = c.get(Calendar.MONTH);
			payDay = c.get(Calendar.DAY_OF_MONTH);
		}

		// Queried only now because the stored payment may have replaced transactionId.
		transactionCursor = session.queryTransactionDetails(transactionId);

		// A zero amount, from a new payment or a stored payment of 0, falls back to the
		// transaction's outstanding balance; e.g. a 200.00 transaction with 50.00 paid gives
		// 150.00 if the balance is computed that way.
		tranAmount = tranAmount == 0 ? session
				.computeOutstandingBalance(transactionId) : tranAmount;

		// Runs after all fields and cursors are set, since each button reads them.
		updateDateButton();
		updatePayMethodButton();
		fillDefaultAmount();

		// keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Title is the transaction's tranid; the subtitle tells edit (paymentId > 0) from add.
		ab.setTitle(AppUtils.getStringColumn(transactionCursor, "tranid"));
		ab.setSubtitle(paymentId > 0 ? R.string.title_vendorpayment_edit
				: R.string.title_vendorpayment_add);
		updatePayPalBlock();
	}

	/**
	 * Managed dialogs are built once per id and reused by later showDialog calls, so each one
	 * reads fields such as payMethodId or the date only when first created; unknown ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 1:
			// Preselects the current method by matching its id against the cursor rows.
			int defaultIndex = AppUtils.findRowIndex(methodsCursor,
					"" + payMethodId);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.tnx_pay_select_method_hdr)
					.setSingleChoiceItems(methodsCursor, defaultIndex, "name",
							new DialogInterface.OnClickListener() {
								// Here id is the list position; the cursor is moved to it before
								// _id and name are read.
								public void onClick(DialogInterface d, int id) {
									methodsCursor.moveToPosition(id);
									payMethodId = Long.valueOf(AppUtils
											.getStringColumn(methodsCursor,
													"_id"));
									payMethodName = AppUtils.getStringColumn(
											methodsCursor, "name");
									updatePayMethodButton();
									d.dismiss();
								}
							}).create();
			break;

		case 2:
			dialog = new DatePickerDialog(this, dateListener, payYear,
					payMonth, payDay);
			break;

		case 3:
			// Notice shown after the external app reports success; "Add memo" appends the fixed
			// note to the memo, and the other button just closes.
			ScrollView messageView = AppUtils
					.createHtmlView(
							this,
							"Payment was done on PayPal Here.\n\n"
									+ "If the amount and payment type was changed on PayPal Here, please change it here too. And don't forget to save your changes when you're done.\n\n"
									+ "Click \"Add Memo\" to add PayPal Here on memo, otherwise just hit \"Done\".");

			dialog = new AlertDialog.Builder(this)
					.setTitle("PayPal Here payment")
					.setView(messageView)
					.setPositiveButton("Add memo",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									setPayPalMemo();
								}
							})
					.setNegativeButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case 4:
			// Install prompt: tries the market URI first and, if no app handles it, opens the
			// store's web page.
			dialog = new AlertDialog.Builder(this)
					.setMessage("PayPal Here app needs to be installed on this device.")
					.setPositiveButton("Get PayPal Here",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										startActivity(new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("market://details?id=com.paypal.here")));
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://play.google.com/store/apps/details?id=com.paypal.here")));
									}
								}
							})
					.setNegativeButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;

		case 5:
			// Currency picker; choosing an item stores its index, dismisses the managed dialog so
			// it can be reused, and relabels the currency button.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select currency for PayPal Here");

			builder.setSingleChoiceItems(currencies, selectedCurrencyIndex,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							selectedCurrencyIndex = item;
							dismissDialog(5);
							updateCurrencyButton();
						}
					});
			dialog = builder.create();
			break;
		}

		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_apply_payment, menu);
		return true;
	}

	// handles clicking on the date button
	public void onDateClick(View v) {
		showDialog(2);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		paymentCursor.close();
		transactionCursor.close();
		methodsCursor.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go home
			finish();
			break;

		case R.id.menu_save:
			onSaveClick(null);
			break;

		case R.id.menu_cancel:
			onCancelClick(null);
			break;
		}
		return true;
	}

	public void onPayByPaypalClick(View v) {
		boolean installed = AppUtils.isIntentAvailable(this, "com.paypal.here");

		if (installed) {
			openPayPalHere();
		} else {
			// not installed
			openPayPalHere();
		}
	}

	// handles clicking on the payment method button
	public void onPayMethodClick(View v) {
		showDialog(1);
	}

	@Override
	public void onSaveClick(View v) {
		savePayment(null, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("payMethodId", payMethodId);
		outState.putString("payMethodName", payMethodName);
		outState.putInt("payYear", payYear);
		outState.putInt("payMonth", payMonth);
		outState.putInt("payDay", payDay);
		outState.putInt("selectedPayPalCurrencyIndex", selectedCurrencyIndex);
	}

	public void onSelectCurrencyClick(View v) {
		showDialog(5);
	}

	/**
	 * Linear search by exact, case-sensitive match; a code not in the array returns 0, the first
	 * currency.
	 */
	private int indexOfCurrency(String currency) {
		for (int c = 0; c < currencies.length; c++) {
			if (currencies[c].equals(currency))
				return c;
		}

		return 0;
	}

	/**
	 * payAgentId and payAgentMsg are optional; when payAgentId is null those columns are left out.
	 * The only check is that a method is chosen; the amount and memo text are stored as typed.
	 * Whether the save works or not, it navigates away and finishes.
	 */
	private void savePayment(Integer payAgentId, String payAgentMsg) {
		String message = "";

		message += (payMethodId == 0) ? "Payment method is required.\n" : "";

		if (!AppUtils.isBlank(message)) {
			new AlertDialog.Builder(this).setTitle("Cannot save")
					.setPositiveButton("Ok", null)
					.setIcon(R.drawable.indicator_input_error)
					.setMessage(message).show();
		} else {
			Calendar tranDate = Calendar.getInstance();
			// clear() zeroes the time fields, so the stored date is midnight of the chosen day,
			// unlike the deep link date.
			tranDate.clear();
			tranDate.set(payYear, payMonth, payDay);

			String payAmount = AppUtils.getEditTextValue(amountField);
			String payMemo = AppUtils.getEditTextValue(memoField);

			ContentValues values = new ContentValues();
			values.put("tranamount", payAmount);
			values.put("tranmemo", payMemo);
			values.put("paymethod", payMethodId);
			values.put("linkid", transactionId);
			values.put("trandate", AppUtils.formatDateTime(tranDate.getTime()));

			if (payAgentId != null) {
				values.put("payagent", payAgentId);
				values.put("payagentmsg", payAgentMsg);
			}

			values.put("trandate", AppUtils.formatDateTime(tranDate.getTime()));

			// if we're editing, update instead of inserting
			if (paymentId > 0) {
				values.put("_id", paymentId);

				if (session.saveRecord(company, values, company.getUserId()))
					AppUtils.showToast(this,
							getString(R.string.payment_updated_msg));
				else
					AppUtils.showToast(this,
							getString(R.string.payment_not_updated_msg));
			} else {
				// createTransaction returns the new id; a value of 0 or less is reported as not
				// added.
				paymentId = session.createTransaction(values, company);
				if (paymentId > 0)
					AppUtils.showToast(this,
							getString(R.string.payment_added_msg));
				else
					AppUtils.showToast(this,
							getString(R.string.payment_not_added_msg));
			}

			// Returns to the vendor's payments when a vendor is known, else to the transaction
			// document's payments.
			if (vendorId > 0)
				AppUtils.openContactView(this, vendorId, 1, "payments");
			else
				AppUtils.openCustomerDocument(this, transactionId, "payments", false);

			finish();
		}
	}
}
