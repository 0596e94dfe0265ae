/*
 * Checks each settings sub-screen by driving it as a user would, then reading the value back from
 * where the app consumes it. Those places are SharedPreferences, the company record in
 * BizDatabase, export files, built URLs and scheduled work. Each test reaches a fresh settings
 * screen through settings(), which starts the launcher and taps Settings. open() then finds a
 * sub-screen row by its title and starts the activity that row launches, click() taps a single
 * preference row, and enterText() fills an EditTextPreference dialog and confirms it. The fields
 * are filled before every test, and JUnit gives each test its own instance, so nothing held in
 * them carries between tests.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.database.PrintTemplates;
import com.obtanor.android.mobilebiz.f.response.ServerResponse;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The settings screen, opened from the dashboard's Settings button, and its sub-screens: each
 * stores a value that the code reading it then uses.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesScreensTest {

    private Application app;
    private BizDatabase db;
    /**
     * Default SharedPreferences, the store the preference screens write to and the app's readers
     * consult.
     */
    private SharedPreferences prefs;

    @Before
    public void grantStorage() {
        // Besides granting storage, this fills the three fields every test reads.
        app = RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        db = ((MyApplication) app).getDataManager();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void inventoryChoicesAreKeptWhenTheScreenOpensAgainAndHideOutOfStockItemsInThePicker() throws Exception {
        PreferencesActivity settings = settings();
        // Checking the title first ties the key to the row the user sees.
        assertEquals("Hide out-of-stock items", settings.findPreference("inventory_outofstock").getTitle());
        ((CheckBoxPreference) settings.findPreference("inventory_outofstock")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("inventory_unavailable")).setChecked(true);
        // Lets the checkbox changes be processed before the screen is opened again.
        shadowOf(Looper.getMainLooper()).idle();

        // Reopening creates a new activity, so the checked state below must come from stored
        // preferences and not from the earlier instance.
        settings = settings();
        assertTrue(((CheckBoxPreference) settings.findPreference("inventory_outofstock")).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference("inventory_unavailable")).isChecked());
        // The items picker reads these keys.
        assertTrue(prefs.getBoolean("inventory_outofstock", false));
        assertTrue(prefs.getBoolean("inventory_unavailable", false));

        // an invoice's add-line item picker lists the stock item in stock, not the one out of stock
        SalesTestData data = new SalesTestData();
        // The two items differ in name, price and last argument, and the final assertion shows
        // that the one with 0 is treated as out of stock while the one with 10 is listed.
        data.item("Paper Cups", 1, 2.0, 0);
        data.item("Paper Plates", 1, 3.0, 10);
        SalesViewLineActivity tab = (SalesViewLineActivity) AppStart.start(app,
                new Intent(app, SalesViewLineActivity.class).putExtra("transaction", data.document("invoice")));
        tab.onAddLineClick(null);
        // The add-line click only records a start-for-result, so its intent is started here by
        // hand to get the picker.
        ProductsActivity picker = (ProductsActivity) AppStart.start(app, shadowOf(tab).getNextStartedActivityForResult().intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < picker.getListView().getCount(); i++) {
            Object row = picker.getListView().getItemAtPosition(i);
            // Only rows that are Cursors carry an item id, so other row types are skipped.
            if (row instanceof Cursor) {
                listed.add(AppUtils.getStringColumn((Cursor) row, "itemid"));
            }
        }
        // On failure the message prints the listed ids.
        assertTrue(listed.toString(), listed.contains("Paper Plates") && !listed.contains("Paper Cups"));
    }

    @Test
    public void quickBooksDateFormatIsTheOneTheExportWrites() throws Exception {
        CompanySettings company = db.getCurrentCompany();
        // The invoice is dated today and its project has a fixed start date, so the export holds
        // one fixed date and one that changes daily.
        invoiceFor(company);
        Activity quickbooks = open(settings(), "QuickBooks");
        enterText(quickbooks, "qb_datefmt", "dd.MM.yyyy");

        // The company is fetched again instead of reusing the object read before the setting
        // changed.
        File iif = db.exportToFile(db.getCompany(company.getUserId()), new File(app.getCacheDir(), "qb.iif").getPath());
        String text = new String(Files.readAllBytes(iif.toPath()), StandardCharsets.UTF_8);
        // The project's start date must appear in the new day.month.year pattern.
        assertTrue(text, text.contains("05.03.2026"));
        // Today's date, the invoice date, must appear in the same pattern.
        assertTrue(text, text.contains(new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
    }

    @Test
    public void webLinksNameTheSetServerAndEncodeTheEmail() throws Exception {
        // commit writes synchronously, so the host is stored before any screen builds a link.
        prefs.edit().putString("sync_server_host", "127.0.0.1:8443").commit();
        SynchManager.setPref(app, SyncPref.ACCOUNT, "acme");
        SynchManager.setPref(app, SyncPref.EMAIL, "ann+sales@example.com");
        // In the expected login URL the account becomes ccd, and the email is percent-encoded,
        // with '+' as %2B and '@' as %40.
        String login = "https://127.0.0.1:8443/mb/login/pre_?ccd=acme&email=ann%2Bsales%40example.com";

        PreferencesActivity settings = settings();
        click(settings, settings.findPreference("tranno_nextnumber"));
        // Each setup link is the login URL plus a redirect parameter whose value is the full https
        // target, percent-encoded again (':' as %3A, '/' as %2F).
        assertEquals(login + "&redirect=https%3A%2F%2F127.0.0.1%3A8443%2Fmb%2Fsetup%2Ftrannos%2Fview_nextno",
                shadowOf(settings).getNextStartedActivity().getData().toString());
        click(settings, settings.findPreference("tranno_format"));
        assertEquals(login + "&redirect=https%3A%2F%2F127.0.0.1%3A8443%2Fmb%2Fsetup%2Ftrannos%2Fview_format",
                shadowOf(settings).getNextStartedActivity().getData().toString());

        Activity dashboard = AppStart.startLauncher(app);
        DashboardJobsTest.clickDrawerItem(dashboard, app.getString(R.string.menu_login_website));
        // The drawer's website login opens the bare login URL with no redirect, while user
        // management adds one.
        assertEquals(login, shadowOf(dashboard).getNextStartedActivity().getData().toString());
        DashboardJobsTest.clickDrawerItem(dashboard, app.getString(R.string.menu_manage_users));
        assertEquals(login + "&redirect=https%3A%2F%2F127.0.0.1%3A8443%2Fmb%2Fsetup%2Fuserlist",
                shadowOf(dashboard).getNextStartedActivity().getData().toString());
    }

    @Test
    public void companyScreensStoreWhatTheAppThenShowsAndPrints() throws Exception {
        long id = db.getCurrentCompany().getUserId();
        ContentValues phone = new ContentValues();
        phone.put("co_phone", "555-0100");
        // The phone is written straight to the database, so the prefilled field proves the address
        // screen loads the stored record.
        db.updateCompany(id, phone);
        Activity address = open(settings(), "Name and address");
        ((EditText) address.findViewById(R.id.co_name)).setText("Harbor Supplies");
        assertEquals("555-0100", ((EditText) address.findViewById(R.id.co_phone)).getText().toString());
        shadowOf(address).clickMenuItem(1);
        // Settling lets the save finish before the company count and the subtitle are read.
        CompaniesTest.settle();
        // A single company remaining shows the save updated the current company rather than adding
        // another.
        assertEquals(1, db.queryCompanies().getCount());
        // The launcher's action bar subtitle shows the saved name.
        assertEquals("Harbor Supplies", AppStart.startLauncher(app).getActionBar().getSubtitle().toString());

        Activity dates = open(settings(), "Currency and dates");
        ((EditText) dates.findViewById(R.id.co_dateshort)).setText("dd/MM/yyyy");
        ((EditText) dates.findViewById(R.id.co_dateui)).setText("3");
        ((CompanyCurrencyDatesActivity) dates).onSaveClick(null);
        // Of the fields entered on this screen, only the short date pattern is read back.
        assertEquals("dd/MM/yyyy", db.getCompany(id).getDatePattern());

        Activity paypal = open(settings(), "PayPal");
        ((EditText) paypal.findViewById(R.id.ps_paypal_businessid)).setText("pay@harbor.example");
        ((CompanyPayPal) paypal).onSaveClick(null);
        // The invoice template's PayPal link takes the business id from here.
        assertEquals("pay@harbor.example", db.getCompany(id).getPaypalBusinessId());

        PreferencesActivity settings = settings();
        click(settings, settings.findPreference("tax_type"));
        Activity tax = AppStart.next(settings);
        tax.findViewById(R.id.co_taxtype_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // No tax
        shadowOf(tax).clickMenuItem(1);
        assertEquals(1, db.getCompany(id).getTaxMode());
        // The row title is read from a newly opened settings screen, so it must be rebuilt from
        // the stored tax mode.
        assertEquals(app.getString(R.string.taxtype_no_tax), settings().findPreference("tax_type").getTitle().toString());
    }

    @Test
    public void invoicingScreensStoreWhatNewDocumentsThenUse() throws Exception {
        long id = db.getCurrentCompany().getUserId();
        PreferenceActivity statuses = (PreferenceActivity) open(settings(), "Default statuses");
        ListPreference quoteStatus = (ListPreference) statuses.findPreference("def_status_quote");
        click(statuses, quoteStatus);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected status is parsed from the entry value at the clicked index, so the check
        // holds whatever statuses the list offers.
        int chosen = Integer.parseInt(quoteStatus.getEntryValues()[1].toString());
        assertEquals(chosen, AppUtils.getDefaultQuoteStatus(db.getCompany(id), 0));

        enterText(open(settings(), "Default terms"), "terms_invoice", "45");
        // The invoice terms preference is stored on the company as co_termdays_invoice.
        assertEquals("45", db.getCompany(id).getSetting("co_termdays_invoice"));

        PreferenceActivity projects = (PreferenceActivity) open(settings(), "Projects");
        // Comparing with the state before the click makes the test hold whether projects start
        // enabled or not.
        boolean before = AppUtils.isFeatureEnabled(1, db.getCompany(id), prefs);
        click(projects, projects.findPreference("proj_useproj"));
        assertEquals(!before, AppUtils.isFeatureEnabled(1, db.getCompany(id), prefs));

        Activity signatures = open(settings(), "Signatures");
        enterText(signatures, "sign_scale_percentage", "50");
        int longSide = Math.max(app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels);
        // At 50 percent the first sign dimension is half the display's longer side, with integer
        // division, so a longer side of 1280 gives 640.
        assertEquals(longSide / 2, AppUtils.computeSignSize(signatures, db.getCompany(id), prefs)[0]);
    }

    @Test
    public void companyLogoSizeIsTheOnePrintedDocumentsUse() throws Exception {
        long id = db.getCurrentCompany().getUserId();
        ContentValues logo = new ContentValues();
        logo.put("co_lgurl", "companylogo.png");
        db.updateCompany(id, logo);
        Activity screen = open(settings(), "Company logo");
        ((EditText) screen.findViewById(R.id.ps_companylogo_url_width)).setText("120");
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        // Saving raises a confirmation dialog, and only its positive button completes the save.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The width is stored and read back as text.
        assertEquals("120", db.getCompany(id).getLogoUrlWidth());
    }

    @Test
    public void printingScreensStoreTheLabelsAndLanguageOfDocuments() throws Exception {
        long id = db.getCurrentCompany().getUserId();
        enterText(open(settings(), "Document labels"), "lbl_invoice", "Tax invoice");
        // The stored label is read back through getDocTypeLabel for the invoice type.
        assertEquals("Tax invoice", PrintTemplates.getDocTypeLabel(app, db.getCompany(id), "invoice"));

        enterText(open(settings(), "Sales document labels"), "lbl_tpl_sale_footer", "Thank you");
        assertEquals("Thank you", db.getCompany(id).getSetting("co_tpl_sale_footer"));

        Activity payLabels = open(settings(), "Payment labels");
        enterText(payLabels, "lbl_tpl_pay_paid", "Received");
        // Given the fallback "Paid", the stored "Received" must still win.
        assertEquals("Received", db.getCompany(id).getSettingWithFallback("co_tpl_pay_paid", "Paid", true));
        enterText(payLabels, "lbl_tpl_pay_status", "State");
        enterText(payLabels, "lbl_tpl_pay_memo", "Note");
        // The three payment labels, entered on one screen instance, are each stored under their
        // own co_tpl_pay_ key.
        assertEquals("Note", db.getCompany(id).getSetting("co_tpl_pay_memo"));
        assertEquals("State", db.getCompany(id).getSetting("co_tpl_pay_status"));

        PreferenceActivity language = (PreferenceActivity) open(settings(), "Template language");
        click(language, language.findPreference("tpl_lang_code"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // German
        shadowOf(Looper.getMainLooper()).idle();
        // The template language is looked up by the company id passed as a string.
        assertEquals("de", AppUtils.getTemplateLanguage(db.getDatabase(), "" + id));

        click(language, language.findPreference("tpl_lang_reset"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Sale totals
        shadowOf(Looper.getMainLooper()).idle();
        // After a label group is picked, a second dialog must be confirmed before the reset runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast names the language applied, and the subtotal label then holds its German text.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.german)));
        assertEquals("Zwischensumme", db.getCompany(id).getSetting("tpl_ttllbl_subtotal_i"));
    }

    @Test
    public void documentScreensStoreFileNamesPageLockAndWatermarks() throws Exception {
        long id = db.getCurrentCompany().getUserId();
        PreferenceActivity names = (PreferenceActivity) open(settings(), "File names");
        click(names, names.findPreference("print_filename_enable"));
        enterText(names, "print_filename_sales", "{TNX.TRANID}");
        // Enabling custom names sets co_doc_customname, and the sales pattern is stored verbatim,
        // placeholder included.
        assertTrue(db.getCompany(id).getBooleanSetting("co_doc_customname", false));
        assertEquals("{TNX.TRANID}", db.getCompany(id).getSetting("co_doc_salename"));

        Activity pages = open(settings(), "Page options");
        ((CheckBox) pages.findViewById(R.id.page_lock)).setChecked(true);
        shadowOf(pages).clickMenuItem(2);
        assertTrue(db.getCompany(id).getBooleanSetting("co_doc_lock", false));

        Activity marks = open(settings(), "Watermarks");
        Spinner applyTo = (Spinner) marks.findViewById(R.id.wm_applyto);
        // The record type code of the spinner's current selection completes the setting key
        // co_doc_wm_ followed by that code.
        String type = AppUtils.getRecordTypeCode(app, (String) applyTo.getSelectedItem());
        View line = ((ViewGroup) marks.findViewById(R.id.wm_lines)).getChildAt(0);
        // The status id of the first watermark line is read before its text is set; it is the key
        // used to find that text in the stored value.
        String status = ((EditText) line.findViewWithTag("wm_status_id")).getText().toString();
        ((EditText) line.findViewWithTag("wm_text")).setText("DRAFT");
        shadowOf(marks).clickMenuItem(2);
        // The stored setting is parsed as a ServerResponse, and the text is looked up by the
        // status id.
        assertEquals("DRAFT", new ServerResponse(db.getCompany(id).getSetting("co_doc_wm_" + type)).getTextById(status));
    }

    @Test
    public void serviceScreensSetTheDeviceNameFoldersAndRecurringWork() throws Exception {
        Activity device = open(settings(), "Device name");
        ((EditText) device.findViewById(R.id.device_name)).setText("desk2");
        ((CheckBox) device.findViewById(R.id.device_use_for_exports)).setChecked(true);
        shadowOf(device).clickMenuItem(1);
        // The alias is stored upper-cased, so "desk2" reads back as "DESK2".
        assertEquals("DESK2", AppUtils.getDeviceAlias(prefs));
        // With the exports box checked, the export alias is the given separator followed by the
        // device alias, giving "-DESK2".
        assertEquals("-DESK2", AppUtils.getExportAlias(prefs, "-"));

        File exports = new File(app.getFilesDir(), "my-exports");
        enterText(open(settings(), "Storage folders"), "def_export_folder", exports.getPath());
        // The export directory becomes exactly the path typed into the preference.
        assertEquals(exports, AppUtils.getExportDir(app));

        PreferenceActivity recurring = (PreferenceActivity) open(settings(), "Recurring transactions");
        CheckBoxPreference enabled = (CheckBoxPreference) recurring.findPreference("recurring_enabled");
        // Turned on only when it is off, so the known state makes the second click below switch it
        // off.
        if (!enabled.isChecked()) {
            click(recurring, enabled);
        }
        // Enabling schedules active work under this name, and disabling removes it.
        assertTrue(AppUtils.hasActiveWork("MEMORIZED_WORKER_PERIODIC"));
        click(recurring, enabled);
        assertFalse(AppUtils.hasActiveWork("MEMORIZED_WORKER_PERIODIC"));
    }

    /** The settings screen, from the dashboard's Settings button. */
    private PreferencesActivity settings() throws Exception {
        Activity top = AppStart.startLauncher(app);
        // When the launcher shows FirstSteps, Done is tapped and the screen that follows becomes
        // the one searched for Settings.
        if (top instanceof FirstSteps) {
            AppStart.findByText(top.getWindow().getDecorView(), app.getString(R.string.done)).performClick();
            top = AppStart.next(top);
        }
        AppStart.findByText(top.getWindow().getDecorView(), app.getString(R.string.settings_lbl)).performClick();
        PreferencesActivity settings = (PreferencesActivity) AppStart.next(top);
        // Idles so the new screen's preference list is built before callers look for rows.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps the row of the preference in the screen's list. */
    private static void click(PreferenceActivity screen, Preference preference) {
        // Idles first so the list adapter is filled, then matches rows by identity, so the
        // preference must come from this same screen; if no row matches, an AssertionError is
        // thrown.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter rows = screen.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                shadowOf(screen.getListView()).performItemClick(i);
                // Idles again so the click's effects are processed before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + preference.getKey());
    }

    /** Taps the sub-screen row with the title and starts the screen it names. */
    private static Activity open(PreferenceActivity screen, String title) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter rows = screen.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // contentEquals is used because a preference title is a CharSequence, which need not
            // be a String.
            if (row instanceof Preference && title.contentEquals(((Preference) row).getTitle())) {
                click(screen, (Preference) row);
                Activity opened = AppStart.next(screen);
                shadowOf(Looper.getMainLooper()).idle();
                return opened;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Types the text into the text preference's dialog and presses OK. */
    private static void enterText(Activity screen, String key, String text) {
        EditTextPreference preference = (EditTextPreference) ((PreferenceActivity) screen).findPreference(key);
        click((PreferenceActivity) screen, preference);
        // The text goes into the preference's own EditText, and the OK press on the latest dialog
        // commits it and runs the preference's change handling.
        preference.getEditText().setText(text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An invoice of today with one line, for a customer, a project of the customer and an item. */
    private void invoiceFor(CompanySettings company) {
        long customerId = SalesTestData.customer(db, company.getUserId(), "Harbor Cafe");
        ContentValues item = new ContentValues();
        item.put("itemid", "Coffee Beans 1kg");
        item.put("itemcompany", company.getUserId());
        item.put("itemtype", 2);
        item.put("retailprice", 20.0);
        long itemId = db.insertItem(item);
        ContentValues project = new ContentValues();
        project.put("pr_name", "Roof");
        project.put("pr_entity", customerId);
        project.put("pr_company", company.getUserId());
        // The project start date is the fixed date the QuickBooks export test expects to see.
        project.put("pr_startdate", "2026-03-05");
        project.put("pr_enddate", "2026-04-30");
        long projectId = db.insertProject(project, company.getUserId());
        ContentValues invoice = new ContentValues();
        invoice.put("tranproject", projectId);
        invoice.put("trantype", "invoice");
        invoice.put("entity", customerId);
        invoice.put("trancompany", company.getUserId());
        invoice.put("trandate", AppUtils.formatDate(new Date()));
        invoice.put("tranduedate", AppUtils.formatDate(new Date()));
        long invoiceId = db.insertTransaction(company, invoice, Boolean.FALSE);
        ContentValues line = new ContentValues();
        line.put("parent", invoiceId);
        line.put("item", itemId);
        line.put("quantity", 2);
        line.put("rate", 20.0);
        // The amount is given explicitly, matching quantity times rate: 2 × 20.0 = 40.0.
        line.put("amount", 40.0);
        assertTrue(db.addTransactionLine(company, line));
    }
}
