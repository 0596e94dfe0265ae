/*
 * Lists the notes of one record, identified by the recordid and recordtype extras, under a header
 * row. Notes are queried from dataManager for the current company user and bound through a cursor
 * adapter, and the list is reloaded after every change and on every resume. Tapping a row opens
 * the note editor; a long press offers edit, move up, move down and, for notes whose notetype is
 * not 1, discard. A confirmation dialog detaches all notes from the record.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

/**
 * On a non-standard device, notes of records of type item can't be added or cleared.
 */
public class NotesListActivity extends BaseSimpleListActivity {

    private long recordId;
    private String recordType;

    /**
     * Runs from onCreate and on every onResume, so changes made in the editor show on return.
     * note_clear is shown when at least one note exists, except for items on a non-standard
     * device, and is never hidden here.
     */
    private void loadNotes() {
        // Runs from onCreate and on every onResume, so changes made in the editor show on return.
        final Cursor cursor = dataManager.queryNotes(company.getUserId(), recordId, recordType);
        if (cursor.moveToFirst()
                && (!"item".equals(recordType) || SyncDeviceMatcher.isStandardDevice(this))) {
            AppUtils.setViewVisible(this, R.id.note_clear, true);
        }
        // The activity manages the cursor's lifecycle, so it is not closed here.
        startManagingCursor(cursor);

        // The note text binds to text1 and the date to text2; text2 is bound by the ViewBinder
        // below.
        final String[] from = new String[]{"note", "date"};
        final int[] to = new int[]{R.id.text1, R.id.text2};
        final SimpleCursorAdapter notes = new SimpleCursorAdapter(
                this, R.layout.list_item_note, cursor, from, to);
        // Public notes get a dark blue date cell with white text, others white with black text;
        // returning false for text1 leaves its default binding in place.
        notes.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                switch (view.getId()) {
                    case R.id.text2:
                        String dateStr = cursor.getString(cursor.getColumnIndex("date"));
                        TextView textDate = (TextView) view;
                        textDate.setText(AppUtils.formatDateWithPattern(company, dateStr));
                        final boolean isPublic = AppUtils.getBooleanColumn(cursor, "ispublic");
                        textDate.setBackgroundColor(isPublic ? Color.parseColor("#000080") : Color.WHITE);
                        textDate.setTextColor(isPublic ? Color.WHITE : Color.BLACK);
                        return true;
                }
                return false;
            }
        });
        setListAdapter(notes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onAddNoteClick(View view) {
        AppUtils.openNoteEdit(this, recordId, recordType, 1);
    }

    /**
     * Item ids match those added in onCreateContextMenu, and info.id is the row id of the pressed
     * note. true moves the note up, false moves it down, and each change reloads the list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 1:
                AppUtils.openNoteEditor(this, info.id, recordId, recordType, 2);
                break;
            case 2:
                dataManager.moveNote(company.getUserId(), info.id, recordId, recordType, true);
                loadNotes();
                break;
            case 3:
                dataManager.moveNote(company.getUserId(), info.id, recordId, recordType, false);
                loadNotes();
                break;
            case 4:
                dataManager.markNotesDeleted(info.id);
                loadNotes();
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_tab_list);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            recordId = extras.getLong("recordid");
            recordType = extras.getString("recordtype");
        }
        // The header takes list position 0, which onCreateContextMenu offsets for.
        addListHeader(R.layout.row_header_notes);
        registerForContextMenu(getListView());

        // Notes of items can only be added or cleared on a standard device
        final boolean isStdDevice = SyncDeviceMatcher.isStandardDevice(this);
        if ("item".equals(recordType)) {
            AppUtils.setViewVisible(this, R.id.note_add, isStdDevice);
            AppUtils.setViewVisible(this, R.id.note_clear, isStdDevice);
        }
        // onResume calls loadNotes as well, so on first start the query runs twice.
        loadNotes();
    }

    /**
     * A long press on the header finds no cursor, leaves userNote false and so still offers
     * discard.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Position 0 is the header row; the notes follow it.
        Cursor cursor = info.position > 0 ? (Cursor) getListAdapter().getItem(info.position - 1) : null;
        boolean userNote = false;
        if (cursor != null) {
            userNote = (AppUtils.getIntColumn(cursor, "notetype") == 1);
        }
        menu.setHeaderTitle(R.string.actions_hdr);
        menu.add(0, 1, 1, R.string.action_edit_lbl);
        menu.add(0, 2, 2, R.string.move_up_action_lbl);
        menu.add(0, 3, 3, R.string.move_down_action_lbl);
        if (!userNote) {
            menu.add(0, 4, 4, R.string.action_discard_lbl);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.note_remove_all_order_confirm)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeAllOrder();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }
                        ).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AppUtils.openNoteEditor(this, id, recordId, recordType, 2);
    }

    /**
     * The clear button only opens the confirmation dialog; removeAllOrder runs only after yes.
     */
    public void onRemovePositionClick(View view) {
        showDialog(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadNotes();
    }

    /**
     * Detaches every note from this record, then reloads to show the empty list.
     */
    private void removeAllOrder() {
        dataManager.detachNotes(recordId, recordType);
        loadNotes();
    }
}
