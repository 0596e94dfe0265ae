/*
 * Drives the app's screens against the test server and checks what they send out: PDFs of
 * invoices, payment receipts and statements, a restore from the cloud, a CSV export upload, and
 * the upload, download and store install of templates. Each test builds its screens with
 * Robolectric and clicks menu items or buttons. It then waits with nextStarted or waitFor, which
 * both idle the main looper so that background tasks can finish and post their results. PDFs are
 * found on shared storage by the last segment of the chooser's URI and read with PDFBox.
 */
package com.obtanor.android.mobilebiz.synch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.net.Uri;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.os.Looper;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.ui.ExportCsvActivity;
import com.obtanor.android.mobilebiz.ui.PrintSetupTemplatesActivity;
import com.obtanor.android.mobilebiz.ui.RestoreDbActivity;
import com.obtanor.android.mobilebiz.ui.ThemeListActivity;
import com.obtanor.android.mobilebiz.ui.CustomerStatementActivity;
import com.obtanor.android.mobilebiz.ui.PaymentReceiptTest;
import com.obtanor.android.mobilebiz.ui.PaymentsActivity;
import com.obtanor.android.mobilebiz.ui.PreferencesSubDocumentPageOptions;
import com.obtanor.android.mobilebiz.ui.SalesViewActivity;
import com.obtanor.android.mobilebiz.ui.TemplateAreasActivity;
import com.obtanor.android.mobilebiz.ui.template.ThemeViewActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The stand-in server's other services: the PDF documents, the cloud files and the template store.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest extends CloudTestBase {

    /** Waits for the screen to start another (the PDF task ends with a chooser) and returns its intent. */
    static Intent nextStarted(Activity activity) throws Exception {
        // Up to 400 rounds of 50 ms, about 20 seconds; peek leaves the intent queued, and get
        // below takes it off, returning null if nothing was started in time.
        for (int i = 0; i < 400 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The text of the PDF that a chooser's intent holds (as its data or its attached stream). */
    String pdfText(Intent chooser) throws Exception {
        PDDocument pdf = PDDocument.load(pdfFile(chooser));
        try {
            return new PDFTextStripper().getText(pdf);
        } finally {
            pdf.close();
        }
    }

    /** The PDF file that a chooser's intent holds (as its data or its attached stream). */
    static File pdfFile(Intent chooser) {
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A view intent carries the file as its data and a send intent as EXTRA_STREAM; either way
        // only the last path segment is used, as a file name.
        Uri uri = target.getData() != null ? target.getData() : (Uri) target.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        // The file is looked up by name anywhere under shared storage, and the first match in
        // listing order is taken.
        File file = findFile(Environment.getExternalStorageDirectory(), uri.getLastPathSegment());
        assertNotNull(uri.toString(), file);
        return file;
    }

    /** The file of that name under the folder (the file a content URI of the app's provider names). */
    static File findFile(File folder, String name) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // A folder is searched fully before the next entry; a null listing, as for a missing
            // folder, gives null for that branch.
            File found = files[i].isDirectory() ? findFile(files[i], name) : name.equals(files[i].getName()) ? files[i] : null;
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void salesDocumentPdfIsOpenedAndEmailedWithItsCustomerAndTotal() throws Exception {
        long invoice = makeInvoice("Harbor Cafe", 12.5);
        signInAndSync();
        Intent open = new Intent(app, SalesViewActivity.class).putExtra("transaction", invoice);
        Activity view = Robolectric.buildActivity(SalesViewActivity.class, open).setup().get();
        // The menu click must end in a chooser whose target holds a PDF, and that PDF's text must
        // show the customer and the total.
        shadowOf(view).clickMenuItem(0x001F);
        String text = pdfText(nextStarted(view));
        assertTrue(text, text.contains("Harbor Cafe"));
        assertTrue(text, text.contains("25.00"));

        // A second menu item must start a chooser around an ACTION_SEND intent whose attached PDF
        // has the same text as the one opened.
        shadowOf(view).clickMenuItem(0x0021);
        Intent mail = nextStarted(view);
        assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(text, pdfText(mail));
    }

    @Test
    public void pageOptionsSetTheSizeAndOrientationOfTheDocumentPdf() throws Exception {
        long invoice = makeInvoice("Harbor Cafe", 12.5);
        signInAndSync();
        Activity options = Robolectric.buildActivity(PreferencesSubDocumentPageOptions.class).setup().get();
        ((Spinner) options.findViewById(R.id.page_type_invoice)).setSelection(1);
        ((Spinner) options.findViewById(R.id.page_orientation_invoice)).setSelection(1);
        // Second position in both spinners, then menu item 2, after which the screen must be
        // finishing and the next PDF must use the chosen page.
        shadowOf(options).clickMenuItem(2);
        assertTrue(options.isFinishing());

        Intent open = new Intent(app, SalesViewActivity.class).putExtra("transaction", invoice);
        Activity view = Robolectric.buildActivity(SalesViewActivity.class, open).setup().get();
        shadowOf(view).clickMenuItem(0x001F);
        PDDocument pdf = PDDocument.load(pdfFile(nextStarted(view)));
        try {
            // Letter, landscape: 11 by 8.5 inches, in points
            assertEquals(792, pdf.getPage(0).getMediaBox().getWidth(), 1);
            assertEquals(612, pdf.getPage(0).getMediaBox().getHeight(), 1);
        } finally {
            pdf.close();
        }
    }

    @Test
    public void paymentReceiptPdfIsEmailedWithItsCustomerAndAmount() throws Exception {
        long invoice = makeInvoice("Harbor Cafe", 12.5);
        ContentValues payment = new ContentValues();
        payment.put("linkid", invoice);
        payment.put("tranamount", 20.0);
        payment.put("trandate", AppUtils.formatDate(new Date()));
        ArrayList<ContentValues> payments = new ArrayList<ContentValues>();
        payments.add(payment);
        // The payment is stored before the sync and linked to the invoice by linkid.
        assertTrue(db().insertPayments(payments, db().getCompany(db().getDefaultCompanyId())));
        signInAndSync();
        // The payment is the transaction whose linkid is the invoice; its _id picks the list row,
        // and its tranid is the number the receipt must print.
        Cursor c = db().getDatabase().rawQuery("select _id, tranid from transactions where linkid = ?", new String[]{"" + invoice});
        assertTrue(c.moveToFirst());
        long paymentId = c.getLong(0);
        String number = c.getString(1);
        c.close();

        Intent open = new Intent(app, PaymentsActivity.class).putExtra("transaction", invoice);
        Activity list = Robolectric.buildActivity(PaymentsActivity.class, open).setup().get();
        // Calls the context-menu handler directly with item 3 and menu info holding the payment's
        // row id, at position 0 and with no view.
        list.onContextItemSelected(AppStart.contextItem(3, new AdapterView.AdapterContextMenuInfo(null, 0, paymentId)));
        String text = pdfText(nextStarted(list));
        assertTrue(text, text.contains("Harbor Cafe"));
        assertTrue(text, text.contains("20.00"));
        // the receipt, in the default payment style on a fresh install
        assertTrue(text, text.contains(number) && text.contains(app.getString(R.string.data_tpl_txt_pay_paymentfor)));
    }

    @Test
    public void statementPdfIsOpenedAndEmailedWithItsCustomerAndTotal() throws Exception {
        makeInvoice("Harbor Cafe", 12.5);
        signInAndSync();
        // The statement screen takes the customer's row id in its id extra, so the id is looked up
        // by name first.
        Cursor c = db().getDatabase().rawQuery("select _id from entity where entityid = 'Harbor Cafe'", null);
        assertTrue(c.moveToFirst());
        long customer = c.getLong(0);
        c.close();
        Intent open = new Intent(app, CustomerStatementActivity.class).putExtra("id", customer);
        Activity statement = Robolectric.buildActivity(CustomerStatementActivity.class, open).setup().get();
        shadowOf(statement).clickMenuItem(2);
        String text = pdfText(nextStarted(statement));
        assertTrue(text, text.contains("Harbor Cafe"));
        assertTrue(text, text.contains("25.00"));

        // Menu item 1 must start a chooser whose target is ACTION_SEND with the same PDF attached.
        shadowOf(statement).clickMenuItem(1);
        Intent mail = nextStarted(statement);
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, pdfText(mail));
        // the default statement e-mail template's tags are filled
        assertEquals(app.getString(R.string.data_stmt_tpl_label_statement) + " Harbor Cafe",
                send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // No { left in the body means every tag of the template was replaced.
        assertTrue(body, body.contains("Harbor Cafe") && body.contains("25.00") && !body.contains("{"));
    }

    /** Runs the main looper until the condition holds (background tasks end on it). */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls like nextStarted but asserts at the end, so a condition still false after about 20
        // seconds fails the test.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @Test
    public void restoreFromTheCloudListBringsBackTheUploadedDatabase() throws Exception {
        makeInvoice("Harbor Cafe", 12.5);
        Activity home = signInAndSync();
        // Starts the sync action with these arguments for a result, and runNext runs the screen it
        // starts; the transactions table is then emptied locally, so only a restore can bring the
        // invoice back.
        AppUtils.startSynchActionForResult(home, "5", 2);
        runNext(home);
        db().getDatabase().delete("transactions", null, null);

        final Activity restore = Robolectric.buildActivity(RestoreDbActivity.class).setup().get();
        ((RestoreDbActivity) restore).onSelectDbSdCardClick(null);
        // The third entry of the source dialog must lead to a list of exactly one database, which
        // is then picked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((RestoreDbActivity) restore).onRestoreDbClick(null);
        // Confirms the restore; the screen finishing and the success toast show that it completed,
        // and the invoice is then read back with its customer's name.
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> restore.isFinishing());
        assertEquals(app.getString(R.string.restore_db_success_msg), ShadowToast.getTextOfLatestToast());
        Cursor c = invoices();
        assertTrue(c.moveToFirst());
        assertEquals("Harbor Cafe", AppUtils.getStringColumn(c, "entityid"));
        c.close();
    }

    @Test
    public void csvExportIsUploadedToTheAccountsCloudFiles() throws Exception {
        makeInvoice("Harbor Cafe", 12.5);
        signInAndSync();
        Intent open = new Intent(app, ExportCsvActivity.class).putExtra("recordtype", "customer");
        Activity export = Robolectric.buildActivity(ExportCsvActivity.class, open).setup().get();
        ((CheckBox) export.findViewById(R.id.export_csv_saveonline)).setChecked(true);
        ((ExportCsvActivity) export).onDoExportClick(null);
        // The server keeps the account's CSV exports in a csv folder under serverData; exactly one
        // file must appear there, and it must contain the customer.
        final File csv = new File(serverData, "ACME/csv");
        waitFor(() -> csv.listFiles() != null && csv.listFiles().length == 1);
        String text = new String(Files.readAllBytes(csv.listFiles()[0].toPath()), "UTF-8");
        assertTrue(text, text.contains("Harbor Cafe"));
    }

    @Test
    public void templatesAreUploadedAndDownloadedAgain() throws Exception {
        signInAndSync();
        AppUtils.installDefaultPrintStyle(app);
        // installDefaultPrintStyle must put a payment style in the print styles folder; its
        // template.xml is the file followed through upload and download.
        final File payment = new File(AppUtils.getPrintStylesDir(app), "001-payment/template.xml");
        assertTrue(payment.isFile());
        final Activity setup = Robolectric.buildActivity(PrintSetupTemplatesActivity.class).setup().get();
        shadowOf(setup).clickMenuItem(R.id.menu_upload_server);
        click(AlertDialog.BUTTON_POSITIVE);
        final File stored = new File(serverData, "ACME/templates/001-payment/template.xml");
        // The upload is confirmed in a dialog and runs in the background, so the test waits for
        // the server's copy.
        waitFor(() -> stored.isFile());

        // Deleting the local file makes the reload do real work; the copy that comes back must
        // match the uploaded one byte for byte.
        payment.delete();
        shadowOf(setup).clickMenuItem(R.id.menu_reload_server);
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> app.getString(R.string.template_up_to_date_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(payment.isFile());
        assertTrue(Arrays.equals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(payment.toPath())));
    }

    @Test
    public void theStoreListsTheServersTemplatesAndInstallsOne() throws Exception {
        signInAndSync();
        AppUtils.installDefaultPrintStyle(app);
        File styles = AppUtils.getPrintStylesDir(app);
        File offered = new File(serverData, "store");
        // The store is started with the app's own default print styles.
        for (Path from : (Iterable<Path>) Files.walk(styles.toPath())::iterator) {
            Path to = offered.toPath().resolve(styles.toPath().relativize(from).toString());
            if (!Files.isDirectory(from)) {
                Files.createDirectories(to.getParent());
                Files.copy(from, to);
            }
        }
        server.storeTemplates = offered;
        // The local payment style is removed, files first, because File.delete does not remove a
        // folder that still has entries.
        for (File f : new File(styles, "001-payment").listFiles()) {
            f.delete();
        }
        new File(styles, "001-payment").delete();

        Activity list = Robolectric.buildActivity(ThemeListActivity.class).setup().get();
        final ListView themes = (ListView) list.findViewById(R.id.theme_list);
        // The list loads in the background; two entries are expected, the second being the payment
        // style.
        waitFor(() -> themes.getAdapter().getCount() == 2);
        assertEquals("Default payment", themes.getAdapter().getItem(1));
        shadowOf(themes).performItemClick(1);
        // The clicked entry queues the theme view's intent, and the screen is built here from that
        // intent.
        final Activity view = AppStart.start(app, shadowOf(list).getNextStartedActivity());
        waitFor(() -> view.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        // The view shows the template's name in capitals.
        assertEquals("DEFAULT PAYMENT", ((TextView) view.findViewById(R.id.theme_title)).getText().toString());
        view.findViewById(R.id.btn_download).performClick();
        waitFor(() -> "Theme was downloaded and installed.".equals(ShadowToast.getTextOfLatestToast()));
        // Both the template's XML and its HTML must be installed again.
        assertTrue(new File(styles, "001-payment/template.xml").isFile());
        assertTrue(new File(styles, "001-payment/template.html").isFile());
    }

    @Test
    public void anInstalledStoreTemplateChosenForInvoicesShowsItsOptionsOnTheAreasScreen() throws Exception {
        long invoice = makeInvoice("Harbor Cafe", 12.5);
        signInAndSync();
        File styles = AppUtils.getPrintStylesDir(app);
        AppUtils.installDefaultPrintStyle(app);
        File offered = new File(serverData, "store/harbor");
        offered.mkdirs();
        // The store template reuses the HTML of installed style 001 and gets its own XML: one
        // field, hdrcolor, listed under the Header values, with the label that the areas screen
        // must show.
        Files.copy(new File(styles, "001/template.html").toPath(), new File(offered, "template.html").toPath());
        Files.write(new File(offered, "template.xml").toPath(), ("<template id=\"harbor\" name=\"Harbor\" author=\"Store\""
                + " description=\"Blue header\" lastupdated=\"2026-12-01\" version=\"2\" printtype=\"sales\">"
                + "<field key=\"hdrcolor\" category=\"Header\" description=\"Colour of the header\" label=\"Header colour\""
                + " required=\"false\" valueifblank=\"#000000\" inputtype=\"color\"><value>#336699</value></field>"
                + "<values key=\"Header\"><value>hdrcolor</value></values></template>").getBytes("UTF-8"));
        // The store root is the parent folder, so the template sits in a subfolder named like its
        // id, which the uuid extra then names.
        server.storeTemplates = offered.getParentFile();

        Intent open = new Intent(app, ThemeViewActivity.class).putExtra("uuid", "harbor");
        final Activity view = Robolectric.buildActivity(ThemeViewActivity.class, open).setup().get();
        waitFor(() -> view.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.btn_download).performClick();
        waitFor(() -> "Theme was downloaded and installed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(styles, "harbor/template.xml").isFile());
        // Makes the downloaded template, chosen by its name, the one used for invoices.
        PaymentReceiptTest.chooseTemplate((MyApplication) app, "Harbor", app.getString(R.string.invoice));

        // the invoice's view screen, menu "areas"
        Intent sale = new Intent(app, SalesViewActivity.class).putExtra("transaction", invoice);
        Activity saleView = Robolectric.buildActivity(SalesViewActivity.class, sale).setup().get();
        // This menu item must start the areas screen for the invoice's template.
        shadowOf(saleView).clickMenuItem(0x0019);
        Activity screen = AppStart.start(app, nextStarted(saleView));
        assertEquals(TemplateAreasActivity.class, screen.getClass());
        // Idles once so the screen's list is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = (ListView) screen.findViewById(android.R.id.list);
        // One row for the one Header value, and that row's view must show the field's label.
        assertEquals(1, options.getAdapter().getCount());
        assertNotNull(AppStart.findByText(options.getAdapter().getView(0, null, options), "Header colour"));
    }
}
