/*
 * Edits one payment method, or creates one when no positive "id" extra is passed. onCreate loads
 * the record's name, description and issystem flag. The menu then shows Save only on the default
 * sync device, and Delete only for an existing, non-system record on that device. Save builds
 * ContentValues and either updates the row by _id or inserts it for the company, then finishes.
 * Delete first tries a normal removal. If that throws NotFoundException, dialog 1 offers a forced
 * delete that returns to the list screen.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.NotFoundException;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

/**
 * Edit the details of a single Payment Method.
 */
public class PaymethodEditActivity extends BaseActivity_ {

    /**
     * Input fields bound in onCreate; both are read in onSaveClick.
     */
    private EditText nameField;
    private EditText descriptionField;

    /**
     * A value of 0 means a new record, and any positive value is the _id being edited.
     */
    private long recordId;
    /**
     * Set from the record's issystem column. When true it hides Delete, and it stays false for new
     * records.
     */
    private boolean isSystem;

    @Override
    protected void onCreate(Bundle icicle) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(icicle);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        setTitle(R.string.payment_method_hdr);

        setContentView(R.layout.activity_paymethod_edit);

        nameField = (EditText)findViewById(R.id.paymethod_name);
        descriptionField = (EditText)findViewById(R.id.paymethod_description);

        // intent params
        Bundle intentExtras = getIntent().getExtras();
        // record id of payment method to edit
        recordId = (intentExtras != null) ? intentExtras.getLong("id") : recordId;

        // Bundle.getLong returns 0 when the "id" key is absent, so a missing id also leads to the
        // add branch. With no extras at all, recordId keeps its default of 0.
        if (recordId > 0) {
            // load a record if id was given
            Cursor cursor = session.queryPaymentMethod(recordId);
            // If no row matches, the fields stay empty and isSystem stays false, but recordId is
            // still positive, so saving takes the update path.
            if (cursor.moveToFirst()) {
                populateFields(cursor);
                isSystem = AppUtils.getBooleanColumn(cursor, "issystem");
            }
            // The cursor is closed here because every value needed has already been copied into
            // the fields.
            cursor.close();
        }
        else {
            // Only the add case changes the title text. An existing record keeps the header set
            // above.
            setTitleText(R.string.title_paymethods_add);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids are 1 for save, 3 for delete and 2 for cancel. The on-screen order follows the
        // order the items are added, not the ids.
        menu.add(0, 1, 0, "Save").setIcon(R.drawable.actbar_content_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 3, 0, "Delete").setIcon(R.drawable.actbar_content_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 2, 0, "Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Save and Delete are both hidden unless this returns true. Cancel is always shown.
        boolean isPrimary = SyncDeviceMatcher.isDefaultDevice(this);
        menu.findItem(1).setVisible(isPrimary);
        // Worked case: editing id 5 with issystem false on the default device shows Delete. A new
        // record (id 0) or a system record hides it.
        menu.findItem(3).setVisible(recordId > 0 && isPrimary && !isSystem);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 1:
                onSaveClick(null);
                break;
            case 3:
                onDeleteClick(null);
                break;
            case 2:
                onCancelClick(null);
                break;
            // Up behaves exactly like Cancel here, unlike the list screens, where it goes home.
            case android.R.id.home:
                onCancelClick(null);
                break;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1: {
                // Copies the id into a final local so the anonymous listener can capture it. The
                // value is fixed once the dialog is created.
                final long recordId = PaymethodEditActivity.this.recordId;
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.dialog_cannot_delete_paymethod)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Passing true forces the delete. A NotFoundException is
                                    // ignored, and the success toast is still shown.
                                    session.deletePaymentMethod(recordId, true);
                                } catch (NotFoundException e) {}
                                AppUtils.showToast(PaymethodEditActivity.this, getString(R.string.record_deleted_msg));
                                // Done, back to select screen.
                                AppUtils.openPaymethods(PaymethodEditActivity.this);
                                PaymethodEditActivity.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // do nothing
                            }
                        })
                        .create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Reads by column name from the cursor's current row, so the caller must already have
     * positioned it, as moveToFirst does in onCreate.
     */
    private void populateFields(Cursor cursor) {
        // get values
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String description = cursor.getString(cursor.getColumnIndex("description"));

        nameField.setText(name);
        descriptionField.setText(description);
    }

    /**
     * The text is saved as typed, including empty strings. The view argument is unused, so menu
     * code can pass null.
     */
    @Override
    public void onSaveClick(View view) {
        // get values
        String name = nameField.getText().toString();
        String description = descriptionField.getText().toString();

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("description", description);

        // save
        if (recordId > 0) {
            // update existing
            values.put("_id", recordId);
            // The update identifies its row by the _id put into the same values, so recordId must
            // be the stored record's id.
            session.updatePayMethod(values);
            AppUtils.showToast(this, getString(R.string.record_update_success_msg));
        }
        else {
            // create new
            session.insertPaymentMethod(values, company);
            // Inserts are tied to the current company, passed alongside the values.
            AppUtils.showToast(this, getString(R.string.record_created_msg));
        }

        // Done, back to select screen.
        finish();
    }

    /**
     * On a normal delete, only the list screen is opened here. The forced path in dialog 1 also
     * finishes this activity.
     */
    @Override
    public void onDeleteClick(View view) {
        try {
            session.deletePaymentMethod(recordId, false);
            // Done, back to select screen.
            AppUtils.openPaymethods(this);
        } catch (NotFoundException e) {
            // deletion refused; ask whether to force it
            showDialog(1);
        }
    }

}
