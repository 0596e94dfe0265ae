/*
 * Tests the project feature from start to finish. It switches the feature on in its settings
 * screen, then adds two projects and renames one through the customer's projects tab. It links the
 * other project to an invoice through the header form, then checks that Delete is offered only for
 * the project no document uses. Projects are looked up by name through projectId, so each step
 * checks the database rather than the screen. The steps must run in this order, because later
 * assertions depend on the rename and the link made earlier.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Projects: turned on in the settings, added and edited from a customer's projects tab, linked to
 * a document from its header form, and deleted only while no document uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    /**
     * This scans every project of the customer and returns the _id of the last row whose pr_name
     * matches exactly. It returns 0 when none matches, which is how a deleted project is detected.
     */
    private static long projectId(BizDatabase db, long companyId, long customerId, String name) {
        Cursor cursor = db.queryProjects(companyId, customerId, null, null);
        long id = 0;
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            if (name.equals(AppUtils.getStringColumn(cursor, "pr_name"))) {
                id = AppUtils.getLongColumn(cursor, "_id");
            }
        }
        cursor.close();
        return id;
    }

    /** The project tab's row menu for the list row (row 0 is the header); true when Delete shows. */
    private static boolean deleteShown(CustomerProjectsActivity tab, int row) {
        // A real context menu is built and filled by the tab itself, so the visibility its code
        // sets for Delete can be read.
        ContextMenuBuilder menu = new ContextMenuBuilder(tab);
        // The menu info carries list position row and id row − 1.
        tab.onCreateContextMenu(menu, tab.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row - 1));
        return menu.findItem(R.id.menu_delete).isVisible();
    }

    @Test
    public void projectIsTurnedOnAddedEditedLinkedToADocumentAndDeletedOnlyWhenUnused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        BizDatabase db = ((MyApplication) app).getDataManager();
        long companyId = db.getDefaultCompanyId();

        Activity settings = AppStart.start(app, new Intent(app, PreferencesSubProjects.class));
        CheckBoxPreference use = (CheckBoxPreference) ((PreferencesSubProjects) settings).findPreference("proj_useproj");
        // The feature starts switched off, which shows that checking the box is what turns it on.
        assertFalse(use.isChecked());
        use.setChecked(true);
        // Changing the preference is enough for the company-level feature check with 1 to report
        // enabled. The final assertion shows the choice is also kept in the default shared
        // preferences.
        assertTrue(AppUtils.isFeatureEnabled(1, db.getCompany(companyId), null));

        long customerId = SalesTestData.customer(db, companyId, "Harbor Cafe");

        Activity contact = AppStart.start(app,
                new Intent(app, ContactViewActivity.class).putExtra("contact", customerId).putExtra("type", 2));
        CustomerProjectsActivity tab = (CustomerProjectsActivity) NotesTest.startTab(contact, "projects");
        for (String name : new String[] { "Patio", "Roof" }) {
            // Each project is added through the tab's add button. AppStart.next then returns the
            // editor that the button started.
            tab.onAddProjectClick(null);
            Activity editor = AppStart.next(tab);
            ((EditText) editor.findViewById(R.id.proj_name)).setText(name);
            ((ProjectEditActivity) editor).onSaveClick(null);
            // A finishing editor shows that the save was accepted.
            assertTrue(editor.isFinishing());
        }
        // Both ids must be positive, because projectId returns 0 for a name it cannot find.
        long patio = projectId(db, companyId, customerId, "Patio");
        long roof = projectId(db, companyId, customerId, "Roof");
        assertTrue(patio > 0 && roof > 0);

        // Edit: a tap on the first row (Patio, by name) opens it.
        tab = (CustomerProjectsActivity) NotesTest.startTab(contact, "projects");
        // The tab is started again, so its list is built from the saved projects.
        ListView rows = tab.getListView();
        // Position 1 is the first row after the header. Sorted by name, that row is Patio, ahead
        // of Roof.
        tab.onListItemClick(rows, null, 1, 0);
        Activity editor = AppStart.next(tab);
        EditText name = (EditText) editor.findViewById(R.id.proj_name);
        assertEquals("Patio", name.getText().toString());
        name.setText("Patio Deck");
        ((ProjectEditActivity) editor).onSaveClick(null);
        long deck = projectId(db, companyId, customerId, "Patio Deck");
        // The rename keeps the same _id, so saving an existing project updates the row instead of
        // inserting a new one.
        assertEquals(patio, deck);

        // Link: the invoice's header form picks the project Roof.
        ContentValues invoice = new ContentValues();
        invoice.put("trantype", "invoice");
        invoice.put("entity", customerId);
        invoice.put("trancompany", companyId);
        invoice.put("trandate", AppUtils.formatDate(new Date()));
        invoice.put("tranduedate", AppUtils.formatDate(new Date()));
        CompanySettings company = db.getCompany(companyId);
        // The invoice is inserted directly in the database. Only the project choice goes through
        // the header form.
        long invoiceId = db.insertTransaction(company, invoice, Boolean.TRUE);
        AppUtils.openSalesBodyTransaction(contact, invoiceId);
        Activity body = AppStart.next(contact);
        ((SalesBodyActivity) body).onSelectProjectClick(null);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // The picker lists the customer's two projects. Index 1 is Roof because Patio Deck sorts
        // first.
        assertEquals(2, shadowOf(pick).getItems().length);
        shadowOf(pick).clickOnItem(1); // sorted by name: Patio Deck, Roof
        // The looper is idled so the item click's handler runs before the form is saved.
        shadowOf(Looper.getMainLooper()).idle();
        ((SalesBodyActivity) body).onSaveClick(null);
        Cursor linked = db.queryTransactionDetails(invoiceId);
        // The pick is saved as the invoice's tranproject.
        assertEquals(roof, AppUtils.getLongColumn(linked, "tranproject"));
        linked.close();

        // Delete shows for the unused project only, and removes it.
        tab = (CustomerProjectsActivity) NotesTest.startTab(contact, "projects");
        // Row 1 is Patio Deck, which no document uses, so Delete shows. Row 2 is Roof, linked
        // above, so Delete stays hidden.
        assertTrue(deleteShown(tab, 1));
        assertFalse(deleteShown(tab, 2));
        // The delete is sent for position 1 with id 0, the same row that deleteShown offered, and
        // removes only Patio Deck.
        tab.onContextItemSelected(AppStart.contextItem(R.id.menu_delete,
                new AdapterView.AdapterContextMenuInfo(null, 1, 0)));
        assertEquals(0, projectId(db, companyId, customerId, "Patio Deck"));
        assertEquals(roof, projectId(db, companyId, customerId, "Roof"));
        // Deleting a project leaves the feature switched on.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("proj_useproj", false));
    }
}
