/*
 * Edits a memorized entry tied to a transaction: its name, an action code, a frequency code and a
 * next date, saved through session as a content row. The spinners hold labels.
 * getSelectedActionCode and getSelectedFrequencyCode turn the selected label into a code, and
 * actionToIndex and frequencyToIndex turn a stored code back into a spinner position. onCreate
 * reads the ids from the intent, loads the stored row and the transaction details, then applies
 * any saved state. Two spinner listeners keep the controls consistent: action code 2 forces
 * frequency code 1, and frequency code 1 clears the next date.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.Calendar;

public class MemorizeEditActivity extends BaseActivity_ {
	
	private EditText nameField;
	private Spinner actionSpinner;
	private Spinner frequencySpinner;
	private Button nextDateButton;
	/**
	 * Null means no next date is set. saveRecord requires a date unless the frequency code is 1,
	 * and onSaveInstanceState carries the value across recreation.
	 */
	Calendar nextDate;
	private Button resetDateButton;

	/**
	 * 0, the value when the intent has no mid, means a new entry. In that case saveRecord inserts
	 * instead of updating, and the delete item and the transaction button stay unavailable.
	 */
	private long memorizedId;
	
	/**
	 * Taken from the intent or from the stored row, and saved with the entry as mem_refid.
	 */
	private long transactionId;
	private String transactionType;
	/**
	 * Non-empty when the screen was opened with a tab extra. deleteRecord then opens the default
	 * transaction list instead of only finishing.
	 */
	private String tab = null;
	
    private AdapterView.OnItemSelectedListener actionListener =
    	new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// If dont remind selected then disable the frequency spinner!
				if(getSelectedActionCode() == 2) {
					frequencySpinner.setSelection(frequencyToIndex(1));
					frequencySpinner.setEnabled(false);
					AppUtils.setViewEnabled(MemorizeEditActivity.this, R.id.mem_nextdate_btn, false);
				} else {
					frequencySpinner.setEnabled(true);
					AppUtils.setViewEnabled(MemorizeEditActivity.this, R.id.mem_nextdate_btn, true);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		};
    
    private AdapterView.OnItemSelectedListener frequencyListener =
    	new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// If never is selected then clear the next date
				if(getSelectedFrequencyCode() == 1) {
					nextDate = null;
					updateNextDateView(nextDate);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		};

	private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    	// A new Calendar keeps the current time of day; saveRecord passes it through
	    	// truncateCalendarToDay before storing it.
	    	if(nextDate == null) nextDate = Calendar.getInstance();
	    	nextDate.set(Calendar.YEAR, year);
	    	nextDate.set(Calendar.MONTH, monthOfYear);
	    	nextDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	    	updateNextDateView(nextDate);
	    }
	};
	
	/**
	 * Scans the memorize_action array for the label that belongs to actCode and returns its
	 * position. For example, code 2 returns the index of the memorize_action_dontremind label. An
	 * unknown code, or a label missing from the array, yields 0, the first entry.
	 */
	private int actionToIndex(int actCode) {
		int result = 0;
		String[] strings = this.getResources().getStringArray(R.array.memorize_action);
		for (int i = 0; i < strings.length; i++) {
			String action = strings[i];
			if(actCode == 3 && 
					action.equals(getString(R.string.memorize_action_autoenter))) {
				result = i;
				break;
			} else 
			if(actCode == 2 && 
					action.equals(getString(R.string.memorize_action_dontremind))) {
				result = i;
				break;
			} else 
			if(actCode == 1 && 
					action.equals(getString(R.string.memorize_action_remind))) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	private void deleteRecord() {
		// On success, an entry opened with a tab goes to the default transaction list and any
		// other entry closes the screen. On failure the screen stays open.
		if(session.deleteMemorized(company, memorizedId)) {
   		   	AppUtils.showToast(MemorizeEditActivity.this, 
   		   			getString(R.string.record_deleted_msg));
			if(tab != null && !tab.equals("")) {
				AppUtils.openTransactionListDefault(this);
			} else {
				finish();
			}
		} else {
			AppUtils.showToast(MemorizeEditActivity.this, 
					getString(R.string.record_deleted_failed_msg));			
		}		
	}
    
	/**
	 * Maps the selected label back to its code: memorize_action_autoenter gives 3,
	 * memorize_action_remind gives 1 and memorize_action_dontremind gives 2. Any other label gives
	 * -1, which saveRecord rejects.
	 */
	private int getSelectedActionCode() {
		int result = -1;
        String selected = (String) actionSpinner.getSelectedItem();
        if(selected.equals(getString(R.string.memorize_action_autoenter))) {
        	result = 3;
        } else 
        if(selected.equals(getString(R.string.memorize_action_remind))) {
        	result = 1;
        } else 
        if(selected.equals(getString(R.string.memorize_action_dontremind))) {
        	result = 2;
        }
		return result;
	}

	/**
	 * Codes run from 1 for memorize_freq_never to 10 for memorize_freq_annually and must match
	 * those in frequencyToIndex. A label not listed here gives -1.
	 */
	private int getSelectedFrequencyCode() {
		int result = -1;
        String selected = (String) frequencySpinner.getSelectedItem();
        if(selected.equals(getString(R.string.memorize_freq_annually))) {
        	result = 10;
        } else 
        if(selected.equals(getString(R.string.memorize_freq_daily))) {
        	result = 2;
        } else 
        if(selected.equals(getString(R.string.memorize_freq_every2weeks))) {
        	result = 4;
        } else 
        if(selected.equals(getString(R.string.memorize_freq_every4weeks))) {
        	result = 6;
        } else 
        if(selected.equals(getString(R.string.memorize_freq_monthly))) {
        	result = 7;
        } else 
        if(selected.equals(getString(R.string.memorize_freq_never))) {
        	result = 1;
        } else 
        if(selected.equals(getString(R.string.memorize_freq_quarterly))) {
        	result = 8;
        } else 
        if(selected.equals(getString(R.string.memorize_freq_2months))) {
        	result = 5;
        } else 
        if(selected.equals(getString(R.string.memorize_freq_2yearly))) {
        	result = 9;
        } else 
        if(selected.equals(getString(R.string.memorize_freq_weekly))) {
        	result = 3;
        }
		return result;
	}
	
	/**
	 * Inverse of getSelectedFrequencyCode over the memorize_freq array. For example, code 7
	 * returns the position of the memorize_freq_monthly label; an unmatched code gives 0.
	 */
	private int frequencyToIndex(int freqCode) {
		int result = 0;
		String[] strings = this.getResources().getStringArray(R.array.memorize_freq);
		for (int i = 0; i < strings.length; i++) {
			String freq = strings[i];
			if(freqCode == 10 && 
					freq.equals(getString(R.string.memorize_freq_annually))) {
				result = i;
				break;
			} else 
			if(freqCode == 2 && 
					freq.equals(getString(R.string.memorize_freq_daily))) {
				result = i;
				break;
			} else 
			if(freqCode == 4 && 
					freq.equals(getString(R.string.memorize_freq_every2weeks))) {
				result = i;
				break;
			} else 
			if(freqCode == 6 && 
					freq.equals(getString(R.string.memorize_freq_every4weeks))) {
				result = i;
				break;
			} else 
			if(freqCode == 7 && 
					freq.equals(getString(R.string.memorize_freq_monthly))) {
				result = i;
				break;
			} else 
			if(freqCode == 1 && 
					freq.equals(getString(R.string.memorize_freq_never))) {
				result = i;
				break;
			} else 
			if(freqCode == 8 && 
					freq.equals(getString(R.string.memorize_freq_quarterly))) {
				result = i;
				break;
			} else 
			if(freqCode == 5 && 
					freq.equals(getString(R.string.memorize_freq_2months))) {
				result = i;
				break;
			} else 
			if(freqCode == 9 && 
					freq.equals(getString(R.string.memorize_freq_2yearly))) {
				result = i;
				break;
			} else 
			if(freqCode == 3 && 
					freq.equals(getString(R.string.memorize_freq_weekly))) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Checks in order and stops at the first failure with a toast: name, then action, then
	 * frequency unless the action is code 2, then next date unless the frequency is code 1. For
	 * example, action 2 with frequency 1 and no date passes and stores a null mem_nextdate. Action
	 * 2 with frequency -1 and no date still fails on the date check.
	 */
	private void saveRecord() {
		String name = AppUtils.getEditTextValue(nameField);
		if(AppUtils.isBlank(name)) {
			AppUtils.showToast(MemorizeEditActivity.this, "Name of memorized transaction is required");
			return;
		}
		int act = getSelectedActionCode();
		if(act == -1) {
			AppUtils.showToast(MemorizeEditActivity.this, "Action is required");
			return;
		}
		int freq = getSelectedFrequencyCode();
		if(act != 2 && freq == -1) {
			AppUtils.showToast(MemorizeEditActivity.this, "How often is required");
			return;
		}
		if(freq != 1 && nextDate == null) {
			AppUtils.showToast(MemorizeEditActivity.this, "Next Date is required");
			return;
		}

		// Start creating the object for saving
		ContentValues values = new ContentValues();
		values.put("mem_co", company.getUserId());
		values.put("mem_name", name);
		values.put("mem_action", act);
		values.put("mem_freq", freq);
		values.put("mem_refid", Long.valueOf(transactionId));
		values.put("mem_reftype", transactionType);
		// The date goes through truncateCalendarToDay before it is formatted; a null date is
		// stored as null.
		AppUtils.truncateCalendarToDay(nextDate);
		values.put("mem_nextdate", (nextDate != null) ? 
				AppUtils.formatDateTime(nextDate.getTime()) : null);
		// An existing id updates that row. Otherwise the id returned by the insert is kept, and 0
		// or less counts as a failed save.
		if(memorizedId > 0) {
			values.put("_id", Long.valueOf(memorizedId));
			if(session.updateMemorize(values, memorizedId)) {
				AppUtils.showToast(MemorizeEditActivity.this, 
						getString(R.string.record_save_success_msg));
				AppUtils.openTransactionListDefault(this);
				finish();
			} else {
				AppUtils.showToast(MemorizeEditActivity.this, 
						getString(R.string.record_save_failed_msg));
			}
		} else {
			memorizedId = session.insertMemorized(values, company.getUserId());
			if(memorizedId > 0) {
				AppUtils.showToast(MemorizeEditActivity.this, 
						getString(R.string.record_save_success_msg));
				AppUtils.openTransactionListDefault(this);
				finish();
			} else {
				AppUtils.showToast(MemorizeEditActivity.this, 
						getString(R.string.record_save_failed_msg));
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate creates the window.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);		
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.activity_memorize_edit);
		this.setTitle(R.string.memorize_transactions_hdr);

		nameField = (EditText)findViewById(R.id.mem_name);
		actionSpinner = (Spinner)findViewById(R.id.mem_action);
		actionSpinner.setOnItemSelectedListener(actionListener);
		frequencySpinner = (Spinner)findViewById(R.id.mem_frequency);
		frequencySpinner.setOnItemSelectedListener(frequencyListener);
		nextDateButton = (Button)findViewById(R.id.mem_nextdate_btn);
		resetDateButton = (Button)findViewById(R.id.mem_nextdate_reset_btn);
		
		// getLong returns 0 for a missing extra, so an intent without mid opens a new entry.
		Bundle extras = this.getIntent().getExtras();
		if(extras != null) {
			memorizedId = extras.getLong("mid");
			transactionId = extras.getLong("recordid");
			transactionType = extras.getString("recordtype");
			tab = extras.getString("tab");
		}
		// The fields are filled from the stored row only on a fresh start; after recreation the
		// views keep their own state and nextDate comes from the bundle. The reference transaction
		// always comes from the row, replacing the intent values.
		if(memorizedId > 0) {
			Cursor cursor = session.queryMemorize(memorizedId);
			if(cursor.moveToFirst()) {
				// Only load the stored values when not restoring state
				if(savedInstanceState == null) {
					String name = AppUtils.getStringColumn(cursor, "mem_name");
					nameField.setText(name);
					int actIndex = actionToIndex(AppUtils.getIntColumn(cursor, "mem_action"));
					actionSpinner.setSelection(actIndex);
					int freqIndex = frequencyToIndex(AppUtils.getIntColumn(cursor, "mem_freq"));
					frequencySpinner.setSelection(freqIndex);
					nextDate = AppUtils.getDateCalendarColumn(cursor, "mem_nextdate");					
				}				
				transactionId = AppUtils.getLongColumn(cursor, "mem_refid");
				transactionType = AppUtils.getStringColumn(cursor, "mem_reftype");
			}
			cursor.close();
		}
		// Labels the transaction button with the upper-cased type label followed by the amount
		// rounded to cents and formatted with decimalFormat.
		if(transactionId > 0) {
			Cursor cursor = session.queryTransactionDetails(transactionId);
			if(cursor.moveToFirst()) {
				double amount =
					AppUtils.getDoubleColumn(cursor, "tranamount");
				String typeLbl =
					AppUtils.getTransactionLabel(this, transactionType);
				((Button)findViewById(R.id.mem_transaction_btn))
					.setText(typeLbl.toUpperCase() + 
							"   " + decimalFormat.format(AppUtils.roundToCents(amount)));
				// Default the name to the transaction's entity when empty
				if(savedInstanceState == null && 
						AppUtils.isBlank(AppUtils.getEditTextValue(nameField))) {
					String entityName =
						AppUtils.getStringColumn(cursor, "entityid");
					nameField.setText(entityName);
				}
			}
			cursor.close();
		}
		
		// Saved values are applied last, so they override the row and intent values loaded above.
		if(savedInstanceState != null) {			
	    	nextDate = (Calendar)savedInstanceState.getSerializable("nextDate");
	    	transactionId = savedInstanceState.getLong("transactionId");
	    	transactionType = savedInstanceState.getString("transactionType");
		}
		// The transaction button is usable only for a stored entry.
		AppUtils.setViewEnabled(this, R.id.mem_transaction_btn, (memorizedId > 0) ? true : false);
		updateNextDateView(nextDate);		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		// Use today as default for new or missing dates
		Calendar cal = nextDate != null ? nextDate : Calendar.getInstance();
		switch (id) {
		case 1:
			// showDialog builds each id only once and then reuses it, so the picker's starting
			// date is taken when it is first opened.
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			dialog = new DatePickerDialog(this, 
					dateListener, year, month, day);
			break;
		case 2:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm_hdr)
				.setMessage(R.string.delete_confirmation_msg)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						deleteRecord();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "Save")
    		.setIcon(R.drawable.actbar_content_save)
    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 3, 0, "Delete")
		.setIcon(R.drawable.actbar_content_discard)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 2, 0, "Cancel")
		.setIcon(R.drawable.actbar_content_remove)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// Delete stays hidden for a new entry because there is no stored row to remove.
		MenuItem deleteButton = menu.findItem(3);
		deleteButton.setVisible((memorizedId > 0) ? true : false);
		return true;
	}

	public void onDateClick(View view) {
		showDialog(1);
	}
	
	@Override
	public void onDeleteClick(View view) {
		showDialog(2);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids match onCreateOptionsMenu: 1 is save, 2 is cancel and 3 is delete; the Up button
        // also cancels.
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
    
	public void onResetDateClick(View view) {
		// Simply reset date
		nextDate = null;
		updateNextDateView(nextDate);
	}
	
	@Override
	public void onSaveClick(View view) {
		saveRecord();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// nextDate may be null here; onCreate reads it back with getSerializable.
		outState.putSerializable("nextDate", nextDate);
		outState.putLong("transactionId", transactionId);
		outState.putString("transactionType", transactionType);
	}

	public void onTransactionClick(View view) {
		// Opens the document for the referenced transaction id.
		AppUtils.openCustomerDocument(this, transactionId);
	}

	private void updateNextDateView(Calendar next) {
		// A null date shows the notset label and hides the reset button. Otherwise the date is
		// formatted for the company and the reset button is shown.
		if(next == null) {
			nextDateButton.setText(getString(R.string.notset));		
		} else {
			nextDateButton.setText(
					AppUtils.formatDate(company, next.getTime()));
		}
		resetDateButton.setVisibility(next != null ? View.VISIBLE : View.GONE);
	}

}
