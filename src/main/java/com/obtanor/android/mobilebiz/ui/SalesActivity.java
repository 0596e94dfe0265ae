/*
 * Shows a searchable list of sales transactions from the local database and lets the user open,
 * delete, mark as processed, filter, sort, export, sync or add them. onCreate takes a
 * FilterCriteria from saved preferences, intent extras or restored state, and
 * updateTypeFromCriteria derives from it the single selected transaction type that sets the title
 * and the add action. queryAll and queryCursor copy the criteria's column list into sqlFilter
 * before querying, and createAdapter hands whatever sqlFilter the last query set to
 * TransactionCursorAdapter, which draws each row. Filter results come back through request code 1
 * and sync results through request code 2 or a broadcast receiver that lives from onResume to
 * onPause.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.database.OptionItem;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPrompt;
import com.obtanor.android.mobilebiz.synch.SyncResultReceiver;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;
import com.obtanor.android.mobilebiz.ui.helpers.RefreshMenuHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SalesActivity extends BaseSearchableListActivity_ {

	/**
	 * Selected single transaction type, or empty when the criteria name none or several types; it
	 * picks the title and which editor the add action opens.
	 */
	private String transactionType;
	private boolean useFilterPreference;
	/**
	 * Type passed in the intent extras; it is the key suffix for the saved filter and the type
	 * that resetFilter returns to.
	 */
	private String defaultTransactionType;
	/**
	 * Joined with defaultTransactionType to form the SharedPreferences key, e.g. "listsales_" +
	 * "invoice" gives "listsales_invoice".
	 */
	private String prefKeyPrefix = "listsales_";
	/**
	 * First visible row, captured in onPause and restored in onResume and across recreation.
	 */
	private int listPosition = 0;
	private String[] addTransactionTypes;
	private FilterCriteria criteria;
	private NavigationMenu actionHandler;

	private SyncResultReceiver syncReceiver;
	private String[] transactionTypes;
	/**
	 * Comma-separated column names from criteria.getCols(), set on each query and split by the
	 * adapter into the optional lines of each row.
	 */
	private String sqlFilter;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {

		// actionHandler sees every result first; the switch then handles the two request codes
		// this activity starts itself.
		if (actionHandler != null) {
			actionHandler.onActivityResult(requestCode, resultCode, data);
		}

		switch (requestCode) {
		// Result of the filter screen opened by showSortDialog with request code 1.
		case 1:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					criteria = (FilterCriteria) extras.getSerializable("criteria");
					boolean savePreference = extras.getBoolean("save");
					boolean reset = extras.getBoolean("reset");

					// Saved only when the filter screen asked for it and sent criteria;
					// saveFilterCriteria also ignores it unless useFilterPreference is set.
					if (savePreference && criteria != null) {
						saveFilterCriteria(criteria.toJson());
					}
					// Reset runs after the returned criteria are assigned, so it replaces them
					// with the default criteria for defaultTransactionType.
					if (reset) {
						resetFilter();
					}
					// The type is derived again before reloading so the title and add action match
					// the new criteria.
					updateTypeFromCriteria();
					loadCursor(true);
					invalidateOptionsMenu();
				}
			}
			break;
		// Result of the sync screen started with request code 2 from menu_sync or onSyncClick.
		case 2:
			if (resultCode == RESULT_OK) {
				refreshList();
				invalidateOptionsMenu();
			}
			break;
		default:
			// let other listeners handle
		}
	}

	@Override
	public void onAddClick(View view) {
		startNewTransaction();
	}

	/**
	 * super is not called, so the activity closes only if SyncPrompt.syncAndFinish finishes it.
	 */
	public void onBackPressed() {
		SyncPrompt sp = new SyncPrompt(this);
		sp.syncAndFinish();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the row id of the long-pressed row, used as the transaction header id by
		// every action below.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.menu_view:
			AppUtils.openCustomerDocument(this, info.id);
			return true;
		case R.id.menu_delete:
			int msg;
			// The list is refreshed whether or not the delete succeeded, and the toast reports
			// which.
			if (session.deleteTransaction(company, info.id)) {
				msg = R.string.tnx_delete_success_msg;
			} else {
				msg = R.string.tnx_delete_failed_msg;
			}
			Toast.makeText(this, getString(msg), Toast.LENGTH_SHORT).show();
			refreshList();
			invalidateOptionsMenu();
			return true;
		case R.id.menu_goto_customer:
			// Reads the transaction header to get its "entity" column, the customer id opened in
			// the contact editor.
			Cursor c = session.queryTransactionDetails(info.id);
			long entityId = AppUtils.getLongColumn(c, "entity");
			AppUtils.openContactEdit(this, entityId);
			return true;
		case R.id.menu_tnx_processed:
			setTransactionProcessed(true, info.id);
			return true;
		case R.id.menu_tnx_notprocessed:
			setTransactionProcessed(false, info.id);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/** Updates the transaction status i.e. processed or not processed */
	private void setTransactionProcessed(boolean value, long tranheaderid) {
		// Same pattern as delete: report the outcome, then reload the list and menu so the row and
		// its context menu show the new state.
		boolean ok = session.setTransactionProcessed(value, tranheaderid);
		int msg;
		if (ok) {
			msg = R.string.tnx_update_success_msg;
		} else {
			msg = R.string.tnx_update_failed_msg;
		}
		AppUtils.showToast(this, getString(msg));
		loadCursor(true); // refresh list with latest changes
		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate because Android themes must be set before any
		// view is created.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowHomeEnabled(Screens.isLogoShown(this));

		setContentView(R.layout.activity_transaction_list);

		transactionTypes = getResources().getStringArray(R.array.entries_list_transactiontypes);
		addTransactionTypes = getResources().getStringArray(R.array.entries_list_transactiontypes_add);

		// Retrieve any activity extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Order matters: loadSavedCriteria reads useFilterPreference and
			// defaultTransactionType, so both are set first; saved criteria win over the criteria
			// passed in the extras.
			transactionType = extras.getString("transactiontype");
			useFilterPreference = extras.getBoolean("usefilterpreference");
			defaultTransactionType = transactionType;
			criteria = loadSavedCriteria();
			if (criteria == null) {
				String json = extras.getString("criteria"); // load criteria from extras
				criteria = new TransactionFilter(json);
			}
		}

		// handle restored state of interrupted activity
		if (savedInstanceState != null) {
			// Restored state overrides the extras, so recreation keeps the chosen type, criteria
			// and scroll position.
			transactionType = savedInstanceState.getString("selectedTransactionType");
			criteria = (FilterCriteria) savedInstanceState.getSerializable("filterCriteria");
			listPosition = savedInstanceState.getInt("currentPostion");
		}

		registerForContextMenu(getListView());
		// The row_countbox header sits at list position 0, which is why the context menu subtracts
		// one to find the adapter row.
		inflateHeader(R.layout.row_countbox);
		reloadList();
		// Requires criteria to be a non-null TransactionFilter, as updateTypeFromCriteria casts it
		// and reads its type array.
		updateTypeFromCriteria();
		getListView().setFastScrollEnabled(true);

		{
			// Removes the key "SalesActivity_preferedfilters" from the preferences on every
			// create.
			String prefKey = SalesActivity.class.getSimpleName() + "_preferedfilters";
			SharedPreferences sharedPrefs = preferences;
			sharedPrefs.edit().remove(prefKey).commit();
		}

		// The returned handler is stored so onActivityResult can forward every result to it.
		actionHandler = createDialog(this, Integer.valueOf(11));

		b.f.a.a_2 prompt = new b.f.a.a_2(this);
		prompt.a(7L);
		prompt.b(2L);
		prompt.a(false);
		prompt.a();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("Actions");

		// exclude menu if header is clicked
		if (((AdapterContextMenuInfo) menuInfo).position <= 0) {
			return;
		}

		// Adapter index is list position minus one for the header, e.g. long-pressing position 3
		// reads adapter item 2.
		Cursor cursor = (Cursor) getListAdapter().getItem(((AdapterContextMenuInfo) menuInfo).position - 1);

		String tranType = cursor.getString(cursor.getColumnIndex("trantype"));

		// The menu resource is chosen by transaction type; a type not listed here inflates no
		// items.
		if ("estimate".equals(tranType)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.ctx_list_quotes, menu);
		}
		if ("invoice".equals(tranType)) {
			getMenuInflater().inflate(R.menu.ctx_list_invoices, menu);
		}
		if ("cashsale".equals(tranType)) {
			getMenuInflater().inflate(R.menu.ctx_list_cashsales, menu);
		}
		if ("salesorder".equals(tranType)) {
			getMenuInflater().inflate(R.menu.ctx_list_salesorders, menu);
		}
		if ("purchaseorder".equals(tranType)) {
			getMenuInflater().inflate(R.menu.ctx_list_purchaseorders, menu);
		}
		
		boolean tranProcessed = AppUtils.getBooleanColumn(cursor, "tranprocessed");
		// Only the action that flips the current state is shown: processed rows offer "not
		// processed" and the reverse.
		if (tranProcessed) {
			AppUtils.setMenuItemVisible(menu, R.id.menu_tnx_processed, false);
			AppUtils.setMenuItemVisible(menu, R.id.menu_tnx_notprocessed, true);
		} else {
			AppUtils.setMenuItemVisible(menu, R.id.menu_tnx_processed, true);
			AppUtils.setMenuItemVisible(menu, R.id.menu_tnx_notprocessed, false);
		}

		// For cash sales and invoices, delete is hidden when the company setting co_tran_nodelete
		// is true, unless SyncDeviceMatcher.isOtherDevice returns true.
		if ("cashsale".equals(tranType) || "invoice".equals(tranType)) {
			if (!SyncDeviceMatcher.isOtherDevice(this)) {
				if (company.getBooleanSetting("co_tran_nodelete", false)) {
					AppUtils.setMenuItemVisible(menu, R.id.menu_delete, false);
				}
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialog ids: 3 is the options dropdown from onDropClick, 1 the type filter, 2 the
		// add-type chooser from startNewTransaction.
		switch (id) {
		case 3:
			// returns the optional menu for list
			return new AlertDialog.Builder(this).setItems(R.array.list_sales_dropmenu,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Matches the chosen text against string resources rather than the
							// index, so each label in list_sales_dropmenu must equal its string
							// resource exactly.
							String selected = getResources().getStringArray(R.array.list_sales_dropmenu)[which];
							if (selected.equals(getString(R.string.list_sales_filters_sort))) {
								showSortDialog();
							}
							if (selected.equals(getString(R.string.list_sales_filters_reset))) {
								resetFilter();
							}
						}
					}).setTitle("Options").create();

		case 1:
			return new AlertDialog.Builder(this).setItems(transactionTypes, typeFilterListener).setTitle("Filter by transaction type")
					.create();
		case 2:
			return new AlertDialog.Builder(this).setItems(addTransactionTypes, addTypeListener)
					.setTitle(R.string.add_transaction_label).create();
		default:
			return super.onCreateDialog(id);

		}
	}

	/**
	 * Turns each item from listPendingTransactions into a ChoiceItem labelled "transactions." plus
	 * the item's label, the same prefix TransactionCursorAdapter strips to look a custom field up
	 * by label; no items give an empty list.
	 */
	private ArrayList<ChoiceItem> buildCustomFieldOptions() {

		ArrayList<ChoiceItem> opCachedList = new ArrayList<ChoiceItem>();

		ArrayList<OptionItem> optionList = session.listPendingTransactions(company.getUserId());
		if (optionList.size() > 0) {
			for (int i = 0; i < optionList.size(); i++) {
				OptionItem item = optionList.get(i);
				String lbl = "transactions." + item.getLabel();
				String val = item.getCode();
				opCachedList.add(new ChoiceItem(lbl, val));
			}
		}
		return opCachedList;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SearchView sv;

		sv = new SearchView(getActionBar().getThemedContext());
		sv.setQueryHint(getString(R.string.type_to_search_label));
		sv.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Each keystroke passes the search text to the adapter's filter query provider and
				// then updates the row count.
				adapter.getFilterQueryProvider().runQuery(newText);
				updateCount();
				return false;
			}
		});

		// COLLAPSE_ACTION_VIEW shows the search icon in the action bar and expands it into the
		// SearchView on tap.
		menu.add("Search").setIcon(R.drawable.actbar_action_search).setActionView(sv)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		getMenuInflater().inflate(R.menu.option_list_transaction, menu);

		// refresh option
		RefreshMenuHelper.updateRefreshItem(SalesActivity.this, menu, R.id.menu_sync, 1);

		return true;
	}

	public void onDropClick(View view) {
		// Opens the options dropdown, dialog id 3.
		showDialog(3);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// id is the row id of the tapped transaction, opened as a customer document.
		AppUtils.openCustomerDocument(this, id);
	}

	public void onNewInvoiceClick(View view) {
		AppUtils.openNewInvoice(this);
	}

	public void onNewQuoteClick(View view) {
		AppUtils.openEstimate(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Offers a sync first and only returns to the home screen once the callback's onDone
			// runs.
			SyncPrompt sp = new SyncPrompt(this);
			sp.syncIfNeeded(true, new SyncPrompt.CompletionCallback() {
				
				@Override
				public void onDone() {
					AppUtils.restartToHome(SalesActivity.this);
				}
			});
			return true;
		case R.id.menu_add:
			startNewTransaction();
			return true;
		case R.id.menu_filter_sort:
			showSortDialog();
			return true;
		case R.id.menu_export:

			AppUtils.openExportCsv(SalesActivity.this, transactionType, filter);
			return true;
		case R.id.menu_sync:
			// Request code 2 brings the result back to onActivityResult, which refreshes the list.
			AppUtils.startSynchActionForResult(SalesActivity.this, "1", 2);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved here and reapplied in onResume so the list returns to the same scroll position.
		listPosition = this.getListView().getFirstVisiblePosition();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that exception is swallowed.
		try {
			unregisterReceiver(syncReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		// Any failure while refreshing or restoring the position is swallowed, so the receiver
		// below is still registered.
		try {
			super.onResume();
			refreshList();
			this.getListView().setSelection(listPosition);
		} catch (Exception err) {
		}
		registerSyncReceiver();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read in onCreate, including the spelling "currentPostion".
		outState.putString("selectedTransactionType", transactionType);
		outState.putSerializable("filterCriteria", criteria);
		outState.putInt("currentPostion", listPosition);

	}

	public void onSyncClick(View view) {
		AppUtils.startSynchActionForResult(SalesActivity.this, "1", 2);
	}

	private boolean isCashSale(String tranType) {
		return "cashsale".equals(tranType);
	}

	private boolean isInvoice(String tranType) {
		return "invoice".equals(tranType);
	}

	private boolean isEstimate(String tranType) {
		return "estimate".equals(tranType);
	}

	private boolean isSalesOrder(String tranType) {
		return "salesorder".equals(tranType);
	}

	public void onCustomerFilterClick(View view) {
	}
	
	

	private void saveFilterCriteria(String criteria) {
		if (useFilterPreference) {
			// Stored only when preferences are enabled; e.g. defaultTransactionType "invoice"
			// writes the JSON under "listsales_invoice".
			preferences.edit().putString(prefKeyPrefix + defaultTransactionType, criteria).commit();
			AppUtils.showToast(this, getString(R.string.filter_sorting_save_msg));
		}
	}

	private FilterCriteria loadSavedCriteria() {
		// Returns null when preferences are off or nothing non-blank is stored, so onCreate falls
		// back to the criteria in the extras.
		if (useFilterPreference) {
			String list = preferences.getString(prefKeyPrefix + defaultTransactionType, "");
			if (AppUtils.isNotBlank(list)) {
				return new TransactionFilter(list);
			}
		}
		return null;
	}

	@Override
	protected Cursor queryCursor(String constraint) {
		// constraint is the search text; sqlFilter is set first so createAdapter gets the current
		// column list.
		sqlFilter = criteria.getCols();
		return session.queryTransactions(criteria, constraint, company.getUserId());
	}

	@Override
	protected CursorAdapter createAdapter() {
		return new TransactionCursorAdapter(this, R.layout.row_sales_list, cursor, session, company, priceFormat, sqlFilter);
	}

	private void registerSyncReceiver() {
		invalidateOptionsMenu();
		// The receiver is built once and reused across resume cycles; it refreshes the list and
		// menu on each "SYNC_SUCCESSFUL" broadcast.
		if (syncReceiver == null) {
			syncReceiver = new SyncResultReceiver() {

				@Override
				public void onSyncSuccess() {
					refreshList();
					invalidateOptionsMenu();
				}
			};
		}
		IntentFilter filter = new IntentFilter("SYNC_SUCCESSFUL");
		registerReceiver(syncReceiver, filter);
	}
	
	/**
	 * Built with empty from/to arrays, so super.bindView binds no columns and bindView fills each
	 * row by hand.
	 */
	static class TransactionCursorAdapter extends SimpleCursorAdapter {

		private CompanySettings company;
		private DecimalFormat decimalFormat;
		private Calendar today;
		private static String FIELD_PREFIX = "transactions.";
		/**
		 * Column names from sqlFilter in order; each can add one label/value line under the row
		 * when its value is not blank.
		 */
		private ArrayList<String> extraColumns;
		private Drawable grayBackground;
		/**
		 * Custom field definitions keyed by label, looked up for columns that start with
		 * FIELD_PREFIX.
		 */
		private Map<String, OptionItem> customFields;
		/**
		 * Rows whose transtatus is in this list never get coloured dates.
		 */
		private ArrayList<Integer> statusIds;

		public TransactionCursorAdapter(Context context, int layout, Cursor c, BizDatabase database,
				CompanySettings company, DecimalFormat priceFormat, String sqllFilter) {
			super(context, layout, c, new String[] {}, new int[] {});

			extraColumns = new ArrayList<String>();
			customFields = new HashMap<String, OptionItem>();

			// Today is cut to the start of the day so due dates compare by day only.
			Calendar now = Calendar.getInstance();
			AppUtils.truncateCalendarToDay(now);

			this.today = now;
			this.decimalFormat = priceFormat;
			this.company = company;
			if (sqllFilter != null) {
				// Split on commas without trimming, e.g. "trandate,tranmemo" gives two columns,
				// while "trandate, tranmemo" gives " tranmemo", which matches no branch in
				// bindOptionalRow.
				String[] parts = sqllFilter.split(",");
				if (parts != null) {
					for (int i = 0; i < parts.length; i++) {
						extraColumns.add(parts[i]);
					}
				}
			}
			Resources resources = context.getResources();
			grayBackground = resources.getDrawable(R.drawable.rounded_gray);
			
			ArrayList<OptionItem> fields = database.listPendingTransactions(company.getUserId());
			for(OptionItem field : fields) {
				customFields.put(field.getLabel(), field);
			}
			
			// Status ids for the user for the four type codes given, used to suppress date
			// highlighting.
			statusIds = database.getStatusIdsByType(company.getUserId(), new int[]{6, 10, 8, 9});
			
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			// The holder is cached in the view tag so findViewById runs once per row view; row
			// values are reassigned on every bind because views are reused.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();

				holder.entityView = (TextView) view.findViewById(R.id.tran_entityid);
				holder.tranIdView = (TextView) view.findViewById(R.id.tran_tranid);
				holder.amountView = (TextView) view.findViewById(R.id.tran_totalamt);
				holder.optionalRow = (LinearLayout) view.findViewById(R.id.tran_optional_row);

				holder.customFields = customFields;
				
				view.setTag(holder);
			}
			
			// refresh all data
			String tranType = cursor.getString(cursor.getColumnIndex("trantype"));
			String name = AppUtils.getStringColumn(cursor, "entityid");	
			String project = cursor.getString(cursor.getColumnIndex("pr_name"));
			
			// A project name is appended to the customer, e.g. "Client" and "Kitchen" give "Client
			// : Kitchen".
			if(AppUtils.isNotBlank(project)){
				name = name + " : " + project;
			}

			double d = cursor.getDouble(cursor.getColumnIndex("tranamount"));			
			String totalamt = decimalFormat.format(d);
			boolean tranprocessed = AppUtils.getBooleanColumn(cursor, "tranprocessed");
			
			String status = cursor.getString(cursor.getColumnIndex("statusname"));
			String tranId = cursor.getString(cursor.getColumnIndex("tranid"));
			// Item receipts show the bare tranid; other types append the status, e.g. "INV-12" and
			// "Open" give "INV-12 - Open".
			status = AppUtils.isItemReceipt(tranType) ? "" : (" - " + status);
			tranId = tranId + status;
			
			Calendar tranDateCal = AppUtils.getDateCalendarColumn(cursor, "trandate");
			String tranDate = "";
			if(tranDateCal != null){
				AppUtils.truncateCalendarToDay(tranDateCal);
				tranDate = AppUtils.formatDate(company, tranDateCal.getTime());
			}
			
			Calendar tranDueCal = AppUtils.getDateCalendarColumn(cursor, "tranduedate");
			boolean isOverdue = false;
			
			String dueDate = "";
			if(tranDueCal != null){
				AppUtils.truncateCalendarToDay(tranDueCal);
				// Overdue only when the due day is strictly before today; a due date of today is
				// not overdue.
				isOverdue = tranDueCal.getTimeInMillis() < today.getTimeInMillis();
				dueDate = AppUtils.formatDate(company, tranDueCal.getTime());
			}
			
			int transtatus = AppUtils.getIntColumn(cursor, "transtatus");
			
			// only open quotes, cash sales and invoices get a highlighted date
			boolean tntTypeMatched = "cashsale".equals(tranType) || "invoice".equals(tranType)
					|| "estimate".equals(tranType);
			boolean statusMatched = statusIds.contains(transtatus);
			// Highlighting applies to cash sales, invoices and estimates whose status is not in
			// statusIds; otherwise overdue is null and addOptionalRow leaves date colours alone.
			boolean allowHighlight = tntTypeMatched && !statusMatched;
			if(allowHighlight){
				holder.overdue = isOverdue;				
			}else{
				holder.overdue = null;
			}
			
			String tranMemo = AppUtils.getStringColumn(cursor, "tranmemo");
			String billAddress = AppUtils.getStringColumn(cursor, "billaddress");
			// Line breaks become commas so the address fits one line, e.g. "1 Main
			// St\nSpringfield" gives "1 Main St, Springfield".
			if (billAddress != null) {
				billAddress = billAddress.replaceAll("\n", ", ");
			}
			
			String shipAddress = AppUtils.getStringColumn(cursor, "shipaddress");
			if (shipAddress != null) {
				shipAddress = shipAddress.replaceAll("\n", ", ");
			}
			
			holder.entityView.setText(name);
			holder.entityView.setTypeface(null, Typeface.BOLD);
			holder.amountView.setText(totalamt);
			
			holder.amountView.setText(decimalFormat.format(d));
			// Processed rows show the amount in white on the gray rounded background.
			if(tranprocessed){
				holder.amountView.setBackgroundDrawable(grayBackground);
				// white text on the gray background
				holder.amountView.setTextColor(Color.WHITE);
			}else{
				holder.amountView.setBackgroundDrawable(null);
				holder.amountView.setTextColor(Color.BLACK);
				holder.amountView.setTextSize(16);
			}
			
			holder.tranIdView.setText(tranId);
			holder.tranDate = tranDate;
			holder.dueDate = dueDate;
			holder.billAddress = billAddress;
			holder.shipAddress = shipAddress;
			holder.memo = tranMemo;
			holder.tranType = tranType;
			holder.customFields = customFields;
			
			// add all values from optional field column now
			holder.bindOptionalRow(view, cursor, context, company, decimalFormat, extraColumns);

		}

		/**
		 * Holds the row's views plus the values bindOptionalRow needs; the label strings also mark
		 * which lines are dates for colouring.
		 */
		static class ViewHolder {
			TextView entityView;
			TextView amountView;
			TextView tranIdView;
			LinearLayout optionalRow;

			Boolean overdue = null;
			String dateLabel = "Date";
			String dueLabel = "Due";
			String expiresLabel = "Expires";
			String tranDate;
			String dueDate;
			String billAddress;
			String shipAddress;
			String memo;
			String tranType;
			Map<String, OptionItem> customFields;

			void bindOptionalRow(View view, Cursor cursor, Context context, CompanySettings company, DecimalFormat priceFormat,
					ArrayList<String> extraColumns) {
				// Old lines are cleared first because the row view is reused for other
				// transactions.
				optionalRow.removeAllViews();

				// A column that matches no branch and is not a known custom field leaves val null,
				// so addOptionalRow adds nothing for it.
				for (String column : extraColumns) {
					String lbl = null, val = null;
					if (column.equals("trandate")) {
						lbl = dateLabel;
						val = tranDate;
					}
					if (column.equals("tranduedate")) {
						lbl = dueLabel;
						// Estimates label the due date "Expires" instead of "Due".
						if("estimate".equals(tranType)){
							lbl = expiresLabel;
						}
						val = dueDate;
					}
					if (column.equals("billaddress")) {
						lbl = "Bill To";
						val = billAddress;
					}
					if (column.equals("shipaddress")) {
						lbl = "Ship To";
						val = shipAddress;
					}

					if (column.equals("tranmemo")) {
						lbl = "Memo";
						val = memo;
					}

					// handle custom fields
					if (column.startsWith(FIELD_PREFIX)) {
						// replace removes every occurrence of the prefix, e.g.
						// "transactions.Region" gives "Region"; the line shows the field's code as
						// label and the value formatted from the cursor by the field's label and
						// position.
						String fieldLabel = column.replace(FIELD_PREFIX, "");
						if (customFields != null) {
							OptionItem field = this.customFields.get(fieldLabel);
							if (field != null) {
								int pos = field.getPosition();
								lbl = field.getCode();
								val = AppUtils.formatCursorValue(context, company, cursor, field.getLabel(), pos, priceFormat);
							}
						}
					}

					addOptionalRow(context, val, lbl);

				}

			}

			public void addOptionalRow(Context context, String value, String label) {
				// Blank values add no line, so empty optional columns take no space.
				if (AppUtils.isNotBlank(value)) {
					LinearLayout container = new LinearLayout(context);
					container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

					TextView labelView = new TextView(context, null, R.style.Text);

					labelView.setTextColor(context.getResources().getColor(R.color.ltgray));
					labelView.setText(label + ": ");

					TextView valueView = new TextView(context, null, R.style.Text);
					valueView.setText(value);

					valueView.setEllipsize(TextUtils.TruncateAt.END);
					valueView.setSingleLine();
					
					// Colour is decided by label text, so the transaction date is also red when
					// overdue and green otherwise, as is any custom field whose code equals one of
					// these labels.
					if(overdue != null){
						if ((label.equals(expiresLabel) || label.equals(dateLabel) || label.equals(dueLabel))) {
							int red = context.getResources().getColor(R.color.red);
							int green = context.getResources().getColor(R.color.green);
							if (overdue) {
								valueView.setTextColor(red);
							} else {
								valueView.setTextColor(green);
							}

						}	
					}
					
					container.addView(labelView);
					container.addView(valueView);
					optionalRow.addView(container);
				}
			}
		}
	}

	@Override
	protected Cursor queryAll() {
		// Same as queryCursor without a search constraint.
		sqlFilter = criteria.getCols();
		return session.queryTransactions(criteria, null, company.getUserId());
	}

	/** Opens the editor for the selected transaction type, or asks for the type when none is selected. */
	private void startNewTransaction() {
		// An unrecognised non-blank type opens nothing; a blank type asks for the type through
		// dialog 2.
		if (AppUtils.isNotBlank(transactionType)) {
			if (isEstimate(transactionType)) {
				AppUtils.openEstimate(this);
			}
			if (isSalesOrder(transactionType)) {
				AppUtils.openSalesOrder(this);
			}
			if (isCashSale(transactionType)) {
				AppUtils.openCashSale(this);
			}
			if (isInvoice(transactionType)) {
				AppUtils.openNewInvoice(this);
			}
			if (AppUtils.isPurchaseOrder(transactionType)) {
				AppUtils.openPurchaseOrder(this);
			}
		} else {
			showDialog(2);
		}
	}

	private void updateTypeFromCriteria() {
		
		TransactionFilter savedCriteria = (TransactionFilter)criteria;

		// One type selects it, e.g. ["invoice"] gives "invoice"; null or several give "" and the
		// general sales title; an empty array leaves transactionType unchanged.
		String[] types = savedCriteria.getTypeArray();
		if (types == null || types.length > 1) {
			transactionType = "";
		}
		if (types != null && types.length == 1) {
			transactionType = types[0];
		}
		updateTitle();
	}

	private void updateTitle() {
		// A blank type shows the general sales title; an unknown type leaves the current title as
		// it was.
		if (AppUtils.isBlank(transactionType)) {
			setTitle(R.string.title_sales);
			return;
		}
		if ("estimate".equals(transactionType)) {
			setTitle(R.string.title_quotes);
		}
		if ("cashsale".equals(transactionType)) {
			setTitle(R.string.title_cashsales);
		}
		if ("invoice".equals(transactionType)) {
			setTitle(R.string.title_invoices);
		}
		if ("salesorder".equals(transactionType)) {
			setTitle(R.string.title_salesorders);
		}
		if ("purchaseorder".equals(transactionType)) {
			setTitle(R.string.title_purchaseorders);
		}
	}

	/** Handles the choice in the dialog listing the transaction types to filter by */
	private DialogInterface.OnClickListener typeFilterListener = new DialogInterface.OnClickListener() {

		// Dialog index maps to a type, so the order must follow entries_list_transactiontypes; any
		// other index leaves the type unchanged.
		private void selectType(int which) {
			switch (which) {
			case 0:
				transactionType = "estimate";
				break;
			case 1:
				transactionType = "salesorder";
				break;
			case 2:
				transactionType = "cashsale";
				break;
			case 3:
				transactionType = "invoice";
				break;
			default:
				break;
			}
		}

		public void onClick(DialogInterface dialog, int which) {
			selectType(which);
			// Saves the criteria, reloads, clears the search text, then closes the dialog.
			saveFilterPreference();
			refreshList();
			clearSearchBox();
			dialog.dismiss();
		}
	};

	private void resetFilter() {
		// Rebuilds the default criteria JSON for defaultTransactionType and saves it, so the saved
		// filter returns to the default too.
		String json = AppUtils.buildTransactionListQuery(defaultTransactionType);
		criteria = new TransactionFilter(json);
		transactionType = defaultTransactionType;
		saveFilterPreference();
		updateTypeFromCriteria();
		loadCursor(true);
	}

	private void showSortDialog() {

		// Opens the filter screen with request code 1; its result is handled in onActivityResult,
		// and the same custom field list is built for both option arguments.
		AppUtils.openSalesFilters(SalesActivity.this, criteria.toJson(), R.array.sort_sale_fields, R.array.sort_sale_cols,
				buildCustomFieldOptions(), buildCustomFieldOptions(), null, null, 1);

	}

	private void saveFilterPreference() {
		// Unlike saveFilterCriteria, this writes whether or not useFilterPreference is set.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(prefKeyPrefix + defaultTransactionType, criteria.toJson());
		editor.commit();

	}

	/** Add (+) DropDown menu dialog */
	private android.content.DialogInterface.OnClickListener addTypeListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			String transactionType;

			// Index 4 returns without dismissing; an index past the known ones gives null, so
			// nothing opens and the dialog just closes.
			switch (which) {
			case 0:
				transactionType = "estimate";
				break;
			case 1:
				transactionType = "salesorder";
				break;
			case 2:
				transactionType = "cashsale";
				break;
			case 3:
				transactionType = "invoice";
				break;
			case 4:
				return;
			default:
				transactionType = null;
				break;
			}

			if (!AppUtils.isBlank(transactionType)) {
				if ("estimate".equals(transactionType)) {
					AppUtils.openEstimate(SalesActivity.this);
				}
				if ("salesorder".equals(transactionType)) {
					AppUtils.openSalesOrder(SalesActivity.this);
				}
				if ("cashsale".equals(transactionType)) {
					AppUtils.openCashSale(SalesActivity.this);
				}
				if ("invoice".equals(transactionType)) {
					AppUtils.openNewInvoice(SalesActivity.this);
				}
				if ("purchaseorder".equals(transactionType)) {
					AppUtils.openPurchaseOrder(SalesActivity.this);
				}
			}
			dialog.dismiss();
		}
	};

	
}
