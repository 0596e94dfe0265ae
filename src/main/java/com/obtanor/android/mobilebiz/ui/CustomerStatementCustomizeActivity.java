/*
 * Lets the user edit the text and style fields of a customer statement template, which are held in
 * the string map of the CustomerStatement passed in the launch intent. onCreate fetches two lists
 * of tag labels and fills the form through loadFieldsFromMap. Save runs copyFieldsToMap, stores
 * the map with session.savePrefs and then closes the screen. Reset swaps in a fresh template map
 * and refills the form. The tag dialogs copy a chosen label, wrapped in braces, to the clipboard
 * so it can be pasted into any field.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CustomerStatement;

import java.util.Map;

public class CustomerStatementCustomizeActivity extends BaseActivity_ {
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog. showDialog creates each dialog once and
	 * reuses it afterwards, so each label array is bound into its list when that dialog is first
	 * shown.
	 */
	private static final int DIALOG_RESET_TO_DEFAULT = 1;
	private static final int DIALOG_TAGS = 2;
	private static final int DIALOG_TAGS_EXTRA = 3;
	/**
	 * Labels offered by the tag dialogs: tagLabels feeds DIALOG_TAGS and extraTagLabels feeds
	 * DIALOG_TAGS_EXTRA.
	 */
	private String[] tagLabels;
	private String[] extraTagLabels;
	/**
	 * Statement whose extra-field map holds every template value under keys such as stmt_header;
	 * the form reads from this map and writes into it.
	 */
	private CustomerStatement statement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// take it.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		setTitle(R.string.stmt_pdf_tpl_hdr);
		// Keeps the soft keyboard closed when the form opens; it appears only once the user taps a
		// field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
        setContentView(R.layout.activity_customerstatement_customize);
        
        // The statement arrives as a serializable extra under the key statement. loadFieldsFromMap
        // below, and every later save or reset, dereference it, so the launching code is expected
        // to supply it.
        Bundle extras = getIntent().getExtras();
		if (extras != null){
			statement = (CustomerStatement)extras.getSerializable("statement");
		}
	 	
		// session and company are inherited from BaseActivity_. Both label sets come from the same
		// call with a different last argument, and they are loaded here so they exist before any
		// tag dialog is first created.
		tagLabels = AppUtils.getTemplateFields(session, company.getUserId(), 1);
		extraTagLabels = AppUtils.getTemplateFields(session, company.getUserId(), 2);
		// Fills the form only after setContentView, because it looks up the views by id.
		loadFieldsFromMap();
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_RESET_TO_DEFAULT:
			// Confirming runs resetToDefaults. The No button has an empty handler, so the dialog
			// just closes.
			return new AlertDialog.Builder(CustomerStatementCustomizeActivity.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setMessage(R.string.stmt_reset_warn_confirm)
		            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	resetToDefaults();
		                }
		            })
		            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {

		                    /* User clicked Cancel */
		                }
		            })
		            .create();
		case DIALOG_TAGS:
            return new AlertDialog.Builder(CustomerStatementCustomizeActivity.this)
            .setTitle(R.string.tags_select_to_copy_hdr)
            .setItems(tagLabels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	// Copies the chosen label wrapped in braces, so a label total becomes {total},
                	// ready to paste into a field. It uses the older text ClipboardManager, which
                	// takes plain text through setText.
                	ClipboardManager clipboard = (ClipboardManager)
                			getSystemService(Activity.CLIPBOARD_SERVICE);
                	clipboard.setText("{" + tagLabels[item] + "}");
                	AppUtils.showToast(CustomerStatementCustomizeActivity.this, getString(R.string.tags_copied_to_clipboard_msg));
                	dialog.dismiss();
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          	  // The OK button only closes the list; a label is copied only by tapping one of the
          	  // items.
          	  @Override
          	  public void onClick(DialogInterface dialog, int which) {
      		          
          	  }
            })
            .create();
		case DIALOG_TAGS_EXTRA:
            // Same list as DIALOG_TAGS but built over extraTagLabels; the description and
            // payment-received buttons both open it.
            return new AlertDialog.Builder(CustomerStatementCustomizeActivity.this)
            .setTitle(R.string.tags_select_to_copy_hdr)
            .setItems(extraTagLabels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	ClipboardManager clipboard = (ClipboardManager)
                			getSystemService(Activity.CLIPBOARD_SERVICE);
                	clipboard.setText("{" + extraTagLabels[item] + "}");
                	AppUtils.showToast(CustomerStatementCustomizeActivity.this, getString(R.string.tags_copied_to_clipboard_msg));
                	dialog.dismiss();
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          	  @Override
          	  public void onClick(DialogInterface dialog, int which) {
      		          
          	  }
            })
            .create();	
		}
        // Ids not handled above fall through to the platform default.
        return super.onCreateDialog(id);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1, 2 and 3 are the cases matched in onOptionsItemSelected (Save, Reset and
		// Tags), and all three are kept on the action bar.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.save)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);;
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.btn_reset)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);;
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.btn_tags)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);;
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Each action calls the same handler as its on-screen button, passing a null view because
        // none of these handlers reads it. Every item, matched or not, is reported as handled by
        // returning true.
        switch (item.getItemId()) {
            case 1:
            	onSaveClick(null);
                break;
            case 2:
            	onResetClick(null);
                break;
            case 3:
            	onTagsClick(null);
                break;
            // The up arrow closes the screen without copying or saving the form.
            case android.R.id.home:
        		finish();
        		break;

        }

        return true;
    }
	
	public void onResetClick(View v){
		// Reset only asks first; nothing changes until the user confirms in the dialog.
		showDialog(DIALOG_RESET_TO_DEFAULT);
	}
	
	/**
	 * Overrides a click handler declared on BaseActivity_. It saves first and then closes, so the
	 * toast from saveStatement shows while the screen finishes.
	 */
	@Override
	public void onSaveClick(View v){
		saveStatement();
		finish();
	}
	
	public void onTagsClick(View v){
		showDialog(DIALOG_TAGS);
	}
	
	/**
	 * The description and payment-received tag buttons both open the same extra-tag list.
	 */
	public void onTagsDescriptionClick(View v){
		showDialog(DIALOG_TAGS_EXTRA);
	}
	
	public void onTagsPaymentReceivedClick(View v){
		showDialog(DIALOG_TAGS_EXTRA);
	}
	
	/**
	 * The form text must be copied into the map before savePrefs reads it, or the latest edits
	 * would not be stored. The whole map is stored against the company's user id.
	 */
	private void saveStatement(){
		copyFieldsToMap();
		session.savePrefs(company.getUserId(), statement.getExtraFields());
		AppUtils.showToast(this, getString(R.string.pref_settings_saved_msg));
	}
	
	/**
	 * Replaces the statement's map with the one from createStatementTemplates and redraws the form
	 * from it. This method does not call savePrefs itself; the Save action is what stores the
	 * form.
	 */
	private void resetToDefaults(){
		Map<String, String> def = session.createStatementTemplates(this, company, true);
		statement.setExtraFields(def);
		loadFieldsFromMap();
		AppUtils.showToast(this, getString(R.string.stmt_default_restored_msg));
	}
	
	/**
	 * Writes the current text of the 29 form fields into the statement's map, overwriting any
	 * earlier value under the same key and leaving other keys untouched. Keys and view ids must
	 * match those in loadFieldsFromMap; for example, stcustomize_line_invoiceno pairs with
	 * stmt_title_line_tranno in both methods, so a field added here must be added there too.
	 */
	private void copyFieldsToMap(){
		EditText logo = (EditText) findViewById(R.id.stcustomize_logo);
		EditText color = (EditText) findViewById(R.id.stcustomize_color);
		
		EditText header = (EditText) findViewById(R.id.stcustomize_header);
		EditText subheader = (EditText) findViewById(R.id.stcustomize_subheader);
		
		EditText title_statement = (EditText) findViewById(R.id.stcustomize_statement_label);
		EditText title_billto = (EditText) findViewById(R.id.stcustomize_billto_label);
		EditText billto = (EditText) findViewById(R.id.stcustomize_billto);
		EditText title_accountsummary = (EditText) findViewById(R.id.stcustomize_acctsummary_label);
		EditText title_billperiod = (EditText) findViewById(R.id.stcustomize_billperiod_label);
	
		EditText title_sum_prevbal = (EditText) findViewById(R.id.stcustomize_acctsummary_previous_label);
		EditText title_sum_credits = (EditText) findViewById(R.id.stcustomize_acctsummary_credits_label);
		EditText title_sum_charges = (EditText) findViewById(R.id.stcustomize_acctsummary_charges_label);
		EditText title_balance = (EditText) findViewById(R.id.stcustomize_acctsummary_balance_label);
		
		EditText title_balance_col = (EditText) findViewById(R.id.stcustomize_line_balance);
		EditText title_charges_col = (EditText) findViewById(R.id.stcustomize_line_charges);
		EditText title_credits_col = (EditText) findViewById(R.id.stcustomize_line_credits);
		EditText title_date_col = (EditText) findViewById(R.id.stcustomize_line_date);
		EditText title_desc_col = (EditText) findViewById(R.id.stcustomize_line_desc);
		EditText title_invoiceno_col = (EditText) findViewById(R.id.stcustomize_line_invoiceno);
				
		EditText line_desc_prevbal = (EditText) findViewById(R.id.stcustomize_line_desc_prevbal);
		EditText line_desc_newsale = (EditText) findViewById(R.id.stcustomize_line_desc_newsale);
		EditText line_desc_payreceived = (EditText) findViewById(R.id.stcustomize_line_desc_payreceived);

		EditText billperiod = (EditText) findViewById(R.id.stcustomize_billperiod_value);
		
		EditText extra1_header = (EditText) findViewById(R.id.stcustomize_extra1_title);
		EditText extra2_header = (EditText) findViewById(R.id.stcustomize_extra2_title);
		EditText extra1 = (EditText) findViewById(R.id.stcustomize_extra1);
		EditText extra2 = (EditText) findViewById(R.id.stcustomize_extra2);
		EditText notes = (EditText) findViewById(R.id.stcustomize_notes);
		
		EditText footer = (EditText) findViewById(R.id.stcustomize_footer);
	
		// saveStatement reads the map again through getExtraFields after these puts.
		Map<String, String> fields = statement.getExtraFields();
		
		fields.put("stmt_header", AppUtils.getEditTextValue(header));
		fields.put("stmt_subheader", AppUtils.getEditTextValue(subheader));
		
		fields.put("stmt_logo", AppUtils.getEditTextValue(logo));
		fields.put("stmt_color", AppUtils.getEditTextValue(color));
		
		fields.put("stmt_title_billperiod", AppUtils.getEditTextValue(title_billperiod));
		fields.put("stmt_billperiod", AppUtils.getEditTextValue(billperiod));
	
		fields.put("stmt_extra1", AppUtils.getEditTextValue(extra1));
		fields.put("stmt_extra2", AppUtils.getEditTextValue(extra2));
		
		fields.put("stmt_footer", AppUtils.getEditTextValue(footer));
		fields.put("stmt_line_newsale", AppUtils.getEditTextValue(line_desc_newsale));
		// The key names differ from the view names here: the previous-balance line is stored as
		// stmt_line_pastbalance and payment received as stmt_line_payment.
		fields.put("stmt_line_pastbalance", AppUtils.getEditTextValue(line_desc_prevbal));
		fields.put("stmt_line_payment", AppUtils.getEditTextValue(line_desc_payreceived));
		
		fields.put("stmt_notes", AppUtils.getEditTextValue(notes));

		fields.put("stmt_billto", AppUtils.getEditTextValue(billto));
	
		fields.put("stmt_title_billto", AppUtils.getEditTextValue(title_billto));
		
		fields.put("stmt_title_extra1", AppUtils.getEditTextValue(extra1_header));
		fields.put("stmt_title_extra2", AppUtils.getEditTextValue(extra2_header));
		
		// Column titles: the credits column uses the singular key stmt_title_line_credit, and the
		// invoice number column uses stmt_title_line_tranno.
		fields.put("stmt_title_line_balance", AppUtils.getEditTextValue(title_balance_col));
		fields.put("stmt_title_line_charges", AppUtils.getEditTextValue(title_charges_col));
		fields.put("stmt_title_line_credit", AppUtils.getEditTextValue(title_credits_col));
		fields.put("stmt_title_line_date", AppUtils.getEditTextValue(title_date_col));
		fields.put("stmt_title_line_desc", AppUtils.getEditTextValue(title_desc_col));
		fields.put("stmt_title_line_tranno", AppUtils.getEditTextValue(title_invoiceno_col));
		
		fields.put("stmt_title_statement", AppUtils.getEditTextValue(title_statement));
				
		fields.put("stmt_title_summary", AppUtils.getEditTextValue(title_accountsummary));
		
		// The summary's previous-balance label is stored as stmt_title_summary_pastbalance,
		// matching the read in loadFieldsFromMap.
		fields.put("stmt_title_summary_balance", AppUtils.getEditTextValue(title_balance));
		fields.put("stmt_title_summary_charges", AppUtils.getEditTextValue(title_sum_charges));
		fields.put("stmt_title_summary_credits", AppUtils.getEditTextValue(title_sum_credits));
		fields.put("stmt_title_summary_pastbalance", AppUtils.getEditTextValue(title_sum_prevbal));
	}
	
	/**
	 * Reads the same 29 keys that copyFieldsToMap writes and puts each value into its EditText. A
	 * key absent from the map gives null, which setText shows as an empty field. It is called from
	 * onCreate and again after a reset.
	 */
	private void loadFieldsFromMap(){
		Map<String, String> fields = statement.getExtraFields();
		
		// Top labels
		String header = fields.get("stmt_header");
		String subheader = fields.get("stmt_subheader");
		
		// Logos and style
		String logo = fields.get("stmt_logo");
		String color = fields.get("stmt_color");
		
		// Summary fields
		String billperiod = fields.get("stmt_billperiod");
		
		// Footer
		String extra1 = fields.get("stmt_extra1");
		String extra2 = fields.get("stmt_extra2");
		String footer = fields.get("stmt_footer");
				
		String line_desc_newsale = fields.get("stmt_line_newsale");
		String line_desc_prevbal = fields.get("stmt_line_pastbalance");
		String line_desc_payreceived = fields.get("stmt_line_payment");
		
		String notes =  fields.get("stmt_notes");
		
		String billto =  fields.get("stmt_billto");
		
		String title_billto = fields.get("stmt_title_billto");
		String title_billperiod = fields.get("stmt_title_billperiod");
		String title_extra1 = fields.get("stmt_title_extra1");
		String title_extra2 = fields.get("stmt_title_extra2");

		String title_balance_col = fields.get("stmt_title_line_balance");
		String title_charges_col = fields.get("stmt_title_line_charges");
		String title_credits_col = fields.get("stmt_title_line_credit");
		String title_date_col = fields.get("stmt_title_line_date");
		String title_desc_col = fields.get("stmt_title_line_desc");
		String title_invoiceno_col = fields.get("stmt_title_line_tranno");
		
		String title_statement = fields.get("stmt_title_statement");
		String title_accountsummary = fields.get("stmt_title_summary");
		String title_balance = fields.get("stmt_title_summary_balance");
		String title_charges = fields.get("stmt_title_summary_charges");
		String title_credits = fields.get("stmt_title_summary_credits");
		String title_prevbal = fields.get("stmt_title_summary_pastbalance");
		
		EditText logoText = (EditText) findViewById(R.id.stcustomize_logo);
		EditText colorText = (EditText) findViewById(R.id.stcustomize_color);
		
		EditText headerText = (EditText) findViewById(R.id.stcustomize_header);
		EditText subheaderText = (EditText) findViewById(R.id.stcustomize_subheader);
		
		logoText.setText(logo);
		colorText.setText(color);
		
		headerText.setText(header);
		subheaderText.setText(subheader);

		EditText title_statementText = (EditText) findViewById(R.id.stcustomize_statement_label);
		EditText title_billtoText = (EditText) findViewById(R.id.stcustomize_billto_label);
		EditText billtoText = (EditText) findViewById(R.id.stcustomize_billto);
		EditText title_accountsummaryText = (EditText) findViewById(R.id.stcustomize_acctsummary_label);
		EditText title_billperiodText = (EditText) findViewById(R.id.stcustomize_billperiod_label);
		
		title_statementText.setText(title_statement);
		title_billtoText.setText(title_billto);
		billtoText.setText(billto);
		title_accountsummaryText.setText(title_accountsummary);
		title_billperiodText.setText(title_billperiod);
		
		EditText title_sum_prevbalText = (EditText) findViewById(R.id.stcustomize_acctsummary_previous_label);
		EditText title_sum_creditsText = (EditText) findViewById(R.id.stcustomize_acctsummary_credits_label);
		EditText title_sum_chargesText = (EditText) findViewById(R.id.stcustomize_acctsummary_charges_label);
		EditText title_balanceText = (EditText) findViewById(R.id.stcustomize_acctsummary_balance_label);
		
		title_sum_prevbalText.setText(title_prevbal);
		title_sum_creditsText.setText(title_credits);
		title_sum_chargesText.setText(title_charges);
		title_balanceText.setText(title_balance);
		
		EditText title_balance_colText = (EditText) findViewById(R.id.stcustomize_line_balance);
		EditText title_charges_colText = (EditText) findViewById(R.id.stcustomize_line_charges);
		EditText title_credits_colText = (EditText) findViewById(R.id.stcustomize_line_credits);
		EditText title_date_colText = (EditText) findViewById(R.id.stcustomize_line_date);
		EditText title_desc_colText = (EditText) findViewById(R.id.stcustomize_line_desc);
		EditText tile_invoiceno_colText = (EditText) findViewById(R.id.stcustomize_line_invoiceno);
				
		title_balance_colText.setText(title_balance_col);
		title_charges_colText.setText(title_charges_col);
		title_credits_colText.setText(title_credits_col);
		title_date_colText.setText(title_date_col);
		title_desc_colText.setText(title_desc_col);
		tile_invoiceno_colText.setText(title_invoiceno_col);
		
		EditText line_desc_prevbalText = (EditText) findViewById(R.id.stcustomize_line_desc_prevbal);
		EditText line_desc_newsaleText = (EditText) findViewById(R.id.stcustomize_line_desc_newsale);
		EditText line_desc_payreceivedText = (EditText) findViewById(R.id.stcustomize_line_desc_payreceived);
		
		line_desc_prevbalText.setText(line_desc_prevbal);	
		line_desc_newsaleText.setText(line_desc_newsale);
		line_desc_payreceivedText.setText(line_desc_payreceived);
	
		EditText billperiodText = (EditText) findViewById(R.id.stcustomize_billperiod_value);
		
		EditText title_extra1Text = (EditText) findViewById(R.id.stcustomize_extra1_title);
		EditText title_extra2Text = (EditText) findViewById(R.id.stcustomize_extra2_title);
		EditText extra1Text = (EditText) findViewById(R.id.stcustomize_extra1);
		EditText extra2Text = (EditText) findViewById(R.id.stcustomize_extra2);
		EditText notesText = (EditText) findViewById(R.id.stcustomize_notes);

		EditText footerText = (EditText) findViewById(R.id.stcustomize_footer);
		
		billperiodText.setText(billperiod);
		
		title_extra1Text.setText(title_extra1);
		title_extra2Text.setText(title_extra2);
		
		extra1Text.setText(extra1);
		extra2Text.setText(extra2);
		
		notesText.setText(notes);
		
		footerText.setText(footer);
		
	}
	
	
	
	
}
