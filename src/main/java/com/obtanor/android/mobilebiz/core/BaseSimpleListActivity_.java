/*
 * List activity base without the header or count helpers but with key routing. onCreate loads the
 * logged-in company from the application database, using company "1" when none is stored, and
 * permits all thread operations on API 10 and above. A subclass opts in to key handling by calling
 * createKeyHandler. After that, onKeyUp offers each key-up event to that NavigationMenu before the
 * default handling runs.
 */
package com.obtanor.android.mobilebiz.core;

import android.app.Activity;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

public abstract class BaseSimpleListActivity_ extends ListActivity {

	protected BizDatabase dataManager;
	
	protected SharedPreferences preferences;
	
    protected CompanySettings company;
    
    protected NavigationMenu keyHandler;
    
    /**
     * Call only after onCreate has run: company is passed to the NavigationMenu when it is built,
     * and before onCreate it is still null.
     */
    public NavigationMenu createKeyHandler(Activity activity, Integer viewId){
    	keyHandler = new NavigationMenu(activity, company, viewId, null);
    	return keyHandler;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataManager = ((MyApplication)getApplication()).getDataManager();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String companyId = preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
		if (AppUtils.isBlank(companyId)) {
			companyId = "1";
		}
		
		company = dataManager.getCompany(Long.parseLong(companyId));
		AppUtils.getCurrencyFormat(company);
		AppUtils.getCurrencyFormatNoSymbol(company);
		
	    if (Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = 
		        new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
	    }
	}
	
	public void onCancelClick(View v) {
		finish();
	}

	public void onSearchClick(View v) {
	}

	public void onEditClick(View v) {
	}

	public void onDeleteClick(View v) {
	}

	public void onSaveClick(View v) {
	}
	
	public void onHomeClick(View v) {
		
		AppUtils.restartToHome(this);
	}
	
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		boolean ok = false;
		
		if(keyHandler != null){
			// Key-up events go to the handler's onKeyDown. Only a true result counts as consumed;
			// otherwise ListActivity's default key-up handling runs.
			ok = keyHandler.onKeyDown(keyCode, event);
		}
		
		if(ok){
			return ok;
		}
		else {
			return super.onKeyUp(keyCode, event);
		}
	}
}
