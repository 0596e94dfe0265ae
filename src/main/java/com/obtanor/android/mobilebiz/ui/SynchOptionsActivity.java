/*
 * Lets the user switch automatic sync on or off. The checkbox starts from SynchManager's stored
 * setting and is written back only when Save is pressed; Save also shows a confirmation toast and
 * closes the screen. The action bar offers Save (id 1), Stop (id 3) and Cancel (id 2), and the
 * home arrow restarts to the home screen.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.database.AppUtils;

public class SynchOptionsActivity extends BaseActivity_ {
    
    private CheckBox autoSyncBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate and setContentView, because a theme must be set by then
        // to affect the window and the inflated views.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        
        setTitle(R.string.sync_options_hdr);
        
        setContentView(R.layout.activity_synch_options);

        autoSyncBox = (CheckBox)findViewById(R.id.sync_auto);
        autoSyncBox.setChecked(SynchManager.isAutoSynchEnabled(this));
    }    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // These item ids must match the cases in onOptionsItemSelected. Items are added in the
        // order Save, Stop, Cancel, which is the order the action bar shows them.
        MenuItem item1 = menu.add(0, 1, 0, "Save");
        item1.setIcon(R.drawable.actbar_content_save);
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        MenuItem item3 = menu.add(0, 3, 0, "Stop");
        item3.setIcon(R.drawable.actbar_content_undo);
        item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);        
        
        MenuItem item2 = menu.add(0, 2, 0, "Cancel");
        item2.setIcon(R.drawable.actbar_content_remove);
        item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);        
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including unknown ids, so no item is ever passed to the
        // superclass handler.
        switch (item.getItemId()) {
        case android.R.id.home:
            AppUtils.restartToHome(this);
            break;
        case 1:
            saveOptions();
            break;
        case 2:
            onCancelClick(null);
            break;
        case 3:
            stopSync();
            break;
        }
        return true;
    }

    private void stopSync() {
        
    }

    /**
     * The checkbox is saved only here. Cancel or back leaves the stored auto-sync setting as it
     * was, even if the box was toggled.
     */
    private void saveOptions() {
        SynchManager.setAutoSynch(this, autoSyncBox.isChecked());
        AppUtils.showToast(this, getString(R.string.sync_opt_save_msg));
        finish();
    }

}
