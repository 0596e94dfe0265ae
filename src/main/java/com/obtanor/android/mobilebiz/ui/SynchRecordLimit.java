/*
 * Shows which sync record limit was hit, using limit values and reached flags read from
 * SynchManager. The "overlimittype" intent extra marks a sync that failed on a limit: it picks one
 * message, adds a fixed prefix and sets the title to "Sync failed". Without that extra, the
 * reached flags pick the message, and "from" breaks the tie when both the customer and transaction
 * limits are hit. A constant removal hint always fills the second text view.
 */
package com.obtanor.android.mobilebiz.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

/**
 * Shows a message when a record limit has been reached while synching.
 */
public class SynchRecordLimit extends BaseActivity_
{
    /**
     * Puts the given limit into a string resource. The transaction and company versions below work
     * the same way with their own resources.
     */
    public String customerLimitMessage(Integer maxAccount)
    {
        return String.format(getString(R.string.account_limit_reached_customer), maxAccount);
    }

    public String transactionLimitMessage(Integer maxAccount)
    {
        return String.format(getString(R.string.account_limit_reached_transaction), maxAccount);
    }

    public String companyLimitMessage(Integer maxAccount)
    {
        return String.format(getString(R.string.account_limit_reached_company), maxAccount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("Record limit was reached");
        setContentView(R.layout.activity_recordlimit);
        
        // Both extras default to 0. An overlimittype of 0 selects the flag-based path below.
        int showFrom = getIntent().getIntExtra("from", 0); 
        int overLimitType = getIntent().getIntExtra("overlimittype", 0); 
        
        Integer maxCustomer = SynchManager.getLimitValue(this, SyncPref.LIMITS_MAX_CUSTOMER);
        Integer maxTransaction = SynchManager.getLimitValue(this, SyncPref.LIMITS_MAX_TRANSACTION);
        Integer maxCompany = SynchManager.getLimitValue(this, SyncPref.LIMITS_MAX_COMPANY);
        boolean customerLimitReached = SynchManager.isCustomerLimitReached(this);
        boolean transactionLimitReached = SynchManager.isTransactionLimitReached(this);
        boolean companyLimitReached = SynchManager.isCompanyLimitReached(this);

        String text = "";
        String text2  = "";
        
        // Codes: 1 means customer, 2 transaction, 3 company. For example, overlimittype 3 gives
        // "Record limit was reached.\n\n" followed by the company message. Any other positive code
        // leaves text empty, so only the prefix shows.
        if ( overLimitType > 0)
        {
            if ( overLimitType == 1 )
                text = customerLimitMessage(maxCustomer);
            if ( overLimitType == 3 )
                text = companyLimitMessage(maxCompany);
            if ( overLimitType == 2 )
                text = transactionLimitMessage(maxTransaction);
            
            text = "Record limit was reached.\n\n" + text;
            setTitle("Sync failed");
        }
        else 
        {
        // When both the customer and transaction limits are reached, "from" chooses a single
        // message (1 customer, 2 transaction, 3 company). Any other value uses the combined
        // resource, which is given all three limits.
        if ( customerLimitReached && transactionLimitReached)
        {
            text = String.format("", 
                                  maxCustomer, 
                                  maxTransaction);  
            switch (showFrom) 
            {
               case 1: //customer
                text = customerLimitMessage(maxCustomer);
                break;
               case 2: //transactions 
                text = transactionLimitMessage(maxTransaction);
                break;
               case 3:  //company
                text = companyLimitMessage(maxCompany);
                break;
               default:
                text = String.format(getString(R.string.account_limit_reached_both_customer_and_transaction), 
                                  maxCustomer, 
                                  maxTransaction, 
                                  maxCompany);  
            }
        } 
        else if ( customerLimitReached )
            text = customerLimitMessage(maxCustomer);
        else if (transactionLimitReached)
            text = transactionLimitMessage(maxTransaction);
        else if (companyLimitReached)
            text = companyLimitMessage(maxCompany);        
        }
        
        // The second text is the same in every branch, even when no limit matched and the first
        // text is empty.
        text2 = getString(R.string.account_limit_reached_remove_msg);

        TextView outputText = (TextView) findViewById(R.id.recordlimit_text);
        TextView outputText2 = (TextView) findViewById(R.id.recordlimit_text2);
        outputText.setText(text);
        outputText2.setText(text2);
    }    

}
