/*
 * Edits the company's PayPal settings: business id, country, currency, button URL and pay-now
 * text. onCreate fills the fields from the company record and loads the country and currency lists
 * from resources. Chosen list indexes survive recreation through the saved-instance Bundle and
 * override the stored country and currency text. The two pick dialogs update an index and its
 * field. Saving reads all five fields, updates the company row, shows a result toast and finishes.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.database.AppUtils;

public class CompanyPayPal extends BaseActivity_  {

	private static final int DIALOG_PAYPAL_SETUP_COUNTRY = 1;
	private static final int DIALOG_PAYPAL_SETUP_CURRENCY = 2;

	private static final int OPTIONS_MENU_SAVE = 1;
	private static final int OPTIONS_MENU_CANCEL = 2;

	private long companyId;

	private String[] countryCodes;
	private String[] countryNames;
	
	private String[] currencies;

	/**
	 * -1 means no pick in this screen yet; once set it indexes countryCodes and countryNames,
	 * which share positions.
	 */
	private int selectedCountry = -1;
	private int selectedCurrency = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Screens.applyThemeFromPreferences(this);

		super.onCreate(savedInstanceState);
		
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_company_paypal);
		setTitle(R.string.title_company_paypal_setup);
		
		// This toggles the layout's btn_save view only; the action-bar Save item added in
		// onCreateOptionsMenu is a separate control.
		AppUtils.setViewEnabled(this, R.id.btn_save, SyncDeviceMatcher.isDefaultDevice(this));
			
		companyId = company.getUserId();

		// The indexes are restored before the arrays load but used only after loadCountries and
		// loadCurrencies, further down.
		if (savedInstanceState != null) {
			selectedCountry = savedInstanceState.getInt("selectedCountry");
			selectedCurrency = savedInstanceState.getInt("selectedCurrency");
		}
		
		loadCountries();
		loadCurrencies();
		
		EditText pf_paypal_id = (EditText) findViewById(R.id.ps_paypal_businessid);
		pf_paypal_id.setText(company.getPaypalBusinessId());

		EditText ps_paypal_country = (EditText) findViewById(R.id.ps_paypal_country);
		ps_paypal_country.setText(company.getPaypalCountry());

		EditText ps_paypal_currency = (EditText) findViewById(R.id.ps_paypal_currency);
		ps_paypal_currency.setText(company.getPaypalCurrency());

		EditText ps_paypal_button_url = (EditText) findViewById(R.id.ps_paypal_button_url);
		ps_paypal_button_url.setText(company.getPaypalButtonUrl());

		EditText ps_paypal_link_text = (EditText) findViewById(R.id.ps_paypal_link_text);
		ps_paypal_link_text.setText(company.getPaypalPayNow());
		
		// A restored pick overrides the stored company value, so a selection made before
		// recreation still shows.
		if (selectedCountry != -1) {
			ps_paypal_country.setText(countryNames[selectedCountry]);
		}

		if (selectedCurrency != -1) {
			ps_paypal_currency.setText(currencies[selectedCurrency]);
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int which) {
		
		// Create a list of object to choose.
		switch(which) {
		
			case DIALOG_PAYPAL_SETUP_COUNTRY:
				return new AlertDialog.Builder(this)
					.setTitle(R.string.printsetup_dialog_pick_paypal_country)
					.setSingleChoiceItems(countryCodes, selectedCountry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which_country) {
							selectedCountry = which_country;
							if (selectedCountry != -1)
							{
								EditText ps_paypal_country = (EditText) findViewById(R.id.ps_paypal_country);
								ps_paypal_country.setText(countryNames[selectedCountry]);
							}
							dialog.dismiss();
						}
					})
					.create();

			case DIALOG_PAYPAL_SETUP_CURRENCY:
				return new AlertDialog.Builder(this)
					.setTitle(R.string.printsetup_dialog_pick_paypal_currency)
					.setSingleChoiceItems(currencies, selectedCurrency, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which_currency) {
							// Tapped positions index currencies directly, because the dialog lists
							// that same array.
							selectedCurrency = which_currency;
							if (selectedCurrency != -1)
							{
								EditText ps_paypal_currency = (EditText) findViewById(R.id.ps_paypal_currency);
								ps_paypal_currency.setText(currencies[selectedCurrency]);
							}
							dialog.dismiss();
						}
					})
					.create();
		}		
		return super.onCreateDialog(which);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, OPTIONS_MENU_SAVE,   Menu.NONE, "Save").setIcon(R.drawable.actbar_content_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, OPTIONS_MENU_CANCEL, Menu.NONE, "Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case OPTIONS_MENU_SAVE:
            	onSaveClick(null);
                return true;
            case OPTIONS_MENU_CANCEL:
            	onCancelClick(null);
                return true;
            case android.R.id.home:
            	onCancelClick(null);
				return true;

	    	}

	    return true;
	}
	
	public void onPaypalCountryClick(View view) {
		showDialog(DIALOG_PAYPAL_SETUP_COUNTRY);
	}

	public void onPaypalCurrencyClick(View caller) {
		showDialog(DIALOG_PAYPAL_SETUP_CURRENCY);
	}
	
	@Override
	public void onSaveClick(View caller) {
		
		EditText pf_paypal_id = (EditText) findViewById(R.id.ps_paypal_businessid);
		// Every value is read from its field at save time, so typed edits and dialog picks are
		// saved alike.
		String businessId = AppUtils.getEditTextValue(pf_paypal_id);

		EditText ps_paypal_country = (EditText) findViewById(R.id.ps_paypal_country);
		String country = AppUtils.getEditTextValue(ps_paypal_country);

		EditText ps_paypal_currency = (EditText) findViewById(R.id.ps_paypal_currency);
		String currency = AppUtils.getEditTextValue(ps_paypal_currency);

		EditText ps_paypal_button_url = (EditText) findViewById(R.id.ps_paypal_button_url);
		String button_url = AppUtils.getEditTextValue(ps_paypal_button_url);

		EditText ps_paypal_link_text = (EditText) findViewById(R.id.ps_paypal_link_text);
		String paynow_text = AppUtils.getEditTextValue(ps_paypal_link_text);

		ContentValues vals = new ContentValues();
		vals.put("_id", companyId);
		vals.put("co_pp_bussid", businessId);
		vals.put("co_pp_btnurl", button_url);
		vals.put("co_pp_country", country);
		vals.put("co_pp_currency", currency);
		vals.put("co_pp_paynow", paynow_text);

		// The toast reports the boolean that updateCompany returns, and the screen finishes
		// whether or not the update succeeded.
		boolean success = session.updateCompany(companyId, vals);

		String msg = this.getString((success) ? R.string.save_setting_success_msg : R.string.save_setting_failed_msg);
		AppUtils.showToast(this, msg);

		finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads back.
		outState.putInt("selectedCountry", selectedCountry);
		outState.putInt("selectedCurrency", selectedCurrency);
	}
	
	/**
	 * Splits each "code|name" resource entry on an escaped pipe (split takes a regex) and trims
	 * both parts into parallel arrays at the same index. An entry without a pipe makes parts[1]
	 * throw.
	 */
	private void loadCountries() {
		
		String[] countries = getResources().getStringArray(R.array.paypal_countrycodes);
		
		countryCodes = new String[countries.length];
		countryNames = new String[countries.length];
		
		for (int i=0; i < countries.length; i++) {
			String country = countries[i];
			String[] parts = country.split("\\|");
			
			String code = parts[0];
			String name = parts[1];
			countryCodes[i] = code.trim();
			countryNames[i] = name.trim();
		}
	}
	
	private void loadCurrencies() {
		// Currencies are used as-is; the dialog lists them and the field receives the same string.
		currencies = getResources().getStringArray(R.array.paypal_currencies);
	}

}
