/*
 * Shows the statements preference screen built from its XML resource under the fixed title
 * "Statements", with no listeners or other logic.
 */
package com.obtanor.android.mobilebiz.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obtanor.android.mobilebiz.R;

public class PreferencesSubFeatureStatements extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setTitle("Statements");

        addPreferencesFromResource(R.xml.preferences_feature_statements);
    }
}
