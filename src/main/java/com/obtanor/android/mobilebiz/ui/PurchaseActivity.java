/*
 * Shows purchase transactions from the local database in a searchable list, filtered and sorted by
 * a ReportFilter. The filter comes from saved state, or from stored preferences, or from the
 * launching intent, and is persisted under a key made of prefsKeyPrefix plus the requested type.
 * queryAll and queryCursor turn the current filter into a cursor and record its column list. The
 * nested adapter uses that column list to pick which detail lines each row shows. Filter changes
 * return from the filter screen through onActivityResult or come from the drop menu's reset. A
 * sync receiver, registered in onResume and unregistered in onPause, refreshes the list after each
 * successful sync.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.database.OptionItem;
import com.obtanor.android.mobilebiz.synch.SyncPrompt;
import com.obtanor.android.mobilebiz.synch.SyncResultReceiver;
import com.obtanor.android.mobilebiz.ui.ActivityResultHandler;
import com.obtanor.android.mobilebiz.ui.helpers.RefreshMenuHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PurchaseActivity extends BaseSearchableListActivity_ {
    /**
     * Request codes for activities started for a result; they are a separate numbering from the
     * dialog ids below, so equal values do not clash.
     */
    private static final int REQ_FILTERS_DIALOG = 1;
    private static final int REQ_ADD_FORM = 2;
    /**
     * Ids for the managed dialogs built in onCreateDialog and opened with showDialog.
     */
    private static final int DIALOG_TRANSACTIONTYPE = 1;
    private static final int DIALOG_TRANSACTIONTYPE_ADD = 2;
    private static final int DIALOG_FILTERS_MENU = 3;
    
    /**
     * Type currently shown; updateTypeFromCriteria sets it to "" when the filter covers several
     * types or none, which makes addTransaction ask which type to add.
     */
    private String transactionType;
    private String[] transactionTypes;
    private String[] transactionTypesAdd;
    /**
     * Captured in onPause, restored in onResume and carried across recreation in the saved state
     * bundle.
     */
    private int scrollPosition = 0;
    /**
     * Comma-separated column codes taken from the filter in queryAll/queryCursor and handed to the
     * adapter to choose its detail lines.
     */
    private String criteriaSql;
    private boolean useFilterPreference;

	/**
	 * Preference key for a stored filter, e.g. "listsales_purchaseorder" when requestedType is
	 * "purchaseorder".
	 */
	private String prefsKeyPrefix = "listsales_";
	private Filter filterCriteria;
	private SyncResultReceiver syncReceiver;
	/**
	 * Type from the launching intent; unlike transactionType it never changes later, so the same
	 * preference key is used for both reading and writing.
	 */
	private String requestedType;
	private ActivityResultHandler pager;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme must be set before super.onCreate and setContentView so that inflated views
    	// pick it up.
    	Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
        
       setContentView(R.layout.activity_transaction_list);
       
       transactionTypes = getResources().getStringArray(R.array.entries_list_purchasetypes);
       transactionTypesAdd = getResources().getStringArray(R.array.entries_list_purchasetypes_add);
       
       Bundle extras = getIntent().getExtras();
        if (extras != null) {
            transactionType = extras.getString("transactiontype");
            useFilterPreference = extras.getBoolean("usefilterpreference");
            requestedType = transactionType;
            // A stored filter takes precedence over the intent's "criteria" extra; it is used only
            // when useFilterPreference is on and the stored JSON is not blank.
            filterCriteria = loadSavedFilter();
            if (filterCriteria == null){
        	String criteria = extras.getString("criteria");
        	filterCriteria = new ReportFilter(criteria);
            }
        }
        
        // Saved state overrides both intent sources, so a recreated screen keeps the user's
        // current filter, type and scroll position.
        if (savedInstanceState != null) {
            transactionType = savedInstanceState.getString("selectedTransactionType");
            filterCriteria = (Filter) savedInstanceState.getSerializable("filterCriteria");
            scrollPosition =  savedInstanceState.getInt("currentPostion");
        }
        registerForContextMenu(getListView());     
        // The header occupies list position 0, so adapter rows are offset by one (see
        // onCreateContextMenu).
        inflateHeader(R.layout.row_countbox);
    
        // Runs only after filterCriteria has been set from the extras or the saved state, because
        // queryAll and updateTypeFromCriteria both dereference it.
        reloadList();	
        updateTypeFromCriteria();

        getListView().setFastScrollEnabled(true);
        
        // Clears a class-named preference key on every creation.
        preferences.edit().remove(PurchaseActivity.class.getSimpleName() + "_preferedfilters").commit();
        
        // The returned handler also receives every activity result in onActivityResult.
        pager = createDialog(this, 15);
        
        b.f.a.a_2 dlg = new b.f.a.a_2(this);
        dlg.a(7L);
        dlg.b(2L);
        dlg.a(false);
        dlg.a();
        
    }
    
    /**
     * Returns null when preferences are disabled or nothing is stored, which lets onCreate fall
     * back to the intent's criteria.
     */
    private Filter loadSavedFilter(){
    	if (useFilterPreference){
    		String css = preferences.getString(prefsKeyPrefix + requestedType, "");
    		if (AppUtils.isNotBlank(css)){
    			return new ReportFilter(css);
    		}
    	}
    	return null;
    }
    
    /**
     * Converts each pending-transaction option into a ChoiceItem whose label carries the
     * "transactions." prefix; for example, label "total" with code "Total" gives
     * ("transactions.total", "Total"). The adapter strips the same prefix to look the option up
     * again. An empty source list gives an empty result.
     */
    private ArrayList<ChoiceItem> buildFilterOptions() {
    	ArrayList<ChoiceItem> fields = new ArrayList<ChoiceItem>();
    	ArrayList<OptionItem> options = session.listPendingTransactions(company.getUserId());
    	if (options.size() > 0){

    		for (int i = 0; i < options.size(); i++){
    			OptionItem item = options.get(i);
    			String label = "transactions." + item.getLabel();
    			String name = item.getCode();
    			fields.add(new ChoiceItem(label, name));
    		}
    	}

    	return fields;
    }

    @Override
    protected CursorAdapter createAdapter() {
    	return new TransactionListAdapter(this, R.layout.row_sales_list, cursor, session, company, priceFormat, criteriaSql);
    }
    
    private void showSortDialog() {
    	// Passes the current filter as JSON and the same option list twice; the edited filter
    	// comes back in onActivityResult under REQ_FILTERS_DIALOG.
    	AppUtils.openPurchaseFilters(this, filterCriteria.toJson(), R.array.sort_sale_fields, 
                                         R.array.sort_sale_cols, buildFilterOptions(), buildFilterOptions(), null, null, REQ_FILTERS_DIALOG);
	}
    
   /**
    * Creates the receiver once and reuses it. It is registered on every resume and unregistered on
    * every pause, so each resume holds a single registration.
    */
   private void registerSyncReceiver() {
	   invalidateOptionsMenu();
		if (syncReceiver == null) {
			syncReceiver = new SyncResultReceiver() {
				@Override
				public void onSyncSuccess() {
					refreshList();
					invalidateOptionsMenu();
				}
			};
		}
		IntentFilter intentFilter = new IntentFilter("SYNC_SUCCESSFUL");
		registerReceiver(syncReceiver, intentFilter);
	}
	
	
	/**
	 * Commits the whole current filter as JSON under the requestedType key, regardless of
	 * useFilterPreference.
	 */
	private void saveFilterPrefs(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(prefsKeyPrefix + requestedType, filterCriteria.toJson());
        editor.commit();
    }
     
    /**
     * Rebuilds the default query for the requested type, stores it, and requeries. This differs
     * from saveFilterCriteria, which only stores when preferences are enabled.
     */
    private void resetFilter(){  
        String css = AppUtils.buildTransactionListQuery(requestedType);
        filterCriteria = new ReportFilter(css);
        transactionType = requestedType;
        saveFilterPrefs();
        updateTypeFromCriteria();
        loadCursor(true);
    }
	
   /**
    * Item 0 opens a new purchase order. Item 1 returns at once without calling dismiss. Any other
    * index simply dismisses the dialog.
    */
   private DialogInterface.OnClickListener addTypeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String entTran = null;
			switch (which){
			case 0:
				entTran = "purchaseorder";
				break;
			case 1: return;
				
			}
			if (!AppUtils.isBlank(entTran)){
				if ("purchaseorder".equals(entTran)){
					AppUtils.openPurchaseOrder(PurchaseActivity.this);	
				}
			}
			dialog.dismiss();
		}

	};
    
    private DialogInterface.OnClickListener typeListener = new DialogInterface.OnClickListener() {
		// index++ compares against 0 and then advances, so only choice 0 maps to "purchaseorder";
		// other choices leave transactionType unchanged.
		private void setTypeFromChoice(int optionIndex){
			int index = 0;
			if (optionIndex == index++){
				transactionType = "purchaseorder";
			}
		}
		public void onClick(DialogInterface dialog, int which) {
			setTypeFromChoice(which);
			// Stores the filter JSON rather than the chosen type, then requeries and clears the
			// search text.
			saveFilterPrefs();
			refreshList();
			clearSearchBox();
			dialog.dismiss();
		}

	};
	
    /**
     * With a known type, the form opens only for purchase orders. A blank type means the filter
     * spans several types, so the user is asked which type to add.
     */
    private void addTransaction() {
    	if (AppUtils.isNotBlank(transactionType)){	    	
	    	if (AppUtils.isPurchaseOrder(transactionType)){
	    		AppUtils.openPurchaseOrder(this);	
	    	}
    	} else {
    		showDialog(DIALOG_TRANSACTIONTYPE_ADD);
    	}
    }
    
    /**
     * Only "purchaseorder" changes the title; any other type keeps the current title.
     */
    private void updateTitle(){
    	if ("purchaseorder".equals(transactionType)){
    		setTitle(R.string.title_purchaseorders);
    	} 
    	
    }
    /**
     * A null array or one with more than one type gives "", and exactly one type gives that type.
     * For example, ["purchaseorder"] gives "purchaseorder", while an empty array leaves
     * transactionType as it was. The cast requires filterCriteria to be a ReportFilter.
     */
    private void updateTypeFromCriteria(){
    	String[] t = ((ReportFilter)filterCriteria).getTypes();
    	if (t == null || t.length > 1){
    		transactionType = "";
    	}
    	if (!(t == null) && t.length == 1){
    		transactionType = t[0];
    	}
    	updateTitle();
    	
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is handed to pager before this screen's own request codes are examined.
		if (pager != null){
    		pager.onActivityResult(requestCode, resultCode, data);	
    	}
    	pager.onActivityResult(requestCode, resultCode, data);
    	switch (requestCode){
			case REQ_FILTERS_DIALOG:
				if (resultCode == Activity.RESULT_OK){
	            	Bundle extras = data.getExtras();
	            	if (extras != null){
	            			// The returned filter replaces the current one even before the save
	            			// and reset flags are read. Because reset runs after save, a reset
	            			// overrides whatever was just returned or saved.
	            			filterCriteria = (Filter) extras.getSerializable("criteria");
	            			boolean save = extras.getBoolean("save");
	            			boolean reset = extras.getBoolean("reset");
	            			if (save){
	            				if (filterCriteria != null){
	            					saveFilterCriteria(filterCriteria.toJson());
	            				}
	            			}
	            			if (reset){
	            				resetFilter();
	            			}
	            			// Type, title, list and menu are refreshed whether or not save or
	            			// reset was requested.
	            			updateTypeFromCriteria();
	               		loadCursor(true);
	               		invalidateOptionsMenu();
	            	}
				}
			break;
	    	// The sync action is also started with this code, so an OK result from either the add
	    	// form or the sync refreshes the list.
	    	case REQ_ADD_FORM:
	        	if (resultCode == Activity.RESULT_OK){
	        		refreshList();
	        		invalidateOptionsMenu();
	        	}
	    	break;
    	}
	}
    
    /**
     * Stores the filter only when preferences are enabled, and confirms the save with a toast.
     */
    private void saveFilterCriteria(String css){
    	if (useFilterPreference){
    		preferences.edit().putString(prefsKeyPrefix + requestedType, css).commit();
    		AppUtils.showToast(this, this.getString(R.string.filter_sorting_save_msg));
    	}
    }

	@Override
    protected Cursor queryAll() {  
    	// Records the filter's columns here because createAdapter reads criteriaSql when it builds
    	// the adapter; a null search text means no text filtering.
    	criteriaSql = filterCriteria.getCols();
		return session.queryTransactions(filterCriteria, null, company.getUserId());
	}
    

	@Override
	protected Cursor queryCursor(String filter) {
		// Same as queryAll, except the typed search text is passed on to the database query.
		criteriaSql = filterCriteria.getCols();
		return session.queryTransactions(filterCriteria, filter, company.getUserId());
	}

	@Override
	public void onAddClick(View v) {
		addTransaction();
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
     
	 @Override
	public void onBackPressed() {
		// Back goes through the sync prompt, which finishes the screen, instead of finishing
		// immediately.
		new SyncPrompt(this).syncAndFinish();
	}
	@Override
     public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home waits for the sync prompt's completion callback before restarting to the
				// home screen.
				new SyncPrompt(this).syncIfNeeded(true, new SyncPrompt.CompletionCallback() {
					@Override
					public void onDone() {
						AppUtils.restartToHome(PurchaseActivity.this);
					}
				});
			return true;  
            case R.id.menu_add:
            	addTransaction();
            return true;
            case R.id.menu_filter_sort:
            	showSortDialog();
            return true;
            case R.id.menu_sync: 
            	// Started with REQ_ADD_FORM so that an OK result refreshes the list and menu.
            	AppUtils.startSynchActionForResult(this, "1", REQ_ADD_FORM);
            return true;
            case R.id.menu_export:
            	// Exports using the current type and the inherited filter field.
            	AppUtils.openExportCsv(this, this.transactionType, this.filter);
            return true;
            default:
            return super.onOptionsItemSelected(item);
        }
    }

 	@Override
	protected void onResume() {
	// Any exception from refreshing or restoring the scroll position is swallowed, so the receiver
	// registration below still runs.
	try {
		super.onResume();  
		refreshList();
		getListView().setSelection(scrollPosition);
	} catch (Exception e) {}
		registerSyncReceiver();
		
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // The scroll position is read after super.onPause and before the receiver is dropped.
	    scrollPosition = getListView().getFirstVisiblePosition();
	    try {
	    	// unregisterReceiver throws if the receiver is not registered; that exception is
	    	// ignored here.
	    	unregisterReceiver(syncReceiver);
	    } catch (Exception e) {
	    	
	    }
	    
	}
  @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match the ones read in onCreate, including the spelling "currentPostion".
		outState.putString("selectedTransactionType", transactionType);
		outState.putSerializable("filterCriteria", filterCriteria);
		outState.putInt("currentPostion", scrollPosition);
	}
 
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
	  SearchView searchView = new SearchView(getActionBar().getThemedContext());
	  searchView.setQueryHint(getString(R.string.type_to_search_label));
	  searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		
		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			// Each change to the text runs the adapter's filter query provider with that text and
			// then updates the count; submit is left to the default handling because it returns
			// false.
			adapter.getFilterQueryProvider().runQuery(newText);
			updateCount();
			return false;
		}
	  });
	  MenuItem searchItem = menu.add("Search");

	    searchItem.setIcon(R.drawable.actbar_action_search);
	    searchItem.setActionView(searchView);
	    // The search item is always shown as an icon and expands into the search view.
	    int showAsAction =  MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW;
	    searchItem.setShowAsAction(showAsAction);
	  
	  MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.option_list_transaction, menu);
      // Updates the sync item through the refresh helper after the menu is inflated.
      RefreshMenuHelper.updateRefreshItem(this, menu, R.id.menu_sync, 1);
      return true;
    }
  
  @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);        
		menu.setHeaderTitle("Actions");       
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Position 0 is the header row, which gets only a title; other positions map to adapter
		// index position - 1.
		if (info.position > 0){
			Cursor cur = (Cursor)this.getListAdapter().getItem(info.position - 1);
			String type = cur.getString(cur.getColumnIndex("trantype"));
			if ("purchaseorder".equals(type)){
			    MenuInflater mi = getMenuInflater();
			    mi.inflate(R.menu.ctx_list_purchaseorders, menu);
			}
			// Exactly one of the processed/not-processed items is shown, namely the one that would
			// flip the row's current state.
			boolean processed = AppUtils.getBooleanColumn(cur, "tranprocessed");
			if (processed){
				AppUtils.setMenuItemVisible(menu, R.id.menu_tnx_processed, false);
				AppUtils.setMenuItemVisible(menu, R.id.menu_tnx_notprocessed, true);
			} else {
				AppUtils.setMenuItemVisible(menu, R.id.menu_tnx_processed, true);
				AppUtils.setMenuItemVisible(menu, R.id.menu_tnx_notprocessed, false);
			}
			
		}
	}
	
    @Override
	public boolean onContextItemSelected(MenuItem aItem) {     
		// info.id is the row id of the transaction the menu was opened on.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();      
		switch (aItem.getItemId()) {             
			case R.id.menu_view:       
				AppUtils.openCustomerDocument(PurchaseActivity.this, info.id);                 
				return true;             
			case R.id.menu_delete:                  
				// Deletion is followed by a toast reporting the outcome, a requery and a menu
				// refresh.
				boolean ok = session.deleteTransaction(company, info.id);                  
				Toast.makeText(this, getString(ok ? R.string.tnx_delete_success_msg : R.string.tnx_delete_failed_msg), Toast.LENGTH_SHORT).show();                 
				refreshList();               
				invalidateOptionsMenu();               
				return true;                  
			case R.id.menu_tnx_processed:                  
				updateTnxProcessed(true, info.id);                  
				return true;    
			case R.id.menu_tnx_notprocessed:                  
				updateTnxProcessed(false, info.id);                  
				return true;      
			case R.id.menu_goto_customer:                  
				// The transaction's details are read to get its "entity" column, which is used as
				// the contact id to open.
				Cursor trandetails = session.queryTransactionDetails(info.id);
				long entityID = AppUtils.getLongColumn(trandetails, "entity");
				AppUtils.openContactEdit(this, entityID);                
				return true;                 
			}     
			return super.onContextItemSelected(aItem);
		}
    
    /**
     * Stores the processed flag, reports the outcome, then requeries so the row's styling and menu
     * reflect the new state.
     */
    private void updateTnxProcessed(boolean processed, long id){
    	boolean ok = session.setTransactionProcessed(processed, id);
		 AppUtils.showToast(this, getString(ok ? R.string.tnx_update_success_msg : R.string.tnx_update_failed_msg));
		 loadCursor(true);
		 invalidateOptionsMenu();
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_FILTERS_MENU:
				  return new AlertDialog.Builder(this)
                          .setItems(R.array.list_sales_dropmenu, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// The chosen item is matched by its text, not by its index; a text
								// that matches neither the sort entry nor the reset entry does
								// nothing.
								String[] choices = getResources().getStringArray(R.array.list_sales_dropmenu);
								String selection = choices[which];
								if (selection.equals(getString(R.string.list_sales_filters_sort))) showSortDialog();
								if (selection.equals(getString(R.string.list_sales_filters_reset))) resetFilter();
							}
							
						})
						 .setTitle("Options")
                         .create();
	       case DIALOG_TRANSACTIONTYPE:
	            return new AlertDialog.Builder(PurchaseActivity.this)
	            .setItems(transactionTypes, typeListener)
	            .setTitle("Filter by transaction type")
	            .create();
	       case DIALOG_TRANSACTIONTYPE_ADD:
	            return new AlertDialog.Builder(PurchaseActivity.this)
	            .setItems(transactionTypesAdd, addTypeListener)
	            .setTitle(R.string.add_transaction_label)
	            .create();     
		}
		return super.onCreateDialog(id);
	}

	
	@Override
	protected void onListItemClick(ListView parent, View view, int position,long id) {
		super.onListItemClick(parent, view, position, id);
		// Opens the tapped row's document by its row id.
		AppUtils.openCustomerDocument(this, id);
	}
	
	/**
	 * Opens the options menu with sort and reset.
	 */
	public void onDropClick(View view){
		showDialog(DIALOG_FILTERS_MENU);
	}

	public void onSyncClick(View view) {
		// Starts the same sync action as the menu's sync item.
		AppUtils.startSynchActionForResult(this, "1", REQ_ADD_FORM);
	}
		
	/**
	 * Empty from/to arrays mean super.bindView binds no columns; all row content is set in
	 * bindView.
	 */
	static class TransactionListAdapter extends SimpleCursorAdapter {
   	
    	private Drawable roundedBackground;
    	/**
    	 * Truncated to midnight once at construction and kept for the adapter's lifetime.
    	 */
    	private Calendar today;
    	/**
    	 * Pending-transaction options keyed by their label, which is the part left after
    	 * "transactions." is stripped from a sort code.
    	 */
    	private Map<String, OptionItem> transactionsById;
    	private CompanySettings company;
    	static private String transactionPrefix = "transactions.";
    	/**
    	 * Column codes in filter order; they fix the order of the detail lines. For example,
    	 * "trandate,tranmemo" gives a date line followed by a memo line.
    	 */
    	private ArrayList<String> sort = new ArrayList<String>();
    	private DecimalFormat amountFormat;
    	

    	public TransactionListAdapter(Context context, int layout, Cursor c, BizDatabase dm, CompanySettings comp, DecimalFormat pf, String criteria) {
            super(context, layout, c, new String[] {}, new int[] {} ); 
            Calendar now = Calendar.getInstance();
            AppUtils.truncateCalendarToDay(now);
            today = now;
            amountFormat  = pf;
           
            company = comp;
            // With null criteria the list stays empty, so rows show no detail lines.
            if (criteria != null){
                String[] values = criteria.split(",");
            	if (values != null){
            		for (int i = 0; i < values.length; i++){
            			sort.add(values[i]);
            		}
            	}
            }
            roundedBackground = context.getResources().getDrawable(R.drawable.rounded_gray);
            transactionsById = new HashMap<String, OptionItem>();
            ArrayList<OptionItem> items = dm.listPendingTransactions(company.getUserId());
            for (OptionItem item : items){
            	transactionsById.put(item.getLabel(), item);
            }
            dm.getStatusIdsByType(company.getUserId(), new int[] {6, 10, 8, 9});
        }
    	
    	/**
    	 * Cached in the view's tag, so recycled views keep their looked-up child views; the string
    	 * fields hold the current row's values for bindOptionalRows.
    	 */
    	static class ViewHolder{
    		   TextView entityView;
    		   TextView idView;
    		   TextView amountView;
    		   String tranDate;
    		   String dueDate;
    		   String billAddress;
    		   String shipAddress;
    		   String memo;
    		   String tranType;
    		   /**
    		    * Date values are colored only after this has been set: red when true, green when
    		    * false.
    		    */
    		   Boolean processed = null;
    		   LinearLayout optionalRow;
    		   Map<String, OptionItem> transactionsMap;
    	    	String dateLabel = "Date";
    	    	String dueLabel = "Due";
    	    	String expiresLabel = "Expires";
    		   
    		   /**
    		    * Rebuilds the detail area from scratch on every bind. A code that matches no
    		    * branch leaves value null, and addDetailRow then skips it. Because "tranduedate"
    		    * is labelled "Expires" for "estimate" rows and "Due" otherwise, its label depends
    		    * on the row type.
    		    */
    		   void bindOptionalRows(View view, Cursor cursor, Context context, CompanySettings company, DecimalFormat priceFormat, ArrayList<String> sort){
    		    		optionalRow.removeAllViews();
    					for (String code : sort){
    				    		String value = null;
    				    		String label = null;
    				    		if (code.equals("trandate")){
    				    			value = tranDate;
    				    			label = dateLabel;
    				    		} 
    				    		if (code.equals("tranduedate")){
    				    			value = dueDate;
    				    			label = "estimate".equals(tranType) ? expiresLabel : dueLabel;
    				    		}
    				    		if (code.equals("billaddress")){
    				    			value = billAddress;
    				    			label = "Bill To";
    				    		}
    				    		if (code.equals("shipaddress")){
    				    			value = shipAddress;
    				    			label = "Ship To";
    				    		}
    				    		if (code.equals("tranmemo")){
    				    			value = memo;
    				    			label = "Memo";
    				    		}
    				    		// A prefixed code such as "transactions.total" is looked up as
    				    		// "total". The option's code becomes the label, and the value is
    				    		// formatted from the cursor column named by the option's label at
    				    		// the option's position.
    				    		if (code.startsWith(transactionPrefix)){
    				    			String key = code.replace(transactionPrefix, "");
    				    			if (transactionsMap != null) {
    				    				OptionItem item = transactionsMap.get(key);
    				    				if (item != null){
    				    					int position = item.getPosition();
    				    					label = item.getCode();
    				    					value = AppUtils.formatCursorValue(context, company, cursor, item.getLabel(), position, priceFormat);
    				    				}
    				    			}
    				    		}
    					addDetailRow(context, value, label);
    	  			}
    			}
    		   
    		   /**
    		    * Blank values add nothing. Otherwise a row with "label: " in light gray followed
    		    * by the value, kept to a single line and ellipsized at the end, is added.
    		    */
    		   public void addDetailRow(Context context, String value, String label){
    		    	if (AppUtils.isNotBlank(value)){
    		     		LinearLayout detailRow = new LinearLayout(context);
    		       	detailRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		       	TextView labelField = new TextView(context, null, R.style.Text);
    		       	labelField.setTextColor(context.getResources().getColor(R.color.ltgray));
    		       	labelField.setText(label + ": ");
    		       	TextView dataField = new TextView(context, null, R.style.Text);
    		    		dataField.setText(value);
    		    		dataField.setEllipsize(TextUtils.TruncateAt.END);
    		    		dataField.setSingleLine();
    		    		if (processed != null && (label.equals(dueLabel) || label.equals(expiresLabel) || label.equals(dateLabel))){
    		       		int red = context.getResources().getColor(R.color.red);
    		       		int green = context.getResources().getColor(R.color.green);
    		       		if (processed) {
    		       			dataField.setTextColor(red);
    		       		} else {
    		       			dataField.setTextColor(green);
    		       		}
    		       	}
    		       	detailRow.addView(labelField);
    		       	detailRow.addView(dataField);
    		       	optionalRow.addView(detailRow);
    		    	}
    		   }
    	}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			 // The holder is created only the first time a view is bound and is reused when the
			 // view is recycled.
			 ViewHolder holder = (ViewHolder) view.getTag();
		        if (holder == null) {
		        	holder = new ViewHolder();
		 	       	holder.entityView = (TextView) view.findViewById(R.id.tran_entityid);
		 	       	holder.idView = (TextView) view.findViewById(R.id.tran_tranid);
		 	       	holder.amountView = (TextView) view.findViewById(R.id.tran_totalamt);
		 	       	holder.optionalRow = (LinearLayout)view.findViewById(R.id.tran_optional_row);
		 	       	holder.transactionsMap = transactionsById;
		 	       	view.setTag(holder);
		        } 
		        
		        String tranType = cursor.getString(cursor.getColumnIndex("trantype"));
		       
		        String entityid = AppUtils.getStringColumn(cursor, "entityid");
		        String priceLevel = cursor.getString(cursor.getColumnIndex("pr_name"));
		        // A non-blank price level is appended, e.g. "C100" with "Retail" becomes "C100 :
		        // Retail".
		        if (AppUtils.isNotBlank(priceLevel)) entityid =  entityid + " : " + priceLevel;
		        double amount = cursor.getDouble(cursor.getColumnIndex("tranamount"));
		        String tranAmount = amountFormat.format(amount);
		        boolean processed = AppUtils.getBooleanColumn(cursor, "tranprocessed");
		        String status = cursor.getString(cursor.getColumnIndex("statusname"));
		        String id = cursor.getString(cursor.getColumnIndex("tranid"));
		       
		        // Item receipts show only their id; other types show "id - status", e.g. "PO42 -
		        // Open".
		        String details = id + (!AppUtils.isItemReceipt(tranType) ? " - " + status : "");
		        String due = "";
		        String docDate = "";
		        
		        // A missing date leaves docDate empty, so its detail line is skipped.
		        Calendar docCalendar = AppUtils.getDateCalendarColumn(cursor, "trandate");
	       		if (docCalendar != null){
	       			AppUtils.truncateCalendarToDay(docCalendar);
	       			docDate = AppUtils.formatDate(company, docCalendar.getTime());
	       		}
	       		
	       		Calendar dueCalendar = AppUtils.getDateCalendarColumn(cursor, "tranduedate");
	       		if (dueCalendar != null){
	       			AppUtils.truncateCalendarToDay(dueCalendar);
	       			long dueDate = dueCalendar.getTimeInMillis();
	       			long todayDate = today.getTimeInMillis();
	       			int diff = -1;
	       	        if (dueDate < todayDate){
	       				diff = -1;
	       			} else if(dueDate == todayDate){
	       				diff = 0;
	       			} else if(dueDate > todayDate){
	       				diff = 1;
	       			}
	       	        // The due date is formatted after truncation to the day; a null column leaves
	       	        // due empty.
	       	        due =  AppUtils.formatDate(company, dueCalendar.getTime());
	       			
	       		}
	       		        
		        String memo = AppUtils.getStringColumn(cursor, "tranmemo");
		        String address = AppUtils.getStringColumn(cursor, "billaddress");
		        // Newlines become commas so the address fits the single-line detail view, e.g. "1
		        // Main St\nTown" becomes "1 Main St, Town".
		        if (address != null) address = address.replaceAll("\n", ", ");
		        String shipAddress = AppUtils.getStringColumn(cursor, "shipaddress");
		        if (shipAddress != null) shipAddress = shipAddress.replaceAll("\n", ", ");
		        
		        holder.entityView.setText(entityid);
		        holder.entityView.setTypeface(null, Typeface.BOLD);
		        holder.amountView.setText(tranAmount);

		        holder.amountView.setText(amountFormat.format(amount));
		        // Both branches set the background and the color because recycled views may still
		        // carry the other state.
		        if (processed) {
		        	holder.amountView.setBackgroundDrawable(this.roundedBackground);
		        	holder.amountView.setTextColor(Color.WHITE);
		        } else {
		        	holder.amountView.setBackgroundDrawable(null);
		        	holder.amountView.setTextColor(Color.BLACK);
		        	holder.amountView.setTextSize(16);
		        }
		        
		        holder.idView.setText(details);
		        // The row's values must be stored in the holder before bindOptionalRows reads
		        // them.
		        holder.tranDate = docDate;
		        holder.dueDate = due;
		        holder.billAddress = address;
		        holder.shipAddress = shipAddress;
		        holder.memo = memo;
		        holder.tranType = tranType;
		        holder.transactionsMap = transactionsById;
		        holder.bindOptionalRows(view, cursor, context, company, amountFormat, sort);
			
		}	
	}
}
