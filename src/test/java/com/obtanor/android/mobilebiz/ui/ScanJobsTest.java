/*
 * Exercises ScanBarcodeActivity's two paths, scanning into inventory and scanning into a sale, by
 * driving each screen in turn and answering every started activity with its expected result. The
 * scanner is never run. answerScanner takes the screen's pending scanner start and returns a
 * scanned() result, and press confirms the latest dialog. Both helpers idle the main looper so
 * posted work completes. Database rows are created or changed directly before a screen opens, and
 * the outcome is checked by counting rows that match.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.BizDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Scan-barcodes screen: scanning into inventory (an unknown barcode makes a new item) and into
 * a sale (a scanned barcode adds its item as a line). The scanner app is answered as it answers:
 * RESULT_OK with the barcode under SCAN_RESULT and its format under SCAN_RESULT_FORMAT.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    /**
     * Created per test instance, so each test starts from a fresh application and its data
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BizDatabase db = ((MyApplication) app).getDataManager();

    @Before
    public void grantStorage() {
        // Storage is granted before any screen starts, since the screens check for it.
        AppStart.grantStorage(app);
    }

    private static Intent scanned(String barcode) {
        // The result carries the barcode under SCAN_RESULT and a fixed EAN_13 format.
        Intent result = new Intent("com.google.zxing.client.android.SCAN");
        result.putExtra("SCAN_RESULT", barcode);
        result.putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        return result;
    }

    /** Answers the scanner that the activity started last with the barcode. */
    private static void answerScanner(Activity activity, String barcode) {
        // Consumes the next for-result start and fails unless it is the scanner's action.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, scanned(barcode));
        // Lets the screen handle the barcode, such as showing a dialog or adding a line, before
        // the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity scanScreen() throws Exception {
        Activity screen = AppStart.start(app, new Intent(app, ScanBarcodeActivity.class));
        // Runs whatever the screen posts on start-up before the test clicks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void unknownBarcodeScannedIntoInventoryMakesANewItemOfThePickedCategory() throws Exception {
        // A new category the test picks by its returned row id.
        long category = db.insertCategory(db.getCurrentCompany(), 1, "Bakery");
        Activity screen = scanScreen();
        // Bakery is picked in the picker the screen starts; its result comes back to the screen
        screen.findViewById(R.id.btn_scan_item_category).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        CategoryItemPickActivity picker = (CategoryItemPickActivity) AppStart.start(app, pick.intent);
        ListView rows = picker.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            // Clicks the row whose id equals the category, which makes the picker finish with its
            // result.
            if (rows.getItemIdAtPosition(i) == category) rows.performItemClick(null, i, category);
        }
        // The picker's own result code and intent are relayed unchanged, so the screen's button
        // shows the picked name.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Bakery", ((Button) screen.findViewById(R.id.btn_scan_item_category)).getText().toString());

        screen.findViewById(R.id.btn_scan_to_inventory).performClick();
        Intent inventory = shadowOf(screen).getNextStartedActivity();
        // The inventory scan screen receives the picked category's id, with -1 as the default when
        // it is missing.
        assertEquals(category, inventory.getLongExtra("category", -1));
        Activity items = AppStart.start(app, inventory);

        // The barcode matches no item, so a dialog offers to create one.
        answerScanner(items, "4006381333931");
        press(DialogInterface.BUTTON_POSITIVE);
        // The item editor is started for a result, prefilled from the scan.
        ShadowActivity.IntentForResult create = shadowOf(items).getNextStartedActivityForResult();
        Activity editor = AppStart.start(app, create.intent);
        assertEquals("4006381333931", ((EditText) editor.findViewById(R.id.item_barcode)).getText().toString());
        // The editor carries both the scanned barcode and the category picked earlier.
        assertEquals("Bakery", ((Button) editor.findViewById(R.id.item_categorybtn)).getText().toString());
        ((EditText) editor.findViewById(R.id.item_code)).setText("Highlighter");
        // Saving finishes the editor with RESULT_OK, and the result is passed back to the scanning
        // screen.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(items).receiveResult(create.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        // Exactly one item row matches name, barcode and category, so nothing was inserted twice.
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getDatabase(), "item",
                "itemid='Highlighter' and barcode='4006381333931' and category=?", new String[] { "" + category }));
        // The success toast uses a custom view, so its text is read from that view.
        assertEquals(app.getString(R.string.barcode_item_add_success_msg, "Highlighter"),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // scanning goes on
        assertNotNull(shadowOf(items).getNextStartedActivityForResult());
    }

    @Test
    public void barcodeScannedIntoASaleAddsItsItemAsALine() throws Exception {
        long dvd;
        // Relies on an item named DVD-R already being in the data; its id is read from the first
        // row.
        Cursor c = db.getDatabase().query("item", new String[]{"_id"}, "itemid='DVD-R'", null, null, null, null);
        c.moveToFirst();
        dvd = c.getLong(0);
        c.close();
        ContentValues barcode = new ContentValues();
        barcode.put("barcode", "5012345678900");
        // Gives that item the barcode the scan will return.
        db.getDatabase().update("item", barcode, "_id=" + dvd, null);

        Activity screen = scanScreen();
        // the sale's customer is picked on the screen
        screen.findViewById(R.id.btn_scan_default_customer).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The first customer of the current company is the one returned from the picker.
        Cursor customers = db.queryCustomers(db.getCurrentCompany().getUserId(), null);
        customers.moveToFirst();
        long customer = customers.getLong(customers.getColumnIndexOrThrow("_id"));
        customers.close();
        // The picker is answered with the customer id under "customer".
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("customer", customer));
        screen.findViewById(R.id.btn_scan_to_sale).performClick();
        Activity body = AppStart.start(app, shadowOf(screen).getNextStartedActivity());
        // Item 2 of the sale screen's menu leads to the sales view of the new sale.
        shadowOf(body).clickMenuItem(2);
        Intent saleView = shadowOf(body).getNextStartedActivity();
        assertEquals(SalesViewActivity.class.getName(), saleView.getComponent().getClassName());
        long sale = saleView.getLongExtra("transaction", 0);

        Activity view = AppStart.start(app, saleView);
        TabHost tabs = ((android.app.TabActivity) view).getTabHost();
        // A sale opened from scanning starts on the lines tab.
        assertEquals("saleitems", tabs.getCurrentTabTag());
        // The lines tab is started from its spec, because Robolectric's TabHost starts no tab
        // activity itself.
        Activity lines = AppStart.start(app, shadowOf(shadowOf(tabs).getSpecByTag("saleitems")).getContentAsIntent());
        // the quantity asked first, then the scanner
        ((EditText) ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.scan_qty)).setText("2");
        press(DialogInterface.BUTTON_POSITIVE);
        answerScanner(lines, "5012345678900");

        // One line of the sale for that item at quantity 2, the quantity entered before scanning.
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getDatabase(), "transactionlines",
                "parent=? and item=? and quantity=2", new String[]{String.valueOf(sale), String.valueOf(dvd)}));
    }
}
