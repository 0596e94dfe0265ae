/*
 * Offers two device resets, each behind its own yes/no dialog. "Reset data" opens dialog 1, and
 * Yes starts sync action "2". "Download files" opens dialog 2, and Yes starts sync action "3".
 * Both actions are started without waiting for a result, so this screen shows no outcome. The
 * action bar's Cancel and home items leave the screen the same way the other sync settings screens
 * do.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

public class SynchResetDeviceActivity extends BaseActivity_ {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        setTitle(R.string.reset_device_data_hdr);
        setContentView(R.layout.activity_synch_resetdevice);
    }    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item1 = menu.add(0, 1, 0, "Cancel");
        item1.setIcon(R.drawable.actbar_content_remove);
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            AppUtils.restartToHome(this);
            break;
        case 1:
            onCancelClick(null);
            break;
        }
        return true;
    }

    /**
     * Only opens confirmation dialog 1; resetDeviceDataOnly runs from that dialog's Yes button.
     */
    public void onResetDataClick(View v) {
        showDialog(1);
    }

    private void resetDeviceDataOnly() {
        // Starts the action without waiting for a result. Action code "2" here differs from the
        // "3" used by resetDeviceFull below.
        AppUtils.startSynchAction(this, "2");
    }    

    /**
     * Opens dialog 2, which asks about downloading the template; Yes then runs resetDeviceFull.
     */
    public void onDownloadFilesClick(View v) {
        showDialog(2);
    }

    private void resetDeviceFull() {
        AppUtils.startSynchAction(this, "3");
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 1 has a title and dialog 2 does not. An empty No listener is enough because the
        // dialog closes itself, and unknown ids go to the superclass.
        AlertDialog dialog = null;
        switch (id) {
        case 1:
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.reset_device_data_hdr)
            .setMessage( R.string.reset_device_are_you_sure_question)
            .setPositiveButton(R.string.yes, new Dialog.OnClickListener() {                    
                public void onClick(DialogInterface dialog, int arg1) {
                    resetDeviceDataOnly();                                        
                }                    
            })
            .setNegativeButton(R.string.no, new Dialog.OnClickListener() {                    
                public void onClick(DialogInterface dialog, int arg1) {

                }                    
            })
            .create();
            break;
        case 2:
            dialog = new AlertDialog.Builder(this)
            .setMessage( R.string.reset_download_template_question)
            .setPositiveButton(R.string.yes, new Dialog.OnClickListener() {                    
                public void onClick(DialogInterface dialog, int arg1) {
                    resetDeviceFull();                                   
                }                    
            })
            .setNegativeButton(R.string.no, new Dialog.OnClickListener() {                    
                public void onClick(DialogInterface dialog, int arg1) {

                }                    
            })
            .create();
            break;
        default:
            return super.onCreateDialog(id);
        }
        return dialog;
    }    

}
