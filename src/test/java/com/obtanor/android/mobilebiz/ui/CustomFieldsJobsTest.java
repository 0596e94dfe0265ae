/*
 * Defines custom fields through the list and editor screens and checks where they then appear.
 * defineField needs an open field list, because it starts the editor from that list's add click.
 * Reopening the list shows what was saved. The contact editor and the contact view read the same
 * fields back, and input() finds each field's widget by its label.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.BizDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Lists, custom fields of contacts: fields of each kind of editor (text, whole number, date, check
 * box) are defined on a new install, then offered in the contact editor, filled in, saved and shown
 * on the contact view.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomFieldsJobsTest {

    /**
     * Both are set at construction, so every test uses the application's one data manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BizDatabase db = ((MyApplication) app).getDataManager();

    private Activity fieldList() throws Exception {
        Intent intent = new Intent(app, CustomFieldListActivity.class);
        intent.putExtra("subtype", 3);
        return AppStart.start(app, intent);
    }

    /**
     * Names the field, picks the input type by its index in the type dialog, applies the field
     * through the view tagged customer, and saves from the menu. The editor finishing is taken as
     * proof that the save worked.
     */
    private void defineField(Activity list, String label, int typeIndex) throws Exception {
        ((CustomFieldListActivity) list).onAddClick(null);
        Activity editor = AppStart.start(app, shadowOf(list).getNextStartedActivity());
        ((EditText) editor.findViewById(R.id.cf_label)).setText(label);
        ((CustomFieldEditActivity) editor).onInputTypeClick(null);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(typeIndex);
        editor.findViewById(R.id.cf_applytable).findViewWithTag("customer").performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertTrue(label, editor.isFinishing());
    }

    /** The input that follows the label in the form's custom-field rows. */
    private static View input(Activity form, String label) {
        ViewGroup rows = (ViewGroup) form.findViewById(R.id.customfields_row);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A check box carries its own label, so the check box itself is returned.
            if (row instanceof CheckBox && label.equals(((CheckBox) row).getText().toString())) {
                return row;
            }
            // EditText is a subclass of TextView, so it is excluded; otherwise a typed value equal
            // to the label would be taken for the label. The input sits in the row after its
            // label.
            if (!(row instanceof EditText) && row instanceof TextView && label.equals(((TextView) row).getText().toString())) {
                return rows.getChildAt(i + 1);
            }
        }
        // A missing field fails the test and names the label.
        throw new AssertionError("no field " + label);
    }

    @Test
    public void fieldsOfEachKindAreDefinedAndTheirValuesEnteredOnACustomer() throws Exception {
        Activity list = fieldList();
        defineField(list, "Colour", 0);
        defineField(list, "Visits", 2);
        defineField(list, "Met on", 5);
        defineField(list, "Newsletter", 7);
        // Reopening the list must show all four saved fields.
        list = fieldList();
        assertEquals(4, ((ListActivity) list).getListAdapter().getCount());

        // The test edits the first customer the query returns; the cursor is closed once the id
        // has been read.
        Cursor customers = db.queryCustomers(db.getCurrentCompany().getUserId(), null);
        customers.moveToFirst();
        long customer = customers.getLong(customers.getColumnIndexOrThrow("_id"));
        customers.close();
        Intent edit = new Intent(app, ContactEditActivity.class);
        edit.putExtra("action", 2);
        edit.putExtra("contact", customer);
        edit.putExtra("type", 2);
        Activity editor = AppStart.start(app, edit);
        ((EditText) input(editor, "Colour")).setText("Blue");
        ((EditText) input(editor, "Visits")).setText("42");
        ((CheckBox) input(editor, "Newsletter")).setChecked(true);
        ((ViewGroup) input(editor, "Met on")).findViewById(R.id.customfield_datebtn).performClick();
        // Accepting the date dialog and idling the main looper lets the chosen date reach the
        // field before the save.
        AlertDialog date = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(editor).clickMenuItem(1);

        // Saving starts the contact view, which shows each custom field as the label, a colon,
        // then the value.
        Activity view = AppStart.start(app, shadowOf(editor).getNextStartedActivity());
        List<String> shown = AppStart.texts(view.findViewById(R.id.customfields_row));
        assertTrue(shown.toString(), shown.contains("Colour: Blue"));
        assertTrue(shown.toString(), shown.contains("Visits: 42"));
        assertTrue(shown.toString(), shown.contains("Newsletter: " + app.getString(R.string.yes)));
        // The date depends on the day the test runs, so only a non-empty value after the label is
        // required.
        boolean dated = false;
        for (String line : shown) {
            dated |= line.startsWith("Met on: ") && line.length() > "Met on: ".length();
        }
        assertTrue(shown.toString(), dated);
    }

    @Test
    public void aFieldUnappliedOnANewInstallIsNoLongerOffered() throws Exception {
        Activity list = fieldList();
        defineField(list, "Colour", 0);
        ListActivity fields = (ListActivity) fieldList();
        // The only field is at position 0; its id is what the apply checks use.
        long colour = fields.getListAdapter().getItemId(0);
        long companyId = db.getCurrentCompany().getUserId();
        assertTrue(db.isCustomFieldApplied(colour, companyId));

        // Context item 5 on that field stops it being applied to the current company, as the next
        // assertion shows.
        fields.onContextItemSelected(AppStart.contextItem(5, new AdapterView.AdapterContextMenuInfo(null, 0, colour)));
        assertFalse(db.isCustomFieldApplied(colour, companyId));
        Intent add = new Intent(app, ContactEditActivity.class);
        add.putExtra("action", 1);
        add.putExtra("type", 2);
        Activity editor = AppStart.start(app, add);
        // A new contact editor then has no Colour among its texts.
        assertFalse(AppStart.texts(editor.findViewById(R.id.customfields_row)).contains("Colour"));
    }
}
