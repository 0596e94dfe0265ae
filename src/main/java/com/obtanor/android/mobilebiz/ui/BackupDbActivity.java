/*
 * Backs up the database to external storage, with an optional Dropbox copy and an email
 * attachment. The tag text is written to the "backup_tag" preference on every edit and again
 * before each backup. Backup Now checks storage and then runs BackupTask, which calls
 * session.createBackup off the UI thread. Back on the UI thread it builds a message, may email the
 * file, and shows the message in dialog 3. The Dropbox checkbox mirrors whether a session exists.
 * Without one, clicking it offers dialog 4, which opens Dropbox settings with request code 1 so
 * onActivityResult can refresh the box.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.f.settings.ExportSettings;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.io.File;

public class BackupDbActivity extends BaseActivity_ {

	private String message;
	private EditText tagField;
	private CheckBox emailCheckBox;
    /**
     * Read by BackupTask to decide whether a Dropbox copy is requested.
     */
    CheckBox dropboxCheckBox;

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code used when opening the Dropbox settings
        if (requestCode == 1) {
            // Refreshes whatever the resultCode is, because the session state is read again from
            // preferences.
            refreshDropboxCheckBox();
        }
    }
    
    private void saveTag() {
        // commit writes synchronously, so the tag is stored before the task starts.
        preferences.edit().putString("backup_tag", AppUtils.getEditTextValue(tagField)).commit();
    }

    private void refreshDropboxCheckBox() {
        // The box is checked exactly when a session exists. Once checked it is disabled so it
        // can't be unticked, and nothing here enables it again.
        final boolean hasDropbox = DropboxSettings.hasSession(this, preferences);
        dropboxCheckBox.setChecked(hasDropbox);
        if (dropboxCheckBox.isChecked()) {
            dropboxCheckBox.setEnabled(false);
        }
    }

    public void onBackupNowClick(View view) {
        startBackup();
    }

    private void startBackup() {
        saveTag();
        // Without writable external storage, no task is started and only a toast is shown.
        if (!AppUtils.isExternalStorageAvailable()) {
            AppUtils.showToast(this, getString(R.string.msg_sdcard_not_writable));
        } else {
            new BackupTask().execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        // Without storage permission, control passes to PermissionsActivity and this activity
        // finishes. The return skips view setup, because setContentView never ran.
        if (!PermissionsActivity.hasStoragePermissions(this)) {
            Intent intent = new Intent(this, PermissionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        setTitle(R.string.ui_title_backup_database);
        setContentView(R.layout.activity_backup_db);
        
        // Keeps the keyboard hidden on open even though the tag field is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        tagField = (EditText) findViewById(R.id.backup_tag);
        // The watcher is attached before the saved tag is restored, so setText fires
        // afterTextChanged and writes the same value back.
        tagField.addTextChangedListener(tagWatcher);
        ((EditText) findViewById(R.id.backup_tag)).setText(preferences.getString("backup_tag", ""));
        
        dropboxCheckBox = (CheckBox) findViewById(R.id.backup_saveto_dropbox);
        refreshDropboxCheckBox();
        
        emailCheckBox = (CheckBox) findViewById(R.id.backup_saveto_email); 
        createDialog(this, 43, 40);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // tagField stays null when onCreate returned early for permissions.
        if (tagField != null) {
            tagField.removeTextChangedListener(tagWatcher);
        }
    }

    public void onDropboxClick(View view) {
        // Acts only when there is no session: it unticks the box the click just checked and offers
        // Dropbox setup. With a session the box is already disabled.
        if (!DropboxSettings.hasSession(this, preferences)) {
            CheckBox checkBox = (CheckBox) view;
            checkBox.setChecked(false);
            showDialog(4);
        }
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
		// Both Cancel (item 1) and home call onCancelClick, and true is returned for every item.
		switch (item.getItemId()) {
		
        case 1:
            onCancelClick(null);
            return true;

        case android.R.id.home:
            onCancelClick(null);
            break;
        }
        return true;
    	
	}
    
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 1: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.msg_backup_doing_backup));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            return progressDialog;
        }
        case 3: {
            // The dialog shows the message field as it stands when the dialog is created.
            return new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	dialog.dismiss();
                }
            }).create();
        }
        case 4: {
            return new AlertDialog.Builder(this).setTitle("Dropbox is required")
            .setMessage("Would you like to setup Dropbox now?")
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Request code 1 matches the check in onActivityResult.
                	AppUtils.openDropboxSettings(BackupDbActivity.this, 1);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
            }}).create();
        }
        }
        return super.onCreateDialog(id);
    }
    
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        
		// Make sure we get the current version of the dialog
		if (id == 3) {
			removeDialog(id);
		}
		super.onPrepareDialog(id, dialog);
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    public void onSdcardClick(View view) {
        CheckBox checkBox = (CheckBox) view;
        // Forces the storage option to stay ticked, so a click can never clear it.
        checkBox.setChecked(true);
    }

    private TextWatcher tagWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            // Saves on every edit so the preference always matches the field.
            preferences.edit().putString("backup_tag", s.toString()).commit();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) { }

    };
    
    /**
     * Background task to perform backup
     */
    public class BackupTask extends AsyncTask<Void, Void, Void> {

        private ExportSettings result;
        private ProgressDialog progressDialog;
        
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread. A null result is treated as failure in onPostExecute.
            result = session.createBackup(BackupDbActivity.this, dropboxCheckBox.isChecked());
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(BackupDbActivity.this);
            progressDialog.setMessage(getString(R.string.msg_backup_doing_backup));
            progressDialog.setIndeterminate(true);
            // Cancelling dismisses only the dialog. No cancel listener is set, so the task keeps
            // running.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
        
        @Override
        protected void onPostExecute(Void voidResult) {
            // Dismiss can throw if the activity's window is already gone, so the error is ignored.
            try {
                progressDialog.dismiss();
            } catch (Exception error) {}
            message = null;
            if (result != null) {
                File outFile = result.getOutputFile();
                // Example: a file plus Dropbox gives the storage text, a newline and the Dropbox
                // text. No file plus Dropbox gives a newline and the Dropbox text. Neither gives
                // "".
                message = (outFile != null) ? getString(R.string.msg_backup_saved_to_sdcard) : "";
                message = (result.isEnabled() ? message+"\n"+getString(R.string.msg_backup_saved_to_dropbox) : message);
    	        // Email is sent only when a file was written and the email box is ticked. The
    	        // recipient comes from the sync EMAIL preference.
    	        if (outFile != null && emailCheckBox.isChecked()) {
                    String[] to = new String[1];
                    to[0] = SynchManager.getPref(BackupDbActivity.this, SyncPref.EMAIL);
                    AppUtils.sendEmail(BackupDbActivity.this, to, null, null,
                            "MobileBiz database ("+outFile.getName()+")", 
                            "You made this backup from your Android phone.", outFile, false, "", 0);
    	        }
            }
            // A null result or an empty message falls back to the failure text before dialog 3 is
            // shown.
            message = AppUtils.isNotBlank(message) ? message : "Failed to save backup";
            showDialog(3);
        }
        
    }
    
}
