/*
 * Lists the payment methods of the current company, with a search box, a header row and a
 * long-press menu to edit or delete. Rows come from searchPayMethods, with a null filter for the
 * full list or with the search text. Add is shown only on the default sync device, and Delete is
 * left out of the menu for system rows. Deletion first tries a normal removal. On
 * NotFoundException, dialog 1 offers to force it, using the id held in selectedId, which survives
 * recreation through the saved instance state.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.NotFoundException;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

/**
 * Display list of all stored PaymentMethods for the current Company.
 */
public class PaymethodsActivity extends BaseSearchableListActivity_ {

    /**
     * Id of the row picked for deletion. The dialog's Yes button reads it after the context menu
     * call has returned, and it is saved across recreation.
     */
    private long selectedId;

    @Override
    protected void onCreate(Bundle icicle) {
        // The theme is set before super.onCreate so it applies to every view inflated afterwards.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(icicle);

        ActionBar actionBar = getActionBar();
        // No Up arrow on this screen. The logo is shown or hidden according to
        // Screens.isLogoShown.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));

        // Null on a first launch. Otherwise it restores the id saved in onSaveInstanceState.
        if (icicle != null) {
            selectedId = icicle.getLong("selectedId");
        }

        setContentView(R.layout.activity_paymethod_list);
        setTitle(R.string.payment_methods_hdr);

        // header row
        inflateHeader(R.layout.row_countbox);

        // Long-pressing a row builds its menu in onCreateContextMenu.
        registerForContextMenu(getListView());

        initSearchBox();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("selectedId", selectedId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Add").setIcon(R.drawable.actbar_content_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 2, 0, "Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        boolean isPrimary = SyncDeviceMatcher.isDefaultDevice(this);
        // Add appears only when this device is the default sync device. Cancel is always visible.
        menu.findItem(1).setVisible(isPrimary);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 1:
                onAddClick(null);
                break;
            case 2:
                onCancelClick(null);
                break;
            // A home item event leads back to the home screen.
            case android.R.id.home:
                AppUtils.restartToHome(this);
                break;
        }
        // Returns true for every id, consuming even items that match no case.
        return true;
    }

    /**
     * Opens the lists menu and finishes, so this list does not remain on the back stack.
     */
    public void onListClick(View view) {
        // Go back to lists menu, finishing this activity.
        AppUtils.openListsMenu(this);
        finish();
    }

    @Override
    protected void onListItemClick(ListView lv, View view, int position, long id) {
        // The id is the _id of the tapped row, which the editor loads as an existing record.
        super.onListItemClick(lv, view, position, id);
        // start editor
        AppUtils.openPaymethodEdit(this, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Position 0 gets no menu items. With the header row added in onCreate, that position is
        // the header.
        if (info.position > 0) {
            menu.setHeaderTitle(R.string.actions_hdr);
            menu.add(0, 1, 0, R.string.action_edit_lbl).setIcon(R.drawable.ic_menu_edit);
            // The list counts the header as a position but the adapter does not, hence the minus
            // one. A long-press on the first payment method gives position 1 and adapter item 0.
            // The result is the adapter's cursor moved to that row.
            Cursor item = (Cursor)adapter.getItem(info.position - 1);
            // System rows get only Edit. Others also get Delete, which uses group 1 and order 1 so
            // it sorts after Edit.
            if (!AppUtils.getBooleanColumn(item, "issystem")) {
                menu.add(1, 2, 1, R.string.action_delete_lbl).setIcon(R.drawable.ic_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
            case 1:
                // The editor receives info.id, so the row the cursor is moved to does not affect
                // which record opens.
                cursor.moveToPosition(info.position);
                // open edit activity
                AppUtils.openPaymethodEdit(this, info.id);
                return true;
            case 2:
                // The id is stored before the attempt, so dialog 1 can force the same record if
                // this attempt throws.
                selectedId = info.id;
                try {
                    // Passing false requests a normal delete. On success the list is reloaded; on
                    // NotFoundException the dialog is shown instead.
                    session.deletePaymentMethod(selectedId, false);
                    // requery adapter items
                    refreshList();
                } catch (NotFoundException e) {
                    // deletion refused; ask whether to force it
                    showDialog(1);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * showDialog creates this dialog once and reuses it. The Yes handler therefore reads
     * selectedId when clicked, not when built, so a later deletion targets the current row.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1: {
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.dialog_cannot_delete_paymethod)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Passing true forces the delete. A NotFoundException is
                                    // ignored, and the toast and refresh still run.
                                    session.deletePaymentMethod(selectedId, true);
                                } catch (NotFoundException e) {}
                                AppUtils.showToast(PaymethodsActivity.this, getString(R.string.record_deleted_msg));
                                refreshList();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // do nothing
                            }
                        })
                        .create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected Cursor queryAll() {
        // A null filter returns every payment method of the company.
        return session.searchPayMethods(company, null);
    }

    @Override
    protected Cursor queryCursor(String filter) {
        // Receives the search text; it uses the same company scope as queryAll.
        return session.searchPayMethods(company, filter);
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        // The column name fills text1 and description fills text2, matched by array position.
        String[] from = new String[] {
                "name",
                "description",
        };
        int[] to = new int[] {R.id.text1, R.id.text2};
        // The adapter is built on the base class's cursor field, which must be set before this is
        // called.
        return new SimpleCursorAdapter(this, R.layout.row_2col, cursor, from, to);
    }

    /**
     * Opens the editor with no id, so it starts in add mode with recordId 0.
     */
    @Override
    public void onAddClick(View view) {
        // Open the editor, with no record id.
        AppUtils.openPaymethodEdit(this);
    }

}
