/*
 * Opens a customer's statement from the customer view and checks its summary totals and its
 * customizable line texts. setUp grants storage and builds a fixed history for one customer with
 * the CustomerPaymentsTest helpers. That history is one invoice before this month, two invoices
 * this month, and one payment this month linked to the first of those. Changing the statement's
 * start date moves the earlier invoice from the carried balance into the charges. The customize
 * screen's save and reset are checked against a second company whose stored texts must stay
 * unchanged.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TableLayout;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A customer's statement from the customer's screen: opening balance, charges, credits and closing
 * balance of a date range; its line texts changed on the customize screen; its e-mail template.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerStatementTest {

    private Application app;
    private BizDatabase db;
    private CompanySettings company;
    private long customerId;
    /**
     * The date of the invoice placed before this month, used again to choose a start date just
     * before it.
     */
    private Date earlier;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        db = ((MyApplication) app).getDataManager();
        company = db.getCompany(db.getDefaultCompanyId());
        customerId = CustomerPaymentsTest.entity(db, company, "Harbor Cafe", true);

        // 50 before this month (the statement's default range), 200 and 130 in it, 200 paid in it.
        Calendar before = Calendar.getInstance();
        // Day 1 of this month minus 10 days lands in the previous month, outside the statement's
        // default range.
        before.set(Calendar.DATE, 1);
        before.add(Calendar.DATE, -10);
        earlier = before.getTime();
        CustomerPaymentsTest.document(db, company, "invoice", customerId, earlier, 50);
        long first = CustomerPaymentsTest.document(db, company, "invoice", customerId, new Date(), 200);
        CustomerPaymentsTest.document(db, company, "invoice", customerId, new Date(), 130);
        ContentValues payment = new ContentValues();
        payment.put("trantype", "customerpayment");
        payment.put("entity", customerId);
        payment.put("linkid", first);
        payment.put("tranamount", 200.0);
        payment.put("trandate", AppUtils.formatDateTime(new Date()));
        ArrayList<ContentValues> payments = new ArrayList<ContentValues>();
        payments.add(payment);
        // insertPayments takes a list; this single 200 payment is linked through linkid to the 200
        // invoice and must be accepted.
        assertTrue(db.insertPayments(payments, company));
    }

    private Activity statement() throws Exception {
        Activity view = AppStart.start(app, new Intent(app, ContactViewActivity.class)
                .putExtra("contact", customerId).putExtra("type", 2));
        // Menu item 5 on the customer view opens CustomerStatementActivity.
        shadowOf(view).clickMenuItem(5);
        Activity statement = AppStart.start(app, shadowOf(view).getNextStartedActivity());
        assertEquals(CustomerStatementActivity.class, statement.getClass());
        return statement;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theStatementOfThisMonthCarriesTheEarlierBalanceAndItsStartDateCanChange() throws Exception {
        Activity statement = statement();
        // Default range: 50 carried in, 200 + 130 = 330 charged, 200 credited, giving 50 + 330 -
        // 200 = 180.
        assertEquals("50.00", text(statement, R.id.statement_summary_pastbalance));
        assertEquals("330.00", text(statement, R.id.statement_summary_charges));
        assertEquals("200.00", text(statement, R.id.statement_summary_credits));
        assertEquals("180.00", text(statement, R.id.statement_summary_balance));
        TableLayout lines = (TableLayout) statement.findViewById(R.id.statement_tbl_lines);
        // The table's child count for this month is kept so the widened range can be compared
        // against it.
        int childrenThisMonth = lines.getChildCount();

        // From a start date before the first invoice, all three are charges and nothing is carried.
        ((CustomerStatementActivity) statement).onStartDateClick(null);
        // onStartDateClick shows a DatePickerDialog. It is set to one day before the earlier
        // invoice and confirmed, and idling lets the statement reload.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar start = Calendar.getInstance();
        start.setTime(earlier);
        start.add(Calendar.DATE, -1);
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is carried now; the charges are 50 + 200 + 130 = 380, the balance is still 180,
        // and the table gains one child for the earlier invoice.
        assertEquals("0.00", text(statement, R.id.statement_summary_pastbalance));
        assertEquals("380.00", text(statement, R.id.statement_summary_charges));
        assertEquals("180.00", text(statement, R.id.statement_summary_balance));
        assertEquals(childrenThisMonth + 1, lines.getChildCount());
    }

    @Test
    public void theStatementTextsAreChangedOnTheCustomizeScreenAndItsEmailTemplateOpens() throws Exception {
        // another company, with the statement texts it is given
        ContentValues north = new ContentValues();
        north.put("co_name", "North Branch Ltd");
        // A second company is created, and createStatementTemplates gives it statement texts. Its
        // payment line must equal the app's payment-received string.
        long northId = db.insertCompany(north, true);
        db.createStatementTemplates(app, db.getCompany(northId), false);
        String northPayment = app.getString(R.string.data_stmt_tpl_label_paymentreceived);
        assertEquals(northPayment, db.loadPreferenceMap(northId).get("stmt_line_payment"));

        Activity statement = statement();
        // Menu item 3 opens the customize screen; its save changes the new-sale and
        // payment-received lines.
        shadowOf(statement).clickMenuItem(3);
        Activity customize = AppStart.start(app, shadowOf(statement).getNextStartedActivity());
        assertEquals(CustomerStatementCustomizeActivity.class, customize.getClass());
        ((EditText) customize.findViewById(R.id.stcustomize_line_desc_newsale)).setText("New sale");
        ((EditText) customize.findViewById(R.id.stcustomize_line_desc_payreceived)).setText("Thank you");
        ((CustomerStatementCustomizeActivity) customize).onSaveClick(null);

        statement = statement();
        TableLayout lines = (TableLayout) statement.findViewById(R.id.statement_tbl_lines);
        ArrayList<String> descriptions = new ArrayList<String>();
        // Not every table child holds a line description view, so only the children that have one
        // are collected.
        for (int i = 0; i < lines.getChildCount(); i++) {
            TextView desc = (TextView) lines.getChildAt(i).findViewById(R.id.statement_line_desc);
            if (desc != null) {
                descriptions.add(desc.getText().toString());
            }
        }
        // The list itself is the failure message, so a miss shows every description that was
        // found.
        assertTrue(descriptions.toString(), descriptions.contains("New sale"));
        assertTrue(descriptions.toString(), descriptions.contains("Thank you"));
        // Reset to the defaults; the other company keeps its own texts throughout.
        shadowOf(statement).clickMenuItem(3);
        customize = AppStart.start(app, shadowOf(statement).getNextStartedActivity());
        ((CustomerStatementCustomizeActivity) customize).onResetClick(null);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // onResetClick asks for confirmation first. Confirming and idling resets the fields, after
        // which the payment field shows the default text again and north's stored text is
        // unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(northPayment, ((EditText) customize.findViewById(R.id.stcustomize_line_desc_payreceived)).getText().toString());
        assertEquals(northPayment, db.loadPreferenceMap(northId).get("stmt_line_payment"));

        // Menu item 4 opens EmailTemplateEditActivity, which is started to show that it opens.
        shadowOf(statement).clickMenuItem(4);
        Intent template = shadowOf(statement).getNextStartedActivity();
        assertEquals(EmailTemplateEditActivity.class.getName(), template.getComponent().getClassName());
        AppStart.start(app, template);
    }
}
