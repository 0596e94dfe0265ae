/*
 * Base list activity. On creation it loads the logged-in company from the application's database,
 * using company "1" when none is stored, keeps a currency format without symbol in numberFormat
 * and relaxes the thread policy. addListHeader inflates a layout as a clickable list header that
 * forwards taps to the onRowClick hook. updateCountBox writes the adapter's item count into the
 * countbox view when the layout has one.
 */
package com.obtanor.android.mobilebiz.core;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.ui.Screens;

import java.text.DecimalFormat;

public abstract class BaseSimpleListActivity extends ListActivity {

	protected BizDatabase dataManager;
	
	protected SharedPreferences preferences;
	
	protected DecimalFormat numberFormat;
	
    protected CompanySettings company;
	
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
		numberFormat = AppUtils.getCurrencyFormatNoSymbol(company);
		
	    // On API 10 and above the thread policy is replaced by one that permits every operation,
	    // so StrictMode does not flag disk or network calls made on the main thread.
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
	
	protected void onRowClick(View v) {
		
	}
    
    protected View addListHeader(int resId){

    	LayoutInflater inflater = LayoutInflater.from(this);
    	// With a null parent the root's layout attributes from the resource are not applied.
    	View header = inflater.inflate(resId, null);
    	
    	header.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				onRowClick(v);
			}
    	});
    	
        // Only layouts that contain a list_item_row view get the gray state background; other
        // headers keep their own.
        View row = (View)header.findViewById(R.id.list_item_row);

        if(row != null){
        	row.setBackgroundResource(Screens.getGrayStateColorDrawable(this));
        }
    	
    	// Returning true consumes the long press, so a long press on the header has no further
    	// effect.
    	header.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				return true;
			}
		});
  
        // Header views take list positions, so each header added shifts the positions that item
        // callbacks receive by one.
        getListView().addHeaderView(header);
    	
    	return header;
    }
    
    protected void updateCountBox() {

    	TextView tvCount = (TextView) this.findViewById(R.id.countbox);
        if (tvCount != null) {
        	// getListAdapter() must not return null here; for example, an adapter with 12 items
        	// shows "12".
        	int count = this.getListAdapter().getCount();
        	tvCount.setText(""+count);
        }
    }
}
