/*
 * Lets the user pick a new status for one document from a single-choice list of the statuses of
 * its type. onCreate reads the document's type, current status and number, then fills the list
 * from a status cursor that the activity manages. The save menu item and onSaveClick take the id
 * of the checked row and write it through dataManager.changeStatus only when it differs from the
 * current status.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

/**
 * Changes the status of one document to any status of its type. The document id comes from the
 * "transaction" extra; the current status is checked. Saving writes the status and a note naming
 * it, and returns RESULT_OK; the document view reloads when it comes back.
 */
public class ChangeStatusActivity extends BaseSimpleListActivity_ {

    /**
     * Stays 0 when the intent carries no extras, and that id is still looked up.
     */
    private long transactionId;
    private String transactionType;
    /**
     * Compared with the row ids of the list, both to pre-check a row and to skip a save that would
     * change nothing.
     */
    private long currentStatus;
    private Cursor statusCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_status);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            transactionId = extras.getLong("transaction");
        }
        Cursor tnx = dataManager.queryTransactionDetails(transactionId);
        // With no matching document the screen finishes before the list is built.
        if (!tnx.moveToFirst()) {
            tnx.close();
            AppUtils.showToast(this, getString(R.string.change_status_no_document_msg));
            finish();
            return;
        }
        transactionType = AppUtils.getStringColumn(tnx, "trantype");
        currentStatus = AppUtils.getLongColumn(tnx, "transtatus");
        String tranId = AppUtils.getStringColumn(tnx, "tranid");
        // The cursor is closed right away because the three values are kept in fields.
        tnx.close();

        setTitle(R.string.change_status_hdr);
        ((TextView) findViewById(R.id.change_status_tranid)).setText(tranId);

        statusCursor = dataManager.getStatusCursor(company, transactionType, null);
        // The activity manages the cursor's lifecycle, so this code does not close it.
        startManagingCursor(statusCursor);
        // SimpleCursorAdapter needs an "_id" column, and those ids are what getItemIdAtPosition
        // returns when saving.
        setListAdapter(new SimpleCursorAdapter(this, R.layout.simple_list_item_single_choice, statusCursor,
                new String[] { "name" }, new int[] { R.id.text1 }));
        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The current status starts checked.
        for (int i = 0; i < statusCursor.getCount(); i++) {
            // Example: with status ids 4, 7 and 9 and a current status of 7, position 1 is
            // checked. If no id matches, nothing is checked and saving asks the user to choose.
            statusCursor.moveToPosition(i);
            if (AppUtils.getLongColumn(statusCursor, "_id") == currentStatus) {
                list.setItemChecked(i, true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the one onOptionsItemSelected maps to saving.
        menu.add(0, 1, 0, R.string.save)
                .setIcon(R.drawable.actbar_content_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // A null view is passed because onSaveClick never reads its argument.
                onSaveClick(null);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the checked status. Keeping the current one changes nothing.
     */
    @Override
    public void onSaveClick(View v) {
        int position = getListView().getCheckedItemPosition();
        if (position == ListView.INVALID_POSITION) {
            AppUtils.showToast(this, getString(R.string.change_status_choose_msg));
            return;
        }
        // The adapter's row id is the status _id, so it can be compared directly with
        // currentStatus.
        long newStatus = getListView().getItemIdAtPosition(position);
        if (newStatus != currentStatus) {
            ContentValues values = new ContentValues();
            values.put("_id", transactionId);
            values.put("trantype", transactionType);
            values.put("transtatus", newStatus);
            // On failure a toast is shown and the screen stays open without a result, so the user
            // can retry.
            boolean changed = dataManager.changeStatus(company, values, transactionType, company.getUserId());
            AppUtils.showToast(this, getString(changed ? R.string.change_status_success_msg
                    : R.string.change_status_failed_msg));
            if (!changed) {
                return;
            }
        }
        // This is reached both after a successful change and when the status was unchanged, so the
        // caller reloads in either case.
        setResult(RESULT_OK);
        finish();
    }
}
