/*
 * Builds the custom-field rows of a record's detail screen and moves their values between the
 * widgets and each OptionItem's description. The constructor loads the field definitions for the
 * mode and record through BizDatabase. buildRows then inflates one widget per field into the
 * customfields_row container and tags it with the item or its label, so that collectValues can
 * find it again. Date and time values live in dateValues and timeValues, keyed by label, and the
 * picker listeners update them through currentDateKey and currentTimeKey. writeValues and reload
 * both call collectValues first, so buildRows must already have run.
 */
package com.obtanor.android.mobilebiz.database;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPref;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CustomFieldsManager implements Serializable {

	/**
	 * Chosen date per field label; a null entry means the field is unset, and both the reset
	 * button and buildRows store null for an empty date.
	 */
	private Map<String, Calendar> dateValues = new HashMap<String, Calendar>();

	private Map<String, Calendar> timeValues = new HashMap<String, Calendar>();

	/**
	 * Field definitions, with each item's description holding its current value; reload clears and
	 * refills this same list, so a list obtained from getFields stays current.
	 */
	private ArrayList<OptionItem> fields;

	private Activity activity;

	private BizDatabase formatter;

	private long recordId;
	private CompanySettings form;
	/**
	 * Selects the query in loadFields (1, 2, 3, 4, 6 or 7); any other value yields no fields.
	 */
	private int mode;


	private String ownerName;

	/**
	 * Assigned by buildRows; the picker listeners look their buttons up here, so they rely on
	 * buildRows having run.
	 */
	private LinearLayout rowContainer;

	private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		// Writes into the calendar of the field whose button was last tapped (currentDateKey) and
		// keeps any time-of-day already in it; the month arrives zero-based from DatePicker and is
		// stored as is.
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar calendar = dateValues.get(currentDateKey);
			if (calendar == null) {
				calendar = Calendar.getInstance();
			}
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);

			dateValues.put(currentDateKey, calendar);

			Button datebtn = (Button) rowContainer
					.findViewWithTag(currentDateKey);

			updateDateButton(datebtn, currentDateKey);
		}

	};

	private String currentDateKey, currentTimeKey;

	private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

		// Unlike the date listener, this replaces the whole calendar with today's date at the
		// chosen hour and minute, with seconds set to zero.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			Date t = new Date();
			t.setHours(hourOfDay);
			t.setMinutes(minute);
			t.setSeconds(0);

			Calendar calendar = timeValues.get(currentTimeKey);
			if (calendar == null) {
				calendar = Calendar.getInstance();
			}
			calendar.setTime(t);

			timeValues.put(currentTimeKey, calendar);

			Button timebtn = (Button) rowContainer
					.findViewWithTag(currentTimeKey);

			updateTimeButton(timebtn, currentTimeKey);
		}

	};
	
	/**
	 * Field whose barcode scan was last started; onActivityResult writes the scan result into that
	 * field's barcode box.
	 */
	protected OptionItem currentField;
	private Button.OnClickListener manageLinkHandler = new View.OnClickListener() {
		
		public void onClick(View arg0) {
			// Opens the value list for the same record, owner and mode, using request code 4209
			// for the activity's result.
			AppUtils.openCustomValueListForResult(activity, recordId, ownerName, mode, 4209);
		}
	};

	public Map<String, Calendar> getTimeValues() {
		return timeValues;
	}

	public String getCurrentDateKey() {
		return currentDateKey;
	}

	public String getCurrentTimeKey() {
		return currentTimeKey;
	}

	public OptionItem getCurrentField() {
		return currentField;
	}

	/**
	 * Loads the fields immediately, so formatter and form must be non-null and recordId must
	 * identify a record of the given mode.
	 */
	public CustomFieldsManager(Activity activity, BizDatabase formatter, 
			CompanySettings form,
			int mode, long recordId,
			String ownerName) {
		this.activity = activity;
		this.mode = mode;
		this.formatter = formatter;
		this.recordId = recordId;
		this.ownerName = ownerName;
		this.form = form;

		this.fields = loadFields(form.getUserId());
	}


	public void collectValues() {
		// field types: 2 date, 13 time, 3 checkbox, 12 barcode, others plain text
		for (OptionItem item : fields) {
			// Checkbox and text widgets are tagged with the OptionItem itself, while the barcode
			// box is tagged with the label string.
			View container = this.activity.findViewById(R.id.customfields_row);
			View viewObject = container.findViewWithTag(item);

			int position = item.getPosition();

			if (position == 2) {
				// viewObject is button
				Calendar calendar = dateValues.get(item.getLabel());
				if (calendar != null) {
					// Stored in the full date-time format, which buildRows reads back with
					// parseDateTime.
					String value = AppUtils.formatDateTime(calendar.getTime());
					item.setDescription(value);
				} else {
					item.setDescription(null);
				}
			} else if (position == 13) {
				// viewObject is button
				Calendar calendar = timeValues.get(item.getLabel());
				if (calendar != null) {
					item.setDescription(AppUtils.formatTime(calendar.getTime()));
				} else {
					item.setDescription(null);
				}
			} else if (position == 3) {
				boolean checked = ((CheckBox) viewObject).isChecked();
				// Saved as the number's text; buildRows ticks the box only when the description
				// equals "1".
				int value = AppUtils.booleanToInt(checked);
				item.setDescription(value + "");
			} else if (position == 12) {
				String value = AppUtils.getEditTextValue((EditText)container.findViewWithTag(item.getLabel()));
				item.setDescription(value);
			} else {
				String text = null;
				// Field types that get no widget (the default case in buildRows) have no tagged
				// view, so text1 is null and the description becomes null.
				TextView text1 = ((TextView) viewObject);
				if (text1 != null) {
					text = text1.getText().toString();
				}
				item.setDescription(text);
			}
		}
	}

	public void reload() {
		// Must run first: it copies the on-screen values into the old items, and the loop below
		// carries them over to the new items by label.
		this.collectValues();
		
		// form is null after the restoring constructor, which does not set it, so the company is
		// read from the logged-in company preference.
		if (this.form == null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
			String companyIdStr = sp.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
			if (AppUtils.isBlank(companyIdStr)) {
				// Use default company
				companyIdStr = "1";
			}
			this.form = this.formatter.getCompany(Long.parseLong(companyIdStr));

		}

		// Reload fields
		ArrayList<OptionItem> updatedFields = this.loadFields(form.getUserId());
		
		for (OptionItem updatedItem : updatedFields) {
			for (OptionItem existingItem : fields) {
				// Matching is by label; if several existing items share a label, the last one's
				// value wins.
				if (updatedItem.getLabel().equals(existingItem.getLabel())) {
					// Keep the values already entered for fields that still exist
					updatedItem.setDescription(existingItem.getDescription());
				}
			}
		}
		// Refills the same list object instead of reassigning fields.
		this.fields.clear();
		this.fields.addAll(updatedFields);

		this.buildRows();
	}

	
	/**
	 * Restores a manager from previously saved state.
	 */
	public CustomFieldsManager(Activity activity,
			BizDatabase formatter,
			String ownerName,
			int mode,
			ArrayList<OptionItem> fields,
			Map<String, Calendar> dateValues,
			String currentDateKey, 
			Map<String, Calendar> timeValues,
			String currentTimeKey, 
			OptionItem currentField) {
		
		super();
		this.activity = activity;
		this.fields = fields;
		this.mode = mode;
		this.dateValues = dateValues;
		this.timeValues = timeValues;
		this.currentDateKey = currentDateKey;
		this.currentTimeKey = currentTimeKey;
		this.currentField = currentField;
		this.ownerName = ownerName;
		this.formatter = formatter;
	}

	/**
	 * Writes one column per field label, holding its description; unset date and time fields and
	 * text fields with no widget put null.
	 */
	public void writeValues(ContentValues values) {
		this.collectValues();
		for (OptionItem item : fields) {
			values.put(item.getLabel(), item.getDescription());
		}
	}

	public void updateDateButton(Button button, String key) {
		Calendar calendar = dateValues.get(key);
		if (calendar != null) {
			// Formats with this.form, which a manager built by the restoring constructor lacks
			// until reload sets it.
			button.setText(AppUtils.formatDate(this.form, calendar.getTime()));
		} else {
			button.setText(activity.getString(R.string.notset));
		}

	}
	
	public  void updateTimeButton(Button button, String key) {
		Calendar calendar = timeValues.get(key);
		if (calendar != null) {
			Date d = calendar.getTime();
			button
			.setText(AppUtils.trimOrEmpty(AppUtils.formatTime(d)));
		} else {
			button.setText(activity.getString(R.string.notset));
		}
	}

	
	/**
	 * Casts the dialog, so it must be a TimePickerDialog; when no time is stored, the picker shows
	 * the current time.
	 */
	public void updateTimePicker(Dialog dialog) {
		Calendar calendar = timeValues
				.get(currentTimeKey);
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		Date d = calendar.getTime();
		TimePickerDialog tp = (TimePickerDialog) dialog;
		tp.updateTime(d.getHours(), d.getMinutes());
	}

	public void updateDatePicker(Dialog dialog) {
		Calendar calendar = dateValues
				.get(currentDateKey);
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		// Casts the dialog, so it must be a DatePickerDialog; when no date is stored, the picker
		// shows today.
		DatePickerDialog dp = (DatePickerDialog) dialog;
		dp.updateDate(calendar.get(Calendar.YEAR), calendar
				.get(Calendar.MONTH), calendar.get(Calendar.DATE));

	}
	
	public Dialog createDatePickerDialog() {
		Calendar calendar = dateValues
				.get(currentDateKey);
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		// Opens on the stored date for currentDateKey, or on today; a chosen date is passed to
		// dateListener.
		return new DatePickerDialog(activity,
				dateListener, calendar.get(Calendar.YEAR), calendar
						.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		
	}
	public Dialog createTimePickerDialog() {
		Calendar calendar = timeValues
				.get(currentTimeKey);
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		Date d1 = calendar.getTime();
		// The false argument gives a 12-hour picker; a chosen time is passed to timeListener.
		return new TimePickerDialog(activity,
				timeListener, d1.getHours(), d1.getMinutes(),
				false);
		
	}
	

	/**
	 * Clears the container and adds, for each field, a label followed by one widget chosen by the
	 * field type; every widget layout is inflated for each field, but only the one matching the
	 * type is added.
	 */
	public void buildRows() {
		int id;

		boolean isDefaultDevice = SyncDeviceMatcher.isDefaultDevice(this.activity);
		// The manage link is shown only on the default sync device.
		AppUtils.setViewVisible(this.activity, R.id.customfields_manage_link, isDefaultDevice);

		rowContainer = (LinearLayout) activity
				.findViewById(R.id.customfields_row);

		if (rowContainer.getChildCount() > 0) {
			rowContainer.removeAllViews();
		}

		Button manageLink = (Button) activity.findViewById(R.id.customfields_manage_link);
		if (manageLink != null) {
			manageLink.setOnClickListener(manageLinkHandler);			
		}

		// With no fields, the container stays empty but the manage link is still wired.
		if (fields == null || fields.isEmpty()) {
			return;
		}

		int pos = 0;

		for (final OptionItem item : fields) {

			++pos;

			// The first field gets id 1001, the second 1002, and so on; only the barcode box
			// receives this id.
			id = pos + 1000;

			final EditText edittext = (EditText) LayoutInflater.from(activity)
					.inflate(R.layout.details_customvalue_text, null, false);

			final CheckBox checkBox = (CheckBox) LayoutInflater
					.from(activity).inflate(R.layout.details_customvalue_checkbox,
							null, false);

			final LinearLayout datebtnContainer = (LinearLayout) LayoutInflater
					.from(activity).inflate(R.layout.details_customvalue_button,
							null, false);
			final LinearLayout timebtnContainer = (LinearLayout) LayoutInflater
					.from(activity).inflate(R.layout.details_customtime_button,
							null, false);

			final LinearLayout barcodeContainer = (LinearLayout) LayoutInflater
					.from(activity).inflate(R.layout.details_custombarcode_button,
							null, false);

			EditText memoEdittext = (EditText) LayoutInflater
					.from(activity).inflate(R.layout.details_customvalue_multiline,
							null, false);

			int customfieldType = item
					.getPosition();

			String label = item.getCode();
			final String key = item.getLabel();

			String description = item.getDescription();
			String value = item.getValue();
			value = AppUtils.trimOrEmpty(value);

			// An empty field takes its default: days from today for dates, minutes from now for times
			if (AppUtils.isBlank(description)
					&& AppUtils.isNotBlank(value)) {
				if (customfieldType == 2) {
					// value must be an integer here, or parseInt throws NumberFormatException; for
					// example "7" gives today plus seven days.
					int days = Integer.parseInt(value);
					Calendar c = Calendar.getInstance();
					c.add(Calendar.DATE, days);
					description = AppUtils.formatDateTime(c.getTime());
				} else if (customfieldType == 13) {
					int mins = Integer.parseInt(value);
					 Date d = new Date();
					 int mns2 = d.getMinutes() + mins;
					 // Date.setMinutes is lenient, so overflow rolls into the hours: at 10:50 with
					 // value 20 the minutes become 70, and the time becomes 11:10.
					 d.setMinutes(mns2);
					 description = AppUtils.formatTime(d);
				} else {
					description = value;
				}
			}

			final Button datebtn = (Button) datebtnContainer
					.findViewById(R.id.customfield_datebtn);

			Button resetDateBtn = (Button) datebtnContainer
					.findViewById(R.id.customfield_date_resetbtn);
			resetDateBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					datebtn.setText(activity
							.getString(R.string.notset));
					// A null entry makes collectValues store a null description for this field.
					dateValues.put(key, null);
				}
			});

			final Button timebtn = (Button) timebtnContainer
					.findViewById(R.id.customfield_timebtn);

			Button resetTimeBtn = (Button) timebtnContainer
					.findViewById(R.id.customfield_time_resetbtn);
			resetTimeBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					timebtn.setText(activity
							.getString(R.string.notset));
					timeValues.put(key, null);
				}
			});


			EditText barcodeEditText = (EditText) barcodeContainer
					.findViewById(R.id.customfield_barcode);
			barcodeEditText.setId(id);



			ImageButton barcodeBtn = (ImageButton) barcodeContainer
					.findViewById(R.id.customfield_barcode_btn);
			barcodeBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Remembers the field and copies the on-screen values into the items before
					// the scanner activity opens; onActivityResult accepts only the matching
					// request code 9353.
					currentField = item;
					collectValues();
					IntentIntegrator scanner = new IntentIntegrator(activity);
					scanner.setRequestCode(9353);
					scanner.setOrientationLocked(false);
					scanner.initiateScan();
				}
			});

			// Every field gets this label; only the checkbox case hides it, because the checkbox
			// shows the label itself.
			TextView labelText = new TextView(activity);
			labelText.setText(label);
			rowContainer.addView(labelText);

			edittext.setText(description);
			memoEdittext.setText(description);
			barcodeEditText.setText(description);

			switch (customfieldType) {
			case 2: {
				// The map entry is rebuilt from the description on every build, and is null when
				// the text does not parse.
				Date date = AppUtils.parseDateTime(description);
				Calendar calendar = null;
				if (date != null) {
					calendar = Calendar.getInstance();
					calendar.setTime(date);
				}
				// The label tag lets dateListener find this button through
				// rowContainer.findViewWithTag.
				datebtn.setTag(key);

				rowContainer.addView(datebtnContainer);

				dateValues.put(key, calendar);

				updateDateButton(datebtn, key);

				datebtn.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View arg0) {
						currentDateKey = key;
						// Sets currentDateKey before showing dialog 1897, because the date dialog
						// methods and dateListener read that key.
						activity.showDialog(1897);
					}
				});

				break;
			}
				
				
			case 13: {
				Date date = AppUtils.parseTime(description);
				Calendar calendar = null;
				if (date != null) {
					calendar = Calendar.getInstance();
					calendar.setTime(date);
				}
				timebtn.setTag(key);

				rowContainer.addView(timebtnContainer);

				timeValues.put(key, calendar);

				updateTimeButton(timebtn, key);

				timebtn.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View arg0) {
						// Sets currentTimeKey before showing dialog 2873, because the time dialog
						// methods and timeListener read that key.
						currentTimeKey = key;
						activity.showDialog(2873);
					}
				});

				break;
			}

			case 3: {
				boolean checked = "1".equals(description);
				checkBox.setChecked(checked);
				checkBox.setText(label);
				checkBox.setTag(item);
				rowContainer.addView(checkBox);
				labelText.setVisibility(View.GONE);
				break;
			}

			
			case 12: {
				
				// Tagged with the label rather than the item, because collectValues and
				// onActivityResult look it up by label.
				barcodeEditText.setTag(item.getLabel());
				rowContainer.addView(barcodeContainer);
				
				break;
			}
			
			
			
			case 4:
				// Multi-line text field, tagged with the item like the single-line ones.
				memoEdittext.setTag(item);

				rowContainer.addView(memoEdittext);
				break;

			case 1:
				edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				edittext.setTag(item);
				rowContainer.addView(edittext);
				break;

			case 5:
				edittext.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED);
				edittext.setGravity(Gravity.LEFT);
				edittext.setTag(item);
				rowContainer.addView(edittext);
				break;

			case 6:
			case 7:
				edittext.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				edittext.setGravity(Gravity.LEFT);
				edittext.setTag(item);
				rowContainer.addView(edittext);
				break;

			case 8:
				edittext.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				edittext.setTag(item);
				rowContainer.addView(edittext);
				break;

			case 9:
				edittext.setInputType(InputType.TYPE_CLASS_PHONE);
				edittext.setTag(item);
				rowContainer.addView(edittext);
				break;

			case 10:
				edittext.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_URI);
				edittext.setTag(item);
				rowContainer.addView(edittext);
				break;

			// Unknown types show only their label and get no input widget.
			default: {
				break;
			}
			}

		}
	}

	public Map<String, Calendar> getDateValues() {
		return dateValues;
	}

	public ArrayList<OptionItem> getFields() {
		return fields;
	}

	/**
	 * Each mode picks its own query and reader; an unknown mode returns the empty list, and the
	 * cursor is closed once it has been read.
	 */
	private ArrayList<OptionItem> loadFields(long companyId) {
		ArrayList<OptionItem> result = new ArrayList<OptionItem>();

		Cursor details = null;
		if (mode == 3) {
			details = formatter.findCustomerDetails(recordId, companyId);
			result = formatter.readList(details, ownerName, companyId);

		}
		if (mode == 6) {
			details = formatter.getProjectDetails(recordId, companyId);
			result = formatter.readListFor(details, companyId);
		}
		if (mode == 7) {
			// Mode 7 queries by record id alone and uses the company id only when reading.
			details = formatter.getCompanyDetails(recordId);
			result = formatter.loadCustomFields(details, companyId);
		}

		if (mode == 4) {
			details = formatter.getItemDetails(recordId, companyId);
			result = formatter.fillLines(details, companyId);
		}
		if (mode == 1) {
			details = formatter.getTransactionDetails(recordId, companyId);
			result = formatter.loadCustomFields(details, ownerName, companyId);
		}
		if (mode == 2) {
			details = formatter.queryTransactionLines(recordId, companyId);

			result = formatter.fillLinesByType(details, ownerName, companyId);
		}

		if (details != null) {
			details.close();
		}
		return result;
	}

	/**
	 * Handles only request code 9353 with RESULT_OK and puts the result into the barcode box of
	 * currentField, which must have been set by the scan button or by the restoring constructor.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9353
				&& resultCode == Activity.RESULT_OK) {
			if (data != null) {
				String value = data.getStringExtra("SCAN_RESULT");
				data.getStringExtra("SCAN_RESULT_FORMAT");
				View container = this.activity
						.findViewById(R.id.customfields_row);
				if (container != null) {
					EditText edit = (EditText) container
							.findViewWithTag(currentField.getLabel());
					if (edit != null) {
						edit.setText(value);
					}
				}

			}
		}

	}

}
