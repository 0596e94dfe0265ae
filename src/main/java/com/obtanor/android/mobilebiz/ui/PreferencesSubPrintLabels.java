/*
 * Shows a preference screen where the logged-in company can rename the labels for six document
 * types and pick three date formats, all stored as company settings. onCreate loads the company,
 * inflates the XML screen, attaches change listeners and then copies the current settings into the
 * widgets. Each change the user makes is turned into text and passed to dataAccess.hasName along
 * with the company's user id and a setting key. Each listener returns true, so the widget keeps
 * the new value as well. The date lists treat a "use company defaults" entry as an empty setting,
 * both when loading and when saving.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;

public class PreferencesSubPrintLabels extends PreferenceActivity {

    private BizDatabase dataAccess;
    /**
     * Company whose settings fill the widgets and whose user id goes with every change. It is set
     * in onCreate before any binding, and the bind helpers and listeners all rely on it.
     */
    private CompanySettings company;
    /**
     * These date-format lists are looked up in onCreate and must be assigned before
     * loadDateFormats runs, because it calls setValue on each of them.
     */
    private ListPreference tranDatePref;
    private ListPreference dueDatePref;
    private ListPreference otherDatePref;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(false);

        dataAccess = ((MyApplication) getApplication()).getDataManager();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String accountId = prefs.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
        // A logged-in company id must already be stored as numeric text, because Long.parseLong
        // throws on null or on any other text.
        company = dataAccess.getCompany(Long.parseLong(accountId));

        setTitle(R.string.pref_override_labels_lbl);
        // The XML must be added before the findPreference lookups below; otherwise the lookups
        // return null and the casts or listener calls fail.
        addPreferencesFromResource(R.xml.preferences_printing_labels);

        tranDatePref = (ListPreference) this.getPreferenceScreen().findPreference("lbl_fmt_trandate");
        dueDatePref = (ListPreference) this.getPreferenceScreen().findPreference("lbl_fmt_duedate");
        otherDatePref = (ListPreference) this.getPreferenceScreen().findPreference("lbl_fmt_otherdate");

        // Listeners are attached before loadDateFormats sets the initial values. setValue called
        // from code does not go through the change listener, so loading values does not write them
        // back.
        tranDatePref.setOnPreferenceChangeListener(tranDateListener);
        dueDatePref.setOnPreferenceChangeListener(dueDateListener);
        otherDatePref.setOnPreferenceChangeListener(otherDateListener);

        loadDateFormats();

        // Each call pairs a preference key from the XML with the company setting key it reads and
        // writes. For example, the lbl_invoice field shows and updates co_name_invoice.
        bindTextPref("lbl_estimate", "co_name_estimate");
        bindTextPref("lbl_salesorder", "co_name_salesorder");
        bindTextPref("lbl_cashsale", "co_name_cashsale");
        bindTextPref("lbl_invoice", "co_name_invoice");
        bindTextPref("lbl_custpayment", "co_name_payment");
        bindTextPref("lbl_purchaseorder", "co_name_purchaseorder");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem note = menu.add(0, 1, 0, "Done");
        note.setIcon(R.drawable.actbar_content_remove);
        note.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                finish();
                break;
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    /**
     * Fills an EditTextPreference with the company's current value for key and attaches a listener
     * bound to the same key, so later edits go to that setting. The pref key must exist in the
     * loaded XML as an EditTextPreference, or the cast or the calls fail.
     */
    private void bindTextPref(String pref, String key) {
        EditTextPreference prefer = (EditTextPreference) this.getPreferenceScreen().findPreference(pref);
        prefer.setText(company.getSetting(key));
        prefer.setOnPreferenceChangeListener(new PreferenceSaveListener(key));
    }

    /**
     * Copies the three stored date formats into the lists, using the localized "use company
     * defaults" string wherever a setting is blank.
     */
    private void loadDateFormats() {
        String trandate = company.getSetting("co_fmt_date_tran");
        String duedate = company.getSetting("co_fmt_date_due");
        String otherdate = company.getSetting("co_fmt_date_other");
        String defaultTitle = getString(R.string.use_company_defaults);

        // A blank setting becomes the default title, so the list selects whichever entry has that
        // string as its value. For example, an empty co_fmt_date_tran selects the defaults entry.
        tranDatePref.setValue((AppUtils.isBlank(trandate) ? defaultTitle : trandate));
        dueDatePref.setValue((AppUtils.isBlank(duedate) ? defaultTitle : duedate));
        otherDatePref.setValue((AppUtils.isBlank(otherdate) ? defaultTitle : otherdate));


    }

    /**
     * The three date listeners differ only in the setting key they write. Each one maps the
     * defaults entry back to an empty string, which is the same blank state that loadDateFormats
     * reads as "use defaults".
     */
    OnPreferenceChangeListener tranDateListener = new OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference p, Object value) {
            String defaultTitle = getString(R.string.use_company_defaults);
            // The check compares value.toString() with the localized string, so the entry's value
            // must match it exactly. Picking the defaults entry sends "", and any other choice
            // sends its value text unchanged.
            if (defaultTitle.equals(value.toString())) {
                value = "";
            }

            dataAccess.hasName(company.getUserId(), "co_fmt_date_tran", value+"");
            // Returning true lets the ListPreference accept the selection and persist it in its
            // own shared preferences as well.
            return true;
        }
    };

    OnPreferenceChangeListener dueDateListener = new OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference p, Object value) {
            String defaultTitle = getString(R.string.use_company_defaults);
            if (defaultTitle.equals(value.toString())) {
                value = "";
            }

            dataAccess.hasName(company.getUserId(), "co_fmt_date_due", value+"");
            return true;
        }
    };

    OnPreferenceChangeListener otherDateListener = new OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference p, Object value) {
            String defaultTitle = getString(R.string.use_company_defaults);
            if (defaultTitle.equals(value.toString())) {
                value = "";
            }

            dataAccess.hasName(company.getUserId(), "co_fmt_date_other", value+"");
            return true;
        }
    };


    /**
     * Listener for the label text fields. It holds one company setting key and passes every new
     * text, together with the company's user id, to dataAccess.hasName under that key.
     */
    class PreferenceSaveListener implements OnPreferenceChangeListener {

        private String key;

        PreferenceSaveListener(String value) {
            key = value;
        }
        public boolean onPreferenceChange(Preference p, Object value) {
            dataAccess.hasName(company.getUserId(), this.key, value+"");
            return true;
        }
    };
}
