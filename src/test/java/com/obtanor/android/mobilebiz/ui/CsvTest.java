/*
 * Drives the Manage data screens under Robolectric to check CSV export and import from start to
 * finish. Each test first writes its data straight into the default company's database. Then
 * export() and importFile() click through the activities and dialogs in the order the screens
 * need: record type, then location and file, then data handling, then field mapping, then import.
 * The export ends when its screen finishes and the import ends on ImportService's own thread, so
 * both are awaited with BackupRestoreTest.waitFor polling. The tests share the application's
 * single BizDatabase and the folders that AppUtils returns.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.services.ImportService;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * CSV from Manage data: each record type exported to a file that is read back, and customers and
 * items imported through the field mapper, from storage and from the Dropbox folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CsvTest {

    /**
     * setUp fills these before every test from the one application instance, so every test sees
     * the same data manager and default company.
     */
    private Application app;
    private BizDatabase db;
    private long companyId;
    private CompanySettings company;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage is granted and external storage is reported as mounted before any screen opens,
        // because export and import both use the folders that AppUtils returns.
        AppStart.grantStorage(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db = ((MyApplication) app).getDataManager();
        companyId = db.getDefaultCompanyId();
        // The whole company object is loaded because insertTransaction and addTransactionLine take
        // the settings object, not only its id.
        company = db.getCompany(companyId);
    }

    /**
     * Stores a customer or a vendor under the default company by setting just one of the two flags
     * to 1, and returns the new row id.
     */
    private long entity(String name, boolean customer) {
        ContentValues values = new ContentValues();
        values.put("entityid", name);
        values.put("entitycompany", companyId);
        values.put(customer ? "iscustomer" : "isvendor", 1);
        return db.insertEntity(values);
    }

    /**
     * Stores one document of the given type, dated and due today, with a single line for the item:
     * quantity 2 at rate 20 gives an amount and gross of 40 with no tax. The line insert is
     * asserted, so a failed write stops the test here.
     */
    private void document(String type, long entityId, long itemId) {
        ContentValues values = new ContentValues();
        values.put("trantype", type);
        values.put("entity", entityId);
        values.put("trancompany", companyId);
        values.put("trandate", AppUtils.formatDate(new Date()));
        values.put("tranduedate", AppUtils.formatDate(new Date()));
        long id = db.insertTransaction(company, values, Boolean.TRUE);
        ContentValues line = new ContentValues();
        line.put("parent", id);
        line.put("item", itemId);
        line.put("quantity", 2);
        line.put("rate", 20.0);
        line.put("amount", 40.0);
        line.put("grossamt", 40.0);
        line.put("taxamt", 0);
        assertTrue(db.addTransactionLine(company, line));
    }

    /** Exports the record type at the index of the type dialog; returns the lines of the file. */
    private List<String> export(int type) throws Exception {
        // Position 5 of the Manage data list starts the export screen; the cast fails at once if
        // any other screen opens.
        Activity manage = AppStart.start(app, new Intent(app, ManageDataActivity.class));
        ListView list = ((ManageDataActivity) manage).getListView();
        list.performItemClick(null, 5, 5);
        final ExportCsvActivity screen = (ExportCsvActivity) AppStart.start(manage,
                shadowOf(manage).getNextStartedActivity());
        screen.onRecordTypeClick(null);
        // The index clicks the matching entry of the dialog opened by onRecordTypeClick, so the
        // caller's order is the dialog's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        File folder = AppUtils.getExportDir(app);
        // Old exports are deleted first, so the one file found afterwards is the one this call
        // wrote; listFiles returns null when the folder does not exist.
        if (folder.listFiles() != null) {
            for (File old : folder.listFiles()) {
                old.delete();
            }
        }
        screen.onDoExportClick(null);
        // The export is done when its screen finishes itself, so the test polls for that before
        // listing the folder.
        BackupRestoreTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        return Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Imports the file (tab-separated, header first) as the type at the index of the type dialog
     * from the location at the index of the location dialog (0 storage, 1 Dropbox) whose folder is
     * given, adding its rows, with the mapper's rows set to the given field columns (-1 not mapped).
     */
    private void importFile(int type, int location, File folder, final String name, String content, int[] columns)
            throws Exception {
        // The file is written before the screens open, so that the file dialog can list it.
        folder.mkdirs();
        FileWriter writer = new FileWriter(new File(folder, name));
        writer.write(content);
        writer.close();

        Activity manage = AppStart.start(app, new Intent(app, ManageDataActivity.class));
        ((ManageDataActivity) manage).getListView().performItemClick(null, 6, 6);
        ImportCsvActivity screen = (ImportCsvActivity) AppStart.start(manage, shadowOf(manage).getNextStartedActivity());
        screen.onRecordTypeClick(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        screen.onChooseFileClick(null);
        AlertDialog locations = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(locations).clickOnItem(location);
        // The files dialog follows the location choice. It must list the written name, and the
        // click uses that name's position, so other files in the folder do no harm.
        AlertDialog files = BackupRestoreTest.nextDialog(locations);
        assertTrue(Arrays.asList(shadowOf(files).getItems()).contains(name));
        shadowOf(files).clickOnItem(Arrays.asList(shadowOf(files).getItems()).indexOf(name));
        final View dataHandling = screen.findViewById(R.id.import_csv_datahandlingbtn);
        // The data handling button stays disabled until the chosen file has been taken in.
        BackupRestoreTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dataHandling.isEnabled();
            }
        });
        screen.onDataHandlingClick(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // add records
        // Choosing to add records must reveal the mapping row, which is what opens the mapper.
        assertTrue(screen.findViewById(R.id.import_csv_maprow).isShown());

        screen.onMappingClick(null);
        Intent map = shadowOf(screen).getNextStartedActivity();
        Activity mapper = AppStart.start(app, map);
        LinearLayout rows = (LinearLayout) mapper.findViewById(R.id.import_mapper_rows);
        // Each spinner's first entry means not mapped, so the selection is the column plus one: -1
        // selects 0. For customers, field 1 gets column 1 and field 9 gets column 0, which matches
        // the header Email, Name.
        for (int i = 0; i < columns.length; i++) {
            ((Spinner) rows.getChildAt(i).findViewById(R.id.import_mapper_column)).setSelection(columns[i] + 1);
        }
        ((ImportMapperActivity) mapper).onSaveClick(null);
        // The mapper's result is handed to the import screen by hand; the import button is enabled
        // only after that.
        shadowOf(screen).receiveResult(map, shadowOf(mapper).getResultCode(), shadowOf(mapper).getResultIntent());
        assertTrue(screen.findViewById(R.id.btn_doimport).isEnabled());

        screen.onDoImportAllClick(null);
        Intent service = shadowOf(screen).getNextStartedService();
        // The service is built from the intent that the import screen asked for and is then
        // started; it stores the rows on its own thread.
        Robolectric.buildService(ImportService.class, service).create().startCommand(0, 1);
    }

    /** Waits for the import service's thread to store the row that the query finds. */
    private void assertFound(String sql, final String name) throws Exception {
        // The name is the only bound argument, and the rest of each condition is in the SQL text.
        // A cursor is opened and closed on every poll.
        final String[] args = { name };
        final String query = sql;
        BackupRestoreTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Cursor cursor = db.getDatabase().rawQuery(query, args);
                boolean found = cursor.moveToFirst();
                cursor.close();
                return found;
            }
        });
    }

    @Test
    public void customersAndItemsAreImportedFromCsvThroughTheFieldMapper() throws Exception {
        // customer fields: internalid, name, iscustomer, isvendor, iscompany, ispublic, istaxable,
        // taxcode, termdays, email
        importFile(0, 0, AppUtils.getImportDir(app), "customers.csv", "Email\tName\nbay@bakery.example\tBay Bakery\n",
                new int[] { -1, 1, -1, -1, -1, -1, -1, -1, -1, 0 });
        // One query checks the name from column 1, the e-mail from column 0 and the customer flag
        // together.
        assertFound("select _id from entity where entityid=? and email='bay@bakery.example' and iscustomer=1",
                "Bay Bakery");
        // item fields: internalid, name, description, type, price
        importFile(1, 0, AppUtils.getImportDir(app), "items.csv", "Name\tPrice\tDescription\nSourdough\t6.50\tLoaf\n",
                new int[] { -1, 0, 2, -1, 1 });
        // Name, description and price come from columns 0, 2 and 1, which is not the file's order;
        // the price text 6.50 is stored as 6.5.
        assertFound("select _id from item where itemid=? and description='Loaf' and retailprice=6.5", "Sourdough");
    }

    @Test
    public void customersAreImportedFromTheDropboxFolder() throws Exception {
        File dropbox = new File(app.getFilesDir(), "dropbox-test");
        // Both preferences are written with commit, so they are in place before initDropbox runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("dropbox_local_folder", dropbox.getPath())
                .putString("dbox_name", "token-from-sign-in").commit();
        ((MyApplication) app).initDropbox();
        // Location 1 lists files from the local folder joined with the company's shared CSV path,
        // so the file is written there.
        importFile(0, 1, new File(dropbox, AppUtils.getSharedCsvPath(app, company)), "customers.csv",
                "Email\tName\nsea@bakery.example\tSea Bakery\n", new int[] { -1, 1, -1, -1, -1, -1, -1, -1, -1, 0 });
        assertFound("select _id from entity where entityid=? and email='sea@bakery.example' and iscustomer=1",
                "Sea Bakery");
    }

    @Test
    public void eachRecordTypeIsExportedToCsvAndReadBack() throws Exception {
        // One customer, one vendor and one item give every export type a record to write.
        long customerId = entity("Harbor Cafe", true);
        long vendorId = entity("Bean Traders", false);
        ContentValues item = new ContentValues();
        item.put("itemid", "Coffee Beans");
        item.put("itemcompany", companyId);
        item.put("itemtype", 2);
        long itemId = db.insertItem(item);
        String[] types = { "estimate", "salesorder", "cashsale", "invoice", "purchaseorder" };
        // Only index 4, the purchase order, goes to the vendor; the other four documents go to the
        // customer.
        for (int i = 0; i < types.length; i++) {
            document(types[i], i == 4 ? vendorId : customerId, itemId);
        }

        // Indexes 0 and 1 expect the customer's and the item's names. Documents are matched by
        // their type between tabs, so the type must be a whole field.
        String[] expected = { "Harbor Cafe", "Coffee Beans", "\testimate\t", "\tsalesorder\t", "\tcashsale\t",
                "\tinvoice\t", "\tpurchaseorder\t" };
        for (int type = 0; type < expected.length; type++) {
            List<String> lines = export(type);
            assertTrue(type + ": " + lines, lines.size() >= 2);
            assertTrue(type + ": " + lines, lines.toString().contains(expected[type]));
        }
    }
}
