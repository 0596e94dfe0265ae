/*
 * Shows a sectioned menu of data-management actions and runs the database backup. onCreate fills
 * two label arrays and adds them as sections to listAdapter; the database section appears only on
 * the default sync device. onListItemClick maps row positions back to actions, using the same
 * device check. A backup starts from dialog 2, which sets backupRequested and emailBackup and
 * starts a worker thread that executes run(). run() posts the backup path to backupHandler, which
 * reports the outcome on the main thread and can open an email with the file attached.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity_;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.SectionedAdapter;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

import java.io.File;

public class ManageDataActivity extends BaseSimpleListActivity_ implements Runnable {

	/**
	 * Label order must match the position cases in onListItemClick: index 0 here is row 1, index 1
	 * is row 2 and index 2 is row 3.
	 */
	String[] databaseLabels = new String[3];
	/**
	 * These labels are rows 5 to 7 when the database section is shown, and rows 1 to 3 when it is
	 * not.
	 */
	String[] importExportLabels = new String[3];
    private NavigationMenu activityResultHandler;
	/**
	 * Data manager obtained from MyApplication in onCreate. It is used on the main thread by
	 * deleteAllData and on the backup worker thread by run().
	 */
	private BizDatabase backupManager;
	/**
	 * Set on the main thread before startBackup and read by run() on the worker thread; starting
	 * the thread after the write makes the value visible there.
	 */
	private boolean backupRequested;
	/**
	 * Read by backupHandler after the backup finishes, to decide whether to open an email with the
	 * backup file attached.
	 */
	private boolean emailBackup;
	
	/**
	 * The handler is created while the activity is constructed on the main thread, so it is bound
	 * to that thread's looper. handleMessage therefore runs on the UI thread even though run()
	 * sends the message from the worker thread.
	 */
	private Handler backupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismisses and discards the progress dialog with id 3 built in onCreateDialog.
			removeDialog(3);
			Bundle data = msg.getData();
	        String file = data.getString("backupfile");
	        // run() stores a null path when backupDatabase returns no file, so a blank value here
	        // means the backup failed.
	        if(AppUtils.isNotBlank(file)) {
	        	AppUtils.showToast(ManageDataActivity.this, "Backup saved to sdcard.");
	        	if(emailBackup) {
		        	// Email the backup file, if requested
		        	String strRecipient = SynchManager.getPref(ManageDataActivity.this, SyncPref.EMAIL);
		        	String[] recipients = new String[] { strRecipient };
		        	File fileAttach = new File(file);
		        	AppUtils.sendEmail(ManageDataActivity.this, recipients, null, null, 
		        			"MobileBiz database (" + fileAttach.getName()+")", 
		        			"You made this backup from your Android phone.", 
		        			fileAttach, false, "", Integer.valueOf(0));
	        	}
	        } else AppUtils.showToast(ManageDataActivity.this, "Failed to save the backup file.");
		}
	};

	/**
	 * Runs run() on a new background thread so that backupDatabase does not block the UI; this
	 * activity is the Runnable.
	 */
	private void startBackup() {
		Thread thread = new Thread(this);
		thread.start();
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// Forwards every result to the NavigationMenu created at the end of onCreate.
    	activityResultHandler.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it takes effect when the window is
		// created.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
		
		databaseLabels[0] = getString(R.string.backup_db_lbl);
		databaseLabels[1] = getString(R.string.restore_db_lbl);
		databaseLabels[2] = getString(R.string.delete_all_lbl);
		importExportLabels[0] = getString(R.string.export_csv_lbl);
		importExportLabels[1] = getString(R.string.import_csv_lbl);
		importExportLabels[2] = getString(R.string.import_iif_lbl);
		
		backupManager = ((MyApplication)getApplication()).getDataManager();

		setContentView(R.layout.activity_menu_lists);
		this.setTitle(R.string.manage_data_hdr);
		
		// The database section is added only on the default device. onListItemClick repeats this
		// check so that click positions stay aligned with the sections actually shown.
		if(SyncDeviceMatcher.isDefaultDevice(this)) {
			listAdapter.addSection(getString(R.string.database_hdr), 
					new StringListAdapter(databaseLabels));
		}
		listAdapter.addSection(getString(R.string.import_export_hdr), 
				new StringListAdapter(importExportLabels));		
		setListAdapter(listAdapter);
       	
        // Handler for activity results
    	activityResultHandler = createKeyHandler(this, Integer.valueOf(43));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		// Id 1 confirms deleting all data of the current company; the company's name fills the
		// message.
		case 1:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm_hdr)
				.setMessage(getString(R.string.delete_all_confirmation_question, company.getName()))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						deleteAllData();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				});
			dialog = builder.create();
			break;
		// Id 2 confirms a backup. Both Yes buttons set the two flags before starting the thread,
		// so run() and backupHandler see the choice.
		case 2:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Confirm backup")
				.setMessage("Are you sure you want to backup the current state of data?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
						backupRequested = true;
						emailBackup = false;
						startBackup();						
					}
				})
				.setNeutralButton("Yes & Email", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
						backupRequested = true;
						emailBackup = true;
						startBackup();
					}
				})
				.setNegativeButton("No", null)
			;
			dialog = builder.create();
			break;
		// Id 3 is the indeterminate progress dialog that backupHandler removes when a backup
		// finishes.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Doing the backup..");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is handled in onOptionsItemSelected as Cancel.
		menu.add(0, 1, 0, "Cancel")
		.setIcon(R.drawable.actbar_content_remove)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public void onHomeClick(View view) {
		AppUtils.restartToHome(this);
		finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {				
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Positions include the section header rows. With both sections shown, 0 and 4 are headers
		// and match no case, rows 1 to 3 are the database actions, and rows 5 to 7 are the import
		// and export actions.
		if(SyncDeviceMatcher.isDefaultDevice(this)) {
			switch(position) {
			case 1:
				openBackupScreen();
				break;
			case 2:
				AppUtils.openRestoreDb(this);
				break;
			case 3:
				showDialog(1);
				break;
			case 5:
				AppUtils.openExportCsv(this, null, null);
				break;
			case 6:
				AppUtils.openImportCsv(this);
				break;
			case 7:
				AppUtils.openQuickbooksImport(this);
				break;
			}			
		} else {
			// Only the import and export section exists here, so its header is position 0 and its
			// items are positions 1 to 3.
			switch(position) {
			case 1:
				AppUtils.openExportCsv(this, null, null);
				break;
			case 2:
				AppUtils.openImportCsv(this);
				break;
			case 3:
				AppUtils.openQuickbooksImport(this);
				break;
			}
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case 1:
			onCancelClick(null);
			break;
        case android.R.id.home:
        	AppUtils.restartToHome(this);
            break;
        default:
            break;
        }
        // Returns true for every item, including ids that are not handled here.
        return true;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Without storage permission, the permission screen is started with CLEAR_TOP and this
		// activity closes.
		if(!PermissionsActivity.hasStoragePermissions(this)) {
			Intent i = new Intent(this, PermissionsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}	
	
	@Override
	public void run() {
        // The backup_tag preference may be absent, in which case null is passed to backupDatabase.
        String tag = preferences.getString("backup_tag", null);
	    // Runs on the worker thread started by startBackup.
	    File file = backupManager.backupDatabase(backupRequested, tag);
	    Message msg = new Message();
	    Bundle data = new Bundle();
	    // A null file is sent as a null path, which backupHandler reports as a failure.
	    data.putString("backupfile", (file != null)?file.getPath():null);
	    msg.setData(data);
		backupHandler.sendMessage(msg);
	}
	
	private void openBackupScreen() {
		AppUtils.openBackupDb(this);
	}

	protected void deleteAllData() {
		// Deletes the company's records and then deactivates its custom fields; both calls are
		// keyed by the company's user id.
		backupManager.deleteCompanyData(company.getUserId());
		backupManager.deactivateCustomField(company.getUserId());
		AppUtils.showToast(this, getString(R.string.delete_all_success_msg));
	}
	
	/**
	 * Adapter over a fixed label array; item ids are the positions within that array.
	 */
	class StringListAdapter extends BaseAdapter {

		private String[] items;
		
		StringListAdapter(String[] itemsIn) {
			items = itemsIn;
		}
		
		public int getCount() {
			return items.length;
		}

		public Object getItem(int position) {
			return items[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is passed in, then sets the label text.
			if (convertView == null) {
				convertView =
					LayoutInflater.from(ManageDataActivity.this).inflate(R.layout.sectioned_list_item, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.text1);
			textView.setText(items[position]);
			
			return convertView;
		}
	}
	
	/**
	 * Built when the activity is constructed, so onCreate can add sections to it before
	 * setListAdapter.
	 */
	SectionedAdapter listAdapter = new SectionedAdapter() {
		// Custom header view for each section
		@Override
		protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
			LinearLayout result = (LinearLayout)convertView;
			
			if (convertView == null) {
				result = (LinearLayout) getLayoutInflater().inflate(R.layout.sectioned_list_separator, null);
			}

			TextView textView = (TextView) result.findViewById(R.id.text1);
			// Section captions are shown in upper case.
			textView.setText(caption.toUpperCase());
			return result;
		}				
	};	
	
}
