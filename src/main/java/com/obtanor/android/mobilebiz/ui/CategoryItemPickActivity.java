/*
 * Shows categories in a searchable list and hands the chosen one back to the calling screen as a
 * result. The base class drives searching through queryAll and queryCursor and binds rows with
 * createAdapter. A list click, the None button or a newly created category each end in setResult
 * and finish.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

/**
 * Lets the user pick a category and returns it to the caller.
 */
public class CategoryItemPickActivity extends BaseSearchableListActivity {
	
	@Override
	protected SimpleCursorAdapter createAdapter() {
		// The "name" column fills text1 and "type" fills text2, so both arrays must keep the same
		// length and order.
		String[] mAdapterKeys = new String[] {"name", "type" };
        int[] mAdapterFields = new int[] {R.id.text1, R.id.text2};
        return new SimpleCursorAdapter(this, R.layout.simple_list_item_1, cursor, mAdapterKeys, mAdapterFields);
	}

	@Override
	protected Cursor queryAll() {
		return session.getCategories(company, 1, null);
	}

	@Override
	protected Cursor queryCursor(String query) {
		return session.getCategories(company, 1, query);
	}
	
	/**
	 * Returns the chosen category to the caller and closes the screen.
	 */
	private void returnCategory(long id, String name) {
		Intent i = new Intent();
		// Callers read the id from "category" and the label from "categoryname"; onNoneClick uses
		// the same keys.
		i.putExtra("category", id);		
		i.putExtra("categoryname", name);
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Matches the 1 that the add and new buttons pass to AppUtils.openCategoryNew.
	 */
	private static final int CATEGORY_NEW_REQUEST = 1;
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
			case (CATEGORY_NEW_REQUEST): {
				if (intent != null) {
					long id = intent.getLongExtra("category", 0);
					// Only an id above zero counts as a created category, so an empty reply leaves
					// the picker open.
					if (id > 0) {
						// Re-reads the row so the returned id and name come from the stored record
						// rather than from the reply extras.
						Cursor c = session.queryCategory(id);
						try {
							if (c.moveToFirst()) {
								returnCategory(AppUtils.getLongColumn(c, "_id"), 
										AppUtils.getStringColumn(c, "name"));
							}
						} finally {
							c.close();
						}
					}
				}
				break;
			}
		}
		
	}

	@Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_category_pick);
        if (!SyncDeviceMatcher.isStandardDevice(this)) {
        	AppUtils.setViewVisible(this, R.id.btn_add, false);
        }
        inflateHeader(R.layout.row_countbox);
        View v = findViewById(R.id.header);
        if (v != null) {
        	v.setBackgroundResource(Screens.getSolidColorBackground(this));
        }
        registerForContextMenu(getListView());
        initSearchBox();
    }
	
    @Override
    protected void onResume() {
        super.onResume();
        // Requerying on every resume picks up categories added elsewhere.
        refreshList();

    }
    
	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		// The name comes from the adapter row at position minus one, one before the clicked list
		// position, while the clicked id is returned as is.
		Cursor c = (Cursor)getListAdapter().getItem(position - 1);
		returnCategory(id, AppUtils.getStringColumn(c, "name"));
	}    	

	@Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
       
    }
	
	/**
	 * Opens the lists menu and closes this screen.
	 */
	public void onListClick(final View v) {
		AppUtils.openListsMenu(this);
		finish();
	}
	
	/**
	 * Handle Add button click.
	 */
	@Override
	public void onAddClick(final View v) {
		AppUtils.openCategoryNew(this, 1);		
	}
	
	/**
	 * Handle New button click.
	 */
	public void onNewClick(final View v) {
		AppUtils.openCategoryNew(this, 1);
	}
	
	/**
	 * Handle None button click.
	 */
	public void onNoneClick(final View v) {
		Intent i = new Intent();
		// Returns id 0 with an empty name so the caller can clear its category.
		i.putExtra("category", 0);
		i.putExtra("categoryname", "");
		setResult(RESULT_OK, i);
		finish();
	}
}
