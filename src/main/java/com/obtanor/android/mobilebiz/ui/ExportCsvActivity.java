/*
 * Lets the user choose one of seven record types and writes those records to a CSV file in the
 * export folder, optionally uploading it online or to Dropbox and opening an email with it
 * attached. onCreate first sends the user to the permissions screen when storage access is
 * missing, then takes the record type and filter from intent extras or saved state and labels the
 * type button. The Export menu action starts ExportTask, which shows a progress dialog, builds the
 * file name and exports on a background thread, runs the selected uploads, then reports the
 * results on the UI thread and finishes. The type index, export folder and filter survive
 * recreation through onSaveInstanceState.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.errors.SyncException;
import com.obtanor.android.mobilebiz.errors.ValidationException;
import com.obtanor.android.mobilebiz.services.ExportHelper;
import com.obtanor.android.mobilebiz.synch.SyncFailedException;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportCsvActivity extends BaseActivity_ {
	/**
	 * Dialog id for showDialog and onCreateDialog; the menu ids below are a separate namespace, so
	 * reusing the value 1 does not clash.
	 */
	private static final int REQUEST_TYPE = 1;
	private static final int DO_EXPORT = 1;
	private static final int CANCEL = 2;
	
	/**
	 * Indexed by record type 0 to 6, in the same order used by recordTypeFromName and
	 * recordTypeName.
	 */
	private String[] typeNames = new String[7];
	/**
	 * Index into typeNames; a negative value hides the Export menu item and leaves the button text
	 * unchanged.
	 */
	private int recordType;
	private String filter;
	private Button recordTypeButton;
	private CheckBox emailCheck;
	private CheckBox saveOnlineCheck;
	private CheckBox dropboxCheck;
	private String exportFolderPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		if (!PermissionsActivity.hasStoragePermissions(this)) {
			Intent i = new Intent(this, PermissionsActivity.class);
			// Finishing right after launching the permissions screen keeps this screen off the
			// back stack, and the return skips all setup.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
		}
		typeNames[0] = getString(R.string.title_customers);
		typeNames[1] = getString(R.string.title_products);
		typeNames[2] = getString(R.string.title_quotes);
		typeNames[3] = getString(R.string.title_salesorders);
		typeNames[4] = getString(R.string.title_cashsales);
		typeNames[5] = getString(R.string.title_invoices);
		typeNames[6] = getString(R.string.title_purchaseorders);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		setTitle(R.string.export_csv_lbl);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			recordType = recordTypeFromName(extras.getString("recordtype"));
			filter = extras.getString("filter");
		}
		// Saved state overrides the intent extras, so a type picked in the dialog survives
		// recreation.
		if (savedInstanceState != null) {
			recordType = savedInstanceState.getInt("selectedExportType");
			exportFolderPath = savedInstanceState.getString("exportFolderPath");
			filter = savedInstanceState.getString("filter");
		}
		
		setContentView(R.layout.activity_export_csv);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
		// Use the default export directory when one is available.
		File exportDir = AppUtils.getExportDir(this);
		// A folder restored from saved state is replaced whenever a default export directory
		// exists; it is kept only when getExportDir returns null.
		if (exportDir != null) {
			exportFolderPath = exportDir.getPath();
		}
		recordTypeButton = (Button)findViewById(R.id.export_csv_recordtypebtn);
		emailCheck = (CheckBox)findViewById(R.id.export_csv_sendtoemail);
		saveOnlineCheck = (CheckBox)findViewById(R.id.export_csv_saveonline);
		dropboxCheck = (CheckBox)findViewById(R.id.export_csv_sendtodropbox);
		
		// The Dropbox option is shown only when a session exists.
		AppUtils.setViewVisible(this, R.id.export_csv_sendtodropbox, DropboxSettings.hasSession(this, preferences));
		setRecordType(recordType);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case REQUEST_TYPE:
			return new AlertDialog.Builder(this)
				.setTitle(R.string.choose_one_hdr)
				.setSingleChoiceItems(typeNames, recordType, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setRecordType(which);
						dialog.dismiss();
					}
				})
				.create();
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, DO_EXPORT, Menu.NONE, R.string.btn_export);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		item = menu.add(Menu.NONE, CANCEL, Menu.NONE, R.string.btn_cancel);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		if (recordType >= 0) {
			menu.findItem(DO_EXPORT).setVisible(true);
		} else {
			menu.findItem(DO_EXPORT).setVisible(false);
		}
		return true;
	}

	public void onDoExportClick(View view) {
		String exportFileName = recordTypeButton.getText().toString();
		exportFileName += "-co" + company.getUserId() + "-" + AppUtils.getExportAlias(preferences, "-");
		String dateStr = new SimpleDateFormat("yyMMdd-kkmm").format(new Date());
		exportFileName += "-" + dateStr + ".csv";
		exportFileName = exportFileName.toLowerCase();
		new ExportTask(this).execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DO_EXPORT:
			onDoExportClick(null);
			break;
		case CANCEL:
			onCancelClick(null);
			break;
		case android.R.id.home:
			onCancelClick(null);
			break;
		}
		return true;
	}

	public void onRecordTypeClick(View view) {
		showDialog(REQUEST_TYPE);
	}

	
	/**
	 * The checkbox fields are read when the task is constructed on the UI thread, so their state
	 * at click time is used; doInBackground passes its outcome to onPostExecute through the flag
	 * fields.
	 */
	public class ExportTask extends AsyncTask<Void, Void, Long> {

		private Context context;
		private ProgressDialog progress;
		private File exportFile;
		boolean emailChecked = emailCheck.isChecked();
		boolean saveOnlineChecked = saveOnlineCheck.isChecked();
		boolean dropboxChecked = dropboxCheck.isChecked();
		private boolean validationFailed;
		private boolean syncError;
		private boolean savedOnline;
		private boolean savedToDropbox;
		private boolean fileError;

		ExportTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPostExecute(Long count) {
			try {
				progress.dismiss();
			} catch (Exception e) {
				// Ignore dialog errors.
			}
			// A validation failure sends the user to log in again and takes precedence over a sync
			// error; both return before the toast, the email and finish.
			if (validationFailed) {
				AppUtils.markLoggedOutAndRelogin(ExportCsvActivity.this);
				return;
			}
			if (syncError) {
				AppUtils.openAppUpdateAndFinish(ExportCsvActivity.this);
				return;
			}
			// The message starts with the exported record count and appends one part for each
			// upload that succeeded.
			String msg = getString(R.string.export_rec_sdcard, count);
			if (savedToDropbox) {
				msg += ", " + getString(R.string.export_rec_dropbox);
			}
			if (savedOnline) {
				msg += ", " + getString(R.string.export_rec_online);
			}
			AppUtils.showToast(context, msg);
			// The email goes to the address stored under SyncPref.EMAIL, with an empty body and
			// the export file attached.
			if (emailChecked) {
				String textbody = "";
				String toEmail = SynchManager.getPref(context, SyncPref.EMAIL);
				AppUtils.sendEmail(ExportCsvActivity.this, new String[]{toEmail}, null, null,
						getString(R.string.export_email_subject), textbody, 
						exportFile, false, 
						getString(R.string.export_send_mail_hdr), null);
			}
			ExportCsvActivity.this.finish();
		}

		@Override
		protected void onPreExecute() {
			try {
				String progressMsg = ExportCsvActivity.this.getString(R.string.please_wait_lbl);
				progress = ProgressDialog.show(ExportCsvActivity.this, null, progressMsg, false, false);
			} catch (Exception e) {
				// Ignore dialog errors.
			}
		}

		@Override
		protected Long doInBackground(Void... notused) {
			// Example: button text "Invoices" and user id 7 give "invoices-co7", then the export
			// alias, then "-", the yyMMdd-kkmm timestamp and ".csv", all lower-cased.
			String fileName = recordTypeButton.getText().toString();
			fileName += "-co" + company.getUserId() + AppUtils.getExportAlias(preferences, "-");
			String dateStr = new SimpleDateFormat("yyMMdd-kkmm").format(new Date());
			fileName += "-" + dateStr + ".csv";
			fileName = fileName.toLowerCase();
			String exportFilePath = exportFolderPath + File.separator +  fileName;
			exportFile = new File(exportFilePath);
			ExportHelper exporter = new ExportHelper(session, preferences, ExportCsvActivity.this, company.getUserId());
			// The returned count is what onPostExecute reports in its message.
			long count = exporter.export(recordTypeName(), filter, exportFilePath, fileName);
			savedOnline = false;
			savedToDropbox = false;
			// Each failure kind sets its own flag for onPostExecute; any other exception is
			// printed and leaves savedOnline false.
			if (saveOnlineChecked) {
				try {
					savedOnline = SynchManager.uploadCsv(context, company.getUserId(), exportFile);
				} catch (ValidationException vex) {
					validationFailed = true;
				} catch (SyncException syex) {
					syncError = true;
				} catch (SyncFailedException syfex) {
					fileError = true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The upload runs only when the application returns a client; failures are logged and
			// savedToDropbox stays false.
			if (dropboxChecked) {
				try {
					b.a.a.y.a_2 dropboxClient = ((MyApplication)getApplicationContext()).getDropboxClient();
					if (dropboxClient != null) {
						savedToDropbox = uploadToDropbox(dropboxClient, exportFile);
					}
				} catch (FileNotFoundException fnfe) {
					Log.e(ExportCsvActivity.class.getSimpleName(), "Failed to find the export file on sdcard", fnfe);
				} catch (b.a.a.y.e.b0 uploadError) {
					Log.e(ExportCsvActivity.class.getSimpleName(), "Failed to export to Dropbox", uploadError);
				} catch (b.a.a.g_2 e) {
					Log.e(ExportCsvActivity.class.getSimpleName(), "Failed to export to Dropbox", e);
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
			return count;
		}

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedExportType", recordType);
		outState.putString("exportFolderPath", exportFolderPath);
		outState.putString("filter", filter);
	}
	
	/**
	 * A null or unknown name keeps the current recordType.
	 */
	private int recordTypeFromName(String name) {
		if (name != null) {
			if (name.equals("customer")) {
				return 0;
			}
			if (name.equals("item")) {
				return 1;
			}
			if (name.equals("estimate")) {
				return 2;
			}
			if (name.equals("salesorder")) {
				return 3;
			}
			if (name.equals("cashsale")) {
				return 4;
			}
			if (name.equals("invoice")) {
				return 5;
			}
			if (name.equals("purchaseorder")) {
				return 6;
			}
		}
		return recordType;
	}

	/**
	 * Inverse of recordTypeFromName; any index outside 0 to 6 returns null.
	 */
	private String recordTypeName() {
		switch (recordType) {
		case 0:
			return "customer";
		case 1:
			return "item";
		case 2:
			return "estimate";
		case 3:
			return "salesorder";
		case 4:
			return "cashsale";
		case 5:
			return "invoice";
		case 6:
			return "purchaseorder";
		}
		return null;
	}
	
	protected void setRecordType(int type) {
		this.recordType = type;
		// Negative types skip the label update because typeNames has no entry for them.
		if (type >= 0) {
			recordTypeButton.setText(typeNames[type]);
		}
	}

	/**
	 * The target path is the shared CSV path, then "/", then the file name; true is returned only
	 * when the upload call completes without throwing.
	 */
	private boolean uploadToDropbox(b.a.a.y.a_2 dropboxClient, File exportFile) throws b.a.a.y.e.b0, b.a.a.g_2, IOException {
		String path = AppUtils.getSharedCsvPath(this, company) + "/" + exportFile.getName();
		InputStream inputStream = new FileInputStream(exportFile);
		dropboxClient.b().d(path).a(inputStream, exportFile.length());
		return true;
	}

}
