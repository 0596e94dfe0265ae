/*
 * Base for tab-hosting screens. onCreate loads the logged-in company from the application
 * database, falling back to company "1". It keeps the currency format in numberFormat and the
 * format without symbol in quantityFormat, and permits all thread operations on API 10 and above.
 * Helpers inflate tab indicators and set the title text. As in the list bases, a NavigationMenu
 * made by createKeyHandler gets the first pick of key-up events.
 */
package com.obtanor.android.mobilebiz.core;

import android.app.Activity;
import android.app.TabActivity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

import java.text.DecimalFormat;

public abstract class BaseTabActivity extends TabActivity {

	protected BizDatabase dataManager;
	
	protected SharedPreferences preferences;
	
	protected DecimalFormat numberFormat;
	
	protected DecimalFormat quantityFormat;
	
    protected CompanySettings company;
    
    protected NavigationMenu keyHandler;
    
    /**
     * Inflates tab_indicator with no parent, so its root must be a TextView or the cast throws
     * ClassCastException; this overload takes a string resource id.
     */
    protected View createTabIndicator(int titleId) {

    	TextView indicator = (TextView)getLayoutInflater().inflate(R.layout.tab_indicator, null);
    	indicator.setText(titleId);

    	return indicator;
    }
    
    protected View createTabIndicator(String titleId) {

    	TextView indicator = (TextView)getLayoutInflater().inflate(R.layout.tab_indicator, null);
    	indicator.setText(titleId);

    	return indicator;
    }

    public void setTitleText(int resId){
    	
    	// The current content view must contain title_text; otherwise findViewById returns null
    	// and setText throws.
    	TextView title = (TextView)findViewById(R.id.title_text);
    	title.setText(resId);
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
		// Here numberFormat holds the format with the currency symbol, unlike the list bases,
		// where it holds the one without.
		numberFormat = AppUtils.getCurrencyFormat(company);
		quantityFormat = AppUtils.getCurrencyFormatNoSymbol(company);
		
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
		// Unlike the other bases, this one also finishes itself after starting the return to home.
		this.finish();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		boolean ok = false;
		
		if(keyHandler != null){
			ok = keyHandler.onKeyDown(keyCode, event);
		}
		
		if(ok){
			return ok;
		}
		else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
    /**
     * Must run after onCreate, because the NavigationMenu receives the company loaded there.
     */
    public NavigationMenu createKeyHandler(Activity activity, Integer viewId){
    	keyHandler = new NavigationMenu(activity, company, viewId, null);
    	return keyHandler;
    }
}
