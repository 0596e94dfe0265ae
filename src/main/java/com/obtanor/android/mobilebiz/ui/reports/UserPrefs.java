/*
 * Reads and writes text preferences of one company. Writes go to the database through
 * BizDatabase.setPref and, once stored, into the CompanySettings field map, and reads go through
 * getSettingOrDefault on that same object.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.content.Context;

import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

/**
 * Text preferences of the logged-in company, kept in the prefs table (company group) that
 * CompanySettings loads with the company.
 */
public final class UserPrefs {

	private UserPrefs() {
	}

	/**
	 * Saves the preference for the company and keeps the company's loaded settings in step, so
	 * a later getStringPref with the same CompanySettings sees the new value.
	 */
	public static boolean setStringPref(Context ctx, BizDatabase db, CompanySettings company, String key, String value) {
		boolean saved = db.setPref(company.getUserId(), key, value, true);
		// Only a successful write reaches the loaded map; after a failed one, getStringPref keeps
		// returning the old value.
		if (saved) {
			company.getFieldValues().put(key, value);
		}
		return saved;
	}

	/**
	 * The company's value of the preference, or defaultValue when it has none (or a blank one).
	 */
	public static String getStringPref(Context ctx, CompanySettings company, String key, String defaultValue) {
		return company.getSettingOrDefault(key, defaultValue);
	}
}
