/*
 * Adds, renames or deletes one category, driven by the intent extras mode, type and id. Mode 2 is
 * an edit: onCreate loads the name and system flag from session.queryCategory, and in any other
 * mode the delete button is hidden. Save checks the name, rejects duplicates outside mode 2, and
 * then inserts (mode 1) or updates (mode 2) and finishes with RESULT_OK. An insert also returns
 * the new row id and name. Delete asks for confirmation through dialog 1 only when items use the
 * category.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

public class CategoryEditActivity extends BaseActivity_ {
	
	/**
	 * Only 1 (insert) and 2 (update) lead to a save. Any other value, such as 0 when extras are
	 * missing, saves nothing.
	 */
	private int mode;
	private int type;
	private long id;
    /**
     * Set from the "issystem" column. A system category gets no Delete menu item.
     */
    private boolean isSystem;

	@Override
	public void onDeleteClick(View view) {
		handleDelete();
	}

	@Override
	public void onSaveClick(View view) {
		saveCategory();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	Screens.applyThemeFromPreferences(this);
        
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

		setContentView(R.layout.activity_category_edit);
		Bundle b = getIntent().getExtras();
		if (b!= null) {
			mode = b.getInt("mode");
			type = b.getInt("type");
			id = b.getLong("id");
		}
		// If this is an edit, load the data for the clicked item
		if (mode == 2) {
			Cursor category = session.queryCategory(id);
			// If no row is found, the name field stays empty and isSystem stays false. The cursor
			// is closed either way.
			if (category.moveToFirst()) {
				String title = AppUtils.getStringColumn(category, "name");
				((EditText) findViewById(R.id.category_name)).setText(title);
	            isSystem = AppUtils.getBooleanColumn(category, "issystem");
			}
            category.close();
		} else {
            // Hidden because a category not in edit mode has no stored row to delete.
            AppUtils.setViewVisible(this, R.id.btn_delete, false);
		}
		/* update the main title */
		updateTitle();
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1: {
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.category_delete_confirm_msg)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Deletes only on Yes. Cancel just closes the dialog.
                                        deleteCategory();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) { }
                                })
                        .create();
            }

            default:
        }
        return super.onCreateDialog(id);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "Save").setIcon(R.drawable.actbar_content_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 2, 0, "Delete").setIcon(R.drawable.actbar_content_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 3, 0, "Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    
		boolean standardDevice = SyncDeviceMatcher.isStandardDevice(this);
        menu.findItem(1).setVisible(standardDevice);
        // Example: a new category has id 0, so Delete is hidden. A saved, non-system category on a
        // standard device shows it.
        menu.findItem(2).setVisible(id > 0 && standardDevice && !isSystem);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 1:
			onSaveClick(null);
			break;

		case 2:
			onDeleteClick(null);
			break;

		case 3:
			onCancelClick(null);
			break;
			
		case android.R.id.home:
			onCancelClick(null);
			break;
		}

		return true;
	}

  	protected void deleteCategory() {
  		boolean deleted = session.deleteCategory(company.getUserId(), id, false);
  	    // Finishes whether or not the delete succeeded, with a toast for either outcome.
  	    AppUtils.showToast(this, getString(deleted ? R.string.category_delete_success : R.string.category_delete_failed));
  	    finish();
  	}

	// Implementation Methods

	private void updateTitle() {
	    String title = null;
	    // Any type other than 1 passes a null title.
	    if (type == 1) {
            title = getString(R.string.title_item_category);
        }
	    setTitle(title);
	}

	private void handleDelete() {
	    /* If any items use the category, ask the user before deleting it. */
	    boolean categoryInUse = session.hasItemsInCategory(id);
	    if (categoryInUse) {
	        showDialog(1);
	    } else {
	        deleteCategory();  // if category not used, just delete
	    }
	}

	private void saveCategory() {
		String title = ((EditText) findViewById(R.id.category_name)).getText().toString();
		// A blank name is rejected before any database call.
		if (AppUtils.isBlank(title)) {
		    AppUtils.showToast(this, getString(R.string.msg_category_name_required));
			return;
		} else if (mode != 2) {
			long count = session.countCategories(company, type, title);
			if (count > 0) {
			    AppUtils.showToast(this, getString(R.string.msg_category_already_exists));
				return;
			}
		}
		if (mode == 1) {
			long rowId = session.insertCategory(company, type, title);
			// A positive row id means the insert succeeded. The caller receives it as "category"
			// and the name as "categoryname".
			if (rowId > 0) {
			    AppUtils.showToast(this, getString(R.string.msg_category_add_ok));
				Intent in = new Intent();
				in.putExtra("category", rowId);
				in.putExtra("categoryname", title);
				setResult(Activity.RESULT_OK, in);
				finish();
			} else {
			    AppUtils.showToast(this, getString(R.string.msg_category_add_fail));
			}
		} 
		if (mode == 2) {
			// On failure the screen stays open so the user can retry.
			boolean updateSuccess = session.updateCategory(type, id, title);
			if (updateSuccess) {
			    AppUtils.showToast(this, getString(R.string.msg_category_edit_ok));
			    setResult(Activity.RESULT_OK);
                finish();				
			} else {
			    AppUtils.showToast(this, getString(R.string.msg_category_edit_fail));
			}
		}
	}

}
