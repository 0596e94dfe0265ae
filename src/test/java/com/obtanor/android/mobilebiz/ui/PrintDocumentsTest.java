/*
 * Prints documents through the document view's Share menu and inspects the output. setUp renames
 * the default company and creates one customer, one vendor and two untaxed items. The document()
 * helper builds a document of any type with two lines of each item. printHtml() taps Print HTML,
 * waits for the viewer intent, and reads back the newest HTML file under external storage. The
 * other tests cover a custom template folder chosen only for invoices, the templates screen's
 * reload and tag copying, and the PDF path's toast. Background work is waited for by polling the
 * main looper with short sleeps.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * "Print HTML" from the Share menu of the document view writes the document through its print
 * template and opens it in a viewer; "Print PDF" renders it up to the upload to the PDF service
 * (which no server answers here).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintDocumentsTest {

    private MyApplication app;
    private BizDatabase db;
    private CompanySettings company;
    private long customerId;
    private long vendorId;
    private long coffeeId;
    private long filterId;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        // printHtml looks for its file under external storage, so shared storage is mounted as
        // well as granted.
        AppStart.mountSharedStorage(app);
        db = app.getDataManager();
        long companyId = db.getDefaultCompanyId();
        ContentValues names = new ContentValues();
        names.put("co_name", "Dockside Roasters");
        names.put("co_address", "4 Pier Road");
        // The company's name and address are changed so that the name can be searched for in the
        // printed HTML.
        db.updateCompany(companyId, names);
        company = db.getCompany(companyId);
        customerId = entity("Harbor Cafe", "iscustomer");
        vendorId = entity("Bean Traders", "isvendor");
        // Each document buys two of each item: 2 × 20.00 + 2 × 4.25 = 48.50, the total looked for
        // in the HTML.
        coffeeId = item("Coffee Beans 1kg", 20.0);
        filterId = item("Paper Filters", 4.25);
    }

    @Test
    public void printHtmlOfEverySalesDocumentAndPurchaseOrder() throws Exception {
        // The purchase order goes to the vendor, and every other type goes to the customer.
        String[] types = {"invoice", "estimate", "salesorder", "cashsale", "purchaseorder"};
        for (String type : types) {
            long id = document(type);
            Activity view = openDocument(id);
            String html = printHtml(view);
            assertTrue(html, html.contains("Dockside Roasters"));
            assertTrue(html, html.contains(tranId(id)));
            assertTrue(html, html.contains("purchaseorder".equals(type) ? "Bean Traders" : "Harbor Cafe"));
            assertTrue(html, html.contains("Coffee Beans 1kg"));
            assertTrue(html, html.contains("Paper Filters"));
            assertTrue(html, html.contains("48.50"));
            // The label that getTransactionLabel gives for the type must appear as well.
            assertTrue(html, html.contains(AppUtils.getTransactionLabel(app, type)));
            // the second print reads the template that the first one chose
            assertEquals(html, printHtml(view));
        }
    }

    @Test
    public void printHtmlOfAnInvoiceShowsDollarSignsInItsItemNameAndMemo() throws Exception {
        // The dollar signs in this item's name and in the memo must print as they are. The memo is
        // written straight into the transactions row.
        long widgetId = item("Widget $5", 5.0);
        long id = document("invoice");
        assertTrue(db.addTransactionLine(company, AppStart.documentLine(id, widgetId, 1, 5.0)));
        ContentValues memo = new ContentValues();
        memo.put("tranmemo", "Deposit $20 paid");
        db.getDatabase().update("transactions", memo, "_id=?", new String[] {String.valueOf(id)});
        String html = printHtml(openDocument(id));
        assertTrue(html, html.contains("Widget $5"));
        assertTrue(html, html.contains("Deposit $20 paid"));
        assertTrue(html, html.contains("Coffee Beans 1kg"));
    }

    @Test
    public void aTemplateChosenForInvoicesPrintsTheInvoices() throws Exception {
        // a second sales print style, installed as the template store installs one
        File style = new File(AppUtils.getPrintStylesDir(app), "002");
        style.mkdirs();
        byte[] html = AppUtils.readAsset(app, "templates/pdf/001/template-sales.html")
                .replace("<body>", "<body><p>Harbor style</p>").getBytes("UTF-8");
        Files.write(new File(style, "template.html").toPath(), html);
        Files.write(new File(style, "template-local.html").toPath(), html);
        Files.write(new File(style, "template.xml").toPath(), ("<template id=\"002\" name=\"Harbor\" author=\"Store\""
                + " description=\"\" lastupdated=\"2026-12-01\" version=\"1\" printtype=\"sales\"></template>").getBytes("UTF-8"));

        // PaymentReceiptTest.chooseTemplate assigns the Harbor style to invoices only.
        PaymentReceiptTest.chooseTemplate(app, "Harbor", app.getString(R.string.invoice));
        String invoice = printHtml(openDocument(document("invoice")));
        assertTrue(invoice, invoice.contains("<p>Harbor style</p>") && invoice.contains("Coffee Beans 1kg"));
        String quote = printHtml(openDocument(document("estimate")));
        // Estimates keep the default style, so the marker must not appear.
        assertFalse(quote, quote.contains("Harbor style"));
    }

    @Test
    public void theTemplatesScreenListsTheDefaultsReloadsThemAndCopiesATemplatesTag() throws Exception {
        Intent intent = new Intent(app, PrintSetupTemplatesActivity.class);
        PrintSetupTemplatesActivity screen = (PrintSetupTemplatesActivity) AppStart.start(app, intent);
        android.widget.GridView grid = (android.widget.GridView) screen.findViewById(android.R.id.list);
        assertTrue(templateNames(grid, "Default").contains("Default payment"));
        // the payment style's folder is removed from the card; "Reload default templates" brings it back
        for (File f : new File(AppUtils.getPrintStylesDir(app), "001-payment").listFiles()) {
            f.delete();
        }
        new File(AppUtils.getPrintStylesDir(app), "001-payment").delete();
        screen = (PrintSetupTemplatesActivity) AppStart.start(app, intent);
        grid = (android.widget.GridView) screen.findViewById(android.R.id.list);
        assertFalse(templateNames(grid, "Default").contains("Default payment"));
        // The reload item asks for confirmation. After confirming, templateNames waits until
        // Default payment is listed again.
        shadowOf(screen).clickMenuItem(R.id.menu_reload_sdcard);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        int position = templateNames(grid, "Default payment").indexOf("Default payment");
        assertTrue(position >= 0);

        // The position is passed as the id too, and view starts TemplateActivity for that
        // template.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        screen.onContextItemSelected(AppStart.contextItem(R.id.menu_view, info));
        TemplateActivity template = (TemplateActivity) AppStart.start(app, shadowOf(screen).getNextStartedActivity());
        // The tags dialog lists tag names; clicking TNX.NO puts it on the clipboard in braces.
        template.onTagsClick(null);
        ShadowAlertDialog tags = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        tags.clickOnItem(java.util.Arrays.asList(tags.getItems()).indexOf("TNX.NO"));
        assertEquals("{TNX.NO}", ((android.text.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getText().toString());
    }

    /** The names in the templates grid, once the one named shows (or after ten seconds). */
    private static java.util.List<String> templateNames(android.widget.GridView grid, String name) throws Exception {
        // Up to 200 rounds of 50 ms each, rebuilding the names from the adapter every round. The
        // adapter may still be null, which gives an empty list. The last list is returned even if
        // the name never showed, so callers assert on it.
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < 200 && !names.contains(name); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            names.clear();
            for (int n = 0; grid.getAdapter() != null && n < grid.getAdapter().getCount(); n++) {
                names.add(((PrintTemplate) grid.getAdapter().getItem(n)).name);
            }
        }
        return names;
    }

    @Test
    public void printPdfRendersTheDocumentUpToThePdfServiceUpload() throws Exception {
        Activity view = openDocument(document("invoice"));
        ShadowToast.reset();
        // Menu item 0x001F is the PDF print; the expected failure toast is waited for, having been
        // cleared just before.
        shadowOf(view).clickMenuItem(0x001F);
        assertEquals("PDF service cannot be accessed at this time.", toast());
    }

    /** Waits for a toast; its text. */
    static String toast() throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds. Returns null if no toast was shown in that
        // time.
        String toast = null;
        for (int i = 0; i < 200 && toast == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            toast = ShadowToast.getTextOfLatestToast();
        }
        return toast;
    }

    private String tranId(long id) {
        // The document number is read from the transaction details row, and the cursor is closed
        // after reading.
        android.database.Cursor row = db.queryTransactionDetails(id);
        row.moveToFirst();
        String tranId = AppUtils.getStringColumn(row, "tranid");
        row.close();
        return tranId;
    }

    /** Starts the document view as the lists and the header screen do. */
    private Activity openDocument(long id) throws Exception {
        Intent intent = new Intent(app, SalesViewActivity.class);
        intent.putExtra("transaction", id);
        return AppStart.start(app, intent);
    }

    /** Clicks "Print HTML" and returns the HTML file that the viewer is asked to show. */
    public static String printHtml(Activity view) throws Exception {
        // The start time is kept to check the file's age later. The loop first drains intents
        // started earlier, so the next one read is the viewer.
        long start = System.currentTimeMillis();
        while (shadowOf(view).getNextStartedActivity() != null) {
            // screens started before this one
        }
        shadowOf(view).clickMenuItem(0x0020);
        Intent shown = null;
        // Waits up to 400 rounds of 50 ms, about twenty seconds, for the viewer intent.
        for (int i = 0; shown == null && i < 400; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shown = shadowOf(view).getNextStartedActivity();
        }
        assertNotNull(shown);
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        // The newest matching file must be no older than two seconds before the tap, so an HTML
        // file left by an earlier print is not read.
        File file = newest(Environment.getExternalStorageDirectory(), null);
        assertTrue(file.lastModified() >= start - 2000);
        return AppUtils.readFileText(file);
    }

    /**
     * Recursive search for the latest-modified .html file whose path contains "htmls". Because the
     * comparison uses >=, a later-listed file wins a tie, and null is returned if none match.
     */
    static File newest(File dir, File best) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                best = newest(files[i], best);
            } else if (files[i].getName().endsWith(".html") && files[i].getPath().contains("htmls")
                    && (best == null || files[i].lastModified() >= best.lastModified())) {
                best = files[i];
            }
        }
        return best;
    }

    private long document(String type) {
        // Dated and due today, not taxable, and owned by the default company. Both line inserts
        // must succeed.
        ContentValues values = new ContentValues();
        values.put("trantype", type);
        values.put("entity", "purchaseorder".equals(type) ? vendorId : customerId);
        values.put("trancompany", company.getUserId());
        values.put("trandate", AppUtils.formatDate(new Date()));
        values.put("tranduedate", AppUtils.formatDate(new Date()));
        values.put("trantaxable", 0);
        long id = db.insertTransaction(company, values, Boolean.FALSE);
        assertTrue(db.addTransactionLine(company, AppStart.documentLine(id, coffeeId, 2, 20.0)));
        assertTrue(db.addTransactionLine(company, AppStart.documentLine(id, filterId, 2, 4.25)));
        return id;
    }

    private long entity(String name, String flag) {
        // The flag is the column, iscustomer or isvendor, that is set to 1.
        ContentValues values = new ContentValues();
        values.put("entityid", name);
        values.put("entitycompany", company.getUserId());
        values.put(flag, 1);
        values.put("istaxable", 0);
        return db.insertEntity(values);
    }

    private long item(String name, double price) {
        // Type 2 and not taxable, so each line total is the quantity times the price.
        ContentValues values = new ContentValues();
        values.put("itemid", name);
        values.put("itemcompany", company.getUserId());
        values.put("itemtype", 2);
        values.put("retailprice", price);
        values.put("istaxable", 0);
        return db.insertItem(values);
    }
}
