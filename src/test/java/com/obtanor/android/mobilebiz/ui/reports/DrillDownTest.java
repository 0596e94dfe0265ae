/*
 * Follows the drill-down links in the HTML of the sales summary reports the way the page's
 * WebViewClient would, and checks which screen each link opens. The follow helper returns the next
 * screen's intent. It sends VIEW intents through ReportRouterActivity, so that links handled by
 * the router and links the client starts directly both end as a concrete screen's intent. The href
 * helper cuts a link's full URL out of the page so that the test clicks exactly what the page
 * offers. One sale dated three months back gives the earlier quarter something to show.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.ui.ContactViewActivity;
import com.obtanor.android.mobilebiz.ui.ReportSalesRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * Drill-down links of the summary pages, followed as the page's link handler follows them: a
 * quarter opens its months, a quarter before the current one opens its sales in the register, and
 * a customer opens the customer.
 */
@RunWith(RobolectricTestRunner.class)
public class DrillDownTest {

    /** Follows a link of the report page as a tap would; gives the screen it starts. */
    private static Intent follow(Activity report, String url) throws Exception {
        // The client must report the URL as handled (true). Otherwise the WebView would try to
        // load it as a page.
        WebView view = (WebView) report.findViewById(R.id.rpt_view);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        Intent next = shadowOf(report).getNextStartedActivity();
        if (Intent.ACTION_VIEW.equals(next.getAction())) {
            // setClass makes the VIEW intent explicit so that it can be started as the router. The
            // router's own next start is the screen the link leads to.
            next.setClass(report, ReportRouterActivity.class);
            Activity router = AppStart.start(RuntimeEnvironment.getApplication(), next);
            next = shadowOf(router).getNextStartedActivity();
        }
        return next;
    }

    private static String href(String page, String start) {
        // Links in the page have their "&" escaped as "&amp;", so the escapes are undone before
        // the URL is searched for and returned.
        String html = page.replace("&amp;", "&");
        int at = html.indexOf(start);
        assertTrue(start, at >= 0);
        // The link runs from its start up to the next double quote, which closes the href
        // attribute.
        return html.substring(at, html.indexOf('"', at));
    }

    @Test
    public void quarterMonthsEarlierQuarterRegisterAndCustomerLinksOpenTheirRecords() throws Exception {
        ReportData data = new ReportData();
        Calendar earlier = Calendar.getInstance();
        // Three months back always falls in an earlier quarter. For example, month index 7 gives
        // quarter 7 / 3 + 1 = 3. The year is taken from the same date, so a January run reads the
        // previous year's quarter.
        earlier.add(Calendar.MONTH, -3);
        data.invoice(data.lakeId, earlier.getTime(), 12.0);
        String year = "" + earlier.get(Calendar.YEAR);
        String quarter = "" + (earlier.get(Calendar.MONTH) / 3 + 1);

        Intent byQuarter = new Intent(RuntimeEnvironment.getApplication(), ReportSalesActivity.class);
        byQuarter.putExtra("sales_type", "sales_by_quarter");
        byQuarter.putExtra("year", year);
        Activity quarters = AppStart.start(RuntimeEnvironment.getApplication(), byQuarter);
        String html = SummaryReportsTest.page(quarters);
        Intent months = follow(quarters, href(html, "mobilebiz://standardReport?type=sales_by_month&year=" + year
                + "&quarter=" + quarter));
        assertEquals("sales_by_month", months.getStringExtra("sales_type"));
        assertTrue(SummaryReportsTest.show(months).contains("12.00"));

        // The register link is built by hand from the same year and quarter rather than taken from
        // the page.
        Intent register = follow(quarters, "mobilebiz://standardReport?type=sales_journal&year=" + year
                + "&quarter=" + quarter);
        assertEquals(ReportSalesRegister.class.getName(), register.getComponent().getClassName());
        Activity grid = AppStart.start(RuntimeEnvironment.getApplication(), register);
        html = shadowOf((WebView) grid.findViewById(R.id.rpt_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(GridReportsTest.cell(html, "12.00"));
        // The shared data's 48.50 sale is not in that earlier quarter, so it must be missing from
        // the register.
        assertFalse(GridReportsTest.cell(html, "48.50"));

        Intent byCustomer = new Intent(RuntimeEnvironment.getApplication(), ReportSalesActivity.class);
        byCustomer.putExtra("sales_type", "sales_by_customer");
        Activity customers = AppStart.start(RuntimeEnvironment.getApplication(), byCustomer);
        html = SummaryReportsTest.page(customers);
        Intent contact = follow(customers, href(html, "mobilebiz://reportLinks?TO_RECORD|customer|" + data.harborId));
        assertEquals(ContactViewActivity.class.getName(), contact.getComponent().getClassName());
        // The customer link carries the record id, which arrives as the "contact" extra.
        assertEquals(data.harborId, contact.getLongExtra("contact", 0));
    }
}
