/*
 * Shows one customer or vendor record as a tabbed screen and offers the actions allowed on it.
 * onCreate reads the record id, type and starting tab from the intent extras, then setupTabs adds
 * the info tab and calls loadCustomer. loadCustomer fills the views from one database row and may
 * replace entityType based on the record's customer and vendor flags. The later tab builders, the
 * action bar title and the options menu all branch on that final entityType. Menu item ids are
 * shared between onCreateOptionsMenu and onOptionsItemSelected, and the public/private toggle runs
 * through dialog 4 into finishUpdate, which reopens the screen.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseTabActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPrompt;

import java.util.Calendar;
import java.util.Date;

public class ContactViewActivity extends BaseTabActivity {

    /**
     * Database id read from the "contact" extra; every tab intent and menu action is keyed on it.
     */
    private long entityId;
    /**
     * The code uses 2 for customer and 1 for vendor (see the titles in setupTabs); any other value
     * gets the generic contact title and no type-specific tabs or menu items. Starts from the
     * "type" extra and may be overwritten by loadCustomer.
     */
    private int entityType;
    /**
     * Tag of the tab to select after all tabs exist: one of "info", "sales", "purchases",
     * "payments", "projects" or "notes".
     */
    private String initialTab;
    /**
     * Read from the "isp" column; picks the warning text in dialog 4 and the
     * make-public/make-private menu label, and finishUpdate writes its inverse.
     */
    private boolean isPublic;
    private boolean isCustomer;
    private boolean isVendor;
    /**
     * Device contact id from the "contactid" column; when blank the phone-contact button is hidden
     * and onPhoneContactClick does nothing.
     */
    private String phoneContactId;
    /**
     * Value of the "entityid" column, shown as the record name and stored in the recent-records
     * list by onCreate.
     */
    private String entityCode;
    /**
     * Trimmed creator name, substituted into the public-record warning in onCreateDialog.
     */
    private String createdBy;

    /**
     * Added for every entity type, always last. The type goes out as a string, e.g. 2 becomes "2".
     * The tag "notes" must match the one onActivityResult selects after a note is saved.
     */
    private void addNotesTab() {
        final TabHost tabHost = getTabHost();
        Intent intent;
        intent = new Intent().setClass(this, NotesListActivity.class);
        intent.putExtra("recordid", entityId);
        intent.putExtra("recordtype", "" + entityType);
        tabHost.addTab(tabHost.newTabSpec("notes").setIndicator(
                createTabIndicator(R.string.notes_lbl)).setContent(intent));
    }

    /**
     * Both branches use the tag "payments", and since entityType holds one value at most one tab
     * is added; type 2 gets customer payments, type 1 vendor payments, any other type none.
     */
    private void addPaymentsTab() {
        if (entityType == 2) {
            final TabHost tabHost = getTabHost();
            Intent intent = new Intent().setClass(this,
                    CustomerPaymentsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("entity", entityId);
            tabHost.addTab(tabHost.newTabSpec("payments")
                    .setIndicator(createTabIndicator(R.string.payments_hdr)).setContent(intent));
        }
        if (entityType == 1) {
            final TabHost tabHost = getTabHost();
            Intent intent = new Intent().setClass(this,
                    VendorPaymentsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("entity", entityId);
            tabHost.addTab(tabHost.newTabSpec("payments")
                    .setIndicator(createTabIndicator(R.string.payments_hdr)).setContent(intent));
        }
    }

    /**
     * Added only when feature 1 is enabled for the company and the record is shown as a customer.
     */
    private void addProjectsTab() {
        if (AppUtils.isFeatureEnabled(1,
                company, preferences) && entityType == 2) {
            final TabHost tabHost = getTabHost();
            Intent intent = new Intent().setClass(this,
                    CustomerProjectsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("entity", entityId);
            tabHost.addTab(tabHost.newTabSpec("projects")
                    .setIndicator(createTabIndicator(R.string.projects_lbl))
                    .setContent(intent));
        }
    }

    /**
     * Vendors only; the "trantype" extra limits the list to purchase orders.
     */
    private void addPurchasesTab() {
        if (entityType == 1) {
            final TabHost tabHost = getTabHost();
            Intent intent = new Intent().setClass(this,
                    VendorPurchasesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("entity", entityId);
            intent.putExtra("trantype", "purchaseorder");
            tabHost.addTab(tabHost.newTabSpec("purchases").setIndicator(
                    createTabIndicator(R.string.vendor_tab_purchases)).setContent(intent));
        }
    }

    /**
     * Customers only; shares the "entity" extra key with the payments and projects tabs.
     */
    private void addSalesTab() {
        if (entityType == 2) {
            final TabHost tabHost = getTabHost();
            Intent intent = new Intent().setClass(this,
                    CustomerSalesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("entity", entityId);
            tabHost.addTab(tabHost.newTabSpec("sales").setIndicator(
                    createTabIndicator(R.string.customer_tab_sales)).setContent(intent));
        }
    }

    /**
     * Reads the record's single row and fills the info tab's views, so it needs setContentView
     * done first. It checks existence, then editability; each failure closes the cursor, shows a
     * toast and finishes, returning from this method only. On success it also sets entityCode,
     * isPublic, isCustomer, isVendor, phoneContactId, createdBy and possibly entityType.
     */
    private void loadCustomer() {

        final Cursor customer = dataManager.findCustomerDetails(entityId,
                company.getUserId());

        // moveToFirst returns false when the query found no row.
        if (!customer.moveToFirst()) {
            AppUtils.showToast(this, "Customer does not exist.");
            customer.close();
            finish();
            return;
        }

        if (!dataManager.isEntityEditable(entityId)) {
            AppUtils.showToast(this, "Customer is not accessible.");
            customer.close();
            finish();
            return;
        }

        entityCode = AppUtils.getStringColumn(customer, "entityid");
        final boolean isCompany = AppUtils.getBooleanColumn(customer,
                "iscompany");
        isPublic = AppUtils.getBooleanColumn(customer, "isp");

        isCustomer = AppUtils.getBooleanColumn(customer,
                "iscustomer");
        isVendor = AppUtils.getBooleanColumn(customer, "isvendor");

        // With both flags set this becomes the customer label, " / ", then the vendor label; with
        // one flag just that label; with neither it stays empty.
        String typeText = "";
        if (isCustomer) {
            typeText += getString(R.string.customer);
        }
        if (isVendor) {
            typeText += (AppUtils.isNotBlank(typeText) ? " / " : "");
            typeText += getString(R.string.vendor);
        }

        // Only a record that is exactly one kind forces the type; when both or neither flags are
        // set entityType keeps the value from the extra, so a customer-and-vendor record is shown
        // as whichever type the caller asked for.
        if (!isCustomer && isVendor) {
            entityType = 1;
        }
        if (isCustomer && !isVendor) {
            entityType = 2;
        }

        final TextView label_type = (TextView) findViewById(R.id.customerview_type);
        final TextView label = (TextView) findViewById(R.id.customerview_name);
        final TextView labelIsCompany = (TextView) findViewById(R.id.customerview_iscompany);
        final TextView labelIsPublic = (TextView) findViewById(R.id.customerview_ispublic);

        label.setText(entityCode);
        labelIsCompany.setText(isCompany ? "Company" : "Individual");
        labelIsPublic.setText(isPublic ? "Yes" : "No");

        final boolean isTaxable = AppUtils.getBooleanColumn(customer,
                "istaxable");

        final String taxCode = AppUtils.getStringColumn(customer,
                "name");

        phoneContactId = AppUtils.getStringColumn(customer,
                "contactid");

        if (AppUtils.isBlank(phoneContactId)) {
            AppUtils.setViewVisible(this, R.id.customerview_phonecontactbtn,
                    false);
        }

        final String entityExternalId = AppUtils.getStringColumn(customer,
                "entityexternalid");
        final String email = AppUtils
                .getStringColumn(customer, "email");
        final String phone = AppUtils
                .getStringColumn(customer, "phone");
        final String billto = AppUtils
                .getStringColumn(customer, "billto");

        final Calendar lastUpdated = AppUtils.getDateCalendarColumn(customer,
                "lastupdated");

        final Calendar dateCreated = AppUtils.getDateCalendarColumn(customer,
                "datecreated");

        final String lastUpdatedDate = lastUpdated != null ? AppUtils
                .formatDate(company, lastUpdated.getTime()) : "";
        final String dateCreatedDate = dateCreated != null ? AppUtils
                .formatDate(company, dateCreated.getTime()) : "";

        createdBy = AppUtils.getStringColumn(customer, "CREATEDBY");
        createdBy = AppUtils.trimOrEmpty(createdBy);
        String lastUpdatedBy = AppUtils.getStringColumn(customer,
                "LASTUPDATEDBY");
        lastUpdatedBy = AppUtils.trimOrEmpty(lastUpdatedBy);

        final String pl_name = AppUtils.getStringColumn(customer,
                "pl_name");
        final double pl_pct = AppUtils.getDoubleColumn(customer,
                "pl_pct");

        // Name, two spaces, formatDecimal's rendering of the percentage, then "%"; the row's
        // pl_name and pl_pct are combined even when the price-level row is later hidden for
        // vendors.
        final String pricelevel = pl_name + "  " + AppUtils.formatDecimal(pl_pct) + "%";

        final String termdays = AppUtils.getStringColumn(customer,
                "termdays");

        // Blank termdays gives the not-set label, "0" gives the same-day label, and e.g. "30"
        // gives "30 " plus the days label. Integer.parseInt throws NumberFormatException on
        // non-numeric text.
        String terms = "";
        if (AppUtils.isBlank(termdays)) {
            terms = getString(R.string.notset);
        } else {
            final int nTermDays = Integer.parseInt(termdays);
            if (nTermDays == 0) {
                terms = getString(R.string.data_terms_sameday);
            } else {
                terms = termdays + " " + getString(R.string.days);
            }
        }

        final TextView labelAddress = (TextView) findViewById(R.id.customerview_address);
        final TextView labelTaxable = (TextView) findViewById(R.id.customerview_taxable);
        final TextView labelPhoneNo = (TextView) findViewById(R.id.customerview_phoneno);
        final TextView labelEmail = (TextView) findViewById(R.id.customerview_email);
        final TextView labelPriceLevel = (TextView) findViewById(R.id.customerview_pricelevel);
        final TextView labelTerms = (TextView) findViewById(R.id.customerview_terms);

        final TextView systemInternalId = (TextView) findViewById(R.id.system_internalid);
        final TextView systemExternalId = (TextView) findViewById(R.id.system_externalid);
        final TextView systemLastUpdated = (TextView) findViewById(R.id.system_lastupdatedby);
        final TextView systemCreated = (TextView) findViewById(R.id.system_createdby);

        isPublic = AppUtils.getBooleanColumn(customer, "isp");
        // Last column read; everything after uses the local copies, so no cursor access may follow
        // this line.
        customer.close();

        labelAddress.setText(AppUtils.isBlank(billto) ? getString(R.string.none) : AppUtils.trimOrEmpty(billto));

        String taxable = getString(R.string.no);
        if (isTaxable) {
            taxable = getString(R.string.yes)
                    + (AppUtils.isNotBlank(taxCode) ? " ("
                            + AppUtils.trimOrEmpty(taxCode) + ")" : "");
        }
        labelTaxable.setText(taxable);
        labelPhoneNo.setText(AppUtils.isBlank(phone) ? getString(R.string.none) : phone);
        labelEmail.setText(AppUtils.isBlank(email) ? getString(R.string.none) : email);
        labelPriceLevel.setText(pricelevel);
        labelTerms.setText(terms);

        label_type.setText(typeText);

        // The internal id shown is the numeric row id, not entityCode.
        systemInternalId.setText("" + entityId);
        systemExternalId.setText(entityExternalId);
        systemLastUpdated.setText(lastUpdatedBy + " " + lastUpdatedDate);
        systemCreated.setText(createdBy + " " + dateCreatedDate);

        // This tests isVendor rather than entityType, so a customer-and-vendor record viewed as a
        // customer still hides the price-level and public rows and shows vendor custom fields.
        if (isVendor) {
            AppUtils.setViewVisible(this, R.id.customerview_pricelevel_row,
                    false);
            AppUtils.setViewVisible(this, R.id.customerview_ispublic_row,
                    false);

            AppUtils.showCustomFields(this, entityId,
                    "vendor", 3,
                    dataManager, numberFormat, company);
        } else {
            AppUtils.showCustomFields(this, entityId,
                    "customer", 3,
                    dataManager, numberFormat, company);
        }
    }

    /**
     * Adds "info" first so it is the default tab, then loads the record; the title is set after
     * loadCustomer so it reflects any entityType change that loadCustomer made.
     */
    private void setupTabs() {
        TabHost tabHost = getTabHost();

        tabHost.addTab(tabHost
                .newTabSpec("info")
                .setIndicator(createTabIndicator(R.string.customer_tab_info))
                .setContent(R.id.customerview_details));

        loadCustomer();

        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        if (entityType == 2) {
            actionBar.setTitle(R.string.title_customer);
        } else if (entityType == 1) {
            actionBar.setTitle(R.string.title_vendor);
        } else {
            actionBar.setTitle(R.string.title_contact);
        }
    }

    /**
     * Invoked from the yes button of dialog 4. Writes the inverse of the current public flag,
     * reports the outcome, then opens a new view of the same record with no starting tab and
     * finishes this one, so the new screen rebuilds its menu and labels from the updated row.
     */
    public void finishUpdate() {
        final boolean changeSuccess = dataManager.setFlag("entity",
                entityId, !isPublic);

        AppUtils.showToast(this, getString(changeSuccess ? R.string.record_update_success_msg
                : R.string.record_update_failed_msg));

        AppUtils.openContactView(this, entityId, entityType, null);

        finish();
    }

    /**
     * Forwards every result to keyHandler first. Request code 1 is the one passed to openNoteEdit
     * from menu item 3, so a successful note edit brings the notes tab to the front.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (keyHandler != null) {
            keyHandler.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 1) {
            if (requestCode == 1
                    && resultCode == RESULT_OK) {
                getTabHost().setCurrentTabByTag("notes");
            }
        }
    }

    /**
     * Replaces the default back handling; SyncPrompt decides on syncing and finishes the activity
     * itself.
     */
    @Override
    public void onBackPressed() {
        SyncPrompt syncPrompt = new SyncPrompt(this);
        syncPrompt.syncAndFinish();
    }

    /**
     * The theme is applied before super.onCreate and setContentView so the inflated views use it.
     * setupTabs must run before the other tab builders because it settles entityType, and the
     * builders add tabs in order: info, sales, purchases, payments, projects, notes. initialTab is
     * applied only after every tab exists so its tag can be found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_view);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));

        final Bundle extras = getIntent().getExtras();
        // Without extras, entityId and entityType stay 0, so the lookup in loadCustomer decides
        // whether the screen survives.
        if (extras != null) {
            entityId = extras.getLong("contact");
            entityType = extras.getInt("type");
            initialTab = extras.getString("tab");
        }

        setupTabs();
        addSalesTab();
        addPurchasesTab();
        addPaymentsTab();
        addProjectsTab();
        addNotesTab();

        if (AppUtils.isNotBlank(initialTab)) {
            getTabHost().setCurrentTabByTag(initialTab);
        }

        createKeyHandler(this, 12);

        // Uses entityCode set by loadCustomer as the recent record's label, with the current time.
        AppUtils.addRecentRecord(preferences, new RecordRef(
                "customer", "" + entityId, entityCode,
                new Date()), company.getUserId());

    }

    /**
     * Builds only dialog 4, the public/private confirmation; other ids fall through to the
     * default. The message is picked from isPublic when the dialog is built, and Android reuses a
     * managed dialog once created, but finishUpdate closes this activity after any change. Cancel
     * only dismisses.
     */
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle args) {
        final String privateText = getString(R.string.customer_private_warning);
        final String publicText = getString(R.string.customer_public_warning,
                createdBy);

        switch (id) {
        case 4:
            return new AlertDialog.Builder(this)
                    .setMessage(
                            (isPublic ? publicText : privateText)
                                    + "\n\n"
                                    + getString(R.string.customer_continue_question))
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialoginterface, int i) {
                                    finishUpdate();
                                }
                            })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialoginterface, int i) {
                                    // do nothing
                                }
                            }).create();
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * Item ids here must match the cases in onOptionsItemSelected. An edit submenu is always shown
     * as an action icon; item 15, the public toggle, appears for customers only, labelled by
     * isPublic. Items 11 and 12, which switch views, appear only for records that are both
     * customer and vendor.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        SubMenu editMenu = menu.addSubMenu(R.string.action_edit_lbl);
        MenuItem editIcon = editMenu.getItem();
        editIcon.setIcon(R.drawable.actbar_content_edit);
        editIcon.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        editMenu.add(0, 14, 0, R.string.customer_edit_record_menu);

        if (isCustomer) {
            editMenu.add(
                    0,
                    15,
                    0,
                    getString(isPublic ? R.string.customer_make_private_menu
                            : R.string.customer_make_public_menu));
        }

        // Order 3 places this submenu after the edit submenu; items added below depend on
        // entityType.
        SubMenu moreMenu = menu.addSubMenu(Menu.NONE, 0, 3, "More");
        MenuItem moreIcon = moreMenu.getItem();
        moreIcon.setIcon(R.drawable.actbar_navigation_expand);
        moreIcon.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (isCustomer && isVendor) {
            moreMenu.add(0, 11, 0, R.string.list_customerview_switch_tocustomer);
            moreMenu.add(0, 12, 0, R.string.list_customerview_switch_tovendor);
        }

        // Customer actions; the four transaction types go into a nested submenu with id 1, which
        // onOptionsItemSelected has no case for and simply consumes.
        if (entityType == 2) {
            SubMenu addMenu = moreMenu.addSubMenu(Menu.NONE, 1, 0,
                    R.string.list_customerview_add_transaction_customer);
            moreMenu.add(0, 2, 0,
                    R.string.list_customerview_accept_payment);
            moreMenu.add(0, 5, 0,
                    R.string.list_customerview_send_statement);
            moreMenu.add(0, 3, 0,
                    R.string.list_customerview_add_notes);

            // For customers the custom-fields item appears only on the default sync device, while
            // vendors get it unconditionally below.
            if (SyncDeviceMatcher.isDefaultDevice(this)) {
                moreMenu.add(0, 4, 0,
                        R.string.list_customerview_customfields);
            }

            addMenu.add(0, 6, 0,
                    R.string.list_customerview_add_quote);
            addMenu.add(0, 7, 0,
                    R.string.list_customerview_add_salesorder);
            addMenu.add(0, 8, 0,
                    R.string.list_customerview_add_cashsale);
            addMenu.add(0, 9, 0,
                    R.string.list_customerview_add_invoice);
        }
        if (entityType == 1) {
            moreIcon.setIcon(R.drawable.actbar_navigation_expand);
            moreIcon.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            moreMenu.add(0, 13, 0,
                    R.string.list_vendorview_add_po);
            moreMenu.add(0, 10, 0,
                    R.string.list_vendorview_pay_vendor);
            moreMenu.add(0, 3, 0,
                    R.string.list_customerview_add_notes);
            moreMenu.add(0, 4, 0,
                    R.string.list_customerview_customfields);
        }
        return true;
    }

    /**
     * Same action as menu item 14.
     */
    @Override
    public void onEditClick(View v) {
        AppUtils.openContactEditWithMode(this, entityId, entityType);
    }

    /**
     * Runs a sync first if SyncPrompt finds one needed, then opens the contact list filtered by
     * the current entityType.
     */
    public void onListClick(View view) {
        SyncPrompt syncPrompt = new SyncPrompt(this);
        syncPrompt.syncIfNeeded(true, new SyncPrompt.CompletionCallback() {
            @Override
            public void onDone() {
                AppUtils.openContacts(ContactViewActivity.this, entityType);
            }
        });
    }

    /**
     * Every id, known or not, reports the selection as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Navigate back to the home screen.
        case android.R.id.home:
            SyncPrompt syncPrompt = new SyncPrompt(this);
            syncPrompt.syncIfNeeded(true, new SyncPrompt.CompletionCallback() {
                @Override
                public void onDone() {
                    AppUtils.restartToHome(ContactViewActivity.this);
                }
            });
            return true;

        // Items 14 through 12 below dispatch to AppUtils openers using entityId; 3 passes request
        // code 1, which onActivityResult watches for.
        case 14:
            AppUtils.openContactEditWithMode(this, entityId, entityType);
            return true;

        case 15:
            // switch customer from 'private' to 'public' and vise-versa.
            showDialog(4);
            return true;

        case 3:
            AppUtils.openNoteEdit(this, entityId, "" + entityType,
                    1);
            return true;

        case 6:
            AppUtils.openEstimateForCustomer(this, entityId);
            return true;
        case 7:
            AppUtils.openSalesOrderForCustomer(this, entityId);
            return true;
        case 13:
            AppUtils.openPurchaseOrderForVendor(this, entityId);
            return true;

        case 9:
            AppUtils.openInvoiceForCustomer(this, entityId);
            return true;
        case 8:
            AppUtils.openCashSaleForCustomer(this, entityId);
            return true;
        case 2:
            AppUtils.openPaymentAdd(this, entityId);
            return true;
        case 10:
            AppUtils.openVendorPaymentAdd(this, entityId);
            return true;
        case 5:
            sendStatement();
            return true;

        // Custom field values are listed under "vendor" for type 1 and under "customer" for any
        // other type.
        case 4:
            if (entityType == 1) {
                AppUtils.openCustomValueList(this, entityId,
                        "vendor", 3);
            } else {
                AppUtils.openCustomValueList(this, entityId,
                        "customer", 3);
            }
            return true;

        // Reopens the same record as a customer (11) or vendor (12), passing the current tab tag
        // so the new screen can select the same tab, then finishes this instance.
        case 11:
            AppUtils.openContactView(this, entityId, 2, getTabHost().getCurrentTabTag());
            finish();
            return true;
        case 12:
            AppUtils.openContactView(this, entityId, 1, getTabHost().getCurrentTabTag());
            finish();
            return true;

        default:
            return true;
        }
    }

    /**
     * Builds the device contact's content URI by appending the stored id to Contacts.CONTENT_URI
     * and lets the user pick the viewing app through a chooser with no title.
     */
    public void onPhoneContactClick(View view) {
        if (AppUtils.isNotBlank(phoneContactId)) {

            // Create the intent to show the contact detail
            final Intent screen = new Intent(Intent.ACTION_VIEW,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, ""
                            + phoneContactId));
            startActivity(Intent.createChooser(screen, null));

        }
    }

    /**
     * Protected and separate from the menu switch, so the statement action for menu item 5 has its
     * own hook.
     */
    protected void sendStatement() {
        AppUtils.openCustomerStatement(this, entityId);
    }

}
