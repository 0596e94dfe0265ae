/*
 * Walks the contact screens through their real activities and checks the results in the lists and
 * the database. ContactsActivity is opened with a type extra: 1 for the vendor list and 2 for the
 * customer list. Each test follows a chain of started intents, starting each next screen from the
 * intent the previous one queued. The first test adds a vendor and checks the list, its search and
 * the customer list. The second edits the seeded customer, opens its view tabs and starts an
 * invoice from it.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.BizDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Customers and vendors: the lists and their search, the contact editor, the contact view with its
 * tabs, and a document started for a contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The type extra picks which list ContactsActivity shows; these tests pass 1 for vendors and 2
     * for customers.
     */
    private static Intent contacts(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class);
        intent.putExtra("type", type);
        return intent;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Counts rows through the adapter attached to the ListActivity's ListView, so header or filter
     * changes show up in the count.
     */
    private static int rows(Activity list) {
        ListView view = ((android.app.ListActivity) list).getListView();
        return view.getAdapter().getCount();
    }

    @Test
    public void vendorIsAddedThroughTheEditorAfterTheEmptyNameMistakeAndIsListedAndFound() throws Exception {
        Activity vendors = AppStart.start(app, contacts(1));
        // The vendor list starts empty.
        assertEquals(0, rows(vendors));
        ((ContactsActivity) vendors).onNewClick(null);
        // onNewClick is called with null, and the editor is started from the intent that the list
        // queued.
        Activity editor = AppStart.start(app, shadowOf(vendors).getNextStartedActivity());

        // Menu item 1 saves. With no name it only toasts, and the editor stays open.
        shadowOf(editor).clickMenuItem(1);
        assertEquals(app.getString(R.string.contact_name_required_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        type(editor, R.id.contact_name, "Acme Supplies");
        type(editor, R.id.contact_phone, "555-0100");
        shadowOf(editor).clickMenuItem(1);
        assertTrue(editor.isFinishing());
        // A save with a name finishes the editor and starts the contact view, carrying type 1.
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals(ContactViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(1, view.getIntExtra("type", 0));

        vendors = AppStart.start(app, contacts(1));
        assertEquals(1, rows(vendors));
        // The cursor shown before any search is kept so the test can check, after two searches,
        // that it was closed when replaced.
        android.database.Cursor shown = ((android.widget.CursorAdapter) ((android.app.ListActivity) vendors).getListAdapter()).getCursor();
        // "acme" finds "Acme Supplies", so the search ignores case; "zzz" then matches nothing.
        type(vendors, R.id.search_box, "acme");
        assertEquals(1, rows(vendors));
        type(vendors, R.id.search_box, "zzz");
        assertEquals(0, rows(vendors));
        // the lists that each keystroke replaced hold no open cursor
        assertTrue(shown.isClosed());
        // the vendor is no customer
        Activity customers = AppStart.start(app, contacts(2));
        // The customer list still has its one seeded row, so the new vendor was not added as a
        // customer.
        assertEquals(1, rows(customers));
    }

    @Test
    public void customerIsEditedAndItsViewShowsTabsAndStartsAnInvoice() throws Exception {
        BizDatabase db = ((MyApplication) app).getDataManager();
        Activity customers = AppStart.start(app, contacts(2));
        ListView list = ((android.app.ListActivity) customers).getListView();
        // The first customer row is the seeded one, which the editor later shows as Anonymous
        // Customer; its id is kept for the database and invoice checks.
        long id = list.getAdapter().getItemId(0);
        shadowOf(list).performItemClick(0);
        Intent viewIntent = shadowOf(customers).getNextStartedActivity();

        Activity view = AppStart.start(app, viewIntent);
        // "Manage custom fields" opens the customer's custom values, as the menu does
        view.findViewById(R.id.customfields_manage_link).performClick();
        // The link must start CustomFieldListActivity, which is then started to show that it
        // opens.
        Intent manage = shadowOf(view).getNextStartedActivity();
        assertEquals(CustomFieldListActivity.class.getName(), manage.getComponent().getClassName());
        AppStart.start(app, manage);
        ((ContactViewActivity) view).onEditClick(null);
        Activity editor = AppStart.start(app, shadowOf(view).getNextStartedActivity());
        assertEquals("Anonymous Customer", ((EditText) editor.findViewById(R.id.contact_name)).getText().toString());
        type(editor, R.id.contact_email, "anon@example.com");
        shadowOf(editor).clickMenuItem(1);
        // Reads the saved email back from the entity row. The cursor is moved to its first row
        // before reading and closed afterwards.
        Cursor c = db.getEntity(id);
        c.moveToFirst();
        assertEquals("anon@example.com", c.getString(c.getColumnIndexOrThrow("email")));
        c.close();

        // The editor's save starts a fresh contact view, which is a TabActivity.
        view = AppStart.start(app, shadowOf(editor).getNextStartedActivity());
        TabHost tabs = ((android.app.TabActivity) view).getTabHost();
        // Each tab's content intent is started on its own, which shows that the sales, payments
        // and notes screens open.
        for (String tag : new String[]{"sales", "payments", "notes"}) {
            TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tag);
            assertNotNull(tag, spec);
            Activity tab = AppStart.start(app, shadowOf(spec).getContentAsIntent());
            assertNotNull(tag, tab.getWindow().getDecorView());
        }

        // Menu item 9 starts SalesBodyActivity for a new invoice. The intent carries the
        // transactiontype and customer extras checked below.
        shadowOf(view).clickMenuItem(9);
        Intent invoice = shadowOf(view).getNextStartedActivity();
        Activity body = AppStart.start(app, invoice);
        assertEquals(SalesBodyActivity.class, body.getClass());
        assertEquals("invoice", invoice.getStringExtra("transactiontype"));
        assertEquals(id, invoice.getLongExtra("customer", 0));
    }
}
