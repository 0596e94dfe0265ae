/*
 * Lets the user pick the language for the company's templates and reset groups of templates. The
 * chosen code lives in the company setting co_tpl_lang. onCreate reads it into the list and shows
 * its name as the list title, and the language listener writes a new choice back through
 * database.hasName and reloads company. Choosing a reset option maps its value to a dialog id, and
 * onCreateDialog builds a yes/no confirmation for that id. Yes calls database.applyTemplates with
 * the matching type key and toasts a success or failure message naming the current language.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Locale;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;

public class PreferencesSubLanguage  extends PreferenceActivity {

	
	/**
	 * These keys serve twice: resetListener compares the reset preference's new value with them,
	 * and the reset methods pass them to applyTemplates.
	 */
	private static String emailSmsType = "emailsms";
	private static String columnsType = "columns";
	private static String totalsType = "totals";
	private static String statementType = "statement";
	private static String allType = "all";
	
	private BizDatabase database;
	private CompanySettings company;
	
	private ListPreference languageList;
	private Preference resetPref;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        
        // Customize the action bar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        
        //Set title.
        this.setTitle(R.string.pref_language_out_lbl);
        
        // App preferences
        addPreferencesFromResource(R.xml.preferences_printing_language);
        
    	database = ( (MyApplication)getApplication() ).getDataManager();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String loggedInCompany = settings.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
		// Requires the logged-in company id as a numeric string in default shared preferences;
		// null or any other text makes Long.parseLong throw.
		this.company = database.getCompany(Long.parseLong(loggedInCompany));
		
		languageList = (ListPreference)findPreference("tpl_lang_code");
		languageList.setOnPreferenceChangeListener(languageListener);

		String languageCode = this.company.getSetting("co_tpl_lang");
		languageList.setValue(languageCode);
		// A null or unknown code from the company still yields a title, since getLanguageName
		// falls back to English.
		languageList.setTitle(getLanguageName(languageCode));
		
		
		resetPref = (Preference) findPreference("tpl_lang_reset");
		// "none" equals none of the type keys, so that value opens no dialog.
		resetPref.setDefaultValue("none");
		resetPref.setOnPreferenceChangeListener(resetListener);
	
		
    }
	
    Preference.OnPreferenceChangeListener languageListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			database.hasName(company.getUserId(), "co_tpl_lang", newValue +"");
			
	        // The title is built from newValue rather than languageList.getValue(), because the
	        // list has not stored the new value yet when this listener runs.
	        languageList.setTitle(getLanguageName(newValue +""));
			
	        // Reloads company so the reset methods pass applyTemplates the company state read
	        // after this change.
	        company = database.getCompany(company.getUserId());
			return true;
		}
	};
	
    Preference.OnPreferenceChangeListener resetListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// Value to dialog id: "all" 1, "emailsms" 2, "columns" 3, "statement" 4, "totals" 5.
			// Any other value shows nothing, and true is still returned so the choice is stored.
			if (allType.equals(value)){
				//Reset all.
				showDialog(1);
			}
			if (emailSmsType.equals(value)){
				showDialog(2);//reset emails/sms
			}
			if (columnsType.equals(value)){
				//reset columns.
				showDialog(3);
			}
			if (totalsType.equals(value)){
				//reset totals.
				showDialog(5);
			}
			if (statementType.equals(value)){
				//reset statements.
				showDialog(4);//statement
			}
			
			return true;
		}
	};
	
	
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Kept in a final local so the anonymous click listeners can pass the activity to
		// AppUtils.showToast.
		final PreferencesSubLanguage activity = this;
		// showDialog builds each id through this method only the first time and then reuses that
		// dialog, so each confirmation and its listeners are created once per activity instance.
		switch (id) {
		case 1:
			//Reset all
			return new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_hdr)
			.setMessage(R.string.reset_all_template_confirm)
	        .setPositiveButton(R.string.yes,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	boolean changed = resetAll();
	                    	AppUtils.showToast(activity, getResetMessage(changed));
	                    }
	                }
	        ).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	        	// No does nothing here; the dialog simply closes.
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        	
	                    }
	                }
	        ).create();
		case 2:
			//reset email-sms
			return new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_hdr)
			.setMessage(R.string.reset_emailsms_templates_confirm)
	        .setPositiveButton(R.string.yes,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	boolean changed = resetEmailSms();
	                    	AppUtils.showToast(activity, getResetMessage(changed));
	                    }
	                }
	        ).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        	
	                    }
	                }
	        ).create();
		case 3:
			
			//reset columns
			return new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_hdr)
			.setMessage(R.string.reset_sales_column_confirm)
	        .setPositiveButton(R.string.yes,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	boolean changed = resetColumns();
	                    	AppUtils.showToast(activity, getResetMessage(changed));
	                    }
	                }
	        ).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        	
	                    }
	                }
	        ).create();
		case 4:
			//reset statement
			return new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_hdr)
			.setMessage(R.string.reset_statement_template_confirm)
	        .setPositiveButton(R.string.yes,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	boolean changed = resetStatement();
	                    	AppUtils.showToast(activity, getResetMessage(changed));
	                    }
	                }
	        ).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        	
	                    }
	                }
	        ).create();
		case 5:
			//reset total.
			return new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_hdr)
			.setMessage(R.string.reset_sales_total_confirm)
	        .setPositiveButton(R.string.yes,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	boolean changed = resetTotals();
	                    	AppUtils.showToast(activity, getResetMessage(changed));
	                    }
	                }
	        ).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        	
	                    }
	                }
	        ).create();
		
		}
		// Ids not handled above fall back to the Activity default.
		return super.onCreateDialog(id);
	}
	
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        
			
	        // Add menu items.
	    	menu.add(0, 1, 0, "Done").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    	
	        return true;
	    }
	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			 switch (item.getItemId()) {
			 
	         // Id 1 is the Done item added in onCreateOptionsMenu.
	         case 1:
	        	finish();
	            break;
	         case android.R.id.home:
	        	 finish();
	        	 break;
			}
			return true;
		}
	
	
	/**
	 * Each reset method returns the boolean from applyTemplates, which getResetMessage turns into
	 * the success or failure text.
	 */
	private boolean resetAll() {
		return this.database.applyTemplates(this, this.company, PreferencesSubLanguage.allType);
	}
	
	private boolean resetEmailSms(){
		return this.database.applyTemplates(this, this.company, PreferencesSubLanguage.emailSmsType);
	}
	
	private boolean resetColumns(){
		return this.database.applyTemplates(this, this.company, PreferencesSubLanguage.columnsType);
	}
	
	private boolean resetStatement(){
		return this.database.applyTemplates(this, this.company, PreferencesSubLanguage.statementType);
	}
	
	private boolean resetTotals(){
		return this.database.applyTemplates(this, this.company, PreferencesSubLanguage.totalsType);
	}
	
	/**
	 * Later ifs overwrite earlier ones, but the codes are distinct, so at most one matches. For
	 * example, "fr" gives R.string.french, while null or "nl" keeps English.
	 */
	private String getLanguageName(String code){
		String language = getString(R.string.english);
		
		if ("es".equals(code)){
			language = getString(R.string.spanish);
		}
		if ("it".equals(code)){
			language = getString(R.string.italian);
		}
		if ("fr".equals(code)){
			language = getString(R.string.french);
		}
		if ("de".equals(code)){
			language = getString(R.string.german);
		}
		if ("ja".equals(code)){
			// Japanese is the only name not taken from app resources; getDisplayLanguage returns
			// it in the device's default locale.
			language = Locale.JAPANESE.getDisplayLanguage();
		}
		if ("pt".equals(code)){
			language = getString(R.string.portugese);
		}
		
		return language;
	}
	
	private String getResetMessage(boolean reset){
		// Failure text is the starting value; on success it is replaced by text formatted with the
		// name of the language now selected in the list.
		String message = getString(R.string.reset_template_failed_msg);
		
		if (reset) {
			// languageList.getValue() + "" turns a null value into "null", which getLanguageName
			// reports as English.
			message = getString(R.string.reset_template_success_msg, getLanguageName(languageList.getValue() + ""));
		}
		
		
		return message;
	}

}
