/*
 * Runs barcode scanning for a host activity. It launches a scan through IntentIntegrator, then
 * turns the scan results passed back to it into item lookups, new-item screens, toasts and
 * dialogs. The handlers store the last barcode and item id in fields that the dialogs built here
 * read later. A dialog therefore shows the values from the most recent handler call. Dialogs are
 * requested from the activity by id and built by the create methods. The continue buttons call
 * resumeScanning, which starts the next scan with the default request code and so forms a
 * continuous scan loop.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

public class BarcodeScanner 
{
	private Activity activity;
	
	private BizDatabase dataAccess;
	private CompanySettings callback;
	
	/**
	 * Stays 1.0 until the quantity dialog sets it, and that dialog resets it to 1 on unusable
	 * input.
	 */
	double quantity=1.0;
	long itemId;
	String barcode;
	
	public BarcodeScanner(Activity activity, BizDatabase dataAccess, CompanySettings callback) {
		this.activity = activity;
		this.dataAccess = dataAccess;
		this.callback = callback;
	}
	
	public Dialog createQuantityDialog() {
		LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_scanbarcode_getqty, null);
        
        return new AlertDialog.Builder(activity)
	    		.setTitle(R.string.tnxline_continuous_scan_header)
	    		.setView(view)
	    		.setPositiveButton(R.string.btn_continue, new Dialog.OnClickListener(){
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
			            EditText qty_edit = (EditText)view.findViewById(R.id.scan_qty);
			            String qtyStr = qty_edit.getText().toString();
			            
			            // Parses the typed text: "2.5" gives 2.5, while empty or non-numeric text
			            // throws and falls back to 1.
			            try {
			            	quantity = Double.valueOf(qtyStr);
			            }
			            catch(Exception o) {
			            	quantity = 1;
			            }	
			            
			            resumeScanning();     	
	        		}
	        	})
	            .create();		
	}
	
	public void resumeScanning() {
		startBarcodeScan(null);
	}
	
	public Dialog createDuplicateDialog() {
		// The message is formatted with barcode when the dialog is built, so it shows whichever
		// barcode the handlers stored last.
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.barcode_item_found_hdr)
			.setMessage(activity.getString(R.string.barcode_exist_msg, barcode))
			.setPositiveButton(R.string.barcode_cont_scan_msg, new Dialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resumeScanning();
				}})
			.setNegativeButton(R.string.tnxline_goto_item, new Dialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the item whose id the last lookup or add result stored.
					AppUtils.openProductView(activity, itemId, 8723);
				}})		
			.create();			
	}
	
	public void showScanDialog() {
		activity.showDialog(27532);
	}
	
	public void startBarcodeScan(Integer requestCode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	    // Scanning is on unless the use_barcodes preference is explicitly false. When it is false,
	    // nothing starts and no result comes back.
	    if (prefs.getBoolean("use_barcodes", true)) {
			IntentIntegrator integrator = new IntentIntegrator(activity);
			// A null request code, as resumeScanning passes, falls back to 30295.
			integrator.setRequestCode(requestCode != null ? requestCode : 30295);
			integrator.setOrientationLocked(false);
		    integrator.initiateScan();			
	    }			
	}
	
	public void handleAddResult(int resultCode, Intent result) {
		// If the add screen did not return RESULT_OK, itemId keeps its previous value and that
		// item is looked up again.
		itemId = getItemIdFromResult(resultCode, result); //save item to global var
		Cursor cursor = dataAccess.getItemDetails(itemId, callback.getUserId());
		if (cursor.moveToFirst()) {
			String name = AppUtils.getStringColumn(cursor, "itemid");
			AppUtils.showCustomToast(activity, activity.getString(R.string.barcode_item_add_success_msg, name));
		}
		else {
			AppUtils.showCustomToast(activity, activity.getString(R.string.barcode_item_add_failed_msg));
		}
		// The cursor is closed on both paths before the next scan starts, and scanning resumes
		// whether or not the item was found.
		cursor.close();
		resumeScanning();
	}
	
	public long handleLookupResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// barcode is stored before the not-found dialog is requested, so the dialog message
			// and its Yes button can use it.
			barcode = data.getStringExtra("SCAN_RESULT"); //save barcode to global var
			Cursor cursor = dataAccess.queryItemsByBarcode(callback.getUserId(), barcode, null);
			if (cursor.moveToFirst()) {
				itemId = AppUtils.getLongColumn(cursor, "_id");
			}
			else {
				itemId = 0;
				activity.showDialog(27554);
			}
			cursor.close();
		}
		// When the scan did not return RESULT_OK, barcode and itemId are left untouched and the
		// previous itemId is returned.
		return itemId;
	}
	
	public Dialog createNotFoundDialog() {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.barcode_item_not_found_hdr)
				.setMessage(activity.getString(R.string.barcode_create_item_confirm, barcode))
				.setPositiveButton(R.string.yes, new Dialog.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.openProductScanner(activity, 17328, barcode);
					}})
				.setNegativeButton(R.string.no, new Dialog.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resumeScanning();
					}})				
				.create();
	}
	
	public long getItemIdFromResult(int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			// With RESULT_OK the id is reset to 0, so a null intent or a missing item extra both
			// give 0. Any other result code returns the previously stored itemId.
			itemId = 0;
		    if (result != null) {
		        itemId = result.getLongExtra("item", 0);
		    }
		}
		return itemId;
	}
	
	public void handleCreateResult(int resultCode, Intent data, Integer requestCode) {
		if (resultCode == Activity.RESULT_OK) {
			barcode = data.getStringExtra("SCAN_RESULT"); //save barcode to global var
			Cursor cursor = dataAccess.queryItemsByBarcode(callback.getUserId(), barcode, null);
			// A new-item screen opens only when no item has this barcode for the user; otherwise
			// the user only gets a toast.
			if (!cursor.moveToFirst()) {
				AppUtils.openProductScanner(activity, requestCode, barcode);
			} else {
				AppUtils.showToast((Context) activity, "Item with this barcode already exists.");
			}
			cursor.close();
		}			
	}	
}
