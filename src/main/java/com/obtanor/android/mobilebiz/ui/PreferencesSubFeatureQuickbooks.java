package com.obtanor.android.mobilebiz.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obtanor.android.mobilebiz.R;

/**
 * Shows the Quickbooks integration preferences from the XML resource, with no extra logic.
 */
public class PreferencesSubFeatureQuickbooks extends PreferenceActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Quickbooks Integration");
		addPreferencesFromResource(R.xml.preferences_feature_quickbooks);
	}
}
