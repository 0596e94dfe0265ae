/*
 * Shows the sales-totals printing options from an XML preference screen. It closes itself when
 * paused or when its cancel handler runs.
 */
package com.obtanor.android.mobilebiz.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

import com.obtanor.android.mobilebiz.R;

public class PreferencesSubSaleTotals extends PreferenceActivity {

    /**
     * Finishes the screen when a view that has this handler is clicked.
     */
    public void onCancelClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.pref_sales_totals_lbl);
        addPreferencesFromResource(R.xml.preferences_printing_saletotals);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means that leaving the screen ends it instead of keeping it to return
        // to.
        finish();
    }

}
