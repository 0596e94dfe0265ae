/*
 * Base for expandable-list screens that loads the shared database, the logged-in company (id 1
 * when the preference is blank) and its formats in onCreate, without touching StrictMode. It can
 * build a NavigationMenu for that company. Cancel finishes the activity, home restarts to the home
 * screen, and the remaining click methods are empty hooks.
 */
package com.obtanor.android.mobilebiz.core;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

import java.text.DecimalFormat;

public abstract class BaseExpandableListActivity_ extends ExpandableListActivity {

    protected BizDatabase session;
    protected SharedPreferences preferences;

    protected CompanySettings company;

    /**
     * Private, so subclasses reach the menu only through the value createDialog returns.
     */
    private NavigationMenu dialog;

    public NavigationMenu createDialog(Activity instance, Integer subMenu) {
        // company is read at call time, so a call made before onCreate passes a null company.
        dialog = new NavigationMenu(instance, company, subMenu, null);
        return dialog;
    }

    public void onCancelClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication app = (MyApplication) getApplication();
        session = app.getDataManager();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The id is read as a string and parsed below; if it is blank, 1 is used instead.
        String tmpId = preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
        if (AppUtils.isBlank(tmpId)) {
            tmpId = "1";
        }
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
