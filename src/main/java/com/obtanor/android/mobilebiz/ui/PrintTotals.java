/*
 * An Android activity for editing the totals section of a print template, one transaction type at
 * a time. There are nineteen rows, and each has a label, a value tag and two visibility
 * checkboxes. onCreate reads the "type" extra, sets the title and heading, loads the template tag
 * names, and calls bindRows to fill every row from company settings. Each setting key is a
 * row-specific prefix with the type code appended. Save runs saveTotals on an AsyncTask to write
 * all four values per row through session.hasName. Reset runs session.createTotalsTemplate in the
 * same way, and both then finish the activity. The order of rowIds must match the switch indexes
 * in saveTotals and bindRows.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

/**
 * Customize the totals section of the print layout.
 *
 */
public class PrintTotals extends BaseActivity_ {
    /**
     * Transaction type code from the intent extra. It is appended to every settings key, so each
     * type keeps its own set of totals settings. "p" selects the purchase wording and any other
     * value selects the sales wording.
     */
    private String type;
    /**
     * Template tag names listed in the tag dialog. The dialog's click index points into this
     * array, so it must not change while the dialog exists.
     */
    private String[] tagNames;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	// The theme is applied before super.onCreate and setContentView so the inflated layout
    	// picks it up.
    	Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
 
        ActionBar actbar = getActionBar();
        // The up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected the
        // same way as the cancel item.
        actbar.setDisplayHomeAsUpEnabled(true);
        actbar.setDisplayShowHomeEnabled(false);

        // Keeps the soft keyboard closed on entry even though the layout holds many EditText
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_print_totals);
        
        Bundle extras = getIntent().getExtras();

        // With no extras, type keeps its previous value, which is null on a fresh instance.
        if (extras != null) {
            type = extras.getString("type");
        }
        
        // dynamic labels
        String saletype = getTypeLabel(type).toLowerCase();
        String msg = "";
        // For example, type "p" gives the purchase totals title and the purchase heading, filled
        // with the lowercased transaction label; "s" would use the sales title and heading.
        if (type.equals("p")) {
	        setTitle(R.string.pref_purchase_totals_lbl);
	        msg = getString(R.string.purchase_total_customize_hdr, saletype);
        } else {
	        setTitle(R.string.pref_sales_totals_lbl);
	        msg = getString(R.string.sales_total_customize_hdr, saletype);
        }
        
        ((TextView)findViewById(R.id.printtotal_saletype_msg)).setText(msg);
               
        // Fetched once per onCreate with the user id and the literal 8. The tag dialog is built
        // from this array.
        tagNames = AppUtils.getTemplateFields(session, company.getUserId(), 8);

        // Only this call passes true, so the checkbox listeners are attached exactly once per
        // activity instance.
        bindRows(true);
    }

    /**
     * Each row holds the view IDs for: show always, show when not zero, label, value.
     */
    int[][] rowIds = {
            {R.id.subtotal_show_always, R.id.subtotal_show_notzero, R.id.subtotal, R.id.subtotal_value},
            {R.id.discount_show_always, R.id.discount_show_notzero, R.id.discount, R.id.discount_value},
            {R.id.shipping_show_always, R.id.shipping_show_notzero, R.id.shipping, R.id.shipping_value},
            {R.id.taxes_show_always, R.id.taxes_show_notzero, R.id.taxes, R.id.taxes_value},

            {R.id.tax1_show_always, R.id.tax1_show_notzero, R.id.tax1, R.id.tax1_value},
            {R.id.tax2_show_always, R.id.tax2_show_notzero, R.id.tax2, R.id.tax2_value},

            {R.id.tax_extra1_show_always, R.id.tax_extra1_show_notzero, R.id.tax_extra1, R.id.tax_extra1_value},
            {R.id.tax_extra2_show_always, R.id.tax_extra2_show_notzero, R.id.tax_extra2, R.id.tax_extra2_value},
            {R.id.tax_extra3_show_always, R.id.tax_extra3_show_notzero, R.id.tax_extra3, R.id.tax_extra3_value},
            {R.id.tax_extra4_show_always, R.id.tax_extra4_show_notzero, R.id.tax_extra4, R.id.tax_extra4_value},
            {R.id.tax_extra5_show_always, R.id.tax_extra5_show_notzero, R.id.tax_extra5, R.id.tax_extra5_value},

            {R.id.total_show_always, R.id.total_show_notzero, R.id.total, R.id.total_value},
            {R.id.payment_show_always, R.id.payment_show_notzero, R.id.payment, R.id.payment_value},
            {R.id.balance_show_always, R.id.balance_show_notzero, R.id.balance, R.id.balance_value},

            {R.id.extra1_show_always, R.id.extra1_show_notzero, R.id.extra1, R.id.extra1_value},
            {R.id.extra2_show_always, R.id.extra2_show_notzero, R.id.extra2, R.id.extra2_value},
            {R.id.extra3_show_always, R.id.extra3_show_notzero, R.id.extra3, R.id.extra3_value},
            {R.id.extra4_show_always, R.id.extra4_show_notzero, R.id.extra4, R.id.extra4_value},
            {R.id.extra5_show_always, R.id.extra5_show_notzero, R.id.extra5, R.id.extra5_value}
    };
    
    /**
     * Only id 1 (the tag picker) is built; Android's managed-dialog mechanism calls this the first
     * time showDialog(1) runs and reuses the result afterward.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
        case 1:
        	return new AlertDialog.Builder(this)
            .setTitle(R.string.tags_select_to_copy_hdr)
            .setItems(tagNames, new DialogInterface.OnClickListener() {
                // which indexes tagNames; the chosen name is wrapped in braces, so a tag named abc
                // is copied as "{abc}" and can be pasted into a label or value field.
                public void onClick(DialogInterface dialog, int which) {
                    ClipboardManager clip = 
                            (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    clip.setText("{" + tagNames[which] + "}");
                    AppUtils.showToast(PrintTotals.this, getString(R.string.tags_copied_to_clipboard_msg));
                    // Closes the list after each copy, so one tag is copied per opening.
                    dialog.dismiss();
                }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                    // No action of its own; the button press alone closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        	
        // Case 1 returns, so there is no fall-through; any other id yields no dialog.
        default:
            return null;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 4 (save, reset, cancel, tags) must match the cases in
        // onOptionsItemSelected; tags is added third but has id 4.
        menu.add(0, 1, 0, R.string.save)
        	.setIcon(R.drawable.actbar_content_save)
        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(0, 2, 0, R.string.pref_reset_defaults_btn)
        	.setIcon(R.drawable.actbar_device_access_flash_on)
        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(0, 4, 0, R.string.btn_tags)
        	.setIcon(R.drawable.actbar_collections_labels)
        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
 
        menu.add(0, 3, 0, R.string.cancel)
    		.setIcon(R.drawable.actbar_content_remove)
    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Every handler is given a null view, so none of them may use their View argument.
        switch (item.getItemId()) {
        case android.R.id.home:
            onCancelClick(null);
            break;
               
        case 1:
            onSaveClick(null);
            break;
 
        case 2:
            onResetClick(null);
            break;
            
        case 3:
            onCancelClick(null);
            break;

        case 4:
            onTagsClick(null);
            break;
        }
        // Returns true for every item, including ids not in the switch, so the event counts as
        // handled either way.
        return true;
    }
    
    /**
     * Reset to defaults and save.
     */
    public void onResetClick(View v) {
        // Overwrites the totals settings for the current type in the background and then closes
        // the screen; the form is never re-bound with the defaults.
        new ResetTask().execute();
    }
    
    /**
     * Save after getting layout options.
     */
    @Override
    public void onSaveClick(View v) {
        // Row values are gathered and written inside the background task, not before it starts.
        new SaveTask().execute();
    }
    
    /**
     * Show or copy fields that may be used on template.
     */
    public void onTagsClick(View v) {
    	// Id 1 is the only id onCreateDialog builds.
    	showDialog(1);
    }
    
    /**
     * Saves the label, value and visibility settings of each row.
     * Returns the number of rows saved.
     */
    private int saveTotals() {
    	
        // Incremented for every row whatever happens in the writes. A completed loop therefore
        // returns rowIds.length (19), and SaveTask shows the success message for any result above
        // 0.
        int count = 0;
        for (int i=0; i<rowIds.length; i++) {
            // Column 0 is always-show, 1 is show-when-not-zero, 2 is the label and 3 is the value
            // tag, as laid out in rowIds.
            CheckBox chkAlways = (CheckBox)findViewById(rowIds[i][0]);
            CheckBox chkNotZero = (CheckBox)findViewById(rowIds[i][1]);
            EditText label = (EditText)findViewById(rowIds[i][2]);
            EditText valueTag = (EditText)findViewById(rowIds[i][3]);
            
            String keyLabel = null;
            String keyValue = null;
            String keyShowAlways = null;
            String keyShowNot0 = null;
            
	    	// The case number is the row's position in rowIds. For example, i = 4 with type "p"
	    	// gives the key "tpl_ttllbl_tax1_p". A row with no case keeps null keys, writes
	    	// nothing, and is still counted.
	    	switch (i) {
	    	case 0: // subtotal
	        	keyLabel = "tpl_ttllbl_subtotal_" + type;
	        	keyValue = "tpl_ttlval_subtotal_" + type;
	        	keyShowAlways = "tpl_ttlshow_subtotal_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_subtotal_" + type;
	    		break;
	    	case 1: // discount
	        	keyLabel = "tpl_ttllbl_discount_" + type; 
	        	keyValue = "tpl_ttlval_discount_" + type; 
	        	keyShowAlways = "tpl_ttlshow_discount_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_discount_" + type;
	    		break;
	    	case 2: // shipping
	        	keyLabel = "tpl_ttllbl_shipping_" + type; 
	        	keyValue = "tpl_ttlval_shipping_" + type; 
	        	keyShowAlways = "tpl_ttlshow_shipping_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_shipping_" + type;
	    		break;
	    	case 3: // taxes
	        	keyLabel = "tpl_ttllbl_taxes_" + type; 
	        	keyValue = "tpl_ttlval_taxes_" + type; 
	        	keyShowAlways = "tpl_ttlshow_taxes_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_taxes_" + type;
	    		break;
	    	case 4: // sales tax 1
	        	keyLabel = "tpl_ttllbl_tax1_" + type; 
	        	keyValue = "tpl_ttlval_tax1_" + type; 
	        	keyShowAlways = "tpl_ttlshow_tax1_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_tax1_" + type;
	    		break;
	    	case 5: // sales tax 2
	        	keyLabel = "tpl_ttllbl_tax2_" + type; 
	        	keyValue = "tpl_ttlval_tax2_" + type; 
	        	keyShowAlways = "tpl_ttlshow_tax2_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_tax2_" + type;
	    		break;

	    	// Rows 6 to 10 use "taxex_N" in their keys even though their view ids say tax_extraN;
	    	// bindRows uses the same keys, so the two methods stay in step.
	    	case 6: // taxex1 
	        	keyLabel = "tpl_ttllbl_taxex_1_" + type; 
	        	keyValue = "tpl_ttlval_taxex_1_" + type; 
	        	keyShowAlways = "tpl_ttlshow_taxex_1_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_taxex_1_" + type;
	    		break;
	    	case 7: // taxex2 
	        	keyLabel = "tpl_ttllbl_taxex_2_" + type; 
	        	keyValue = "tpl_ttlval_taxex_2_" + type; 
	        	keyShowAlways = "tpl_ttlshow_taxex_2_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_taxex_2_" + type;
	    		break;
	    	case 8: // taxex3 
	        	keyLabel = "tpl_ttllbl_taxex_3_" + type; 
	        	keyValue = "tpl_ttlval_taxex_3_" + type; 
	        	keyShowAlways = "tpl_ttlshow_taxex_3_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_taxex_3_" + type;
	    		break;
	    	case 9: // taxex4
	        	keyLabel = "tpl_ttllbl_taxex_4_" + type; 
	        	keyValue = "tpl_ttlval_taxex_4_" + type; 
	        	keyShowAlways = "tpl_ttlshow_taxex_4_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_taxex_4_" + type;
	    		break;
	    	case 10: // taxex5 
	        	keyLabel = "tpl_ttllbl_taxex_5_" + type; 
	        	keyValue = "tpl_ttlval_taxex_5_" + type; 
	        	keyShowAlways = "tpl_ttlshow_taxex_5_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_taxex_5_" + type;
	    		break;

	    	case 11: // total
	        	keyLabel = "tpl_ttllbl_total_" + type; 
	        	keyValue = "tpl_ttlval_total_" + type; 
	        	keyShowAlways = "tpl_ttlshow_total_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_total_" + type;
	    		break;
	    	case 12: // payment
	        	keyLabel = "tpl_ttllbl_payment_" + type; 
	        	keyValue = "tpl_ttlval_payment_" + type; 
	        	keyShowAlways = "tpl_ttlshow_payment_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_payment_" + type;
	    		break;
	    	case 13: // balance
	        	keyLabel = "tpl_ttllbl_balance_" + type; 
	        	keyValue = "tpl_ttlval_balance_" + type; 
	        	keyShowAlways = "tpl_ttlshow_balance_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_balance_" + type;
	    		break;

	    	case 14: // extra1 
	        	keyLabel = "tpl_ttllbl_extra1_" + type; 
	        	keyValue = "tpl_ttlval_extra1_" + type; 
	        	keyShowAlways = "tpl_ttlshow_extra1_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_extra1_" + type;
	    		break;
	    	case 15: // extra2 
	        	keyLabel = "tpl_ttllbl_extra2_" + type; 
	        	keyValue = "tpl_ttlval_extra2_" + type; 
	        	keyShowAlways = "tpl_ttlshow_extra2_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_extra2_" + type;
	    		break;
	    	case 16: // extra3 
	        	keyLabel = "tpl_ttllbl_extra3_" + type; 
	        	keyValue = "tpl_ttlval_extra3_" + type; 
	        	keyShowAlways = "tpl_ttlshow_extra3_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_extra3_" + type;
	    		break;
	    	case 17: // extra4
	        	keyLabel = "tpl_ttllbl_extra4_" + type; 
	        	keyValue = "tpl_ttlval_extra4_" + type; 
	        	keyShowAlways = "tpl_ttlshow_extra4_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_extra4_" + type;
	    		break;
	    	case 18: // extra5 
	        	keyLabel = "tpl_ttllbl_extra5_" + type; 
	        	keyValue = "tpl_ttlval_extra5_" + type; 
	        	keyShowAlways = "tpl_ttlshow_extra5_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_extra5_" + type;
	    		break;
	    	}
            
            // Every write goes through session.hasName with the company's user id, the key and the
            // text from the EditText as read by AppUtils.getEditTextValue.
            if (keyLabel != null) {
                session.hasName(company.getUserId(), keyLabel, AppUtils.getEditTextValue(label));
            }

            if (keyValue != null) {
                session.hasName(company.getUserId(), keyValue, AppUtils.getEditTextValue(valueTag));
            }

            if (keyShowAlways != null) {
                // Checkbox states are stored as the strings "1" and "0"; bindRows treats only "1"
                // as checked.
                session.hasName(company.getUserId(), keyShowAlways, chkAlways.isChecked() ? "1" : "0");
            }

            if (keyShowNot0 != null) {
                session.hasName(company.getUserId(), keyShowNot0, chkNotZero.isChecked() ? "1" : "0");
            }

            count++;
        }
        return count;
    
    }

    
    /**
     * Setup layout options based on existing settings.
     * @param listeners whether to attach the listeners that keep the two checkboxes of a row exclusive
     */
    private void bindRows(boolean listeners) {
        
        // Visits the same rows in the same order as saveTotals, so the switch indexes below line
        // up with the keys that method writes.
        for (int i=0; i<rowIds.length; i++) {
            final CheckBox chkAlways = (CheckBox)findViewById(rowIds[i][0]);
            final CheckBox chkNotZero = (CheckBox)findViewById(rowIds[i][1]);
            EditText label = (EditText)findViewById(rowIds[i][2]);
            EditText valueTag = (EditText)findViewById(rowIds[i][3]);
            
        	// The listeners keep the pair exclusive: checking one box clears the other, and both
        	// may be unchecked. They react only to clicks, so the setChecked calls further down do
        	// not trigger them.
        	if (listeners) {
	            chkAlways.setOnClickListener(new View.OnClickListener()
	            {
	                public void onClick(View v) {
	                    if (((CheckBox)v).isChecked()) {
	                    	chkNotZero.setChecked(false);
	                    }
	                }
	            });
	
	            chkNotZero.setOnClickListener(new View.OnClickListener()
	            {
	                public void onClick(View v) {
	                    if (((CheckBox)v).isChecked()) {
	                    	chkAlways.setChecked(false);
	                    }
	                }
	            });
	            
        	}

            String keyLabel = null;
            String keyValue = null;
            String keyShowAlways = null;
            String keyShowNot0 = null;
            
	    	switch (i) {
	    	case 0: // subtotal
	        	keyLabel = "tpl_ttllbl_subtotal_" + type;
	        	keyValue = "tpl_ttlval_subtotal_" + type;
	        	keyShowAlways = "tpl_ttlshow_subtotal_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_subtotal_" + type;
	        	// The not-zero box is disabled for subtotal and for rows 11 to 18, so only rows 1
	        	// to 10 let the user change it. A disabled box is still loaded here and still
	        	// saved by saveTotals.
	        	chkNotZero.setEnabled(false);
	    		break;
	    	case 1: // discount
	        	keyLabel = "tpl_ttllbl_discount_" + type; 
	        	keyValue = "tpl_ttlval_discount_" + type; 
	        	keyShowAlways = "tpl_ttlshow_discount_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_discount_" + type;
	    		break;
	    	case 2: // shipping
	        	keyLabel = "tpl_ttllbl_shipping_" + type; 
	        	keyValue = "tpl_ttlval_shipping_" + type; 
	        	keyShowAlways = "tpl_ttlshow_shipping_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_shipping_" + type;
	    		break;
	    	case 3: // taxes
	        	keyLabel = "tpl_ttllbl_taxes_" + type; 
	        	keyValue = "tpl_ttlval_taxes_" + type; 
	        	keyShowAlways = "tpl_ttlshow_taxes_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_taxes_" + type;
	    		break;
	    	case 4: // sales tax 1
	        	keyLabel = "tpl_ttllbl_tax1_" + type; 
	        	keyValue = "tpl_ttlval_tax1_" + type; 
	        	keyShowAlways = "tpl_ttlshow_tax1_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_tax1_" + type;
	    		break;
	    	case 5: // sales tax 2
	        	keyLabel = "tpl_ttllbl_tax2_" + type; 
	        	keyValue = "tpl_ttlval_tax2_" + type; 
	        	keyShowAlways = "tpl_ttlshow_tax2_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_tax2_" + type;
	    		break;

	    	case 6: // taxex1 
	        	keyLabel = "tpl_ttllbl_taxex_1_" + type; 
	        	keyValue = "tpl_ttlval_taxex_1_" + type; 
	        	keyShowAlways = "tpl_ttlshow_taxex_1_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_taxex_1_" + type;
	    		break;
	    	case 7: // taxex2 
	        	keyLabel = "tpl_ttllbl_taxex_2_" + type; 
	        	keyValue = "tpl_ttlval_taxex_2_" + type; 
	        	keyShowAlways = "tpl_ttlshow_taxex_2_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_taxex_2_" + type;
	    		break;
	    	case 8: // taxex3 
	        	keyLabel = "tpl_ttllbl_taxex_3_" + type; 
	        	keyValue = "tpl_ttlval_taxex_3_" + type; 
	        	keyShowAlways = "tpl_ttlshow_taxex_3_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_taxex_3_" + type;
	    		break;
	    	case 9: // taxex4
	        	keyLabel = "tpl_ttllbl_taxex_4_" + type; 
	        	keyValue = "tpl_ttlval_taxex_4_" + type; 
	        	keyShowAlways = "tpl_ttlshow_taxex_4_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_taxex_4_" + type;
	    		break;
	    	case 10: // taxex5 
	        	keyLabel = "tpl_ttllbl_taxex_5_" + type; 
	        	keyValue = "tpl_ttlval_taxex_5_" + type; 
	        	keyShowAlways = "tpl_ttlshow_taxex_5_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_taxex_5_" + type;
	    		break;

	    	case 11: // total
	        	keyLabel = "tpl_ttllbl_total_" + type; 
	        	keyValue = "tpl_ttlval_total_" + type; 
	        	keyShowAlways = "tpl_ttlshow_total_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_total_" + type;
	        	// The same disabling applies to total, payment, balance and the five extra rows
	        	// below.
	        	chkNotZero.setEnabled(false);
	    		break;
	    	case 12: // payment
	        	keyLabel = "tpl_ttllbl_payment_" + type; 
	        	keyValue = "tpl_ttlval_payment_" + type; 
	        	keyShowAlways = "tpl_ttlshow_payment_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_payment_" + type;
	        	chkNotZero.setEnabled(false);
	    		break;
	    	case 13: // balance
	        	keyLabel = "tpl_ttllbl_balance_" + type; 
	        	keyValue = "tpl_ttlval_balance_" + type; 
	        	keyShowAlways = "tpl_ttlshow_balance_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_balance_" + type;
	        	chkNotZero.setEnabled(false);
	    		break;

	    	case 14: // extra1 
	        	keyLabel = "tpl_ttllbl_extra1_" + type; 
	        	keyValue = "tpl_ttlval_extra1_" + type; 
	        	keyShowAlways = "tpl_ttlshow_extra1_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_extra1_" + type;
	        	chkNotZero.setEnabled(false);
	    		break;
	    	case 15: // extra2 
	        	keyLabel = "tpl_ttllbl_extra2_" + type; 
	        	keyValue = "tpl_ttlval_extra2_" + type; 
	        	keyShowAlways = "tpl_ttlshow_extra2_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_extra2_" + type;
	        	chkNotZero.setEnabled(false);
	    		break;
	    	case 16: // extra3 
	        	keyLabel = "tpl_ttllbl_extra3_" + type; 
	        	keyValue = "tpl_ttlval_extra3_" + type; 
	        	keyShowAlways = "tpl_ttlshow_extra3_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_extra3_" + type;
	        	chkNotZero.setEnabled(false);
	    		break;
	    	case 17: // extra4
	        	keyLabel = "tpl_ttllbl_extra4_" + type; 
	        	keyValue = "tpl_ttlval_extra4_" + type; 
	        	keyShowAlways = "tpl_ttlshow_extra4_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_extra4_" + type;
	        	chkNotZero.setEnabled(false);
	    		break;
	    	case 18: // extra5 
	        	keyLabel = "tpl_ttllbl_extra5_" + type; 
	        	keyValue = "tpl_ttlval_extra5_" + type; 
	        	keyShowAlways = "tpl_ttlshow_extra5_" + type;
	        	keyShowNot0 = "tpl_ttlshownot0_extra5_" + type;
	        	chkNotZero.setEnabled(false);
	    		break;
	    	}
            
            if (keyLabel != null) {
                // The EditText shows whatever company.getSetting returns for the key.
                label.setText(company.getSetting(keyLabel));
            }

            if (keyValue != null) {
                valueTag.setText(company.getSetting(keyValue));
            }

            if (keyShowAlways != null) {
                // Any stored value other than "1", including null, leaves the box unchecked.
                chkAlways.setChecked("1".equals(company.getSetting(keyShowAlways)));
            }

            if (keyShowNot0 != null) {
                chkNotZero.setChecked("1".equals(company.getSetting(keyShowNot0)));
            }

        }
    }

    /**
     * Turns the type code into a transaction type and then into its display label; onCreate
     * lowercases the result for the heading.
     */
    private String getTypeLabel(String type) {
        return AppUtils.getTransactionLabel(this,
        		AppUtils.codeToTransactionType(type));
    }


    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground runs saveTotals, and
     * onPostExecute dismisses the dialog, shows the result toast and finishes the activity.
     */
    private class SaveTask extends AsyncTask<Void,Void,Integer>
    {
        private ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(Void... params) {
        	return saveTotals(); 
        }

        @Override
        protected void onPreExecute() {
            // The arguments are a null title, an indeterminate spinner, and a dialog the user can
            // cancel. Cancelling only hides the dialog; the task keeps running and still finishes
            // the activity.
            progressDialog = ProgressDialog.show(PrintTotals.this, null, getString(R.string.please_wait_lbl), true, true); 
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Any exception from dismiss is swallowed so the toast and finish still run.
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                // ignore
            }

            // result is the row count from saveTotals; only 0 selects the failure message.
            AppUtils.showToast(PrintTotals.this,
            		(result > 0 ? getString(R.string.pref_all_settings_saved_msg) 
            				: getString(R.string.pref_settings_save_failed_msg)));

            // The screen closes after every save, so the user sees the outcome only as the toast.
            finish();
        }
    }

    /**
     * Same progress, toast and finish flow as SaveTask, but the background step restores the
     * defaults instead of reading the form.
     */
    private class ResetTask extends AsyncTask<Void,Void,Void>
    {
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            // Passes the activity, the company and the current type code, so only that type's
            // totals template is reset.
            session.createTotalsTemplate(PrintTotals.this, company, type);
           return null; 
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PrintTotals.this, null, 
            		getString(R.string.please_wait_lbl), true, true); 
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                // ignore
            }

            // Shown after every run, since there is no result to check.
            AppUtils.showToast(PrintTotals.this,
            		getString(R.string.pref_reset_to_default_msg));
            finish();
      }
    }

}
