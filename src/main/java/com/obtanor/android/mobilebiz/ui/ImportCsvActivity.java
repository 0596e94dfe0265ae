/*
 * Drives a CSV import setup screen where the user picks a record type, a .csv or .txt file and how
 * rows are handled, then maps columns before the import is handed to ImportService. The file comes
 * either from a local import directory or from a shared Dropbox folder, in which case the chosen
 * file is first downloaded into app storage. Each choice goes through setter-style methods
 * (setImportType, selectFile, setDataHandling, updateMappingLabel, updateImportButtons) that store
 * the value and show, hide or enable the later rows and buttons. Selections are saved in
 * onSaveInstanceState and reapplied in onCreate through restoreSelections. Column mappings come
 * back from a mapper screen through onActivityResult, and remote listing and downloading run in
 * background tasks that call back into the same selection methods.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.services.ImportService;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

import dropbox.sdk.core.client.DropboxClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class ImportCsvActivity extends BaseActivity_ {

    /**
     * Request codes passed to openImportMapper; onActivityResult matches them to decide whether
     * the returned map replaces the column mapping or the ID mapping.
     */
    private final static int REQCODE_MAPPINGFIELDS = 1;
    private final static int REQCODE_MAPPINGIDFIELD = 2;
    /**
     * Dialog ids for showDialog and onCreateDialog. They share values with the request codes
     * above, but the two sets of codes are never compared with each other.
     */
    private final static int DLG_RECORDTTYPE = 1;
    private final static int DLG_FILECHOOSE = 2;
    private final static int DLG_DATALOCATION = 3;
    private final static int DLG_DATAHANDLING = 4;
    private final static int DLG_PREVIEW = 5;
    public static final int DLG_CONFIRMSETUP = 6;
    /**
     * Source modes. selectFile checks this to decide whether picking a file starts a download or
     * resolves a path in the local import directory.
     */
    public static final int MODE_LOCALFILE = 1;
    public static final int MODE_DROPBOX = 2;

    /**
     * Record type labels loaded in onCreate according to device role. The type dialog's choice
     * index is used directly into this array.
     */
    private String[] recordTypes;
    private Button importButton;
    private Button doImportOneButton;
    private TextView fileNameLabel;
    private EditText urlEditText;
    private TextView idMapLabel;
    private TextView mapLabel;
    private TextView dataHandlingLabel;
    private View idMapRow;
    private View mapRow;
    private View dataHandlingRow;
    private View dataHandlingButton;
    private View mapButton;
    /**
     * Fixed-size label arrays filled from string resources in onCreate. dataHandling indexes
     * dataHandlingOptions, so 0 is add-or-update, 1 is add only and 2 is update only.
     */
    private final String[] dataLocationOptions = new String[2];
    private final String[] fileSourceOptions = new String[1];
    private final String[] dataHandlingOptions = new String[3];

    /**
     * Shared name list. listCsvFiles refills it, the preview dialog reads it, and the remote
     * listing replaces it with the names found in the cloud folder.
     */
    ArrayList<String> csvFileNames = new ArrayList<String>();
    private File csvDirectory;
    private String dropboxFolder;

    /**
     * In dataHandling and selectedFile, -1 means nothing chosen yet. setDataHandling and
     * selectFile treat that value as the cleared state.
     */
    private int mode = MODE_LOCALFILE;
    private String csvFilePath;
    private String importType = null;
    private String[] fileNames;
    private int dataHandling = -1;
    private int selectedFile = -1;

    /**
     * Column mappings returned by the mapper screen. An empty or null map keeps the mapping label
     * red and both import buttons disabled.
     */
    private HashMap<String, Integer> mapping = new HashMap<String, Integer>();
    private HashMap<String, Integer> idMapping = new HashMap<String, Integer>();


    @Override
    protected void onCreate(Bundle icicle) {
    	// The theme is applied before super.onCreate and setContentView so that the inflated views
    	// use it.
    	Screens.applyThemeFromPreferences(this);
        super.onCreate(icicle);

        // Check the permissions and re-route if required
        if (!PermissionsActivity.hasStoragePermissions(this)) {
            Intent i = new Intent(this, PermissionsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            this.finish();
            return;
        }

        dataLocationOptions[0] = getString(R.string.restore_db_sdcard_lbl);
        dataLocationOptions[1] = getString(R.string.restore_db_dropbox_lbl);

        fileSourceOptions[0] = getString(R.string.restore_db_sdcard_lbl);

        dataHandlingOptions[0] = getString(R.string.import_csv_add_update_lbl);
        dataHandlingOptions[1] = getString(R.string.import_csv_add_lbl);
        dataHandlingOptions[2] = getString(R.string.import_csv_update_lbl);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        setTitle(R.string.import_csv_lbl);

        // The intent extra supplies the initial import type. When saved state exists, the block
        // below overwrites it with the last selection.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            importType = extras.getString("importtype");
        }

        // These keys are exactly the ones written in onSaveInstanceState, so every value read here
        // was stored there.
        if (icicle != null) {
            importType = icicle.getString("selectedImportType");
            dataHandling = icicle.getInt("selectedDataHandling");
            selectedFile = icicle.getInt("selectedFile");
            mode = icicle.getInt("mode");
            csvFilePath = icicle.getString("csvFilePath");
            mapping = (HashMap<String, Integer>)icicle.getSerializable("mapping");
            idMapping = (HashMap<String, Integer>)icicle.getSerializable("idMapping");
        }

        // The default device gets the full list of import types; any other device gets the sales
        // list.
        if (SyncDeviceMatcher.isDefaultDevice(this)) {
            recordTypes = getResources().getStringArray(R.array.entries_list_import_types);
        } else {
            recordTypes = getResources().getStringArray(R.array.entries_list_import_types_sales);
        }

        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.activity_import_csv);

        importButton = findViewById(R.id.btn_doimport);
        doImportOneButton = findViewById(R.id.btn_doimport_one);
        fileNameLabel = findViewById(R.id.import_filename);
        idMapLabel = findViewById(R.id.import_csv_idmaplabel);
        mapLabel = findViewById(R.id.import_csv_maplabel);
        dataHandlingLabel = findViewById(R.id.import_csv_datahandling);
        idMapRow = findViewById(R.id.import_csv_idmaprow);
        mapRow = findViewById(R.id.import_csv_maprow);
        dataHandlingRow = findViewById(R.id.import_csv_datahandlingrow);
        dataHandlingButton = findViewById(R.id.import_csv_datahandlingbtn);
        mapButton = findViewById(R.id.import_csv_mapbtn);

        dropboxFolder = AppUtils.getSharedCsvPath(this, company);
        csvDirectory = AppUtils.getImportDir(this);
        // The local directory is always listed first. In Dropbox mode the saved remote names
        // replace that list, because selectedFile is an index into the remote list and would point
        // at the wrong name otherwise.
        fileNames = listCsvFiles();
        if (mode == MODE_DROPBOX && icicle != null && icicle.getStringArray("fileNames") != null) {
            fileNames = icicle.getStringArray("fileNames");
        }

        // Runs last because the restore methods write to the views found above.
        restoreSelections();
    }

    /**
     * Applies the restored selections to the screen.
     */
    private void restoreSelections() {
        // Order matters: selectFile can hide rows that setDataHandling just showed. On a fresh
        // start in local mode, dataHandling -1 marks handling as required, selectedFile -1 calls
        // clearFileSelection, a null type leaves the button text alone, and an empty mapping
        // disables both import buttons. In Dropbox mode with a saved index, selectFile starts the
        // download again.
        setDataHandling(dataHandling);
        selectFile(selectedFile);
        setImportType(importType);
        updateImportButtons();
    }

    /**
     * Retrieves a list of CSV and text files in the import directory.
     * @return the file names, newest first
     */
    private String[] listCsvFiles() {
    	// The shared list is cleared first, so an unavailable storage or a null directory yields
    	// an empty array rather than stale names.
    	csvFileNames.clear();

    	if (AppUtils.isStorageAvailable()) {
	        File[] files = null;
	        if (csvDirectory != null) {
	            // listFiles returns null when the directory is missing or cannot be read, which
	            // the null checks below handle. The suffix match is case-sensitive, so a file
	            // named DATA.CSV is left out.
	            files = csvDirectory.listFiles(new FilenameFilter() {
	                @Override
	                public boolean accept(File dir, String filename) {
	                    return filename.endsWith(".csv") || filename.endsWith(".txt");
	                }
	            });
	        }

	        if (files != null) {
	            // Comparing rhs to lhs reverses the natural order, so a file modified at time 2000
	            // sorts before one modified at 1000, putting the newest first.
	            Arrays.sort(files, new Comparator() {
	                @Override
	                public int compare(Object lhs, Object rhs) {
	                    return new Long(((File)rhs).lastModified()).compareTo(new Long(((File)lhs).lastModified()));
	                }
	            });
	        }


	        for (int i = 0; files != null && i < files.length; i++) {
	            File file = files[i];
	            csvFileNames.add(file.getName());
	        }
    	}

        // The array is built from the shared list, so later changes to the list do not alter the
        // array that was returned.
        return csvFileNames.toArray(new String[csvFileNames.size()]);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // fileNames is saved so that a remote listing survives recreation; onCreate restores it
        // only in Dropbox mode.
        outState.putString("selectedImportType", importType);
        outState.putInt("selectedDataHandling", dataHandling);
        outState.putInt("selectedFile", selectedFile);
        outState.putInt("mode", mode);
        outState.putString("csvFilePath", csvFilePath);
        outState.putSerializable("mapping", mapping);
        outState.putSerializable("idMapping", idMapping);
        outState.putStringArray("fileNames", fileNames);
    }

    /**
     * Adds the cancel action to the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the value that onOptionsItemSelected matches for this cancel action.
        menu.add(0, 1, 0, "Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(6);
        return true;
    }

    /**
     * Handles the cancel and home actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cancel item and the home button both lead to onCancelClick. Every item returns true
        // and is consumed here.
        switch (item.getItemId()) {
            case 1:
                onCancelClick(null);
            	break;
            case android.R.id.home:
            	onCancelClick(null);
            	break;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // With showDialog, each id's dialog is built here once and then reused until it is
        // removed.
        Dialog dlg = null;

        switch (id) {

            case DLG_RECORDTTYPE:
                // findRecordTypeIndex preselects the current type, and -1 leaves nothing checked.
                // The tapped index is read from recordTypes, so this list and the array chosen in
                // onCreate must line up.
                dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.choose_one_hdr)
                    .setSingleChoiceItems(SyncDeviceMatcher.isSpecialDevice(this) ? R.array.entries_list_import_types_sales : R.array.entries_list_import_types, findRecordTypeIndex(importType),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {
                                setImportType(recordTypes[choice]);
                                dialog.dismiss();
                            }
                        }).create();
                break;

            case DLG_FILECHOOSE:
                // fileNames can be null if the dialog is built before any listing; here the list
                // is filled on first use.
                if (fileNames == null) {
                    fileNames = listCsvFiles();
                }
                // Tapping a name hands its index to selectFile, which either downloads the file or
                // resolves its local path depending on mode.
                dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.import_choose_file_hdr)
                    .setItems(fileNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int choice) {
                            dialog.dismiss();
                            selectFile(choice);
                        }
                    }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                break;

            // mode is set before listing so that the later selectFile call follows the matching
            // path.
            case DLG_DATALOCATION:
                dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_data_loc_hdr)
                    .setItems(dataLocationOptions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int choice) {
                            dialog.dismiss();
                            switch (choice) {
                                case 0:
                                    mode = MODE_LOCALFILE;
                                    showLocalFileChooser();
                                    break;
                                case 1:
                                    mode = MODE_DROPBOX;
                                    downloadFromDropbox();
                                    break;
                            }
                        }
                    }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                break;

            // The current handling value is preselected; -1 leaves no option checked.
            case DLG_DATAHANDLING:
                dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.import_data_handling_hdr)
                    .setSingleChoiceItems(dataHandlingOptions, dataHandling,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {
                                setDataHandling(choice);
                                dialog.dismiss();
                            }
                        }).create();
                break;

            // Lists whatever csvFileNames holds when the dialog is first built; a choice goes to
            // previewFile.
            case DLG_PREVIEW:
                String[] names = csvFileNames.toArray(new String[csvFileNames.size()]);
                dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.import_choose_file_hdr)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int choice) {
                            dialog.dismiss();
                            previewFile(choice);
                        }
                    }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                break;

            // Offered by downloadFromDropbox when no session exists; Yes opens the Dropbox
            // settings screen.
            case DLG_CONFIRMSETUP:
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.dropbox_required)
                        .setMessage(R.string.dropbox_setup_confirm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.openDropboxSettings(ImportCsvActivity.this, null);
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    protected void onPrepareDialog(final int id, final Dialog dlg) {
        // the file list changes, so the chooser is rebuilt each time
        if (id == DLG_FILECHOOSE) {
            removeDialog(id);
        }
        super.onPrepareDialog(id, dlg);
    }

    /**
     * The field is always updated, but a blank type leaves the button showing its previous text.
     */
    private void setImportType(String type) {
        importType = type;
        if (AppUtils.isNotBlank(type)) {
            final Button b = findViewById(R.id.import_csv_recordtypebtn);
            b.setText(importType);
        }
    }

    /**
     * Linear search that returns -1 when the list is null or nothing matches. A null type never
     * matches, so it gives -1.
     */
    private int findRecordTypeIndex(String type) {
        for (int i = 0; recordTypes != null && i < recordTypes.length; i++) {
            if (recordTypes[i].equals(type)) {
                return i;
            }
        }
        return -1;
    }

    public void onRecordTypeClick(View view) {
        showDialog(DLG_RECORDTTYPE);
    }

    public void onChooseFileClick(View view) {
        showDialog(DLG_DATALOCATION);
    }

    /**
     * The directory is listed again each time so that files added since the last visit appear in
     * the chooser.
     */
    public void showLocalFileChooser() {
        fileNames = listCsvFiles();
        showDialog(DLG_FILECHOOSE);
    }

    /**
     * In Dropbox mode the index is stored and a download begins; the selection is applied only
     * when the download finishes. In local mode a valid index is resolved right away, and -1 falls
     * through to clearFileSelection. The index must be less than fileNames.length, which nothing
     * here checks.
     */
    protected void selectFile(int choice) {

        if (mode == MODE_DROPBOX) {

            selectedFile = choice;
            if (choice >= 0 && fileNames != null) {
                final String fileName = fileNames[choice];
                new DownloadCsvTask(fileName).execute();
            }
        }
        else {
            selectedFile = choice;
            if (choice >= 0 && fileNames != null) {
                final String fileName = fileNames[choice];
                // For a directory /x/import and the name a.csv, this builds /x/import/a.csv.
                File f = new File(csvDirectory + File.separator + fileName);
                setSelectedFile(fileName, f);
                return;
            }

            clearFileSelection();
        }
    }

    /**
     * Hides every row that depends on a file and disables its buttons. csvFilePath and
     * selectedFile keep their old values.
     */
    private void clearFileSelection() {
        fileNameLabel.setText(R.string.import_csv_required);
        fileNameLabel.setTextColor(Color.RED);

        mapButton.setEnabled(false);
        dataHandlingButton.setEnabled(false);
        dataHandlingRow.setVisibility(View.GONE);
        idMapRow.setVisibility(View.GONE);
        mapRow.setVisibility(View.GONE);
    }

    /**
     * csvFilePath is the path later given to the mapper and to the service. Only the data-handling
     * row is revealed here; the mapping rows wait for setDataHandling.
     */
    private void setSelectedFile(String fileName, File f) {
        csvFilePath = f.getPath();
        fileNameLabel.setText(fileName);
        fileNameLabel.setTextColor(Color.BLACK);

        mapButton.setEnabled(true);
        dataHandlingButton.setEnabled(true);

        dataHandlingRow.setVisibility(View.VISIBLE);
    }

    protected void previewFile(int choice) {
        String fileName = csvFileNames.get(choice);
    }

    public void onDataHandlingClick(View view) {
        showDialog(DLG_DATAHANDLING);
    }

    /**
     * Add-only (1) needs no ID columns, so the column-map row appears directly. Choices 0 and 2
     * show the ID-map row first, and updateMappingLabel reveals the column-map row only once
     * idMapping is non-empty. For example, choosing update (2) with no ID mapping shows only the
     * ID row.
     */
    protected void setDataHandling(int handling) {
        dataHandling = handling;
        if (dataHandling == -1) {
            dataHandlingLabel.setText(R.string.import_csv_required);
            dataHandlingLabel.setTextColor(Color.RED);

            idMapRow.setVisibility(View.GONE);
            mapRow.setVisibility(View.GONE);
        } else {
            dataHandlingLabel.setText(dataHandlingOptions[handling]);
            dataHandlingLabel.setTextColor(Color.BLACK);

            if (dataHandling == 1) {
                idMapRow.setVisibility(View.GONE);
                mapRow.setVisibility(View.VISIBLE);
            } else {
                idMapRow.setVisibility(View.VISIBLE);
                mapRow.setVisibility(View.GONE);
                updateMappingLabel();
            }
        }
    }

    /**
     * Passes the current ID mapping so the mapper can start from it; the result returns under
     * REQCODE_MAPPINGIDFIELD.
     */
    public void onMapIDColumnClick(View view) {
        AppUtils.openImportMapper(this, REQCODE_MAPPINGIDFIELD, importType, csvFilePath, idMapping);
    }

    public void onMappingClick(View view) {
        AppUtils.openImportMapper(this, REQCODE_MAPPINGFIELDS, importType, csvFilePath, mapping);
    }

    /**
     * Both results come back under the extra "mapping". A map is replaced only when the result is
     * OK and carries extras, so a cancelled mapper keeps the previous map.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQCODE_MAPPINGFIELDS:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        mapping = (HashMap)extras.get("mapping");
                        updateImportButtons();
                    }
                }
                break;

            case REQCODE_MAPPINGIDFIELD:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        idMapping = (HashMap)extras.get("mapping");
                        // updateMappingLabel reveals the column-map row and refreshes the import
                        // buttons when the new ID mapping is non-empty.
                        updateMappingLabel();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty ID mapping hides the column-map row again. With two entries the label reads "Mapped
     * to 2 fields".
     */
    private void updateMappingLabel() {
        if (idMapping == null || idMapping.isEmpty()) {
            idMapLabel.setText(R.string.import_csv_required);
            idMapLabel.setTextColor(Color.RED);

            mapRow.setVisibility(View.GONE);
        } else {
            idMapLabel.setText("Mapped to " + idMapping.size() + " fields");
            idMapLabel.setTextColor(Color.BLACK);

            mapRow.setVisibility(View.VISIBLE);
            updateImportButtons();
        }
    }

    /**
     * Both import buttons depend only on the column mapping being non-empty. Callers must make
     * sure the file and handling steps were completed first.
     */
    private void updateImportButtons() {
        if (mapping == null || mapping.isEmpty()) {
            importButton.setEnabled(false);
            doImportOneButton.setEnabled(false);
            mapLabel.setText(R.string.import_csv_required);
            mapLabel.setTextColor(Color.RED);
        } else {
            importButton.setEnabled(true);
            doImportOneButton.setEnabled(true);
            mapLabel.setText(getString(R.string.import_csv_mapped_no_fields, mapping.size()));
            mapLabel.setTextColor(Color.BLACK);
        }
    }

    /**
     * Stops ImportService, which ends an import already running.
     */
    public void onCancelImportClick(View v) {
        stopService(new Intent(this, ImportService.class));
    }

    /**
     * rows 0 here and rows 1 in onDoImportOneClick is the only difference between the two
     * requests. fileNames[selectedFile] requires a chosen file index. The screen finishes after
     * starting the service, so the import continues without it.
     */
    public void onDoImportAllClick(View view) {
        Intent intent = new Intent(this, ImportService.class);
        intent.putExtra("importtype", importType);
        intent.putExtra("datahandling", dataHandling);
        intent.putExtra("csvfile", csvFilePath);
        intent.putExtra("csvfilename", fileNames[selectedFile]);
        intent.putExtra("mapping", mapping);
        intent.putExtra("mappingid", idMapping);
        intent.putExtra("rows", 0);

        if (urlEditText != null) {
            preferences.edit().putString("csvimport_url_" + importType, urlEditText.getText().toString());
        }
        startService(intent);
        finish();
    }

    /**
     * Same request as onDoImportAllClick except that rows is 1.
     */
    public void onDoImportOneClick(View view) {
        Intent intent = new Intent(this, ImportService.class);
        intent.putExtra("importtype", importType);
        intent.putExtra("datahandling", dataHandling);
        intent.putExtra("csvfile", csvFilePath);
        intent.putExtra("csvfilename", fileNames[selectedFile]);
        intent.putExtra("mapping", mapping);
        intent.putExtra("mappingid", idMapping);
        intent.putExtra("rows", 1);
        if (urlEditText != null) {
            preferences.edit().putString("csvimport_url_" + importType, urlEditText.getText().toString());
        }
        startService(intent);
        finish();
    }

    /**
     * Network is checked first, then the Dropbox session; without a session the user is asked to
     * set one up. On success the listing replaces csvFileNames and fileNames with the remote names
     * and opens the chooser, so a pick then downloads in Dropbox mode.
     */
    public void downloadFromDropbox() {

        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(this, getString(R.string.msg_internet_connection_is_required));
            return;
        }
        
        if (!DropboxSettings.hasSession(this, preferences)) {
            showDialog(DLG_CONFIRMSETUP);
        }
        else {
        	
        	ListLoadTask task = new ListLoadTask(this, preferences);
        	task.setFilter(dropboxFolder);
        	task.setTypeAndStatus(1, 1);
        	task.setListener(new TaskListener() {
                private ProgressDialog progressDialog;

                @Override
        	    public void onResult(Object result) {
                    // progressDialog stays null if showing it failed in onStart, so the dismiss is
                    // guarded by the try.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }

        	    	csvFileNames = (ArrayList)result;
                    fileNames = csvFileNames.toArray(new String[csvFileNames.size()]);
                    showDialog(DLG_FILECHOOSE);
        	    }

                @Override
                public void onStart() {
                    try {
                        progressDialog = ProgressDialog.show(ImportCsvActivity.this, null, getString(R.string.restore_db_connecting_dropbox), true, true);
                    } catch (Exception e) {
                    }
                }
            });
        	task.execute();
        }
    }




    /**
     * Downloads one chosen remote file into a fixed file in app-private storage. Each download
     * overwrites that same file.
     */
    private class DownloadCsvTask extends AsyncTask<Void, Void, File> {

        private String fileName;
        private String errorMessage;
        private ProgressDialog progressDialog;

        private DownloadCsvTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = ProgressDialog.show(ImportCsvActivity.this, null, getString(R.string.import_downloading_file_msg), true, true);
            } catch (Exception e) {
            }
        }

        protected File doInBackground(Void... unused) {

            // Session and network are checked again because they can change between listing and
            // download. A null result is handled as a failure in onPostExecute.
            if (!DropboxSettings.hasSession(ImportCsvActivity.this, preferences) || !AppUtils.isNetworkConnected(ImportCsvActivity.this)) {
                return null;
            }

            DropboxClient client = ((MyApplication) getApplication()).getDropboxClient();
            if (client == null) {
                return null;
            }

            InputStream fis = null;
            OutputStream os = null;
            File temp = null;
            try {
                // The remote path joins folder and name, so folder /csv and name a.csv give
                // /csv/a.csv.
                fis = client.files().download(dropboxFolder + "/" + fileName).getInputStream();
                temp = new File(getFilesDir(), "dropbox-csv-import");
                os = new FileOutputStream(temp);
                AppUtils.saveStreamToFile(fis, temp);
                return temp;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            } finally {
                // Both streams are closed in finally whether or not the copy succeeded, and errors
                // while closing are ignored.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(File temp) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            if (temp != null) {
                setSelectedFile(fileName, temp);
            } else {
                AppUtils.showToast(ImportCsvActivity.this, "Failed to download data file. " + errorMessage);
                clearFileSelection();
            }
        }

    }


}
