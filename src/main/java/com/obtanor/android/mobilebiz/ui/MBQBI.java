/*
 * Lets the user choose a QuickBooks IIF file and previews how many records of each kind it holds,
 * then imports them into the current company. The file comes either from a local file picker
 * opened in the company's QB folder, or from a Dropbox folder listing whose chosen entry is
 * downloaded into app storage. showSelectedFile parses the chosen iifFile into the shared parser
 * field, fills the count views and enables the Import menu item. ImportTask later reads that same
 * parser on a background thread and writes each record kind through session in a fixed order.
 * Managed dialogs are addressed by number, and iifFile, both folder paths and mode are kept across
 * recreation through the saved-instance bundle.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.FilterOptionList;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MBQBI extends BaseActivity_ {
	
	/**
	 * showSelectedFile prints iifFile's own path when given DROPBOX_MODE and a bold Dropbox
	 * folder/file label for any other value; the file picker result passes DROPBOX_MODE and the
	 * Dropbox download passes SDCARD_MODE.
	 */
	private static int SDCARD_MODE = 1;
	private static int DROPBOX_MODE = 2;
	
	private File iifFile;
	private String dropboxFolderPath;
	private String sdcardFolderPath;
	private String[] dropboxFileNames;
	private ArrayList<String> dropboxFiles = new ArrayList<String>();
	private TextView iifPathView;
	/**
	 * Set only by showSelectedFile; ImportTask dereferences it, so an import needs a file to have
	 * been shown first.
	 */
	private FilterOptionList parser;
	private ProgressDialog progressDialog;
	
	private boolean importEnabled;
	/**
	 * Total from parser.count(), used as the maximum of progress dialog 4.
	 */
	private int recordCount;
	private int mode;
	/**
	 * Stays -1 until a row of Dropbox dialog 3 is tapped; showSelectedFile indexes
	 * dropboxFileNames with it for the Dropbox label.
	 */
	int selectedDropboxIndex = -1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the code given to AppUtils.openFilePicker in
		// onRestoreSourceChosen.
		if (requestCode == 1 && data != null) {
			if (data.hasExtra("file_path")) {
				String selectedFilePath = data.getStringExtra("file_path");
		        iifFile = new File(selectedFilePath);
		        // Remembering the picked file's parent makes the next picker open in the folder
		        // the user last used.
		        sdcardFolderPath = iifFile.getParentFile().getPath();
		        showSelectedFile(DROPBOX_MODE);
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onClearAllClick(View view) {
		// Only checking the box shows warning 5; the box keeps its state whatever the user does in
		// the dialog.
		boolean checked = ((CheckBox) view).isChecked();
		if (checked) {
			showDialog(5);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the views built afterwards use it.
		Screens.applyThemeFromPreferences(this);		
		super.onCreate(savedInstanceState);
		
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		setTitle(R.string.qb_import_hdr);
		setContentView(R.layout.activity_qb_import);
		iifPathView = (TextView) findViewById(R.id.qb_iif_path);
		
		dropboxFolderPath = AppUtils.getSharedQbPath(this, company);
		
		sdcardFolderPath = AppUtils.getQbFolderPath(this, company);
		File sdcardFolder = new File(sdcardFolderPath);
		if (!sdcardFolder.exists()) {
			sdcardFolder.mkdirs();
		}
		
		// Saved values replace the defaults computed above, and showSelectedFile re-parses the
		// restored file to rebuild the counts and menu state.
		if (savedInstanceState != null) {
			dropboxFolderPath = savedInstanceState.getString("dropboxFolderPath");
			sdcardFolderPath = savedInstanceState.getString("sdcardFolderPath");
			iifFile = (File) savedInstanceState.getSerializable("iifFile");
			mode = savedInstanceState.getInt("mode");
			showSelectedFile(mode);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Source chooser: item 0 is the SD card, item 1 is Dropbox, both passed as the index to
		// onRestoreSourceChosen.
		case 1:
			return new AlertDialog.Builder(this)
				.setTitle(R.string.qb_select_file_loc_hdr)
				.setItems(new String[] {getString(R.string.restore_db_sdcard_lbl), getString(R.string.restore_db_dropbox_lbl)}, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onRestoreSourceChosen(which);
						}
					})
				.create();
		case 2:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.dropbox_required)
			.setMessage(R.string.dropbox_setup_confirm)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            AppUtils.openDropboxSettings(MBQBI.this, null);
		        }
		    })
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            // do nothing
		        }
		    })
			.create();
		case 3:
			// The names are copied from dropboxFiles when the dialog is built; the click handler
			// indexes this copy, so it matches the rows shown.
			dropboxFileNames = getDropboxFileNames(); 
			return new AlertDialog.Builder(this)
				.setTitle("Dropbox" + dropboxFolderPath)
				.setItems(dropboxFileNames,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectedDropboxIndex = which;
							// For example, folder "/QB" and a tapped row "a.iif" give "/QB/a.iif"
							// for the download.
							String dropboxPath = dropboxFolderPath + "/" + dropboxFileNames[selectedDropboxIndex];
							new DownloadIifTask(dropboxPath).execute();
						}
					})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.create();
		case 4:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.please_wait_lbl));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(true);
			// The maximum is fixed when the dialog is created, so recordCount must be set by
			// showSelectedFile before ImportTask shows dialog 4.
			progressDialog.setMax(recordCount);
			progressDialog.show();
			return progressDialog;
		case 5:
			return new AlertDialog.Builder(this)
			.setTitle("Warning!")
			.setMessage("All data belonging to this company will be deleted when you press the Import button. \n\nUncheck this option if you are not sure.")
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	// do nothing
		        }
		    })
			.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, 0, R.string.import_hdr).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, 2, 0, R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		boolean allowImport = SyncDeviceMatcher.isStandardDevice(this);
		MenuItem importBtn = menu.findItem(1);
		// The Import item shows only on a standard device and once a parsed file has records;
		// invalidateOptionsMenu elsewhere re-runs this method to refresh it.
		importBtn.setVisible(allowImport && importEnabled);
		return true;
	}

	public void onImportClick(View view) {
		startImport();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onCancelClick(null);
			break;
		case 1:
			onImportClick(null);
			break;
		case 2:
			onCancelClick(null);
			break;
		}
		
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 3:
			// Removing the cached dialog makes the next showDialog(3) call onCreateDialog again,
			// so the list is rebuilt from the latest dropboxFiles.
			removeDialog(id);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// dismissDialog throws when dialog 4 was never shown by this activity; the catch
			// absorbs that case.
			dismissDialog(4);
		} catch (Exception e) {
			// do nothing
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("iifFile", iifFile);
		outState.putString("dropboxFolderPath", dropboxFolderPath);
		outState.putString("sdcardFolderPath", sdcardFolderPath);
		outState.putInt("mode", mode);
	}

	public void onSelectIIFClick(View view) {
		showDialog(1);
	}

	private void startImport() {
		// The clear-all choice is read from the checkbox at the moment Import is pressed.
		boolean clearAll = ((CheckBox) findViewById(R.id.qb_clearall)).isChecked();
        new ImportTask(company.getUserId(), clearAll).execute();
	}

	public class ImportTask extends AsyncTask<Void, Integer, Void> {
		
		/**
		 * processedCount drives the progress bar; the per-kind counters grow only when a record's
		 * lookup or write does not throw.
		 */
		int processedCount = 0, termsCount = 0, accountsCount = 0, taxCodesCount = 0, employeesCount = 0, projectsCount = 0, itemsCount = 0, daysCount = 0;
		/**
		 * Filled from company.getUserId() by startImport and used as the key for the delete and
		 * the terms lookups.
		 */
		long companyId;
		boolean clearAll;
		boolean failed;
		
		ImportTask(long companyId, boolean clearAll) {
			this.companyId = companyId;
			this.clearAll = clearAll;
		}
		
		// Runs in the UI thread
		@Override
		protected void onProgressUpdate(Integer... progress) {
            // progress[0] is processedCount, counted against the recordCount maximum of dialog 4.
            progressDialog.setProgress(progress[0]);
        }
		
		// Runs in the UI thread
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(4);
		}

		// Runs in the UI thread
		@Override
		protected void onPostExecute(Void result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// do nothing
			}
			
			// Cancelled takes precedence over failed, which takes precedence over completed.
			AppUtils.showToast(MBQBI.this,
				isCancelled() ? getString(R.string.qb_import_cancelled_msg) : 
					failed ? getString(R.string.qb_import_failed_msg) :
								getString(R.string.qb_import_completed_msg));
			// Import is disabled and the menu refreshed before the activity closes.
			importEnabled = false;
			invalidateOptionsMenu();
			MBQBI.this.finish();			
		}

		// Runs in a background thread
		@Override
		protected Void doInBackground(Void... ignore) {
			if (clearAll) {
				// Clearing happens before any record is written, so the import then inserts into
				// an emptied company.
				session.deleteCompanyData(companyId);
			}
			
			parser.load();
				
			try {
				// A throw from here or from outside the per-record try blocks skips all remaining
				// kinds and marks the run as failed.
				session.prepareImport(company.getUserId());
				
				// terms (only counted when already present)
				for (ContentValues t : parser.terms) {
					if (isCancelled()) {
						break;
					}
					
					try {
						// getAsInteger returns null for a missing "days" value, and unboxing it
						// throws; the catch below logs that and moves on to the next term.
						int termdays = t.getAsInteger("days");
						long id = session.findTermsId(companyId, termdays);
						
						if (id > 0) {
							daysCount++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The progress counter advances for every record, whether or not its write
					// succeeded.
					processedCount++;
					publishProgress(processedCount);
				}
				
				// tax codes
				for (ContentValues t : parser.taxes) {
					if (isCancelled()) {
						break;
					}
					
					try {
						// Each kind below follows the same upsert: look up the local id by
						// external id with source "qb"; a positive id means the record exists and
						// is updated with _id set, otherwise a new row is inserted.
						String ext_id = t.getAsString("tax_extid");
						long db_id = session.findTaxCodeId(company.getUserId(), ext_id, "qb");
						
						if (db_id > 0) {
							t.put("_id", db_id);
							session.updateTaxCode(t);
						} else {
							session.insertTaxCode(t, company);
						}						
						
						taxCodesCount++;
					} catch (Exception e) {
						e.printStackTrace();
					}

					processedCount++;
					publishProgress(processedCount);					
				}
				
				// customers
				for (ContentValues t : parser.customers) {
					if (isCancelled()) {
						break;
					}
					
					try {
						String terms = t.getAsString("terms");
						// The term name is resolved to a day count through the parser, then to a
						// terms id for that many days.
						int termdays = parser.getTermDays(terms);
						t.put("terms", session.findTermsId(company.getUserId(), termdays));
						t.put("termdays", termdays);
						// The id just put under "terms" is removed here, so the row written
						// carries termdays and no terms key.
						t.remove("terms");
						String taxname = t.getAsString("taxcodename");
						// A blank tax code name leaves taxcode unset; either way taxcodename is
						// removed below, so the name itself is never written.
						if (AppUtils.isNotBlank(taxname)) {
							long taxcode = session.findTaxCodeId2(company.getUserId(), taxname, "qb");
							t.put("taxcode", taxcode);
						}
						t.remove("taxcodename");
						String ext_id = t.getAsString("entityexternalid");
						long db_id = session.findEntityIdByExternalId(company.getUserId(), ext_id, "qb");
						
						if (db_id > 0) {
							t.put("_id", db_id);
							session.updateEntity(t);
						} else {
							session.insertEntity(t);
						}
						
						termsCount++;
					} catch (Exception e) {
						e.printStackTrace();
					}

					processedCount++;
					publishProgress(processedCount);					
				}
				
				// projects
				for (ContentValues t : parser.projects) {
					if (isCancelled()) {
						break;
					}
					try {
						String ext_id = t.getAsString("pr_extid");
						long db_id = session.getProjectIdByExternal(company.getUserId(), ext_id, "qb");
						
						if (db_id > 0) {
							t.put("_id", db_id);
							session.updateProject(db_id, t);
						} else {
							session.insertProject(t, company.getUserId());
						}
						
						projectsCount++;
					} catch (Exception e) {
						e.printStackTrace();
					}

					processedCount++;
					publishProgress(processedCount);					
				}
				
				// accounts
				for (ContentValues t : parser.accounts) {
					if (isCancelled()) {
						break;
					}
					try {
						String ext_id = t.getAsString("act_extid");
						long db_id = session.findAccountIdByExternal(company.getUserId(), ext_id, "qb");
						
						if (db_id > 0) {
							t.put("_id", db_id);
							session.updateAccount(db_id, t);
						} else {
							session.insertAccount(t);
						}

						accountsCount++;
					} catch (Exception e) {
						e.printStackTrace();
					}

					processedCount++;
					publishProgress(processedCount);					
				}

				// employees
				for (ContentValues t : parser.employees) {
					if (isCancelled()) {
						break;
					}
					try {
						String ext_id = t.getAsString("emp_extid");
						long db_id = session.findEmployeeIdByExternal(ext_id, "qb");
						
						if (db_id > 0) {
							t.put("_id", db_id);
							session.updateEmployee(db_id, t);
						} else {
							session.insertEmployee(t);
						}
						
						employeesCount++;
					} catch (Exception e) {
						e.printStackTrace();
					}

					processedCount++;
					publishProgress(processedCount);					
				}
				
				// items
				for (ContentValues t : parser.items) {
					if (isCancelled()) {
						break;
					}
					try {
						// categories
						String catName = t.getAsString("category");
						if (AppUtils.isNotBlank(catName)) {
							// Categories are looked up by name under type 1; a result of 0 means
							// none exists yet.
							long pid = session.findCategory(company, 1, catName);
							if (pid == 0) {
								// category doesn't exist - add a new one
								pid = session.insertCategory(company, 1, catName);
							}
							// The category name is replaced by its local id before the item is
							// written.
							t.put("category", pid);
						}
						
						String ext_id = t.getAsString("item_externalid");
						long db_id = session.findItemId(company.getUserId(), ext_id, "qb");
						
						if (db_id > 0) {
							// updating existing item
							t.put("_id", db_id);
							session.updateItem(t);
						} else {
							// adding new item
							session.insertItem(t);
						}
						
						itemsCount++;
					} catch (Exception e) {
						e.printStackTrace();
					}

					processedCount++;
					publishProgress(processedCount);					
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
			
			return null;
		}
	}

	private String[] getDropboxFileNames() {
		// Copies the current list into an array for the dialog's item list.
		return dropboxFiles.toArray(new String[] {});
	}

	protected void onRestoreSourceChosen(int which) {
		if (which == 0) {
			// pick the file from the sdcard
			mode = DROPBOX_MODE;
			AppUtils.openFilePicker(this, sdcardFolderPath, 1);
		}
		
		if (which == 1) {
			//check if dropbox session exists			
			if (!DropboxSettings.hasSession(this, preferences)) {
				showDialog(2);
				return;
			}
			
			if (!AppUtils.isNetworkConnected(this)) {
				AppUtils.showToast(this, getString(R.string.msg_internet_connection_is_required));
				return;
			}
			
			// list the files of the dropbox folder
			mode = SDCARD_MODE;
			ListLoadTask loader = new ListLoadTask(this, preferences);
			loader.setFilter(dropboxFolderPath);
			loader.setTypeAndStatus(1, 1);
			// The listener shows a spinner while the folder is listed, then stores the returned
			// names and opens dialog 3 with them.
			loader.setListener(new TaskListener() {
				private ProgressDialog progressDialog;
	
				@Override
				public void onStart() {
					try {
						progressDialog = ProgressDialog.show(MBQBI.this, null, getString(R.string.restore_db_connecting_dropbox), true, true);
					} catch (Exception e) {
						// do nothing
					}
				}
	
				@Override
				public void onResult(Object result) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						// ignore
					}
					@SuppressWarnings("unchecked")
					ArrayList<String> list = (ArrayList<String>) result;
					dropboxFiles = list;
					showDialog(3);
				}
			});
			
			loader.execute();
		}
	}

	public void showSelectedFile(int mode) {
		// A null or missing file, such as a failed download, hides the counts row and leaves
		// parser, recordCount and importEnabled as they were.
		boolean found = iifFile != null && iifFile.exists();
		
		if (found) {
			iifPathView.setText(mode == DROPBOX_MODE ? iifFile.getPath() 
					: Html.fromHtml("<b>" + "dropbox" + "</b>"
							+ dropboxFolderPath + "/" + dropboxFileNames[selectedDropboxIndex]));
			
			// A fresh parser is built and loaded for each shown file, then published to the field
			// ImportTask reads.
			FilterOptionList parser = new FilterOptionList(company, iifFile);
			parser.load();
			this.parser = parser;
			recordCount = parser.count();
			
			TextView tv1 = (TextView) findViewById(R.id.qb_count_customer);
			TextView tv2 = (TextView) findViewById(R.id.qb_count_project);
			TextView tv3 = (TextView) findViewById(R.id.qb_count_account);
			TextView tv4 = (TextView) findViewById(R.id.qb_count_employee);
			TextView tv5 = (TextView) findViewById(R.id.qb_count_item);
			TextView tv6 = (TextView) findViewById(R.id.qb_count_taxcode);
			TextView tv7 = (TextView) findViewById(R.id.qb_count_term);
			
			tv1.setText("" + this.parser.customers.size());
			tv2.setText("" + this.parser.projects.size());
			tv3.setText("" + this.parser.accounts.size());
			tv4.setText("" + this.parser.employees.size());
			tv5.setText("" + this.parser.items.size());
			tv7.setText("" + this.parser.terms.size());
			tv6.setText("" + this.parser.taxes.size());
			
			// Import becomes available only when the file has at least one record.
			importEnabled = parser.count() > 0;
			invalidateOptionsMenu();
			AppUtils.setViewVisible(this, R.id.row_data_counts, true);
		} else {
			AppUtils.setViewVisible(this, R.id.row_data_counts, false);
		}
	}

	public class DownloadIifTask extends AsyncTask<Void, Void, File> {
		
		private String dropboxPath;
		private ProgressDialog progressDialog;
		
		public DownloadIifTask(String dropboxPath) {
			this.dropboxPath = dropboxPath;
			try {
				// The spinner is shown in the constructor, which runs on the UI thread from the
				// dialog 3 click, before the task starts.
				progressDialog = ProgressDialog.show(MBQBI.this, null, getString(R.string.import_downloading_file_msg), true, true);
			} catch (Exception e) {
				// do nothing
			}
		}

		@Override
		protected File doInBackground(Void... params) {
			//check if dropbox session exists			
			if (!DropboxSettings.hasSession(MBQBI.this, preferences)) {
				return null;
			}
			
			if (!AppUtils.isNetworkConnected(MBQBI.this)) {
				return null;
			}
			
	        MyApplication application = (MyApplication) getApplication();
	        b.a.a.y.b_2 mApi = application.getDropboxClient();
	        
			if (mApi == null) {
				return null;
			}
			
			// download file to the local filesystem
			File file = null;
	        InputStream inputStream = null;
	        OutputStream outputStream = null;
			try {
				inputStream = mApi.b().b(dropboxPath).j();
				// The download always goes to one fixed name in the app's private files directory;
				// opening the FileOutputStream truncates any earlier copy.
				file = new File(getFilesDir(), "dropbox-iif-file");
				outputStream = new FileOutputStream(file);
				AppUtils.saveStreamToFile(inputStream, file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (b.a.a.y.e.j e) {
				e.printStackTrace();
				return null;
			} catch (b.a.a.g_2 e) {
				e.printStackTrace();
				return null;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						// do nothing
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						// do nothing
					}
				}
			}
			
			// Null is returned for any caught download failure, so iifFile only ever holds a file
			// that was fully written or null.
			return file;
		}
		
		@Override
		protected void onPostExecute(File file) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// do nothing
			}
			
			iifFile = file;
			
			// Passing SDCARD_MODE makes showSelectedFile label the file with its Dropbox folder
			// and name rather than its local path.
			showSelectedFile(SDCARD_MODE);
		}
	}
}
