package com.obtanor.android.mobilebiz.ui;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;

/**
 * Shows the Quickbooks integration preferences from the XML resource: the date pattern of the
 * QuickBooks files (co_qb_datefmt), kept in the logged-in company's settings.
 */
public class PreferencesSubFeatureQuickbooks extends PreferenceActivity
{
	private BizDatabase database;
	private CompanySettings company;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Quickbooks Integration");
		addPreferencesFromResource(R.xml.preferences_feature_quickbooks);

		database = ((MyApplication) getApplication()).getDataManager();
		String loggedInCompany = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
		company = database.getCompany(Long.parseLong(loggedInCompany));

		// The value shown is the company's pattern, or the one the IIF export uses when none is set.
		EditTextPreference dateFormatPref = (EditTextPreference) findPreference("qb_datefmt");
		dateFormatPref.setText(company.getSettingOrDefault("co_qb_datefmt", "MM/dd/yy"));
		dateFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				database.hasName(company.getUserId(), "co_qb_datefmt", newValue + "");
				return true;
			}
		});
	}
}
