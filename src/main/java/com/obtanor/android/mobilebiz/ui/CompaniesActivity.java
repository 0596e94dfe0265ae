/*
 * Lists companies and lets the user add, edit, copy from or delete them through a context menu and
 * action bar items. reloadCompanies binds a fresh cursor adapter on create and on every resume.
 * Blank names get a fallback label, and the logged-in company is shown in bold. Copying collects
 * option flags in a multi-choice dialog and runs CopyCompanyTask, which reads those flags and
 * copyFromId off the main thread. Deleting first tries a plain delete; if that throws
 * NotFoundException, it asks for confirmation and retries with the last argument set to true.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.database.NotFoundException;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

/**
 * Lists the companies and lets the user add, edit or delete them.
 */
public class CompaniesActivity extends BaseSimpleListActivity_ {
	/**
	 * Copy option flags set by the copy dialog's checkboxes and kept across recreation;
	 * copyCompany receives them in the order settings, lists, items, customers.
	 */
	boolean copySettings;
	boolean copyLists;
	boolean copyCustomers;
	boolean copyItems;
	
	/**
	 * This id is set when a plain delete throws NotFoundException. The recover dialog reuses it.
	 */
	long pendingDeleteId;

	/** The company chosen to copy from, which CopyCompanyTask passes to copyCompany. */
	long copyFromId;

	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// onAddClick passes 2 to AppUtils.openCompanyAddress; a RESULT_OK reply for that request
		// code means the new company must be synced, so the sync dialog follows.
		if ((requestCode == 2) && (resultCode == Activity.RESULT_OK)) {
			showDialog(dlg_sync_required);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Add button clicked.
	 */
	public void onAddClick(final View v) {
        // When the company limit is reached, the limit screen opens and this list closes instead
        // of going to the add screen.
        if (SynchManager.isCompanyLimitReached(this)) {
        	AppUtils.openSynchRecordLimit(this, 3, null);
        	finish();
        } else {
        	AppUtils.openCompanyAddress(this, 2);
        }
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		boolean handled = false;
		switch (item.getItemId()) {
			case (1): {
				// Item 1 is edit, 2 is copy and 3 is delete, matching the ids added in
				// onCreateContextMenu.
				showCompanyOptions(info.id);
				handled = true;
				break;
			}
			case (2): {
                // Kept in a field because the copy dialog and its task run later and read it from
                // there.
                copyFromId = info.id;
                showDialog(dlg_copy_company);
                break;
			}
			case (3): {
				// The system company can't be deleted; this check repeats the one that already
				// leaves the delete item off its menu.
				if (dataManager.getSystemCompanyId() == info.id) {
					showDialog(dlg_pref_co_cannot_del);
					handled = true;
				} else {
					try {
						// The false flag is the plain delete; the recover dialog repeats the call
						// with true.
						boolean result = dataManager.deleteCompany(preferences, info.id, false);
						AppUtils.showToast(this, result ? getString(R.string.pref_co_delete_success_msg)
								: getString(R.string.pref_co_delete_failed_msg));
						reloadCompanies();
					} catch (NotFoundException e) {
				    	pendingDeleteId = info.id;
						showDialog(dlg_pref_co_recover_del);
					}
					handled = true;
				}
                break;
			}
		}
		
		// Unhandled items fall through to the base class.
		return handled || super.onContextItemSelected(item);
	}
	
	/**
	 * Dialog ids for showDialog: 0 is built in the two-argument onCreateDialog and the rest in the
	 * one-argument version.
	 */
	private static final int dlg_sync_required = 0;
	private static final int dlg_pref_co_cannot_del = 1;
	private static final int dlg_pref_co_recover_del = 2;
	private static final int dlg_copy_company = 3;
	   
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
		Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        final ActionBar ab = getActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
        setContentView(R.layout.activity_company_list);
        setTitle(R.string.title_manage_companies);
        registerForContextMenu(getListView());
        
        // Restores the copy choices, so a copy confirmed after recreation uses the earlier
        // selection.
        if (savedInstanceState != null) {
        	copySettings = savedInstanceState.getBoolean("copySettings");
        	copyLists = savedInstanceState.getBoolean("copyLists");
        	copyCustomers = savedInstanceState.getBoolean("copyCustomers");
        	copyItems = savedInstanceState.getBoolean("copyItems");
        	copyFromId = savedInstanceState.getLong("copyFromId");
        }
        reloadCompanies();
        
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
		// On other devices the menu stays empty. Edit and copy are always added, and delete only for
		// companies other than the system company.
		if (SyncDeviceMatcher.isDefaultDevice(this)) {
			long companyId = ((AdapterView.AdapterContextMenuInfo)menuInfo).id;
			// Loads the company only to title the menu; a blank name falls back to a label built
			// from the id.
			CompanySettings co = dataManager.loadTransaction(companyId, false);
			menu.setHeaderTitle(AppUtils.isNotBlank(co.getName()) ? 
					co.getName() : AppUtils.withCompanyName(this, companyId + ""));
			menu.add(1, 1, 1, R.string.pref_co_edit_lbl);
			menu.add(1, 2, 2, R.string.pref_co_copy_lbl);
            if (dataManager.getSystemCompanyId() != companyId) {
                menu.add(1, 3, 3, R.string.pref_co_delete_lbl);
            }
		}        
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId, final Bundle args) {
    	Dialog dialog;
    	switch (dialogId) {
	    	case (dlg_sync_required): {
	    		ScrollView dlgView = AppUtils.createHtmlView(this, "You need to sync your data before this company can be used.");
	    		
	    		dialog = new AlertDialog.Builder(this).setTitle("Sync required")
	                .setView(dlgView)
	                .setPositiveButton("Yes, sync now", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(final DialogInterface dialog, final int which) {
	                    	AppUtils.startSynchAction(CompaniesActivity.this, "1");
	                    }
	                }).create();
	    		return dialog;
	    	}
	    	default: {
		        // Android's default two-argument onCreateDialog calls the one-argument version, so
		        // the other dialog ids are built there.
		        return super.onCreateDialog(dialogId, args);
		    }
    	}
    }

	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(0, 1, 0, "Add")
			.setIcon(R.drawable.actbar_content_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 2, 0, "Cancel")
			.setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		boolean isDefaultDevice = SyncDeviceMatcher.isDefaultDevice(this);
		// Add is shown only on the default device, which is also the only case where the context
		// menu gets items.
		menu.findItem(1).setVisible(isDefaultDevice);
		return true;
	}

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
    	super.onListItemClick(l, v, position, id);
    	showCompanyOptions(id);
    }	

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case (1): {
	        	onAddClick(null);
	        	break;
	        }
	        case (2): {
	        	onCancelClick(null);
	        	break;
	        }
	        // The action bar home button acts the same as Cancel.
	        case (android.R.id.home): {
	        	onCancelClick(null);
	        	break;
	        }
        }
        // Returns true for every item, including ids not listed.
        return true;
	}    
    
	@Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the adapter with a new cursor so that edits made elsewhere appear on return.
        reloadCompanies();
    }

	@Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("copySettings", copySettings);
        outState.putBoolean("copyLists", copyLists);
        outState.putBoolean("copyItems", copyItems);
        outState.putBoolean("copyCustomers", copyCustomers);
        outState.putLong("copyFromId", copyFromId);
    }
	
	private void showCompanyOptions(final long companyId) {
		AppUtils.startCompanyEdit(this, companyId, false, 1);
	}

	/**
	 * Refresh company list to latest data.
	 */
	private void reloadCompanies() {
		Cursor c = dataManager.queryCompanies();
		String[] mAdapterKeys = new String[] {"co_name", "co_isdefault"};
        int[] mAdapterFields = new int[] {R.id.text1, R.id.text2};
		SimpleCursorAdapter sca = new SimpleCursorAdapter(this, R.layout.simple_list_item_1, c, mAdapterKeys, mAdapterFields);
		sca.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
				// Only the name view is bound by hand; returning false for text2 lets the adapter
				// bind co_isdefault as plain text.
				if (view.getId() == R.id.text1) {
					String name = AppUtils.getStringColumn(cursor, "co_name");
					String id = AppUtils.getStringColumn(cursor, "_id");
					// A blank name is replaced by a label built from the company id.
					if (AppUtils.isBlank(name)) {
						name = AppUtils.withCompanyName(CompaniesActivity.this, id);
					}
					// the logged-in company is shown in bold
					int style = id.equals(preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null)) ? 
							Typeface.BOLD : Typeface.NORMAL;
					TextView nameView = (TextView)view;
					nameView.setText(name);
					nameView.setTypeface(null, style);
					// Returning true tells the adapter this view is already bound.
					return true;
				}
				return false;
			}});
		setListAdapter(sca);
	}

	/**
	 * Copies the chosen data from another company in the background.
	 */
    public class CopyCompanyTask extends AsyncTask<Boolean, String, Boolean> {
	  @Override
	  protected Boolean doInBackground(final Boolean... search) {
		  BizDatabase cp = dataManager;
		  // Runs off the main thread and passes the copy fields as they stand when the task runs.
		  return cp.copyCompany(copyFromId, copySettings, copyLists, copyItems, copyCustomers);
	  }

	  @Override
	  protected void onPreExecute() {
		// The dialog can't be cancelled, so the user waits until onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(
		  CompaniesActivity.this, null, getString(R.string.please_wait_lbl), false, false);
	  }

	  @Override
	  protected void onPostExecute(final Boolean appendResult) {
	    super.onPostExecute(appendResult);
	    // Skips the UI work if the activity was destroyed while copying.
	    if (isDestroyed()) return;
	    progressDialog.dismiss();	
	    reloadCompanies();
	  }
	  
	  /**
	   * Each task instance holds its own dialog, so every copy run shows and dismisses its own.
	   */
	  private ProgressDialog progressDialog;

	  @Override
	  protected void onProgressUpdate(String... values) {
	  	super.onProgressUpdate(values);
	  }
	}   
	
	protected void startCopy() {
		// Each run needs a new task, because an AsyncTask can execute only once.
		new CopyCompanyTask().execute();
	}
	
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
    	Dialog dialog;
    	switch (dialogId) {
	    	case (dlg_copy_company): {
                String[] optionsArray; 
                optionsArray = getResources().getStringArray(R.array.company_copy_options);
                final String [] items = optionsArray;

                dialog = new AlertDialog.Builder(this)
                    .setTitle("Copy from company")
                    .setMultiChoiceItems(optionsArray, null, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which,
								final boolean isChecked) {
							String s = items[which];
							if (s.equals(getString(R.string.option_co_copy_settings))) {
								copySettings = isChecked;
							}
							if (s.equals(getString(R.string.option_co_copy_lists))) {
								copyLists = isChecked;
							}
							if (s.equals(getString(R.string.option_co_copy_items))) {
								copyItems = isChecked;
							}
							if (s.equals(getString(R.string.option_co_copy_customers))) {
								copyCustomers = isChecked;
							}
							
						}

					})
                   .setPositiveButton("Copy now", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The copy starts with whatever flags are ticked; with none ticked,
                        // copyCompany still runs with all four set to false.
                        startCopy();
					}
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                })
                .create();

                return dialog;
	            
	    	}
	    	case (dlg_pref_co_cannot_del): {
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.pref_co_delete_lbl)
                    .setMessage(R.string.pref_co_cannot_delete_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dlg, final int which) {
                            
                        }
                    })
                .create();
                return dialog;
            }
            case (dlg_pref_co_recover_del): {
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.pref_co_delete_lbl)
                    .setMessage(R.string.pref_co_delete_confirm_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dlg, final int which) {
                            boolean deleteResult = false;
                            try {
                            	// Passing true retries the delete for a company the plain delete
                            	// could not find. A second NotFoundException leaves the result
                            	// false, and the failure message is shown.
                            	deleteResult = CompaniesActivity.this.dataManager.deleteCompany(preferences, pendingDeleteId, true);
                            } catch (NotFoundException e) {
                            }
                            AppUtils.showToast(CompaniesActivity.this, getString(deleteResult ? 
                                        R.string.pref_co_delete_success_msg : R.string.pref_co_delete_failed_msg));
                            reloadCompanies();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dlg, final int which) {
                        }
                    })
                    .create();
                return dialog;
        	}
	    	default: {
		        return super.onCreateDialog(dialogId);
		    }
    	}
    }
    
}
