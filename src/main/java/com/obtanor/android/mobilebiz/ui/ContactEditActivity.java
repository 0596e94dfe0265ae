/*
 * Creates or edits one customer or vendor record and stores it through the session. onCreate reads
 * the extras and may bail out when the customer limit is reached. It then either fills the form
 * from the database through loadContact or presets the role boxes, and finally builds the
 * CustomFieldsManager, restoring its state from the saved bundle after a rotation. The tax-code
 * dialog writes the chosen id into taxCodeField and its label into taxCodeButton, and saveContact
 * reads that field back. Saving validates, inserts or updates, then either returns the id to the
 * caller or opens the contact view; deleting goes through a confirmation dialog.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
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
import android.widget.ToggleButton;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CustomFieldsManager;
import com.obtanor.android.mobilebiz.database.OptionItem;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Adds or edits a customer or vendor. Extras: "action" (1 add, 2 edit), "contact" (the entity id
 * when editing), "type" (1 vendor, 2 customer), "pick" (return the saved id to the caller under
 * "customer" instead of opening the contact view) and "firststeps" (return RESULT_OK to the first
 * steps wizard).
 */
public class ContactEditActivity extends BaseActivity_ {

    /**
     * Created at the end of onCreate and used afterwards by saving, the date and time dialogs,
     * activity results and instance-state saving.
     */
    private CustomFieldsManager customFieldManager;

    /**
     * 1 means add and 2 means edit, as in the item editor.
     */
    private int action = 1;
    /**
     * Zero when no "contact" extra was passed, which onCreate turns into add mode; after a
     * successful insert it holds the new row id.
     */
    private long contactId;
    /**
     * 1 means vendor and anything else customer; loadContact may overwrite it from the stored
     * roles, and it is passed on when deleting or opening the saved contact.
     */
    private int type = 2;
    /**
     * Either this flag or firstSteps makes saveContact return the id with RESULT_OK instead of
     * opening the contact view.
     */
    private boolean pickMode;
    private boolean firstSteps;

    /**
     * Holds the selected tax code id as text, empty when none is set; it is the value saved under
     * "taxcode" and the key used to preselect a row in the tax dialog.
     */
    private EditText taxCodeField;
    /**
     * Shows the chosen code as name, two spaces, rate and a percent sign, for example "Standard
     * 8.5%".
     */
    private Button taxCodeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window and views are created with it.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras the field defaults stay: add mode, customer type, no id, neither pick nor
        // first-steps.
        if (extras != null) {
            action = extras.getInt("action", 1);
            contactId = extras.getLong("contact");
            type = extras.getInt("type", 2);
            pickMode = extras.getBoolean("pick");
            firstSteps = extras.getBoolean("firststeps");
        }
        // Without an id there is nothing to edit, so the screen adds.
        if (contactId <= 0) {
            action = 1;
        }

        // The customer limit of the account is checked before a new customer can be entered, in
        // the same way a new transaction checks the transaction limit.
        if (action == 1 && type != 1 && SynchManager.isCustomerLimitReached(this)) {
            // Vendors (type 1) skip this check. Returning right after finish keeps the layout and
            // the custom-field manager from being set up for a screen that is closing.
            AppUtils.openSynchRecordLimit(this, 1, (Integer) null);
            finish();
            return;
        }

        setContentView(R.layout.activity_contact_edit);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // Keeps the keyboard closed when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Both tax views are looked up before loadContact, which writes into them.
        taxCodeField = (EditText) findViewById(R.id.contact_taxcode);
        taxCodeButton = (Button) findViewById(R.id.contact_taxcode_btn);

        // loadContact runs before the title and the custom-field owner are chosen because it may
        // switch type to the contact's single role. If the row is missing it calls finish, but
        // onCreate still runs to its end.
        if (action == 2) {
            loadContact();
        } else {
            // A new contact starts with the role of the list it came from.
            ((CheckBox) findViewById(R.id.contact_iscustomer)).setChecked(type != 1);
            ((CheckBox) findViewById(R.id.contact_isvendor)).setChecked(type == 1);
            ((ToggleButton) findViewById(R.id.contact_taxable)).setChecked(preferences.getBoolean("def_taxable", true));
        }
        setTitle(action == 2 ? R.string.contact_edit_hdr : (type == 1 ? R.string.contact_add_vendor_hdr
                : R.string.contact_add_customer_hdr));

        // Example: a vendor-only contact opened from the customer list has type 1 after
        // loadContact, so its custom fields are loaded as "vendor" ones.
        String owner = type == 1 ? "vendor" : "customer";
        if (savedInstanceState != null) {
            // Rebuilt from the saved fields so unsaved custom-field edits survive a rotation.
            customFieldManager = new CustomFieldsManager(this, session, owner, 3,
                    (ArrayList<OptionItem>) savedInstanceState.getSerializable("customFields"),
                    (Map<String, Calendar>) savedInstanceState.getSerializable("customDateFlds"),
                    savedInstanceState.getString("selectedCustomDateField"),
                    (Map<String, Calendar>) savedInstanceState.getSerializable("customTimeFlds"),
                    savedInstanceState.getString("selectedCustomTimeField"),
                    (OptionItem) savedInstanceState.getSerializable("selectedBarcodeField"));
        } else {
            // First creation passes the company and contactId, which is 0 when adding, instead of
            // saved state.
            customFieldManager = new CustomFieldsManager(this, session, company, 3, contactId, owner);
        }
        // Rows are built on both paths, after the manager has its values.
        customFieldManager.buildRows();
    }

    /**
     * Fills the form from the stored contact.
     */
    private void loadContact() {
        // The query is scoped by the company's user id as well as the contact id.
        Cursor c = session.findCustomerDetails(contactId, company.getUserId());
        // An empty cursor means the contact no longer exists: the cursor is closed and the screen
        // finishes with a toast.
        if (!c.moveToFirst()) {
            c.close();
            AppUtils.showToast(this, getString(R.string.contact_not_found_msg));
            finish();
            return;
        }
        setEditText(R.id.contact_name, AppUtils.getStringColumn(c, "entityid"));
        // Email is the only loaded field passed through trimOrEmpty.
        setEditText(R.id.contact_email, AppUtils.trimOrEmpty(AppUtils.getStringColumn(c, "email")));
        setEditText(R.id.contact_phone, AppUtils.getStringColumn(c, "phone"));
        setEditText(R.id.contact_addr1, AppUtils.getStringColumn(c, "addr1"));
        setEditText(R.id.contact_addr2, AppUtils.getStringColumn(c, "addr2"));
        setEditText(R.id.contact_city, AppUtils.getStringColumn(c, "city"));
        setEditText(R.id.contact_state, AppUtils.getStringColumn(c, "state"));
        setEditText(R.id.contact_zip, AppUtils.getStringColumn(c, "zip"));
        setEditText(R.id.contact_country, AppUtils.getStringColumn(c, "country"));
        setEditText(R.id.contact_termdays, AppUtils.getStringColumn(c, "termdays"));
        ((CheckBox) findViewById(R.id.contact_iscompany)).setChecked(AppUtils.getBooleanColumn(c, "iscompany"));
        ((CheckBox) findViewById(R.id.contact_iscustomer)).setChecked(AppUtils.getBooleanColumn(c, "iscustomer"));
        ((CheckBox) findViewById(R.id.contact_isvendor)).setChecked(AppUtils.getBooleanColumn(c, "isvendor"));
        // A contact with one role is edited as that role, whatever type the caller passed.
        if (AppUtils.getBooleanColumn(c, "isvendor") != AppUtils.getBooleanColumn(c, "iscustomer")) {
            // Example: isvendor 1 with iscustomer 0 gives type 1 even when opened with type 2; a
            // contact with both roles or neither keeps the type it was opened with.
            type = AppUtils.getBooleanColumn(c, "isvendor") ? 1 : 2;
        }
        ((ToggleButton) findViewById(R.id.contact_taxable)).setChecked(AppUtils.getBooleanColumn(c, "istaxable"));
        String taxCodeId = AppUtils.getStringColumn(c, "taxcode");
        String taxCodeName = AppUtils.getStringColumn(c, "name");
        // The tax label is only filled when the contact has a named tax code.
        if (AppUtils.isNotBlank(taxCodeName)) {
            // Without a tax code name the button keeps its layout text and taxCodeField stays
            // empty, so a later save writes an empty taxcode.
            taxCodeButton.setText(taxCodeName + "  " + AppUtils.getStringColumn(c, "rate") + "%");
            taxCodeField.setText(taxCodeId);
        }
        c.close();
    }

    private void setEditText(int id, String text) {
        ((EditText) findViewById(id)).setText(text);
    }

    /**
     * Every form value is read through AppUtils.trimOrEmpty, so validation in saveContact checks
     * the same string that is stored.
     */
    private String getEditText(int id) {
        return AppUtils.trimOrEmpty(((EditText) findViewById(id)).getText().toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // collectValues runs before the getters so they hand over what is currently entered in the
        // custom-field rows.
        customFieldManager.collectValues();
        // The keys written here must match the ones onCreate reads when it rebuilds the manager
        // from savedInstanceState.
        outState.putSerializable("customDateFlds", (Serializable) customFieldManager.getDateValues());
        outState.putSerializable("customTimeFlds", (Serializable) customFieldManager.getTimeValues());
        outState.putSerializable("customFields", customFieldManager.getFields());
        outState.putString("selectedCustomDateField", customFieldManager.getCurrentDateKey());
        outState.putString("selectedCustomTimeField", customFieldManager.getCurrentTimeKey());
        outState.putSerializable("selectedBarcodeField", customFieldManager.getCurrentField());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item 1 is save and 2 is delete; onOptionsItemSelected dispatches on these ids.
        menu.add(0, 1, 0, R.string.save)
                .setIcon(R.drawable.actbar_content_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // A stored contact can be deleted when it is used on no transaction.
        if (action == 2) {
            menu.add(0, 2, 0, R.string.contact_delete_menu)
                    .setIcon(R.drawable.actbar_content_discard)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case 1:
                onSaveClick(null);
                return true;
            case 2:
                onDeleteClick(null);
                return true;
        }
        // Any other item is reported as handled without calling super.
        return true;
    }

    public void onTaxcodeClick(View v) {
        // Dialog 3 is the tax-code picker; onPrepareDialog removes it after each showing, so every
        // call builds a fresh one.
        showDialog(3);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // These two ids are the custom-field date and time pickers, which the manager creates
            // and refreshes.
            case 1897:
                return customFieldManager.createDatePickerDialog();
            case 2873:
                return customFieldManager.createTimePickerDialog();
            // Delete confirmation: only Yes calls deleteContact, and No just closes the dialog.
            case 4:
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.contact_delete_question)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteContact();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create();
            case 3: {
                // The cursor backs the list, so it stays open while the dialog exists.
                final Cursor taxCodes = session.findTaxCodes(company, null);
                // The current taxCodeField text is passed to AppUtils.findRowIndex to get the
                // position marked as checked.
                int checkedTaxItem = AppUtils.findRowIndex(taxCodes, taxCodeField.getText().toString());
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.pref_select_tax_code_hdr)
                        .setSingleChoiceItems(taxCodes, checkedTaxItem, "name", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // The list reads this same cursor, so it is moved to the tapped
                                // position before its columns are read.
                                taxCodes.moveToPosition(item);
                                taxCodeButton.setText(AppUtils.getStringColumn(taxCodes, "name") + "  "
                                        + AppUtils.getStringColumn(taxCodes, "rate") + "%");
                                // The row's _id becomes the value that saveContact stores as
                                // taxcode.
                                taxCodeField.setText(AppUtils.getStringColumn(taxCodes, "_id"));
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.notset, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                taxCodeButton.setText(getString(R.string.notset));
                                taxCodeField.setText("");
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 2873:
                // The date and time dialogs are reused, so the manager refreshes them before each
                // showing.
                customFieldManager.updateTimePicker(dialog);
                break;
            case 1897:
                customFieldManager.updateDatePicker(dialog);
                break;
            case 3:
                // Rebuilt on the next showDialog so the current code is marked again.
                removeDialog(id);
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The custom-field list may have added or changed fields.
        if (requestCode == 4209) {
            // Both of these request codes reload the field definitions; only the second is also
            // passed on to the manager's own result handling.
            customFieldManager.reload();
        }
        if (requestCode == 9353) {
            customFieldManager.reload();
            customFieldManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDeleteClick(View v) {
        showDialog(4);
    }

    private void deleteContact() {
        try {
            // deleteCustomer is called for vendors too. A false return shows the failure toast,
            // while an exception shows its own message.
            if (session.deleteCustomer(contactId)) {
                AppUtils.showToast(this, getString(R.string.contact_delete_success_msg));
                // CLEAR_TOP drops any screens stacked above an existing contact list, and that
                // list reloads in its onResume.
                Intent intent = new Intent(this, ContactsActivity.class);
                intent.putExtra("type", type);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                AppUtils.showToast(this, getString(R.string.contact_delete_failed_msg));
            }
        } catch (Exception e) {
            // A contact used on transactions is refused with its message.
            AppUtils.showToast(this, e.getMessage());
        }
    }

    @Override
    public void onSaveClick(View v) {
        saveContact();
    }

    /**
     * Validates and stores the form. The bill-to address is built from the address parts by the
     * database layer.
     */
    private void saveContact() {
        // Checks run in the order name, role, term days; the first one that fails shows its toast
        // and nothing is saved.
        String name = getEditText(R.id.contact_name);
        if (AppUtils.isBlank(name)) {
            AppUtils.showToast(this, getString(R.string.contact_name_required_msg));
            return;
        }
        boolean isCustomer = ((CheckBox) findViewById(R.id.contact_iscustomer)).isChecked();
        boolean isVendor = ((CheckBox) findViewById(R.id.contact_isvendor)).isChecked();
        if (!isCustomer && !isVendor) {
            AppUtils.showToast(this, getString(R.string.contact_role_required_msg));
            return;
        }
        String termDays = getEditText(R.id.contact_termdays);
        // Blank term days pass and are stored as an empty string; only a non-blank value is
        // checked with AppUtils.isNumeric.
        if (AppUtils.isNotBlank(termDays) && !AppUtils.isNumeric(termDays)) {
            AppUtils.showToast(this, getString(R.string.contact_termdays_invalid_msg));
            return;
        }

        ContentValues values = new ContentValues();
        // entitycompany ties the row to the current company's user id, the same id loadContact
        // queries with.
        values.put("entitycompany", company.getUserId());
        values.put("entityid", name);
        values.put("email", getEditText(R.id.contact_email));
        values.put("phone", getEditText(R.id.contact_phone));
        values.put("addr1", getEditText(R.id.contact_addr1));
        values.put("addr2", getEditText(R.id.contact_addr2));
        values.put("city", getEditText(R.id.contact_city));
        values.put("state", getEditText(R.id.contact_state));
        values.put("zip", getEditText(R.id.contact_zip));
        values.put("country", getEditText(R.id.contact_country));
        values.put("termdays", termDays);
        // The check and toggle states are stored as the integers 1 and 0.
        values.put("iscompany", ((CheckBox) findViewById(R.id.contact_iscompany)).isChecked() ? 1 : 0);
        values.put("iscustomer", isCustomer ? 1 : 0);
        values.put("isvendor", isVendor ? 1 : 0);
        values.put("istaxable", ((ToggleButton) findViewById(R.id.contact_taxable)).isChecked() ? 1 : 0);
        // Empty when no tax code is chosen or it was cleared with "not set".
        values.put("taxcode", taxCodeField.getText().toString());

        // custom fields
        customFieldManager.writeValues(values);

        boolean saved;
        // An update needs _id in the values. An insert returns the new row id, and a non-positive
        // id counts as failure.
        if (action == 2) {
            values.put("_id", contactId);
            saved = session.updateEntity(values);
        } else {
            // contactId is overwritten here so the pick result and the contact view get the new
            // id.
            contactId = session.insertEntity(values);
            saved = contactId > 0;
        }
        // On failure the editor stays open with the form intact, so the user can retry.
        if (!saved) {
            AppUtils.showToast(this, getString(R.string.contact_save_failed_msg));
            return;
        }
        AppUtils.showToast(this, getString(R.string.contact_save_success_msg));

        // The role shown next follows what was saved: a contact that is only a vendor opens as one.
        int savedType = (isVendor && !isCustomer) ? 1 : (isCustomer && !isVendor) ? 2 : type;
        // For savedType above: both roles checked keeps the incoming type, vendor only gives 1 and
        // customer only gives 2. Pick and first-steps callers always read the id under "customer",
        // whatever the role.
        if (pickMode || firstSteps) {
            Intent intent = new Intent();
            intent.putExtra("customer", contactId);
            setResult(RESULT_OK, intent);
        } else {
            AppUtils.openContactView(this, contactId, savedType, null);
        }
        finish();
    }
}
