/*
 * Edits three signature settings that are stored per company in the database rather than only in
 * shared preferences. onCreate loads the logged-in company and copies its co_sign_enabled,
 * co_sign_scale and co_sign_text values, or their fallbacks, into the checkbox and two text
 * fields. It then attaches one listener to each control. Every listener sends its key and the new
 * value as a string to database.hasName and then reloads company, so the next listener works on
 * the reloaded copy. onActivityResult forwards to a NavigationMenu built at the end of onCreate.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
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
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

/**
 * This class is responsible for handling signature preferences.
 */
public class PreferencesSubFeatureSignatures extends PreferenceActivity {


	private BizDatabase database;
	private CompanySettings company;

	private CheckBoxPreference signEnabledPref;
	private EditTextPreference scalePref;
	private EditTextPreference textPref;
	private NavigationMenu resultHelper;
	
	@Override
	protected void onActivityResult ( int requestCode, int resultCode, Intent data )
	{ 
		super.onActivityResult ( requestCode, resultCode, data ) ;
		this.resultHelper.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
    	super.onCreate(savedInstanceState);
        // Customize the action bar
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
        this.setTitle(R.string.signature_settings_hdr);
        
        database = ( (MyApplication)getApplication() ).getDataManager();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String loggedInCompany = settings.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
		// Needs a numeric logged-in company id in default shared preferences; a missing value
		// reaches Long.parseLong as null and throws.
		this.company = database.getCompany(Long.parseLong(loggedInCompany));
        
		addPreferencesFromResource(R.xml.preferences_feature_signatures);
		
		signEnabledPref = (CheckBoxPreference)findPreference("sign_enabled");
		scalePref = (EditTextPreference)findPreference("sign_scale_percentage");
		textPref= (EditTextPreference)findPreference("sign_text");

		//Load internal values.
		boolean isSignEnabled = this.company.getBooleanSetting("co_sign_enabled", true);
		// The second arguments are the fallbacks handed to the company lookups: true for enabled,
		// "30" for scale, and the string resource for text.
		String scale = this.company.getSettingOrDefault("co_sign_scale", "30");
		String text = this.company.getSettingOrDefault("co_sign_text", getString(R.string.preference_signature_text_defaultvalue));
		
		//Set pre values.
		scalePref.setText(scale);
		textPref.setText(text);
		signEnabledPref.setChecked(isSignEnabled);
		
		//Set listeners.
		signEnabledPref.setOnPreferenceChangeListener(signEnabledListener);
		scalePref.setOnPreferenceChangeListener(scaleListener);
		textPref.setOnPreferenceChangeListener(textListener);
		
		this.resultHelper = new NavigationMenu(this, this.company, 33, 30);
	}
    /***
     * Listener used to set sign enabled preferences.
     */
    Preference.OnPreferenceChangeListener signEnabledListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			long userId = company.getUserId();
			// The flag is written as "1" or "0"; ticking the box sends hasName(userId,
			// "co_sign_enabled", "1").
			boolean enabled = ((Boolean)newValue).booleanValue();
			AppUtils.booleanToInt(enabled);
			database.hasName(userId, "co_sign_enabled", (enabled ? 1 : 0) + "");
			// Reloads the company so later reads and listeners use the database copy rather than
			// the one loaded in onCreate.
			company = database.getCompany(company.getUserId());
			return true;
		}
	};

	Preference.OnPreferenceChangeListener scaleListener = new Preference.OnPreferenceChangeListener() {
				
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				long userId = company.getUserId();
				
				// newValue + "" passes the entered text through unchanged, so a scale typed as 45
				// is sent as "45".
				database.hasName(userId, "co_sign_scale", newValue +"");
				company = database.getCompany(company.getUserId());
				return true;
			}
		};
		
	
		Preference.OnPreferenceChangeListener textListener = new Preference.OnPreferenceChangeListener() {
					
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					long userId = company.getUserId();
					
					database.hasName(userId, "co_sign_text", newValue +"");
					company = database.getCompany(company.getUserId());
					return true;
				}
			};
		
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Adds the action-bar item with id 1, which onOptionsItemSelected treats as Done.
    	menu.add(0, 1, 0, "Done").setIcon(R.drawable.actbar_content_remove)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 
         case 1: {
        	finish();
            break;
         }
         case android.R.id.home:
        	 finish();
        	 break;
		}
		return true;
	}

   }
