/*
 * Lets the user pick the default status for quotes and for sales orders from lists. The choices
 * come from the company's "estimate" and "salesorder" records, and each choice is passed to
 * dataAccess.hasName under a company setting key. The company is then reloaded, and the list
 * defaults are updated from it.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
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

public class PreferencesSubDefaultStatus extends PreferenceActivity {
	private BizDatabase dataAccess;
	private CompanySettings company;
	private ListPreference quoteStatusPref;
	private ListPreference orderStatusPref;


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

		
		setTitle(R.string.status_default_hdr);
		addPreferencesFromResource(R.xml.preferences_invoicing_status);

		quoteStatusPref = (ListPreference) getPreferenceScreen().findPreference("def_status_quote");
		orderStatusPref = (ListPreference) getPreferenceScreen().findPreference("def_status_salesorder");
		
		quoteStatusPref.setOnPreferenceChangeListener(quoteStatusChangeListener);
		orderStatusPref.setOnPreferenceChangeListener(orderStatusChangeListener);
		
		Cursor c1 = dataAccess.queryCompanyRecords(company, "estimate");
		Cursor c2 = dataAccess.queryCompanyRecords(company, "salesorder");
		
		populateEntries(quoteStatusPref, c1, "_id", "name");
		populateEntries(orderStatusPref, c2, "_id", "name");
		
		// The cursors can be closed here because populateEntries has already copied their strings
		// into arrays.
		c1.close();
		c2.close();
		
	}

	/**
	 * The choice's record id (the entry value) is stored under co_def_statusquote; returning true
	 * lets the ListPreference keep the new value.
	 */
	Preference.OnPreferenceChangeListener quoteStatusChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			dataAccess.hasName(company.getUserId(), "co_def_statusquote", "" + newValue);
			company = dataAccess.getCompany(company.getUserId());
			refreshDefaultValues();
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener orderStatusChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			dataAccess.hasName(company.getUserId(), "co_def_statusorder", "" + newValue);
			company = dataAccess.getCompany(company.getUserId());
			refreshDefaultValues();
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
			finish();
			break;
		case android.R.id.home:
			finish();
			break;
		}

		return true;
	}


	private void refreshDefaultValues() {

		String statusQuote = company.getSetting("co_def_statusquote");
		String statusOrder = company.getSetting("co_def_statusorder");
		
		// setDefaultValue changes only the default, not the value the list currently holds.
		quoteStatusPref.setDefaultValue(statusQuote);
		orderStatusPref.setDefaultValue(statusOrder);
		
	}
	
	/**
	 * Fills parallel arrays so that entry i and value i come from the same row; for example, rows
	 * (3, "Open") and (5, "Sent") give entries ["Open", "Sent"] and values ["3", "5"]. An empty
	 * cursor leaves both arrays empty.
	 */
	private void populateEntries(ListPreference pref, Cursor cursor, String valueCol, String textCol) {
		String[] texts = new String[cursor.getCount()];
		String[] values = new String[cursor.getCount()];
		String valueStr, textStr;
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				textStr = AppUtils.getStringColumn(cursor, textCol);
				valueStr = AppUtils.getStringColumn(cursor, valueCol);
				texts[i] = textStr;
				values[i] = valueStr;
			}
		}
		pref.setEntries(texts);
		pref.setEntryValues(values);
	}

	
}
