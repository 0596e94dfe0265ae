/*
 * Lets the user edit a company's tax settings: a tax mode from 1 to 4, up to two tax codes and a
 * tax-inclusive flag. onCreate loads the company's tax codes into codeList and seeds the mode and
 * both code selections from company. It then lets saved state override the mode and calls
 * refreshTaxRows to show or hide the code rows. Buttons show labels while the EditText fields hold
 * the ids that saveCompanyTax reads back, checks against the mode, writes through
 * session.updateCompany and returns with RESULT_OK. The code-picker dialogs can start the tax code
 * editor with request codes 4 or 5, and onActivityResult routes those results into tax 1 or tax 2.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

public class CompanyTax extends BaseActivity_ {

    /**
     * Dialog ids passed to showDialog by the click handlers and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TAX1_CODE_ID = 1;
    private static final int DIALOG_TAX2_CODE_ID = 2;
    private static final int DIALOG_TAX_TYPE = 3;

    /**
     * Item ids for the two action-bar entries added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int OPTION_MENU_SAVE = Menu.FIRST;
    private static final int OPTION_MENU_CANCEL = Menu.FIRST +1;

    private Button taxTypeButton;
    private Button tax1CodeButton;
    private Button tax2CodeButton;

    private EditText taxTypeEdit;
    private EditText tax1CodeEdit;
    private EditText tax2CodeEdit;

    private CheckBox taxInclusive;

    /**
     * Rebuilt by loadTaxCodes; each ChoiceItem value is a tax code _id as a string, and its label
     * is "name rate%". Dialog item positions and findCodeIndex results are indexes into this list.
     */
    private OptionList codeList;
    /**
     * Filled in onCreate and parallel to taxTypeIds, so one dialog item index selects both. The
     * dialog itself shows R.array.company_tax_types, so that array must keep the same order.
     */
    private String[] taxTypeNames = null;
    private int[] taxTypeIds = new int[]{1,2,3,4};
    private String selectedTaxType;
    private int     selectedTaxTypeId;

    /**
     * Read from the "firststep" intent extra; it swaps the menu to Next/Back and suppresses the
     * save toast.
     */
    private boolean firstStep;


    /**
     * Pushes the selected mode label and id into the button and field, then sets row visibility by
     * mode. Mode 1 hides both rows and clears both codes, mode 2 shows only row 1 and clears code
     * 2, and modes 3 and 4 show both. Any other id leaves visibility and codes unchanged.
     */
    private void refreshTaxRows() {

        taxTypeButton.setText(selectedTaxType);
        // Stored as text because saveCompanyTax compares this field against "1" to "4".
        taxTypeEdit.setText("" + selectedTaxTypeId);

        switch(selectedTaxTypeId)
        {
            case 1:
                AppUtils.setViewVisible(this, R.id.co_tax1_row, false);
                AppUtils.setViewVisible(this, R.id.co_tax2_row, false);
                tax1CodeEdit.setText("");
                tax2CodeEdit.setText("");
                break;
            case 2:
                AppUtils.setViewVisible(this, R.id.co_tax1_row, true);
                AppUtils.setViewVisible(this, R.id.co_tax2_row, false);
                tax2CodeEdit.setText("");
                break;
            case 3:
                AppUtils.setViewVisible(this, R.id.co_tax1_row, true);
                AppUtils.setViewVisible(this, R.id.co_tax2_row, true);
                break;
            case 4:
                AppUtils.setViewVisible(this, R.id.co_tax1_row, true);
                AppUtils.setViewVisible(this, R.id.co_tax2_row, true);
                break;
        }

    }


    /**
     * Replaces codeList with a fresh list on each call and walks the cursor by position. Example:
     * a row with _id "7", name "Sales" and rate "8" becomes an option with value "7" and label
     * "Sales 8%". The cursor is closed once all rows are read.
     */
    private void loadTaxCodes() {
        codeList = new OptionList();

        Cursor taxCodesCursor = session.findTaxCodes(company, null);
        for(int i=0; i<taxCodesCursor.getCount(); i++) {
            taxCodesCursor.moveToPosition(i);
            String id = AppUtils.getStringColumn(taxCodesCursor, "_id");

            String name = AppUtils.getStringColumn(taxCodesCursor, "name");
            String rate = AppUtils.getStringColumn(taxCodesCursor, "rate");

            String opt = name + " " + rate +"%";

            codeList.addOption( new ChoiceItem(id, opt));
        }
        taxCodesCursor.close();
    }


    /**
     * Forwards the result to the base class's dialog field first. Request code 4 comes from the
     * tax 1 dialog's add button and 5 from the tax 2 dialog. Only RESULT_OK with an id above 0 is
     * applied. Example: id 7, name "Sales", rate "8" sets the field to "7" and the button to
     * "Sales 8%". codeList is not reloaded here; onPrepareDialog does that on the next dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(dialog!=null) dialog.onActivityResult(requestCode,resultCode,data);

        switch (requestCode) {
            case 4:
                if (resultCode == RESULT_OK) {
                    long codeId = data.getLongExtra("id", 0);
                    String codePercent = data.getStringExtra("rate");
                    String codeLabel = data.getStringExtra("name");

                    if (codeId > 0) {
                        tax1CodeEdit.setText("" + codeId);
                        tax1CodeButton.setText(codeLabel + " " + codePercent + "%");
                    }
                }
                break;

            case 5:
                if (resultCode == RESULT_OK) {
                    long codeId = data.getLongExtra("id", 0);
                    String codePercent = data.getStringExtra("rate");
                    String codeLabel = data.getStringExtra("name");

                    if (codeId > 0) {
                        tax2CodeEdit.setText("" + codeId);
                        tax2CodeButton.setText(codeLabel + " " + codePercent + "%");
                    }
                }
                break;
        }

    }


    /**
     * Order matters: codes must be loaded before findCodeIndex searches them, and refreshTaxRows
     * runs last so the rows match the final mode.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        Screens.applyThemeFromPreferences(this);

        super.onCreate(icicle);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_company_tax);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            firstStep = extras.getBoolean("firststep");
        }

        setTitle(R.string.title_company_tax);

        taxTypeButton = (Button) findViewById(R.id.co_taxtype_btn);

        tax1CodeButton = (Button) findViewById(R.id.co_tax1code_btn);
        tax2CodeButton = (Button) findViewById(R.id.co_tax2code_btn);

        taxTypeEdit = (EditText) findViewById(R.id.co_taxtype);
        tax1CodeEdit = (EditText) findViewById(R.id.co_tax1code);
        tax2CodeEdit = (EditText) findViewById(R.id.co_tax2code);

        taxInclusive = (CheckBox) findViewById(R.id.co_taxinclusive);
        // The checkbox is seeded from company only; saved state does not override it here.
        taxInclusive.setChecked( company.isTaxInclusive());

        taxTypeNames = new String[]{getString(R.string.taxtype_no_tax),
                getString(R.string.taxtype_one_tax),
                getString(R.string.taxtype_two_tax),
                getString(R.string.taxtype_two_tax_plus)};

        loadTaxCodes();

        selectedTaxTypeId   = company.getTaxMode();
        // A stored mode of 0 is treated as mode 1, no tax.
        selectedTaxTypeId   = (selectedTaxTypeId==0)?1: selectedTaxTypeId;
        selectedTaxType     = AppUtils.getTaxTypeLabel(this, selectedTaxTypeId);

        // A code id that is not in codeList gives -1, which applyTax1Code and applyTax2Code show
        // as not set.
        applyTax1Code( findCodeIndex(company.getTax1()) );
        applyTax2Code( findCodeIndex(company.getTax2()) );

        // Only the mode label and id are restored, using the keys written in onSaveInstanceState.
        if (icicle != null) {
            selectedTaxType = icicle.getString("selectedTaxType");
            selectedTaxTypeId = icicle.getInt("selectedTaxTypeId");
        }

        // In mode 1 this also clears the code ids applied just above, so they are not kept.
        refreshTaxRows();
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id) {
            case DIALOG_TAX_TYPE:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.pref_select_tax_type_hdr)
                        .setItems(R.array.company_tax_types, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // The item index picks the label and the id from the parallel
                                // arrays; refreshTaxRows then updates the rows.
                                selectedTaxType    = taxTypeNames[item];
                                selectedTaxTypeId  = taxTypeIds[item];

                                refreshTaxRows();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Do nothing on cancel
                            }
                        }).create();

            // Items come from codeList labels when the dialog is built, so a clicked index maps
            // straight to codeList. "Not set" clears the selection, and "add new" opens the
            // editor.
            case DIALOG_TAX1_CODE_ID:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                return builder
                        .setTitle(R.string.pref_select_tax_code_hdr)
                        .setItems(codeList.getLabels(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                applyTax1Code(item);
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.notset,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        tax1CodeEdit.setText("");
                                        tax1CodeButton.setText(getString(R.string.notset));
                                    }
                                })
                        .setNeutralButton(R.string.btn_add_new,
                                new DialogInterface.OnClickListener() {
                                    // Request code 4 sends the editor's result to the tax 1 branch
                                    // of onActivityResult.
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Open the tax code editor for a new code
                                        AppUtils.openTaxCodeEditor(CompanyTax.this, Integer.valueOf(4));
                                    }
                                })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Do nothing on cancel
                            }
                        }).create();
            case DIALOG_TAX2_CODE_ID:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.pref_select_tax_code_hdr)
                        .setItems(codeList.getLabels(), new DialogInterface.OnClickListener() {
                            // Same flow as the tax 1 dialog, but the result goes into the tax 2
                            // field and button.
                            public void onClick(DialogInterface dialog, int item) {
                                applyTax2Code(item);
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.notset,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        tax2CodeEdit.setText("");
                                        tax2CodeButton.setText(getString(R.string.notset));
                                    }
                                })
                        .setNeutralButton(R.string.btn_add_new,
                                new DialogInterface.OnClickListener() {
                                    // Request code 5 sends the editor's result to the tax 2 branch
                                    // of onActivityResult.
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Open the tax code editor for a new code
                                        AppUtils.openTaxCodeEditor(CompanyTax.this, Integer.valueOf(5));
                                    }
                                })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Do nothing on cancel
                            }
                        }).create();
            default:
                return super.onCreateDialog(id);
        }
    }
    /**
     * During first-run setup the items read Next and Back; otherwise they show save and remove
     * icons.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, OPTION_MENU_SAVE, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, OPTION_MENU_CANCEL, 0, "Cancel").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if(firstStep) {
            menu.findItem(OPTION_MENU_SAVE).setTitle(R.string.btn_next);
            menu.findItem(OPTION_MENU_CANCEL).setTitle(R.string.btn_back);
        }
        else{
            menu.findItem(OPTION_MENU_SAVE).setIcon(R.drawable.actbar_content_save);
            menu.findItem(OPTION_MENU_CANCEL).setIcon(R.drawable.actbar_content_remove);
        }

        return true;
    }

    /**
     * Save and cancel go to the shared click handlers, and the home (up) button also cancels.
     * Every path returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case OPTION_MENU_SAVE:
                onSaveClick(null);
                return true;
            case OPTION_MENU_CANCEL:
                onCancelClick(null);
                return true;
            case android.R.id.home:
                onCancelClick(null);
                break;
            default:
                return true;
        }
        return true;
    }



    /**
     * For the code dialogs, codeList is reloaded and the cached dialog is removed, so a later
     * showDialog builds it again from the fresh list, including codes added through the editor.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_TAX1_CODE_ID:
                loadTaxCodes();
                removeDialog(id);
                break;
            case DIALOG_TAX2_CODE_ID:
                loadTaxCodes();
                removeDialog(id);
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onSaveClick(View view) {
        saveCompanyTax();
    }

    /**
     * Saves the mode label and id under the keys onCreate reads back after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putString("selectedTaxType", selectedTaxType);
        icicle.putInt("selectedTaxTypeId", selectedTaxTypeId);
    }

    /**
     * Each handler shows one of the dialogs defined in onCreateDialog.
     */
    public void onTax1Click(View view) {
        showDialog(DIALOG_TAX1_CODE_ID);
    }

    public void onTax2Click(View view) {
        showDialog(DIALOG_TAX2_CODE_ID);
    }

    public void onTaxTypeClick(View view) {
        showDialog(DIALOG_TAX_TYPE);
    }


    /**
     * A non-negative index must be below codeList's count; the option's id goes to the field and
     * its label to the button. A negative index, as findCodeIndex returns for an unknown id,
     * clears the field and shows not set.
     */
    private void applyTax1Code(int itemIndex) {
        if(itemIndex>=0) {
            ChoiceItem ci = codeList.getOption(itemIndex);
            tax1CodeEdit.setText(ci.value);
            tax1CodeButton.setText(ci.label);
        }
        else{
            tax1CodeEdit.setText("");
            tax1CodeButton.setText(getString(R.string.notset));
        }
    }

    /**
     * Mirrors applyTax1Code for the second tax code.
     */
    private void applyTax2Code(int itemIndex) {
        if(itemIndex>=0) {
            ChoiceItem ci = codeList.getOption(itemIndex);
            tax2CodeEdit.setText(ci.value);
            tax2CodeButton.setText(ci.label);
        }
        else{
            tax2CodeEdit.setText("");
            tax2CodeButton.setText(getString(R.string.notset));
        }
    }

    /**
     * Linear search that parses each option value as a long and returns the first matching index,
     * or -1. Example: values "3" and "7" with codeId 7 give 1, and with codeId 0 give -1. A value
     * that is not numeric makes Long.valueOf throw.
     */
    private int findCodeIndex(long codeId) {

        int numCodes = codeList.getCount();
        for(int i=0; i<numCodes; i++) {
            long curCodeId = Long.valueOf(codeList.getOptionValue(i));
            if(curCodeId == codeId) return i;
        }
        return -1;
    }

    /**
     * Reads ids from the fields, blanks codes the mode does not use, then validates. Example: mode
     * "3" with code 1 "7" and code 2 blank shows the tax 2 required toast and returns without
     * saving or closing.
     */
    protected void saveCompanyTax() {

        String taxCode1  = tax1CodeEdit.getText().toString();
        String taxCode2  = tax2CodeEdit.getText().toString();
        String taxTypeId = taxTypeEdit.getText().toString();
        boolean taxInc   = taxInclusive.isChecked();

        // Mode 1 drops both codes and mode 2 drops code 2, so codes left over from a previous mode
        // are not stored.
        if("1".equals(taxTypeId))  {
            taxCode1 = "";
            taxCode2 = "";
        }

        if("2".equals(taxTypeId))  {
            taxCode2 = "";
        }

        if("2".equals(taxTypeId) && AppUtils.isBlank(taxCode1)) {
            AppUtils.showToast(this, getString(R.string.pref_tax1_required_msg));
            return;
        }
        else if(("3".equals(taxTypeId)||"4".equals(taxTypeId))) {
            if(!AppUtils.isBlank(taxCode1) && AppUtils.isBlank(taxCode2)) {
                AppUtils.showToast(this, getString(R.string.pref_tax2_required_msg));
                return;
            }
            else if(AppUtils.isBlank(taxCode1) && !AppUtils.isBlank(taxCode2)) {
                AppUtils.showToast(this, getString(R.string.pref_tax1_required_msg));
                return;
            }
            else if(AppUtils.isBlank(taxCode1) && AppUtils.isBlank(taxCode2)) {
                AppUtils.showToast(this, getString(R.string.pref_tax1_tax2_required_msg));
                return;
            }
        }

        // One row keyed by the company's user id. The mode is stored as the text read from the
        // field, and the flag is stored as a Boolean.
        ContentValues taxValues = new ContentValues();
        taxValues.put("_id", Long.valueOf(company.getUserId()));
        taxValues.put("co_tax_type", taxTypeId);
        taxValues.put("co_tax_1", taxCode1);
        taxValues.put("co_tax_2", taxCode2);
        taxValues.put("co_taxinc", Boolean.valueOf(taxInc));

        boolean rc = session.updateCompany(company.getUserId(),taxValues);

        // No toast during first-run setup.
        if(firstStep)
        {
            //Do nothing
        }
        else{   //Toast message on Save any other screens except First Run(Company setup)
            AppUtils.showToast(this, (rc ? getString(R.string.save_setting_success_msg) : getString(R.string.save_setting_failed_msg)));
        }

        // RESULT_OK is set and the screen closes whatever rc is; only the toast reflects rc.
        setResult(RESULT_OK);
        finish();
    }
}
