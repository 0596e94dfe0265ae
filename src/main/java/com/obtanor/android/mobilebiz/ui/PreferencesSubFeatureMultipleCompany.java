/*
 * Shows a preference screen for multiple companies, titled in code and built entirely from the
 * preferences_feature_multiplecompany XML resource.
 */
package com.obtanor.android.mobilebiz.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obtanor.android.mobilebiz.R;

public class PreferencesSubFeatureMultipleCompany extends PreferenceActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Multiple companies");
		addPreferencesFromResource(R.xml.preferences_feature_multiplecompany);
	}
}
