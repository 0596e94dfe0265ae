/*
 * Shows a searchable list of payment terms belonging to the current company user and sends row
 * taps to the payment term editor. The base list class gets its rows from queryAll or queryCursor
 * and its adapter from createAdapter. Deleting from the long-press menu first tries a normal
 * delete. If that throws NotFoundException, dialog 1 asks whether to force it. The chosen row id
 * is held in selectedId across those two steps and is saved with the instance state, so the dialog
 * still knows which record to remove after the activity is recreated.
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

/**
 * List Payment Terms, allow adding, editing, and deleting.
 * Editing handled by the Edit Activity class.
 */
public class PaymentTermsActivity extends BaseSearchableListActivity_ {

    /**
     * Id of the row picked for deletion. It is kept as a field because the dialog's Yes button
     * reads it later, after the context menu call has returned.
     */
    private long selectedId;

    @Override
    protected void onCreate(Bundle icicle) {
        // The theme is applied before super.onCreate so it is in place before any view is
        // inflated.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(icicle);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        // The bundle is null on a first launch. After recreation it holds the id stored by
        // onSaveInstanceState.
        if (icicle != null) {
            selectedId = icicle.getLong("selectedId");
        }

        setContentView(R.layout.activity_payterm_list);
        setTitle(R.string.title_payterms);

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
        // Item id 1 here is the id that case 1 in onOptionsItemSelected matches.
        menu.add(0, 1, 0, "Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 1:
                onCancelClick(null);
                break;
            // The Up arrow, enabled in onCreate, leads to the home screen rather than back to the
            // previous screen.
            case android.R.id.home:
                AppUtils.restartToHome(this);
                break;
        }
        // Returns true for every item id, so the event is consumed even when no case matches.
        return true;
    }

    /**
     * Opens the lists menu and then finishes, so this list does not stay on the back stack.
     */
    public void onListClick(View view) {
        // Go back to lists menu, finishing this activity.
        AppUtils.openListsMenu(this);
        finish();
    }

    @Override
    protected void onListItemClick(ListView lv, View view, int position, long id) {
        super.onListItemClick(lv, view, position, id);
        // start editor
        AppUtils.openPaymentTermEditor(this, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Position 0 gets no menu items. With the header row added in onCreate, that position is
        // the header rather than a payment term.
        if (info.position > 0) {
            menu.setHeaderTitle(R.string.actions_hdr);
            // The ids 1 (edit) and 2 (delete) are the values switched on in onContextItemSelected.
            menu.add(0, 1, 0, R.string.action_edit_lbl).setIcon(R.drawable.ic_menu_edit);
            menu.add(0, 2, 0, R.string.action_delete_lbl).setIcon(R.drawable.ic_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
            case 1:
                // The editor is opened with info.id, not with the row the cursor is moved to.
                cursor.moveToPosition(info.position);
                // open edit activity
                AppUtils.openPaymentTermEditor(this, info.id);
                return true;
            case 2:
                // The id is stored before the delete attempt, so the force-delete dialog can use
                // it if this attempt fails.
                selectedId = info.id;
                try {
                    // Passing false requests a normal delete. It either succeeds and the list is
                    // reloaded, or it throws and falls through to the dialog.
                    session.deleteTerms(selectedId, false);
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
     * showDialog creates this dialog once and reuses it. That is why the Yes handler reads the
     * selectedId field at click time instead of copying it when the dialog is built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1: {
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.dialog_cannot_delete_payterm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Passing true forces the delete. A NotFoundException is
                                    // swallowed, and the toast and refresh still run.
                                    session.deleteTerms(selectedId, true);
                                } catch (NotFoundException e) {}
                                AppUtils.showToast(PaymentTermsActivity.this, getString(R.string.record_deleted_msg));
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
        // Unfiltered rows are all terms for the company's user id.
        return session.getTerms(company.getUserId());
    }

    @Override
    protected Cursor queryCursor(String filter) {
        // Called with the search text; it is scoped to the same user id as queryAll.
        return session.queryTerms(company.getUserId(), filter);
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        // The column t_name fills text1 and t_desc fills text2, matched by array position.
        String[] from = new String[] {
                "t_name",
                "t_desc"
        };
        int[] to = new int[] {R.id.text1, R.id.text2};
        // Builds the adapter on the base class's cursor field, so that cursor must already exist
        // when this is called.
        return new SimpleCursorAdapter(this, R.layout.simple_list_item_1, cursor, from, to);
    }

    /**
     * Called with a null view by the base class or a layout. It opens the editor without an id,
     * which the editor treats as a new record.
     */
    @Override
    public void onAddClick(View view) {
        // Open the editor, with no record id.
        AppUtils.openPaymentTermEdit(this);
    }

}
