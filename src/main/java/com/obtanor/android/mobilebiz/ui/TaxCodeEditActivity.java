/*
 * Edits one tax code record or creates a new one. Each record has a name, a description and a
 * rate. The launch intent's id decides the mode: a positive id loads that record from the session
 * into the three fields, and otherwise the fields start empty. Saving writes the field text
 * through the session and hands the id, rate and name back to the caller with RESULT_OK. Deleting
 * asks for confirmation first and then opens the tax code list. The Save and Delete action bar
 * items are visible only when SyncDeviceMatcher reports this device as the default one.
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
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

public class TaxCodeEditActivity extends BaseActivity_ {

    /**
     * Ids for the action bar items. onOptionsItemSelected switches on them, so each must differ
     * from the others and from android.R.id.home.
     */
    private static final int MENU_SAVE = 1;
    private static final int MENU_CANCEL = 2;
    private static final int MENU_DELETE = 3;

    private EditText nameField;
	private EditText descriptionField;
    private EditText rateField;
    /**
     * Stays 0 for a new record until onSaveClick stores the id that insertTaxCode returns.
     */
    private long recordId;

    @Override
    protected void onCreate(Bundle icicle) {
    	// The theme is applied before super.onCreate so that the window and the views built
    	// afterwards pick it up.
    	Screens.applyThemeFromPreferences(this);
        super.onCreate(icicle);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        setTitle(R.string.title_taxcode);

        // Keeps the soft keyboard closed when the screen opens, although the layout holds editable
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_taxcode_edit);

        nameField = (EditText) findViewById(R.id.taxcode_name);
        rateField = (EditText) findViewById(R.id.taxcode_rate);
        descriptionField = (EditText) findViewById(R.id.taxcode_description);

        Bundle extras = getIntent().getExtras();
        // Bundle.getLong returns 0 when the "id" key is absent, so extras without an id also lead
        // to the add branch. With no extras at all the field keeps its default of 0.
        recordId = extras != null ? extras.getLong("id") : recordId;

        // Editing existing record ------------------------------------------------------
        if (recordId > 0) {
            Cursor c = session.queryTaxCode(recordId);
            bindCursor(c);
            setTitleText(R.string.title_taxcodes_edit);
        } else {
            setTitleText(R.string.title_taxcodes_add);
        }

    }

    /**
     * Copies the name, displayname and rate columns of the cursor's current row into the fields.
     * The cursor is not moved here, so it must already sit on the record. The displayname column
     * feeds the description field, which is the same key onSaveClick writes back.
     */
    private void bindCursor(Cursor c) {
        String name = c.getString(c.getColumnIndex("name"));
        String description = c.getString(c.getColumnIndex("displayname"));
        String rate = c.getString(c.getColumnIndex("rate"));

        nameField.setText(name);
        rateField.setText(rate);
        descriptionField.setText(description);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            // Id 1 is the delete confirmation that onDeleteClick shows. Only the Yes button
            // reaches deleteRecord; the Cancel listener just lets the dialog close.
            case 1:
                return new AlertDialog.Builder(TaxCodeEditActivity.this)
                    .setMessage(R.string.delete_confirmation_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteRecord();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /* User clicked Cancel. Do Nothing.  */
                        }
                    })
                   	.create();
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * Deletes the record at recordId, opens the tax code list and finishes this screen. No result
     * intent is set on this path, unlike onSaveClick.
     */
    public void deleteRecord() {

    	// Removing at the database level
    	session.deleteTaxCode(recordId);

    	AppUtils.showToast(this, getString(R.string.record_deleted_msg));

        // Redirecting to Tax Code screen
        AppUtils.openTaxCodes(this);

        // Closing current screen.
        this.finish();
    }

    @Override
    public void onSaveClick(View v) {
		// The rate is taken as raw text and stored as entered; no number parsing happens here.
		String nameValue = nameField.getText().toString();
    	String descriptionValue = descriptionField.getText().toString();
        String rateValue = rateField.getText().toString();

        ContentValues values = new ContentValues();
		values.put("name", nameValue);
		values.put("displayname", descriptionValue);
        values.put("rate", rateValue);

		// A positive recordId means an update, and the id travels inside the values under "_id".
		// Otherwise insertTaxCode, given the current company, returns the new row id. That id
		// replaces recordId so the result intent reports the created record.
		if (recordId > 0) {
			values.put("_id", recordId);
			session.updateTaxCode(values);
	    	AppUtils.showToast(this, getString(R.string.record_update_success_msg));
		} else {
            recordId = session.insertTaxCode(values, company);
			AppUtils.showToast(this, getString(R.string.record_created_msg));
		}

        // Callers started for a result can read the "id", "rate" and "name" extras. The rate is
        // the entered text, e.g. "7.5", not a number.
        Intent output = new Intent();
        output.putExtra("id", recordId);
        output.putExtra("rate", rateValue);
        output.putExtra("name", nameValue);
        setResult(RESULT_OK, output);
    	finish();
    }

    @Override
    public void onDeleteClick(View v) {
        showDialog(1, null);
	}

	/* onCreateOptionsMenu handler. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SAVE, 0, "Save")
			.setIcon(R.drawable.actbar_content_save)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_DELETE, 0, "Delete")
			.setIcon(R.drawable.actbar_content_discard)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_CANCEL, 0, "Cancel")
			.setIcon(R.drawable.actbar_content_remove)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Save and Delete are hidden unless this is the default sync device; Cancel stays visible
        // in every case.
        boolean allowed = SyncDeviceMatcher.isDefaultDevice(this);
		menu.findItem(MENU_SAVE).setVisible(allowed);
		menu.findItem(MENU_DELETE).setVisible(allowed);
		return true;
	}

	/* onOptionsItemSelected handler. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and Cancel both go to onCancelClick. Every item, handled or not, returns true, so
		// none reaches the superclass.
		switch (item.getItemId()) {

			case android.R.id.home:
				// app icon in action bar clicked
				onCancelClick(null);
				break;

			case MENU_CANCEL:
				onCancelClick(null);
				break;

			case MENU_SAVE:
				onSaveClick(null);
				break;

			case MENU_DELETE:
				onDeleteClick(null);
				break;

		}
		return true;
	}

}
