/*
 * Records one customer payment and spreads it across that customer's open invoices. onCreate
 * restores any saved state, loads the customer, payment method and date, then builds one row per
 * open invoice whose view ids are the record id plus a fixed offset. Checkbox clicks and typing in
 * the amount fields keep paymentLines, a map from record id string to amount, in step with the
 * screen, and updateTotals compares its sum with the total open balance. Saving turns each map
 * entry into a ContentValues row and passes the list to session.insertPayments; on success the
 * customer's payments are opened and the screen finishes.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class PaymentAddActivity extends BaseActivity_ {
    /**
     * Read from the intent extra "customer"; it stays 0 when the intent has no extras.
     */
    private long customerId;
	/**
	 * Record id of the row last touched, set by focus, amount click or checkbox; amountWatcher
	 * uses it to know which line an edit belongs to.
	 */
	String currentTransactionId;
	/**
	 * Sum of the paymentLines values, recomputed by updateTotals.
	 */
	double paymentTotal;

	// Dialogs
	private static final int DIALOG_SELECT_METHOD = 1;
	private static final int DIALOG_DATE = 2;
	
	private Button dateButton;
	/**
	 * Year, zero-based month and day as Calendar uses them; DatePickerDialog takes and returns the
	 * same form.
	 */
	private int payYear;
	private int payMonth;
	private int payDay;
	
	private EditText memoField;
	private TextView balanceView;
	private TextView unappliedView;
	private LinearLayout mainBlock;
	
	// Payment methods
	private Button payMethodButton;
	/**
	 * All payment methods; it backs the single-choice list in the method dialog.
	 */
	private Cursor payMethodCursor;
	private long payMethodId;
	private String payMethodName;
	/**
	 * Default payment method row, read by showPayMethod when no method name has been chosen or
	 * restored.
	 */
	private Cursor defaultPayMethodCursor;
	
	// Keep track of what's selected for payment, 
	// and what to pay on each record
	Map<String, Double> paymentLines = new HashMap<String, Double>();
	/**
	 * Each invoice's amount field keyed by record id, kept so onDestroy can detach amountWatcher
	 * from every field.
	 */
	HashMap<String, View> amountFields = new HashMap<String, View>();
	
	private TextView applyAmountView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// use it.
		Screens.applyThemeFromPreferences(this);

		super.onCreate(savedInstanceState);
	    
	    ActionBar mActionBar = getActionBar();
	    mActionBar.setDisplayHomeAsUpEnabled(true);
	    mActionBar.setDisplayShowHomeEnabled(false);
	    
	    // Check intent
		setTitle(R.string.accept_payment_hdr);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			customerId = extras.getLong("customer");
		}
	    
		// Keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
			    );

		// Date default to today
		Calendar cal = Calendar.getInstance();
		payYear = cal.get(Calendar.YEAR);
		payMonth = cal.get(Calendar.MONTH);
		payDay = cal.get(Calendar.DAY_OF_MONTH);
		
		// Saved values replace the today default; the restored paymentLines map is shown again on
		// its rows at the end of loadTransactions.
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
		
	    setContentView(R.layout.activity_payment_apply);
	    // Both cursors are opened before showPayMethod and the method dialog read from them.
	    payMethodCursor = session.searchPayMethods(company, null);
		defaultPayMethodCursor = session.queryPaymethods(company.getUserId(), 1);

	    applyAmountView = (TextView) findViewById(R.id.pay_applyamount);
	    dateButton = (Button) findViewById(R.id.pay_date);
	    payMethodButton = (Button) findViewById(R.id.pay_method);
	    memoField = (EditText) findViewById(R.id.pay_memo);
	    balanceView = (TextView) findViewById(R.id.pay_balanceamount);
	    unappliedView = (TextView) findViewById(R.id.pay_unappliedamount);
	    
	    // Main container for individual apply lines.
	    mainBlock = (LinearLayout) findViewById(R.id.pay_mainblock);
	    
		// These calls need the views found above. loadTransactions runs last because it re-applies
		// the restored paymentLines to the rows it inflates.
		loadCustomer();
		showPayMethod();
		updateDateButton();
		loadTransactions(company.getUserId());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DATE:
			return new DatePickerDialog(this, dateListener, payYear, payMonth, payDay);
		case DIALOG_SELECT_METHOD:
			// Find current selection
			int position = AppUtils.findRowIndex(payMethodCursor, payMethodId + "");

			return new AlertDialog.Builder(this)
				.setTitle(R.string.tnx_pay_select_method_hdr)
				.setSingleChoiceItems(payMethodCursor, position, "name", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// item is the list position, so the cursor is moved there before its
						// columns are read.
						payMethodCursor.moveToPosition(item);
						payMethodId = Long.valueOf(AppUtils.getStringColumn(payMethodCursor, "_id"));
						payMethodName = AppUtils.getStringColumn(payMethodCursor, "name");
						
						// payMethodName is now set, so showPayMethod only updates the button text.
						showPayMethod();
						dialog.dismiss();
					}
				})
				.create();
		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Update total amount of payment and amount not applied to any transaction.
	 */
	private void updateTotals() {
		// Update the amounts
		paymentTotal = 0.0;
		// Example: lines {"12": 50.0, "15": 25.5} give a total of 75.5.
		for (Double amount : paymentLines.values()) {
			paymentTotal += amount;
		}
		applyAmountView.setText(decimalFormat.format(paymentTotal));
		
	    // Only the part of the payment above the total open balance counts as unapplied. A total
	    // of 120 against a balance of 100 shows 20; a total of 80 shows 0.
	    double remaining = paymentTotal - readBalance();
	    unappliedView.setText( (remaining > 0) ? AppUtils.formatAmount(remaining) : AppUtils.formatAmount(0.0) );
	}

	/**
	 * Parse balance amount string and return the number.
	 */
	private double readBalance() {
		// Parse format string back to number
	    double amount = 0.0;
	    // The text was written with decimalFormat in loadTransactions, so the same format parses
	    // it back; a parse failure yields 0.
	    String balanceString = balanceView.getText().toString();
	    try {
			amount = decimalFormat.parse(balanceString).doubleValue();
        } catch (ParseException e1) {
    		amount = 0.0;
        }
        return amount;   
	}
	
	private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			payYear = year;
			payMonth = monthOfYear;
			payDay = dayOfMonth;
			
			updateDateButton();
		}
	};
	
	/**
	 * Formats the passed date to change the date button's text.
	 */
	protected void updateDateButton() {
		// Replace date on the button
		Calendar cal = Calendar.getInstance();
		// cal.set changes only the date fields, so the current time of day is kept.
		cal.set(payYear, payMonth, payDay);
		dateButton.setText(AppUtils.formatDate(company, cal.getTime()));		
	}

	protected void showPayMethod() {
		// A chosen or restored name wins. Otherwise both the id and the name come from the default
		// method cursor.
		if (!AppUtils.isBlank(payMethodName)) {
			payMethodButton.setText(payMethodName);
		} else {
			payMethodId = defaultPayMethodCursor.getLong(defaultPayMethodCursor.getColumnIndex("_id"));
			payMethodName = defaultPayMethodCursor.getString(defaultPayMethodCursor.getColumnIndex("name"));
			payMethodButton.setText(payMethodName);
		}
	}
	
	/**
	 * Show DatePickerDialog when user clicks on date button.
	 * @param v The Date button.
	 */
	public void onDateClick(View v) {
		// Activity.showDialog builds each dialog id through onCreateDialog once and reuses that
		// instance afterwards.
		showDialog(DIALOG_DATE);
	}
	
	public void onPayMethodClick(View v) {
		showDialog(DIALOG_SELECT_METHOD);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.option_apply_payment, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.menu_save:
	            applyPayment();
	            return true;
	        case R.id.menu_cancel:
	            // Cancel reports RESULT_CANCELED, while the home button finishes without setting a
	            // result.
	            setResult(RESULT_CANCELED, null);
	            finish();
	            return true;
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onSaveClick(View v) {
		applyPayment();
	}
	
	private void applyPayment() {
        // Dates
		Calendar cal = Calendar.getInstance();
		// The same date is written as both trandate and tranduedate below.
		cal.set(payYear, payMonth, payDay);
	    
		// Memo
		String memo = memoField.getText().toString();
		
		// Build one payment line per selected transaction.
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
	    // One payment row per selected invoice; with no selections an empty list is passed to
	    // insertPayments.
	    for (String transactionId : paymentLines.keySet()) {
	    	Double amount = paymentLines.get(transactionId);
	    	
			// Build container.
			ContentValues values = new ContentValues();
			values.put("tranmemo", memo);
			values.put("trantype", "customerpayment");
			values.put("entity", customerId);
			values.put("paymethod", payMethodId);
			// The invoice's record id string, the same key used in paymentLines.
			values.put("linkid", transactionId);
			values.put("trandate", AppUtils.formatDateTime(cal.getTime()));
			values.put("tranduedate", AppUtils.formatDateTime(cal.getTime()));
			values.put("tranamount", amount);

			// Add to the list
			valuesList.add(values);
	    }
	    
	    // Write to db and see the results
	    if (session.insertPayments(valuesList, company)) {
	    	// Success
	    	AppUtils.showToast(this, getString(R.string.payment_applied_msg));
	    	
	    	// Opens the customer's payments
	    	AppUtils.openContactView(this, customerId, 2, "payments");
	    	
	    	// The result is set before finish so the calling screen receives it.
	    	setResult(RESULT_OK, null);
	    	finish();
	    } else {
	    	AppUtils.showToast(this, "Failed to apply the paymentLines.");
	    }

	}
	
	/**
	 * Loads this customer from the db of current company.
	 */
	private void loadCustomer() {
		// The customer button shows entityid; if no row is found, the button keeps its layout
		// text.
		Cursor cursor = session.findCustomerDetails(customerId, company.getUserId());
		if (cursor.moveToFirst()) {
		    String entityId = AppUtils.getStringColumn(cursor, "entityid");
		    
		    // Set customer name on button
		    Button select_customer_button = (Button) findViewById(R.id.pay_customer);
		    select_customer_button.setText(entityId);
		}
	}

	public void onAmountPaidClick(View v) {
		// The tag "amtpaid_<id>" is stripped down to the record id.
		currentTransactionId = v.getTag().toString().replace("amtpaid_", "");
	}
	
	/**
	 * Handles the checkbox
	 */
	public void onCheckClick(View v) {
	    CheckBox checkbox = (CheckBox) v;
		currentTransactionId = checkbox.getTag().toString().replace("check_", "");
		
		// Set and get the proper fields
		TextView amtBalanceView = (TextView) findViewById(Integer.valueOf(currentTransactionId) + 100000);
		EditText amtPaidView = (EditText) findViewById(Integer.valueOf(currentTransactionId) + 200000);

		boolean checked = checkbox.isChecked();
		double selectedBalance = 0;
	    try {
	    	// Parse format string back to number
			selectedBalance = decimalFormat.parse(amtBalanceView.getText().toString()).doubleValue();
        } catch (ParseException e1) {
        }
        
	    // Update totals before changing the state of the line.
	    updateTotals();
	    
	    // Checking a row fills its amount with the full open balance. Because that setText fires
	    // amountWatcher for the same currentTransactionId, the watcher also stores the amount and
	    // keeps the box checked. Unchecking sets empty text, so the watcher removes the line.
	    if (checked) {
	    	// Store selected balance
	    	paymentLines.put(currentTransactionId, selectedBalance);
	    	 
	    	// Set the value the view
	    	amtPaidView.setText(AppUtils.formatAmount(selectedBalance));
	    	amtPaidView.setEnabled(true);
	    } else {
	    	// Reset the line
	    	amtPaidView.setText("");
	    	amtPaidView.setEnabled(false);
	    	paymentLines.remove(currentTransactionId);
	    }

	    
	    // Update total
	    updateTotals();
	    applyAmountView.setText(decimalFormat.format(paymentTotal));
	}
	
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() { 
		public void onFocusChange(View v, boolean hasFocus) { 
			// Focus on an amount field selects its row, so later text edits are credited to that
			// record.
			currentTransactionId = v.getTag().toString().replace("amtpaid_", "");
		}
	};
	
	private TextWatcher amountWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Edits before any row has been selected are ignored.
			if (!AppUtils.isNotBlank(currentTransactionId)) return;
			String value = s.toString();
			
			// Record id plus 300000 is the row's checkbox id.
			CheckBox checkbox = (CheckBox) findViewById(Integer.valueOf(currentTransactionId) + 300000);
			
			// A lone "-" counts as empty, so a partly typed negative number is not parsed;
			// clearing the field removes the line and unchecks the box.
			if (AppUtils.isNotBlank(value) && !value.equalsIgnoreCase("-")) {
				// Parse value to double
				double amountPaid = AppUtils.parseAmount(s);
				
				// Accumulate amount
				paymentLines.put(currentTransactionId, amountPaid);
				
				// Make sure it's checked
				checkbox.setChecked(true);
			} else {
				// Remove entry, and remove checkbox
				paymentLines.remove(currentTransactionId);
				checkbox.setChecked(false);
			}
			// Totals are refreshed after every edit to an amount field.
			updateTotals();
		}
	};
	
	private TextWatcher totalWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateTotals();
		}
	};
	

    /**
     * Save the entered payment state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    	// These keys match the ones read back in onCreate.
    	outState.putLong("payMethodId", payMethodId);
    	outState.putString("payMethodName", payMethodName);
    	outState.putInt("payYear", payYear);
    	outState.putInt("payMonth", payMonth);
    	outState.putInt("payDay", payDay);
    	// The map is cast for putSerializable; the HashMap created above is Serializable.
    	outState.putSerializable("paymentLines", (Serializable) paymentLines);
    	outState.putDouble("paymentTotal", paymentTotal);
    	
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
		// Remove amount textwatchers
		for (View amountField : amountFields.values()) {
			if (amountField != null) {
				((EditText) amountField).removeTextChangedListener(amountWatcher);
			}
		}
		applyAmountView.removeTextChangedListener(totalWatcher);
    }

	/**
	 *  Load open transactions and inflate fields.
	 */
    private void loadTransactions(long companyId) {
		double totalBalance = 0;
		String tranId;
		double balance;
		long recordId;

		// The caller passes company.getUserId() as companyId.
		Cursor cursor = session.findInvoicesForEntity(companyId, customerId);
		int recordCount = cursor.getCount();
		if (cursor.moveToFirst()) {
			// moveToFirst only guards the empty case; each row is then reached by moving to its
			// position.
			for (int index = 0; index < cursor.getCount(); index++) {
				cursor.moveToPosition(index);
		    	
				recordId = AppUtils.getLongColumn(cursor, "_id");
				tranId = AppUtils.getStringColumn(cursor, "tranid"); 
				// The open balance comes from session.computeOpenBalance for each record, not from
				// a cursor column.
				balance = session.computeOpenBalance(recordId);

				View cell = LayoutInflater.from(this).inflate(R.layout.list_payment_apply, null, false);
				cell.setTag(cursor);
				
				TextView tranidView = (TextView) cell.findViewById(R.id.pay_tranid);
				CheckBox checkbox = (CheckBox) cell.findViewById(R.id.pay_check);
				TextView amtbalView = (TextView) cell.findViewById(R.id.pay_amtbal);

				totalBalance = totalBalance + balance;

				EditText amountPaidView = (EditText) cell.findViewById(R.id.pay_amtpaid);
				amountPaidView.addTextChangedListener(amountWatcher);
				amountPaidView.setOnFocusChangeListener(focusListener);
				// The key is the record id as a string, the same form used by paymentLines.
				amountFields.put(recordId + "", amountPaidView);
				
				// Set ids and tags before adding to layout.
				amountPaidView.setTag("amtpaid_" + recordId);
				amtbalView.setTag("amtbal_" + recordId);
				checkbox.setTag("check_" + recordId);

	            // Offsets give each row unique ids that onCheckClick and amountWatcher rebuild
	            // from the record id. Record 7 gets 100007 for the balance, 200007 for the amount
	            // field and 300007 for the checkbox.
	            amtbalView.setId(100000 + (int)recordId);
				amountPaidView.setId(200000 + (int)recordId);
				checkbox.setId(300000 + (int)recordId);

				// Assign values to the views.
				tranidView.setText(tranId);
				amtbalView.setText(decimalFormat.format(balance));
				mainBlock.addView(cell);
			}
		}
		
		// Close cursor
		cursor.close();
		
		// Show totals
		TextView recordstopayview = (TextView) findViewById(R.id.pay_recordstopay);
		// This counts every invoice the query returned, whatever its balance.
		recordstopayview.setText(recordCount + "");
		
		// Show the balance
		balanceView.setText(decimalFormat.format(totalBalance));
		
		// Check any transactions that have been toggled
		for (Map.Entry<String, Double> linePayment : paymentLines.entrySet()) {
			String key = linePayment.getKey();
			Double amount = linePayment.getValue();
			// Only restored lines with a positive amount are shown again; null or zero entries
			// stay in the map but their rows remain unchecked.
			if (amount != null && amount > 0) {
				EditText amountPaidView = (EditText) findViewById(Integer.valueOf(key) + 200000);
				amountPaidView.setEnabled(true);
				CheckBox checkbox = (CheckBox) findViewById(Integer.valueOf(key) + 300000);
				amountPaidView.setText(AppUtils.formatAmount(amount));
				checkbox.setChecked(true);
				// Totals are recomputed after each restored line, so the last pass shows the full
				// sum.
				updateTotals();
			}
		}
	}
	
}
