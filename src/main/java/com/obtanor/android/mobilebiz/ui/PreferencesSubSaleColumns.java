/*
 * Shows the sales-column printing options from an XML preference screen and closes itself as soon
 * as it is paused.
 */
package com.obtanor.android.mobilebiz.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obtanor.android.mobilebiz.R;

public class PreferencesSubSaleColumns extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.pref_sales_column_lbl);
        addPreferencesFromResource(R.xml.preferences_printing_salecolumns);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means that leaving this screen, even briefly, removes it rather than
        // leaving it on the back stack.
        finish();
    }

}
