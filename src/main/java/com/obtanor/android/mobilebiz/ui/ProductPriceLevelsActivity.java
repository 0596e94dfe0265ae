/*
 * Lists the price levels for one record, with a header row above the rows. Each row shows the
 * level's name, percent, calculated price and id from the cursor that dataManager.queryPriceLevels
 * returns. onCreate reads the record id, adds the header and loads the list. Tapping a row opens
 * the price-level editor for that row's _id.
 */
package com.obtanor.android.mobilebiz.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ProductPriceLevelsActivity extends BaseSimpleListActivity {

	/**
	 * Record id from the "recordid" extra that scopes the price-level query. It stays 0 when the
	 * intent has no extras.
	 */
	private long recordId;
    /**
     * Default-locale formatter, used only by the view binder for the percent column.
     */
    DecimalFormat priceFormat = (DecimalFormat) NumberFormat.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_generic_tab_list);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            recordId = extras.getLong("recordid");
        }

        registerForContextMenu(getListView());
		
        addListHeader(R.layout.row_header_pricelevel);

		loadPriceLevels();
	}

	private void loadPriceLevels() {
		Cursor cursor = dataManager.queryPriceLevels(company, recordId);
		// The activity manages this cursor's lifecycle, so loadPriceLevels never closes it.
		startManagingCursor(cursor);
		// from and to pair by position: pl_name fills text1, pl_pct fills text2, calculatedprice
		// fills text3 and _id fills text4.
		String[] from = new String[] { "pl_name", "pl_pct", "calculatedprice", "_id" };
		int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item_pricelevel, cursor,
				from, to);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only the percent view is bound by hand. For example, 12.5 becomes "12.5 %" in a
                // locale with a dot decimal separator. Returning false for other views lets the
                // adapter bind their column text itself.
                if (view.getId() == R.id.text2) {
                    double val = cursor.getDouble(cursor.getColumnIndex("pl_pct"));
                    ((TextView) view).setText(priceFormat.format(val) + " %");
                    return true;
                }
                return false;
            }
        });
		setListAdapter(adapter);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
        // the list header takes position 0
        Cursor c = (Cursor)getListAdapter().getItem(position-1);
        // The item is the adapter's cursor moved to the tapped row, so its _id names the price
        // level to open.
        long plId = AppUtils.getLongColumn(c, "_id");

        AppUtils.openPriceLevelEdit(this, plId);
    }

	public void onAddClick(View view) {
	}

}
