/*
 * Lets the user browse the device's directories and return either a chosen file or the current
 * folder to the caller under the "file_path" result extra. The intent extras read in onCreate set
 * the start folder, an optional base folder the user may not climb out of, the mode, hidden-file
 * display and an extension list. refreshListing rebuilds the shared files list from
 * currentDirectory through ExtensionFilter and FileComparator, and FileListAdapter renders that
 * same list, so each navigation step only changes currentDirectory and calls refreshListing.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerActivity extends ListActivity {
	/**
	 * These are the values of the "pickmode" extra; any mode other than pickFileMode, including 0
	 * when the extra is absent, makes onCreate show the select-folder and add-folder buttons.
	 */
	public static int pickFileMode = 1;
	public static int pickDirectoryMode = 2;

	protected ArrayList<File> files;
	protected FileListAdapter adapter;
	protected File currentDirectory;
	protected String[] acceptedExtensions;
	protected boolean showHidden = false;

	private TextView pathView;
	private int pickMode;
	private String basePath;

	/**
	 * Hands back the folder being viewed, not a tapped entry, as the "file_path" result.
	 */
	private void returnSelection() {
		Intent intent = new Intent();
		intent.putExtra("file_path", currentDirectory.getPath());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void onAddFolderClick(View v) {
		showDialog(0);
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// At the filesystem root the parent is null, so Back falls through to the default
		// behaviour and closes the picker.
		File parent = currentDirectory.getParentFile();
		// Paths are compared as exact strings: with basePath "/sdcard/app" and current
		// "/sdcard/app/docs" the parent matches and Back does nothing, so basePath itself is not
		// entered this way.
		if(parent != null) {
			// Prevent navigation past protected folder
			if(AppUtils.isNotBlank(basePath) && basePath.equals(parent.getPath())) {
				return;
			}
			currentDirectory = currentDirectory.getParentFile();
			refreshListing();
		} else {
			super.onBackPressed();
		}
	}

	public void onCancelClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_filepicker_lists);
		setTitle(R.string.file_find_hdr);

		pathView = (TextView) findViewById(R.id.path);
		// Starts at "/", then saved state and then the intent's file_path may override it; the
		// intent extra is read later, so it wins when both are present.
		currentDirectory = new File("/");
		if(savedInstanceState != null) {
			currentDirectory = (File) savedInstanceState.getSerializable("mDirectory");
		}

		files = new ArrayList<File>();
		adapter = new FileListAdapter(this, files);
		setListAdapter(adapter);

		// Empty by default, which ExtensionFilter treats as accepting every file.
		acceptedExtensions = new String[] {};
		if(getIntent().hasExtra("file_path")) {
			currentDirectory = new File(getIntent().getStringExtra("file_path"));
		}
		if(getIntent().hasExtra("base_path")) {
			basePath = getIntent().getStringExtra("base_path");
		}
		if(getIntent().hasExtra("pickmode")) {
			pickMode = getIntent().getIntExtra("pickmode", pickFileMode);
		}
		if(getIntent().hasExtra("show_hidden_files")) {
			showHidden = getIntent().getBooleanExtra("show_hidden_files", false);
		}
		if(getIntent().hasExtra("accepted_file_extensions")) {
			ArrayList<String> collection = getIntent().getStringArrayListExtra("accepted_file_extensions");
			acceptedExtensions = (String[]) collection.toArray(new String[collection.size()]);
		}

		pathView.setText(currentDirectory.getPath());
		if(pickMode == pickFileMode) {
			AppUtils.setViewVisible(this, R.id.btn_selectfolder, false);
			AppUtils.setViewVisible(this, R.id.btn_addfolder, false);
		} else {
			AppUtils.setViewVisible(this, R.id.btn_selectfolder, true);
			AppUtils.setViewVisible(this, R.id.btn_addfolder, true);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		// Id 0 is the folder-name prompt opened by onAddFolderClick; Android keeps the dialog
		// built here, so later showings reuse the same EditText.
		case 0:

			final EditText folderNameInput = new EditText(this);
			ScrollView mainLayout = AppUtils.createFormView(this, new EditText[] { folderNameInput });

			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.enter_folder_name_hdr)
					.setView(mainLayout)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

							String name = AppUtils
									.getEditTextValue(folderNameInput);
							// A blank name only shows a toast; the dialog still closes and no
							// folder is made.
							if (AppUtils.isBlank(name)) {
								AppUtils.showToast(FilePickerActivity.this, getString(R.string.folder_name_invalid_msg));
							} else {
								createFolder(name);
							}
						}
					})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					}).create();

			return dialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		File file = (File) l.getItemAtPosition(position);
		// In directory mode taps on files are ignored and only folders are entered; in file mode a
		// file ends the picker with its absolute path and anything else is entered as a folder.
		if(pickMode == pickDirectoryMode) {
			if(file.isDirectory()) {
				currentDirectory = file;
				refreshListing();
			}
		} else if(pickMode == pickFileMode) {
			if(file.isFile()) {
				Intent intent = new Intent();
				intent.putExtra("file_path", file.getAbsolutePath());
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				currentDirectory = file;
				refreshListing();
			}
		}
	}

	@Override
	protected void onResume() {
		// Re-reading the directory on each resume picks up changes made while the picker was in
		// the background.
		refreshListing();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// File is Serializable, so the viewed folder survives recreation under "mDirectory" and is
		// read back in onCreate.
		bundle.putSerializable("mDirectory", currentDirectory);
	}

	public void onSelectFolderClick(View v) {
		returnSelection();
	}

	protected void refreshListing(){
		files.clear();
		FilenameFilter filter = new ExtensionFilter(acceptedExtensions);
		// listFiles returns null when the folder can't be read or isn't a directory, which leaves
		// the list empty.
		File[] fileList = currentDirectory.listFiles(filter);
		if(fileList != null && fileList.length > 0) {
			for(File f : fileList) {
				// Hidden entries, such as names starting with a dot, are kept only when showHidden
				// is set.
				if(showHidden || !f.isHidden()) {
					files.add(f);
				} 
			}
			Collections.sort(files, new FileComparator());
		}
		// The adapter shares the files list, so this notification is what redraws the cleared and
		// refilled entries.
		adapter.notifyDataSetChanged();
		pathView.setText(currentDirectory.getPath());

		Button b = (Button) findViewById(R.id.up_btn);
		// Re-enabled on each refresh so leaving basePath restores the up button; it is disabled
		// only while currentDirectory's path exactly equals basePath.
		b.setEnabled(true);
		// Disable previous folder if already at protected folder
		if(AppUtils.isNotBlank(basePath) && basePath.equals(currentDirectory.getPath())) {
			b.setEnabled(false);
		}
	}

	private void createFolder(String folderName){
		File path = new File(currentDirectory, folderName);
		boolean created = false;
		try {
			// mkdirs also creates missing parents, so a name like "a/b" makes two levels, and it
			// returns false when the folder already exists.
			created = path.mkdirs();
		} catch(Exception e) {
		}
		// An exception from mkdirs leaves created false and is reported the same way as a plain
		// failure; the list is refreshed either way.
		if(!created) {
			AppUtils.showToast(this, getString(R.string.folder_create_failed_msg));
		}
		refreshListing();
	}

	private class FileListAdapter extends ArrayAdapter<File> {

		/**
		 * The same list object as the activity's files, so positions match what refreshListing
		 * built.
		 */
		private List<File> files;

		public FileListAdapter(Context context, List<File> files) {
			super(context, R.layout.file_picker_list_item, android.R.id.text1, files);
			this.files = files;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Inflates only when no recycled row is offered; a reused row has its text and icon
			// overwritten below.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
				view = inflater.inflate(R.layout.file_picker_list_item, parent, false);
			}
			File file = files.get(position);
			
			ImageView imageView = (ImageView) view.findViewById(R.id.file_picker_image);
			TextView textView = (TextView) view.findViewById(R.id.file_picker_text);

			textView.setSingleLine(true);
			textView.setText(file.getName());
			
			// Anything that is not a regular file, directories included, gets the folder icon.
			if(file.isFile()) {
				imageView.setImageResource(R.drawable.file);
			} else {
				imageView.setImageResource(R.drawable.folder);
			}
			return view;
		}
	}
	
	private class FileComparator implements Comparator<File>{
		@Override
		public int compare(File f1, File f2)
		{
			if(f1==f2) return 0;
			// Directories sort before files, and two entries of the same kind compare by name
			// ignoring case, so folder "Zeta" precedes "a.txt" and "A.txt" precedes "b.txt".
			if(f1.isDirectory() && f2.isFile()) return -1;
			if(f1.isFile() && f2.isDirectory()) return 1;
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	}
	
	private class ExtensionFilter implements FilenameFilter {
		private String[] extensions;

		public ExtensionFilter(String[] extensions) {
			this.extensions = extensions;
		}

		public boolean accept(File dir, String filename) {
			// Directories always pass so the user can keep navigating whatever the extension list
			// holds.
			if(new File(dir, filename).isDirectory()) {
				// Accept all directory names
				return true;
			}
			if(extensions != null && extensions.length > 0) {
				for(int i = 0; i < extensions.length; i++) {
					// The suffix match is case-sensitive: with {".csv"}, "data.csv" passes but
					// "data.CSV" does not.
					if(filename.endsWith(extensions[i])) {
						return true;
					}
				}
				return false;
			}
			// A null or empty extension list accepts every file.
			return true;
		}
	}
}
