/*
 * Lets the user pick a backup database file and run session.migrateDatabase with it and the
 * current database file. scanBackupFiles fills two index-aligned lists, filePaths and fileNames,
 * from the external and internal database folders, newest first, and selectedIndex points into
 * both. Picking a file in the single-choice dialog updates the from/to labels and enables the
 * migrate button, which runs the migration on a worker thread through run(). The result comes back
 * as a Message to resultHandler on the main thread, which shows a toast and finishes the activity.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MigrateFreeDBActivity extends BaseActivity implements Runnable {

	private TextView fromText;
	private TextView toText;

	/**
	 * Refreshed by updateDisplay from session.getDatabaseFile; run() hands it to migrateDatabase
	 * together with selectedFile.
	 */
	private File currentDbFile;
	private File selectedFile;
	private String[] fileNameItems;
	/**
	 * -1 means no file chosen, which disables the migrate button; otherwise an index into both
	 * filePaths and fileNames.
	 */
	int selectedIndex = -1;
	FilenameFilter backupFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			// Accepts any name containing backup-V anywhere, not only as a prefix.
			return name.contains("backup-V");
		}
	};

	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may
	 * touch views and dialogs.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			handleMigrationResult(msg);
		}
	};

	/*-- support methods --*/

	private void scanBackupFiles() {
		// Both lists are cleared first, so each call starts fresh and they end up the same length.
		filePaths.clear();
		fileNames.clear();

		File activeDbFile = session.getDatabaseFile();
		String currentDbPath = activeDbFile != null ? activeDbFile.getPath() : null;
		// scan backup files in the external db folder
		File fileDir = AppUtils.getExternalDbFolder(this);
		if (fileDir != null) {
			File[] files = fileDir.listFiles(backupFilter);
			for (int i = 0; files != null && i < files.length; i++) {
				File f = files[i];
				// External files must also contain -V2- in their path, and the active database
				// file is skipped, compared without regard to case.
				if (!f.getPath().equalsIgnoreCase(currentDbPath) 
						&& f.getPath().contains("-V2-")) {
					filePaths.add(f);
				}
			}
		}
		// scan backup files in the db folder
		fileDir = AppUtils.getDatabasesDir(this);
		if (fileDir != null) {
			File[] files = fileDir.listFiles(backupFilter);
			for (int i = 0; files != null && i < files.length; i++) {
				File f = files[i];
				if (f.getPath().equalsIgnoreCase(currentDbPath))
					continue;

				// check if the file already exists in the list
				// if present, do not add to the list
				boolean exists = false;
				// Internal files are added only if no listed file has exactly the same path; this
				// check is case-sensitive, unlike the one against the active file.
				for (File testF : filePaths) {
					if (testF.getPath().equals(f.getPath())) {
						exists = true;
						break;
					}
				}
				if (!exists)
					filePaths.add(f);
			}
		}
		
		// sort the collection by last modified date
		Collections.sort(filePaths, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				File f1 = (File) o1;
				File f2 = (File) o2;
				Long lastModified1 = Long.valueOf(f1.lastModified());
				Long lastModified2 = Long.valueOf(f2.lastModified());
				// Comparing the second file to the first sorts newest first: a file modified at
				// 200 comes before one at 100.
				return lastModified2.compareTo(lastModified1);
			}
		});

		for (int i = 0; i < filePaths.size(); i++) {
			File f = filePaths.get(i);
			String fileName = f.getName();
			// Names are built after sorting so fileNames entry i labels filePaths entry i; paths
			// without mobilebiz-trial or mobilebiz-pro get a -free suffix.
			if (!(f.getPath().contains("mobilebiz-trial")
					|| f.getPath().contains("mobilebiz-pro"))) {
				fileName += "-free";
			}
			fileNames.add(fileName);
		}
	}

	private ArrayList<File> filePaths = new ArrayList<File>();
	private ArrayList<String> fileNames = new ArrayList<String>();

	private String[] fileNameArray() {
		return fileNames.toArray(new String[fileNames.size()]);
	}

	/*-- overriding methods --*/

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The restored lists are used only to map the saved index back to a File below; the
			// fresh scan then replaces them.
			filePaths = (ArrayList<File>) savedInstanceState
					.getSerializable("filePaths");
			fileNames = (ArrayList<String>) savedInstanceState
					.getSerializable("fileNames");
			selectedIndex = savedInstanceState.getInt("selectedFileIndex");
		}

		setContentView(R.layout.activity_dbmigrate_free);

		toText = (TextView) findViewById(R.id.dbchange_fileto);
		fromText = (TextView) findViewById(R.id.dbchange_filefrom);

		// Rebuilds both lists, replacing any that were just restored. The restored selection is
		// then found again in the fresh scan by its file.
		File selected = selectedIndex >= 0 ? filePaths.get(selectedIndex) : null;
		scanBackupFiles();
		// indexOf gives -1 when the file no longer turns up in the scan, which clears the
		// selection; a null selection also gives -1.
		selectedIndex = filePaths.indexOf(selected);

		updateDisplay();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
		case DB_FILES_DIALOG:
			// showDialog builds this dialog once and reuses it, so the names and the initially
			// checked item are taken from the lists as they are on first display.
			fileNameItems = fileNameArray(); // initialize the names
			builder = new AlertDialog.Builder(this);
			return builder.setTitle(R.string.choose_db_lbl)
					.setSingleChoiceItems(fileNameItems, selectedIndex,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									selectedIndex = which;
									dialog.dismiss();
									updateDisplay();
								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// nothing to do
								}
							}).create();
		case MIGRATE_DIALOG:
			ProgressDialog progDialog = new ProgressDialog(this);
			progDialog.setMessage("Migrating data...");
			progDialog.setIndeterminate(true);
			// Cancelling only hides the progress dialog; the worker thread keeps running and still
			// reports to resultHandler.
			progDialog.setCancelable(true);
			return progDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	public void onMigrateDbClick(View view) {
		// Without a selection the click does nothing; updateDisplay also disables the button in
		// that case.
		if (selectedIndex >= 0) {
			selectedFile = filePaths.get(selectedIndex);
			showDialog(MIGRATE_DIALOG);
			// The migration runs on a new thread, and its result returns to the main thread
			// through resultHandler.
			new Thread(this).start();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("filePaths", filePaths);
		outState.putSerializable("fileNames", fileNames);
		outState.putInt("selectedFileIndex", selectedIndex);
		super.onSaveInstanceState(outState);
	}

	public void onSelectDbClick(View view) {
		showDialog(DB_FILES_DIALOG);
	}

	/**
	 * Runs on the worker thread: it closes the session before migrating, then packs the boolean
	 * result into a Message, because views may only be updated from the handler.
	 */
	public void run() {
		// close the current database
		session.close();

		// call the migration here
		boolean success = session.migrateDatabase(currentDbFile,
				selectedFile);

		// send the success status to the handler to update UI
		Bundle b = new Bundle();
		b.putBoolean("success", success);
		Message msg = new Message();
		msg.setData(b);

		// send the message to the handler
		resultHandler.sendMessage(msg);
	}

	/*-- support methods --*/

	private void updateDisplay() {
		// Also refreshes currentDbFile, the value run() later passes to migrateDatabase.
		currentDbFile = session.getDatabaseFile();
		if (currentDbFile != null) {
			fromText.setText(currentDbFile.getPath());
		} else {
			fromText.setText("Not connected");
		}

		if (selectedIndex >= 0) {
			// enable the change connection btn
			File selectedFile = filePaths.get(selectedIndex);
			toText.setText(selectedFile.getPath());
			AppUtils.setViewEnabled(this, R.id.dbchange_changebtn, true);
		} else {
			// disable the change connection btn
			toText.setText("");
			AppUtils.setViewEnabled(this, R.id.dbchange_changebtn, false);
		}
	}

	/**
	 * After migration is complete, reset the selection and update UI. Call finish() to exit the
	 * screen.
	 */
	private void handleMigrationResult(Message msg) {
		// removeDialog drops the cached progress dialog so a later showDialog builds a new one.
		removeDialog(MIGRATE_DIALOG);

		selectedIndex = -1;
		updateDisplay();
		Bundle b = msg.getData();
		AppUtils.showToast(this,
				b.getBoolean("success") ? "Data was migrated successfully."
						: " Failed to migrate data.");
		// The screen closes right after the toast, whatever the result.
		finish();

	}

	private static final int DB_FILES_DIALOG = 1;
	private static final int MIGRATE_DIALOG = 2;
}
