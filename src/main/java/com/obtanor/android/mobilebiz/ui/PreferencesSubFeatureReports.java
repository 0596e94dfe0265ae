/*
 * Shows the reports preference screen built from its XML resource under the fixed title "Reports",
 * with no listeners or other logic.
 */
package com.obtanor.android.mobilebiz.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obtanor.android.mobilebiz.R;

public class PreferencesSubFeatureReports extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setTitle("Reports");

        addPreferencesFromResource(R.xml.preferences_feature_reports);
    }
   }
