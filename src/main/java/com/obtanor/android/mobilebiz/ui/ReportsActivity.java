/*
 * Lists the user's saved reports in a searchable list and opens a report's grid when a row is
 * tapped. A long-press menu can toggle a report's dashboard and summary-count flags, edit, copy,
 * delete, or change its filter criteria. The list cursor comes from session.queryReports,
 * unfiltered in queryAll and by search code in queryCursor, and createAdapter maps its rows to two
 * text lines. The context menu stores the chosen row id in selectedId, which the delete dialog and
 * the filter-screen result handler read later. Edited criteria come back under request code
 * CTX_MENU_RPT_FILTERS and are written to the report's rpt_criteria column.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.OptionItem;

import java.util.ArrayList;

public class ReportsActivity extends BaseSearchableListActivity_ {

	// Request codes
	private static final int CTX_MENU_RPT_FILTERS = 1;

	// Dialog ids
	private static final int DIALOG_DELETE_CONFIRM = 1;

	// Options menu item ids
	private static final int MENU_CANCEL = 1;

	/**
	 * Id of the report picked for delete or filter editing. Zero means nothing is picked, and
	 * applyCriteriaResult then skips the update. It is saved and restored with the instance state
	 * because the dialog click or the filter result can arrive after the activity is recreated.
	 */
	private long selectedId;

	@Override
	protected Cursor queryAll() {
		// A null search code asks for every report of the current user.
		return session.queryReports(company.getUserId(), (String) null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// handle result for the menus
		if (this.dialog != null) {
			// When a dialog field is set, it receives every result before this screen checks its
			// own request codes.
			this.dialog.onActivityResult(requestCode, resultCode, data);
		}

		// handle additional results
		switch (requestCode) {
			case CTX_MENU_RPT_FILTERS:
				applyCriteriaResult(data, resultCode);
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.menu_dashboard_add:
			case R.id.menu_dashboard_remove:
				// Add and remove share one case because toggleDashboard flips the stored flag. The
				// list is refreshed so the Show/Don't show line updates.
				session.toggleDashboard(info.id);
				refreshList();
				return true;
			case R.id.menu_dashboard_showresults:
			case R.id.menu_dashboard_hideresults:
				session.toggleSummaryCount(info.id);
				refreshList();
				return true;
			case R.id.menu_edit:
				AppUtils.openReportSaveAs(this, info.id);
				return true;
			case R.id.menu_copy:
				// Any result above zero counts as success, and zero or a negative value counts as
				// failure.
				long result = session.copyReport(info.id, company.getUserId());
				int messageId = (result > 0) ? R.string.rpt_copy_success_msg : R.string.rpt_copy_failed_msg;
				AppUtils.showToast(this, getString(messageId));
				refreshList();
				return true;
			case R.id.menu_delete:
				// The dialog's Yes button reads this field when clicked, so the id must be stored
				// before the dialog is shown.
				selectedId = info.id;
				showDialog(DIALOG_DELETE_CONFIRM);
				return true;
			case R.id.menu_filter:
				selectedId = info.id;
				// The report's rpt_type chooses the sort-field array and the option list that the
				// filter screen offers.
				Cursor cur = session.getReport(selectedId);
				if (cur.moveToFirst()) {
					ArrayList<ChoiceItem> option_array = getTransactionOptions();
					// Hides the apply-and-save button on the filter screen.
					int[] hidden_buttons = new int[]{R.id.btn_applyandsave};
					// -1 marks "no sort fields". Types not listed, such as 5, leave it at -1, so
					// no filter screen opens, but the cursor is still closed and true is returned.
					int sortby_fields = -1;
					int sortby_labels = -1;
					int type = AppUtils.getIntColumn(cur, "rpt_type");
					switch (type) {
						case 1:
							// The same array resource serves as both the sort field keys and their
							// labels. Types 1, 2, 3 and 6 keep the transaction options chosen
							// above.
							sortby_fields = R.array.sort_rpt_customersales_fields;
							sortby_labels = R.array.sort_rpt_customersales_fields;
							break;
						case 2:
							sortby_fields = R.array.sort_rpt_monthlytaxes_fields;
							sortby_labels = R.array.sort_rpt_monthlytaxes_fields;
							break;
						case 3:
							sortby_fields = R.array.sort_rpt_customerprofit_fields;
							sortby_labels = R.array.sort_rpt_customerprofit_fields;
							break;
						case 4:
							sortby_fields = R.array.sort_rpt_itemssold_fields;
							option_array = getItemOptions();
							sortby_labels = R.array.sort_rpt_itemssold_fields;
							break;
						case 6:
							sortby_fields = R.array.sort_rpt_customerpayment_fields;
							sortby_labels = R.array.sort_rpt_customerpayment_fields;
							break;
						case 7:
							sortby_fields = R.array.sort_rpt_iteminventory_fields;
							option_array = getItemOptions();
							sortby_labels = R.array.sort_rpt_iteminventory_fields;
							break;
						case 8:
							sortby_fields = R.array.sort_rpt_itemssold_details_fields;
							option_array = getAllOptions();
							sortby_labels = R.array.sort_rpt_itemssold_details_fields;
							break;
						case 9:
							sortby_fields = R.array.sort_rpt_vendorpurchase_fields;
							option_array = getTransactionOptions();
							sortby_labels = R.array.sort_rpt_vendorpurchase_fields;
							break;
						default:
							sortby_labels = -1;
							break;
					}
					if (sortby_fields >= 0 && sortby_labels >= 0) {
						String json = AppUtils.getStringColumn(cur, "rpt_criteria");
						// The stored JSON is parsed into a TransactionFilter and written out again
						// with toJson. The same option list is passed for both option parameters
						// of the filter screen.
						TransactionFilter criteria = new TransactionFilter(json);

						// call the activity
						AppUtils.openSalesFilters(this, criteria.toJson(), sortby_fields,
								sortby_labels, option_array, option_array,
								null, hidden_buttons, CTX_MENU_RPT_FILTERS);
					}
				}
				// Closed whether or not a row was found.
				cur.close();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set title
		ActionBar actionBar = getActionBar();
		// With up navigation enabled, onOptionsItemSelected handles the home id the same way as
		// Cancel.
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle("Saved Reports");
		if (savedInstanceState != null) {
			// Restores the picked report so a dialog or result arriving after recreation still has
			// its target.
			selectedId = savedInstanceState.getLong("selectedId");
		}

		setContentView(R.layout.activity_menu_lists);
		setTitleText("Reports");

		// Long-pressing a row now calls onCreateContextMenu, which builds the menu for that row.
		registerForContextMenu(getListView());
		initSearchBox();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(R.string.actions_hdr);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ctx_list_reports, menu);

		// The row position lets updateContextMenu read that row's flags from the list cursor.
		updateContextMenu(menu, info.position);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_DELETE_CONFIRM:
				// The dialog is created once and reused by showDialog. The Yes handler reads
				// selectedId at click time, so a reused dialog deletes the current selection.
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.confirm_hdr)
						.setMessage(R.string.rpt_delete_confirm)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								deleteReport(selectedId);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								/* no op */
							}
						}).create();
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A Cancel action kept visible in the action bar with its text.
		menu.add(Menu.NONE, MENU_CANCEL, Menu.NONE, "Cancel")
			.setIcon(R.drawable.actbar_content_remove)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public void onHomeClick(View v) {
		// Returns to the home screen and closes this one.
		AppUtils.restartToHome(this);
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		launchReport(position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_CANCEL:
				onCancelClick(null);
				break;
			case android.R.id.home:
				onCancelClick(null);
				break;
		}
		// Reports every options item as handled, including ids not matched above.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made on other screens, such as edits through
		// openReportSaveAs, appear on return.
		refreshList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("selectedId", selectedId);
	}

	/**
	 * Create the adapter.
	 * @return	The cursor adapter.
	 */
	@Override
	protected SimpleCursorAdapter createAdapter() {
		// The view binder below fills both views itself, so these columns mainly pick which views
		// get bound.
		String[] from = new String[] {
			"rpt_title",
			"rpt_dboard"
		};
		int[] to = new int[] { R.id.text1, R.id.text2 };

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.simple_list_item_2, cursor, from, to);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				switch (view.getId()) {
					case R.id.text1:
						// A parent of 0 marks a top-level report and is shown in bold. A report
						// with parent 12, for example, is shown normal.
						long parent = AppUtils.getLongColumn(cursor, "rpt_parent");
						String title = AppUtils.getStringColumn(cursor, "rpt_title");

						// set bold if a top-level report
						int style = (parent == 0) ? Typeface.BOLD : Typeface.NORMAL;
						((TextView) view).setTypeface(null, style);

						((TextView) view).setText(title);
						return true;
					case R.id.text2:
						// The raw flag is shown as "Show" or "Don't show".
						boolean isDboard = AppUtils.getBooleanColumn(cursor, "rpt_dboard");
						((TextView) view).setText((isDboard) ? "Show" : "Don't show");
						return true;
					default:
						// Returning false leaves any other view to the adapter's default binding.
						return false;
				}
			}
		});
		return adapter;
	}

	/**
	 * Joins five lists in this order: customers, transactions, transaction lines, items, projects.
	 * The prefix on each label tells the sources apart, and duplicates are not removed.
	 */
	private ArrayList<ChoiceItem> getAllOptions() {
		ArrayList<ChoiceItem> array = new ArrayList<ChoiceItem>();
		array.addAll(getCustomerOptions());
		array.addAll(getTransactionOptions());
		array.addAll(getTransactionLineOptions());
		array.addAll(getItemOptions());
		array.addAll(getPriceOptions());
		return array;
	}

	/**
	 * Each OptionItem becomes a ChoiceItem with a prefixed label and the same code. A label "A"
	 * becomes "t.A". An empty source gives an empty list.
	 */
	private ArrayList<ChoiceItem> getTransactionOptions() {
		ArrayList<ChoiceItem> array = new ArrayList<ChoiceItem>();
		ArrayList<OptionItem> options = session.listPendingTransactions(company.getUserId());
		if (options.size() > 0) {
			for (int i = 0; i < options.size(); i++) {
				OptionItem option = options.get(i);
				String label = this.getTransactionPrefix() + option.getLabel();
				String code = option.getCode();
				array.add(new ChoiceItem(label, code));
			}
		}
		return array;
	}

	private ArrayList<ChoiceItem> getTransactionLineOptions() {
		ArrayList<ChoiceItem> array = new ArrayList<ChoiceItem>();
		// Closed transactions, labelled with the "tl." prefix.
		ArrayList<OptionItem> options = session.listClosedTransactions(company.getUserId());
		if (options.size() > 0) {
			for (int i = 0; i < options.size(); i++) {
				OptionItem option = options.get(i);
				String label = this.getTransactionLinePrefix() + option.getLabel();
				String code = option.getCode();
				array.add(new ChoiceItem(label, code));
			}
		}
		return array;
	}

	private ArrayList<ChoiceItem> getCustomerOptions() {
		ArrayList<ChoiceItem> array = new ArrayList<ChoiceItem>();
		// Customers and vendors share the "c." prefix.
		ArrayList<OptionItem> options = session.listCustomersAndVendors(company.getUserId());
		if (options.size() > 0) {
			for (int i = 0; i < options.size(); i++) {
				OptionItem option = options.get(i);
				String label = this.getCustomerPrefix() + option.getLabel();
				String code = option.getCode();
				array.add(new ChoiceItem(label, code));
			}
		}
		return array;
	}

	private ArrayList<ChoiceItem> getItemOptions() {
		ArrayList<ChoiceItem> array = new ArrayList<ChoiceItem>();
		ArrayList<OptionItem> options = session.listItems(company.getUserId());
		if (options.size() > 0) {
			for (int i = 0; i < options.size(); i++) {
				OptionItem option = options.get(i);
				String label = this.getItemPrefix() + option.getLabel();
				String code = option.getCode();
				array.add(new ChoiceItem(label, code));
			}
		}
		return array;
	}

	private ArrayList<ChoiceItem> getPriceOptions() {
		ArrayList<ChoiceItem> array = new ArrayList<ChoiceItem>();
		// Project entries, labelled with the "pr." prefix.
		ArrayList<OptionItem> options = session.listProjects(company.getUserId());
		if (options.size() > 0) {
			for (int i = 0; i < options.size(); i++) {
				OptionItem option = options.get(i);
				String label = this.getProductPrefix() + option.getLabel();
				String code = option.getCode();
				array.add(new ChoiceItem(label, code));
			}
		}
		return array;
	}

	private void applyCriteriaResult(Intent data, int resultCode) {
		// A cancelled screen or missing data leaves the saved criteria unchanged.
		if (resultCode == RESULT_OK && data != null) {
			// The extra is cast to FilterCriteria, so a serializable of another type would throw
			// ClassCastException.
			FilterBase filter = (FilterCriteria) data.getSerializableExtra("criteria");
			// selectedId must still be set from the menu. If it is 0, no report is known and
			// nothing is written.
			if (filter != null && selectedId != 0) {
				// update the saved criteria
				ContentValues cv = new ContentValues();
				// _id names the row to update, and only rpt_criteria is changed.
				cv.put("_id", selectedId);
				cv.put("rpt_criteria", filter.toJson());
				boolean b = session.updateReport(cv);
				int messageId = (b) ? R.string.rpt_update_success_msg : R.string.rpt_update_failed_msg;
				AppUtils.showToast(this, getString(messageId));
			}
		}
	}

	private void updateContextMenu(ContextMenu menu, int position) {
		// Moves the shared list cursor to the pressed row, which changes its position for any
		// other reader.
		cursor.moveToPosition(position);

		// update the dashboard menu, if appropriate
		boolean isDboard = AppUtils.getBooleanColumn(cursor, "rpt_dboard");
		// Only one item of each add/remove pair is visible, matching the row's current flag.
		if (isDboard) {
			AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_add, false);
			AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_remove, true);
		} else {
			AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_add, true);
			AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_remove, false);
		}

		// update the summary count menu, if appropriate
		boolean isSumCount = AppUtils.getBooleanColumn(cursor, "rpt_summarycount");
		if (isSumCount) {
			AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_showresults, false);
			AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_hideresults, true);
		} else {
			AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_showresults, true);
			AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_hideresults, false);
		}

		// do not allow system reports to be deleted
		boolean isSystem = AppUtils.getBooleanColumn(cursor, "issystem");
		// System reports lose Delete and Filter, but Edit, Copy and the dashboard toggles stay.
		if (isSystem) {
			AppUtils.setMenuItemVisible(menu, R.id.menu_delete, false);
			AppUtils.setMenuItemVisible(menu, R.id.menu_filter, false);
		}
	}

	private void deleteReport(long id) {
		// The report is soft-deleted. A toast reports the outcome, and the list is refreshed
		// either way.
		boolean wasDeleted = session.softDeleteReport(id);
		int messageId = (wasDeleted) ? R.string.rpt_delete_success_msg : R.string.rpt_delete_failed_msg;
		AppUtils.showToast(this, getString(messageId));
		refreshList();
	}

	private void launchReport(int position, long id) {
		// The report type is read from the list cursor at the tapped row, and the id comes from
		// the adapter.
		cursor.moveToPosition(position);
		int type = AppUtils.getIntColumn(cursor, "rpt_type");
		AppUtils.openSavedReportGrid(this, id, type);
	}

	@Override
	protected Cursor queryCursor(String code) {
		// Search entry point: the typed code narrows the user's reports.
		return session.queryReports(company.getUserId(), code);
	}

	/**
	 * These prefixes are protected instance methods, so a subclass can change the labels the
	 * option builders produce.
	 */
	protected String getTransactionPrefix (){
		return "t.";
	}

	protected String getTransactionLinePrefix (){
		return "tl.";
	}

	protected String getCustomerPrefix (){
		return "c.";
	}

	protected String getItemPrefix (){
		return "i.";
	}

	protected String getProductPrefix (){
		return "pr.";
	}
}
