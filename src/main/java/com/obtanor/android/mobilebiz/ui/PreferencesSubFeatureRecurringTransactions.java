/*
 * Shows the recurring-transactions settings screen from an XML preference resource and calls
 * RecurringScheduler.schedule whenever one of its two controls changes. The enable checkbox passes
 * only its new flag, and the interval list passes only its new value; each passes null in the
 * other slot. onCreate also loads the logged-in company from the database to build a
 * NavigationMenu. onActivityResult forwards every result to that menu, so results can only be
 * handled after onCreate has run. The home/up button and a menu item with id 1 both close the
 * screen.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.memorized.RecurringScheduler;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

public class PreferencesSubFeatureRecurringTransactions extends PreferenceActivity {

	private BizDatabase database;
	private CompanySettings company;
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
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        this.setTitle(R.string.dashbd_reminders_recur_trans);

        addPreferencesFromResource(R.xml.preferences_feature_recurringtransactions);
    	
        // Recurring Transactions
        CheckBoxPreference recurringCheckbox = (CheckBoxPreference)getPreferenceScreen().findPreference("recurring_enabled");
        // Android calls this before it saves the new value, so the scheduler is handed newValue
        // directly rather than reading it back from shared preferences. Returning true then lets
        // the checkbox store it.
        recurringCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue != null) {
					Boolean enabled = (Boolean)newValue;
					RecurringScheduler.schedule(getApplicationContext(), enabled, null);
				}
				return true;
			}
		});

        ListPreference recurringServiceInterval = (ListPreference)getPreferenceScreen().findPreference("recurring_service_interval");
        // intervalChangeListener is a field initialiser, so it already exists by the time onCreate
        // runs.
        recurringServiceInterval.setOnPreferenceChangeListener(intervalChangeListener);

    	database = ( (MyApplication)getApplication() ).getDataManager();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String loggedInCompany = settings.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
		// Expects the logged-in company id to be stored as a decimal string under
		// SyncPref.LOGGED_IN_COMPANY. If it is absent, getString returns null and Long.parseLong
		// throws, ending onCreate.
		this.company = database.getCompany(Long.parseLong(loggedInCompany));
		this.resultHelper = new NavigationMenu(this, this.company, 38, 30);

    }
    
    private Preference.OnPreferenceChangeListener intervalChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (newValue != null) {
				String interval = (String)newValue;
				RecurringScheduler.schedule(getApplicationContext(), null, interval);
			}
			return true;
		}
	};

    
    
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
		// Reports every item as handled, including ids not matched above.
		return true;
	}
	
   }
