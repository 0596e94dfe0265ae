/*
 * Edits one line of a sales or purchase transaction: the user picks an item through the product
 * search screen, a barcode scan or an item id passed in the intent, then adjusts quantity, rate,
 * taxes, discount, price level, cost, memo and custom fields, and the line is inserted or updated
 * through session. onCreate reads the transaction header first, then the existing line for edit or
 * copy, then the customer's price level, and then loads the item from the intent. A single
 * TextWatcher on the quantity, rate, discount and tax rate fields calls recalculateTotals, which
 * asks session.calculateTotals for the figures and stores the tax and discount amounts in fields
 * that validateAndSave later writes. Which optional rows are visible is kept in shared
 * preferences, one key per transaction type and row, and applied through toggleRowVisibility.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CustomFieldsManager;
import com.obtanor.android.mobilebiz.database.IdAmount;
import com.obtanor.android.mobilebiz.database.Measurements;
import com.obtanor.android.mobilebiz.database.NamedAmounts;
import com.obtanor.android.mobilebiz.database.OptionItem;
import com.obtanor.android.mobilebiz.database.PrefGroup;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class SalesEditLineActivity extends BaseActivity_ {

	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. The custom field
	 * date and time pickers use 1897 and 2873 in the same switches, so any new id must differ from
	 * those as well as from these.
	 */
	private static final int DIALOG_OUT_OF_STOCK_CONFIRM = 1;
	private static final int DIALOG_SELECT_PRICELEVEL = 2;
	private static final int DIALOG_LAST_PRICE = 4;


	/**
	 * Set in onCreateOptionsMenu and null before it. updateMenuVisibility checks for null because
	 * onCreate calls it before the menu exists, while showAllSaleRows and showAllPurchaseRows use
	 * it directly.
	 */
	private Menu optionsMenu;
	
	/**
	 * Label above the rate field; setupLastPriceLink turns its whole text into a link that opens
	 * the last price dialog.
	 */
	private TextView rateLabel;
	
	private TextView pctSignLabel;
	private LinearLayout tax1Row;
	private LinearLayout tax2Row;
	private CheckBox taxableCheckBox;
	private CheckBox taxable2CheckBox;

	/**
	 * rateField, quantityField, taxRateField and rate2Field carry amountWatcher, so any change to
	 * their text, whether typed or set in code, reruns recalculateTotals.
	 */
	private EditText rateField;
	private EditText quantityField;
	/**
	 * taxRateField holds the tax 1 percentage; taxAmountField holds the computed tax 1 amount and
	 * is disabled in onCreate.
	 */
	private EditText taxRateField;
	private EditText taxAmountField;
	/**
	 * Holds the tax 2 percentage; the computed tax 2 amount goes into taxRate2Field.
	 */
	private EditText rate2Field;
	
	/**
	 * discountField shows the discount amount computed by recalculateTotals, while
	 * discountValueField is what the user types: a percentage when discountIsPctToggle is checked,
	 * otherwise an amount.
	 */
	private EditText discountField;
	private EditText discountValueField;

	private ToggleButton discountIsPctToggle;

	private Button priceLevelButton;
	private Button selectItemButton;
	
	private TextView subtotalText;
	private TextView subtotalDisplay;
	private TextView totalField;
	private TextView totalDisplay;
	private EditText memoField;
	
	/**
	 * Shows the computed tax 2 amount and is disabled in onCreate, as taxAmountField is for tax 1.
	 */
	private EditText taxRate2Field;
	
	// COST
	private EditText costField;
	/**
	 * costField shows the per-unit purchase price; costAmountField shows the line cost from
	 * calculateTotals, which validateAndSave stores as itemcost.
	 */
	private EditText costAmountField;
	
	/**
	 * The three ids and lineIndex come from the intent extras "transaction", "transactionline" and
	 * "lineindex" in onCreate.
	 */
	private long transactionId;
	private long transactionLineId;
	private long entityId;
	/**
	 * 1 adds, 2 edits and 4 copies a line, as getTitleResId reads it. Only 2 updates the stored
	 * line in validateAndSave; 2 and 4 both prefill the form from the stored line.
	 */
	private int actionType;
	private int lineIndex;

	private String transactionType;
	private String transactionDisplayId;

	/**
	 * Default rates come from the item, the transaction or the company in applyTaxDefaults. The
	 * effective rates prefer the rate saved on the line and are what setTaxable puts in the
	 * fields.
	 */
	private String defaultTaxRate;
	private String defaultTax2Rate;
	private String effectiveTaxRate;
	private String effectiveTax2Rate;
	private String selectedItemId;
	
	/**
	 * Base price level, read once in onCreate. It is the fallback in recalculateTotals, and
	 * applyPriceLevelRate does not reprice when it is the one chosen.
	 */
	private IdAmount defaultPriceLevel;
	/**
	 * Holds a price level id, not an amount: it is read from the line's itemprice column or from a
	 * price level's getId(), and it is written into priceLevelField.
	 */
	private long itemPrice;
	/**
	 * Set in recalculateTotals from the matched price level and saved with the line as
	 * itempricepct.
	 */
	private String priceLevelPct;
	private EditText priceLevelField;

	
	// custom field management
	CustomFieldsManager lineHelper;
	/**
	 * Custom field state restored from the saved instance state and handed to the
	 * CustomFieldsManager constructor used on recreation.
	 */
	private Map<String,Calendar> customDateFields;
	private Map<String,Calendar> customTimeFields;
	private ArrayList<OptionItem> customFields;
	private String selectedDateFieldName;
	private String selectedTimeFieldName;
	private OptionItem selectedBarcodeField;

	
	/**
	 * Labels for the price level dialog, taken from priceLevelList each time loadPriceLevels runs,
	 * so a dialog index matches the list's option order.
	 */
	private String[] priceLevelNames;
	private OptionList priceLevelList; 
	
	// transaction-related
	private boolean applyDiscountBeforeTax;
	private boolean transactionTaxable;
	private String transactionTaxRate;
	private String transactionTax2Rate;
	/**
	 * 1 hides both tax rows and makes a newly loaded item non-taxable, 2 shows tax 1 only, and 3
	 * and 4 show both. It is passed through AppUtils.resolveDefaultValue with transactionTaxable
	 * after being read.
	 */
	private int taxType;
	private boolean taxInclusive;
	
	/**
	 * Last amounts from recalculateTotals, kept in the instance state and written by
	 * validateAndSave instead of parsing the display fields.
	 */
	private double tax1AmountValue;
	private double tax2AmountValue;
	private double discountAmountValue;
	
	// item-related
	private String itemName;
	private String itemDescription;
	private String itemTaxRate;
	private boolean itemIsTaxable;
	private String itemType;
	private double stockOnHand;
	private double availableQty;
	/**
	 * Quantity stored on the edited line, added back to availableQty in saveCheckingStock.
	 */
	private double savedQty;
	/**
	 * Remembers which save button asked, so that Proceed in the out-of-stock dialog finishes the
	 * same way.
	 */
	private boolean saveAndAddMore;
	/**
	 * Cost texts passed to calculateTotals: purchasePriceText is the per-unit price and
	 * itemCostText the stored line cost.
	 */
	private String itemCostText;
	private String purchasePriceText;
	/**
	 * Set by applyTaxDefaults, and setTaxable only enables taxes when this is true as well as its
	 * argument. itemIsTaxable, by contrast, is read straight from the item row.
	 */
	private boolean itemTaxable;
	
	// original values
	private String lineTaxRate;
	private String lineTax2Rate;
	/**
	 * True only when SyncDeviceMatcher reports the default device. When false the cost row and its
	 * menu entry stay hidden.
	 */
	private boolean syncReady;
	/**
	 * Set when the item search or barcode scan returns RESULT_CANCELED, and carried across
	 * recreation through the instance state.
	 */
	private boolean itemSearchCancelled;


	/**
	 * Only item type "5" hides the block; a null or any other type shows it.
	 */
	private void updateBasicBlocks() {
		if (itemType != null && itemType.equals("5")) 	{ 
			AppUtils.setViewVisible(this, R.id.lineitem_basicblocks, false);
		} else {
			AppUtils.setViewVisible(this, R.id.lineitem_basicblocks, true);
		}
	}

	/**
	 * Hides the price level and discount rows for purchases only. For sales it leaves visibility
	 * to toggleRowVisibility and does not show the rows itself.
	 */
	private void hidePriceLevelRows() {
		if (isPurchaseType()) {
			AppUtils.setViewVisible(this, R.id.lineitem_pricelevelrow, false);
			AppUtils.setViewVisible(this, R.id.lineitem_discountrow, false);
		}
	}

	
	/**
	 * Attached to selectItemButton in onCreate.
	 */
	private View.OnClickListener itemSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)	{
			openItemSearch();
		}
	};
		
	/**
	 * Request code 2 sends the scanner's result to the barcode branch of onActivityResult, which
	 * reads the "SCAN_RESULT" extra.
	 */
	public void onBarcodeClick(View view) { 
		IntentIntegrator barcodeScanner = new IntentIntegrator(this);
		barcodeScanner.setRequestCode(2);
		barcodeScanner.setOrientationLocked(false);
		barcodeScanner.initiateScan(); 
	}
		
	@Override
	public void onCancelClick(View view) { 
		cancelEdit();
	}

	
	/**
	 * Returns RESULT_CANCELED with no data and writes nothing.
	 */
	private void cancelEdit() {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	
	/**
	 * The transaction is reopened only after a successful validation. On failure validateAndSave
	 * has already shown its error dialog and the screen stays open.
	 */
	private void saveLine() {
		if (validateAndSave()) {
			AppUtils.openTransaction(this, transactionId);
			finish();			
		}
	}
	
	/**
	 * Opens a blank line editor on the same transaction with no item, which is the case the
	 * setupLastPriceLink guard in onCreate covers.
	 */
	private void saveAndNew() {
		if (validateAndSave()) {
			AppUtils.openNewTransactionLine(this, transactionId, null);
			finish();			
		}
	}
	
	public void onPercentClick(View view) { 
		recalculateTotals();
	}

	/**
	 * Does nothing when no numeric item id is selected.
	 */
	private void goToItem() {
		if (AppUtils.isNumeric(selectedItemId)) {
			
			AppUtils.openProductView(this, Long.valueOf(selectedItemId));
		}
	}
	
	/**
	 * Example: item taxable with TAXRATE "8" and transaction rate "5" gives "8"; a rate "7" saved
	 * on the line gives "7"; unchecking writes "0". Setting the text fires amountWatcher, so
	 * totals are computed before the explicit call too.
	 */
	public void onTax1CheckboxClick(View view) { 

		// item-level tax code if the item is marked taxable and there is a tax code, 
		// otherwise default to the transaction-level tax rate
		String purchaseTaxRateCode = (itemIsTaxable && AppUtils.isNumeric(itemTaxRate)) ? itemTaxRate : transactionTaxRate;
		
		// a tax rate saved on the line level takes precedence
		purchaseTaxRateCode = AppUtils.isNumeric(lineTaxRate) ? lineTaxRate : purchaseTaxRateCode;
		
		// set the field and do UI adjustments
		taxRateField.setText(((CheckBox) view).isChecked() ? purchaseTaxRateCode : "0");

		// recalc
		recalculateTotals();
	}
	

	/**
	 * Tax 2 has no item-level rate, only the line rate and then the transaction rate. Unchecking
	 * writes "0" rather than clearing the field.
	 */
	public void onTax2CheckboxClick(View view) { 
		
		// a tax rate saved on the line level takes precedence over the transaction-level rate
		String taxRate = AppUtils.isNumeric(lineTax2Rate) ? lineTax2Rate : transactionTax2Rate;
		
		// set the field and do UI adjustments
		rate2Field.setText(((CheckBox) view).isChecked() ? taxRate : "0");

		// recalc
		recalculateTotals();
	}
	
	
	@Override
	public void onSaveClick(View view) {
		saveCheckingStock(false);
	}

	
	public void onSaveAndAddMoreClick(View view) {
		saveCheckingStock(true);
	}

	/**
	 * Saves the line (then opens a new one when addMore), after the user confirms a quantity above
	 * the available stock of a stock item on a sales document.
	 */
	private void saveCheckingStock(boolean addMore) {
		saveAndAddMore = addMore;
		String qty = AppUtils.getEditTextValue(quantityField);
		// An edited line's saved quantity is already taken off the available quantity.
		double allowed = availableQty + (actionType == 2 && !AppUtils.isEstimate(transactionType) ? savedQty : 0);
		// Example: availableQty 10 while editing a non-estimate line saved with quantity 4 gives
		// an allowed 14, so 15 asks for confirmation and 14 saves at once. A non-numeric quantity
		// skips the check and is left for validateAndSave to reject.
		if (isSaleType() && "1".equals(itemType) && AppUtils.isNumeric(qty) && Double.parseDouble(qty) > allowed) {
			showDialog(DIALOG_OUT_OF_STOCK_CONFIRM);
		} else if (addMore) {
			saveAndNew();
		} else {
			saveLine();
		}
	}

	public void onPriceLevelClick(View view) {
		showDialog(DIALOG_SELECT_PRICELEVEL);
	}
	
	/**
	 * Rebuilds the whole option list on every call. Non-system levels get their percentage
	 * appended, so a level named "Wholesale" with pl_pct "10" is listed as "Wholesale 10%". It is
	 * called from recalculateTotals, so it queries the database on each recalculation.
	 */
	private void loadPriceLevels() {
		priceLevelList = new OptionList(1);

		Cursor priceLevels = session.queryPriceLevels(company, true);
		
		if (priceLevels != null && priceLevels.moveToFirst()) {
			for (int i=0; i<priceLevels.getCount(); i++) {
				priceLevels.moveToPosition(i);
				boolean isSystem = AppUtils.getBooleanColumn(priceLevels, "issystem");
				String plId = AppUtils.getStringColumn(priceLevels, "_id");
				String plName = AppUtils.getStringColumn(priceLevels, "pl_name");
				plName = isSystem ? plName : plName + " " + AppUtils.getStringColumn(priceLevels, "pl_pct") + "%";
				priceLevelList.addOption( new ChoiceItem(plId, plName) );
			}			
		}
		if (priceLevels != null) {
			priceLevels.close();
		}

		priceLevelNames = priceLevelList.getLabels();
		
		Cursor priceLevelCursor = null;
		// Prefixing "" keeps the value a String. A non-empty value must be a numeric id, because
		// Long.valueOf throws NumberFormatException otherwise.
		String priceLevelIdString = "" + priceLevelField.getText().toString();
		
		// check and see if there's a price level associated with this company and item  
		if (AppUtils.isEmpty(priceLevelIdString)) {
			priceLevelCursor = session.getBasePriceLevel(company.getUserId());
		} else {
			priceLevelCursor = session.queryPriceLevel(Long.valueOf(priceLevelIdString));
		}

		// Selects the level found (the one in the field, or the base level when the field is
		// empty) and writes its id back, so the field and the list agree. Nothing is selected when
		// no row matches.
		if (priceLevelCursor != null && priceLevelCursor.moveToFirst()) {
			String id = AppUtils.getStringColumn(priceLevelCursor, "_id");
			priceLevelList.selectValues(new String[] {id});
			priceLevelField.setText(id);
		}
		if (priceLevelCursor != null) {
			priceLevelCursor.close();
		}
		
		refreshPriceLevelText();
	}

	
	/**
	 * The button shows the labels of whatever priceLevelList has selected.
	 */
	private void refreshPriceLevelText() {
		// get user-friendly string for the price level dialog button
		String priceLevels = priceLevelList.getSelectedLabels();
		priceLevelButton.setText(priceLevels);
	}

	/**
	 * Sales and purchases use the customer-specific price for this item and entity; other types
	 * use the calculated price at the price level held in itemPrice. loadItemFromCursor checks the
	 * result for null before using it.
	 */
	private Double getDefaultPrice() {
		Double defaultPrice = 0.0;
		
		if (isSaleOrPurchaseType()) {
			defaultPrice = session.queryCustomerPrice(selectedItemId, entityId);
		} else {
			defaultPrice = session.getCalculatedPrice(selectedItemId, itemPrice);
		}
		
		return defaultPrice;
	}
	
	
	/**
	 * Purchases get the purchase titles and everything else the sale titles. An actionType other
	 * than 1, 2 or 4 falls back to the plain title of that group.
	 */
	private int getTitleResId() {

		int actionStringId = R.string.title_saleitem;
		
		if (isPurchaseType()) {
			
			switch (actionType) {
				case 1:
					actionStringId = R.string.title_purchaseitem_add;
					break;
				case 2:
					actionStringId = R.string.title_purchaseitem_edit;
					break;
				case 4:
					actionStringId = R.string.title_purchaseitem_copy;
					break;
				default:
					actionStringId = R.string.title_purchaseitem;
					
			}	
		} else {
			
			switch (actionType) {
				case 1:
					actionStringId = R.string.title_saleitem_add;
					break;
				case 2:
					actionStringId = R.string.title_saleitem_edit;
					break;
				case 4:
					actionStringId = R.string.title_saleitem_copy;
					break;
				default:
					actionStringId = R.string.title_saleitem;				
			} 
			
		}
		return actionStringId;
	}
	

	/**
	 * recalculateTotals writes only to fields that do not carry this watcher (totals, tax amounts,
	 * discountField, cost and price level), which keeps a recalculation from retriggering itself.
	 */
	private TextWatcher amountWatcher = new TextWatcher() {
	     @Override
	     public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	     }

	     @Override
	     public void onTextChanged(CharSequence s, int start, int before, int count) {
	     }

	     @Override
	     public void afterTextChanged(Editable s) {
	    		recalculateTotals();        
	     }
	      
	};
	
	
    private boolean isSaleType() {	
		return AppUtils.isSaleType(transactionType);
	}

    private boolean isPurchaseType() {	
		return AppUtils.isPurchaseType(transactionType);
	}

    private boolean isSaleOrPurchaseType() {	
		return isSaleType() || isPurchaseType();
	}
    
	/**
	 * Reprices only when a numeric level other than the base one is selected. Choosing the base
	 * level leaves the typed rate alone, and a null price leaves the rate unchanged. Setting the
	 * rate text fires a recalculation, which may then match a price level from the new rate.
	 */
	private void applyPriceLevelRate() {
		
		String priceLevelSelected = priceLevelList.getSelectedValues();
		
		if (AppUtils.isNumeric(priceLevelSelected)) {

			long priceLevelValue = Long.valueOf(priceLevelSelected);

			if (priceLevelValue != defaultPriceLevel.getId()) {
				Double priceLevelAmount = session.getCalculatedPrice(selectedItemId, priceLevelValue);
				if (priceLevelAmount != null) {
					rateField.setText(formatAmount(priceLevelAmount));
				}
			}
		
		}
		
	}

	
	/**
	 * All problems are gathered into one message before anything is written. A quantity or rate of
	 * "-", "." or "-." is rejected because it is a partial number. Returns true once the write has
	 * been attempted, even when session reports failure and only a toast is shown, so the caller
	 * still finishes.
	 */
	private boolean validateAndSave() {

		String amount = AppUtils.getEditTextValue(rateField);
		String qty = AppUtils.getEditTextValue(quantityField);
		String msg = "";

		if (AppUtils.isEmpty(selectedItemId)) {
			msg += "Item is required.\n";
		}
		if (AppUtils.isEmpty(amount)) {
			msg += "Rate is required.\n";
		}
		if (AppUtils.isEmpty(qty)) {
			msg += "Quantity is required.\n";
		}
		if (qty.equals("-") || qty.equals(".") || qty.equals("-.") ) {
			msg += "Quantity is not valid.\n";
		}
		if (amount.equals("-") || amount.equals(".") || amount.equals("-.") ) {
			msg += "Rate is not valid.\n";
		}
		
		if (AppUtils.isEmpty(msg)) {
		
			// Integer.parseInt needs a numeric itemType. It holds one whenever an item was loaded
			// from the database, and the required-item check above comes first.
			if (Integer.parseInt(itemType) == 1) {
				AppUtils.normalizeQuantity(qty);
			}
			
			String total = totalField.getText().toString();
			String subtotal = subtotalText.getText().toString();
			String discount = AppUtils.getEditTextValue(discountValueField);
			
			boolean istaxable = taxableCheckBox.isChecked();
			boolean istaxable2 = taxable2CheckBox.isChecked();
			boolean ispct = discountIsPctToggle.isChecked() ? true : false;
			
			String taxrate = AppUtils.getEditTextValue(taxRateField);
			String tax2rate = AppUtils.getEditTextValue(rate2Field);
			String memo = AppUtils.getEditTextValue(memoField);
			String pricelevel = AppUtils.getEditTextValue(priceLevelField);
			double cost = AppUtils.getFieldDouble(costAmountField);
			
			ContentValues initialValues = new ContentValues();

			initialValues.put("amount", AppUtils.formatAmountText(total));
			initialValues.put("grossamt", AppUtils.formatAmountText(subtotal));
			// Amounts come from the values cached by recalculateTotals. An unchecked tax stores
			// "0" for both its amount and its rate, whatever the field shows.
			initialValues.put("taxamt", istaxable ? AppUtils.formatDecimal(tax1AmountValue) : "0");
			initialValues.put("tax2amt", istaxable2 ? AppUtils.formatDecimal(tax2AmountValue) : "0");
			initialValues.put("taxrate", istaxable ? AppUtils.formatAmountText(taxrate) : "0");
			initialValues.put("tax2rate", istaxable2 ? AppUtils.formatAmountText(tax2rate) : "0");
			
			initialValues.put("discount", AppUtils.formatDecimal(discountAmountValue));
			// The typed percentage is stored as discountrate only for percent discounts; the
			// computed amount is always stored as discount.
			if (ispct) {
				initialValues.put("discountrate", discount);
			}
			AppUtils.booleanToInt(ispct);
			initialValues.put("discountpct", ispct ? 1 : 0);
			initialValues.put("item", selectedItemId);
			initialValues.put("memo", memo);
			initialValues.put("parent", transactionId);

			// cost
			initialValues.put("itemcost", cost);			
			
			initialValues.put("quantity", qty);
			initialValues.put("rate", amount);
			initialValues.put("itemprice", pricelevel);
			initialValues.put("itempricepct", priceLevelPct);
			initialValues.put("linecompany", company.getUserId());
			
			//save custom fields
			lineHelper.writeValues(initialValues);

			// Only an edit carries _id and lineno so the existing row is updated; add and copy
			// insert a new line.
			if (2 == actionType) {
				
				// set and save the updated values to the current line
				initialValues.put("_id", transactionLineId);
				initialValues.put("lineno", lineIndex);
				
				if (!session.updateTransaction2(company, initialValues)) {
					AppUtils.showToast(this, "Sale item was not updated.");
				}

			} else {

				if (!session.addTransactionLine(company, initialValues)) {
					AppUtils.showToast(this, "Sale item was not added.");
				}

			}
			return true;
			
		} else {	
			new AlertDialog.Builder(this)
						.setTitle("Notification")
						.setPositiveButton("Ok", null)
						.setIcon(R.drawable.indicator_input_error)
						.setMessage(msg)
						.show();
			return false;
		}
	}

	
	/**
	 * Passing true as setStatus stores each row as shown in preferences and ticks its menu item.
	 * The cost row is included only on a sync-ready device.
	 */
	private void showAllSaleRows() {
		
		toggleRowVisibility("taxes", R.id.lineitem_taxrow, true, null, optionsMenu.findItem(R.id.menu_showhide_taxes));
		toggleRowVisibility("grossamt", R.id.lineitem_subtotalrow, true, null, optionsMenu.findItem(R.id.menu_showhide_grossamt));
		toggleRowVisibility("netamt", R.id.lineitem_totalrow, true, null, optionsMenu.findItem(R.id.menu_showhide_netamt));
		toggleRowVisibility("scan", R.id.btn_barcode, true, null, optionsMenu.findItem(R.id.menu_showhide_scanbtn));
		toggleRowVisibility("stock", R.id.lineitem_stockqty, true, null, optionsMenu.findItem(R.id.menu_showhide_stocks));
		toggleRowVisibility("discount", R.id.lineitem_discountrow, true, null, optionsMenu.findItem(R.id.menu_showhide_discount));

		if (syncReady) {
			toggleRowVisibility("cost", R.id.lineitem_costrow, true, null, optionsMenu.findItem(R.id.menu_showhide_cost));
		}
		
		toggleRowVisibility("pricelevel", R.id.lineitem_pricelevelrow, true, null, optionsMenu.findItem(R.id.menu_showhide_pricelevel));

	}


	/**
	 * Purchases have no cost or price level entries here; toggleRowVisibility keeps those rows
	 * hidden for purchases in any case.
	 */
	private void showAllPurchaseRows() {
		
		toggleRowVisibility("taxes", R.id.lineitem_taxrow, true, null, optionsMenu.findItem(R.id.menu_showhide_taxes));
		toggleRowVisibility("grossamt", R.id.lineitem_subtotalrow, true, null, optionsMenu.findItem(R.id.menu_showhide_grossamt));
		toggleRowVisibility("netamt", R.id.lineitem_totalrow, true, null, optionsMenu.findItem(R.id.menu_showhide_netamt));
		toggleRowVisibility("scan", R.id.btn_barcode, true, null, optionsMenu.findItem(R.id.menu_showhide_scanbtn));
		toggleRowVisibility("stock", R.id.lineitem_stockqty, true, null, optionsMenu.findItem(R.id.menu_showhide_stocks));
		toggleRowVisibility("discount", R.id.lineitem_discountrow, true, null, optionsMenu.findItem(R.id.menu_showhide_discount));

	}

	
	/**
	 * A null setStatus and toggle just reapply the stored preference. When the device is not sync
	 * ready the cost row is forced hidden and that false is stored.
	 */
	private void updateMenuVisibility() {
		
		toggleRowVisibility("taxes", R.id.lineitem_taxrow, null, null, (optionsMenu != null) ? optionsMenu.findItem(R.id.menu_showhide_taxes) : null);
		toggleRowVisibility("grossamt", R.id.lineitem_subtotalrow, null, null, (optionsMenu != null) ? optionsMenu.findItem(R.id.menu_showhide_grossamt) : null);
		toggleRowVisibility("netamt", R.id.lineitem_totalrow, null, null, (optionsMenu != null) ? optionsMenu.findItem(R.id.menu_showhide_netamt) : null);
		toggleRowVisibility("scan", R.id.btn_barcode, null, null, (optionsMenu != null) ? optionsMenu.findItem(R.id.menu_showhide_scanbtn) : null);
		toggleRowVisibility("stock", R.id.lineitem_stockqty, null, null, (optionsMenu != null) ? optionsMenu.findItem(R.id.menu_showhide_stocks) : null);
		toggleRowVisibility("discount", R.id.lineitem_discountrow, null, null, (optionsMenu != null) ? optionsMenu.findItem(R.id.menu_showhide_discount) : null);

		if (syncReady) {
			toggleRowVisibility("cost", R.id.lineitem_costrow, null, null, (optionsMenu != null) ? optionsMenu.findItem(R.id.menu_showhide_cost) : null);
		} else {
			toggleRowVisibility("cost", R.id.lineitem_costrow, false, null, (optionsMenu != null) ? optionsMenu.findItem(R.id.menu_showhide_cost) : null);		
		}
		
		toggleRowVisibility("pricelevel", R.id.lineitem_pricelevelrow, null, null, (optionsMenu != null) ? optionsMenu.findItem(R.id.menu_showhide_pricelevel) : null);

	}

	
	/**
	 * Action 5 and request code 1 route the chosen product back to loadItemFromBundle through the
	 * "item" extra.
	 */
	private void openItemSearch() {

		Intent intent = new Intent(this, ProductsActivity.class);
		intent.putExtra("action", 5);
		startActivityForResult(intent, 1);
	}

	
    /**
     * Example for type "1" with availableQty 8 and stockOnHand 10: two lines, the available label
     * followed by " (8.0)" and the in-stock label followed by " (10.0)"; doubles print with ".0".
     * Other types clear the text, and an empty itemType leaves it untouched.
     */
    private void updateStockLabel() {
    	
    	if (!AppUtils.isEmpty(itemType)) {
			TextView stockText = (TextView) findViewById(R.id.lineitem_stockqty);
			
			if (Integer.valueOf(itemType) == 1) {
				
				String avail = getResources().getString(R.string.available_qty) + " (" + availableQty + ")";
				String st = getResources().getString(R.string.in_stock) + " (" + stockOnHand + ")";
				stockText.setText(avail + "\n" + st);
				
			} else {
			
				stockText.setText("");
			
			}
			
    	}
    	
    }



    /**
     * Request codes: 1 product search, 2 barcode scan, 3 and 4209 reload the custom fields, 9353
     * reloads and forwards to lineHelper, and 4 returns a price level id. Several branches can run
     * for one result because each is a separate if.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	if (requestCode == 1) {
    		if (resultCode == RESULT_OK) {
    			loadItemFromBundle(data.getExtras());
    		}
    		if (resultCode == RESULT_CANCELED) {
    			itemSearchCancelled = true;
    		}
    	}
    		
    	if (requestCode == 2) { 
    		
    		if (resultCode == RESULT_OK) { 
                String contents = data.getStringExtra("SCAN_RESULT");
                
            	// The lookup passes the current item id when one is selected, or null when none
            	// is.
            	Cursor foundItem = session.queryItemsByBarcode(company.getUserId(), contents, AppUtils.isEmpty(selectedItemId) ? null : Long.valueOf(selectedItemId));

    			// The first matching row becomes the line's item, with its price, tax and memo
    			// defaults applied as if it had been picked from the search.
    			if (foundItem.moveToFirst()) {
    				AppUtils.showToast(this, "Found the item from barcode..");
    			
    				loadItemFromCursor(foundItem);
    			
    			} else {
    				AppUtils.showToast(this, "Not found.. barcode(" + contents + ") selectedItem(" + selectedItemId + ")");
    			}
            		
            } else if (resultCode == RESULT_CANCELED) { 
    			itemSearchCancelled = true;
            } 
    		
    	}
    	
    	// refresh the selection list if a new custom field was added
    	if (requestCode == 3 || requestCode == 4209) {
			lineHelper.reload();
		}
    	
    	if (requestCode == 9353) {
			lineHelper.reload();
			lineHelper.onActivityResult(requestCode, resultCode, data);
		}
    	
    	// The returned id is put in the field before loadPriceLevels, which selects by the field,
    	// so the new level is both listed and selected before its price is applied.
    	if (requestCode == 4 && resultCode == RESULT_OK) {
        	String returnedPriceLevelId = data.getStringExtra("id");
        	priceLevelField.setText(returnedPriceLevelId);
        	loadPriceLevels();
    		applyPriceLevelRate();
    	}
    	
    }

	
    
	/**
	 * Goes through string concatenation, so 12.5 becomes "12.5" before AppUtils.formatAmountText
	 * formats it.
	 */
	private String formatAmount(double amount) {
		return AppUtils.formatAmountText("" + amount);
	}
	
	    

	/**
	* Perform initialization of all fields used by the main line item screen and
	* lay out the views. If there is a saved instance state, the previous
	* configuration is retrieved from it, otherwise the data is pulled from the database.
	* 
	* @param savedInstanceState	the saved activity state, if any
	*/	
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	// Runs before super.onCreate and setContentView, so the theme is in place before any view
    	// is built.
    	Screens.applyThemeFromPreferences(this); 
    	
        super.onCreate(savedInstanceState);
        
        ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
		
        // Only the default device is sync ready; any other device first goes through
        // SyncDeviceMatcher.isSpecialDevice, whose result is not used here.
        if (!SyncDeviceMatcher.isDefaultDevice(this)) {
        	SyncDeviceMatcher.isSpecialDevice(this);
        	syncReady = false;
        } else {
        	syncReady = true;
        }

        // Restores the item, tax, stock and custom field state saved by onSaveInstanceState, under
        // the same keys.
        if (savedInstanceState != null){
        	selectedItemId = savedInstanceState.getString("selecteditem");
        	itemName = savedInstanceState.getString("itemName");
        	itemDescription = savedInstanceState.getString("itemDescription");
        	defaultTaxRate = savedInstanceState.getString("theTaxRate");
        	defaultTax2Rate = savedInstanceState.getString("theTax2Rate");
        	effectiveTaxRate = savedInstanceState.getString("taxRate");
        	effectiveTax2Rate = savedInstanceState.getString("tax2Rate");
        	stockOnHand = savedInstanceState.getDouble("stockQty");
        	availableQty = savedInstanceState.getDouble("availableQty");
        	itemType = savedInstanceState.getString("itemType");
        	itemTaxable = savedInstanceState.getBoolean("theTaxable");
        	lineIndex = savedInstanceState.getInt("lineIndex");
        	itemSearchCancelled = savedInstanceState.getBoolean("itemSearchWasCancelled");
        	
        	tax1AmountValue = savedInstanceState.getDouble("theTax1Amt");
        	tax2AmountValue = savedInstanceState.getDouble("theTax2Amt");
        	discountAmountValue = savedInstanceState.getDouble("theDiscountAmt");

        	
        	// recover custom field data
        	customDateFields = (Map<String, Calendar>) savedInstanceState.getSerializable("customDateFlds");
        	customTimeFields = (Map<String, Calendar>) savedInstanceState.getSerializable("customTimeFlds");
        	customFields = (ArrayList<OptionItem>) savedInstanceState.getSerializable("customFields");
        	selectedDateFieldName = savedInstanceState.getString("selectedCustomDateField");
        	selectedTimeFieldName = savedInstanceState.getString("selectedCustomTimeField");
        	selectedBarcodeField = (OptionItem) savedInstanceState.getSerializable("selectedBarcodeField");
        }
   
        setContentView(R.layout.activity_transactionline_edit);

		// initialize all the standard fields
		discountField = (EditText)findViewById(R.id.lineitem_discount);
		discountValueField = (EditText)findViewById(R.id.lineitem_discount_value);
		discountIsPctToggle = (ToggleButton) findViewById(R.id.lineitem_discount_ispct);
		pctSignLabel = (TextView) findViewById(R.id.lineitem_discount_pctsign);
		quantityField = (EditText)findViewById(R.id.lineitem_quantity);
		tax1Row = (LinearLayout)findViewById(R.id.lineitem_tax1_row);
		taxableCheckBox = (CheckBox)findViewById(R.id.lineitem_taxable);
		taxRateField = (EditText)findViewById(R.id.lineitem_taxrate);
		taxAmountField = (EditText)findViewById(R.id.lineitem_taxamt);
		tax2Row = (LinearLayout)findViewById(R.id.lineitem_tax2_row);
		taxable2CheckBox = (CheckBox)findViewById(R.id.lineitem_taxable_2);
		rate2Field = (EditText)findViewById(R.id.lineitem_taxrate_2);
		taxRate2Field = (EditText)findViewById(R.id.lineitem_taxamt_2);
		rateField = (EditText)findViewById(R.id.lineitem_rate);
		rateLabel = (TextView)findViewById(R.id.lineitem_rate_label);
		totalField = (TextView)findViewById(R.id.lineitem_total);
		totalDisplay = (TextView)findViewById(R.id.lineitem_total_display);
		subtotalText = (TextView)findViewById(R.id.lineitem_subtotal);
		subtotalDisplay = (TextView)findViewById(R.id.lineitem_subtotal_display);
		memoField = (EditText)findViewById(R.id.lineitem_memo);
		costField = (EditText)findViewById(R.id.lineitem_cost);
		costAmountField = (EditText)findViewById(R.id.lineitem_costamt);
		
		priceLevelField = (EditText)findViewById(R.id.lineitem_pricelevel);
		priceLevelButton = (Button)findViewById(R.id.lineitem_pricelevel_btn);

		
		// initialize text change listener to handle calculations for all interrelated fields (qty x rate x tax, discounts, etc.)
		
		discountValueField.addTextChangedListener(amountWatcher);
		rateField.addTextChangedListener(amountWatcher);
		quantityField.addTextChangedListener(amountWatcher);
		taxRateField.addTextChangedListener(amountWatcher);
		rate2Field.addTextChangedListener(amountWatcher);

		// The two tax amount fields only display computed values, so they are not editable.
		taxAmountField.setEnabled(false);
		taxRate2Field.setEnabled(false);		

		
		// and now pull up the data itself from the database..
		
		Bundle extras = this.getIntent().getExtras();
		// actionType falls back to 1 when there are no extras, but the next lines read extras
		// directly, so the intent must carry extras.
		actionType = (extras != null) ? extras.getInt("action") : 1;
    	transactionId = extras.getLong("transaction");
    	transactionLineId = extras.getLong("transactionline");
    	lineIndex = extras.getInt("lineindex");


 		// The header is read first because transactionType, entityId and the tax settings shape
 		// every later step.
 		Cursor tranDetails = session.queryTransactionDetails(transactionId);

    	// get the general transaction details
		if (tranDetails.moveToFirst()) {
		
			transactionDisplayId = AppUtils.getStringColumn(tranDetails, "tranid");
			
			entityId = AppUtils.getLongColumn(tranDetails, "entity");
			transactionType = AppUtils.getStringColumn(tranDetails, "trantype");
			
			taxType = AppUtils.getIntColumn(tranDetails, "trantaxtype");
			transactionTaxable = AppUtils.getBooleanColumn(tranDetails, "trantaxable");
			transactionTaxRate = AppUtils.getStringColumn(tranDetails, "trantaxrate");
			transactionTax2Rate = AppUtils.getStringColumn(tranDetails, "trantax2rate");
			applyDiscountBeforeTax = AppUtils.getBooleanColumn(tranDetails, "applydiscb4tax");
			taxInclusive = AppUtils.getBooleanColumn(tranDetails, "trantaxinc");

		}
		tranDetails.close();
		
		taxType = AppUtils.resolveDefaultValue(transactionTaxable, taxType);

		// An inclusive transaction prefixes both tax labels with "Inc ", which then gain " (%)" or
		// " Amt" for the rate and amount labels.
		String taxName1 = (taxInclusive ? "Inc " : "") + getString(R.string.tax1);
		String taxName2 = (!taxInclusive ?  "" : "Inc ") + getString(R.string.tax2);
		
		TextView taxLabel12 = (TextView) findViewById(R.id.lineitem_tax1rate_lbl);
		taxLabel12.setText(taxName1 + " (%)");
		TextView taxAmtLabel1 = (TextView) findViewById(R.id.lineitem_tax1amt_lbl);
		taxAmtLabel1.setText(taxName1 + " Amt");

		TextView taxLabel22 = (TextView) findViewById(R.id.lineitem_tax2rate_lbl);
		taxLabel22.setText(taxName2 + " (%)");
		TextView taxAmtLabel2 = (TextView) findViewById(R.id.lineitem_tax2amt_lbl);
		taxAmtLabel2.setText(taxName2 + " Amt");
		
		
		// once you have all the transaction info ready, then we use it to get totals..

		// and save the item defaults
		Cursor existingLine = session.queryTransactionLines(transactionLineId, company.getUserId());
		if (existingLine.moveToFirst()) {

			long lineItemId = AppUtils.getLongColumn(existingLine, "item");
			Cursor item = session.getItemDetails(lineItemId, company.getUserId());

			if (item.moveToFirst()) {

				itemTaxRate = AppUtils.getStringColumn(item, "TAXRATE");
				itemIsTaxable = AppUtils.getBooleanColumn(item, "istaxable");

				// line-level tax rate
				lineTaxRate = AppUtils.getStringColumn(existingLine, "taxrate");
				lineTax2Rate = AppUtils.getStringColumn(existingLine, "tax2rate");
			}

			item.close();
		}

		// Runs before the prefill and before setTaxable so that effectiveTaxRate and itemTaxable
		// are ready when the tax fields are filled.
		applyTaxDefaults(itemIsTaxable, itemTaxRate);


		// Prefill happens only on a fresh start of an edit or copy. A recreated activity relies on
		// the restored fields instead.
		if ((actionType == 2 || actionType == 4) && extras != null) {
			
			if (savedInstanceState == null) {

				selectedItemId = AppUtils.getStringColumn(existingLine, "item");
	        	itemName = AppUtils.getStringColumn(existingLine, "itemid");
		    	itemType = AppUtils.getStringColumn(existingLine, "itemtype");
		    	
				
				subtotalText.setText(AppUtils.formatAmountText(AppUtils.getStringColumn(existingLine, "grossamt")));
				subtotalDisplay.setText(amountFormat.format(AppUtils.getDoubleColumn(existingLine, "grossamt")));

				totalField.setText(AppUtils.formatAmountText(AppUtils.getStringColumn(existingLine, "amount")));
				totalDisplay.setText(amountFormat.format(AppUtils.getDoubleColumn(existingLine, "amount")));
				
				String qty = "" + AppUtils.getStringColumn(existingLine, "quantity");
				quantityField.setText(qty);
				savedQty = AppUtils.getDoubleColumn(existingLine, "quantity");
				
				setTaxable(AppUtils.getBooleanColumn(existingLine, "istaxable"));
				taxRateField.setText(AppUtils.getStringColumn(existingLine, "taxrate"));
				rate2Field.setText(AppUtils.getStringColumn(existingLine, "tax2rate"));
				taxAmountField.setText(AppUtils.getStringColumn(existingLine, "taxamt"));
				taxRate2Field.setText(AppUtils.getStringColumn(existingLine, "tax2amt"));

				// set discount
				String discountAmt = AppUtils.formatAmountText(AppUtils.getStringColumn(existingLine, "discount"));
				discountField.setText(discountAmt);
				
				boolean discountIsPct = AppUtils.getBooleanColumn(existingLine, "discountpct");
				discountIsPctToggle.setChecked(discountIsPct);
				
				String discountPct = AppUtils.getStringColumn(existingLine, "discountrate");
				// The editable discount field gets the stored percentage for a percent discount,
				// otherwise the stored amount.
				discountValueField.setText(discountIsPct ? discountPct : discountAmt);
				
				rateField.setText(formatAmount(AppUtils.getDoubleColumn(existingLine, "rate")));
				
				memoField.setText(AppUtils.getStringColumn(existingLine, "memo"));
				
				// The description becomes the memo's hint rather than its text, so the saved memo
				// is left unchanged.
				String itemDesc = isSaleOrPurchaseType() ? AppUtils.getStringColumn(existingLine, "purchasedesc") : AppUtils.getStringColumn(existingLine, "description");
				
				if (AppUtils.isEmpty(itemDesc)) {
					itemDesc = AppUtils.getStringColumn(existingLine, "description");
				}

				if (!AppUtils.isEmpty(itemDesc)) {
					memoField.setHint(itemDesc);
				}
				
				itemPrice = AppUtils.getLongColumn(existingLine, "itemprice");
				purchasePriceText = AppUtils.getStringColumn(existingLine, "purchaseprice"); 

				itemCostText = AppUtils.getStringColumn(existingLine, "itemcost");
				// Derives the per-unit cost: itemcost 30 at quantity 4 gives purchasePriceText
				// 7.5. A zero or non-numeric quantity keeps the stored purchaseprice instead.
				double qtyValue = AppUtils.isNumeric(qty) ? Double.valueOf(qty) : 0;
				if (qtyValue != 0 && AppUtils.isNumeric(itemCostText)) {
					double iCost = Double.valueOf(itemCostText);
					purchasePriceText = AppUtils.formatDecimal(iCost / qtyValue);
				}

				costField.setText(AppUtils.formatAmountText(purchasePriceText));
				costAmountField.setText(AppUtils.formatAmountText(itemCostText));

				if (!AppUtils.isEmpty(selectedItemId)) {
					Cursor foundItems = session.getItemDetails(AppUtils.toLong(selectedItemId), company.getUserId());
					if (foundItems.moveToFirst()) {
						// Stock figures are read as whole numbers here and held as doubles.
						stockOnHand = AppUtils.getLongColumn(foundItems, "onhand");
						availableQty = AppUtils.getLongColumn(foundItems, "availableqty");
					}
					foundItems.close();
				}
				
			}

		}

		
		// Runs on every start: the tax fields end up holding the effective rates when itemTaxable
		// is true, and cleared otherwise, replacing the values prefilled above.
		setTaxable(itemTaxable);

		
		// get the price levels and default values

		Cursor customer = session.findCustomerDetails(entityId, company.getUserId());
		Long custPriceLevelId = null;

		if (customer.moveToFirst()) { 
			custPriceLevelId = AppUtils.getLongColumn(customer, "custprice");
		}
				
		defaultPriceLevel = session.getBasePriceLevel2(company.getUserId());
		
		// Falls back to the customer's level or, when the customer has none, the base level;
		// itemPrice stays 0 when neither is found.
		if (itemPrice == 0) {
			IdAmount plAmount = custPriceLevelId != null ? session.getPriceLevel(custPriceLevelId) : session.getBasePriceLevel2(company.getUserId());
			itemPrice = plAmount != null ? plAmount.getId() : 0;
		}
		
		// The field must be set before loadPriceLevels, which selects by its content; an itemPrice
		// of 0 writes "0", which is then looked up as a level id.
		priceLevelField.setText(""+itemPrice);
		loadPriceLevels();

		customer.close();
		
		// A new line opened without an item (save and new) has no price history to show yet.
		if (!AppUtils.isEmpty(selectedItemId)) {
			setupLastPriceLink();
		}


		
		// The button shows the item name once one is known and otherwise keeps its layout text.
		selectItemButton = (Button) findViewById(R.id.btn_select);
		selectItemButton.setOnClickListener(itemSearchListener);
		selectItemButton.setText(AppUtils.isEmpty(itemName) ? selectItemButton.getText() : itemName);

		// Bundle.getLong returns 0 for a missing "item" extra, so loadItemFromBundle still
		// queries; it loads only when a row with that id is found.
		if (savedInstanceState == null) {
			loadItemFromBundle(extras);	
		}
		
		// Called after all fields are filled so the totals reflect the prefilled or newly loaded
		// values, followed by the visibility updates that depend on itemType and transactionType.
		recalculateTotals();

		updateStockLabel();
		updateMenuVisibility();
    	updateBasicBlocks();
    	hidePriceLevelRows();
    	
    	// Keeps the soft keyboard hidden when the screen opens.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The title is the transaction's display id and the subtitle names the action.
		setTitle(transactionDisplayId);
		ab.setSubtitle(getTitleResId());
    	
    	tranDetails.close();
    	existingLine.close();


		// On recreation lineHelper is rebuilt from the saved state, while a fresh start creates it
		// from the database. initialize runs in both cases.
		if (savedInstanceState == null) {
			lineHelper = new CustomFieldsManager(this, session, company, 2, transactionLineId, transactionType);
		} else {
			lineHelper = new CustomFieldsManager(this, session, transactionType, 2, customFields, customDateFields, selectedDateFieldName, customTimeFields, selectedTimeFieldName, selectedBarcodeField);
		}
		
		// buildRows runs after either constructor, so the custom field rows are laid out in both
		// cases.
		lineHelper.buildRows();

    	
    }


	/**
	 * Does nothing when the history is empty. The rate label's text must be Spannable for the cast
	 * to succeed, and the span covers the whole label.
	 */
	private void setupLastPriceLink() {
		NamedAmounts priceHistory = session.getRateHistory(company, entityId, selectedItemId, transactionType, 4, decimalFormat);
		if (!priceHistory.isEmpty()) {
			rateLabel.setMovementMethod(LinkMovementMethod.getInstance());
			Spannable spans = (Spannable) rateLabel.getText();
		
			ClickableSpan clicker = new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					showDialog(SalesEditLineActivity.DIALOG_LAST_PRICE);
				}
			};
			// make the whole string click-able
			spans.setSpan(clicker, 0, spans.length(), 33);
		}
	}



    /** 
     * Recalculate everything related to line item changes like running totals, line amounts, and price level fluctuations.
     */
	protected void recalculateTotals() {

		double aQty = AppUtils.getFieldDouble(quantityField);
		double aAmount = AppUtils.getFieldDouble(rateField);
		boolean aIsTaxable1 = taxableCheckBox.isChecked();
		boolean aIsTaxable2 = taxable2CheckBox.isChecked();
		double aTax1Rate = AppUtils.getFieldDouble(taxRateField);
		double aTax2Rate = AppUtils.getFieldDouble(rate2Field);
		double aDiscountValue = AppUtils.getFieldDouble(discountValueField);
		boolean aDiscountIsPct = discountIsPctToggle.isChecked() ? true : false;

		// calculateTotals does the arithmetic; this method only gathers the inputs and spreads the
		// results: first and second are the tax amounts, third the discount, fourth the total,
		// fifth the subtotal and sixth the cost.
		Measurements lineMeasures = session.calculateTotals(aQty, aAmount, aIsTaxable1, aIsTaxable2, aTax1Rate, aTax2Rate, aDiscountValue, aDiscountIsPct, applyDiscountBeforeTax, purchasePriceText, itemCostText, transactionTaxable, taxType, taxInclusive);
		
		double total = lineMeasures.fourth;
		double subt = lineMeasures.fifth;
		double discount = lineMeasures.third;
		double tax1Amt = lineMeasures.first;
		double tax2Amt = lineMeasures.second;
		double costAmount = lineMeasures.sixth;
		
		// The raw double text goes into subtotalText and totalField, which validateAndSave formats
		// and saves. The subtotal display shows the total instead when taxes are inclusive.
		subtotalText.setText(subt + "");
		subtotalDisplay.setText(amountFormat.format(AppUtils.roundToCents(taxInclusive ? total : subt)));
		totalField.setText(total + "");
		totalDisplay.setText(amountFormat.format(AppUtils.roundToCents(total)));
		taxAmountField.setText(AppUtils.formatDecimal(tax1Amt));
		taxRate2Field.setText(AppUtils.formatDecimal(tax2Amt));
		discountField.setText(AppUtils.formatDecimal(discount));
		pctSignLabel.setVisibility(aDiscountIsPct ? View.VISIBLE : View.GONE);
		costAmountField.setText(AppUtils.formatDecimal(costAmount));
		
		// Cached so that validateAndSave and onSaveInstanceState use the exact computed amounts
		// instead of parsing formatted text.
		tax1AmountValue = tax1Amt;
		tax2AmountValue = tax2Amt;
		discountAmountValue = discount;
		
		String pcValues = AppUtils.getEditTextValue(priceLevelField);
		Long priceLevelId = null;

		// Runs only when the price level field is numeric and an item is selected. The level
		// matching the current rate wins, otherwise the base level, and its id and percentage
		// replace the field and priceLevelPct. Example: typing a rate that matches no level sets
		// the field to the base level's id.
		if (AppUtils.isNumeric(pcValues)) {
			priceLevelId = Long.valueOf(pcValues);
			if (AppUtils.isNumeric(selectedItemId)) {
				IdAmount priceLevel = session.findPriceLevel(company.getUserId(), selectedItemId, aAmount); 
				if (priceLevel != null) {
					priceLevelId = priceLevel.getId();
					priceLevelPct = priceLevel.getAmount() + "";
				} else {
					priceLevelId = defaultPriceLevel.getId();
					priceLevelPct = defaultPriceLevel.getAmount() + "";
				}
				priceLevelField.setText("" + priceLevelId);
				
				loadPriceLevels();
			}
		}
		
    }



	/**
	 * Set default tax and taxablility for the line item by looking at three sources:  the parent transaction, the selected item, and the store
	 * 
	 * @param itemIsTaxable true if the selected line item (or a previously saved line) is set to be taxable
	 * @param itemTaxRate the tax code associated with the selected line item
	 */
	private void applyTaxDefaults(boolean itemIsTaxable, String itemTaxRate) {
		
		// tax rate applied needs to be a combination of the item maintenance and the transaction taxes; only apply if it's a taxable order.
		
		if (transactionTaxable) {
			if (itemIsTaxable) {
				itemTaxable = itemIsTaxable;
				defaultTaxRate = AppUtils.isNumeric(itemTaxRate) ? itemTaxRate : (AppUtils.isNumeric(transactionTaxRate) ? transactionTaxRate : company.getTax1Rate());
				defaultTax2Rate = transactionTax2Rate;
			} else {
				itemTaxable = transactionTaxable;
				defaultTaxRate = transactionTaxRate;
				defaultTax2Rate = transactionTax2Rate;
			}
		}
		
		effectiveTaxRate = AppUtils.isNumeric(lineTaxRate) ? lineTaxRate : defaultTaxRate;
		effectiveTax2Rate = AppUtils.isNumeric(lineTax2Rate) ? lineTax2Rate : defaultTax2Rate;

		effectiveTaxRate = AppUtils.normalizeTaxRate(effectiveTaxRate);
		effectiveTax2Rate = AppUtils.normalizeTaxRate(effectiveTax2Rate);
		
		switch (taxType) {
			case 1: 
				tax1Row.setVisibility(View.GONE);
				tax2Row.setVisibility(View.GONE);
				break;
			case 2: 
				tax1Row.setVisibility(View.VISIBLE);
				tax2Row.setVisibility(View.GONE);
				break;
			case 3: 
				tax1Row.setVisibility(View.VISIBLE);
				tax2Row.setVisibility(View.VISIBLE);
				break;
			case 4:
				tax1Row.setVisibility(View.VISIBLE);
				tax2Row.setVisibility(View.VISIBLE);
				break;
		}
	
	}


    /**
     * Load the item whose id is passed in the bundle
     */
	private void loadItemFromBundle(Bundle bundle) {

    	// The null check guards only the bundle. getLong yields a primitive, so itemId is never
    	// null and an absent id is queried as 0.
    	if (bundle != null) {
			Long itemId = bundle.getLong("item");

	    	if (itemId != null) {	
	        	Cursor item = session.getItemDetails(itemId, company.getUserId());

		        if (item.moveToFirst()) {
		        	
		        	loadItemFromCursor(item);
		        	
		        	setupLastPriceLink();
		        	
		        }
		        item.close();	
	    	}
	    	
    	}
    
    }


	private void loadItemFromCursor(Cursor item) {
        // Replaces the current item and its stock figures, then resets rate, price levels, memo
        // and taxes from the new item, in that order.
        selectedItemId = AppUtils.getStringColumn(item, "_id");
    	itemName = AppUtils.getStringColumn(item, "itemid");
    	itemTaxRate = AppUtils.getStringColumn(item, "TAXRATE");
    	itemType = AppUtils.getStringColumn(item, "itemtype");
    	AppUtils.getStringColumn(item, "pricingunit");
		stockOnHand = item.getLong(item.getColumnIndex("onhand"));
		availableQty = item.getLong(item.getColumnIndex("availableqty"));

		double pPrice = AppUtils.getDoubleColumn(item, "purchaseprice");
		purchasePriceText = pPrice + "";
		costField.setText(AppUtils.formatDecimal(pPrice));
		
		selectItemButton.setText(itemName);	
			
		updateStockLabel();
		
		//set the default rate from the item
		if (isPurchaseType()) {

			rateField.setText(purchasePriceText);

		} else {

			Double price = getDefaultPrice();
			if (price != null) {
				rateField.setText(formatAmount(price));
			}
			loadPriceLevels();
		}
		
		// set default memo
		itemDescription = isSaleOrPurchaseType() ? AppUtils.getStringColumn(item, "purchasedesc") : AppUtils.getStringColumn(item, "description");
		itemDescription = AppUtils.isEmpty(itemDescription) ? AppUtils.getStringColumn(item, "description") : itemDescription;

		// for item type 5 the memo is set even when the description is empty
		if (!AppUtils.isEmpty(itemDescription)) {
			memoField.setText(itemDescription);
		} else if (itemType != null && itemType.equals("5")) {
			memoField.setText(itemDescription);
		}
		
		itemIsTaxable = AppUtils.getBooleanColumn(item, "istaxable");
		// A transaction with taxType 1 makes the item non-taxable whatever its own flag says.
		itemIsTaxable = (taxType == 1) ? false : itemIsTaxable;

		// apply taxable setting now that we have the item default values ready
		applyTaxDefaults(itemIsTaxable, itemTaxRate);
		setTaxable(itemIsTaxable);

		// recalculate everything
		recalculateTotals();
    	updateBasicBlocks();
	}
	
	/**
	 * Both taxes switch together. Enabling needs both the argument and itemTaxable; rates are
	 * formatted to three decimal places, and a non-numeric tax 2 rate leaves that field empty.
	 * Disabling clears rates and amounts. The text changes fire amountWatcher before the explicit
	 * recalculation.
	 */
	private void setTaxable(boolean setIsTaxable) {

		String taxRate = "";

		if (setIsTaxable && itemTaxable) {
			// re-enable taxes
			taxableCheckBox.setChecked(true);
			taxRateField.setEnabled(true);
			// the line itself may have been changed, so we have to get this one first
			taxRateField.setText(AppUtils.isNumeric(effectiveTaxRate) ? AppUtils.formatDecimalPlaces(effectiveTaxRate, 3) : "");

			
			taxable2CheckBox.setChecked(true);
			rate2Field.setEnabled(true);
			rate2Field.setText(AppUtils.isNumeric(effectiveTax2Rate) ? AppUtils.formatDecimalPlaces(effectiveTax2Rate, 3) : taxRate);

			
		} else {
			taxableCheckBox.setChecked(false);
			taxRateField.setEnabled(false);
			taxRateField.setText("");
			taxAmountField.setText("");
			
			taxable2CheckBox.setChecked(false);
			rate2Field.setEnabled(false);
			rate2Field.setText("");
			taxRate2Field.setText("");
		}
		
		recalculateTotals();
	}
	


    /**
     * Create the stock confirmation, price level, last price and custom field dialogs
     */
	@Override
	protected Dialog onCreateDialog(final int id) {

		// Legacy managed dialogs: each is built once per id and reused until removeDialog, which
		// onPrepareDialog calls for the price level and last price dialogs so that they are
		// rebuilt with current data next time.
		Dialog dialog = null;
		
		switch (id) {
		
			case DIALOG_OUT_OF_STOCK_CONFIRM:
	            dialog = new AlertDialog.Builder(this)
					.setTitle("Insufficient stocks")
					.setMessage("You entered a quantity greater than what is in stock. Do you want to proceed?")
					.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
						// Proceed saves and leaves as the save button that asked would.
						public void onClick(DialogInterface dialog, int which) {
							if (saveAndAddMore) {
								saveAndNew();
							} else {
								saveLine();
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.create();
				break;
			
			case DIALOG_SELECT_PRICELEVEL:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.select_price_level_hdr)
					.setItems(priceLevelNames, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The index lines up with priceLevelList because priceLevelNames was
							// taken from that list's labels.
							priceLevelList.setSelected(which, true);
							refreshPriceLevelText();
							applyPriceLevelRate();
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.btn_add_new, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.openPriceLevelEditor(SalesEditLineActivity.this, Integer.valueOf(4));
						}
					})
					.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.create();
				break;
		    
			case (DIALOG_LAST_PRICE):
				 	// The history is queried again here, so the names and amounts match what is
				 	// listed at the moment the dialog is built, index for index.
				 	final NamedAmounts lastPrices = session.getRateHistory(company, entityId, selectedItemId, transactionType, 4, decimalFormat);
				 	final String[] priceNames = lastPrices.getNames();
				 	final Double[] amounts = lastPrices.getAmounts();
				 	
				dialog = new AlertDialog.Builder(this)
	            	.setTitle(getString(R.string.tnxline_last_price_header, AppUtils.getTransactionLabel(this, transactionType).toLowerCase()))
	            	.setItems(priceNames, new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which) {

	            			Double amount = amounts[which];

	            			rateField.setText(formatAmount(amount));
	            			AppUtils.showToast(SalesEditLineActivity.this, getString(R.string.tnxline_last_price_used_msg, AppUtils.getTransactionLabel(SalesEditLineActivity.this, transactionType).toLowerCase()));

	            		}
	            	})
	            	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which) { }
	            	}).create();
				break;
	       
			// Date and time pickers for custom fields, built and updated by lineHelper.
			case 1897:
		    	dialog = lineHelper.createDatePickerDialog();
		    	break;
		    	
		    case 2873:
		    	dialog = lineHelper.createTimePickerDialog();
	            break;
			
		}
		
		return dialog;
	}

	
	/**
	 * Callback to support dynamic changes like updating the price level list
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		switch (id) {
			case DIALOG_SELECT_PRICELEVEL:
				// Reloads the levels before showing, then removes the cached dialog so the next
				// request is built from the new names.
				loadPriceLevels();
				removeDialog(id);
				break;
				
			case DIALOG_LAST_PRICE:
				removeDialog(id);
				break;
				
			case 1897:
				lineHelper.updateDatePicker(dialog);
				break;
				
	    	case 2873:
	            lineHelper.updateTimePicker(dialog);
	            break;
				
		}
		   
		super.onPrepareDialog(id, dialog);
	}
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();

    	// Purchases and other types use different menu resources; the menu is kept for later
    	// visibility updates and then restricted for closed transactions.
    	if (isPurchaseType()) {
    		inflater.inflate(R.menu.option_edit_purchaseline, menu);
    	} else {
    		inflater.inflate(R.menu.option_edit_transactionline, menu);
    	}
    	
    	this.optionsMenu = menu;
    	applyClosedState(menu);
       	
        return true;
    }


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches amountWatcher from the fields that carry it, null-checked in case the views
		// were never bound.
		if (discountValueField != null) {
			discountValueField.removeTextChangedListener(amountWatcher);
		}
		if (rateField != null) {
			rateField.removeTextChangedListener(amountWatcher);
		}
		if (quantityField != null) {
			quantityField.removeTextChangedListener(amountWatcher);
		}
		if (taxRateField != null) {
			taxRateField.removeTextChangedListener(amountWatcher);
		}
	}

    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

	        // Home finishes without setting a result, unlike cancel, which sets RESULT_CANCELED
	        // first.
	        case android.R.id.home:
				finish();
				return true;
				
	        case R.id.menu_cancel:
	        	cancelEdit();
	            return true;
	            
	        case R.id.menu_save:
	        	saveCheckingStock(false);
	            return true;
	            
	        case R.id.menu_saveandnew:
	            saveCheckingStock(true);
	            return true;
	            
	        case R.id.menu_showhide_showall:
	        	if (isPurchaseType()) {
	        		showAllPurchaseRows();
	        	} else {
	        		showAllSaleRows();
	        	}
	            return true;
	            
	        case R.id.menu_showhide_showminimal:
	           	if (isPurchaseType()) {
	        		setMinimalPurchaseView(item);
	        	} else {
	        		setMinimalSalesView(item);
	        	}
	            return true;
	            
	        // Each show/hide entry passes toggle true, which flips the stored preference for its
	        // row and updates its own check mark.
	        case R.id.menu_showhide_taxes:
	        	toggleRowVisibility("taxes", R.id.lineitem_taxrow, null, true, item);
	            return true;
	        case R.id.menu_showhide_grossamt:
	        	toggleRowVisibility("grossamt", R.id.lineitem_subtotalrow, null, true, item);
	            return true;
	        case R.id.menu_showhide_netamt:
	        	toggleRowVisibility("netamt", R.id.lineitem_totalrow, null, true, item);
	            return true;
	        case R.id.menu_showhide_scanbtn:
	        	toggleRowVisibility("scan", R.id.btn_barcode, null, true, item);
	            return true;
	        case R.id.menu_showhide_stocks:
	        	toggleRowVisibility("stock", R.id.lineitem_stockqty, null, true, item);
	            return true;
	        case R.id.menu_showhide_discount:
	        	toggleRowVisibility("discount", R.id.lineitem_discountrow, null, true, item);
		    	return true;
	        case R.id.menu_showhide_cost:
	        	if (syncReady) {
	        		toggleRowVisibility("cost", R.id.lineitem_costrow, null, true, item);
	        	}
	        	return true;
	        case R.id.menu_showhide_pricelevel:
	        	toggleRowVisibility("pricelevel", R.id.lineitem_pricelevelrow, null, true, item);
		        return true;
	        case R.id.menu_goto_item:
	            goToItem();
	            return true;
	        case R.id.menu_custom:
            	AppUtils.openCustomValueListForResult(this, transactionLineId, transactionType, 2, 3);
            	return true;

	        default:
	            return super.onOptionsItemSelected(item);
        }
    }

    
    /**
     * Every call receives the same selected item, so only that entry's check mark changes; the
     * per-row entries are resynced by onPrepareOptionsMenu the next time the menu opens.
     */
    private void setMinimalPurchaseView(MenuItem item) {
    	toggleRowVisibility("taxes", R.id.lineitem_taxrow, false, null, item);
		toggleRowVisibility("grossamt", R.id.lineitem_subtotalrow, false, null, item);
		toggleRowVisibility("netamt", R.id.lineitem_totalrow, false, null, item);
		toggleRowVisibility("scan", R.id.btn_barcode, false, null, item);
		toggleRowVisibility("stock", R.id.lineitem_stockqty, false, null, item);
		toggleRowVisibility("discount", R.id.lineitem_discountrow, false, null, item);

	}

    
	private void setMinimalSalesView(MenuItem item) {
		
		toggleRowVisibility("taxes", R.id.lineitem_taxrow, false, null, item);
		toggleRowVisibility("grossamt", R.id.lineitem_subtotalrow, false, null, item);
		toggleRowVisibility("netamt", R.id.lineitem_totalrow, false, null, item);
		toggleRowVisibility("scan", R.id.btn_barcode, false, null, item);
		toggleRowVisibility("stock", R.id.lineitem_stockqty, false, null, item);
		toggleRowVisibility("discount", R.id.lineitem_discountrow, false, null, item);
		toggleRowVisibility("cost", R.id.lineitem_costrow, false, null, item);
		toggleRowVisibility("pricelevel", R.id.lineitem_pricelevelrow, false, null, item);
		
	}
	
	/**
	 * Example: transaction type "3" and field "taxes" give "showhide_3_lineitem_taxes", so each
	 * transaction type keeps its own layout.
	 */
	private String getRowPrefKey(String fieldName) {
		
		return "showhide_" + transactionType + "_lineitem_" + fieldName;
	}

	/**
	 * A row with no stored preference starts hidden. toggle flips and stores the value, setStatus
	 * overrides and stores it, and with both null the stored value is only applied. For purchases
	 * the price level and cost rows stay hidden even when the preference and check mark say shown.
	 */
	private void toggleRowVisibility(String fieldName, int rowLayoutId, Boolean setStatus, Boolean toggle, MenuItem menuItem) {

		String prefCode = getRowPrefKey(fieldName);

		boolean displayRow = preferences.getBoolean(prefCode, false);
		
		if (toggle != null && toggle) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(prefCode, !displayRow);
			editor.commit();
			displayRow = !displayRow;
		}
		
		if (setStatus != null) {
			displayRow = setStatus;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(prefCode, displayRow);
			editor.commit();
		}

		if (menuItem != null) {
			menuItem.setChecked(displayRow);
		}
		
		AppUtils.setViewVisible(this, rowLayoutId, displayRow);

		if (isPurchaseType() && (rowLayoutId == R.id.lineitem_pricelevelrow || rowLayoutId == R.id.lineitem_costrow)) {
			AppUtils.setViewVisible(this, rowLayoutId, false);
		}
		
	}


	/**
	 * When the transaction's status is one of the company's transaction status ids, the save
	 * entries disappear and the editing controls are disabled, leaving the line read-only.
	 */
	private void applyClosedState(Menu menu) {
    	// don't show any save related options if this is closed
		if (session.getStatusIdsByType(company.getUserId(), PrefGroup.TRANSACTION_STATUS)
				.contains((int) AppUtils.getLongColumn(session.queryTransactionDetails(transactionId), "transtatus"))) {
			
    		menu.findItem(R.id.menu_save).setVisible(false);
    		menu.findItem(R.id.menu_saveandnew).setVisible(false);

			AppUtils.setViewEnabled(this, R.id.btn_select, false);
    		AppUtils.setViewEnabled(this, R.id.btn_barcode, false);
    		AppUtils.setViewEnabled(this, R.id.lineitem_memo, false);
       		AppUtils.setViewEnabled(this, R.id.lineitem_quantity, false);
       		AppUtils.setViewEnabled(this, R.id.lineitem_rate, false);
       		AppUtils.setViewEnabled(this, R.id.lineitem_discount, false);
       		AppUtils.setViewEnabled(this, R.id.lineitem_taxrate, false);
       		AppUtils.setViewEnabled(this, R.id.lineitem_pricelevel_btn, false);
       		AppUtils.setViewEnabled(this, R.id.lineitem_discount_value, false);
       		AppUtils.setViewEnabled(this, R.id.lineitem_discount_ispct, false);
    		AppUtils.setViewEnabled(this, R.id.btn_save, false);
    		AppUtils.setViewEnabled(this, R.id.btn_savemore, false);

		}
    	
    	// check to see if we even need to show the cost option
    	if (!syncReady) {
    		menu.findItem(R.id.menu_showhide_cost).setVisible(false);
    	}
    	
    	// check to see if the preferences are set to show a barcode button
		boolean useBarcodeButton = preferences.getBoolean("use_barcodes", true);
    	if (!useBarcodeButton) {
    		AppUtils.setViewEnabled(this, R.id.btn_barcode, false);
    	}

	}
    
    

	/**
	 * Reapplies the stored row visibility and check marks every time the menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMenuVisibility();
		return true;
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("selecteditem", selectedItemId);
		outState.putString("itemName", itemName);
		outState.putString("itemDescription", itemDescription);
		outState.putString("theTaxRate", defaultTaxRate);
		outState.putString("theTax2Rate", defaultTax2Rate);
		outState.putString("taxRate", effectiveTaxRate);
		outState.putString("tax2Rate", effectiveTax2Rate);
		outState.putString("itemType", itemType);
		outState.putDouble("stockQty", stockOnHand);
		outState.putDouble("availableQty", availableQty);
		outState.putBoolean("theTaxable", itemTaxable);
		outState.putInt("lineIndex", lineIndex);
		outState.putBoolean("itemSearchWasCancelled", itemSearchCancelled);
		outState.putDouble("theTax1Amt", tax1AmountValue);
		outState.putDouble("theTax2Amt", tax2AmountValue);
		outState.putDouble("theDiscountAmt", discountAmountValue);

		// keep the custom field data
		lineHelper.collectValues();
		outState.putSerializable("customDateFlds", (Serializable) lineHelper.getDateValues());
		outState.putSerializable("customTimeFlds", (Serializable) lineHelper.getTimeValues());
		outState.putSerializable("customFields", lineHelper.getFields());
		outState.putString("selectedCustomDateField", lineHelper.getCurrentDateKey());
		outState.putString("selectedCustomTimeField", lineHelper.getCurrentTimeKey());
		outState.putSerializable("selectedBarcodeField", lineHelper.getCurrentField());
	}


}
