/*
 * Shows the company's items in a searchable, cursor-backed list, either as a browsing screen or,
 * when launched with action 5, as a picker that returns one item id or a set of checked ids to its
 * caller. onCreate reads the launch extras and saved state and picks a layout. The overrides
 * queryCursor and queryAll then choose one of four session queries from select mode and the
 * category id. Scans, category picks, new-item screens and edits are started for a result, and
 * onActivityResult routes each request code to a refresh, an item update or a finish. The nested
 * adapter binds rows, greys inactive items, can load pictures, and records checkbox changes in
 * checkedItems, which finishWithSelection reads.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPrompt;
import com.obtanor.android.mobilebiz.synch.SyncResultReceiver;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;
import com.obtanor.android.mobilebiz.ui.helpers.RefreshMenuHelper;

import com.google.zxing.integration.android.IntentIntegrator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class ProductsActivity extends BaseSearchableListActivity_ {

    /**
     * Handed to barcodeScanner.handleCreateResult; any later RESULT_OK carrying this code (7) is
     * answered in onActivityResult with a list refresh.
     */
    private static final Integer DEFAULT_REQUEST_CODE = 7;
    /**
     * Values above 0 make both query methods use the category-specific session calls, and 0 means
     * no category filter. It is set from the launch extra, from saved state, or from a category
     * pick returned under request code 2.
     */
    private long categoryId;
    /**
     * Item chosen from the context menu, kept in instance state so the category pick (request 3)
     * and the stock dialog still act on that item after the activity returns to the foreground.
     */
    private long selectedItemId;
    /**
     * When true, newView inflates the checkbox row layouts and refreshList switches the list to
     * multiple choice mode.
     */
    private boolean multiSelect;
    private boolean multiSelectAllowed;
    private NavigationMenu navigationMenu;
    /**
     * Launch mode from the "action" extra; only the value 5 turns on select mode.
     */
    private int action = 0;
    private SyncResultReceiver syncReceiver;
    private String itemType;
    /**
     * Persisted under "use_itempics"; it decides the row layouts, picture loading and the
     * visibility of the picture-refresh menu item.
     */
    private boolean usePics;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions;
    /**
     * First visible row, captured in onPause, restored in onResume and carried through instance
     * state.
     */
    private int listPosition = 0;
    String activeItemsPrefKey = "ui_itemlist_activeitemsonly";
    private Boolean activeItemsOnly;
    /**
     * A LinkedHashMap, so finishWithSelection emits ids in insertion order. The row checkbox
     * listener removes an id before re-adding it, so checking a row again moves it to the end and
     * unchecking drops it. setAllChecked instead overwrites values in place, leaving false entries
     * behind.
     */
    HashMap<Long, Boolean> checkedItems = new LinkedHashMap<Long, Boolean>();
    private BarcodeScanner barcodeScanner;
    /**
     * From the "scanmode" extra; when true, onCreate starts scanning right away.
     */
    private boolean scanMode;
    private SearchView searchView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Created here if absent so every branch below can call it.
        if (barcodeScanner == null)
            barcodeScanner = new BarcodeScanner(this, session, company);
        // The navigation menu sees every result first. The checks below are separate ifs rather
        // than an else chain.
        if (navigationMenu != null)
            navigationMenu.onActivityResult(requestCode, resultCode, data);
        // A lookup that yields an id above 0 shows dialog 23821, which onCreateDialog builds with
        // barcodeScanner.createDuplicateDialog.
        if (requestCode == 30295 && resultCode == RESULT_OK) {
            long selectedId = barcodeScanner.handleLookupResult(resultCode, data);
            if (selectedId > 0) {
                showDialog(23821);
            }
        }
        // The list is refreshed before the scanner handles the add result.
        if (requestCode == 17328 && resultCode == RESULT_OK) {
            refreshList();
            barcodeScanner.handleAddResult(resultCode, data);
        }
        // resumeScanning runs whatever the result code is, including a cancel.
        if (requestCode == 8723) {
            barcodeScanner.resumeScanning();
        }
        // Code 6 comes from onScanNewClick. DEFAULT_REQUEST_CODE is passed along, and a RESULT_OK
        // under that code is handled by the next branch.
        if (requestCode == 6 && resultCode == RESULT_OK) {
            barcodeScanner.handleCreateResult(resultCode, data, DEFAULT_REQUEST_CODE);
        }
        if (requestCode == DEFAULT_REQUEST_CODE && resultCode == RESULT_OK) {
            refreshList();
        }
        /* Search via barcode */
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Code 1 comes from onBarcodeScanClick. The scanned text replaces the search box
            // content and the stored filter, so both the live filter and queryAll use it.
            preferences.edit().putBoolean("sales_scanitem_btn", true).commit();
            String barcode = data.getStringExtra("SCAN_RESULT");
            data.getStringExtra("SCAN_RESULT_FORMAT");
            EditText searchbox = (EditText) findViewById(R.id.search_box);
            if (searchbox != null) {
                searchbox.setText(barcode);
            }
            // Runs the adapter's filter query with the barcode before storing it in filter and
            // refreshing.
            adapter.getFilterQueryProvider().runQuery(barcode);
            filter = barcode;
            refreshList();
        }

        /* Filter by category */
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Code 2 answers a category pick. A missing extra gives 0, which removes the category
            // filter.
            categoryId = data.getLongExtra("category", 0);
            refreshList();
        }
        
        /* Change the category of the selected item */
        if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
            // Code 3 answers the context menu's category change for selectedItemId.
            long categoryid = data.getLongExtra("category", 0);
            
            // The item's current itemtype is read and put into the update values next to _id and
            // category.
            Cursor item = session.getItemDetails(selectedItemId, 
            	company.getUserId());
            int type = AppUtils.getIntColumn(item, "itemtype");
            item.close();
            
            ContentValues cv = new ContentValues();
            cv.put("itemtype", type);

            // A picked id above 0 is stored directly; 0 or a missing extra falls back to
            // session.findCategoryId(1, userId as a string). For example, userId 12 is passed as
            // "12".
            if (categoryid > 0) {
            	cv.put("_id", selectedItemId);
                cv.put("category", categoryid);
            } else {
                cv.put("_id", selectedItemId);
                cv.put("category",session.findCategoryId(1, company.getUserId()+""));
            }
            session.updateItem(cv);
            loadCursor(false);
        }
        
        if (requestCode == 5 && resultCode == RESULT_OK) {
            loadCursor(false);
        }
                
        // Code 4 comes from onNewClick. A created item id above 0 is returned straight to this
        // activity's caller, so adding an item while picking also selects it.
        if (requestCode == 4 && resultCode == RESULT_OK && data != null) {
            long itemid = data.getLongExtra("item", 0);
            if (itemid > 0) {
                finishWithItem(itemid);
            }
        }
    }

    private boolean isSelectMode() {
        return action == 5;
    }
    
    @Override
    protected CursorAdapter createAdapter() {
        // Wraps the inherited cursor field.
        return new ItemCursorAdapter(this, cursor) ;
    }

    /**
     * Binds one item per row from the cursor columns itemid, description, retailprice,
     * CATEGORY_NAME, isinactive and itempicurl.
     */
    class ItemCursorAdapter extends CursorAdapter {

        public ItemCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TextView line1 = (TextView) view.findViewById(R.id.text1);
            final TextView line2 = (TextView) view.findViewById(R.id.text2);
            final TextView line3 = (TextView) view.findViewById(R.id.text3);
            final TextView line4 = (TextView) view.findViewById(R.id.text4);
            final ImageView img1 = (ImageView) view.findViewById(R.id.img1);
            boolean isinactive = AppUtils.getBooleanColumn(cursor, "isinactive");
            String itemid = AppUtils.getStringColumn(cursor, "itemid");
            String itemname = AppUtils.getStringColumn(cursor, "description");
            double price = AppUtils.getDoubleColumn(cursor, "retailprice");
            String priceText = priceFormat.format(price);
            String category = AppUtils.getStringColumn(cursor, "CATEGORY_NAME");
            // An empty category name is shown as the "uncategorized" label.
            if (AppUtils.isEmpty(category)) {
                category = getString(R.string.uncategorized);
            }
            line1.setText(itemid);
            line2.setText(category);
            line3.setText(itemname);
            // text4 can be absent from the inflated layout, hence the null checks here and inside
            // the colour helpers.
            if (line4 != null) {
                line4.setText(priceText);
            }

            // The original colours are saved once per view before any greying. A recycled view
            // that was greyed for an inactive row gets them back in the else branch; for example,
            // a grey row reused for an active item has its saved ColorStateList restored.
            keepTextColor(line1);
            keepTextColor(line2);
            keepTextColor(line3);
            keepTextColor(line4);
            if (isinactive) {
                int color = Color.GRAY;
                line1.setTextColor(color);
                line2.setTextColor(color);
                line3.setTextColor(color);
                if (line4 != null) {
                    line4.setTextColor(color);
                }
            } else {
                restoreTextColor(line1);
                restoreTextColor(line2);
                restoreTextColor(line3);
                restoreTextColor(line4);
            }

            // An empty URL clears the image so a recycled row does not keep another item's
            // picture. Exceptions are swallowed so a picture problem never interrupts row binding.
            if (usePics) {
                try {
                    String imageUrl = AppUtils.getStringColumn(cursor, "itempicurl");
                    if (AppUtils.isNotEmpty(imageUrl)) {
                        // Load the item picture into the row
                        imageLoader.displayImage(imageUrl, img1, imageOptions);
                    } else {
                        img1.setImageDrawable(null);
                    }
                } catch (Exception e) {
                }
            }
        }

        private void keepTextColor(TextView tv) {
            // Stores only while the tag is empty, so a later grey colour never replaces the saved
            // original.
            if (tv != null && tv.getTag(R.id.text1) == null) {
                tv.setTag(R.id.text1, tv.getTextColors());
            }
        }

        /**
         * Does nothing if keepTextColor never ran for this view.
         */
        private void restoreTextColor(TextView tv) {
            if (tv != null && tv.getTag(R.id.text1) != null) {
                tv.setTextColor((ColorStateList) tv.getTag(R.id.text1));
            }
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	// A new listener is attached on every getView call, capturing this row's position.
        	View v = super.getView(position, convertView, parent);
            CheckBox cbox = (CheckBox)v.findViewById(R.id.cbox);
            if (cbox != null) {
                cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Mirrors the checkbox into the list's checked state, then moves the
                        // shared cursor to this row to read its _id.
                        getListView().setItemChecked(position, isChecked);
                        cursor.moveToPosition(position);
                        long id = AppUtils.getLongColumn(cursor, "_id");
                        // Unchecked rows are removed from the map rather than stored as false.
                        checkedItems.remove(id);
                        if (isChecked) {
                            checkedItems.put(id, true);
                        }
                    }
                });
            }
            return v;
        }
        

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Picks one of four layouts from usePics and multiSelect, using the checkbox variants
            // while multiSelect is on.
            if (usePics)
                return LayoutInflater.from(context).inflate(multiSelect ? R.layout.list_item_oneitem_with_pics_checkbox : R.layout.list_item_oneitem_with_pics, null);
            else
                return LayoutInflater.from(context).inflate(multiSelect ? R.layout.list_item_oneitem_no_pics_checkbox : R.layout.list_item_oneitem_no_pics, null);
        }
    }

    @Override
    protected Cursor queryCursor(String name) {
    	/*
    	 * Apply user preferences before running query
    	 */
		boolean includeoutofstock = preferences.getBoolean("inventory_outofstock", false);
		// Both inventory preferences default to false and are used only in select mode, together
		// with itemType and a trailing true. Browse mode passes activeItemsOnly instead. A
		// categoryId above 0 selects the category-specific call in each mode.
		boolean includeunavailable = preferences.getBoolean("inventory_unavailable", false);
    	Cursor _cursor = null;
    	if (isSelectMode()) {
    		if (categoryId > 0)
    			_cursor = session.getFilteredItems(company, categoryId, name, itemType, includeunavailable, includeoutofstock, true);
    		else 
    			_cursor = session.queryItemsFiltered(company, name, itemType, includeunavailable, includeoutofstock, true); 
    	} else {
    		if (categoryId > 0)
    			_cursor = session.getItems(company, categoryId, name, activeItemsOnly);
    		else
    			_cursor = session.queryItemsBySearch(company, name, activeItemsOnly);
    	}
        return _cursor;
    }

    /**
     * Same choice of calls as queryCursor, but the text comes from the stored filter field. Browse
     * mode without a category calls session.queryItems, which takes no text.
     */
    @Override
    protected Cursor queryAll() {
        /*
    	 * Apply user preferences before running query
    	 */
		boolean includeoutofstock = preferences.getBoolean("inventory_outofstock", false);
		boolean includeunavailable = preferences.getBoolean("inventory_unavailable", false);
		Cursor _cursor = null;
		if (isSelectMode()) {
	    	if (categoryId > 0) {
				_cursor = session.getFilteredItems(company, categoryId, filter, itemType, includeunavailable, includeoutofstock, true);
			} else {
				_cursor = session.queryItemsFiltered(company, filter, itemType, includeunavailable, includeoutofstock, true); 
			}
		} else {
			if (categoryId > 0)
				_cursor = session.getItems(company, categoryId, filter, activeItemsOnly);
			else
				_cursor = session.queryItems(company, activeItemsOnly);
		}
		return _cursor;
    }

    public void onNewClick(View view) {
    	// Opened under request code 4, whose result can finish this screen with the new item.
    	AppUtils.openNewItemForResult(this, Integer.valueOf(4), itemType);
    }

    public void onListClick(View view) {
        AppUtils.openListsMenu(this);
        // Finishes after opening the lists menu, so back does not return here.
        finish();
    }

    public void onCategoryClick(View view) {
        // Request code 2, handled in onActivityResult as a category filter.
        AppUtils.openCategoryPick(this, 1, Integer.valueOf(2));
    }

    public void onDropClick(View view) {
        showDialog(1);
    }

    @Override
    public void onAddClick(View view) {
        AppUtils.openNewItem(this);
    }

    public void onMultiSelectClick(View view) {
    	toggleMultiSelect();
	}

    public void onScanNewClick(View view) {
    	// Start a barcode scan that returns with request code 6
    	IntentIntegrator scanner = new IntentIntegrator(this);
    	// Request code 6 routes the scan to barcodeScanner.handleCreateResult.
    	scanner.setRequestCode(6);
        scanner.setOrientationLocked(false);
        scanner.initiateScan();
    }

    public void onCheckAllClick(View view) {
    	setAllChecked(true);
    }
    
    public void onCheckNoneClick(View view) {
    	setAllChecked(false);
    }
    
    public void onDoneSelectClick(View view) {
    	finishWithSelection();
    }
    
	public void onNoneClick(View view) {
		Intent intent = new Intent();
        intent.putExtra("ite,", 0);
        setResult(RESULT_OK, intent);
        finish();
    }
	
	@Override
	public void onCancelClick(View view) {
		// Returns a cancel to the caller without any item.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onBarcodeScanClick(View view) {
		// Start a barcode scan that returns with request code 1
		IntentIntegrator scanner = new IntentIntegrator(this);
    	// Request code 1 routes the scan into the search filter.
    	scanner.setRequestCode(1);
        scanner.setOrientationLocked(false);
        scanner.initiateScan();
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// In select mode the tapped row's id is returned to the caller; otherwise the product view
    	// opens.
    	super.onListItemClick(l, v, position, id);
    	if (isSelectMode()) {
    		finishWithItem(id);
    		return;
    	}
    	AppUtils.openProductView(this, id);
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isStandardDevice = SyncDeviceMatcher.isStandardDevice(this);
		// Only browse mode gets a SearchView action. Each keystroke runs the filter query and
		// updates the count, and returning false leaves default handling in place.
		if (!isSelectMode()) {
			searchView = new SearchView(getActionBar().getThemedContext());
			searchView.setQueryHint(getString(R.string.type_to_search_label));
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String newText) {
					adapter.getFilterQueryProvider().runQuery(newText);
					updateCount();
		            return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
			});
			MenuItem searchItem = menu.add("Search");
			searchItem.setIcon(R.drawable.actbar_action_search)
				.setActionView(searchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		MenuInflater inflater = getMenuInflater();
		// Select mode shows the scan item only while the "use_barcodes" preference (default true)
		// is on. Browse mode hides add and import/export on non-standard devices and hides picture
		// refresh while pictures are off.
		if (isSelectMode()) {
			inflater.inflate(R.menu.option_list_item_search, menu);
			
			boolean barcodesEnabled = preferences.getBoolean("use_barcodes", true);
			menu.findItem(R.id.menu_scan).setVisible(barcodesEnabled);
		} else {
			inflater.inflate(R.menu.option_list_item, menu);
			menu.findItem(R.id.menu_add).setVisible(isStandardDevice);
			menu.findItem(R.id.menu_group_imex).setVisible(isStandardDevice);
			menu.findItem(R.id.menu_pics_refresh).setVisible(usePics);
			RefreshMenuHelper.updateRefreshItem(this, menu, R.id.menu_sync, 2);
		}

	    return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through SyncPrompt.syncAndFinish instead of finishing directly.
		new SyncPrompt(this).syncAndFinish();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home: {
	        	// In select mode home just finishes. In browse mode it restarts to the home screen
	        	// once the sync prompt reports completion.
	        	if (isSelectMode()) {
	        		finish();
	        	} else {
		        	SyncPrompt dialog = new SyncPrompt(this);
		        	dialog.syncIfNeeded(true, new SyncPrompt.CompletionCallback() {
	
						@Override
						public void onDone() {
							AppUtils.restartToHome(ProductsActivity.this);
						}
		        	});
	        	}
	        	return true;
	        }
	        case R.id.menu_scan:
	        	onBarcodeScanClick(null);
	            return true;
	        case R.id.menu_pics_use:
	            // Turning pictures on initialises the loader before the list is refreshed. The
	            // menu is rebuilt so the picture-refresh item follows the new setting.
	            usePics = !usePics;
	            if (usePics) {
	                initPictureLoader();
	            }
	            item.setTitle(usePics ? "Don't use pictures" : "Use pictures");
	            preferences.edit().putBoolean("use_itempics", usePics).commit();
	            refreshList();
	            invalidateOptionsMenu();
	            return true;
	        case R.id.menu_pics_refresh:
	            reloadPictures();
	            return true;
	        case R.id.menu_add_search:
	        	onNewClick(null);
	        	return true;
	        case R.id.menu_sync:
	            AppUtils.startSynchAction(this, "1");
	            return true;
	        case R.id.menu_import:
	            AppUtils.openImportItems(this);
	            return true;
	        case R.id.menu_export:
	            AppUtils.openExportCsv(this, "item", filter);
	            return true;
	        case R.id.menu_add:
	            AppUtils.openNewItem(this);
	            return true;
	        case R.id.menu_filter_category:
	        	AppUtils.openCategoryPick(this, 1, Integer.valueOf(2));
	            return true;
	        case R.id.menu_filter_active:
	        	// Dialog 2 offers the active-only and all-items filters.
	        	showDialog(2);
	            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Position is captured before the view is left, for onResume to restore.
		listPosition = getListView().getFirstVisiblePosition();
		try {
			// unregisterReceiver throws if the receiver is not registered, so failures are
			// swallowed; the receiver is registered again in onResume.
			unregisterReceiver(syncReceiver);
		} catch (Exception ex)
		{
		}
	}

	@Override
	protected void onResume() {
		try {
			// Errors while restoring the position are ignored, and the sync receiver is still
			// registered afterwards.
			super.onResume();
			getListView().setSelection(listPosition);
			invalidateOptionsMenu();
		} catch (Exception ex)
		{
		}

		registerSyncReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Release the picture loader
			if (imageLoader != null) {
				// Stops the shared image loader's pending work when the activity is destroyed.
				imageLoader.stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    private void applyBarcodeVisibility() {
    	boolean barcodesEnabled = preferences.getBoolean("use_barcodes", true);
    	// Only browse mode hides the scan button and footer when barcodes are disabled.
    	if (!isSelectMode()) {
	    	AppUtils.setViewVisible(this, R.id.search_scanbtn, barcodesEnabled);
	    	AppUtils.setViewVisible(this, R.id.footer, barcodesEnabled);
	    }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("selectedItemId", selectedItemId);
		outState.putLong("categoryId", categoryId);
		outState.putInt("currentPostion", listPosition);
		outState.putBoolean("isMultiSelect", multiSelect);
		outState.putBoolean("isMultiSelectAllowed", multiSelectAllowed);
		outState.putBoolean("activeItemsOnly", activeItemsOnly);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate, so views created afterwards use it.
		Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
    	barcodeScanner = new BarcodeScanner(this, session, company);
    	activeItemsOnly = preferences.getBoolean(activeItemsPrefKey, false);
    	
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            action = extras.getInt("action");
            itemType = extras.getString("itemtype");
            multiSelectAllowed = extras.getBoolean("allowMultiSelect");
            categoryId = extras.getLong("category");
            scanMode = extras.getBoolean("scanmode", false);
        }

        // Saved state, when present, overrides the values just read from the launch extras.
        if (savedInstanceState != null) {
        	selectedItemId = savedInstanceState.getLong("selectedItemId");
            categoryId = savedInstanceState.getLong("categoryId");
            listPosition = savedInstanceState.getInt("currentPostion");
            multiSelect = savedInstanceState.getBoolean("isMultiSelect");
            multiSelectAllowed = savedInstanceState.getBoolean("isMultiSelectAllowed");
            activeItemsOnly = savedInstanceState.getBoolean("activeItemsOnly");
        }
        activeItemsOnly = preferences.getBoolean(activeItemsPrefKey, false);
        usePics = preferences.getBoolean("use_itempics", false);

        // Sets up the loader only when pictures are on; a later toggle calls the same initialiser.
        if (usePics) {
            initPictureLoader();
        }

        // Select mode uses the search layout with an up arrow and shows the multi-select button
        // only when the caller allows it. Browse mode adds the context menu and a count header
        // row, which shifts list positions by one.
        if (isSelectMode()) {
            setContentView(R.layout.activity_product_search);
            
            final ActionBar bar = getActionBar();
    		bar.setDisplayHomeAsUpEnabled(true);
    		bar.setDisplayShowHomeEnabled(false);

    		setTitle(R.string.tnx_select_item_hdr);
    		AppUtils.setViewVisible(this, R.id.btn_multiselect, multiSelectAllowed);
    		
        } else {
        	final ActionBar bar = getActionBar();
    		bar.setDisplayHomeAsUpEnabled(false);
    		bar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
    		
        	setContentView(R.layout.activity_product_list);
        	setTitle(R.string.title_products);
        	registerForContextMenu(getListView());
        	inflateHeader(R.layout.row_countbox);
        }
        
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initSearchBox();
        applyBarcodeVisibility();
        navigationMenu = createDialog(this, Integer.valueOf(13));
        getListView().setFastScrollEnabled(true);
        // In scan mode the scanner starts as soon as the screen is built.
        if (scanMode) {
            barcodeScanner.resumeScanning();
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Position 0 is the header row added in browse mode, so it never gets a menu.
		if (info.position > 0 && !isSelectMode()) // Skip the header row
		{
			boolean isStandardDevice = SyncDeviceMatcher.isStandardDevice(this);
			if (isStandardDevice) {
    			menu.setHeaderTitle("Actions");
    			MenuInflater inflater = getMenuInflater();
    			inflater.inflate(R.menu.ctx_list_items, menu);
    			
    			// Adapter indexes start below the header; for example, a long press at list
    			// position 3 reads adapter item 2. Inventory adjustment is offered only for
    			// itemtype 1.
    			Cursor item = (Cursor) adapter.getItem(info.position-1); // Offset for the header row
    			int type = AppUtils.getIntColumn(item, "itemtype");
    			menu.findItem(R.id.menu_adjustinventory).setVisible(type == 1);
			}
			
			MenuItem deleteMenuItem = menu.findItem(R.id.menu_delete);
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(isStandardDevice);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
		    case R.id.menu_delete:
		        // A failed delete is shown as a toast, but the list is refreshed either way.
		        try {
		        	session.deleteItem(info.id);
		        } catch (Exception e) {
		            AppUtils.showToast(this, e.getMessage());
		        }
		        refreshList();
		        invalidateOptionsMenu();
	            return true;
		    
		    case R.id.menu_adjustinventory:
		        // The id is stored first because dialog 3's OK button reads selectedItemId.
		        selectedItemId = info.id;
		        showDialog(3);
		        return true;
	    
		    case R.id.menu_edit_category:
		    	 selectedItemId = info.id;
		    	 // Request code 3 applies the picked category to selectedItemId.
		    	 AppUtils.openCategoryPick(this, 1, Integer.valueOf(3));
		        return true;
		    	
		    case R.id.menu_edit:
		    	cursor.moveToPosition(info.position);
		    	AppUtils.openProductEdit(this, info.id);
		    	return true;
		    	
		    default:
		        return super.onContextItemSelected(item);
	    }
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and then reused by showDialog. The list dialogs
        // report only an index, so the chosen string is compared with resource strings to pick the
        // action.
        switch (id) {
	        case 1:
	            return new AlertDialog.Builder(this)
	            .setItems(R.array.list_items_dropmenu, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    String choice = getResources().getStringArray(R.array.list_items_dropmenu)[which];
	                    if (choice.equals(getString(R.string.list_items_filters_sort))) {
	                        showSortOptions();
	                    }
	                    if (choice.equals(getString(R.string.list_items_filters_reset))) {
	                    	resetFilters();
	                    }
	                    if (choice.equals(getString(R.string.list_items_filters_reload_pics))) {
	                    	reloadPictures();
	                    }
	                    if (choice.equals(getString(R.string.list_items_filter_bycategory))) {
	                    	AppUtils.openCategoryPick(ProductsActivity.this, 1, Integer.valueOf(2));
	                    }
	                    if (choice.equals(getString(R.string.list_items_filter_byactive))) {
	                    	showDialog(2);
	                    }
	                    if (choice.equals(getString(R.string.backto_listmenu))) {
	                    	AppUtils.openListsMenu(ProductsActivity.this);
		                    finish();
	                    }
	                }
	            }).setTitle("Options").create();
	        case 3:
	        	final View view = LayoutInflater.from(this).inflate(R.layout.dialog_stocks_adjust, null);
	        	final Spinner adjustSpinner = (Spinner) view.findViewById(R.id.stockadj_options);
	        	final EditText qtyInput = (EditText) view.findViewById(R.id.stockadj_qty);
	        	// Both adjustment options show the quantity field; no option hides it.
	        	adjustSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						String option = (String)adjustSpinner.getSelectedItem();
						if (option.equals(getString(R.string.stockadjoption_addqtytostocks))) {
							qtyInput.setVisibility(View.VISIBLE);
						}
						if (option.equals(getString(R.string.stockadjoption_resetstockstoqty))) {
							qtyInput.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) { }
	        		
	        	});
	            return new AlertDialog.Builder(this)
	            .setView(view)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {               
	                public void onClick(DialogInterface dialog, int which) {
	                	// Reads the spinner and quantity from the inflated view when OK is
	                	// pressed.
	                	applyStockAdjustment(view);
	                }
	            })
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {                
	                public void onClick(DialogInterface dialog, int which) {}
	            }).create();
	            
            case 2:
            	return new AlertDialog.Builder(this)
            	.setItems(R.array.list_items_active_options, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			String choice = getResources().getStringArray(R.array.list_items_active_options)[which];
		                 if (choice.equals(getString(R.string.items_active_only))) {
		                     setActiveItemsOnly(true);
		                 }
		                 if (choice.equals(getString(R.string.items_active_both))) {
		                     setActiveItemsOnly(false);
		                 }          			
            		}
            	}).setTitle("Options").create();
            case 23821:
            	// Dialogs 23821 and 27554 are built by the barcode scanner.
            	return barcodeScanner.createDuplicateDialog();
            case 27554:
            	return barcodeScanner.createNotFoundDialog();
        }
        return super.onCreateDialog(id);
    }
    
    protected void applyStockAdjustment(View dialogView) {
    	Spinner adjustSpinner = (Spinner) dialogView.findViewById(R.id.stockadj_options);
    	EditText qtyInput = (EditText) dialogView.findViewById(R.id.stockadj_qty);
    	String qty = AppUtils.getEditTextValue(qtyInput);
    	String choice = (String)adjustSpinner.getSelectedItem();
    	
    	// Nothing changes when the quantity is empty. "Add" adds to the current stock and "reset"
    	// sets it to the typed value.
    	if (choice.equals(getString(R.string.stockadjoption_addqtytostocks)) && AppUtils.isNotEmpty(qty)) {
    		addStock(Double.valueOf(qty));
    	}
    	if (choice.equals(getString(R.string.stockadjoption_resetstockstoqty)) && AppUtils.isNotEmpty(qty)) {
    		resetStock(Double.valueOf(qty));
    	}
    	// Rebuilds the options menu after the adjustment.
    	invalidateOptionsMenu();
	}

	private void addStock(double qty) {
		// The toast reflects the boolean result. Adding 5 shows "Added 5.0 to stocks", because a
		// double is concatenated.
		AppUtils.showToast(this, session.adjustItemQuantity(company.getUserId(), 
    					   selectedItemId, 
    					   qty) ? "Added "+qty+" to stocks" : "Failed to add stocks");
    }

	private void initPictureLoader() {
		// A non-null imageOptions marks a finished setup, so repeated toggles skip it. A failed
		// setup leaves it null, so the next call tries again.
		if (imageOptions != null) {
			return;
		}
		try {
			// Set up the picture loader and its display options
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
			DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
			b.showImageOnLoading(R.drawable.image_bg);
			b.cacheInMemory(true);
			b.cacheOnDisk(true);
			imageOptions = b.build();
		} catch (Exception ex) {}
	}

	protected void reloadPictures() {
		// Only a toast is shown while pictures are disabled.
		if (!usePics){
	        AppUtils.showToast(this, "Please go to Settings > Items > Use Item Pictures to enable this feature.");
	        return;
	    }
		try {
			// Clear the cached pictures
			imageLoader.clearMemoryCache();
			imageLoader.clearDiskCache();
		} catch (Exception ex) {}
    	// Both caches are cleared before the cursor is reloaded, so rows fetch their pictures
    	// again.
    	loadCursor(true);
	}

	private void resetStock(double qty) {
		// Sets the stock to qty rather than adding it; the toast reports success or failure.
		AppUtils.showToast(this, session.updateItemQuantity(company.getUserId(), 
				   								   selectedItemId, 
				   								   qty) ? "Stock quantity was reset to " + qty : "Failed to reset stock quantity");
    }

	protected void setActiveItemsOnly(Boolean activeOnly) {
		// The choice is persisted under activeItemsPrefKey before the list is queried again.
		preferences.edit().putBoolean(activeItemsPrefKey, activeOnly).commit();
		activeItemsOnly = activeOnly;
		refreshList();
	}
    
    protected void showSortOptions() {
	}

	protected void resetFilters() {
		
	}

	/**
	 * Used in select mode, which inflates no header, so cursor index i equals list position i.
	 * Each id is written with the given flag.
	 */
	private void setAllChecked(boolean isChecked) {
		ListView listview = getListView();
		for(int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			checkedItems.put(AppUtils.getLongColumn(cursor, "_id"), isChecked);
			listview.setItemChecked(i, isChecked);
		}
	}
	
	private void finishWithSelection() {
		EditText qtytext = (EditText)findViewById(R.id.qty);
		double qty = 1;
		// The quantity defaults to 1 when the field is empty. For example, checked ids 8 and 3
		// with an empty field return items ["8", "3"] and itemqty 1.0.
		if (!AppUtils.isEmpty(AppUtils.getEditTextValue(qtytext))) {
			qty = AppUtils.getFieldDouble(qtytext);
		}
		ArrayList<String> list = new ArrayList<String>();
		Set<Long> items = checkedItems.keySet();
		for(Long id : items) {
			// Skips entries left as false by setAllChecked(false).
			if (checkedItems.get(id)) {
				list.add(""+id);
			}
		}
		Intent intent = new Intent();
		intent.putStringArrayListExtra("items", list);
		intent.putExtra("itemqty", qty);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void finishWithItem(long id) {
        Intent intent = new Intent();
        // The single picked id goes back under "item", the key this class also reads from request
        // 4.
        intent.putExtra("item", id);
        setResult(RESULT_OK, intent);
        finish();
	}
	
	private void toggleMultiSelect() {
		multiSelect = !multiSelect;
		// The refresh applies the new choice mode and row layouts.
		AppUtils.setViewVisible(this, R.id.btn_doneselect, multiSelect);
		AppUtils.setViewVisible(this, R.id.row_multiselect, multiSelect);
		refreshList();
	}
	
	private void registerSyncReceiver() {
		invalidateOptionsMenu();
		// The receiver is created once and reused across resume cycles. A SYNC_SUCCESSFUL
		// broadcast rebuilds the menu so the sync item can update.
		if (syncReceiver == null) {
			syncReceiver = new SyncResultReceiver() {
				@Override
				public void onSyncSuccess() {
					invalidateOptionsMenu();
				}
			};
		}
		IntentFilter intentFilter = new IntentFilter("SYNC_SUCCESSFUL");
		registerReceiver(syncReceiver, intentFilter);
	}
	
	@Override
	protected void refreshList() {
		super.refreshList();
		final ListView list = getListView();
		// Rows do not take focus, so taps reach the list's item click handling. The choice mode
		// follows multiSelect after every refresh.
		list.setItemsCanFocus(false);
		list.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		list.refreshDrawableState();
	}

}
