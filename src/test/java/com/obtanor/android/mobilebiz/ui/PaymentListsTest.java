/*
 * Checks the payment terms, payment methods and e-mail template screens reached from the lists
 * menu, asserting on list rows and on stored rows. openList finds a menu entry by its label,
 * clicks it and starts the intent the menu records; findRow locates a record by a column value and
 * clickRow opens it in its editor. The deletion tests first put terms or methods in use by
 * invoices or payments, trigger Delete from the context menu and answer the warning with confirm.
 * They then check the record is gone and, for terms, unlinked from its invoice. The template test
 * checks that a new default template leaves exactly one default of its type for each company.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.text.InputType;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/**
 * The payment terms, payment methods and e-mail templates lists, opened from the lists menu: a
 * record added, then opened again from the list and changed (a method also deleted); a new default
 * e-mail template.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentListsTest {

    /**
     * The Robolectric application of the current test; the data manager is fetched from it where a
     * test needs the database.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPaymentTermIsAddedAndEditedFromTheListsMenu() throws Exception {
        // openList throws an AssertionError if the menu has no entry with this label.
        Activity terms = openList(R.string.title_payterms);
        assertEquals(PaymentTermsActivity.class, terms.getClass());
        ((PaymentTermsActivity) terms).onAddClick(null);
        Activity edit = AppStart.start(app, shadowOf(terms).getNextStartedActivity());
        EditText days = (EditText) edit.findViewById(R.id.payterm_daysnet);
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so variation flags such as
        // signed input do not fail the number check.
        assertEquals(InputType.TYPE_CLASS_NUMBER, days.getInputType() & InputType.TYPE_MASK_CLASS);
        ((EditText) edit.findViewById(R.id.payterm_name)).setText("Net 10");
        days.setText("10");
        ((PaymentTermEditActivity) edit).onSaveClick(null);
        // The editor finishing shows the save was accepted.
        assertTrue(edit.isFinishing());

        terms = openList(R.string.title_payterms);
        // Reopening the list rereads the terms so the new one shows; if it is missing, findRow
        // gives -1 and clickRow fails.
        int row = findRow(((PaymentTermsActivity) terms).getListView(), "t_name", "Net 10");
        clickRow(((PaymentTermsActivity) terms).getListView(), row);
        edit = AppStart.start(app, shadowOf(terms).getNextStartedActivity());
        days = (EditText) edit.findViewById(R.id.payterm_daysnet);
        // The editor loads the stored 10 days before they are changed to 14.
        assertEquals("10", days.getText().toString());
        days.setText("14");
        ((PaymentTermEditActivity) edit).onSaveClick(null);

        terms = openList(R.string.title_payterms);
        ListView list = ((PaymentTermsActivity) terms).getListView();
        // The list's item at a row is its cursor moved to that row, so t_days is read straight
        // from it: 14 after the edit.
        Cursor term = (Cursor) list.getItemAtPosition(findRow(list, "t_name", "Net 10"));
        assertEquals(14, AppUtils.getIntColumn(term, "t_days"));
    }

    @Test
    public void aPaymentMethodIsAddedRenamedAndDeletedFromTheListsMenu() throws Exception {
        Activity methods = openList(R.string.payment_methods_hdr);
        assertEquals(PaymethodsActivity.class, methods.getClass());
        ((PaymethodsActivity) methods).onAddClick(null);
        Activity edit = AppStart.start(app, shadowOf(methods).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.paymethod_name)).setText("Gift card");
        ((PaymethodEditActivity) edit).onSaveClick(null);

        methods = openList(R.string.payment_methods_hdr);
        ListView list = ((PaymethodsActivity) methods).getListView();
        // The row is found by its name column and opened in the editor.
        clickRow(list, findRow(list, "name", "Gift card"));
        edit = AppStart.start(app, shadowOf(methods).getNextStartedActivity());
        EditText name = (EditText) edit.findViewById(R.id.paymethod_name);
        // The editor opens with the stored name, ready for renaming.
        assertEquals("Gift card", name.getText().toString());
        name.setText("Store card");
        ((PaymethodEditActivity) edit).onSaveClick(null);

        methods = openList(R.string.payment_methods_hdr);
        list = ((PaymethodsActivity) methods).getListView();
        int row = findRow(list, "name", "Store card");
        // Context item 2 is Delete, as the terms test's menu shows; a method not in use goes at
        // once, with no warning.
        methods.onContextItemSelected(AppStart.contextItem(2,
                new AdapterView.AdapterContextMenuInfo(null, row, list.getItemIdAtPosition(row))));
        // -1 means no row carries the old name after the list has refreshed.
        assertEquals(-1, findRow(((PaymethodsActivity) methods).getListView(), "name", "Store card"));
    }

    @Test
    public void longPressDeleteOfTwoTermsInUseTakesEachOffItsOwnInvoiceOnceConfirmed() throws Exception {
        // SalesTestData supplies the database, the company and a customer for the invoices.
        SalesTestData data = new SalesTestData();
        for (String name : new String[] {"Net 12", "Net 25"}) {
            ContentValues term = new ContentValues();
            term.put("t_name", name);
            // substring(4) drops "Net ": "Net 12" gives 12 days and "Net 25" gives 25.
            term.put("t_days", Integer.parseInt(name.substring(4)));
            term.put("t_co", data.company.getUserId());
            ContentValues invoice = new ContentValues();
            invoice.put("trantype", "invoice");
            invoice.put("entity", data.customerId);
            invoice.put("trancompany", data.company.getUserId());
            invoice.put("trandate", AppUtils.formatDate(new Date()));
            // Each invoice uses its own new term, so each forced delete must unlink a different
            // invoice.
            invoice.put("tranterms", data.db.insertTerms(term));
            data.db.insertTransaction(data.company, invoice, Boolean.FALSE);
        }
        // One activity serves both deletes, so the second search sees the list as the first delete
        // left it.
        PaymentTermsActivity terms = (PaymentTermsActivity) openList(R.string.title_payterms);
        for (String name : new String[] {"Net 12", "Net 25"}) {
            ListView list = terms.getListView();
            int row = findRow(list, "t_name", name);
            AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row, list.getItemIdAtPosition(row));
            // A real context menu is built to check that item 2 exists and is labelled Delete
            // before it is selected.
            ContextMenuBuilder menu = new ContextMenuBuilder(terms);
            terms.onCreateContextMenu(menu, list, info);
            assertTrue(name + " has no Delete", menu.findItem(2) != null
                    && app.getString(R.string.action_delete_lbl).equals(menu.findItem(2).getTitle().toString()));
            // Selecting Delete on a term in use is refused; confirm then answers the warning that
            // offers to delete it anyway.
            terms.onContextItemSelected(AppStart.contextItem(2, info));
            // In use by an invoice: refused, and the warning asks to delete it anyway.
            confirm();
        }
        // Each forced delete takes its own term off the invoice that used it, and out of the list.
        assertEquals(0, DatabaseUtils.queryNumEntries(data.db.getDatabase(), "transactions",
                "tranterms is not null and entity=?", new String[] {String.valueOf(data.customerId)}));
        // Both names are gone from the list held by the same activity, so it refreshed after each
        // delete.
        assertEquals(-1, findRow(terms.getListView(), "t_name", "Net 12"));
        assertEquals(-1, findRow(terms.getListView(), "t_name", "Net 25"));
    }

    @Test
    public void twoPaymentMethodsInUseAreBothDeletedOnceConfirmed() throws Exception {
        SalesTestData data = new SalesTestData();
        // Both payments link to this one invoice of 50.
        long invoice = data.document("invoice", 50);
        for (String name : new String[] {"Gift card", "Store card"}) {
            ContentValues method = new ContentValues();
            method.put("name", name);
            ContentValues payment = new ContentValues();
            // The id insertPaymentMethod returns becomes the payment's paymethod, putting the
            // method in use.
            payment.put("paymethod", data.db.insertPaymentMethod(method, data.company));
            payment.put("linkid", invoice);
            payment.put("tranamount", "10");
            payment.put("trandate", AppUtils.formatDateTime(new Date()));
            // A positive id shows each payment row was stored.
            assertTrue(data.db.insertItem(payment, data.company) > 0);
        }
        PaymethodsActivity methods = (PaymethodsActivity) openList(R.string.payment_methods_hdr);
        for (String name : new String[] {"Gift card", "Store card"}) {
            ListView list = methods.getListView();
            int row = findRow(list, "name", name);
            methods.onContextItemSelected(AppStart.contextItem(2,
                    new AdapterView.AdapterContextMenuInfo(null, row, list.getItemIdAtPosition(row))));
            // In use by a payment: refused, and the warning asks to delete it anyway.
            confirm();
        }
        assertEquals(-1, findRow(methods.getListView(), "name", "Gift card"));
        assertEquals(-1, findRow(methods.getListView(), "name", "Store card"));
    }

    /** Answers Yes in the warning dialog on top. */
    private static void confirm() {
        // The warning is posted, so the looper is idled first; the assertion fails here if no
        // warning is showing.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning != null && warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the forced delete and the list refresh finish before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewDefaultEmailTemplateBecomesTheOnlyDefaultOfItsType() throws Exception {
        BizDatabase db = ((MyApplication) app).getDataManager();
        ContentValues south = new ContentValues();
        south.put("co_name", "South");
        // The new company starts with one default invoice template, as the next assertion shows,
        // which must survive the other company's change.
        String[] southId = {String.valueOf(db.insertCompany(south, true))};
        // One shared clause for both companies; its only parameter is the company id.
        String invoiceDefault = "et_applyto = 'invoice' and et_type = 1 and et_isdefault = 1 and et_company = ?";
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getDatabase(), "emailtemplate", invoiceDefault, southId));
        Activity templates = openList(R.string.title_email_templates);
        ((EmailTemplateActivity) templates).onAddClick(null);
        // The add dialog's first entry is picked, and the editor intent is recorded.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Activity edit = AppStart.start(app, shadowOf(templates).getNextStartedActivity());
        Spinner applyTo = (Spinner) edit.findViewById(R.id.et_applyto);
        // The spinner holds display strings; the position whose text equals the invoice label is
        // selected.
        for (int i = 0; i < applyTo.getCount(); i++) {
            if (app.getString(R.string.invoice).equals(applyTo.getItemAtPosition(i))) {
                applyTo.setSelection(i);
            }
        }
        ((EditText) edit.findViewById(R.id.et_name)).setText("Invoice thanks");
        ((EditText) edit.findViewById(R.id.et_title)).setText("Thanks {TNX.TRANID}");
        ((CheckBox) edit.findViewById(R.id.et_isdefault)).setChecked(true);
        ((EmailTemplateEditActivity) edit).onSaveClick(null);

        // For the current company exactly one invoice default must remain, and it is the new
        // template, so the previous default was cleared.
        Cursor c = db.getDatabase().rawQuery("select et_name from emailtemplate where " + invoiceDefault,
                new String[]{String.valueOf(db.getCurrentCompany().getUserId())});
        assertTrue(c.moveToFirst());
        assertEquals("Invoice thanks", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();
        // The other company keeps its own default.
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getDatabase(), "emailtemplate", invoiceDefault, southId));
    }

    /** Opens the lists menu and the list of the entry with the label. */
    private Activity openList(int label) throws Exception {
        // The lists menu is started afresh on each call, so every test opens its list the same
        // way.
        ListsMenuActivity menu = (ListsMenuActivity) AppStart.start(app, new Intent(app, ListsMenuActivity.class));
        ListView list = menu.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only ListEntry items are compared by label; other adapter items are skipped.
            if (item instanceof ListsMenuActivity.ListEntry
                    && app.getString(label).equals(((ListsMenuActivity.ListEntry) item).label)) {
                // The click records an intent on the menu, and starting it gives the chosen list
                // activity.
                list.performItemClick(null, i, adapter.getItemId(i));
                return AppStart.start(app, shadowOf(menu).getNextStartedActivity());
            }
        }
        throw new AssertionError("no list " + app.getString(label));
    }

    /**
     * A linear scan that compares only rows whose item is a Cursor; the first match wins, and -1
     * means none.
     */
    private static int findRow(ListView list, String column, String value) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Cursor && value.equals(AppUtils.getStringColumn((Cursor) item, column))) {
                return i;
            }
        }
        return -1;
    }

    private static void clickRow(ListView list, int row) {
        // Guards against -1 so a missing row fails here rather than clicking an invalid position.
        assertTrue(row >= 0);
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
    }
}
