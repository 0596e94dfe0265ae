/*
 * Backs a ListActivity whose rows come from a Cursor that subclasses supply through queryCursor,
 * queryAll and createAdapter. onCreate loads the company state and builds two formats:
 * decimalFormat with the currency symbol and priceFormat without it. It also sets a permit-all
 * StrictMode policy, restores the saved filter and enables the action bar home button.
 * initSearchBox attaches a watcher and calls refreshList; each edit passes through runQuery to
 * loadCursor(false), which rebinds the list. It also provides helpers to clear the search box, set
 * the title, add a header row and build a NavigationMenu.
 */
package com.obtanor.android.mobilebiz.core;

import android.app.Activity;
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
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

import java.text.DecimalFormat;

public abstract class BaseSearchableListActivity_ extends ListActivity implements FilterQueryProvider {

    protected BizDatabase session;
    protected SharedPreferences preferences;
    protected DecimalFormat decimalFormat;
    /**
     * Currency format without the symbol.
     */
    protected DecimalFormat priceFormat;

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
    /**
     * Most recent menu built by createDialog.
     */
    protected NavigationMenu dialog;

    /**
     * refresh=true re-queries with the current filter, and false keeps the current cursor. Each
     * call releases the cursor of the list it replaces and builds a new adapter that filters
     * through runQuery.
     */
    protected void loadCursor(boolean refresh) {

        if (refresh) {
            cursor = queryCursor(filter);
        }

        // Closes the replaced cursor only if it is not the one being bound, then hands the new
        // cursor to the activity to manage.
        if (adapter != null && adapter.getCursor() != null && adapter.getCursor() != cursor) {
            stopManagingCursor(adapter.getCursor());
            adapter.getCursor().close();
        }
        startManagingCursor(cursor);

        adapter = createAdapter();

        // Sends the watcher's queries back to this activity's runQuery.
        adapter.setFilterQueryProvider(this);

        setListAdapter(adapter);

        updateCount();
    }

    protected void initSearchBox() {

        searchBox = findViewById(getSearchBoxId());
        if (searchBox != null) {

            // Filled before the watcher is attached, so restoring the text triggers no query;
            // refreshList then uses the same filter.
            searchBox.setText(filter);

            watcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    filter = s.toString();
                    // Calls this activity's runQuery, which replaces the cursor and adapter.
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

    /**
     * Same effect as refreshList: re-queries with the stored filter.
     */
    protected void reloadList() {
        refreshList();

    }

    protected void refreshList() {
        loadCursor(true);
    }

    protected void updateCount() {
        TextView txt = findViewById(R.id.countbox);
        if (txt != null ) {
            // The "" prefix makes this a String, so setText does not treat the count as a resource
            // id.
            txt.setText("" + cursor.getCount());
        }
    }

    protected int getSearchBoxId() {
        return R.id.search_box;
    }

    /**
     * On refresh this receives the stored filter, which may be null or blank.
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

        decimalFormat = AppUtils.getCurrencyFormat(company);
        priceFormat = AppUtils.getCurrencyFormatNoSymbol(company);

        //---Allow network access on the main thread---
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        if (savedInstanceState != null) {
            // Restores the text saved under "filter"; initSearchBox puts it back into the box.
            filter = savedInstanceState.getString("filter");
        }

        // The theme must provide an action bar, because the result of getActionBar is used
        // directly.
        getActionBar().setHomeButtonEnabled(true);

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

        outState.putString("filter", filter);
    }

    @Override
    public Cursor runQuery(CharSequence ft) {
        // Blank text lists everything through queryAll; other text is passed to queryCursor.
        if (AppUtils.isBlank(ft.toString())) {
            cursor = queryAll();
        } else {
            cursor = queryCursor(ft.toString());
        }

        // false keeps the cursor chosen above rather than re-querying with the stored filter.
        loadCursor(false);

        return cursor;
    }

    protected abstract CursorAdapter createAdapter();

    protected abstract Cursor queryAll();

    protected void clearSearchBox() {
        if (searchBox != null) {
            // Setting "" fires the watcher, so filter becomes "", runQuery chooses queryAll and
            // the count updates.
            searchBox.setText("");
        }
    }

    public void setTitleText(String title) {
        // Does nothing when the layout has no title_text view.
        TextView txt = findViewById(R.id.title_text);
        if (txt != null) {
            txt.setText(title);
        }
    }

    protected View inflateHeader(int res) {
        // Header rows come before the data rows, so with one header the first data row sits at
        // list position 1.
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
                    // Returning true consumes the long press.
                    return true;
                }

            });

            getListView().addHeaderView(swipe);
        }

        return swipe;
    }

    public NavigationMenu createDialog(Activity instance, Integer subMenu) {
        // Uses the company loaded in onCreate; a call made before onCreate passes null.
        dialog = new NavigationMenu(instance, company, subMenu, null);
        return dialog;
    }

    protected void onRowClick(View v) {

    }

    public void onSearchClick(View v) {

    }

    public void onEditClick(View v) {

    }

    public void onSaveClick(View v) {

    }

    public void onDeleteClick(View v) {

    }

    /**
     * Empty hook for an add button; subclasses override it.
     */
    public void onAddClick(View v) {

    }

}
