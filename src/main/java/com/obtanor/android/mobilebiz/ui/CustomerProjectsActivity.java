/*
 * Shows the projects of one entity as a sortable list under a column header row, and opens, adds
 * or deletes projects from it. The sort column and direction live in fields, are read from
 * preferences in onCreate, are overridden by saved instance state after recreation, and are
 * written back to preferences on every reload. reload() builds a new ProjectsAdapter, which runs
 * the query and copies all rows, and it runs on every resume and sort click. Click and
 * context-menu handlers subtract one from the list position because the header occupies position
 * 0, then use the ProjectRow's own id.
 */
package com.obtanor.android.mobilebiz.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class CustomerProjectsActivity extends BaseSimpleListActivity {
	
	/**
	 * Taken from the intent extra "entity"; it stays 0 when the intent carries no extras.
	 */
	private long entityId;
	
	private String sortColumn;
	private String sortDirection;
	
	/**
	 * Preference keys under which reload() stores the sort state, so the next onCreate starts with
	 * the last sort used.
	 */
	String sortColumnKey = "pl_scol";
	String sortDirectionKey = "pl_sdir";
	
	
	public void onAddProjectClick(View view) {
		AppUtils.openNewProject(this, entityId, null);
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		
		// position 0 is the list header row
		ProjectRow projectRow = (ProjectRow) getListAdapter().getItem(info.position - 1);
		
		switch(item.getItemId()) {
		case R.id.menu_edit:
			if (projectRow != null) {
				AppUtils.openProjectDetail(this, projectRow.id, entityId);
			}
			return true;

		case R.id.menu_delete:
			if (projectRow != null) {
				dataManager.deleteProject(projectRow.id);
			}
			// After a delete, the contact view is opened for the entity with 2 and "projects" as
			// arguments, instead of refreshing this list in place.
			AppUtils.openContactView(this, entityId, 2, "projects");
			return true;

		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Screens.applyThemeFromPreferences(this);
		
		// creates the main window
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customerprojects);

		// Determine which entity to load
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			entityId = extras.getLong("entity");
		}
		
		// Load sort preferences
		sortColumn = preferences.getString(sortColumnKey, "pr_name");
		sortDirection = preferences.getString(sortDirectionKey, "asc");
		
		// Restore the sort state saved before the activity was recreated
		if (savedInstanceState != null) {
			sortColumn = savedInstanceState.getString("sortColumn");
			sortDirection = savedInstanceState.getString("sortDirection");
		}	
		
		// Add the column header above the list
		addListHeader(R.layout.row_header_projects);
		
		// Without this registration, a long press would never reach onCreateContextMenu or
		// onContextItemSelected.
		registerForContextMenu(getListView());
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ctx_list_projects, menu);
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		
		// position 0 is the list header row; the adapter's ids are row positions
		ProjectRow projectRow = (ProjectRow) getListAdapter().getItem(info.position - 1);
		// Delete stays visible only for projects the data manager reports as unused, so projects
		// still in use cannot be removed from here.
		if (!dataManager.isProjectUnused(projectRow.id)) {
			menu.findItem(R.id.menu_delete).setVisible(false);
		}
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Subtracting one skips the header row, so list position 1 maps to adapter item 0.
		ProjectRow projectRow = (ProjectRow) getListAdapter().getItem(position - 1);
		if (projectRow != null) {
			AppUtils.openProjectDetail(this, projectRow.id, entityId);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requerying on each resume makes the list show changes made in the detail or new-project
		// screens.
		reload();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("sortColumn", sortColumn);
		outState.putString("sortDirection", sortDirection);
	}
	
	public void onSortByProjectClick(View view) {
		sortColumn = "pr_name";
		// A blank direction is treated as "desc", so the next line flips it to "asc". "asc"
		// becomes "desc" and "desc" becomes "asc". The direction also flips when switching from
		// the start-date column.
		sortDirection = AppUtils.isBlank(sortDirection) ? "desc" : sortDirection;
		sortDirection = "desc".equals(sortDirection) ? "asc" : "desc";
		reload();
	}
	
	public void onSortByStartDateClick(View view) {
		sortColumn = "pr_startdate";
		sortDirection = AppUtils.isBlank(sortDirection) ? "desc" : sortDirection;
		sortDirection = "desc".equals(sortDirection) ? "asc" : "desc";
		reload();
	}

	private void reload() {
		
		ProjectsAdapter la = new ProjectsAdapter(sortColumn, sortDirection);
		setListAdapter(la);
		
		// Two separate edits, each committed, keep the sort for the next time onCreate reads
		// preferences.
		preferences.edit().putString(this.sortColumnKey, sortColumn).commit();
		preferences.edit().putString(this.sortDirectionKey, sortDirection).commit();		
	
	}
	
	/**
	 * Loads every row eagerly in its constructor and closes the cursor, so the adapter never holds
	 * a live cursor. A new sort requires a new adapter.
	 */
	public class ProjectsAdapter extends BaseAdapter {

		private ArrayList<ProjectRow> items;

		ProjectsAdapter(String sortColumn, String sortDirection) {
			super();

			items = new ArrayList<ProjectRow>();
			
			Cursor cursor = dataManager.queryProjects(company.getUserId(), entityId, sortColumn, sortDirection);
			if (cursor.moveToFirst()) {
				// The cursor is walked by index; an empty result skips the loop because
				// moveToFirst returns false.
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					
					long id = AppUtils.getLongColumn(cursor, "_id");
					String name = AppUtils.getStringColumn(cursor, "pr_name");
					String status = AppUtils.getStringColumn(cursor, "STATUS_NAME");
					// The "not set" text is shown when the row has no start date; otherwise the
					// date is formatted with the company's settings.
					String date = getString(R.string.notset);
					Calendar cal = AppUtils.getDateCalendarColumn(cursor, "pr_startdate");
					if (cal != null) {
						date = AppUtils.formatDate(company, cal.getTime());
					} 
					
					ProjectRow row = new ProjectRow(id, name, status, date);
					items.add(row);
				}
			}
			cursor.close();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// Item ids are positions, not project ids; handlers read ProjectRow.id instead.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = getLayoutInflater();
				// Reuses the recycled row view when one is given and inflates only when none is
				// available.
				v = vi.inflate(R.layout.row_3text, null);
			}

			ProjectRow project = items.get(position);

			TextView name = (TextView) v.findViewById(R.id.text1);
			TextView status = (TextView) v.findViewById(R.id.text2);
			TextView dueDate = (TextView) v.findViewById(R.id.text3);		
			
			name.setText(project.name);
			status.setText(project.status);
			dueDate.setText(project.dateText);

			return v;
		}	
		
	}
	
	/**
	 * Holds the display strings of one project together with its database id, which the edit,
	 * detail and delete actions use.
	 */
	class ProjectRow {
		private long id;
		private String name;
		private String status;
		private String dateText;
		
		public ProjectRow(long projectId, String name, String status, String dateText) {
			this.id = projectId;
			this.name = name;
			this.status = status;
			this.dateText = dateText;
		}
	}
	
}
