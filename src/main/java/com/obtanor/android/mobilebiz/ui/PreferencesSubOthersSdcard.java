/*
 * Shows four folder paths kept in default shared preferences and keeps each one's summary equal to
 * its stored value, or to the notset text when that value is blank. onResume refreshes all four
 * summaries and then registers the activity as a change listener, and onPause unregisters it. Live
 * updates therefore happen only while the screen is in front, and anything changed meanwhile is
 * picked up on return.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;

public class PreferencesSubOthersSdcard  extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {


	private EditTextPreference appFolderPref;
	private EditTextPreference importFolderPref;
	private EditTextPreference exportFolderPref;
	private EditTextPreference dbFolderPref;

	private String notSetText;
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setTitle("SD card");

        // Add preferences
        addPreferencesFromResource(R.xml.preferences_others_sdcard);
        
        this.appFolderPref = (EditTextPreference)this.getPreferenceScreen().findPreference("def_app_folder");
        this.importFolderPref = (EditTextPreference)this.getPreferenceScreen().findPreference("def_import_folder");
        this.exportFolderPref = (EditTextPreference)this.getPreferenceScreen().findPreference("def_export_folder");
        this.dbFolderPref = (EditTextPreference)this.getPreferenceScreen().findPreference("def_db_folder");
    
        // Read once in onCreate, before onResume first uses it in updateSummary.
        this.notSetText = this.getResources().getString(R.string.notset);
    }

	//*** Shared preference ***

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		updateSummary();

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);   
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Only the four folder keys refresh a summary; changes to any other key are ignored.
		if (key.equals("def_app_folder")) {
			updateSummary(sharedPreferences, this.appFolderPref, key);
		}
		if (key.equals("def_export_folder")) {
			updateSummary(sharedPreferences, this.exportFolderPref, key);
		}
		if (key.equals("def_import_folder")) {
			updateSummary(sharedPreferences, this.importFolderPref, key);
		}
		if (key.equals("def_db_folder")) {
			updateSummary(sharedPreferences, this.dbFolderPref, key);
		}
		
	}
	
	
	private void updateSummary() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		updateSummary(sharedPreferences, this.appFolderPref, "def_app_folder");
		updateSummary(sharedPreferences, this.importFolderPref, "def_import_folder");
		updateSummary(sharedPreferences, this.exportFolderPref, "def_export_folder");
		updateSummary(sharedPreferences, this.dbFolderPref, "def_db_folder");
		
	}
	
	private void updateSummary(SharedPreferences sharedPreferences, Preference preference, String key) {
			
		// When a key such as def_db_folder has never been saved, getString returns null, and that
		// null is what AppUtils.isBlank checks to choose between the stored path and notSetText.
		String value = sharedPreferences.getString(key, null);
		
		preference.setSummary( (AppUtils.isBlank(value)) ? this.notSetText : value );
		
	}
	

}
