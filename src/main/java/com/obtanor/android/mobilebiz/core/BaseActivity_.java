/*
 * Fragment-capable base activity that loads the same company state in onCreate as the plain base,
 * without changing StrictMode. Here decimalFormat keeps the currency symbol and amountFormat omits
 * it. It also offers helpers: one that merges an intent's data URI and extras into a Bundle, an
 * alert with a single OK button, a title setter, and two factories. Each factory builds a
 * NavigationMenu for the loaded company and keeps the newest one in dialog.
 */
package com.obtanor.android.mobilebiz.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

import java.text.DecimalFormat;

/**
 * Fragment base class.
 *
 */
public abstract class BaseActivity_ extends FragmentActivity {

    protected BizDatabase session;
    protected SharedPreferences preferences;

    protected CompanySettings company;
    protected DecimalFormat decimalFormat;
    protected DecimalFormat amountFormat;

    /**
     * Packages up the intent's data URI and extras into a bundle.
     *
     * @param intent intent
     * @return bundle
     */
    public static Bundle bundleFromIntent(Intent intent) {
        // A null intent yields an empty bundle rather than null.
        Bundle b = new Bundle();

        if (intent == null) {
            return b;
        }

        Uri uri = intent.getData();
        if (uri != null) {
            // The URI goes in first under "_uri"; putAll then copies the extras, so an extra that
            // is also named "_uri" replaces the URI.
            b.putParcelable("_uri", uri);
        }

        if (intent.getExtras() != null) {
            b.putAll(intent.getExtras());
        }
        return b;
    }

    /**
     * Shows alert dialog.
     *
     * @param message message
     */
    protected void showAlert(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        // A null listener means the OK button only closes the dialog.
        alert.setNeutralButton(getString(R.string.ok), null);
        alert.create().show();
    }

    /**
     * Most recent menu built by either createDialog overload; each call replaces it.
     */
    protected NavigationMenu dialog;

    public void setTitleText(int resId) {
        // Does nothing when the current layout has no title_text view.
        TextView txt = findViewById(R.id.title_text);
        if (txt != null) {
            txt.setText(resId);
        }
    }

    public void onCancelClick(View v) {
        finish();
    }

    public NavigationMenu createDialog(Activity instance, Integer subMenu) {
        // Passes null for the tab argument that the three-argument overload lets callers choose.
        dialog = new NavigationMenu(instance, company, subMenu, null);
        return dialog;
    }

    public NavigationMenu createDialog(Activity instance, Integer subMenu, Integer whichTab) {
        dialog = new NavigationMenu(instance, company, subMenu, whichTab);
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException unless the manifest's application class is
        // MyApplication.
        MyApplication app = (MyApplication) getApplication();
        session = app.getDataManager();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String tmpId = preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
        if (AppUtils.isBlank(tmpId)) {
            tmpId = "1";
        }
        // A non-numeric stored id makes parseLong throw here, before either format is built.
        company = session.getCompany(Long.parseLong(tmpId));

        // Format with the currency symbol.
        decimalFormat = AppUtils.getCurrencyFormat(company);
        // Same company format without the symbol.
        amountFormat = AppUtils.getCurrencyFormatNoSymbol(company);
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
