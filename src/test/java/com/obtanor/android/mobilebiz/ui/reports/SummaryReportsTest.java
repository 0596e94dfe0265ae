/*
 * Tests for the summary page of the reports home and for one report's export menu, over the data
 * ReportData inserts. show() and page() start a report screen, run the queued results and return
 * the HTML its WebView last loaded, which the asserts search for expected text. The first test
 * clicks every cell after the first and checks each intent's sales_type and the page it gives; the
 * second exports sales by customer to CSV and Excel, reads the files back, and checks the e-mail
 * intent's subject and attached file.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.GridView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jxl.Workbook;

/**
 * The summary reports of the reports home: each one opens from its cell and shows the sales of the
 * period (an invoice of 48.50 to Harbor Cafe, of which 20 is paid, and a cash sale of 30); one is
 * exported to CSV and Excel and e-mailed.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryReportsTest {

    /** Starts the report the intent names and returns the page it shows. */
    static String show(Intent intent) throws Exception {
        return page(AppStart.start(RuntimeEnvironment.getApplication(), intent));
    }

    /** The page the report screen shows, once its task is done. */
    static String page(android.app.Activity report) {
        ReportData.idle();
        WebView view = (WebView) report.findViewById(R.id.rpt_view);
        // The page's HTML is the data of the last load with a base URL, so it reflects the final
        // load only.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void everySummaryReportOpensFromItsCellWithThePeriodsSales() throws Exception {
        new ReportData();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ReportsHomeActivity.class);
        // Tab 1 is the summary page, the second of the three tabs.
        start.putExtra("tab", 1);
        ReportsHomeActivity home = Robolectric.buildActivity(ReportsHomeActivity.class, start).setup().get();
        ReportData.idle();
        // The first GridView under the pager, depth first, is taken as the summary grid.
        GridView grid = ReportData.find(home.findViewById(R.id.pager), GridView.class);
        String[] names = home.getResources().getStringArray(R.array.list_rpt_summary_reports);
        assertEquals(names.length, grid.getAdapter().getCount());
        assertEquals(8, names.length);

        // Cell 0 is never clicked, so cell i maps to types[i - 1]; the eight names give seven
        // types.
        String[] types = {"sales_by_month", "sales_by_quarter", "sales_by_year", "sales_by_customer",
                "sales_by_item", "customer_aging", "sales_by_users"};
        // A figure of each report's rows and its totals row (sales, paid, balance).
        String[] rows = {"month", "quarter", "year", "Lake Diner", "Coffee Beans 1kg",
                "Harbor Cafe", "78.50"};
        // 58.50 is the balance of all sales, 48.50 + 30.00 - 20.00, and 28.50 is Harbor Cafe's,
        // 48.50 - 20.00.
        String[] totals = {"58.50", "58.50", "58.50", "30.00", "17.44", "28.50", "58.50"};
        java.util.Calendar now = java.util.Calendar.getInstance();
        // The period rows are worked out for today since every document is dated today: the month
        // name in upper case, and the quarter as month / 3 + 1, e.g. May (index 4) gives 4 / 3 + 1
        // = 2; the closing tags keep the bare number from matching elsewhere.
        rows[0] = new java.text.DateFormatSymbols().getMonths()[now.get(java.util.Calendar.MONTH)].toUpperCase();
        rows[1] = ">" + (now.get(java.util.Calendar.MONTH) / 3 + 1) + "</a></td>";
        rows[2] = ">" + now.get(java.util.Calendar.YEAR) + "</a></td>";
        for (int i = 1; i < names.length; i++) {
            grid.performItemClick(null, i, i);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(types[i - 1], intent.getStringExtra("sales_type"));
            String html = show(intent);
            assertTrue(types[i - 1], html.contains(rows[i - 1]) && html.contains(totals[i - 1]));
        }
    }

    @Test
    public void aSummaryReportExportsToCsvAndExcelAndIsEmailed() throws Exception {
        ReportData data = new ReportData();
        // External storage is set as mounted so the export folders can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportSalesActivity.class);
        intent.putExtra("sales_type", "sales_by_customer");
        Activity report = AppStart.start(RuntimeEnvironment.getApplication(), intent);
        ReportData.idle();

        // The folder is found before the export; the first file listed there is taken as the
        // export.
        File csvDir = AppUtils.getCsvExportDir(report, data.company);
        shadowOf(report).clickMenuItem(R.id.menu_export_csv);
        ReportData.idle();
        File csv = csvDir.listFiles()[0];
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // The CSV holds Harbor Cafe's 48.50 and the total of 48.50 + 30.00 = 78.50.
        assertTrue(text, text.contains("Harbor Cafe") && text.contains("48.50") && text.contains("78.50"));

        File excelDir = AppUtils.getExcelExportDir(report, data.company);
        shadowOf(report).clickMenuItem(R.id.menu_export_excel);
        ReportData.idle();
        Workbook book = Workbook.getWorkbook(excelDir.listFiles()[0]);
        assertTrue(book.getSheet(0).findCell("Lake Diner") != null);
        book.close();

        shadowOf(report).clickMenuItem(R.id.menu_email_csv);
        ReportData.idle();
        Intent email = shadowOf(report).getNextStartedActivity();
        // Started activities are skipped until an ACTION_SEND one; if none comes, email is null
        // and the subject check fails.
        while (email != null && !Intent.ACTION_SEND.equals(email.getAction())) {
            email = shadowOf(report).getNextStartedActivity();
        }
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains(report.getString(R.string.rpt_sales_by_customer)));
        // the e-mail exports again, so a new minute can give the attached file a new name
        String sent = ((android.net.Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        text = new String(Files.readAllBytes(new File(csvDir, sent).toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Harbor Cafe") && text.contains("78.50"));
    }
}
