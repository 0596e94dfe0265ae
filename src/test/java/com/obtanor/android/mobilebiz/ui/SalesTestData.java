/*
 * Builds the starting records for the sales-document tests by inserting rows through the
 * application's BizDatabase. The constructor fixes the app, the database, the default company, one
 * customer and one item. The instance methods then add further items and documents tied to that
 * company and customer. field reads a document back through the same details query the screens
 * use, so tests check what was stored rather than what was shown. The static helpers serve the
 * activity tests: menu fills a fresh Menu from a screen's options menu, and startedForResult
 * searches Robolectric's queue of for-result starts for one screen class.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.widget.PopupMenu;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import java.util.Date;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The data the sales-document tests start from, entered through the app's data manager: a customer,
 * items and documents with lines.
 */
final class SalesTestData {

    /**
     * Set once by the constructor. Every later insert uses company's user id as its company
     * column, so all items and documents belong to the default company.
     */
    final Application app;
    final BizDatabase db;
    final CompanySettings company;
    /**
     * Row ids returned by insertEntity and insertItem. document always uses them, so each document
     * is for customerId and each of its lines is for itemId.
     */
    final long customerId;
    final long itemId;

    /** Grants storage (the document screens ask for it first) and adds a customer and a service item at 20. */
    SalesTestData() {
        app = RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        db = ((MyApplication) app).getDataManager();
        // The records go under the default company, not necessarily the current one. Tests reach
        // it again through data.company.
        company = db.getCompany(db.getDefaultCompanyId());
        ContentValues customer = new ContentValues();
        customer.put("entityid", "Harbor Cafe");
        customer.put("entitycompany", company.getUserId());
        customer.put("iscustomer", 1);
        customer.put("istaxable", 0);
        customerId = db.insertEntity(customer);
        // Calls item, which reads company, so company must already be set by the line above. An
        // onHand of 0 leaves both the on-hand and the available quantity at zero.
        itemId = item("Coffee Beans 1kg", 2, 20.0, 0);
    }

    /** A customer of the company with only its name, entered through the data manager. */
    static long customer(BizDatabase db, long companyId, String name) {
        ContentValues customer = new ContentValues();
        customer.put("entityid", name);
        customer.put("entitycompany", companyId);
        customer.put("iscustomer", 1);
        // Unlike the constructor, this sets no istaxable flag and takes the company id from the
        // caller, so it can add customers to any company.
        return db.insertEntity(customer);
    }

    /** An item of a type (1 is a stock item, with that quantity on hand and available). */
    long item(String name, int type, double price, double onHand) {
        ContentValues item = new ContentValues();
        item.put("itemid", name);
        item.put("itemcompany", company.getUserId());
        item.put("itemtype", type);
        item.put("retailprice", price);
        item.put("istaxable", 0);
        item.put("onhand", onHand);
        item.put("availableqty", onHand);
        return db.insertItem(item);
    }

    /** A document of the customer dated today, with one line of quantity 1 per amount. */
    long document(String type, double... amounts) {
        ContentValues values = new ContentValues();
        values.put("trantype", type);
        values.put("entity", customerId);
        values.put("trancompany", company.getUserId());
        // Both dates are today's formatted date, so a new document is due on the day it is made.
        values.put("trandate", AppUtils.formatDate(new Date()));
        values.put("tranduedate", AppUtils.formatDate(new Date()));
        values.put("trantaxable", 0);
        long id = db.insertTransaction(company, values, Boolean.FALSE);
        // With no amounts the document is stored with no lines. With amounts 20.0 and 8.5 it gets
        // two lines of itemId at quantity 1, which the view tests total as 28.5.
        for (double amount : amounts) {
            db.addTransactionLine(company, AppStart.documentLine(id, itemId, 1, amount));
        }
        return id;
    }

    /** A column of the document as its details query gives it. */
    String field(long id, String column) {
        Cursor c = db.queryTransactionDetails(id);
        // A document with no row, such as a deleted one, gives null instead of failing, and the
        // delete test relies on that.
        String value = c.moveToFirst() ? AppUtils.getStringColumn(c, column) : null;
        c.close();
        return value;
    }

    /** The options menu of the screen, built as the action bar builds it. */
    static Menu menu(Activity activity) {
        // PopupMenu is used only to get an empty Menu bound to the activity. The activity then
        // fills it through its own onCreateOptionsMenu, so visibility rules in that method apply.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The latest screen of that class started for a result (Robolectric keeps every start in one queue). */
    static Intent startedForResult(Activity activity, Class<?> screen) {
        Intent found = null;
        ShadowActivity.IntentForResult next;
        // Drains the whole queue, so every for-result start is consumed, even one for another
        // class, and the last match wins. Example: starts of A, B, A, searched for A, return the
        // second A's intent and leave the queue empty.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null
                    && screen.getName().equals(next.intent.getComponent().getClassName())) {
                found = next.intent;
            }
        }
        // If there is no match, the test fails with the class name instead of getting null.
        if (found == null) {
            throw new AssertionError(screen.getName() + " was not started");
        }
        return found;
    }
}
