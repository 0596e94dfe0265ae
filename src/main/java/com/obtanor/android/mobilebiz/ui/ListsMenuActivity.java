package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.SectionedAdapter;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

import java.util.ArrayList;

/**
 * The lists menu: entry to the setup lists (categories, payment terms, payment methods, price
 * levels, tax codes, email and SMS templates), the statuses of each document type and the custom
 * field lists. Built like ManageDataActivity.
 */
public class ListsMenuActivity extends BaseSimpleListActivity_ {

    private NavigationMenu activityResultHandler;

    /**
     * One row: its label and the screen it opens. subtype is the custom-field type and
     * transactionType the document type of a status list.
     */
    static class ListEntry {
        final String label;
        final Class<?> target;
        final String transactionType;
        final int subtype;

        ListEntry(String label, Class<?> target, String transactionType, int subtype) {
            this.label = label;
            this.target = target;
            this.transactionType = transactionType;
            this.subtype = subtype;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityResultHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));

        setContentView(R.layout.activity_menu_lists);
        setTitle(R.string.menu_lists);

        boolean defaultDevice = SyncDeviceMatcher.isDefaultDevice(this);

        ArrayList<ListEntry> lists = new ArrayList<ListEntry>();
        lists.add(new ListEntry(getString(R.string.title_categories), CategoryActivity.class, null, 0));
        lists.add(new ListEntry(getString(R.string.title_payterms), PaymentTermsActivity.class, null, 0));
        lists.add(new ListEntry(getString(R.string.payment_methods_hdr), PaymethodsActivity.class, null, 0));
        lists.add(new ListEntry(getString(R.string.title_pricelevels), PriceLevelsActivity.class, null, 0));
        lists.add(new ListEntry(getString(R.string.title_taxcodes), TaxCodesActivity.class, null, 0));
        lists.add(new ListEntry(getString(R.string.title_email_templates), EmailTemplateActivity.class, null, 0));
        listAdapter.addSection(getString(R.string.menu_lists), new EntryListAdapter(lists));

        ArrayList<ListEntry> statuses = new ArrayList<ListEntry>();
        statuses.add(new ListEntry(getString(R.string.title_status_quote), SalesStatusActivity.class, "estimate", 0));
        statuses.add(new ListEntry(getString(R.string.title_status_salesorder), SalesStatusActivity.class, "salesorder", 0));
        statuses.add(new ListEntry(getString(R.string.title_status_invoice), SalesStatusActivity.class, "invoice", 0));
        statuses.add(new ListEntry(getString(R.string.title_status_cashsale), SalesStatusActivity.class, "cashsale", 0));
        statuses.add(new ListEntry(getString(R.string.title_status_customerpayment), SalesStatusActivity.class, "customerpayment", 0));
        // Purchasing is offered on the default device only, as in the drawer.
        if (defaultDevice) {
            statuses.add(new ListEntry(getString(R.string.title_status_purchaseorder), SalesStatusActivity.class, "purchaseorder", 0));
        }
        listAdapter.addSection(getString(R.string.lists_statuses_hdr), new EntryListAdapter(statuses));

        // Custom fields are defined on the default device only, as in the contact view.
        if (defaultDevice) {
            ArrayList<ListEntry> fields = new ArrayList<ListEntry>();
            fields.add(new ListEntry(getString(R.string.custom_body_fields), CustomFieldListActivity.class, null, 1));
            fields.add(new ListEntry(getString(R.string.custom_column_fields), CustomFieldListActivity.class, null, 2));
            fields.add(new ListEntry(getString(R.string.custom_entity_fields), CustomFieldListActivity.class, null, 3));
            fields.add(new ListEntry(getString(R.string.custom_item_fields), CustomFieldListActivity.class, null, 4));
            fields.add(new ListEntry(getString(R.string.custom_project_fields), CustomFieldListActivity.class, null, 6));
            fields.add(new ListEntry(getString(R.string.custom_company_fields), CustomFieldListActivity.class, null, 7));
            listAdapter.addSection(getString(R.string.lists_customfields_hdr), new EntryListAdapter(fields));
        }
        setListAdapter(listAdapter);

        // The drawer marks the lists entry (41).
        activityResultHandler = createKeyHandler(this, Integer.valueOf(41));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Object item = listAdapter.getItem(position);
        // Section headers are not ListEntry rows and open nothing.
        if (item instanceof ListEntry) {
            ListEntry entry = (ListEntry) item;
            Intent intent = new Intent(this, entry.target);
            if (entry.transactionType != null) {
                intent.putExtra("transactiontype", entry.transactionType);
            }
            if (entry.subtype > 0) {
                intent.putExtra("subtype", entry.subtype);
            }
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.cancel)
                .setIcon(R.drawable.actbar_content_remove)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                onCancelClick(null);
                break;
            case android.R.id.home:
                AppUtils.restartToHome(this);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Rows of one section; row ids equal positions.
     */
    class EntryListAdapter extends BaseAdapter {

        private ArrayList<ListEntry> items;

        EntryListAdapter(ArrayList<ListEntry> itemsIn) {
            items = itemsIn;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ListsMenuActivity.this).inflate(R.layout.sectioned_list_item, null);
            }
            ((TextView) convertView.findViewById(R.id.text1)).setText(items.get(position).label);
            return convertView;
        }
    }

    SectionedAdapter listAdapter = new SectionedAdapter() {
        @Override
        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
            LinearLayout result = (LinearLayout) convertView;
            if (convertView == null) {
                result = (LinearLayout) getLayoutInflater().inflate(R.layout.sectioned_list_separator, null);
            }
            TextView textView = (TextView) result.findViewById(R.id.text1);
            textView.setText(caption.toUpperCase());
            return result;
        }
    };
}
