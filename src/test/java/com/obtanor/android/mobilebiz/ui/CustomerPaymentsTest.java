/*
 * Checks the two ways of recording a customer payment and the open balances each leaves. setUp
 * creates one customer in the default company for every test. The static entity() and document()
 * helpers insert contacts, and documents with a single line, straight through the data manager;
 * CustomerStatementTest reuses them. Each test reaches the payment screens by following the
 * intents started by the customer view or the document view, then reads computeOpenBalance back
 * after every save or delete.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * A customer's payments: one payment spread over the open invoices from the customer's screen, and
 * one payment added, edited and deleted on an invoice's payments tab.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerPaymentsTest {

    private Application app;
    private BizDatabase db;
    /**
     * The default company's settings, which every insert here is given.
     */
    private CompanySettings company;
    /**
     * The customer created in setUp, which owns every invoice in these tests.
     */
    private long customerId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = ((MyApplication) app).getDataManager();
        company = db.getCompany(db.getDefaultCompanyId());
        customerId = entity(db, company, "Harbor Cafe", true);
    }

    /** A customer (or vendor) entered through the data manager. */
    static long entity(BizDatabase db, CompanySettings company, String name, boolean customer) {
        ContentValues values = new ContentValues();
        values.put("entityid", name);
        values.put("entitycompany", company.getUserId());
        values.put(customer ? "iscustomer" : "isvendor", 1);
        values.put("istaxable", 0);
        return db.insertEntity(values);
    }

    /** A document of the type for the entity, dated as given, with one line of the amount. */
    static long document(BizDatabase db, CompanySettings company, String type, long entityId, Date date,
            double amount) {
        // A new untaxed item of type 2, named and priced from the amount, is inserted first so the
        // line has an item to reference.
        ContentValues item = new ContentValues();
        item.put("itemid", "Service " + amount);
        item.put("itemcompany", company.getUserId());
        item.put("itemtype", 2);
        item.put("retailprice", amount);
        item.put("istaxable", 0);
        long itemId = db.insertItem(item);
        // The document is dated and due on the same date and is not taxable, so its open balance
        // equals the line amount. The line insert must succeed.
        ContentValues values = new ContentValues();
        values.put("trantype", type);
        values.put("entity", entityId);
        values.put("trancompany", company.getUserId());
        values.put("trandate", AppUtils.formatDate(date));
        values.put("tranduedate", AppUtils.formatDate(date));
        values.put("trantaxable", 0);
        long id = db.insertTransaction(company, values, Boolean.FALSE);
        assertTrue(db.addTransactionLine(company, AppStart.documentLine(id, itemId, 1, amount)));
        return id;
    }

    @Test
    public void aPaymentFromTheCustomerScreenIsSpreadOverTheOpenInvoices() throws Exception {
        // Two open invoices, for 100 and 60.
        long first = document(db, company, "invoice", customerId, new Date(), 100);
        long second = document(db, company, "invoice", customerId, new Date(), 60);

        Activity view = AppStart.start(app, new Intent(app, ContactViewActivity.class)
                .putExtra("contact", customerId).putExtra("type", 2));
        // Menu item 2 on the customer view opens PaymentAddActivity.
        shadowOf(view).clickMenuItem(2);
        Intent started = shadowOf(view).getNextStartedActivity();
        assertEquals(PaymentAddActivity.class.getName(), started.getComponent().getClassName());
        Activity add = AppStart.start(app, started);

        // The balance shown is the sum of the open invoices: 100 + 60 = 160.00.
        assertEquals("160.00", ((TextView) add.findViewById(R.id.pay_balanceamount)).getText().toString());
        // Clicks the view whose id is built from the first invoice's id, and takes the paid field
        // built the same way from the second invoice's id.
        add.findViewById(300000 + (int) first).performClick();
        EditText secondPaid = (EditText) add.findViewById(200000 + (int) second);
        assertTrue((secondPaid.getInputType() & InputType.TYPE_CLASS_NUMBER) != 0);
        secondPaid.performClick();
        // A lone "." is typed before "25", so the screen has to handle text that is not yet a
        // number. With the first invoice paid in full by its click, the applied total is 100 + 25
        // = 125.00.
        secondPaid.setText(".");
        secondPaid.setText("25");
        assertEquals("125.00", ((TextView) add.findViewById(R.id.pay_applyamount)).getText().toString());

        ((PaymentAddActivity) add).onSaveClick(null);
        // Saving leaves first at 100 - 100 = 0 and second at 60 - 25 = 35.
        assertEquals(0.0, db.computeOpenBalance(first), 0.001);
        assertEquals(35.0, db.computeOpenBalance(second), 0.001);
        // The save then goes back to the contact view, opened on its payments tab.
        Intent back = shadowOf(add).getNextStartedActivity();
        assertEquals(ContactViewActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("payments", back.getStringExtra("tab"));
    }

    @Test
    public void aPaymentOnAnInvoiceIsAddedEditedAndDeletedFromItsPaymentsTab() throws Exception {
        long invoice = document(db, company, "invoice", customerId, new Date(), 80);
        // Storage is granted before SalesViewActivity opens.
        AppStart.grantStorage(app);
        android.app.TabActivity view = (android.app.TabActivity) AppStart.start(app,
                new Intent(app, SalesViewActivity.class).putExtra("transaction", invoice));
        // The payments tab's content intent is kept so the tab can be reopened after each change
        // with freshly loaded totals.
        Intent tab = shadowOf(shadowOf(view.getTabHost()).getSpecByTag("payments")).getContentAsIntent();
        Activity payments = AppStart.start(app, tab);

        View add = payments.findViewById(R.id.pay_addbtn);
        // performClick returns true only if a click listener handled the tap.
        assertTrue(add.performClick());
        Intent started = shadowOf(payments).getNextStartedActivity();
        assertEquals(PaymentEditActivity.class.getName(), started.getComponent().getClassName());
        Activity edit = AppStart.start(app, started);
        EditText amount = (EditText) edit.findViewById(R.id.pay_amount);
        // A new payment defaults to the whole open balance, 80.
        assertEquals(80.0, Double.parseDouble(amount.getText().toString()), 0.001);
        amount.setText("30");
        ((PaymentEditActivity) edit).onSaveClick(null);
        // 80 - 30 = 50 is left open.
        assertEquals(50.0, db.computeOpenBalance(invoice), 0.001);

        payments = AppStart.start(app, tab);
        // The row holding pay_balance carries the paid-amount label and 30.00, and the row holding
        // pay_totalpaid carries the balance label and 50.00.
        assertEquals(app.getString(R.string.data_tpl_txt_pay_paidamt), label(payments, R.id.pay_balance));
        assertEquals("30.00", ((TextView) payments.findViewById(R.id.pay_balance)).getText().toString());
        assertEquals(app.getString(R.string.data_tpl_txt_pay_balance), label(payments, R.id.pay_totalpaid));
        assertEquals("50.00", ((TextView) payments.findViewById(R.id.pay_totalpaid)).getText().toString());

        android.widget.ListView list = ((PaymentsActivity) payments).getListView();
        // The first payment row comes after the list's header views, so its position equals the
        // header count. Clicking it opens the payment editor.
        int row = list.getHeaderViewsCount();
        long paymentId = list.getAdapter().getItemId(row);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, paymentId);
        edit = AppStart.start(app, shadowOf(payments).getNextStartedActivity());
        amount = (EditText) edit.findViewById(R.id.pay_amount);
        // Editing replaces the amount rather than adding to it: 80 - 45 = 35, not 80 - 30 - 45.
        assertEquals(30.0, Double.parseDouble(amount.getText().toString()), 0.001);
        amount.setText("45");
        ((PaymentEditActivity) edit).onSaveClick(null);
        assertEquals(35.0, db.computeOpenBalance(invoice), 0.001);

        payments = AppStart.start(app, tab);
        list = ((PaymentsActivity) payments).getListView();
        // Context item 5 on that row deletes the payment. The menu info has no view, only the
        // position and the id, and the invoice returns to 80 open.
        payments.onContextItemSelected(AppStart.contextItem(5,
                new android.widget.AdapterView.AdapterContextMenuInfo(null, row, paymentId)));
        assertEquals(80.0, db.computeOpenBalance(invoice), 0.001);
    }

    private static String label(Activity activity, int valueId) {
        // The label is taken as the first child of the row that holds the value view.
        android.view.ViewGroup row = (android.view.ViewGroup) activity.findViewById(valueId).getParent();
        return ((TextView) row.getChildAt(0)).getText().toString();
    }
}
