/*
 * Edits page size and orientation for seven document types plus a lock flag, all held as settings
 * of the inherited company and written through session.hasName. Each page setting is one string:
 * the localized size label, followed by "-L" when landscape is chosen. onCreate must read the
 * label strings before loadPageOptions runs, because both parsing and saving compare spinner items
 * against them. Values are loaded only on a fresh start. Saving writes every setting, shows a
 * toast and closes the screen.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.core.BaseActivity_;

public class PreferencesSubDocumentPageOptions extends BaseActivity_ {

    /**
     * These hold localized option labels and are filled in when the screen is created; saving and parsing
     * compare spinner items against them.
     */
    String pageSizeA4;
    String pageSizeLetter;
    String pageSizeLegal;
    String pageSizeFolio;
    String pageSizeExecutive;
    String orientationPortrait;
    String orientationLandscape;


    /**
     * Builds the stored string from the two spinners; with a size label of "Letter", landscape
     * gives "Letter-L" and portrait gives "Letter". If the size matches no label, the size part
     * stays empty.
     */
    private void savePageOption(String pref_key, int typeSpinnerId, int orientationSpinnerId)
    {
        Spinner orientSpinner = (Spinner) findViewById(orientationSpinnerId);
        Spinner typeSpinner = (Spinner) findViewById(typeSpinnerId);
        // Spinner items are strings, so the selections compare directly with the label fields.
        String selectedOrientation = (String)orientSpinner.getSelectedItem();
        String selectedSize = (String)typeSpinner.getSelectedItem();

        String optionStr = "";

        if(pageSizeA4.equals(selectedSize)) optionStr = pageSizeA4;

        if(pageSizeLetter.equals(selectedSize)) optionStr = pageSizeLetter;

        if(pageSizeLegal.equals(selectedSize)) optionStr = pageSizeLegal;

        if(pageSizeFolio.equals(selectedSize)) optionStr = pageSizeFolio;

        if(pageSizeExecutive.equals(selectedSize)) optionStr = pageSizeExecutive;

        // Portrait adds nothing, so a bare size means portrait when parsed back.
        if(orientationLandscape.equals(selectedOrientation))
        {
            optionStr+="-L";
        }

        // Save the setting
        session.hasName(company.getUserId(), pref_key, optionStr);
    }

    /**
     * Despite its name, pref_key receives the stored value from loadPageOptions; the parsed size
     * and orientation labels select the spinner items.
     */
    private void showPageOption(String pref_key, int typeSpinnerId, int orientationSpinnerId)
    {
        Spinner orientSpinner = (Spinner) findViewById(orientationSpinnerId);
        Spinner typeSpinner = (Spinner) findViewById(typeSpinnerId);
        String[] parsedOptions = parsePageOption(pref_key);
        AppUtils.selectSpinnerItem(typeSpinner, parsedOptions[0]);
        AppUtils.selectSpinnerItem(orientSpinner, parsedOptions[1]);
    }

    /**
     * Splits the stored value on "-" and starts from A4 portrait: "Letter-L" gives Letter and
     * landscape, while null, "" (which splits to one empty part) or an unknown size keeps A4. Any
     * second part, not only "L", means landscape. The first four sizes match ignoring case and
     * keep the stored spelling; Executive must match exactly.
     */
    private String[] parsePageOption(String pref_key)
    {
        String [] defaultOpt = new String[]{pageSizeA4, orientationPortrait};

        String [] parts = pref_key != null ? pref_key.split("-") : new String[0];

        if(pref_key!=null && parts.length>0)
        {
            String pageType = parts[0];
            if(pageSizeA4.equalsIgnoreCase(pageType)) defaultOpt[0] = pageType;
            if(pageSizeLetter.equalsIgnoreCase(pageType)) defaultOpt[0] = pageType;
            if(pageSizeLegal.equalsIgnoreCase(pageType)) defaultOpt[0] = pageType;
            if(pageSizeFolio.equalsIgnoreCase(pageType)) defaultOpt[0] = pageType;
            if(pageSizeExecutive.equals(pageType)) defaultOpt[0] = pageType;

            // A suffix after the page size marks landscape orientation
            if(parts.length>1) defaultOpt[1] = orientationLandscape;
        }

        return defaultOpt;
    }

    /**
     * Writes the seven page settings and the lock flag one by one, then shows the saved message
     * and finishes.
     */
    private void savePageOptions()
    {
        savePageOption("co_doc_pageoption_estimate", R.id.page_type_quote, R.id.page_orientation_quote);
        savePageOption("co_doc_pageoption_salesorder", R.id.page_type_salesorder, R.id.page_orientation_salesorder);
        savePageOption("co_doc_pageoption_invoice", R.id.page_type_invoice, R.id.page_orientation_invoice);
        savePageOption("co_doc_pageoption_cashsale", R.id.page_type_cashsale, R.id.page_orientation_cashsale);
        savePageOption("co_doc_pageoption_customerpayment", R.id.page_type_payment, R.id.page_orientation_payment);
        savePageOption("co_doc_pageoption_statement", R.id.page_type_statement, R.id.page_orientation_statement);
        savePageOption("co_doc_pageoption_purchaseorder", R.id.page_type_purchaseorder, R.id.page_orientation_purchaseorder);
        CheckBox pageLockBox = (CheckBox) findViewById(R.id.page_lock);
        // The lock is stored as the string of AppUtils.booleanToInt and read back by
        // getBooleanSetting in loadPageOptions.
        session.hasName(company.getUserId(), "co_doc_lock", ""+AppUtils.booleanToInt(pageLockBox.isChecked()));

        AppUtils.showToast(this, getString(R.string.pref_settings_saved_msg));
        finish();
    }

    private void loadPageOptions()
    {
        String sEstimate = company.getSetting("co_doc_pageoption_estimate");
        String sSalesOrder = company.getSetting("co_doc_pageoption_salesorder");
        String sInvoice = company.getSetting("co_doc_pageoption_invoice");
        String sCashSale = company.getSetting("co_doc_pageoption_cashsale");
        String sPayment = company.getSetting("co_doc_pageoption_customerpayment");
        String sStatement = company.getSetting("co_doc_pageoption_statement");
        String sPurchaseOrder = company.getSetting("co_doc_pageoption_purchaseorder");
        // An unset lock loads as unchecked.
        boolean isLocked = company.getBooleanSetting("co_doc_lock", false);

        showPageOption(sEstimate, R.id.page_type_quote, R.id.page_orientation_quote);
        showPageOption(sSalesOrder, R.id.page_type_salesorder, R.id.page_orientation_salesorder);
        showPageOption(sInvoice, R.id.page_type_invoice, R.id.page_orientation_invoice);
        showPageOption(sCashSale, R.id.page_type_cashsale, R.id.page_orientation_cashsale);
        showPageOption(sPayment, R.id.page_type_payment, R.id.page_orientation_payment);
        showPageOption(sStatement, R.id.page_type_statement, R.id.page_orientation_statement);
        showPageOption(sPurchaseOrder, R.id.page_type_purchaseorder, R.id.page_orientation_purchaseorder);

        CheckBox pageLockBox = (CheckBox) findViewById(R.id.page_lock);
        pageLockBox.setChecked(isLocked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_options);

        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);

        setTitle(R.string.pref_pdf_options_lbl);
        mActionBar.setSubtitle(R.string.pref_docu_settings_sub_hdr);

        // Must come before loadPageOptions: parsePageOption calls methods on these fields and
        // would fail while they are null.
        pageSizeA4 = getString(R.string.option_pagesize_a4);
        pageSizeLetter = getString(R.string.option_pagesize_letter);
        pageSizeLegal = getString(R.string.option_pagesize_legal);
        pageSizeFolio = getString(R.string.option_pagesize_folio);
        pageSizeExecutive = getString(R.string.option_pagesize_executive);
        orientationPortrait = getString(R.string.option_pageorientation_portrait);
        orientationLandscape = getString(R.string.option_pageorientation_landscape);

        // On recreation the spinners restore their own selections, so the stored values are not
        // reapplied over unsaved changes.
        if (savedInstanceState == null)
        {
            loadPageOptions();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item 2 is Save and item 1 is Cancel; onOptionsItemSelected matches these ids.
        menu.add(Menu.NONE, 2, 0, "Save").setIcon(R.drawable.actbar_content_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, 1, 0, "Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Cancel and Up close without writing anything.
            case 1:
                finish();
                break;

            case 2:
                savePageOptions();
                break;

            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    /**
     * Same save path as menu item 2.
     */
    @Override
    public void onSaveClick(View button)
    {
        savePageOptions();
    }
}
