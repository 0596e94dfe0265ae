/*
 * Drives the vendor screen through Robolectric to check purchasing end to end: a purchase order is
 * created and edited, two orders are paid in one payment that is then edited and deleted, and the
 * purchase list is filtered and exported. Each test seeds the database that the application object
 * exposes, then starts screens with AppStart.start from the intents the previous screen recorded.
 * Shown figures and stored balances are both checked, and results are read back from the database
 * rather than from activity state.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

/**
 * Purchasing from a vendor's screen: a purchase order created and edited, a payment spread over the
 * open purchase orders and then edited, and the vendor's purchases and payments tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasingTest {

    private Application app;
    private BizDatabase db;
    private CompanySettings company;
    /**
     * Id of the vendor made in setUp; every screen and document in the tests hangs off it.
     */
    private long vendorId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = ((MyApplication) app).getDataManager();
        // The default company's settings, which the entity and document helpers need to insert
        // rows.
        company = db.getCompany(db.getDefaultCompanyId());
        vendorId = CustomerPaymentsTest.entity(db, company, "Coastal Supplies", false);
        AppStart.grantStorage(app);
    }

    /**
     * Each call starts a new contact screen for the vendor, so no state carries over from an
     * earlier one.
     */
    private Activity vendorScreen() throws Exception {
        return AppStart.start(app, new Intent(app, ContactViewActivity.class)
                .putExtra("contact", vendorId).putExtra("type", 1));
    }

    /** The intent that the vendor screen's tab with the tag starts. */
    private Intent tab(String tag) throws Exception {
        // A fresh vendor screen is started on each call, and the tab host's spec for the tag
        // yields the tab's intent without switching tabs.
        android.app.TabActivity vendor = (android.app.TabActivity) vendorScreen();
        return shadowOf(shadowOf(vendor.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    }

    @Test
    public void aPurchaseOrderIsCreatedFromTheVendorScreenAndEdited() throws Exception {
        Activity vendor = vendorScreen();
        shadowOf(vendor).clickMenuItem(13);
        // The menu click only records the intent; starting it through AppStart.start turns it into
        // a live activity.
        Activity body = AppStart.start(app, shadowOf(vendor).getNextStartedActivity());
        assertEquals(SalesBodyActivity.class, body.getClass());
        ((EditText) body.findViewById(R.id.tran_memo)).setText("Spring stock");
        ((SalesBodyActivity) body).onSaveClick(null);

        // Saving opens the stored document's view, and that view's transaction extra is how the
        // test learns the new order's id.
        Intent opened = shadowOf(body).getNextStartedActivity();
        assertEquals(SalesViewActivity.class.getName(), opened.getComponent().getClassName());
        long poId = opened.getLongExtra("transaction", 0);
        Cursor po = db.queryTransactionDetails(poId);
        assertEquals("purchaseorder", AppUtils.getStringColumn(po, "trantype"));
        assertEquals(vendorId, AppUtils.getLongColumn(po, "entity"));
        po.close();
        Activity view = AppStart.start(app, opened);

        // The memo shown after reopening proves the stored row was loaded back into the body
        // screen.
        AppUtils.openSalesBodyTransaction(view, poId);
        body = AppStart.start(app, shadowOf(view).getNextStartedActivity());
        EditText memo = (EditText) body.findViewById(R.id.tran_memo);
        assertEquals("Spring stock", memo.getText().toString());
        memo.setText("Spring stock, second delivery");
        ((SalesBodyActivity) body).onSaveClick(null);
        po = db.queryTransactionDetails(poId);
        // The query reads the same poId, so the second save must update the order rather than add
        // a row.
        assertEquals("Spring stock, second delivery", AppUtils.getStringColumn(po, "tranmemo"));
        po.close();
    }

    @Test
    public void aVendorIsPaidAcrossPurchaseOrdersAndThePaymentIsEditedFromItsTab() throws Exception {
        // Two orders of 200 and 120 make an open total of 320, which the payment screen shows at
        // first.
        long first = CustomerPaymentsTest.document(db, company, "purchaseorder", vendorId, new Date(), 200);
        long second = CustomerPaymentsTest.document(db, company, "purchaseorder", vendorId, new Date(), 120);

        Activity vendor = vendorScreen();
        shadowOf(vendor).clickMenuItem(10);
        Intent started = shadowOf(vendor).getNextStartedActivity();
        assertEquals(VendorPaymentAddActivity.class.getName(), started.getComponent().getClassName());
        // Built with a controller instead of AppStart.start so the same screen can be recreated
        // further down.
        ActivityController<VendorPaymentAddActivity> screen = Robolectric.buildActivity(VendorPaymentAddActivity.class, started).setup();
        Activity add = screen.get();
        assertEquals("320.00", ((TextView) add.findViewById(R.id.pay_balanceamount)).getText().toString());
        // The total checked below, 220.00, is the first order's 200 plus the 20 typed for the
        // second, so this click applies the first order's whole balance.
        add.findViewById(300000 + (int) first).performClick();
        EditText secondPaid = (EditText) add.findViewById(200000 + (int) second);
        secondPaid.performClick();
        // A lone decimal point comes first, so the field must take text that is not yet a number
        // without failing before 20 arrives.
        secondPaid.setText(".");
        secondPaid.setText("20");
        assertEquals("220.00", ((TextView) add.findViewById(R.id.pay_applyamount)).getText().toString());
        // the screen turns with the first line's field tapped last; each line keeps its own amount
        add.findViewById(200000 + (int) first).performClick();
        screen.recreate();
        // Recreation makes a new activity, so the reference is fetched again; the old one holds
        // the destroyed views.
        add = screen.get();
        assertEquals("220.00", ((TextView) add.findViewById(R.id.pay_applyamount)).getText().toString());
        ((VendorPaymentAddActivity) add).onSaveClick(null);
        // Balances after saving: 200 minus 200 leaves 0, and 120 minus 20 leaves 100.
        assertEquals(0.0, db.computeOutstandingBalance(first), 0.001);
        assertEquals(100.0, db.computeOutstandingBalance(second), 0.001);

        // The purchases tab lists both orders.
        Activity purchases = AppStart.start(app, tab("purchases"));
        assertEquals(2, ((VendorPurchasesActivity) purchases).getListAdapter().getCount());

        // The payments tab lists both payments with the totals; the one of 20 is opened and changed.
        Intent tab = tab("payments");
        Activity payments = AppStart.start(app, tab);
        // Total paid is 200 plus 20, and the list below has two rows, one of them for 20.
        assertEquals("220.00", ((TextView) payments.findViewById(R.id.customerview_totalpaid)).getText().toString());
        ListView list = ((VendorPaymentsActivity) payments).getListView();
        assertEquals(2, ((VendorPaymentsActivity) payments).getListAdapter().getCount());
        int row = -1;
        // Starts past the header rows so row is a position the list accepts; if several rows held
        // 20, the last would win.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            if (AppUtils.getDoubleColumn((Cursor) list.getItemAtPosition(i), "tranamount") == 20.0) {
                row = i;
            }
        }
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        Activity edit = AppStart.start(app, shadowOf(payments).getNextStartedActivity());
        assertEquals(VendorPaymentEditActivity.class, edit.getClass());
        EditText amount = (EditText) edit.findViewById(R.id.pay_amount);
        assertEquals(20.0, Double.parseDouble(amount.getText().toString()), 0.001);
        amount.setText("50");
        ((VendorPaymentEditActivity) edit).onSaveClick(null);
        // Raising the payment from 20 to 50 leaves 120 minus 50, that is 70, open on the second
        // order.
        assertEquals(70.0, db.computeOutstandingBalance(second), 0.001);

        // Deleted from the tab's context menu, the payment no longer counts.
        payments = AppStart.start(app, tab);
        // A new list is started from the same tab intent, and the position found on the earlier
        // list is reused for the delete.
        list = ((VendorPaymentsActivity) payments).getListView();
        payments.onContextItemSelected(AppStart.contextItem(R.id.menu_delete,
                new AdapterView.AdapterContextMenuInfo(null, row, list.getItemIdAtPosition(row))));
        // With the 50 removed, the second order is back to its full 120.
        assertEquals(120.0, db.computeOutstandingBalance(second), 0.001);
        assertTrue(shadowOf(payments).getNextStartedActivity().getComponent().getClassName()
                .endsWith("ContactViewActivity"));
    }

    @Test
    public void thePurchaseListIsFilteredByVendorAndExportedToCsv() throws Exception {
        // One order per vendor, so filtering on one vendor must leave exactly one row.
        long otherVendor = CustomerPaymentsTest.entity(db, company, "Delta Parts", false);
        CustomerPaymentsTest.document(db, company, "purchaseorder", vendorId, new Date(), 200);
        CustomerPaymentsTest.document(db, company, "purchaseorder", otherVendor, new Date(), 120);

        Activity vendor = vendorScreen();
        AppUtils.openSalesList(vendor, "purchaseorder", true);
        Activity purchases = AppStart.start(app, shadowOf(vendor).getNextStartedActivity());
        assertEquals(PurchaseActivity.class, purchases.getClass());
        // Opened from the vendor screen, the list still starts with both vendors' orders.
        assertEquals(2, ((PurchaseActivity) purchases).getListAdapter().getCount());

        shadowOf(purchases).clickMenuItem(R.id.menu_filter_sort);
        // The filters screen is started for a result; the result is handed back by hand with
        // receiveResult below.
        Intent request = shadowOf(purchases).getNextStartedActivityForResult().intent;
        Activity filters = AppStart.start(app, request);
        ((PurchaseFiltersActivity) filters).onVendorClick(null);
        android.app.AlertDialog vendors = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView choices = vendors.getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            // String.valueOf turns a null item into text, so the comparison never throws.
            if ("Delta Parts".equals(String.valueOf(choices.getItemAtPosition(i)))) {
                shadowOf(choices).performItemClick(i);
            }
        }
        vendors.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks are dispatched through the main looper, so idling runs them and
        // lets the filters screen finish with its result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(filters.isFinishing());
        shadowOf(purchases).receiveResult(request, shadowOf(filters).getResultCode(),
                shadowOf(filters).getResultIntent());
        assertEquals(1, ((PurchaseActivity) purchases).getListAdapter().getCount());
        Cursor row = (Cursor) ((PurchaseActivity) purchases).getListAdapter().getItem(0);
        assertEquals("Delta Parts", AppUtils.getStringColumn(row, "entityid"));

        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(purchases).clickMenuItem(R.id.menu_export);
        Activity export = AppStart.start(app, shadowOf(purchases).getNextStartedActivity());
        assertEquals(ExportCsvActivity.class, export.getClass());
        ((ExportCsvActivity) export).onDoExportClick(null);
        // Up to 50 polls of 100 ms, five seconds in all, with the looper idled each time so
        // anything the export posts back runs.
        for (int i = 0; i < 50 && !export.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(export.isFinishing());
        java.io.File[] files = AppUtils.getExportDir(app).listFiles();
        assertEquals(1, files.length);
        String csv = new String(java.nio.file.Files.readAllBytes(files[0].toPath()), "UTF-8");
        // The CSV text is the failure message, so a failing run shows what was written.
        assertTrue(csv, csv.contains("Coastal Supplies") && csv.contains("Delta Parts"));
    }
}
