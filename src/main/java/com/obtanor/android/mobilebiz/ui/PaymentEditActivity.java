/*
 * Lets the user add or edit a payment applied to a transaction, and optionally start a PayPal Here
 * payment for it. onCreate gathers state from the saved bundle, the intent extras and database
 * cursors, then fills the date, method and amount controls. The dialogs opened through showDialog
 * ids 1 to 5 change the method, the pay date and the currency index, and each change refreshes its
 * button. Saving writes one ContentValues row through the session, updating when paymentId is
 * positive and inserting otherwise, then opens the customer or document view and finishes.
 * openPayPalHere packs the same form values into a paypalhere: URI, and a RESULT_OK on request
 * code 1 offers to add a memo note.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentEditActivity extends BaseActivity_ {
    
    private DecimalFormat df = new DecimalFormat("###.##");

    private Button payMethodButton;
    private Button payDateButton;
    private EditText amountField;
    private EditText memoField;

    /**
     * All payment methods of the company; backs the single-choice list of dialog 1 and is moved to
     * the clicked row when a method is picked.
     */
    private Cursor payMethodsCursor;

    /**
     * Row of the payment being edited, queried by paymentId; when it has a row, onCreate takes the
     * transaction, method, amount, memo and date from it.
     */
    private Cursor paymentCursor;
    /**
     * Details of the parent transaction; supplies the action bar title, and the reference,
     * customer name, phone and email sent to PayPal Here.
     */
    private Cursor transactionCursor;
    /**
     * Result of queryPaymethods for the company user with argument 1; updatePayMethodButton reads
     * _id and name from its current row when no method name is known yet.
     */
    Cursor paymentMethodCursor;
    // data
    private long transactionId;
    /**
     * Zero or less means a new payment, which selects insert over update, the add subtitle and the
     * visible PayPal block.
     */
    private long paymentId;
    private long payMethodId;
    private String payMethodName;
    /**
     * Amount from the stored payment; if still 0.0 after loading, onCreate replaces it with the
     * transaction's open balance, which becomes the default amount.
     */
    private double transactionAmount;
    /**
     * When positive, saving returns to the contact's payments view instead of the transaction
     * document.
     */
    private long customerId;

    //payPal
	private String[] payPalCurrencies;

	/**
	 * Preference key under which the default PayPal currency is read when the company has none.
	 */
	private String currencyPrefKey;
	/**
	 * Index into payPalCurrencies, the codes loaded from the paypal_currencies resource; kept
	 * across instance state.
	 */
	private int selectedCurrencyIndex = 0;

    /**
     * The pay date is held as separate Calendar fields; payMonth is zero-based, as Calendar.MONTH
     * and DatePicker both use.
     */
    private int payYear;

    private int payMonth;

    private int payDay;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // The theme is applied before super.onCreate so it is in effect when the window and views
        // are created.
        Screens.applyThemeFromPreferences(this);
        super.onCreate( savedInstanceState );
        ActionBar ab = this.getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(false);

        // Defaults the pay date to today; saved state or the stored payment's date overwrite it
        // below.
        Calendar cal = Calendar.getInstance();
        payYear = cal.get( Calendar.YEAR );
        payMonth = cal.get( Calendar.MONTH );
        payDay = cal.get( Calendar.DAY_OF_MONTH );
        
        // The currency is resolved in order: company setting, then preference with USD as default,
        // then index lookup where an unknown code falls back to index 0.
        payPalCurrencies = getResources().getStringArray(R.array.paypal_currencies);
        String currencyCode = company.getPaypalCurrency();
                //get default currency from preferences if not set for company
        if(AppUtils.isBlank(currencyCode))
			currencyCode = preferences.getString(currencyPrefKey, "USD");

		selectedCurrencyIndex = indexOfCurrency(currencyCode);



        // Restored values win over today's date and the company currency, and the stored payment
        // is not re-read below, so the user's choices survive recreation.
        if (savedInstanceState != null) {
            payMethodId = savedInstanceState.getLong( "payMethodId" );
            payMethodName = savedInstanceState.getString( "payMethodName" );
            payYear = savedInstanceState.getInt( "payYear" );
            payMonth = savedInstanceState.getInt( "payMonth" );
            payDay = savedInstanceState.getInt( "payDay" );
            selectedCurrencyIndex = savedInstanceState.getInt( "selectedPayPalCurrencyIndex" );
        }

        // The layout must be set before updateCurrencyButton, which looks up the currency button
        // view.
        setContentView( R.layout.activity_payment_edit );
        updateCurrencyButton();

        payMethodButton = (Button)findViewById( R.id.pay_method );
        payDateButton = (Button)findViewById( R.id.pay_date );

        amountField = (EditText)findViewById(R.id.pay_amount);
        memoField = (EditText)findViewById(R.id.pay_memo);

        // get data from extras
        Bundle extras = getIntent().getExtras();
        // Without extras the ids keep their field default of zero, so the screen acts as a new
        // payment.
        transactionId = ( (extras != null) ? extras.getLong( "transaction" ) : transactionId );
        paymentId = ( (extras != null) ? extras.getLong( "payment" ) : paymentId );
        customerId = ( (extras != null) ? extras.getLong( "customer" ) : customerId );

        paymentCursor = session.queryTransactionPayment( paymentId );
        payMethodsCursor = session.queryAllPaymethods( company );
        paymentMethodCursor = session.queryPaymethods(company.getUserId() , 1); 

        if (savedInstanceState == null) {
            if( paymentCursor.moveToFirst() ) {
                // The stored linkid overrides the transaction extra, so an edited payment is shown
                // against its own transaction.
                transactionId = paymentCursor.getLong( paymentCursor.getColumnIndex( "linkid" ) );
                payMethodId = paymentCursor.getLong( paymentCursor.getColumnIndex( "paymethod" ) );
                payMethodName = paymentCursor.getString( paymentCursor.getColumnIndex( "name" ) );
                transactionAmount = paymentCursor.getDouble( paymentCursor.getColumnIndex( "tranamount" ) );
                memoField.setText(paymentCursor.getString( paymentCursor.getColumnIndex( "tranmemo" ) ) );

                // trandate is a stored date-time string; only its year, month and day are kept for
                // the date button.
                Date date = AppUtils.parseDateTime( paymentCursor.getString( paymentCursor.getColumnIndex( "trandate" ) ) );
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime( date );
                payYear = cal2.get( Calendar.YEAR );
                payMonth = cal2.get( Calendar.MONTH );
                payDay = cal2.get( Calendar.DAY_OF_MONTH );
            }
        }

        // Queried after the payment row is read so transactionId already holds the payment's
        // linkid.
        transactionCursor = session.queryTransactionDetails( transactionId );
        // if not defined - use remaining amount
        transactionAmount = ( (transactionAmount == 0.0) ? session.computeOpenBalance( transactionId ) : transactionAmount);

        // Order matters: the views and cursors must exist for these updates, and transactionAmount
        // must be final before fillDefaultAmount.
        updateDateButton();
        updatePayMethodButton();
        fillDefaultAmount();

        // Keeps the soft keyboard closed when the form opens.
        this.getWindow().setSoftInputMode(
        	      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // title
        ab.setTitle( AppUtils.getStringColumn( transactionCursor, "tranid" ) );
        // The subtitle follows paymentId the same way saving does: positive edits, otherwise adds.
        ab.setSubtitle( (paymentId > 0) ? R.string.title_payment_edit : R.string.title_payment_add);

        updatePayPalBlockVisibility();
    }


	/**
	 * The PayPal Here block is shown only for new payments and only if an app handles the
	 * com.paypal.here intent; editing an existing payment hides it.
	 */
	private void updatePayPalBlockVisibility(){
		if(paymentId > 0){
			AppUtils.setViewVisible(this, R.id.pay_paypal_block, false);
		}else{
			AppUtils.setViewVisible(this, R.id.pay_paypal_block, AppUtils.isIntentAvailable(this,"com.paypal.here"));
		}
	}

    /**
     * Shows the code at selectedCurrencyIndex; called on create and after a pick in dialog 5.
     */
    private void updateCurrencyButton(){
    	Button btn = (Button)findViewById(R.id.btn_paypal_currency);
    	btn.setText(payPalCurrencies[selectedCurrencyIndex]);
    }

    /**
     * Fills the amount only when the field is blank, so restored or typed text is kept; e.g. an
     * open balance of 25.5 is passed as "25.5" to formatPreciseOrKeep.
     */
    protected void fillDefaultAmount() {
        if (AppUtils.isBlank( AppUtils.getEditTextValue( amountField ) )) {
            amountField.setText( AppUtils.formatPreciseOrKeep( ""+transactionAmount ) );
        }
    }

    /**
     * Builds the date from the three fields and formats it with the company's date format.
     */
    protected void updateDateButton() {
        Calendar cal = Calendar.getInstance();
        cal.set( payYear, payMonth, payDay );
        payDateButton.setText( AppUtils.formatDate( company, cal.getTime() ) );
    }

    /**
     * A known name is shown as is; otherwise the id and name from paymentMethodCursor's current
     * row become the selected method, which savePayment needs to be non-zero.
     */
    protected void updatePayMethodButton() {
        if( !AppUtils.isBlank( payMethodName ) ) {
            payMethodButton.setText( payMethodName );
        }
        else {
        payMethodId = paymentMethodCursor.getLong(paymentMethodCursor.getColumnIndex("_id"));
		payMethodName = paymentMethodCursor.getString(paymentMethodCursor.getColumnIndex("name"));
		payMethodButton.setText(payMethodName);
        }
    }

    /**
     * Request code 1 handles a PayPal Here return: cancel shows a toast, success opens dialog 3
     * with the memo option, and other codes or results are ignored.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == 1) {
			// Make sure the request was successful
			if (resultCode == RESULT_CANCELED) {
				// The user cancelled the transaction
				AppUtils.showToast(this, "Payment by PayPal Here was cancelled.");
			}
			else if(resultCode == RESULT_OK){
				showDialog(3);
			}
		}
	}

    /**
     * Managed dialogs are created once per id and then reused, so initial values passed here come
     * from the first showDialog call; unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog( final int id ) {
        Dialog dialog;

        switch (id) {
            case 2: // date picker
                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
                        payYear = year;
                        payMonth = monthOfYear;
                        payDay = dayOfMonth;
                        updateDateButton();
                    }
                };
                dialog = new DatePickerDialog( this, dateSetListener, payYear, payMonth, payDay );
                break;
            case 1: // select pay method
            	// pos is the row preselected in the list, looked up from the current payMethodId
            	// passed as a string.
            	int pos = AppUtils.findRowIndex(payMethodsCursor, payMethodId+"");

                AlertDialog.Builder builder = new AlertDialog.Builder( this )
                        .setTitle(R.string.tnx_pay_select_method_hdr )
                        .setSingleChoiceItems( payMethodsCursor, pos,
                                "name", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, final int which ) {
                                // The list position equals the cursor row, so moving the cursor to
                                // which reads the clicked method's _id and name.
                                payMethodsCursor.moveToPosition( which );
                                payMethodId = Long.valueOf( AppUtils.getStringColumn( payMethodsCursor, "_id" ) );
                                payMethodName = AppUtils.getStringColumn( payMethodsCursor, "name" );
                                updatePayMethodButton();
                                dialog.dismiss();
                            }
                        } );
                dialog = builder.create();
                break;


            case 3: // PayPal Here payment done
            	final ScrollView view = AppUtils.createHtmlView(this,"Payment was done on PayPal Here.\n\n"
            			+ "If the amount and payment type was changed on PayPal Here, please change it here too. And don't forget to save your changes when you're done.\n\n"
            			+"Click \"Add Memo\" to add PayPal Here on memo, otherwise just hit \"Done\"." );
				// Add memo only edits the memo field and the other button just closes; nothing is
				// stored until the user saves.
				dialog = new AlertDialog.Builder( this )
                .setTitle("PayPal Here payment")
                .setView(view)
                .setPositiveButton("Add memo", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        appendPayPalMemo();
                    }
                }).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                }).create();

                break;

            case 4: // PayPal Here not installed
			// Opens the store page for PayPal Here, falling back to the web store page when no app
			// handles the market: scheme.
			dialog = new AlertDialog.Builder( this )
                    .setMessage("PayPal Here app needs to be installed on this device.")
                    .setPositiveButton("Get PayPal Here", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.paypal.here")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.paypal.here")));
                            }
                        }
                    }).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    }).create();
                break;
                
            case 5: // select PayPal currency
            	// Picking a currency stores its index, closes the managed dialog and refreshes the
            	// button.
            	AlertDialog.Builder b  = new AlertDialog.Builder(this);
                b.setTitle("Select currency for PayPal Here");
                b.setSingleChoiceItems(payPalCurrencies, selectedCurrencyIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        selectedCurrencyIndex = pos;
                        dismissDialog(5);
                        updateCurrencyButton();
                    }
                });
                dialog = b.create();
                break;
                
            default:
                dialog = super.onCreateDialog( id );
        }
        return dialog;
    }

    /**
     * Trims the memo and adds the PayPal Here note on a new line, or alone when the memo is blank;
     * e.g. "Deposit" becomes "Deposit" plus a line break plus "Paid through PayPal Here ".
     */
    private void appendPayPalMemo(){
        String memo = AppUtils.trimOrEmpty( AppUtils.getEditTextValue( memoField ) );
        memo += (AppUtils.isNotBlank(memo) ? "\n" : "") + "Paid through PayPal Here ";
        memoField.setText(memo );
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_apply_payment, menu);
		return true;
	}
    
    /**
     * Save and cancel go to the shared handlers with a null view, Up finishes without saving, and
     * every item is reported as handled.
     */
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {

    	switch(item.getItemId())
    	{
	        case R.id.menu_save:
	        	onSaveClick(null);
	        	break;
	        case R.id.menu_cancel:
	        	onCancelClick(null);
	        	break;
	        case android.R.id.home:
                finish();
                break;     	
    	}
	        
	    return true;
	}

    public void onPayMethodClick( View view ) {
        showDialog( 1 );
    }

    public void onDateClick( View view ) {
        showDialog( 2 );
    }

    /**
     * Starts the PayPal Here hand-off with the current form values.
     */
    public void onPayByPaypalClick( View view ) {
        AppUtils.isIntentAvailable(this, "com.paypal.here");
        openPayPalHere();
    }
    
    public void onSelectCurrencyClick( View view ) {
    	showDialog( 5 );
    }

    @Override
    public void onSaveClick( View view ) {
        // A normal save records no payment agent or agent message.
        savePayment((Integer)null, (String)null);
    }

    /**
     * Closes the payment, transaction and method-list cursors queried in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        paymentCursor.close();
        transactionCursor.close();
        payMethodsCursor.close();
    }

    /**
     * Keeps the selections that the form widgets don't restore themselves; onCreate reads the same
     * keys back.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putLong( "payMethodId", payMethodId );
        outState.putString( "payMethodName", payMethodName );
        outState.putInt( "payYear", payYear );
        outState.putInt( "payMonth", payMonth );
        outState.putInt( "payDay", payDay );
        outState.putInt( "selectedPayPalCurrencyIndex", selectedCurrencyIndex );

    }

    /**
     * Linear exact-match search of the currency codes; an unknown or null code returns 0, the
     * first currency.
     */
    private int indexOfCurrency(final String currencyCode) {
		for (int i = 0; i < payPalCurrencies.length; i++) {

		if (payPalCurrencies[i].equals(currencyCode)) {
			return i;
		}
	}

	return 0; // default to the first currency
}

    /** save payment into db
     * @param agent - payment agent id (e.g. Paypal)
     * @param agentMessage - payment ref
     * */
    private void savePayment( final Integer agent, final String agentMessage ) {
    	// Validation collects all failure messages into one string; only a zero payMethodId adds
    	// one here, and any non-blank message blocks the save.
    	String errorMsg = "" 
            +(payMethodId == 0 ? "Payment method is required.\n" : "")
            ;
    	if(AppUtils.isBlank(errorMsg)){
	        Calendar cal = Calendar.getInstance();
	        // clear() drops the current time of day, so the stored trandate is midnight of the
	        // chosen day.
	        cal.clear();
	        cal.set( payYear, payMonth, payDay );
	
	        String amount = AppUtils.getEditTextValue( amountField );
	        String memo = AppUtils.getEditTextValue( memoField );
	
	        ContentValues values = new ContentValues();
	        // The amount is stored as the raw field text.
	        values.put( "tranamount", amount );
	        values.put( "tranmemo", memo );
	        values.put( "paymethod", payMethodId );
	        values.put( "linkid", transactionId );
	        values.put( "trandate", AppUtils.formatDateTime( cal.getTime() ) );
	        // Agent fields are only put when an agent is given.
	        if(agent != null){
		        values.put( "payagent", agent );
		        values.put( "payagentmsg", agentMessage );
	        }
	        values.put( "trandate", AppUtils.formatDateTime( cal.getTime() ) );
	
	        // A positive paymentId updates the row matched by _id; otherwise the row is inserted
	        // and the returned id kept, a non-positive id counting as failure.
	        if ((paymentId > 0) ) {
	            values.put( "_id", paymentId );
	            boolean result = session.updateTransaction( company, values, company.getUserId() );
	            if( result )
	                AppUtils.showToast( PaymentEditActivity.this, getString( R.string.payment_updated_msg ) );
	            else
	                AppUtils.showToast( PaymentEditActivity.this, getString( R.string.payment_not_updated_msg ) );
	        }
	        else {
	            paymentId = session.insertItem( values, company );
	            if( paymentId > 0 )
	                AppUtils.showToast( PaymentEditActivity.this, getString( R.string.payment_added_msg ) );
	            else
	                AppUtils.showToast( PaymentEditActivity.this, getString( R.string.payment_not_added_msg ) );
	        }
	
	        // forward
	        if( customerId > 0 ) {
	            // Whether or not the write succeeded, the user goes to the contact's payments tab
	            // when a customer was given, else to the transaction document, and this screen
	            // finishes.
	            AppUtils.openContactView( PaymentEditActivity.this, customerId, 2, "payments" );
	        }
	        else {
	            AppUtils.openCustomerDocument( PaymentEditActivity.this, transactionId, "payments", false );
	        }
	
	        finish();
    	} else{
    		// Shows the collected messages and keeps the screen open so the form can be corrected.
    		AlertDialog dialog =  new AlertDialog.Builder(this)
            .setTitle("Cannot save")
            .setPositiveButton("Ok", null) //closes dialog
            .setIcon(R.drawable.indicator_input_error)
            .setMessage(errorMsg)
            .show();
    	}
    }

    /** send PayPal Here intent */
    private void openPayPalHere() {
        // Any failure while building the JSON or URI is caught and reported with a toast, leaving
        // the screen open.
        try{
            String amount   = AppUtils.getEditTextValue( amountField );
            String memo = AppUtils.getEditTextValue( memoField );

            String transRef = AppUtils.getStringColumn(transactionCursor, "tranid");
            String customerName = AppUtils.getStringColumn( transactionCursor, "entityid" );
            String customerPhone =  AppUtils.getStringColumn( transactionCursor, "phone" );
            // The currency is the one selected in dialog 5 or restored at start.
            String currencyCode = payPalCurrencies[selectedCurrencyIndex];

            //data
	        Calendar cal = Calendar.getInstance();
	        // The date goes out as epoch milliseconds; unlike savePayment the calendar is not
	        // cleared, so it keeps the current time of day.
	        cal.set( payYear, payMonth, payDay );

            long date = cal.getTimeInMillis();

            Editor editor = preferences.edit();
            editor.putString(currencyPrefKey, currencyCode);
            
            //include invoice
            JSONObject jObj = new JSONObject();
            String companyPaypalEmail = company.getEmail();
            // The merchant email is the company email, or the sync account email when the company
            // has none.
            jObj.put("merchantEmail", AppUtils.isBlank(companyPaypalEmail) ? SynchManager.getPref(this, SyncPref.EMAIL) : companyPaypalEmail);
            jObj.put("payerEmail", AppUtils.getStringColumn( transactionCursor, "email" ) );

            // The invoice holds a single line for the whole entered amount with zero tax, named
            // from the transaction reference and customer name.
            JSONArray jLineArray = new JSONArray();
            JSONObject jLine = new JSONObject();
            jLine.put("name",  transRef + " - " + customerName);
            jLine.put("description", "Payment for " + transRef);
            jLine.put("quantity", 1);
            jLine.put("unitPrice", amount);
            jLine.put("taxName", "Tax");
            jLine.put("taxRate", "0");
            jLineArray.put(jLine);
            
            jObj.put("itemList", jLineArray  );
            jObj.put("currencyCode", currencyCode);
            jObj.put("paymentTerms", "DueOnReceipt");
            jObj.put("discountPercent", 0);
            
            String invoiceStr = jObj.toString();

            // returnUrl uses this app's own scheme: PayPal Here fills the brace placeholders, and
            // the tnx parameters carry transaction id, amount, method, memo and date back in the
            // return. The whole return URL is URL-encoded into one parameter.
            String intentStr = "paypalhere://takePayment?"
            		+"&returnUrl="+
            		URLEncoder.encode( getString( R.string.app_scheme )+"://paymentResult/?"
            				+ "{result}?Type={Type}&InvoiceId={InvoiceId}&Tip={Tip}&Email={Email}&TxId={TxId}" //android
            		 		+ "&tnxid=" + transactionId // transaction api data
    	     		 		+ "&tnxpayamount=" + amount
    	     		 		+ "&tnxpaymethod=" + payMethodId
    	     		 		+ "&tnxpaymemo=" + memo
    	     		 		+ "&tnxdate=" + date
            		);

            // Further query parameters follow returnUrl; the invoice JSON is URL-encoded so it
            // fits in one parameter.
            intentStr = intentStr + "&step=choosePayment";
            intentStr = intentStr + "&payerPhone=" +customerPhone ;
            intentStr = intentStr + "&invoice=" +URLEncoder.encode(invoiceStr);

            // ACTION_VIEW on the paypalhere: URI hands the payment to whichever app handles that
            // scheme.
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setData( Uri.parse( intentStr ) );
            startActivity( intent );
        }catch(Exception ex){
        	ex.printStackTrace();
            AppUtils.showToast( PaymentEditActivity.this, "Failed to open PayPal Here" );
        }
    }


}
