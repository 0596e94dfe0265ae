package com.obtanor.android.mobilebiz.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.ui.ReportSalesRegister;
import com.obtanor.android.mobilebiz.ui.ReportsFragment;
import com.obtanor.android.mobilebiz.ui.SalesFiltersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The saved reports list: a report is copied, the copy's filter is edited and saved (one column),
 * the copy opens with it, goes onto the dashboard, and is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedReportsTest {

    private static void choose(ReportsFragment fragment, ListView list, int position, int menuId) {
        fragment.onContextItemSelected(AppStart.contextItem(menuId,
                new AdapterView.AdapterContextMenuInfo(list, position, list.getAdapter().getItemId(position))));
        ReportData.idle();
    }

    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(AppUtils.getStringColumn((Cursor) list.getAdapter().getItem(i), "rpt_title"))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean onDashboard(ReportData data, long reportId) {
        Cursor report = data.db.getReport(reportId);
        report.moveToFirst();
        boolean on = AppUtils.getBooleanColumn(report, "rpt_dboard");
        report.close();
        return on;
    }

    @Test
    public void aCopyGetsItsOwnFilterOpensWithItGoesOnTheDashboardAndIsDeleted() throws Exception {
        ReportData data = new ReportData();
        SavedReportsActivity saved = Robolectric.buildActivity(SavedReportsActivity.class).setup().get();
        ReportsFragment fragment = (ReportsFragment) saved.getSupportFragmentManager().findFragmentById(R.id.fragment_1);
        ListView list = fragment.getListView();
        int count = list.getAdapter().getCount();
        String title = saved.getString(R.string.data_rpt_salesregister);

        choose(fragment, list, position(list, title), R.id.menu_copy);
        assertEquals(count + 1, list.getAdapter().getCount());
        int copy = position(list, title + " (copy)");
        long copyId = list.getAdapter().getItemId(copy);

        // Filter: only the customer column, applied and saved.
        choose(fragment, list, copy, R.id.menu_filter);
        Intent filterIntent = shadowOf(saved).getNextStartedActivity();
        SalesFiltersActivity filters = (SalesFiltersActivity) AppStart.start(RuntimeEnvironment.getApplication(), filterIntent);
        filters.onColumnToggleClick(new CheckBox(filters));
        View row = (View) filters.findViewById(R.id.columns_block).findViewWithTag("text_customer").getParent();
        CheckBox box = ReportData.find(row, CheckBox.class);
        box.setChecked(true);
        filters.onColumnCheckboxClick(box);
        filters.onApplyAndSaveClick(null);
        shadowOf(saved).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filters).getResultIntent());

        list.performItemClick(null, copy, copyId);
        Intent open = shadowOf(saved).getNextStartedActivity();
        assertEquals(ReportSalesRegister.class.getName(), open.getComponent().getClassName());
        Activity report = AppStart.start(RuntimeEnvironment.getApplication(), open);
        String html = shadowOf((WebView) report.findViewById(R.id.rpt_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(GridReportsTest.cell(html, "Harbor Cafe"));
        assertFalse(GridReportsTest.cell(html, "48.50"));

        // Onto the dashboard (the copy takes its source's place there, so off and on again).
        boolean before = onDashboard(data, copyId);
        choose(fragment, list, copy, before ? R.id.menu_dashboard_remove : R.id.menu_dashboard_add);
        assertEquals(!before, onDashboard(data, copyId));
        if (before) {
            choose(fragment, list, position(list, title + " (copy)"), R.id.menu_dashboard_add);
            assertTrue(onDashboard(data, copyId));
        }
        choose(fragment, list, position(list, title + " (copy)"), R.id.menu_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReportData.idle();
        assertEquals(count, list.getAdapter().getCount());
        assertEquals(-1, position(list, title + " (copy)"));
    }
}
