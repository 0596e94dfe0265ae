/*
 * Exercises recurring documents under Robolectric: the invoice from setUp is made recurring
 * through its view's menu, then its schedule is listed, created from the list, run with Run today,
 * and run by the periodic WorkManager job. Every test calls makeRecurring first, since the lists
 * and the worker only see a schedule it has saved. countInvoices taken before and after an action
 * gives how many real invoices that action entered, and the today and all tabs show whether the
 * schedule is still due. Dialogs are driven by taking the latest shown dialog and idling the main
 * looper after each click so the work it posts runs.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.util.Date;

/**
 * Recurring documents: an invoice made recurring from its screen, the recurring lists with their
 * rows, "create now" and "Run today" from them, and the background worker as WorkManager runs it
 * when the recurring settings change.
 */
@RunWith(RobolectricTestRunner.class)
public class RecurringDocumentsTest {

    private Application app;
    private BizDatabase db;
    private CompanySettings company;
    /**
     * The invoice of 75 the schedule copies; its amount reappears in the created document.
     */
    private long invoiceId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        db = ((MyApplication) app).getDataManager();
        company = db.getCompany(db.getDefaultCompanyId());
        long customerId = CustomerPaymentsTest.entity(db, company, "Harbor Cafe", true);
        invoiceId = CustomerPaymentsTest.document(db, company, "invoice", customerId, new Date(), 75);
    }

    /** Makes the invoice recurring from its screen with the action and frequency labels, due today. */
    private void makeRecurring(int action, int frequency) throws Exception {
        Activity invoice = AppStart.start(app, new Intent(app, SalesViewActivity.class).putExtra("transaction", invoiceId));
        // The menu click only records the intent, which is started below as the schedule's edit
        // screen.
        shadowOf(invoice).clickMenuItem(0x0028);
        Activity edit = AppStart.start(app, shadowOf(invoice).getNextStartedActivity());
        assertEquals(MemorizeEditActivity.class, edit.getClass());
        select((Spinner) edit.findViewById(R.id.mem_action), app.getString(action));
        select((Spinner) edit.findViewById(R.id.mem_frequency), app.getString(frequency));
        ((MemorizeEditActivity) edit).onDateClick(null);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is confirmed without changing its date, which is what leaves the schedule due
        // today.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks go through the main looper, so it is idled before saving.
        shadowOf(Looper.getMainLooper()).idle();
        ((MemorizeEditActivity) edit).onSaveClick(null);
        assertTrue(edit.isFinishing());
    }

    /**
     * Picks the entry whose item equals the label, so items must be Strings to match. Selection
     * reaches its listener through the main looper, hence the idle, and a missing label fails the
     * test instead of silently keeping the default.
     */
    private static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    /** Opens the recurring list as the dashboard does, and the tab with the tag. */
    private MemorizeListAllActivity openTab(String mode, String tag) throws Exception {
        // Starting from the lists menu follows the dashboard's path, so the helper builds the same
        // intent with the mode and tag.
        Activity home = AppStart.start(app, new Intent(app, ListsMenuActivity.class));
        AppUtils.openMemorizeList(home, mode, tag);
        Activity list = AppStart.start(app, shadowOf(home).getNextStartedActivity());
        TabHost tabs = ((MemorizeListActivity) list).getTabHost();
        // Shadow.extract reaches the shadows of the TabHost and its spec, whose content intent is
        // then started on its own as the tab's activity.
        TabHost.TabSpec spec = ((ShadowTabHost) org.robolectric.shadow.api.Shadow.extract(tabs)).getSpecByTag(tag);
        Intent intent = ((ShadowTabHost.ShadowTabSpec) org.robolectric.shadow.api.Shadow.extract(spec)).getContentAsIntent();
        return (MemorizeListAllActivity) AppStart.start(app, intent);
    }

    /**
     * Counts invoice rows, leaving out any whose tranmemorize or del is 1, so a before and after
     * pair differs only by invoices an action entered.
     */
    private int countInvoices() {
        Cursor c = db.getDatabase().rawQuery(
                "select count(*) from transactions where trantype='invoice' and tranmemorize<>1 and del<>1", null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    @Test
    public void anInvoiceMadeRecurringIsListedAndCreatedNowFromTheList() throws Exception {
        makeRecurring(R.string.memorize_action_remind, R.string.memorize_freq_monthly);

        MemorizeListAllActivity all = openTab(null, "all");
        assertEquals(1, all.getListAdapter().getCount());
        // a search lists the schedule again and releases the list it replaces
        Cursor shown = ((android.widget.CursorAdapter) all.getListAdapter()).getCursor();
        ((android.widget.EditText) all.findViewById(R.id.search_box)).setText("harbor");
        assertEquals(1, all.getListAdapter().getCount());
        assertTrue(shown.isClosed());
        MemorizeListAllActivity today = openTab(null, "today");
        ListView list = today.getListView();
        // The first data row sits right after any header rows.
        int row = list.getHeaderViewsCount();
        assertEquals("Harbor Cafe", AppUtils.getStringColumn((Cursor) list.getItemAtPosition(row), "mem_name"));

        int before = countInvoices();
        // Tapping the row opens an options dialog; option 0, then the confirm dialog's positive
        // button, create the document.
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one invoice is added by the create.
        assertEquals(before + 1, countInvoices());
        Intent created = shadowOf(today).getNextStartedActivity();
        assertEquals(SalesViewActivity.class.getName(), created.getComponent().getClassName());
        Cursor tran = db.queryTransactionDetails(created.getLongExtra("transaction", 0));
        // The created invoice carries the 75 of the one made in setUp.
        assertEquals(75.0, AppUtils.getDoubleColumn(tran, "tranamount"), 0.001);
        tran.close();

        // The created document is listed in the created view.
        assertEquals(1, openTab("tnx", "today").getListAdapter().getCount());
        // The schedule moved on, so Run today makes no second copy.
        runToday();
        assertEquals(before + 1, countInvoices());
    }

    @Test
    public void runTodayCreatesTheDueDocumentsAndMovesTheSchedule() throws Exception {
        makeRecurring(R.string.memorize_action_remind, R.string.memorize_freq_monthly);
        int before = countInvoices();
        runToday();
        assertEquals(before + 1, countInvoices());
        // The today tab is empty while all still shows the schedule, so the run moved its date
        // rather than removing it.
        assertEquals(0, openTab(null, "today").getListAdapter().getCount());
        assertEquals(1, openTab(null, "all").getListAdapter().getCount());
    }

    /** Run today from the recurring list as the dashboard opens it, confirmed, until it is done. */
    private void runToday() throws Exception {
        Activity home = AppStart.start(app, new Intent(app, ListsMenuActivity.class));
        // A null mode and the today tag, the same arguments the created-now test uses for the
        // schedule list.
        AppUtils.openMemorizeList(home, null, "today");
        MemorizeListActivity recurring = (MemorizeListActivity) AppStart.start(app, shadowOf(home).getNextStartedActivity());
        recurring.onRunTodayClick(null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The run finishes the screen when done; up to 50 polls of 100 ms, five seconds in all,
        // with the looper idled between them.
        for (int i = 0; i < 50 && !recurring.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(recurring.isFinishing());
    }

    @Test
    public void aChangedRecurringSettingReschedulesTheWorkerWhichAutoEntersTheDueDocument() throws Exception {
        // The auto-enter action is what lets the worker create the invoice without a tap from the
        // user.
        makeRecurring(R.string.memorize_action_autoenter, R.string.memorize_freq_weekly);
        int before = countInvoices();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        PreferencesSubFeatureRecurringTransactions settings = (PreferencesSubFeatureRecurringTransactions)
                AppStart.start(app, new Intent(app, PreferencesSubFeatureRecurringTransactions.class));
        android.preference.ListPreference interval = (android.preference.ListPreference)
                settings.getPreferenceScreen().findPreference("recurring_service_interval");
        // The listener is called directly with 3600000 ms, one hour, and must accept the value.
        assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "3600000"));
        shadowOf(Looper.getMainLooper()).idle();

        androidx.work.impl.WorkManagerImpl work = androidx.work.impl.WorkManagerImpl.getInstance(app);
        // The unique periodic name must map to exactly one work item after the change.
        java.util.List<androidx.work.WorkInfo> infos = work.getWorkInfosForUniqueWork("MEMORIZED_WORKER_PERIODIC").get();
        assertEquals(1, infos.size());
        // The stored interval is the chosen hour in milliseconds.
        assertEquals(3600000L, work.getWorkDatabase().workSpecDao()
                .getWorkSpec(infos.get(0).getId().toString()).intervalDuration);
        // The worker ran: the weekly invoice due today was entered and the user told so.
        assertEquals(before + 1, countInvoices());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Android 12 and later refuse a PendingIntent that is neither mutable nor immutable
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).isImmutable());

        android.preference.CheckBoxPreference enabled = (android.preference.CheckBoxPreference)
                settings.getPreferenceScreen().findPreference("recurring_enabled");
        // Turning the feature off through its listener must leave no active periodic work under
        // that name.
        enabled.getOnPreferenceChangeListener().onPreferenceChange(enabled, Boolean.FALSE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppUtils.hasActiveWork("MEMORIZED_WORKER_PERIODIC"));
    }
}
