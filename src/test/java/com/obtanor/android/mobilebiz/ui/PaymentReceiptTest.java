/*
 * Drives a customer payment from entry to its receipt outputs under Robolectric. It renames the
 * default company, builds an invoice, saves a 25.50 payment through the payment editor, and reads
 * back the payment's generated number. It then opens the invoice's payments list and fires three
 * context-menu actions on that payment's row. The checks cover the HTML file written to external
 * storage, the toast from the failed PDF upload, and the SMS body inside the chooser. The idle and
 * waitForStart helpers pump the main looper so background work can post its results, and
 * chooseTemplate is a static helper for setting a default print template.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A payment entered on an invoice's payments tab gets its number; with no print style chosen yet,
 * its receipt previews as HTML in the default payment style, and its SMS body
 * carries the company, number, date and amount; its PDF is rendered up to the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentReceiptTest {

    @Test
    public void paymentReceiptPreviewAndSms() throws Exception {
        // The cast relies on the test application being MyApplication, whose data manager is the
        // database every later query uses.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Storage must be granted and shared storage mounted before the receipt file can be
        // written to external storage, which the preview check reads back.
        AppStart.grantStorage(app);
        AppStart.mountSharedStorage(app);
        BizDatabase db = app.getDataManager();
        long companyId = db.getDefaultCompanyId();
        ContentValues names = new ContentValues();
        names.put("co_name", "Dockside Roasters");
        // The company name stored here is the text the HTML and the SMS body are later checked
        // against.
        db.updateCompany(companyId, names);

        // an invoice of Harbor Cafe with a line of 48.50
        long invoiceId = new SalesTestData().document("invoice", 48.5);

        // the payments tab's "add payment" opens the payment editor
        Intent add = new Intent(app, PaymentEditActivity.class);
        add.putExtra("transaction", invoiceId);
        add.putExtra("payment", 0L);
        PaymentEditActivity edit = (PaymentEditActivity) AppStart.start(app, add);
        ((EditText) edit.findViewById(R.id.pay_amount)).setText("25.50");
        // The save is called directly with a null view, and the payments query follows with no
        // looper idle, so the payment and its number must already be stored when this returns.
        edit.onSaveClick(null);
        Cursor payments = db.getCustomerPayments(invoiceId);
        // The invoice had no payments before this one, so the first row is the payment just saved.
        assertTrue(payments.moveToFirst());
        long paymentId = AppUtils.getLongColumn(payments, "_id");
        payments.close();
        Cursor payment = db.queryTransactionPayment(paymentId);
        String number = AppUtils.getStringColumn(payment, "tranid");
        payment.close();
        // The generated number must start with the customer-payment transaction label; the same
        // number is expected later in the HTML and in the SMS body.
        assertTrue(number, number.startsWith(AppUtils.getTransactionLabel(app, "customerpayment")));

        // no print style chosen yet: a fresh install's receipts get the default payment style
        Intent tab = new Intent(app, PaymentsActivity.class);
        tab.putExtra("transaction", invoiceId);
        tab.putExtra("action", 1);
        Activity list = AppStart.start(app, tab);
        // Drains the intents the list screen started while launching, so the next started activity
        // seen afterwards comes from a context-menu action.
        while (shadowOf(list).getNextStartedActivity() != null) {
            // screens started before this one
        }
        // The payment id serves as both the position and the row id of the menu info.
        AdapterView.AdapterContextMenuInfo paymentRow =
                new AdapterView.AdapterContextMenuInfo(null, (int) paymentId, paymentId);
        list.onContextItemSelected(AppStart.contextItem(2, paymentRow));
        // Polled rather than read once, because the chooser may start only after background work
        // has run on the looper.
        assertEquals(Intent.ACTION_CHOOSER, waitForStart(list).getAction());
        // Reads the newest file in the external storage root, which is taken to be the receipt
        // just written.
        String html = AppUtils.readFileText(PrintDocumentsTest.newest(Environment.getExternalStorageDirectory(), null));
        // US short style gives month/day/two-digit year, so the same string must appear in both
        // the HTML and the SMS body.
        String date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(new Date());
        assertTrue(html, html.contains("<h1>" + app.getString(R.string.payment) + "</h1>"));
        assertTrue(html, html.contains("<div>" + number + "</div>"));
        assertTrue(html, html.contains(date));
        assertTrue(html, html.contains("Dockside Roasters"));
        assertTrue(html, html.contains("Harbor Cafe"));
        assertTrue(html, html.contains("25.50"));
        // The receipt names the invoice it pays by that invoice's transaction number, in a table
        // cell.
        assertTrue(html, html.contains("<td>" + StatementHtmlTest.tranId(db, invoiceId) + "</td>"));
        // No payment or transaction placeholder may be left unreplaced in the template output.
        assertFalse(html, html.contains("{PAY.") || html.contains("{TNX."));

        // "Email PDF" renders the receipt and reaches the upload to the PDF service, which no
        // server answers here
        ShadowToast.reset();
        list.onContextItemSelected(AppStart.contextItem(3, paymentRow));
        assertEquals("PDF service cannot be accessed at this time.", PrintDocumentsTest.toast());

        list.onContextItemSelected(AppStart.contextItem(4, paymentRow));
        // The chooser carries the SMS intent inside EXTRA_INTENT, and the body is read from that
        // inner intent.
        Intent sms = waitForStart(list).getParcelableExtra(Intent.EXTRA_INTENT);
        // The body is the company name, a colon, then the number, date and amount separated by
        // single spaces.
        assertEquals("Dockside Roasters: " + number + " " + date + " 25.50", sms.getStringExtra("sms_body"));
    }

    /** In the print templates screen, "Use as default" on the named template, for the type shown. */
    public static void chooseTemplate(MyApplication app, String name, String type) throws Exception {
        Intent intent = new Intent(app, PrintSetupTemplatesActivity.class);
        AppStart.start(app, intent);
        idle();
        // The screen is started twice with an idle after each, and only the second instance is
        // used, after the first start's background work has run.
        PrintSetupTemplatesActivity screen = (PrintSetupTemplatesActivity) AppStart.start(app, intent);
        idle();
        android.widget.GridView grid = (android.widget.GridView) screen.findViewById(android.R.id.list);
        int position = -1;
        // The loop keeps the last match, so with duplicate names the later position wins; if no
        // name matches, position stays -1 and the assertion fails.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((PrintTemplate) grid.getAdapter().getItem(i)).name)) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        screen.onContextItemSelected(AppStart.contextItem(R.id.menu_make_as_default,
                new AdapterView.AdapterContextMenuInfo(null, position, position)));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The type must equal one of the dialog's item texts exactly, and its index is the item
        // clicked.
        int choice = java.util.Arrays.asList(dialog.getItems()).indexOf(type);
        assertTrue(choice >= 0);
        dialog.clickOnItem(choice);
    }

    /**
     * Twenty rounds of a 50 ms sleep followed by a main-looper idle, about one second in all, give
     * background threads time to post results back to the main thread.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls up to 400 times at 50 ms, roughly 20 seconds, and stops at the first started activity;
     * if none appears the test fails.
     */
    private static Intent waitForStart(Activity activity) throws Exception {
        Intent started = null;
        for (int i = 0; started == null && i < 400; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(started);
        return started;
    }
}
