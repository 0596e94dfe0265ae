/*
 * Lists the customer payments recorded against one transaction, lets the user add, edit or delete
 * them, and turns a single payment into an HTML preview, an emailed PDF or an SMS text. onCreate
 * reads the transaction id from the intent, loads that transaction row, hides the add button for
 * closed statuses, then loads the recipient email and the payment list with its totals. Context
 * menu items dispatch by item id: preview renders HTML on a worker thread and opens a viewer,
 * email runs PdfAttachTask to fetch a PDF from a remote service and then opens a mail composer,
 * and SMS renders a message and opens an SMS app. paymentRecordCursor, attachmentFile and the
 * email fields are shared state that these paths set and that renderTemplate, loadTemplateFields,
 * sendEmail and onActivityResult later read.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseSimpleListActivity;
import com.obtanor.android.mobilebiz.core.UploadRequestBuilder;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.PrefGroup;
import com.obtanor.android.mobilebiz.database.PrintTemplates;
import com.obtanor.android.mobilebiz.synch.ServerUrls;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.template.PrintTemplateHelper;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class PaymentsActivity extends BaseSimpleListActivity {
	
	/**
	 * The two request codes tell mail and SMS results apart in onActivityResult; the DIALOG_ ids
	 * below are the keys passed to showDialog and switched on in onCreateDialog.
	 */
	private final int ACTIVITY_SEND_MAIL_REQUEST_CODE = 1;
	private final int ACTIVITY_SEND_SMS_REQUEST_CODE = 2;
	private final int DIALOG_PROGRESS = 1;
	private final int DIALOG_TEMPLATE_NOT_FOUND = 2;
	private final int DIALOG_EMAIL_NOTE = 3;
	private final int DIALOG_SELECT_TEMPLATE = 4;
	private final int DIALOG_PLEASE_WAIT = 5;
	private final int DIALOG_SMS_NOTE = 6;
	
	private long transactionId;
	private String transactionType;
	private View footerView;
	private boolean createFromTemplate;
	private OptionList templates;

	/**
	 * Holds the details row of the payment currently being rendered; previewHtml and the
	 * PdfAttachTask constructor set it, and renderTemplate and loadTemplateFields render against
	 * it, so it must be set before either runs.
	 */
	Cursor paymentRecordCursor; 
	private Cursor transactionCursor;

	/**
	 * Set by PdfAttachTask once a PDF is written and kept for the life of the activity;
	 * onActivityResult checks it is non-null before offering a note, for the SMS result as well as
	 * the mail result.
	 */
	private File attachmentFile;
	public String recipientEmail;
	public String emailSubject="";
	private String emailBody="";
	private boolean isHtml;
	private String templateFile = "";
	private Cursor paymentsCursor;	
	private String[] ccAddresses;
	private String[] bccAddresses;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The note prompt uses the device preference, defaulting to true, and the company setting
		// overrides it when present.
		if (requestCode == ACTIVITY_SEND_MAIL_REQUEST_CODE){
			try {
				if (attachmentFile != null && resultCode == Activity.RESULT_OK) {					
					boolean promptNotes = preferences.getBoolean("notes_afteremail", true);
					promptNotes = company.getBooleanSetting("co_notes_afteremail", promptNotes);
					if (promptNotes){
						showDialog(DIALOG_EMAIL_NOTE);
					}
				}
			} catch (Exception e) {
				// just ignore and leave the pdf in place
			}
		}
		// Because attachmentFile is also required here, the SMS note is offered only after a PDF
		// has been produced earlier in this activity instance.
		try {
			if (requestCode == ACTIVITY_SEND_SMS_REQUEST_CODE && attachmentFile != null
					&& resultCode == Activity.RESULT_OK) {
				boolean promptNotes = preferences.getBoolean("notes_afteremail", true);
				promptNotes = company.getBooleanSetting("co_notes_afteremail", promptNotes);
				if (promptNotes){
					showDialog(DIALOG_SMS_NOTE);
				}
			}
		} catch (Exception e) {
			// just ignore and leave the sms in place
		}
	}
	
	public void onAddPaymentClick(View view){
 		AppUtils.openPaymentEdit(this, transactionId);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info1.id is the row id that the cursor adapter reports for the long-pressed row, and it
		// is the id each action works on.
		final AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	
		switch (item.getItemId()){
		// Item ids match the ones added in onCreateContextMenu: 1 edits, 2 previews HTML, 3 builds
		// and emails a PDF, 4 sends an SMS and 5 deletes and reloads the list.
		case 1:
			paymentsCursor.moveToPosition(info1.position);
			AppUtils.openNewPayment(this, transactionId, info1.id);
			return true;
		case 2:
			paymentsCursor.moveToPosition(info1.position);
			previewHtmlInBackground(info1.id);
			return true;
		case 3:
			paymentsCursor.moveToPosition(info1.position);
			runPdfTask(info1.id);
			return true;
		case 4:
			paymentsCursor.moveToPosition(info1.position);
			sendSms(info1.id);
			break;
		case 5:
			dataManager.deleteTransaction(company, info1.id);
			loadPaymentList();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_list);

		Bundle extras = getIntent().getExtras();
		// When no extras are present, the field keeps its current value, which on a fresh instance
		// is 0.
		transactionId = extras != null ? 
				extras.getLong("transaction") : this.transactionId;		
		
		transactionCursor = dataManager.queryTransactionDetails(transactionId);
		// The cursor stays on its first row, and loadRecipientEmail, the status check below and
		// sendSms all read from that position.
		if (transactionCursor.moveToFirst()){
			transactionType = AppUtils.getStringColumn(transactionCursor, "trantype");
		}
		if (savedInstanceState != null){
			// Restores the chooser list so that DIALOG_SELECT_TEMPLATE, which reads
			// templates.getLabels(), can be rebuilt after the activity is recreated.
			templates = (OptionList) savedInstanceState.getSerializable("emailTemplates");
		}
		// The footer holds the add button and the three total fields that updateTotals fills.
		this.footerView = addListHeader(R.layout.row_new_action_payments);
		registerForContextMenu(getListView());
		
		//check transaction status
		ArrayList<Integer> hiddenStatuses = dataManager.getStatusIdsByType(company.getUserId(), PrefGroup.CLOSED_STATUSES);
		// If the status is one of the company's closed statuses, the add button is hidden, so no
		// new payments can be started from this screen.
		int currentStatus = (int) AppUtils.getLongColumn(transactionCursor, "transtatus");
		if (hiddenStatuses.contains(currentStatus)){
			((Button) footerView.findViewById(R.id.pay_addbtn)).setVisibility(View.GONE);
		}
		
		loadRecipientEmail();
		loadPaymentList();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The fourth argument sets display order (edit, email, SMS, print, delete), while the
		// second argument is the id that onContextItemSelected switches on.
		menu.setHeaderTitle(R.string.actions_hdr); 
		menu.add(Menu.NONE, 1, 0, R.string.action_edit_lbl).setIcon(R.drawable.ic_menu_edit);						
		menu.add(1, 3, 1, R.string.pay_email_action_lbl);	
		menu.add(2, 4, 2, R.string.pay_sms_action_lbl);	
		menu.add(3, 2, 3, R.string.pay_print_action_lbl);
		menu.add(4, 5, 4, R.string.pay_delete_action_lbl);	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs created here are managed by the activity and reused on later showDialog calls,
		// so texts built inside a case, such as the note date, are computed when that dialog is
		// first created.
		ProgressDialog progressDialog;
		switch (id){
		
		case DIALOG_PLEASE_WAIT:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.please_wait_lbl));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			return progressDialog;	
			
		case DIALOG_TEMPLATE_NOT_FOUND:
			return new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title_no_configured_template)
				.setMessage(R.string.dialog_msg_no_configured_template)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						AppUtils.openPrintSetupTemplates(PaymentsActivity.this);
					}})
				.setNegativeButton(R.string.later, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}})
				.create();
			
		case DIALOG_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.gen_pdf_attach_msg));
			progressDialog.setCancelable(true);
			return progressDialog;	
			
		case DIALOG_EMAIL_NOTE:
			
			// The note is prefilled, for example "Emailed PDF <payment label> on <today>. ", and
			// the user can edit it before it is saved through addNote.
			String today = AppUtils.getDateFormat(company).format(new Date());
			String message = "Emailed PDF "+AppUtils.getTransactionLabel(this, "customerpayment").toLowerCase()+" on " + today + ". ";
			
			View textEntryView = LayoutInflater.from(this).inflate(
					R.layout.dialog_simple_textform, null);
			final TextView noteView = (TextView) textEntryView
					.findViewById(R.id.text1);
			noteView.setText(message);

			return new AlertDialog.Builder(this).setTitle("Email Note").setMessage(
					"Add note to "+AppUtils.getTransactionLabel(this, transactionType).toLowerCase()+" record?")
					.setView(textEntryView).setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String note = noteView.getText().toString();
									addNote(note);
								}

							}).setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id2) {
											/* User clicked cancel */
										}
									}).create();
			
		case DIALOG_SELECT_TEMPLATE:
			// No item is preselected (-1); choosing one loads that template's fields at once
			// through selectTemplate, and OK sends with whatever subject and body the fields hold
			// at that moment.
			return new AlertDialog.Builder(this).setTitle("Select an email template")
				.setSingleChoiceItems(templates.getLabels(), -1,
	                   new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int item) {
	            	   selectTemplate(item);
	               }
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int whichButton) {		            	  
	            	   sendEmail();
				}})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
  	               public void onClick(DialogInterface dialog, int whichButton) {
  	       
  				}})			
  				.create();
			
		case DIALOG_SMS_NOTE:
		    String today2 = AppUtils.getDateFormat(company).format(new Date());
			// Same prefilled note flow as the email case, with SMS wording.
			String message2 = "Sent "+AppUtils.getTransactionLabel(this, "customerpayment").toLowerCase()+" by SMS on " + today2 + ". ";
			View textEntryView2 = LayoutInflater.from(this).inflate(
					R.layout.dialog_simple_textform, null);
			final TextView noteView2 = (TextView) textEntryView2
					.findViewById(R.id.text1);
			noteView2.setText(message2);

			return new AlertDialog.Builder(this).setTitle("SMS Note").setMessage(
					"Add note to "+AppUtils.getTransactionLabel(this, transactionType).toLowerCase()+" record?")
					.setView(textEntryView2).setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String note = noteView2.getText().toString();	
									addNote(note);
								}

							}).setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id2) {
											/* User clicked cancel */
										}
									}).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		AppUtils.openNewPayment(this, transactionId, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreate can restore the chooser list after recreation.
		outState.putSerializable("emailTemplates", templates);
	}
	
	/**
	 * Reads the "entity" column from the transaction row and looks up that entity's email;
	 * recipientEmail stays unchanged, initially null, when no entity row is found.
	 */
	private void loadRecipientEmail(){
		
		String id = transactionCursor.getString(transactionCursor.getColumnIndex("entity"));
		Cursor entityCursor = dataManager.queryEntity(id, company.getUserId());
		if (entityCursor.moveToFirst()){
			recipientEmail = AppUtils.getStringColumn(entityCursor, "email");
		}
		entityCursor.close();	
	}
	
	/**
	 * Resets cc and bcc and clears the chooser list first. The query with true is tried first, and
	 * if it returns a row, its fields load straight away and templates stays null, so the caller
	 * sends without asking. Otherwise every template from the query with false becomes an id and
	 * label option for the chooser. If neither query returns rows, templates stays null and the
	 * email goes out with the current field values.
	 */
	private void loadEmailTemplate(){
		ccAddresses = new String[]{};
		bccAddresses= new String[]{};
		Cursor cursor = null;
		templates = null;
		try {
			cursor = dataManager.getEmailTemplatesByType(company,  "customerpayment", 1, true);			
			if (cursor.moveToFirst()){	
				loadTemplateFields(cursor);
				
			} else {
				cursor = dataManager.getEmailTemplatesByType(company,  "customerpayment", 1, false);			
				if (cursor.moveToFirst()){ // find and setup template list
					templates = new OptionList();
					// Positions the cursor explicitly for each index, so the options keep cursor
					// order.
					for (int i=0; i<cursor.getCount(); i++){
						cursor.moveToPosition(i);
						String label = AppUtils.getStringColumn(cursor, "et_name");
						String id = AppUtils.getStringColumn(cursor,BaseColumns._ID);
						templates.addOption(new ChoiceItem(id, label));
					}

				} 
			}
		} catch (Exception e) {
			// On any failure the email falls back to an empty subject and body in plain text with
			// no cc or bcc.
			emailSubject = "";
			emailBody = "";
			isHtml = false;
			ccAddresses = new String[]{};
			bccAddresses= new String[]{};
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		
	}

	/**
	 * Created during field initialisation, so it is bound to the thread that builds the activity;
	 * runnables posted to it run on the UI thread.
	 */
	Handler handler = new Handler(); 
	Runnable dismissDialogRunnable = new Runnable() { 
	     public void run() { 
	    	 dismissDialog(DIALOG_PLEASE_WAIT);
	     } 
	};	
	
	/**
	 * Lets the preview worker thread dismiss the wait dialog; both show and dismiss go through the
	 * same queue, so they run in the order they were posted.
	 */
	private void postDismissDialog(){
		handler.post(dismissDialogRunnable);
	}	
	
	Runnable showDialogRunnable = new Runnable() { 
	     public void run() { 
	    	 showDialog(DIALOG_PLEASE_WAIT);
	     } 
	};			
	
	private void postShowDialog(){
		handler.post(showDialogRunnable);
	}
	
	/**
	 * whichButton is the index of the chosen option; its value is the template's row id, which is
	 * parsed as a long to fetch the row.
	 */
	private void selectTemplate(int whichButton){
		String value = templates.getOptionValue(whichButton);
		Cursor cursor = dataManager.getEmailTemplate(Long.valueOf(value));				
		if (cursor.moveToFirst()){
			loadTemplateFields(cursor);
		} 
		cursor.close();
	}
	
	// actions run in a background thread
	private void previewHtmlInBackground(final long payId){
		// Shows the wait dialog, renders the HTML and writes it, then dismisses the dialog;
		// previewHtml's early returns still reach the dismiss call.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				postShowDialog();
				previewHtml(payId);
				postDismissDialog();
			}
		}).start();
	}
	
	private void previewHtml(long payId){	
		paymentRecordCursor = dataManager.getTransactionDetails(payId, company.getUserId());
		// Runs on the worker thread, so the toast is posted to the main thread.
		if (!AppUtils.isExternalStorageAvailable()){
			handler.post(new Runnable() {
				@Override
				public void run() {
					AppUtils.showToast(PaymentsActivity.this, "SD card is not availeable or writable.");
				}
			});
			return;
		}
		// When no template info is found, the default template is set and the company record
		// is re-read. Later co_doc_* lookups then come from the reloaded record.
		PrintTemplate template = PrintTemplateHelper.loadTemplateInfo(this, company, "customerpayment");
		if (template == null){
			template = PrintTemplates.setDefaultTemplate(this, dataManager, company, "customerpayment");
			company = dataManager.getCompany(company.getUserId());
		}
		
		if (template == null){
			// This runs on the worker thread started by previewHtmlInBackground, so the toast is
			// posted to the main thread; the wait dialog is dismissed when this returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					AppUtils.showToast(PaymentsActivity.this, "Cannot read template.");
				}
			});
			return;
		}

		// The preview reads template output with option 2, while the PDF path uses option 1 and
		// file names render with option 3.
		String html = (template != null ? template.readOutputHtml(2) : "");
		
		// The optional company file name setting is itself rendered as a template against the
		// payment and then sanitised, so it can hold payment fields.
		String filename = company.getSetting("co_doc_paymentname");
		if (AppUtils.isNotBlank(filename)){
			filename = AppUtils.sanitizeFileName(renderTemplate(template, filename, 3), "", 2);
		}	
		html = renderTemplate(template, html, 2);
		// A blank result means renderTemplate has already posted the template-not-found dialog.
		if (AppUtils.isBlank(html)){
			return;
		}
		
		// write html files
		try {
			File sdcard1 = null;
			File folder1 = null;
			if (AppUtils.isExternalStorageAvailable()){
				sdcard1 = Environment.getExternalStorageDirectory();
				folder1 = new File(sdcard1, AppUtils.getAppFolder(this, company.getUserId()));
			}
			File fhtml = new File(folder1, "htmls");
			fhtml.mkdirs();

            // save html file
			String tranId = AppUtils.getStringColumn(paymentRecordCursor, "tranid");
			String trantype = AppUtils.getStringColumn(paymentRecordCursor, "trantype");
			// For example, tranid "PAY#12" gives the docId "pay_12"; a configured file name
			// replaces it, and spaces in it become underscores, so "Pay 12" becomes "Pay_12".
			String docId = tranId.replace("#", "_").toLowerCase();
			String htmlName = docId;
			if (AppUtils.isNotBlank(filename)) {htmlName = filename;}
			htmlName = htmlName.replaceAll(" ", "_");
			// Files go under htmls/<trantype>/<name>.html in the app folder, and the parent folder
			// is created on demand.
			File htmlFile = new File(fhtml, trantype + File.separator + htmlName + ".html");
			if (!htmlFile.getParentFile().exists()){
				htmlFile.getParentFile().mkdirs();
			}
		
			// The viewer is given the file that writeHtmlFile returns, not htmlFile directly.
			File fHtmlFile = PrintTemplates.writeHtmlFile(company, preferences, html, fhtml, docId, trantype, htmlFile);	
			
			Intent intent = new Intent();
			// NEW_TASK is added because startActivity runs here from the worker thread's call, and
			// the read grant lets the chosen viewer open the content URI from getFileUri.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			Uri data = AppUtils.getFileUri(this, fHtmlFile);
			intent.setDataAndType(data, "text/html");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, null));
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}	
	
	private void runPdfTask(final long payId){
		
		final PdfAttachTask task = new PdfAttachTask(payId);
		
		// The Handler is created on the calling thread, so the task starts only after the
		// context-menu callback has returned.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				task.execute(transactionId); 	
			}
		});		
	}
	/**
	 * Makes the payment PDF in the background, then chooses an email template and opens the mail
	 * composer on the main thread. The flags set in doInBackground are read in onPostExecute.
	 */
	private class PdfAttachTask extends AsyncTask<Long, String, Void> {
		
		private boolean pdfCreated;
		private boolean unauthorized;
		private boolean updateRequired;
		
		public PdfAttachTask(long payId){
			// Runs on the calling thread and sets the activity's shared paymentRecordCursor, which
			// the rendering calls in doInBackground then use.
			paymentRecordCursor = dataManager.getTransactionDetails(payId, company.getUserId());
		}
		
		@Override
		protected Void doInBackground(Long... params) {

			FileOutputStream out = null;
			InputStream in = null;
			try {				
				// Each early exit publishes a message, which onProgressUpdate shows as a long
				// toast, and leaves pdfCreated false, so no email follows.
				if (!AppUtils.isExternalStorageAvailable()){
					publishProgress(getString(R.string.msg_sdcard_not_writable));
					return null;
				}
								
				if (!AppUtils.isNetworkConnected(PaymentsActivity.this)){
					publishProgress(getString(R.string.msg_internet_connection_is_required));
					return null;
				}

				// Uses the same fallback as previewHtml: it installs the default template and
				// reloads the company so that later co_doc_* settings come from the updated
				// record.
				PrintTemplate template = PrintTemplateHelper.loadTemplateInfo(PaymentsActivity.this, company, "customerpayment");
				if (template == null){
					template = PrintTemplates.setDefaultTemplate(PaymentsActivity.this, dataManager, company, "customerpayment");
					company = dataManager.getCompany(company.getUserId());
				}
				
				if (template == null){
					publishProgress("Cannot access template.");
					return null;
				}

				String html = (template != null ? template.readOutputHtml(1) : "");
				String pageoption = company.getSetting("co_doc_paymentname");
				if (AppUtils.isNotBlank(pageoption)){
					pageoption = AppUtils.sanitizeFileName(renderTemplate(template, pageoption, 3), "", 1);
				}
				// A blank render posts the template-not-found dialog; the progress dialog is still
				// dismissed in onPostExecute.
				html = PrintTemplates.renderDocument(PaymentsActivity.this, dataManager, company, paymentRecordCursor, preferences, numberFormat, html, template, 1);
				if (AppUtils.isBlank(html)){
					handler.post(new Runnable() {
						@Override
						public void run() {
							showDialog(DIALOG_TEMPLATE_NOT_FOUND);
						}
					});
					return null;
				}

				// any failure while talking to the pdf service is reported with one message
				try {
					UploadRequestBuilder client = UploadRequestBuilder.create();
					client.setUrl(ServerUrls.getPayPdfUrl());
					client.addField("data", html);

					
					SynchManager.addAuthParams(client, PaymentsActivity.this);
					
					String tranid = AppUtils.getStringColumn(paymentRecordCursor, "tran_sid");
					
					client.addField("printtype", "tnxpayment");
					client.addField("rectype", "customerpayment");
					client.addField("recid", ""+transactionId);
					client.addField("coid", ""+company.getUserId());
					client.addField("save", ""+AppUtils.isNotBlank(tranid));
					
					boolean docLock = company.getBooleanSetting("co_doc_lock", false);
					String rights = docLock ? "print" : null;
					if (rights != null){
						client.addField("rights", rights);
					}
					
					String pagePref = company.getSetting("co_doc_pageoption_customerpayment");
					if (AppUtils.isNotBlank(pagePref)){
						client.addField("format", pagePref);
					}
					
					Response response = client.execute2();
					
					ResponseBody resp = response.body();
					Headers headers = response.headers();
					Set<String> headerNames = headers.names();
					// Only the first header named mb_status is examined. The flags it sets survive
					// a later throw, so onPostExecute can still send the user to log in again or
					// to the update screen.
					for (String name : headerNames){
						String header = headers.get(name);
						if (name.equals("mb_status")){
							if ("[Unauthorized]".equals(header)){
								unauthorized = true;
							}
							if ("[Update App]".equals(header)){
								updateRequired = true;
							}
							break;
						}
					}
					
					MediaType contentType = resp.contentType();
					in = resp.byteStream();
					// The whole media type string must equal application/pdf, ignoring case, so a
					// value with parameters such as a charset does not match; a missing content
					// type throws and ends up in the generic message.
					if (!"application/pdf".equalsIgnoreCase(contentType.toString())){
						throw new Exception ("Failed to create the PDF attachment.");
					}
				} catch (Exception e) {
					throw new Exception("PDF service cannot be accessed at this time.");
				}
				
				File sdcard = null;
				File folder = null;
				if (AppUtils.isExternalStorageAvailable()){
					sdcard = Environment.getExternalStorageDirectory();
					folder = new File(sdcard, AppUtils.getAppFolder(PaymentsActivity.this, company.getUserId()));
					if (!folder.exists()) folder.mkdirs();
				} 			
				
				// folder is null when external storage is unavailable, and an unwritable folder is
				// rejected the same way.
				if (folder == null || folder != null && !folder.canWrite()){
					throw new Exception("MobileBiz sdcard folder is not available or writable.");
				}
				
				File folder1 = new File(folder, "pdfs");
				folder1.mkdirs();
				
                // save pdf file
				String tranId = AppUtils.getStringColumn(paymentRecordCursor, "tranid");
				String trantype = AppUtils.getStringColumn(paymentRecordCursor, "trantype");
				String docId = tranId.replace("#", "_").toLowerCase();
				String pdfName = docId;
				if (AppUtils.isNotBlank(pageoption)) {pdfName = pageoption;}
				// Uses the same naming as the HTML preview (for example "pay_12"), sanitised with
				// option 1, and the file goes under pdfs/<trantype>/<name>.pdf.
				pdfName = AppUtils.sanitizeFileName(pdfName, "", 1);

				attachmentFile = new File(folder1, trantype + File.separator + pdfName + ".pdf");
				if (!attachmentFile.getParentFile().exists()){
					attachmentFile.getParentFile().mkdirs();
				}
			
				// The returned map carries the output stream opened for the file ("out"), which
				// the finally block closes, and the file actually written ("pdf"), which replaces
				// attachmentFile.
				Map<String, Object> result = PrintTemplates.writePdfFile(company, preferences, in, folder1, attachmentFile, docId, trantype);
				out = (FileOutputStream) result.get("out");			
				attachmentFile = (File) result.get("pdf");				
				pdfCreated = true;
							
 
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e.getMessage());
			} finally {
				// Both streams are closed whether or not the work succeeded, and a close error is
				// shown as a toast.
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (Exception e2) {
					publishProgress(e2.getMessage());
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_PROGRESS);
			
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			Toast.makeText(PaymentsActivity.this, progress[0], Toast.LENGTH_LONG).show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				// dismissDialog throws if the dialog was never shown, so the error is caught.
				dismissDialog(DIALOG_PROGRESS);
			} catch (Exception e) {
				// continue even if dialog has not been shown
			}
			if (unauthorized){
				AppUtils.markLoggedOutAndRelogin(PaymentsActivity.this);
				return;
			}
			if (updateRequired){
				AppUtils.openAppUpdateAndFinish(PaymentsActivity.this);
				return;
			}
			// pdfCreated guards against a leftover attachmentFile from an earlier run being
			// emailed after this run failed.
			if (attachmentFile != null && pdfCreated){
				loadEmailTemplate();
				if (templates != null){
					showDialog(DIALOG_SELECT_TEMPLATE);
				} else {					
					sendEmail();
				}	
			}
		}
		
	}
	
	private void sendEmail(){		
		// Sends to a single recipient, who can be null when the entity has no email; the
		// composer's result comes back through onActivityResult with the mail request code.
		AppUtils.sendEmail(PaymentsActivity.this, new String[]{recipientEmail}, 
				ccAddresses, bccAddresses, emailSubject, emailBody, attachmentFile, 
				isHtml, "Send mail...", ACTIVITY_SEND_MAIL_REQUEST_CODE);
	}
	
	
	/**
	 * Queries a fresh cursor on each call and hands it to the activity to manage, then rebinds the
	 * adapter and recalculates the footer totals.
	 */
	private void loadPaymentList(){
		paymentsCursor = dataManager.getCustomerPayments(transactionId);
		startManagingCursor(paymentsCursor);
		
		//set sub header visibility
		AppUtils.setViewVisible(this, R.id.subtitle_text_row, paymentsCursor.getCount() > 0);
			
		String[] columns = new String[] {"name", "tranamount", "trandate", "tranmemo"};
		int[] fields = new int[] {R.id.text1, R.id.text2, R.id.text3, R.id.text4};
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item_payment, paymentsCursor, columns, fields);
		// Only the date and amount views get custom formatting; returning false lets the adapter
		// bind name and memo as plain text.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
			@Override
			public boolean setViewValue(View view, Cursor c, int column) {
				
				switch (view.getId()) {
				case R.id.text3:
					String note = c.getString(c.getColumnIndex("trandate"));
					((TextView)view).setText(AppUtils.formatDateWithPattern(company, note));					
					return true;
				case R.id.text2:
					double value = c.getDouble(c.getColumnIndex("tranamount"));
					((TextView)view).setText(numberFormat.format(value));
					return true;
				}
				
				return false;
			}			
		});

		setListAdapter(adapter);
		
		updateTotals();
	}
	
	private void updateTotals(){
		double paidAmount = dataManager.getPaidTotal(transactionId);
		// The transaction cursor is moved to its first row again here; if it has no rows, the
		// total is 0.
		double total = transactionCursor.moveToFirst() ? AppUtils.getDoubleColumn(transactionCursor, "tranamount") : 0D;
		
		// Both amounts go through formatAmount and then BigDecimal, so the subtraction is exact:
		// for example 100.10 minus 40.05 gives 60.05, without the small error that subtracting
		// doubles can leave.
		BigDecimal pTotal = new BigDecimal(AppUtils.formatAmount(total));
		BigDecimal pAmount = new BigDecimal(AppUtils.formatAmount(paidAmount));
		double balance = pTotal.subtract(pAmount).doubleValue();
		
		((TextView)footerView.findViewById(R.id.pay_totaldue)).setText(numberFormat.format(total));
		((TextView)footerView.findViewById(R.id.pay_totalpaid)).setText(numberFormat.format(balance));
		((TextView)footerView.findViewById(R.id.pay_balance)).setText(numberFormat.format(paidAmount));
	}
	
	protected void addNote(String message){
		// The note is attached to the parent transaction, not the payment, and is dated now.
		dataManager.addNoteOn(message, new Date(), transactionId, transactionType, false, company.getUserId());	
	}
	
	/**
	 * Called from the preview worker thread and from PdfAttachTask's background work. For blank
	 * input it posts the not-found dialog, removes the progress dialog and returns "", which
	 * callers test with isBlank.
	 */
	private String renderTemplate(PrintTemplate template, String html, int displayOption){
		
		if (AppUtils.isBlank(html)){
			// This runs on a background thread, so the dialog is posted to the main thread and
			// blank text is returned.
			handler.post(new Runnable() {
				@Override
				public void run() {
					showDialog(DIALOG_TEMPLATE_NOT_FOUND);
					removeDialog(DIALOG_PROGRESS);
				}
			});
			return "";
		}
		
		return PrintTemplates.renderDocument(this, dataManager, company, paymentRecordCursor, 
				preferences, numberFormat, html, template, displayOption);
	}
	
	/**
	 * Fills subject, body, HTML flag and cc and bcc from a template row, then renders subject and
	 * body against paymentRecordCursor, so that cursor must already point at the payment.
	 */
	private void loadTemplateFields(Cursor cursor){
		emailSubject = AppUtils.getStringColumn(cursor,"et_title");
		emailBody = AppUtils.getStringColumn(cursor,"et_body");
		isHtml = AppUtils.getBooleanColumn(cursor, "et_ishtml");
		templateFile = AppUtils.getStringColumn(cursor,"et_file");
		createFromTemplate = AppUtils.getBooleanColumn(cursor, "et_createfrom");
		
		if (createFromTemplate){
			// With createFromTemplate, a file ending in .html or .htm, for example "receipt.htm",
			// forces HTML, and the body is loaded from that file with the stored body as the
			// fallback.
			isHtml = (AppUtils.isNotBlank(templateFile) && (templateFile.endsWith(".html") || templateFile.endsWith(".htm"))) ? true : isHtml;
			emailBody = AppUtils.loadEmailTemplateFile(this, company, templateFile, emailBody);
		} else {
			// An inline HTML body has its newlines turned into <br/> so the line breaks still
			// show.
			if (isHtml) emailBody = emailBody.replaceAll("\n", "<br/>");
		}
		
		if (AppUtils.isBlank(emailBody)){
			emailBody = "";
		}
		
		String cc = AppUtils.getStringColumn(cursor,"et_cc");
		String bcc = AppUtils.getStringColumn(cursor,"et_bcc");
		
		if (AppUtils.isNotBlank(cc)){
			// The list is split on commas first and on semicolons only if that gives a single
			// piece: "a@x,b@y" splits on the comma, while "a@x;b@y" gives one piece and is split
			// again on the semicolon.
			ccAddresses = cc.split(",");
			ccAddresses = (ccAddresses == null || ccAddresses.length == 1) ? cc.split(";") : ccAddresses;
		}
		if (AppUtils.isNotBlank(bcc)){
			bccAddresses = bcc.split(",");
			bccAddresses = (bccAddresses == null || bccAddresses.length == 1) ? bcc.split(";") : bccAddresses;			
		}
		
		// Subject and body are joined with "::::" so a single render call handles both, using
		// option 3 for HTML and 4 for text, and are split apart again afterwards.
		String renderText = emailSubject + "::::" + emailBody;
		int renderOption;
		if (isHtml){
			renderOption = 3;
		} else {
			renderOption = 4;
		}
		
		renderText = PrintTemplates.renderDocument(this, dataManager, company, paymentRecordCursor, preferences, numberFormat, renderText, null, renderOption);	
	
		// For an empty body, "Subj::::" splits to one element because String.split drops trailing
		// empty strings, so emailBody keeps its empty value.
		String rs[] = renderText.split("::::");
		if (rs != null && rs.length>0) emailSubject = rs[0]; 
		if (rs != null && rs.length>1) emailBody = rs[1]; 
		
	}
	
// Send Sms
	
	private void sendSms(final long payid){

	    new AsyncTask<Void, Void, String>(){
	    	
			@Override
			protected String doInBackground(Void... params) {
				// If the customerpayment message template is blank, a default template is inserted
				// and read back before rendering with option 5 against the chosen payment.
				String message = dataManager.getEmailBody("customerpayment", company);
				if (AppUtils.isBlank(message)){
					ContentValues values = PrintTemplates.buildTemplateValues(PaymentsActivity.this, "customerpayment", company);
					dataManager.insertEmailTemplate(values);
					message = dataManager.getEmailBody("customerpayment", company);
				}
				if (AppUtils.isNotBlank(message)){
					Cursor c = dataManager.getTransactionDetails(payid, company.getUserId());
					message = PrintTemplates.renderDocument(PaymentsActivity.this, 
							dataManager, company, c, preferences, numberFormat, message, null, 5);		
				}
				return message;
			}
			
			@Override
			protected void onPostExecute(String message){
				// The phone number comes from the transaction row, not from the payment record.
				String num = AppUtils.getStringColumn(transactionCursor, "phone");
				
				try {
				    // The message is copied to the clipboard as well as passed in sms_body; a
				    // failure while copying is ignored so the SMS app still opens.
				    ClipboardManager cmb = (ClipboardManager)PaymentsActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
				    cmb.setText(message);
				    
					AppUtils.showToast(PaymentsActivity.this, getString(R.string.copied_to_clipboard_message));
				} catch (Exception e) {
					// just ignore
				}				
				
				Uri uri = Uri.parse("sms:"+num);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra("sms_body", message);
				// The result comes back with the SMS request code, which lets onActivityResult
				// offer the SMS note.
				startActivityForResult(Intent.createChooser(intent, null), ACTIVITY_SEND_SMS_REQUEST_CODE);

			}
	    }.execute();
	}
	
}
