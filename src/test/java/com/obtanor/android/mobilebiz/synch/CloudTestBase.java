package com.obtanor.android.mobilebiz.synch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.ui.DashboardActivity;
import com.obtanor.android.mobilebiz.ui.FirstSteps;
import com.obtanor.android.mobilebiz.ui.SynchLoginActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import mbserver.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The stand-in server for the cloud tests, started on a free port of 127.0.0.1 and named to the app
 * through its server settings, and the steps those tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {

    SyncServer server;
    /**
     * A new temporary directory handed to SyncServer as its data folder; the trust store file is
     * written here too.
     */
    File serverData;
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage access is granted and external storage reported as mounted before the app is
        // used, the same setup BackupRestoreTest does.
        AppStart.grantStorage(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serverData = Files.createTempDirectory("mbserver").toFile();
        // Port 0 asks for any free port; start() returns the one chosen, and it goes into the host
        // preference below.
        server = new SyncServer(0, "mb", serverData);
        // One comma-separated string gives account, e-mail, password and roles; signInAndSync
        // signs in with these same first three values.
        server.addUser("ACME,owner@acme.example,secret,owner+employee");
        int port = server.start();
        // This machine trusts the server's own certificate, as a device would once it is installed.
        java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty key store, which must happen before
        // setCertificateEntry can be called.
        trust.load(null, null);
        trust.setCertificateEntry("stand-in", server.certificate());
        File store = new File(serverData, "trust.p12");
        java.io.FileOutputStream out = new java.io.FileOutputStream(store);
        trust.store(out, "trust".toCharArray());
        out.close();
        // These properties are process-wide, so every TLS connection opened afterwards in this JVM
        // checks certificates against the store just written; they are set before any request is
        // made.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sync_server_host", "127.0.0.1:" + port)
                .putBoolean("sync_server_selfsigned", true).commit();
    }

    @After
    public void stopServer() {
        // Stopping here lets the next test's @Before start a new server on another free port.
        server.stop();
    }

    /** Runs the main looper until the activity finishes (the request ran on a background task). */
    static void waitUntilFinished(Activity activity) throws Exception {
        // At most 400 rounds of 50 ms, about 20 seconds, then it returns whether or not the
        // activity finished; callers make their own assertions afterwards.
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills account, e-mail and password on a new login screen and taps sign-in, then returns that
     * screen so the caller can check which way the attempt ended.
     */
    Activity signIn(String account, String email, String password) throws Exception {
        Activity login = Robolectric.buildActivity(SynchLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.sa)).setText(account);
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signin_btn).performClick();
        // The wait ends on whichever comes first: the screen finishing, it starting another
        // screen, a non-empty message, or about 20 seconds passing. A rejected sign-in therefore
        // returns as soon as its message shows.
        for (int i = 0; i < 400 && !login.isFinishing() && shadowOf(login).peekNextStartedActivity() == null
                && ((TextView) login.findViewById(R.id.message)).getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return login;
    }

    /**
     * The app's data manager, the same database the screens read and write.
     */
    BizDatabase db() {
        return ((MyApplication) app).getDataManager();
    }

    /** A customer and an invoice for it, entered through the app's data manager. */
    long makeInvoice(String customerName, double rate) {
        BizDatabase db = db();
        long companyId = db.getDefaultCompanyId();
        CompanySettings company = db.getCompany(companyId);
        ContentValues customer = new ContentValues();
        customer.put("entityid", customerName);
        customer.put("entitycompany", companyId);
        customer.put("iscustomer", 1);
        // insertEntity returns the new row id, which becomes the invoice's entity.
        long customerId = db.insertEntity(customer);
        ContentValues item = new ContentValues();
        item.put("itemid", "Beans " + customerName);
        item.put("itemcompany", companyId);
        item.put("retailprice", rate);
        // The item gets its own name per customer, and its retail price is the same rate used on
        // the line.
        long itemId = db.insertItem(item);
        ContentValues invoice = new ContentValues();
        invoice.put("trantype", "invoice");
        invoice.put("entity", customerId);
        invoice.put("trancompany", companyId);
        invoice.put("trandate", AppUtils.formatDate(new Date()));
        invoice.put("tranduedate", AppUtils.formatDate(new Date()));
        invoice.put("trantaxable", 0);
        // The header is inserted before the line because the line's parent is this id.
        long invoiceId = db.insertTransaction(company, invoice, Boolean.FALSE);
        ContentValues line = new ContentValues();
        line.put("parent", invoiceId);
        line.put("item", itemId);
        line.put("quantity", 2);
        line.put("rate", rate);
        // Quantity is fixed at 2, so amount and gross are twice the rate: rate 4.5 gives 9.0, with
        // no discount, tax or cost.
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
    Activity dashboard() throws Exception {
        // On a fresh install the launcher opens FirstSteps; its done handler is called and the
        // screen it starts is then started. Any other first screen must already be the dashboard,
        // or the assertion fails.
        Activity first = AppStart.startLauncher(app);
        if (first instanceof FirstSteps) {
            ((FirstSteps) first).onDoneClick(null);
            first = AppStart.start(app, shadowOf(first).getNextStartedActivity());
        }
        assertEquals(DashboardActivity.class, first.getClass());
        return first;
    }

    /** Starts the screen the activity started last and runs it to its end. */
    Activity runNext(Activity from) throws Exception {
        // Robolectric removes the intent it returns here, so a later call sees the next started
        // screen instead.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        Activity started = AppStart.start(app, next);
        waitUntilFinished(started);
        return started;
    }

    /**
     * One row per invoice with its number, id, amount and the customer's entityid, joined on the
     * entity id; the caller must close the cursor.
     */
    Cursor invoices() {
        return db().getDatabase().rawQuery("select t.tranno, t.tranid, t.tranamount, e.entityid from transactions t"
                + " join entity e on e._id = t.entity where t.trantype = 'invoice'", null);
    }

    /** Signs in and runs Sync now from the dashboard; returns the dashboard. */
    Activity signInAndSync() throws Exception {
        // Sign-in must have finished the login screen; menu item 2 on the dashboard then starts
        // the screen that runNext runs to its end.
        assertTrue(signIn("ACME", "owner@acme.example", "secret").isFinishing());
        Activity home = dashboard();
        shadowOf(home).clickMenuItem(2);
        runNext(home);
        return home;
    }

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE on the latest alert
     * dialog; the idle runs what the click posted.
     */
    static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    static void returnResult(Activity caller, Activity finished) {
        // The finished screen's own starting intent lets the shadow match the result to the
        // caller's request, together with its result code and data.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first Button whose text equals the given text; other views never
     * match, and null comes back when none is found.
     */
    static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Counts the server's rows in the table under the ACME account whose column equals name. A row
     * lacking the column never matches, and name must not be null.
     */
    int count(String table, String name, String column) {
        int n = 0;
        for (Map<String, String> row : server.rows("ACME", table)) {
            if (name.equals(row.get(column))) n++;
        }
        return n;
    }
}
