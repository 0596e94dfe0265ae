/*
 * UI test for the sales list's filter screen. It seeds three invoices, one of them dated 20 days
 * back, and an estimate, then opens the invoice list the way AppUtils.openSalesList does. On the
 * filter screen it sets sort, columns and date range, hands each screen's result back to its
 * caller by hand, and checks the rows by amount and text. dateBack writes the date straight into
 * the transactions table, and amounts and rowTexts read what the list's adapter holds.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.ui.dialog.GetDateRangeActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sales lists: one type at a time, and their filter, sort, columns and date range, run to the
 * list that results.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesListTest {

    private SalesTestData data;

    @Before
    public void setUp() {
        data = new SalesTestData();
    }

    /** Moves a document's date some days back. */
    private void dateBack(long id, int days) {
        // The date is today minus the given days, stored in AppUtils.formatDate form like the
        // dates the app writes.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, -days);
        ContentValues values = new ContentValues();
        values.put("trandate", AppUtils.formatDate(date.getTime()));
        data.db.getDatabase().update("transactions", values, "_id=?", new String[] {String.valueOf(id)});
    }

    /** The list of a type as the dashboard's shortcut opens it. */
    private SalesActivity openList(String type) throws Exception {
        // A bare activity stands in as the starting screen; openSalesList starts the list from it,
        // and that intent is then run.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.openSalesList(from, type, true);
        return (SalesActivity) AppStart.start(data.app, shadowOf(from).getNextStartedActivity());
    }

    /** The amounts of the list's rows, in list order. */
    private static List<Double> amounts(SalesActivity list) {
        List<Double> out = new ArrayList<Double>();
        ListAdapter adapter = list.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Only cursor rows are read, and any other adapter item is skipped.
            if (row instanceof Cursor) {
                out.add(AppUtils.getDoubleColumn((Cursor) row, "tranamount"));
            }
        }
        return out;
    }

    private static List<String> rowTexts(SalesActivity list, int row) {
        ListView view = list.getListView();
        // The row index is offset by the header views. The row view is built fresh with a null
        // convertView, and its texts are collected.
        int position = view.getHeaderViewsCount() + row;
        return AppStart.texts(view.getAdapter().getView(position, null, view));
    }

    @Test
    public void invoiceListFilteredByDateRangeSortedByAmountWithTheMemoColumn() throws Exception {
        // 20 days back falls outside the 5-day range set later, and the estimate is a different
        // type, leaving two invoices to show.
        long old = data.document("invoice", 10.0);
        dateBack(old, 20);
        long small = data.document("invoice", 30.0);
        long large = data.document("invoice", 50.0);
        data.document("estimate", 99.0);
        ContentValues memo = new ContentValues();
        memo.put("tranmemo", "Deliver by noon");
        data.db.getDatabase().update("transactions", memo, "_id=?", new String[] {String.valueOf(large)});

        SalesActivity list = openList("invoice");
        // All three invoices are listed before filtering, and the estimate is not.
        assertEquals(3, amounts(list).size());

        shadowOf(list).clickMenuItem(R.id.menu_filter_sort);
        Intent filterIntent = SalesTestData.startedForResult(list, SalesFiltersActivity.class);
        SalesFiltersActivity filters = (SalesFiltersActivity) AppStart.start(data.app, filterIntent);

        // Sort: amount, descending.
        filters.onSort1Click(null);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 is picked and the neutral button applies it. The looper then runs, so the
        // dialog's handling is done before the descending toggle is set.
        shadowOf(sort).clickOnItem(3);
        sort.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ((ToggleButton) filters.findViewById(R.id.sortby_1_desc)).setChecked(true);

        // Columns: the memo too.
        TableLayout columns = (TableLayout) filters.findViewById(R.id.columns_block);
        // The row labelled Memo is found by its text. Its checkbox is checked, and the click
        // handler is called directly, because setChecked does not fire a click.
        for (int i = 0; i < columns.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) columns.getChildAt(i);
            TextView label = (TextView) row.findViewById(R.id.columns_row_text);
            if ("Memo".contentEquals(label.getText())) {
                CheckBox check = (CheckBox) findCheckBox(row);
                check.setChecked(true);
                filters.onColumnCheckboxClick(check);
            }
        }

        // Date range: the last five days, picked on the date range screen, done and applied.
        filters.onTranDateClick(null);
        AlertDialog dates = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the date dialog leads to the date range screen, which is started
        // for a result.
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent rangeIntent = SalesTestData.startedForResult(filters, GetDateRangeActivity.class);
        Activity range = AppStart.start(data.app, rangeIntent);
        Calendar from = Calendar.getInstance();
        // Today minus 5 days is the start of the range, which drops the invoice dated 20 days
        // back.
        from.add(Calendar.DAY_OF_MONTH, -5);
        ((DatePicker) range.findViewById(R.id.from)).updateDate(from.get(Calendar.YEAR),
                from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        range.findViewById(R.id.btn_doneapply).performClick();
        assertTrue(range.isFinishing());
        // The range screen's result is handed to the filters, which then finish with their own
        // result.
        shadowOf(filters).receiveResult(rangeIntent, Activity.RESULT_OK, shadowOf(range).getResultIntent());
        assertTrue(filters.isFinishing());

        // The filter result goes back to the list, which reloads under the new criteria.
        shadowOf(list).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        List<Double> shown = amounts(list);
        assertEquals(2, shown.size());
        // Descending by amount, 50 comes before 30, and the 10 invoice is outside the range.
        assertEquals(50.0, shown.get(0), 0.001);
        assertEquals(30.0, shown.get(1), 0.001);
        // The memo column shows "Deliver by noon" on the row of the 50 invoice.
        assertTrue(rowTexts(list, 0).toString(), rowTexts(list, 0).toString().contains("Deliver by noon"));
    }

    /**
     * Searches depth-first and returns the first CheckBox under the view, or null when there is
     * none.
     */
    private static View findCheckBox(View view) {
        if (view instanceof CheckBox) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findCheckBox(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
