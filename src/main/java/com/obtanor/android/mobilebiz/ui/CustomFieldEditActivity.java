/*
 * Lets the user add or edit one custom field definition: its name, description, input type,
 * default value and the record types it applies to. onCreate reads the launch extras and, when an
 * existing id is given, loads the stored field and its apply-to list through the inherited
 * session. It then restores any saved choices and calls populateForm, which fills the widgets and
 * shows the editor that matches the input type. The fields subType, inputTypeIndex, applyToMap and
 * fieldValue are shared between loading, the click handlers and saveField, which validates and
 * then either updates or inserts the field.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomFieldEditActivity extends BaseActivity_ {

    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_INPUTTYPE = 2;
    private static final int DIALOG_DATE = 1;

    /**
     * Record kind of the field; populateForm uses it to pick the visible apply-to rows, and
     * saveField rejects values of 0 or less.
     */
    private int subType;

    private long parentId;

    private String nameId;

    /**
     * A value of 2 means an existing field is being edited; any other value means a new field is
     * being added.
     */
    private int action;

    private String label;

    private String description;

    private String fieldValue;

    /**
     * Id from the "id" extra; 0 or less means nothing is loaded from the database.
     */
    private Long recordId;

    private String parentName;

    private Button inputTypeButton;

    private TextView customTypeLabel;

    private TableLayout applyTable;

    private TableRow applyQuoteRow;

    private TableRow applySalesOrderRow;

    private TableRow applyCashSaleRow;

    private TableRow applyInvoiceRow;

    private TableRow applyPurchaseOrderRow;

    private TableRow applyCustomerRow;

    private TableRow applyProjectRow;

    private TableRow applyCompanyRow;

    private TableRow vendorRow;

    private TableRow itemRow;

    private TableRow customRecordRow;

    private EditText defaultValue;

    private TextView textValue;

    private ToggleButton checkboxValue;

    private EditText dateValue;

    private LinearLayout dateValueRow;

    private EditText timeValue;

    private LinearLayout timeValueRow;

    private EditText numberValue;

    private EditText decimalValue;

    /**
     * inputTypeLabels and inputTypeIds are parallel arrays, both indexed by inputTypeIndex; the id
     * at that index is what gets stored as cf_type.
     */
    private String[] inputTypeLabels;
    private int[] inputTypeIds;
    private int inputTypeIndex;
    private OptionList dateList;
    private Cursor fieldCursor;

    /**
     * Maps each apply-to tag, which is also the tag of its checkbox, to whether it is checked;
     * unchecked boxes stay in the map with false.
     */
    private Map<String, Boolean> applyToMap = new HashMap<String, Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the theme is in place before the layout is inflated.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customfield_add);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        inputTypeLabels = AppUtils.getFieldTypeNames(this);
        inputTypeIds = AppUtils.getMonthOrder();

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if (b != null) {
            // Bundle getters return 0 for missing keys, so a launch without "id" or "parent" takes
            // the new-field path and skips the parent lookup.
            action = b.getInt("action");
            recordId = b.getLong("id");
            subType = b.getInt("subtype");
            parentId = b.getLong("parent");
            String[] recordType = b.getStringArray("recordtype");
            if (parentId > 0) {
                Cursor c = session.getCustomRecord(parentId);
                if (c.moveToFirst()) {
                    parentName = AppUtils.getStringColumn(c, "cr_name");
                }
            }
            if (recordType != null) {
                for (int i = 0; i < recordType.length; i++) {
                    // Record types passed in by the caller are pre-checked for a new field; an
                    // existing field replaces them with its stored list below.
                    applyToMap.put(recordType[i], true);
                }
            }

            if (recordId > 0) {
                fieldCursor = session.getCustomFieldById(recordId);
                if (fieldCursor.moveToFirst()) {
                    //remap the type to an input type index before we repopulate the form
                    int type = AppUtils.getIntColumn(fieldCursor, "cf_type");
                    // subType from the database overrides the one from the extras, and the stored
                    // cf_type is turned into a position in inputTypeIds by findInputTypeIndex.
                    subType = AppUtils.getIntColumn(fieldCursor, "cf_subtype");
                    description = AppUtils.getStringColumn(fieldCursor, "cf_desc");
                    label = AppUtils.getStringColumn(fieldCursor, "cf_name");
                    nameId = AppUtils.getStringColumn(fieldCursor, "cf_nameid");

                    inputTypeIndex = findInputTypeIndex(type);
                    ArrayList<String> list = session.getRecordTypes(company.getUserId(), recordId);
                    applyToMap.clear();
                    for (String s : list) {
                        applyToMap.put(s, true);
                    }
                    //get the stored value
                    fieldValue = session.getCustomFieldDefault(recordId, company.getUserId());
                }
            }
        }

        //preserve the choices
        if (savedInstanceState != null) {
            // Runs after the database load, so on recreation the user's unsaved subtype and input
            // type win over the stored values.
            subType = savedInstanceState.getInt("selectedSubType");
            inputTypeIndex = savedInstanceState.getInt("selectedInputType");
            dateList = (OptionList) savedInstanceState.getSerializable("dateList");
        }

        inputTypeButton = (Button) findViewById(R.id.cf_inputtype);
        customTypeLabel = (TextView) findViewById(R.id.cf_customtype);
        applyTable = (TableLayout) findViewById(R.id.cf_applytable);
        applyQuoteRow = (TableRow) findViewById(R.id.cf_applyto_quote_row);
        applySalesOrderRow = (TableRow) findViewById(R.id.cf_applyto_salesorder_row);
        applyCashSaleRow = (TableRow) findViewById(R.id.cf_applyto_cashsale_row);
        applyInvoiceRow = (TableRow) findViewById(R.id.cf_applyto_invoice_row);
        applyPurchaseOrderRow = (TableRow) findViewById(R.id.cf_applyto_purchaseorder_row);
        applyCustomerRow = (TableRow) findViewById(R.id.cf_applyto_customer_row);
        applyProjectRow = (TableRow) findViewById(R.id.cf_applyto_project_row);
        applyCompanyRow = (TableRow) findViewById(R.id.cf_applyto_company_row);
        vendorRow = (TableRow) findViewById(R.id.cf_applyto_vendor_row);
        itemRow = (TableRow) findViewById(R.id.cf_applyto_item_row);
        customRecordRow = (TableRow) findViewById(R.id.cf_applyto_customrecord_row);
        defaultValue = (EditText) findViewById(R.id.cf_defaultvalue);
        textValue = (EditText) findViewById(R.id.cf_text_value);
        checkboxValue = (ToggleButton) findViewById(R.id.cf_checkbox_value);
        dateValue = (EditText) findViewById(R.id.cf_date_value);
        dateValueRow = (LinearLayout) findViewById(R.id.cf_date_value_row);
        timeValue = (EditText) findViewById(R.id.cf_time_value);
        timeValueRow = (LinearLayout) findViewById(R.id.cf_time_value_row);
        numberValue = (EditText) findViewById(R.id.cf_number_value);
        decimalValue = (EditText) findViewById(R.id.cf_decimal_value);

        // Every widget field must be bound before this call, because populateForm and
        // selectInputType use them directly.
        populateForm();
    }

    /**
     * Builds the date options, fills the text boxes and the title, then decides which apply-to
     * rows are visible, syncs the checkboxes with applyToMap, and finally shows the value editor
     * for the current input type.
     */
    private void populateForm() {
        loadDefaultDates();
        EditText descTb = (EditText) findViewById(R.id.cf_description);
        descTb.setText(AppUtils.trimOrEmpty(description));

        EditText labelTb = (EditText) findViewById(R.id.cf_label);
        labelTb.setText(AppUtils.trimOrEmpty(label));

        fillDefaultValue();

        updateTitle();
        customTypeLabel.setText(getCustomTypeLabel());
        inputTypeButton.setText(inputTypeLabels[inputTypeIndex]);

        // show the correct apply to rows based on the record type
        if (subType == 1
                || subType == 2) {
            // Subtypes 1 and 2 share the transaction rows; rows for other subtypes keep their
            // layout visibility, and an unknown subtype shows none of the rows below.
            applyQuoteRow.setVisibility(View.VISIBLE);
            applyCashSaleRow.setVisibility(View.VISIBLE);
            applySalesOrderRow.setVisibility(View.VISIBLE);
            applyInvoiceRow.setVisibility(View.VISIBLE);
            applyPurchaseOrderRow.setVisibility(View.VISIBLE);
        }
        if (subType == 3) {
            applyCustomerRow.setVisibility(View.VISIBLE);
            vendorRow.setVisibility(View.VISIBLE);
        }
        if (subType == 6) {
            applyProjectRow.setVisibility(View.VISIBLE);
        }
        if (subType == 7) {
            applyCompanyRow.setVisibility(View.VISIBLE);
        }
        if (subType == 4) {
            itemRow.setVisibility(View.VISIBLE);
        }
        if (subType == 5) {
            // For subtype 5 the custom record box is forced on and, further down, disabled, so it
            // always ends up in the list that saveField passes on.
            customRecordRow.setVisibility(View.VISIBLE);
            TextView recordTypeLabel = (TextView) customRecordRow.findViewById(R.id.cf_parent_text);
            recordTypeLabel.setText(parentName);
            applyToMap.put("customrecord", true);
        }

        //set the apply to checkboxes
        for (Map.Entry<String, Boolean> entry : applyToMap.entrySet()) {
            String tag = entry.getKey();
            // Looks up the checkbox whose tag equals the map key; keys without a matching checkbox
            // are skipped.
            CheckBox c = (CheckBox) applyTable.findViewWithTag(tag);
            if (c != null) {
                c.setChecked(entry.getValue());
                //disable change on the custom record checkbox
                if ("customrecord".equals(tag)) {
                    c.setEnabled(false);
                }
            }
        }
        selectInputType(inputTypeIndex);
    }

    /**
     * Copies the stored default into the editor for the current input type and into defaultValue;
     * a blank stored value leaves every editor as the layout set it.
     */
    private void fillDefaultValue() {
        if (AppUtils.isNotBlank(fieldValue)) {
            String vstr = fieldValue;
            boolean checked = false;
            switch (inputTypeIds[inputTypeIndex]) {
                case 1:
                case 4:
                case 8:
                case 9:
                case 10:
                case 12:
                    textValue.setText(vstr);
                    defaultValue.setText(vstr);
                    break;
                case 2:
                    dateValue.setText(vstr);
                    defaultValue.setText(vstr);
                    break;
                case 13:
                    timeValue.setText(vstr);
                    defaultValue.setText(vstr);
                    break;
                case 5:
                    numberValue.setText(vstr);
                    defaultValue.setText(vstr);
                    break;
                case 7:
                    numberValue.setText(vstr);
                    defaultValue.setText(vstr);
                case 6:
                    decimalValue.setText(vstr);
                    defaultValue.setText(vstr);
                case 3:
                    // A checkbox default is stored as "1" for on; any other text leaves the toggle
                    // off.
                    checked = vstr.equals("1");
                    checkboxValue.setChecked(checked);
                    defaultValue.setText(vstr);
                    break;
            }
        }
    }

    /**
     * The click handlers below are reached by their public signature, taking the clicked View, and
     * each one passes the work to a private helper or dialog.
     */
    public void onInputTypeClick(View view) {
        showInputTypeDialog(view);
    }

    public void onApplyClick(View view) {
        toggleApplyTo(view);
    }

    public void onValueDateClick(View view) {
        showDialog(DIALOG_DATE);
    }

    public void onValueCheckboxClick(View view) {
        // Checkbox state is written into defaultValue as "1" or "0", and getValueText reads type 3
        // from there, not from the toggle itself.
        ToggleButton cb = (ToggleButton) view;
        String checkValue = cb.isChecked() ? "1" : "0";
        defaultValue.setText(checkValue);
    }

    /**
     * Records the chosen position and swaps the value row to the matching editor: every case shows
     * exactly one editor and hides the others. Text-like types also set the keyboard through
     * setInputType. Type 12 leaves textValue with whichever input type it had last.
     */
    private void selectInputType(int index) {
        inputTypeIndex = index;
        //update the default value row with the correct input field for the type selected
        if (inputTypeIndex != -1) {
            // Index -1 leaves the button label and the editors unchanged.
            String selectedLabel = inputTypeLabels[inputTypeIndex];
            inputTypeButton.setText(selectedLabel);
            int itype = inputTypeIds[inputTypeIndex];
            switch (itype) {
                case 1:
                    textValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    showTextInput();
                    break;
                case 2:
                    dateValueRow.setVisibility(View.VISIBLE);
                    timeValueRow.setVisibility(View.GONE);
                    checkboxValue.setVisibility(View.GONE);
                    textValue.setVisibility(View.GONE);
                    numberValue.setVisibility(View.GONE);
                    decimalValue.setVisibility(View.GONE);
                    break;
                case 3:
                    checkboxValue.setVisibility(View.VISIBLE);
                    dateValueRow.setVisibility(View.GONE);
                    timeValueRow.setVisibility(View.GONE);
                    textValue.setVisibility(View.GONE);
                    numberValue.setVisibility(View.GONE);
                    decimalValue.setVisibility(View.GONE);
                    break;
                case 4:
                    textValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    showTextInput();
                    break;
                case 5:
                    numberValue.setVisibility(View.VISIBLE);
                    decimalValue.setVisibility(View.GONE);
                    dateValueRow.setVisibility(View.GONE);
                    timeValueRow.setVisibility(View.GONE);
                    checkboxValue.setVisibility(View.GONE);
                    textValue.setVisibility(View.GONE);
                    break;
                case 6:
                    decimalValue.setVisibility(View.VISIBLE);
                    dateValueRow.setVisibility(View.GONE);
                    timeValueRow.setVisibility(View.GONE);
                    checkboxValue.setVisibility(View.GONE);
                    textValue.setVisibility(View.GONE);
                    numberValue.setVisibility(View.GONE);
                    break;
                case 7:
                    decimalValue.setVisibility(View.VISIBLE);
                    dateValueRow.setVisibility(View.GONE);
                    timeValueRow.setVisibility(View.GONE);
                    checkboxValue.setVisibility(View.GONE);
                    textValue.setVisibility(View.GONE);
                    numberValue.setVisibility(View.GONE);
                    break;
                case 8:
                    textValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    showTextInput();
                    break;
                case 9:
                    textValue.setInputType(InputType.TYPE_CLASS_PHONE);
                    showTextInput();
                    break;
                case 10:
                    textValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    showTextInput();
                    break;
                case 12:
                    showTextInput();
                    break;
                case 13:
                    timeValueRow.setVisibility(View.VISIBLE);
                    dateValueRow.setVisibility(View.GONE);
                    checkboxValue.setVisibility(View.GONE);
                    textValue.setVisibility(View.GONE);
                    numberValue.setVisibility(View.GONE);
                    decimalValue.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /* show the text box and no others as it is a general
       * catch all for text based fields
       */
    private void showTextInput() {
        // Hides every other editor so that only textValue remains, which keeps the
        // one-editor-at-a-time rule that selectInputType relies on.
        checkboxValue.setVisibility(View.GONE);
        dateValueRow.setVisibility(View.GONE);
        timeValueRow.setVisibility(View.GONE);
        numberValue.setVisibility(View.GONE);
        decimalValue.setVisibility(View.GONE);
        textValue.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.option_edit_customvalue, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow and cancel both close the screen without saving; every item returns true,
        // including unmatched ones.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_cancel) {
            finish();
        } else if (itemId == R.id.menu_save) {
            saveField();
        }
        return true;
    }

    public void onHelpClick(View view) {
        AppUtils.openManualSection(this, "customization");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read back in onCreate.
        outState.putInt("selectedSubType", subType);
        outState.putInt("selectedInputType", inputTypeIndex);
        outState.putSerializable("dateList", dateList);
    }

    private void updateTitle() {
        // For example, action 2 gives the edit title, while 0 from a missing extra gives the add
        // title.
        setTitle(action == 2 ? R.string.title_custom_edit_field :
                R.string.title_custom_add_field);
    }

    @Override
    public void onSaveClick(View view) {
        saveField();
    }

    /**
     * Reads the form, collects the checked apply-to tags and the default value, and validates
     * before writing anything. Both errors can stack: with subType 0 and an empty name, the dialog
     * shows two lines. On success the activity finishes; on failure a toast is shown and the form
     * stays open for another try.
     */
    private void saveField() {
        EditText labelTb = (EditText) findViewById(R.id.cf_label);
        String labelName = labelTb.getText().toString();

        EditText descTb = (EditText) findViewById(R.id.cf_description);
        // This local shadows the description field, so the stored value is not updated here.
        String description = descTb.getText().toString();

        ArrayList<String> applyList = getCheckedApplyTo();

        fieldValue = getValueText();
        String msg = "";
        //validate
        if (subType <= 0) {
            // Messages are joined with newlines so that every failed check appears in one dialog.
            msg += "Custom field type is required.\n";
        }
        if (AppUtils.isBlank(labelName)) {
            msg += "Name is required.\n";
        }

        if (AppUtils.isNotBlank(msg)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Notification")
                    .setPositiveButton("Ok", null)
                    .setIcon(R.drawable.indicator_input_error)
                    .setMessage(msg)
                    .show();
            return;
        } else {
            // Valid so save and close
            ContentValues val = new ContentValues();
            // The same values are used for insert and update; cf_type is the id at inputTypeIndex,
            // not the position itself.
            val.put("cf_desc", description);
            val.put("cf_name", labelName);
            val.put("cf_type", inputTypeIds[inputTypeIndex]);
            val.put("cf_subtype", subType);
            val.put("cf_nameid", nameId);
            val.put("cf_parent", parentId);

            if (action == 2) {
                //update the record
                val.put("_id", recordId);
                // Update needs _id so the session can target the existing row; success is reported
                // as a boolean here, while insert reports a new id.
                if (session.saveCustomField(val, fieldValue, applyList, company.getUserId())) {
                    AppUtils.showToast(this, getString(R.string.customfield_update_success_msg));
                    finish();
                } else {
                    AppUtils.showToast(this, getString(R.string.customfield_update_failed_msg));
                }
            } else {
                //add new record
                long newId = session.insertCustomField(val, fieldValue, applyList, company.getUserId());
                // Any id of 0 or less counts as a failed insert.
                if (newId > 0) {
                    AppUtils.showToast(this, getString(R.string.customfield_add_success_msg));
                    finish();
                } else {
                    AppUtils.showToast(this, getString(R.string.customfield_add_failed_msg));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The activity builds each dialog id once through this method and reuses it on later
        // showDialog calls, so the preselected input type and the date labels are those present
        // when the dialog was first built.
        switch (id) {
            case DIALOG_INPUTTYPE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.input_type_hdr)
                        .setSingleChoiceItems(inputTypeLabels, inputTypeIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking a type swaps the editor at once; the dialog is closed by
                                // hand because single-choice lists stay open.
                                selectInputType(which);
                                dialog.dismiss();
                            }
                        })
                        .create();
                break;
            case DIALOG_DATE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.searchfilter_title_trandates)
                        .setItems(dateList.getLabels(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen date option's value, not its label, is written into
                                // dateValue and defaultValue.
                                String selectedValue = dateList.getOptionValue(which);
                                // The chosen value fills both fields; getValueText later reads
                                // type 2 from dateValue.
                                dateValue.setText(selectedValue);
                                defaultValue.setText(selectedValue);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            // The cancel listener does nothing; the dialog closes and the fields
                            // keep their text.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows the input type dialog, choose from text, date or money etc
     */
    private void showInputTypeDialog(View v) {
        // The view argument is not used; the dialog is shown by id.
        showDialog(DIALOG_INPUTTYPE);
    }

    /**
     * The checkbox to apply this custom field or not to a record type like sales orders.
     */
    private void toggleApplyTo(View v) {
        // The checkbox tag is the map key, so a tag that matches no apply-to name adds a new key
        // that getCheckedApplyTo will also return.
        CheckBox c = (CheckBox) v;
        String type = (String) v.getTag();
        applyToMap.put(type, c.isChecked());
    }

    /**
     * Returns only the tags mapped to true; HashMap order is not defined, so the list order may
     * vary between runs.
     */
    private ArrayList<String> getCheckedApplyTo() {
        ArrayList<String> applyList = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entry : applyToMap.entrySet()) {
            String tag = entry.getKey();
            boolean checked = entry.getValue();
            if (checked) {
                applyList.add(tag);
            }
        }
        return applyList;
    }

    // keeps the current index when the type is not found
    private int findInputTypeIndex(int type) {
        // Linear search for the first position whose id equals the stored type; for example, if
        // the type sits at position 3, inputTypeIndex becomes 3.
        for (int i = 0; i < inputTypeIds.length; i++) {
            if (inputTypeIds[i] == type) {
                inputTypeIndex = i;
                break;
            }
        }
        return inputTypeIndex;
    }

    /**
     * Maps subType to the label shown above the form; subtypes without a case give an empty
     * string.
     */
    private String getCustomTypeLabel() {
        String str = "";
        switch (subType) {
            case 7:
                str = getString(R.string.project_field_lbl);
                break;
            case 3:
                str = getString(R.string.customtype_entity);
                break;
            case 4:
                str = getString(R.string.customtype_item);
                break;
            case 6:
                str = getString(R.string.project_field_lbl);
                break;
            case 1:
                str = getString(R.string.customtype_transactionbody);
                break;
            case 2:
                str = getString(R.string.customtype_transactioncolumn);
                break;
        }

        return str;
    }

    /**
     * Get the string value of the default value field which varies between types
     */
    private String getValueText() {
        // Reads the editor that selectInputType shows for the current type, so the value saved
        // matches what the user could see; a type with no case gives an empty string.
        String value = "";
        int itype = inputTypeIds[inputTypeIndex];
        switch (itype) {
            case 1:
                value = textValue.getText().toString();
                break;
            case 2:
                value = dateValue.getText().toString();
                break;
            case 3:
                value = defaultValue.getText().toString();
                break;
            case 4:
                value = textValue.getText().toString();
                break;
            case 5:
                value = numberValue.getText().toString();
                break;
            case 6:
                value = decimalValue.getText().toString();
                break;
            case 7:
                value = decimalValue.getText().toString();
                break;
            case 8:
                value = textValue.getText().toString();
                break;
            case 9:
                value = textValue.getText().toString();
                break;
            case 10:
                value = textValue.getText().toString();
                break;
            case 12:
                value = textValue.getText().toString();
                break;
            case 13:
                value = timeValue.getText().toString();
                break;
        }
        return value;
    }

    /**
     * Rebuilds dateList from a string array whose entries are split on a literal pipe, which the
     * regex must escape. The part after the pipe is passed to ChoiceItem first; for example "x|y"
     * becomes ChoiceItem("y", "x"). An entry without a pipe has no part at index 1 and throws.
     */
    private void loadDefaultDates() {
        Resources res = getResources();
        dateList = new OptionList();
        String[] dateStringList = res.getStringArray(R.array.customfield_default_dates);
        for (int i = 0; i < dateStringList.length; i++) {
            String[] dateWords = dateStringList[i].split("\\|");
            dateList.addOption(new ChoiceItem(dateWords[1], dateWords[0]));
        }
    }
}
