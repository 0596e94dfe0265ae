/*
 * Edits a payment term's name, net days and description, creating a new one when no positive id
 * arrives in the extras. onCreate loads an existing term into the fields. Saving builds a
 * ContentValues tied to the company user and updates or inserts it through the session, then
 * finishes. Deleting first tries a non-forced delete; when that throws NotFoundException, a
 * warning dialog offers a forced delete, after which the payment methods screen opens.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.NotFoundException;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

public class PaymentTermEditActivity extends BaseActivity_ {

    // State
    private EditText nameField;
    private EditText daysNetField;
    private EditText descriptionField;

    // Data
    private long termId;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        ActionBar ab = this.getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        setTitle(R.string.title_payterm);
        setContentView( R.layout.activity_payterm_edit );

        nameField = (EditText)findViewById( R.id.payterm_name );
        daysNetField = (EditText)findViewById( R.id.payterm_daysnet );
        descriptionField = (EditText)findViewById( R.id.payterm_description );
        // Fetches the days field again and enables it, so net days stay editable for both new and
        // existing terms.
        EditText et = (EditText)findViewById(R.id.payterm_daysnet);
        et.setEnabled(true);

        Bundle extras = getIntent().getExtras();
        // termId stays zero without extras, which opens the screen in add mode and makes saving
        // insert.
        termId = ( (extras != null) ? extras.getLong( "id" ) : termId );

        // Get payterm data
        if( termId > 0 ) {
            // Only an existing term is queried; its row fills the fields.
            Cursor payterm = session.queryTerms( termId );
            populateForm( payterm );
            setTitleText(R.string.title_payterms_edit);
        }
        else {
            setTitleText(R.string.title_payterms_add);
        }
    }

    @Override
    protected Dialog onCreateDialog( final int id ) {
        Dialog dialog;
        switch (id) {
            // Shown when a normal delete fails; Yes repeats the delete with force set to true,
            // ignores a NotFoundException from it, then shows the deleted message, opens payment
            // methods and finishes.
            case 1: // delete payterm with warning
                dialog = new AlertDialog.Builder( PaymentTermEditActivity.this )
                        .setTitle(R.string.warning)
                        .setMessage(R.string.dialog_cannot_delete_payterm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {
                                try {
                                    session.deleteTerms( termId, true );
                                }
                                catch (NotFoundException e) {
                                }
                                AppUtils.showToast( PaymentTermEditActivity.this, getString( R.string.record_deleted_msg ) );
                                AppUtils.openPaymethods( PaymentTermEditActivity.this );
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {
                                // go back to edit screen
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog( id );
        }
        return dialog;
    }


	/**
	 * Menu ids 1 and 0 are Save and Cancel, matched in onOptionsItemSelected; Save is hidden
	 * unless this device is the default sync device.
	 */
	@Override
    public boolean onCreateOptionsMenu( final Menu menu ) {
        menu.add(Menu.NONE, 1, Menu.NONE, "Save")
        .setIcon(R.drawable.actbar_content_save)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(Menu.NONE, 0, Menu.NONE, "Cancel")
		.setIcon(R.drawable.actbar_content_remove)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        boolean canSave = SyncDeviceMatcher.isDefaultDevice(this);
        menu.findItem(1).setVisible(canSave);
        return true;
    }


    
   /**
    * Up behaves like Cancel here, and every item is reported as handled.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
	    switch (item.getItemId()) 
	    {
	        case 1: // save
	        	onSaveClick(null);
	            break;
	        case 0: // cancel
	        	onCancelClick(null);
	            break;
	        case android.R.id.home:
                onCancelClick(null);
                break;
    	}
	    return true;
	}

    /**
     * Field text is stored as is, including t_days, and t_co ties the term to the company user; a
     * positive termId updates by _id, otherwise a new term is inserted.
     */
    @Override
    public void onSaveClick( View arg0 ) {
        String name = nameField.getText().toString();
        String description = descriptionField.getText().toString();
        String daysNet = daysNetField.getText().toString();

		ContentValues values = new ContentValues();
        values.put( "t_name", name );
        values.put( "t_desc", description );
        values.put( "t_days" , daysNet);
        values.put( "t_co", company.getUserId() );

        if (termId > 0) {
            values.put("_id", termId );
            session.updateTerms( values );
            AppUtils.showToast( PaymentTermEditActivity.this, getString( R.string.record_update_success_msg ) );
        }
        else {
            session.insertTerms( values );
            AppUtils.showToast( PaymentTermEditActivity.this, getString( R.string.record_created_msg ) );
        }

        finish();

    }

    /**
     * Tries a non-forced delete first; a NotFoundException keeps the screen open and shows the
     * force-delete warning of dialog 1.
     */
    @Override
    public void onDeleteClick( View view ) {
        // try delete record
        try {
            session.deleteTerms( termId, false );
            AppUtils.showToast( PaymentTermEditActivity.this, getString( R.string.record_deleted_msg ) );
            finish();
        }
        catch (NotFoundException e) {
            // show warning
            showDialog( 1 );
        }
    }

    // display payment term
    private void populateForm( Cursor cursor ) {
        // Days are read as an int and shown as their decimal text, e.g. 30 becomes "30".
        String name = AppUtils.getStringColumn( cursor, "t_name" );
        String description = AppUtils.getStringColumn( cursor, "t_desc" );
        int daysNet = AppUtils.getIntColumn( cursor, "t_days" );

        nameField.setText( name );
        daysNetField.setText( ""+daysNet );
        descriptionField.setText( description );
    }

}
