/*
 * Walks one invoice through BizDatabase from start to finish. It inserts a customer and an item
 * for the default company, then an invoice header with no amount, then two lines. It checks that
 * the header's total and the open balance follow the lines, and then follow a payment. The company
 * settings loaded at the start go to every write that takes them.
 */
package com.obtanor.android.mobilebiz.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.core.MyApplication;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A customer, an item and an invoice with two lines, entered through the app's data manager, and
 * a payment against the invoice.
 */
@RunWith(RobolectricTestRunner.class)
public class BizDatabaseTransactionTest {

    @Test
    public void invoiceWithTwoLinesComesBackWithItsTotalAndBalance() {
        BizDatabase db = ((MyApplication) RuntimeEnvironment.getApplication()).getDataManager();
        long companyId = db.getDefaultCompanyId();
        CompanySettings company = db.getCompany(companyId);

        ContentValues customer = new ContentValues();
        customer.put("entityid", "Harbor Cafe");
        customer.put("entitycompany", companyId);
        customer.put("iscustomer", 1);
        customer.put("istaxable", 0);
        customer.put("email", "orders@harborcafe.example");
        // The insert methods return the new row id, so a value above zero means the row was
        // stored.
        long customerId = db.insertEntity(customer);
        assertTrue(customerId > 0);

        ContentValues item = new ContentValues();
        item.put("itemid", "Coffee Beans 1kg");
        item.put("itemcompany", companyId);
        item.put("itemtype", 2);
        item.put("retailprice", 20.0);
        item.put("istaxable", 0);
        long itemId = db.insertItem(item);
        assertTrue(itemId > 0);

        ContentValues invoice = new ContentValues();
        invoice.put("trantype", "invoice");
        invoice.put("entity", customerId);
        invoice.put("trancompany", companyId);
        invoice.put("trandate", AppUtils.formatDate(new Date()));
        invoice.put("tranduedate", AppUtils.formatDate(new Date()));
        invoice.put("trantaxable", 0);
        // The header carries no tranamount; the total checked below can only come from the lines.
        long invoiceId = db.insertTransaction(company, invoice, Boolean.FALSE);
        assertTrue(invoiceId > 0);

        assertTrue(db.addTransactionLine(company, AppStart.documentLine(invoiceId, itemId, 2, 20.0)));
        // 2 at 20.0 is 40.0 and 1 at 8.5 is 8.5, so the invoice must total 48.5.
        assertTrue(db.addTransactionLine(company, AppStart.documentLine(invoiceId, itemId, 1, 8.5)));

        Cursor lines = db.getTransactionLines(invoiceId, companyId);
        assertEquals(2, lines.getCount());
        lines.close();
        Cursor header = db.queryTransactionDetails(invoiceId);
        assertEquals(48.5, AppUtils.getDoubleColumn(header, "tranamount"), 0.001);
        assertEquals(customerId, AppUtils.getLongColumn(header, "entity"));
        header.close();
        // With nothing paid yet, the open balance equals the total.
        assertEquals(48.5, db.computeOpenBalance(invoiceId), 0.001);

        ContentValues payment = new ContentValues();
        // linkid ties the payment to the invoice; insertPayments takes a list, here holding one
        // payment.
        payment.put("linkid", invoiceId);
        payment.put("tranamount", 20.0);
        payment.put("trandate", AppUtils.formatDate(new Date()));
        ArrayList<ContentValues> payments = new ArrayList<ContentValues>();
        payments.add(payment);
        assertTrue(db.insertPayments(payments, company));

        // 48.5 less the 20.0 paid leaves 28.5 open, and getPaidTotal returns the 20.0 of the one
        // linked payment.
        assertEquals(28.5, db.computeOpenBalance(invoiceId), 0.001);
        assertEquals(20.0, db.getPaidTotal(invoiceId), 0.001);
    }
}
