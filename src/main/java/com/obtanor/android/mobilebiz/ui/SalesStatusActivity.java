/*
 * Lists the sales statuses of one transaction type (quote, sales order, invoice, cash sale,
 * customer payment or purchase order) for the current company, with a search box and a count
 * header. The type arrives as the "transactiontype" extra and is then reused for the title, the
 * status query, the add form, the editor launch and which actions are offered. Tapping a row or
 * choosing Edit opens the status editor, while Delete marks the row deleted and refreshes the
 * list. The list is queried again in onResume so that edits made in the editor show on return.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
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
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

import java.text.DecimalFormat;

public class SalesStatusActivity  extends BaseSearchableListActivity {

	/**
	 * Set once in onCreate from the intent extras, and stays null when the intent carries no
	 * extras.
	 */
	private String transactionType;
	/**
	 * The checks are separate ifs rather than else-if; when no type matches, the current title is
	 * left unchanged.
	 */
	private void updateTitle() {
		if (AppUtils.isEstimate(transactionType) ) {
			this.setTitle(R.string.title_status_quote);
		}
		if (AppUtils.isSalesOrder(transactionType) ) {
			this.setTitle(R.string.title_status_salesorder);
		}
		if (AppUtils.isInvoice(transactionType) ) {
			this.setTitle(R.string.title_status_invoice);
		}
		if (AppUtils.isCashSale(transactionType) ) {
			this.setTitle(R.string.title_status_cashsale);
		}
    if (AppUtils.isCustomerPayment(transactionType) ) {
      this.setTitle(R.string.title_status_customerpayment);
    }
		if (AppUtils.isPurchaseOrder(transactionType) ) {
			this.setTitle(R.string.title_status_purchaseorder);
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));

		// The type must be read before updateTitle and before any query, since both depend on it.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			transactionType = extras.getString("transactiontype");
		}
		setContentView(R.layout.activity_transactionstatus_list);
		// Registers the list so that a long press builds its menu in onCreateContextMenu.
		registerForContextMenu(getListView());		
		
		// Add a count box in the header
		inflateHeader(R.layout.row_countbox);

		updateTitle();
		// Runs after setContentView and the header inflation, so the layout already exists when
		// the search box is set up.
		initSearchBox();

	}
	
	
	@Override
	protected Cursor queryAll() {
		// A null filter value fetches every status of this type; queryCursor passes the search
		// text in its place.
		return session.getStatusCursor(company, transactionType, null);
	}
	
	@Override
	protected Cursor queryCursor(String value) {
			return session.getStatusCursor(company, transactionType, value);
	}
	
	// If someone pressed Add, launch another activity to get input
	@Override
	public void onAddClick(View v) {
		launchAddForm();
	}

	/**
	 * Only quotes and sales orders have an add form; for any other type this does nothing.
	 */
	private void launchAddForm() {
		if (AppUtils.isEstimate(transactionType) ) {
			AppUtils.openNewEstimateStatus(this);	
		}

		if (AppUtils.isSalesOrder(transactionType)) {
			AppUtils.openNewSalesOrderStatus(this);
		}
	}

	public void onListClick(View v) {
		AppUtils.openListsMenu(this);
		// Finishing here means Back will not return to this screen after the lists menu opens.
		this.finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row id from the cursor is the status id handed to the editor, together with the
		// type.
		AppUtils.openSalesStatusEditor(this, id, transactionType);
	}
	
	private static final int ADD_ID = Menu.FIRST;
	private static final int CANCEL_ID = Menu.FIRST + 1;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add 
		menu.add(0, ADD_ID, 0, "Add")
		.setIcon(R.drawable.actbar_content_new)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0, CANCEL_ID, 0, "Cancel")
		 		 .setIcon(R.drawable.actbar_content_remove)
		 		 .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		

		// Looked up by ADD_ID so it can be hidden below; either condition on its own is enough to
		// hide it.
		MenuItem addItem = menu.findItem(ADD_ID);
		
		// Add is not offered for invoices, cash sales and purchase orders
		if (AppUtils.isInvoice(transactionType) || AppUtils.isCashSale(transactionType) 
		|| AppUtils.isPurchaseOrder(transactionType) ) {
			addItem.setVisible(false);
		}

		// Add is only offered on the default device
		if (! SyncDeviceMatcher.isDefaultDevice(this) ) {
			addItem.setVisible(false);
		}

		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	      case ADD_ID:
	    		onAddClick(null);
	        return true;
	      case CANCEL_ID:
	        	onCancelClick(null);
	        return true;
	      case android.R.id.home:
					 // Leaves the switch and reaches the final return true, so every item, known
					 // or not, is reported as handled.
					 AppUtils.restartToHome(this);
					 break;
	    }
	    return true;
	}

	
	
	
	@Override
  public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.setHeaderTitle(R.string.actions_hdr);
			// This cast works because only the list view was registered for context menus, and its
			// long-press info carries the row id.
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.ctx_list_statuses, menu);
			updateContextMenu(menu, acmi.id);
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.menu_edit:
				AppUtils.openSalesStatusEditor(this, info.id, transactionType);
				return true;
			case R.id.menu_delete:
					session.markStatusDeleted(info.id);
					AppUtils.showToast(this, getString(R.string.status_deleted_msg));
					refreshList();
				return true;
			}
		return super.onContextItemSelected(item);
	
	}


	
	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}	
	
	

	/**
	 * Receives the row id of the long-pressed status; the row is read here only to check its
	 * system flag.
	 */
	private void updateContextMenu(Menu pMenu, Long id) {
		// System statuses cannot be deleted
		if (id != null) {
			final Cursor c = session.getStatusRow(id);
			// If no row is found, Delete stays visible; the cursor is closed in both cases.
			if(c.moveToFirst()) {
				final int sysFlag = AppUtils.getIntColumn(c, "issystem");
				if (sysFlag == 1) {
					AppUtils.setMenuItemVisible(pMenu, R.id.menu_delete, false);
				}
			}
			c.close();
		}

		// Add is not offered for invoices and cash sales
		if (AppUtils.isInvoice(transactionType) || AppUtils.isCashSale(transactionType)) {
			AppUtils.setMenuItemVisible(pMenu, R.id.menu_add, false);
		}
	}
	
	 
	/**
	 * Prints at most one fractional digit and drops a trailing zero: 25.0 prints "25", 12.5 prints
	 * "12.5" and 33.33 prints "33.3".
	 */
	private DecimalFormat percentFormat = new DecimalFormat("0.#");
	
	@Override
    protected SimpleCursorAdapter  createAdapter() {
    	
		    final String[] fields = { 
				 "name",  
				 "probability",
			};
	           
	        final int[] to = new int[] { 
	        		R.id.text1, 
	        };
	        
	        SimpleCursorAdapter sca = new SimpleCursorAdapter(
	                this, R.layout.simple_list_item_1, 
	                cursor, 
	                fields, 
	                to);

	
	    	// Only quotes show the probability; for other types the adapter binds without a custom
	    	// binder.
	    	if (AppUtils.isEstimate(transactionType) ) {
	    		sca.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
		    		@Override
		    		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		    				if (view.getId() == R.id.text1) {
		    					    String name = cursor.getString(cursor.getColumnIndex("name"));
		    					    double propability = cursor.getDouble(cursor.getColumnIndex("probability")); 
		    					    ((TextView)view).setText(name + " (" 	+  	percentFormat.format(propability) + " %) " );
		    					    return true;
		    				}
		    			    // Returning false leaves any other view to the adapter's default
		    			    // binding.
		    			    return false;
		    		}
		    	});
	    	}


	        return sca;
	    }    

}
