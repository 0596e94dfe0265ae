/*
 * Form for adding or editing a project. The "mode" extra picks add (1) or edit (2), and "project"
 * and "customer" carry the ids. onCreate fills the screen in a fixed order: intent extras, then
 * restored state, then the status list, then the stored project row. After that it sets the date
 * buttons, customer name, status spinner and custom-field rows. Saving builds ContentValues from
 * the form and checks that a customer and a name are present. It then updates the row or inserts a
 * new one, returning the new id as the result. onSaveInstanceState stores the dates, the status
 * position and the custom-field state under the keys onCreate reads back.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CustomFieldsManager;
import com.obtanor.android.mobilebiz.database.IdName;
import com.obtanor.android.mobilebiz.database.OptionItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class ProjectEditActivity extends BaseActivity_ {

	/**
	 * Project to load. It is 0 when no id is given, which skips loading.
	 */
	long projectId;
	/**
	 * Customer of the project. A loaded project's pr_entity replaces the extra, and saving
	 * requires a value above 0.
	 */
	long customerId;
	/**
	 * Status list from the session. Spinner positions and statusIndex both index into it, because
	 * the adapter is filled in the same order.
	 */
	private ArrayList<IdName> statuses;
	/**
	 * Start and end dates. null means not set, which shows the notset string and is saved as NULL.
	 */
	private Calendar startDate;
	private Calendar endDate;
	// 1 = add, 2 = edit
	private int mode = 1;

	/**
	 * Position in statuses of the chosen status, or -1 for none. pr_status is written only when
	 * this is not -1.
	 */
	private int statusIndex = -1;

	private AdapterView.OnItemSelectedListener statusSelectedListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			statusIndex = position;
		}

		public void onNothingSelected(AdapterView<?> parent) {
			statusIndex = -1;
		}
	};

	/**
	 * Helper that builds and reads the custom-field rows. It is built from restored state on
	 * recreation, and otherwise from the database in onCreate.
	 */
	CustomFieldsManager customFieldsHelper;
	/**
	 * Restored custom-field values and selections. They are read from the bundle only when
	 * savedInstanceState is present and are then handed to CustomFieldsManager.
	 */
	private Map<String, Calendar> customDateFields;
	private Map<String, Calendar> customTimeFields;
	private ArrayList<OptionItem> customFields;
	private String selectedCustomDateField;
	private String selectedCustomTimeField;
	private OptionItem selectedBarcodeField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, so the inflated views use
		// it.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        setContentView(R.layout.activity_project_edit);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// mode keeps its default of 1 (add) when the extra is absent.
		if (getIntent().getExtras() != null) {
			projectId = getIntent().getLongExtra("project", 0);
			customerId = getIntent().getLongExtra("customer", 0);
			mode = getIntent().getIntExtra("mode", mode);
		}

		if (savedInstanceState != null) {
			statusIndex = savedInstanceState.getInt("selectedStatusIndex");
			startDate = (Calendar)savedInstanceState.getSerializable("startDate");
			endDate = (Calendar)savedInstanceState.getSerializable("endDate");
			customDateFields = (Map<String, Calendar>)savedInstanceState.getSerializable("customDateFlds");
			customTimeFields = (Map<String, Calendar>)savedInstanceState.getSerializable("customTimeFlds");
			customFields = (ArrayList<OptionItem>)savedInstanceState.getSerializable("customFields");
			selectedCustomDateField = savedInstanceState.getString("selectedCustomDateField");
			selectedCustomTimeField = savedInstanceState.getString("selectedCustomTimeField");
			selectedBarcodeField = (OptionItem)savedInstanceState.getSerializable("selectedBarcodeField");

			// With saved state, the helper is rebuilt from the restored collections and keys
			// instead of being loaded from the database.
			customFieldsHelper = new CustomFieldsManager(this, session, "project",
					6,
					customFields, customDateFields, selectedCustomDateField, customTimeFields, selectedCustomTimeField,
					selectedBarcodeField);
		}

		statuses = session.getStatuses(company);
		
		// When a project id is given, its stored customer and status replace any values
		// restored above. Its stored dates are used only when there is no saved state.
		if (projectId > 0) {
			// If no row matches the project id, nothing is filled and any restored values remain.
			Cursor cursor = session.getProjectDetails(projectId, company.getUserId());
			if (cursor.moveToFirst()) {
				if (savedInstanceState == null) {
					startDate = AppUtils.getDateCalendarColumn(cursor, "pr_startdate");
					endDate = AppUtils.getDateCalendarColumn(cursor, "pr_enddate");
				}

				customerId = AppUtils.getLongColumn(cursor, "pr_entity");
				// The stored status id is mapped to a spinner position, or -1 when that id is not
				// in statuses.
				statusIndex = findStatusIndex(AppUtils.getLongColumn(cursor, "pr_status"));

				EditText nameEdit = (EditText) findViewById(R.id.proj_name);
				EditText descEdit = (EditText) findViewById(R.id.proj_desc);
				EditText billToEdit = (EditText) findViewById(R.id.proj_billto);
				EditText shipToEdit = (EditText) findViewById(R.id.proj_shipto);
				EditText contactEmailEdit = (EditText) findViewById(R.id.proj_contact_email);
				EditText contactNameEdit = (EditText) findViewById(R.id.proj_contact_name);
				EditText contactPhoneEdit = (EditText) findViewById(R.id.proj_contact_phone);

				nameEdit.setText(AppUtils.getStringColumn(cursor, "pr_name"));
				descEdit.setText(AppUtils.getStringColumn(cursor, "pr_desc"));
				billToEdit.setText(AppUtils.getStringColumn(cursor, "pr_billto"));
				shipToEdit.setText(AppUtils.getStringColumn(cursor, "pr_shipto"));
				contactEmailEdit.setText(AppUtils.getStringColumn(cursor, "pr_email"));
				contactNameEdit.setText(AppUtils.getStringColumn(cursor, "pr_contact"));
				contactPhoneEdit.setText(AppUtils.getStringColumn(cursor, "pr_phone"));

				// The delete button is visible only when isProjectUnused returns true for this
				// project.
				AppUtils.setViewVisible(this, R.id.btn_delete, session.isProjectUnused(projectId));
			}
			cursor.close();
		}
		
        // The title follows the mode extra, not whether a project id was given.
        setTitle(mode == 2 ? "Edit project" : "New project");
		
		updateDateButtons();
		
		// The customer name comes from the entity's entityid column. With no customer, the view
		// keeps its layout text.
		if (customerId > 0) {
			Cursor entCursor = session.getEntity(customerId);

			if (entCursor.moveToFirst()) {
				String entityName = AppUtils.getStringColumn(entCursor, "entityid");
				TextView view = (TextView) findViewById(R.id.project_customer);
				view.setText(entityName);
			}
			entCursor.close();
		}

		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);

		// Names are added in list order, so spinner position i is statuses.get(i).
		for (IdName status : statuses) {
			adapter.add(status.getName());
		}

		adapter.setDropDownViewResource(R.layout.simple_list_item_3);

		final Spinner statusSpinner = (Spinner) findViewById(R.id.proj_status);
		statusSpinner.setAdapter(adapter);
		statusSpinner.setOnItemSelectedListener(statusSelectedListener);
        statusSpinner.setSelection(statusIndex);

		// setup custom fields
			if (savedInstanceState == null)
				customFieldsHelper = new CustomFieldsManager(this, session, company, 6, projectId, "project");

		// Rows are built from whichever helper was created: restored state, or the database for
		// this company and project.
		customFieldsHelper.buildRows();
	}
	
	/**
	 * Each button shows its date formatted for the company, or the notset string when the date is
	 * null.
	 */
	private void updateDateButtons() {
		Button startBtn = (Button) findViewById(R.id.proj_start_btn);
		Button endBtn = (Button) findViewById(R.id.proj_end_btn);
	
		startBtn.setText(startDate == null ? getString(R.string.notset) : AppUtils.formatDate(company, startDate.getTime()));
		endBtn.setText(endDate == null ? getString(R.string.notset) : AppUtils.formatDate(company, endDate.getTime()));
	}

	/**
	 * Dialog ids 1 and 2 open the start and end date pickers from onCreateDialog, and 3 opens the
	 * delete confirmation.
	 */
	public void onStartDateClick(View v) {
		showDialog(1);
	}

	public void onEndDateClick(View v) {
		showDialog(2);
	}

	/**
	 * Clearing a date makes saveProject write NULL for that column.
	 */
	public void onStartDateClearClick(View v) {
		startDate = null;
		updateDateButtons();
	}

	public void onEndDateClearClick(View v) {
		endDate = null;
		updateDateButtons();
	}

	@Override
	public void onDeleteClick(View view) {
		showDialog(3);
	}

	/**
	 * Called only from the confirmation dialog's yes button. On success the activity finishes; on
	 * failure it stays open with a toast.
	 */
	private void deleteProject() {
		if (session.deleteProject(projectId)) {
			AppUtils.showToast(this, getString(R.string.proj_delete_success_msg));
			this.finish();
		} else {
			AppUtils.showToast(this, getString(R.string.proj_delete_failed_msg));
		}
	}

	@Override
	public void onSaveClick(View view) {
		saveProject();
	}

	/**
	 * All form values are gathered first. A missing customer or blank name then shows a toast and
	 * returns before any database write.
	 */
	private void saveProject() {
		
		String name = AppUtils.getEditTextValue(this, R.id.proj_name);
		
		ContentValues values = new ContentValues();
		values.put("pr_company", company.getUserId());
		values.put("pr_entity", customerId);
		values.put("pr_billto", AppUtils.getEditTextValue(this, R.id.proj_billto));
		values.put("pr_shipto", AppUtils.getEditTextValue(this, R.id.proj_shipto));
		values.put("pr_contact", AppUtils.getEditTextValue(this, R.id.proj_contact_name));
		values.put("pr_email", AppUtils.getEditTextValue(this, R.id.proj_contact_email));
		values.put("pr_phone", AppUtils.getEditTextValue(this, R.id.proj_contact_phone));
		values.put("pr_desc", AppUtils.getEditTextValue(this, R.id.proj_desc));
		values.put("pr_name", name);
		
		// Dates are written through AppUtils.formatDateTime, and an unset date writes NULL, which
		// replaces any stored date.
		if (startDate != null)
			values.put("pr_startdate", AppUtils.formatDateTime(startDate.getTime()));
		else 
			values.putNull("pr_startdate");

		if (endDate != null)
			values.put("pr_enddate", AppUtils.formatDateTime(endDate.getTime()));
		else
			values.putNull("pr_enddate");

		if (statusIndex != -1) {
			values.put("pr_status", statuses.get(statusIndex).getId());
		}

		if (customerId <= 0) {
			AppUtils.showToast(this, getString(R.string.proj_customer_required_msg));
			return;
		}

		if (AppUtils.isBlank(name)) {
			AppUtils.showToast(this, getString(R.string.proj_name_required_msg));
			return;
		}
		
		// gather custom field values
		customFieldsHelper.writeValues(values);

		// In edit mode, _id is added to the values. The activity finishes only when the update
		// succeeds; otherwise the form stays open.
		if (mode == 2) {
			values.put("_id", projectId);

			if (session.updateProject(projectId, values)) {
				AppUtils.showToast(this, getString(R.string.proj_update_success_msg));
				this.finish();
			}
			else {
				AppUtils.showToast(this, getString(R.string.proj_update_failed_msg));
			}
		}
		
		// In add mode, the toast message depends on whether the returned id is positive. The
		// result intent carries that id under "project", and the activity then finishes.
		if (mode == 1) {
			projectId = session.insertProject(values, company.getUserId());
			AppUtils.showToast(this,
					getString(projectId > 0 ? R.string.proj_add_success_msg : R.string.proj_add_failed_msg));
			// return the newly added project
			Intent i = new Intent();
			i.putExtra("project", projectId);
			setResult(RESULT_OK, i);
			
			finish();
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 1897 and 2873 are passed to customFieldsHelper for its date and time pickers.
		// Unknown ids go to super.
		switch (id) {
			case 3:
					return new AlertDialog.Builder(this).setMessage(R.string.proj_delete_confirm)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteProject();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			case 1:
				// The picker opens on today when the field is unset, otherwise on the stored date.
				final Calendar sdc = startDate == null ? Calendar.getInstance() : startDate;
				return new DatePickerDialog(this, startDateSetListener, sdc.get(Calendar.YEAR), sdc.get(Calendar.MONTH), sdc.get(Calendar.DAY_OF_MONTH));
			case 2:
				final Calendar edc = endDate == null ? Calendar.getInstance() : endDate;
				return new DatePickerDialog(this, endDateSetListener, edc.get(Calendar.YEAR), edc.get(Calendar.MONTH), edc.get(Calendar.DAY_OF_MONTH));
			case 1897:
				return customFieldsHelper.createDatePickerDialog();
			case 2873:
				return customFieldsHelper.createTimePickerDialog();
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        // Request codes 9353 and 4209 both reload the custom fields, and 9353 also forwards the
        // result to the helper. Every code then reaches super.
        switch(requestCode) {
	        case 9353:
	        	customFieldsHelper.reload();
	        	customFieldsHelper.onActivityResult(requestCode, resultCode, data);
	        	break;
	        case 4209:
	        	customFieldsHelper.reload();
	        	break;
        }
        
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * clear() resets every field, so the result is midnight of the picked day. Month is zero-based
	 * as the picker reports it: year y, month 0, day 15 sets 15 January of y.
	 */
	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (startDate == null) startDate = Calendar.getInstance();
			startDate.clear();
			startDate.set(Calendar.YEAR, year);
			startDate.set(Calendar.MONTH, month);
			startDate.set(Calendar.DAY_OF_MONTH, day);
			updateDateButtons();
		}
	};

	/**
	 * Same steps as the start listener, applied to endDate.
	 */
	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (endDate == null) endDate = Calendar.getInstance();
			endDate.clear();
			endDate.set(Calendar.YEAR, year);
			endDate.set(Calendar.MONTH, month);
			endDate.set(Calendar.DAY_OF_MONTH, day);
			updateDateButtons();
		}
	};

	/**
	 * Linear search that returns the first position whose id matches, or -1 when none does. For
	 * example, ids [4, 7, 9] and statusId 7 give 1.
	 */
	private int findStatusIndex(long statusId) {
		for (int i = 0; i < statuses.size(); i++) {
			if (statuses.get(i).getId() == statusId) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		// Edit mode and add mode inflate different menu resources.
		if (mode == 2)
			menuInflater.inflate(R.menu.option_edit_project, menu);
		else
			menuInflater.inflate(R.menu.option_add_project, menu);

		return true;
	}

	/**
	 * Menu items reuse the button handlers with a null view. Every branch returns true, including
	 * ids that match no case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_delete:
				this.onDeleteClick(null);
				break;
			case R.id.menu_save:
				this.onSaveClick(null);
				break;
			case R.id.menu_cancel:
				this.onCancelClick(null);
				break;
		}
		return true;
	}
	/**
	 * Keys must match those read back in onCreate. collectValues is called on the helper before
	 * its values, fields and current keys are put into the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("startDate", startDate);
		outState.putSerializable("endDate", endDate);
		outState.putInt("selectedStatusIndex", statusIndex);

		customFieldsHelper.collectValues();
		outState.putSerializable("customDateFlds", (Serializable) customFieldsHelper.getDateValues());
		outState.putSerializable("customTimeFlds", (Serializable)customFieldsHelper.getTimeValues());
		outState.putSerializable("customFields", customFieldsHelper.getFields());
		outState.putString("selectedCustomDateField", customFieldsHelper.getCurrentDateKey());
		outState.putString("selectedCustomTimeField", customFieldsHelper.getCurrentTimeKey());
		outState.putSerializable("selectedBarcodeField", customFieldsHelper.getCurrentField());
	}
}
