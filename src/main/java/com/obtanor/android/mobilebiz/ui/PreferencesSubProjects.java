/*
 * Shows a project settings screen with a single "use projects" checkbox. onCreate inflates the
 * XML, loads the logged-in company and sets the checkbox from AppUtils.isFeatureEnabled rather
 * than from the checkbox's own stored value. While the screen is in the foreground, it listens to
 * the screen's shared preferences. When the checkbox key changes, it passes "1" or "0" to
 * dataAccess.hasName as co_proj_use for the company's user id.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;

public class PreferencesSubProjects extends PreferenceActivity implements OnSharedPreferenceChangeListener {

    private BizDatabase dataAccess;
    private CompanySettings company;
    private CheckBoxPreference useProjectsPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(false);

        setTitle(R.string.project_settings_hdr);
        addPreferencesFromResource(R.xml.preferences_invoicing_projects);

        //Get a handle to the database
        dataAccess = ((MyApplication) getApplication()).getDataManager();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String accountId = prefs.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
        // A numeric logged-in company id must be stored, since Long.parseLong throws on null or
        // other text.
        company = dataAccess.getCompany(Long.parseLong(accountId));

        useProjectsPref = (CheckBoxPreference) findPreference("proj_useproj");
        // The checked state is taken from AppUtils.isFeatureEnabled with the company and the
        // default shared preferences, so it overrides whatever the checkbox itself last stored.
        boolean checked = AppUtils.isFeatureEnabled(1, company, PreferenceManager.getDefaultSharedPreferences(this));
        useProjectsPref.setChecked(checked);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem note = menu.add(0, 1, 0, "Done");
        note.setIcon(R.drawable.actbar_content_remove);
        note.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                finish();
                break;
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume confines changes to the time the screen
        // is visible, and keeps the listener from outliving the activity.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because registration happens after onCreate, setChecked in onCreate runs before the
        // listener exists and therefore does not trigger a write.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the checkbox key is acted on; changes to any other key in the same shared
        // preferences are ignored.
        if ("proj_useproj".equals(key)) {
            // Reads the checkbox widget rather than the sharedPreferences argument. A checked box
            // passes "1" and an unchecked box passes "0".
            int value = useProjectsPref.isChecked() ? 1 : 0;
            AppUtils.booleanToInt(value != 0);
            dataAccess.hasName(company.getUserId(), "co_proj_use", "" + value);
        }
    }

}
