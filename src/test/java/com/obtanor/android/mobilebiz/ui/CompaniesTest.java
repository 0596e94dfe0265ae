/*
 * Drives the companies list screen the way a user would, starting from the dashboard, and checks
 * the results directly in the app's database. Each test opens the screen through companies(),
 * which runs the launcher, skips the first-run screen if it shows, and taps the Company button.
 * Work that the screens finish on background threads is waited for with settle() before anything
 * is asserted. position, idOf and info turn a company id or name into the list position and menu
 * info that the list and context-menu calls expect. The second test sets a sync preference that
 * sends the add action to the record-limit screen.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The companies screen, opened from the dashboard's Company button: list, add, edit, copy and
 * delete, and the record-limit screen it sends to at the company limit.
 */
@RunWith(RobolectricTestRunner.class)
public class CompaniesTest {

    /**
     * Set before each test; the add and limit checks compare its strings against toasts, and the
     * preference calls use it.
     */
    private Application app;
    /**
     * The app's data manager; the tests use it both to prepare rows and to read back what the
     * screens wrote.
     */
    private BizDatabase db;

    /**
     * Runs before each test: grants storage through AppStart first, then takes the data manager
     * that every query below goes through.
     */
    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        db = ((MyApplication) app).getDataManager();
    }

    @Test
    public void addNeedsANameThenEditCopyAndDelete() throws Exception {
        CompaniesActivity companies = companies();
        // The run starts with exactly one company, and its id is kept as first.
        assertEquals(1, companies.getListAdapter().getCount());
        long first = companies.getListAdapter().getItemId(0);
        // Gives first 30 invoice term days, and below gives its numbering rows five minimum
        // digits. Both differ from what a new company receives, so the later checks can tell the
        // two companies apart.
        db.hasName(first, "co_termdays_invoice", "30");
        ContentValues digits = new ContentValues();
        digits.put("mindigits", "5");
        db.getDatabase().update("trannumbers", digits, "company=?", new String[] {String.valueOf(first)});

        // On the list, menu item 1 opens CompanyAddressActivity for a new company; on that screen
        // the same item saves.
        shadowOf(companies).clickMenuItem(1);
        Activity add = AppStart.next(companies);
        assertEquals(CompanyAddressActivity.class, add.getClass());
        shadowOf(add).clickMenuItem(1);
        // A save with an empty name only shows the name-required toast and leaves the screen open.
        assertEquals(app.getString(R.string.pref_co_name_required_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.co_name)).setText("North Branch");
        shadowOf(add).clickMenuItem(1);
        // settle lets the tasks started by the save post their results before the check that the
        // screen is finishing.
        settle();
        assertTrue(add.isFinishing());

        // Reopens the list from the dashboard so that it queries the new row.
        companies = companies();
        assertEquals(2, companies.getListAdapter().getCount());
        long north = idOf(companies, "North Branch");
        // Each company keeps its own term days; the new one gets the defaults.
        assertEquals("30", db.getCompany(first).getSetting("co_termdays_invoice"));
        assertEquals("7", db.getCompany(north).getSetting("co_termdays_invoice"));
        // and its own document numbering
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getDatabase(), "trannumbers", "company=? and mindigits!='5'",
                new String[] {String.valueOf(first)}));
        // These count the rows that differ rather than the rows that match. Zero mismatches shows
        // that every numbering row of first still has 5 and every row of north has 3.
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getDatabase(), "trannumbers", "company=? and mindigits!='3'",
                new String[] {String.valueOf(north)}));

        ListView list = companies.getListView();
        // performItemClick takes a list position, so position() converts north's id; the click
        // opens the company editor.
        shadowOf(list).performItemClick(position(companies, north));
        Activity edit = AppStart.next(companies);
        ((EditText) edit.findViewById(R.id.co_name)).setText("North Branch Ltd");
        // Item 1 saves the rename, which is then read straight back from the database.
        shadowOf(edit).clickMenuItem(1);
        assertEquals("North Branch Ltd", db.getCompany(north).getName());
        // North's own category, an item in it and a customer, for the copy to take.
        ContentValues item = new ContentValues();
        item.put("itemid", "Rye Loaf");
        item.put("itemcompany", north);
        // The category created for north is what the item's category column receives, giving north
        // a second category besides its default one.
        item.put("category", db.insertCategory(db.getCompany(north), 1, "Bakery"));
        db.insertItem(item);
        SalesTestData.customer(db, north, "Harbor Cafe");
        // North's default quote status is set to the highest status id that north owns. This lets
        // the later check see whether the copy's setting points at a status of its own.
        db.hasName(north, "co_def_statusquote", DatabaseUtils.stringForQuery(db.getDatabase(),
                "select max(_id) from status where statcompany=?", new String[]{String.valueOf(north)}));

        // ContextMenuBuilder is a framework menu that onCreateContextMenu can fill. Item 2 must be
        // present in it before it is chosen.
        ContextMenu menu = new ContextMenuBuilder(companies);
        companies.onCreateContextMenu(menu, list, info(companies, north));
        assertNotNull(menu.findItem(2));
        // Context item 2 on north starts the copy.
        companies.onContextItemSelected(AppStart.contextItem(2, info(companies, north)));
        // The screen turns while the copy dialog is open; the new screen shows the dialog again
        // (the framework restores it).
        android.os.Bundle state = new android.os.Bundle();
        // The screen's state is saved and a new screen is built from the same intent with that
        // state, as a rotation would do. showDialog(3) then brings up the copy dialog on the new
        // screen.
        companies.onSaveInstanceState(state);
        companies = Robolectric.buildActivity(CompaniesActivity.class, companies.getIntent()).setup(state).get();
        companies.showDialog(3);
        AlertDialog copy = ShadowAlertDialog.getLatestAlertDialog();
        // Each of the four options is clicked once, so every kind of data is ticked for copying.
        for (int option = 0; option < 4; option++) {
            shadowOf(copy).clickOnItem(option); // Settings, Lists, Items, Customers
        }
        copy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The copy runs in the background, so settle waits before the list is checked for a third
        // company. That company is named after north with the " copy" suffix.
        settle();
        assertEquals(3, companies.getListAdapter().getCount());
        long copied = idOf(companies, "North Branch Ltd copy");
        // The copy holds North's two categories (no second Uncategorized), its item in the
        // copy's own Bakery category, and its customer.
        String[] copyId = {String.valueOf(copied)};
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getDatabase(), "category", "catcompany=?", copyId));
        // The join also requires the item's company to equal its category's company. An item still
        // pointing at north's Bakery would therefore not be counted.
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getDatabase(), "item i inner join category c on c._id=i.category",
                "i.itemid='Rye Loaf' and c.name='Bakery' and c.catcompany=? and i.itemcompany=c.catcompany", copyId));
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getDatabase(), "entity", "entitycompany=? and entityid='Harbor Cafe'", copyId));
        // The copy's settings name its own copied tax code and status.
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getDatabase(), "company co inner join taxcode t on t._id=co.co_tax_1",
                "co._id=? and t.taxcompany=co._id", copyId));
        // The status id is taken from the copy's co_def_statusquote setting, and that status row
        // must belong to the copy.
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getDatabase(), "status", "_id=? and statcompany=?",
                new String[]{db.getCompany(copied).getSetting("co_def_statusquote"), copyId[0]}));

        // Context item 3 on the copy deletes it.
        companies.onContextItemSelected(AppStart.contextItem(3, info(companies, copied)));
        // It holds records, so delete asks first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the delete post its success toast and refresh the list, from
        // three rows to two.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.pref_co_delete_success_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(2, companies.getListAdapter().getCount());
    }

    @Test
    public void addAtTheCompanyLimitOpensTheRecordLimitScreen() throws Exception {
        CompaniesActivity companies = companies();
        // With the company limit marked as reached in the sync preferences, the add item opens
        // SynchRecordLimit instead of the address screen. The list screen finishes as it does so.
        SynchManager.setPref(app, SyncPref.LIMITS_ISOVER_COMPANY, "true");
        shadowOf(companies).clickMenuItem(1);
        Activity limit = AppStart.next(companies);
        assertEquals(SynchRecordLimit.class, limit.getClass());
        assertTrue(companies.isFinishing());
    }

    /** Lets the background tasks that a tap started finish and post their results. */
    static void settle() throws InterruptedException {
        // Forty rounds of idling with 25 ms sleeps give background threads about a second to post
        // to the main looper. The final idle runs whatever arrived during the last sleep.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The companies screen, from the dashboard's Company button. */
    private CompaniesActivity companies() throws Exception {
        // A first run may show FirstSteps; tapping its Done button moves on to the dashboard,
        // where the Company label is then tapped.
        Activity top = AppStart.startLauncher(app);
        if (top instanceof FirstSteps) {
            AppStart.findByText(top.getWindow().getDecorView(), app.getString(R.string.done)).performClick();
            top = AppStart.next(top);
        }
        AppStart.findByText(top.getWindow().getDecorView(), app.getString(R.string.lbl_company)).performClick();
        return (CompaniesActivity) AppStart.next(top);
    }

    /**
     * Linear search of the adapter for the row carrying the id. If no row matches, an
     * AssertionError naming the id is thrown.
     */
    private static int position(CompaniesActivity companies, long id) {
        for (int i = 0; i < companies.getListAdapter().getCount(); i++) {
            if (companies.getListAdapter().getItemId(i) == id) {
                return i;
            }
        }
        throw new AssertionError("no company " + id);
    }

    /**
     * Reads co_name from each row's cursor and returns that row's id. The first match wins, so
     * names need to be unique for the right row to be found.
     */
    private static long idOf(CompaniesActivity companies, String name) {
        for (int i = 0; i < companies.getListAdapter().getCount(); i++) {
            Cursor c = (Cursor) companies.getListAdapter().getItem(i);
            if (name.equals(c.getString(c.getColumnIndexOrThrow("co_name")))) {
                return companies.getListAdapter().getItemId(i);
            }
        }
        throw new AssertionError("no company " + name);
    }

    /**
     * Builds the menu info that onCreateContextMenu and onContextItemSelected receive, from the
     * company's current position and its id.
     */
    private static AdapterView.AdapterContextMenuInfo info(CompaniesActivity companies, long id) {
        return new AdapterView.AdapterContextMenuInfo(companies.getListView(), position(companies, id), id);
    }
}
