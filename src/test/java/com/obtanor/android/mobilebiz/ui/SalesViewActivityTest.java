/*
 * Drives SalesViewActivity under Robolectric with documents built by SalesTestData, clicking its
 * options-menu items by id and then checking the database through field, getPaidTotal and
 * computeOpenBalance. Each test opens a document with open, which runs the activity through its
 * full setup lifecycle and keeps the controller. A click that starts another screen is followed by
 * reading the next started intent. Screens that return results are started with AppStart.start,
 * driven, and then fed back through receiveResult. Dialogs are answered with answer, which also
 * runs the main looper so the click's work completes before anything is asserted.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * The document view of a sales document: its tabs and the actions of its menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SalesViewActivityTest {

    /**
     * Menu item ids the tests find and click by value. Each must equal the id the screen gives
     * that item, or findItem returns null and clickMenuItem acts on nothing.
     */
    private static final int APPLY_CREDIT = 0x0026;
    private static final int CAPTURE_SIGNATURE = 0x0008;
    private static final int MENU_BILL_EXPENSES = 0x002A;
    private static final int MENU_CHANGE_STATUS = 0x0024;
    private static final int CONVERT_TO_SALES_ORDER = 0x000D;
    private static final int CONVERT_TO_INVOICE = 0x000E;
    private static final int CONVERT_TO_CASH_SALE = 0x000F;
    private static final int GO_TO_CREATED_FROM = 0x0011;
    private static final int GO_TO_CONVERTED_TO = 0x0012;
    private static final int GO_TO_CUSTOMER = 0x0013;
    private static final int MENU_GOTO_TRANLIST = 0x0023;
    private static final int COPY_TRANSACTION = 0x0009;
    private static final int DELETE_TRANSACTION = 0x000a;
    private static final int VOID = 0x0006;
    private static final int CLOSE = 0x0005;
    private static final int REOPEN = 0x0010;
    private static final int APPLY_DISCOUNT = 0x0003;
    private static final int APPLY_TAX = 0x0004;
    private static final int EDIT_MARK_PROCESSED = 0x0007;
    private static final int EDIT_MARK_NOTPROCESSED = 0x000C;
    private static final int MENU_SEND_SMS = 0x0022;

    private SalesTestData data;
    /**
     * Replaced on every open call, so pause and resume in a test act on the document opened last.
     */
    private ActivityController<SalesViewActivity> controller;
    private Application app;
    private BizDatabase db;

    @Before
    public void setUp() {
        // Each test gets a fresh customer, item and company handle, so documents made in one test
        // never count in another.
        data = new SalesTestData();
        app = data.app;
        db = data.db;
    }

    private long document(String type, double... amounts) {
        return data.document(type, amounts);
    }

    private String field(long id, String column) {
        return data.field(id, column);
    }

    private Menu menu(Activity activity) {
        return SalesTestData.menu(activity);
    }

    /**
     * setup() runs create, start, resume and makes the window visible, so the menu and views can
     * be inspected at once.
     */
    private SalesViewActivity open(long id) {
        Intent intent = new Intent(app, SalesViewActivity.class);
        intent.putExtra("transaction", id);
        controller = Robolectric.buildActivity(SalesViewActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void documentViewShowsItsTabsAndEachTabStarts() throws Exception {
        long id = document("invoice", 20.0, 8.5);
        SalesViewActivity view = open(id);
        // Robolectric's TabActivity hands out a TabHost of its own, outside the layout, that keeps
        // the specs and starts no activity: the layout's strip gets the indicators as the real
        // TabHost.addTab adds them, and each tab is started with the intent it was given.
        TabHost host = view.getTabHost();
        // Indicators are moved into this strip from the specs kept by Robolectric's TabHost,
        // because that host is not part of the layout.
        TabWidget strip = (TabWidget) view.findViewById(android.R.id.tabs);
        String[] tags = {"saleitems", "payments", "details", "notes"};
        for (String tag : tags) {
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getSpecByTag(tag));
            View indicator = spec.getIndicatorAsView();
            ((ViewGroup) indicator.getParent()).removeView(indicator);
            // Zero width with weight 1 lets the four indicators share the strip's width equally.
            indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            strip.addView(indicator);
            Intent intent = spec.getContentAsIntent();
            // Tabs carry the document id under either "transaction" or "recordid". The
            // "transaction" value is read with the "recordid" value as its fallback, and 0 when
            // neither is present.
            assertEquals(id, intent.getLongExtra("transaction", intent.getLongExtra("recordid", 0)));
            // Each tab screen is started on its own with its intent. A tab that finishes during
            // start-up means it rejected the document id.
            Activity tab = AppStart.start(app, intent);
            assertTrue(tag, !tab.isFinishing());
        }
        // The strip is visible only once the indicators sit in it and the window is laid out.
        assertTrue(strip.isShown());
        // Native graphics mode, set on the class, makes this screenshot actually render.
        AppStart.savePng(view, new File("target/sales-view.png"));
        // All texts in the window, so the customer name and the tab captions can be checked as
        // displayed.
        List<String> texts = AppStart.texts(view.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Harbor Cafe"));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.tab_transaction_items)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.payments_hdr)));
    }

    @Test
    public void applyCreditMovesTheCustomersCreditAndWithoutCreditRecordsNothing() throws Exception {
        long id = document("invoice", 20.0, 8.5);
        SalesViewActivity view = open(id);
        assertNotNull(menu(view).findItem(APPLY_CREDIT));
        // First click, before any credit exists: nothing is paid, one toast explains why, and no
        // screen is started.
        shadowOf(view).clickMenuItem(APPLY_CREDIT);
        assertEquals(0.0, db.getPaidTotal(id), 0.001);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.tnx_menu_apply_credit_none_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(view).getNextStartedActivity());

        // Another invoice of 10 paid 50 leaves a credit of 40: 28.5 of it moves onto this one.
        long overpaid = document("invoice", 10.0);
        // A payment linked to the overpaid invoice. Paying 50 against its 10 leaves 40 of the
        // customer's money as credit.
        ContentValues payment = new ContentValues();
        payment.put("linkid", overpaid);
        payment.put("tranamount", 50.0);
        payment.put("trandate", AppUtils.formatDate(new Date()));
        ArrayList<ContentValues> payments = new ArrayList<ContentValues>();
        payments.add(payment);
        assertTrue(db.insertPayments(payments, data.company));
        // Second click. The document's 28.5 is smaller than the 40 credit, so it is paid in full.
        shadowOf(view).clickMenuItem(APPLY_CREDIT);
        assertEquals(0.0, db.computeOpenBalance(id), 0.001);
        assertEquals(28.5, db.getPaidTotal(id), 0.001);
        // The overpaid invoice's paid total falls from 50 to 50 - 28.5 = 21.5, and its open
        // balance becomes 10 - 21.5 = -11.5.
        assertEquals(21.5, db.getPaidTotal(overpaid), 0.001);
        assertEquals(-11.5, db.computeOpenBalance(overpaid), 0.001);
        // Even with less paid than before, the overpaid invoice still shows as fully paid.
        assertEquals(app.getString(R.string.data_statustype_invoice_fullypaid), field(overpaid, "name"));
        // After applying credit the view starts itself again for the same document. That start is
        // run here, and the status is then checked in the database.
        SalesViewActivity reopened = (SalesViewActivity) AppStart.start(app, shadowOf(view).getNextStartedActivity());
        assertEquals(id, reopened.getIntent().getLongExtra("transaction", 0));
        assertEquals(app.getString(R.string.data_statustype_invoice_fullypaid), field(id, "name"));
    }

    @Test
    public void signatureDrawnOnThePadIsStoredWithTheDocument() throws Exception {
        long id = document("cashsale", 12.0);
        SalesViewActivity view = open(id);
        // Signature capture is offered on a cash sale.
        assertTrue(menu(view).findItem(CAPTURE_SIGNATURE).isVisible());
        shadowOf(view).clickMenuItem(CAPTURE_SIGNATURE);
        // The pad is started for a result, and the same request intent must be used later so
        // receiveResult matches it.
        Intent request = shadowOf(view).getNextStartedActivityForResult().intent;
        SignatureActivity pad = (SignatureActivity) AppStart.start(app, request);

        // A stroke as a finger draws it, then Save.
        ViewGroup body = (ViewGroup) pad.findViewById(R.id.body);
        // The test takes the body's last child as the drawing surface.
        View sheet = body.getChildAt(body.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        // One stroke from (20,40) through (80,60) to (140,30), with times 10 ms apart so it reads
        // as a moving finger.
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 140, 30, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 140, 30, 0));
        // Item 2 of the pad's menu saves, which finishes the pad with RESULT_OK and the file path
        // under "path".
        shadowOf(pad).clickMenuItem(2);
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        Intent result = shadowOf(pad).getResultIntent();
        File image = new File(result.getStringExtra("path"));
        byte[] jpeg = java.nio.file.Files.readAllBytes(image.toPath());
        Bitmap signed = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The stroke's start point (20,40) is dark (red below 128), while (20,200), away from the
        // stroke, stays light (red above 200). Together they show the ink was saved to the JPEG.
        assertTrue(Color.red(signed.getPixel(20, 40)) < 128);
        assertTrue(Color.red(signed.getPixel(20, 200)) > 200);

        // Feeding the pad's result back stores the path and a signing date on the document.
        shadowOf(view).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals(image.getPath(), field(id, "signpath"));
        assertTrue(AppUtils.isNotBlank(field(id, "signdate")));
    }

    @Test
    public void expensesFromTheCompanionAppBecomeLinesGroupedByCategory() throws Exception {
        // The companion expenses app is installed: it answers the EXPENSES action.
        ResolveInfo expensesApp = new ResolveInfo();
        expensesApp.activityInfo = new ActivityInfo();
        expensesApp.activityInfo.packageName = "com.obtanor.atworkseries";
        expensesApp.activityInfo.name = "ExpensesActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.obtanor.atworkseries.EXPENSES"), expensesApp);

        // The import's background work runs inside the test.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });

        long id = document("invoice", 20.0);
        SalesViewActivity view = open(id);
        assertNotNull(menu(view).findItem(MENU_BILL_EXPENSES));
        shadowOf(view).clickMenuItem(MENU_BILL_EXPENSES);
        // The request names what the companion app should do under the ACTION extra.
        Intent ask = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals("com.obtanor.atworkseries.ACTION_GET_EXPENSES", ask.getStringExtra("ACTION"));

        // The companion app answers with three expenses, two of them travel.
        ArrayList<ContentValues> expenses = new ArrayList<ContentValues>();
        // Each expense is given as a bundle of id, category and amount, built by expense.
        expenses.add(expense("e1", "Travel", 50.0));
        expenses.add(expense("e2", "Meals", 12.0));
        expenses.add(expense("e3", "Travel", 30.0));
        shadowOf(view).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("EXPENSES", expenses));

        // The options: a new item "Billable expenses", 10% cost added, grouped by category.
        Intent optionsIntent = shadowOf(view).getNextStartedActivityForResult().intent;
        ExpenseAddOptions options = (ExpenseAddOptions) AppStart.start(app, optionsIntent);
        ((EditText) options.findViewById(R.id.expense_item)).setText("Billable expenses");
        ((EditText) options.findViewById(R.id.expense_cost)).setText("10");
        ((CheckBox) options.findViewById(R.id.expense_group)).setChecked(true);
        // Save finishes the options screen with RESULT_OK and its choices in the result intent.
        options.findViewById(R.id.btn_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        shadowOf(view).receiveResult(optionsIntent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        // Lets posted work, such as the task's completion, run before the lines are counted.
        ShadowLooper.idleMainLooper();

        Cursor lines = db.getTransactionLines(id, data.company.getUserId());
        // Three lines: the original 20.0 line plus one line per category, because grouping was
        // checked.
        assertEquals(3, lines.getCount());
        lines.close();
        // Travel is 50 + 30 = 80, plus 10% = 88. Meals is 12, plus 10% = 13.2. With the original
        // line the total is 20 + 88 + 13.2 = 121.2.
        assertEquals(20.0 + 88.0 + 13.2, Double.parseDouble(field(id, "tranamount")), 0.001);
        // After the import the view starts itself again to show the new lines.
        assertEquals(SalesViewActivity.class.getName(),
                shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clicks a button of the screen's latest dialog and lets the click run. */
    private static void answer(int button) {
        // Button is one of DialogInterface's BUTTON_ constants. The idle runs whatever the click
        // posts, so the database change is done before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The document the view's action opened. */
    private long opened(Activity from) {
        // Consumes the next started activity. A second call in the same test sees only later
        // starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(SalesViewActivity.class.getName(), next.getComponent().getClassName());
        return next.getLongExtra("transaction", 0);
    }

    @Test
    public void changedStatusShowsInTheDocumentAndTheList() throws Exception {
        long id = document("estimate", 40.0);
        SalesViewActivity view = open(id);
        assertTrue(menu(view).findItem(MENU_CHANGE_STATUS).isVisible());
        shadowOf(view).clickMenuItem(MENU_CHANGE_STATUS);
        // The status screen is started as a plain activity, not for a result; its save writes to
        // the database directly.
        ChangeStatusActivity change = (ChangeStatusActivity) AppStart.start(app, shadowOf(view).getNextStartedActivity());
        ListView statuses = change.getListView();
        String won = app.getString(R.string.data_statustype_estimate_closedwon);
        // Stays -1 if no status row has that name, in which case setItemChecked below does nothing
        // useful and the status assert fails.
        int position = -1;
        for (int i = 0; i < statuses.getCount(); i++) {
            if (won.equals(AppUtils.getStringColumn((Cursor) statuses.getItemAtPosition(i), "name"))) {
                position = i;
            }
        }
        // The wanted status must not already be checked, so the test proves a real change.
        assertTrue(statuses.getCheckedItemPosition() != position);
        statuses.setItemChecked(position, true);
        // Item 1 of the status screen's menu commits the checked status and finishes the screen.
        shadowOf(change).clickMenuItem(1);
        assertTrue(change.isFinishing());

        assertEquals(won, field(id, "name"));
        // Back on the document when the status screen closes.
        controller.pause().resume();
        assertEquals(won, ((TextView) view.findViewById(R.id.tran_status)).getText().toString());
        // A bare activity serves only as the context that openSalesList starts the list from.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.openSalesList(from, "estimate", true);
        SalesActivity list = (SalesActivity) AppStart.start(app, shadowOf(from).getNextStartedActivity());
        ListView rows = list.getListView();
        // Skips the list's header views so the first document row is read, which is the only
        // estimate in this test.
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        assertTrue(AppStart.texts(row).toString(), AppStart.texts(row).toString().contains(won));
    }

    @Test
    public void conversionsMakeTheNextDocumentWithTheLinesAndLinkBothWays() throws Exception {
        long estimate = document("estimate", 20.0, 8.5);
        SalesViewActivity view = open(estimate);
        // Sales order conversion is offered on an estimate.
        assertTrue(menu(view).findItem(CONVERT_TO_SALES_ORDER).isVisible());
        shadowOf(view).clickMenuItem(CONVERT_TO_SALES_ORDER);
        long order = opened(view);
        assertEquals("salesorder", field(order, "trantype"));
        // The order carries both lines: 20.0 + 8.5 = 28.5.
        assertEquals(28.5, Double.parseDouble(field(order, "tranamount")), 0.001);

        // The estimate now links to its order, and the order back to the estimate.
        view = open(estimate);
        // Once converted, the estimate no longer offers conversion to an invoice.
        assertFalse(menu(view).findItem(CONVERT_TO_INVOICE).isVisible());
        shadowOf(view).clickMenuItem(GO_TO_CONVERTED_TO);
        assertEquals(order, opened(view));
        SalesViewActivity orderView = open(order);
        // The order knows its source, so it offers a link back.
        assertTrue(menu(orderView).findItem(GO_TO_CREATED_FROM).isVisible());
        shadowOf(orderView).clickMenuItem(GO_TO_CREATED_FROM);
        assertEquals(estimate, opened(orderView));

        // Opened afresh so its menu and state are built from the current database, not the screen
        // already used above.
        orderView = open(order);
        shadowOf(orderView).clickMenuItem(CONVERT_TO_INVOICE);
        long invoice = opened(orderView);
        assertEquals("invoice", field(invoice, "trantype"));
        // The new invoice is owed in full: 28.5 open, nothing paid.
        assertEquals(28.5, db.computeOpenBalance(invoice), 0.001);

        // A separate order and two estimates check the remaining paths: order to cash sale,
        // estimate to invoice, and estimate to cash sale.
        long other = document("salesorder", 12.0);
        SalesViewActivity otherView = open(other);
        shadowOf(otherView).clickMenuItem(CONVERT_TO_CASH_SALE);
        assertEquals("cashsale", field(opened(otherView), "trantype"));

        long quote = document("estimate", 7.0);
        SalesViewActivity quoteView = open(quote);
        shadowOf(quoteView).clickMenuItem(CONVERT_TO_INVOICE);
        assertEquals("invoice", field(opened(quoteView), "trantype"));
        long quote2 = document("estimate", 5.0);
        SalesViewActivity quote2View = open(quote2);
        shadowOf(quote2View).clickMenuItem(CONVERT_TO_CASH_SALE);
        assertEquals("cashsale", field(opened(quote2View), "trantype"));
    }

    @Test
    public void copyMakesANewDocumentWithTheSameLines() throws Exception {
        long id = document("invoice", 20.0, 8.5);
        SalesViewActivity view = open(id);
        shadowOf(view).clickMenuItem(COPY_TRANSACTION);
        long copy = opened(view);
        // A copy is a new row, not the same document reopened.
        assertTrue(copy != id);
        assertEquals("invoice", field(copy, "trantype"));
        assertEquals(28.5, Double.parseDouble(field(copy, "tranamount")), 0.001);
        // The view closes itself after starting the copy.
        assertTrue(view.isFinishing());
    }

    @Test
    public void voidedInvoiceShowsVoidAndHidesItsActions() throws Exception {
        long id = document("invoice", 20.0);
        SalesViewActivity view = open(id);
        shadowOf(view).clickMenuItem(VOID);
        // Voiding asks for confirmation first, and only the positive button applies it.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.data_statustype_void), field(id, "name"));
        assertEquals(app.getString(R.string.data_statustype_void),
                ((TextView) view.findViewById(R.id.tran_status)).getText().toString());
        Menu menu = menu(view);
        // A voided document loses actions that would change it, void and discount among them.
        assertFalse(menu.findItem(VOID).isVisible());
        assertFalse(menu.findItem(APPLY_DISCOUNT).isVisible());
    }

    @Test
    public void closedInvoiceReopens() throws Exception {
        long id = document("invoice", 20.0);
        SalesViewActivity view = open(id);
        shadowOf(view).clickMenuItem(CLOSE);
        // Closing also needs confirmation.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.data_statustype_closed), field(id, "name"));
        assertTrue(menu(view).findItem(REOPEN).isVisible());
        // Reopen acts at once, without a dialog, and returns the invoice to pending payment.
        shadowOf(view).clickMenuItem(REOPEN);
        assertEquals(app.getString(R.string.data_statustype_invoice_pendingpayment), field(id, "name"));
        assertFalse(menu(view).findItem(REOPEN).isVisible());
    }

    @Test
    public void deletedDocumentIsGoneAndTheListOpens() throws Exception {
        long id = document("salesorder", 20.0);
        SalesViewActivity view = open(id);
        shadowOf(view).clickMenuItem(DELETE_TRANSACTION);
        answer(DialogInterface.BUTTON_POSITIVE);
        // field gives null once the row is gone.
        assertEquals(null, field(id, "trantype"));
        Intent list = shadowOf(view).getNextStartedActivity();
        assertEquals(SalesActivity.class.getName(), list.getComponent().getClassName());
        // The list opened afterwards is of the deleted document's type.
        assertEquals("salesorder", list.getStringExtra("transactiontype"));
    }

    @Test
    public void markedProcessedAndBack() throws Exception {
        long id = document("cashsale", 20.0);
        SalesViewActivity view = open(id);
        // Mark processed is offered on a cash sale.
        assertTrue(menu(view).findItem(EDIT_MARK_PROCESSED).isVisible());
        shadowOf(view).clickMenuItem(EDIT_MARK_PROCESSED);
        // The flag is read back as a string column, so it compares as "1" and "0".
        assertEquals("1", field(id, "tranprocessed"));
        // Once processed, the same action is hidden and the opposite one is offered.
        assertFalse(menu(view).findItem(EDIT_MARK_PROCESSED).isVisible());
        shadowOf(view).clickMenuItem(EDIT_MARK_NOTPROCESSED);
        assertEquals("0", field(id, "tranprocessed"));
    }

    @Test
    public void discountAndTaxAppliedToTheDocument() throws Exception {
        long id = document("invoice", 100.0);
        ContentValues taxable = new ContentValues();
        taxable.put("istaxable", 1);
        // Lines made by SalesTestData are not taxable, so the item is flagged taxable in its table
        // directly before the view is opened.
        db.getDatabase().update("item", taxable, "_id=?", new String[] {String.valueOf(data.itemId)});
        SalesViewActivity view = open(id);

        shadowOf(view).clickMenuItem(APPLY_TAX);
        SalesApplyTaxActivity tax = (SalesApplyTaxActivity) AppStart.start(app, shadowOf(view).getNextStartedActivity());
        // Opens the tax-type chooser dialog, and item 1 of it is picked.
        tax.onTaxTypeClick(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((EditText) tax.findViewById(R.id.tran_tax1rate)).setText("10");
        tax.onSaveAndApplyClick(null);
        // Applying the tax asks for confirmation.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(tax.isFinishing());
        assertEquals(10.0, Double.parseDouble(field(id, "trantaxamt")), 0.001);
        // 100 + 10% tax = 110.
        assertEquals(110.0, Double.parseDouble(field(id, "tranamount")), 0.001);

        shadowOf(view).clickMenuItem(APPLY_DISCOUNT);
        SalesApplyDiscountActivity discount = (SalesApplyDiscountActivity) AppStart.start(app,
                shadowOf(view).getNextStartedActivity());
        ((CheckBox) discount.findViewById(R.id.tran_discount_b4tax)).setChecked(true);
        ((ToggleButton) discount.findViewById(R.id.tran_percentage)).setChecked(true);
        ((EditText) discount.findViewById(R.id.tran_discount_display)).setText("5");
        // Registers the percentage mode with the screen.
        discount.onPercentClick(null);
        // Item 1 of the discount screen's menu saves, followed by a confirmation.
        shadowOf(discount).clickMenuItem(1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(discount.isFinishing());
        assertEquals(5.0, Double.parseDouble(field(id, "applydisc")), 0.001);
        // 5% off 100 before tax gives 95, and 10% tax on 95 gives 9.5, so the total is 95 + 9.5 =
        // 104.5.
        assertEquals(104.5, Double.parseDouble(field(id, "tranamount")), 0.001);
    }

    @Test
    public void smsCarriesTheDocumentToTheCustomersPhoneAndOffersANote() throws Exception {
        ContentValues phone = new ContentValues();
        phone.put("phone", "5550199");
        // The customer gets a phone number so the SMS has an address.
        db.getDatabase().update("entity", phone, "_id=?", new String[] {String.valueOf(data.customerId)});
        long id = document("invoice", 20.0);
        SalesViewActivity view = open(id);
        shadowOf(view).clickMenuItem(MENU_SEND_SMS);
        // The SMS intent is wrapped in a chooser started for a result.
        Intent chooser = shadowOf(view).getNextStartedActivityForResult().intent;
        // The real SMS intent is the chooser's EXTRA_INTENT.
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The phone number goes into an sms: URI.
        assertEquals("sms:5550199", sms.getDataString());
        // The body includes the document amount with two decimals.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("20.00"));

        // A result from the chooser makes the view offer a note, and the positive button adds it.
        shadowOf(view).receiveResult(chooser, Activity.RESULT_OK, null);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The note is stored against the document id through refid.
        Cursor notes = db.getDatabase().rawQuery("select note from notes where refid=?",
                new String[] {String.valueOf(id)});
        assertTrue(notes.moveToFirst());
        assertTrue(notes.getString(0), notes.getString(0).contains("by SMS"));
        notes.close();
    }

    @Test
    public void goToLinksOpenTheCustomerAndTheList() throws Exception {
        long id = document("invoice", 20.0);
        SalesViewActivity view = open(id);
        shadowOf(view).clickMenuItem(GO_TO_CUSTOMER);
        Intent customer = shadowOf(view).getNextStartedActivity();
        // The customer screen receives the customer's row id under "contact".
        assertEquals(data.customerId, customer.getLongExtra("contact", 0));
        // Starting it shows that the customer screen accepts the id.
        AppStart.start(app, customer);
        shadowOf(view).clickMenuItem(MENU_GOTO_TRANLIST);
        Intent list = shadowOf(view).getNextStartedActivity();
        assertEquals(SalesActivity.class.getName(), list.getComponent().getClassName());
        // The list opened is of the document's own type.
        assertEquals("invoice", list.getStringExtra("transactiontype"));
    }

    /**
     * One expense as the companion app returns it, with keys id, category and amount.
     */
    private static ContentValues expense(String id, String category, double amount) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("category", category);
        values.put("amount", amount);
        return values;
    }
}
