package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps the columns of a tab-delimited import file to the fields ImportService reads. Extras:
 * "importtype" (the import_customers or import_items label), "csvfile" (the file path) and
 * "mapping" (the current field name to column index map). One row per field offers the file's
 * header columns; Done returns the new map under "mapping".
 */
public class ImportMapperActivity extends BaseActivity_ {

    /** The field names ImportService knows for customers. */
    private static final String[] CUSTOMER_FIELDS = { "internalid", "name", "iscustomer", "isvendor", "iscompany",
            "ispublic", "istaxable", "taxcode", "termdays", "email", "phone", "address1", "address2", "city", "state",
            "country", "zip" };
    /** The field names ImportService knows for items. */
    private static final String[] ITEM_FIELDS = { "internalid", "name", "description", "type", "price", "priceunit",
            "cost", "isinactive", "istaxable", "taxcode", "barcode", "onhand", "available", "categoryname", "picture" };

    private String[] fields;
    private ArrayList<Spinner> spinners = new ArrayList<Spinner>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_mapper);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        setTitle(R.string.import_mapper_hdr);

        Bundle extras = getIntent().getExtras();
        String importType = null;
        String csvFile = null;
        HashMap<String, Integer> mapping = null;
        if (extras != null) {
            importType = extras.getString("importtype");
            csvFile = extras.getString("csvfile");
            mapping = (HashMap<String, Integer>) extras.getSerializable("mapping");
        }
        if (savedInstanceState != null) {
            mapping = (HashMap<String, Integer>) savedInstanceState.getSerializable("mapping");
        }
        if (mapping == null) {
            mapping = new HashMap<String, Integer>();
        }
        fields = getString(R.string.import_items).equals(importType) ? ITEM_FIELDS : CUSTOMER_FIELDS;

        String[] columns = readHeader(csvFile);
        if (columns == null) {
            AppUtils.showToast(this, getString(R.string.import_mapper_no_file_msg));
            finish();
            return;
        }
        buildRows(columns, mapping);
    }

    /**
     * The first non-empty line of the file, split at tabs, or null when the file can't be read.
     */
    private String[] readHeader(String csvFile) {
        if (AppUtils.isBlank(csvFile)) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(csvFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (AppUtils.isNotEmpty(line)) {
                    return line.split("\t");
                }
            }
            return new String[0];
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * One row per field: its name and a choice of "not mapped" followed by the file's columns.
     */
    private void buildRows(String[] columns, HashMap<String, Integer> mapping) {
        String[] choices = new String[columns.length + 1];
        choices[0] = getString(R.string.import_mapper_not_mapped);
        for (int i = 0; i < columns.length; i++) {
            choices[i + 1] = (i + 1) + ": " + columns[i];
        }
        LinearLayout container = (LinearLayout) findViewById(R.id.import_mapper_rows);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String field : fields) {
            View row = inflater.inflate(R.layout.row_import_mapper, container, false);
            ((TextView) row.findViewById(R.id.import_mapper_field)).setText(field);
            Spinner spinner = (Spinner) row.findViewById(R.id.import_mapper_column);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, choices);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            Integer column = mapping.get(field);
            // A stored column beyond the file's columns is shown as not mapped.
            if (column != null && column >= 0 && column < columns.length) {
                spinner.setSelection(column + 1);
            }
            spinners.add(spinner);
            container.addView(row);
        }
    }

    /**
     * The map of every mapped field to its column index.
     */
    private HashMap<String, Integer> collectMapping() {
        HashMap<String, Integer> mapping = new HashMap<String, Integer>();
        for (int i = 0; i < spinners.size(); i++) {
            int position = spinners.get(i).getSelectedItemPosition();
            if (position > 0) {
                mapping.put(fields[i], position - 1);
            }
        }
        return mapping;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mapping", collectMapping());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.import_mapper_done)
                .setIcon(R.drawable.actbar_content_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                onSaveClick(null);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("mapping", collectMapping());
        setResult(RESULT_OK, intent);
        finish();
    }
}
