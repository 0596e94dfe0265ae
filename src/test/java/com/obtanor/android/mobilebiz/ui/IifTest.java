/*
 * Covers QuickBooks IIF files in both directions against the app's own database. The export test
 * seeds two customers, an item, a project and three invoices. It runs the MBQBS screen, waits for
 * its result text and reads the single written file back row by row through rows(). The import
 * test writes a small IIF file into the QuickBooks folder, picks it in FilePickerActivity from the
 * MBQBI screen and feeds the picker's result back. It then imports the file and checks the new
 * customer and item rows. setUp resolves the default company that both tests use.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * QuickBooks: the invoices exported to an IIF file (read back), and an IIF file of a customer and
 * an item imported from storage through the file picker.
 */
@RunWith(RobolectricTestRunner.class)
public class IifTest {

    private Application app;
    private BizDatabase db;
    private long companyId;
    private CompanySettings company;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        // Storage is marked mounted for the screens that read and write files on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db = ((MyApplication) app).getDataManager();
        companyId = db.getDefaultCompanyId();
        // The CompanySettings object is fetched once and is used by invoice() and by the
        // QuickBooks folder path.
        company = db.getCompany(companyId);
    }

    /**
     * An invoice with one line. New documents hold the same placeholder number until a sync numbers
     * them, which the export must not take for one document.
     */
    private long invoice(long customerId, long itemId, Long projectId, double quantity) {
        ContentValues values = new ContentValues();
        values.put("trantype", "invoice");
        values.put("entity", customerId);
        values.put("trancompany", companyId);
        values.put("trandate", AppUtils.formatDate(new Date()));
        values.put("tranduedate", AppUtils.formatDate(new Date()));
        if (projectId != null) {
            values.put("tranproject", projectId);
        }
        long id = db.insertTransaction(company, values, Boolean.TRUE);
        ContentValues line = new ContentValues();
        line.put("parent", id);
        line.put("item", itemId);
        line.put("quantity", quantity);
        line.put("rate", 20.0);
        // Amount and gross are quantity × 20 with no tax, so 2, 3 and 5 units give 40, 60 and 100,
        // the totals the export test looks for.
        line.put("amount", quantity * 20.0);
        line.put("grossamt", quantity * 20.0);
        line.put("taxamt", 0);
        // The line must be stored before the invoice id is returned.
        assertTrue(db.addTransactionLine(company, line));
        return id;
    }

    private static List<String> rows(File file, String type) throws Exception {
        List<String> out = new ArrayList<String>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // A line counts only when the type is followed by a tab. So "CUST" never matches the
            // "!CUST" header, and "SPL" never matches a line whose first field merely starts with
            // SPL.
            if (line.startsWith(type + "\t")) {
                out.add(line);
            }
        }
        return out;
    }

    @Test
    public void invoicesOfTwoCustomersWithAndWithoutAProjectAreExportedToAnIifFile() throws Exception {
        long customerId = SalesTestData.customer(db, companyId, "Harbor Cafe");
        ContentValues item = new ContentValues();
        item.put("itemid", "Coffee Beans");
        item.put("itemcompany", companyId);
        item.put("itemtype", 2);
        long itemId = db.insertItem(item);
        ContentValues project = new ContentValues();
        project.put("pr_name", "Roof");
        project.put("pr_entity", customerId);
        project.put("pr_company", companyId);
        project.put("pr_startdate", AppUtils.formatDateTime(new Date()));
        // The project belongs to Harbor Cafe, so its invoice is exported under the customer name
        // joined with the project name.
        long projectId = db.insertProject(project, companyId);
        invoice(customerId, itemId, null, 2);
        invoice(customerId, itemId, projectId, 3);
        // Three invoices: 2 units for Harbor Cafe, 3 units under the Roof project, and 5 units for
        // Dock Diner.
        invoice(SalesTestData.customer(db, companyId, "Dock Diner"), itemId, null, 5);

        final MBQBS export = (MBQBS) AppStart.start(app, new Intent(app, MBQBS.class));
        export.onExportClick(null);
        final TextView result = (TextView) export.findViewById(R.id.qb_export_result);
        // The result text is still empty when onExportClick returns, so the test polls until it is
        // set.
        BackupRestoreTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result.getText().length() > 0;
            }
        });
        // Exactly one file must be in the company's quickbooks attachment folder. The result text
        // serves as the failure message.
        File[] written = new File(AppUtils.getAttachmentDir(app, companyId), "quickbooks").listFiles();
        assertEquals(result.getText().toString(), 1, written.length);
        File file = written[0];
        // The result shows the done message with that file's path.
        assertEquals(app.getString(R.string.qb_export_done_msg, file.getPath()), result.getText().toString());

        List<String> customers = rows(file, "CUST");
        // The three customers are Harbor Cafe, the project as Harbor Cafe:Roof, and Dock Diner.
        // The item is listed once even though every invoice uses it.
        assertEquals(3, customers.size());
        assertTrue(customers.toString().contains("CUST\tHarbor Cafe:Roof\t"));
        assertTrue(customers.toString().contains("CUST\tHarbor Cafe\t"));
        assertEquals(1, rows(file, "INVITEM").size());
        // one TRNS for each invoice, though none has its number yet
        List<String> transactions = rows(file, "TRNS");
        assertEquals(3, transactions.size());
        // Each TRNS row carries the customer name and then the invoice total, for example 3 × 20 =
        // 60 for the Roof project.
        assertTrue(transactions.toString().contains("\tHarbor Cafe\t40\t"));
        assertTrue(transactions.toString().contains("\tHarbor Cafe:Roof\t60\t"));
        assertTrue(transactions.toString().contains("\tDock Diner\t100\t"));
        // one line SPL and one tax SPL for each invoice
        assertEquals(6, rows(file, "SPL").size());
        // An SPL row holds -3.0, the Roof invoice's three units with the sign reversed.
        assertTrue(rows(file, "SPL").toString().contains("\t-3.0\t"));

        // Email hands the file to a chooser intent, not to a fixed mail app.
        export.onEmailClick(null);
        Intent mail = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
    }

    @Test
    public void iifFileFromStorageImportsItsCustomerAndItem() throws Exception {
        File folder = new File(AppUtils.getQbFolderPath(app, company));
        folder.mkdirs();
        File iif = new File(folder, "list.iif");
        FileWriter writer = new FileWriter(iif);
        // Each section starts with a header row beginning with ! that names its columns, followed
        // by one data row: one customer and one inventory item.
        writer.write("!CUST\tNAME\tREFNUM\tEMAIL\tPHONE1\n"
                + "CUST\tBay Bakery\t77\tbay@bakery.example\t555-0199\n"
                + "!INVITEM\tNAME\tREFNUM\tINVITEMTYPE\tDESC\tPRICE\tQNTY\n"
                + "INVITEM\tSourdough\t12\tINVENTORY\tLoaf\t6.50\t12\n");
        writer.close();

        final MBQBI screen = (MBQBI) AppStart.start(app, new Intent(app, MBQBI.class));
        screen.onSelectIIFClick(null);
        // The first choice of the source dialog leads to the file picker, whose recorded intent is
        // started here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        Activity picker = AppStart.start(app, pick);
        ListView files = ((FilePickerActivity) picker).getListView();
        int position = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // The picker's adapter items are compared with the written File to find its row.
            if (iif.equals(files.getAdapter().getItem(i))) {
                position = i;
            }
        }
        files.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        // The picker finished with a result. Handing it to the import screen loads the file, and
        // the screen's counts must show one customer and one item.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("1", ((TextView) screen.findViewById(R.id.qb_count_customer)).getText().toString());
        assertEquals("1", ((TextView) screen.findViewById(R.id.qb_count_item)).getText().toString());

        screen.onImportClick(null);
        // The import is not finished when the click returns. The screen finishing marks that it is
        // done.
        BackupRestoreTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // del!=1 leaves out deleted rows, so only a live Bay Bakery row is read.
        Cursor customer = db.getDatabase().rawQuery("select email from entity where entityid=? and del!=1",
                new String[] { "Bay Bakery" });
        assertTrue(customer.moveToFirst());
        assertEquals("bay@bakery.example", customer.getString(0));
        customer.close();
        // the QNTY column is the quantity on hand
        Cursor item = db.getDatabase().rawQuery("select onhand from item where itemid=? and del!=1",
                new String[] { "Sourdough" });
        assertTrue(item.moveToFirst());
        assertEquals(12.0, item.getDouble(0), 0.001);
        item.close();
    }
}
