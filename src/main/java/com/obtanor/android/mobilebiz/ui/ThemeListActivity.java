/*
 * Lists the themes offered by the server and opens the detail screen of the tapped one. onCreate
 * binds an adapter to themeLabels and starts loader 0. onCreateLoader shows the progress spinner
 * and builds the loader. onLoadFinished rebuilds themeIds and themeLabels together, so a list
 * position indexes both, and shows a failure text in the empty view when the answer is missing or
 * cannot be read.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.ui.template.TemplateLoadResult;
import com.obtanor.android.mobilebiz.ui.template.ThemeListLoader;
import com.obtanor.android.mobilebiz.ui.template.ThemeViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The print theme store: loads the list of themes from the server (ThemeListLoader.listUrl) and
 * opens ThemeViewActivity for the tapped theme, passing its "uuid".
 */
public class ThemeListActivity extends BaseActivity_ implements LoaderManager.LoaderCallbacks<TemplateLoadResult> {

    /**
     * themeIds and themeLabels are cleared and appended together in onLoadFinished, so the click
     * handler can use a list position as an index into themeIds.
     */
    private ArrayList<String> themeIds = new ArrayList<String>();
    private ArrayList<String> themeLabels = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_theme_list);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        setTitle(R.string.theme_list_hdr);

        // The adapter draws straight from themeLabels, so onLoadFinished edits that list and then
        // calls notifyDataSetChanged instead of building a new adapter.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, themeLabels);
        ListView list = (ListView) findViewById(R.id.theme_list);
        list.setAdapter(adapter);
        // The empty view shows whenever themeLabels is empty: before the first answer arrives, and
        // after a failure, when onLoadFinished swaps in the failure text.
        list.setEmptyView(findViewById(R.id.theme_list_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ThemeListActivity.this, ThemeViewActivity.class);
                intent.putExtra("uuid", themeIds.get(position));
                startActivity(intent);
            }
        });
        // initLoader reuses a loader that already exists under id 0, for example after a rotation,
        // so onCreateLoader runs only when there is none.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<TemplateLoadResult> onCreateLoader(int id, Bundle args) {
        // The spinner is switched off again in onLoadFinished, on both success and failure.
        setProgressBarIndeterminateVisibility(true);
        ThemeListLoader loader = new ThemeListLoader(this, ThemeListLoader.listUrl);
        // The whole list: nothing is appended to the list address.
        loader.setListQuery("");
        return loader;
    }

    /**
     * The answer is a JSON array of themes, or an object holding it under "themes"; each theme has
     * its "uuid", "title" and "author".
     */
    @Override
    public void onLoadFinished(Loader<TemplateLoadResult> loader, TemplateLoadResult data) {
        setProgressBarIndeterminateVisibility(false);
        // Cleared first so that a second delivery of a result does not add its themes twice.
        themeIds.clear();
        themeLabels.clear();
        TextView empty = (TextView) findViewById(R.id.theme_list_empty);
        try {
            if (!data.getSuccess()) {
                // Sends a failed load into the same catch as a parse error, so both end with the
                // failure text.
                throw new JSONException("no answer");
            }
            String body = data.getBody().trim();
            // A body such as [{…}] is parsed as the array itself; {"themes":[…]} yields its
            // "themes" array; an object without "themes" throws JSONException.
            JSONArray themes = body.startsWith("[") ? new JSONArray(body) : new JSONObject(body).getJSONArray("themes");
            for (int i = 0; i < themes.length(); i++) {
                JSONObject theme = themes.getJSONObject(i);
                // A theme without "uuid" or "title" throws and ends the loop; themes read before
                // it stay in the list, and the failure text is set.
                themeIds.add(theme.getString("uuid"));
                String author = theme.optString("author");
                // For example, title "Classic" with author "Ann" gives "Classic (Ann)"; a missing
                // author makes optString return "", so the label is just "Classic".
                themeLabels.add(theme.getString("title") + (author.length() > 0 ? " (" + author + ")" : ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            empty.setText(R.string.theme_list_failed_msg);
        }
        // Runs on both paths, so the list always shows the current contents of themeLabels.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<TemplateLoadResult> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow just closes the screen and returns to the one below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
