/*
 * Hosts a BlockEditorFragment for the printed item columns of sales or purchase documents, chosen
 * by the "type" intent extra: "p" selects purchase and any other value selects sales. It reads the
 * stored column headers and values from company settings under keys suffixed with the type. If
 * either is blank it falls back to the default resource string, then passes both to a new fragment
 * that replaces the container. Alignment is shown in the editor. A settings map behind putExtra
 * and getExtra is saved to and restored from the instance state.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSherlockFragmentActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PrintLineItemBlocks extends BaseSherlockFragmentActivity
    implements BlockEditorFragment.BlockEditorHost {

    final static int MENU_CANCEL = 1;

    private String type;
    Map settings = new HashMap();

    @Override
    public boolean shouldShowAlignment() {
        // Column layouts expose alignment in the editor.
        return true;
    }

    @Override
    public String[] getTagNames() {
        return AppUtils.getTemplateFields(session, company.getUserId(), 4);
    }

    @Override
    public String[] getColumnDefaults () {
        // The same resource strings that onCreate uses when the stored settings are blank.
        return new String[] {
            getString(R.string.data_printcol_default_headers),
            getString(R.string.data_printcol_default_values)
        };
    }

    @Override
    public String getEditorTitle() {
        if (type.equals("p"))
            return getString(R.string.pref_purchase_column_lbl);
        else
            return getString(R.string.pref_sales_column_lbl);
    }

    public Object getInstructionsResId() {
        return R.string.columns_instructions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);


        setContentView(R.layout.activity_additional_blocks);
        if (savedInstanceState != null)
            settings = (Map) savedInstanceState.getSerializable("settings");

        // The launching intent must carry a "type" extra, since getEditorTitle and the purchase
        // check below call equals on it.
        type = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            type = extras.getString("type");

        setTitle(getEditorTitle());
        TextView tv=(TextView)findViewById(R.id.blocks_instructions);
        tv.setText(((Integer) getInstructionsResId()).intValue());

        BlockEditorFragment frag = (BlockEditorFragment)getSupportFragmentManager().findFragmentById(R.id.blocks);

        // Only purchases replace the header message; for any other type this view is left as it
        // is.
        if (type.equals("p")) {
            tv=(TextView)findViewById(R.id.printtotal_saletype_msg);
            tv.setText(R.string.purchase_column_customize_hdr);
        }
        // Example: type "s" reads tpl_col_headers_s and tpl_col_values_s, and a blank value is
        // replaced by the matching resource default.
        String headers = company.getSetting("tpl_col_headers_"+type);
        String values = company.getSetting("tpl_col_values_"+type);
        if (AppUtils.isBlank(headers)) headers = getString(R.string.data_printcol_default_headers);
        if (AppUtils.isBlank(values)) values = getString(R.string.data_printcol_default_values);

        frag = BlockEditorFragment.newInstance(type,"tpl_col_headers","tpl_col_values",headers,values);

        FragmentTransaction fragTran= getSupportFragmentManager().beginTransaction();
        fragTran.replace(R.id.blocks, frag);
        fragTran.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Order 200 places Cancel after menu items that have lower order values.
        menu.add(0,MENU_CANCEL,200,"Cancel").setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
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
        settings.put(name, value);
    }

    @Override
    public Object getExtra(String name) {
        return settings.get(name);
    }
}
