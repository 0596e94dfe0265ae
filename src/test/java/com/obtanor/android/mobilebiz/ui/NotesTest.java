/*
 * Checks that notes are stored against the record whose view they were added from: a customer, an
 * item and an estimate. The test inserts its own records, starts each view, starts its "notes" tab
 * with startTab and adds notes with addNote, then reads the notes table back through queryNotes.
 * For the customer it also edits, moves and deletes a note through the list's click and
 * context-menu handlers, comparing the stored order before and after. The record type the tab
 * carries in its "recordtype" extra is read back so that the queries use the same key as the
 * screen.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Notes on a contact, an item and a document, from the notes tab of each record's view: add, edit,
 * reorder and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /** Starts the tab's own intent, as TabHost would. */
    static Activity startTab(Activity host, String tag) throws Exception {
        // Robolectric does not start tab content, so the intent is pulled from the tab's spec; an
        // unknown tag yields a null intent.
        TabHost tabs = ((android.app.TabActivity) host).getTabHost();
        Intent intent = shadowOf(tabs).getSpecByTag(tag) == null ? null
                : org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowTabHost.ShadowTabSpec>extract(
                        shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
        // The host activity is passed as the context the tab is started from.
        return AppStart.start(host, intent);
    }

    /**
     * Note texts come back in the cursor's order, which is the order the move check compares.
     */
    private static List<String> notes(BizDatabase db, long companyId, long refId, String refType) {
        List<String> out = new ArrayList<String>();
        Cursor cursor = db.queryNotes(companyId, refId, refType);
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            out.add(AppUtils.getStringColumn(cursor, "note"));
        }
        cursor.close();
        return out;
    }

    /** Adds a note through the notes tab's add button and the editor in add mode. */
    private static void addNote(Activity list, String text) throws Exception {
        ((NotesListActivity) list).onAddNoteClick(null);
        // AppStart.next starts the editor intent the list has just recorded.
        Activity editor = AppStart.next(list);
        // In add mode the editor shows the add header and keeps Delete hidden.
        assertEquals(list.getString(R.string.add_note_hdr), editor.getTitle().toString());
        assertFalse(editor.findViewById(R.id.btn_delete).isShown());
        ((EditText) editor.findViewById(R.id.note_text)).setText(text);
        ((NoteEditActivity) editor).onSaveClick(null);
        // The editor finishing shows the save was accepted.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void notesOnAContactAnItemAndADocumentAreAddedEditedReorderedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        BizDatabase db = ((MyApplication) app).getDataManager();
        long companyId = db.getDefaultCompanyId();
        // The company settings are needed by insertTransaction below.
        CompanySettings company = db.getCompany(companyId);

        ContentValues customer = new ContentValues();
        customer.put("entityid", "Harbor Cafe");
        customer.put("entitycompany", companyId);
        customer.put("iscustomer", 1);
        customer.put("isinactive", 0);
        // The customer, item and estimate are created here so each view has a record with no notes
        // yet.
        long customerId = db.insertEntity(customer);
        ContentValues item = new ContentValues();
        item.put("itemid", "Coffee Beans");
        item.put("itemcompany", companyId);
        item.put("itemtype", 2);
        long itemId = db.insertItem(item);
        ContentValues quote = new ContentValues();
        quote.put("trantype", "estimate");
        quote.put("entity", customerId);
        quote.put("trancompany", companyId);
        quote.put("trandate", AppUtils.formatDate(new Date()));
        quote.put("tranduedate", AppUtils.formatDate(new Date()));
        long quoteId = db.insertTransaction(company, quote, Boolean.FALSE);

        Intent view = new Intent(app, ContactViewActivity.class).putExtra("contact", customerId).putExtra("type", 2);
        // The contact view opens on the new customer.
        Activity contact = AppStart.start(app, view);
        Activity contactNotes = startTab(contact, "notes");
        addNote(contactNotes, "Call back on Monday");
        addNote(contactNotes, "Prefers invoices by e-mail");
        // The record type is read from the tab's own intent so the query uses the key the screen
        // saved under.
        String type = ((NotesListActivity) contactNotes).getIntent().getStringExtra("recordtype");
        assertEquals(2, notes(db, companyId, customerId, type).size());

        // The list shows both; a tap opens the editor in edit mode, with Delete.
        contactNotes = startTab(contact, "notes");
        AdapterView<?> list = ((NotesListActivity) contactNotes).getListView();
        long firstId = list.getAdapter().getItemId(1); // row 0 is the header
        ((NotesListActivity) contactNotes).onListItemClick(null, null, 1, firstId);
        Activity editor = AppStart.next(contactNotes);
        // Opened from a row, the editor is in edit mode and shows the edit header.
        assertEquals(app.getString(R.string.edit_note_hdr), editor.getTitle().toString());
        EditText text = (EditText) editor.findViewById(R.id.note_text);
        String before = text.getText().toString();
        text.setText(before + " at 10");
        ((NoteEditActivity) editor).onSaveClick(null);
        // The edit changes the note's text in place: the count stays at 2.
        assertTrue(notes(db, companyId, customerId, type).contains(before + " at 10"));
        assertEquals(2, notes(db, companyId, customerId, type).size());

        // Move the first note down: the order of the two swaps.
        List<String> order = notes(db, companyId, customerId, type);
        ((NotesListActivity) contactNotes).onContextItemSelected(AppStart.contextItem(3,
                new AdapterView.AdapterContextMenuInfo(null, 0, firstId)));
        // Context item 3 on position 0 must swap the two stored notes: the first becomes second
        // and the second first.
        List<String> moved = notes(db, companyId, customerId, type);
        assertEquals(order.get(0), moved.get(1));
        assertEquals(order.get(1), moved.get(0));

        // Discard removes it.
        ((NotesListActivity) contactNotes).onContextItemSelected(AppStart.contextItem(4,
                new AdapterView.AdapterContextMenuInfo(null, 1, firstId)));
        // Context item 4 with the same note id deletes it, leaving one note.
        assertEquals(1, notes(db, companyId, customerId, type).size());

        // The item view's notes tab works the same way, keyed by the item's id.
        Activity itemNotes = startTab(AppStart.start(app,
                new Intent(app, ProductViewActivity.class).putExtra("item", itemId)), "notes");
        addNote(itemNotes, "Reorder in spring");
        // Item notes are stored under the record type "item".
        assertEquals(1, notes(db, companyId, itemId, "item").size());

        // The estimate is opened through the sales view by its transaction id.
        Activity quoteNotes = startTab(AppStart.start(app,
                new Intent(app, SalesViewActivity.class).putExtra("transaction", quoteId)), "notes");
        addNote(quoteNotes, "Valid for 30 days");
        // The estimate's record type is read from its tab intent, as for the contact.
        assertEquals(1, notes(db, companyId, quoteId,
                quoteNotes.getIntent().getStringExtra("recordtype")).size());
    }
}
