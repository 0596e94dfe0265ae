/*
 * Shows a preference screen of editable text labels for the payment print template, with each
 * field tied to one company setting key. onCreate loads the logged-in company, inflates the XML
 * and binds every field. A field's initial text comes from the company's setting, and each later
 * edit goes through PaymentLabelChangeListener to dataAccess.hasName with the company's user id.
 * Only the "paid" label is read with a fallback text.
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

public class PreferencesSubPrintLabelsPayments extends PreferenceActivity {

    private BizDatabase dataAccess;
    private CompanySettings company;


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
        // A numeric logged-in company id must be stored, since Long.parseLong throws on null or
        // other text. The company must also be loaded before any binding below reads its settings.
        company = dataAccess.getCompany(Long.parseLong(accountId));

        setTitle(R.string.override_tempalte_change_text_hdr);
        actionbar.setSubtitle(R.string.override_payment_tempalte_sub_hdr);
        // Binding must come after this call, because findPreference only finds keys that the
        // loaded XML defines.
        addPreferencesFromResource(R.xml.preferences_printing_payment_labels);

        // Only this field is read through getSettingWithFallback, with "Paid" as the fallback
        // text; every other field uses plain getSetting.
        bindTextPrefWithDefault("lbl_tpl_pay_paid", "co_tpl_pay_paid", "Paid");
        bindTextPref("lbl_tpl_pay_paidby", "co_tpl_pay_paidby");
        bindTextPref("lbl_tpl_pay_date", "co_tpl_pay_date");
        bindTextPref("lbl_tpl_pay_description", "co_tpl_pay_description");
        bindTextPref("lbl_tpl_pay_payamt", "co_tpl_pay_payamt");
        bindTextPref("lbl_tpl_pay_paymentfor", "co_tpl_pay_paymentfor");
        bindTextPref("lbl_tpl_pay_origamt", "co_tpl_pay_origamt");
        bindTextPref("lbl_tpl_pay_balance", "co_tpl_pay_balance");
        bindTextPref("lbl_tpl_pay_status", "co_tpl_pay_status");
        bindTextPref("lbl_tpl_pay_type", "co_tpl_pay_type");
        bindTextPref("lbl_tpl_pay_memo", "co_tpl_pay_memo");
        bindTextPref("lbl_tpl_pay_footer", "co_tpl_pay_footer");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the Done action; onOptionsItemSelected finishes the screen for it, just as
        // it does for the Up button.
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
     * Shows the company's value for key and sends edits of that field to the same key. For
     * example, lbl_tpl_pay_memo shows and updates co_tpl_pay_memo.
     */
    private void bindTextPref(String pref, String key) {
        EditTextPreference prefer = (EditTextPreference) this.getPreferenceScreen().findPreference(pref);
        prefer.setText(company.getSetting(key));
        prefer.setOnPreferenceChangeListener(new PaymentLabelChangeListener(key));
    }


    /**
     * Works like bindTextPref but reads through getSettingWithFallback with defaultValue and true.
     * Edits are still passed under key as given, so the fallback only affects the text first
     * shown.
     */
    private void bindTextPrefWithDefault(String pref, String key, String defaultValue) {
        EditTextPreference prefer = (EditTextPreference) this.getPreferenceScreen().findPreference(pref);
        prefer.setText(company.getSettingWithFallback(key, defaultValue, true));
        prefer.setOnPreferenceChangeListener(new PaymentLabelChangeListener(key));
    }

    /**
     * Holds one setting key per field. Each edit is turned into text with value+"" and passed with
     * the user id to dataAccess.hasName, and returning true lets the EditTextPreference keep the
     * new text.
     */
    class PaymentLabelChangeListener implements OnPreferenceChangeListener {
        private String key;

        PaymentLabelChangeListener(String value) {
            key = value;
        }

        public boolean onPreferenceChange(Preference p, Object value) {
            dataAccess.hasName(company.getUserId(), this.key, value+"");
            return true;
        }
    };
}
