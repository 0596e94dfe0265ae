/*
 * Shows the document file-name preferences, a custom-name switch and names for sales and payment
 * documents, backed by the logged-in company's settings. onCreate looks up the company id in the
 * default shared preferences, loads that company from the application's database and copies three
 * settings into the preferences. While the screen is resumed, a shared-preference listener writes
 * each change of these keys back through dataStore.hasName. Switching custom names on shows
 * warning dialog 1.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.synch.SyncPref;

public class PreferencesSubDocumentFilenames extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private EditTextPreference salesNamePref;
    private EditTextPreference paymentNamePref;

    private BizDatabase dataStore;
    /**
     * Settings of the logged-in company, loaded once in onCreate; its user id keys every write
     * made by the listener.
     */
    private CompanySettings companySettings;
    private CheckBoxPreference customNamePref;

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);

        setTitle(R.string.pref_file_names_lbl);
        mActionBar.setSubtitle(R.string.pref_docu_settings_sub_hdr);
        addPreferencesFromResource(R.xml.preferences_document_filenames);

        // Get the DB handle, Load and populate certain settings of the selected company
        dataStore = ((MyApplication) PreferencesSubDocumentFilenames.this.getApplication()).getDataManager();

        // Get the logged in company info
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A company must be logged in: a null id makes Long.parseLong throw a
        // NumberFormatException.
        String company_id = settings.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
        companySettings = dataStore.getCompany(Long.parseLong(company_id));

        // Custom name PREF
        customNamePref = (CheckBoxPreference) findPreference("print_filename_enable");
        boolean customNamePrefVal = companySettings.getBooleanSetting("co_doc_customname", false);

        // These setters run before onResume registers the listener, so loading the stored values
        // does not write them back.
        customNamePref.setChecked(customNamePrefVal);

        // Filename for sales documents
        salesNamePref = (EditTextPreference) findPreference("print_filename_sales");
        String salesNamePrefVal = companySettings.getSetting("co_doc_salename");
        salesNamePref.setText(salesNamePrefVal);

        // Filename for payment documents
        paymentNamePref = (EditTextPreference) findPreference("print_filename_payment");
        String paymentNamePrefVal = companySettings.getSetting("co_doc_paymentname");
        paymentNamePref.setText(paymentNamePrefVal);
    }

    /**
     * Dialog 1 warns after custom names are turned on; its OK button only closes it, and other ids
     * go to the default handling.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return new AlertDialog.Builder(PreferencesSubDocumentFilenames.this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.pref_enablefilename_warning_title)
                        .setMessage(R.string.pref_enablefilename_warning_txt)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();

        }
        return super.onCreateDialog(id);
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, 0, "Done").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case 1:
            // Done and Up only close the screen, since each change was already stored when it was
            // made.
            case android.R.id.home:
                PreferencesSubDocumentFilenames.this.finish();
                break;
        }

        return true;
    }

    protected void onPause()
    {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so changes are observed only
        // while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    protected void onResume()
    {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Each branch reads the current value from its preference widget rather than from the
     * sharedPreferences argument, and stores it under the matching company key.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if ("print_filename_enable".equals(key))
        {
            // Check if we are using custom file names for pdf documents
            int iCustomName = customNamePref.isChecked() ? 1 : 0;
            // The flag is stored as the string of AppUtils.booleanToInt, and the warning appears
            // only when the switch is turned on, not when it is turned off.
            dataStore.hasName(companySettings.getUserId(), "co_doc_customname", "" + AppUtils.booleanToInt(iCustomName == 1));
            if(iCustomName == 1)showDialog(1);
        }

        // Filename for sales documents
        if ("print_filename_sales".equals(key))
        {
            String salesfname = salesNamePref.getText();
            // The text is stored as given, without trimming or upper-casing.
            dataStore.hasName(companySettings.getUserId(), "co_doc_salename", salesfname);
        }

        // Filename for payment documents
        if ("print_filename_payment".equals(key))
        {
            String paymentfname = paymentNamePref.getText();
            dataStore.hasName(companySettings.getUserId(), "co_doc_paymentname", paymentfname);
        }
    }
}
