/*
 * Applies several print customisations to one invoice and checks them all in a single printed HTML
 * file. Menu items on the invoice view open editors for totals, line-item columns, additional
 * blocks and watermarks. Two printing preference screens are set directly rather than through
 * their dialogs. open() clicks a view menu item and starts the activity it requested, and addBlock
 * fills and saves a block editor. Every edit lands in stored settings, which the final printHtml
 * call renders together with the output file name.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The print customisations made from an invoice's menu (totals, line-item columns, additional
 * blocks, watermark) and from the printing preferences (labels, file names) show in the invoice's
 * printed HTML.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintCustomisationsTest {

    @Test
    public void customisationsShowInThePrintedHtml() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        AppStart.mountSharedStorage(app);
        BizDatabase db = app.getDataManager();
        long companyId = db.getDefaultCompanyId();
        CompanySettings company = db.getCompany(companyId);
        // One invoice of 48.5 for a single customer is the document every customisation is checked
        // against.
        long invoiceId = StatementHtmlTest.invoice(db, company,
                SalesTestData.customer(db, companyId, "Harbor Cafe"), 48.5);
        Intent intent = new Intent(app, SalesViewActivity.class);
        intent.putExtra("transaction", invoiceId);
        Activity view = AppStart.start(app, intent);

        // totals: the subtotal's label
        Activity totals = open(view, 0x001A);
        ((EditText) totals.findViewById(R.id.subtotal)).setText("Goods net");
        shadowOf(totals).clickMenuItem(1);
        // The totals save is not assumed to complete at once, so this polls up to 100 times at 50
        // ms (about five seconds) until the stored subtotal label matches. If it never does, the
        // loop still ends and the HTML check fails.
        for (int i = 0; i < 100 && !"Goods net".equals(db.getCompany(companyId).getSetting("tpl_ttllbl_subtotal_i")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // line-item columns and additional blocks: a column added to each
        addBlock(open(view, 0x001B), "Qty sold", "{LINE.QTY}");
        addBlock(open(view, 0x001C), "Order ref", "Ask at the counter");

        // watermark of the invoice's status (a spinner's selection is reported when it is laid
        // out, as on a device, not while it is set)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Activity marks = open(view, 0x001D);
        LinearLayout lines = (LinearLayout) marks.findViewById(R.id.wm_lines);
        // Every watermark line gets the same text, so whatever status the invoice has, its line
        // carries that text.
        for (int i = 0; i < lines.getChildCount(); i++) {
            ((EditText) lines.getChildAt(i).findViewWithTag("wm_text")).setText("UNPAID COPY");
        }
        shadowOf(marks).clickMenuItem(2);
        // The property is cleared straight after the save, so only the watermark screen runs with
        // real spinner selection.
        System.clearProperty("robolectric.useRealSpinnerSelection");

        // labels and file names, from the printing preferences
        PreferenceActivity labels = (PreferenceActivity) AppStart.start(app, new Intent(app, PreferencesSubPrintLabelsSales.class));
        EditTextPreference billTo = (EditTextPreference) labels.findPreference("lbl_tpl_sale_billto");
        // The change listener is called directly instead of going through the dialog, and its
        // result is ignored.
        billTo.getOnPreferenceChangeListener().onPreferenceChange(billTo, "Deliver to");
        PreferenceActivity names = (PreferenceActivity) AppStart.start(app, new Intent(app, PreferencesSubDocumentFilenames.class));
        ((CheckBoxPreference) names.findPreference("print_filename_enable")).setChecked(true);
        ((EditTextPreference) names.findPreference("print_filename_sales")).setText("Bill {TNX.CUSTOMER}");

        String html = PrintDocumentsTest.printHtml(view);
        File file = PrintDocumentsTest.newest(Environment.getExternalStorageDirectory(), null);
        // With custom names on, the pattern gets the customer name, spaces become underscores and
        // the .html extension is added.
        assertEquals("Bill_Harbor_Cafe.html", file.getName());
        // The subtotal label row spans five columns in the totals table.
        assertTrue(html, html.contains("<td colspan=\"5\">Goods net</td>"));
        assertTrue(html, html.contains(">Qty sold</th>"));
        assertTrue(html, html.contains(">Order ref</th>"));
        assertTrue(html, html.contains(">Ask at the counter</td>"));
        assertTrue(html, html.contains("<div class=\"watermark\">UNPAID COPY</div>"));
        assertTrue(html, html.contains("<b>Deliver to</b>"));
    }

    /** Clicks the document view's menu item and starts the screen it opens. */
    private static Activity open(Activity view, int itemId) throws Exception {
        shadowOf(view).clickMenuItem(itemId);
        // The menu click only records the intent, so the requested activity is started here by
        // hand.
        return AppStart.start(view, shadowOf(view).getNextStartedActivity());
    }

    /** In the block editor: Add, a title and a value, Save. */
    private static void addBlock(Activity editor, String title, String value) {
        editor.findViewById(R.id.btn_add).performClick();
        ((EditText) editor.findViewById(R.id.block_edit_title)).setText(title);
        ((EditText) editor.findViewById(R.id.block_edit_value)).setText(value);
        View save = editor.findViewById(R.id.btn_save);
        save.performClick();
    }
}
