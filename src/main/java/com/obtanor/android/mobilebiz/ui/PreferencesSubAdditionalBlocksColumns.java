/*
 * Shows the printing additional-blocks entries from their XML resource under their own title.
 */
package com.obtanor.android.mobilebiz.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obtanor.android.mobilebiz.R;

public class PreferencesSubAdditionalBlocksColumns extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pref_extra_grid_lbl);
		addPreferencesFromResource(R.xml.preferences_printing_additionalblocks);
	}

	@Override
	protected void onPause() {
		// Calling finish in onPause closes this screen whenever the user leaves it.
		finish();
		super.onPause();
	}

	
}
