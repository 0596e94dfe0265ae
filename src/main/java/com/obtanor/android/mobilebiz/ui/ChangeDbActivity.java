/*
 * Switches the app to another database file chosen from the external and internal database
 * folders. loadDbFiles builds two parallel lists, file paths and display names, and a
 * single-choice dialog sets selectedIndex in them. refreshLabels shows the current and target
 * paths and enables the Change button only when a target is set. Change shows a progress dialog
 * and runs run on a new thread, which closes and switches the session. It then posts to a handler
 * whose finishDbChange saves the new path as a preference and closes the screen.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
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

/**
 * Activity for switching to another database file.
 */
public class ChangeDbActivity extends BaseActivity implements Runnable {
	
  /**
   * Parallel to fileNames: index i in both lists describes the same file, and selectedIndex points
   * into both.
   */
  private ArrayList<File> filePaths = new ArrayList<File>();
  private ArrayList<String> fileNames = new ArrayList<String>();
  /**
   * -1 means no target is chosen, which keeps the Change button disabled.
   */
  int selectedIndex = -1;
	{
		// filter for database files; created but not applied anywhere
		new FilenameFilter() {
	        @Override
	        public boolean accept(final File dir, final String name) {
	            return name.endsWith(".sqlite");
	        }
	    };
	}
    private TextView fileFromText;
    private TextView fileToText;
    private String[] dbNames;
    private File selectedFile;
    
    private void loadDbFiles() {
    	filePaths.clear();
    	fileNames.clear();
    	// The open database is left out of both folder scans, compared case-insensitively by full
    	// path.
    	String curFile = session.getDatabaseFile().getPath(); 
    	
    	File extDir = AppUtils.getExternalDbFolder(this);
    	File files[];
        if (extDir != null) {
            files = extDir.listFiles();
            // listFiles returns null for an unreadable folder or one that is not a directory, so
            // the null check skips it.
            for (int i = 0; files != null && i < files.length; i++) {
            	File file = files[i];
            	if (!file.getPath().equalsIgnoreCase(curFile)) {
            		filePaths.add(file);
            	}
            }
        }
        File intDir = AppUtils.getDatabasesDir(this);
        if (intDir != null) {
            files = intDir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
            	File file = files[i];
            	if (!file.getPath().equalsIgnoreCase(curFile)) {
            		filePaths.add(file);
            	}
            }
        }
        
        for (int i = 0; i < filePaths.size(); i++) {
        	File f = filePaths.get(i);
        	String name = f.getName();
        	// Names get a prefix by location; for example "/sdcard/biz.sqlite" becomes
        	// "E-biz.sqlite", and any other path gets "I-".
        	if (f.getPath().startsWith("/sdcard")) {
        		fileNames.add("E-" + name);
        	} else {
        		fileNames.add("I-" + name);
        	}
        }
    }
    
    private String[] getDbNameArray() {
    	int size = fileNames.size();
    	String values[] = new String[size];
    	for (int i = 0; i < size; i++) {
    		values[i] =  fileNames.get(i);
    	}
    	return values;
    }
    
    /**
     * Handle Change button click.
     */
    public void onChangeDbClick(final View v) {
        if (selectedIndex >= 0) {
        	// The file is kept in a field because run reads it on the background thread.
        	selectedFile = filePaths.get(selectedIndex);
        	// The progress dialog is shown before the thread starts, so it is already up when
        	// finishDbChange dismisses it.
        	showDialog(2);
        	new Thread(this).start(); // start in background
        }
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
        	filePaths = (ArrayList<File>) savedInstanceState.getSerializable("filePaths");
        	fileNames = (ArrayList<String>) savedInstanceState.getSerializable("fileNames");
        	selectedIndex = savedInstanceState.getInt("selectedFileIndex");
        }
        setContentView(R.layout.activity_dbchange);
        fileToText = (TextView)findViewById(R.id.dbchange_fileto);
        fileFromText = (TextView)findViewById(R.id.dbchange_filefrom);

        // Rebuilds from the folders the lists restored above, so the restored selectedIndex
        // applies to the new scan order.
        loadDbFiles();
        refreshLabels();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
    	outState.putSerializable("filePaths", filePaths);
    	outState.putSerializable("fileNames", fileNames);
    	outState.putInt("selectedFileIndex", selectedIndex);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        case 1:
            // A managed dialog is created once per id, so the names reflect the file list as it
            // stood when the dialog was first shown.
            dbNames = getDbNameArray();
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.choose_db_lbl).setSingleChoiceItems(
                    dbNames, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                	// The chosen index becomes the target; refreshLabels then shows its path and
                	// enables Change.
                	selectedIndex = i;
                    dialogInterface.dismiss();
                    refreshLabels();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                }
            }).create();
            return dialog;        	
        case 2: //task dialog
            ProgressDialog dialogProgress = new ProgressDialog(this);
            dialogProgress.setMessage("Switching database...");
            dialogProgress.setIndeterminate(true);
            dialogProgress.setCancelable(true);
            return dialogProgress;
        default:
            return super.onCreateDialog(id); 
        }
    }
    
    /**
     * Created with the activity on the main thread, so handleMessage runs finishDbChange there
     * even though run posts from a worker thread.
     */
    private Handler handler = new Handler() {
       @Override
       public void handleMessage(Message msg) {
    	   finishDbChange();
       }
    };
    
    private void finishDbChange() {
    	dismissDialog(2);
    	selectedIndex = -1;
    	refreshLabels();
        Editor edit = preferences.edit();
        // Stores the path the session now uses, so the switch is remembered as the default
        // database.
        edit.putString("def_db_pref_file", session.getDatabaseFile().getPath()).commit();
        AppUtils.showToast(this, "Database was changed.");
    	finish();
    }
    
    /**
     * Handle Select button click.
     */
    public void onSelectDbClick(final View v) {
    	showDialog(1);
    }

	@Override
	public void run() {
		// do slow work
		session.close();
		// The current database is closed first, then the session opens the selected file.
		session.switchDatabase(selectedFile);
        handler.sendEmptyMessage(0);
		
	}

	private void refreshLabels() {
		File f = session.getDatabaseFile();
		// A null file means no database is open.
		if (f != null) {
			fileFromText.setText(f.getPath());
		} else {
			fileFromText.setText("Not connected");
		}
    	if (selectedIndex >= 0) {
    		f = filePaths.get(selectedIndex);
    		fileToText.setText(f.getPath());
    		AppUtils.setViewEnabled(this, R.id.dbchange_changebtn, true);
    	} else {
    		fileToText.setText("");
    		AppUtils.setViewEnabled(this, R.id.dbchange_changebtn, false);
    	}
	}
}
