/*
 * Drives the app's cloud sync features end to end under Robolectric against a local sync server
 * from CloudTestBase, and checks both the device's database and preferences and the rows and files
 * the server stores. Each test sets up data with makeInvoice, signs in, and then walks the real
 * screens: it clicks menu items and dialog buttons, runs each activity they start with runNext,
 * and hands results back with returnResult. Activities, dialogs and services only advance when the
 * test triggers them, so the order of these calls is the order the app would take. Two helpers
 * reset the device to a new install and run the background sync service synchronously.
 */
package com.obtanor.android.mobilebiz.synch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.CompanyLogoEdit;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.InstallIdStore;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.ui.PreferencesActivity;
import com.obtanor.android.mobilebiz.ui.PrintDocumentsTest;
import com.obtanor.android.mobilebiz.ui.SalesViewActivity;
import com.obtanor.android.mobilebiz.ui.SynchDirectActivity;
import com.obtanor.android.mobilebiz.ui.SynchLoginActivity;
import com.obtanor.android.mobilebiz.ui.SynchOptionsActivity;
import com.obtanor.android.mobilebiz.ui.SynchRecordLimit;
import com.obtanor.android.mobilebiz.ui.SynchResetCloudActivity;
import com.obtanor.android.mobilebiz.ui.SynchResetDeviceActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud jobs against the stand-in sync server, started here on a free port of 127.0.0.1 and
 * named to the app through its server settings.
 */
/**
 * The cloud jobs against the stand-in sync server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends CloudTestBase {

    /** Makes this app a new device: a new install id, no settings but the server's, an empty database. */
    private void becomeAFreshDevice() throws Exception {
        // The server host is read before the clear so that it can be written back; without it the
        // new device would have no server to reach. The self-signed flag is set to true again at
        // the same time.
        String host = PreferenceManager.getDefaultSharedPreferences(app).getString("sync_server_host", null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear()
                .putString("sync_server_host", host).putBoolean("sync_server_selfsigned", true).commit();
        // The field is static, so null is used as the target both here and in the set call below.
        // A later call into InstallIdStore then cannot reuse the previous run's value.
        Field id = InstallIdStore.class.getDeclaredField("installId");
        id.setAccessible(true);
        id.set(null, null);
        new File(app.getFilesDir(), "7Yg8Tl1Wz8").delete();
        // The connection is closed before the file is deleted and reopened after it, so later
        // queries in the same test see an empty database and not the deleted one.
        db().close();
        app.deleteDatabase("mobilebizpro");
        db().openDatabase();
    }

    /** The button with that text in the drawer's sync group (role and log out). */
    private static View drawerButton(Activity home, String text) {
        // Group 0, child 0 of the drawer is built with a null convertView. The button is then
        // looked up by its visible text in that fresh view, not through a view id.
        ExpandableListView drawer = (ExpandableListView) home.findViewById(R.id.list);
        ExpandableListAdapter groups = drawer.getExpandableListAdapter();
        return find(groups.getChildView(0, 0, false, null, drawer), text);
    }

    private void runSyncService(Activity from) {
        // Takes the service intent the refresh button queued on the application and checks that it
        // targets SyncAutoService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SyncAutoService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called directly on a built service, so the whole sync finishes before
        // the next assertion. Nothing runs on a background thread.
        Robolectric.buildService(SyncAutoService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void signInWithAWrongPasswordIsRefusedAndTheRightOneSetsUpTheAccount() throws Exception {
        // A wrong password must leave the error message on the login screen and an empty auth
        // token. The correct password then finishes the screen, stores a token and makes this
        // device the primary role.
        Activity login = signIn("ACME", "owner@acme.example", "wrong");
        assertEquals(app.getString(R.string.invalid_username_passwd_msg),
                ((TextView) login.findViewById(R.id.message)).getText().toString());
        assertEquals("", SynchManager.getPref(app, SyncPref.AUTH_TOKEN));

        login = signIn("ACME", "owner@acme.example", "secret");
        assertTrue(login.isFinishing());
        assertTrue(SynchManager.getPref(app, SyncPref.AUTH_TOKEN).length() > 0);
        assertEquals(DeviceHashes.PRIMARY, SynchManager.getRoleType(app));
    }

    @Test
    public void syncNowNumbersTheInvoiceAndASecondDeviceDownloadsIt() throws Exception {
        // The amount passed here is 12.5, but after the download the test expects tranamount 25.0,
        // twice that figure.
        makeInvoice("Harbor Cafe", 12.5);
        Activity login = signIn("ACME", "owner@acme.example", "secret");
        assertTrue(login.isFinishing());

        Activity home = dashboard();
        // Menu item 2 on the dashboard starts the sync activity, and runNext runs it to the
        // success toast.
        shadowOf(home).clickMenuItem(2);
        Activity sync = runNext(home);
        assertEquals(SynchDirectActivity.class, sync.getClass());
        assertEquals(app.getString(R.string.sync_successful_only_msg), ShadowToast.getTextOfLatestToast());

        Cursor c = invoices();
        assertTrue(c.moveToFirst());
        // The first synced invoice gets number "1", and its tranid must end in "001".
        assertEquals("1", AppUtils.getStringColumn(c, "tranno"));
        String tranid = AppUtils.getStringColumn(c, "tranid");
        assertTrue(tranid, tranid.endsWith("001"));
        c.close();
        List<Map<String, String>> stored = server.rows("ACME", "transactions");
        assertEquals(1, stored.size());
        // The last entity row on the server is the customer uploaded with the invoice. The stored
        // transaction must point at that row's entity_sid, not at a local id.
        String customerSid = server.rows("ACME", "entity").get(server.rows("ACME", "entity").size() - 1).get("entity_sid");
        assertEquals(customerSid, stored.get(0).get("entity"));

        becomeAFreshDevice();
        c = invoices();
        assertEquals(0, c.getCount());
        c.close();
        login = signIn("ACME", "owner@acme.example", "secret");
        // After signing in on the emptied device, the next activity started must carry action "2".
        // Once it has run, the invoice is back with the same tranid, customer and amount.
        Activity download = runNext(login);
        assertEquals(download.getClass().getName(), "2", download.getIntent().getStringExtra("action"));
        c = invoices();
        assertTrue(c.moveToFirst());
        assertEquals("Harbor Cafe", AppUtils.getStringColumn(c, "entityid"));
        assertEquals(tranid, AppUtils.getStringColumn(c, "tranid"));
        assertEquals(25.0, AppUtils.getDoubleColumn(c, "tranamount"), 0.001);
        c.close();
    }

    @Test
    public void backgroundSyncIsRefusedWithNobodySignedInAndUploadsOnceSignedIn() throws Exception {
        makeInvoice("Pier Deli", 4);
        Activity home = dashboard();
        // The refresh button only queues the service. runSyncService then runs it, and with nobody
        // signed in nothing reaches the server and LAST_SYNCH stays empty.
        find(home.getWindow().getDecorView(), app.getString(R.string.lbl_refresh)).performClick();
        runSyncService(home);
        assertTrue(server.rows("ACME", "entity").isEmpty());
        assertEquals("", SynchManager.getPref(app, SyncPref.LAST_SYNCH));

        signIn("ACME", "owner@acme.example", "secret");
        // The same button after signing in uploads the customer and the invoice as number "1" and
        // records a last-sync value.
        find(home.getWindow().getDecorView(), app.getString(R.string.lbl_refresh)).performClick();
        runSyncService(home);
        assertEquals(1, count("entity", "Pier Deli", "entityid"));
        assertEquals("1", server.rows("ACME", "transactions").get(0).get("tranno"));
        assertTrue(SynchManager.getPref(app, SyncPref.LAST_SYNCH).length() > 0);
    }

    @Test
    public void syncOptionsAutoSyncStartsTheSyncAfterAnEditWithoutAsking() throws Exception {
        dashboard();
        // The data-changed flag makes leaving the settings screen ask whether to sync. The test
        // then checks that no service was started while that question is open.
        SynchManager.setPref(app, SyncPref.DATA_CHANGED, "true");
        Activity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        settings.onBackPressed();
        assertEquals(app.getString(R.string.sync_data_changed_sync_question),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(app).getNextStartedService());

        Activity options = Robolectric.buildActivity(SynchOptionsActivity.class).setup().get();
        ((CheckBox) options.findViewById(R.id.sync_auto)).setChecked(true);
        // Menu item 1 saves the options with auto sync checked and finishes the screen.
        shadowOf(options).clickMenuItem(1);
        assertTrue(options.isFinishing());
        settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The data-changed flag set earlier is still in place. With auto sync on, leaving settings
        // finishes at once and queues SyncAutoService with no dialog.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(SyncAutoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void resetDeviceDataDownloadsTheCloudCopyAgain() throws Exception {
        makeInvoice("Dock Bakery", 3);
        signInAndSync();
        // Deleting the local transactions directly means only the reset can bring the invoice
        // back.
        db().getDatabase().delete("transactions", null, null);

        SynchResetDeviceActivity reset = Robolectric.buildActivity(SynchResetDeviceActivity.class).setup().get();
        reset.onResetDataClick(null);
        click(AlertDialog.BUTTON_POSITIVE);
        // Confirming the reset starts an activity with action "2", and running it restores the
        // cloud copy of the invoice.
        assertEquals("2", runNext(reset).getIntent().getStringExtra("action"));
        Cursor c = invoices();
        assertTrue(c.moveToFirst());
        assertEquals("Dock Bakery", AppUtils.getStringColumn(c, "entityid"));
        c.close();
    }

    @Test
    public void resetCloudDataReplacesTheCloudWithThisDevicesDatabase() throws Exception {
        makeInvoice("Dock Bakery", 3);
        signInAndSync();
        server.rows("ACME", "entity");
        // The customer is renamed only on the device, so afterwards the server can hold the new
        // name only if the reset uploaded this database.
        db().getDatabase().execSQL("update entity set entityid = 'Dock Bakery Ltd' where entityid = 'Dock Bakery'");

        SynchResetCloudActivity reset = Robolectric.buildActivity(SynchResetCloudActivity.class).setup().get();
        reset.onResetDataClick(null);
        click(AlertDialog.BUTTON_POSITIVE);
        Activity upload = runNext(reset);
        // The upload must end with RESULT_OK. Passing that result back to the reset screen is what
        // shows the success dialog checked next.
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        returnResult(reset, upload);
        assertEquals(app.getString(R.string.reset_cloud_success_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The server has exactly one row with the new name and none with the old one, so the cloud
        // copy was replaced rather than added to.
        assertEquals(1, count("entity", "Dock Bakery Ltd", "entityid"));
        assertEquals(0, count("entity", "Dock Bakery", "entityid"));
        Cursor c = invoices();
        assertTrue(c.moveToFirst());
        assertEquals("Dock Bakery Ltd", AppUtils.getStringColumn(c, "entityid"));
        c.close();
    }

    @Test
    public void changeRoleSwitchesToTheEmployeeRoleAndSyncs() throws Exception {
        Activity home = signInAndSync();
        // The drawer's role button shows the current role name, "Owner". After confirming, the
        // roles activity runs, and its result makes home show a pick list.
        drawerButton(home, "Owner").performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        Activity roles = runNext(home);
        returnResult(home, roles);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // List item 1 is picked and confirmed. The change activity then carries action "7", and
        // afterwards the role is the tertiary type named "Employee", which SyncDeviceMatcher
        // treats as a special device.
        shadowOf(pick).clickOnItem(1);
        click(AlertDialog.BUTTON_POSITIVE);
        Activity change = runNext(home);
        assertEquals("7", change.getIntent().getStringExtra("action"));
        assertEquals(DeviceHashes.TERTIARY, SynchManager.getRoleType(app));
        assertEquals("Employee", SynchManager.getRoleName(app));
        assertTrue(SyncDeviceMatcher.isSpecialDevice(app));
    }

    @Test
    public void logOutSyncsFirstOrOnlySignsOut() throws Exception {
        makeInvoice("Quay Stores", 2);
        Activity home = signInAndSync();
        // This invoice is made after the sync, so it is only on the device when log out is
        // pressed.
        makeInvoice("Late Customer", 2);
        drawerButton(home, app.getString(R.string.logout)).performClick();
        // The positive button syncs before signing out. The unsynced customer reaches the server,
        // the login screen opens next, and the logged-in pref is cleared.
        click(AlertDialog.BUTTON_POSITIVE);
        Activity sync = runNext(home);
        returnResult(home, sync);
        assertEquals(1, count("entity", "Late Customer", "entityid"));
        assertEquals(SynchLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SynchManager.getPref(app, SyncPref.LOGGED_IN));

        // Signing in again must start an activity with action "1" before the dashboard is used.
        assertEquals("1", runNext(signIn("ACME", "owner@acme.example", "secret")).getIntent().getStringExtra("action"));
        home = dashboard();
        makeInvoice("Unsynced Customer", 2);
        drawerButton(home, app.getString(R.string.logout)).performClick();
        // The neutral button signs out without syncing. The token is cleared, and the new customer
        // never reaches the server.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(SynchLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SynchManager.getPref(app, SyncPref.AUTH_TOKEN));
        assertEquals(0, count("entity", "Unsynced Customer", "entityid"));
    }

    @Test
    public void theFreePlansTransactionLimitStopsTheSyncAndShowsItsNumber() throws Exception {
        // Six invoices are one more than the limit of 5 that the message below reports.
        for (int i = 0; i < 6; i++) {
            makeInvoice("Customer " + i, 1);
        }
        assertTrue(signIn("ACME", "owner@acme.example", "secret").isFinishing());
        Activity home = dashboard();
        shadowOf(home).clickMenuItem(2);
        Activity sync = runNext(home);
        // The limit screen is started by the sync activity, not by the dashboard, so it is taken
        // from the sync activity's next started activity.
        Activity limit = AppStart.start(app, shadowOf(sync).getNextStartedActivity());
        assertEquals(SynchRecordLimit.class, limit.getClass());
        // The expected text is a fixed heading followed by the transaction-limit string formatted
        // with 5. The server must hold no transactions, and the limit flag must be set.
        assertEquals("Record limit was reached.\n\n" + String.format(app.getString(R.string.account_limit_reached_transaction), 5),
                ((TextView) limit.findViewById(R.id.recordlimit_text)).getText().toString());
        assertTrue(server.rows("ACME", "transactions").isEmpty());
        assertTrue(SynchManager.isTransactionLimitReached(app));

        // One invoice removed, the other five sync and are numbered from 1, none taken by the refused sync.
        db().getDatabase().delete("transactions", "_id = (select max(_id) from transactions)", null);
        // With five invoices left, the second sync uploads all of them. Their sorted numbers must
        // be exactly 1 to 5, which shows the refused sync used up no numbers.
        shadowOf(home).clickMenuItem(2);
        runNext(home);
        List<String> numbers = new java.util.ArrayList<String>();
        for (Map<String, String> row : server.rows("ACME", "transactions")) numbers.add(row.get("tranno"));
        java.util.Collections.sort(numbers);
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), numbers);
    }

    @Test
    public void logoUploadKeepsTheNewLogoOnTheServerAndAfterTheSyncTheInvoiceShowsIt() throws Exception {
        signInAndSync();
        long companyId = db().getDefaultCompanyId();
        // These bytes are written as the camera's photo. Later they are compared with the server's
        // file and with the base64 inside the invoice HTML.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        // The camera permission is granted first so that choosing the take-picture item starts the
        // camera activity.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        CompanyLogoEdit logo = Robolectric.buildActivity(CompanyLogoEdit.class).setup().get();
        logo.onPictureClick(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // take a new picture
        // The temp logo folder must hold exactly one file, the one the camera was told to write.
        // Filling it here plays the camera's part before the result is returned.
        File photo = new File(AppUtils.getAttachmentDir(app, companyId) + "/files/logo/temp").listFiles()[0];
        Files.write(photo.toPath(), picture);
        shadowOf(logo).receiveResult(shadowOf(logo).getNextStartedActivity(), Activity.RESULT_OK, null);
        click(AlertDialog.BUTTON_POSITIVE);
        ((TextView) logo.findViewById(R.id.ps_companylogo_sdcard_width)).setText("120");
        shadowOf(logo).clickMenuItem(R.id.menu_save);
        click(AlertDialog.BUTTON_POSITIVE);
        Activity upload = runNext(logo);
        // Saving starts an upload with action "4". Its result is returned, and then the following
        // activity runs and returns before the success toast appears.
        assertEquals("4", upload.getIntent().getStringExtra("action"));
        returnResult(logo, upload);
        returnResult(logo, runNext(logo));
        assertEquals(app.getString(R.string.logo_saved_success_msg), ShadowToast.getTextOfLatestToast());
        // The server keeps the upload as logo-1.jpg under the company's folder, byte for byte the
        // same as the picture.
        assertTrue(Arrays.equals(picture, Files.readAllBytes(new File(serverData, "ACME/logo-1.jpg").toPath())));

        // the sync after the upload brought the logo's names and sizes into the company record
        CompanySettings company = db().getCompany(companyId);
        // The logo's remote name, local name and width come from the sync that ran after the
        // upload.
        assertEquals("companylogo.jpg", company.getLogoUrl());
        assertEquals("companylogo.jpg", company.getLocalLogo());
        assertEquals("120", company.getLocalLogoWidth());
        Intent invoice = new Intent(app, SalesViewActivity.class).putExtra("transaction", makeInvoice("Logo Cafe", 1));
        String html = PrintDocumentsTest.printHtml(AppStart.start(app, invoice));
        // The printed invoice embeds the logo as a base64 data URI with width 120, so the check
        // needs the logo file on the device.
        assertTrue(html, html.contains("<img src='data:;base64," + java.util.Base64.getEncoder().encodeToString(picture) + "' style='border:0px' width='120' />"));
    }

    @Test
    public void aLogoPickedFromTheGalleryIsStoredAndThePhotoStaysInTheGallery() throws Exception {
        signInAndSync();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 5, 6, 7, 8, (byte) 0xFF, (byte) 0xD9};
        // The photo is written into the public DCIM folder so that, at the end, the test can see
        // whether picking it removed it.
        final File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IMG_0001.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), picture);
        CompanyLogoEdit logo = Robolectric.buildActivity(CompanyLogoEdit.class).setup().get();
        logo.onPictureClick(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // get from gallery
        // the gallery's media store, which gives the picked photo's file path in its _data column
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                // Whatever columns are asked for, the cursor has one row whose first value is the
                // photo's path.
                MatrixCursor row = new MatrixCursor(columns);
                row.addRow(new Object[] {photo.getPath()});
                return row;
            }
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return "image/jpeg"; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        // The result carries a content URI under that authority, which the logo screen resolves to
        // the file path above.
        shadowOf(logo).receiveResult(shadowOf(logo).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        click(AlertDialog.BUTTON_POSITIVE); // use it as the company logo
        shadowOf(logo).clickMenuItem(R.id.menu_save);
        click(AlertDialog.BUTTON_POSITIVE);
        // As in the camera test, two started activities are run and their results returned in turn
        // before the save toast appears.
        returnResult(logo, runNext(logo));
        returnResult(logo, runNext(logo));
        assertEquals(app.getString(R.string.logo_saved_success_msg), ShadowToast.getTextOfLatestToast());
        // The picked photo is stored as companylogo.jpg in the company's logo attachment folder
        // with the same bytes.
        File stored = new File(AppUtils.getAttachmentDir(app, db().getDefaultCompanyId()) + "/files/logo/companylogo.jpg");
        assertTrue(Arrays.equals(picture, Files.readAllBytes(stored.toPath())));
        // The source file in DCIM must still exist, so storing the logo copied the photo rather
        // than moving it.
        assertTrue("the picked gallery photo was deleted", photo.exists());
    }
}
