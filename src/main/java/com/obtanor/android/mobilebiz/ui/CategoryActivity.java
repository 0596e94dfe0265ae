/*
 * Lists the company's categories in a searchable list and opens the editor to add or change one.
 * queryAll and queryCursor supply the cursors for no filter and for a search string. Both call
 * session.getCategories with type 1, while the "type" extra only chooses the title. The list is
 * refreshed in every onResume, so changes made in the editor show on return.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

public class CategoryActivity extends BaseSearchableListActivity_ {

	int type;

	@Override
	public void onAddClick(View view) {
		// Opens the new-category screen with request code 1. The refresh in onResume picks up a
		// saved row.
		AppUtils.openCategoryNew(this, 1);
	}
	
    @Override
    protected Cursor queryCursor(String query) {
        return session.getCategories(company, 1, query);
    }

    @Override
    protected Cursor queryAll() {
        return session.getCategories(company, 1, null);
    }

    /**
     * Called when the activity is first created. This is where you should
     * do all of your normal static set up: create views, bind data to lists,
     * and so on.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	Screens.applyThemeFromPreferences(this);
        
		super.onCreate(savedInstanceState);
        
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));

        setContentView(R.layout.activity_category_list);
		Bundle b = getIntent().getExtras();
		if (b!= null) {
			// getInt returns 0 when "type" is absent. With no extras at all, type also stays 0,
			// which selects the general title.
			type = b.getInt("type");
		}
        updateTitle();
        
        inflateHeader(R.layout.row_countbox);

        // Lets list rows open a context menu on long press.
        registerForContextMenu(getListView());
        
        initSearchBox();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "Add").setIcon(R.drawable.actbar_content_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 2, 0, "Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    
		// Add is hidden on devices that are not standard ones. Cancel is always shown.
		boolean standardDevice = SyncDeviceMatcher.isStandardDevice(this);
        menu.findItem(1).setVisible(standardDevice);

		return true;
	}

    public void onListClick(View view) {
        AppUtils.openListsMenu(this);
        finish();
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The id is the cursor row's _id, which SimpleCursorAdapter requires, and it is passed to
		// the editor.
		AppUtils.openCategoryEdit(this, id);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every item, so each one is treated as handled here.
		switch (item.getItemId()) {
		case 1:
			onAddClick(null);
			break;

		case 2:
			onCancelClick(null);
			break;
			
		case android.R.id.home:
			AppUtils.restartToHome(this);
			break;
		}

		return true;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so that adds and edits from other screens appear.
        refreshList();
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    // Implementation Methods
    
    private void updateTitle() {
        // Type 1 shows the item-category title. Any other value, including 0, shows the general
        // one.
        if (type != 1) {
            setTitle(R.string.title_categories);
        } else {
            setTitle(R.string.title_categories_item);
        }
    }

	@Override
	protected SimpleCursorAdapter createAdapter() {
        // Binds name to text1 and type to text2 for each row.
        String[] from = new String[] {"name", "type" };
        int[] to = new int[] { R.id.text1, R.id.text2 };
		return new SimpleCursorAdapter(this, R.layout.simple_list_item_1, cursor, from, to);
	}

}
