/*
 * Shows the purchasing preference screen, titled in code and built entirely from the
 * preferences_feature_purchasing XML resource.
 */
package com.obtanor.android.mobilebiz.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obtanor.android.mobilebiz.R;

public class PreferencesSubFeaturePurchasing extends PreferenceActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Purchasing");
		addPreferencesFromResource(R.xml.preferences_feature_purchasing);
	}
}
