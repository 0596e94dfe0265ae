/*
 * UI tests for a new document's header and its custom fields. The first test walks from the
 * launcher's first screen to the dashboard and opens a new invoice header through the Add dialog.
 * It checks that saving is refused until a customer is picked, then follows the saved invoice into
 * its view. The second test adds a body custom field from the document view, fills it on the
 * header, and looks for it on the details screen. Each test gets a fresh SalesTestData, which
 * supplies the app, the database, a customer and helper queries.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A new document's header, from the dashboard's Add: the customer it needs, the customer pick,
 * and a body custom field entered on the header and shown on the document's details tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesHeaderTest {

    /**
     * Recreated in setUp, so every test starts from its own app, database, customer id and
     * document helpers.
     */
    private SalesTestData data;

    @Before
    public void setUp() {
        data = new SalesTestData();
    }

    /** From the first screen of a fresh install to the dashboard. */
    private DashboardActivity dashboard() throws Exception {
        Activity first = AppStart.startLauncher(data.app);
        // The first screen's Done button is found by its text. The dashboard is then started from
        // the intent that this screen launched.
        AppStart.findByText(first.getWindow().getDecorView(), data.app.getString(R.string.done)).performClick();
        return (DashboardActivity) AppStart.start(data.app, shadowOf(first).getNextStartedActivity());
    }

    /** The header form of a new invoice, from the dashboard's Add. */
    private SalesBodyActivity newInvoice(DashboardActivity dashboard) throws Exception {
        dashboard.onAddClick(null);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        String label = data.app.getString(R.string.dashboard_new_invoice);
        // Labels are compared without regard to case. The last match wins, and -1 stays when no
        // item has the label.
        int position = -1;
        for (int i = 0; i < add.getListView().getCount(); i++) {
            if (label.equalsIgnoreCase(add.getListView().getItemAtPosition(i).toString())) {
                position = i;
            }
        }
        shadowOf(add).clickOnItem(position);
        // The header screen is the activity the dashboard launched after the Add choice.
        return (SalesBodyActivity) AppStart.start(data.app, shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void newInvoiceNeedsACustomerAndOpensOnceSaved() throws Exception {
        SalesBodyActivity header = newInvoice(dashboard());
        // A baseline count lets the save be measured as a difference, whatever invoices already
        // exist.
        long before = count();

        header.onSaveClick(null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // Without a customer, save shows the "Cannot save" dialog, adds no row and leaves the
        // screen open.
        assertEquals("Cannot save", shadowOf(refused).getTitle().toString());
        assertEquals(before, count());
        assertFalse(header.isFinishing());

        header.onSelectCustomerClick(null);
        // Returns the intent the header sent for a result to the contacts screen; that screen is
        // started, and its answer is then simulated.
        Intent pick = SalesTestData.startedForResult(header, ContactsActivity.class);
        AppStart.start(data.app, pick);
        // The picked customer comes back under "customer", as the header expects from the contacts
        // screen.
        shadowOf(header).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("customer", data.customerId));
        header.onSaveClick(null);
        assertTrue(header.isFinishing());
        assertEquals(before + 1, count());

        // After saving, the header starts the document view with the new id under "transaction".
        Intent view = shadowOf(header).getNextStartedActivity();
        long id = view.getLongExtra("transaction", 0);
        assertEquals("invoice", data.field(id, "trantype"));
        // The customer is stored as its id; field() returns column values as strings.
        assertEquals(String.valueOf(data.customerId), data.field(id, "entity"));
        SalesViewActivity shown = (SalesViewActivity) AppStart.start(data.app, view);
        assertEquals("Harbor Cafe", ((TextView) shown.findViewById(R.id.tran_customer)).getText().toString());
    }

    @Test
    public void bodyCustomFieldEnteredOnTheHeaderShowsOnTheDetailsTab() throws Exception {
        long id = data.document("invoice", 20.0);
        Intent intent = new Intent(data.app, SalesViewActivity.class).putExtra("transaction", id);
        SalesViewActivity view = (SalesViewActivity) AppStart.start(data.app, intent);

        // Edit custom fields: the body fields of invoices, where a text field is added.
        shadowOf(view).clickMenuItem(0x0002);
        // The next activity started by the view's menu item 0x0002 is the custom field list.
        CustomFieldListActivity fields = (CustomFieldListActivity) AppStart.start(data.app,
                shadowOf(view).getNextStartedActivity());
        fields.onAddClick(null);
        CustomFieldEditActivity field = (CustomFieldEditActivity) AppStart.start(data.app,
                shadowOf(fields).getNextStartedActivity());
        ((EditText) field.findViewById(R.id.cf_label)).setText("PO number");
        field.onSaveClick(null);
        // Running the main looper lets work posted by the save finish before isFinishing is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(field.isFinishing());

        // Edit on the document opens its header, where the field takes a value.
        shadowOf(view).clickMenuItem(0x0001);
        SalesBodyActivity header = (SalesBodyActivity) AppStart.start(data.app, shadowOf(view).getNextStartedActivity());
        // The first EditText under the custom fields row is taken as the new field's input;
        // assertNotNull proves the header rendered it.
        ViewGroup rows = (ViewGroup) header.findViewById(R.id.customfields_row);
        EditText value = (EditText) findEditText(rows);
        assertNotNull(value);
        value.setText("PO-7731");
        header.onSaveClick(null);
        assertTrue(header.isFinishing());

        Intent detailsIntent = new Intent(data.app, SalesDetailsActivity.class).putExtra("transaction", id);
        Activity details = AppStart.start(data.app, detailsIntent);
        // The screen's texts are the failure message; the details screen must show "label: value".
        assertTrue(AppStart.texts(details.getWindow().getDecorView()).toString(),
                AppStart.texts(details.getWindow().getDecorView()).contains("PO number: PO-7731"));
    }

    /**
     * Counts every invoice row with no del filter, so deleted invoices count too.
     */
    private long count() {
        Cursor c = data.db.getDatabase().rawQuery("select count(*) from transactions where trantype='invoice'", null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    /**
     * Searches depth-first in child order and returns the first EditText it finds, or null when
     * the tree holds none.
     */
    private static View findEditText(View view) {
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
