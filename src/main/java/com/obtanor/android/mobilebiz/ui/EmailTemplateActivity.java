/*
 * Lists message templates for the current company, lets the user add, edit, copy, delete or mark
 * one as default, and opens the editor activity for a chosen row. onCreate reads the launch extras
 * into templateType and selectedFilter. queryAll turns selectedFilter into a session query whose
 * cursor feeds the adapter built in createAdapter. The context menu and the delete dialog share
 * selectedTemplate, which onSaveInstanceState keeps with the filter fields so a recreated screen
 * resumes them. After a delete or a default change the code calls refreshList to requery.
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
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

/**
 * Inherits session, company, cursor and the list plumbing used below from the searchable list base
 * class.
 */
public class EmailTemplateActivity extends BaseSearchableListActivity_ {

	// ///////////////////////////////////////////////////////
	// CONSTANTS
	// ///////////////////////////////////////////////////////

	private static final int DIALOG_DELETE = 1;
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; DIALOG_DELETE is declared
	 * just above with value 1.
	 */
	private static final int DIALOG_TYPE = 2;
	/**
	 * Template kind from the launch extras: 1 is email and 3 is SMS, matching setTitleForType and
	 * the type dialog; 0 means no kind was given, so adding a template first asks for one.
	 */
	private int templateType;

	/**
	 * A value of 4 limits queryAll to templateType. onCreate sets 3 when an applyto extra found no
	 * template, and any value other than 4 takes queryAll's default branch.
	 */
	int selectedFilter;
	/**
	 * Id taken from the long-pressed row and read back when the delete confirmation is accepted,
	 * so it must outlive the dialog and is saved across recreation.
	 */
	long selectedTemplate;
	String subTypeFilter;

	/**
	 * Any type other than 1 or 3, including 0, gets the generic title.
	 */
	private void setTitleForType(int type) {
		switch (type) {
		case 1:
			setTitle(R.string.title_email_templates);
			break;
		case 3:
			setTitle(R.string.title_sms_templates);
			break;
		default:
			setTitle(R.string.title_templates);
			break;
		}
	}

	/**
	 * Writes only _id and et_isdefault, so saveEmailTemplate acts as a partial update of that row.
	 * The list is requeried before the toast so the star checkbox shows the stored flag.
	 */
	private void setDefaultTemplate(long id) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("et_isdefault", 1);
		boolean result = session.saveEmailTemplate(company.getUserId(), values);
		refreshList();
		AppUtils.showToast(
				this,
				getString(result ? R.string.template_set_default_success_msg
						: R.string.template_set_default_failed_msg));
	}

	// ///////////////////////////////////////////////////////
	// DATA METHODS
	// ///////////////////////////////////////////////////////
	@Override
	protected Cursor queryCursor(String filterText) {
		return queryAll();
	}

	@Override
	protected Cursor queryAll() {
		Cursor c = null;
		// Case 4 asks for templates of templateType; every other filter value passes 0 as the
		// type.
		switch (this.selectedFilter) {
		case 4:
			c = session.getEmailTemplates(company, templateType, false);
			break;
		default:
			c = session.getEmailTemplates(company, 0, false);
			break;
		}
		return c;
	}

	// ///////////////////////////////////////////////////////
	// ACTION METHODS
	// ///////////////////////////////////////////////////////
	@Override
	public void onAddClick(View View) {
		// With no kind known, the user picks one in DIALOG_TYPE, whose two choices map to types 1
		// and 3.
		if (templateType == 0) {
			showDialog(DIALOG_TYPE);
		} else {
			AppUtils.openEmailTemplateEditByType(this, templateType);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.menu_edit:
			AppUtils.openEmailTemplateEdit(this, info.id);
			return true;
		case R.id.menu_delete:
			// Kept in the field because the confirmation dialog runs later and reads it in its
			// positive button.
			selectedTemplate = info.id;
			showDialog(DIALOG_DELETE);
			return true;
		case R.id.menu_default:
			setDefaultTemplate(info.id);
			return true;
		case R.id.menu_copy:
			copyTemplate(info.id);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the views inflated afterwards use it.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);

		// Make sure user is authorized to access module
		if (SyncDeviceMatcher.isDefaultDevice(this) == false) {
			AppUtils.showToast(this,
					getString(R.string.not_authorized_message));
			finish();
			return;
		}

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		// Extras decide the first filter. An applyto value with a matching template jumps straight
		// to its editor and finishes this screen; otherwise filter 3 is set and the applyto is
		// remembered. A positive type with no filter yet gives filter 4.
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			String applyto = extras.getString("applyto");
			templateType = extras.getInt("type");
			if (AppUtils.isNotBlank(applyto)) {
				Cursor c = session.getEmailTemplatesByType(company, applyto, templateType,
						true);
				// Only the first row of the cursor is opened.
				if (c.moveToFirst()) {
					AppUtils.openEmailTemplateEdit(this, AppUtils
							.getLongColumn(c, "_id"));
					finish();
				} else {
					selectedFilter = 3;
					subTypeFilter = applyto;
				}
			}
			if (templateType > 0) {
				if (selectedFilter <= 0) {
					// Set if not applyto was set
					selectedFilter = 4;
				}
			}
		}
		// restore state
		if (savedInstanceState != null) {
			// Saved values replace those derived from the extras, so a recreated screen keeps its
			// last filter and pending delete id.
			selectedTemplate = savedInstanceState.getLong("selectedTemplate");
			selectedFilter = savedInstanceState.getInt("selectedFilter");
			subTypeFilter = savedInstanceState.getString("subTypeFilter");
		}

		// onCreate lifecycle
		setContentView(R.layout.activity_template_email_list);
		setTitleForType(templateType);
		inflateHeader(R.layout.row_countbox);
		registerForContextMenu(this.getListView());
		initSearchBox();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.actions_hdr);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Position 0 is the header row inflated in onCreate and gets no actions. Adapter items are
		// offset by one, so a press at position 3 reads cursor row 2.
		if (info.position > 0) {
			Adapter adapter = getListAdapter();
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.ctx_list_template_email, menu);
			MenuItem defaultItem = menu.findItem(R.id.menu_default);
			if (defaultItem != null) {
				Cursor cursor = (Cursor) adapter.getItem(info.position - 1);
				String applyto = AppUtils.getStringColumn(cursor,
						"et_applyto");
				boolean isdefault = AppUtils.getBooleanColumn(cursor,
						"et_isdefault");
				// A template already marked default hides the set-default entry. Otherwise the
				// entry's title names the transaction kind from et_applyto, in lower case.
				if (isdefault) {
					defaultItem.setVisible(false);
				} else {
					defaultItem.setTitle(getString(
							R.string.template_default_for_menu, AppUtils
									.getTransactionLabel(this, applyto)
									.toLowerCase()));
					defaultItem.setVisible(true);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_DELETE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm_hdr)
					.setMessage(R.string.delete_email_template_confirm)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Uses the id stored by onContextItemSelected when the delete
									// entry was chosen.
									deleteTemplate(selectedTemplate);
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_TYPE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_pick_template_type)
					.setItems(R.array.template_types,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Item 0 of R.array.template_types opens an email editor (type
									// 1), and item 1 opens an SMS editor (type 3).
									switch (which) {
									case 0:
										AppUtils.openEmailTemplateEditByType(
												EmailTemplateActivity.this,
												1);
										break;
									case 1:
										AppUtils.openEmailTemplateEditByType(
												EmailTemplateActivity.this,
												3);
										break;
									}
								}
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
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_list_template_email, menu);
		return true;
	}

	/**
	 * Returns to the lists menu and finishes this screen so it is not left on the back stack.
	 */
	public void onListClick(View View) {
		AppUtils.openListsMenu(this);
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AppUtils.openEmailTemplateEdit(this, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_cancel:
			onCancelClick(null);
			return true;
		case R.id.menu_add:
			onAddClick(null);
			return true;
		// Up closes the screen, then still passes the item to the base class.
		case android.R.id.home:
			finish();
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		outState.putLong("selectedTemplate", selectedTemplate);
		outState.putInt("selectedFilter", selectedFilter);
		outState.putString("subTypeFilter", subTypeFilter);
		super.onSaveInstanceState(outState);
	}

	/**
	 * A positive id from copyEmailTemplate counts as success, and the copy opens in the editor at
	 * once. Zero or a negative id only shows the failure toast.
	 */
	private void copyTemplate(long id) {
		long newId = session.copyEmailTemplate(company, id);
		if (newId > 0) {
			AppUtils.openEmailTemplateEdit(this, newId);
			AppUtils.showToast(this,
					getString(R.string.template_copied_success_msg));
		} else {
			AppUtils.showToast(this,
					getString(R.string.template_copied_failed_msg));
		}
	}

	@Override
	protected SimpleCursorAdapter createAdapter() {
		String[] from = new String[] { "et_name", "et_applyto" };
		int[] to = new int[] { R.id.row_title, R.id.row_subtitle };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.list_item_simplerow, cursor, from, to);
		// The binder ignores which column it was called for. It finds the title, subtitle and star
		// views through the row's parent and fills all three, returning true so the adapter's own
		// text binding is skipped. The subtitle shows the transaction label, not the raw
		// et_applyto key.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				View rowView = ((View) view.getParent());
				CheckBox isdefaultCb = (CheckBox) rowView
						.findViewById(R.id.star_button);
				TextView titleTV = (TextView) rowView
						.findViewById(R.id.row_title);
				TextView subtitleTV = (TextView) rowView
						.findViewById(R.id.row_subtitle);

				boolean isdefault = AppUtils.getBooleanColumn(cursor,
						"et_isdefault");
				String title = AppUtils.getStringColumn(cursor, "et_name");
				String applyto = AppUtils
						.getStringColumn(cursor, "et_applyto");
				String applytoTitle = AppUtils.getTransactionLabel(
						EmailTemplateActivity.this, applyto);

				titleTV.setText(title);
				subtitleTV.setText(applytoTitle);
				isdefaultCb.setChecked(isdefault);

				return true;
			}
		});
		return adapter;
	}

	private void deleteTemplate(long id) {
		// Success means updateEmailTemplate reported more than zero affected rows. Either way the
		// toast appears before the list is requeried.
		boolean isdeleted = session.updateEmailTemplate(id) > 0;
		AppUtils.showToast(this, getString(isdeleted ? R.string.template_delete_success_msg
				: R.string.template_delete_failed_msg));
		refreshList();
	}

}
