/*
 * Lists the current user's saved reports and loads them off the UI thread on every resume and
 * after each change made here. A context menu on a row can copy, delete after confirmation, edit,
 * toggle the dashboard and summary flags, or open a filter screen. For the filter action, the
 * report's type picks the sort and group array resources and the option list, and the stored
 * criteria JSON is passed to AppUtils.openSalesFilters. saveCriteria writes returned criteria back
 * into the report row for the id it is given. The host activity must implement Callbacks, which
 * onAttach checks.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseListFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.OptionItem;

import java.io.Serializable;
import java.util.ArrayList;

public class ReportsFragment extends BaseListFragment {
	/**
	 * Set in onAttach from the host activity; used only by the filter action.
	 */
	private Callbacks callbacks;
	/**
	 * Id of the report whose filter was last opened; it survives recreation through
	 * onSaveInstanceState and onCreate.
	 */
	private long selectedId;
	
    /**
     * onReportSelected is called just before the filter screen opens. getViewType's result is
     * passed straight to openSalesFilters.
     */
    public interface Callbacks {
        void onReportSelected(long reportId);
        
        int getViewType();
    }
    /**
     * Concatenates every option group in a fixed order: customers, pending transactions, closed
     * transactions, items, projects. Each label carries its group prefix. Only report type 8 uses
     * the full set.
     */
    private ArrayList<ChoiceItem> collectAllOptions() {
        ArrayList<ChoiceItem> choiceItems = new ArrayList<ChoiceItem>();

        choiceItems.addAll(buildCustomerOptions());
        choiceItems.addAll(buildTransactionOptions());
        choiceItems.addAll(buildTransactionLineOptions());
        choiceItems.addAll(buildItemOptions());
        choiceItems.addAll(buildProfitOptions());

        return choiceItems;
    }

    /**
     * Prefixes are prepended to option labels so entries from different groups stay
     * distinguishable in one list; they are protected so a subclass can change them.
     */
    protected String transactionPrefix() {
        return "t.";
    }

    protected String transactionLinePrefix() {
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
     * Maps each pending transaction of the current user to a choice: the name is the prefix plus
     * the label, the value is the code. For example, label "INV-5" with code "12" becomes
     * ("t.INV-5", "12").
     */
    private ArrayList<ChoiceItem> buildTransactionOptions() {
        ArrayList<ChoiceItem> choiceItems = new ArrayList<ChoiceItem>();
        ArrayList<OptionItem> optionItems = dataManager.listPendingTransactions(company.getUserId());
        if (optionItems.size() > 0) {
            for (int i = 0; i < optionItems.size(); i++) {
                OptionItem optionItem = optionItems.get(i);
                String optionName = transactionPrefix() + optionItem.getLabel();
                String optionValue = optionItem.getCode();
                ChoiceItem choiceItem = new ChoiceItem(optionName, optionValue);
                choiceItems.add(choiceItem);
            }
        }
        return choiceItems;
    }

    /**
     * Same mapping over closed transactions, using the "tl." prefix.
     */
    private ArrayList<ChoiceItem> buildTransactionLineOptions() {
        ArrayList<ChoiceItem> choiceItems = new ArrayList<ChoiceItem>();
        ArrayList<OptionItem> optionItems = dataManager.listClosedTransactions(company.getUserId());
        if (optionItems.size() > 0) {
            for (int i = 0; i < optionItems.size(); i++) {
                OptionItem optionItem = optionItems.get(i);
                String optionName = transactionLinePrefix() + optionItem.getLabel();
                String optionValue = optionItem.getCode();
                ChoiceItem choiceItem = new ChoiceItem(optionName, optionValue);
                choiceItems.add(choiceItem);
            }
        }
        return choiceItems;
    }

    /**
     * Same mapping over customers and vendors, using the "c." prefix.
     */
    private ArrayList<ChoiceItem> buildCustomerOptions() {
        ArrayList<ChoiceItem> choiceItems = new ArrayList<ChoiceItem>();
        ArrayList<OptionItem> optionItems = dataManager.listCustomersAndVendors(company.getUserId());
        if (optionItems.size() > 0) {
            for (int i = 0; i < optionItems.size(); i++) {
                OptionItem optionItem = optionItems.get(i);
                String optionName = customerPrefix() + optionItem.getLabel();
                String optionValue = optionItem.getCode();
                ChoiceItem group = new ChoiceItem(optionName, optionValue);
                choiceItems.add(group);
            }
        }
        return choiceItems;
    }

    /**
     * Same mapping over items, using the "i." prefix.
     */
    private ArrayList<ChoiceItem> buildItemOptions() {
        ArrayList<ChoiceItem> choiceItems = new ArrayList<ChoiceItem>();
        ArrayList<OptionItem> optionItems = dataManager.listItems(company.getUserId());
        if (optionItems.size() > 0) {
            for (int i = 0; i < optionItems.size(); i++) {
                OptionItem optionItem = optionItems.get(i);
                String optionName = itemPrefix()+ optionItem.getLabel();
                String optionValue = optionItem.getCode();
                ChoiceItem choiceItem= new ChoiceItem(optionName, optionValue);
                choiceItems.add(choiceItem);
            }
        }
        return choiceItems;
    }

    /**
     * Same mapping over projects, using the "pr." prefix.
     */
    private ArrayList<ChoiceItem> buildProfitOptions() {
        ArrayList<ChoiceItem> choiceItems = new ArrayList<ChoiceItem>();
        ArrayList<OptionItem> optionItems = dataManager.listProjects(company.getUserId());
        if (optionItems.size() > 0) {
            for (int i = 0; i < optionItems.size(); i++) {
                OptionItem optionItem = optionItems.get(i);
                String optionName = profitPrefix() + optionItem.getLabel();
                String optionValue = optionItem.getCode();
                ChoiceItem choiceItem = new ChoiceItem(optionName, optionValue);
                choiceItems.add(choiceItem);
            }
        }
        return choiceItems;
    }
    /**
     * Runs the query on a background thread and swaps the list adapter on the UI thread in
     * onPostExecute.
     */
    private void reloadReports() {
        new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Void... params) {
                Cursor resultCursor = dataManager.queryReports(company.getUserId(), (String) null);

                return resultCursor;
            }

            @Override
            protected void onPostExecute(Cursor resultCursor) {
                // If the fragment was detached while the query ran, no adapter will take the
                // cursor, so it is closed here.
                if (getActivity() == null) {
                    if (resultCursor != null) {
                        resultCursor.close();
                    }
                    return;
                }

                SimpleCursorAdapter adapter = createAdapter(resultCursor);
                Object oldAdapter = getListAdapter();
                // The new adapter is installed before the old cursor is closed, so the list is
                // never bound to a closed cursor.
                setListAdapter(adapter);
                if (oldAdapter instanceof SimpleCursorAdapter) {
                    Cursor oldCursor = ((SimpleCursorAdapter) oldAdapter).getCursor();
                    // Skips the close when the old adapter already held this same cursor, which
                    // would otherwise close the data just installed.
                    if (oldCursor != null && oldCursor != resultCursor) {
                        oldCursor.close();
                    }
                }
            }
        }.execute();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast on attach with a message naming the activity, instead of failing later at the
        // first callback.
        try {
            this.callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ReportsFragment.Callbacks");
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // info.id is the list row id of the long-pressed report, which the cursor adapter takes
        // from the row's _id column.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        switch (menuItem.getItemId()) {
            case R.id.menu_copy:
                // copyReport returns the new report id; a value above 0 counts as success. The
                // list is reloaded so the copy appears.
                long newReportId = dataManager.copyReport(info.id, company.getUserId());
                AppUtils.showToast(getActivity(),
                        getString(newReportId > 0 ? R.string.rpt_copy_success_msg : R.string.rpt_copy_failed_msg));
                reloadReports();
                return true;
            case R.id.menu_delete:
                // Deletion waits for the confirmation dialog; see confirmDelete.
                confirmDelete(info.id, getString(R.string.rpt_delete_confirm));
                return true;
            case R.id.menu_edit:
                AppUtils.openReportSaveAs(getActivity(), info.id);
                return true;
            // Add and remove share one toggle, and setupContextMenu shows only the one matching
            // the current flag.
            case R.id.menu_dashboard_add:
            case R.id.menu_dashboard_remove:
                dataManager.toggleDashboard(info.id);
                reloadReports();
                return true;
            case R.id.menu_dashboard_showresults:
            case R.id.menu_dashboard_hideresults:
                dataManager.toggleSummaryCount(info.id);
                reloadReports();
                return true;
            case R.id.menu_filter:
    		    // Remembered in the field so it is kept in the saved instance state.
    		    selectedId = info.id;
                Cursor reportCursor = dataManager.getReport(selectedId);

                // If the report row is missing, nothing opens, but the cursor is still closed
                // below.
                if (reportCursor.moveToFirst()) {
	            	// Pending transactions are the default options. Types 4 and 7 switch to items,
	            	// type 8 to every group, and type 9 rebuilds the pending transactions.
	            	ArrayList<ChoiceItem> transactionOptions = buildTransactionOptions();
	                // Only the apply-and-save button is shown on the filter screen.
	                int[] showbuttons = new int[]{R.id.btn_applyandsave};
	                int rpttype = AppUtils.getIntColumn(reportCursor, "rpt_type");
	                // -1 means no resource. Type 5 and unknown types leave both at -1.
	                int sorts = -1;
	                int groups = -1;
	                // the report type decides the sort/group fields and the selectable options
	                switch (rpttype) {
	                    case 1:
	                        sorts = R.array.sort_rpt_customersales_fields;
	                        groups = R.array.sort_rpt_customersales_fields;
	                        break;
	                    case 2:
	                        sorts = R.array.sort_rpt_monthlytaxes_fields;
	                        groups = R.array.sort_rpt_monthlytaxes_fields;
	                        break;
	                    case 3:
	                        sorts = R.array.sort_rpt_customerprofit_fields;
	                        groups = R.array.sort_rpt_customerprofit_fields;
	                        break;
	                    case 4:
	                        sorts = R.array.sort_rpt_itemssold_fields;
	                        transactionOptions = buildItemOptions();
	                        groups = R.array.sort_rpt_itemssold_fields;
	                        break;
	                    case 6:
	                        sorts = R.array.sort_rpt_customerpayment_fields;
	                        groups = R.array.sort_rpt_customerpayment_fields;
	                        break;
	                    case 7:
	                        sorts = R.array.sort_rpt_iteminventory_fields;
	                        transactionOptions = buildItemOptions();
	                        groups = R.array.sort_rpt_iteminventory_fields;
	                        break;
	                    case 8:
	                        sorts = R.array.sort_rpt_itemssold_details_fields;
	                        transactionOptions = collectAllOptions();
	                        groups = R.array.sort_rpt_itemssold_details_fields;
	                        break;
	                    case 9:
	                        sorts = R.array.sort_rpt_vendorpurchase_fields;
	                        transactionOptions = buildTransactionOptions();
	                        groups = R.array.sort_rpt_vendorpurchase_fields;
	                        break;
	                    default:
	                        groups = -1;
	                        break;
	                }
	            	String lSortstr = null;
	            	// Both resources must be set. For rpttype 5, sorts stays -1, so no filter
	            	// screen opens and the menu item still returns true.
	            	if (sorts >= 0 && groups >= 0) {
	            		String lCriteria = AppUtils.getStringColumn(reportCursor, "rpt_criteria");
		            	// The stored criteria JSON is parsed into a TransactionFilter and
		            	// serialised again for the filter screen.
		            	TransactionFilter transactionFilter = new TransactionFilter(lCriteria);
                    	callbacks.onReportSelected(selectedId);
		            	// The same option list is passed for both option parameters.
		            	AppUtils.openSalesFilters(getActivity(),transactionFilter.toJson(),sorts,groups,transactionOptions,transactionOptions,null,showbuttons,callbacks.getViewType());
	            	}
                }
                // Reached whether or not the row was found, so the cursor is closed on both paths.
                reportCursor.close();
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Restores the report id saved in onSaveInstanceState.
    	if (savedInstanceState != null) {
    		selectedId = savedInstanceState.getLong("selectedId");
    	}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // info.position is used by setupContextMenu to read that row's flags from the adapter
        // cursor.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        menu.setHeaderTitle(R.string.actions_hdr);

        getActivity().getMenuInflater().inflate(R.menu.ctx_list_reports, menu);
        setupContextMenu(menu, info.position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view.
        return inflater.inflate(R.layout.activity_menu_lists, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Opens the report grid for the clicked row.
        openReport(position, id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume shows changes made on other screens.
        reloadReports();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Persists the report id under the same key onCreate reads.
    	outState.putLong("selectedId", selectedId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here because the list view only exists once the view is created.
        registerForContextMenu(getListView());
    }
    /**
     * Binds rpt_title to text1 and rpt_dboard to text2. The custom binder overrides how both
     * columns are shown.
     */
    private SimpleCursorAdapter createAdapter(Cursor resultCursor) {
        String[] fromColumns = new String[]{"rpt_title", "rpt_dboard"};
        int[] toViews = new int[]{R.id.text1, R.id.text2};

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.simple_list_item_2, resultCursor, fromColumns, toViews);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                int id = view.getId();
                if (id == R.id.text1) {
                    // Rows with rpt_parent 0 get a bold title; every other row gets a normal one.
                    // The typeface is set on each bind because list views are recycled.
                    long parentId = AppUtils.getLongColumn(cursor, "rpt_parent");
                    String title = AppUtils.getStringColumn(cursor, "rpt_title");
                    if (parentId == 0L) {
                        ((TextView)view).setTypeface(null, Typeface.BOLD);
                    } else {
                        ((TextView)view).setTypeface(null, Typeface.NORMAL);
                    }
                    ((TextView)view).setText(title);
                    return true;
                } else if (id == R.id.text2) {
                    // Turns the dashboard flag into "Show" or "Don't show" instead of the raw
                    // column value.
                    boolean showOnDashboard = AppUtils.getBooleanColumn(cursor, "rpt_dboard");
                    ((TextView) view).setText(showOnDashboard ? "Show" : "Don't show");
                    return true;
                }
                // Returning false leaves any other view to the adapter's default binding.
                return false;
            }
        });

        return adapter;
    }
    /**
     * The cancel button dismisses without a listener; only "yes" deletes.
     */
    private void confirmDelete(final long reportId, String message) {
        AppUtils.newAlertDialogBuilder(getContext())
            .setMessage(message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The id goes through its string form into the public deleteReportById.
                    deleteReportById("" + reportId);
                }
            })
            .create().show();
    }
    /**
     * Soft-deletes the row, reports the outcome in a toast, then reloads the list.
     */
    private void deleteReport(long id) {
        boolean isDeleted = dataManager.softDeleteReport(id);
        AppUtils.showToast(getActivity(),
                getString(isDeleted ? R.string.rpt_delete_success_msg : R.string.rpt_delete_failed_msg));
        reloadReports();
    }
    
	/**
	 * A null id is ignored. A non-numeric string makes Long.valueOf throw NumberFormatException.
	 */
	public void deleteReportById(String idStr) {
        if (idStr != null) {
            deleteReport(Long.valueOf(idStr));
        }
	}
    /**
     * getItem on a cursor adapter returns its cursor moved to that position, so the type read here
     * belongs to the clicked row.
     */
    private void openReport(int position, long id) {
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        int rptType = AppUtils.getIntColumn(cursor, "rpt_type");
        
        AppUtils.openSavedReportGrid(getActivity(), id, rptType);
    }
    /**
     * Does nothing for a cancelled result, missing data, null criteria or key 0. Otherwise it
     * writes the criteria JSON into the report whose _id is key and reports the outcome in a
     * toast.
     */
    public void saveCriteria(long key, Intent data, int resultCode) {
    	if (resultCode != Activity.RESULT_OK || data == null) {
    		return;
    	}
    	Serializable extra = data.getSerializableExtra("criteria");
        // Throws ClassCastException if the "criteria" extra is not a FilterCriteria.
        FilterCriteria lCriteria = (FilterCriteria)extra;

        if (lCriteria == null || key == 0) {
        	return;
        }
		ContentValues values = new ContentValues();
		values.put("_id", key);
    	values.put("rpt_criteria", lCriteria.toJson());
        boolean isUpdated = dataManager.updateReport(values);

        AppUtils.showToast(getActivity(),
                getString(isUpdated ? R.string.rpt_update_success_msg : R.string.rpt_update_failed_msg));
    }

    /**
     * For each dashboard and summary pair, exactly one item is shown, matching the row's current
     * flag.
     */
    private void setupContextMenu(ContextMenu menu, int itemPos) {
    	Cursor repcursor = (Cursor) getListAdapter().getItem(itemPos);

        if (AppUtils.getBooleanColumn(repcursor, "rpt_dboard")) {
            AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_add, false);
            AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_remove, true);
        } else {
            AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_add, true);
            AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_remove, false);
        }
        if (AppUtils.getBooleanColumn(repcursor, "rpt_summarycount")) {
            AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_showresults, false);
            AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_hideresults, true);
        } else {
            AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_showresults, true);
            AppUtils.setMenuItemVisible(menu, R.id.menu_dashboard_hideresults, false);
        }
        // System reports cannot be deleted or filtered. Hiding is enough because the menu is
        // freshly inflated on each long press.
        if (AppUtils.getBooleanColumn(repcursor, "issystem")) {
            AppUtils.setMenuItemVisible(menu, R.id.menu_delete, false);
            AppUtils.setMenuItemVisible(menu, R.id.menu_filter, false);
        }
    }
}
