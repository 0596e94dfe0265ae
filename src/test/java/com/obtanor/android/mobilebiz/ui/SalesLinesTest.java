/*
 * UI tests for the lines of a sales document. An item is added by answering the product picker
 * that the items tab opens, and the first line is opened by a simulated tap. The line is then
 * edited, and the saved quantity, the totals and the stock warning are checked through the
 * database. setUp makes background tasks run inline, and the main looper is idled so that posted
 * results arrive before each assertion.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The lines of a sales document, from its items tab: adding items, editing a line with a discount,
 * and the warning when a line asks for more than the stock available.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesLinesTest {

    private SalesTestData data;

    @Before
    public void setUp() {
        data = new SalesTestData();
        // The screens' background tasks run inside the test.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /** The items tab of a document, started with the intent the document view gives it. */
    private SalesViewLineActivity itemsTab(long id) throws Exception {
        Intent intent = new Intent(data.app, SalesViewLineActivity.class);
        intent.putExtra("transaction", id);
        return (SalesViewLineActivity) AppStart.start(data.app, intent);
    }

    /** Picks items in the item list that the tab's add button opens. */
    private void addFromItemList(SalesViewLineActivity tab, double quantity, long... items) {
        tab.onAddLineClick(null);
        // The add button starts the product list for a result, and that same intent is answered
        // below.
        Intent pick = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(ProductsActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<String> ids = new ArrayList<String>();
        for (long item : items) {
            ids.add(String.valueOf(item));
        }
        // Item ids come back as strings under "items", with one quantity as a double under
        // "itemqty".
        shadowOf(tab).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("items", ids).putExtra("itemqty", quantity));
        // Idling delivers the tab's handling of the result, so the document total is updated
        // before it is read.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the editor of the tab's first line, as a tap on it does. */
    private SalesEditLineActivity editFirstLine(SalesViewLineActivity tab) throws Exception {
        ListView list = tab.getListView();
        // The first data row comes after any header views, so its position equals the header
        // count.
        int position = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Intent edit = shadowOf(tab).getNextStartedActivity();
        // The editor intent must carry action 2, the value a tap on a line sends.
        assertEquals(2, edit.getIntExtra("action", 0));
        return (SalesEditLineActivity) AppStart.start(data.app, edit);
    }

    @Test
    public void addedItemEditedWithADiscountGivesTheDocumentTotal() throws Exception {
        long id = data.document("invoice");
        SalesViewLineActivity tab = itemsTab(id);
        addFromItemList(tab, 2, data.itemId);
        // 2 units total 40, so the fixture item costs 20 a unit.
        assertEquals(40.0, Double.parseDouble(data.field(id, "tranamount")), 0.001);

        // A new tab is started so its list is loaded with the saved line.
        SalesViewLineActivity shown = itemsTab(id);
        SalesEditLineActivity line = editFirstLine(shown);
        ((EditText) line.findViewById(R.id.lineitem_quantity)).setText("3");
        ((ToggleButton) line.findViewById(R.id.lineitem_discount_ispct)).setChecked(true);
        ((EditText) line.findViewById(R.id.lineitem_discount_value)).setText("10");
        line.findViewById(R.id.btn_save).performClick();
        assertTrue(line.isFinishing());

        Cursor lines = data.db.getTransactionLines(id, data.company.getUserId());
        assertEquals(1, lines.getCount());
        lines.moveToFirst();
        assertEquals(3.0, AppUtils.getDoubleColumn(lines, "quantity"), 0.001);
        lines.close();
        // 3 × 20 = 60, and the 10 percent discount is 6, so the total is 54 and trandiscount is 6.
        assertEquals(54.0, Double.parseDouble(data.field(id, "tranamount")), 0.001);
        assertEquals(6.0, Double.parseDouble(data.field(id, "trandiscount")), 0.001);
    }

    @Test
    public void quantityAboveTheAvailableStockAsksBeforeSaving() throws Exception {
        // The new item costs 100 a unit, since 2 of it total 200 below; the comment further down
        // puts its stock at 5.
        long stock = data.item("Grinder", 1, 100.0, 5);
        long id = data.document("invoice");
        SalesViewLineActivity tab = itemsTab(id);
        addFromItemList(tab, 2, stock);
        SalesEditLineActivity line = editFirstLine(itemsTab(id));

        // 7 against the 5 in stock (3 still available besides this line's 2): nothing is saved yet.
        ((EditText) line.findViewById(R.id.lineitem_quantity)).setText("7");
        line.findViewById(R.id.btn_save).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(warning);
        assertEquals("Insufficient stocks", shadowOf(warning).getTitle().toString());
        assertFalse(line.isFinishing());
        // The total is still 2 × 100 = 200, because nothing is saved while the warning is open.
        assertEquals(200.0, Double.parseDouble(data.field(id, "tranamount")), 0.001);

        // Confirming the warning saves the line after the looper runs: 7 × 100 = 700.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(line.isFinishing());
        assertEquals(700.0, Double.parseDouble(data.field(id, "tranamount")), 0.001);

        // 5 in all is what the stock holds: no warning.
        ShadowAlertDialog.reset();
        SalesEditLineActivity again = editFirstLine(itemsTab(id));
        ((EditText) again.findViewById(R.id.lineitem_quantity)).setText("5");
        again.findViewById(R.id.btn_save).performClick();
        assertTrue(again.isFinishing());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
