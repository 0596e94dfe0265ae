package com.obtanor.android.mobilebiz.synch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.InstallIdStore;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.ui.DashboardActivity;
import com.obtanor.android.mobilebiz.ui.FirstSteps;
import com.obtanor.android.mobilebiz.ui.SynchDirectActivity;
import com.obtanor.android.mobilebiz.ui.SynchLoginActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

import mbserver.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud jobs against the stand-in sync server, started here on a free port of 127.0.0.1 and
 * named to the app through its server settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    private SyncServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = new SyncServer(0, "mb", Files.createTempDirectory("mbserver").toFile());
        server.addUser("ACME,owner@acme.example,secret,owner+employee");
        int port = server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sync_server_host", "127.0.0.1:" + port)
                .putBoolean("sync_server_selfsigned", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the activity finishes (the request ran on a background task). */
    private static void waitUntilFinished(Activity activity) throws Exception {
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity signIn(String account, String email, String password) throws Exception {
        Activity login = Robolectric.buildActivity(SynchLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.sa)).setText(account);
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signin_btn).performClick();
        for (int i = 0; i < 400 && !login.isFinishing() && shadowOf(login).peekNextStartedActivity() == null
                && ((TextView) login.findViewById(R.id.message)).getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return login;
    }

    @Test
    public void signInWithAWrongPasswordIsRefusedAndTheRightOneSetsUpTheAccount() throws Exception {
        Activity login = signIn("ACME", "owner@acme.example", "wrong");
        assertEquals(app.getString(R.string.invalid_username_passwd_msg),
                ((TextView) login.findViewById(R.id.message)).getText().toString());
        assertEquals("", SynchManager.getPref(app, SyncPref.AUTH_TOKEN));

        login = signIn("ACME", "owner@acme.example", "secret");
        assertTrue(login.isFinishing());
        assertTrue(SynchManager.getPref(app, SyncPref.AUTH_TOKEN).length() > 0);
        assertEquals(DeviceHashes.PRIMARY, SynchManager.getRoleType(app));
    }

    private BizDatabase db() {
        return ((MyApplication) app).getDataManager();
    }

    /** A customer and an invoice for it, entered through the app's data manager. */
    private long makeInvoice(String customerName, double rate) {
        BizDatabase db = db();
        long companyId = db.getDefaultCompanyId();
        CompanySettings company = db.getCompany(companyId);
        ContentValues customer = new ContentValues();
        customer.put("entityid", customerName);
        customer.put("entitycompany", companyId);
        customer.put("iscustomer", 1);
        long customerId = db.insertEntity(customer);
        ContentValues item = new ContentValues();
        item.put("itemid", "Beans " + customerName);
        item.put("itemcompany", companyId);
        item.put("retailprice", rate);
        long itemId = db.insertItem(item);
        ContentValues invoice = new ContentValues();
        invoice.put("trantype", "invoice");
        invoice.put("entity", customerId);
        invoice.put("trancompany", companyId);
        invoice.put("trandate", AppUtils.formatDate(new Date()));
        invoice.put("trantaxable", 0);
        long invoiceId = db.insertTransaction(company, invoice, Boolean.FALSE);
        ContentValues line = new ContentValues();
        line.put("parent", invoiceId);
        line.put("item", itemId);
        line.put("quantity", 2);
        line.put("rate", rate);
        line.put("amount", 2 * rate);
        line.put("grossamt", 2 * rate);
        line.put("discount", 0);
        line.put("taxamt", 0);
        line.put("tax2amt", 0);
        line.put("itemcost", 0);
        db.addTransactionLine(company, line);
        return invoiceId;
    }

    /** The dashboard of this device, past the first steps of a fresh install. */
    private Activity dashboard() throws Exception {
        Activity first = AppStart.startLauncher(app);
        if (first instanceof FirstSteps) {
            ((FirstSteps) first).onDoneClick(null);
            first = AppStart.start(app, shadowOf(first).getNextStartedActivity());
        }
        assertEquals(DashboardActivity.class, first.getClass());
        return first;
    }

    /** Starts the screen the activity started last and runs it to its end. */
    private Activity runNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        Activity started = AppStart.start(app, next);
        waitUntilFinished(started);
        return started;
    }

    /** Makes this app a new device: a new install id, no settings but the server's, an empty database. */
    private void becomeAFreshDevice() throws Exception {
        String host = PreferenceManager.getDefaultSharedPreferences(app).getString("sync_server_host", null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear()
                .putString("sync_server_host", host).putBoolean("sync_server_selfsigned", true).commit();
        Field id = InstallIdStore.class.getDeclaredField("installId");
        id.setAccessible(true);
        id.set(null, null);
        new File(app.getFilesDir(), "7Yg8Tl1Wz8").delete();
        db().close();
        app.deleteDatabase("mobilebizpro");
        db().openDatabase();
    }

    private Cursor invoices() {
        return db().getDatabase().rawQuery("select t.tranno, t.tranid, t.tranamount, e.entityid from transactions t"
                + " join entity e on e._id = t.entity where t.trantype = 'invoice'", null);
    }

    @Test
    public void syncNowNumbersTheInvoiceAndASecondDeviceDownloadsIt() throws Exception {
        makeInvoice("Harbor Cafe", 12.5);
        Activity login = signIn("ACME", "owner@acme.example", "secret");
        assertTrue(login.isFinishing());

        Activity home = dashboard();
        shadowOf(home).clickMenuItem(2);
        Activity sync = runNext(home);
        assertEquals(SynchDirectActivity.class, sync.getClass());
        assertEquals(app.getString(R.string.sync_successful_only_msg), ShadowToast.getTextOfLatestToast());

        Cursor c = invoices();
        assertTrue(c.moveToFirst());
        assertEquals("1", AppUtils.getStringColumn(c, "tranno"));
        String tranid = AppUtils.getStringColumn(c, "tranid");
        assertTrue(tranid, tranid.endsWith("001"));
        c.close();
        List<Map<String, String>> stored = server.rows("ACME", "transactions");
        assertEquals(1, stored.size());
        String customerSid = server.rows("ACME", "entity").get(server.rows("ACME", "entity").size() - 1).get("entity_sid");
        assertEquals(customerSid, stored.get(0).get("entity"));

        becomeAFreshDevice();
        c = invoices();
        assertEquals(0, c.getCount());
        c.close();
        login = signIn("ACME", "owner@acme.example", "secret");
        Activity download = runNext(login);
        assertEquals(download.getClass().getName(), "2", download.getIntent().getStringExtra("action"));
        c = invoices();
        assertTrue(c.moveToFirst());
        assertEquals("Harbor Cafe", AppUtils.getStringColumn(c, "entityid"));
        assertEquals(tranid, AppUtils.getStringColumn(c, "tranid"));
        assertEquals(25.0, AppUtils.getDoubleColumn(c, "tranamount"), 0.001);
        c.close();
    }
}
