/*
 * Reads rows whose flag columns were left unset through the app's own list queries on a fresh
 * database, for the current company, and checks that each row still appears. The counts rest on
 * the seed data: four sample items, one customer and one base price level. A terms row added by
 * the test must also be listed.
 */
package com.obtanor.android.mobilebiz.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.obtanor.android.mobilebiz.core.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rows that leave their flags unset (the sample items, the anonymous customer, the base price level,
 * a user's terms) are read by the app's own queries as active and not custom or system.
 */
@RunWith(RobolectricTestRunner.class)
public class FlagDefaultsTest {

    /**
     * Takes the row count and closes the cursor, so each query below is closed as soon as it is
     * counted.
     */
    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void unsetFlagsReadAsTheQueriesExpect() {
        BizDatabase db = ((MyApplication) RuntimeEnvironment.getApplication()).getDataManager();
        CompanySettings company = db.getCurrentCompany();
        long co = company.getUserId();

        // the item pick list, active items only
        assertEquals(4, count(db.queryItemsFiltered(company, null, null, false, false, true)));
        // the customers list that the CSV export reads
        assertEquals(1, count(db.queryCustomers(co, null)));
        // an item's price-levels tab shows the base level
        Cursor item = db.getDatabase().query("item", new String[]{"_id"}, "itemcompany=" + co, null, null, null, "_id");
        item.moveToFirst();
        assertEquals(1, count(db.queryPriceLevels(company, item.getLong(0))));
        item.close();
        // terms that a user adds are listed
        ContentValues terms = new ContentValues();
        terms.put("t_co", co);
        terms.put("t_name", "Net 45");
        terms.put("t_days", 45);
        // The new terms row sets only company, name and days, and must still be returned by
        // getTerms.
        db.insertTerms(terms);
        Cursor listed = db.getTerms(co);
        boolean found = false;
        for (listed.moveToFirst(); !listed.isAfterLast(); listed.moveToNext()) {
            // Every row is checked, so the test does not depend on where the new terms fall in the
            // list.
            found |= "Net 45".equals(listed.getString(listed.getColumnIndex("t_name")));
        }
        listed.close();
        assertEquals(true, found);
    }
}
