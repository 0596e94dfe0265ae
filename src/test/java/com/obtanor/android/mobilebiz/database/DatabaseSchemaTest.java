/*
 * Checks the schema that the app's database helper produces in two cases. The first reads the
 * database that the app opened itself and checks its tables, seeded rows and version. The second
 * writes a version-17 database by hand at the app's database path and opens it through
 * DatabaseHelper, so the upgrade steps from 17 to 101 must run and keep the old rows. Both read
 * the results with plain SQLite queries, not the app's query methods.
 */
package com.obtanor.android.mobilebiz.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obtanor.android.mobilebiz.core.MyApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The database the app opens on its first start, and a database left by an older version of the
 * app, opened through the app's own helper.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaTest {

    private static BizDatabase dataManager() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).getDataManager();
    }

    /**
     * queryNumEntries counts the rows that match the where clause and its ? arguments, and every
     * row when where is null.
     */
    private static long count(SQLiteDatabase db, String table, String where, String... args) {
        return DatabaseUtils.queryNumEntries(db, table, where, args);
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        // limit 0 returns no rows but still the column names, so the check also works on an empty
        // table; the table name is joined into the SQL text, and only literal names are passed
        // here.
        Cursor c = db.rawQuery("select * from " + table + " limit 0", null);
        boolean found = c.getColumnIndex(column) >= 0;
        c.close();
        return found;
    }

    @Test
    public void freshDatabaseHasEveryTableTheDefaultCompanyTheAnonymousCustomerAndTheSampleItems() {
        SQLiteDatabase db = dataManager().getDatabase();

        // Every table that PrefGroup.tables lists must appear exactly once in sqlite_master.
        for (String table : PrefGroup.tables) {
            assertEquals(table, 1, count(db, "sqlite_master", "type='table' and name=?", table));
        }
        assertEquals(1, count(db, "company", "co_isdefault=1"));
        long companyId = dataManager().getDefaultCompanyId();
        assertEquals(1, count(db, "entity", "entityid='Anonymous Customer' and entitycompany=?",
                String.valueOf(companyId)));
        // The default company gets four sample items, one of them stocked with 10 on hand.
        assertEquals(4, count(db, "item", "itemcompany=?", String.valueOf(companyId)));
        assertEquals(1, count(db, "item", "itemid='DVD-R' and onhand=10"));
        // getVersion reads SQLite's user_version, which for a fresh database must already be 101.
        assertEquals(101, db.getVersion());
    }

    @Test
    public void databaseOfAnOlderVersionUpgradesAndKeepsItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // the app may already have opened its database: start again from a file of version 17
        dataManager().getDatabase();
        // The app's own connection is closed before the file is deleted, so the database written
        // below is the only one open.
        dataManager().close();
        context.deleteDatabase("mobilebizpro");
        File file = context.getDatabasePath("mobilebizpro");
        file.getParentFile().mkdirs();

        // The old schema is built in plain SQL with only the columns version 17 had; the dbversion
        // row and user_version both say 17, so the helper sees a database to upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table dbversion (versionno integer)");
        old.execSQL("insert into dbversion(versionno) values(17)");
        old.execSQL("create table company (_id integer primary key autoincrement, co_name text, "
                + "co_isdefault integer, issystem integer default 0, co_locale text)");
        old.execSQL("create table entity (_id integer primary key autoincrement, entityid text, "
                + "entitycompany integer, iscustomer integer, isvendor integer, entitytype integer)");
        old.execSQL("create table item (_id integer primary key autoincrement, itemid text, "
                + "itemcompany integer, retailprice real)");
        old.execSQL("create table transactions (_id integer primary key autoincrement, trantype text, "
                + "entity integer, trancompany integer, tranamount real, trandate text, linkid integer, "
                + "transtatus integer, lastupdated date, datecreated date)");
        old.execSQL("create table transactionlines (_id integer primary key autoincrement, parent integer, "
                + "item integer, quantity real, rate real, amount real, linecompany integer)");
        old.execSQL("create table taxcode (_id integer primary key autoincrement, name text, rate real, "
                + "taxcompany integer)");
        old.execSQL("create table status (_id integer primary key autoincrement, name text, category text, "
                + "type integer, issystem integer, statcompany integer)");
        old.execSQL("create table prefs (_id integer primary key autoincrement, p_group text, p_key text, "
                + "p_value text, p_ref text, p_reftype text, p_co integer, p_label text, isempty integer)");
        old.execSQL("create table trannumbers (recordtype text, company integer, nextno text, prefix text, "
                + "suffix text, interval integer, mindigits text, digitfiller text, override integer default 0)");
        // One row per main table, linked by id 1: the customer and the item belong to company 1,
        // and the line's parent is the invoice, at 2 times 12.5 = 25.
        old.execSQL("insert into company(co_name, co_isdefault, issystem) values('Old Company', 1, 1)");
        old.execSQL("insert into entity(entityid, entitycompany, iscustomer, entitytype) values('Old Customer', 1, 1, 0)");
        old.execSQL("insert into item(itemid, itemcompany, retailprice) values('Old Item', 1, 12.5)");
        old.execSQL("insert into transactions(trantype, entity, trancompany, tranamount, trandate, "
                + "lastupdated, datecreated) values('invoice', 1, 1, 25, '2015-03-01', "
                + "'2015-03-01 10:00:00', '2015-03-01 10:00:00')");
        old.execSQL("insert into transactionlines(parent, item, quantity, rate, amount, linecompany) "
                + "values(1, 1, 2, 12.5, 25, 1)");
        old.setVersion(17);
        old.close();

        // getWritableDatabase runs the helper's upgrade from 17, and an exception from any step
        // fails the test here.
        SQLiteDatabase db = new DatabaseHelper(context, "mobilebiz").getWritableDatabase();

        assertEquals(101, db.getVersion());
        // The dbversion row must be raised to 101 as well, not only user_version.
        assertEquals(1, count(db, "dbversion", "versionno=101"));
        assertEquals(1, count(db, "company", "co_name='Old Company'"));
        assertEquals(1, count(db, "entity", "entityid='Old Customer'"));
        assertEquals(1, count(db, "item", "itemid='Old Item' and retailprice=12.5"));
        assertEquals(1, count(db, "transactions", "trantype='invoice' and tranamount=25"));
        assertEquals(1, count(db, "transactionlines", "parent=1 and amount=25"));
        // columns the steps after version 17 add
        assertTrue(hasColumn(db, "transactions", "trantaxinc"));
        assertTrue(hasColumn(db, "transactionlines", "tax2code"));
        assertTrue(hasColumn(db, "transactionlines", "linetrantype"));
        assertTrue(hasColumn(db, "entity", "entity_sid"));
        // The old line, whose parent is an invoice, must now read linetrantype 'invoice'.
        assertEquals(1, count(db, "transactionlines", "linetrantype='invoice'"));
        // text dates of a synced table become epoch milliseconds
        assertEquals(1, count(db, "transactions", "lastupdated=1425204000000 and isp=1"));
        db.close();
    }
}
