/*
 * Lists the company's price levels, each row showing its name and percentage, with keyword search,
 * and opens the price level editor on row tap, from the context menu's edit item, or from the Add
 * action. Rows come from session queries scoped to this.company, and the list is requeried on
 * every resume and after a delete. Delete is offered only for levels that are neither base nor
 * custom. It goes ahead only when the session reports the level unused; otherwise a managed alert
 * dialog explains why it was refused. The Add action is shown only on the default sync device.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PriceLevelsActivity extends BaseSearchableListActivity_ {

    /**
     * Id of the managed dialog that showDialog requests and onCreateDialog builds.
     */
    final static int DIALOG_DELETE_FAILED = 1;

    /**
     * Context menu items (edit, delete) and action bar items (add, cancel) take consecutive ids
     * from Menu.FIRST, so each switch can tell them apart.
     */
    final static int MENU_EDIT = Menu.FIRST;
    final static int MENU_DELETE = Menu.FIRST+1;
    final static int MENU_ADD = Menu.FIRST+2;
    final static int MENU_CANCEL = Menu.FIRST+3;

    /**
     * Formats each row's percentage with the default locale's number format; the cast assumes
     * getInstance hands back a DecimalFormat.
     */
    DecimalFormat decimalFormat3 = (DecimalFormat) NumberFormat.getInstance();

    @Override
    protected Cursor queryCursor(String keywords) {
        // Keyword search limited to the current company; queryAll gives the unfiltered list for
        // the same company.
        return session.searchPriceLevels(this.company,keywords);
    }

    @Override
    protected Cursor queryAll() {
        return session.getPriceLevels(this.company);
    }


    @Override
    public void onAddClick(View v) {
        // A null id opens the editor for a new price level rather than an existing one.
        AppUtils.openPriceLevelEditor(this, (Integer) null);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case MENU_EDIT:
                cursor.moveToPosition(info.position);
                AppUtils.openPriceLevelEdit(this, info.id);
                return true;
            case MENU_DELETE:
                // A level that is still referenced elsewhere is kept and the failure dialog is
                // shown; only an unused level is deleted, and the list is then requeried so the
                // row disappears.
                if (session.isPriceUnused(info.id)) {
                    session.deletePriceLevel(info.id);
                    refreshList();
                } else
                    showDialog(DIALOG_DELETE_FAILED);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));

        setContentView(R.layout.activity_pricelevel_list);
        setTitle(R.string.title_pricelevels);
        inflateHeader(R.layout.row_countbox);

        // Enables the long-press menu that onCreateContextMenu builds for each row.
        registerForContextMenu(getListView());

        initSearchBox();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final Cursor item = (Cursor) getListAdapter().getItem(info.position-1);

        // Base and custom levels can be edited but not deleted, so the delete item is added only
        // when both flags are false.
        boolean isBase = AppUtils.getBooleanColumn(item,"pl_isbase");
        boolean isCustom = AppUtils.getBooleanColumn(item,"pl_iscustom");
        menu.setHeaderTitle(R.string.actions_hdr);
        menu.add(0, MENU_EDIT, 0, R.string.action_edit_lbl).setIcon(R.drawable.ic_menu_edit);
        if (!(isBase || isCustom))
            menu.add(1, MENU_DELETE, 1, R.string.action_delete_lbl).setIcon(R.drawable.ic_menu_delete);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_DELETE_FAILED:
                dialog =  new AlertDialog.Builder(PriceLevelsActivity.this)
                        .setTitle("Alert")
                        .setMessage("Cannot delete. Price level is referred by other records.")
                        .setNegativeButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // Empty listener: the OK button only closes the alert.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create();
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD, 0, "Add").setIcon(R.drawable.actbar_content_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0,MENU_CANCEL,0,"Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Adding price levels is allowed only on the default sync device, while Cancel stays
        // visible on every device.
        boolean main = SyncDeviceMatcher.isDefaultDevice(this);
        menu.findItem(MENU_ADD).setVisible(main);
        return true;
    }

    public void onListClick(View v) {
        AppUtils.openListsMenu(this);
        this.finish();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        AppUtils.openPriceLevelEdit(this, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:
                onAddClick(null);
                break;
            case MENU_CANCEL:
                onCancelClick(null);
                break;
            case android.R.id.home:
                AppUtils.restartToHome(this);
                break;
        }
        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requeries on each resume so changes made in the editor show once the user comes back.
        refreshList();
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        String[] from = new String[] { "pl_name" };
        int[] to = new int[] { R.id.text1 };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.simple_list_item_1, cursor, from, to);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
                // Returning false leaves any other view to the adapter's default binding.
                if (aView.getId () != R.id.text1)
                    return false;

                String name = AppUtils.getStringColumn(aCursor, "pl_name");
                double pct = AppUtils.getDoubleColumn(aCursor, "pl_pct");

                TextView tv=(TextView)aView;
                // Example: name Retail with pct 12.5 gives "Retail  12.5 %" in an English locale,
                // with two spaces before the number.
                tv.setText(name+"  "+decimalFormat3.format(pct)+" %");
                return true;
            }
        });
        return adapter;
    }
}
