/*
 * Shows a searchable list of customers or vendors and either opens a contact's view or, in select
 * mode, hands the tapped id back to the caller. The base class drives the list through
 * createAdapter, queryCursor and queryAll, and this class picks the vendor or customer query by
 * type. Select mode drops the context menu, the action-bar search and sync, lets Back and Up
 * finish without a result, and passes a contact created in ContactEditActivity straight back as
 * the selection. The list reloads in onResume and after each successful-sync broadcast, and the
 * scroll position is kept across pauses and rotation.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSearchableListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPrompt;
import com.obtanor.android.mobilebiz.synch.SyncResultReceiver;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

/**
 * Customer or vendor list. The "type" extra picks the list (1 vendors, 2 customers, the default);
 * "action" 5 turns on pick mode, where a tapped contact is returned to the caller under the
 * "customer" extra.
 */
public class ContactsActivity extends BaseSearchableListActivity_ {

    /** Request code of the contact editor started from this list. */
    private static final int REQUEST_NEW_CONTACT = 4;

    /**
     * After onCreate only 1 or 2 remain; every other value becomes 2.
     */
    private int type = 2;
    /**
     * Stays 0 when no "action" extra is given; only 5 means select mode.
     */
    private int action = 0;
    private NavigationMenu navigationMenu;
    /**
     * Created once, registered in onResume and unregistered in onPause.
     */
    private SyncResultReceiver syncReceiver;
    /**
     * First visible row: taken in onPause, saved across rotation and restored after the reload in
     * onResume.
     */
    private int listPosition = 0;

    private boolean isSelectMode() {
        // Only action 5 turns on select mode, as in the item list.
        return action == 5;
    }

    private boolean isVendorList() {
        return type == 1;
    }

    @Override
    protected CursorAdapter createAdapter() {
        return new ContactCursorAdapter(this, cursor);
    }

    /**
     * One row per contact: name, email, phone and bill-to address.
     */
    class ContactCursorAdapter extends CursorAdapter {

        public ContactCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.text1)).setText(AppUtils.getStringColumn(cursor, "entityid"));
            ((TextView) view.findViewById(R.id.text2)).setText(AppUtils.getStringColumn(cursor, "email"));
            ((TextView) view.findViewById(R.id.text3)).setText(AppUtils.getStringColumn(cursor, "phone"));
            // The null check lets the row work when the inflated layout has no fourth text view.
            TextView line4 = (TextView) view.findViewById(R.id.text4);
            if (line4 != null) {
                line4.setText(AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, "billto")));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_item_simple, null);
        }
    }

    /**
     * Vendors or customers whose name or email contains the text.
     */
    @Override
    protected Cursor queryCursor(String name) {
        // A null name stands for the unfiltered list, as queryAll uses it.
        return isVendorList() ? session.queryVendors(company, name) : session.queryCustomers(company, name);
    }

    /**
     * Every vendor or customer of the company.
     */
    @Override
    protected Cursor queryAll() {
        return queryCursor(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt without a default gives 0, so a missing "action" leaves select mode off.
            action = extras.getInt("action");
            type = extras.getInt("type", 2);
        }
        // Any type other than vendor lists customers.
        if (type != 1) {
            // Example: type 0 or 3 becomes 2, so the title, queries and drawer entry are those for
            // customers.
            type = 2;
        }
        if (savedInstanceState != null) {
            // Restores the scroll position saved in onSaveInstanceState.
            listPosition = savedInstanceState.getInt("currentPosition");
        }

        setContentView(R.layout.activity_contact_list);

        final ActionBar bar = getActionBar();
        // Select mode shows Up and never registers the context menu, so a long press does nothing
        // there.
        if (isSelectMode()) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(false);
        } else {
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
            registerForContextMenu(getListView());
        }
        setTitle(isVendorList() ? R.string.title_vendors : R.string.title_customers);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initSearchBox();
        // The drawer marks the customer (12) or vendor (14) entry.
        navigationMenu = createDialog(this, Integer.valueOf(isVendorList() ? 14 : 12));
        getListView().setFastScrollEnabled(true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // In select mode a tap returns the id instead of opening the contact.
        super.onListItemClick(l, v, position, id);
        if (isSelectMode()) {
            finishWithContact(id);
            return;
        }
        // The list's type is passed on so the view opens the contact as a vendor or customer.
        AppUtils.openContactView(this, id, type, null);
    }

    /**
     * Returns the chosen contact to the caller under the "customer" extra, the key every pick
     * caller reads (vendors included).
     */
    private void finishWithContact(long id) {
        Intent intent = new Intent();
        intent.putExtra("customer", id);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens the contact editor for a new contact of this list's type. In pick mode the saved
     * contact comes back and is returned at once as the selection.
     */
    public void onNewClick(View view) {
        // Action 1 with this list's type makes the editor start a new contact with the matching
        // role checked.
        Intent intent = new Intent(this, ContactEditActivity.class);
        intent.putExtra("action", 1);
        intent.putExtra("type", type);
        if (isSelectMode()) {
            // "pick" makes the editor return the new id with RESULT_OK, which onActivityResult
            // then passes on as this list's selection.
            intent.putExtra("pick", true);
            startActivityForResult(intent, REQUEST_NEW_CONTACT);
        } else {
            // Outside select mode the new contact appears through the reload in onResume.
            startActivity(intent);
        }
    }

    @Override
    public void onAddClick(View view) {
        onNewClick(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Drawer results are forwarded before the editor result is handled.
        if (navigationMenu != null) {
            navigationMenu.onActivityResult(requestCode, resultCode, data);
        }
        // A cancelled editor, missing data or an id of 0 leaves this list open in select mode.
        if (requestCode == REQUEST_NEW_CONTACT && resultCode == RESULT_OK && data != null) {
            long id = data.getLongExtra("customer", 0);
            if (id > 0) {
                finishWithContact(id);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!isSelectMode()) {
            menu.setHeaderTitle(R.string.actions_hdr);
            // Items 1 edit and 2 delete match the ids handled in onContextItemSelected.
            menu.add(0, 1, 0, R.string.action_edit_lbl);
            // Deleting is offered on the standard device only, as in the item list.
            if (SyncDeviceMatcher.isStandardDevice(this)) {
                menu.add(0, 2, 0, R.string.contact_delete_menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the row id of the long-pressed contact.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 1:
                Intent intent = new Intent(this, ContactEditActivity.class);
                intent.putExtra("action", 2);
                intent.putExtra("contact", info.id);
                intent.putExtra("type", type);
                startActivity(intent);
                return true;
            case 2:
                // Unlike the editor, this delete asks for no confirmation.
                try {
                    // A contact used on transactions is refused with a message.
                    boolean deleted = session.deleteCustomer(info.id);
                    AppUtils.showToast(this, getString(deleted ? R.string.contact_delete_success_msg
                            : R.string.contact_delete_failed_msg));
                } catch (Exception e) {
                    AppUtils.showToast(this, e.getMessage());
                }
                // The list reloads after success, refusal or error alike.
                reloadList();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action-bar search view is only added in list mode. Select mode uses the search box
        // of the layout.
        if (!isSelectMode()) {
            // The action bar's themed context makes the search view match the bar.
            SearchView searchView = new SearchView(getActionBar().getThemedContext());
            searchView.setQueryHint(getString(R.string.type_to_search_label));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke stores the text in filter, runs the adapter's filter query
                    // and then refreshes the count.
                    filter = newText;
                    adapter.getFilterQueryProvider().runQuery(newText);
                    updateCount();
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the search view's default handling.
                    return false;
                }
            });
            menu.add(0, 3, 0, R.string.type_to_search_label)
                    .setIcon(R.drawable.actbar_action_search)
                    .setActionView(searchView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        // New is offered in both modes; the sync item below only in list mode.
        menu.add(0, 1, 0, R.string.btn_new)
                .setIcon(R.drawable.actbar_content_new)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (!isSelectMode()) {
            menu.add(0, 2, 0, R.string.contact_sync_menu)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in select mode finishes without a result, so the caller gets RESULT_CANCELED.
                if (isSelectMode()) {
                    finish();
                } else {
                    // Up from the list first offers a sync and returns to the home screen once
                    // that is done.
                    new SyncPrompt(this).syncIfNeeded(true, new SyncPrompt.CompletionCallback() {
                        @Override
                        public void onDone() {
                            AppUtils.restartToHome(ContactsActivity.this);
                        }
                    });
                }
                return true;
            case 1:
                onNewClick(null);
                return true;
            case 2:
                AppUtils.startSynchAction(this, "1");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Select mode returns without a result; the list goes through the sync prompt.
        if (isSelectMode()) {
            finish();
        } else {
            // Back from the list goes through the sync prompt before finishing.
            new SyncPrompt(this).syncAndFinish();
        }
    }

    private void registerSyncReceiver() {
        // The receiver is built once and registered again on every resume.
        if (syncReceiver == null) {
            // A successful sync reloads the list so contacts from the cloud show up.
            syncReceiver = new SyncResultReceiver() {
                @Override
                public void onSyncSuccess() {
                    reloadList();
                }
            };
        }
        // It only receives the "SYNC_SUCCESSFUL" broadcast while this screen is resumed.
        registerReceiver(syncReceiver, new IntentFilter("SYNC_SUCCESSFUL"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        listPosition = getListView().getFirstVisiblePosition();
        try {
            // unregisterReceiver throws when the receiver is not registered; the exception is
            // swallowed so pausing always completes.
            unregisterReceiver(syncReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Contacts added or edited in the editor show up when this list comes back.
        reloadList();
        // The scroll position is restored after the reload so it applies to the new rows.
        getListView().setSelection(listPosition);
        registerSyncReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the position taken in the last onPause.
        outState.putInt("currentPosition", listPosition);
    }
}
