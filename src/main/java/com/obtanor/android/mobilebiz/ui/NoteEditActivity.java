/*
 * Edits or creates one note attached to a record given by a reference type and id. onCreate reads
 * the mode, note id and reference from the intent extras, loads an existing note through session,
 * and fills the form. The Calendar in date is shared by the date and time pickers, the two buttons
 * showing it and the save path, and it is kept across recreation through the instance state. Save
 * updates the existing note or adds a new one and then finishes; delete goes through a
 * confirmation dialog first.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

import java.util.Calendar;

public class NoteEditActivity extends BaseActivity_ {

    private long noteId;
    private String refType;
    private long refId;
    /**
     * Comes only from a loaded note's notetype column, so it stays 0 when adding; the value 1
     * re-enables save and delete in edit mode.
     */
    private int noteType;
    /**
     * Note date and time. The picker listeners change it in place, and it must be non-null before
     * updateDateTimeViews runs.
     */
    Calendar date;
    /**
     * 1 selects add mode (delete hidden, add title and menu); any other value, including the
     * default 0, selects edit mode.
     */
    private int action;

    /**
     * Writes date into the date and time buttons; the time text comes from formatTime and is then
     * passed through formatDateTime with company.
     */
    private void updateDateTimeViews() {
        final Button dateButton = (Button) findViewById(R.id.note_date);
        final Button timeButton = (Button) findViewById(R.id.note_time);
        dateButton.setText(AppUtils.formatDate(company, date.getTime()));
        timeButton.setText(AppUtils.formatDateTime(company, AppUtils.formatTime(date.getTime())));
    }

    private void deleteNote() {
        session.markNotesDeleted(noteId);
        AppUtils.showToast(this, getString(R.string.note_delete_success_msg));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_edit);

        android.app.ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        // Without extras the fields keep their defaults (action 0, ids 0, refType null), which is
        // edit mode with no note loaded.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            action = extras.getInt("action");
            noteId = extras.getLong("note");
            refId = extras.getLong("ref");
            refType = extras.getString("reftype");
        }

        // Notes of items can only be saved or deleted on a standard device
        final boolean isStdDevice = SyncDeviceMatcher.isStandardDevice(this);
        // This check sees refType from the extras, before a loaded note can replace it; a null
        // refType simply fails the comparison.
        if ("item".equals(refType)) {
            AppUtils.setViewVisible(this, R.id.btn_save, isStdDevice);
            AppUtils.setViewVisible(this, R.id.btn_delete, isStdDevice);
        }

        // For an existing note the stored reftype and refid replace the values from the extras.
        if (noteId > 0) {
            final Cursor cursor = session.queryNote(noteId);
            if (cursor.moveToFirst()) {
                final EditText note_text = (EditText) this.findViewById(R.id.note_text);
                final CheckBox ispublic = (CheckBox) this.findViewById(R.id.note_ispublic);
                note_text.setText(AppUtils.getStringColumn(cursor, "note"));
                refType = AppUtils.getStringColumn(cursor, "reftype");
                refId = AppUtils.getLongColumn(cursor, "refid");
                noteType = AppUtils.getIntColumn(cursor, "notetype");
                date = AppUtils.getDateCalendarColumn(cursor, "date");
                ispublic.setChecked(AppUtils.getBooleanColumn(cursor, "ispublic"));
            }
        }

        // A saved date wins over the stored one, so a date picked before a rotation is not lost.
        if (savedInstanceState != null) {
            date = (Calendar) savedInstanceState.getSerializable("date");
        }

        // A new note with no saved state starts at the current date and time.
        if (date == null) {
            date = Calendar.getInstance();
        }
        updateDateTimeViews();

        if (action == 1) {
            AppUtils.setViewVisible(this, R.id.btn_delete, false);
            setTitle(R.string.add_note_hdr);
        } else {
            if (noteType == 1) {
                AppUtils.setViewEnabled(this, R.id.btn_save, true);
                AppUtils.setViewEnabled(this, R.id.btn_delete, true);
            }
            setTitle(R.string.edit_note_hdr);
        }
    }

    /**
     * Ids 1 and 2 build the date and time pickers, seeded from date when built; id 3 asks before
     * deleting.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                date.set(Calendar.YEAR, year);
                                date.set(Calendar.MONTH, monthOfYear);
                                date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                updateDateTimeViews();
                            }
                        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                        date.get(Calendar.DAY_OF_MONTH));

            case 2:
                return new TimePickerDialog(this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                date.set(Calendar.MINUTE, minute);
                                updateDateTimeViews();
                            }
                        }, date.get(Calendar.HOUR_OF_DAY),
                        date.get(Calendar.MINUTE), false);

            case 3:
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.note_delete_confirm_msg)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Deletion happens only after the user confirms here.
                                        deleteNote();
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (action == 1) {
            inflater.inflate(R.menu.option_add_note, menu);
        } else {
            inflater.inflate(R.menu.option_edit_note, menu);
        }
        return true;
    }

    public void onDateClick(View view) {
        showDialog(1);
    }

    @Override
    public void onDeleteClick(View view) {
        showDialog(3);
    }

    /**
     * Home leaves without saving; the menu items reuse the button handlers and pass a null view.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_delete:
                onDeleteClick(null);
                break;
            case R.id.menu_cancel:
                onCancelClick(null);
                break;
            case R.id.menu_save:
                onSaveClick(null);
                break;
        }
        return true;
    }

    /**
     * Drops the picker dialogs from the managed cache so the next showDialog builds them again
     * from the current date instead of showing stale values.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 1:
                removeDialog(id);
                break;
            case 2:
                removeDialog(id);
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * A blank note stores nothing but still returns RESULT_OK. noteId above 0 updates that note;
     * otherwise a new note is added for refId and refType under the company user, for example
     * noteId 0 with extras ref 12 adds a note on record 12, and a returned id of 0 or less shows
     * the failure toast.
     */
    @Override
    public void onSaveClick(View view) {
        final EditText note_text = (EditText) this.findViewById(R.id.note_text);
        final CheckBox ispublic = (CheckBox) this.findViewById(R.id.note_ispublic);
        String note = note_text.getText().toString();
        final boolean isCheck = ispublic.isChecked();

        if (!AppUtils.isBlank(note)) {
            if (noteId > 0) {
                boolean isUpdate = session.updateNote(noteId, note, date.getTime(), isCheck);
                AppUtils.showToast(this, getString(isUpdate
                        ? R.string.note_update_success_msg : R.string.note_update_failed_msg));
            } else {
                long recordId = session.addNoteOn(note, date.getTime(), refId, refType, isCheck, company.getUserId());
                AppUtils.showToast(this, getString(recordId > 0
                        ? R.string.note_add_success_msg : R.string.note_add_failed_msg));
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The date is read back in onCreate when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("date", date);
    }

    public void onTimeClick(View view) {
        showDialog(2);
    }
}
