/*
 * Edits one message template, either a new one or an existing row chosen by the id extra, and
 * writes it back through the session when Save is pressed. onCreate binds the form views, loads
 * the row when the id is positive and then calls updateViewsForType, which shows or hides the
 * email-only fields for type 1 (email) or 3 (SMS). The applyto spinner holds localized labels, so
 * applyToLabel, indexOfApplyTo and applyToKey translate between stored keys and spinner positions.
 * saveTemplate gathers every field into ContentValues, updates or inserts by templateId, shows a
 * type-specific toast and closes the screen.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

/**
 * Inherits session, company and the save and cancel click handling from the base activity.
 */
public class EmailTemplateEditActivity extends BaseActivity_ {

	// ///////////////////////////////////////////////////////
	// MEMBER VARIABLES
	// ///////////////////////////////////////////////////////
	private EditText filePathField;
	private EditText titleField;
	private CheckBox createFromFileCheck;
	private CheckBox defaultCheck;
	private EditText ccField;
	private EditText bccField;
	private EditText bodyField;
	private EditText nameField;
	private Spinner applyToSpinner;
	private CheckBox htmlCheck;

	/**
	 * Zero means a new template. A positive value selects the row to load in onCreate, and after a
	 * new template is saved it holds the insert result.
	 */
	private long templateId;

	/**
	 * Spinner labels from R.array.template_emailtypes, read in onCreate before any lookup uses
	 * them.
	 */
	private String[] applyToValues;
	private TextView titleLabel;
	private TextView filePathLabel;
	private TextView ccLabel;
	private TextView bccLabel;
	private TextView bodyLabel;

	/**
	 * Set from templateId in onCreate and saved with the instance state.
	 */
	private boolean editMode = false;

	/**
	 * 1 for email and 3 for SMS. It comes from the extras but is replaced by the stored et_type
	 * when a row is loaded.
	 */
	private int templateType;

	/**
	 * Case-insensitive search of the spinner labels. It returns -1 when no label matches,
	 * including when value is null.
	 */
	private int indexOfApplyTo(String value) {
		for (int i = 0; i < applyToValues.length; i++) {
			String string = applyToValues[i];
			if (string != null && string.equalsIgnoreCase(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Maps a stored et_applyto key to its localized spinner label; for example, customer maps to
	 * the statement label. Unknown keys give null.
	 */
	private String applyToLabel(String key) {
		if (key.equals("estimate")) {
			return getString(R.string.quote);
		} else if (key.equals("salesorder")) {
			return getString(R.string.salesorder);
		} else if (key.equals("cashsale")) {
			return getString(R.string.cashsale);
		} else if (key.equals("invoice")) {
			return getString(R.string.invoice);
		} else if (key.equals("customerpayment")) {
			return getString(R.string.payment);
		} else if (key.equals("customer")) {
			return getString(R.string.statement);
		} else if (key.equals("purchaseorder")) {
			return getString(R.string.purchaseorder);
		} else {
			return null;
		}
	}

	/**
	 * Inverse of applyToLabel. It compares against the localized strings, so the stored key stays
	 * the same whatever the display language; an unmatched label gives null.
	 */
	private String applyToKey(String value) {
		if (value.equals(getString(R.string.quote))) {
			return "estimate";
		} else if (value.equals(getString(R.string.salesorder))) {
			return "salesorder";
		} else if (value.equals(getString(R.string.cashsale))) {
			return "cashsale";
		} else if (value.equals(getString(R.string.invoice))) {
			return "invoice";
		} else if (value.equals(getString(R.string.payment))) {
			return "customerpayment";
		} else if (value.equals(getString(R.string.statement))) {
			return "customer";
		} else if (value.equals(getString(R.string.purchaseorder))) {
			return "purchaseorder";
		} else {
			return null;
		}
	}

	private void saveTemplate() {
		String applyto = (String) applyToSpinner.getSelectedItem();
		boolean isdefault = defaultCheck.isChecked();
		String cc = ccField.getText().toString();
		String bcc = bccField.getText().toString();
		String body = bodyField.getText().toString();
		String title = titleField.getText().toString();
		String name = nameField.getText().toString();
		String file = filePathField.getText().toString();
		boolean createfrom = createFromFileCheck.isChecked();

		// A body containing the {PAYPAL.LINK} placeholder is stored as HTML even when the HTML box
		// is unchecked.
		boolean paypallink = body.indexOf("{PAYPAL.LINK}") >= 0;
		boolean html = htmlCheck.isChecked();
		if (paypallink && !html)
			html = true;

		ContentValues cv = new ContentValues();
		// The spinner shows labels, so the chosen label is turned back into the stored key here.
		cv.put("et_applyto", applyToKey(applyto));
		cv.put("et_cc", cc);
		cv.put("et_bcc", bcc);
		cv.put("et_name", name);
		cv.put("et_title", title);
		cv.put("et_body", body);
		cv.put("et_type", templateType);
		cv.put("et_isdefault", isdefault ? 1 : 0);
		cv.put("et_file", file);
		cv.put("et_createfrom", createfrom ? 1 : 0);
		cv.put("et_ishtml", html ? 1 : 0);
		// Language comes from the company's co_tpl_lang setting, with en passed as the default.
		cv.put("et_lang",
				company.getSettingOrDefault("co_tpl_lang", "en"));
		cv.put("et_company", company.getUserId());

		boolean success;
		// A positive templateId updates the existing row, with _id added to pick it. Otherwise the
		// row is inserted and the returned id is kept.
		if (templateId > 0) {
			cv.put("_id", templateId);
			success = session.saveEmailTemplate(company.getUserId(), cv);
			// Only types 1 and 3 get a result toast; any other type saves without one.
			if (templateType == 1)
				AppUtils.showToast(
						this,
						getString(success ? R.string.templates_email_edit_success
								: R.string.templates_email_edit_fail));
			if (templateType == 3)
				AppUtils.showToast(
						this,
						getString(success ? R.string.templates_sms_edit_success
								: R.string.templates_sms_edit_fail));
		} else {
			templateId = session.insertEmailTemplate(cv);
			if (templateType == 1)
				AppUtils.showToast(
						this,
						getString(templateId > 0 ? R.string.templates_email_add_success
								: R.string.templates_email_add_fail));
			if (templateType == 3)
				AppUtils.showToast(
						this,
						getString(templateId > 0 ? R.string.templates_sms_add_success
								: R.string.templates_sms_add_fail));
		}
		// Closes the editor whether or not the write succeeded.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		setContentView(R.layout.activity_template_email_edit);

		// Set keyboard/Softinput behavior
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		applyToSpinner = (Spinner) findViewById(R.id.et_applyto);
		defaultCheck = (CheckBox) findViewById(R.id.et_isdefault);
		bccField = (EditText) findViewById(R.id.et_bcc);
		ccField = (EditText) findViewById(R.id.et_cc);
		bodyField = (EditText) findViewById(R.id.et_body);
		titleField = (EditText) findViewById(R.id.et_title);
		nameField = (EditText) findViewById(R.id.et_name);
		filePathField = (EditText) findViewById(R.id.et_filepath);
		createFromFileCheck = (CheckBox) findViewById(R.id.et_createfromfile);
		htmlCheck = (CheckBox) findViewById(R.id.et_ishtml);

		titleLabel = (TextView) findViewById(R.id.et_title_label);
		bccLabel = (TextView) findViewById(R.id.et_bcc_label);
		ccLabel = (TextView) findViewById(R.id.et_cc_label);
		filePathLabel = (TextView) findViewById(R.id.et_filepath_label);
		bodyLabel = (TextView) findViewById(R.id.et_body_label);

		applyToValues = getResources().getStringArray(
				R.array.template_emailtypes);

		// Check for edit mode
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			templateId = bundle.getLong("id");
			templateType = bundle.getInt("type");
		}

		// The EMAIL sync preference serves as the cc and bcc hint, and it is prefilled into cc for
		// a new template.
		String usesMsg = SynchManager.getPref(this, SyncPref.EMAIL);

		if (templateId > 0) {
			editMode = true;

			Cursor template = session.getEmailTemplate(templateId);
			// If no row matches the id, the form stays empty but editMode is still true.
			if (template.moveToFirst()) {
				String applyTo = AppUtils.getStringColumn(template,
						"et_applyto");
				boolean isDefault = AppUtils.getBooleanColumn(template,
						"et_isdefault");
				String cc = AppUtils.getStringColumn(template, "et_cc");
				String bcc = AppUtils.getStringColumn(template, "et_bcc");
				String title = AppUtils.getStringColumn(template,
						"et_title");
				String body = AppUtils.getStringColumn(template, "et_body");
				String name = AppUtils.getStringColumn(template, "et_name");
				boolean createfromfile = AppUtils.getBooleanColumn(template,
						"et_createfrom");
				boolean ishtml = AppUtils.getBooleanColumn(template,
						"et_ishtml");
				String file = AppUtils.getStringColumn(template, "et_file");
				// The stored type wins over the extra, so updateViewsForType below uses the row's
				// own kind.
				templateType = AppUtils.getIntColumn(template, "et_type");

				// Key to label to spinner position: estimate becomes the quote label and then that
				// label's index in applyToValues.
				applyToSpinner.setSelection(indexOfApplyTo(applyToLabel(applyTo)));
				defaultCheck.setChecked(isDefault);
				ccField.setText(cc);
				bccField.setText(bcc);
				bodyField.setText(body);
				titleField.setText(title);
				nameField.setText(name);
				filePathField.setText(file);
				createFromFileCheck.setChecked(createfromfile);
				htmlCheck.setChecked(ishtml);

				ccField.setHint(usesMsg);
				bccField.setHint(usesMsg);
			}
			// Closed after the fields are copied out, whether or not a row was found.
			template.close();
		} else {
			editMode = false;

			ccField.setText(usesMsg);
			ccField.setHint(usesMsg);
			bccField.setHint(usesMsg);
		}
		// Runs last so it sees the final templateType.
		updateViewsForType();
	}

	/**
	 * Type 1 shows the subject, cc and bcc rows and sets the email labels. Type 3 hides those rows
	 * plus the HTML box and sets the SMS labels. Any other type keeps the layout as inflated.
	 */
	private void updateViewsForType() {
		switch (templateType) {
		case 1:
			titleField.setVisibility(View.VISIBLE);
			titleLabel.setVisibility(View.VISIBLE);
			ccField.setVisibility(View.VISIBLE);
			ccLabel.setVisibility(View.VISIBLE);
			bccField.setVisibility(View.VISIBLE);
			bccLabel.setVisibility(View.VISIBLE);
			ccLabel.setText(R.string.templates_email_cc_label);
			bccLabel.setText(R.string.templates_email_bcc_label);
			titleLabel.setText(R.string.templates_email_title_label);
			filePathLabel.setText(R.string.templates_email_filepath_instructions);
			filePathLabel.setHint(R.string.templates_email_file_hint);
			bodyLabel.setText(R.string.templates_email_body_label);
			setTitle(R.string.title_email_template);
			break;
		case 3:
			titleField.setVisibility(View.GONE);
			titleLabel.setVisibility(View.GONE);
			ccField.setVisibility(View.GONE);
			ccLabel.setVisibility(View.GONE);
			bccField.setVisibility(View.GONE);
			bccLabel.setVisibility(View.GONE);
			htmlCheck.setVisibility(View.GONE);
			filePathLabel.setText(R.string.templates_sms_filepath_instructions);
			filePathLabel.setHint(R.string.templates_sms_file_hint);
			bodyLabel.setText(R.string.templates_sms_body_label);
			setTitle(R.string.title_sms_template);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are the ones onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 1, Menu.NONE, "Save")
				.setIcon(R.drawable.actbar_content_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, 2, Menu.NONE, "Cancel")
				.setIcon(R.drawable.actbar_content_remove)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	/**
	 * Opens the template list for this editor's type with no applyto value, then closes the
	 * editor.
	 */
	public void onListClick(View v) {
		AppUtils.openEmailTemplate(this, null, templateType);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			onSaveClick(null);
			break;
		case 2:
			onCancelClick(null);
			break;
		case android.R.id.home:
			onCancelClick(null);
			break;
		}
		// Every item, handled or not, is reported as consumed.
		return true;
	}

	@Override
	public void onSaveClick(View v) {
		saveTemplate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		outState.putInt("type", templateType);
		outState.putBoolean("isEditMode", editMode);
	}
}
