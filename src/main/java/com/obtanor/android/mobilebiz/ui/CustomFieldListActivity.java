/*
 * Lists one company's custom fields of a given subtype and leads to CustomFieldEditActivity for
 * adding or editing them. loadFields rebuilds the adapter from dataManager on every resume and
 * after each context-menu action, and a view binder fills each row's third line with its applied
 * state. The context menu edits, moves a field up or down, or applies or unapplies it, offering
 * whichever of the last two matches the current state. RESULT_OK is set once in onCreate, so the
 * calling form gets it whatever happens here.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Intent;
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
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

/**
 * The custom fields of one type for the company, in their display order, leading to
 * CustomFieldEditActivity. Extras: "subtype" (1 document body, 2 document columns, 3 customers
 * and vendors, 4 items, 6 projects, 7 company) and an optional "recordtype" (the record type the
 * list was opened from, for example "item" or "invoice"), which a new field applies to. Applied
 * fields come first; the context menu moves a field or applies it to the company or not.
 */
public class CustomFieldListActivity extends BaseSimpleListActivity_ {

    /**
     * A value not named in getTitleId falls back to the body-fields title but is still passed
     * unchanged to the queries and the editor.
     */
    private int subtype = 1;
    /**
     * Null when not passed; only a non-blank value is forwarded to the editor.
     */
    private String recordType;
    /**
     * Replaced on every loadFields call, and each new cursor is handed to startManagingCursor.
     */
    private Cursor fieldCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customfield_list);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            subtype = extras.getInt("subtype", 1);
            recordType = extras.getString("recordtype");
        }
        setTitle(getTitleId());
        registerForContextMenu(getListView());
        // Hosts with custom-field forms reload their fields on any result from this list.
        setResult(RESULT_OK);
    }

    private int getTitleId() {
        switch (subtype) {
            case 2:
                return R.string.custom_column_fields;
            case 3:
                return R.string.custom_entity_fields;
            case 4:
                return R.string.custom_item_fields;
            case 6:
                return R.string.custom_project_fields;
            case 7:
                return R.string.custom_company_fields;
            default:
                return R.string.custom_body_fields;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fields added or edited in the editor show up when this list comes back.
        loadFields();
    }

    private void loadFields() {
        // Fields are queried by subtype and the company's user id.
        fieldCursor = dataManager.queryCustomFields(subtype, company.getUserId());
        startManagingCursor(fieldCursor);
        // cf_name and cf_desc fill the first two lines; _id is mapped to text3 only so that the
        // binder is called for that view.
        SimpleCursorAdapter fields = new SimpleCursorAdapter(this, R.layout.list_item_simple, fieldCursor,
                new String[] { "cf_name", "cf_desc", "_id" }, new int[] { R.id.text1, R.id.text2, R.id.text3 });
        fields.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The third line tells whether the field is applied to this company.
                if (view.getId() == R.id.text3) {
                    // One database lookup is made for every row that is bound.
                    boolean applied = dataManager.isCustomFieldApplied(AppUtils.getLongColumn(cursor, "_id"), company.getUserId());
                    ((TextView) view).setText(applied ? R.string.customfield_applied_lbl : R.string.customfield_not_applied_lbl);
                    return true;
                }
                // Returning false lets the adapter bind the other two columns itself.
                return false;
            }
        });
        setListAdapter(fields);
        TextView empty = (TextView) findViewById(android.R.id.empty);
        // The text is set only when the layout provides the standard empty view.
        if (empty != null) {
            empty.setText(R.string.customfield_list_empty);
        }
    }

    /**
     * Opens the field editor: action 1 adds a field of this type, action 2 edits the given field.
     */
    private void openEditor(int action, long fieldId) {
        Intent intent = new Intent(this, CustomFieldEditActivity.class);
        intent.putExtra("action", action);
        // The id is 0 when adding a new field.
        intent.putExtra("id", fieldId);
        intent.putExtra("subtype", subtype);
        if (AppUtils.isNotBlank(recordType)) {
            // The record type is sent as a one-element array.
            intent.putExtra("recordtype", new String[] { recordType });
        }
        startActivity(intent);
    }

    public void onAddClick(View v) {
        openEditor(1, 0);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A tap edits, just like the first context-menu item.
        openEditor(2, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(R.string.actions_hdr);
        menu.add(0, 1, 0, R.string.action_edit_lbl);
        menu.add(0, 2, 0, R.string.customfield_move_up_menu);
        menu.add(0, 3, 0, R.string.customfield_move_down_menu);
        // The last item depends on the current state: id 4 applies the field and id 5 unapplies
        // it.
        boolean applied = dataManager.isCustomFieldApplied(info.id, company.getUserId());
        menu.add(0, applied ? 5 : 4, 0, applied ? R.string.customfield_unapply_menu : R.string.customfield_apply_menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 1:
                openEditor(2, info.id);
                return true;
            case 2:
            case 3:
                // Item 2 passes true to move up and item 3 false to move down; the reload shows
                // the new order.
                dataManager.moveCustomField(info.id, subtype, item.getItemId() == 2, company.getUserId());
                loadFields();
                return true;
            case 4:
            case 5:
                // Item 4 passes true to apply and item 5 false to unapply; a false return shows
                // the failure toast, and the list reloads either way.
                if (!dataManager.setCustomFieldApplied(info.id, company.getUserId(), item.getItemId() == 4)) {
                    AppUtils.showToast(this, getString(R.string.customfield_apply_failed_msg));
                }
                loadFields();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.btn_new)
                .setIcon(R.drawable.actbar_content_new)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                onAddClick(null);
                return true;
            // Up only finishes; the RESULT_OK set in onCreate goes back to the caller.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
