/*
 * Checks the dashboard reminder lists of RemindersActivity with one customer and one document per
 * test. setUp stores a customer with a phone and an e-mail so the call and mail actions have data,
 * and document inserts a document dated and due today in a given status. open starts the list for
 * a type, requires exactly one row and builds that row's context menu; visible reads back the ids
 * of the shown items in menu order. select sends a chosen id for row 0 straight to
 * onContextItemSelected, after which the tests check the started intent or the rows the action
 * stored.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The dashboard's reminder lists (expiring quotes, orders to bill, unpaid invoices): each row's
 * menu holds the actions of its kind of document, and they convert, take a payment, call and
 * e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private Application app;
    private BizDatabase db;
    private long companyId;
    private CompanySettings company;
    private long customerId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        db = ((MyApplication) app).getDataManager();
        companyId = db.getDefaultCompanyId();
        company = db.getCompany(companyId);
        ContentValues customer = new ContentValues();
        customer.put("entityid", "Harbor Cafe");
        customer.put("entitycompany", companyId);
        customer.put("iscustomer", 1);
        customer.put("phone", "555-0101");
        // The phone and e-mail here are the values the call and mail actions must put into their
        // intents.
        customer.put("email", "orders@harborcafe.example");
        customerId = db.insertEntity(customer);
    }

    /** A document of the type due today, in its open status (statusType). */
    private long document(String type, int statusType) {
        ContentValues values = new ContentValues();
        values.put("trantype", type);
        values.put("entity", customerId);
        values.put("trancompany", companyId);
        values.put("trandate", AppUtils.formatDate(new Date()));
        // Both dates are today, which each list opened below must include for its one-row check to
        // pass.
        values.put("tranduedate", AppUtils.formatDate(new Date()));
        // statusType is turned into the company's own status id before it is stored.
        values.put("transtatus", db.getStatusId(companyId, statusType));
        values.put("tranamount", 120.0);
        // Returns the new transaction's id, which the payment test matches against the started
        // intent.
        return db.insertTransaction(company, values, Boolean.TRUE);
    }

    private int count(String type) {
        // Counts a type's rows not marked deleted, to see what a conversion added.
        Cursor cursor = db.getDatabase().rawQuery("select _id from transactions where trantype=? and del!=1",
                new String[] { type });
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Opens the reminder list of the type as the dashboard does and builds the first row's menu. */
    private RemindersActivity open(int type, ContextMenuBuilder menu) throws Exception {
        // The type extra chooses the list; the tests pass 1 with an estimate, 2 with a sales order
        // and 3 with an invoice.
        RemindersActivity list = (RemindersActivity) AppStart.start(app,
                new Intent(app, RemindersActivity.class).putExtra("type", type).putExtra("datefilter", "w+0"));
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        // The menu info carries position 0 and its adapter id, as a long press on the first row
        // would.
        list.onCreateContextMenu(menu, rows, new AdapterView.AdapterContextMenuInfo(null, 0, rows.getAdapter().getItemId(0)));
        return list;
    }

    /**
     * Ids keep the menu's order, so the assertions check both which actions show and in what
     * order.
     */
    private static List<Integer> visible(ContextMenuBuilder menu) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                ids.add(menu.getItem(i).getItemId());
            }
        }
        return ids;
    }

    private static void select(Activity list, ContextMenuBuilder menu, int id) {
        // Row 0's adapter id is read from the list on each call, so it follows whatever the
        // current search leaves.
        list.onContextItemSelected(AppStart.contextItem(id,
                new AdapterView.AdapterContextMenuInfo(null, 0, ((RemindersActivity) list).getListView()
                        .getAdapter().getItemId(0))));
    }

    @Test
    public void expiringQuoteOffersQuoteActionsAndConvertsToAnOrderCallsAndEmails() throws Exception {
        document("estimate", 7);
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        RemindersActivity list = open(1, menu);
        assertEquals(Arrays.asList(R.id.menu_goto_transaction, R.id.menu_goto_customer, R.id.menu_quote_to_order,
                R.id.menu_quote_to_invoice, R.id.menu_quote_to_cashsale, R.id.menu_quote_lost, R.id.menu_adjustdate,
                R.id.menu_call, R.id.menu_sms, R.id.menu_email), visible(menu));
        // The search keeps the rows of the customer typed; the actions below run on the row found.
        ((EditText) list.findViewById(R.id.search_box)).setText("lake");
        assertEquals(0, list.getListView().getAdapter().getCount());
        ((EditText) list.findViewById(R.id.search_box)).setText("harbor");
        // Typed in lower case, harbor still finds Harbor Cafe, so the search ignores case.
        assertEquals(1, list.getListView().getAdapter().getCount());

        select(list, menu, R.id.menu_call);
        Intent dial = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is built from the customer's stored phone.
        assertEquals("tel:555-0101", dial.getDataString());

        select(list, menu, R.id.menu_email);
        Intent mail = shadowOf(list).getNextStartedActivity();
        // The started intent wraps the send intent under EXTRA_INTENT, as a chooser does, so the
        // address is read from the inner one.
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("orders@harborcafe.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        select(list, menu, R.id.menu_quote_to_order);
        // No sales order existed before, so one conversion makes the count 1.
        assertEquals(1, count("salesorder"));
    }

    @Test
    public void orderToBillOffersOrderActionsAndConvertsToAnInvoice() throws Exception {
        document("salesorder", 14);
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        RemindersActivity list = open(2, menu);
        assertEquals(Arrays.asList(R.id.menu_goto_transaction, R.id.menu_goto_customer, R.id.menu_order_to_invoice,
                R.id.menu_order_to_cashsale, R.id.menu_adjustdate, R.id.menu_call, R.id.menu_sms, R.id.menu_email),
                visible(menu));

        select(list, menu, R.id.menu_order_to_invoice);
        // No invoice existed before, so the conversion makes the count 1.
        assertEquals(1, count("invoice"));
    }

    @Test
    public void unpaidInvoiceOffersPaymentAndRecordsOne() throws Exception {
        long invoiceId = document("invoice", 4);
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        RemindersActivity list = open(3, menu);
        assertEquals(Arrays.asList(R.id.menu_goto_transaction, R.id.menu_goto_customer, R.id.menu_accept_payment,
                R.id.menu_adjustdate, R.id.menu_call, R.id.menu_sms, R.id.menu_email), visible(menu));

        select(list, menu, R.id.menu_accept_payment);
        Intent pay = shadowOf(list).getNextStartedActivity();
        assertEquals(PaymentEditActivity.class.getName(), pay.getComponent().getClassName());
        // The payment screen is given the invoice's own id.
        assertEquals(invoiceId, pay.getLongExtra("transaction", -1));

        // Paid in full, the invoice leaves the list of unpaid invoices.
        PaymentEditActivity payment = (PaymentEditActivity) AppStart.start(list, pay);
        ((EditText) payment.findViewById(R.id.pay_amount)).setText("120");
        payment.onPayMethodClick(null);
        // The pay method is taken from the first entry of the dialog the click opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        payment.onSaveClick(null);
        // A payment of 120 on the invoice of 120 leaves 0 open.
        assertEquals(0.0, db.computeOpenBalance(invoiceId), 0.001);
        // Restarting with the list's own intent reloads it, now without the paid invoice.
        list = (RemindersActivity) AppStart.start(app, list.getIntent());
        assertEquals(0, list.getListView().getAdapter().getCount());
    }
}
