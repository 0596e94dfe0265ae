/*
 * Edits, creates or deletes one price level made up of a name, a description and a rate. onCreate
 * reads an "id" extra: a positive id loads that record into the fields, while zero means a new
 * record. The menu routes Save, Cancel, Delete and Up to the click handlers. Save validates the
 * name and then the rate before updating or inserting, and it returns the id and name to the
 * caller. Delete first asks session.isPriceUnused, and then either refuses or asks for
 * confirmation. Both session and company are inherited from BaseActivity_.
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
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.IdAmount;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

public class PriceLevelEditActivity extends BaseActivity_ {

    private EditText nameField;
    private EditText descriptionField;
    private EditText rateField;

    /**
     * A positive value means an existing record is being edited, and zero means a new one. After
     * an insert, onSaveClick replaces it with the new id.
     */
    private long priceLevelId;
    /**
     * Set from the record's issystem column. When true, onCreateOptionsMenu hides the Delete item.
     */
    private boolean isSystem;

    /**
     * Copies the cursor's current row into the fields. The caller must have moved the cursor to a
     * row already, and the EditTexts must already be looked up.
     */
    private void populateFields(Cursor c) {
        String name = c.getString(c.getColumnIndex("pl_name"));
        String description = c.getString(c.getColumnIndex("pl_desc"));
        String rate = c.getString(c.getColumnIndex("pl_pct"));

        nameField.setText(name);
        rateField.setText(rate);
        descriptionField.setText(description);


        IdAmount customPriceLevel = session.getCustomPriceLevel(company.getUserId());
        IdAmount basePriceLevel = session.getBasePriceLevel2(company.getUserId());

        // The rate field is locked only when both the custom and base price levels exist and this
        // record is one of them. For example, with custom id 5, base id 2 and priceLevelId 2, the
        // rate field becomes read-only.
        if (customPriceLevel != null && basePriceLevel != null) {
            long customPricelevelId = customPriceLevel.getId();
            long basePriceLevelId = basePriceLevel.getId();
            if (priceLevelId == customPricelevelId || priceLevelId == basePriceLevelId) {
                rateField.setEnabled(false);
            }
        }
    }

    /**
     * Runs only after the user confirms in dialog 4. It removes the record, shows a toast, calls
     * AppUtils.resetSynchAndLogin and then closes the screen.
     */
    public void deletePriceLevel() {
        session.deletePriceLevel(priceLevelId);
        AppUtils.showToast(this, this.getString(R.string.record_deleted_msg));
        AppUtils.resetSynchAndLogin(this);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(false);

        setTitle(R.string.title_pricelevel_hdr);
        // Keeps the soft keyboard hidden when the screen opens, even though the name field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_pricelevel_edit);

        nameField = (EditText) findViewById(R.id.pricelevel_name);
        rateField = (EditText) findViewById(R.id.pricelevel_rate);
        descriptionField = (EditText) findViewById(R.id.pricelevel_description);

        Bundle extras = getIntent().getExtras();

        // getLong returns 0 when the "id" extra is missing, so a launch with extras but no "id"
        // opens an empty form to add a record.
        priceLevelId = extras != null ? extras.getLong("id") : priceLevelId;

        if (priceLevelId > 0) {
            Cursor c = session.queryPriceLevel(priceLevelId);
            // If no row matches the id, the fields stay empty and isSystem stays false, but
            // priceLevelId remains positive, so a later save is treated as an update.
            if (c.moveToFirst()) {
                populateFields(c);
                // This is read after populateFields and before the menu is built, so the Delete
                // item's visibility can depend on it.
                isSystem = AppUtils.getBooleanColumn(c, "issystem");
            }
            c.close();
        } else {
            // Only a new record changes the title to the "add" wording; an edit keeps the title
            // set above.
            setTitleText(R.string.title_pricelevel_add);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 1 and 2 report a blank rate or name, 3 reports a price level that cannot be
        // deleted, and 4 asks for confirmation before deleting. Any other id falls back to the
        // superclass.
        switch (id) {
            case 1:
                return new AlertDialog.Builder(PriceLevelEditActivity.this)
                        .setMessage(R.string.pricelevel_rate_mandatory_msg)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
            case 2:
                return new AlertDialog.Builder(PriceLevelEditActivity.this)
                        .setMessage(R.string.name_mandatory_msg)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
            case 3:
                return new AlertDialog.Builder(PriceLevelEditActivity.this)
                        .setMessage(R.string.pricelevel_cannot_delete_msg)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
            case 4:
                return new AlertDialog.Builder(PriceLevelEditActivity.this)
                        .setMessage(R.string.delete_confirmation_msg)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deletePriceLevel();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem save = menu.add(0, 1, 0, "Save");
        save.setIcon(R.drawable.actbar_content_save);
        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem delete = menu.add(0, 3, 0, "Delete");
        delete.setIcon(R.drawable.actbar_content_discard);
        delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem cancel = menu.add(0, 2, 0, "Cancel");
        cancel.setIcon(R.drawable.actbar_content_remove);
        cancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Save is shown only on the device that SyncDeviceMatcher.isDefaultDevice accepts. Delete
        // is shown only when that is true, the record already exists, and it is not a system
        // record.
        boolean show = SyncDeviceMatcher.isDefaultDevice(this);
        menu.findItem(1).setVisible(show);
        menu.findItem(3).setVisible(priceLevelId > 0 && show && !isSystem);

        return true;
    }

    @Override
    public void onDeleteClick(View view) {
        // A price level that session.isPriceUnused reports as in use leads to dialog 3, and one
        // that is unused leads to the confirmation in dialog 4.
        if (!session.isPriceUnused(priceLevelId)) {
            // the price level may not be deleted
            showDialog(3);
        } else {
            showDialog(4, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids match those added in onCreateOptionsMenu: 1 is Save, 2 is Cancel and 3 is
        // Delete. The Up button behaves like Cancel.
        switch (item.getItemId()) {
            case 1:
                onSaveClick(null);
                break;
            case 2:
                onCancelClick(null);
                break;
            case 3:
                onDeleteClick(null);
                break;
            case android.R.id.home:
                onCancelClick(null);
                break;
        }

        return true;
    }

    @Override
    public void onSaveClick(View view) {
        String name = nameField.getText().toString();
        String desc = descriptionField.getText().toString();
        String rate = rateField.getText().toString();

        // The name is checked before the rate, so when both are blank only the name message
        // appears.
        if (AppUtils.isBlank(name)) {
            showDialog(2);
            return;
        }
        if (AppUtils.isBlank(rate)) {
            showDialog(1);
            return;
        }

        final ContentValues data = new ContentValues();
        data.put("pl_name", name);
        data.put("pl_desc", desc);
        data.put("pl_pct", AppUtils.isNotBlank(rate) ? rate : "0");

        // An existing record is updated by its _id. Otherwise insertPriceLevel returns the new id,
        // which is kept so that the result and any repeated save refer to the new record.
        if (priceLevelId > 0) {
            data.put("_id", priceLevelId);
            session.updatePriceLevel(data);
            AppUtils.showToast(this, this.getString(R.string.record_update_success_msg));
        } else {
            priceLevelId = session.insertPriceLevel(data, company);
            AppUtils.showToast(this, this.getString(R.string.record_created_msg));
        }
        final Intent i = new Intent();
        // The id is sent as a String extra, for example "42", not as a long, so callers must read
        // it with getStringExtra.
        i.putExtra("id", "" + priceLevelId);
        i.putExtra("name", name);
        setResult(RESULT_OK, i);
        finish();
    }


}
