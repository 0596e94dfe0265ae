/*
 * Fills the app's database with a fixed set of sales, through the same data manager calls the
 * screens use, and gives report tests two helpers. The constructor must run before any report
 * screen is built: it grants storage, makes AsyncTasks run their background work at once, then
 * inserts three contacts, an item, an invoice with two lines and a payment, a cash sale and a
 * purchase order. document() and line() share the item id and the date held in when, which
 * invoice() swaps for the length of one call. Results that the tasks post to the main looper stay
 * queued until idle() runs them.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Date;

/**
 * The business the report tests read, entered through the app's data manager as its screens save
 * it: two customers, an item, an invoice of 48.50 (two lines) with a payment of 20, a cash sale of
 * 30 and a purchase order of 5 x 10, all dated today. Report tasks run at once (their results
 * come back on the main looper, see idle()).
 */
final class ReportData {

    final BizDatabase db;
    final CompanySettings company;
    long harborId;
    long lakeId;
    long itemId;
    long invoiceId;
    long cashSaleId;
    long purchaseId;
    /**
     * The date stamped on every document that document() inserts; it starts as the construction
     * time and only invoice() changes it, always putting it back.
     */
    private Date when = new Date();

    ReportData() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        // With Runnable::run as the executor, each task's background part runs on the calling
        // thread during execute; only its posted result waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = app.getDataManager();
        company = db.getCompany(db.getDefaultCompanyId());
        // Every row below is tied to this id (itemcompany, entitycompany, trancompany), so the
        // reports see them under the default company.
        long companyId = company.getUserId();

        harborId = contact("Harbor Cafe", "iscustomer");
        lakeId = contact("Lake Diner", "iscustomer");
        long vendorId = contact("Bean Supply", "isvendor");

        ContentValues item = new ContentValues();
        item.put("itemid", "Coffee Beans 1kg");
        item.put("itemcompany", companyId);
        item.put("itemtype", 1);
        item.put("retailprice", 20.0);
        item.put("purchaseprice", 10.0);
        item.put("istaxable", 0);
        item.put("isinactive", 0);
        itemId = db.insertItem(item);

        // The two lines make 2 x 20.0 + 1 x 8.5 = 48.50, the invoice amount the report tests look
        // for.
        invoiceId = document("invoice", harborId, 4);
        line(invoiceId, 2, 20.0);
        line(invoiceId, 1, 8.5);
        ContentValues payment = new ContentValues();
        payment.put("linkid", invoiceId);
        payment.put("tranamount", 20.0);
        payment.put("trandate", AppUtils.formatDate(new Date()));
        // The payment takes the _id of the first pay method the query returns, so the company
        // needs at least one.
        android.database.Cursor methods = db.queryPaymethods(companyId, 1);
        methods.moveToFirst();
        payment.put("paymethod", AppUtils.getLongColumn(methods, "_id"));
        methods.close();
        ArrayList<ContentValues> payments = new ArrayList<ContentValues>();
        payments.add(payment);
        // This single payment of 20 links to the invoice through linkid, leaving 48.50 - 20.00 =
        // 28.50 owed by Harbor Cafe.
        db.insertPayments(payments, company);

        cashSaleId = document("cashsale", lakeId, 10);
        // One and a half units at 20.0 give the cash sale of 30.00.
        line(cashSaleId, 1.5, 20.0);

        purchaseId = document("purchaseorder", vendorId, 37);
        // Five units at 10.0 give 50.00, entered against the vendor, so it never counts as a
        // customer sale.
        line(purchaseId, 5, 10.0);
    }

    /**
     * Inserts an entity for the company with the given column ("iscustomer" or "isvendor") set to
     * 1 and returns the id insertEntity gives; tests also call it to add more customers.
     */
    long contact(String name, String flag) {
        ContentValues values = new ContentValues();
        values.put("entityid", name);
        values.put("entitycompany", company.getUserId());
        values.put(flag, 1);
        values.put("istaxable", 0);
        values.put("isinactive", 0);
        return db.insertEntity(values);
    }

    /** An invoice of one line to the customer on the date. */
    long invoice(long customerId, Date date, double amount) {
        // The current date is saved and when is set to the given one just for this document, then
        // restored so later documents keep the construction time.
        Date today = when;
        when = date;
        long id = document("invoice", customerId, 4);
        line(id, 1, amount);
        when = today;
        return id;
    }

    private long document(String type, long entityId, int statusType) {
        ContentValues values = new ContentValues();
        values.put("trantype", type);
        values.put("entity", entityId);
        values.put("trancompany", company.getUserId());
        // Both the document date and its due date come from when, formatted with the time of day.
        values.put("trandate", AppUtils.formatDateTime(when));
        values.put("tranduedate", AppUtils.formatDateTime(when));
        values.put("transtatus", db.getStatusId(company.getUserId(), statusType));
        values.put("trantaxable", 0);
        return db.insertTransaction(company, values, Boolean.FALSE);
    }

    private void line(long parentId, double quantity, double rate) {
        ContentValues values = AppStart.documentLine(parentId, itemId, quantity, rate);
        // The cost is the quantity times the item's purchase price of 10.0, e.g. 5 x 10.0 = 50.0
        // for the purchase line, while rate is the selling price per unit.
        values.put("itemcost", quantity * 10.0);
        db.addTransactionLine(company, values);
    }

    /** The first view of the class under the view, depth first; null when there is none. */
    static <T extends View> T find(View view, Class<T> cls) {
        // The view itself is checked first, then each child in order, so a match deep under an
        // early child wins over a later sibling; for a view that is not a group the loop ends at
        // once.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs what the main looper has queued (the report tasks' results). */
    static void idle() {
        // Runs everything queued on the main looper now, which includes the results of tasks the
        // constructor's executor has already run.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
