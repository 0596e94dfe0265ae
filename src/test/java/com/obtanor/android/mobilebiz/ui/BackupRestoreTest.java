/*
 * Drives the Manage data screen through its list rows (1 backup, 2 restore, 3 delete all) and
 * checks the database afterwards through hasCustomer. Backup and restore run background tasks that
 * post to the main looper, so waitFor idles it until a condition holds, and nextDialog waits for a
 * showing alert dialog other than the one latest before the action. Each round-trip test adds one
 * customer, backs up, adds a second, restores, and expects only the first to remain, which shows
 * the restore replaced the data rather than merging it.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Manage data: back up to storage, to the Dropbox folder and by e-mail, restore from storage and
 * from the Dropbox folder with the data read back, and delete all company data.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private Application app;
    private BizDatabase db;
    private long companyId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db = ((MyApplication) app).getDataManager();
        // The default company, to which every test customer is added.
        companyId = db.getDefaultCompanyId();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 25 ms, about 5 seconds; the condition is checked right after each
        // idle so results just posted are seen, and on timeout the test fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the next alert dialog (not a progress one) shown after the given one. */
    static AlertDialog nextDialog(final AlertDialog after) throws Exception {
        // Comparing by identity with the dialog seen before the action keeps an older dialog from
        // being taken. ProgressDialog is an AlertDialog subclass shown while work runs, so it is
        // ruled out.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != null && latest != after && latest.isShowing()
                        && !(latest instanceof android.app.ProgressDialog);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private long addCustomer(String name) {
        return SalesTestData.customer(db, companyId, name);
    }

    /**
     * Rows with del set to 1 count as absent, so a deleted customer reads as gone.
     */
    private boolean hasCustomer(String name) {
        Cursor cursor = ((MyApplication) app).getDataManager().getDatabase().rawQuery(
                "select _id from entity where entityid=? and del!=1", new String[] { name });
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /** Opens Manage data and clicks the row at the position; returns the screen it starts. */
    private Activity manageData(int position) throws Exception {
        // The position doubles as the row id. When the row starts no screen, as delete all does,
        // the Manage data screen itself is returned.
        Activity manage = AppStart.start(app, new Intent(app, ManageDataActivity.class));
        ListView list = ((ManageDataActivity) manage).getListView();
        list.performItemClick(null, position, position);
        Intent next = shadowOf(manage).getNextStartedActivity();
        return next == null ? manage : AppStart.start(manage, next);
    }

    /** Backs up from the backup screen; returns the screen after the result dialog shows. */
    private BackupDbActivity backUp(boolean email) throws Exception {
        final BackupDbActivity backup = (BackupDbActivity) manageData(1);
        ((CheckBox) backup.findViewById(R.id.backup_saveto_email)).setChecked(email);
        // Taken before the tap so that nextDialog waits for the result dialog and not an earlier
        // one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        backup.onBackupNowClick(null);
        AlertDialog result = nextDialog(before);
        // Checked by containment, so the message may hold more than the saved-to-storage text.
        assertTrue(shadowOf(result).getMessage() + "", shadowOf(result).getMessage().toString().contains(app.getString(R.string.msg_backup_saved_to_sdcard)));
        return backup;
    }

    /** Restores the newest backup of the source (0 storage, 1 Dropbox) from the restore screen. */
    private void restore(int source) throws Exception {
        final RestoreDbActivity restore = (RestoreDbActivity) manageData(2);
        // Dismissing the opening warning first stops it from counting as the showing dialog that
        // nextDialog waits for.
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the warning shown on opening
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        restore.onSelectDbSdCardClick(null);
        AlertDialog sources = nextDialog(before);
        // 0 picks storage and 1 the Dropbox folder; a second dialog then lists the backup files of
        // that source.
        shadowOf(sources).clickOnItem(source);
        AlertDialog files = nextDialog(sources);
        assertTrue(shadowOf(files).getItems().length > 0);
        shadowOf(files).clickOnItem(0);
        // Menu item 2 starts the restore, which asks first; the positive button confirms, and the
        // wait lasts until the restore screen finishes.
        shadowOf(restore).clickMenuItem(2);
        AlertDialog warning = nextDialog(files);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return restore.isFinishing();
            }
        });
    }

    @Test
    public void backupToStorageWithEmailThenRestoreFromStorageBringsTheDataBack() throws Exception {
        addCustomer("Harbor Cafe");
        BackupDbActivity backup = backUp(true);

        // The e-mail backup still writes one file to storage, named with the backup-V prefix, and
        // also starts a chooser whose inner send intent carries the file as a stream.
        File[] files = AppUtils.getExternalDbFolder(app).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("backup-V"));
        Intent mail = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Added after the backup, so it must be gone once the restore has run.
        addCustomer("Late Customer");
        restore(0);
        assertTrue(hasCustomer("Harbor Cafe"));
        assertTrue(!hasCustomer("Late Customer"));
    }

    @Test
    public void backupToTheDropboxFolderThenRestoreFromItBringsTheDataBack() throws Exception {
        File folder = new File(app.getFilesDir(), "dropbox-test");
        // The folder path and the dbox_name value are committed before initDropbox so it sees
        // both.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("dropbox_local_folder", folder.getPath())
                .putString("dbox_name", "token-from-sign-in").commit();
        ((MyApplication) app).initDropbox();

        addCustomer("Harbor Cafe");
        BackupDbActivity backup = backUp(false);
        // Only e-mail was set by the test; the screen ticks the Dropbox box itself once Dropbox is
        // set up.
        assertTrue(((CheckBox) backup.findViewById(R.id.backup_saveto_dropbox)).isChecked());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(app.getString(R.string.msg_backup_saved_to_dropbox)));
        // Only the Dropbox copy is restored from: the storage copy goes.
        for (File file : AppUtils.getExternalDbFolder(app).listFiles()) {
            assertTrue(file.delete());
        }

        addCustomer("Late Customer");
        restore(1);
        assertTrue(hasCustomer("Harbor Cafe"));
        assertTrue(!hasCustomer("Late Customer"));
    }

    @Test
    public void deleteAllCompanyDataLeavesNoCustomers() throws Exception {
        addCustomer("Harbor Cafe");
        // Row 3 starts no screen but shows a confirm dialog; confirming deletes the data, shows a
        // toast and leaves Manage data open.
        Activity manage = manageData(3);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!hasCustomer("Harbor Cafe"));
        assertEquals(app.getString(R.string.delete_all_success_msg), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!manage.isFinishing());
    }
}
