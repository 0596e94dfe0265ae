/*
 * Fragment base activity that loads the shared database, the logged-in company (id 1 when the
 * preference is blank) and its formats in a public onCreate, with no StrictMode change. Cancel
 * finishes the activity, home restarts to the home screen, and search, edit, save and delete are
 * empty hooks for subclasses.
 */
package com.obtanor.android.mobilebiz.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;

import java.text.DecimalFormat;

/**
 * Fragment base class.
 *
 */
public abstract class BaseFragmentActivity_ extends FragmentActivity {

    protected BizDatabase session;
    protected SharedPreferences preferences;

    /**
     * Null until onCreate has run.
     */
    protected CompanySettings company;

    public void onCancelClick(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        MyApplication app = (MyApplication) getApplication();
        session = app.getDataManager();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String tmpId = preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
        if (AppUtils.isBlank(tmpId)) {
            tmpId = "1";
        }
        // A non-numeric stored id makes parseLong throw here.
        company = session.getCompany(Long.parseLong(tmpId));
        DecimalFormat currencyFormat = AppUtils.getCurrencyFormat(company);
        DecimalFormat decimalFormat = AppUtils.getCurrencyFormatNoSymbol(company);
    }

    public void onHomeClick(View v) {
        AppUtils.restartToHome(this);
    }

    public void onSearchClick(View v) {

    }

    public void onEditClick(View v) {

    }

    public void onSaveClick(View v) {

    }

    public void onDeleteClick(View v) {

    }

}
