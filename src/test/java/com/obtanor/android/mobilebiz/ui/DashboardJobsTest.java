/*
 * Exercises the dashboard's own controls once setup is done: reminder date ranges, shortcuts,
 * recent records, group order after reports are hidden, the Add and Customize dialogs, PIN
 * locking, display options and every drawer item. Each test reaches the dashboard through
 * dashboard(), which clicks past the first-steps screen only when the launcher still shows it.
 * Dialogs are driven through ShadowAlertDialog's latest dialog. The helpers build group and child
 * views straight from the list adapter, so they work whether or not a row is laid out on screen.
 * Test data goes into the same BizDatabase the screens read, held in db.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.ui.reports.ReportsHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/**
 * The dashboard's own jobs, from the dashboard a user reaches after the first steps.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    private Application app;
    /**
     * This is the application's data manager, the same one the screens use, so rows inserted here
     * are what the dashboard reads.
     */
    private BizDatabase db;

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        // Done before db is fetched and before any test starts a screen.
        AppStart.grantStorage(app);
        db = ((MyApplication) app).getDataManager();
    }

    @Test
    public void reminderDateRangeCountsTheQuotesDueInIt() throws Exception {
        CompanySettings company = db.getCurrentCompany();
        ContentValues quote = new ContentValues();
        quote.put("trantype", "estimate");
        quote.put("trancompany", company.getUserId());
        quote.put("trandate", AppUtils.formatDate(new Date()));
        // The due date is 20 days ahead (20 × 86,400,000 ms). That falls inside the next-30-days
        // range chosen below, while the count under the starting range reads 0.
        quote.put("tranduedate", AppUtils.formatDate(new Date(System.currentTimeMillis() + 20 * 86400000L)));
        // A positive id shows the quote was stored before the dashboard is built, so the later
        // count can find it.
        assertTrue(db.insertTransaction(company, quote, Boolean.FALSE) > 0);

        DashboardActivity dashboard = dashboard();
        // Group 1, child 0 is the reminder row. Its text2 subtitle is the number of quotes in its
        // range, 0 before the range changes.
        assertEquals("0", subtitle(dashboard, 1, 0));
        // The row's img1 button opens the date ranges as an AlertDialog list.
        child(dashboard, 1, 0).findViewById(R.id.img1).performClick();
        AlertDialog ranges = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(ranges).clickOnItem(6); // Next 30 days
        // The subtitle changes to 1 as soon as the range is picked, with no new dashboard.
        assertEquals("1", subtitle(dashboard, 1, 0));
        assertEquals("d+30", PreferenceManager.getDefaultSharedPreferences(app).getString("reminder_daterange_1", null));

        // Clicking the reminder row must record a started screen, and that screen must start
        // without error.
        clickChild(dashboard, 1, 0);
        Intent reminders = shadowOf(dashboard).getNextStartedActivity();
        assertNotNull(reminders);
        AppStart.start(app, reminders);
    }

    @Test
    public void chosenShortcutShowsAndOpensItsList() throws Exception {
        DashboardActivity dashboard = dashboard();
        View quotes = dashboard.findViewById(R.id.shortcut_quotes);
        // The quotes shortcut stays hidden until it is chosen in the shortcut dialog.
        assertFalse(quotes.isShown());
        // Group 0's header button opens a choice dialog. Item 0 is ticked, and the positive button
        // applies it.
        expandedGroup(dashboard, 0).findViewById(R.id.img1).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choices).clickOnItem(0); // Quotes
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.shortcut_quotes).getVisibility());

        // A second dashboard from the launcher must still show the shortcut, so the choice is
        // stored and not held only by the first activity. Tapping the shortcut must start a
        // screen.
        DashboardActivity again = dashboard();
        assertEquals(View.VISIBLE, again.findViewById(R.id.shortcut_quotes).getVisibility());
        again.findViewById(R.id.shortcut_quotes).performClick();
        AppStart.next(again);
    }

    @Test
    public void viewedContactIsARecentRecordUntilHistoryIsCleared() throws Exception {
        CompanySettings company = db.getCurrentCompany();
        // The customer is only inserted here. Opening its view from the dashboard is what the
        // recent-records group must then show.
        long customerId = SalesTestData.customer(db, company.getUserId(), "Harbor Cafe");
        DashboardActivity first = dashboard();
        // openContactView starts the contact screen from the first dashboard, and AppStart.next
        // runs that screen.
        AppUtils.openContactView(first, customerId, 2, null);
        AppStart.next(first);

        // A fresh dashboard is built so that its groups include the visited contact.
        DashboardActivity dashboard = dashboard();
        // The recent group is found by title because its index depends on which other groups are
        // shown, as the next test shows.
        int recent = groupOf(dashboard, app.getString(R.string.dashbd_recent_records));
        ExpandableListAdapter groups = dashboard.getExpandableListAdapter();
        assertEquals(1, groups.getChildrenCount(recent));
        assertEquals("Harbor Cafe", ((TextView) child(dashboard, recent, 0).findViewById(R.id.text1)).getText().toString());
        clickChild(dashboard, recent, 0);
        // Clicking the recent row must reopen the same contact, carried in the contact extra.
        assertEquals(customerId, shadowOf(dashboard).getNextStartedActivity().getLongExtra("contact", 0));
        // a company whose id begins with this one's digits (1 and 12) keeps its own history
        long otherCompany = Long.parseLong(company.getUserId() + "2");
        // This entry is added directly for otherCompany and must survive the clear below.
        AppUtils.addRecentRecord(PreferenceManager.getDefaultSharedPreferences(app),
                new RecordRef("2", "5", "Pier Deli", new Date()), otherCompany);

        expandedGroup(dashboard, recent).findViewById(R.id.img1).performClick();
        // The neutral button of the recent group's dialog clears the history. The main looper is
        // idled so work posted to the main thread runs before the counts are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dashboard.getExpandableListAdapter().getChildrenCount(recent));
        // Stored history is empty for this company, while otherCompany keeps its one entry.
        assertEquals(0, AppUtils.loadRecentRecords(PreferenceManager.getDefaultSharedPreferences(app), company.getUserId()).size());
        assertEquals(1, AppUtils.loadRecentRecords(PreferenceManager.getDefaultSharedPreferences(app), otherCompany).size());
    }

    @Test
    public void openRecentRecordsGroupSurvivesHidingAllReportsFromTheDashboard() throws Exception {
        // Run once so the first steps are done before the controller below builds a dashboard
        // directly.
        dashboard();
        // An ActivityController is used instead of AppStart so this same instance can be paused,
        // stopped and restarted.
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = screen.get();
        // Before reports are hidden there are four groups, and the recent group is last, at index
        // 3.
        assertEquals(4, dashboard.getExpandableListAdapter().getGroupCount());
        int recent = groupOf(dashboard, app.getString(R.string.dashbd_recent_records));
        dashboard.getExpandableListView().expandGroup(recent);
        assertEquals(3, recent);

        // onReportsClick records the reports screen. The dashboard is then paused and stopped, as
        // when another screen covers it.
        dashboard.onReportsClick(null);
        screen.pause().stop();
        ReportsHomeActivity reports = (ReportsHomeActivity) AppStart.next(dashboard);
        shadowOf(Looper.getMainLooper()).idle();
        // Hiding every saved report from the dashboard removes one group. After the return there
        // are 3 groups and the recent group moves from index 3 to index 2.
        shadowOf(reports).clickMenuItem(R.id.menu_hideall_savedreport);
        reports.finish();
        // Restart, start and resume bring the same dashboard back to the front. Idling the looper
        // lets posted work finish before the groups are counted.
        screen.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, dashboard.getExpandableListAdapter().getGroupCount());
        assertEquals(2, groupOf(dashboard, app.getString(R.string.dashbd_recent_records)));
    }

    @Test
    public void addDialogEntersANewCustomer() throws Exception {
        DashboardActivity dashboard = dashboard();
        // The Add button is found by its label text, not by id.
        button(dashboard, R.string.lbl_add).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        // Item 4 of the Add list starts the contact editor.
        shadowOf(add).clickOnItem(4); // New customer
        Activity editor = AppStart.next(dashboard);
        assertEquals(ContactEditActivity.class, editor.getClass());
        ((EditText) editor.findViewById(R.id.contact_name)).setText("Lane Bakery");
        shadowOf(editor).clickMenuItem(1);
        // Menu item 1 must finish the editor and leave exactly one entity row with the typed name.
        assertTrue(editor.isFinishing());
        assertEquals(1, count("select count(*) from entity where entityid=?", "Lane Bakery"));
    }

    @Test
    public void customizeLeadsToCustomFieldsAndStatuses() throws Exception {
        DashboardActivity dashboard = dashboard();
        // Customize opens a list dialog. Each choice opens a second list dialog, and that dialog's
        // item starts a screen.
        button(dashboard, R.string.lbl_customize).performClick();
        AlertDialog customize = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(customize);
        shadowOf(customize).clickOnItem(3); // Custom fields
        AlertDialog fields = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(fields).clickOnItem(2); // Customer and vendor fields
        // Only the fields screen's class is checked. The statuses path only has to start its
        // screen without error.
        assertEquals(CustomFieldListActivity.class, AppStart.next(dashboard).getClass());

        button(dashboard, R.string.lbl_customize).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // Statuses
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Quote statuses
        AppStart.next(dashboard);
    }

    @Test
    public void pinLockSetsLocksRefusesAWrongPinAndUnlocks() throws Exception {
        DashboardActivity dashboard = dashboard();
        // The lock shortcut first shows a dialog. Its positive button, after the looper is idled,
        // leads to the screen for setting a PIN.
        dashboard.findViewById(R.id.shortcut_lock).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity setPin = AppStart.next(dashboard);
        ((EditText) setPin.findViewById(R.id.lock_pin)).setText("4821");
        ((EditText) setPin.findViewById(R.id.lock_pin_confirm)).setText("4821");
        // A matching PIN and confirmation let the set-PIN screen finish.
        setPin.findViewById(R.id.lock_okbtn).performClick();
        assertTrue(setPin.isFinishing());

        dashboard = dashboard();
        // With a PIN set, the same shortcut finishes the dashboard, and the launcher then shows
        // LockHome.
        dashboard.findViewById(R.id.shortcut_lock).performClick();
        assertTrue(dashboard.isFinishing());
        Activity top = AppStart.startLauncher(app);
        assertEquals(LockHome.class, top.getClass());
        ((EditText) top.findViewById(R.id.lock_pin)).setText("1111");
        // A wrong PIN leaves the lock screen open. The right PIN finishes it and starts the
        // dashboard.
        top.findViewById(R.id.lock_okbtn).performClick();
        assertFalse(top.isFinishing());
        ((EditText) top.findViewById(R.id.lock_pin)).setText("4821");
        top.findViewById(R.id.lock_okbtn).performClick();
        assertTrue(top.isFinishing());
        assertEquals(DashboardActivity.class, AppStart.next(top).getClass());
        // Once unlocked, the launcher goes straight to the dashboard again.
        assertEquals(DashboardActivity.class, AppStart.startLauncher(app).getClass());
    }

    @Test
    public void displayOptionsPutTheCompanyOnTheTitle() throws Exception {
        ContentValues name = new ContentValues();
        name.put("co_name", "Harbor Supplies");
        // The company name is set in the database before the dashboard opens, so the title option
        // has a name to show.
        db.updateCompany(db.getCurrentCompany().getUserId(), name);
        DashboardActivity dashboard = dashboard();
        clickDrawerItem(dashboard, app.getString(R.string.menu_ui_options));
        Activity options = AppStart.next(dashboard);
        // After this view is tapped, a newly built dashboard's action bar title must be the
        // company name.
        options.findViewById(R.id.show_companyname_on_title).performClick();
        assertEquals("Harbor Supplies", dashboard().getActionBar().getTitle().toString());
    }

    @Test
    public void everyDrawerItemRuns() throws Exception {
        DashboardActivity dashboard = dashboard();
        shadowOf(dashboard).clickMenuItem(android.R.id.home);
        ExpandableListView drawer = (ExpandableListView) dashboard.findViewById(R.id.list);
        ExpandableListAdapter groups = drawer.getExpandableListAdapter();
        int walked = 0;
        for (int g = 0; g < groups.getGroupCount(); g++) {
            for (int c = 0; c < groups.getChildrenCount(g); c++) {
                ((ExpandableListView.OnChildClickListener) groups).onChildClick(drawer, null, g, c, groups.getChildId(g, c));
                Intent started;
                // One click may start several screens, so the queue is drained. Only intents for
                // this app's package are started, which skips choosers, external intents and
                // intents with no component.
                while ((started = shadowOf(dashboard).getNextStartedActivity()) != null) {
                    if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                        AppStart.start(app, started);
                    }
                }
                walked++;
            }
        }
        // More than 20 items must have been clicked, so an empty or shrunken drawer fails.
        assertTrue(walked > 20);
    }

    /** The dashboard as the launcher shows it once the first steps are done. */
    private DashboardActivity dashboard() throws Exception {
        Activity top = AppStart.startLauncher(app);
        // On a fresh install the launcher shows FirstSteps. Later calls in the same test find the
        // steps done and get the dashboard directly.
        if (top instanceof FirstSteps) {
            AppStart.findByText(top.getWindow().getDecorView(), app.getString(R.string.done)).performClick();
            top = AppStart.next(top);
        }
        return (DashboardActivity) top;
    }

    private long count(String sql, String arg) {
        // Reads the first column of the first row, which suits a count(*) query that yields one
        // row. The cursor is closed before the value is returned.
        android.database.Cursor c = db.getDatabase().rawQuery(sql, new String[] {arg});
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    private static View button(Activity activity, int label) {
        return AppStart.findByText(activity.getWindow().getDecorView(), activity.getString(label));
    }

    private static View child(DashboardActivity dashboard, int group, int child) {
        ExpandableListView list = dashboard.getExpandableListView();
        // The child view is built fresh from the adapter with no convert view, so it reflects
        // current data even when its group is collapsed.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private static String subtitle(DashboardActivity dashboard, int group, int child) {
        // text2 is read as the row's subtitle, where the reminder count is shown.
        return ((TextView) child(dashboard, group, child).findViewById(R.id.text2)).getText().toString();
    }

    private static View expandedGroup(DashboardActivity dashboard, int group) {
        ExpandableListView list = dashboard.getExpandableListView();
        // The group is expanded first and its header view is built as expanded, so the img1 button
        // read from it matches the open group.
        list.expandGroup(group);
        return list.getExpandableListAdapter().getGroupView(group, true, null, list);
    }

    private static void clickChild(DashboardActivity dashboard, int group, int child) {
        ExpandableListView list = dashboard.getExpandableListView();
        // Calls the dashboard's own listener directly, with no view and the child position passed
        // as its id.
        dashboard.onChildClick(list, null, group, child, child);
    }

    private static int groupOf(DashboardActivity dashboard, String title) {
        ExpandableListAdapter groups = dashboard.getExpandableListAdapter();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            // Matched by prefix, so a title with more text after the label still matches. The
            // first matching group wins.
            if (((DashboardActivity.DashboardGroup) groups.getGroup(g)).title.startsWith(title)) {
                return g;
            }
        }
        // Failing here stops the test from clicking a wrong group when the title is absent.
        throw new AssertionError("no group " + title);
    }

    /** Opens the side drawer and taps the item with the label. */
    static void clickDrawerItem(Activity activity, String label) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.list);
        ExpandableListAdapter groups = drawer.getExpandableListAdapter();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            for (int c = 0; c < groups.getChildrenCount(g); c++) {
                // A child matches when any view in it shows the label. Groups are searched in
                // order, and only the first match is clicked.
                if (AppStart.findByText(groups.getChildView(g, c, false, null, drawer), label) != null) {
                    ((ExpandableListView.OnChildClickListener) groups).onChildClick(drawer, null, g, c, groups.getChildId(g, c));
                    return;
                }
            }
        }
        throw new AssertionError("no drawer item " + label);
    }
}
