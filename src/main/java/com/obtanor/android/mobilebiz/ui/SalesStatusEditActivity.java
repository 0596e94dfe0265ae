/*
 * Shows a form to add or edit one sales status of a given transaction type, opened with the extras
 * "mode", "transactiontype" and "status". Mode 2 loads the existing row into the fields and saves
 * by update; any other mode saves by insert under the current company. Quotes get a layout with a
 * probability field, and the field is checked for null before each use because the other layout
 * may not have it. Save is offered only on the default device, and the screen finishes after each
 * save attempt with a toast reporting the outcome.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

/**
 * Adds or edits a sales status.
 */
public class SalesStatusEditActivity extends BaseActivity {
	
	private EditText mNameText;
	private EditText mProbabilityText;
	/**
	 * A value of 2 means edit an existing status; any other value, including 0 when the extra is
	 * absent, means add.
	 */
	private int mode;
	private String transactionType;
	private boolean isEstimate() {
		return "estimate".equals(transactionType);
	}	
	/**
	 * getLong gives 0 when the "status" extra is missing, which does no harm in add mode because
	 * the insert result replaces it.
	 */
	private Long statusId;
	
	private void updateTitle() {
		if (AppUtils.isEstimate(transactionType) ) {
			this.setTitle(R.string.title_status_quote);
		}
		if (AppUtils.isSalesOrder(transactionType) ) {
			this.setTitle(R.string.title_status_salesorder);
		}
		if (AppUtils.isInvoice(transactionType) ) {
			this.setTitle(R.string.title_status_invoice);
		}
		if (AppUtils.isCashSale(transactionType) ) {
			this.setTitle(R.string.title_status_cashsale);
		}
    if (AppUtils.isCustomerPayment(transactionType) ) {
      this.setTitle(R.string.title_status_customerpayment);
    }
		if (AppUtils.isPurchaseOrder(transactionType) ) {
			this.setTitle(R.string.title_status_purchaseorder);
		}

	}
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mode  = extras.getInt("mode");
			transactionType = extras.getString("transactiontype");
			statusId = extras.getLong("status");
		} 
		
		updateTitle();
		// Quotes pick the layout holding the probability field; on the other layout
		// mProbabilityText may be null, which the later checks allow for.
		setContentView(isEstimate() ? R.layout.activity_status_quote_edit : R.layout.activity_status_edit);

		mNameText = (EditText) findViewById(R.id.status_name);
		mProbabilityText = (EditText) findViewById(R.id.status_probability);
		
		// mode 2 edits an existing status
		if (mode == 2) {
			String name;
			String probability;
			Cursor cursor = session.getStatusRow(statusId);
			name = AppUtils.getStringColumn(cursor, "name");
			probability = AppUtils.getStringColumn(cursor, "probability");
			cursor.close();

			mNameText.setText(name);
			// The old name also becomes the hint, so it stays visible if the field is cleared.
			mNameText.setHint(name);
			
			if (mProbabilityText != null) {
				mProbabilityText.setText(probability);
			}
		}
	}

	private static final int SAVE_ID = Menu.FIRST;
	private static final int CANCEL_ID = Menu.FIRST + 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Save 
		menu.add(0, SAVE_ID, 0, "Save")
		.setIcon(R.drawable.actbar_content_save)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0, CANCEL_ID, 0, "Cancel")
		 		 .setIcon(R.drawable.actbar_content_remove)
		 		 .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		MenuItem saveItem  = menu.findItem(SAVE_ID);
		// Save is only offered on the default device
		boolean isDefault = SyncDeviceMatcher.isDefaultDevice(this);
		saveItem.setVisible(isDefault);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			case SAVE_ID:
	    		onSaveClick(null);
	        return true;
	      case CANCEL_ID:
	        	onCancelClick(null);
	        return true;
	      case android.R.id.home:
	    	  // Up in the action bar acts like Cancel here, not like the list screen, which
	    	  // restarts to home.
	    	  onCancelClick(null);
					 break;
	    }
	    return true;
	}
	
	// when user clicks Save
	@Override
	public void onSaveClick(View v) {
		String newName = mNameText.getText().toString();

		String newProbability = null;
		if (mProbabilityText != null) {
			newProbability = mProbabilityText.getText().toString();
		}

		ContentValues cv = new ContentValues();
		cv.put("name", newName);
		cv.put("category", transactionType);
		// A blank probability is left out of the values, so neither an insert nor an update writes
		// an empty string into that column.
		if (AppUtils.isNotBlank(newProbability)) {
			cv.put("probability", newProbability);
		}
		
		if (mode == 2) {
			// Only an update puts _id; an insert leaves the id for the database to assign.
			cv.put("_id" , statusId);
			boolean b = session.updateStatus(statusId, cv);
			AppUtils.showToast(this, getString(b ? R.string.status_updated_success_msg : R.string.status_update_failed_msg));
		} else {
			// Only new rows get type 0; the update values carry no type at all.
			cv.put("type", 0);
			statusId = session.insertStatus(cv, company);	
			// An id above 0 counts as success; the failure message is formatted with the
			// transaction type.
			AppUtils.showToast(this, statusId > 0 ? getString(R.string.status_added_success_msg) :getString(R.string.status_add_failed_msg, transactionType));
		}
		// Closes the form whether or not the save succeeded; the toast is the only sign of the
		// result.
		this.finish();			
	}

	
}
