/*
 * Shows a preference screen of editable text labels for the sales print template, such as bill-to,
 * dates, signature lines and footer. onCreate loads the logged-in company, inflates the XML and
 * binds seven text fields. Each field is filled from the company's setting for its key, and each
 * edit is passed by SalesLabelChangeListener to dataAccess.hasName with the company's user id
 * under that same key.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;

public class PreferencesSubPrintLabelsSales extends PreferenceActivity {

    private BizDatabase dataAccess;
    private CompanySettings company;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        dataAccess = ((MyApplication) getApplication()).getDataManager();
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String accountId = prefs.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
        // The stored logged-in company id must be numeric text, or Long.parseLong throws.
        // dataAccess is assigned just above, so it is ready before getCompany is called.
        company = dataAccess.getCompany(Long.parseLong(accountId));

        setTitle(R.string.override_tempalte_change_text_hdr);
        actionbar.setSubtitle(R.string.override_sales_tempalte_sub_hdr);
        // This must run before the bindTextPref calls, because their findPreference lookups only
        // see keys defined in this XML.
        addPreferencesFromResource(R.xml.preferences_printing_sale_labels);

        // Each pair maps an XML preference key to a company setting key. For example,
        // lbl_tpl_sale_footer reads and updates co_tpl_sale_footer.
        bindTextPref("lbl_tpl_sale_billto", "co_tpl_sale_billto");
        bindTextPref("lbl_tpl_sale_date", "co_tpl_sale_date");
        bindTextPref("lbl_tpl_sale_duedate", "co_tpl_sale_duedate");
        bindTextPref("lbl_tpl_sale_signedby", "co_tpl_sale_signedby");
        bindTextPref("lbl_tpl_sale_signdate", "co_tpl_sale_signdate");
        bindTextPref("lbl_tpl_sale_signature", "co_tpl_sale_signature");
        bindTextPref("lbl_tpl_sale_footer", "co_tpl_sale_footer");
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
        // Both the Done item (id 1) and the Up button simply finish the screen, because edits have
        // already been passed on as they happened.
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
     * Fills the EditTextPreference from company.getSetting(key) and attaches a listener for the
     * same key. The pref key must name an EditTextPreference in the loaded XML, or the cast or the
     * calls fail.
     */
    private void bindTextPref(String pref, String key) {
        EditTextPreference prefer = (EditTextPreference) this.getPreferenceScreen().findPreference(pref);
        prefer.setText(company.getSetting(key));
        prefer.setOnPreferenceChangeListener(new SalesLabelChangeListener(key));
    }

    /**
     * Keeps the setting key for one field. Every edit is converted with value+"" and passed with
     * the user id to dataAccess.hasName, and returning true lets the field keep the new text.
     */
    class SalesLabelChangeListener implements OnPreferenceChangeListener {
        private String key;

        SalesLabelChangeListener(String value) {
            key = value;
        }

        public boolean onPreferenceChange(Preference p, Object value) {
            dataAccess.hasName(company.getUserId(), this.key, value+"");
            return true;
        }
    };
}
