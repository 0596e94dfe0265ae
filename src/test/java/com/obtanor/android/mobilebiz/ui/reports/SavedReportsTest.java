/*
 * A test goes from the launcher, through the first steps when they show, to the dashboard and then
 * to the saved reports grid of the reports home. Context menu actions are sent straight to the
 * ReportsFragment by choose(), and reports are found by the title their cell shows, since the
 * copy's position is not known beforehand. The copy's filter is set in SalesFiltersActivity, whose
 * result is handed back to the home by hand, and the report it opens is read from the HTML its
 * WebView loaded. dashboardReports() reads a freshly reached dashboard's expandable list to see
 * whether the copy is among its rows.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.ui.DashboardActivity;
import com.obtanor.android.mobilebiz.ui.FirstSteps;
import com.obtanor.android.mobilebiz.ui.ReportSalesRegister;
import com.obtanor.android.mobilebiz.ui.SalesFiltersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved reports, from the dashboard's Reports button: a report is copied, the copy's filter is
 * edited and saved (one column), the copy opens with it, is added to the dashboard (it shows in
 * the dashboard's saved-report rows), and is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedReportsTest {

    /**
     * Builds the menu item with an AdapterContextMenuInfo holding the grid, the position and the
     * adapter's item id, as a long press would, then idles so the fragment's task results reach
     * the grid.
     */
    private static void choose(ReportsFragment fragment, GridView grid, int position, int menuId) {
        fragment.onContextItemSelected(AppStart.contextItem(menuId,
                new AdapterView.AdapterContextMenuInfo(grid, position, grid.getAdapter().getItemId(position))));
        ReportData.idle();
    }

    /** The grid position of the report with the title as its cell shows it; -1 when none. */
    private static int position(GridView grid, String title) {
        // Each cell is built anew (no view to reuse) so the title is read as shown; the first
        // match wins when titles repeat.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) cell.findViewById(R.id.text1)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** The dashboard as the user reaches it after the first steps. */
    private static DashboardActivity dashboard() throws Exception {
        // When the launcher shows the first steps, their Done button is clicked and next() follows
        // to the activity it started; each call gives a fresh dashboard that loads its rows again.
        Activity top = AppStart.startLauncher(RuntimeEnvironment.getApplication());
        if (top instanceof FirstSteps) {
            AppStart.findByText(top.getWindow().getDecorView(), top.getString(R.string.done)).performClick();
            top = AppStart.next(top);
        }
        return (DashboardActivity) top;
    }

    /** The titles of the dashboard's saved-report rows, as it loads them. */
    private static List<String> dashboardReports(DashboardActivity dashboard) {
        List<String> titles = new ArrayList<String>();
        ExpandableListView list = dashboard.getExpandableListView();
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // Only the group whose header holds the saved reports label is read; with no such group
        // the list comes back empty.
        for (int g = 0; g < groups.getGroupCount(); g++) {
            View group = groups.getGroupView(g, true, null, list);
            if (AppStart.texts(group).contains(dashboard.getString(R.string.dashbd_saved_reports))) {
                for (int c = 0; c < groups.getChildrenCount(g); c++) {
                    View row = groups.getChildView(g, c, false, null, list);
                    titles.add(((TextView) row.findViewById(R.id.text1)).getText().toString());
                }
            }
        }
        return titles;
    }

    @Test
    public void aCopyGetsItsOwnFilterOpensWithItGoesOnTheDashboardAndIsDeleted() throws Exception {
        new ReportData();
        DashboardActivity dashboard = dashboard();
        dashboard.onReportsClick(null);
        ReportsHomeActivity home = (ReportsHomeActivity) AppStart.next(dashboard);
        ReportData.idle();
        ReportsFragment fragment = null;
        // The fragment of the page on screen is the one with a true user-visible hint; when
        // several match the last one found is kept.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ReportsFragment && f.getUserVisibleHint()) {
                fragment = (ReportsFragment) f;
            }
        }
        GridView grid = (GridView) fragment.getView().findViewById(R.id.list);
        // The count before copying lets the copy and the delete each be checked against it.
        int count = grid.getAdapter().getCount();
        String title = home.getString(R.string.data_rpt_salesregister);
        String copyTitle = title + " (copy)";

        // The copy joins the grid under the original title plus " (copy)".
        choose(fragment, grid, position(grid, title), R.id.menu_copy);
        assertEquals(count + 1, grid.getAdapter().getCount());
        int copy = position(grid, copyTitle);
        // The copy's id is kept because performItemClick takes it further down.
        long copyId = grid.getAdapter().getItemId(copy);

        // Filter: only the customer column, applied and saved.
        choose(fragment, grid, copy, R.id.menu_filter);
        // The filter screen is only asked for by an intent, so the test starts it itself.
        Intent filterIntent = shadowOf(home).getNextStartedActivity();
        SalesFiltersActivity filters = (SalesFiltersActivity) AppStart.start(home, filterIntent);
        // The toggle handler is given a new CheckBox that is not part of any layout.
        filters.onColumnToggleClick(new CheckBox(filters));
        // The customer column's row is the parent of the view tagged text_customer; find gives its
        // first CheckBox.
        View row = (View) filters.findViewById(R.id.columns_block).findViewWithTag("text_customer").getParent();
        CheckBox box = ReportData.find(row, CheckBox.class);
        box.setChecked(true);
        // setChecked does not call the click handler, so it is called by hand.
        filters.onColumnCheckboxClick(box);
        filters.onApplyAndSaveClick(null);
        // The filter screen's result intent is handed to the home as RESULT_OK, as the system
        // would do when that screen finishes.
        shadowOf(home).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filters).getResultIntent());

        grid.performItemClick(null, copy, copyId);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ReportSalesRegister.class.getName(), open.getComponent().getClassName());
        Activity report = AppStart.start(home, open);
        String html = shadowOf((WebView) report.findViewById(R.id.rpt_view)).getLastLoadDataWithBaseURL().data;
        // With only the customer column saved, the name shows but the 48.50 amount does not, which
        // shows the copy opened with its own filter.
        assertTrue(GridReportsTest.cell(html, "Harbor Cafe"));
        assertFalse(GridReportsTest.cell(html, "48.50"));

        // Onto the dashboard: back there, the copy is among its saved-report rows.
        assertFalse(dashboardReports(dashboard()).contains(copyTitle));
        choose(fragment, grid, copy, R.id.menu_dashboard_add);
        assertTrue(dashboardReports(dashboard()).contains(copyTitle));

        // The position is looked up again by title before the delete, which asks for confirmation;
        // after OK the grid is back to its first count and the title is gone.
        choose(fragment, grid, position(grid, copyTitle), R.id.menu_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReportData.idle();
        assertEquals(count, grid.getAdapter().getCount());
        assertEquals(-1, position(grid, copyTitle));
    }
}
