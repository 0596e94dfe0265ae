package com.obtanor.android.mobilebiz.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/**
 * The reports home: its three pages and their tab titles, and the dashboard page with its period
 * selector and its top customers list and filter.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsHomeTest {

    /** Picks the top customers filter's period and count (positions in their lists), then OK. */
    private static void filter(View dashboard, int period, int count) {
        dashboard.findViewById(R.id.filter_btn).performClick();
        ReportData.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.filter_period)).setSelection(period);
        ((Spinner) dialog.findViewById(R.id.filter_count)).setSelection(count);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReportData.idle();
    }

    @Test
    public void dashboardShowsTopCustomersForTheSelectedYearAndFilter() throws Exception {
        ReportData data = new ReportData();
        // Changed data to sync puts Sync on the action bar.
        SynchManager.setPref(RuntimeEnvironment.getApplication(), SyncPref.DATA_CHANGED, "true");
        ReportsHomeActivity home = Robolectric.buildActivity(ReportsHomeActivity.class).setup().get();
        ReportData.idle();

        assertNotNull(home.getWindow().getDecorView().findViewById(R.id.menu_sync));
        ActionBar bar = home.getActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("DASHBOARD", bar.getTabAt(0).getText().toString());
        assertEquals("SUMMARY", bar.getTabAt(1).getText().toString());
        assertEquals("SAVED REPORTS", bar.getTabAt(2).getText().toString());

        // This year's customers, largest first: the invoice of 48.50, then the cash sale of 30.
        View dashboard = home.findViewById(R.id.fragment_3);
        LinearLayout top = (LinearLayout) dashboard.findViewById(R.id.content_block);
        List<String> texts = AppStart.texts(top);
        assertEquals("Harbor Cafe", texts.get(0));
        assertTrue(texts.get(1), texts.get(1).contains("48.50"));
        assertEquals("Lake Diner", texts.get(2));

        // Last year had no sales; the next button comes back to this year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        home.findViewById(R.id.period_prev).performClick();
        ReportData.idle();
        assertEquals("" + (year - 1), ((android.widget.TextView) home.findViewById(R.id.period_year)).getText().toString());
        assertEquals(0, top.getChildCount());
        home.findViewById(R.id.period_next).performClick();
        ReportData.idle();
        assertEquals(2, top.getChildCount());

        // The filter: with six customers, "5" shows five; "Last year" shows no one.
        for (int i = 1; i <= 4; i++) {
            data.invoice(data.contact("Customer " + i, "iscustomer"), new java.util.Date(), i);
        }
        filter(dashboard, 0, 0);
        assertEquals(5, top.getChildCount());
        filter(dashboard, 1, 1);
        assertEquals(0, top.getChildCount());

        // A tap on the list opens sales by customer.
        top.performClick();
        Intent report = shadowOf(home).getNextStartedActivity();
        assertEquals(ReportSalesActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("sales_by_customer", report.getStringExtra("sales_type"));
        assertEquals("" + (year - 1), report.getStringExtra("year"));
    }
}
