/*
 * Lets the user edit a device alias and whether that alias is used for exports, kept under the
 * keys "dev_alias" and "dev_alias_use4exports" in the inherited preferences store. onCreate reads
 * the intent extras and fills the form only on a fresh start. The two menu items, ids 1 and 2,
 * lead to onSaveClick and to the inherited onCancelClick. In first-step mode the items read Next
 * and Back, and saving shows no toast. Saving commits both values, sets RESULT_OK and finishes.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.core.BaseActivity_;

public class PreferencesSubDevicesUserSetup extends BaseActivity_{

    /**
     * Taken from the "firststep" extra, and false when the intent has no extras; it chooses the
     * menu labels and hides the save toast.
     */
    private boolean firstStep;

    /**
     * Extra key naming a field to focus; only the value "devicename" has an effect.
     */
    public static String focusExtraKey = "focus";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_device_usersetup);

        setTitle(R.string.pref_device_info_hdr);

        Bundle extras = getIntent().getExtras();
        String focus = null;
        if (extras != null) {
            firstStep = extras.getBoolean("firststep");
            focus = extras.getString(focusExtraKey);
        }

        EditText editAlias = (EditText) findViewById(R.id.device_name);
        CheckBox chkUseAlias = (CheckBox) findViewById(R.id.device_use_for_exports);

        // Only on a fresh start: after recreation the widgets restore their own state, and
        // reloading the stored values would discard unsaved edits.
        if (savedInstanceState == null)
        {
            // Show the stored device alias settings
            editAlias.setHint("eg. MYNAME-"+ AppUtils.trimOrEmpty(Build.MODEL).toUpperCase());
            // An unset alias shows as empty text and an unset flag as unchecked.
            editAlias.setText(preferences.getString("dev_alias", ""));
            chkUseAlias.setChecked(preferences.getBoolean("dev_alias_use4exports", false));
            if(AppUtils.isNotBlank(focus))
            {
                if("devicename".equals(focus))editAlias.requestFocus();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, 2, 0, "Cancel").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if(firstStep)
        {
            menu.findItem(1).setTitle(R.string.btn_next);
            menu.findItem(2).setTitle(R.string.btn_back);
        }
        else
        {
            menu.findItem(1).setIcon(R.drawable.actbar_content_save);
            menu.findItem(2).setIcon(R.drawable.actbar_content_remove);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                onSaveClick(null);
                break;

            case 2:
                onCancelClick(null);
                break;

            // Up navigation is handled like Cancel.
            case android.R.id.home:
                onCancelClick(null);
                break;
        }

        return true;
    }


    @Override
    public void onSaveClick(View button)
    {
        saveDeviceSettings();
    }

    /**
     * Writes the alias upper-cased, e.g. "my-tab" becomes "MY-TAB", or "" when the field yields
     * null; the two values go in separate commits.
     */
    protected void saveDeviceSettings()
    {
        EditText editAlias = (EditText) findViewById(R.id.device_name);
        CheckBox chkUseAlias = (CheckBox) findViewById(R.id.device_use_for_exports);
        String alias = AppUtils.getEditTextValue(editAlias);
        boolean useAlias = chkUseAlias.isChecked();

        preferences.edit().putString(
                "dev_alias",
                alias!=null ? alias.toUpperCase() : ""
        ).commit();

        preferences.edit().putBoolean(
                "dev_alias_use4exports",
                useAlias
        ).commit();

        if(!firstStep) AppUtils.showToast(this, getString(R.string.save_setting_success_msg));
        setResult(Activity.RESULT_OK);
        finish();
    }

}
