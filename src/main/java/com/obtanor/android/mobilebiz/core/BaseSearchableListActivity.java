/*
 * Backs a ListActivity whose rows come from a Cursor that subclasses supply through queryCursor,
 * queryAll and createAdapter. onCreate loads the company state, sets a permit-all StrictMode
 * policy and restores the saved filter text. initSearchBox fills the search box and attaches a
 * watcher, then refreshList loads rows through loadCursor(true). After each edit the watcher
 * stores the text and calls runQuery, which chooses queryAll or queryCursor and rebinds the list
 * with loadCursor(false). The filter is saved under "filter" so it survives recreation.
 */
package com.obtanor.android.mobilebiz.core;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;

import java.text.DecimalFormat;

public abstract class BaseSearchableListActivity extends ListActivity implements FilterQueryProvider {

    protected BizDatabase session;
    protected SharedPreferences preferences;
    /**
     * Currency format without the symbol.
     */
    protected DecimalFormat decimalFormat;

    protected Cursor cursor;
    protected CursorAdapter adapter;

    protected EditText searchBox;
    /**
     * Current search text; null until restored from saved state or typed.
     */
    protected String filter;

    protected CompanySettings company;

    /**
     * Kept so onDestroy can remove the same listener it added.
     */
    private TextWatcher watcher;

    protected void initSearchBox() {

        // Must run after the content view is set, since the box is looked up by id; if it is
        // absent, only the list is loaded.
        searchBox = findViewById(getSearchBoxId());
        if (searchBox != null) {

            // Set before the watcher is attached, so restoring the text does not trigger a query;
            // refreshList below loads with that filter.
            searchBox.setText(filter);

            watcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    filter = s.toString();
                    // The provider is this activity, set in loadCursor, so this replaces the
                    // cursor and adapter; the adapter already exists because refreshList has run.
                    adapter.getFilterQueryProvider().runQuery(filter);
                    updateCount();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            };

            searchBox.addTextChangedListener(watcher);
        }

        refreshList();
    }

    protected void refreshList() {
        loadCursor(true);
    }

    protected void updateCount() {
        TextView txt = findViewById(R.id.countbox);
        if (txt != null ) {
            // Concatenating with "" passes a String; an int would be read by setText as a resource
            // id.
            txt.setText(cursor.getCount() + "");
        }
    }

    protected int getSearchBoxId() {
        // Subclasses override this to use a search box with another id.
        return R.id.search_box;
    }

    /**
     * Also receives the stored filter on refresh, which may be null or blank.
     */
    protected abstract Cursor queryCursor(String text);

    public void onCancelClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication app = (MyApplication) getApplication();
        session = app.getDataManager();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String tmpId = preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
        if (AppUtils.isBlank(tmpId)) {
            tmpId = "1";
        }
        company = session.getCompany(Long.parseLong(tmpId));

        AppUtils.getCurrencyFormat(company);
        decimalFormat = AppUtils.getCurrencyFormatNoSymbol(company);

        //---Allow network access on the main thread---
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Restores the text saved in onSaveInstanceState; initSearchBox later puts it back into
        // the box.
        if (savedInstanceState != null) {
            filter = savedInstanceState.getString("filter");
        }

    }

    @Override
    protected void onDestroy() {
        // Any exception from teardown or listener removal is swallowed.
        try {
            super.onDestroy();

            if (searchBox != null) {
                searchBox.removeTextChangedListener(watcher);
            }

        } catch (Exception e) {
        }
    }

    public void onHomeClick(View v) {
        AppUtils.restartToHome(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key that onCreate reads back.
        outState.putString("filter", filter);
    }

    @Override
    public Cursor runQuery(CharSequence ft) {
        // Blank text lists everything through queryAll; other text goes to queryCursor.
        if (AppUtils.isBlank(ft.toString())) {
            cursor = queryAll();
        } else {
            cursor = queryCursor(ft.toString());
        }

        // false keeps the cursor just chosen, which is also the one returned to the caller.
        loadCursor(false);

        return cursor;
    }

    /**
     * refresh=true re-queries with the current filter. Each call registers the cursor as managed,
     * releases the cursor of the list it replaces, builds a fresh adapter and updates the count.
     */
    protected void loadCursor(boolean refresh) {

        if (refresh) {
            cursor = queryCursor(filter);
        }

        // The old cursor is closed only when it differs from the new one, so a cursor that is
        // still bound is never closed; close comes after stopManagingCursor so the activity stops
        // tracking it first.
        if (adapter != null && adapter.getCursor() != null && adapter.getCursor() != cursor) {
            stopManagingCursor(adapter.getCursor());
            adapter.getCursor().close();
        }
        startManagingCursor(cursor);

        // Each load builds a new adapter instead of swapping the cursor inside the old one.
        adapter = createAdapter();

        // Routes the search box's queries back to runQuery.
        adapter.setFilterQueryProvider(this);

        setListAdapter(adapter);

        updateCount();
    }

    protected View inflateHeader(int res) {
        // Header rows take list positions before the data rows, so with one header the first data
        // row is at position 1.
        View swipe = LayoutInflater.from(this).inflate(res, null);
        if (swipe != null) {

            swipe.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onRowClick(view);
                }

            });

            swipe.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so it produces no other action.
                    return true;
                }

            });

            getListView().addHeaderView(swipe);
        }

        return swipe;
    }


    /**
     * Empty hook that the header's click listener calls.
     */
    protected void onRowClick(View v) {

    }

    protected abstract CursorAdapter createAdapter();

    /**
     * Used by runQuery when the search text is blank.
     */
    protected abstract Cursor queryAll();

    public void onSearchClick(View v) {

    }

    public void onEditClick(View v) {

    }

    public void onSaveClick(View v) {

    }

    public void onDeleteClick(View v) {

    }

    public void onAddClick(View v) {

    }

}
