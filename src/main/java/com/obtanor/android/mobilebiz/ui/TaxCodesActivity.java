/*
 * Lists the current company's tax codes under a search box. Each row shows the tax code's name and
 * its rate formatted as a percentage. queryAll and queryCursor supply the cursors to the
 * searchable list base class, and createAdapter supplies the row binding. onResume calls
 * refreshList each time the screen comes to the front, so changes made in the editor appear.
 * Tapping a row, or choosing Edit from the long-press menu, opens the editor by row id. Delete
 * removes the row through the session straight away and refreshes the list. The Add item is shown
 * only on the default sync device.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TaxCodesActivity extends BaseSearchableListActivity_ {

	/**
	 * These ids serve both the options menu and the long-press context menu. MENU_EDIT and
	 * MENU_DELETE appear only in the context menu.
	 */
	private static final int MENU_ADD = 1;
	private static final int MENU_EDIT = 2;
	private static final int MENU_DELETE = 3;
	private static final int MENU_CANCEL = 4;
	
    /**
     * We will use this textFormatter to present numbers of this screen.
     */
    DecimalFormat rateFormat = (DecimalFormat) NumberFormat.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));

        setContentView(R.layout.activity_taxcode_list);
        setTitle(R.string.title_taxcodes);

        // Preparing header
        inflateHeader(R.layout.row_countbox);

        // Long-press actions on list rows
        registerForContextMenu(getListView());

        // Preparing search box
        initSearchBox();
    }

    @Override
    protected void onResume() {
        // Reloading here rather than in onCreate means that returning from the editor shows
        // inserted, changed or deleted rows.
        super.onResume();
        
		// Applying to List Adapter
		refreshList();
    }

    /**
     * Opens the lists menu and finishes, so this screen does not stay behind it.
     */
    public void onListClick(View v) {
        AppUtils.openListsMenu(this);
        finish();
    }

    @Override
    public void onAddClick(View v) {
        // The cast selects the openTaxCodeEditor overload that takes an Integer.
        AppUtils.openTaxCodeEditor(this, (Integer) null);
    }

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
        // id is the row id the adapter reads from the cursor's _id column. The editor receives it
        // as its "id" extra.
        AppUtils.openTaxCodeEdit(this, id);
    }

    /**
     * Creates the menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD, 0, "Add")
			.setIcon(R.drawable.actbar_content_new)			
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_CANCEL, 0, "Cancel")
			.setIcon(R.drawable.actbar_content_remove)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        // Only Add depends on the default sync device; Cancel is always shown.
        menu.findItem(MENU_ADD).setVisible(SyncDeviceMatcher.isDefaultDevice(this));

        return true;
    }

    /**
     * Handles item selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            
        // Home restarts to the home screen, then breaks out to the final return true.
        case android.R.id.home:
			// app icon in action bar clicked
			AppUtils.restartToHome(this);
			break;

            case MENU_ADD:
                onAddClick(null);
                return true;
                
            case MENU_CANCEL:
                onCancelClick(null);
                return true;
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    	menu.setHeaderTitle(R.string.actions_hdr);
    	menu.add(0, MENU_EDIT, 0, R.string.action_edit_lbl)
            .setIcon(R.drawable.ic_menu_edit);
    	// Delete is placed in group 1 with order 1, so it follows Edit in the menu.
    	menu.add(1, MENU_DELETE, 1, R.string.action_delete_lbl)
            .setIcon(R.drawable.ic_menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
    	// info.id and info.position both refer to the long-pressed row.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        switch (aItem.getItemId()) {
			case MENU_DELETE:
		    	// Deletes by row id and reloads the list so the row disappears at once.
		    	session.deleteTaxCode(info.id);
		    	refreshList();
		    	return true;
				
			case MENU_EDIT:
				int pos = info.position;
				// Moves the shared cursor to the pressed row, but the editor itself is opened by
				// info.id.
				cursor.moveToPosition(pos);
                AppUtils.openTaxCodeEdit(this, info.id);
				return true;
			
			default:
				return super.onContextItemSelected(aItem);
		}
    }

    /**
    * Creates the list adapter showing each tax code's name and rate.
    */
    @Override
    protected SimpleCursorAdapter createAdapter() {
		// Assigning data from cursor to the Array
		String[] cols = new String[] { "name", "rate" };
		int[] ids = new int[] { R.id.text1, R.id.text2 };

		SimpleCursorAdapter res = new SimpleCursorAdapter(this,	R.layout.row_2col, cursor, cols, ids);
		res.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// The tax rate is shown formatted, followed by a percent sign
				if (view.getId() == R.id.text2) {
					// The rate is read as a double. With the default of at most three fraction
					// digits, a stored 7.125 renders as "7.125 %". Every other view returns false
					// and keeps SimpleCursorAdapter's default text binding.
					int i = cursor.getColumnIndex("rate");
					double d = cursor.getDouble(i);
					TextView etv = (TextView) view;
					etv.setText(rateFormat.format(d) + " %");
					return true;
				}
				return false;
			}
			
		});
		return res;
	}

	@Override
	protected Cursor queryAll() {
		// Passes null as the search string to the same finder that queryCursor calls with the
		// typed text.
		return session.findTaxCodes(company, null);
	}
    
    @Override
    protected Cursor queryCursor(String searchStr) {
    	Cursor res = session.findTaxCodes(company, searchStr);
		return res;
	}

}
