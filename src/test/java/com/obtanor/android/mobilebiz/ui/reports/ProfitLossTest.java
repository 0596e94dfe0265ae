package com.obtanor.android.mobilebiz.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.GridView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.ui.ReportIntegrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * Profit and loss from the summary reports: the companion expenses app (played here by answering
 * its EXPENSES_TOTAL request) gives the expense totals of the period, and the report sets them
 * against the sales (78.50 accrued, 20 received) and the purchases (50). Without the companion
 * app the install offer shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfitLossTest {

    private static final String EXPENSES_TOTAL = "com.obtanor.atworkseries.EXPENSES_TOTAL";

    private static ReportsHomeActivity summaries() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ReportsHomeActivity.class);
        start.putExtra("tab", 1);
        ReportsHomeActivity home = Robolectric.buildActivity(ReportsHomeActivity.class, start).setup().get();
        ReportData.idle();
        return home;
    }

    /** Starts ReportIntegrationActivity, answers its request as the expenses app, gives the report. */
    private static Intent answerExpenses(Intent integration) throws Exception {
        assertEquals(ReportIntegrationActivity.class.getName(), integration.getComponent().getClassName());
        Activity fetch = AppStart.start(RuntimeEnvironment.getApplication(), integration);
        ShadowActivity.IntentForResult request = shadowOf(fetch).getNextStartedActivityForResult();
        assertEquals(EXPENSES_TOTAL, request.intent.getAction());
        assertTrue(request.intent.getLongExtra("FROM", 0) < request.intent.getLongExtra("TO", 0));
        Intent answer = new Intent();
        answer.putStringArrayListExtra("LABELS", new ArrayList<String>(java.util.Arrays.asList("Rent", "Fuel")));
        answer.putStringArrayListExtra("VALUES", new ArrayList<String>(java.util.Arrays.asList("5", "2.5")));
        shadowOf(fetch).receiveResult(request.intent, Activity.RESULT_OK, answer);
        assertTrue(fetch.isFinishing());
        return shadowOf(fetch).getNextStartedActivity();
    }

    @Test
    public void expensesFromTheCompanionAppAreSetAgainstSalesAndPurchases() throws Exception {
        new ReportData();
        ComponentName expenses = new ComponentName("com.obtanor.atworkseries", "com.obtanor.atworkseries.Totals");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(expenses);
        IntentFilter filter = new IntentFilter(EXPENSES_TOTAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(expenses, filter);

        ReportsHomeActivity home = summaries();
        GridView grid = ReportData.find(home.findViewById(R.id.pager), GridView.class);
        grid.performItemClick(null, 0, 0);
        Intent report = answerExpenses(shadowOf(home).getNextStartedActivity());
        assertEquals("profit_loss", report.getStringExtra("sales_type"));
        Activity screen = AppStart.start(RuntimeEnvironment.getApplication(), report);
        String html = SummaryReportsTest.page(screen);
        // Expenses 5 + 2.50 + purchases 50 = 57.50; accrual profit 78.50 - 57.50, cash 20 - 57.50.
        assertTrue(html.contains("<td>Rent</td><td class=\"num\">5.00</td>"));
        assertTrue(html.contains("<td>Fuel</td><td class=\"num\">2.50</td>"));
        assertTrue(html.contains("<td>Total</td><td class=\"num\">57.50</td>"));
        assertTrue(html.contains("<td>Accrual profit</td><td class=\"num\">21.00</td>"));
        assertTrue(html.contains("<td>Cash profit</td><td class=\"num\">-37.50</td>"));

        // Dates: the picked range goes back through the expenses app.
        shadowOf(screen).clickMenuItem(11);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        Intent range = new Intent();
        range.putExtra("from", "" + (System.currentTimeMillis() - 40L * 86400000L));
        range.putExtra("to", "" + System.currentTimeMillis());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, range);
        report = answerExpenses(shadowOf(screen).getNextStartedActivity());
        assertTrue(report.getStringExtra("customdate").startsWith("custom_"));
        assertTrue(SummaryReportsTest.show(report).contains("<td>Total</td><td class=\"num\">57.50</td>"));
    }

    @Test
    public void withoutTheCompanionAppItsInstallIsOffered() throws Exception {
        new ReportData();
        ReportsHomeActivity home = summaries();
        GridView grid = ReportData.find(home.findViewById(R.id.pager), GridView.class);
        grid.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("install"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReportData.idle();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());
    }
}
