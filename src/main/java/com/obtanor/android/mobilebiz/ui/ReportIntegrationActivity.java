/*
 * Bridges the profit and loss report to an external expenses-total activity. onCreate resolves a
 * date range key, defaulting to "mtd" when it is missing or blank, and starts that activity with
 * the trimmed company name and the range in milliseconds. When request 1 comes back with RESULT_OK
 * and data, the returned labels and values are forwarded with a custom date key. The activity
 * finishes after any result.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class ReportIntegrationActivity extends BaseActivity_ {

    /**
     * Set in onCreate and read again in onActivityResult to build the custom date key.
     */
    private Date[] dateRange;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returned from the expense totals request
		if(requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			
			ArrayList<String> categories = data.getStringArrayListExtra("LABELS");
			ArrayList<String> amounts = data.getStringArrayListExtra("VALUES");	
			
			// Send the expense totals to the profit and loss report
			Bundle bundle = new Bundle();
		    // The key has the form custom_<fromMillis>_<toMillis>; a range of 1000 to 2000 gives
		    // "custom_1000_2000".
		    bundle.putString("customdate", 
		    		"custom_" + dateRange[0].getTime() + "_" + dateRange[1].getTime());
		    bundle.putStringArrayList("categories", categories);
		    bundle.putStringArrayList("amounts", amounts);
		    
		    AppUtils.openProfitLossReport(this,  bundle);
		}
		
		// Close this activity
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        
	    super.onCreate(savedInstanceState);
	
	    String dateRangeKey = null;
	    Bundle extras = getIntent().getExtras();
	    if(extras != null) {
	    	dateRangeKey = extras.getString("customdate");
	    }
	    
	    if(AppUtils.isBlank(dateRangeKey)) {
	    	dateRangeKey = "mtd";	
	    }
		DateRange dateRangeObj = new DateRange(dateRangeKey);
	    
		dateRange = dateRangeObj.resolveDates();
		
		Intent intent = new Intent("com.obtanor.atworkseries.EXPENSES_TOTAL");
		intent.putExtra("COMPANY", company.getName().trim());
		intent.putExtra("FROM", dateRange[0].getTime());
		intent.putExtra("TO", dateRange[1].getTime());
		startActivityForResult(intent, 1);
	}	
}
