/*
 * Hosts a BlockEditorFragment for customizing the extra print blocks of one transaction type,
 * which arrives as the "type" intent extra. As the editor's host it supplies tag names, empty
 * header and value defaults and the title, and hides alignment. It keeps a settings map that
 * putExtra and getExtra read and write; the map is saved into the instance state and restored in
 * onCreate. On every creation a new fragment, given the "tpl_blks_headers" and "tpl_blks_values"
 * keys and no initial text, replaces the container. The Cancel action and the Up button both call
 * onCancelClick.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFragmentActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PrintAdditionalBlocks extends BaseFragmentActivity_
    implements BlockEditorFragment.BlockEditorHost {

    final static int MENU_CANCEL = 1;

    private String type;
    /**
     * Raw map behind putExtra and getExtra; recreation swaps in the restored map, so values
     * written before a rotation survive it.
     */
    Map settings = new HashMap();

    @Override
    public boolean shouldShowAlignment() {
        return false;
    }

    @Override
    public String[] getTagNames() {
        return AppUtils.getTemplateFields(session, company.getUserId(), 6);
    }
    @Override
    public String[] getColumnDefaults () {
        // Header and value defaults are both empty for additional blocks.
        return new String[] { "","" };
    }
    @Override
    public String getEditorTitle() {
        return getString(R.string.pref_extra_grid_lbl);
    }

    /**
     * Returned as a boxed Integer, which onCreate unboxes and uses as a string resource id.
     */
    public Object getInstructionsResId() {
        return R.string.instructions_additionalblocks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        setContentView(R.layout.activity_additional_blocks);

        if (savedInstanceState != null)
            settings = (Map) savedInstanceState.getSerializable("settings");

        BlockEditorFragment frag = (BlockEditorFragment)getSupportFragmentManager().findFragmentById(R.id.blocks);

        // type stays null when the intent has no extras, and is passed on unchanged to
        // codeToTransactionType and the fragment.
        type = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            type = extras.getString("type");

        setTitle(getEditorTitle());

        TextView tv = (TextView)findViewById(R.id.printtotal_saletype_msg);
        // The header names the transaction type being customized, derived from the type code.
        tv.setText(getString(R.string.extra_grid_customize_hdr, AppUtils.getTransactionLabel(this, AppUtils.codeToTransactionType(type))));

        tv=(TextView)findViewById(R.id.blocks_instructions);
        tv.setText(((Integer) getInstructionsResId()).intValue());

        // Null initial headers and values leave the fragment with no preset text.
        frag = BlockEditorFragment.newInstance(type, "tpl_blks_headers", "tpl_blks_values", null, null);

        FragmentTransaction fragTran= getSupportFragmentManager().beginTransaction();
        fragTran.replace(R.id.blocks, frag);
        fragTran.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0,MENU_CANCEL,0,"Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CANCEL:
                onCancelClick(null);
                break;
            case android.R.id.home:
                onCancelClick(null);
                break;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the map so values written through putExtra survive activity recreation.
        outState.putSerializable("settings",(Serializable)settings);
    }

    @Override
    public void putExtra (String name, Object value) {
        settings.put(name,value);
    }

    @Override
    public Object getExtra(String name) {
        return settings.get(name);
    }
}
