/*
 * Lets the user pick a database backup from one of three sources (local backup folders, a Dropbox
 * folder or an online company server) and restores the connected database from it. The mode field
 * (0 device, 1 Dropbox, 2 online) and selectedIndex into fileNames/filePaths drive the labels, the
 * menu and the restore path. The source dialog sets mode, clears the selection, then fills the
 * lists either straight from disk or through a background task that ends by showing the file-list
 * dialog. Confirming the warning dialog runs RestoreTask, which downloads remote files to a temp
 * file, closes the session and restores from that file. Lists, selection and mode are saved across
 * recreation.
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
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.PrintTemplates;
import com.obtanor.android.mobilebiz.errors.ParseException2;
import com.obtanor.android.mobilebiz.errors.SyncException;
import com.obtanor.android.mobilebiz.errors.ValidationException;
import com.obtanor.android.mobilebiz.synch.SyncFailedException;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import b.a.a.g_2;
import b.a.a.y.b_2;
import b.a.a.y.e.j;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RestoreDbActivity extends BaseActivity {

	private EditText urlEdit;
	private TextView fileFromText;
	private TextView fileToText;
	private String[] itemNames;
	/**
	 * Labels for the source dialog; their order must match the mode numbers, because the choice
	 * handler assigns mode = which.
	 */
	private String[] sourceOptions = new String[3];
	private String[] sourceOptionsShort = new String[2];
	private File connectedDir;
	/**
	 * Local file handed to the restore: the chosen backup in device mode, or the downloaded temp
	 * file in remote modes. A null value makes RestoreTask skip the restore.
	 */
	private File selectedBackupFile;
	private String dropboxPath;
	private int mode = 0; // 0 -> from device, 1 -> from dropbox, 2 -> from online company
	/**
	 * -1 means nothing is selected. It indexes fileNames in every mode and also filePaths in
	 * device mode, and it is reset to -1 whenever the source changes.
	 */
	int selectedIndex = -1;
	/**
	 * After loadBackupFiles, filePaths and fileNames are parallel lists in the same order; the
	 * remote modes replace only fileNames.
	 */
	private ArrayList<File> filePaths = new ArrayList<File>();
	private ArrayList<String> fileNames = new ArrayList<String>();

	// accepts backup files only
	FilenameFilter backupFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			// The marker may appear anywhere in the name and is matched case-sensitively, so
			// "x-backup-V3.db" is accepted and "Backup-v3.db" is rejected.
			return filename.contains("backup-V");
		}
	};

	// Dialog ids
	private static final int
			CHOOSE_MODE_DIALOG_ID = 1,
			FILE_DROPBOX_DIALOG_ID = 3,
			NO_CONNECTION_DIALOG_ID = 4,
			RESTORE_DB_WARNING_DIALOG_ID = 5;


	public RestoreDbActivity() {
		// listener that remembers the restore url; it is not attached to any view
		new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = AppUtils.getEditTextValue(urlEdit);
				if (AppUtils.isNotEmpty(url)) {
					// The view must be a CheckBox or this cast throws; nothing changes when the
					// URL field is empty.
					if (((CheckBox) view).isChecked()) {
						preferences.edit().putString("restoredb_url_", url);
					}
					else {
						preferences.edit().remove("restoredb_url_");
					}
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Apply theme from preference
		Screens.applyThemeFromPreferences(this);

		// The theme is applied before super.onCreate so that the window is created with it.
		super.onCreate(savedInstanceState);

		// Without storage permission the activity redirects and finishes; the return skips all
		// view setup below.
		if (!PermissionsActivity.hasStoragePermissions(this)) {
			Intent mainWithPermissions = new Intent(this, PermissionsActivity.class);
			mainWithPermissions.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // pops the activity
			startActivity(mainWithPermissions);
			this.finish();
			return;
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		setTitle(R.string.restore_db_hdr);

		// Restoring the lists from the bundle avoids rescanning the folders, which is why
		// loadBackupFiles runs only on a fresh start.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			filePaths = (ArrayList<File>)savedInstanceState.getSerializable("filePaths");
			fileNames = (ArrayList<String>)savedInstanceState.getSerializable("fileNames");
			selectedIndex = savedInstanceState.getInt("selectedFileIndex");
			mode = savedInstanceState.getInt("mode");
		}

		setContentView(R.layout.activity_dbrestore);

		fileToText = (TextView)findViewById(R.id.dbchange_fileto);
		fileFromText = (TextView)findViewById(R.id.dbchange_filefrom);

		// check preference for dropbox destination path and apply
		dropboxPath = AppUtils.getSharedDbPath(this, company);

		if (savedInstanceState == null) {
			loadBackupFiles();
		}

		// update textbox labels
		updateFileLabels();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		File path = AppUtils.getExternalDbFolder(this);
		String title = getString(R.string.choose_db_lbl);

		sourceOptions[0] = getString(R.string.restore_db_sdcard_lbl);
		sourceOptions[1] = getString(R.string.restore_db_dropbox_lbl);
		sourceOptions[2] = getString(R.string.restore_db_online_co_lbl);

		sourceOptionsShort[0] = getString(R.string.restore_db_sdcard_lbl);
		sourceOptionsShort[1] = getString(R.string.restore_db_online_co_lbl);

		// The title depends on the current mode: mode 1 shows "Dropbox" plus the path, mode 0
		// shows the local folder path, and mode 2 keeps the default choose-database label.
		if (mode == 1) {
			// source is dropbox
			title = "Dropbox" + dropboxPath;
		}

		if (mode == 0) {
			title = path.getPath();
		}

		switch (id) {

		case NO_CONNECTION_DIALOG_ID: {
			return new AlertDialog.Builder(RestoreDbActivity.this)
					.setTitle(R.string.dropbox_required)
					.setMessage(R.string.dropbox_setup_confirm)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							AppUtils.openDropboxSettings(RestoreDbActivity.this, null);
						}
					})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();
		}
		// Picking a source clears the selection and refreshes the labels before loading, so an
		// index from the previous source is never used against the new list.
		case CHOOSE_MODE_DIALOG_ID: {
			return new AlertDialog.Builder(RestoreDbActivity.this)
					.setTitle(R.string.select_data_loc_hdr)
					.setItems(sourceOptions, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mode = which;
							selectedIndex = -1;
							updateFileLabels();
							switch (which) {
							case 0: {
								showFileListDialog();
								break;
							}
							case 1: {
								mode = 1;
								restoreFromDropbox();
								break;
							}
							case 2: {
								mode = 2;
								restoreFromOnlineCompany();
								break;
							}
							}

						}
					}).create();
		}
		case FILE_DROPBOX_DIALOG_ID: {
			// The names are rebuilt from fileNames at creation time; selectedIndex -1 shows no row
			// checked.
			itemNames = toNameArray();
			// choose from filesystem or dropbox
			return new AlertDialog.Builder(RestoreDbActivity.this)
					.setTitle(title)
					.setSingleChoiceItems(itemNames, selectedIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectedIndex = which;
							dialog.dismiss();
							updateFileLabels();
						}
					})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					})
					.create();
		}
		case RESTORE_DB_WARNING_DIALOG_ID: {
			// Only this dialog's positive button leads to startRestore.
			return new AlertDialog.Builder(RestoreDbActivity.this)
					.setMessage(R.string.restore_db_warning_msg)
					.setPositiveButton(R.string.restore_db_restore_now,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startRestore();
						}
					})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					})
					.create();
		}

		}
		// Ids not handled above fall through to the platform default.
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 2 (restore) and 1 (cancel) are the ids matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.restore_db_restore_now)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.cancel)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItem save = menu.findItem(2);
		// Both branches apply the same rule: the restore item is visible only while selectedIndex
		// >= 0. updateFileLabels calls invalidateOptionsMenu so this check is re-run.
		if (mode == 1) {
			// show restore button only when there is a valid dropbox selection
			if (selectedIndex >= 0) {
				save.setVisible(true);
			}
			else {
				save.setVisible(false);
			}
		}
		else {
			if (selectedIndex >= 0) {
				save.setVisible(true);
			}
			else {
				save.setVisible(false);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for every item, including ids not listed here.
		switch (item.getItemId())
		{

		// Attach dialog buttons to action bar buttons
		case 2: // RESTORE
			onRestoreDbClick(null);
			break;
		case 1: // CANCEL
			onCancelClick(null);
			break;
		case android.R.id.home:
			// navigation icon
			onCancelClick(null);
			break;
		}

		return true;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Removing the cached instance still lets the current showDialog display it, but the next
		// showDialog calls onCreateDialog again, so the list and title follow the current
		// fileNames and mode. The other two dialogs stay cached.
		switch (id) {
		case CHOOSE_MODE_DIALOG_ID:
			removeDialog(id);
			break;
		case FILE_DROPBOX_DIALOG_ID:
			removeDialog(id);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	public void onRestoreDbClick(View view) {
		// Restore always passes through the warning dialog first.
		showDialog(RESTORE_DB_WARNING_DIALOG_ID);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// keep the file lists, selection and mode across recreation
		outState.putSerializable("filePaths", filePaths);
		outState.putSerializable("fileNames", fileNames);
		outState.putInt("selectedFileIndex", selectedIndex);
		outState.putInt("mode", mode);
		super.onSaveInstanceState(outState);
	}

	public void onSelectDbSdCardClick(View view) {
		// The chooser covers all three sources, not just the device.
		showDialog(CHOOSE_MODE_DIALOG_ID);
	}

	///////////////////////////////////////////
	/// Private helper methods
	///////////////////////////////////////////
	private void updateFileLabels() {
		// update display of connected (from) and selected (to) files
		connectedDir = session.getConnectedDir();

		// connectedDir is refreshed from the session on every call; RestoreTask later reads this
		// field as the restore target.
		if (connectedDir != null) {
			fileFromText.setText(connectedDir.getPath());
		}
		else {
			fileFromText.setText("Not connected");
		}

		// Label per mode, e.g. mode 1 with dropboxPath "/backups" and name "backup-V2" shows a
		// bold "dropbox" followed by "/backups/backup-V2".
		if (mode == 1) {
			if (selectedIndex >= 0) {
				// update filename
				String filename = fileNames.get(selectedIndex);
				fileToText.setText(Html.fromHtml("<b>dropbox</b>"+dropboxPath+"/"+filename));
			}
			else {
				fileToText.setText("");
			}
		}
		else if (mode == 2) {
			if (selectedIndex >= 0) {
				// update filename
				String filename = fileNames.get(selectedIndex);
				fileToText.setText(Html.fromHtml("<b>onlinecompany</b>/db/"+filename));
			}
			else {
				fileToText.setText("");
			}
		}
		else {

			// Device mode reads the full path from filePaths; the remote modes only have names.
			if (selectedIndex >= 0) {
				File selectedFile = filePaths.get(selectedIndex);
				fileToText.setText(selectedFile.getPath());
			}
			else {
				fileToText.setText("");
			}
		}

		invalidateOptionsMenu();
	}

	private void startRestore() {

		// With no selection nothing happens.
		if (selectedIndex >= 0) {

			// Remote modes check the network here and again inside the task. Device mode fixes
			// selectedBackupFile now, while remote modes leave it for the task to set after the
			// download.
			if (mode == 1 || mode == 2) {

				// check network connection
				if (!AppUtils.isNetworkConnected(this)) {
					AppUtils.showToast(this, getString(R.string.msg_internet_connection_is_required));
					return;
				}
			}
			else {
				// select file
				selectedBackupFile = filePaths.get(selectedIndex);
			}

			new RestoreTask(this).execute();
		}
	}

	private void loadBackupFiles() {

		// Both lists are cleared so repeated calls do not add duplicates.
		filePaths.clear();
		fileNames.clear();

		// Path of the live database, compared case-insensitively so that it is never offered as a
		// restore choice. When it is null, equalsIgnoreCase(null) is false and nothing is skipped.
		String cd = session.getConnectedDir() != null ? session.getConnectedDir().getPath() : null;

		// load backup files in main db folder
		File path = AppUtils.getExternalDbFolder(this);

		if (path != null) {
			// Entries from the main folder are added without a duplicate check; only the extra
			// folders below are checked against the list.
			File[] pathFiles = path.listFiles(backupFilter);

			if (pathFiles != null) {
				for (int i=0; i<pathFiles.length; i++) {
					File f = pathFiles[i];
					if (!f.getPath().equalsIgnoreCase(cd)) { // skip the connected database
						filePaths.add(f);
					}
				}
			}
		}

		// The extra pro and trial folders are scanned only when the application package name
		// equals this value.
		if (getApplicationContext().getPackageName().equals("com.obtanor.android.mobilebiz")) {

			// Get the backups stored in pro backup folder

			File proPath = AppUtils.getProDbDir(this);
			if (proPath != null) {
				File[] proPathFiles = proPath.listFiles(backupFilter);

				if (proPathFiles != null) {
					for (int i=0; i<proPathFiles.length; i++) {
						File f = proPathFiles[i];
						if (!f.getPath().equalsIgnoreCase(cd)) { // skip the connected database
							boolean exist = false;
							// Linear scan with an exact, case-sensitive path comparison, unlike
							// the case-insensitive check against the connected database.
							for(File file : filePaths) {
								if (file.getPath().equals(f.getPath())) {
									// skip it, because it is already listed
									exist = true;
									break;
								}
							}
							if (!exist) {
								filePaths.add(f);
							}
						}
					}
				}
			}

			// Get the files stored in the trial folder

			File trialPath = AppUtils.getTrialDbDir(this);
			if (trialPath != null) {
				File[] trialPathFiles = trialPath.listFiles(backupFilter);

				if (trialPathFiles != null) {
					for (int i=0; i<trialPathFiles.length; i++) {
						File f = trialPathFiles[i];
						if (!f.getPath().equalsIgnoreCase(cd)) { // skip the connected database
							boolean exist = false;
							for(File file : filePaths) {
								if (file.getPath().equals(f.getPath())) {
									// skip it, because it is already listed
									exist = true;
									break;
								}
							}
							if (!exist) {
								filePaths.add(f);
							}
						}
					}
				}
			}
		}

		// newest first
		Collections.sort(filePaths, new Comparator<Object>() {
			@Override
			public int compare(Object f1, Object f2) {
				return ((Long)((File)f2).lastModified())
						.compareTo((Long)((File)f1).lastModified());
			}
		});

		// populate array of names
		if (filePaths.size() > 0) {
			for (int i=0; i<filePaths.size(); i++) {
				File f = filePaths.get(i);
				String name = f.getName();
				if (f.getPath().contains("mobilebiz-trial")) {
					name = name + "-trial";
				}
				if (f.getPath().contains("mobilebiz-pro")) {
					name = name + "-pro";
				}
				fileNames.add(name);
			}
		}
	}

	private String[] toNameArray() {
		return fileNames.toArray(new String[fileNames.size()]);
	}

	protected void restoreFromDropbox() {

		// Without a stored Dropbox session the user is offered the setup screen instead of a
		// listing.
		if (!DropboxSettings.hasSession(this, preferences)) {
			// prompt user to set up dropbox
			showDialog(NO_CONNECTION_DIALOG_ID);
		}
		else {

			// Check Network connection
			if (!AppUtils.isNetworkConnected(this)) {

				// show error toast
				AppUtils.showToast(this, getString(R.string.msg_internet_connection_is_required));
				return;
			}

			new RestoreFromDropboxTask().execute();
		}
	}

	protected void restoreFromOnlineCompany() {

		// Check Network connection
		if (!AppUtils.isNetworkConnected(this)) {

			// show error toast
			AppUtils.showToast(this, getString(R.string.msg_internet_connection_is_required));
			return;
		}

		// The task's listener drives the UI: onStart shows a progress dialog, onResult shows the
		// list, and onError shows a toast.
		SyncTask task = new SyncTask(2, this, preferences);
		task.setListener(new ResultListener() {

			private ProgressDialog progressDialog = null;

			@Override
			public void onStart() {
				try {
					progressDialog = ProgressDialog.show(RestoreDbActivity.this, null, getString(R.string.restore_db_connecting_server), true, true);
				}
				catch (Exception ex) {
					// Ignore this error. Just means the called activity has gone away
				}
			}

			@Override
			public void onResult(Object result) {
				try {
					// If show() failed, progressDialog is still null; the resulting exception is
					// absorbed by the same catch.
					progressDialog.dismiss();
				}
				catch (Exception ex) {
					// Ignore error, just means that activity has gone away in the meantime
				}

				// The result replaces only fileNames, which is all that mode 2 uses. A null result
				// shows no dialog, and the selection stays -1.
				if (result != null) {

					fileNames = (ArrayList<String>)result;
					showDialog(FILE_DROPBOX_DIALOG_ID);
				}
			}

			@Override
			public void onError() {
				AppUtils.showToast(RestoreDbActivity.this, getString(R.string.sync_connect_to_server_failed_msg));
			}
		});
		task.execute();
	}

	protected void showFileListDialog() {
		// Rescans the disk on each call, so the list reflects the files as they are now.
		loadBackupFiles();
		itemNames = toNameArray();

		showDialog(FILE_DROPBOX_DIALOG_ID);
	}

	/**
	 * doInBackground replaces fileNames on a worker thread, and onPostExecute shows the list
	 * dialog on the UI thread once the listing is done.
	 */
	private class RestoreFromDropboxTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog = null;

		@Override
		protected Void doInBackground(Void... params) {

			// load the dropbox files
			fileNames = PrintTemplates.listDropboxFiles(RestoreDbActivity.this, preferences, dropboxPath, true, false);
			itemNames = toNameArray();

			return null;
		}

		@Override
		protected void onPreExecute() {

			try {
				progressDialog = ProgressDialog.show(RestoreDbActivity.this, null, getString(R.string.restore_db_connecting_dropbox), true, true);
			}
			catch (Exception ex) {
				// Ignore this error. Just means the called activity has gone away
			}
		}

		@Override
		protected void onPostExecute(Void result) {

			// dismiss dialog
			try {
				// A null or detached dialog throws here, and the catch absorbs it so the list
				// dialog is still requested.
				progressDialog.dismiss();
			}
			catch (Exception ex) {
				// Ignore error, just means that activity has gone away in the meantime
			}

			// show dialog to user
			showDialog(FILE_DROPBOX_DIALOG_ID);

		}
	}

	/**
	 * Runs the download for remote modes and then the restore, off the UI thread. It reads mode,
	 * selectedIndex, fileNames, dropboxPath and connectedDir from the activity. Download failures
	 * set flags that onPostExecute checks in order.
	 */
	public class RestoreTask extends AsyncTask<Void, String, Boolean> {

		private ProgressDialog progressDialog;
		private Context context;

		private boolean networkError = false;
		private boolean authError = false;
		private boolean quotaError = false;
		private boolean syncError = false;

		RestoreTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean result = false;

			if (mode == 1) {

				// download backup file from Dropbox
				selectedBackupFile = null;

				publishProgress(getString(R.string.restore_db_download_backup_file));

				boolean dropboxSetup =  DropboxSettings.hasSession(RestoreDbActivity.this, preferences);

				// check for network connection
				if (!dropboxSetup || !AppUtils.isNetworkConnected(context)) {
					// Returning false with no flag set makes onPostExecute show the generic
					// restore-failed toast.
					return false;
				}

				// get the Dropbox client
				b_2 client = ((MyApplication)getApplication()).getDropboxClient();
				if (client == null) {
					return false;
				}

				// create temp backup file on local disk
				InputStream inputStream = null;
				OutputStream outputStream = null;

				try {
					// get selected backup file from dropbox
					String selectedfName = fileNames.get(selectedIndex);
					// The remote path is dropboxPath + "/" + the selected name; the returned
					// stream is copied into the temp file below.
					inputStream = client.b().b(dropboxPath+"/"+selectedfName).j();

					// create local temp file
					File tempFile = new File(getFilesDir(), "dropbox-db-file");
					outputStream = new FileOutputStream(tempFile);

					// write to local temp db file
					AppUtils.saveStreamToFile(inputStream, tempFile);

					selectedBackupFile = tempFile;
				} catch (FileNotFoundException e) {
					// Each caught failure only prints, leaving selectedBackupFile null, so the
					// result stays false.
					e.printStackTrace();
				} catch (j e) {
					e.printStackTrace();
				} catch (g_2 e) {
					e.printStackTrace();
				} finally {
					// Both streams are closed whatever happened, and close errors are ignored.
					if (inputStream != null)
						try {
							inputStream.close();
						} catch (IOException e1) {
						}
					if (outputStream != null)
						try {
							outputStream.close();
						} catch (IOException e) {
						}
				}
			}

			if (mode == 2) {

				// download file from online company
				selectedBackupFile = null;

				publishProgress(getString(R.string.restore_db_download_backup_file));
				File tempFile = new File(getFilesDir(), "online-db-file");
				// The temp file is cleared before downloading into it.
				AppUtils.clearFile(tempFile);
				String selectedfName = fileNames.get(selectedIndex);

				try {
					// Each exception type maps to its own flag. Only SyncFailedException returns
					// at once; the others fall through with selectedBackupFile null, so the flag,
					// not the result, decides what onPostExecute does.
					SynchManager.downloadFileByType(RestoreDbActivity.this, 1, selectedfName, tempFile, company.getUserId());
					selectedBackupFile = tempFile;
				} catch (ValidationException e) {
					networkError = true;
				} catch (SyncException e) {
					authError = true;
				} catch (ParseException2 e) {
					quotaError = true;
				} catch (SyncFailedException e) {
					syncError = true;
					return false;
				}
			}

			if (selectedBackupFile != null) {
				// close the database
				session.close();

				publishProgress(getString(R.string.restore_db_restoring_process));

				// restore database from file
				result = session.restoreFromBackup(connectedDir, selectedBackupFile);
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getString(R.string.restore_db_restoring_process));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
			return;
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			// Shows each step published from doInBackground, such as downloading and then
			// restoring.
			progressDialog.setMessage(msg[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			catch (Exception ex) {
				// Ignore error, just means that activity has gone away in the meantime
			}

			// The flags take precedence over the result, and the first one set wins; each leads to
			// a different app-level action.
			if (networkError) {
				AppUtils.markLoggedOutAndRelogin(RestoreDbActivity.this);
			}
			else if (authError) {
				AppUtils.openAppUpdateAndFinish(RestoreDbActivity.this);
			}
			else if (quotaError) {
				AppUtils.markLastSynchAndRelogin(RestoreDbActivity.this);
			}

			else if (syncError) {
				AppUtils.showToast(RestoreDbActivity.this, getString(R.string.sync_connect_to_server_failed_msg));
			}
			else if (!result) {
				AppUtils.showToast(RestoreDbActivity.this, getString(R.string.restore_db_failed_msg));
			}
			else {
				// Restore success. Mark that the database needs to be uploaded
				SynchManager.setPref(context, SyncPref.NEEDS_DBUPLOAD, "true");
				AppUtils.showToast(RestoreDbActivity.this, getString(R.string.restore_db_success_msg));
				AppUtils.startSync(RestoreDbActivity.this, 0, true);
				RestoreDbActivity.this.finish();
			}
		}
	}

}
