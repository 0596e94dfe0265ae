/*
 * Checks that a customer's statement renders into HTML with the right dates, document numbers and
 * running balances, and that the preview menu reaches the PDF upload. The test enters two invoices
 * (48.50 and 30.00) and a 20.00 payment against the first through the data manager. It then opens
 * the statement screen for the customer and reads the statement the screen built from a private
 * field by reflection. It renders that statement with the app's templates. The two static helpers
 * enter an invoice and read back a document number, and other tests reuse them.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.database.CustomerStatement;
import com.obtanor.android.mobilebiz.database.PrintTemplates;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The statement screen of a customer builds the statement of the period, and its document (the
 * HTML that goes to the PDF service) holds the dates, the document numbers and the balances.
 */
@RunWith(RobolectricTestRunner.class)
public class StatementHtmlTest {

    @Test
    public void statementHtmlHoldsDatesNumbersAndBalances() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Storage is granted and shared storage mounted before the data manager or the screen is
        // used.
        AppStart.grantStorage(app);
        AppStart.mountSharedStorage(app);
        BizDatabase db = app.getDataManager();
        long companyId = db.getDefaultCompanyId();
        CompanySettings company = db.getCompany(companyId);

        long customerId = SalesTestData.customer(db, companyId, "Harbor Cafe");
        long first = invoice(db, company, customerId, 48.5);
        long second = invoice(db, company, customerId, 30.0);
        ContentValues payment = new ContentValues();
        payment.put("linkid", first);
        payment.put("tranamount", 20.0);
        payment.put("trandate", AppUtils.formatDate(new Date()));
        ArrayList<ContentValues> payments = new ArrayList<ContentValues>();
        payments.add(payment);
        assertTrue(db.insertPayments(payments, company));

        Intent intent = new Intent(app, CustomerStatementActivity.class);
        intent.putExtra("id", customerId);
        CustomerStatementActivity screen = (CustomerStatementActivity) AppStart.start(app, intent);
        // Reads the screen's private statementData field, which the screen fills when it starts.
        // Renaming that field breaks this test at runtime, not at compile time.
        Field data = CustomerStatementActivity.class.getDeclaredField("statementData");
        data.setAccessible(true);
        // Renders with a "#,##0.00" format, so 58.5 prints as "58.50" and 1234.5 would print as
        // "1,234.50".
        String html = PrintTemplates.renderStatement(screen, db, company,
                PreferenceManager.getDefaultSharedPreferences(app), (CustomerStatement) data.get(screen),
                AppUtils.getStatementTemplatePath(screen), AppUtils.getStatementLineTemplatePath(screen), 1,
                new DecimalFormat("#,##0.00"));

        // Today's date in the US short style (month/day/two-digit year), which is the text each
        // row's date cell must hold.
        String today = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(new Date());
        assertTrue(html, html.contains("<td>" + today + "</td>"));
        assertTrue(html, html.contains("<td>" + tranId(db, first) + "</td>"));
        assertTrue(html, html.contains("<td>" + tranId(db, second) + "</td>"));
        // opening balance, then each document and the payment, down to the closing balance
        assertTrue(html, html.contains("<td class=\"num\">0.00</td></tr>"));
        // The payment row shows 20.00 and the running balance after it: 48.50 + 30.00 − 20.00 =
        // 58.50.
        assertTrue(html, html.contains("<td class=\"num\">20.00</td><td class=\"num\">58.50</td></tr>"));
        // The closing balance is printed in bold and matches the last running balance.
        assertTrue(html, html.contains("<b>58.50</b>"));

        // "Preview PDF" renders it and reaches the upload to the PDF service
        ShadowToast.reset();
        // Menu item 2 is "Preview PDF". The toast that says the PDF service cannot be accessed
        // shows that rendering ran and the upload was attempted.
        shadowOf(screen).clickMenuItem(2);
        assertEquals("PDF service cannot be accessed at this time.", PrintDocumentsTest.toast());
    }

    /** An invoice of the customer dated today, for the amount, entered through the data manager. */
    static long invoice(BizDatabase db, CompanySettings company, long customerId, double amount) {
        // The invoice's date and due date are both today, so it falls inside the statement period
        // the screen builds by default.
        ContentValues values = new ContentValues();
        values.put("trantype", "invoice");
        values.put("entity", customerId);
        values.put("trancompany", company.getUserId());
        values.put("trandate", AppUtils.formatDate(new Date()));
        values.put("tranduedate", AppUtils.formatDate(new Date()));
        values.put("tranamount", amount);
        // Returns the row id the data manager gives the new invoice, which tranId and the
        // payment's linkid use.
        return db.insertTransaction(company, values, Boolean.FALSE);
    }

    /** The document number of the document. */
    static String tranId(BizDatabase db, long id) {
        // Reads the document number from the first row of the transaction's details and closes the
        // cursor before returning it.
        Cursor row = db.queryTransactionDetails(id);
        row.moveToFirst();
        String tranId = AppUtils.getStringColumn(row, "tranid");
        row.close();
        return tranId;
    }
}
