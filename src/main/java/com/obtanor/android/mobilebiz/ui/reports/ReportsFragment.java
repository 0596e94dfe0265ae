/*
 * Lists the company user's saved reports in a grid whose column count is kept in shared
 * preferences, and runs per-report actions from a long-press context menu. Each refreshGrid call
 * builds a new SavedReportsAdapter, which reloads every report row from dataManager. Actions that
 * change the database therefore call refreshGrid first and then read the item at the same position
 * from the fresh adapter. The filter action maps the stored report type to sort-field arrays and
 * choice lists, tells the host activity which report is selected, and opens the filter screen;
 * updateCriteria later writes the returned criteria back. The host activity must implement
 * Callbacks, which onAttach checks.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFormFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.OptionItem;
import com.obtanor.android.mobilebiz.ui.ChoiceItem;
import com.obtanor.android.mobilebiz.ui.FilterBase;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;

import java.util.ArrayList;

public class ReportsFragment extends BaseFormFragment {
	private GridView gridView;
	/**
	 * Host activity, cast in onAttach; it receives the selected report id and supplies the column
	 * count passed to the filter screen.
	 */
	private Callbacks callbacks;
	/**
	 * Id of the report whose filters were last opened; set only by the filter action and saved in
	 * onSaveInstanceState.
	 */
	private long selectedId;
	
	public interface Callbacks {
		/**
		 * Reports fragment item selection callbacks. 
		 */
		public void onSavedReportSelected(long id);
		/**
		 * Column count handed unchanged to AppUtils.openSalesFilters.
		 */
		public int  getColumnCount();
	};
	
	public ReportsFragment() {}

	//#region override methods ---------------------------------------------------------
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attach to the parent activity to raise callback events.
		// Here, will cast the context to include callbacks interface.
		try {
			callbacks = (Callbacks) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's name, so a host without the interface fails at attach
			// time rather than on the first callback.
			throw new ClassCastException(activity.toString()
					+ " must implement ReportsFragment.Callbacks");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The pressed position is needed to look up the report so the menu can be trimmed to it.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(R.string.actions_hdr);
		getActivity().getMenuInflater().inflate(R.menu.ctx_list_reports, menu);
		// Must run after inflating, because it hides items that the menu resource adds.
		updateContextMenu(menu, info.position);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_savedreports, menu);
		// Labels the toggle by the stored column count: 1, the default, offers the multi-column
		// view, and any other value offers the single-column view.
		MenuItem item = menu.findItem(R.id.menu_toggle_multicolumns);
		if(item != null) {
			if(preferences.getInt("805734D462C3632EB321F2414D323C93", 1) == 1) {
				item.setTitle(R.string.rpt_multi_column_view_lbl);
			}
			else {
				item.setTitle(R.string.rpt_single_column_view_lbl);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are dispatched to every fragment of the activity, so returning
		// false while this one is not visible leaves the item to another fragment.
		if(!getUserVisibleHint()) {
			return false;
		}
		
		// menuInfo.id comes from SavedReportsAdapter.getItemId, so it is the report's database id,
		// while position indexes the adapter.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.menu_dashboard_remove:
			DashboardReports.setOnDashboard(getActivity(), dataManager, preferences, company, menuInfo.id, false);
			// The grid is refreshed first, so the toast reads the title from the reloaded list at
			// the same position.
			refreshGrid();
			SavedReport rep1 = (SavedReport)gridView.getAdapter().getItem(menuInfo.position);
			AppUtils.showToast(getActivity(), getString(R.string.rpt_remove_on_dash_msg, rep1.title));
			return true;
		case R.id.menu_dashboard_add:
			DashboardReports.setOnDashboard(getActivity(), dataManager, preferences, company, menuInfo.id, true);
			refreshGrid();
			SavedReport rep2 = (SavedReport)gridView.getAdapter().getItem(menuInfo.position);
			AppUtils.showToast(getActivity(), getString(R.string.rpt_add_on_dash_msg, rep2.title));
			return true;
		case R.id.menu_copy:
			// A positive new id means the copy was stored; zero or less shows the failure message.
			long newId = dataManager.copyReport(menuInfo.id, company.getUserId());
			AppUtils.showToast(getActivity(), getString(newId > 0 ? R.string.rpt_copy_success_msg : R.string.rpt_copy_failed_msg));
			refreshGrid();
			return true;
		case R.id.menu_dashboard_showresults:
			// Show and hide both flip the same flag; updateContextMenu leaves only the item
			// matching the current state visible, so each press sets the intended value.
			dataManager.toggleSummaryCount(menuInfo.id);
			refreshGrid();

			SavedReport rep5 = (SavedReport)gridView.getAdapter().getItem(menuInfo.position);
			AppUtils.showToast(getActivity(), getString(R.string.rpt_show_results_msg, rep5.title));
			
			return true;
		case R.id.menu_dashboard_hideresults:
			dataManager.toggleSummaryCount(menuInfo.id);
			refreshGrid();

			SavedReport rep6 = (SavedReport)gridView.getAdapter().getItem(menuInfo.position);
			AppUtils.showToast(getActivity(), getString(R.string.rpt_hide_results_msg, rep6.title));
			
			return true;
		case R.id.menu_edit:
			// Opens the save-as screen for this report; the grid is reloaded in onResume when this
			// fragment resumes.
			AppUtils.openReportSaveAs(getActivity(), menuInfo.id);
			
			return true;
		case R.id.menu_filter:
			// Show filters linked to report. Save as option will be available.
			selectedId = menuInfo.id;
			Cursor cursor = dataManager.getReport(selectedId);
			if(cursor.moveToFirst()) {
				// -1 means no filter screen for this type; a report type with no case below, such
				// as 0 or 5, leaves both values at -1 and nothing opens.
				int sortFieldsResId = -1;
				int sortOptionsResId = -1;
				// The transaction choices are the default list; types 4, 7 and 8 replace it.
				ArrayList<ChoiceItem> typeOptions = buildTransactionItems();
				ArrayList<ChoiceItem> accountOptions = null;
				int[] actionButtons = new int[]{R.id.btn_applyandsave};
				
				int type = AppUtils.getIntColumn(cursor, "rpt_type");
				switch(type) {
				case 1:		   
					sortFieldsResId = R.array.sort_rpt_customersales_fields;
					sortOptionsResId = R.array.sort_rpt_customersales_fields;
					break;
				case 2:	
					sortFieldsResId = R.array.sort_rpt_monthlytaxes_fields;
					sortOptionsResId = R.array.sort_rpt_monthlytaxes_fields;
					break;
				case 3:	
					sortFieldsResId = R.array.sort_rpt_customerprofit_fields;
					sortOptionsResId = R.array.sort_rpt_customerprofit_fields;
					break;
				case 4:
				case 8:	
					// Type 4 gets the item-sold fields with the item list, and type 8 gets the
					// detailed item-sold fields with the combined list from buildAllReportItems.
					sortFieldsResId = type == 4
								? R.array.sort_rpt_itemssold_fields
								: R.array.sort_rpt_itemssold_details_fields;
					sortOptionsResId = type == 4
								? R.array.sort_rpt_itemssold_fields
								: R.array.sort_rpt_itemssold_details_fields;
					
					typeOptions = type == 4 ? buildItemItems() : buildAllReportItems(); 
					break;
				case 6:
					sortFieldsResId = R.array.sort_rpt_customerpayment_fields;
					sortOptionsResId = R.array.sort_rpt_customerpayment_fields;
					break;
				case 7:
					sortFieldsResId = R.array.sort_rpt_iteminventory_fields;
					sortOptionsResId = R.array.sort_rpt_iteminventory_fields;
					typeOptions = buildItemItems(); 
					break;
				case 9:		   
					sortFieldsResId = R.array.sort_rpt_vendorpurchase_fields;
					sortOptionsResId = R.array.sort_rpt_vendorpurchase_fields;
					typeOptions = buildTransactionItems();
					break;
				}
				
				if(sortFieldsResId >= 0 && sortOptionsResId >= 0) {
					String criteria = AppUtils.getStringColumn(cursor, "rpt_criteria");
					// The stored criteria are parsed and serialized again with toJson before they
					// go to the filter screen.
					TransactionFilter f = new TransactionFilter(criteria);
					// The host learns the selected id before the filter screen opens; the same
					// choice list is passed for both list arguments.
					callbacks.onSavedReportSelected(selectedId);
					AppUtils.openSalesFilters(getActivity(), f.toJson(), sortFieldsResId, sortOptionsResId, typeOptions, typeOptions, 
							null, actionButtons, callbacks.getColumnCount());
				}
			}
			// Closed on every path, including when no report row was found.
			cursor.close();
			
			return true;
		case R.id.menu_delete:
			// The report is deleted only after the user confirms in the dialog.
			confirmDelete(menuInfo.id, getString(R.string.rpt_delete_confirm));
			return true;
		default:
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the GridView is looked up in onViewCreated.
		View view = inflater.inflate(R.layout.fragment_rpt_dashboard_savedreports, null);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
        case R.id.menu_toggle_multicolumns:
        	// Flips the stored column count, rebuilds the menu so onCreateOptionsMenu relabels the
        	// toggle, then applies the new count to the grid.
        	toggleColumnMode();
        	getActivity().invalidateOptionsMenu();
        	refreshGrid();
        	
            return true;
        case R.id.menu_hideall_savedreport:
        	if(DashboardReports.clearDashboard(getActivity(), dataManager, preferences, company)) {
    			// On success the company is read again from the database, so this fragment holds
    			// the current stored record.
    			company = dataManager.getCompany(company.getUserId());
    			AppUtils.showToast(getActivity(), getString(R.string.rpt_all_reports_hidden_msg));
    		}

	        return true;
        case R.id.menu_showall_savedreport:
            // Makes the same reload after every report is put on the dashboard.
            if(DashboardReports.saveAllToDashboard(getActivity(), dataManager, preferences, company)) {
    			company = dataManager.getCompany(company.getUserId());
    			AppUtils.showToast(getActivity(), getString(R.string.rpt_all_reports_shown_msg));
    		}

            return true;
	    default:
	        return false;
	    }
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Keeps the chart action group hidden while this list is shown.
		menu.setGroupVisible(R.id.menu_group_charts, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the database on every resume, so changes made while the fragment was paused
		// appear.
		refreshGrid();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the report whose filters were last opened across recreation.
		outState.putLong("selectedId", selectedId);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		gridView = (GridView)view.findViewById(R.id.list); 
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// Opens the chosen report with the id and type held in the adapter's snapshot.
				SavedReport rpt = (SavedReport)gridView.getAdapter().getItem(position);
				AppUtils.openSavedReportGrid(getActivity(), rpt.id, rpt.type);
			}
		});
		// A long press on a grid cell then leads to onCreateContextMenu.
		registerForContextMenu(gridView);
	}
	//#endregion override methods ---------------------------------------------------------
	
	protected ArrayList<SavedReport> loadSavedReports() {
		ArrayList<SavedReport> rpts = new ArrayList<SavedReport>();
		
		// The filter argument is null; rows keep the order the query returns, and an empty result
		// gives an empty list.
		Cursor cursor = dataManager.queryReports(company.getUserId(), (String) null);
		if(cursor.moveToFirst()) {
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				
				long id = AppUtils.getLongColumn(cursor, "_id");
				String title = AppUtils.getStringColumn(cursor, "rpt_title");
				int type = AppUtils.getIntColumn(cursor, "rpt_type");
				boolean showSummaryCount = AppUtils.getBooleanColumn(cursor,  "rpt_summarycount");
				long summaryCount = 0;
				// The summary value is computed by a separate call only when the report's flag is
				// set; otherwise it stays 0 and getView hides it.
				if(showSummaryCount) {
					summaryCount = dataManager.calcReportValue(id, company.getUserId());
				}
				boolean isSystem = AppUtils.getBooleanColumn(cursor, "issystem");
				rpts.add(new SavedReport(id, type, title, summaryCount, showSummaryCount, isSystem));
			}
		}
		cursor.close();
		
		return rpts;
	}
	
	protected void refreshGrid() {
		// Defaults to 1 column; toggleColumnMode stores either 1 or GridView.AUTO_FIT.
		int colCount = preferences.getInt("805734D462C3632EB321F2414D323C93", 1);
		gridView.setNumColumns(colCount);
		// A new adapter reloads every report in its constructor, which is how the grid picks up
		// database changes.
		SavedReportsAdapter adp = new SavedReportsAdapter();
		gridView.setAdapter(adp);
	}
	
	private ArrayList<ChoiceItem> buildAllReportItems() {
		// Concatenates the five lists in this order; each value carries its source prefix, so the
		// same label from two lists still gives two different values.
		ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
		items.addAll(buildCustomerItems());
		items.addAll(buildTransactionItems());
		items.addAll(buildTemplateItems());
		items.addAll(buildItemItems());
		items.addAll(buildProfitItems());
		return items;
	}
	
	private ArrayList<ChoiceItem> buildTransactionItems() {
		ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
		// Each option's label follows the prefix to form the value, and its code is the shown
		// text; for example, label 12 with code A gives value t.12 shown as A. An empty source
		// gives an empty list.
		ArrayList<OptionItem> opts = dataManager.listPendingTransactions(company.getUserId());
		if (opts.size() > 0) {
			for (int i = 0; i < opts.size(); i++) {
				OptionItem it = opts.get(i);
				String value = transactionPrefix() + it.getLabel();
				String label = it.getCode();
				items.add(new ChoiceItem(value, label));
			}
		}
		return items;
	}
	
	private ArrayList<ChoiceItem> buildTemplateItems() {
		ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
		// Built the same way as buildTransactionItems, from the closed-transaction list with the
		// tl. prefix.
		ArrayList<OptionItem> opts = dataManager.listClosedTransactions(company.getUserId());
		if (opts.size() > 0) {
			for (int i = 0; i < opts.size(); i++) {
				OptionItem it = opts.get(i);
				String value = templatePrefix() + it.getLabel();
				String label = it.getCode();
				items.add(new ChoiceItem(value, label));
			}
		}
		
		return items;
	}

	private ArrayList<ChoiceItem> buildCustomerItems() {
		ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
		// Built the same way, from customers and vendors with the c. prefix.
		ArrayList<OptionItem> opts = dataManager.listCustomersAndVendors(company.getUserId());
		if (opts.size() > 0) {
			for (int i = 0; i < opts.size(); i++) {
				OptionItem it = opts.get(i);
				String value = customerPrefix() + it.getLabel();
				String label = it.getCode();
				items.add(new ChoiceItem(value, label));
			}
		}
		return items;
	}
	
	private ArrayList<ChoiceItem> buildItemItems() {
		ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
		// Built the same way, from items with the i. prefix.
		ArrayList<OptionItem> opts = dataManager.listItems(company.getUserId());
		if (opts.size() > 0) {
			for (int i = 0; i < opts.size(); i++) {
				OptionItem it = opts.get(i);
				String value = itemPrefix() + it.getLabel();
				String label = it.getCode();
				items.add(new ChoiceItem(value, label));
			}
		}
		return items;
	}
	
	private ArrayList<ChoiceItem> buildProfitItems() {
		ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
		// Built the same way, from projects with the pr. prefix.
		ArrayList<OptionItem> opts = dataManager.listProjects(company.getUserId());
		if (opts.size() > 0) {
			for (int i = 0; i < opts.size(); i++) {
				OptionItem it = opts.get(i);
				String value = profitPrefix() + it.getLabel();
				String label = it.getCode();
				items.add(new ChoiceItem(value, label));
			}
		}
		return items;
	}
	
	private void toggleColumnMode() {
		// A stored 1 switches to AUTO_FIT, so the grid fits as many columns as the width allows;
		// any other value, including AUTO_FIT, switches back to 1.
		int colCount = preferences.getInt("805734D462C3632EB321F2414D323C93", 1);

		if(colCount == 1) {
			colCount = GridView.AUTO_FIT;
		} else {
			colCount = 1;
		}
		
		// commit writes synchronously, so the refreshGrid that follows in onOptionsItemSelected
		// reads the new value.
		preferences.edit().putInt("805734D462C3632EB321F2414D323C93", colCount).commit();
	}
	
	private void updateContextMenu(ContextMenu cm, int pos) {
		// Reads the pressed report from the current adapter, the same one the menu actions later
		// index.
		SavedReport rpt = (SavedReport)gridView.getAdapter().getItem(pos);
		// Exactly one of the show and hide results items stays visible, matching the report's
		// current summary flag.
		if(rpt.showSummary) {
			AppUtils.setMenuItemVisible(cm, R.id.menu_dashboard_showresults, false);
			AppUtils.setMenuItemVisible(cm, R.id.menu_dashboard_hideresults, true);
		} else {
			AppUtils.setMenuItemVisible(cm, R.id.menu_dashboard_showresults, true);
			AppUtils.setMenuItemVisible(cm, R.id.menu_dashboard_hideresults, false);
		}
		// System reports can't be deleted or filtered from here; other reports keep these items as
		// inflated.
		if(rpt.isSystem) {
			AppUtils.setMenuItemVisible(cm, R.id.menu_delete, false);
			AppUtils.setMenuItemVisible(cm, R.id.menu_filter, false);
		}
	}
	
	private void deleteReport(long id) {
		// A soft delete; the toast reports the outcome and the grid is reloaded either way.
		boolean deleted = dataManager.softDeleteReport(id);
		AppUtils.showToast(getActivity(), getString(deleted ? R.string.rpt_delete_success_msg : R.string.rpt_delete_failed_msg));
		refreshGrid();
	}
	
	private void confirmDelete(final long id, String msg) {
		AppUtils.newAlertDialogBuilder(getContext())
				.setMessage(msg)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The id goes through its string form because deleteReportById takes a
						// string.
						deleteReportById(""+id);
					}
				})
				.create().show();
	}
	
	/**
	 * Public entry point that takes the id as text: null is ignored, and non-numeric text throws
	 * NumberFormatException from Long.valueOf.
	 */
	public void deleteReportById(String recordId) {
		if(recordId != null) {
			long reportId = Long.valueOf(recordId);
			deleteReport(reportId);
		}
	}
	
	/**
	 * Handles the filter screen's result: a save happens only with RESULT_OK, non-null data, a
	 * criteria extra and a non-zero report id; any other case does nothing.
	 */
	public void updateCriteria(long reportId, Intent data, int resultCode) {
		if(resultCode == Activity.RESULT_OK && data != null) {
			// The extra is cast to FilterCriteria, so a different serializable type would throw
			// ClassCastException.
			FilterBase fc = (FilterCriteria)data.getSerializableExtra("criteria");
		    if(fc != null && reportId != 0) {
			    // Save criteria back to report.
			    ContentValues cv = new ContentValues();
			    // The id selects the row to update, and the criteria are stored as JSON.
			    cv.put("_id", reportId);
			    cv.put("rpt_criteria", fc.toJson());
			    
			    boolean saved = dataManager.updateReport(cv);
			    AppUtils.showToast(getActivity(), getString(saved ? R.string.rpt_update_success_msg : R.string.rpt_update_failed_msg
			    								));
		    }
	    }
	}

	/**
	 * Used when building list of transaction type filters for reports.
	 */
	protected String transactionPrefix() {
		return "t.";
	}
	
	/**
	 * The prefixes are protected so a subclass can change how each source list marks its values.
	 */
	protected String templatePrefix() {
		return "tl.";
	}
	
	protected String customerPrefix() {
		return "c.";
	}
	
	protected String itemPrefix() {
		return "i.";
	}
	
	protected String profitPrefix() {
		return "pr.";
	}
	
	/**
	 * One report row as loaded by loadSavedReports; the outer fragment reads its private fields
	 * directly, which Java allows within one top-level class.
	 */
	class SavedReport {
		private long id;
		private int type;
		private String title;
		/**
		 * Stays 0 unless showSummary is set.
		 */
		private long summaryValue;
		private boolean showSummary;
		private boolean isSystem;
		
		public SavedReport(long id, int type, String title, long summaryValue, boolean showSummary, boolean isSystem) {
			this.id = id;
			this.type = type;
			this.title = title;
			this.summaryValue = summaryValue;
			this.showSummary = showSummary;
			this.isSystem = isSystem;
		}
	}
	
	/**
	 * Snapshot of the saved reports taken at construction; it never reloads, so refreshGrid
	 * replaces the whole adapter.
	 */
	public class SavedReportsAdapter extends BaseAdapter {
		private ArrayList<SavedReport> items;
		
		SavedReportsAdapter() {
			super();
			this.items = loadSavedReports();
		}
		
		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int i) {
			return this.items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Returns the database id, which the framework places in AdapterContextMenuInfo.id for
			// the context menu.
			return items.get(i).id;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View rowView = view;
			// Reuses a recycled cell when one is given, and otherwise inflates a new one without a
			// parent.
			if(rowView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				rowView = inflater.inflate(R.layout.list_item_rpt_dashboard_savedreport, null);
			}
			
			TextView textView1 = (TextView)rowView.findViewById(R.id.text1);
			TextView textView2 = (TextView)rowView.findViewById(R.id.text2);
			
			SavedReport item = (SavedReport)getItem(position);
			textView1.setText(item.title);
			// The count is always set but shown only when the report's summary flag is set.
			textView2.setText(""+item.summaryValue);
			textView2.setVisibility(item.showSummary ? View.VISIBLE : View.GONE);
			// System report titles are drawn in blue, others in gray.
			if(item.isSystem) {
				textView1.setTextColor(getResources().getColor(R.color.android_blue));
			} else {
				textView1.setTextColor(getResources().getColor(R.color.gray));
			}
			
			return rowView;
		}
	}
}
