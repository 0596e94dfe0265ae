/*
 * Creates one document of each of five types in SalesBodyActivity. It checks that the number in
 * the new screen's title is the one saved, the one the document view shows, and the one in the
 * first row of that type's list. One customer and one vendor serve every pass. The saved
 * document's id is read from the intent the save click records.
 */
package com.obtanor.android.mobilebiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * New documents saved from the header screen get the number of their type's sequence, which the
 * document view shows as its title and the document list in its row.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentNumbersTest {

    @Test
    public void everyNewDocumentTypeGetsItsNumber() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        AppStart.grantStorage(app);
        BizDatabase db = app.getDataManager();
        long companyId = db.getDefaultCompanyId();
        long customerId = entity(db, companyId, "Harbor Cafe", "iscustomer");
        // The vendor is needed only because the purchase order is the one type addressed to a
        // vendor.
        long vendorId = entity(db, companyId, "Bean Traders", "isvendor");

        String[] types = {"invoice", "estimate", "salesorder", "cashsale", "purchaseorder"};
        for (String type : types) {
            Intent intent = new Intent(app, SalesBodyActivity.class);
            intent.putExtra("mode", 1);
            intent.putExtra("transactiontype", type);
            intent.putExtra("customer", "purchaseorder".equals(type) ? vendorId : customerId);
            SalesBodyActivity body = (SalesBodyActivity) AppStart.start(app, intent);
            // The title is read before saving and holds the offered number. It must begin with the
            // type's label from AppUtils.getTransactionLabel.
            String promised = body.getTitle().toString();
            assertTrue(promised, promised.startsWith(AppUtils.getTransactionLabel(app, type)));
            body.onSaveClick(null);

            Intent shown = shadowOf(body).getNextStartedActivity();
            // The save click records an intent for the document view. Its transaction extra is the
            // new row's id, and 0 would mean the extra is missing.
            long id = shown.getLongExtra("transaction", 0);
            Cursor row = db.queryTransactionDetails(id);
            assertTrue(type + " " + id, row.moveToFirst());
            // The stored tranid must equal the title exactly, not just share its prefix.
            assertEquals(promised, AppUtils.getStringColumn(row, "tranid"));
            row.close();
            Activity view = AppStart.start(app, shown);
            assertEquals(promised, view.getActionBar().getTitle().toString());

            // openSalesList records the list intent on the view screen, and that intent is taken
            // and started here.
            AppUtils.openSalesList(view, type, false);
            ListActivity list = (ListActivity) AppStart.start(app, shadowOf(view).getNextStartedActivity());
            ListView rows = list.getListView();
            // Starting at the header count skips any header rows and reaches the first document
            // row. That row holds this type's only document.
            View first = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
            String shown0 = AppStart.texts(first).toString();
            assertTrue(shown0, shown0.contains(promised));
        }
    }

    private static long entity(BizDatabase db, long companyId, String name, String flag) {
        ContentValues values = new ContentValues();
        values.put("entityid", name);
        values.put("entitycompany", companyId);
        values.put(flag, 1);
        values.put("istaxable", 0);
        return db.insertEntity(values);
    }
}
