/*
 * Drives the item screens end to end under Robolectric against the application's own database, and
 * checks both what the screens show and the rows they leave behind. Each test starts activities
 * through AppStart and drives their widgets or handler methods directly. It then follows the
 * intent the activity recorded and checks the item and related tables with the small query
 * helpers. Dialog actions go through choose and press, which act on the latest dialog Robolectric
 * recorded, so a menu must be opened just before one of its entries is picked. The tests rely on
 * seeded sample data: four items, one of them the inventory item coded DVD-R.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TabHost;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.BizDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Items: the list with its search and active filter, the item editor (add, edit) and the item view
 * with its tabs, its Edit and More actions (stock adjustment, copy, purchase order from the
 * supplier), custom fields and picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The cast holds only because the test application is a MyApplication; every query helper
     * below reads through this manager's database.
     */
    private final BizDatabase db = ((MyApplication) app).getDataManager();

    @Before
    public void grantStorage() {
        // Runs before every test so screens started later find storage access already granted; the
        // picture test adds the camera permission itself.
        AppStart.grantStorage(app);
    }

    /**
     * Valid only for activities that are ListActivity; it counts the adapter's rows as currently
     * filtered, which is how the search and filter steps are measured.
     */
    private static int rows(Activity list) {
        return ((ListActivity) list).getListAdapter().getCount();
    }

    /**
     * Setting the text fires the field's text watchers, which is how typing into search_box
     * narrows the list.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Counts item rows matching a raw SQL where clause; args fill its ? placeholders in order, and
     * clauses with literals only pass none.
     */
    private long count(String where, String... args) {
        return DatabaseUtils.queryNumEntries(db.getDatabase(), "item", where, args);
    }

    /**
     * Ordering by _id makes the oldest row with the code win if several share it. A row must
     * exist, otherwise moveToFirst finds nothing and getLong throws.
     */
    private long itemId(String code) {
        Cursor c = db.getDatabase().query("item", new String[]{"_id"}, "itemid=?", new String[]{code}, null, null, "_id");
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * Each entry's text comes from String.valueOf, and the array keeps the dialog's order, which
     * assertArrayEquals relies on.
     */
    private static String[] labels(AlertDialog dialog) {
        ListAdapter items = dialog.getListView().getAdapter();
        String[] out = new String[items.getCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = String.valueOf(items.getItem(i));
        }
        return out;
    }

    /** Presses a button of a dialog; the dialog hands the press on through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        // The click only posts the dialog's message; idling the main looper runs the listener so
        // its database work is done before the caller asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the entry of the latest list dialog that has the label. */
    private static void choose(String label) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A label that is absent gives index -1, and the assertion then fails with the label as
        // its message instead of clicking a bad position.
        int index = java.util.Arrays.asList(labels(dialog)).indexOf(label);
        assertTrue(label, index >= 0);
        shadowOf(dialog).clickOnItem(index);
    }

    private Activity itemView(long id) throws Exception {
        // The item's _id goes in the "item" extra, the key the view reads its record from.
        Intent intent = new Intent(app, ProductViewActivity.class);
        intent.putExtra("item", id);
        return AppStart.start(app, intent);
    }

    @Test
    public void newItemStartsActiveAndIsListedFoundFilteredAndEdited() throws Exception {
        Activity list = AppStart.start(app, new Intent(app, ProductsActivity.class));
        // Four rows come from the sample data before anything is added.
        assertEquals(4, rows(list));
        ((ProductsActivity) list).onAddClick(null);
        // onAddClick only records an intent on the shadow; starting that intent gives the editor.
        Activity editor = AppStart.start(app, shadowOf(list).getNextStartedActivity());
        // A new item starts checked as active.
        assertTrue(((CheckBox) editor.findViewById(R.id.item_active)).isChecked());
        type(editor, R.id.item_code, "Widget");
        type(editor, R.id.item_baseprice, "5");
        // Saving stores the typed base price as retailprice and moves on to the new item's view.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(ProductViewActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, count("itemid='Widget' and isinactive=0 and retailprice=5"));

        // edit: the item is made inactive
        Intent edit = new Intent(app, ProductEditActivity.class);
        // With action 2 and an item id the editor loads the stored item, as the filled code field
        // shows.
        edit.putExtra("action", 2);
        edit.putExtra("item", itemId("Widget"));
        editor = AppStart.start(app, edit);
        assertEquals("Widget", ((EditText) editor.findViewById(R.id.item_code)).getText().toString());
        ((CheckBox) editor.findViewById(R.id.item_active)).setChecked(false);
        type(editor, R.id.item_baseprice, "7");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(1, count("itemid='Widget' and isinactive=1 and retailprice=7"));

        list = AppStart.start(app, new Intent(app, ProductsActivity.class));
        // Four sample items plus Widget: the unfiltered list includes inactive items.
        assertEquals(5, rows(list));
        // Lower-case "widg" finds "Widget", so the search ignores case for this text.
        type(list, R.id.search_box, "widg");
        assertEquals(1, rows(list));
        type(list, R.id.search_box, "");
        // the filter's "active only" leaves the inactive item out and keeps the sample items
        shadowOf(list).clickMenuItem(R.id.menu_filter_active);
        choose(app.getString(R.string.items_active_only));
        // Five rows minus the inactive Widget leaves the four sample items.
        assertEquals(4, rows(list));
    }

    @Test
    public void groupedPriceTypedWithADecimalCommaIsSavedInFull() throws Exception {
        // a German company writes 1.234,56 for one thousand two hundred and thirty-four and 56 cents
        ContentValues locale = new ContentValues();
        locale.put("co_locale", "de_DE");
        // The company locale decides how typed numbers are parsed in the editor.
        db.updateCompany(db.getDefaultCompanyId(), locale);
        Activity list = AppStart.start(app, new Intent(app, ProductsActivity.class));
        ((ProductsActivity) list).onAddClick(null);
        Activity editor = AppStart.start(app, shadowOf(list).getNextStartedActivity());
        type(editor, R.id.item_code, "Espresso Machine");
        // Under de_DE the dot groups thousands and the comma marks decimals, so "1.234,56" must be
        // stored as 1234.56 and not cut short at the grouping dot.
        type(editor, R.id.item_baseprice, "1.234,56");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        Cursor c = db.getDatabase().query("item", new String[]{"retailprice"}, "itemid=?",
                new String[]{"Espresso Machine"}, null, null, null);
        assertTrue(c.moveToFirst());
        // The tolerance absorbs floating-point rounding in the stored value.
        assertEquals(1234.56, c.getDouble(0), 0.001);
        c.close();
    }

    @Test
    public void itemViewShowsTabsAndItsEditAndMoreActionsWork() throws Exception {
        long dvd = itemId("DVD-R");
        Activity view = itemView(dvd);

        // Robolectric does not launch tab content, so each tab's intent is taken from its spec and
        // started by hand.
        TabHost tabs = ((android.app.TabActivity) view).getTabHost();
        Activity pricing = AppStart.start(app, shadowOf(shadowOf(tabs).getSpecByTag("pricing")).getContentAsIntent());
        // The pricing tab lists at least one price level for DVD-R.
        assertTrue(rows(pricing) >= 1);
        // The other tabs are only started, which checks that they open without throwing.
        for (String tag : new String[]{"sales", "purchases", "notes"}) {
            AppStart.start(app, shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent());
        }

        // Edit: adjust the stock of the inventory item by 5
        view.findViewById(R.id.btn_edit).performClick();
        AlertDialog edits = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // For an inventory item the Edit menu offers stock adjustment first; the assertion fixes
        // the entries and their order.
        assertArrayEquals(new String[]{app.getString(R.string.item_adjust_inventory), app.getString(R.string.item_action_edit),
                app.getString(R.string.item_action_copy), app.getString(R.string.item_action_delete)}, labels(edits));
        choose(app.getString(R.string.item_adjust_inventory));
        AlertDialog adjust = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((Spinner) adjust.findViewById(R.id.stockadj_options)).setSelection(0);
        ((EditText) adjust.findViewById(R.id.stockadj_qty)).setText("5");
        press(adjust, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("_id=? and onhand=15", String.valueOf(dvd)));

        // Edit: copy opens the copy
        view.findViewById(R.id.btn_edit).performClick();
        choose(app.getString(R.string.item_action_copy));
        // Copying adds a second row whose code begins with DVD-R, and the view then opens that
        // copy.
        assertEquals(2, count("itemid like 'DVD-R%'"));
        assertEquals(ProductViewActivity.class.getName(),
                shadowOf(view).getNextStartedActivity().getComponent().getClassName());

        // More: a purchase order for the item's supplier
        long vendor = db.insertEntity(vendorValues());
        ContentValues price = new ContentValues();
        price.put("vp_item", dvd);
        price.put("vp_vendor", vendor);
        price.put("vp_price", 2.5);
        // The price row belongs to the current company, the company the view's queries use.
        price.put("vp_company", db.getCurrentCompany().getUserId());
        db.getDatabase().insert("vendorprice", null, price);
        view.findViewById(R.id.btn_drop).performClick();
        choose(app.getString(R.string.list_vendorview_add_po));
        Intent po = shadowOf(view).getNextStartedActivity();
        // The purchase order intent names its type and carries the vendor under "customer";
        // starting it must give SalesBodyActivity.
        assertEquals("purchaseorder", po.getStringExtra("transactiontype"));
        assertEquals(vendor, po.getLongExtra("customer", 0));
        assertEquals(SalesBodyActivity.class, AppStart.start(app, po).getClass());

        // Manage custom fields opens the item's custom values
        view.findViewById(R.id.customfields_manage_link).performClick();
        // The link records an intent to the custom field list rather than opening a dialog.
        assertEquals(CustomFieldListActivity.class.getName(),
                shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Minimal vendor entity: current company, vendor flag set and customer flag cleared.
     */
    private ContentValues vendorValues() {
        ContentValues v = new ContentValues();
        v.put("entitycompany", db.getCurrentCompany().getUserId());
        v.put("entityid", "Disc Wholesale");
        v.put("isvendor", 1);
        v.put("iscustomer", 0);
        return v;
    }

    @Test
    public void firstPictureIsTakenFromTheItemView() throws Exception {
        // Item pictures appear only with this preference on; commit writes synchronously, so the
        // view reads it when it starts.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_itempics", true).commit();
        // With the camera permission already granted, the take-picture entry starts the camera for
        // a result instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        long dvd = itemId("DVD-R");
        Activity view = itemView(dvd);

        view.findViewById(R.id.img1).performClick();
        choose(app.getString(R.string.item_take_picture));
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(view).getNextStartedActivityForResult();
        // Answering the camera request with RESULT_OK and an empty intent makes the view ask for
        // confirmation.
        shadowOf(view).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        Cursor c = db.getItemDetails(dvd, db.getCurrentCompany().getUserId());
        c.moveToFirst();
        // Confirming stores a path ending in item_<id>.jpg as itempicurl, for example item_7.jpg
        // for item 7.
        assertTrue(c.getString(c.getColumnIndexOrThrow("itempicurl")).endsWith("item_" + dvd + ".jpg"));
        c.close();
    }

    @Test
    public void categoryIsAddedAndListed() throws Exception {
        Activity list = AppStart.start(app, new Intent(app, CategoryActivity.class));
        // The row count is taken first because the sample data may already hold categories.
        int before = rows(list);
        ((CategoryActivity) list).onAddClick(null);
        // The category editor is started for a result, so it answers the list through setResult.
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        Activity editor = AppStart.start(app, add.intent);
        type(editor, R.id.category_name, "Stationery");
        ((CategoryEditActivity) editor).onSaveClick(null);
        // On save the editor returns RESULT_OK with the new name in "categoryname".
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Stationery", shadowOf(editor).getResultIntent().getStringExtra("categoryname"));
        // A fresh list reads the database again and shows the new category.
        list = AppStart.start(app, new Intent(app, CategoryActivity.class));
        assertEquals(before + 1, rows(list));
    }

    @Test
    public void priceLevelIsAddedAndPricesTheItemOnItsPricingTab() throws Exception {
        Activity list = AppStart.start(app, new Intent(app, PriceLevelsActivity.class));
        int before = rows(list);
        ((PriceLevelsActivity) list).onAddClick(null);
        Activity editor = AppStart.start(app, shadowOf(list).getNextStartedActivity());
        type(editor, R.id.pricelevel_name, "Trade");
        // A rate of -10 gives a factor of 1 + (-10 / 100) = 0.9, so a base price of 20 is priced
        // at 18.
        type(editor, R.id.pricelevel_rate, "-10");
        ((PriceLevelEditActivity) editor).onSaveClick(null);
        // The editor finishing shows the save was accepted.
        assertTrue(editor.isFinishing());
        list = AppStart.start(app, new Intent(app, PriceLevelsActivity.class));
        assertEquals(before + 1, rows(list));

        Intent pricing = new Intent(app, ProductPriceLevelsActivity.class);
        pricing.putExtra("recordid", itemId("DVD-R"));
        pricing.putExtra("recordtype", "item");
        // Each row carries a level's name, baseprice and calculatedprice for the item. The loop
        // finds Trade and checks its price is 0.9 times the base, within 1e-6.
        Cursor levels = db.queryPriceLevels(db.getCurrentCompany(), itemId("DVD-R"));
        // All the level rows the query returns for the item, which the pricing tab must show one
        // for one.
        int priced = levels.getCount();
        boolean trade = false;
        for (levels.moveToFirst(); !levels.isAfterLast(); levels.moveToNext()) {
            if ("Trade".equals(levels.getString(levels.getColumnIndexOrThrow("pl_name")))) {
                trade = Math.abs(levels.getDouble(levels.getColumnIndexOrThrow("calculatedprice"))
                        - 0.9 * levels.getDouble(levels.getColumnIndexOrThrow("baseprice"))) < 1e-6;
            }
        }
        levels.close();
        assertTrue(trade);
        // the pricing tab lists each level but the customer's own (custom) one, with the item's price
        assertEquals(priced, rows(AppStart.start(app, pricing)));
    }
}
