/*
 * Edits the tax settings of one transaction: the tax type, up to two tax rates, and the taxable
 * and tax-inclusive flags. onCreate loads the record by the id passed in the intent, fills the
 * views, and builds a list of the company's tax codes from which a rate can be picked into either
 * rate field. The chosen tax type is held as a label and a numeric id, both kept across recreation
 * in the saved instance state. updateTaxViews shows or hides the rate rows to match that type.
 * saveTaxApplication writes the values either as a plain update or, after a confirmation dialog,
 * through saveTransaction.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

public class SalesApplyTaxActivity extends BaseActivity_ {
	
	private long transactionId;
	private long entityId;
	private EditText tax1RateInput;
	private EditText tax2RateInput;
	/**
	 * Built from the company's tax codes; each option's value is the code's rate text, and its
	 * label is the name, the rate and a percent sign.
	 */
	private OptionList taxCodes;
	private EditText taxTypeInput;
	private Button taxTypeButton;
	private CheckBox taxInclusiveCheckBox;
	private CheckBox taxableCheckBox;
	
	/**
	 * Label and id of the chosen tax type; they are always set together and saved in
	 * onSaveInstanceState.
	 */
	private String selectedTaxType = null;
	private int selectedTaxTypeId;
	/**
	 * Read from the record only so that it can be written back unchanged on save.
	 */
	private boolean discountBeforeTax;
	private String[] taxTypeNames = null;
	/**
	 * Indexed by the position picked from the company_tax_types list, together with taxTypeNames,
	 * so that list must hold the same four entries in this order; position 2 maps to the two-tax
	 * label and id 3.
	 */
	private int[] taxTypeIds = {1, 2, 3, 4};
	private String transactionType;
	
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
		// Without extras the id keeps its default 0, which the check below rejects.
		transactionId = extras != null ? extras.getLong("transaction") : transactionId;

		//find transaction record
		Cursor transactionCursor = session.queryTransactionDetails(transactionId);
		
		//make sure we found the record
		if (transactionId == 0 || !transactionCursor.moveToFirst()) {
			// The cursor is closed and onCreate returns, so no view is touched when the record is
			// missing.
			transactionCursor.close();
			finish();
			return;
		}
		transactionType = AppUtils.getStringColumn(transactionCursor, "trantype");
		
		//setup activity layout
		setContentView(R.layout.activity_sales_applytax);
		
		//get tax type names from resource file
		taxTypeNames = new String[] {
				getString(R.string.taxtype_no_tax),
				getString(R.string.taxtype_one_tax),
				getString(R.string.taxtype_two_tax),
				getString(R.string.taxtype_two_tax_plus)
		};
		
		//get record values
		boolean taxable = AppUtils.getBooleanColumn(transactionCursor, "trantaxable");
		selectedTaxTypeId = AppUtils.getIntColumn(transactionCursor, "trantaxtype");
		
		//resolve tax type
		selectedTaxTypeId = AppUtils.resolveDefaultValue(taxable, selectedTaxTypeId);
		selectedTaxType = AppUtils.getTaxTypeLabel(this, selectedTaxTypeId);
		
		//check for instance state
		if (savedInstanceState != null) {
			selectedTaxType = savedInstanceState.getString("selectedTaxType");
			selectedTaxTypeId = savedInstanceState.getInt("selectedTaxTypeId");
		}
		
		//discount setting from the record
		discountBeforeTax = AppUtils.getBooleanColumn(transactionCursor, "applydiscb4tax");
		
		//get main data
		entityId = AppUtils.getLongColumn(transactionCursor, "entity");
		String transactionNumber = (String) AppUtils.getStringColumn(transactionCursor, "tranid");
		
		//set title
		setTitle(transactionNumber);
		actionBar.setSubtitle(R.string.tnx_menu_applytax_lbl);
		
		double tax1RateValue = AppUtils.getDoubleColumn(transactionCursor, "trantaxrate");
		double tax2RateValue = AppUtils.getDoubleColumn(transactionCursor, "trantax2rate");
		
		tax1RateInput = (EditText) findViewById(R.id.tran_tax1rate);
		tax2RateInput = (EditText) findViewById(R.id.tran_tax2rate);
		
		tax1RateInput.setText(AppUtils.formatDecimal(tax1RateValue));	
		tax2RateInput.setText(AppUtils.formatDecimal(tax2RateValue));	
		
		taxInclusiveCheckBox = (CheckBox) findViewById(R.id.tran_taxinclusive);
		taxInclusiveCheckBox.setChecked(AppUtils.getBooleanColumn(transactionCursor, "trantaxinc"));
		
		taxTypeInput = (EditText) findViewById(R.id.tran_taxtype);
		taxTypeButton = (Button) findViewById(R.id.tran_taxtype_btn);
		
		taxableCheckBox = (CheckBox) findViewById(R.id.tran_istaxable);
		
		// create global data for dialogs
		taxCodes = new OptionList();
		Cursor listCursor = session.findTaxCodes(company, null);
		// Each tax-code row becomes one option: a code named GST with rate 5 gets the label "GST
		// 5%" and the value "5".
		for (int i = 0; i < listCursor.getCount(); i++) {
			listCursor.moveToPosition(i);
			String code = AppUtils.getStringColumn(listCursor, "name");
			String rate = AppUtils.getStringColumn(listCursor, "rate");
			String text = code + " " + rate + "%";
			taxCodes.addOption(new ChoiceItem(rate, text));
		}
		listCursor.close();
		
		// Runs only after every view is found, because it sets the type button, the type input and
		// the taxable box.
		updateTaxViews();
		
		// Every value needed later has been copied into fields or views, so the record cursor is
		// closed here.
		transactionCursor.close();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("selectedTaxType", selectedTaxType);
		outState.putInt("selectedTaxTypeId", selectedTaxTypeId);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// save and cancel actions
		int groupId = 0;
		int menuItemOrder = Menu.NONE;
		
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
		case android.R.id.home:
			onCancelClick(null);
			break;
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Id 3 is the confirmation dialog whose yes button saves with applyToTransaction set to true.
	 */
	public void onSaveAndApplyClick(View view) {
		int dialogId = 3;
		showDialog(dialogId);
	}
	
	@Override
	public void onSaveClick(View view) {
		saveTaxApplication(false);
	}
	
	public void onCheckClick(View view) {
	}
	
	/**
	 * Dialog 4 is the tax-type picker; dialogs 1 and 2 below pick a tax code for the first and
	 * second rate.
	 */
	public void onTaxTypeClick(View view) {
		showDialog(4);
	}
	
	public void onTaxCodeClick(View view) {
		showDialog(1);
	}
	
	public void onTax2CodeClick(View view) {
		showDialog(2);
	}
	
	/**
	 * showDialog keeps each dialog once it is created, so the tax-code lists show taxCodes as it
	 * was built in onCreate.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id) {
		case 4:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.pref_select_tax_type_hdr)
					.setItems(R.array.company_tax_types, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							// Picking a type sets both its label and its id, then refreshes the
							// rows and the taxable box.
							selectedTaxType = taxTypeNames[position];
							selectedTaxTypeId = taxTypeIds[position];
							updateTaxViews();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							
						}
					})
					.create();
		case 1:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.pref_select_tax_code_hdr)
					.setItems(taxCodes.getLabels(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							applyTax1Code(position);
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.notset, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							// The "not set" button clears the first rate instead of choosing a
							// code.
							tax1RateInput.setText("");
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							
						}
					})
					.create();
		case 2:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.pref_select_tax_code_hdr)
					.setItems(taxCodes.getLabels(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							applyTax2Code(position);
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.notset, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							// Clears the second rate in the same way.
							tax2RateInput.setText("");
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							
						}
					})
					.create();		
		case 3:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.confirm_hdr)
					.setMessage(R.string.tnx_apply_tax_confirm)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The confirmed save goes through saveTransaction rather than a plain
							// update.
							saveTaxApplication(true);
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
		
		// Any unhandled id falls through to the base class.
		return super.onCreateDialog(id);
	}
	
	/**
	 * Puts the chosen label on the button and its id in the input, and unchecks taxable only for
	 * id 1 (no tax). It shows no rate row for id 1, the first row for id 2, and both rows for ids
	 * 3 and 4. Any other id leaves the row visibility unchanged.
	 */
	private void updateTaxViews() {
		taxTypeButton.setText(selectedTaxType);
		taxTypeInput.setText("" + selectedTaxTypeId);
		if (selectedTaxTypeId == 1) taxableCheckBox.setChecked(false); 
		else taxableCheckBox.setChecked(true);
		
		switch (selectedTaxTypeId) {
		case 1: //no tax
			AppUtils.setViewVisible(this, R.id.tran_tax1_row, false);
			AppUtils.setViewVisible(this, R.id.tran_tax2_row, false);
		break;
		case 2: //one tax
			AppUtils.setViewVisible(this, R.id.tran_tax1_row, true);
			AppUtils.setViewVisible(this, R.id.tran_tax2_row, false);
		break;
		case 3: //two taxes
			AppUtils.setViewVisible(this, R.id.tran_tax1_row, true);
			AppUtils.setViewVisible(this, R.id.tran_tax2_row, true);
		break;
		case 4: //two taxes plus
			AppUtils.setViewVisible(this, R.id.tran_tax1_row, true);
			AppUtils.setViewVisible(this, R.id.tran_tax2_row, true);
		break;
	}
	}
	
	private void applyTax1Code(int position) {
		ChoiceItem selectedTaxCode = taxCodes.getOption(position);
		// A code with a blank rate puts 0 into the field; otherwise its rate text is parsed and
		// reformatted to three decimal places.
		String rate = AppUtils.isBlank(selectedTaxCode.value) ? "0" : AppUtils.formatDecimalPlaces(Double.valueOf(selectedTaxCode.value), 3);
		tax1RateInput.setText(rate);
	}
	
	private void applyTax2Code(int position) {
		ChoiceItem selectedTaxCode = taxCodes.getOption(position);
		// Same as applyTax1Code, but it fills the second rate field.
		String rate = AppUtils.isBlank(selectedTaxCode.value) ? "0" : AppUtils.formatDecimalPlaces(Double.valueOf(selectedTaxCode.value), 3);
		tax2RateInput.setText(rate);
	}
	
	/**
	 * When false, the values go through updateTransaction; when true, through saveTransaction with
	 * the company. Both carry the record's id, entity and type.
	 */
	protected void saveTaxApplication(boolean applyToTransaction) {
		int taxable = taxableCheckBox.isChecked() ? 1 : 0;
		int taxInclusive = taxInclusiveCheckBox.isChecked() ? 1 : 0;
		
		// Both rate fields are read and saved even when their row is hidden for the chosen tax
		// type.
		String tax1Rate = tax1RateInput.getText().toString();
		String tax2Rate = tax2RateInput.getText().toString();
		
		ContentValues values = new ContentValues();
		values.put("_id", transactionId);
		values.put("entity", entityId);	
		values.put("trantype", transactionType);
		
		// The stored type is the id, not the label shown on the button.
		values.put("trantaxtype", selectedTaxTypeId);
		values.put("trantaxrate", AppUtils.formatDecimalPlaces(tax1Rate, 3));
		values.put("trantax2rate", (tax2Rate == null) ?  "" : AppUtils.formatDecimalPlaces(tax2Rate, 3));
			
		AppUtils.booleanToInt(taxable == 1);
		values.put("trantaxable", taxable);
		AppUtils.booleanToInt(taxInclusive == 1);
		values.put("trantaxinc", taxInclusive);
		// The discount flag read at load time is written back so that the save keeps it.
		values.put("applydiscb4tax", discountBeforeTax);
		
		// On success either path reopens the transaction's document and closes this screen; on
		// failure the form stays open with a failure message.
		if (!applyToTransaction) {
			boolean result = session.updateTransaction(values);
			if (result) {
				AppUtils.showToast(this, getString(R.string.record_update_success_msg));
				AppUtils.openCustomerDocument(this, transactionId);
				finish();
			} else {
				AppUtils.showToast(this, getString(R.string.record_update_failed_msg));
			}
		} else {
			boolean result = session.saveTransaction(company, values);
			if (result) {
				AppUtils.showToast(this, getString(R.string.tnx_apply_tax_success_msg));
				AppUtils.openCustomerDocument(this, transactionId);
				finish();
			} else {
				AppUtils.showToast(this, getString(R.string.tnx_apply_tax_failed_msg));
			}
		}
	}
}
