/*
 * Checks that each grid report opened from the saved reports list renders the expected name and
 * amount as page cells and writes both to its CSV and Excel exports. The first test walks the
 * list's rows, captures each started intent, starts each report class once, reads the HTML the
 * report loaded into its WebView, and then drives the export dialog twice through the export
 * helper. The second test adds an item custom field through the screens, sells ten more items, and
 * checks the totals row that the item profitability grid puts above its rows.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.ui.ReportBaseGridActivity;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jxl.Sheet;
import jxl.Workbook;

/**
 * The grid reports, each opened from the saved reports list: the page shows the records' cells,
 * and the CSV and Excel exports hold the same rows.
 */
@RunWith(RobolectricTestRunner.class)
public class GridReportsTest {

    /** A name and an amount that each report shows in a row of its own. */
    private static final String[][] EXPECTED = {
            {"ReportSalesRegister", "Harbor Cafe", "48.50"},
            {"ReportMonthlyTaxes", new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date()), "48.50"},
            {"ReportCustomerProfitability", "Harbor Cafe", "18.50"},
            {"ReportItemProfitability", "Coffee Beans 1kg", "33.50"},
            {"ReportPaymentRegister", "Harbor Cafe", "20.00"},
            {"ReportItemInventory", "Coffee Beans 1kg", "10.00"},
            {"ReportItemProfitabilityDetails", "orders@lakediner.example", "30.00"},
            {"ReportPurchaseRegister", "Bean Supply", "50.00"},
    };

    @Test
    public void everyGridReportShowsItsCellsAndExportsThem() throws Exception {
        ReportData data = new ReportData();
        // Lake Diner's cash sale is for a project whose contact has an e-mail address.
        android.content.ContentValues project = new android.content.ContentValues();
        project.put("pr_name", "Terrace");
        project.put("pr_company", data.company.getUserId());
        project.put("pr_entity", data.lakeId);
        project.put("pr_email", "orders@lakediner.example");
        android.content.ContentValues sale = new android.content.ContentValues();
        sale.put("tranproject", data.db.insertProject(project, data.company.getUserId()));
        // Pointing the cash sale at the new project is what gives the item profitability details
        // report its e-mail row with the cash sale's 30.00.
        data.db.getDatabase().update("transactions", sale, "_id=?", new String[] {String.valueOf(data.cashSaleId)});
        // Marks external storage as mounted before any export is tried.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SavedReportsActivity saved = Robolectric.buildActivity(SavedReportsActivity.class).setup().get();
        ListView list = ReportData.find(saved.findViewById(R.id.fragment_1), ListView.class);
        java.util.Set<String> seen = new java.util.HashSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each click starts the report's activity, which the shadow records instead of
            // launching, so the next line can read it.
            list.performItemClick(null, i, list.getAdapter().getItemId(i));
            Intent intent = shadowOf(saved).getNextStartedActivity();
            // The greedy pattern drops everything up to the last dot, so ".ui.ReportSalesRegister"
            // becomes "ReportSalesRegister", matching the first column of EXPECTED.
            String name = intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
            // Several rows may open the same class; only the first is checked, and seen also
            // counts the distinct reports for the final assertion.
            if (!seen.add(name)) {
                continue;
            }
            String[] expected = null;
            for (String[] e : EXPECTED) {
                // Keeps the row whose name matches; a report missing from EXPECTED leaves expected
                // null and fails the test at the cell check.
                expected = e[0].equals(name) ? e : expected;
            }
            ReportBaseGridActivity grid = (ReportBaseGridActivity) AppStart.start(RuntimeEnvironment.getApplication(), intent);
            WebView view = (WebView) grid.findViewById(R.id.rpt_view);
            // The report hands its page to the WebView as data with a base URL; the shadow keeps
            // the last such load.
            String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
            assertTrue(name + " " + html, cell(html, expected[1]) && cell(html, expected[2]));

            String csv = new String(Files.readAllBytes(export(grid, 0, AppUtils.getCsvExportDir(grid, data.company)).toPath()),
                    StandardCharsets.UTF_8);
            assertTrue(name + " " + csv, csv.contains(expected[1]) && csv.contains(expected[2]));

            Workbook book = Workbook.getWorkbook(export(grid, 1, AppUtils.getExcelExportDir(grid, data.company)));
            Sheet sheet = book.getSheet(0);
            assertTrue(name, sheet.findCell(expected[1]) != null);
            // A yes/no column (processed, taxable) reads the same words in both exports.
            boolean csvFlags = csv.matches("(?s).*(^|,)\"?(Yes|No)\"?(,|\\R|$).*");
            // Both exports must agree: either each holds a whole Yes or No field, or neither does.
            assertEquals(name, csvFlags, sheet.findCell("Yes") != null || sheet.findCell("No") != null);
            book.close();
        }
        // All eight names in EXPECTED must have been opened, so a report dropped from the list
        // fails here.
        assertEquals(EXPECTED.length, seen.size());
    }

    @Test
    public void itemsSoldTotalsAboveTheRowsHaveACellForEachColumnWithAnItemField() throws Exception {
        ReportData data = new ReportData();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // An item field, defined on the custom fields screen.
        Intent fields = new Intent(app, com.obtanor.android.mobilebiz.ui.CustomFieldListActivity.class);
        fields.putExtra("subtype", 4);
        Activity list = AppStart.start(app, fields);
        ((com.obtanor.android.mobilebiz.ui.CustomFieldListActivity) list).onAddClick(null);
        Activity editor = AppStart.start(app, shadowOf(list).getNextStartedActivity());
        ((android.widget.EditText) editor.findViewById(R.id.cf_label)).setText("Shelf");
        // Clicks the child tagged "item" inside the apply-table control, so the field applies to
        // items.
        editor.findViewById(R.id.cf_applytable).findViewWithTag("item").performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Eleven items sold, so the totals also stand above the rows.
        for (int i = 1; i <= 10; i++) {
            android.content.ContentValues item = new android.content.ContentValues();
            item.put("itemid", "Item " + i);
            item.put("itemcompany", data.company.getUserId());
            item.put("isinactive", 0);
            // The new id replaces data.itemId before invoice is called for it.
            data.itemId = data.db.insertItem(item);
            // The ten invoices come to 2 + 4 + ... + 20 = 110, which with the sample data's 48.50
            // and 30 gives the 188.50 checked below.
            data.invoice(data.harborId, new java.util.Date(), 2.0 * i);
        }
        Intent intent = new Intent(app, com.obtanor.android.mobilebiz.ui.ReportItemProfitability.class);
        intent.putExtra("id", data.db.getOrCreateReport(data.company.getUserId(), 4, true));
        TransactionFilter criteria = new TransactionFilter(AppUtils.buildProfitQuery((String) null));
        criteria.setType("invoice,cashsale");
        // Four columns: item, quantity, the field label from the first entry of listItems prefixed
        // with "i.", and amount.
        criteria.setCols("item,qty,i." + data.db.listItems(data.company.getUserId()).get(0).getLabel() + ",amount");
        intent.putExtra("criteria", criteria.toJson());
        ReportBaseGridActivity grid = (ReportBaseGridActivity) AppStart.start(app, intent);
        String html = shadowOf((WebView) grid.findViewById(R.id.rpt_view)).getLastLoadDataWithBaseURL().data;
        // Cuts out the first body row, from "<tbody><tr>" up to its closing "</tr>", which holds
        // the totals.
        String totals = html.substring(html.indexOf("<tbody><tr>"), html.indexOf("</tr>", html.indexOf("<tbody><tr>")));
        // Splitting on "<th " yields one more piece than there are header cells, hence the minus
        // one; one header is expected per column.
        assertEquals(html, 4, html.split("<th ").length - 1);
        // The totals row must have a cell for the item field column too, not only for the summed
        // ones.
        assertEquals(totals, 4, totals.split("<td ").length - 1);
        assertTrue(totals, totals.endsWith("> 188.50</td>"));
    }

    /** True when a cell of the page holds the text. */
    static boolean cell(String html, String text) {
        // The DOTALL flag lets the match span the page's lines, and quoting makes "48.50" literal,
        // so "> 48.50</td>" matches while a longer number such as "148.50" does not.
        return html.matches("(?s).*>\\s*" + java.util.regex.Pattern.quote(text) + "\\s*<.*");
    }

    /** Picks the export dialog's option (0 save CSV, 1 save Excel) and gives the file it wrote. */
    private static File export(ReportBaseGridActivity grid, int option, File dir) {
        // The directory must already exist, since the snapshot is built from its listing.
        java.util.List<File> before = java.util.Arrays.asList(dir.listFiles());
        grid.onMoreClick(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(option);
        // The file is written after the click returns, so the loopers are run before the directory
        // is listed again.
        ReportData.idle();
        java.util.List<File> written = new java.util.ArrayList<File>(java.util.Arrays.asList(dir.listFiles()));
        written.removeAll(before);
        // Exactly one new file must appear; the difference of the two listings is the export just
        // written.
        assertEquals(1, written.size());
        return written.get(0);
    }
}
