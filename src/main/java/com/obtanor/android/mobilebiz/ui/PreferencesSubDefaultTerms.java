/*
 * Edits the default payment terms, in days, for invoices, quotes and sales orders. Each of the
 * three text entries has a change listener that passes the value to dataAccess.hasName under its
 * own company setting key, reloads the company and then runs refreshTermsSummary. That refresh is
 * the one place where the texts and titles are set, always from the reloaded company record.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;

public class PreferencesSubDefaultTerms extends PreferenceActivity {
	private BizDatabase dataAccess;
	private CompanySettings company;
	private EditTextPreference invoiceTermsPref;
	private EditTextPreference quoteTermsPref;
	private EditTextPreference orderTermsPref;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		
		// Display Options
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(false);

		dataAccess = ((MyApplication) getApplication()).getDataManager();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String loggedInCompanyId = prefs.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
		// A stored logged-in company id is required: Long.parseLong throws on the null default or
		// on a non-numeric value.
		company = dataAccess.getCompany(Long.parseLong(loggedInCompanyId));

		
		setTitle(R.string.pref_default_terms_lbl);
		addPreferencesFromResource(R.xml.preferences_invoicing_terms);

		invoiceTermsPref = (EditTextPreference) findPreference("terms_invoice");
		quoteTermsPref = (EditTextPreference) findPreference("terms_quote");
		orderTermsPref = (EditTextPreference) findPreference("terms_order");
		
		invoiceTermsPref.setOnPreferenceChangeListener(invoiceTermsChangeListener);
		quoteTermsPref.setOnPreferenceChangeListener(quoteTermsChangeListener);
		orderTermsPref.setOnPreferenceChangeListener(orderTermsChangeListener);

		// The initial text and titles come from the company record, not from what the preferences
		// stored.
		refreshTermsSummary();

	}

	Preference.OnPreferenceChangeListener invoiceTermsChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The value is sent as a string, so an empty edit is passed on as "".
			dataAccess.hasName(company.getUserId(), "co_termdays_invoice", "" + newValue);
			company = dataAccess.getCompany(company.getUserId());
			refreshTermsSummary();
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener quoteTermsChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Quote terms use the setting key co_termdays_estimate; the preference key is
			// terms_quote.
			dataAccess.hasName(company.getUserId(), "co_termdays_estimate", "" + newValue);
			company = dataAccess.getCompany(company.getUserId());
			refreshTermsSummary();
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener orderTermsChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			dataAccess.hasName(company.getUserId(), "co_termdays_order", "" + newValue);
			company = dataAccess.getCompany(company.getUserId());
			refreshTermsSummary();
			return true;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, 1, 0, "Done");
		item.setIcon(R.drawable.actbar_content_remove);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Both Done and the home arrow only finish; nothing else is saved here.
			finish();
			break;
		case android.R.id.home:
			finish();
			break;
		}

		return true;
	}

	
	private void refreshTermsSummary() {

		String termsInvoice = company.getSetting("co_termdays_invoice");
		String termsQuote = company.getSetting("co_termdays_estimate");
		String termsOrder = company.getSetting("co_termdays_order");
		
		// setText replaces whatever the EditTextPreferences held with the company's settings.
		invoiceTermsPref.setText(termsInvoice);
		quoteTermsPref.setText(termsQuote);
		orderTermsPref.setText(termsOrder);
		
		// A non-blank value of 30 gives a title of the label followed by "  > 30 days" (two
		// spaces, because the space and " > " are joined); a blank value leaves the label with one
		// trailing space.
		invoiceTermsPref.setTitle(getString(R.string.pref_on_invoices_lbl) + " " + (AppUtils.isNotBlank(termsInvoice) ? " > " + termsInvoice + " days" : "")); 
		quoteTermsPref.setTitle(getString(R.string.pref_on_quotes_lbl) + " " + (AppUtils.isNotBlank(termsQuote) ? " > " + termsQuote + " days" : "")); 
		orderTermsPref.setTitle(getString(R.string.pref_on_salesorders_lbl) + " " + (AppUtils.isNotBlank(termsOrder) ? " > " + termsOrder + " days" : "")); 
		
	}
	
}
