/*
 * Lets the user set a discount on one transaction record, loaded by the id passed in the launching
 * intent, either as a fixed amount or as a percentage of the sale total or of the pre-tax
 * subtotal. The record's cursor stays open for the activity's lifetime. resetForm fills the views
 * from it. Every edit, checkbox click or toggle click leads to updateDiscountDisplay, which
 * recomputes the base amount and the discount shown. Saving first asks for confirmation in a
 * dialog; saveDiscount then reads the computed discount back from its display view and writes it,
 * with the rate and flags, through the session.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.text.DecimalFormat;

public class SalesApplyDiscountActivity extends BaseActivity_ {

	private String transactionType;
	private long transactionId;
	private long entityId;
	private String transactionNumber;
	private TextView percentSignText;
	/**
	 * Refreshed from the before-tax checkbox on each recompute, so once the form is built the
	 * checkbox decides its value.
	 */
	private boolean discountBeforeTax;

	//views
	private CheckBox discountB4TaxCheckBox;
	private EditText discountInput;
	private ToggleButton percentToggle;
	private TextView discountValueText;
	/**
	 * Kept open after onCreate because resetForm and updateDiscountDisplay read the gross, tax and
	 * shipping columns from it on every recompute.
	 */
	private Cursor transactionCursor;
	private TextView amountLabel;
	private TextView amountText;

	// Sets the display format of the value.
	DecimalFormat decimalFormat2 = new DecimalFormat("##0.##");

	private TextWatcher discountWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit, including the setText done in resetForm, so the discount view
			// follows the typed value without a separate button.
			updateDiscountDisplay();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		
		//set home button in action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		
		//disable keyboard appearance initially
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//retrieve intent values
		Bundle extras = getIntent().getExtras();
		// Without extras the id stays at its default 0, which the check below treats as a record
		// that was not found.
		transactionId = extras != null ? extras.getLong("transaction") : transactionId;
		
		//find transaction record
		transactionCursor = session.queryTransactionDetails(transactionId);
		transactionType = AppUtils.getStringColumn(transactionCursor, "trantype");
		
		//make sure we found the record
		if (transactionId == 0 || !transactionCursor.moveToFirst()) finish();
		
		//setup activity layout
		setContentView(R.layout.activity_sales_applydiscount);
		
		//get main data
		entityId = AppUtils.getLongColumn(transactionCursor, "entity");
		transactionNumber = (String) AppUtils.getStringColumn(transactionCursor, "tranid");
		
		//set title
		setTitle(transactionNumber);
		actionBar.setSubtitle(R.string.tnx_menu_applydisc_lbl);
		
		// Must run after setContentView, because it looks up each view by id.
		resetForm();
	}
	

	/**
	 * Restores every view to the discount settings stored in the record, discarding unsaved edits;
	 * it also backs the reset button.
	 */
	private void resetForm() {

		double grossTotal = AppUtils.getDoubleColumn(transactionCursor, "trangrossamt");
		double discountAmt = AppUtils.getDoubleColumn(transactionCursor, "applydisc");
		boolean discountBeforeTax = AppUtils.getBooleanColumn(transactionCursor, "applydiscb4tax");
		double discountRate = AppUtils.getDoubleColumn(transactionCursor, "applydiscpct");
		boolean discIsPercent = AppUtils.getBooleanColumn(transactionCursor, "applydisc_ispct");
		
		this.discountBeforeTax = discountBeforeTax;
		
		// The base is the gross amount when the discount comes before tax, otherwise gross plus
		// both taxes and shipping. The stored discount is then added back: with gross 100, taxes
		// 8, no shipping and a stored after-tax discount of 5, the amount reads 113.
		double tranTotal = discountBeforeTax ? grossTotal : getTransactionTotal();
		tranTotal += discountAmt;

		discountB4TaxCheckBox = (CheckBox) findViewById(R.id.tran_discount_b4tax);

		boolean taxable = AppUtils.getBooleanColumn(transactionCursor, "trantaxable");
		int taxType = AppUtils.getIntColumn(transactionCursor, "trantaxtype");
		taxType = AppUtils.resolveDefaultValue(taxable, taxType);
		
		discountB4TaxCheckBox.setChecked(discountBeforeTax);

		amountLabel = (TextView) findViewById(R.id.tran_amount_text);
		if (discountBeforeTax) amountLabel.setText((CharSequence) "Sale Subtotal");
		else amountLabel.setText((CharSequence) "Sale Total");

		amountText = (TextView) findViewById(R.id.tran_amount);
		amountText.setText(amountFormat.format(tranTotal));
		
		percentSignText = (TextView) findViewById(R.id.tran_percentsign);
		
		percentToggle = (ToggleButton) findViewById(R.id.tran_percentage);
		percentToggle.setChecked(discIsPercent);

		discountValueText = (TextView) findViewById(R.id.tran_discount);
	
		discountInput = (EditText) findViewById(R.id.tran_discount_display);
		// The watcher is attached before setText, so the setText below already triggers a first
		// recompute.
		discountInput.addTextChangedListener(discountWatcher);
		// In percent mode the input shows the stored rate; in amount mode it shows the stored
		// amount.
		discountInput.setText(discIsPercent ? decimalFormat2.format(discountRate) : decimalFormat2.format(discountAmt));
		updateDiscountDisplay();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// save and cancel actions
		int groupId = 0;
		int menuItemOrder = Menu.NONE;

		// Item ids 1 and 2 are the ones matched in onOptionsItemSelected.
		menu.add(groupId, 1, menuItemOrder, "Save").setIcon(R.drawable.actbar_content_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(groupId, 2, menuItemOrder, "Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			onSaveAndApplyClick(null);
			break;
		case 2:
			onCancelClick(null);
			break;
		// The action-bar up arrow behaves the same as Cancel.
		case android.R.id.home:
			onCancelClick(null);
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Updates the amount and discount views from the current input.
	 */
	private void updateDiscountDisplay() {
		double tranTotal = getTransactionTotal();
		double subTotal = AppUtils.getDoubleColumn(transactionCursor, "trangrossamt");
		
		// The checkbox state is copied here so the field matches what is on screen.
		discountBeforeTax = discountB4TaxCheckBox.isChecked();
		
		if (discountBeforeTax) {
			tranTotal = subTotal;
			amountText.setText(amountFormat.format(tranTotal));
			amountLabel.setText((CharSequence) "Sale Subtotal");
		} else {
			amountText.setText(amountFormat.format(tranTotal));
			amountLabel.setText((CharSequence) "Sale Total");
		}

		double discountAmount = AppUtils.parseAmount(discountInput.getText());
		boolean percentage = percentToggle.isChecked();

		double discAmt = 0;
		// A percentage is taken of the base: with a base of 200 and an input of 15 in percent
		// mode, the discount is 200 * 0.15 = 30. In amount mode the input itself is the discount.
		// An empty or zero input gives 0 either way.
		if (percentage && discountAmount != 0) {
			discAmt = tranTotal * (discountAmount / 100);		
		} else {
			discAmt = discountAmount;
		}
		// The raw double is written here because saveDiscount parses this view back as the amount
		// to store.
		discountValueText.setText(String.valueOf(discAmt));
		
		percentSignText.setVisibility(percentage ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Adds both tax amounts, shipping and the gross amount from the record; for example 8 + 2 + 5
	 * + 100 = 115.
	 */
	private double getTransactionTotal() {
		double taxDue = AppUtils.getDoubleColumn(transactionCursor, "trantaxamt")
				+ AppUtils.getDoubleColumn(transactionCursor, "trantax2amt")
				+ AppUtils.getDoubleColumn(transactionCursor, "transhipamt")
				+ AppUtils.getDoubleColumn(transactionCursor, "trangrossamt");
		return taxDue;
	}

	/**
	 * Writes the discount fields together with the record's id, entity and type.
	 */
	protected void saveDiscount() {
		int discIsPercent = percentToggle.isChecked() ? 1 : 0;
		int discB4Tax = discountB4TaxCheckBox.isChecked() ? 1 : 0;

		// The amount comes from the display view, so it is the value updateDiscountDisplay last
		// computed and not the raw input.
		double discountAmt = parseAmount(discountValueText);
		// Any percent sign typed into the input is stripped before the rate is parsed.
		double discRate = AppUtils.parseDoubleOrZero(discountInput.getText().toString().replace("%", ""));

		ContentValues values = new ContentValues();
		values.put("_id", transactionId);
		values.put("entity", entityId);	
		values.put("trantype", transactionType);
		
		
		// A rate is stored only in percent mode; in amount mode the column gets an empty string.
		String rateText = discIsPercent != 0 ? AppUtils.formatAmount(discRate) : "";
		values.put("applydiscpct", rateText);
		
		values.put("applydisc", AppUtils.formatAmount(discountAmt));

		AppUtils.booleanToInt(discIsPercent != 0);
		values.put("applydisc_ispct", discIsPercent);
		AppUtils.booleanToInt(discB4Tax != 0);
		values.put("applydiscb4tax", discB4Tax);
		
		boolean result = session.saveTransaction(company, values);

		// On success the transaction's document is reopened and this screen closes. On failure the
		// form stays open so the user can try again.
		if (result) {
			AppUtils.showToast(this, getString(R.string.tnx_apply_disc_success_msg));
			AppUtils.openCustomerDocument(this, transactionId);
			finish();
		} else {
			AppUtils.showToast(this, getString(R.string.tnx_apply_disc_failed_msg));
		}
	}
	
	public void onResetClick(View v) {
		resetForm();
	}

    /**
     * Dialog id 2 is the confirmation built in onCreateDialog; nothing is saved until the user
     * answers yes.
     */
    public void onSaveAndApplyClick(View view) {
    	int dialogId = 2;
		showDialog(dialogId);
	}
    
    
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case 2:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_hdr)
			.setMessage(R.string.tnx_discount_apply_to_trans_confirm)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					saveDiscount();
					dialog.dismiss();	
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.create();
		}

		// Any id other than 2 falls through to the base class.
		return super.onCreateDialog(id);
	}
	
	
	
	/**
	 * Parses the text of a view as a double, or 0 if it isn't a number.
	 */
	private double parseAmount(TextView textView) {
		// A parse failure, such as empty text, is logged and the method returns 0.
		double result = 0;
		try {
			result = Double.valueOf(textView.getText().toString());	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public void onDiscountB4TaxClick(View view) {
		
		// Clicks on the checkbox and the toggle only recompute the display; updateDiscountDisplay
		// and saveDiscount read their state.
		updateDiscountDisplay();
	}
	public void onPercentClick(View view) {
				
		updateDiscountDisplay();
	}	
}
