package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.f.settings.ExportSettings;
import com.obtanor.android.mobilebiz.synch.SyncCancelledException;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.BackupDbActivity;
import com.obtanor.android.mobilebiz.ui.Filter;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import com.obtanor.android.mobilebiz.ui.ItemReportFilter;
import com.obtanor.android.mobilebiz.ui.RecordRef;
import com.obtanor.android.mobilebiz.ui.ReportFilter;
import com.obtanor.android.mobilebiz.ui.ReportParams;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;
import static com.obtanor.android.mobilebiz.database.AppUtils.escapeSql;
import static com.obtanor.android.mobilebiz.database.AppUtils.formatDate;
import static com.obtanor.android.mobilebiz.database.AppUtils.getDateCalendarColumn;
import static com.obtanor.android.mobilebiz.database.AppUtils.getDoubleColumn;
import static com.obtanor.android.mobilebiz.database.AppUtils.getLongColumn;
import static com.obtanor.android.mobilebiz.database.AppUtils.getStringColumn;
import static com.obtanor.android.mobilebiz.database.AppUtils.isBlank;
import static com.obtanor.android.mobilebiz.database.AppUtils.isNotBlank;
import static com.obtanor.android.mobilebiz.database.AppUtils.quoteSqlString;

/**
 * Data layer for all accounting objects (companies, transactions, etc).
 * Uses an internal Android SQLite DB for storage
 * <p>
 * Data access for the app's SQLite tables. Reads filter out soft-deleted rows with del!=1, and
 * writes go through stampUser or recordChangedFields so that sync can see what changed.
 * <p>
 * Query helpers over the app's SQLite database. Returned cursors are left open for the caller to
 * close; some are already moved to their first row.
 * <p>
 * Data access over the app's SQLite database. Rows are soft-deleted through the del column, and
 * reads skip rows with del=1.
 */
public class BizDatabase implements Serializable {

    private DatabaseHelper helper;
    private SQLiteDatabase database;
    private final Context context;

    private SharedPreferences prefs;

    public BizDatabase(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Opens lazily on first use and reopens when the handle was closed, so callers should fetch
     * the database through here instead of keeping the returned object.
     */
    public SQLiteDatabase getDatabase() {

        if (database == null) {
            openDatabase();
        } else {
            if (!database.isOpen()){
                openDatabase();
            }
        }
        return database;
    }

    /**
     * Null until a handle has been opened; afterwards the path of the current handle, even if it
     * has since been closed.
     */
    public File getDatabaseFile(){
        if(database!=null){
            return new File(database.getPath());
        }else{
            return null;
        }
    }

    /**
     * Closes any previous helper and handle before creating a fresh helper for "mobilebiz". A
     * failure while closing the helper is only printed, so reopening still proceeds. Returns true
     * only when the new handle is open.
     */
    public boolean openDatabase() {
        if (helper != null) {
            try {
                helper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (database != null && database.isOpen()) {
            database.close();
        }
        helper = new DatabaseHelper(context, "mobilebiz");
        database = helper.openDatabaseByName("mobilebiz");
        return database != null && database.isOpen();
    }

    public Cursor queryInvoiceYears(long companyId) {
        // Only statuses of the listed types count; getStatusIdsByType reads their ids for this
        // company.
        String statuses = AppUtils.joinInts(getStatusIdsByType(companyId, new int[]{6, 5, 4, 10, 12, 11}), ",");
        String sql = " t.del <> 1  and t.trancompany = " + companyId;
        sql += " and t.transtatus in (" +statuses+") ";
        sql += " and t.tranmemorize != 1";
        sql += "  and t.trantype in ('invoice', 'cashsale') ";

        boolean sd = SyncDeviceMatcher.isSpecialDevice(context);
        if (sd) {
            String emailEmp = SynchManager.getRoleEmail(context);
            // A blank email becomes -1 so the comparison stays valid SQL and still has a value to
            // match.
            if(!AppUtils.isNotBlank(emailEmp)){
                emailEmp = "-1";
            }
            // Restricts the years to transactions created by the employee matched by the role
            // email. The employee join is added only in this case, so the alias e exists only
            // here.
            sql += " and " + "e." + "emp_sid" + " = " + emailEmp;
        }

        // One row per distinct year of trandate, taken with strftime('%Y').
        sql = " select " +
                "\tstrftime('%Y', t.trandate) as year  from transactions t " +
                (sd ?
                " inner join employee e on t.cby = e.emp_sid " : "") +
                " where " +
                sql +
                " group by year ";

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        return cursor;
    }


    /**
     * The single-row lookups below position the cursor on its first row. When the id is missing or
     * deleted, moveToFirst fails and the cursor is empty. The caller owns the cursor and must
     * close it.
     */
    public Cursor queryPriceLevel(long id) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("pricelevel",
                new String[]{
                        "_id",
                        "pl_desc",
                        "pl_name",
                        "pl_pct",
                        "pl_iscustom",
                        "issystem",
                        "pl_isbase"
                },
                "_id=" + id + " and del!=1",
                null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor queryTaxCode(long id) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("taxcode",
                new String[]{"_id", "displayname",
                        "name", "rate"},
                "_id=" + id + " and del!=1",
                null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor queryTerms(long id) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("terms",
                new String[]{"_id", "t_desc",
                        "t_days", "t_name"},
                "_id=" + id + " and del!=1",
                null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor queryPaymentMethod(long id) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("paymethod",
                new String[]{"_id", "description",
                        "name", "issystem"},
                "_id=" + id + " and del!=1",
                null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor queryVendorPayments(long tranId) {
        SQLiteDatabase db = getDatabase();
        // The left outer join keeps payments that have no payment method, with null name and
        // PAYMETHOD_ID. _id is aliased because both tables have one, and unlinkVendorPayments
        // reads it by that name. Rows come newest first.
        Cursor cursor = db.query("transactions LEFT OUTER JOIN paymethod ON " +
                        "(paymethod._id=transactions.paymethod)",
                new String[]{"transactions._id as _id",
                        "paymethod._id as PAYMETHOD_ID",
                        "trandate",//2
                        "tranmemo",//3
                        "tranamount",//4
                        "name"//5
                },
                "linkid=" + tranId + " and trantype='" +
                "vendorpayment" +
                "' and transactions.del!=1",
                null, null, null, "trandate desc ");
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor queryTransactionsByLink(long linkId) {
        SQLiteDatabase db = getDatabase();
        Cursor tCursor = db.query("transactions",
                new String[]{"_id",//0
                        "entity",//1
                        "trandate",//2
                        "tranduedate",
                        "linkid",
                        "transtatus",
                        "trangrossamt",
                        "tranamount",
                        "trandiscount",
                        "transhipamt",
                        "trantaxamt",
                        "trantaxrate",
                        "tranid",
                        "trantype",
                        "tranprocessed",
                        "billaddress",
                        "tranmemo",
                        "trantype"
                },
                "linkid=" + linkId + " and del!=1",
                null, null, null, "trandate desc");
        tCursor.moveToFirst();
        return tCursor;
    }

    public Cursor queryTransactionDetails(long tranId) {
        SQLiteDatabase db = getDatabase();

        // The inner join to entity drops a transaction whose entity row is missing, so such an id
        // yields an empty cursor. status and employee are each joined twice, and the aliases keep
        // the transaction's status apart from the project's, and the creator apart from the
        // editor.
        Cursor tCursor = db.query("transactions tnx " +
                        " INNER JOIN entity ON (entity._id = tnx.entity) " +
                        " LEFT OUTER JOIN project p ON (p._id = tnx.tranproject) " +
                        " LEFT OUTER JOIN status ts ON (ts._id = tnx.transtatus) " +
                        " LEFT OUTER JOIN status ps ON (ps._id = p.pr_status) " +
                        " LEFT OUTER JOIN terms pt ON (pt._id = tnx.tranterms) " +
                        " LEFT OUTER JOIN employee e_add ON (e_add._id = tnx.cby) " +
                        " LEFT OUTER JOIN employee e_edit ON (e_edit._id = tnx.uby) "
                ,
                new String[]{
                        "tnx._id",//0
                        "entity._id as ENTITY_ID",//1
                        "entityid",//2
                        "billto",//3
                        "istaxable",//4
                        "taxcode",//5
                        "taxrate",//6
                        "iscompany",//7
                        "email",//8
                        "phone",//9
                        "terms",//10
                        "termdays",//11

                        "ts._id as STATUS_ID",
                        "ts.name",
                        "ts.type",
                        "ts.probability",

                        "ps.name as PROJ_STATUSNAME",
                        "ps.type as PROJ_STATUSTYPE",
                        "tranproject",
                        "pr_name",
                        "pr_desc",
                        "pr_email",
                        "pr_contact",
                        "pr_phone",
                        "pr_startdate",
                        "pr_enddate",
                        "pr_extid",
                        "pr_billto",
                        "pr_shipto",
                        "pr_status",
                        "entity",
                        "trancompany",
                        "trandate",
                        "tranduedate",
                        "linkid",
                        "linktype",
                        "transtatus",
                        "trangrossamt",
                        "tranamount", //Total amount
                        "trandiscount",//Discount
                        "transhipamt", //Shipping
                        "trantaxamt", //Tax

                        "trantax2amt",
                        "trantaxable",
                        "trantaxinc",

                        "tranterms", //Terms
                        "t_days", //Term days
                        "t_name", //Term name
                        "trantaxcode", //Tax code
                        "trantaxrate", //Tax rate
                        "trantax2rate",
                        "trantaxtype", //Tax type
                        "tranid", //Transaction ID
                        "tranterms",
                        "trantermdays",
                        "tranno", //Transaction number
                        "billaddress",
                        "shipaddress",
                        "signpath", //Sign file path
                        "signdate", //Sign date
                        "signedby", //signed by
                        "signtext", //signed text
                        "tran_sid",
                        "tranprocessed", //Processed
                        "tranmemorize", //Memorized
                        "tranlastupdated", //Last updated
                        "applydisc", //Apply discount
                        "applydiscpct", //Apply discount pct
                        "applydisc_ispct",
                        "applydiscb4tax", //Apply discount before tax
                        "refid",
                        "trancost", //Cost
                        "tranmemo", //Memo
                        "trantype", //Transaction type
                        "createdfrom",
                        "tnx.lastupdated",
                        "tnx.datecreated",
                        "e_add.emp_empid as CREATEDBY",
                        "e_edit.emp_empid as LASTUPDATEDBY",
                        "tnx.uby",
                },
                "tnx._id=" + tranId + " and tnx.del!=1",
                null, null, null, null);
        tCursor.moveToFirst();

        return tCursor;
    }

    public Cursor queryVendorsForItem(long itemId) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("vendorprice vp  inner join entity e on e._id=vp.vp_vendor",
                new String[]{"e._id", "entityid"},
                "vp_item=" + itemId + " and vp.del!=1", null,null,null,null
                );
        cursor.moveToFirst();
        return cursor;
    }


    /**
     * First custom price level of the company, or null when there is none. The cursor is closed
     * here.
     */
    public IdAmount getCustomPriceLevel(long company) {

        String where = "pl_company=" + company + " and " +
                "pl_iscustom=1 and " +
                "del!=1";
        Cursor c = getDatabase().query("pricelevel", new String[]{
                "_id", "pl_name", "pl_pct"},
                where, null, null, null, null);
        IdAmount id = null;
        if (c.moveToFirst()) {
            long wsid = AppUtils.getLongColumn(c, "_id");
            String name = AppUtils.getStringColumn(c, "pl_name");
            double pct = AppUtils.getDoubleColumn(c, "pl_pct");
            id = new IdAmount(wsid, name, pct);
        }
        c.close();
        return id;
    }

    /**
     * Same as getCustomPriceLevel but for the base level; prepareEntityValues uses it as the
     * default customer price.
     */
    public IdAmount getBasePriceLevel2(long company) {

        String where = "pl_company=" + company + " and " +
                "pl_isbase=1 and " +
                "del!=1";
        Cursor c = getDatabase().query("pricelevel", new String[]{
                "_id", "pl_name", "pl_pct"},
                where, null, null, null, null);
        IdAmount id = null;
        if (c.moveToFirst()) {
            long wsid = AppUtils.getLongColumn(c, "_id");
            String name = AppUtils.getStringColumn(c, "pl_name");
            double pct = AppUtils.getDoubleColumn(c, "pl_pct");
            id = new IdAmount(wsid, name, pct);
        }
        c.close();
        return id;
    }

    public Cursor queryTransactionsForLink(long linkId) {
        // The cast selects the String overload of queryReports.
        return queryReports(linkId,(String) null);
    }

    public Cursor queryAllRecords(CompanySettings settings) {
        // The cast selects the String overload of queryRecords.
        return queryCompanyRecords(settings, (String) null);
    }

    /**
     * Must be paired with a beginTransaction on the same handle.
     */
    public void endTransaction2() {
        getDatabase().endTransaction();
    }

    private int countConfigRows() {

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("cf", new String[] { "count(*) as count"},
                "del!=1", null, null, null, null);
        int count = 0;
        if(cursor.moveToFirst()){
            count = AppUtils.getIntColumn(cursor, "count");
        }
        return count;
    }

    /**
     * Fills in defaults for an entity before it is written. entitycompany must be present, because
     * getAsLong is unboxed into a long and a missing value throws.
     */
    private void prepareEntityValues(ContentValues values) {
        long companyId = values.getAsLong("entitycompany");

        String customer = values.getAsString("iscustomer");
        String vendor = values.getAsString("isvendor");
        // With neither role given, the entity is made a customer. entitytype is always reset to 0.
        if(AppUtils.isBlank(customer)
                && AppUtils.isBlank(vendor)){
            values.put("iscustomer", 1);
        }
        values.put("entitytype", 0);

        String taxable = values.getAsString("istaxable");
        String taxCode = values.getAsString("taxcode");

        // Tax settings are defaulted only when istaxable is blank. def_taxable counts as true when
        // unset, and the default tax code is applied only to a taxable entity that has no code of
        // its own.
        if(AppUtils.isBlank(taxable)){

            SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            boolean entityTaxable = defPrefs.getBoolean("def_taxable", true);

            values.put("istaxable", entityTaxable);

            if(entityTaxable && AppUtils.isBlank(taxCode)){

                String entityTaxCode = defPrefs.getString("def_taxcode", null);
                if(entityTaxCode!=null){
                    values.put("taxcode", entityTaxCode);
                }
            }
        }

        String addr1 = values.getAsString("addr1");
        String addr2 = values.getAsString("addr2");
        String city = values.getAsString("city");
        String state = values.getAsString("state");
        String country = values.getAsString("country");
        String zip = values.getAsString("zip");

        // billto is always rebuilt from the address parts, replacing any billto passed in.
        StringBuilder addrBuilder = AppUtils.formatAddress(addr1, addr2, city, state, country, zip);

        String addr = addrBuilder.toString();
        values.put("billto", addr);


        String priceId = values.getAsString("custprice");
        // Without a price level, the company's base level is used; if the company has none,
        // custprice stays blank.
        if(AppUtils.isBlank(priceId)){
            IdAmount id = getBasePriceLevel2(companyId);
            if(id!=null){
                values.put("custprice", id.getId());
            }
        }

        String email = values.getAsString("email");
        // A blank email is stored as a single space rather than left empty.
        if(AppUtils.isBlank(email)){
            values.put("email", " ");
        }

        // Stamped last, after all defaults are in place.
        stampUser("entity", values);
    }

    private int countEntities(long company){
        StringBuilder sql = new StringBuilder(" select count(*) as total ");
        sql.append(" from ").append("entity");
        sql.append(" where ").append("entitycompany");
        sql.append("=").append(company);
        sql.append(" and ").append("del!=1");


        SQLiteDatabase db = getDatabase();
        Cursor c = db.rawQuery(sql.toString(), null);

        int total = 0;
        if(c.moveToFirst()){
            total = AppUtils.getIntColumn(c, "total");
        }
        return total;
    }
    private int countItems(long company){
        StringBuilder sql = new StringBuilder(" select count(*) as total ");
        sql.append(" from ").append("item");
        sql.append(" where ").append("itemcompany");
        sql.append("=").append(company);
        sql.append(" and ").append("del!=1");

        SQLiteDatabase db = getDatabase();
        Cursor c = db.rawQuery(sql.toString(), null);

        int total = 0;
        if(c.moveToFirst()){
            total = AppUtils.getIntColumn(c, "total");
        }
        return total;
    }

    /**
     * Only non-memorized rows count. The company and the flag go in as bound arguments.
     */
    private int countTransactions(long company){
        StringBuilder sql = new StringBuilder("select count(*) as total ");
        sql.append(" from ").append("transactions");
        sql.append(" where ").append("trancompany");
        sql.append("=?");
        sql.append(" and ").append("tranmemorize").append("!=?");
        sql.append(" and ").append("del!=1");

        SQLiteDatabase db = getDatabase();

        Cursor c = db.rawQuery(sql.toString(), new String[]{ company+"", "1"});


        int total = 0;
        if(c.moveToFirst()){
            total = AppUtils.getIntColumn(c, "total");
        }
        return total;
    }

    /**
     * Sets tranduedate only for invoices, sales orders and estimates that have term days and a
     * trandate that parses; otherwise any existing due date is left as it is. Calendar.add on
     * DAY_OF_WEEK moves whole days and rolls the month and year, so a trandate of Jan 10 with 30
     * term days gives Feb 9. Term days must be an integer string, or parseInt throws
     * NumberFormatException.
     */
    private void computeDueDate(ContentValues tranValues){
        String termDays = tranValues.getAsString("trantermdays");

        if(AppUtils.isNotBlank(termDays)) {
            String type = tranValues.getAsString("trantype");

            if (AppUtils.isInvoice(type) || AppUtils.isSalesOrder(type) || AppUtils.isEstimate(type)) {
                Date txStartDate = AppUtils.parseDateTime(tranValues.getAsString("trandate"));

                if (txStartDate != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(txStartDate);
                    calendar.add(Calendar.DAY_OF_WEEK, Integer.parseInt(termDays));
                    tranValues.put("tranduedate", AppUtils.formatDateTime(calendar.getTime()));
                }
            }
        }
    }

    /**
     * Removes the customer payments linked to a parent transaction, together with their notes.
     * Every matching row is first updated with loadValues for its table. Only rows with no sync id
     * are then deleted, so rows that carry a sync id remain as updated rows.
     */
    private void unlinkRecords(long parentId) {

        Cursor cursor = getCustomerPayments(parentId);

        if(cursor.moveToFirst()){
            StringBuilder ids = new StringBuilder();
            int co = cursor.getCount();

            // Builds a comma list such as "12,15,31" for the IN clauses. The loop runs only after
            // moveToFirst succeeded, so the list is never empty.
            for(int i = 0; i<co; i++){
                cursor.moveToPosition(i);
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                if(i>0)
                    ids.append(",");

                ids.append(id);
            }

            // Notes are handled before the payment rows they refer to.
            getDatabase().update("notes", loadValues("notes"),
                    "refid in (" + ids + ")", null);
            String where = "refid in (" + ids + ") and note_sid is null";
            getDatabase().delete("notes", where, null);

            getDatabase().update("transactions", loadValues("transactions"),
                    "_id in (" + ids + ")", null);
            where = "_id in (" + ids + ")  and tran_sid is null";
            getDatabase().delete("transactions", where, null);

        }

    }

    /**
     * Same steps as unlinkRecords, applied to the vendor payments linked to the parent.
     */
    private void unlinkVendorPayments(long parentId) {

        Cursor cursor = queryVendorPayments(parentId);

        if(cursor.moveToFirst()){
            StringBuilder ids = new StringBuilder();
            int co = cursor.getCount();

            for(int i = 0; i<co; i++){
                cursor.moveToPosition(i);
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                if(i>0)
                    ids.append(",");

                ids.append(id);
            }


            getDatabase().update("notes", loadValues("notes"),
                    "refid in (" + ids + ")", null);
            String where = "refid in (" + ids + ") and note_sid is null";
            getDatabase().delete("notes", where, null);

            getDatabase().update("transactions", loadValues("transactions"),
                    "_id in (" + ids + ")", null);
            where = "_id in (" + ids + ")  and tran_sid is null";
            getDatabase().delete("transactions", where, null);

        }

    }

    /**
     * Same update-then-delete rule: every log row for the reference is updated, and only those
     * without meml_sid are removed.
     */
    private void deleteMemorizeLog(long refId, String refType) {
        getDatabase().update("memorizelog", loadValues("memorizelog"),
                "meml_refid=" + refId + " and meml_reftype=?", new String[]{refType});
        getDatabase().delete("memorizelog",
                "meml_refid=" + refId + " and meml_sid is null and meml_reftype=?", new String[]{refType});
    }


    private Cursor queryInvoiceLines(long companyId) {
        SQLiteDatabase db = getDatabase();

        // One row per invoice line joined to its header, ordered by tranid. Lines whose entity or
        // item row is missing are left out. The tax code comes from the customer, not the
        // transaction. Memorized and deleted invoices are excluded.
        return db.query("transactions t " +
                        " inner join entity c on c._id=t.entity" +
                        " inner join transactionlines tl on t._id=tl.parent" +
                        " inner join item i on i._id=tl.item" +
                        " left outer join project p on p._id=t.tranproject" +
                        " left outer join taxcode tax on tax._id=c.taxcode" +
                        " left outer join status s on s._id=t.transtatus" +
                        " left outer join status ps on ps._id=p.pr_status"
                ,
                new String[]{
                        "entityid",
                        "entityexternalid",
                        "entityexternalid_2",
                        "c.istaxable",
                        "c._id as CUSTOMER_ID ",
                        "pr_name",
                        "pr_desc",
                        "pr_startdate",
                        "pr_enddate",
                        "pr_status",
                        "pr_extid",
                        "pr_extid_2",

                        "p._id as PROJECT_ID ",
                        "tax."+ "name as TAXNAME ",
                        "tax_extid",
                        "tax_extid_2",

                        "itemid",
                        "item_externalid",
                        "item_externalid_2",
                        "itemtype",
                        "i._id as ITEM_ID ",

                        "s.type",
                        "ps.statextid as PROJ_STATUS",
                        "amount",
                        "quantity",
                        "memo",
                        "taxamt",
                        "grossamt",
                        "tl.rate",
                        "tl._id as TRANLINE_ID ",

                        "trantaxrate",
                        "trantaxamt", //Tax
                        "tranamount", //Total amount
                        "tranmemo", //Memo
                        "trandate",
                        "tranduedate",
                        "tranno",
                        "tranid",
                        "billaddress",
                        "shipaddress",
                        "t._id as TRAN_ID "

                },
                "trantype in (?) and tranmemorize!=1 and " +
                        "trancompany=?  and t.del!=1",
                new String[] { "invoice", companyId+""},
                null, null, "tranid");

    }



    public Cursor queryNote(long id) {

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("notes",
                new String[]{"_id", "date", "refid",
                        "reftype", "note", "notetype",
                        "ispublic"},
                "_id=" + id + " and del!=1", null, null,
                null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor queryTransactionPayment(long id) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("transactions left outer join paymethod on " +
                        "(transactions.paymethod=paymethod._id) ",
                new String[]{"transactions._id as _id",
                    "paymethod._id as PAYMETHOD_ID",
                    "name",
                    "trandate",
                    "entity",
                    "paymethod",
                    "tranamount",
                    "tranid",
                    "tranno",
                    "linkid",
                    "tranmemo",
                    "trantype"},
                "transactions._id=" + id + " and " +
                        "transactions.del!=1", null, null,
                null, null);
        cursor.moveToFirst();
        return cursor;

    }
    /**
     * Removes every preference whose key begins with the recent-records prefix for this company,
     * committing each removal separately.
     */
    public void clearRecentRecords(long company){
        Map<String, ?> all = prefs.getAll();
        for(String key : all.keySet()){
            if(key.startsWith("recentrec_co_idx_" + company + "_")){
                prefs.edit().remove(key).commit();
            }
        }
    }

    /**
     * Statement-group preferences (the stmt_* keys the statement templates save) as a key-to-value
     * map; a later row with the same key replaces an earlier one. isempty is added last, "false"
     * when any row exists and "true" otherwise, and it overwrites a stored key of that name.
     */
    public Map<String, String> loadPreferenceMap(long companyId) {

        SQLiteDatabase db = getDatabase();

        Map<String, String> map = new HashMap<>();
        Cursor curPrefs = db.query("prefs",
                new String[]{"_id", "p_group",
                        "p_key", "p_label",
                        "p_value"},
                "p_group=" + PrefGroup.STATEMENT
                        + " and p_co=" + companyId
                        + " and del!=1",
                null, null, null, null);
        if (curPrefs.moveToFirst()) {

            int rows = curPrefs.getCount();

            for (int i = 0; i < rows; i++) {
                curPrefs.moveToPosition(i);
                String key = AppUtils.getStringColumn(curPrefs, "p_key");
                String value = AppUtils.getStringColumn(curPrefs, "p_value");

                map.put(key, value);
            }
            map.put("isempty", "false");
        }else{
            map.put("isempty", "true");
        }
        curPrefs.close();
        return map;
    }
    /**
     * Returns false without touching the database when external storage is unavailable. helper
     * must already exist, since it is closed without a null check. The current file is closed
     * before the copy overwrites it. The database is then reopened from appDBPath and deleteAll
     * runs even when the copy failed; only the copy result is returned.
     */
    public boolean restoreFromBackup(File appDBPath, File filepath) {
        if (!AppUtils.isExternalStorageAvailable()) {
            return false;
        }
        helper.close();

        boolean success = AppUtils.copyFile(filepath, appDBPath);

        helper = new DatabaseHelper(context, "mobilebiz");
        database = helper.openDatabaseFile(appDBPath);
        deleteAll();

        return success;
    }

    /**
     * Open amount of a transaction against its linked vendor payments. The paid sum is rounded
     * half-even to cents, the total is rounded the same way, and the difference is rounded to
     * cents again. For example, a total of 100 with payments 40.25 and 19.50 gives 100.00 - 59.75
     * = 40.25. Returns 0 when the transaction row is not found, which is also the result for a
     * fully paid one.
     */
    public double computeOutstandingBalance(long tranId) {
        BigDecimal paid = BigDecimal.ZERO;
        double totalPaid = 0;

        Cursor cursorPayments = queryVendorPayments(tranId);
        if (cursorPayments.moveToFirst()) {
            int count = cursorPayments.getCount();
            for (int i = 0; i < count; i++) {
                cursorPayments.moveToPosition(i);

                BigDecimal bd = new BigDecimal(cursorPayments.getDouble(cursorPayments.getColumnIndex("tranamount")));
                paid = paid.add(bd);
            }
            totalPaid = paid.setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
        }
        cursorPayments.close();


        Cursor invoice = queryTransactionDetails(tranId);

        BigDecimal invoiceAmt;
        double transactionTotal = 0;

        if (invoice.moveToFirst()) {
            // The double goes through its string form, so the BigDecimal holds the printed value
            // rather than the binary expansion before it is rounded to cents.
            invoiceAmt = new BigDecimal(invoice.getDouble(invoice.getColumnIndex("tranamount")) + "");
            BigDecimal totalDue = new BigDecimal("" + invoiceAmt);
            BigDecimal bdTotalDue = totalDue.setScale(2, BigDecimal.ROUND_HALF_EVEN);
            transactionTotal = bdTotalDue.doubleValue();

            double amount = transactionTotal;

            double openBalance = amount - totalPaid;
            openBalance = AppUtils.roundToCents(openBalance);
            return openBalance;
        }
        invoice.close();
        return 0;
    }


    /**
     * Same arithmetic as computeOutstandingBalance, but the paid sum comes from customer payments
     * linked to the invoice. With no payments the whole rounded total is returned; with no invoice
     * row, 0.
     */
    public double computeOpenBalance(long invoiceId) {

        BigDecimal paid = BigDecimal.ZERO;
        double totalPaid = 0;

        Cursor cursorPayments = getCustomerPayments(invoiceId);
        if (cursorPayments.moveToFirst()) {
            int count = cursorPayments.getCount();
            for (int i = 0; i < count; i++) {
                cursorPayments.moveToPosition(i);

                BigDecimal bd = new BigDecimal(cursorPayments.getDouble(cursorPayments.getColumnIndex("tranamount")));
                paid = paid.add(bd);

            }
            totalPaid = paid.setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
        }
        cursorPayments.close();


        Cursor invoice = queryTransactionDetails(invoiceId);

        BigDecimal invoiceAmt;
        double invoiceTotal = 0;

        if (invoice.moveToFirst()) {
            // The double goes through its string form, so the BigDecimal holds the printed value
            // rather than the binary expansion before it is rounded to cents.
            invoiceAmt = new BigDecimal(invoice.getDouble(invoice.getColumnIndex("tranamount")) + "");
            BigDecimal totalDue = new BigDecimal("" + invoiceAmt);
            BigDecimal bdTotalDue = totalDue.setScale(2, BigDecimal.ROUND_HALF_EVEN);
            invoiceTotal = bdTotalDue.doubleValue();

            double amount = invoiceTotal;

            double openBalance = amount - totalPaid;
            openBalance = AppUtils.roundToCents(openBalance);
            return openBalance;
        }
        invoice.close();

        return 0;
    }




    /**
     * Copies the estimate into a new invoice and returns its id. When term days are present, the
     * invoice is saved again through insertTransaction with its type, date and term days. The
     * estimate is then saved with the status for type 8. Each side gets a note naming the other,
     * and attachments and notes are copied across.
     */
    public long convertEstimateToInvoice(long companyId, long tranId) {
        long newId = copyTransaction(companyId,tranId, "estimate", "invoice",true,false);

        Cursor cursor = queryTransactionDetails(newId);
        String tranno = AppUtils.getStringColumn(cursor, "tranid");
        String terms = AppUtils.getStringColumn(cursor, "termdays");
        String tranDate = AppUtils.getStringColumn(cursor, "trandate");



        if(AppUtils.isNotBlank(terms)) {
            ContentValues values = new ContentValues();
            values.put("_id", newId);
            values.put("trantype", "invoice");
            values.put("trandate", tranDate);
            values.put("trantermdays", terms);
            insertTransaction(values);
        }


        ContentValues values = new ContentValues();
        values.put("_id", tranId);
        values.put("trantype", "estimate");
        int statusId = getStatusId(companyId, 8);
        values.put("transtatus", statusId);
        insertTransaction(values);

        // tranno was read from the new record, so this note carries the invoice's own number.
        String expandTranId = expandTranId(tranno, "invoice", newId);
        addNote("Converted to "+expandTranId, tranId, "estimate", companyId);

        String originalInvId = getTransactionField(tranId, "tranid");
        String createdFromInvNo = expandTranId(originalInvId, "estimate", tranId);
        addNote("Created from "+createdFromInvNo, newId, "invoice", companyId);

        copyAttachments(companyId, "estimate",tranId, "invoice",newId);
        copyNotes(companyId, "estimate", tranId, "invoice", newId);

        return newId;
    }

    /**
     * Same steps as convertEstimateToInvoice, with a cash sale as the target.
     */
    public long convertEstimateToCashSale(long companyId, long tranId) {
        long newId = copyTransaction(companyId, tranId, "estimate", "cashsale", true, false);

        Cursor cursor = queryTransactionDetails(newId);
        String tranno = AppUtils.getStringColumn(cursor, "tranid");
        String terms = AppUtils.getStringColumn(cursor, "termdays");
        String tranDate = AppUtils.getStringColumn(cursor, "trandate");


        if(AppUtils.isNotBlank(terms)) {
            ContentValues values = new ContentValues();
            values.put("_id", newId);
            values.put("trantype", "cashsale");
            values.put("trandate", tranDate);
            values.put("trantermdays", terms);
            insertTransaction(values);
        }


        ContentValues values = new ContentValues();
        values.put("_id", tranId);
        values.put("trantype", "estimate");
        int statusId = getStatusId(companyId, 8);
        values.put("transtatus", statusId);
        insertTransaction(values);

        String expandTranId = expandTranId(tranno, "cashsale", newId);
        addNote("Converted to "+expandTranId, tranId, "estimate", companyId);

        String tranIdEstimate = getTransactionField(tranId, "tranid");
        String createdFromInvNo = expandTranId(tranIdEstimate, "estimate", tranId);
        addNote("Created from "+createdFromInvNo, newId, "cashsale", companyId);

        copyAttachments(companyId, "estimate",tranId, "cashsale",newId);
        copyNotes(companyId, "estimate", tranId, "cashsale", newId);



        return newId;
    }


    /**
     * Returns 0 when the memorized record is missing.
     */
    public long getMemorizedRefId(long memId) {

        long refId = 0;

        Cursor cursor = queryMemorize(memId);

        if (cursor.moveToFirst()) {
            refId = AppUtils.getLongColumn(cursor,
                    "mem_refid");
        }
        cursor.close();
        return refId;
    }

    /**
     * Points this object at another database file. helper must already exist, since it is closed
     * without a null check. Returns true only when the new handle is open.
     */
    public boolean switchDatabase(File f){
        helper.close();

        helper = new DatabaseHelper(context, "mobilebiz");
        database = helper.openDatabaseFile(f);
        return database != null && database.isOpen();
    }

    public ArrayList<OptionItem> listProjects(long company) {
        return queryCustomFields(new String[]{"project"},6,company);
    }
    public ArrayList<OptionItem> listCustomersAndVendors(long company) {
        return queryCustomFields(new String[]{"customer", "vendor"}, 3, company);
    }
    public ArrayList<OptionItem> listItems(long company) {
        return queryCustomFields(new String[]{"item"}, 4, company);
    }
    public ArrayList<OptionItem> listCompanies(long company){
        return queryCustomFields(new String[]{"company"}, 7, company);
    }

    /**
     * Pending and closed lists share the same types and differ only in the number passed to
     * queryCustomFields.
     */
    public ArrayList<OptionItem> listPendingTransactions(long company){
        return queryCustomFields(new String[]{
                        "estimate","salesorder","cashsale","invoice",
                        "purchaseorder","itemreceipt","vendorbill"
                },
                1, company);
    }

    public ArrayList<OptionItem> listClosedTransactions(long company){
        return queryCustomFields(new String[]{
                        "estimate","salesorder","cashsale","invoice",
                        "purchaseorder","itemreceipt","vendorbill"
                },
                2, company);
    }

    /**
     * pl_company always comes from settings.getUserId(), replacing any value passed in. The result
     * is the new row id, or -1 when the insert fails.
     */
    public long insertPriceLevel(ContentValues values, CompanySettings settings) {
        stampUser("pricelevel", values);
        values.put("pl_company", settings.getUserId());
        SQLiteDatabase db = getDatabase();
        long id = db.insert("pricelevel", null, values);
        return id;
    }



	public Cursor findTaxCodes(CompanySettings settings, String filterBy) {
        String selection = "taxcompany=" + settings.getUserId() + " and del!=1";
        if (!AppUtils.isBlank(filterBy)) {
            // The filter is escaped before being spliced into the LIKE patterns. It matches on
            // either name or displayname, and stays ANDed with the company and deleted checks.
            filterBy = AppUtils.escapeSql(filterBy);
            // the name filter stays inside the company / deleted filter
            selection = selection + " and (name LIKE '%"
                    + filterBy + "%' OR displayname LIKE '%"+filterBy+"%') ";
        }
        // TAXNAME_RATE joins name and rate. For example, name "GST" with rate 5 gives "GST 5%".
        String[] columns=new String[] {"_id", "displayname", "name||' '||rate||'%' as TAXNAME_RATE", 
                "name", "rate"};
        // Codes with istax1 set are listed first, then by name.
        Cursor cursor = getDatabase().query("taxcode", columns, selection, null, null, null, "istax1 desc , name asc");
        if (cursor != null) {
            // The cursor is returned already moved to its first row. On an empty result,
            // moveToFirst returns false and callers must check before reading.
            cursor.moveToFirst();
        }
        return cursor;
    }

 public String getTransactionType(long transactionId) {
        Cursor cursor = getDatabase().query("transactions", new String[] {"trantype"}, "_id="
                + transactionId + " and del!=1", null, null, null, null);
        // Returns null when the transaction is missing or deleted.
        if (cursor.moveToFirst()) {
            String tranType = AppUtils.getStringColumn(cursor, "trantype");           
            return tranType;
        }
        return null;
    }

	public SequenceFormatter findEntity(String val, long company) {
        return getTransactionNumbering(val, company);
    }

    public boolean hasItemsInCategory(long id) {
        Cursor cursor = getDatabase().query("item", new String[] {"_id"},
                "category=" + id + " and del!=1", null, null, null, null);
        // Only non-deleted items count.
        return cursor.getCount() > 0;
    }

    public boolean updateEntity(ContentValues initValues) {
    	// The values must hold _id. If it is missing, getAsLong gives null and unboxing it into
    	// long throws a NullPointerException. It is read before prepareEntityValues runs.
    	long rid=initValues.getAsLong("_id");
        prepareEntityValues(initValues);
        return getDatabase().update("entity", initValues, "_id=" + rid, null) > 0;
    }

    
    public boolean hasCompanySid(long companyId) {
        Cursor companies = getDatabase().query("company", new String[] {"co_sid"}, "_id="
                + companyId, null, null, null, null);
        if (companies.moveToFirst()) {
            String val = AppUtils.getStringColumn(companies, "co_sid");
            // A blank co_sid counts as having none.
            if (AppUtils.isNotBlank(val)) {
                return true;
            }
        }
        return false;
    }

	public boolean updateItem(ContentValues values){
		 normalizeItemValues(values);
		 // The values must hold _id. If it is missing, unboxing the null Long throws a
		 // NullPointerException.
		 long rid=values.getAsLong("_id");
		 stampUser("item", values);
		 return getDatabase().update("item", values, "_id=" + rid, null) > 0;		 
	}

	
	/**
	 * True when at least one transaction of type 2 references rid.
	 */
	public boolean hasLinkedRecordsType2(long rid) {		
		return countTransactionsByType(rid, 2)>0;
	}

    public boolean updatePayMethod(ContentValues initValues){
		 stampUser("paymethod", initValues);
    	 long rid=initValues.getAsLong("_id");
		 return getDatabase().update("paymethod", initValues, "_id=" + rid, null) > 0;			 
	}

	
    /**
     * True when at least one transaction of type 1 references rid.
     */
    public boolean hasLinkedRecordsType1(long rid) {		
		return countTransactionsByType(rid, 1)>0;
	}

	
	 public long findEntityId(long companyId, long vendorId) {
	        Cursor query = getDatabase().query("entity", new String[] {
	                "_id", "entityid"
	        }, "entitycompany=" + companyId + " and contactid=" + vendorId + " and del!=1", null, null, null, null);
	        // Returns 0 when no live entity matches.
	        long id = 0;
	        if (query.moveToFirst()) {
	            id = AppUtils.getLongColumn(query, "_id");
	        }
	        query.close();
	        return id;
	    }

	
	 public boolean isEntityEditable(long entityId){
			// The default device may edit any entity. Any other device may edit only entities with
			// isp=1 or whose cby is in the role email list spliced into the IN clause.
			if (SyncDeviceMatcher.isDefaultDevice(context))
				return true;
			else {
				String roleEmp= SynchManager.getRoleEmail(context);
				String qry="_id=" + entityId 
		    					+ " and ( isp=1 OR cby in ("+roleEmp+") )";	
			Cursor c = getDatabase().query("entity", new String[] {"isp","cby"},qry, null, null, null, null);
			if (c.moveToFirst())
				return true;
			else
				return false;
			}
			
		}

	
    public boolean updatePriceLevel(ContentValues initValues){
		 stampUser("pricelevel", initValues);
    	 long rid=initValues.getAsLong("_id");
		 return getDatabase().update("pricelevel", initValues, "_id=" + rid, null) > 0;			 
	}

    
    public Date[] getTransactionDateRange(long comp){    
        // Statuses of types 1 and 3 are left out of the range.
        String notSt = AppUtils.joinList(getStatusIdsByType(comp, new int[] {1, 3}),",");
        // On a special device, the join to employee limits the range to transactions created by
        // the role's employee.
        boolean isModuleAccessed=SyncDeviceMatcher.isSpecialDevice(context);
        // Both slots stay null when no transaction matches, because min and max then come back
        // empty.
        Date[] dt= new Date[2];
        String query = " select   max(t.trandate) as max,  min(t.trandate) as min  from transactions t "
        +(isModuleAccessed?" inner join employee e on t.cby = e.emp_sid ":"")
        +" where   \tt.del = 0 and   \tt.trancompany = ? and  \tt.trantype in ('invoice', 'cashsale') and    t.transtatus not in ("
        +notSt+") ";		

        if (isModuleAccessed){
			String roleEmp= SynchManager.getRoleEmail(context);
			// A blank role value becomes -1 so the appended clause still ends in a value and the
			// SQL stays well-formed.
			if (!AppUtils.isNotBlank(roleEmp))	        
			     roleEmp="-1";
		     query=query + " and e.emp_sid = "+roleEmp ;
			}

        // The company id is bound as an argument rather than spliced into the SQL.
        String[] args={""+comp};
        Cursor cursor=getDatabase().rawQuery(query, args);
		if (cursor.moveToFirst()){
			Calendar min=null, max=null;
            min=AppUtils.getDateCalendarColumn(cursor,"min");
            max=AppUtils.getDateCalendarColumn(cursor,"max");
            if (min!=null)
            	dt[0]=min.getTime();
            if (max!=null)
            	dt[1]=max.getTime();
			}
		cursor.close();
		return dt;

    }

    
    public Cursor findCustomerDetails(long customerId, long comp){		
		ArrayList<String> ar=new ArrayList<String>();	
		// Custom field column labels come first in the projection, ahead of the fixed columns.
		ArrayList<OptionItem> optItems=listCustomersAndVendors(comp);
		for (int i=0;i<optItems.size();i++){
			ar.add(optItems.get(i).getLabel());
		}
		ar.add("cust._id");
		ar.add("entityid");
		ar.add("email");
		ar.add("phone");
		ar.add("contactid");
		ar.add("iscompany");
		ar.add("iscustomer");
		ar.add("isvendor");
		ar.add("istaxable");
		ar.add("taxrate");
		ar.add("taxcode");
		ar.add("custprice");
		ar.add("terms");	
		ar.add("termdays");	

		ar.add("addr1");
		ar.add("addr2");
		ar.add("city");
		ar.add("state");
		ar.add("country");
		ar.add("zip");
		ar.add("billto");
		ar.add("entityexternalid");
		ar.add("cust.lastupdated");
		ar.add("cust.datecreated");
		ar.add("cust.isp");
		ar.add("entityexternalid");
		ar.add("pl_name");	
		ar.add("pl_pct");	
		ar.add("t_name");	
		ar.add("t_days");	
		ar.add("t_desc");	
		ar.add("name");	
		ar.add("displayname");	
		ar.add("rate");
		ar.add("taxcode._id as TAXCODE_ID");
		ar.add("e_add.emp_empid as CREATEDBY");
		ar.add("e_edit.emp_empid as LASTUPDATEDBY");
		
		// Outer joins keep the customer row when its tax code, price level, terms or
		// creator/editor employee is absent; those columns then read null.
		String table="entity cust "
			+ " LEFT OUTER JOIN taxcode ON (taxcode = taxcode._id) "
			+ " LEFT OUTER JOIN pricelevel pl ON (custprice = pl._id) "
			+ " LEFT OUTER JOIN terms pt ON (terms = pt._id) "
			+ " LEFT OUTER JOIN employee e_edit ON (e_edit._id = cust.uby) "
			+ " LEFT OUTER JOIN employee e_add ON (e_add._id = cust.cby) "
		;
		String where="cust._id=" + customerId + " and cust.del!=1";
		Cursor cursor = getDatabase().query(table,(String[])ar.toArray(new String[ar.size()]), where, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
    }

    
    /**
     * Flips rpt_summarycount and returns the new value. Returns false and writes nothing when the
     * report does not exist.
     */
    public boolean toggleSummaryCount(long rid){
    	Cursor c= getReport(rid);
    	boolean val=false;
		if (c.moveToFirst()){
			val=AppUtils.getBooleanColumn(c,"rpt_summarycount");
			int v=val==true?1:0;
			ContentValues values= new ContentValues();
			values.put("_id", rid);
			v=v==1?0:1;
			AppUtils.booleanToInt(v==1);
			values.put("rpt_summarycount", v);
			stampUser("report", values);
			getDatabase().update("report", values, "_id=" + rid, null);
			val=!val;	
		}
		c.close();
		return val;
    	
    }


	public boolean updateTaxCode(ContentValues initValues){
		stampUser("taxcode", initValues);
    	long rid= initValues.getAsLong("_id");
		stampUser("taxcode", initValues); 	
		return getDatabase().update("taxcode", initValues, "_id=" + rid, null) > 0;							 
	}

	 
    /**
     * Flips rpt_dboard and returns the new value. Returns false and writes nothing when the report
     * does not exist.
     */
    public boolean toggleDashboard(long rid){
    	Cursor c= getReport(rid);
    	boolean val=false;
		if (c.moveToFirst()){
			val=AppUtils.getBooleanColumn(c,"rpt_dboard");
			int v=val==true?1:0;
			ContentValues values= new ContentValues();
			values.put("_id", rid);
			v=v==1?0:1;
			AppUtils.booleanToInt(v==1);
			values.put("rpt_dboard", v);
			stampUser("report", values);
			getDatabase().update("report", values, "_id=" + rid, null);
			val=!val;	
		}
		c.close();
		return val;
    }

  
    public boolean updateItemPicture(long rid, String pictureURL) {
        // A non-blank URL is converted by toLinkUrl. A blank one is stored as given, which
        // replaces the current picture value.
        if(AppUtils.isNotBlank(pictureURL)) pictureURL=AppUtils.toLinkUrl(pictureURL);
        ContentValues values= new ContentValues();
        values.put("_id", rid);
        values.put("itempicurl", pictureURL);
        stampUser("item", values);
        return getDatabase().update("item", values, "_id=" + rid, null) > 0;
  }

        
    /**
     * Exports every section into one JSON array, in a fixed order. Each exporter gets the running
     * row total of the sections before it, so reordering the calls changes the count each section
     * starts from. Returns null when no section appended anything.
     */
    public String exportSyncData(long lastsync) {
        String rid="_id";

        HashMap<String,String> keys=new HashMap<String,String>();
        keys.put("_id",rid);            
        keys.clear();
        keys.put("_id",rid);
            
        JSONArray jsonArray = new JSONArray();

        try {
            File outputFile = SynchManager.getDownloadCacheFile(context);
            FileWriter fw=new FileWriter(outputFile);
                
            Cursor c=queryCompanies();
            ArrayList<Long> companyIds=new ArrayList<Long>();
            if (c.moveToFirst()){
                for (int i=0;i<c.getCount();i++){
                	c.moveToPosition(i);
                    long id= AppUtils.getLongColumn(c,"_id");
                    companyIds.add(id); 
                }       
            }
            c.close();           
                
            long rowCount = 0;
            long count = 0;
            count=exportCustomFields(lastsync, keys, rowCount, jsonArray, fw);
            rowCount += count;
            count=exportCompany(lastsync, keys, rowCount, jsonArray, fw, companyIds);                
            rowCount += count;    
            count=exportCustomFieldLinks(lastsync, keys, rowCount, jsonArray, fw);
            rowCount += count;
            count=exportCompanyFieldLinks(lastsync, keys, rowCount, jsonArray, fw);
            rowCount += count; 
        	rowCount += exportCategories(lastsync, keys, rowCount, jsonArray, fw);            		
        	rowCount += appendPrefs(lastsync, keys, rowCount, jsonArray, fw);  
        	rowCount += exportTaxcodes(lastsync, keys, rowCount, jsonArray, fw);  
        	rowCount += appendPriceLevelSync(lastsync, keys, rowCount, jsonArray, fw);  
        	rowCount += exportStatuses(lastsync, keys, rowCount, jsonArray, fw);  
        	rowCount += appendPaymethods(lastsync, keys, rowCount, jsonArray, fw);  
        	rowCount += appendTranNumbers(lastsync, keys, rowCount, jsonArray, fw);  
        	rowCount += addTerms(lastsync, keys, rowCount, jsonArray, fw);   
        	rowCount += appendReportSync(lastsync, keys, rowCount, jsonArray, fw);
        	rowCount += addEmailTemplates(lastsync, keys, rowCount, jsonArray, fw);      	
        	rowCount += exportEntities(lastsync, keys, rowCount, jsonArray, fw, companyIds);                
            rowCount += exportItems(lastsync, keys, rowCount, jsonArray, fw, companyIds);
            rowCount += exportProjects(lastsync, keys, rowCount, jsonArray, fw, companyIds);
            rowCount += collectTransactions(lastsync, keys, rowCount, jsonArray, fw, companyIds);   
            rowCount += addTransactionLines(lastsync, keys, rowCount, jsonArray, fw, companyIds);  
            rowCount += appendNotes(lastsync, keys, rowCount, jsonArray, fw); 
            rowCount += exportAttachments(lastsync, keys, rowCount, jsonArray, fw);            
            rowCount += exportMemorizedTransactions(lastsync, keys, rowCount, jsonArray, fw);
            // The memorize log is last, so its count is not added to rowCount; nothing reads the
            // total after this call.
            appendMemorizeLogSync(lastsync, keys, rowCount, jsonArray, fw);

        } catch (IOException io) {
            io.printStackTrace();            
        } 
    
        return ((jsonArray.length() > 0) ? jsonArray.toString() : null);
    }

    
 
    
    /**
     * Returns null unless at least one pending transaction exists. The pending number series are
     * looked up only inside that branch, so on their own they never produce output.
     */
    public JSONObject buildPendingTransactionsJson(long lastsync) { 
    	JSONObject routines=new JSONObject();
		try {
	    
	    	//get pending transactions (transaction number missing)
	        Cursor cursor=getDatabase().query("transactions t inner join company c on c._id=trancompany",  
	        		new String[] { "t._id", "tranid", "trantype", "co_name", "co_sid"}, 
	                "(tranno is null OR tranno is '-1' OR tranno is '' ) and tranmemorize!=1 and t.del!=1", 
	                null, null, null,"t._id asc");
	        if (cursor.moveToFirst()){
	        	JSONArray tnxs=new JSONArray();
	        	for (int i=0;i<cursor.getCount();i++){
	        		cursor.moveToPosition(i);
	        		String tranNo="";
	                String tranId= AppUtils.getStringColumn(cursor,"_id");
	                String tranType= AppUtils.getStringColumn(cursor,"trantype");
	                String tranSid= AppUtils.getStringColumn(cursor,"tranid");
	                String compName= AppUtils.getStringColumn(cursor,"co_name");
					String compSid= AppUtils.getStringColumn(cursor,"co_sid");
					JSONObject t=new JSONObject();
					t.put("_id", tranId);
					t.put("tranid", tranSid);
					// tranno is always sent as an empty string for pending rows.
					t.put("tranno", tranNo);
					t.put("trantype", tranType);
					t.put("co_name", compName);						
					t.put("co_sid", compSid);
					tnxs.put(t);
	        	}  
	        	routines.put("tnxs", tnxs);
	        
		        //get pending numbers (tranno_sid missing)
		        String[] fields = new String[] {
		                "_id", 
		                "company", 
		                "nextno", 
		                "override", 
		                "digitfiller", 
		                "interval",
		                "mindigits",
		                "prefix",
		                "suffix",
		                "tranno_sid"};
		        // Only number series changed after lastsync that still have no tranno_sid are
		        // sent, oldest change first.
		        cursor = getDatabase().query("trannumbers", fields, "lastupdated>"+lastsync + " and tranno_sid is null", null, null, null,"lastupdated");
		        if (cursor.moveToFirst()){
		        	JSONArray trannos=new JSONArray();
		        	for (int i=0;i<cursor.getCount();i++){
		        		cursor.moveToPosition(i);
		        		JSONObject n=new JSONObject();
		        		// The JSON _id carries tranno_sid, not the local row _id.
		        		n.put("_id", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"tranno_sid")));
		        		n.put("override", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"override")));
		        		n.put("digitfiller", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"digitfiller")));
		        		n.put("interval", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"interval")));
		        		n.put("mindigits", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"mindigits")));
		        		n.put("prefix", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"prefix")));
		        		n.put("suffix", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"suffix")));
		        		n.put("tranno_sid", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"tranno_sid")));
		        		n.put("company", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"company")));
		        		trannos.put(n);
		        	}  
		        	routines.put("nos", trannos);
		        }
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return routines.length()>0?routines:null;
   }

    
	public Cursor findCustomerInvoices(long companyId){		
		
		// One row per customer with a non-memorized sales transaction in this company; distinct
		// removes repeats from multiple transactions.
		String whereClause="trantype IN ('cashsale','salesorder','invoice','estimate')  and iscustomer=1 and tranmemorize!=1  and trancompany=" + companyId+ " and cust.del!=1";

        boolean isModuleAccessed=SyncDeviceMatcher.isSpecialDevice(context);
		if (isModuleAccessed){
			String roleEmp= SynchManager.getRoleEmail(context);
			if (!AppUtils.isNotBlank(roleEmp))	        
			     roleEmp="-1";
				// On a special device, only customers from transactions created by the role's
				// employee are listed.
				whereClause=whereClause + " and emp.emp_sid = "+roleEmp ;
			}

		String countQuery= "select distinct cust._id as _id, entityid, email, iscompany, phone, istaxable, taxcode, taxrate, billto"
	 	+" from transactions tnx INNER JOIN entity cust ON (cust._id=entity) " +
	 			(isModuleAccessed?" inner join employee emp on tnx.cby = emp.emp_sid ":"")+
	 	" where "+whereClause +
	 	" order by entityid asc";
		Cursor cursor=getDatabase().rawQuery(countQuery, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    
    
    
	public void seedStatusValues(long companyid){
		// Each position in the returned status list gets statextid equal to its index, 0 to 5.
		// Entries past the sixth match no case and get only statexttype "qb".
		final int[] LOCK_STATUS_ID=new int[]{31,32,33,35,36,34};
		ArrayList<Integer> statusIds= getStatusIdsByType(companyid, LOCK_STATUS_ID);
		for (int i=0;i< statusIds.size();i++){
			
			int id=statusIds.get(i);
	        ContentValues values= new ContentValues();
			switch (i) {
		    case 0:
				values.put("statextid", 0);
		        values.put("statextid_2", "None");
				break;		
		    case 1:
				values.put("statextid", 1);
		        values.put("statextid_2", "Pending");
		        break;		
		    case 2:
				values.put("statextid", 2);
		        values.put("statextid_2", "Awarded");
		        break;		
		    case 3:
				values.put("statextid", 3);
		        values.put("statextid_2", "In progress");
		        break;		
		    case 4:
				values.put("statextid", 4);
		        values.put("statextid_2", "Closed");
		        break;		
		    case 5:
				values.put("statextid", 5);
		        values.put("statextid_2", "Not awarded");
		        break;
		    }

		    values.put("statexttype", "qb");
		    updateStatus(id, values);		
		}

}



public Cursor findAllByCompany(long companyId) {
    return  queryTerms(companyId,(String) null);
}



public Cursor findVendorsForPurchaseOrders(long companyId){		
	
	// One row per vendor with a non-memorized purchase order in this company.
	String whereClause="trantype IN ('purchaseorder')  and isvendor=1 and tranmemorize!=1  and trancompany=" + companyId
 	+ " and vend.del!=1";
	String countQuery= "select distinct vend._id as _id, entityid, email, iscompany, phone, istaxable, taxcode, taxrate, billto"
 	+" from transactions tnx INNER JOIN entity vend ON (vend._id=entity) " +
 	" where "+whereClause +
 	" order by entityid asc";

	Cursor cursor=getDatabase().rawQuery(countQuery, null);
    if (cursor != null) {
        cursor.moveToFirst();
    }
    return cursor;
}



	public Cursor findTransactionLines(long transactionId, long companyId){
		
		Cursor cursor;
		ArrayList<String> ar=new ArrayList<String>();
		// Type 4 item custom field columns are added to the projection first, then type 2
		// transaction custom fields.
		cursor=getCustomFields("item", 4,companyId);
		if (cursor.moveToFirst()){
	        for (int i=0;i<cursor.getCount();i++){
	                    cursor.moveToPosition(i);
	                    String label= AppUtils.getStringColumn(cursor,"cf_col");
	                    ar.add(label);                    
	        }       
		}
		cursor.close();
		
		  String[] obj=new String[]{
	        		"estimate",
	        		"salesorder",
	        		"cashsale",
	        		"invoice",
	        		"purchaseorder",
	        		"itemreceipt",
	        		"vendorbill"		        		
	        };
	        cursor = queryCustomFieldsFiltered(2, obj, null, true, companyId);
	        if (cursor.moveToFirst()){
		        for (int i=0;i<cursor.getCount();i++){
		                    cursor.moveToPosition(i);
		                    ar.add(AppUtils.getStringColumn(cursor,"cf_col"));                   
		        }       
			}
	        cursor.close();
	        // The line id is exposed both as TRANLINE_ID and as _id.
	        ar.add("transactionlines._id as TRANLINE_ID");
	        ar.add("transactionlines._id as _id");
	        ar.add("item._id as ITEM_ID");
	        ar.add("applydisc");	
	        ar.add("applydisc_ispct");	
			ar.add("itemid");
			ar.add("description");
			ar.add("barcode");
			ar.add("retailprice");
			ar.add("sku");
			ar.add("itemtype");
			ar.add("purchaseprice");
			ar.add("itemtaxcode");	
			ar.add("istaxable");
			ar.add("pricingunit");			
			ar.add("onhand");
			ar.add("availableqty");		
			ar.add("amount");
			ar.add("linecompany");
			ar.add("item");
			ar.add("itemcost");
			ar.add("discount");
			ar.add("discountpct");
			ar.add("discountrate");
			ar.add("grossamt");
			ar.add("memo");
			ar.add("quantity");
			ar.add("lineno");
		    ar.add("rate");
			ar.add("taxamt");
			ar.add("taxrate");			
			ar.add("tax2amt");
			ar.add("tax2rate");
			ar.add("itemprice");
			ar.add("itempricepct");
			ar.add("pl_name");
			ar.add("pl_pct");

			ar.add("name as CATEGORY_NAME");
			
			String table="transactionlines"
				+" INNER JOIN transactions ON (transactions._id=transactionlines.parent)" 			
				+" INNER JOIN item ON (item._id=transactionlines.item)" 
				+" LEFT OUTER JOIN category ON (category._id=item.category)" 
				+" LEFT OUTER JOIN pricelevel ON (pricelevel._id=transactionlines.itemprice) "
			;
			String where="transactions._id=" + transactionId + " and transactionlines.del!=1";
			// Lines come back in lineno order.
			cursor = getDatabase().query(table,(String[])ar.toArray(new String[ar.size()]), where, null, null, null, "lineno asc");
			cursor.moveToFirst();
			return cursor;
	}

 
public Cursor findInvoicesForEntity(long companyId,long customerId){		
	
	// Only invoices and cash sales whose status is of type 5, 4, 12 or 11 are returned, oldest
	// date first.
	String whereClause="trancompany=" + companyId+ " and tranmemorize!=1 and entity=" + customerId
		+" and trantype in ('invoice','cashsale') and transtatus in (" + getStatusId(companyId, 5) 
		+ "," + getStatusId(companyId, 4) + "," 
		+ getStatusId(companyId, 12) 
		+ "," + getStatusId(companyId, 11) 
		+ ") and t.del!=1";

    boolean isModuleAccessed=SyncDeviceMatcher.isSpecialDevice(context);
	if (isModuleAccessed){
		String roleEmp= SynchManager.getRoleEmail(context);
		if (!AppUtils.isNotBlank(roleEmp))	        
		     roleEmp="-1";
			whereClause=whereClause + " and e.emp_sid = "+roleEmp ;
		}
	Cursor cursor=getDatabase().query("transactions t "+
			(isModuleAccessed?" inner join employee e on t.cby = e.emp_sid ":""), 
				new String[] {"t._id","trandate","tranid","tranamount"}, 
				whereClause, null, null, null,"trandate asc");
	cursor.moveToFirst();

	return cursor;
}

	


public double sumCustomerPayments(long companyId, long customerId){
	double total=0;
	// Sums non-memorized customer payments for one customer. On a special device, only payments
	// created by the role's employee are included.
	String whereClause="entity=" + customerId+ " and tranmemorize!=1 and trantype='customerpayment' and trancompany=" + companyId+" and t.del!=1";

    boolean isModuleAccessed=SyncDeviceMatcher.isSpecialDevice(context);
	if (isModuleAccessed){
		String roleEmp= SynchManager.getRoleEmail(context);
		if (!AppUtils.isNotBlank(roleEmp))	        
		     roleEmp="-1";
			whereClause=whereClause + " and e.emp_sid = "+roleEmp ;
		}

	Cursor cursor=getDatabase().query("transactions t "+
			(isModuleAccessed?" inner join employee e on t.cby = e.emp_sid ":""), 
	        new String[] {"sum(tranamount) "} ,whereClause, 
			null, null, null, null);
	if (cursor.moveToFirst()) {
		total=cursor.getDouble(0);
	}
	cursor.close();
	// The raw sum is rounded to cents before being returned.
	return AppUtils.roundToCents(total);	
	
}




	/**
	 * For every company this only calls clearRecentRecords; it deletes no other rows itself.
	 */
	public void deleteAll() {
		Cursor cursor= queryCompanies();
		if (cursor.moveToFirst()) {
			for (int i=0;i<cursor.getCount();i++) {
				cursor.moveToPosition(i);				
				long companyId = AppUtils.getLongColumn(cursor, "_id");		
				clearRecentRecords(companyId);	
			}			
		}
		cursor.close();
	}


	public void close() {
        database.close();
        helper.close();
    }

	
	
	/**
	 * One ContentValues is reused for the header and every line. Each pass replaces _id and stamps
	 * again, and whatever stampUser put for the header is also written to each line.
	 */
	private void markTransactionAndLinesModified(long tranId, long tranCompId) {
		ContentValues values = new ContentValues();
		values.put("_id", tranId);
		stampUser("transactions", values);
		getDatabase().update("transactions", values, "_id=" + tranId, null);			
		Cursor lines = getTransactionLines(tranId, tranCompId);
		for (int i=0; i<lines.getCount(); i++) {
			lines.moveToPosition(i);
			long lineid = AppUtils.getLongColumn(lines, "_id");
			values.put("_id", lineid);
			stampUser("transactionlines", values);
			getDatabase().update("transactionlines", values, "_id=" + lineid, null);
		}		
	}


	/**
	 * Recomputes the stored status of a saved transaction and of anything it pays. Nothing happens
	 * unless values carries an _id. Status numbers go through getStatusId, so each company's own
	 * status rows are used.
	 */
	private void adjustBalancesForTransaction(CompanySettings companySettings, ContentValues values) {
		Long id = values.getAsLong("_id");
		if (id != null) {
			String tranType = values.getAsString("trantype");
			Integer tranStatus = values.getAsInteger("transtatus");
			
			if(isInvoice(tranType) || isCashSale(tranType)) {
				Double tranAmount = values.getAsDouble("tranamount");
				tranAmount = tranAmount==null? 0.0 : tranAmount.doubleValue();
				
				if(isInvoice(tranType)) {
					updateStatus(companySettings.getUserId(), tranAmount, id.longValue());
				}else {
					updateStatusFromBalance(companySettings.getUserId(), tranAmount, id.longValue());
				}				
			}
			if(isPurchaseOrder(tranType)) {
				updatePurchaseOrderStatus(companySettings.getUserId(), id.longValue());				
			}
			if(isSalesOrder(tranType)) {
				int defaultStatus = getStatusId(companySettings.getUserId(), 14);
				// An explicit transtatus in values wins. Otherwise AppUtils picks the status from
				// the company settings, falling back to the company's status 14.
				int status = tranStatus != null ? tranStatus : AppUtils.getStatusOrder(companySettings, defaultStatus);				
				setTransactionStatus(id.longValue(), status);
			}
			if(isEstimate(tranType)) {
				int defaultStatus = getStatusId(companySettings.getUserId(), 7);				
				int status = tranStatus == null ? AppUtils.getDefaultQuoteStatus(companySettings, defaultStatus) : tranStatus;				
				setTransactionStatus(id.longValue(), status);
			}
			if(isCustomerPayment(tranType)) {			
				// A payment changes the status of the transaction it is linked to. The amount
				// passed on is that linked transaction's total, not the payment's own amount.
				long linkId = values.getAsLong("linkid");
				Cursor c = queryTransactionDetails(linkId);
				if (c.moveToFirst()) {							
					Double tranAmount = c.getDouble(c.getColumnIndex("tranamount"));
					String linktype = AppUtils.getStringColumn(c, "trantype");
					if (isInvoice(linktype)) {
						updateStatus(companySettings.getUserId(),
								tranAmount.doubleValue(), linkId);
					} else {
						updateStatusFromBalance(companySettings.getUserId(),
								tranAmount.doubleValue(), linkId);
					}					
				}				
			}
			if(isVendorPayment(tranType)) {			
				long linkId = values.getAsLong("linkid");
				Cursor c = queryTransactionDetails(linkId);
				if (c.moveToFirst()) {							
					Double tranAmount = c.getDouble(c.getColumnIndex("tranamount"));
					updateTransactionStatus2(companySettings.getUserId(),
							tranAmount.doubleValue(), linkId);
				}				
			}
		}
		
	}

	
	/**
	 * Fills in defaults and clears fields that do not apply to the item's type before the item is
	 * saved. When itemtype is blank, the def_itemtype preference is used, and "0" if that is
	 * unset.
	 */
	private void normalizeItemValues(ContentValues values){		
		if (AppUtils.isBlank(values.getAsString("itemtype"))) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);	
			values.put("itemtype", sharedPrefs.getString("def_itemtype", "0"));				
		}
		
		String itemtype = values.getAsString("itemtype");
		if(AppUtils.isNotBlank(itemtype)){
			// Integer.valueOf throws NumberFormatException if the stored type is not numeric.
			int itemTypeNumber = Integer.valueOf(itemtype);
			if (itemTypeNumber == 3 || itemTypeNumber == 5) {
				// reset the price and mark the item as not taxable
				values.put("retailprice", 0);
				AppUtils.booleanToInt(false);
				values.put("istaxable", 0);
				values.put("pricingunit", "");
			}
			
			// Only type 1 keeps stock figures and a barcode. Every other type has onhand and
			// availableqty forced to 0.
			if (itemTypeNumber != 1) {
				values.put("onhand", 0);
				values.put("availableqty", 0);
				values.put("barcode", "");
			}
		}
		String itemCompany = values.getAsString("itemcompany");
		String category = values.getAsString("category");
		//default the category
		Long companyCatId = findCategoryId(1, itemCompany);		
		// A category sent by the caller is never overwritten. The default is used only when the
		// category is blank and one is found.
		if(AppUtils.isBlank(category) && companyCatId != null) {
			values.put("category", companyCatId);
		}
		String itempicurl = values.getAsString("itempicurl");
		if (AppUtils.isNotBlank(itempicurl)) {
			itempicurl = AppUtils.toLinkUrl(itempicurl);
			values.put("itempicurl", itempicurl);
		}		
		stampUser("item", values);
	}

	
	/**
	 * True when at least one live cac row marks this custom field as applied for the given company
	 * id.
	 */
	public boolean isCustomFieldApplied(long customFieldId, long customerId){
		boolean bRet = false;
		String table = "cac";		
		String sql = "cac_custfield=" + customFieldId + " and cac_isapplied=1 and cac_company=" + customerId + " and del!=1";			
		Cursor cursor = getDatabase().query( table , new String[] {"cac_company"}, sql , null, null, null, null);
		if(cursor.moveToFirst()) {
			bRet = true;
		}
		cursor.close();
		return bRet;
	}

	
	/**
	 * The filter is escaped and then pasted into both LIKE patterns, so it matches anywhere in the
	 * name or description. The cursor comes back already positioned on the first row.
	 */
	public Cursor searchPriceLevels(CompanySettings companySettings, String filter){
		final String table = "pricelevel";//pricelevel
		String[] columns = new String[]{"_id", "pl_desc","pl_name", "pl_pct", "pl_iscustom", "pl_isbase"};
		String selection = "pl_company=" + companySettings.getUserId() + " and del!=1";
		if(!AppUtils.isBlank(filter)){
			filter = AppUtils.escapeSql(filter);			
			selection += " and (pl_name LIKE '%" + filter + "%' OR pl_desc LIKE '%" + filter + "%') ";					
		}		
		Cursor cur = getDatabase().query(table, columns, selection, null, null, null, "pl_pct asc");
		if(cur!=null){
			cur.moveToFirst();
		}
		return cur;
	}

	
	/**
	 * Adds up the quantity of this item across the lines of every live transaction linked to the
	 * sales order. Returns 0 when there are none.
	 */
	private double getTotalQuantity(long salesOrderId, long itemId) {
		String table = "transactionlines tl " + 
		               " inner join transactions t on t._id=tl.parent"; 
		String[] columns = new String[]{"sum(tl.quantity) as totalqty","tl.item"};
		String selection = "t.linkid=" + salesOrderId + " and tl.item=" + itemId + " and tl.del!=1";
		Cursor cur = getDatabase().query(table ,columns, selection, null, "tl.item", null, null);
		double qtyTotal = 0;
		if(cur.moveToFirst()) {
			qtyTotal = AppUtils.getDoubleColumn(cur, "totalqty");
 		}
		return qtyTotal;  
	}

	
	/**
	 * Copies the estimate into a new sales order and moves the estimate to the company's status 8.
	 * Both records get a note pointing at the other, and the estimate's attachments and notes are
	 * copied across.
	 */
	public long convertEstimateToSalesOrder(long companyId, long estimateTranId) {
		long newSalesOrderId = copyTransaction(companyId, estimateTranId, "estimate", "salesorder", true, false);
		Cursor c = queryTransactionDetails(newSalesOrderId);
		String srcTranId = AppUtils.getStringColumn(c, "tranid");
		String terms = AppUtils.getStringColumn(c, "termdays");
		String tranDateString = AppUtils.getStringColumn(c, "trandate");
		// The copy is saved again with its date and term days only when terms are present. That
		// way the terms-dependent fields are derived through insertTransaction.
		if(AppUtils.isNotBlank(terms)) {
			ContentValues csmValues = new ContentValues();
			csmValues.put("_id", newSalesOrderId);
			csmValues.put("trantype", "salesorder");			
			csmValues.put("trandate", tranDateString);
			csmValues.put("trantermdays", terms);
			insertTransaction(csmValues);
		}
		ContentValues estValues = new ContentValues();
		estValues.put("_id", estimateTranId);
		estValues.put("trantype", "estimate");
		estValues.put("transtatus", getStatusId(companyId, 8));
		insertTransaction(estValues);		
		String tranTitle = "Converted to " + expandTranId(srcTranId, "salesorder", newSalesOrderId);
		addNote(tranTitle, estimateTranId, "estimate", companyId);
		tranTitle = "Created from " + expandTranId(getTransactionField(estimateTranId, "tranid"), "estimate", estimateTranId);
		addNote(tranTitle, newSalesOrderId, "salesorder", companyId);
		copyAttachments(companyId, "estimate", estimateTranId, "salesorder", newSalesOrderId);
		copyNotes(companyId, "estimate", estimateTranId, "salesorder", newSalesOrderId);
		return newSalesOrderId;
	}

	
	/**
	 * Same steps as convertEstimateToSalesOrder, but the source sales order ends in the company's
	 * status 15.
	 */
	public long convertSalesOrderToCashSale(long companyId, long salesOrderId) {
		long newCashSaleId = copyTransaction(companyId, salesOrderId, "salesorder", "cashsale", true, false);
		Cursor c = queryTransactionDetails(newCashSaleId);
		String srcTranId = AppUtils.getStringColumn(c, "tranid");
		String terms = AppUtils.getStringColumn(c, "termdays");
		String tranDateString = AppUtils.getStringColumn(c, "trandate");
		if(AppUtils.isNotBlank(terms)) {
			ContentValues csmValues = new ContentValues();
			csmValues.put("_id", newCashSaleId);
			csmValues.put("trantype", "cashsale");			
			csmValues.put("trandate", tranDateString);
			csmValues.put("trantermdays", terms);
			insertTransaction(csmValues);
		}
		ContentValues values = new ContentValues();
		values.put("_id", salesOrderId);
		values.put("trantype", "salesorder");
		values.put("transtatus", getStatusId(companyId, 15));
		insertTransaction(values);		
		String tranTitle = "Converted to " + expandTranId(srcTranId, "cashsale", newCashSaleId);
		addNote(tranTitle, salesOrderId, "salesorder", companyId);
		tranTitle = "Created from " + expandTranId(getTransactionField(salesOrderId, "tranid"),"salesorder", salesOrderId);
		addNote(tranTitle, newCashSaleId, "cashsale", companyId);		
		copyAttachments(companyId, "salesorder", salesOrderId, "cashsale", newCashSaleId);		
		copyNotes(companyId, "salesorder", salesOrderId, "cashsale", newCashSaleId);
		return newCashSaleId;
	}


	public void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}


	public void beginTransaction() {
		getDatabase().beginTransaction();
	}


	public Cursor getEntity(long entityId) {
		String[] columns = new String[]{"_id", "entityid", "addr1", "addr2", "billto", "city", "entitycompany", "country", "email",
				"entityexternalid", "iscompany", "iscustomer", "istaxable", "isvendor", "phone", "contactid",
				"custprice", "state", "taxcode", "taxrate", "termdays", "terms", "entitytype"};
		Cursor cursor = getDatabase().query("entity", columns, "_id=" + entityId + " and del!=1", null, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}


	/**
	 * Copies the sales order into a new invoice and moves the order to the company's status 15.
	 * The order of these steps matters: the notes are written after the copy so that each one can
	 * name the other record's id.
	 */
	public long convertSalesOrderToInvoice(long companyId, long salesOrderId) {
		long invoiceId = copyTransaction(companyId, salesOrderId, "salesorder", "invoice", true, false);
		Cursor c = queryTransactionDetails(invoiceId);
		String srcTranId = AppUtils.getStringColumn(c, "tranid");
		String terms = AppUtils.getStringColumn(c, "termdays");
		String tranDateString = AppUtils.getStringColumn(c, "trandate");
		//Update the new transaction with the date and terms 
		if(AppUtils.isNotBlank(terms)) {
			ContentValues invValues = new ContentValues();
			invValues.put("_id", invoiceId);
			invValues.put("trantype", "invoice");			
			invValues.put("trandate", tranDateString);
			invValues.put("trantermdays", terms);
			insertTransaction(invValues);
		}
		ContentValues values = new ContentValues();
		values.put("_id", salesOrderId);
		values.put("trantype", "salesorder");
		values.put("transtatus", getStatusId(companyId, 15));
		insertTransaction(values);		
		String tranTitle = "Converted to " + expandTranId(srcTranId, "invoice", invoiceId);
		addNote(tranTitle, salesOrderId, "salesorder", companyId);
		tranTitle = "Created from " + expandTranId(getTransactionField(salesOrderId, "tranid"),"salesorder", salesOrderId);
		addNote(tranTitle, invoiceId, "invoice", companyId);
		//Now, copy any attachments to the new transaction
		copyAttachments(companyId, "salesorder", salesOrderId, "invoice", invoiceId);		
		copyNotes(companyId, "salesorder", salesOrderId, "invoice", invoiceId);
		return invoiceId;
	}

	
	public Cursor getTerms(long companyId) {
		return getDatabase().query("terms", new String[] {"_id", "t_desc","t_name", "t_days"}, "t_co=" + companyId + " and issystem!=1 and del!=1", null, null, null, "t_days asc");
	}

	
	public Cursor getReport(long reportId) {
		final String table = "report";
		String[] columns = new String[] {"_id","issystem", "rpt_criteria", "rpt_type", "isp", "rpt_parent", "rpt_summarycount",  "rpt_dboard", "rpt_title"};
		String selection = "_id="+reportId+" and del!=1";

		return getDatabase().query(table, columns, selection, null, null, null, null);
	}


	public Cursor getPriceLevels(CompanySettings companySettings) {
		return searchPriceLevels(companySettings, null);		
	}


	/**
	 * Soft-deletes the customer and its notes inside one database transaction. Rows that were
	 * never synced (no sid) are then removed outright. Returns false when no entity row matched
	 * the id.
	 */
	public boolean deleteCustomer(long entityId) throws NotFoundException {
		// Refused with NotFoundException when the customer is still referenced. Nothing is changed
		// in that case.
		if (!isEntityUnused(entityId)) {
			throw new NotFoundException("Cannot delete. This customer is used on other transactions.");
		} else {
			boolean delete = true;
			try {
				getDatabase().beginTransaction();
				int n = 0;

				// set any notes to deleted
				n = getDatabase().update("notes", loadValues("notes"), "refid=? and reftype in (?) ", new String[] { "" + entityId, "customer" });
				// get rid of any logically deleted and not synced notes
				n = getDatabase().delete("notes", "refid=? and reftype in (?) and note_sid is null", new String[] { "" + entityId, "customer" });

				// set any Entities to deleted
				n = getDatabase().update("entity", loadValues("entity"), "_id=" + entityId, null);
				if (n <= 0) {
					delete = false;
				}

				// Rows that already have an entity_sid stay as soft-deleted markers so that the
				// deletion can be synced.
				n = getDatabase().delete("entity", "_id=" + entityId + " and entity_sid is null", null);
				getDatabase().setTransactionSuccessful();
			} finally {
				getDatabase().endTransaction();
			}
			return delete;
		}
	}


	public boolean deleteItem(long itemId) throws NotFoundException {
		String table = "transactionlines";//transactionlines
		String selection = "item="+itemId+" and del!=1";
		String[] columns = new String[]{"sum (_id) "};
		// Deletion goes ahead only if this sum reads as zero, which is the case when no live
		// transaction line refers to the item.
		Cursor c = getDatabase().query(table, columns, selection, null, null, null, null);
		long dataCount = 0;
		boolean okToDelete = false;
		if(c.moveToFirst()){
			dataCount = c.getLong(0);
			if(dataCount==0){
				okToDelete=true;
			}
		}
		if(!okToDelete){
			throw new NotFoundException("Item is being used on transactions, cannot delete.");
		}
		
		table = "item";//item
		selection = "_id="+itemId;
		try {
			getDatabase().beginTransaction();
			//set any notes to deleted
			int n = getDatabase().update("notes", loadValues("notes"), "refid=? and reftype in (?)", new String[] {"" + itemId,"item"});
			//get rid of any logically deleted and not synced notes
			n = getDatabase().delete("notes", "note_sid is null and refid=? and reftype in (?)", new String[] {"" + itemId,"item"});
			//set item to deleted
			n = getDatabase().update(table, loadValues(table), selection, null);
			//get rid of any logically deleted and not synced items
			n = getDatabase().delete(table, selection + " and item_sid is null", null);
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
		}
		return true;
	}



	/**
	 * Soft-deletes the price level, then removes it physically if it was never synced. The result
	 * is true only when that physical delete removed a row, so a synced price level returns false
	 * even though it was marked deleted.
	 */
	public boolean deletePriceLevel(long priceLevelId) {
		boolean delete = false;		 
		try {
			getDatabase().beginTransaction();
			// set pricelevel to deleted
			int n = getDatabase().update("pricelevel", loadValues("pricelevel"), "_id=" + priceLevelId, null);
			// get rid of any logically deleted and not synced price levels
			n = getDatabase().delete("pricelevel", "_id=" + priceLevelId + " and pl_sid is null", null);
			if (n > 0) {
				delete = true;
			}
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
		}
		return delete;
	}

 

	/**
	 * Sums cashsale and invoice amounts for one customer, leaving out memorized transactions and
	 * the company's statuses 1 and 3. On a device matched by SyncDeviceMatcher, only transactions
	 * created by the role's employee count. A blank role email becomes -1 there.
	 */
	public double getReceivablesTotal(long companyId, long customerId) {
		String table = "transactions t ";
		final String WHERE_NOT_STATUS = "trancompany=" + companyId +
				" and tranmemorize!=1 and entity=" + customerId + " and transtatus not in (" + 
				getStatusId(companyId, 1) +"," + 
				getStatusId(companyId, 3) + ")";
		String AND_TRANSACTION_TYPE = " and trantype in ('cashsale','invoice') and t.del!=1";
		String selection = WHERE_NOT_STATUS + AND_TRANSACTION_TYPE;
		String[] columns = new String[]{"sum(tranamount) " };		
    	boolean filterByEmployee = SyncDeviceMatcher.isSpecialDevice(context);
    	if (filterByEmployee) {
    		  String sPrsEmail = SynchManager.getRoleEmail(context);
    		  table += " inner join employee e on t.cby = e.emp_sid ";
        	  selection += " and e.emp_sid = "+ (AppUtils.isNotBlank(sPrsEmail)? sPrsEmail : "-1") ;
    	}  
		
		Cursor cursor = getDatabase().query(table, columns, selection, null, null, null, null);
		double total = 0;
		if(cursor.moveToFirst()) {
			total = cursor.getDouble(0);
		}
		cursor.close();
		// The total is rounded through AppUtils.roundToCents. It is 0 when nothing matches.
		return AppUtils.roundToCents(total);
	}


	/**
	 * Updates the transtatus with the passed in value
	 * @param id		the transaction identifier 
	 * @param transtatus the status identifier
	 */
	private void setTransactionStatus(long id, int transtatus) {		
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("transtatus", transtatus);
		// stampUser runs before the update so that the change is recorded for sync along with the
		// new status.
		stampUser("transactions", values);
		String sWhere = "_id=" + id; 		 
		getDatabase().update("transactions", values, sWhere, null);
	}


	public Cursor getEmailTemplate(long templateId) {
		String table = "emailtemplate";
		String[] columns = new String[]{ "_id", "et_applyto", "et_bcc", "et_body", "et_cc", "et_company", "et_createfrom", "et_file", "et_isdefault", "et_name", "et_title", "et_type", "et_lang", "et_ishtml" };
		String selection = "_id=" + templateId + " and del!=1";		

		return getDatabase().query(table, columns, selection, null, null, null, null);
	}

	
	/**
	 * Records in the uc column which columns this write changes, merged with the names already
	 * stored there. It also sets lastupdated and raises the DATA_CHANGED sync flag. Without an _id
	 * or a selection, or when no row matches, only the timestamp and the flag are set.
	 */
	public void recordChangedFields(String table, ContentValues values, String selection){
		// 1) Fetch field identifiers
		String id = null;
		if(values.containsKey("_id")) {
			id = values.getAsString("_id");
		}
		if(id==null && selection==null){
			values.put("lastupdated",new Date().getTime());
			SynchManager.setPref(context, SyncPref.DATA_CHANGED, "true");
			return;
		}
		List<String> columns = new ArrayList<String>();
		// uc is read next to every column being written, so old values and the dirty list come
		// back from a single query.
		columns.add("uc");
		Set<Entry<String,Object>> valueSet = values.valueSet();
		for (Entry<String,Object> entry : valueSet) {
			columns.add(entry.getKey());
		}
		String[] columnStrings = columns.toArray(new String[columns.size()]);
		//2)query the table to find current values		
		Cursor c = null;
		try {
			if(selection==null){
				selection = "_id=" + id;
			}
			c = getDatabase().query(table, columnStrings, selection, null, null, null, null);
			if (c.moveToFirst()) {
				String sUpdatedColumns = AppUtils.getStringColumn(c, "uc");
				Map<String,String> hsUpdatedColumns = new HashMap<String,String>();
				
				if(sUpdatedColumns!=null){
					String[] colsAlreadyUpdated = sUpdatedColumns.split(",");
					for(int i=0;i<colsAlreadyUpdated.length;i++){
						String st = colsAlreadyUpdated[i];
						if(AppUtils.isNotBlank(st)){
							hsUpdatedColumns.put(st, st);
						}
					}
				}
				//3)compare to tran to see which fields are different
				for (int i = 0; i < columnStrings.length; i++) {
					String column = columnStrings[i];
					if(column.equals("uc")){
						continue;
					}
					String v1 = AppUtils.normalizeValue(AppUtils.getStringColumn(c, column));					
					String v2 = AppUtils.normalizeValue( values.getAsString(column) );
					// A null stored value is never counted as a change. Any other difference is
					// counted unless both sides parse to equal numbers.
					if (v1!=null && !v1.equals(v2)) {
						try {
							// might be a number, compare as numbers
							if (v1.indexOf(".") > 0 || v2.indexOf(".") > 0) {
								BigDecimal bd1 = new BigDecimal(v1);
								BigDecimal bd2 = new BigDecimal(v2);
								if (bd1.compareTo(bd2) == 0) {
									continue;
								}
							}
						} catch (Exception e) {
						}

						hsUpdatedColumns.put(column, column);
					}
				}
				// When no column is dirty, the method returns without touching lastupdated or the
				// sync flag.
				if(hsUpdatedColumns.isEmpty()){
					return;
				}
				//4)Write the final list of columns to the column "uc"
				Iterator<String> it = hsUpdatedColumns.keySet().iterator();
				String sDirtyColumns = "";
				while (it.hasNext()) {
					String sColName = (String) it.next();
					// The dirty list is written back comma-separated, e.g. "uc" = "name,rate". The
					// order follows the HashMap, not the order of the columns.
					sDirtyColumns += ("".equals(sDirtyColumns)?"":",") + sColName;
				}
				values.put("uc", sDirtyColumns);
				values.put("lastupdated",new Date().getTime());
				SynchManager.setPref(context, SyncPref.DATA_CHANGED, "true");
			} else {
				values.put("lastupdated",new Date().getTime());
				SynchManager.setPref(context, SyncPref.DATA_CHANGED, "true");
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}


	/**
	 * Same escaped LIKE filtering as searchPriceLevels, sorted by name.
	 */
	public Cursor searchPayMethods(CompanySettings companySettings, String filter) {
		String table = "paymethod";
		String[] columns = new String[]{"_id" , "description", "name", "issystem"};
		String selection = "paycompany=" + companySettings.getUserId() + " and del!=1";
		if(!AppUtils.isBlank(filter)){
			filter = AppUtils.escapeSql(filter);
			selection += " and (description LIKE '%" + filter + "%' OR name LIKE '%" + filter + "%') ";					
		}		
		return getDatabase().query(table, columns, selection, null, null, null, "name asc");
	}

	

	/**
	 * values must contain _id, because unboxing a missing one throws. Returns true when a row was
	 * updated.
	 */
	public boolean updateTerms(ContentValues values) {
		stampUser("terms", values);
		long id = values.getAsLong("_id");
		return getDatabase().update("terms", values, "_id=" + id, null) > 0;
	}

	
	/**
	 * Custom field labels from listItems are used directly as column names and go in front of the
	 * fixed columns. The cursor is left on the first row.
	 */
	public Cursor getItemDetails(long itemId, long companyId) {
		final String table = "item item " + 
		" left outer join taxcode tc on (tc._id = item.itemtaxcode) " +
		" left outer join category cat on (cat._id = item.category)" +
		" left outer join employee e_edit on (e_edit._id = item.uby)" +
		" left outer join employee e_add on (e_add._id = item.cby)";
		
		List<String> columnList = new ArrayList<String>();
		List<OptionItem> itemCustomFields = listItems(companyId);		
		for (int i = 0; i < itemCustomFields.size(); i++) {
			OptionItem fld = itemCustomFields.get(i);
			columnList.add(fld.getLabel());
		}
		columnList.add("item._id");
		columnList.add("itemid");
		columnList.add("itemcompany");
		columnList.add("description");
		columnList.add("retailprice");
		columnList.add("purchaseprice");
		columnList.add("purchasedesc");
		columnList.add("poprice");
		columnList.add("barcode");
		columnList.add("category");
		columnList.add("cat.name as CATEGORY_NAME");
		columnList.add("initialqty");
		columnList.add("pricingunit");
		columnList.add("sku");
		columnList.add("onhand");
		columnList.add("initialqty");
		columnList.add("availableqty");
		columnList.add("supplier");
		columnList.add("itempicurl");
		columnList.add("parentitem");
		columnList.add("itempicurl");
		columnList.add("itemtaxcode");
		columnList.add("tc.name as TAXCODE_NAME");
		columnList.add("tc.rate");
		columnList.add("tc.rate as TAXRATE");
		columnList.add("istaxable");
		columnList.add("itemtype");
		columnList.add("wholesaleprice");
		columnList.add("item.flagged");
		columnList.add("item.lastupdated");
		columnList.add("item.datecreated");
		columnList.add("e_edit.emp_empid as LASTUPDATEDBY");
		columnList.add("e_add.emp_empid as CREATEDBY");
		columnList.add("item.isinactive");
		columnList.add("forsale");
		columnList.add("supplier");
		columnList.add("purchasedesc");
		columnList.add("poprice");
		columnList.add("item_externalid");
		columnList.add("item_externalid_2");
		columnList.add("item_externalid_type");
		String[] columns = columnList.toArray(new String[columnList.size()]);		
		String selection = "item._id=" + itemId + " and item.del!=1";
		Cursor cursor = getDatabase().query(table, columns, selection, null, null, null, null);		
		if(cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}


	/**
	 * The lines of one transaction in lineno order, each joined to its item. Transaction and item
	 * custom-field labels come first as extra columns.
	 */
	public Cursor getTransactionLines(long tranid, long companyId) {
		final String table = "transactionlines INNER JOIN transactions ON (transactions._id=transactionlines.parent) INNER JOIN item ON (item._id=transactionlines.item)";
		
		List<String> columnList = new ArrayList<String>();
		List<OptionItem> tranCustomFields = listClosedTransactions(companyId);
		for (OptionItem fld : tranCustomFields) {
			String sLabel = fld.getLabel();
			columnList.add(sLabel);
		}
		List<OptionItem> itemCustomFields = listItems(companyId);
		for (OptionItem fld : itemCustomFields) {
			String sLabel = fld.getLabel();
			columnList.add(sLabel);
		}
		
		columnList.add("transactionlines._id as TRANLINE_ID" );
		// The line id is aliased to _id so the cursor has the _id column that Android's
		// CursorAdapter requires.
		columnList.add("transactionlines._id as _id" );		
		columnList.add("item._id as ITEM_ID" );		
		
		columnList.add("applydisc");
		columnList.add("applydisc_ispct");
		columnList.add("availableqty");
		columnList.add("barcode");
		columnList.add("retailprice");
		columnList.add("category");
		columnList.add("itemid");
		columnList.add("description");
		columnList.add("item.flagged");
		columnList.add("forsale");
		columnList.add("initialqty");		
		columnList.add("istaxable");
		columnList.add("onhand");		
		columnList.add("parentitem");
		columnList.add("pricingunit");
		columnList.add("purchasedesc");
		columnList.add("purchaseprice");
		columnList.add("sku");
		columnList.add("supplier");
		columnList.add("itemtaxcode");
		columnList.add("itemtaxcode");
		columnList.add("itemtype");
		columnList.add("wholesaleprice");
		
		columnList.add("availableqty");
		columnList.add("amount");
		columnList.add("item");
		columnList.add("itemcost");
		columnList.add("discount");
		columnList.add("discountpct");
		columnList.add("discountrate");
		columnList.add("grossamt");
		columnList.add("memo");
		columnList.add("quantity");
		columnList.add("parent");
		columnList.add("lineno");
		columnList.add("rate");
		columnList.add("taxamt");
		columnList.add("taxrate");		
		columnList.add("tax2amt");
		columnList.add("tax2rate");
		columnList.add("itemprice");
		columnList.add("itempricepct");
		
		String[] columns = columnList.toArray(new String[columnList.size()]);
		String sWhere = "transactions._id=" + tranid + " and transactionlines.del!=1";
						
		Cursor cursor = getDatabase().query(table, columns, sWhere, null, null, null, "lineno asc");		
		cursor.moveToFirst();
		return cursor;
	}


	/**
	 * Same rules as getReceivablesTotal, including the device filter, but it only counts purchase
	 * orders.
	 */
	public double getOpenPurchaseTotal(long companyId, long customerId) {
		String table = "transactions t ";
		final String WHERE_NOT_STATUS = "trancompany=" + companyId + " and tranmemorize!=1 and entity=" + customerId + " and transtatus not in (" + 
				getStatusId(companyId, 1) +"," + 
				getStatusId(companyId, 3) + ")";
		String AND_TRANSACTION_TYPE = " and trantype = 'purchaseorder' and t.del!=1";
		String selection = WHERE_NOT_STATUS + AND_TRANSACTION_TYPE;
		String[] columns = new String[]{"sum(tranamount) " };		
    	boolean filterByEmployee = SyncDeviceMatcher.isSpecialDevice(context);
    	if (filterByEmployee) {
    		  String sPrsEmail = SynchManager.getRoleEmail(context);
    		  table += " inner join employee e on t.cby = e.emp_sid ";
        	  selection += " and e.emp_sid = "+ (AppUtils.isNotBlank(sPrsEmail)? sPrsEmail : "-1") ;
    	}  
		
		Cursor cursor = getDatabase().query(table, columns, selection, null, null, null, null);
		double total = 0;
		if(cursor.moveToFirst()) {
			total = cursor.getDouble(0);
		}
		cursor.close();
		return AppUtils.roundToCents(total);
	}

	
	/**
	 * Compares the purchase order total with the sum of live vendor payments linked to it. For
	 * example, a total of 100 with payments of 40 gives status 38, payments of 100 or more give
	 * 39, and no payments give 37.
	 */
	private void updatePurchaseOrderStatus(long companyId, long purchaseId) {
		double tranamount = 0, totalPayments = 0; 
		String sql = " select t.tranamount as total_amt " +  
					 " from transactions t " + 
					 " where t.trantype in ('purchaseorder') " +    
					 "  and t._id = " + purchaseId  + 
					 "  and t.del!=1";		
		Cursor c = getDatabase().rawQuery(sql, null);
		if (c.moveToFirst()) {
			tranamount = AppUtils.getDoubleColumn(c, "total_amt");
		}
		c.close();
		
		sql = " select sum(t.tranamount) as total_paid " +
			  " from transactions t " +
			  " where t.trantype = 'vendorpayment' " +			  
			  "  and t.linkid = " + purchaseId +
			  "  and t.linktype = 'purchaseorder' " +   
			  "  and t.del!=1";
		
		c = getDatabase().rawQuery(sql, null);
		if (c.moveToFirst()) {
			totalPayments = AppUtils.getDoubleColumn(c, "total_paid"); 
		}
		c.close();
		//default to open if not paid and no payments
		int statusId = 37;
		//if the total of the purchase order is less than or equal total payments then paid
		if ( tranamount <= totalPayments) {
			statusId = 39;
		}else if(tranamount > totalPayments && totalPayments > 0) {
			//partially paid
			statusId = 38;
		}
		ContentValues values = new ContentValues();
		values.put("_id", purchaseId);
		values.put("transtatus", getStatusId(companyId, statusId));
		stampUser("transactions", values);
		String sWhere = "_id=" + purchaseId; 		 
		getDatabase().update("transactions", values, sWhere, null);
	}


	/**
	 * Returns the lowest live company _id, or 0 when there is no company row.
	 */
	public long getCompanyId() {
		String table = "company";//company
		String[] cols = new String[]{"_id"};
		String selection = "del!=1";
		Cursor cur = getDatabase().query(table, cols, selection, null, null, null, "_id asc");
		long companyId = 0;
		if(cur.moveToFirst()){
			companyId = AppUtils.getLongColumn(cur, "_id");
		}
		cur.close();
		return companyId;
	}


    /**
     * Non-deleted vendors of the company, sorted by entityid. A null or empty searchFilter matches
     * all.
     */
    public Cursor queryVendors(CompanySettings company, String searchFilter) {
		String where = "del!=1 and entitycompany=" + company.getUserId() + " and isvendor=1 and del!=1";
		if (AppUtils.isNotEmpty(searchFilter)) {
			// The term is placed inside the SQL text rather than bound, hence escapeSql. It
			// matches anywhere in entityid or email.
			String searchTerm = AppUtils.escapeSql(searchFilter);
			where += " AND ( "
					+ "entityid"
					+ " LIKE '%" + searchTerm + "%'"
					+ " OR " + "email"
					+ " LIKE '%" + searchTerm + "%'"
					+ " )";
		}

		Cursor entity = getDatabase().query(
				"entity",
				new String[] { "entity._id", "entityid",
						"email", "iscompany",
						"phone", "istaxable",
						"taxcode", "taxrate",
						"billto" },
				where, null, null, null, "entityid" + " asc");
		return entity;
	}


	/**
	 * prepareEntityValues alters the caller's values before insert. Returns the new row id, or -1
	 * if the insert fails.
	 */
	public long insertEntity(ContentValues initialValues) {
        prepareEntityValues(initialValues);
		long createStatus = getDatabase().insert("entity", null,
				initialValues);
		return createStatus;
	}


    /**
     * The cursor is already moved to its first row. If the company has no base level it is empty,
     * so callers check getCount before reading.
     */
    public Cursor getBasePriceLevel(long companyId) {
        // BASE Price Level
        Cursor pricelevel = getDatabase().query(
                "pricelevel",
                new String[] { "_id", "pl_name", "pl_pct" },
                "pl_isbase" + "=" + 1 + " and " + "pl_company" + "=" + companyId + " and " + "del!=1", null, null, null,
                null);
        pricelevel.moveToFirst();
        return pricelevel;
    }


    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long insertTerms(ContentValues initialValues) {
        stampUser("terms", initialValues);
        long createStatus = getDatabase().insert("terms", null,
                initialValues);
        return createStatus;
    }


    /**
     * values is the caller's object, so notecompany and the stamp fields are added to it.
     */
    private long insertNotes(ContentValues initialValues, long companyId) {
        ContentValues values = initialValues;
        values.put("notecompany", Long.valueOf(companyId));
        stampUser("notes", values);
		long createStatus = getDatabase().insert("notes", null,
				values);
		return createStatus;
	}


	/**
	 * Runs in one transaction. The row first gets loadValues("notes"). It is then removed outright
	 * only when note_sid is null; rows with a note_sid stay, holding the updated values. Returns
	 * true whenever no exception is thrown.
	 */
	public boolean markNotesDeleted(long rowIndex) {
        try {
            getDatabase().beginTransaction();
            ContentValues values = loadValues("notes");
            getDatabase().update("notes", values, "_id" + "=" + rowIndex, null);
            getDatabase().delete("notes", "_id" + "=" + rowIndex + " and note_sid is null", null);
            getDatabase().setTransactionSuccessful();
        } finally {
            // setTransactionSuccessful is reached only after both statements, so a throw in either
            // rolls both back here.
            getDatabase().endTransaction();
        }
        return true;
	}


	/**
	 * Not wrapped in a transaction. The result reflects only the update; the delete removes the
	 * row only when stat_sid is null.
	 */
	public boolean markStatusDeleted(long rowIndex) {
        ContentValues values = loadValues("status");

		int updateresult = getDatabase().update("status", values,
				"_id" + "=" + rowIndex, null);
        boolean updated = updateresult > 0;
        getDatabase().delete("status", "_id" + "=" + rowIndex + " and stat_sid is null", null);
        return updated;
    }


    /**
     * Returns 0 when the company has no terms. With no order by, which row counts as first is up
     * to SQLite.
     */
    public long getFirstTermsId(long companyId) {
        long termsId = 0;
        Cursor terms = getDatabase().query("terms", new String[] { "_id", "t_days", "t_desc", "t_name" }, "t_co" + "=" + companyId, null, null, null, null);
        if (terms.moveToFirst()) {
            termsId = AppUtils.getLongColumn(terms, "_id");
        }
        terms.close();
        return termsId;
    }


	/**
	 * Non-deleted customers of the company, sorted by entityid, with the same search rule as
	 * vendors.
	 */
	public Cursor queryCustomers(CompanySettings company, String searchFilter) {
		String where = "e.del!=1 and entitycompany=" + company.getUserId()
				+ " and iscustomer=1 and e.del!=1";
		if (AppUtils.isNotEmpty(searchFilter)) {
			String searchTerm = AppUtils.escapeSql(searchFilter);
			where += " AND ( " + "entityid" + " LIKE '%"
					+ searchTerm + "%'" + " OR " + "email" + " LIKE "
					+ "'%" + searchTerm + "%'" + " )";
		}
        // With the employee filter on, the inner join keeps only customers whose cby matches an
        // employee row. Among those, only rows of this device's employee or rows with isp=1 pass.
        boolean filterCustomers = SyncDeviceMatcher.isSpecialDevice(context);
        if (filterCustomers) {
            String employeeId = SynchManager.getEmployeeSid(context);
            if (!AppUtils.isNotEmpty(employeeId)) {
                // -1 keeps the SQL well-formed when no employee sid is stored; only isp=1 rows can
                // then match.
                employeeId = "-1";
            }
            where += " and (emp." + "emp_sid" + " = " + employeeId + " OR " + "e.isp" + "=1) ";
        }
		Cursor entityCursor = getDatabase().query(
                "entity e "
                        + (filterCustomers ? " inner join employee emp on e.cby = emp.emp_sid " : ""),
                new String[] { "e._id", "entityid",
						"email", "iscompany", "phone",
						"istaxable", "taxcode", "taxrate",
						"billto" }, where, null, null, null,
				"entityid" + " asc");

		return entityCursor;
	}


	/**
	 * Custom field columns (cf_col) come first, then the fixed columns. All are used verbatim as
	 * select expressions, so each must name a column reachable through the joins below. The cursor
	 * is already on its first row; it is empty if the transaction is missing or deleted.
	 */
	public Cursor getTransactionDetails(long transkey, long companyId) {
		ArrayList<String> cols = new ArrayList<String>();

		Cursor cf = queryCustomFieldsFiltered(1,
								new String[] {
                                        "estimate",
                                        "salesorder",
                                        "cashsale",
                                        "invoice",
                                        "purchaseorder",
                                        "itemreceipt",
                                        "vendorbill"
                                }, null, true, companyId);

		if (cf.moveToFirst()) {
			for (int i = 0; i < cf.getCount(); i++) {
				cf.moveToPosition(i);
				String colField = (AppUtils.getStringColumn(cf, "cf_col"));
				cols.add(colField);
			}
		}

        Cursor cfc = getCustomFields("customer", 3, companyId);
        if (cfc.moveToFirst()) {
            for (int i = 0; i < cfc.getCount(); i++) {
                cfc.moveToPosition(i);
                String colField = (AppUtils.getStringColumn(cfc, "cf_col"));
                cols.add(colField);
            }
        }
        cfc.close();

        Cursor cfp = getCustomFields("project", 6, companyId);
        if (cfp.moveToFirst()) {
            for (int i = 0; i < cfp.getCount(); i++) {
                cfp.moveToPosition(i);
                String colField = (AppUtils.getStringColumn(cfp, "cf_col"));
                cols.add(colField);
            }
        }
        cfp.close();

        Cursor cfco = getCustomFields("company", 7, companyId);
        if (cfco.moveToFirst()) {
            for (int i = 0; i < cfco.getCount(); i++) {
                cfco.moveToPosition(i);
                String colField = (AppUtils.getStringColumn(cfco, "cf_col"));
                cols.add(colField);
            }
        }
        cfco.close();


		cols.add("tnx._id");
		// entity and tnx both have _id, so the entity's is aliased to keep the two apart in the
		// cursor.
		cols.add("entity._id as ENTITY_ID");
		cols.add("entityid");
		cols.add("addr1");
		cols.add("addr2");
		cols.add("city");
		cols.add("country");
		cols.add("zip");
		cols.add("state");
		cols.add("billto");
		cols.add("email");
		cols.add("phone");
		cols.add("istaxable");
		cols.add("taxcode");
		cols.add("taxrate");
		cols.add("iscompany");

        // status is joined twice, ts for the transaction and ps for its project, hence the aliases
        // on every status column.
        cols.add("ts._id as STATUS_ID");
        cols.add("ts.name");
        cols.add("ts.probability");

        cols.add("ps.name as PROJ_STATUSNAME");
        cols.add("ps.type as PROJ_STATUSTYPE");

        cols.add("tranproject");
        cols.add("pr_name");
        cols.add("pr_desc");
        cols.add("pr_email");
        cols.add("pr_contact");
        cols.add("pr_phone");
        cols.add("pr_startdate");
        cols.add("pr_enddate");
        cols.add("pr_extid");
        cols.add("pr_billto");
        cols.add("pr_shipto");
        cols.add("pr_status");

        cols.add("entity");
		cols.add("trandate");
		cols.add("tranduedate");
		cols.add("trantermdays");
		cols.add("tranterms");
		cols.add("trancompany");
		cols.add("linkid");
		cols.add("linktype");
		cols.add("transtatus");
		cols.add("trangrossamt");
		cols.add("tranamount");
		cols.add("trandiscount");
		cols.add("transhipamt");
		cols.add("trantaxamt");
		cols.add("trantax2amt");
		cols.add("trantaxable");
		cols.add("trantaxinc");
		cols.add("trantaxcode");
		cols.add("trantaxrate");
		cols.add("trantax2rate");
		cols.add("trantaxtype");
		cols.add("tranid");
		cols.add("tranno");
		cols.add("signpath");
		cols.add("signdate");
		cols.add("signedby");
		cols.add("signtext");
		cols.add("tran_sid");
		cols.add("billaddress");
		cols.add("shipaddress");
        cols.add("tnx.lastupdated");
        cols.add("tnx.datecreated");
        cols.add("tnx.cby");
        cols.add("tnx.uby");
		cols.add("tranlastupdated");
		cols.add("applydisc");
		cols.add("applydiscpct");
		cols.add("applydisc_ispct");
		cols.add("refid");
		cols.add("trancost");
		cols.add("tranmemo");
		cols.add("trantype");
		cols.add("createdfrom");
		// Left joins keep transactions whose cby or uby has no employee row; CREATEDBY or
		// LASTUPDATEDBY is then null.
		cols.add("e_add.emp_empid as CREATEDBY");
		cols.add("e_edit.emp_empid as LASTUPDATEDBY");

		String[] colsS = cols.toArray(new String[cols.size()]);

		// The inner joins drop a transaction that has no matching entity or company row.
		Cursor tran = getDatabase().query(
				"transactions tnx "
                        + " INNER JOIN entity ON (entity._id = tnx.entity) "
                        + " INNER JOIN company c ON (c._id = tnx.trancompany) "
                        + " LEFT OUTER JOIN project p ON (p._id = tnx.tranproject) "
                        + " LEFT OUTER JOIN status ps ON (ps._id = p.pr_status) "
                        + " LEFT OUTER JOIN status ts ON (ts._id = transtatus) "
                        + " LEFT OUTER JOIN employee e_add ON (e_add._id = tnx.cby) "
                        + " LEFT OUTER JOIN employee e_edit ON (e_edit._id = tnx.uby) ", colsS,

				"tnx._id" + "=" + transkey + " and "
                        + "tnx.del!=1", null,
				null, null, null);

        tran.moveToFirst();
		return tran;
	}


    private boolean isInvoice(String transactionType) {
        return "invoice".equals(transactionType);
    }


    private boolean isCustomerPayment(String transactionType) {
        return "customerpayment".equals(transactionType);
    }


    public boolean insertTransaction(ContentValues initialValues) {
        return saveTransaction(initialValues, false, null);
    }


    /**
     * The steps work on the same values object in this order, so insertTransaction sees whatever
     * createVendorPayment and assignTranId put into it.
     */
    public long createTransaction(ContentValues initialValues, CompanySettings company) {
        createVendorPayment(initialValues, company.getUserId());

        long transactionId;
        long companyId = company.getUserId();
        boolean taxesInclusive = AppUtils.isTaxInclusive(context, company);
        assignTranId(initialValues, taxesInclusive, companyId);

        transactionId = insertTransaction(company, initialValues, null);
        return transactionId;
    }


	/**
	 * Limits statuses to the ids collected from the company's purchaseorder records, e.g. ids 4
	 * and 9 give "_id IN (4,9)  and del!=1". When none are found, every non-deleted status is
	 * returned. Sorted by category, then name.
	 */
	public Cursor getStatuses2(CompanySettings company) {
		ArrayList<Long> config = new ArrayList<Long>();
        Cursor cfc;

        cfc = queryCompanyRecords(company, "purchaseorder");
        collectIds(cfc, config);
        String where = "";
        if (!config.isEmpty()) {
            String rows = "";
            rows += "_id" + " IN (";
            for (int i = 0; i < config.size(); i++) {
                Long cfId = config.get(i);
                if (i > 0) {
                    rows += ",";
                }
                rows += cfId;
            }
            rows += ") ";
            where += rows;
        }

		where += (AppUtils.isNotEmpty(where) ? " and " : "") + "del" + "!=" + 1;

        Cursor customField = getDatabase().query("status",
				new String[] { "_id", "name", "probability", "category",
                        "type" }, where,
                null, null, null, "category" + " asc, " + "name" + " asc");

		if (customField != null) {
			customField.moveToFirst();
		}
		return customField;
	}


	/**
	 * Returns one row of seven scalar subqueries that all repeat the same joins and filter.
	 * Purchase-side, memorized and deleted transactions are left out, as are deleted lines and
	 * transtatus 1 and 3. A subquery matching no lines yields null, not 0.
	 */
	public Cursor getTransactionTotals(FilterCriteria filterCriteria,
			long companyId) {
		// The alias "t" makes the built conditions refer to the transactions alias used in every
		// subquery below.
		String filter = buildFilter(filterCriteria, null, "t");
		filter += (AppUtils.isNotEmpty(filter) ? " and " : " ") + " t." + "trancompany" + " = "
				+ companyId;
        filter += (AppUtils.isNotEmpty(filter) ? " and " : " ") + " t." + "tranmemorize" + "!=" + 1 + " ";

        // Exclude purchase-side transactions
        filter += (AppUtils.isNotEmpty(filter) ? " and " : " ") + " t." + "trantype" + " not in ('"
                + "vendorbill" + "','"
                + "itemreceipt" + "','"
                + "vendorpayment" + "','"
                + "purchaseorder"
                + "') ";

        filter += (AppUtils.isNotEmpty(filter) ? " and " : " ") + " t." + "del" + "!=" + 1 + " ";
        // This condition references tl, so every subquery that uses the filter must join
        // transactionlines as tl. All of them do.
        filter += (AppUtils.isNotEmpty(filter) ? " and " : " ") + " tl." + "del" + "!=" + 1 + " ";

		boolean filterTransactions = SyncDeviceMatcher.isSpecialDevice(context);
		if (filterTransactions) {
			String employeeId = SynchManager.getEmployeeSid(context);
			if (!AppUtils.isNotEmpty(employeeId)) {
				employeeId = "-1";
			}
			// Appended with a plain " and " because the filter is already non-empty: the company
			// clause was added above.
			filter += " and "
                    + " e." + "emp_sid" + " = " + employeeId;
		}

        String sortCol = filterCriteria != null ? filterCriteria.getSortClause() : "";
        sortCol = AppUtils.isNotEmpty(sortCol) ? " order by " + sortCol : "";
        String limit = filterCriteria != null ? filterCriteria.getMaxResult() : "";
        if (AppUtils.isNotEmpty(limit)) {
            String sort1 = sortCol + " LIMIT " + limit;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" select ");
        sb.append(" (select sum(");
        sb.append("tl.quantity");
        sb.append(")  from ");
        sb.append("item i ");

        sb.append(" inner join ")
                .append("transactionlines tl on i._id = tl.item ");
        sb.append(" inner join ").append("transactions t on tl.parent = t._id ");
        sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
        // The filter carries no trailing "and", so one is added before the status clause. An empty
        // filter yields just "where".
        sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ");
        sb.append(") as totalqty, ");

        sb.append(" (select sum(");
        sb.append("tl.amount");
        sb.append(")  from ");
        sb.append("item i ");
        sb.append(" inner join ").append("transactionlines tl on i._id = tl.item ");
        sb.append(" inner join ").append("transactions t on tl.parent = t._id ");
        sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
        sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ");
        sb.append(") as totalamount, ");


        // coalesce turns a null tax2amt into 0. Without it the addition would be null and sum
        // would drop that line's taxamt as well; taxamt 5 with tax2amt null gives 5.
        sb.append(" (select sum(")
                .append("tl.taxamt").append(" + coalesce(")
                .append("tl.tax2amt").append(",0)")
                .append(")  ");
        sb.append(" from ");
        sb.append("item i ");

        sb.append(" inner join ")
                .append("transactionlines tl on i._id = tl.item ");
        sb.append(" inner join ").append("transactions t on tl.parent = t._id ");
        sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
        sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ");
        sb.append(") as totaltaxamt, ");

        sb.append(" (select sum(");
        sb.append("tl.itemcost").append(")  ");
        sb.append(" from ");
        sb.append("item i ");

        sb.append(" inner join ")
                .append("transactionlines tl on i._id = tl.item ");
        sb.append(" inner join ").append("transactions t on tl.parent = t._id ");
        sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
        sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ");
        sb.append(") as totalcost, ");

        // Profit is sum(amount) minus sum(itemcost) over the same lines, e.g. 150 - 90 = 60. sum
        // skips nulls, so lines without a cost add revenue but no cost.
        sb.append(" (select sum(");
        sb.append("tl.amount")
                .append(") - ")
                .append("(sum(")
                .append("tl.itemcost")
        .append("))  ");
        sb.append(" from ");
        sb.append("item i ");
        sb.append(" inner join ").append("transactionlines tl on i._id = tl.item ");
        sb.append(" inner join ").append("transactions t on tl.parent = t._id ");
        sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
        sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ");
        sb.append(") as totalprofit, ");

        // Each item's onhand is counted once: the item is picked through IN over the matching
        // lines, so an item on three lines adds its onhand once, not three times.
        sb.append(" (select sum(")
                .append("i.onhand")
                .append(") ");
        sb.append(" from ");
        sb.append("item i ");
        sb.append(" where i._id in ( ")
                .append(" \tselect tl.item ")
                .append("  \tfrom transactionlines tl ");
                sb.append("  \tinner join transactions t on t._id=tl.parent ");
                sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
                sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ").append(" )) as totalonhand, ");

        sb.append(" (select sum(")
                .append("i.availableqty")
                .append(") ");
        sb.append(" from ");
        sb.append("item i ");
        sb.append(" where i._id in ( ")
                .append(" \tselect tl.item ")
                .append("  \tfrom transactionlines tl ");
                sb.append("  \tinner join transactions t on t._id=tl.parent ");
                sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
        sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ").append(" )) as totalavailable");

		String sql = sb.toString();
		Cursor tran = getDatabase().rawQuery(sql, null);

		return tran;
	}


	public Cursor getCustomFieldById(long rowIndex) {
		Cursor customField = getDatabase().query(
				"cf",
				new String[] { "_id", "cf_defvalue", "cf_desc", "cf_extid",
						"cf_name", "cf_nameid", "cf_col",
                        "cf_parent", "cf_subtype", "cf_type" },
				"_id" + "=" + rowIndex + " and " + "del!=1", null, null, null,
				"cf_name" + " asc");
		if (customField != null) {
			customField.moveToFirst();
		}
		return customField;
	}


    private boolean isVendorPayment(String transactionType) {
        return "vendorpayment".equals(transactionType);
    }


    /**
     * Search matches anywhere in t_desc or t_name; the list is sorted by t_days, shortest first.
     */
    public Cursor queryTerms(long companyId, String searchFilter) {
        String where = "t_co" + "=" + companyId + " and " + "del!=1";
		if (!AppUtils.isEmpty(searchFilter)) {
			String searchTerm = AppUtils.escapeSql(searchFilter);
			where += " and ( " + "t_desc" + " LIKE '%"
					+ searchTerm + "%' OR " + "t_name" + " LIKE '%"
					+ searchTerm + "%' ) " + "";
		}

        Cursor entity = getDatabase().query("terms",
                new String[]{"_id", "t_desc", "t_name", "t_days"}, where,
                null, null, null,
                "t_days" + " asc");

		return entity;
	}


	/**
	 * reftype is bound as a parameter while the ids are numbers written into the text. Sorted by
	 * position, then newest date first; the cursor is already on its first row.
	 */
	public Cursor queryNotes(long companyId, long refid, String reftype) {
		String where = "refid" + "=" + refid + " and "
				+ "reftype" + "=? and "
				+ "notecompany" + "=" + companyId + " and " + "del!=1";

		Cursor notes = getDatabase().query("notes",
				new String[] { "_id", "date", "refid", "reftype",
						"position", "note", "ispublic",
						"notetype" }, where, new String[] { reftype }, null, null, "position"
						+ " asc," + "date" + " desc");

		notes.moveToFirst();
		return notes;
	}


    /* TAX CODES */
    public long insertTaxCode(ContentValues initialValues,
                                CompanySettings company) {
        ContentValues values = initialValues;
        stampUser("taxcode", values);
        values.put("taxcompany", Long.valueOf(company.getUserId()));
        long createStatus = getDatabase().insert(
                "taxcode", null, values);
        return createStatus;
    }


    public CompanySettings getCompany(long rowindex) {
         return loadTransaction(rowindex, true);
    }


    /**
     * Labels from listCompanies become leading select columns as-is. taxcode is joined twice with
     * left joins, so a company without tax codes still returns a row with null TAX columns. The
     * cursor is not moved to its first row.
     */
    public Cursor getCompanyDetails(long rowindex) {
        Cursor company = null;

        ArrayList<String> cols = new ArrayList<String>();
        ArrayList<OptionItem> columns = listCompanies(rowindex);
        for (int i = 0; i < columns.size(); i++) {
            OptionItem item = columns.get(i);
            cols.add(item.getLabel());
        }

        cols.add("co._id");
        cols.add("issystem");
        cols.add("co_address");
        cols.add("co_currency");
        cols.add("co_locale");
        cols.add("co_email");
        cols.add("co_isdefault");
        cols.add("co_df_long");
        cols.add("co_df_medium");
        cols.add("co_df_short");
        cols.add("co_lglocal");
        cols.add("co_lglocalheight");
        cols.add("co_lglocalwidth");
        cols.add("co_lgurl");
        cols.add("co_lgurlheight");
        cols.add("co_lgurlwidth");
        cols.add("co_name");
        cols.add("co_pp_bussid");
        cols.add("co_pp_btnurl");
        cols.add("co_pp_country");
        cols.add("co_pp_currency");
        cols.add("co_pp_paynow");
        cols.add("co_phone");
        cols.add("co_slogan");
        cols.add("co_website");
        cols.add("t1.name as TAX1_NAME");
        cols.add("t2.name as TAX2_NAME");
        cols.add("t1.rate as TAX1_RATE");
        cols.add("t2.rate as TAX2_RATE");
        cols.add("t1._id as TAX1");
        cols.add("t2._id as TAX2");
        cols.add("co_tax_type");
        cols.add("co_taxinc");

        String[] colsS = cols.toArray(new String[cols.size()]);
        company = getDatabase().query(
            "company co "
                    + " left outer join taxcode t1"
                    + " on t1._id = co.co_tax_1"
                    + " left outer join taxcode t2"
                    + " on t2._id = co.co_tax_2"
            ,
                colsS,
                "co._id" + "=" + rowindex
                        + " and " + "co.del!=1", null,
                null, null, null);

        return company;
    }


    /**
     * The aggregate query always returns one row, and the sum is rounded by AppUtils.roundToCents. With
     * the employee filter on, only payments created by this device's employee are counted.
     */
    public double getVendorPaymentTotal(long companyId, long vendorId) {
        String where = "entity" + "=" + vendorId + " and " + "tranmemorize"
                + "!=" + 1 + " and " + "trantype" + "='"
                + "vendorpayment" + "' and " + "trancompany" + "="
                + companyId + " and " + "t.del!=1";
        boolean filterTransactions = SyncDeviceMatcher.isSpecialDevice(context);
        if (filterTransactions) {
            String employeeId = SynchManager.getEmployeeSid(context);
            if (!AppUtils.isNotEmpty(employeeId)) {
                employeeId = "-1";
            }
            where += " and " + "e." + "emp_sid" + " = "
                    + employeeId;
        }

        Cursor payment = getDatabase().query("transactions t "
                        + (filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : ""),
                        new String[]{"sum("
                                + "tranamount" + ") "},
                where, null, null, null,
                null);
        double balance = 0;
        if (payment.moveToFirst()) {
            balance = payment.getDouble(0);
        }
        payment.close();
        return AppUtils.roundToCents(balance);
    }


    private long findIdByName(long company, String name) {
        ReportFilter reportFilter = new ReportFilter(name);
        long found = countVendorRecords(reportFilter, company);
        return found;
    }


    private long countByName(long company, String name) {
        TransactionFilter reportFilter = new TransactionFilter(name);
        long found = getTaxSummary(reportFilter, company).getCount();
        return found;
    }


    /**
     * linkid holds the customer's id here. The left join keeps payments without a paymethod.
     * transactions._id is aliased to _id because paymethod also has an _id, and cursor adapters
     * look for that column. Newest first; the cursor is already on its first row.
     */
    public Cursor getCustomerPayments(long customer) {
        Cursor payment = getDatabase().query("transactions"
                        + " LEFT OUTER JOIN " + "paymethod" + " ON (" + "paymethod" + "." + "_id" + "=" + "transactions" + "."
                        + "paymethod" + ")",
                new String[]{"transactions" + "." + "_id" + " as " + "_id",
                        "paymethod" + "." + "_id" + " as PAYMETHOD_ID",
                        "trandate",
                        "tranmemo", "tranamount", "name"},
                "linkid"
                        + "=" + customer + " and " + "trantype" + "='" +
                        "customerpayment" + "' and " + "trantype" + "='" +
                        "customerpayment" + "' and " + "transactions.del!=1", null, null,
                null, "trandate" + " desc ");
        payment.moveToFirst();
        return payment;
    }


    /**
     * Null or empty record types are skipped, so the list may be shorter than the row count.
     */
    public ArrayList<String> getRecordTypes(long companyId, long cfId) {
        ArrayList<String> recordTypes = new ArrayList<String>();
        Cursor categories = getDatabase().query(
                "cat",
                new String[] { "ca_recordtype" },
                "ca_custfield" + "=" + cfId + " and " + "ca_company" + "="
                        + companyId + " and " + "del!=1", null, null, null,
                null);
        if (categories.moveToFirst()) {
            for (int i = 0; i < categories.getCount(); i++) {
                categories.moveToPosition(i);
                String type = AppUtils.getStringColumn(categories, "ca_recordtype");
                if (AppUtils.isNotEmpty(type)) {
                    recordTypes.add(type);
                }
            }
        }
        return recordTypes;
    }


    /**
     * Returns null when the company has no numbering row for recordType. nextno is read as an int,
     * then widened to long.
     */
    private SequenceFormatter getTransactionNumbering(String recordType, long companyId) {
        SequenceFormatter sequenceFormatter = null;
        Cursor numbering = getDatabase().query("trannumbers",
                new String[]{"override", "digitfiller", "interval", "mindigits",
                        "nextno",
                        "prefix",
                        "suffix"},
                "recordtype" + "=? and " +
                        "company" + "=" + companyId + " and " + "del!=1",
                new String[] { recordType }, null, null,
                null);
        if (numbering.moveToFirst()) {
            boolean override = AppUtils.getBooleanColumn(numbering, "override");
            String digitFiller = AppUtils.getStringColumn(numbering, "digitfiller");
            String prefix = AppUtils.getStringColumn(numbering, "prefix");
            String suffix = AppUtils.getStringColumn(numbering, "suffix");
            int minDigits = AppUtils.getIntColumn(numbering, "mindigits");
            int interval = AppUtils.getIntColumn(numbering, "interval");

            int nextno = AppUtils.getIntColumn(numbering, "nextno");

            sequenceFormatter = new SequenceFormatter();
            sequenceFormatter.noOp(override);
            sequenceFormatter.setPadChar(digitFiller);
            sequenceFormatter.setStep(interval);
            sequenceFormatter.setWidth(minDigits);
            sequenceFormatter.setPrefix(prefix);
            sequenceFormatter.setSuffix(suffix);
            sequenceFormatter.setCounter((long) nextno);

        }
        numbering.close();
        return sequenceFormatter;
    }


    /**
     * Tax fields are set on values before the update, and balances are adjusted inside the same
     * transaction. On any exception both roll back and the exception propagates, so a normal
     * return is always true.
     */
    public boolean updateTransaction(CompanySettings company, ContentValues initialValues) {
        boolean mSuccess = false;
        final ContentValues values = initialValues;
        try {
            getDatabase().beginTransaction();

            // _id stays in values, so the update also writes it back unchanged.
            String transactionId = values.getAsString("_id");
            applyTaxFields(company, values);
            getDatabase().update("transactions",
                    values, "_id" + "=" + transactionId, null);
            adjustBalancesForTransaction(company, values);

            getDatabase().setTransactionSuccessful();
            mSuccess = true;
        } finally {
            getDatabase().endTransaction();
        }
        return mSuccess;
    }


    public Cursor queryTransactions(CompanySettings company) {
        return findTaxCodes(company, (String) null);
    }


	public Cursor queryPurchaseOrders2(long companyId, long entityId) {
		Cursor c;
		String where = "trancompany=" + companyId
				+ " and tranmemorize!=1 and entity=" + entityId
				+ " and trantype = 'purchaseorder' and transtatus in (" + getStatusId(companyId, 37) + ","
				+ getStatusId(companyId, 38) + ") and t.del!=1";

		// restricted devices only see transactions created by their own employee
		boolean restrictEmployee = SyncDeviceMatcher.isSpecialDevice(context);
		// The where clause and the from clause both depend on this flag and must stay in step.
		if (restrictEmployee) {
			// A blank role email becomes -1 so the appended clause is still valid SQL.
			String empSid = SynchManager.getRoleEmail(context);
			where += " and e.emp_sid = " + (!AppUtils.isNotBlank(empSid) ? "-1" : empSid);
		}

		String from = "transactions t " +
				(restrictEmployee ? " inner join employee e on t.cby = e.emp_sid " : "");

		c = getDatabase().query(from
				,new String[] {"t._id"
						, "trandate"
						, "tranid",
						"tranamount"
				},
				where,
				null, null, null,
				"trandate asc");


		// Returned on its first row, or past the end when empty. The caller closes it.
		c.moveToFirst();
		return c;

	}


	/**
	 * values must carry linkid. entity, link type, type and company are then set here, overriding
	 * any given values.
	 */
	private void createVendorPayment(ContentValues values, long companyID) {

		// 1. find transaction it links to get all details
		Cursor tran = queryTransactionDetails(values.getAsLong("linkid"));

		// 2. store core data
		values.put("entity", Long.valueOf(tran.getLong(tran.getColumnIndex("entity"))));
		values.put("linktype", tran.getString(tran.getColumnIndex("trantype")));
		values.put("trantype", "vendorpayment");
		values.put("trancompany", Long.valueOf(companyID));

		stampUser("transactions", values);
	}


	private boolean isPurchaseOrder(String type) {
		// Literal-first equals makes a null type false. The other type checks behave the same way.
		if ("purchaseorder".equals(type)) {
			return true;
		}

		return false;
	}


	public long insertItem(ContentValues values) {

		normalizeItemValues(values);
		// Returns the new row id, or -1 if the insert fails.
		return getDatabase().insert("item", null, values);
	}


	public Cursor getCustomRecord(long id) {

		Cursor c;
		String where = "_id=" + id + " and del!=1";

		c = getDatabase().query("cr"
						, new String[] {"cr_desc", "cr_extid"
								, "cr_name", "cr_nameid"
								, "lastupdated"
								, "datecreated"}
						,where, null, null, null, "cr_name asc "
		);

		c.moveToFirst();

		return c;
	}



	private void recalcTotals(CompanySettings companySettings, long parent) {

    	Cursor trans = queryTransactionDetails(parent);
    	double discountAmt = AppUtils.getDoubleColumn(trans, "applydisc");
    	boolean discountBeforeTax = AppUtils.getBooleanColumn(trans, "applydiscb4tax");
    	
    	// without a stored discount the company default decides
    	if (discountAmt == 0.0D) {
    		discountBeforeTax = AppUtils.isDiscountBeforeTax(context, companySettings);
    	}
    	boolean discountPct = AppUtils.getBooleanColumn(trans, "applydisc_ispct");
    	double discountRate = AppUtils.getDoubleColumn(trans, "applydiscpct");
    	discountAmt = AppUtils.getDoubleColumn(trans, "applydisc");
    	boolean taxable = AppUtils.getBooleanColumn(trans, "trantaxable");
    	boolean taxInclusive = AppUtils.getBooleanColumn(trans, "trantaxinc");
    	int taxType = AppUtils.getIntColumn(trans, "trantaxtype");
    	double taxrate = AppUtils.getDoubleColumn(trans, "trantaxrate");
    	double tax2rate = AppUtils.getDoubleColumn(trans, "trantax2rate");
    	trans.close();

    	// Any discount, by amount or by rate, goes through recalculateTransactionTotals. With both
    	// zero, updateTotals is used.
    	if (discountAmt != 0.0D || discountRate != 0.0D) {
    		recalculateTransactionTotals(companySettings.getUserId(), parent, discountBeforeTax, discountPct, discountRate
    				, discountAmt, taxable, taxType, taxrate, tax2rate, taxInclusive);
    	} else {
    		updateTotals(companySettings.getUserId(), parent, discountBeforeTax, discountPct, discountRate
    				, discountAmt, taxable, taxType, taxrate, tax2rate, taxInclusive);
    	}
	}


	private boolean isEstimate(String type) {
		if ("estimate".equals(type)) {
			return true;
		}

		return false;
	}


	public long findTermsId(long companyID, int days) {

		long id = 0L;
		Cursor c = getDatabase().query(
				"terms", 
				new String[] {"_id", "t_desc", "t_days",
				"t_name"}, 
				"t_co=" + companyID + " and " +
				"t_days=" + days + " and del!=1",
				null, null, null, null);

		// Returns 0 when no terms match. With several matches, the first row's id is taken.
		if (c.moveToFirst()) {

			id = AppUtils.getLongColumn(c, "_id");
		} else {
			// close resultset
			c.close();
		}

		return id;
	}


	public boolean updateTransaction2(CompanySettings companySettings, ContentValues values) {
		try {
			// endTransaction in finally commits only if setTransactionSuccessful was reached, so
			// an exception from any step rolls back all of them. The method returns true whenever
			// no exception escapes.
			getDatabase().beginTransaction();

			// values must hold a non-null parent, or unboxing throws before anything is written.
			long parent = values.getAsLong("parent");

			// The line is saved first, totals are recomputed from stored data, and only then is
			// the header updated and marked modified.
			saveTransactionLine(values, getTransactionType(parent), companySettings.getUserId());

			recalcTotals(companySettings, parent);
			refreshTransactionRecord(companySettings, Long.valueOf(parent), null);
			
			markTransactionAndLinesModified(parent, companySettings.getUserId());
			
			getDatabase().setTransactionSuccessful();

		} finally {
			getDatabase().endTransaction();
		}

		return true;
	}


	public Cursor findTransaction (String entityId, long companyId) {
		// entityId must be numeric text, or Long.valueOf throws NumberFormatException, null
		// included.
		return findCustomerDetails(Long.valueOf(entityId).longValue(), companyId);
	}


	public Cursor queryOpenStatuses(CompanySettings companySettings) {
		Cursor c;
		ArrayList<Long> trans = new ArrayList<Long>();
		Cursor cashSales = queryCompanyRecords(companySettings, "cashsale");
		Cursor salesOrders = queryCompanyRecords(companySettings, "salesorder");
		Cursor invoices = queryCompanyRecords(companySettings, "invoice");
		Cursor estimates = queryCompanyRecords(companySettings, "estimate");

		collectIds(cashSales, trans);
		collectIds(salesOrders, trans);
		collectIds(invoices, trans);
		collectIds(estimates, trans);

		String exclude = "";
		String status = exclude;
		if (!(trans.isEmpty())) {
			status = status + "_id IN (";

			for (int i=0; i < trans.size(); i++) {
				Long tran = trans.get(i);
				if (i > 0) {
					status = status + ",";
				}
				status = status + tran;
			}

			status = status + ") ";
		}

		// With no ids collected the IN clause is dropped and every non-deleted status is returned,
		// not none. With ids 4 and 9 the clause becomes "_id IN (4,9)  and del!=1".
		String where = status + ((AppUtils.isNotBlank(status)) ? (" and ") : (exclude)) + "del" + "!=" + 1;

		c = getDatabase().query("status", 
				new String[] {"_id", "name", "probability", "category", "type"} 
				, where,
				null, 
				null, 
				null, 
				"category asc, name asc" );

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}


	public Cursor queryPriceLevels(CompanySettings companySettings, boolean allowCustom) {
		Cursor c;

		// getUserId serves as the company id. Custom levels are left out unless allowCustom is
		// set, and system levels sort first.
		String where = "pl_company=" + companySettings.getUserId()
		+ " and del!=1";
		where += (!allowCustom) ? (" and pl_iscustom=0") : "";

		c = getDatabase().query("pricelevel"
				,new String[] {"_id"
						, "pl_desc"
						, "pl_name"
						, "pl_pct"
						, "issystem"
						, "pl_iscustom"
						, "pl_isbase"}
						,where, null, null, null, "issystem desc, pl_name asc"
		);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}


	public Cursor queryItemLines(FilterCriteria a_filter, long companyId) {

		String[] itemFields = AppUtils.joinItemNames2(this, companyId).split(",");
		
		//	setup item columns
		String tranColumns = "";
		// Blank names are skipped, so an empty list (split of "" yields one empty element) or
		// doubled commas add no bare alias. For example, "color,size" becomes "i.color,i.size".
		for(int x = 0; itemFields != null && x < itemFields.length; x++) {
			
			String name = itemFields[x];
			if (AppUtils.isNotBlank(name)) {

				tranColumns = tranColumns + ((AppUtils.isNotBlank(tranColumns)) ? (",") : ("")) + "i." + name;
			}
		}		
		itemFields = AppUtils.buildItemNameList(this, companyId).split(",");

		//	setup transaction columns
		for(int x = 0; itemFields != null && x < itemFields.length; x++) {
			
			String name = itemFields[x];
			if (AppUtils.isNotBlank(name)) {

				tranColumns = tranColumns + ((AppUtils.isNotBlank(tranColumns)) ? (",") : ("")) + "t." + name;
			}
		}

		itemFields = AppUtils.joinRecordNames(this, companyId).split(",");

		//	setup customer columns
		for(int x = 0; itemFields != null && x < itemFields.length; x++) {
			
			String name = itemFields[x];
			if (AppUtils.isNotBlank(name)) {

				tranColumns = tranColumns + ((AppUtils.isNotBlank(tranColumns)) ? (",") : ("")) + "c." + name;
			}
		}

		itemFields = AppUtils.joinItemNames3(this, companyId).split(",");

		//	setup project columns
		for(int x = 0; itemFields != null && x < itemFields.length; x++) {
			
			String name = itemFields[x];
			if (AppUtils.isNotBlank(name)) {

				tranColumns = tranColumns + ((AppUtils.isNotBlank(tranColumns)) ? (",") : ("")) + "pr." + name;
			}
		}

		itemFields = AppUtils.joinItemNames(this, companyId).split(",");

		//	setup transaction line columns
		for(int x = 0; itemFields != null && x < itemFields.length; x++) {
			
			String name = itemFields[x];
			if (AppUtils.isNotBlank(name)) {

				tranColumns = tranColumns + ((AppUtils.isNotBlank(tranColumns)) ? (",") : ("")) + "tl." + name;
			}
		}

		String extensionColumns = tranColumns;
		
		String where = (buildFilter(a_filter, null, "t")); 
		where += (AppUtils.isNotBlank(where) ? (" and ") : (" ")) +  " t.trancompany=" + companyId + " "; 
		where += (AppUtils.isNotBlank(where) ? (" and ") : (" ")) +  " t.tranmemorize!=" + 1 + " "; 
		where += (AppUtils.isNotBlank(where) ? (" and ") : (" ")) +  " t.trantype not in ('" + "vendorbill" + "','"
				+ "itemreceipt" + "','" + "vendorpayment" + "','" + "purchaseorder" + "') ";
		where += (AppUtils.isNotBlank(where) ? (" and ") : (" ")) +  " t." + "del" + "!=" + 1;
		where += (AppUtils.isNotBlank(where) ? (" and ") : (" ")) +  " tl." + "del" + "!=" + 1;

		// add where statment for special devices
		boolean restrictEmployee = SyncDeviceMatcher.isSpecialDevice(context);
		// The filter uses alias e, which exists only when the employee join is added under the
		// same flag. Keep the two conditions together.
		if (restrictEmployee) {
			String empSid = SynchManager.getRoleEmail(context);
			where += " and e.emp_sid = " + (!AppUtils.isNotBlank(empSid) ? "-1" : empSid);
		}

		//	generate order by statement
		String orderBy = (a_filter != null) ? (a_filter.getSortClause()) : "";
		// ORDER BY always ends with i._id desc, so it is never blank and the LIMIT added to it
		// always follows ORDER BY. With groupBy placed first, the tail reads e.g. " GROUP BY t._id
		// ORDER BY tnx_date, i._id desc  LIMIT 20".
		orderBy = ((AppUtils.isNotBlank(orderBy) ? (orderBy + "," ) : ("")) + " i._id desc ");

		// a_filter may be null. Then only the company, type and deletion filters apply, with no
		// grouping and no limit.
		String groupBy = (a_filter != null) ? (a_filter.getGroup()) : "";

		//define the lmit
		String limit = (a_filter != null) ? (a_filter.getMaxResult()) : "";

		orderBy = (AppUtils.isNotBlank(orderBy)) ? (" ORDER BY " + orderBy) : "";
		orderBy = orderBy + ((AppUtils.isNotBlank(limit)) ? (" LIMIT " + limit) : (""));
		groupBy = (AppUtils.isNotBlank(groupBy)) ? (" GROUP BY " + groupBy) : "";

		// The where clause is never blank after the company clause is added, so the status
		// exclusion is always joined with " and ". A null tax2amt counts as 0 in line_taxamt,
		// since adding null would make the sum null. item_type and item_taxable are null for
		// values the cases don't list.
		String sql = " select "
			+ " i.itemid as item_name, "
			+ " i._id as itemid, "
			+ " i._id as item_id, "
			+ " 'item' as itemtype, "
			+ " i.onhand as item_onhand, "
			+ " i.availableqty as item_availableqty, "
			+ " i.barcode as item_barcode, "
			+ " i.retailprice as item_price, "
			+ " i.description as item_description, "
			+ " cat.name as item_category, "
			+ "case when i.itemtype==0 then 'Non Inventory' "
			+ " when i.itemtype==1 then 'Inventory' " 
			+ " when i.itemtype==2 then 'Service' " 
			+ " when i.itemtype==4 then 'Shipping' " 
			+ " when i.itemtype==5 then 'Description' end" 
			+ " as item_type, "
			+ "case when i.istaxable==1 then 'Yes' " +
					"end as item_taxable, "
			+ " tl.itemcost as line_cost, "
			+ " (tl.amount - tl.itemcost) as line_profit, "
			+ " tl.quantity as line_quantity, "
			+ " tl.amount as line_amount, "
			+ " tl.grossamt as line_grossamt, "
			+ " tl.rate as line_rate, "
			+ " tl.taxrate as line_taxrate, "
			+ " tl.taxamt + coalesce(tl.tax2amt,0) as line_taxamt, "
			+ " tl.taxrate as line_taxrate, "
			+ " tl.tax2rate as line_tax2rate, "
			+ " tl.memo as line_memo, "
			+ " tl.discount as line_discount, "
			+ " tl.lineno as line_lineno, "
			+ " t.tranid as tnx_tranid, "
			+ " t.trantaxamt as tnx_taxamt, "
			+ " t.trandate as tnx_date, "
			+ " t.tranduedate as tnx_duedate, "
			+ " t.tranamount as tnx_amount, "
			+ " t.trandiscount as tnx_discount, "
			+ " t._id as tnx_id, "
			+ " s.name as tnx_status, "
			+ " s._id as tnx_statusid, "
			+ " t.trantype as tnx_type, "
			+ " t.tranmemo as tnx_memo, "
			+ " t.trantermdays as tnx_termdays, "
			+ " t.billaddress as tnx_billaddress, "
			+ " t.shipaddress as tnx_shipaddress, "
			+ " t.tranprocessed as tnx_processed, "
			+ " l.tranid as tnx_createdfrom, "
			+ " t.tranno as tnx_tranno, "
			+ " 'project' as projecttype, "
			+ " pr._id as pr_id, "
			+ " pr.pr_name, "
			+ " pr.pr_desc, "
			+ " pr.pr_entity, "
			+ " pr.pr_billto, "
			+ " pr.pr_shipto, "
			+ " pr.pr_contact, "
			+ " pr.pr_phone, "
			+ " pr.pr_email, "
			+ " ps.name as pr_statusname, "
			+ " pr.pr_startdate, "
			+ " pr.pr_enddate, "
			+ " pr.pr_company, "
			+ " 'customer' as customertype, "
			+ " c._id as cust_id, "
			+ " c.email as cust_email, "
			+ " c.phone as cust_phone, "
			+ " c.entitytype as cust_type, "
			+ " c.entityid as cust_name, "
			+ " c.istaxable as cust_taxable, "
			+ " c.addr1 as cust_addr1, "
			+ " c.addr2 as cust_addr2, "
			+ " c.city as cust_city, "
			+ " c.state as cust_state, "
			+ " c.country as cust_country, "
			+ " c.zip as cust_zip, "
			+ " c.billto as cust_billto "
			+ ((AppUtils.isNotBlank(extensionColumns)) ? ("," + extensionColumns) : (""))
			+ " from item i "


			//	restrict to own transactions based on specified device
			+ ((restrictEmployee) ? (" inner join employee e on t.cby = e.emp_sid ") : (""))

			+ " \tinner join transactionlines tl on i._id = tl.item "
			+ " \tinner join transactions t on tl.parent = t._id "
			+ "   left outer join transactions l on l._id = t.linkid "
			+ "   left outer join project pr on pr._id = t.tranproject " 
			+ "   left outer join status s on s._id = t.transtatus " 
			+ "   left outer join status ps on ps._id = pr.pr_status "  
			+ "   inner join entity c on t.entity = c._id "
			+ " \tleft outer join category cat on cat._id = i.category "
			+ ((AppUtils.isNotBlank(where)) ? (" where " + where + " and ") : (" where ")) + " t.transtatus not in (" + 1 + "," + 3 + ") "
			+ groupBy + orderBy;

		// Unlike most queries here, this cursor is returned before its first row, so callers must
		// move it.
		Cursor c = getDatabase().rawQuery(sql, null);

		return c;
	}


	private void updateTransactionStatus2(long companyId, double amount, long parent) {
		double balanceDue = computeOutstandingBalance(parent);
		int status;

		// A balance at or below zero gives status 39, a balance below the amount gives 38, and
		// anything else gives 37. With amount 100, a balance of 40 gives 38, a balance of 100 or
		// 120 gives 37, and 0 or -5 gives 39.
		if (balanceDue <= 0D) {

			status = getStatusId(companyId, 39);			
		} else if (balanceDue > 0D && balanceDue < amount) {

			status = getStatusId(companyId, 38);
		} else {

			status = getStatusId(companyId, 37);
		}

		// The row is rewritten with its own _id plus the new status and the user stamp.
		ContentValues values = new ContentValues();
		values.put("_id", Long.valueOf(parent));
		values.put("transtatus", Integer.valueOf(status));
		
		stampUser("transactions", values);

		// update the record
		getDatabase().update("transactions", values
				, "_id=" + parent, null);
	}


	private boolean isVendorBill(String type) {
		if ("vendorbill".equals(type)) {
			return true;
		}
		return false;
	}

	
	private void applyTaxFields (CompanySettings companySettings,
			ContentValues values) {

		String tran = values.getAsString("_id");
		// A blank _id marks a new record. Otherwise _id must be numeric text, since it is parsed
		// to read the stored transaction number.
		boolean newRecord = AppUtils.isBlank(tran);
		boolean isTaxable = true;
		String taxRate = "0";
		
		if (newRecord) {

			int taxType = companySettings.getTaxMode();
			String defaultRate = companySettings.getTax1Rate();
			String tax2Rate = companySettings.getTax2Rate();
			
			//	rates of a new record come from its entity; without tax or a
			//	taxable entity the second rate is zeroed
			if (taxType != 1) {

				String entityId = values.getAsString("entity");
				if (AppUtils.isNotBlank(entityId)) {
					Cursor entity = findTransaction(entityId, companySettings.getUserId());

					if (entity.moveToFirst()) {

						isTaxable = AppUtils.getBooleanColumn(entity, "istaxable");
						if (isTaxable) {
							String rate = AppUtils.getStringColumn(entity, "rate");
							// A taxable entity without its own rate falls back to the company
							// default rate.
							taxRate = (AppUtils.isNotBlank(rate)) ? (rate) : (defaultRate);			
						} else {
							tax2Rate  = "0";
						}
					} else {
						// An entity id with no matching row leaves isTaxable true but the first
						// rate at "0". The same holds when no entity id is given.
						tax2Rate = "0";
					}
				} else {
					tax2Rate = "0";
				}
			} else {
				// Tax mode 1 leaves a new record untaxed, with both rates "0".
				tax2Rate = "0";
				isTaxable = false;
			}

			//	for new records, need to override rates	
			values.put("trancompany", Long.valueOf(companySettings.getUserId()));
			values.put("trantaxable", Boolean.valueOf(isTaxable));
			values.put("trantaxrate", taxRate);
			values.put("trantax2rate", tax2Rate);
			values.put("trantaxinc", Boolean.valueOf(companySettings.isTaxInclusive()));

		} else {

			//	update tax type
			if (AppUtils.isNotBlank(values.getAsString("trantaxtype"))) {
				// getAsInteger gives null for text that is not a number, so a non-blank but
				// unparsable tax type changes nothing.
				Integer type = values.getAsInteger("trantaxtype");

				if (type != null) {
					int taxType = type.intValue();

					//	update rates and flags if needed
					if (1 == taxType) {
						values.put("trantaxrate", "0");
						values.put("trantax2rate",  "0");
						values.put("trantaxable", 0);
					}

					if (2 == taxType) {
						values.put("trantax2rate",  "0");
						values.put("trantaxable", 1);
					}

					if (3 == taxType || 4 == taxType) {
						values.put("trantaxable", 1);
					}
					
					taxRate = values.getAsString("trantaxrate");
					String tax2Rate = values.getAsString("trantax2rate");

					taxRate = (AppUtils.isBlank(taxRate)) ? ("0") : (taxRate);
					tax2Rate = (AppUtils.isBlank(tax2Rate)) ? ("0") : (tax2Rate);

					values.put("trantaxrate", taxRate);
					values.put("trantax2rate",  tax2Rate);
				}
			}

			//	renumber when the transaction number was changed
			String oldTranNo = getTransactionField(Long.valueOf(tran).longValue()
					, "tranno");

			String tranNo = values.getAsString("tranno");

			// An absent tranno, or one equal to the stored value, keeps the current numbering. A
			// changed one must be numeric, values must also carry trancompany and trantype, and
			// both tranid and tranno are replaced by the formatter's result.
			if (tranNo != null && !(tranNo.equals(oldTranNo))) {
				long compId = values.getAsLong("trancompany");
				SequenceFormatter formatter = 
					getTransactionNumbering(values.getAsString("trantype"), compId);

				String newNumbering = formatter.formatNext(Long.valueOf(tranNo), false, false, false);
				long newTranNo = formatter.nextValue(Long.valueOf(tranNo), false);

				//	set the values
				values.put("tranid", newNumbering);
				values.put("tranno", Long.valueOf(newTranNo));
			}

		}

		// Due date and user stamp apply to new and existing records alike, after every other field
		// is set.
		computeDueDate(values);
		
		stampUser("transactions", values);
	}


	public boolean deleteTransaction(CompanySettings companySettings, long tran) {
		
		boolean success = false;
		
		try {
			
			getDatabase().beginTransaction();

			Cursor transCursor = queryTransactionDetails(tran);
			
			String type = transCursor.getString(transCursor.getColumnIndex("trantype"));
			
			//	invoices and cash sales may be locked against deletion
			if (!SyncDeviceMatcher.isOtherDevice(context) && companySettings.getBooleanSetting("co_tran_nodelete", false)
					&& (isInvoice(type) || isCashSale(type))) {
			
				// Only invoices and cash sales are locked, and only when co_tran_nodelete is set
				// and isOtherDevice is false. Returning here still runs endTransaction without
				// setTransactionSuccessful, so nothing is committed.
				return false;			
			}
	
			//	update the status of transaction lines
			if (isEstimate(type) || isInvoice(type) || isCashSale(type) || isSalesOrder(type)
					|| isPurchaseOrder(type) || isItemReceipt(type) || isVendorBill(type)) {
	
				// Types outside the seven listed skip line updates and unlinking.
				long companyId = companySettings.getUserId();
				
				updateTransactionLines(companyId, tran, type);
				unlinkRecords(tran);
				
				// Vendor payments are unlinked only for purchase orders.
				if (isPurchaseOrder(type)) {
					
					unlinkVendorPayments(tran);
				}
			}
			
			// Copied before the row is marked deleted or removed below, because the balance
			// adjustment at the end needs the type, link and amount the row had.
			ContentValues tranBefore = new ContentValues();  // Used for tracking original values prior to delete		
			tranBefore.put("_id", Long.valueOf(transCursor.getLong(transCursor.getColumnIndex("_id"))));
			tranBefore.put("trantype", transCursor.getString(transCursor.getColumnIndex("trantype")));
			tranBefore.put("linkid", Long.valueOf(transCursor.getLong(transCursor.getColumnIndex("linkid"))));
			tranBefore.put("linktype", transCursor.getString(transCursor.getColumnIndex("linktype")));
			tranBefore.put("tranamount", Double.valueOf(transCursor.getDouble(transCursor.getColumnIndex("tranamount"))));
			
			//	detach any other records
			detachNotes(tran, type);
			
			// ...and memorized transaction log entries
			deleteMemorizeLog(tran, type);
			
			//	delete the record
			ContentValues deleteRow = loadValues("transactions");
			// Marks the row deleted. success reflects only this update, not the hard delete of a
			// never-synced row that follows.
			int rows = getDatabase().update("transactions"
					, deleteRow, "_id=" + tran , null);
			
			if (rows > 0) {
				
				success = true;
			}
			
			// Remove the row outright if it was never synced
			getDatabase().delete("transactions"
					, "_id=" + tran + " and tran_sid is null", null);
			
			//	recompute balance
			adjustBalancesForTransaction(companySettings, tranBefore);
			
			getDatabase().setTransactionSuccessful();
		} finally {

			getDatabase().endTransaction();
		}
		
		return success;
	}


	public int updateEmailTemplate (long emailTranKey) {    	
		ContentValues deleteRow = loadValues("emailtemplate");

		// The soft delete comes first. The returned count is from this update only, and the hard
		// delete of a never-synced template is not counted.
		int rows = getDatabase().update("emailtemplate", deleteRow,
				"_id=" + emailTranKey , null);

		// Attempt delete in case the template was never sent to server
		getDatabase().delete("emailtemplate", "_id=" + emailTranKey + " and et_sid is null", null);		

		return rows;
	}


	public Cursor queryCompanies() {
		Cursor c;

		// Tax codes are left-joined, so companies with no tax code still appear. co._id is
		// qualified because taxcode also has _id. The default company sorts first, and the cursor
		// is not moved to its first row.
		c = getDatabase().query(
				"company co  left outer join taxcode t1 on t1._id = co.co_tax_1 left outer join taxcode t2 on t2._id = co.co_tax_2",
				new String[] {"co._id"
						, "co_address"
						, "co_currency"
						, "co_locale"
						, "co_email"
						, "co_isdefault"
						, "co_lglocal"
						, "co_lglocalheight"
						, "co_lglocalwidth"
						, "co_lgurl"
						, "co_lgurlheight"
						, "co_lgurlwidth"
						, "co_name"
						, "co_pp_bussid"
						, "co_pp_btnurl"
						, "co_pp_country"
						, "co_pp_currency"
						, "co_pp_paynow"
						, "co_phone"
						, "co_slogan"
						, "co_sid"
						, "co_website"
						, "t1.name as TAX1_NAME"
						, "t2.name as TAX2_NAME"
						, "t1.rate as TAX1_RATE"
						, "t2.rate as TAX2_RATE"
						, "t1._id as TAX1"
						, "t2._id as TAX2"
						, "co_tax_type"} , 
						"co.del!=1", null, null, null, "co_isdefault desc, co_name asc");
		return c;
	}


	public long findMemorizeId(long id) {

		long memId = 0L;

		Cursor c = getDatabase().query(
				"memorize",new String[]
		        {"_id"
		        , "mem_action"
		        , "mem_co"
		        , "mem_freq"
		        , "mem_name"
		        , "mem_nextdate"
		        , "mem_remainingno"
		        , "mem_refid"
		        , "mem_reftype"
		        , "mem_status"},
		        "mem_refid=" + id + " and del!=1",
		        null, null, null, null);

		// 0 when nothing references id. With several matches, the first row's id is taken.
		if (c.moveToFirst()) {
			memId = AppUtils.getLongColumn(c, "_id");
		}

		return memId;
	}


	public Cursor queryAllPaymethods(CompanySettings companySettings) {
		return searchPayMethods(companySettings, (String) null);
	}


	public Cursor queryTransactionLines(long tranLineId, long companyId) {

		ArrayList<String> cols = new ArrayList<String>();

		// append custom columns
		ArrayList<OptionItem> dynamic = listClosedTransactions(companyId);
		// Columns named by listClosedTransactions labels come before the fixed ones.
		for (int i = 0; i < dynamic.size(); i++) {
			OptionItem item = dynamic.get(i);
			cols.add(item.getLabel());
		}

		// The unqualified names in this list must exist in only one joined table, or SQLite
		// rejects them as ambiguous. _id is therefore taken explicitly from transactionlines.
		cols.add("transactionlines._id as TRANLINE_ID");
		cols.add("transactionlines._id as _id");
		cols.add("item._id as ITEM_ID");
		cols.add("taxrate");

		cols.add("itemid");
		cols.add("description");
		cols.add("itemtype");
		cols.add("itemtaxcode");
		cols.add("istaxable");
		cols.add("purchaseprice");

		cols.add("purchasedesc");
		cols.add("pricingunit");
		cols.add("pl_name");
		cols.add("pl_pct");
		cols.add("onhand");
		cols.add("availableqty");
		cols.add("istaxable");

		cols.add("trancompany");
		cols.add("trantype");
		cols.add("amount");
		cols.add("item");
		cols.add("itemcost");

		cols.add("discount");
		cols.add("discountpct");
		cols.add("discountrate");		       
		cols.add("grossamt");

		cols.add("memo");
		cols.add("quantity");
		cols.add("parent");
		cols.add("lineno");
		cols.add("rate");

		cols.add("taxamt");
		cols.add("taxrate");
		cols.add("tax2amt");
		cols.add("tax2rate");

		cols.add("itemprice");
		cols.add("itempricepct");
		
		// Build table clause
		String tableClause = "transactionlines INNER JOIN transactions ON (transactions._id=transactionlines.parent)"
				+ " INNER JOIN item ON (item._id=transactionlines.item)"
				+ " LEFT OUTER JOIN pricelevel pl ON (transactionlines.itemprice=pl._id) ";
		
		// Build name clause
		String name = "transactionlines._id=" + tranLineId;		

		// The price level is left-joined, so lines without one are still returned with null
		// pl_name and pl_pct.
		Cursor c = getDatabase().query(tableClause
				, cols.toArray(new String[cols.size()]),
				name,
				null, null, null, null);

		c.moveToFirst();

		return c;
	}


	public Cursor queryMemorize(long tran) {
		Cursor c;
		String where = "_id=" + tran + " and del!=1";

		c = getDatabase().query("memorize"
				,new String[] {"_id"
						, "mem_action"
						, "mem_co"
						, "mem_freq"
						, "mem_name"
						, "mem_nextdate"
						, "mem_remainingno"
						, "mem_refid"
						, "mem_reftype"
						, "mem_status"}
						,where, null, null, null, null
						);
		// Not moved to the first row, unlike queryTerms.
		return c;
	}

	
	public Cursor queryTerms(long companyID, int days) {

		Cursor c = getDatabase().query(
				"terms", 
				new String[] {"_id", "t_desc", "t_days",
				"t_name"}, 
				"t_co=" + companyID + " and " +
				"t_days=" + days + " and del!=1",
				null, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}


	public boolean hasName(long parent, String name, String tranNo) {
		return setPref(parent, name, tranNo, false);
	}


	public long getDefaultCompanyId() {
		long companyId = 0L;

		Cursor c = getDatabase().query("company",
				new String[] {"_id"},
				"co_isdefault=1 and del!=1",
				null, null, null, null);

		// 0 when no default company exists. With more than one, the first row returned wins.
		if (c.moveToFirst()) {
			companyId = AppUtils.getLongColumn(c, "_id");
		}

		c.close();

		return companyId;
	}


	public boolean savePreference(long parent, String tranNo) {

		boolean changed = false;

		String where = "p_key=? and p_group=? and p_co=" + parent + " and p_reftype='company'";
		// Key and group are bound as arguments, and the group constant is passed in its string
		// form.
		String[] whereArgs = new String[] {tranNo, String.valueOf(PrefGroup.COMPANY)};

		ContentValues update = loadValues("prefs");
		int rows = getDatabase().update("prefs", update, where, whereArgs);

		// Rows never synced (null p_sid) are removed outright after being marked. changed reflects
		// only the update.
		getDatabase().delete("prefs", where + " and p_sid is null", whereArgs);

		if (rows > 0) {
			changed = true;
		}

		return changed;
	}


	private boolean isCashSale(String type) {
		if ("cashsale".equals(type)) {
			return true;
		}

		return false;
	}



	public Cursor getEmployees() {
		
		String managerSql = " emp.isinactive!=1 and emp.del!=1";
		String[] managerArgs = null;
		boolean isSpecial = SyncDeviceMatcher.isSpecialDevice(context);
		if (isSpecial) {
			String managerEmail = SynchManager.getRoleEmail(context);
			// A blank role email is replaced by a placeholder, so the employee restriction is
			// still applied and never silently dropped.
			if (!AppUtils.isNotBlank(managerEmail)) {
				managerEmail = "-1";
			}
			managerSql += " and emp.emp_sid = ?";
			managerArgs = new String[] { managerEmail };
		}
		String sql = "select _id, emp_empid from employee emp " +
				" where " + managerSql + " order by emp_empid asc";

		Cursor c = getDatabase().rawQuery(sql, managerArgs);
		if (c != null) {
			// The cursor is returned already positioned on its first row.
			c.moveToFirst();
		}

		return c;
	}


	public CompanySettings getCurrentCompany() {
		CompanySettings settings = new CompanySettings();
		// A positive default company id takes precedence over getCompanyId().
		long webCompId = getDefaultCompanyId();		
		if (webCompId > 0) {
			settings = getCompany(webCompId);
		}
		else {
			settings = getCompany(getCompanyId());
		}

		return settings;
	}


	public boolean deleteTerms(long id, boolean cascade) throws NotFoundException {
		
		// Determine if there are any child records.
		// If so, throw and do not delete any records.		
		if (!cascade) {
			// Any live transaction or entity still using these terms throws before anything is
			// changed. The loop throws on its first row.
			Cursor cursor = getDatabase().query("transactions", new String[] {}, 
					"tranterms=" + id + " and del!=1", null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					throw new NotFoundException();
				}
			}  finally {
				cursor.close();
			}
			
			cursor = getDatabase().query("entity", new String[] {}, 
					"terms=" + id + " and del!=1", null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					throw new NotFoundException();
				}
			}  finally {
				cursor.close();
			}
		}

		
		try
		{
			getDatabase().beginTransaction();

			ContentValues values = new ContentValues();
			// References are cleared on deleted rows too, because these updates have no del
			// filter.
			values.putNull("tranterms");
			stampDateCreated("transactions", values,true);
			getDatabase().update("transactions", values, "tranterms=" + id, null);

			values.clear();
			values.putNull("terms");
			stampDateCreated("entity", values,true);
			getDatabase().update("entity", values, "terms=" + id, null);

			// The row is flagged through loadValues first, and is physically removed only if it
			// never got a pay_sid.
			values = loadValues("terms");
			getDatabase().update("terms", values, "_id=" + id, null);

			getDatabase().delete("terms", "_id=" + id + " and t_sid is null", null);

			getDatabase().setTransactionSuccessful();
		}
		finally
		{
			getDatabase().endTransaction();
		}
		return true;
	}


	/**
	 * Update the inventory level for each of the line items on passed in transaction Id.
	 */
	private void updateTransactionLines(long companyId, long transactionId, String inventoryPostingType) {

		// Get the list items on the transaction.
		Cursor cursor = getTransactionLines(transactionId, companyId);

		// Update the inventory levels
		if (cursor.moveToFirst()) {

			// Stock is adjusted from every line before the lines are flagged, and before any line
			// without a line_sid is deleted.
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);

				adjustStockFromCursor(companyId, cursor, inventoryPostingType);
			}

			// Set appropriate synch Id's
			ContentValues values = loadValues("transactionlines");				
			getDatabase().update("transactionlines", values, "parent=" + transactionId, null);

			// Clean up any entries that have no corresponding web transaction Id
			getDatabase().delete("transactionlines", "parent=" + transactionId 
					+ "" 
					+ " and line_sid is null", null);
		}
	}


	public long getSystemCompanyId() {
		// Returns 0 when no live system company exists.
		long companyId = 0;
		Cursor cursor = getDatabase().query("company", new String[] { "_id" },
				"issystem=1 and del!=1", null, null, null, null);
		if (cursor.moveToFirst()) {
			companyId = AppUtils.getLongColumn(cursor, "_id");
		}
		cursor.close();

		return companyId;
	}


	/**
	 * Create the financial summary related to Accounts Receivable
	 * For a particular company.
	 */
	public Cursor getCustomerBalanceSummary(FilterCriteria filterCriteria,
			long companyId) {
		Cursor c = null;
		try
		{
			String tnxStmtId = "tnxstatusid";

			Map<String, String> aliasMap = new HashMap<String, String>();		
			aliasMap.put("transtatus", tnxStmtId);
			aliasMap.put("trantype", "tnxtype");
			aliasMap.put("entity", "customerid");		
			aliasMap.put("tranprocessed", "tnxprocessed");		
			aliasMap.put("trandate", "tnxdate");	
			aliasMap.put("tranduedate", "tnxduedate");		

			// Generate the filter clause based on passed in filter criteria object
			String filterStr = buildFilterWithColumns(filterCriteria, null, null, null, aliasMap);

			// After these appends filterStr is never blank, so the isNotBlank branches in the
			// three queries below always add " and " plus the filter.
			filterStr += (!AppUtils.isNotBlank(filterStr) ? " " : " and ") + " t.trantype not in ('vendorbill','itemreceipt','vendorpayment','purchaseorder') ";									

			filterStr += (!AppUtils.isNotBlank(filterStr) ? " " : " and ") + " t.tranmemorize!=1 ";
					
			filterStr += (!AppUtils.isNotBlank(filterStr) ? " " : " and ") + " t.trancompany=" + companyId + " ";
					
			filterStr += (!AppUtils.isNotBlank(filterStr) ? " " : " and ") + " t.del!=1";
					
			boolean specialEmployee = SyncDeviceMatcher.isSpecialDevice(context);
			String[] managerArgs = null;
			
			if (specialEmployee) {
				String managerEmail = SynchManager.getRoleEmail(context);
				if (!AppUtils.isNotBlank(managerEmail)) {
					managerEmail = "-1";
				}
				// The employee join is added to all three queries, so alias e exists wherever this
				// filter is used, and the same managerArgs bind the single placeholder each time.
				filterStr += " and e.emp_sid = ?";
				managerArgs = new String[] { managerEmail };
			}					

			
			// Sums customer payments, joined to the transaction each one links to, so that the
			// shared filter tests the paid transaction's type, status, dates and company rather
			// than the payment's own.
			String selectPaySql = "select sum(ROUND(tnxamount,2)) as tnxpaid from (" + 
					"  select" + 
					"    p.tranamount as tnxamount," + 
					"    t.tranid as tnxtranid," +
					"    t.trantype as tnxtype," +
					"    t.trandate as tnxdate," +
					"    t.transtatus as tnxstatusid," +					
					"    t.entity as customerid," +
					"    t.tranprocessed as tnxprocessed," +
					"    t.tranduedate as tnxduedate" +
					"  from transactions p " +
					" inner join transactions t on t.";
					selectPaySql += "_id = p.linkid ";
			String employeeSql = " inner join employee e on t.cby = e.emp_sid ";
					selectPaySql += (specialEmployee ? " inner join employee e on t.cby = e.emp_sid " : "");
					selectPaySql += (AppUtils.isNotBlank(filterStr) ? " where p.trantype  in ('customerpayment') and " + filterStr
							: " where p.trantype  in ('customerpayment') ") +
					" ) ";

			Cursor payCursor = getDatabase().rawQuery(selectPaySql, managerArgs);			

			double tnxpaid = 0;

			if (payCursor.moveToFirst()) {
				tnxpaid = AppUtils.getDoubleColumn(payCursor, "tnxpaid");
			}

			payCursor.close();

			String innerSql = "select sum(ROUND(tnxamount,2)) as tnxamount, sum(ROUND(tnxdiscount,2)) as tnxdiscount," + 
					" sum(ROUND(tnxtaxamt,2)) as tnxtaxamt, sum(ROUND(tnxtax2amt,2)) as tnxtax2amt from (" + 
					"  select" + 
					"    t.tranamount as tnxamount," + 
					"    t.trantaxamt as tnxtaxamt," +
					"    t.trantax2amt as tnxtax2amt," +
					"    t.tranid as tnxtranid," +
					"    t.trantype as tnxtype," +
					"    t.trandate as tnxdate," +
					"    t.trandiscount as tnxdiscount," +
					"    t.transtatus as tnxstatusid," +					
					"    t.entity as customerid," +
					"    t.tranprocessed as tnxprocessed," +
					"    t.tranduedate as tnxduedate" +
					"  from transactions t " + 
					(specialEmployee ? " inner join employee e on t.cby = e.emp_sid " : "") +
					((AppUtils.isNotBlank(filterStr) ? " where t.trantype not in ('customerpayment')"
							+ " and "
							+ filterStr : "" + " where t.trantype not in ('customerpayment') ")) +
					" ) ";

			Cursor innerCursor = getDatabase().rawQuery(innerSql, managerArgs);			

			double tnxamount 	= 0;
			double tnxtaxamt 	= 0;
			double tnxtax2amt	= 0;
			double tnxdiscount 	= 0;

			if (innerCursor.moveToFirst()) {
				tnxamount 	= AppUtils.getDoubleColumn(innerCursor, "tnxamount");
				tnxdiscount = AppUtils.getDoubleColumn(innerCursor, "tnxdiscount");
				tnxtaxamt 	= AppUtils.getDoubleColumn(innerCursor, "tnxtaxamt");
				tnxtax2amt 	= AppUtils.getDoubleColumn(innerCursor, "tnxtax2amt");
			}

			innerCursor.close();

			String orderSql = "select sum(ROUND(tnxamount,2)) as tnxamount from (" + 
					"  select" + 
					"    t.tranamount as tnxamount," + 
					"    t.tranid as tnxtranid," +
					"    t.trantype as tnxtype," +
					"    t.trandate as tnxdate," +
					"    t.transtatus as tnxstatusid," +					
					"    t.entity as customerid," +
					"    t.tranprocessed as tnxprocessed," +
					"    t.tranduedate as tnxduedate" +
					"  from transactions t ";			
			orderSql += (specialEmployee ? employeeSql : "");
			orderSql += (AppUtils.isNotBlank(filterStr) ? " where tnxtype not IN ('estimate', " + 
					"'salesorder', " +
					"'customerpayment', " +
					"'purchaseorder', " +
					"'vendorpayment')" +
					" and " + filterStr : " where tnxtype not IN ('estimate', " + 
							"'salesorder', " +
							"'customerpayment', " + 
							"'purchaseorder', " +
							"'vendorpayment') ") + 
							" ) ";

			// This and the final query use the database field directly, while the earlier queries
			// go through getDatabase().
			Cursor orderCursor = this.database.rawQuery(orderSql, managerArgs);			

			double tnxbalance 	= 0;

			if (orderCursor.moveToFirst()) {
				// Balance is the non-quote, non-order total minus payments. ROUND applies per row
				// before summing, e.g. 150.00 + 49.995 gives 200.00, and with 120.00 paid the
				// balance is 80.00.
				tnxbalance = AppUtils.roundToCents(AppUtils.getDoubleColumn(orderCursor, "tnxamount") - tnxpaid);	
			}

			orderCursor.close();
			
			// Returns the computed totals as a one-row cursor built from literals, so callers read
			// them like any other query.
			String sql = "select " + tnxpaid + " as tnxpaid, " + tnxamount + " as tnxamount" 
					+ ", " + tnxdiscount + " as tnxdiscount" 
					+ ", " + tnxbalance + " as tnxbalance" 
					+ ", " + tnxtaxamt + " as tnxtaxamt"
					+ ", " + tnxtax2amt + " as tnxtax2amt ";					
					

			c = this.database.rawQuery(sql, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;

	}


	public boolean updateCompany(CompanySettings settings, ContentValues values) {

		boolean success =  false;

		success = insertTransaction(values);

		if (success) {
			// This needs an _id in values after the insert. getAsLong returns null when the key is
			// missing, and unboxing it would throw.
			success = recalculateTaxes(settings, values.getAsLong("_id").longValue());
		}
		return success;
	}


	/**
	 * Generate the default status for the transaction based on the transaction type.
	 * e.g. Quotes, Sales Orders
	 * 
	 * @param values
	 */
	private void setDefaultStatuses(ContentValues values, CompanySettings settings) {
		String _id = values.getAsString("_id");
		// Statuses are looked up under the settings' user id as the company. getStatusId yields 0
		// when no matching status exists.
		long prefCompanyId = settings.getUserId();

		// Do not modify existing transactions
		if (!AppUtils.isBlank(_id)) {
			return;
		}

		String tranType = values.getAsString("trantype");

		if ("estimate".equals(tranType)) {
			values.put("transtatus", 
					AppUtils.getDefaultQuoteStatus(
							settings, 
							getStatusId(prefCompanyId, 7))

					);
		}

		if ("salesorder".equals(tranType)) {
			values.put("transtatus", 
					AppUtils.getDefaultQuoteStatus(
							settings, 
							getStatusId(prefCompanyId, 14))

					);	
		}

		if ("purchaseorder".equals(tranType)) {	
			values.put("transtatus", 
					getStatusId(prefCompanyId, 37));	
		}

		if ("vendorbill".equals(tranType)) {	
			values.put("transtatus", 
					getStatusId(prefCompanyId, 28));	
		}
	}


	private boolean isSalesOrder(String value) {
		return "salesorder".equals(value);		
	}


	/**
	 * Delete tax item information.
	 * 
	 * @param id
	 * @return
	 */
	public boolean deleteTaxCode(long id) {
		boolean deleted = false;

		try
		{
			getDatabase().beginTransaction();
			
			
			// First attempt to flag the record for update.	
			// If not successful, the item relationship no longer exists so physically delete the record
			ContentValues itemValues = loadValues("taxcode");
			// deleted reflects only whether the flagging update matched a row. The physical delete
			// applies only to rows without a tax_sid.
			long rowsAffected = getDatabase().update("taxcode", itemValues, "_id=" + id, null);
			if (rowsAffected > 0)

				deleted = true;							

			getDatabase().delete("taxcode",
					"_id=" + id + " and tax_sid is null", null);

			getDatabase().setTransactionSuccessful();
		}
		finally
		{
			getDatabase().endTransaction();
		}

		return deleted;
	}


	private void loadCompanyPrefs(CompanySettings prefs) {

		Cursor cursor = getDatabase().query("prefs", new String[] { 
				"p_group", 
				"p_key",
				"p_label",
				"p_value",
				"p_ref",
				"p_reftype"},
				"p_co=" + prefs.getUserId() + " and " + 
						"p_group=" + PrefGroup.COMPANY + " and " + 
						"p_ref='" + prefs.getUserId() + "' and " + 
						"p_reftype='company' and " +
						"del!=1", 
						null, null, null, null);		


		if (cursor.moveToFirst()) {

			// Load the prefs into the permanent map for management			
			Map<String, String> map = prefs.getFieldValues();

			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);

				// If several rows share a p_key, the last one read wins in the map.
				map.put(AppUtils.getStringColumn(cursor, "p_key"),
						AppUtils.getStringColumn(cursor, "p_value"));
			}


		}
		cursor.close();

	}


	/*
	 * Identify the next available field id for the particular type of custom field
	 */
	private String nextCustomFieldName(int subType) {

		// Get the current id value		
		Cursor cursor = getDatabase().rawQuery(" SELECT max(_id) FROM cf" + 
				" WHERE cf_subtype=" + subType, null);
		cursor.moveToFirst();
		// With no row of this subtype, max() is NULL and getInt returns 0, so numbering starts at
		// 1. If the highest _id for subtype 2 is 4, the result is "custcol5". Unknown subtypes get
		// "na_".
		long nextId = cursor.getInt(0) + 1;

		String prefix = "na_";

		switch (subType) {
		case 1:
			prefix = "custbody";
			break;
		case 2:
			prefix = "custcol";
			break;		
		case 3:
			prefix = "custentity";
			break;
		case 4:
			prefix = "custitem";
			break;
		case 5:
			prefix = "custrecord";
			break;
		case 6:
			prefix = "custproj";
			break;
		case 7:
			prefix = "custco";
			break;			
		default:
			prefix = "na_";
			break;
		}

		return prefix + nextId;

	}


	public Cursor getProjectDetails(long webProjectId, long companyId) {

		// Create a master projection list based on projection columns
		ArrayList<String> projectionColumns = new ArrayList<String>();

		// 	Collect any custom columns and add to the list of projection columns
		ArrayList<OptionItem> customList = listProjects(companyId);		
		for (int v = 0; v < customList.size(); v++) {
			projectionColumns.add(customList.get(v).getLabel());
		}	

		projectionColumns.add("p._id");
		projectionColumns.add("pr_billto");
		projectionColumns.add("pr_company");
		projectionColumns.add("pr_email");
		projectionColumns.add("pr_contact");
		projectionColumns.add("pr_phone");
		projectionColumns.add("pr_entity");
		projectionColumns.add("pr_desc");
		projectionColumns.add("pr_enddate");
		projectionColumns.add("pr_extid");
		projectionColumns.add("pr_name");
		projectionColumns.add("pr_shipto");
		projectionColumns.add("pr_startdate");
		projectionColumns.add("pr_status");		
		projectionColumns.add("name as STATUS_NAME");

		// The inner join drops projects whose status row is missing. Custom columns from
		// listProjects come first in the projection.
		Cursor cursor = getDatabase().query(
				"project p  inner join status s on s._id=p.pr_status",
						(String[]) projectionColumns.toArray(new String[projectionColumns.size()]),										
						"p._id=" + webProjectId + 
						" and p.del!=1", null, null, null, null);

		cursor.moveToFirst();

		return cursor;
	}


	private void createCustomerPayment(ContentValues transactionValues, long companyId) {

		// linkid must be present, or unboxing throws. The cursor is read without being moved, so
		// it must already be on the linked transaction.
		long linkId = transactionValues.getAsLong("linkid");

		Cursor cursor = queryTransactionDetails(linkId);

		transactionValues.put("entity", 	
				cursor.getLong(cursor.getColumnIndex("entity")));
		transactionValues.put("linktype", 
				cursor.getString(cursor.getColumnIndex("trantype")));
		transactionValues.put("trantype", 			"customerpayment");
		transactionValues.put("trancompany", 			companyId);

		stampUser("transactions", transactionValues);

	}


	private boolean isItemReceipt(String value) {
		return "itemreceipt".equals(value);
	}



	public String getTransactionField(long tranId, String fieldName) {

		Cursor cursor = getDatabase().query("transactions", new String[] {fieldName}, 
				"_id=" + tranId + 
				" and del!=1", null, null, null, null);

		// Returns null when no live transaction has this id. fieldName is used as the column name.
		String fieldValue = null;

		if (cursor.moveToFirst()) {
			fieldValue = AppUtils.getStringColumn(cursor, fieldName);
		}	

		return fieldValue;	

	}


	/**
	 * Query the non-payment transactions of a customer, newest first.
	 */
	public Cursor getOpenInvoices(long companyId, long customerId) {

		String whereClause = "entity=" + customerId + " AND "
				+ "trantype NOT IN('customerpayment') ";

		whereClause += " and trancompany=" + companyId;

		whereClause += " and tranmemorize!=1 ";

		// Only entities flagged as customers are included. Rows are returned newest first, with
		// the cursor on the first row.
		whereClause += " and iscustomer=1";

		whereClause += " and transactions.del!=1";

		String[] managerArgs = null;
		boolean isSpecial = SyncDeviceMatcher.isSpecialDevice(context);		
		if (isSpecial) {
			String managerEmail = SynchManager.getRoleEmail(context);
			if (!AppUtils.isNotBlank(managerEmail)) {
				managerEmail = "-1";
			}
			whereClause += " and e.emp_sid = ?";
			managerArgs = new String[] { managerEmail };
		}

		String tableName = " transactions "
				+ " INNER JOIN entity ON (entity._id = transactions.entity) " +
				" LEFT OUTER JOIN paymethod on (paymethod._id=transactions.paymethod) " +
				" LEFT OUTER JOIN status on (status._id=transactions.transtatus) ";

		// On special devices, only transactions created by the employee whose emp_sid equals the
		// role email are returned.
		tableName +=  (!isSpecial ? "" : " inner join employee e on transactions.cby = e.emp_sid ");

		Cursor cursor = getDatabase().query(tableName,
				new String[] { "transactions._id", 
				"entity._id as ENTITY_ID", 
				"paymethod._id as PAYMETHOD_ID",
				"paymethod.name as PAYM_NAME",
				"status.name as STATUS_NAME",
				"entityid",
				"entity",											
				"trandate",
				"trangrossamt",
				"tranamount",
				"trandiscount",
				"trantaxamt",
				"trantaxrate",
				"tranid",
				"tranno",
				"trantype"
				},
				whereClause, managerArgs, null, null, "trandate desc");

		cursor.moveToFirst();


		return cursor;
	}


	private void saveRecord2(String tableName, ContentValues rec) {
		stampUser(tableName, rec);
	}


	private void checkTransactionType(ContentValues values, CompanySettings prefs) {

		String type = values.getAsString("trantype");

		AppUtils.isPurchaseOrder(type);
	}


	public boolean saveEmailTemplate(long prefCompanyId, ContentValues values) {

		boolean saved = false;
		try
		{
			getDatabase().beginTransaction();

			long id = values.getAsLong("_id");

			stampUser("emailtemplate", values);
			int rows = getDatabase().update("emailtemplate", values, 
					"_id=" + id, null);

			if (rows > 0) {

				// If this is the new default, remove any pre-existing default values first
				Cursor cursor = getEmailTemplate(id);

				if (cursor.moveToFirst()) {
					Boolean isDefault = AppUtils.getBooleanColumn(cursor, "et_isdefault");

					if (isDefault != null && isDefault.booleanValue()) {

						String applyTo = AppUtils.getStringColumn(cursor, "et_applyto");
						String tranType = AppUtils.getStringColumn(cursor, "et_type");

						// This clears the caller's ContentValues, which are reused for the default
						// reset.
						values.clear();
						values.put("et_isdefault", 0);
						// At most one default per apply-to and type within the company. Others are
						// cleared in the same transaction, and the whole change rolls back unless
						// the saved row is read back.
						getDatabase().update("emailtemplate", values, 					
								"et_applyto=? and " + 
										"et_company=" + prefCompanyId + " and " + 
										"et_type=? and " + 
										"_id!=" + id, new String[] { String.valueOf(applyTo), String.valueOf(tranType) });
					}
					saved = true;
					getDatabase().setTransactionSuccessful();
				}
			}
		}
		finally
		{
			getDatabase().endTransaction();

		}

		return saved;
	}


	public Cursor getNotes(long companyId, long parentId) {

		Cursor cursor = getDatabase().query("notes",
				new String[] { 
				"date",
				"note" },

				"notecompany=" + companyId +
				" and refid=" + parentId +
				" and ispublic=1" + 
				" and del!=1",				 
				null, null, null, "position asc,date desc");

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}


	public Cursor searchItems(long companyId, String searchWord) {

		ArrayList<String> projectionColumns = new ArrayList<String>();

		ArrayList<OptionItem> customList = listItems(companyId);		
		for (int v = 0; v < customList.size(); v++) {
			projectionColumns.add(customList.get(v).getLabel());
		}


		projectionColumns.add("i._id");
		projectionColumns.add("itemid");
		projectionColumns.add("description");		
		projectionColumns.add("retailprice");
		projectionColumns.add("barcode");
		projectionColumns.add("category");
		projectionColumns.add("initialqty");
		projectionColumns.add("pricingunit");
		projectionColumns.add("purchaseprice");
		projectionColumns.add("itemtaxcode");
		projectionColumns.add("sku");
		projectionColumns.add("onhand");
		projectionColumns.add("availableqty");
		projectionColumns.add("itempicurl");
		projectionColumns.add("supplier");
		projectionColumns.add("i.istaxable");
		projectionColumns.add("i.isinactive");
		projectionColumns.add("itemtype");
		projectionColumns.add("wholesaleprice");
		projectionColumns.add("t.name as TAXCODE_NAME ");
		projectionColumns.add("entityid");
		projectionColumns.add("category.name AS CATEGORY_NAME");
		
		
		String selection 		= null;
		String[] selectionArgs 	= null;

		String searchString = "";
		if (!AppUtils.isBlank(searchWord)) {
			// The search word is escaped and matched anywhere in itemid, barcode or description.
			searchString += "(itemid LIKE '%" + AppUtils.escapeSql(searchWord) + "%' OR " + 
						   "barcode LIKE '%" + AppUtils.escapeSql(searchWord) + "%' OR " +
						   "description LIKE '%" + AppUtils.escapeSql(searchWord) + "%') ";
		}
		selection = searchString;
		
		selection += (AppUtils.isNotBlank(selection) ? " and " : " ") + "itemcompany=" + companyId;
			
		// selection is never blank here, because the company clause was added above, so the column
		// is always qualified as i.del.
		selection += (AppUtils.isNotBlank(selection) ? " and i." : " ") + "del!=1";

		String categoryStr = "item i " + 
				" LEFT OUTER JOIN category ON (i.category = category._id) " +
				" LEFT OUTER JOIN taxcode t ON (t._id = i.itemtaxcode) " + 				
				" LEFT OUTER JOIN entity ON (i.supplier = entity.entityid) ";

		Cursor cursor = getDatabase().query(categoryStr, (String[]) projectionColumns.toArray(new String[projectionColumns.size()]), 
				selection, selectionArgs, null, null, null);		

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;

	}



	public int getStatusId(long prefCompanyId, int requestedType) {

		// Returns the first matching status, or 0 when none exists.
		int statusId = 0;

		Cursor cursorTnxStmt = getDatabase().query("status", new String[] { "_id",
				"name" },	

				"type=" + requestedType + " and " +
						"statcompany=" + prefCompanyId + " and " + 
						"del!=1",
						null, null, null, null);

		if (cursorTnxStmt.moveToFirst()) {
			statusId = cursorTnxStmt.getInt(cursorTnxStmt.getColumnIndex("_id"));
		}	

		cursorTnxStmt.close();

		return statusId;
	}




	/**
	 * Summarise the tax on paid sales transactions by payment month and tax rates.
	 */	 
	public Cursor getTaxSummary(FilterCriteria filterCriteria, long companyId) {
		Cursor c = null;
		try
		{
			// For aliases, just add the alias object prefix
			String filter = buildFilter(filterCriteria, null, "t");

			filter += (AppUtils.isNotBlank(filter) ? " and " : " ") + " t.trancompany = " + companyId;

			// Sort clause provided?
			String orderBy = filterCriteria.getSortClause();
			String sortOrder = "";
			if (AppUtils.isNotBlank(orderBy))	{
				sortOrder = " order by " + orderBy;
			}

			// Limit value
			String limit = "";
			if (null != filterCriteria) {
				limit = filterCriteria.getMaxResult();
			}

			if (AppUtils.isNotBlank(limit))	{
				sortOrder += " LIMIT " + limit;
			}

			// The company clause above means filter is never blank here, so status 1 is always
			// excluded.
			if (AppUtils.isNotBlank(filter)) {
				filter += " and t.transtatus not in (1) ";
			}
			filter += (AppUtils.isNotBlank(filter) ? " and " : " ") + " t.trantype not in ('" + 
					"vendorbill'," + 
					"'itemreceipt'," +
					"'vendorpayment'," + 
					"'purchaseorder') ";									
			filter += (AppUtils.isNotBlank(filter) ? " and " : " ") + " lastpaydate is not null";
	 		filter += (AppUtils.isNotBlank(filter) ? " and " : " ") + " t.tranmemorize!=1 ";				
			filter += (AppUtils.isNotBlank(filter) ? " and " : " ") + " t.trancompany=" + companyId + " ";		
			filter += (AppUtils.isNotBlank(filter) ? " and " : " ") + " t.del!=1 ";	

			String sql;
			sql = " select" +  
					"    (select max(p.trandate) from transactions p where p.trantype=='customerpayment' and p.linkid=t._id)" +
					" as lastpaydate," + 
					"    strftime('%Y-%m', (select max(p.trandate) from transactions p where p.trantype=='customerpayment' and p.linkid=t._id)) as month," + 
					"    t.tranid," +
					"    tl.taxrate as tax1rate," + 
					"    tl.tax2rate as tax2rate, " + 
					"    case when (tl.tax2rate<>'' and tl.tax2rate<>' ' and tl.tax2rate<>'0.0' and tl.tax2rate<>0) then " +  
					"round(tl.taxrate,3) || ' / ' || round(tl.tax2rate,3) else round(tl.taxrate,3) end as taxrates," + 
					"    tl.taxamt as tax1amount," +
					"    tl.tax2amt as tax2amount," +										 
					"    sum(tl.taxamt + coalesce(tl.tax2amt,0)) as taxamount," +
					"    sum(tl.amount-(tl.taxamt + coalesce(tl.tax2amt,0) )) as tranamount" + 
					"  from transactionlines tl " + 
					"     inner join transactions t on t._id = tl.parent " +					
					(!AppUtils.isNotBlank(filter) ? "" : " where " + filter) +
					" group by month, taxrates  " + sortOrder;

			c = getDatabase().rawQuery(sql, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}


	/**
	 * Counts the rows the item report would return by wrapping it in a count(*) subquery. Because
	 * of "group by i._id" this is one row per item, not per line. Example: 3 items across 10
	 * matching lines gives 3.
	 */
	public long countItemLines(FilterCriteria filter, long companyid){

	    String fields = AppUtils.joinItemNames2(this, companyid);
		String[] splitField = fields.split(",");

		String columns = "";
		// Builds the extra item columns with an "i." prefix and skips blank entries. Example:
		// "color,,size" gives "i.color,i.size".
		for (int i =0; splitField!=null && i<splitField.length; i++){
			String fieldName = splitField[i];
			if (AppUtils.isNotBlank(fieldName)){
				columns = columns + (AppUtils.isNotBlank(columns)?",":"") +  "i." + fieldName;
			}
		}

		String selectSQL = " i.itemid as item,"
				+ "  i._id as itemid,"
				+ "  'item' as itemtype,"
				+ "  i.barcode,"
				+ "  i.onhand,"
				+ "  i.availableqty,"
				+ "  i.barcode,"
				+ "  c.name as categoryname,"
				+ " case when i.itemtype==0 then 'Non Inventory' "
				+ " when i.itemtype==1 then 'Inventory' "
				+ " when i.itemtype==2 then 'Service' "
				+ " when i.itemtype==4 then 'Shipping' "
				+ " when i.itemtype==5 then 'Description'"
				+ " end as typename,"
				+ " case when istaxable==1 then 'Yes' end as taxable,"
				+ "  sum(tl.quantity) as qty,"
				+ "  sum(tl.taxamt + coalesce(tl.tax2amt,0)) as taxamt,"
				+ "  sum(tl.amount) as amount,"
				+ "  sum(tl.itemcost) as cost,"
				+ "  (sum(tl.amount) - (sum(tl.itemcost))) as profit "
				+ (AppUtils.isNotBlank(columns)?","+columns:"");

		// Each condition is joined with " and " only when something came before it, so a blank
		// filter does not leave a leading "and".
		String where = buildFilter(filter, null, "t");
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.trancompany="+companyid+" ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.tranmemorize!="+1+" ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.trantype not in ('vendorbill','itemreceipt','vendorpayment','purchaseorder') ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.del!="+1+" ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " tl.del!="+1+" ";
		// The e.emp_sid condition needs the employee join added to the FROM clause below. Both
		// depend on this same flag, so they must change together. With no role email the value
		// falls back to -1.
		boolean specialDevice = SyncDeviceMatcher.isSpecialDevice(context);
		if (specialDevice) {
			String empSid = SynchManager.getRoleEmail(context);
			where = where + " and e.emp_sid = " + (AppUtils.isNotBlank(empSid) ? empSid : "-1");
		}

		String orderBy = (filter != null ? filter.getSortClause() : "");
		orderBy = (AppUtils.isNotBlank(orderBy)?" order by "+orderBy:"");
		// A null filter means no ORDER BY and no LIMIT. LIMIT sits inside the subquery, so it caps
		// the count. Example: limit 20 with 50 matching items gives 20.
		String limit = (filter != null ? filter.getMaxResult() : "");
		limit = (AppUtils.isNotBlank(limit)?" LIMIT "+limit:"");

		String sql = " select "+selectSQL+
						" from item i " +
						" \tinner join transactionlines tl on i._id = tl.item " +
						" \tinner join transactions t on tl.parent = t._id " +
						" \tleft outer join category c on c._id = i.category " +
						(specialDevice ? " inner join employee e on t.cby = e.emp_sid " : "");
		// Transactions with status 1 or 3 are always excluded, on top of the filter.
		sql = sql + " where "+(AppUtils.isNotBlank(where)?  where + " and ":"")+" t.transtatus not in (1,3) "+
				" \tgroup by i._id "+
				orderBy +
				limit;

		//make it one level query
		Cursor c2 = getDatabase().rawQuery("select count(*) as totalrecords from ("+sql+")", null);

		long count = 0;
		// An empty result leaves the count at 0.
		if (c2.moveToFirst()){
			count = AppUtils.getLongColumn(c2, "totalrecords");
		}
		c2.close();
		return count;
	}


	public void saveRecord(String table, ContentValues record){
		recordChangedFields(table, record, null);
	}


	public Cursor queryCompanyRecords (CompanySettings cs, String table ){
		return getStatusCursor(cs, table, null);
	}


	private ContentValues loadValues(String table){
		return buildDeleteValues(table, false);

	}


	/**
	 * Works on a copy named "tmp_" plus the input name, in the input's directory, so the input
	 * file is never altered. The helper is closed first so the open database lets go of its file.
	 * Result is true only when the copy, every schema step and restoreFromBackup all succeed.
	 */
	public boolean migrateDatabase(File outFile, File inFile){
		helper.close();

		File tmpFile = new File(inFile.getParent() + File.separator + "tmp_" + inFile.getName());

		// A failed createNewFile is ignored here; the exists check below then decides whether to
		// go on.
		if (!tmpFile.exists()) {
			try {
				tmpFile.createNewFile();
			} catch (IOException e) {
			}
		}

		boolean result = false;

		if (tmpFile.exists()) {
			if (AppUtils.copyFile(inFile, tmpFile)==true){
				SQLiteDatabase tmpDB = SQLiteDatabase.openOrCreateDatabase(tmpFile, null);

				boolean successful = false;
				try {
					// All steps run in one transaction. SQLite's ALTER TABLE ADD COLUMN throws
					// when the column already exists, so running this on a file that already has
					// any of these columns rolls back everything and returns false.
					tmpDB.beginTransaction();

					tmpDB.execSQL(PrefGroup.CREATE_DBVERSION);

					tmpDB.execSQL("insert into dbversion(versionno) values(101)");

					tmpDB.execSQL(PrefGroup.CREATE_TRANNUMBERS);
					
					tmpDB.execSQL("insert into trannumbers(recordtype) values('vendorbill') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('itemreceipt') ");

					tmpDB.execSQL("insert into trannumbers(recordtype) values('cashsale') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('customerdeposit') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('customerpayment') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('estimate') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('invoice') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('salesorder') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('cashsale') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('purchaseorder') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('customercredits') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('vendorpayment') ");

					tmpDB.execSQL(PrefGroup.CREATE_CF);

					tmpDB.execSQL(PrefGroup.CREATE_CAT);
					
					tmpDB.execSQL(PrefGroup.CREATE_EMAILTEMPLATE);
					//update category
					tmpDB.execSQL("ALTER TABLE category ADD COLUMN lastupdated date;");
					tmpDB.execSQL("ALTER TABLE category ADD COLUMN datecreated date;");

					//update entity
					tmpDB.execSQL("ALTER TABLE entity ADD COLUMN entityexternalid text;");
					tmpDB.execSQL("ALTER TABLE entity ADD COLUMN lastupdated date;");
					tmpDB.execSQL("ALTER TABLE entity ADD COLUMN datecreated date;");

					//item
					tmpDB.execSQL("ALTER TABLE item ADD COLUMN lastupdated date;");
					tmpDB.execSQL("ALTER TABLE item ADD COLUMN datecreated date;");
					tmpDB.execSQL("ALTER TABLE item ADD COLUMN itemtaxcode integer;");
					tmpDB.execSQL("ALTER TABLE item ADD COLUMN purchaseprice real;");

					//notes
					tmpDB.execSQL("ALTER TABLE notes ADD COLUMN lastupdated date;");
					tmpDB.execSQL("ALTER TABLE notes ADD COLUMN datecreated date;");
					tmpDB.execSQL("ALTER TABLE notes ADD COLUMN ispublic integer default 0;");

					//paymethod
					tmpDB.execSQL("ALTER TABLE paymethod ADD COLUMN lastupdated date;");
					tmpDB.execSQL("ALTER TABLE paymethod ADD COLUMN datecreated date;");

					//status
					tmpDB.execSQL("ALTER TABLE status ADD COLUMN lastupdated date;");
					tmpDB.execSQL("ALTER TABLE status ADD COLUMN datecreated date;");

					//taxcode
					tmpDB.execSQL("ALTER TABLE taxcode ADD COLUMN lastupdated date;" );
					tmpDB.execSQL("ALTER TABLE taxcode ADD COLUMN datecreated date;" );

					//transactionlines
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN lastupdated date;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN datecreated date;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN itemcost real;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN discountpct integer;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN discountrate real;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN linepaymethod integer;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN linelinkid integer;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN linelinktype text;" );

					//transactions
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN trancost real;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN trantaxcode real;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN trantaxable integer default 0;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN applydisc real;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN applydiscpct real;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN applydisc_ispct integer default 0;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN shipaddress text;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN lastupdated date;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN datecreated date;" );
					//notes
					tmpDB.execSQL("ALTER TABLE notes ADD COLUMN position integer;" );					


					// Reached only when every statement above succeeded. Otherwise endTransaction
					// rolls the temp file back and restore is skipped.
					tmpDB.setTransactionSuccessful();

					successful = true;
				} catch (Exception sqle) {
					sqle.printStackTrace();
				} finally {
					tmpDB.endTransaction();
					tmpDB.close();
				}

				if (successful) {
					result = restoreFromBackup( outFile, tmpFile);
				}

				// The temp copy is deleted whether or not the migration succeeded.
				tmpFile.delete();
			}
		}

		return result;

	}


	/**
	 * Copies an item column by column: custom field labels from listItems first, then the fixed
	 * columns. Every value goes through as a string. Returns 0 when the source item is not found.
	 */
	public long copyItem(long recordid, long company){
		long returnId = 0;
		Cursor c = getItemDetails(recordid, company);

		if (c.moveToFirst()){
			ArrayList columnNames = new ArrayList();
			ArrayList<OptionItem> customFields = listItems(company);
			for (int i=0; i<customFields.size(); i++){
				columnNames.add(customFields.get(i).getLabel());
			}


			columnNames.add("itemcompany");
			columnNames.add("itemid");
			columnNames.add("description");
			columnNames.add("retailprice");

			columnNames.add("purchaseprice");
			columnNames.add("purchasedesc");
			columnNames.add("poprice");

			columnNames.add("barcode");
			columnNames.add("category");
			columnNames.add("initialqty");
			columnNames.add("pricingunit");
			columnNames.add("sku");
			columnNames.add("itempicurl");
			columnNames.add("onhand");
			columnNames.add("availableqty");
			columnNames.add("initialqty");

			columnNames.add("supplier");
			columnNames.add("parentitem");
			columnNames.add("itemtaxcode");
			columnNames.add("istaxable");
			columnNames.add("itemtype");

			columnNames.add("wholesaleprice");

			columnNames.add("flagged");
			columnNames.add("isinactive");
			columnNames.add("forsale");

			columnNames.add("supplier");
			columnNames.add("purchasedesc");
			columnNames.add("poprice");

			// Names listed twice just put the same key again, so the copy holds one value per
			// column.
			String[] cols = (String[])columnNames.toArray(new String[columnNames.size()]);

			ContentValues cv = new ContentValues();
			for (int i=0; i<cols.length; i++){
				String val = AppUtils.getStringColumn(c, cols[i]);

				// Keeps the copy distinguishable by name. Example: "Widget" becomes "Widget
				// (copy)".
				if ("itemid".equals(cols[i])==true){
					val += " (copy)";
				}
				cv.put(cols[i], val);
			}
			returnId = insertItem(cv);
		}

		return returnId;
	}


	public Cursor queryCategories(CompanySettings cs){
		// Returns only the company's categories not marked deleted, sorted by name. The cursor is
		// already moved to the first row, and the caller must close it.
		Cursor c = getDatabase().query("category",	new String[] { //
				"_id" //
				, "name" //
				, "parent" //
				, "ref" //
				, "subtype" //
				, "type"
		}, //
				"catcompany=" + cs.getUserId() + " and del!=" + 1, null, null, null, "name asc ");

		if (c != null) {
			c.moveToFirst();
		}
	    
	    return c;
	}



	/**
	 * Filters statcompany by the statid argument and returns the name of the first match, or an
	 * empty string when none match.
	 */
	public String getStatusName(long statid, int type){

		Cursor c = getDatabase().query("status",
				new String[]{"_id" //
						, "name" //
				}, //
				"type=" + type + " and statcompany=" + statid + " and del!=" + 1, null, null, null, null);

		String retval = "";

		if (c.moveToFirst()) {
			retval = c.getString(c.getColumnIndex("name"));
		}

		return retval;

	}


	/**
	 * Counts individual transaction lines, since there is no GROUP BY. The inner join to entity
	 * drops lines whose transaction has no matching entity; the other optional joins keep the
	 * line.
	 */
	public long countProjectLines(FilterCriteria filter, long companyid){

		String fields = AppUtils.joinItemNames2(this, companyid);
		String[] splitField = fields.split(",");

		String columns = "";
		for (int i =0; splitField!=null && i<splitField.length; i++){
			String fieldName = splitField[i];
			if (AppUtils.isNotBlank(fieldName)){
				columns = columns + (AppUtils.isNotBlank(columns)?",":"") + "i." + fieldName;
			}
		}

		fields = AppUtils.buildItemNameList(this, companyid);
		splitField = fields.split(",");
		for (int i =0; splitField!=null && i<splitField.length; i++){
			String fieldName = splitField[i];
			if (AppUtils.isNotBlank(fieldName)){
				columns = columns + (AppUtils.isNotBlank(columns)?",":"") + "t." + fieldName;
			}
		}

		fields = AppUtils.joinRecordNames(this, companyid);
		splitField = fields.split(",");
		for (int i =0; splitField!=null && i<splitField.length; i++){
			String fieldName = splitField[i];
			if (AppUtils.isNotBlank(fieldName)){
				columns = columns + (AppUtils.isNotBlank(columns)?",":"") + "c." + fieldName;
			}
		}


		fields = AppUtils.joinItemNames3(this, companyid);
		splitField = fields.split(",");
		for (int i =0; splitField!=null && i<splitField.length; i++){
			String fieldName = splitField[i];
			if (AppUtils.isNotBlank(fieldName)){
				columns = columns + (AppUtils.isNotBlank(columns)?",":"") + "pr." + fieldName;
			}
		}

		fields = AppUtils.joinItemNames(this, companyid);
		splitField = fields.split(",");
		for (int i =0; splitField!=null && i<splitField.length; i++){
			String fieldName = splitField[i];
			if (AppUtils.isNotBlank(fieldName)){
				columns = columns + (AppUtils.isNotBlank(columns)?",":"") + "tl." + fieldName;
			}
		}

		String selectSQL = " i.itemid as item_name,"
				+ "  i._id as itemid,"
				+ "  'item' as itemtype,"
				+ "  i.onhand as item_onhand,"
				+ "  i.availableqty as item_availableqty,"
				+ "  i.barcode as item_barcode,"
				+ "  i.description as item_description,"
				+ "  cat.name as item_category,"
				+ " case when i.itemtype==0 then 'Non Inventory' "
				+ " when i.itemtype==1 then 'Inventory' "
				+ " when i.itemtype==2 then 'Service' "
				+ " when i.itemtype==4 then 'Shipping' "
				+ " when i.itemtype==5 then 'Description'"
				+ " end as item_type,"
				+ " case when i.istaxable==1 then 'Yes' end as item_taxable,"
				+ "  tl.itemcost as line_cost,"
				+ "  (tl.amount - tl.itemcost) as line_profit,"
				+ "  tl.quantity as line_quantity,"
				+ "  tl.amount as line_amount,"
				+ "  tl.grossamt as line_grossamt,"
				+ "  tl.rate as line_rate,"
				+ "  tl.taxrate as line_taxrate,"
				+ "  tl.taxamt + coalesce(tl.tax2amt,0) as line_taxamt,"
				+ "  tl.taxrate as line_taxrate,"
				+ "  tl.tax2rate as line_tax2rate,"
				+ "  tl.memo as line_memo,"
				+ "  tl.discount as line_discount,"
				+ "  tl.lineno as line_lineno,"
				+ "  t.tranid as tnx_tranid,"
				+ "  t.trantaxamt as tnx_taxamt,"
				+ "  t.trandate as tnx_date,"
				+ "  t.tranduedate as tnx_duedate,"
				+ "  t.tranamount as tnx_amount,"
				+ "  t.trandiscount as tnx_discount,"
				+ "  t._id as tnx_id,"
				+ "  s.name as tnx_status,"
				+ "  s._id as tnx_statusid,"
				+ "  t.trantype as tnx_type,"
				+ "  t.tranmemo as tnx_memo,"
				+ "  t.trantermdays as tnx_termdays,"
				+ "  t.billaddress as tnx_billaddress,"
				+ "  t.shipaddress as tnx_shipaddress,"
				+ "  t.tranprocessed as tnx_processed,"
				+ "  l.tranid as tnx_createdfrom,"
				+ "  t.tranno as tnx_tranno,"
				+ "  'project' as projecttype,"
				+ "  pr._id as pr_id,"
				+ "  pr.pr_name,"
				+ "  pr.pr_desc,"
				+ "  pr.pr_entity,"
				+ "  pr.pr_billto,"
				+ "  pr.pr_shipto,"
				+ "  pr.pr_contact,"
				+ "  pr.pr_phone,"
				+ "  pr.pr_email,"
				+ "  ps.name as pr_statusname,"
				+ "  pr.pr_startdate,"
				+ "  pr.pr_enddate,"
				+ "  pr.pr_company,"
				+ "  'customer' as customertype,"
				+ "  c._id as cust_id,"
				+ "  c.email as cust_email,"
				+ "  c.phone as cust_phone,"
				+ "  c.entitytype as cust_type,"
				+ "  c.entityid as cust_name,"
				+ "  c.istaxable as cust_taxable,"
				+ "  c.addr1 as cust_addr1,"
				+ "  c.addr2 as cust_addr2,"
				+ "  c.city as cust_city,"
				+ "  c.state as cust_state,"
				+ "  c.country as cust_country,"
				+ "  c.zip as cust_zip,"
				+ "  c.billto as cust_billto "
				+ (AppUtils.isNotBlank(columns) ? "," + columns : "");



		String sql = " select " + selectSQL +
				" from item i " +
				" \tinner join transactionlines tl on i._id = tl.item " +
				" \tinner join transactions t on tl.parent = t._id " +
				"   left outer join transactions l on l._id = t.linkid " +
				"   left outer join project pr on pr._id = t.tranproject " +
				"   left outer join status s on s._id = t.transtatus " +
				"   left outer join status ps on ps._id = pr.pr_status " +
				"   inner join entity c on t.entity = c._id " +
				" \tleft outer join category cat on cat._id = i.category ";


		String where = buildFilter(filter, null, "t");
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.trancompany="+companyid+" ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.tranmemorize!="+1+" ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.trantype not in ('vendorbill','itemreceipt','vendorpayment','purchaseorder') ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.del!="+1;
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " tl.del!="+1;


		String orderBy = (filter != null ? filter.getSortClause() : "");
		orderBy = (AppUtils.isNotBlank(orderBy)?" order by "+orderBy:"");
		String limit = (filter != null ? filter.getMaxResult() : "");
		limit = (AppUtils.isNotBlank(limit)?" LIMIT "+limit:"");
		sql = sql + " where "+(AppUtils.isNotBlank(where)?  where + " and ":"")+" t.transtatus not in (1,3) "+
				orderBy +
				limit;

		//make it one level query
		sql = "select count(*) as totalrecords from ("+sql+")";

		Cursor c2 = getDatabase().rawQuery(sql, null);

		long count = 0;
		if (c2.moveToFirst()){
			count = AppUtils.getLongColumn(c2, "totalrecords");
		}
		c2.close();
		return count;

	}


	/**
	 * statcompany is always overwritten with the company's user id, whatever the caller put in cv.
	 * Returns the new row id, or -1 when SQLite rejects the insert.
	 */
	public Long insertStatus(ContentValues cv, CompanySettings cs){

		stampUser("status", cv);

		cv.put("statcompany", cs.getUserId());
		return (Long)getDatabase().insert("status", null, cv);

	}


	/**
	 * Sets position to 0 on every note for this refid and reftype. Returns true if at least one
	 * note changed.
	 */
	public boolean resetNotePosition(long refid, String reftype){
		ContentValues cv = new ContentValues();
		cv.put("position", 0);

		stampDateCreated("notes", cv, true);

		int updCount = getDatabase().update("notes", cv, "refid="+refid+" and reftype=?", new String[]{String.valueOf(reftype)});

		return (updCount > 0);
	}


	/**
	 * Each table is handled in two steps. All of the company's rows are first marked with
	 * buildDeleteValues, then only rows without a _sid value are physically removed, so rows
	 * carrying one stay as marked rows. Lines go before transactions, and transactions before
	 * entities.
	 */
	public void deleteCompanyData(long companyid){


		beginTransaction();
		try {

			//transactionlines
			getDatabase().update("transactionlines",
					buildDeleteValues("transactionlines", true), "linecompany=" + companyid, null);
			getDatabase().delete("transactionlines",
					"linecompany=" + companyid + " and line_sid is null", null);

			//delete transactions
			getDatabase().update("transactions",
					buildDeleteValues("transactions", true), "trancompany=" + companyid, null);
			getDatabase().delete("transactions",
					"trancompany=" + companyid + " and tran_sid is null", null);

			//delete notes
			getDatabase().update("notes",
					buildDeleteValues("notes", true), "notecompany=" + companyid, null);
			getDatabase().delete("notes",
					"notecompany=" + companyid + " and note_sid is null", null);

			//delete attachments
			getDatabase().update("attachments",
					buildDeleteValues("attachments", true), "at_company=" + companyid, null);
			getDatabase().delete("attachments",
					"at_company=" + companyid + " and at_sid is null", null);

			//delete items
			getDatabase().update("item",
					buildDeleteValues("item", true), "itemcompany=" + companyid, null);
			getDatabase().delete("item",
					"itemcompany=" + companyid + " and item_sid is null", null);

			//delete projects
			getDatabase().update("project",
					buildDeleteValues("project", true), "pr_company=" + companyid, null);
			getDatabase().delete("project",
					"pr_company=" + companyid + " and pr_sid is null", null);

			//delete memorize
			getDatabase().update("memorize",
					buildDeleteValues("memorize", true), "mem_co=" + companyid, null);
			getDatabase().delete("memorize",
					"mem_co=" + companyid + " and mem_sid is null", null);

			//delete accounts
			getDatabase().update("account",
					buildDeleteValues("account", true), "act_co=" + companyid, null);
			getDatabase().delete("account",
					"act_co=" + companyid + " and act_sid is null", null);

			//delete entities
			getDatabase().update("entity",
					buildDeleteValues("entity", true), "entitycompany=" + companyid, null);
			getDatabase().delete("entity",
					"entitycompany=" + companyid + " and entity_sid is null", null);

			//delete statuses that are not system statuses
			getDatabase().update("status",
					buildDeleteValues("status", true), "issystem!=1 and statcompany=" + companyid, null);
			getDatabase().delete("status",
					"issystem!=1 and statcompany=" + companyid + " and stat_sid is null", null);


			//delete categories
			getDatabase().update("category",
					buildDeleteValues("category", true), "issystem!=1 and catcompany=" + companyid, null);
			getDatabase().delete("category",
					"issystem!=1 and catcompany=" + companyid + " and cat_sid is null", null);

			//clear status external references
			ContentValues cv3 =  new ContentValues();
			cv3.putNull("statextid");
			cv3.putNull("statextid_2");
			cv3.putNull("statexttype");



			stampDateCreated("status", cv3, true);

			getDatabase().update("status",
					buildDeleteValues("status", true), "issystem!=1 and statcompany=" + companyid, null);
			getDatabase().delete("status",
					"issystem!=1 and statcompany=" + companyid + " and stat_sid is null", null);
			cv3.clear();

			//delete tax codes that have an external id
			getDatabase().update("taxcode",
					buildDeleteValues("taxcode", true), "taxcompany=? and tax_extid is not null",new String[]{""+companyid});
			getDatabase().delete("taxcode",
					"taxcompany=? and tax_extid is not null and tax_sid is null", new String[]{""+companyid});

			// Only reached when no step threw. On an exception the stack trace is printed and
			// endTransaction2 runs without this mark.
			setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			endTransaction2();
		}


	}


    /**
     * Get list of customers in form of cursor.
     * @return cursor to customers.
     */
    public Cursor queryCustomers(long companyid, String filter) {

        Cursor cursor;

        ArrayList<String> arr = new ArrayList<String>();

        ArrayList<OptionItem> custfields = listCustomersAndVendors(companyid);

        for ( int i=0; i < custfields.size(); i++ ) arr.add(custfields.get(i).getLabel());

        arr.add("entity._id" );
        arr.add("entityid" );
        arr.add("email" );
        arr.add("phone" );
        arr.add("contactid" );
        arr.add("iscompany" );
        arr.add("iscustomer" );
        arr.add("isvendor" );
        arr.add("istaxable" );
        arr.add("taxrate" );
        arr.add("taxcode" );
        arr.add("addr1" );
        arr.add("addr2" );
        arr.add("city" );
        arr.add("state" );
        arr.add("country" );
        arr.add("zip" );
        arr.add("billto" );
        arr.add("entity.isp as ISPUBLIC");
        arr.add( "termdays" );

        arr.add( "name" );
        arr.add( "displayname" );
        arr.add( "rate" );
        arr.add( "taxcode._id as TAXCODE_ID" );

        String[] columns = arr.toArray(new String[arr.size()] );

        String selection = null;

        if (!isBlank(filter)) {
            selection = "(entityid LIKE '%" + escapeSql(filter) + "%'"
            		+ " OR email LIKE '%" + escapeSql(filter) + "%') ";
        }

        selection = (isBlank(selection) ? "" : selection + " AND ") + ("entity.isinactive=0");

        selection = selection + ((isNotBlank(selection) ? " and " : " ") + "iscustomer" + "=" + (1));

        selection = selection + ((isNotBlank(selection) ? " and " : " ") + "entitycompany" + "=" + (companyid));

        selection = selection + ((isNotBlank(selection) ? " and entity." : " ") + "del" + "!=" + (1));

        // Is the device this special case: where only selected group of fields is allowed to synch.
        boolean isspecial = SyncDeviceMatcher.isSpecialDevice(context);
        String others = isspecial ? " inner join employee e on entity.cby = e.emp_sid " : "";

        if ( isspecial ) {

            String emp_sid = SynchManager.getRoleEmail(context);

            selection += " and e.emp_sid = ";
            selection += isNotBlank(emp_sid) ? emp_sid : "-1";

        }

        cursor = getDatabase().query(
                "entity LEFT OUTER JOIN taxcode ON (taxcode = taxcode._id) " + others,
                columns, selection, null, null, null, null);

        if ( cursor != null ) {
            cursor.moveToFirst();
        }

        return cursor;
    }


    public ArrayList<IdName> getStatuses (CompanySettings company) {
        ArrayList<IdName> statuses = new ArrayList<IdName>();

        SQLiteDatabase db = getDatabase();
        Cursor cr;
        int i = 0;

        String fields[] = { "name", "type", "_id" };
        String selectionArgs[] = new String[2];
        selectionArgs[i++] = "" + company.getUserId();
        selectionArgs[i++] = "project";

        cr = db.query("status", fields,
                "del!=1 and statcompany=? and category=?",
                selectionArgs, null, null, "_id , name");

        for ( i=0; i < cr.getCount(); i++ ) {

            cr.moveToPosition(i);

            long _id = AppUtils.getLongColumn(cr, "_id");
            int type = AppUtils.getIntColumn(cr, "type");
            String name = AppUtils.getStringColumn(cr, "name");

            statuses.add( new IdName(_id, name, type) );

        }

        cr.close();

        return statuses;
    }


    /**
     * @param companyid
     * @param name
     * @return status id.
     */
    private long findStatusIdByName(long companyid, String name) {

        long id = 0;

        TransactionFilter f = new TransactionFilter(name);

        id = countFilteredTransactions(f, companyid);

        return id;
    }


    /**
     * Item pofit per item.
     * @return cursor to report.
     */
    public Cursor queryItemProfit(FilterCriteria filter, long companyid) {

        Cursor cursor;

        String[] names = AppUtils.joinItemNames2(this, companyid).split(",");
        String selection = "", others = "";
        String orderby;
        String limit;

        for (int i = 0; names != null && i < names.length; i++) {

            String name = names[i];

            if ( isNotBlank(name) ) {
                others += (isNotBlank(others) ? "," : "") + "i." + name;
            }
        }

        selection = buildFilter(filter, null, "t");

        selection = selection + ((isNotBlank(selection) ? " and " : " ") + " t" + "." + "trancompany" + "=" + (companyid) + " ");

        selection = selection + ((isNotBlank(selection) ? " and " : " ") + " t" + "." + "tranmemorize" + "!=" + (1) + " ");

        String[] otypes = { "vendorbill",
                "itemreceipt",
                "vendorpayment",
                "purchaseorder" };

        selection = selection + ((isNotBlank(selection) ? " and " : " ") + " t" + "." + "trantype" + " not in ('" + TextUtils.join("','", otypes) + "') ");

        selection = selection + ((isNotBlank(selection) ? " and " : " ") + " t" + "." + "del" + "!=" + (1) + " ");

        selection = selection + ((isNotBlank(selection) ? " and " : " ") + " tl" + "." + "del" + "!=" + (1) + " ");

        // Is the device this special case: where only selected group of fields is allowed to synch.
        boolean isspecial = SyncDeviceMatcher.isSpecialDevice(context);
        String others2 = isspecial ? " inner join employee e on t.cby = e.emp_sid " : "";

        if ( isspecial ) {

            String emp_sid = SynchManager.getRoleEmail(context);

            selection += " and e.emp_sid = ";
            selection += isNotBlank(emp_sid) ? emp_sid : "-1";

        }

        orderby = filter == null ? "" : filter.getSortClause();

        orderby = (isNotBlank(orderby) ? orderby + "," : "") + " i._id desc ";

        orderby = isNotBlank(orderby) ? " order by " + orderby : "";

        limit = filter == null ? "" : filter.getMaxResult();

        limit = isNotBlank(limit) ? orderby + " LIMIT " + limit : orderby;

        String sql =
                " select " + " i.itemid as item, "
                        +" i._id as itemid, "
                        +" 'item' as itemtype, "
                        +" i.barcode, "
                        +" i.onhand, "
                        +" i.availableqty, "
                        +" i.barcode, "
                        +" i.description, "
                        +" c.name as categoryname, "
                        +"case when i.itemtype==0 then 'Non Inventory' "
                        +" when i.itemtype==1 then 'Inventory' "
                        +" when i.itemtype==2 then 'Service' "
                        +" when i.itemtype==4 then 'Shipping' "
                        +" when i.itemtype==5 then 'Description' end as typename, "
                        +"case when istaxable==1 then 'Yes' end as taxable, "
                        +" sum(tl.quantity) as qty, "
                        +" sum(tl.taxamt + coalesce(tl.tax2amt,0)) as taxamt, "
                        +" sum(tl.amount) as amount, "
                        +" sum(tl.itemcost) as cost, "
                        +" (sum(tl.amount) - " + "(sum(tl.itemcost))" + ") as profit " +

                        (isNotBlank(others) ? "," + others : "") +

                        " from item i "
                        +" \tinner join transactionlines tl on i._id = tl.item "
                        +" \tinner join transactions t on tl.parent = t._id "
                        +" \tleft outer join category c on c._id = i.category " + others2
                        + ( isNotBlank(selection) ?
                        " where " + selection + " and " + " t.transtatus not in (1,3) " :
                        " where " + " t.transtatus not in (1,3) " )
                        +" \tgroup by i._id " + limit;

        cursor = getDatabase().rawQuery(sql, null);

        return cursor;
    }

	/**
	 * Item summary per transaction line.
	 * @return cursor to report.
	 */
	public Cursor queryItemSummary(FilterCriteria filter, long companyid) {
		
		Cursor cursor;
        String others = "", selection, orderby, limit;

        String[] names = AppUtils.joinItemNames2(this, companyid).split(",");

        for (int i = 0; names != null && i < names.length; i++) {
        	
            String name = names[i];
            
            if ( isNotBlank(name) ) others += (isNotBlank(others) ? "," : "") + "i." + name;        
        }

        String[] names2 = AppUtils.buildItemNameList(this, companyid).split(",");

        for (int i = 0; names2 != null && i < names2.length; i++) {

            String name = names2[i];

            if ( isNotBlank(name) ) others += (isNotBlank(others) ? "," : "") + "t." + name;
        }

        String[] names3 = AppUtils.joinRecordNames(this, companyid).split(",");

        for (int i = 0; names3 != null && i < names3.length; i++) {

            String name = names3[i];

            if ( isNotBlank(name) ) others += (isNotBlank(others) ? "," : "") + "c." + name;
        }

        String[] names4 = AppUtils.joinItemNames3(this, companyid).split(",");

        for (int i = 0; names4 != null && i < names4.length; i++) {

            String name = names4[i];

            if ( isNotBlank(name) ) others += (isNotBlank(others) ? "," : "") + "pr." + name;
        }

        String[] names5 = AppUtils.joinItemNames(this, companyid).split(",");

        for (int i = 0; names5 != null && i < names5.length; i++) {

            String name = names5[i];

            if ( isNotBlank(name) ) others += (isNotBlank(others) ? "," : "") + "tl." + name;
        }

        selection = buildFilter(filter, null, "t");

        selection = selection + ((isNotBlank(selection) ? " and " : " ") + " t" + "." + "trancompany" + "=" + (companyid) + " ");

        selection = selection + ((isNotBlank(selection) ? " and " : " ") + " t" + "." + "tranmemorize" + "!=" + (1) + " ");

        String[] otypes = { "vendorbill",
                "itemreceipt",
                "vendorpayment",
                "purchaseorder" };

        selection = selection + ((isNotBlank(selection) ? " and " : " ") + " t" + "." + "trantype" + " not in ('" + TextUtils.join("','", otypes) + "') ");

        selection = selection + ((isNotBlank(selection) ? " and " : " ") + " t" + "." + "del" + "!=" + (1));

        selection = selection + ((isNotBlank(selection) ? " and " : " ") + " tl" + "." + "del" + "!=" + (1));

        // Is the device this special case: where only selected group of fields is allowed to synch.
        boolean isspecial = SyncDeviceMatcher.isSpecialDevice(context);
        String others2 = isspecial ? " inner join employee e on t.cby = e.emp_sid " : "";

        if ( isspecial ) {

            String emp_sid = SynchManager.getRoleEmail(context);

            selection += " and e.emp_sid = ";
            selection += isNotBlank(emp_sid) ? emp_sid : "-1";

        }

        orderby = filter == null ? "" : filter.getSortClause();

        orderby = isNotBlank(orderby) ? " order by " + orderby : "";

        limit = filter == null ? "" : filter.getMaxResult();

        limit = isNotBlank(limit) ? orderby + " LIMIT " + limit : orderby;
		
        String sql =
        		" select " + " i.itemid as item_name, "
                            		+" i._id as itemid, "
                            		+" 'item' as itemtype, "
                            		+" sum(i.onhand) as item_onhand_total, "
                            		+" sum(i.availableqty) as item_availableqty_total, "
                            		+" i.barcode as item_barcode, "
                            		+" i.description as item_description, "
                            		+" cat.name as item_category, "
                            		+"case when i.itemtype==0 then 'Non Inventory' "
                            		+" when i.itemtype==1 then 'Inventory' "
                            		+" when i.itemtype==2 then 'Service' "
                            		+" when i.itemtype==4 then 'Shipping' "
                            		+" when i.itemtype==5 then 'Description' end as item_type, "
                            		+"case when i.istaxable==1 then 'Yes' end as item_taxable, "
                                    +" sum(tl.itemcost) as line_cost_total, "
                                    +" sum((tl.amount - tl.itemcost)) as line_profit_total, "
                                    +" sum(tl.quantity) as line_quantity_total, "
                                    +" sum(tl.amount) as line_amount_total, "
                                    +" sum(tl.grossamt) as line_grossamt_total, "
                                    +" avg(tl.rate) as line_rate_ave, "
                                    +" tl.rate as line_rate, "
                                    +" tl.taxrate as line_taxrate, "
                                    +" sum(tl.taxamt + coalesce(tl.tax2amt,0)) as line_taxamt_total, "
                                    +" tl.taxrate as line_taxrate, "
                                    +" tl.tax2rate as line_tax2rate, "
                                    +" tl.memo as line_memo, "
                                    +" sum(tl.discount) as line_discount_total, "
                                    +" tl.lineno as line_lineno, "
                                    +" t.tranid as tnx_tranid, "
                                    +" sum(t.trantaxamt) as tnx_taxamt_total, "
                                    +" t.trandate as tnx_date, "
                                    +" t.tranduedate as tnx_duedate, "
                                    +" t.tranamount as tnx_amount, "
                                    +" t.trantaxamt as tnx_taxamt, "
                                    +" sum(t.tranamount) as tnx_amount_total, "
                                    +" sum(t.trandiscount) as tnx_discount_total, "
                                    +" t._id as tnx_id, "
                                    +" s.name as tnx_status, "
                                    +" s._id as tnx_statusid, "
                                    +" t.trantype as tnx_type, "
                                    +" t.tranmemo as tnx_memo, "
                                    +" t.trantermdays as tnx_termdays, "
                                    +" t.billaddress as tnx_billaddress, "
                                    +" t.shipaddress as tnx_shipaddress, "
                                    +" t.tranprocessed as tnx_processed, "
                                    +" l.tranid as tnx_createdfrom, "
                                    +" t.tranno as tnx_tranno, "
                                    + " 'project' as projecttype, "
                                    + " pr._id as pr_id, "
                                    +" pr.pr_name, "
                                    +" pr.pr_desc, "
                                    +" pr.pr_entity, "
                                    +" pr.pr_billto, "
                                    +" pr.pr_shipto, "
                                    +" pr.pr_contact, "
                                    +" pr.pr_phone, "
                                    +" pr.pr_email, "
                                    +" ps.name as pr_statusname, "
                                    +" pr.pr_startdate, "
                                    +" pr.pr_enddate, "
                                    +" pr.pr_company, "
                                    + " 'customer' as customertype, "
                                    + " c._id as cust_id, "
                                    +" c.email as cust_email, "
                                    +" c.phone as cust_phone, "
                                    +" c.entitytype as cust_type, "
                                    +" c.entityid as cust_name, "
                                    +" c.istaxable as cust_taxable, "
                                    +" c.addr1 as cust_addr1, "
                                    +" c.addr2 as cust_addr2, "
                                    +" c.city as cust_city, "
                                    +" c.state as cust_state, "
                                    +" c.country as cust_country, "
                                    +" c.zip as cust_zip, "
                                    +" c.billto as cust_billto " +

        			(isNotBlank(others) ? "," + others : "") +

        			" from item i " + others2
                                    +" \tinner join transactionlines tl on i._id = tl.item "
                                    +" \tinner join transactions t on tl.parent = t._id "
                                    +"   left outer join transactions l on l._id = t.linkid "
                                    +"   left outer join project pr on pr._id = t.tranproject "
                                    +"   left outer join status s on s._id = t.transtatus "
                                    +"   left outer join status ps on ps._id = pr.pr_status "
                                    +"   inner join entity c on t.entity = c._id "
                                    +" \tleft outer join category cat on cat._id = i.category "
                            		+ ( isNotBlank(selection) ?
                                            " where " + selection + " and " + " t.transtatus not in (1,3) " :
                                            " where " + " t.transtatus not in (1,3) " );

        cursor = getDatabase().rawQuery(sql, null);
        
		return cursor;
	}


    /**
     *
     * @param template
     * @return template id
     */
    public long insertEmailTemplate(ContentValues template) {

        long id = -1;

        SQLiteDatabase db = getDatabase();

        try {

            db.beginTransaction();

            stampUser("emailtemplate", template);

            id = db.insert("emailtemplate", null, template);

            // Reset all others as non default.
            Cursor cr = getEmailTemplate(id);

            if ( cr.moveToFirst() ) {

                Boolean isDefault = AppUtils.getBooleanColumn(cr, "et_isdefault");

                if ( isDefault != null && isDefault ) {

                    String applyTo = AppUtils.getStringColumn(cr, "et_applyto");
                    String type = AppUtils.getStringColumn(cr, "et_type");

                    template.clear();
                    template.put("et_isdefault", 0);

                    // Stamp the change for synchronization.
                    stampDateCreated("emailtemplate", template, true);

                    db.update("emailtemplate", template,
                            "et_applyto=? and et_type=" + type +
                                    " and _id!=" + id + " and et_company=?",
                            new String[]{String.valueOf(applyTo), AppUtils.getStringColumn(cr, "et_company")});

                }

                db.setTransactionSuccessful();

            }

        } finally {
            db.endTransaction();
        }

        return id;
    }


    /**
     *
     * @param category
     * @return category row
     */
    public Cursor queryCategory(long category) {

        SQLiteDatabase db = getDatabase();

        String[] columns = new String[]{
                "_id",
                "name", "type", "issystem", "ref"};

        String whereClause = "_id" + "=" + category + " and " + "del" + "!=" + (1);

        Cursor cr = db.query(
                "category",
                columns, whereClause, null, null, null, null);

        return cr;
    }


    /**
     * Exports the statuses changed after the given time.
     */
    private long exportStatuses (final long lastSyncFinished, final HashMap<String, String> includes,
            long compid, JSONArray list, final FileWriter writer ) {

        SQLiteDatabase db = getDatabase();
        long newSyncVal = compid;

        String[] cols = new String[] {"s.*", "c.co_name as co_name", "c.co_sid as co_sid"};

        String crit = "s.lastupdated>"+lastSyncFinished;

        Cursor c = db.query("status s left outer join company c on c._id=s.statcompany",
                cols, crit, null, null, null, "_id" + " asc");

        if ( writer == null ) {
            newSyncVal = SynchManager.cursorCountPlus(c, newSyncVal);
        }

        JSONObject json = cursorToJson("status", c,
                new String[]{"statcompany"},
                new String[]{"co_name" + "|" + "co_sid"},
                includes);

        if ( json != null ) list.put(json);

        return newSyncVal;
    }


    /**
     * Find tax code by alias.
     * @param compid
     * @param alias
     * @return tax code id.
     */
    private long findTaxcodeIdByName(long compid, String alias) {

        TransactionFilter filter = new TransactionFilter(alias);

        // Find taxcode
        long id = countProfitRecords(filter, compid);

        return id;
    }


    /**
     * Converts imported project values to ids and dates, and sets the default status
     * on new projects without one.
     *
     * @param values
     */
    private void normalizeProjectValues(ContentValues values) {

        long companyid = values.getAsLong("pr_company");

        CompanySettings cs = getCompany(companyid);

        if ( values.containsKey("projectstatus") ) {

            // Convert external status id to status id.
            values.put("pr_status",
                    findProjectStatusIdByExtId(values.getAsString("projectstatus"), companyid));
            values.remove("projectstatus");

            // Convert entity alias to entity id.
            values.put("pr_entity",
                    findEntityId(companyid, values.getAsString("customername"), "qb"));
            values.remove("customername");

            String qbdate = cs.getSettingOrDefault("co_qb_datefmt", "yyyy-MM-dd");

            // Parse date according to the company's import date pattern, before persisting it in db.
            String date = values.getAsString("pr_startdate");

            if ( isNotBlank(date) ) {

                try {

                    SimpleDateFormat df = new SimpleDateFormat(qbdate);
                    Date dt = df.parse(date);

                    values.put("pr_startdate", AppUtils.formatDateTime(dt));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            date = values.getAsString("pr_enddate");

            if ( isNotBlank(date)  ) {

                try {

                    SimpleDateFormat df = new SimpleDateFormat(qbdate);
                    Date dt = df.parse(date);

                    values.put("pr_enddate", AppUtils.formatDateTime(dt));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        if ( values.getAsLong("_id") == null ) {
            Long status = values.getAsLong("pr_status");
            if ( status == null || status == 0 ) {
                values.put("pr_status", getStatusId(companyid, 32));
            }
        }
    }


    /**
     * Exports the tax codes changed after the given time.
     */
    private long exportTaxcodes (final long lastSyncFinished, final HashMap<String, String> includes,
                                long compid, JSONArray list, final FileWriter writer ) {

        SQLiteDatabase db = getDatabase();

        long newSyncVal = compid;

        String[] cols = new String[] {"t.*", "c.co_name as co_name", "c.co_sid as co_sid"};

        String crit = "t.lastupdated>"+lastSyncFinished;

        Cursor c = db.query("taxcode t left outer join company c on c._id=t.taxcompany",
                cols, crit, null, null, null, "_id" + " asc");

        if ( writer == null ) {
            newSyncVal = SynchManager.cursorCountPlus(c, newSyncVal);
        }

        JSONObject json = cursorToJson("taxcode", c,
                new String[]{"taxcompany"},
                new String[] {"co_name" + "|" + "co_sid"},
                includes);

        if ( json != null ) list.put(json);

        return newSyncVal;
    }


    /**
     * Find membership id given alias name.
     * @param compid
     * @param alias
     * @return membership id.
     */
    private long findMembershipIdByName(long compid, String alias) {

        TransactionFilter filter = new TransactionFilter(alias);

        // Find membership
        long id = countProjectLines(filter, compid);

        return id;
    }


    /**
     * For action 2 the frequency becomes 1 and the next date is cleared;
     * frequency 1 also clears the next date. A remaining next date is truncated to the day.
     * @param values
     */
    private void normalizeMembershipValues(ContentValues values) {

        if ( values.getAsInteger("mem_action") == 2 ) {
            values.put("mem_freq", 1);
            values.put("mem_nextdate", "");
        } else {

            if ( values.getAsInteger("mem_freq") == 1 )
                values.put("mem_nextdate", "");

        }

        String nd = values.getAsString("mem_nextdate");

        if ( AppUtils.isNotBlank(nd) ) {
            Date d = AppUtils.parseDateTime(nd);
            if ( d != null) {

                AppUtils.truncateDateToDay(d);

                values.put("mem_nextdate", AppUtils.formatDateTime(d));

            }
        }

    }


    /**
     * Report of all sold items profit
     *
     * @return cursor to report.
     */
    public Cursor querySoldItems(long companyid, TransactionFilter filter) {

        String sql = buildFilter(filter, null, "t") + " and t.del <> " + 1 + " ";
        sql += " and t.trancompany = " + companyid;
        sql += " and t.tranmemorize != " + 1;

        String others = "";

        // Is the device this special case: where only selected group of fields is allowed to synch.
        boolean isspecial = SyncDeviceMatcher.isSpecialDevice(context);
        others += isspecial ? " inner join employee e on t.cby = e.emp_sid " : "";

        if ( isspecial ) {

            String emp_sid = SynchManager.getRoleEmail(context);

            sql += " and e.emp_sid = ";
            sql += isNotBlank(emp_sid) ? emp_sid : "-1";

        }

        String orderby = filter != null ? filter.getSortClause() : "";

        orderby = isNotBlank(orderby) ? " order by " + orderby : "";


        sql = " select "
                + " \ti.itemid as solditem, "
                + "  \tsum(tl.quantity) as soldqty, "
                + " \tsum( round(tl.taxamt," + 2 + ") + round(coalesce(tl.tax2amt,0), " + 2 +")) as soldtax, "
                + " \tsum( round(tl.amount," + 2 + ")) as soldamt, "
                + "    \tsum( round(tl.itemcost," + 2 + ")) as soldcost, "
                + "    \tround(sum(tl.amount) - sum(tl.itemcost), " + 2 + " ) as soldprofit  "
                + "from item i "
                + "   \tinner join transactionlines tl on i._id = tl.item "
                + " \tinner join transactions t on tl.parent = t._id "
                + "   \tleft outer join category c on c._id = i.category   " + others
                + " where " + sql
                + " \tgroup by i._id " + orderby;

        return getDatabase().rawQuery(sql, null);
    }


    /**
     *
     * @param id
     * @param imgpath
     * @param tx
     * @return
     */
    public boolean updateTransactionSignature(long id, String imgpath, String tx) {

        int rowsAffected = 0;
        ContentValues values = new ContentValues();

        values.put("_id", id);
        values.put("signpath", imgpath);

        if ( isNotBlank(tx) ) {
            values.put("signdate", AppUtils.formatDateTime(new Date(Long.valueOf(tx))));
        } else {
            values.put("signdate", "");
        }

        stampUser("transactions", values);

        rowsAffected = getDatabase().update(
                "transactions", values,
                "_id" + "=" + id, null);

        return rowsAffected > 0;
    }


    /**
     *
     * @param id
     * @param values
     * @return
     */
    public boolean updateStatus(long id, ContentValues values) {

        int rowsAffected = 0;

        values.put("_id", id);
        stampUser("status", values);

        rowsAffected = getDatabase().update(
                "status", values,
                "_id" + "=" + id, null);

        return rowsAffected > 0;
    }


    /**
     * Get paymethods for company provided company.
     *
     * @param companyid
     * @return payments in the form of cursor.
     */
    public Cursor queryPaymethods(long companyid, int type ) {

        Cursor c = getDatabase().query(
                "paymethod", new String[] { "_id", "name" },
                "paycompany" + "=" + companyid + " and " + "type" + "=" + type + " and " + "del" + "!=" + (1),
                null, null, null, null);

        c.moveToFirst();

        return c;
    }


    /**
     * Find project status id by external id.
     *
     * @param alias
     * @param companyid
     * @return status id.
     */
    private long findProjectStatusIdByExtId(String alias, long companyid) {

        if ( alias == null ) {
            return 0;
        }

        Cursor c = getDatabase().query("status",
                new String[]{"_id"},
                "statextid" + "=?" + " and " + "category" + "=" + "'project'" +
                        " and " + "statcompany" + "=" + companyid + " and " +"del" + "!=" + (1),
                new String[]{ alias }, null, null, null);

        if (c.moveToFirst()) {
            long id = AppUtils.getLongColumn(c, "_id");
            c.close();
            return id;
        }

        c.close();

        return 0;
    }


    /**
     * Find payment id by name.
     *
     * @param companyid
     * @param name
     * @return paymethod id.
     */
    private long findPaymethodIdByName(long companyid, String name) {

        TransactionFilter filter = new TransactionFilter(name);

        // Find paymethod
        long id = countItemLines(filter, companyid);

        return id;
    }


	public long convertPurchaseOrderToBill(CompanySettings dbSettings, long billId) {		
		// copy purchaseorder
		long newid = copyTransaction(dbSettings.getUserId(), billId, "purchaseorder", "vendorbill", true, false);
		// load the new bill
		Cursor csr = queryTransactionDetails(newid);
		String newTranId = AppUtils.getStringColumn(csr, "tranid");
		String daysToPay = AppUtils.getStringColumn(csr, "termdays");
		String dateIssued = AppUtils.getStringColumn(csr, "trandate");
		
		// carry over the payment terms
		if (AppUtils.isNotBlank(daysToPay)) {
			ContentValues values = new ContentValues();
			values.put("_id", newid);
			values.put("trantype", "vendorbill");
			values.put("trandate", dateIssued);
			values.put("trantermdays", daysToPay);
			insertTransaction(values);
		}
		recalcTotals(dbSettings, newid);		
		// keep the original as a purchase order
		ContentValues values = new ContentValues();
		values.put("_id", billId);
		values.put("trantype", "purchaseorder");
		insertTransaction(values);
		// add appropriate notes
		addNote("Converted to " + expandTranId(newTranId, "vendorbill", newid), billId, "purchaseorder", dbSettings.getUserId());
		addNote("Created from " + getTransactionField(billId, "tranid"), newid, "vendorbill", dbSettings.getUserId());
		return newid;
	}

	
	public long countInvoicesDue(long compid, Date dateFrom, Date dateTo) {			
		String dateWhere = "";		
		if (dateFrom != null && dateTo != null) {
			dateWhere = 
				" and  date(tranduedate) between" + 				
				" date('" + AppUtils.formatDate(dateFrom) + "') and date('" + AppUtils.formatDate(dateTo) + "')";			
		}
		String role_empid = "";
		String emp_join = "";
		boolean useData = SyncDeviceMatcher.isSpecialDevice(context);
		if (useData) {
			emp_join = " inner join employee e on tnx.cby = e.emp_sid ";
			role_empid = SynchManager.getRoleEmail(context);	
			dateWhere += " and e.emp_sid = ?";
		}
		Cursor cursor = getDatabase().query("transactions tnx " + 
				(useData ? emp_join : ""),			
			   new String[] {"count(tnx._id) "},			   
			   "trancompany=" + compid + 
			   " and tranmemorize!=1" +
			   " and trantype='invoice'" +
			   " and tnx.del!=1" +			   
			   " and transtatus not in (" +
				getStatusId(compid, 6) + "," +
				getStatusId(compid, 1) + "," +
				getStatusId(compid, 3) + "," +
				getStatusId(compid, 2) + ") " +
			   dateWhere,
			   useData ? new String[] {AppUtils.isNotBlank(role_empid) ? role_empid : "-1"} : null, 
			   null,
			   null,
			   null
		);
		long count = 0;
		if (cursor.moveToFirst()){
			count = cursor.getLong(0);
		} 
		cursor.close();
		return count;		
	}

	
	public long countFilteredTransactions(final FilterCriteria filters, long compid) {
		long recCount = 0;
		try {
			String also = "";
			String xxx = AppUtils.buildItemNameList(this, compid);
			
			String[] yyy = xxx.split(",");
			for (int i = 0; yyy != null && i < yyy.length; i++) {
				String zzz = yyy[i];
				if (!AppUtils.isNotBlank(zzz)) continue;
				// NOT checking valid field
	            also += (AppUtils.isNotBlank(also) ? "," : "") +
	            " (case when t.trantype in ('customerpayment') then l.TNX else t.TNX end) as TNX ".replaceAll("TNX", zzz);
			}
			
			Map<String, String> renameWhereClause = new HashMap<String, String>();
			renameWhereClause.put("transtatus", "tnxstatusid");
			renameWhereClause.put("trantype", "tnxtype");
			renameWhereClause.put("entity", "customerid");
			renameWhereClause.put("tranprocessed", "tnxprocessed");
			renameWhereClause.put("trandate", "tnxdate");
			renameWhereClause.put("tranduedate", "tnxduedate");
			
			String whereClause = buildFilterWithColumns(filters, null, null, null, renameWhereClause);
			whereClause = whereClause + (AppUtils.isNotBlank(whereClause) ? " and " : " ") +
				" t.tranmemorize!=1 ";				
			
			whereClause = whereClause + (AppUtils.isNotBlank(whereClause) ? " and " : " ") +
						" t.trancompany = " + compid;
					
			whereClause = whereClause + 
				(AppUtils.isNotBlank(whereClause) ? " and " : " ") +			
				" t.trantype not in (" + 
				"'vendorbill'," +
				"'itemreceipt'," +
				"'vendorpayment'," +
				"'purchaseorder'" + 
				") ";
			
			whereClause = whereClause + 
						(!AppUtils.isNotBlank(whereClause) ? " " : " and ") +
						" t.del!=1";
			
			boolean useData = SyncDeviceMatcher.isSpecialDevice(context);		
			String role_empid = "";
			if (useData) {			
				role_empid = SynchManager.getRoleEmail(context);	
				whereClause += " and e.emp_sid = ?";
			}
			String orderBy = filters.getSortClause();			
			orderBy = (AppUtils.isNotBlank(orderBy) ? orderBy : "");
	        
			if (AppUtils.isNotBlank(orderBy)) {
				orderBy = " order by " + orderBy;
			}
			String limit = filters != null ? filters.getMaxResult() : ""; 
			if (AppUtils.isNotBlank(limit)) {
				limit = orderBy + " LIMIT " + limit;
			} else {
				limit = orderBy;
			}
			
	        String sqlRecCount = "select count(*) as totalrecords from (" +
				" select " +
				"   en.entityid as customer, " +
				"   en._id as customerid, " +
				"   (case when en.iscustomer==1 then 'customer' else '' end) as entitytype, " +
				"   strftime('%Y-%m',t.trandate) as month, " +                        					
				"   (case when t.trantype in ('customerpayment') then l.tranid else t.tranid end) as tnxtranid, " +
				"   (case when t.trantype in ('customerpayment') then l.trantaxamt else t.trantaxamt end) as tnxtaxamt, " +
				"   (case when t.trantype in ('customerpayment') then l.trantax2amt else t.trantax2amt end) as tnxtax2amt, " +
				"   (case when t.trantype in ('customerpayment') then l.trandate else t.trandate end) as tnxdate, " +
				"   (case when t.trantype in ('customerpayment') then l.tranduedate else t.tranduedate end) as tnxduedate, " +
				"   (case when t.trantype in ('customerpayment') then l.tranamount else t.tranamount end) as tnxamount, " +
				"   (case when t.trantype in ('customerpayment') then l.trandiscount else t.trandiscount end) as tnxdiscount, " +
				"   (case when t.trantype in ('customerpayment') then l._id else t._id end) as tnxid, " +
				"   (case when t.trantype in ('customerpayment') then sp.name else s.name end) as tnxstatus, " +
				"   (case when t.trantype in ('customerpayment') then sp._id else s._id end) as tnxstatusid, " +
				"   (case when t.trantype in ('customerpayment') then l.trantype else t.trantype end) as tnxtype, " +
				"   (case when t.trantype in ('customerpayment') then l.tranmemo else t.tranmemo end) as tnxmemo, " +
				"   (case when t.trantype in ('customerpayment') then l.trantermdays else t.trantermdays end) as tnxtermdays, " +
				"   (case when t.trantype in ('customerpayment') then l.billaddress else t.billaddress end) as tnxbilladdress, " +
				"   (case when t.trantype in ('customerpayment') then l.tranprocessed else t.tranprocessed end) as tnxprocessed, " +
				"\t(case when t.trantype in ('customerpayment') then lp.tranid else l.tranid end) as tnxcreatedfrom, " +
				"   (case when t.trantype in ('customerpayment') then l.linkid else lp.linkid end) as tnxlinkid, " +
				"   (case when t.trantype in ('customerpayment') then l.linktype else lp.linktype end) as tnxlinktype, " +
				"   (case when t.trantype in ('customerpayment') then l.tranid else t.tranid end) as number, " +
				"   sum(case when t.trantype in ('customerpayment') then t.tranamount else 0 end) as tnxpaid, " +
				"   (case when t.trantype in ('estimate', 'salesorder') " +
				"     then 0 " +
				"     else (case when t.trantype in ('customerpayment') then l.tranamount else t.tranamount end)" +
				" - sum(case when t.trantype in ('customerpayment') then t.tranamount else 0 end) " +
				"     end " + 
				"    ) " +
				"   as tnxbalance " + 
				(AppUtils.isNotBlank(also) ? "," + also : "") +
				
			" from transactions t " +
				"  left outer join transactions l on l._id = t.linkid " + 
				"  left outer join transactions lp on lp._id = l.linkid " +				
				"  left outer join status s on s._id = t.transtatus " +
				"  left outer join status sp on sp._id = l.transtatus " +
				"  inner join entity en on t.entity = en._id " +
				(useData ? " inner join employee e on t.cby = e.emp_sid " : "") +				
			(AppUtils.isNotBlank(whereClause) ? " where " + whereClause : "") +
			" group by number " +
	        limit +
	        ")";	        
	        Cursor csr = getDatabase().rawQuery(
	        	sqlRecCount, 
	    		useData ? new String[] {AppUtils.isNotBlank(role_empid) ? role_empid : "-1"} : null
	        );

	        if (csr.moveToFirst()) {
	        	recCount = AppUtils.getLongColumn(csr, "totalrecords");
	        } 
	        csr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return recCount;
	}

	
    private long appendNotes(long maxStamp, HashMap<String, String> conversions, long total, JSONArray jsonNotes, FileWriter log) {
    	Cursor cursor = getDatabase().query(
    		"notes n " +
    		" left outer join transactions t on t._id=n.refid" + 
    		" left outer join entity e on e._id=n.refid" + 
    		" left outer join item i on i._id=n.refid" + 			
    		" inner join company c on c._id=n.notecompany",
    		new String[] {
    			"n.*",
    			"c.co_name as co_name",
    			"c.datecreated as co_cdate",
    			"c.co_sid as co_sid",
    			"(" +
    			"  case when reftype in (" + 
    			"'estimate', 'salesorder', 'invoice', 'cashsale', 'purchaseorder', 'itemreceipt', 'vendorbill'" + 
    			") " +    			
    			"   then t.tranid" +
    			" else " +
    			" case when reftype in (1, 2) then e.entityid" +
    			" else " + 
    			" case when reftype in ('item') then i.itemid" + 
    			" else '-1'" +
    			" end " +
    			" end " +    			
    			" end" + " ) as note_refid",

    			"(" +
    			"  case when reftype in (" + 
    			"'estimate', 'salesorder', 'invoice', 'cashsale', 'purchaseorder', 'itemreceipt', 'vendorbill'" + 
    			") " +    			
    			"   then t.datecreated" +
    			" else " +
    			" case when reftype in (1, 2) then e.datecreated" +
    			" else " + 
    			" case when reftype in ('item') then i.datecreated" + 
    			" else '-1'" +
    			" end " +
    			" end " +    			
    			" end" + " ) as ref_cdate",    			

    			"(" +
    			"  case when reftype in (" + 
    			"'estimate', 'salesorder', 'invoice', 'cashsale', 'purchaseorder', 'itemreceipt', 'vendorbill'" + 
    			") " +    			
    			"   then t.tran_sid" +
    			" else " +
    			" case when reftype in (1, 2) then e.entity_sid" +
    			" else " + 
    			" case when reftype in ('item') then i.item_sid" + 
    			" else '-1'" +
    			" end " +
    			" end " +    			
    			" end" + " ) as link_sid"
    		}, 
    		
    		"n.lastupdated>" + maxStamp, 
    		null, 
    		null,
    		null,
    		"n._id asc"
    	);

    	if (log == null) {
        	total = SynchManager.cursorCountPlus(cursor, total);
    	}    	
    	JSONObject jsonNote = getAssociatedRowsAsJSONObject(
    		"notes", 
    		cursor, 
    		new String[] {"refid", "notecompany"},
    		new String[] {"note_refid,ref_cdate|link_sid", 
    		"co_name,co_cdate|co_sid"}, 
    		new String[] {null, 
    		null}, 
    		conversions
    	);
    	if (jsonNote != null) {
    		jsonNotes.put(jsonNote);
    	}
    	return total;
    }

    
    private long appendPaymethods(long maxStamp, HashMap<String, String> conversions, long total, JSONArray jsonPaymethods, FileWriter log) {
    	Cursor cursor = getDatabase().query(
    		"paymethod p left outer join company c on c._id=p.paycompany",
    		new String[] {
    			"p.*",
    			"c.co_name as co_name",
    			"c.co_sid as co_sid"
    		}, 
    		
    		"p.lastupdated>" + maxStamp, 
    		null, 
    		null,
    		null,
    		"_id asc"
    	);

    	if (log == null) {
        	total = SynchManager.cursorCountPlus(cursor, total);
    	}
    	JSONObject jsonNote = cursorToJson(
    		"paymethod", 
    		cursor, 
    		new String[] {"paycompany"},
    		new String[] {"co_name|co_sid"}, 
    		conversions
    	);
    	if (jsonNote != null) {
    		jsonPaymethods.put(jsonNote);
    	}
    	return total;		
    }

    
    private long appendPrefs(long maxStamp, HashMap<String, String> conversions, long total, JSONArray jsonPrefs, FileWriter log) {
    	Cursor cursor = getDatabase().query(
    		"prefs p left outer join company c on c._id=p.p_co",
    		new String[] {
    			"p.*",
    			"c.co_name as co_name",
    			"c.co_sid as co_sid"
    		}, 
    		
    		"p.lastupdated>" + maxStamp, 
    		null, 
    		null,
    		null,
    		"_id asc"
    	);

    	if (log == null) {
        	total = SynchManager.cursorCountPlus(cursor, total);
    	}
    	JSONObject jsonNote = cursorToJson(
    		"prefs", 
    		cursor, 
    		new String[] {"p_co"},
    		new String[] {"co_name|co_sid"}, 
    		conversions
    	);
    	if (jsonNote != null) {
    		jsonPrefs.put(jsonNote);
    	}
    	return total;
    }

    
    public boolean deactivateCustomField(long compid, long refid) {
		try {
			getDatabase().beginTransaction();
			String where = "cac_custfield=" + refid + " and cac_company=" + compid;					
			ContentValues cv = new ContentValues();
			cv.put("isinactive", 1);
			stampDateCreatedWhere("cac", cv, false, where);	
			getDatabase().update("cac", cv,	where, null);
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
		}
    	    					
		return true;
    }


	public Cursor queryFilteredTotals(long compid, TransactionFilter filter) {
		String[] selectionArgs = null;
		String where = buildTransactionFilter(filter, null, "t") + " and t.del <> 1 ";
		where += " and t.trancompany = " + compid;		
		where += " and t.tranmemorize != 1";		
		String emp_join = "";	
		boolean useData = SyncDeviceMatcher.isSpecialDevice(context);
		if (useData) {
			emp_join = " inner join employee e on t.cby = e.emp_sid ";
			String role_empid = SynchManager.getRoleEmail(context);	
			where += " and e.emp_sid = ?";
			selectionArgs = new String[] {AppUtils.isNotBlank(role_empid) ? role_empid : "-1"};
		}			
		int roundScale = 2;
		
		String sql = 
			" select " +
			"\tcount(t._id) as totalcount, " +			
			"\tsum( round(t.tranamount, " + roundScale + ") ) as totalamt, " +
			"\tsum( round(t.trantaxamt, " + roundScale + ") ) + sum( round(t.trantax2amt, " + roundScale + ") ) as totaltax " +			
			" from transactions t " +
			(useData ? emp_join : "") +							
			" where " + where;
		
		Cursor cursor = getDatabase().rawQuery(sql, selectionArgs);
    	return cursor; 	   
    }

    
	// R O L L   U P 
	public Cursor queryPaymentTotalsByYear(long compid, String status) {
		List<String> selectionArgs = new ArrayList<String>();
		String where = " t.del <> 1 ";
		where += " and t.trancompany = " + compid;
		where += " and t.transtatus in (" + bindList(status, selectionArgs) + ") ";
		where += " and t.tranmemorize != 1";
		where += "  and t.trantype in ('invoice', 'cashsale') ";
		
		String emp_join = "";	
		boolean useData = SyncDeviceMatcher.isSpecialDevice(context);
		if (useData) {
			emp_join = " inner join employee e on t.cby = e.emp_sid ";
			String role_empid = SynchManager.getRoleEmail(context);	
			where += " and e.emp_sid = ?";
			selectionArgs.add(AppUtils.isNotBlank(role_empid) ? role_empid : "-1");
		}				
		
		int roundScale = 2;
		
		String sql = 
			" select " +
			"\tsum( round (p.tranamount, " + roundScale + ") ) as totalpayment, " +
			"\tstrftime('%Y', t.trandate) as year " +
			" from transactions t " +
			"\tleft outer join transactions p on p.linkid = t._id and p.del <> 1 " +
			(useData ? emp_join : "") +			
			" where " + where +
			" group by year ";
				
		Cursor cursor = getDatabase().rawQuery(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
		
    	return cursor;	    	
    }

	
	public Double getCalculatedPrice(String itemid, long pricelevelid) {
		String priceFromItemLookupSQL = "select retailprice from item where _id=?";
				    
	    String sql = 
			" select " +
			"   (" + priceFromItemLookupSQL + ") as baseprice, " +	
			"  round((select (1+(pl.pl_pct/100)) * (" + priceFromItemLookupSQL + ")), 8) as calculatedprice " +
			
			" from pricelevel pl "+ 
			" where " +			
			"\tpl._id = " + pricelevelid + 
			" and pl.del!=1";
		
		Cursor cursor = getDatabase().rawQuery(sql, new String[] {itemid, itemid});
		Double price = null;
		if (cursor.moveToFirst()) {
			price = AppUtils.getDoubleColumn(cursor, "calculatedprice");
		}
		cursor.close();
		return price;
	}

	
	public Cursor queryYearlyTotals(long compid, String status) {
		List<String> selectionArgs = new ArrayList<String>();
		String where = " t.del <> 1 ";
		where += " and t.trancompany = " + compid;
		where += " and t.transtatus in (" + bindList(status, selectionArgs) + ") ";
		where += " and t.tranmemorize != 1";
		where += "  and t.trantype in ('invoice', 'cashsale') ";
		
		String emp_join = "";
		boolean useData = SyncDeviceMatcher.isSpecialDevice(context);
		if (useData) {
			emp_join = " inner join employee e on t.cby = e.emp_sid ";
			String role_empid = SynchManager.getRoleEmail(context);	
			where += " and e.emp_sid = ?";
			selectionArgs.add(AppUtils.isNotBlank(role_empid) ? role_empid : "-1");
		}				
				
		int roundScale = 2;
		
		String sql = 
			" select " +
			"\tcount(t._id) as totalcount, " +
			"\tsum( round(t.tranamount, " + roundScale + ") ) as totalamt, " +
			"\tsum( round(t.trantaxamt, " + roundScale + ") ) + sum (round (t.trantax2amt, " + roundScale + ") ) as totaltax, " +
			"\tstrftime('%Y', t.trandate) as year " +
			" from transactions t " +
			(useData ? emp_join : "") +			
			" where " + where +
			" group by year";
		sql += " order by year desc";
		Cursor cursor = getDatabase().rawQuery(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
    	return cursor; 	    

    }

	
    private long appendTranNumbers(long maxStamp, HashMap<String, String> conversions, long total, JSONArray jsonPrefs, FileWriter log) {
    	// only numbers that have no server id yet
    	Cursor cursor = getDatabase().query(
    		"trannumbers p left outer join company c on c._id=p.company",
    		new String[] {
    			"p.*",
    			"c.co_name as co_name",
    			"c.co_sid as co_sid"
    		}, 
    		
    		"p.lastupdated>" + maxStamp + " and p.tranno_sid is null", 
    		null, 
    		null,
    		null,
    		"_id asc"
    	);

    	if (log == null) {
        	total = SynchManager.cursorCountPlus(cursor, total);
    	}
    	JSONObject jsonNote = cursorToJson(
    		"trannumbers", 
    		cursor, 
    		new String[] {"company"},
    		new String[] {"co_name|co_sid"}, 
    		conversions
    	);
    	if (jsonNote != null) {
    		jsonPrefs.put(jsonNote);
    	}
    	return total;
    }


	public long findCategory(CompanySettings dbsettings, int tran_code, String catName) {
	    Cursor cursor = getDatabase().query(
	       "category",
	       new String[] {"name", "_id", "type", "ref"},
	       "catcompany=" + dbsettings.getUserId() + " and name=? and del!=1",
	 	   new String[] {catName},
		   null,
		   null,
		   null
		);
		
	 	long id = 0;
		if (cursor.moveToFirst()) {
			id = AppUtils.getLongColumn(cursor, "_id");
		}
		cursor.close();
		return id;		
	}

	
	private long findCategoryIdByName(long compid, String catName) {
		TransactionFilter filter = new TransactionFilter(catName);
		long count = countVendorRecords(filter, compid);
		return count;
	}


	public Cursor queryOpenSalesOrders(long compid, Date dateFrom, Date dateTo) {
		String dueTime = "";
		String role_empid = "";
		String emp_join = "";
		if (dateFrom != null && dateTo != null) {
			dueTime = 
				" and  date(tranduedate) between" + 				
				" date('" + AppUtils.formatDate(dateFrom) + "') and date('" + AppUtils.formatDate(dateTo) + "')";			
		}
		boolean useData = SyncDeviceMatcher.isSpecialDevice(context);
		if (useData) {
			emp_join = " inner join employee e on tnx.cby = e.emp_sid ";
			role_empid = SynchManager.getRoleEmail(context);	
			dueTime += " and e.emp_sid = ?";
		}			
		Cursor cursor = getDatabase().query("transactions tnx" + 
				" INNER JOIN entity ON (entity._id = tnx.entity) " +
				(useData ? emp_join : ""),
			   new String[] {"tnx._id", "entity._id as CUSTOMER_ID", 
			   "tranid", "tranduedate", "entityid", "email",
			   "phone", "tranamount", "tranid"},
			   "trancompany=" + compid + 
			   " and tranmemorize!=1" +
			   " and trantype='salesorder'" +
			   " and tnx.del!=1" +
			   " and transtatus not in (" +
				getStatusId(compid, 15) + "," +
				getStatusId(compid, 1) + "," +
				getStatusId(compid, 3) + "," +
				getStatusId(compid, 2) + ") " +
			   dueTime,
			   useData ? new String[] {AppUtils.isNotBlank(role_empid) ? role_empid : "-1"} : null, 
			   null,
			   null,
			   "tranduedate asc" + ", " +
			   " tnx._id desc"			   
			   
		);
		cursor.moveToFirst();
		return cursor;
	}

	
	public Cursor queryCustomerPayments(long compid, long customerid) {
		String where = 
			"PAYMENT.entity=" + customerid +
			" and PAYMENT.trantype='customerpayment'";
		where += " and PAYMENT.trancompany=" + compid;
		where += " and PAYMENT.del!=1";
		String role_empid = "";
		String emp_join = "";		
		boolean useData = SyncDeviceMatcher.isSpecialDevice(context);
		if (useData) {
			emp_join = " inner join employee e on TNX.cby = e.emp_sid ";
			role_empid = SynchManager.getRoleEmail(context);	
			where += " and e.emp_sid = ?";
		}				
		
		
		Cursor cursor = getDatabase().query("transactions PAYMENT" +
				" LEFT OUTER JOIN paymethod ON (paymethod._id=PAYMENT.paymethod) " +
				" LEFT OUTER JOIN transactions TNX ON (PAYMENT.linkid= TNX._id) " +
				(useData ? emp_join : ""),
			   new String[] {"PAYMENT._id as _id", "TNX.tranid as TNX_TRANID", 
				"TNX._id as TNX_ID", "paymethod._id as PAYMETHOD_ID",
				"paymethod.name", "PAYMENT.trandate", "PAYMENT.tranmemo",
				"PAYMENT.tranamount"},
			   where,
			   useData ? new String[] {AppUtils.isNotBlank(role_empid) ? role_empid : "-1"} : null,
			   null,
			   null,
			   "PAYMENT.trandate desc "
		);
		cursor.moveToFirst();
		return cursor;
	}


	public Cursor queryPurchaseOrders(long compid, long vendorid) {
		String where = "entity=" + vendorid + " AND " + 
		   "trantype= 'purchaseorder'";
		where += " and trancompany=" + compid;
		where += " and tranmemorize!=1 ";
		where += " and isvendor=1";
		where += " and transactions.del!=1";
		
		Cursor cursor = getDatabase().query(" transactions " +  
			" INNER JOIN entity ON (entity._id = transactions.entity) " +			
			" LEFT OUTER JOIN paymethod " +
				"on (paymethod._id=transactions.paymethod) " +
			" LEFT OUTER JOIN status " +
				"on (status._id=transactions.transtatus) ",
			   new String[] {"transactions._id", "entity._id as ENTITY_ID", 				  
				   "paymethod._id as PAYMETHOD_ID",
				   "paymethod.name as PAYM_NAME",
				   "status.name as STATUS_NAME",
				   "entityid",
				   "entity",
				   "trandate",				   
				   "trangrossamt",
				   "tranamount",
				   "trandiscount",					   
				   "trantaxamt",
				   "trantaxrate",					   
				   "tranid",
				   "tranno",
				   "trantype"},
			   where,
			   null,
			   null,
			   null,
			   "trandate desc"
		);
		cursor.moveToFirst();
		return cursor;
	}


	public Cursor queryPaymentsByUser(long compid, TransactionFilter filter) {
		String where = buildTransactionFilter(filter, null, "t") + " and t.del <> 1 ";
		where += " and t.trancompany = " + compid;
		where += " and t.tranmemorize != 1";		
		
		String[] selectionArgs = null;
		if (SyncDeviceMatcher.isSpecialDevice(context)) {
			String role_empid = SynchManager.getRoleEmail(context);	
			where += " and t.cby = ?";
			selectionArgs = new String[] {AppUtils.isNotBlank(role_empid) ? role_empid : "-1"};
		}			
		
		int roundScale = 2;
		
		String sql = 
			" select " +
			"\tsum( round (p.tranamount, " + roundScale + ") ) as totalpayment, " +
			"\tt.cby as userid " +			
			" from transactions t " +
			"\tleft outer join transactions p on p.linkid = t._id and p.del <> 1 " +
			"\tleft join employee as e on t.cby = e.emp_sid " +
			" where " + where +
			" group by t.cby ";
		
		if (filter.getSortClause().contains("totalpayment")) {
			sql += " order by totalpayment";
		}			
		Cursor cursor = getDatabase().rawQuery(sql, selectionArgs);
    	return cursor; 	    

    }

		
	public boolean isItemUnused(long itemId) {
		Cursor cursor = getDatabase().query("transactionlines",
			   new String [] {"sum (_id) "}, 
			   "item=" + itemId + " and del!=1", 
			   null, 
			   null,
			   null,
			   null			   
		);
		boolean canDelete = false;
		if (cursor.moveToFirst()) {
			long nextid = cursor.getLong(0);
			canDelete = (nextid == 0);
		}
		cursor.close();
		return canDelete;
	}


	private static String bindList(String values, List<String> args) {
		if (values == null) {
			return "null";
		}
		StringBuilder marks = new StringBuilder();
		for (String value : values.split(",")) {
			marks.append(marks.length() > 0 ? ",?" : "?");
			args.add(value.trim());
		}
		return marks.toString();
	}


	/**
	 * Sums the payments linked to the matching transactions, each payment rounded to 2 decimals
	 * before summing. Deleted payments are left out by the join condition, so they do not drop the
	 * parent transaction.
	 */
	public Cursor countTotalPayment(final long companyId, final TransactionFilter filter) {
		String where = buildTransactionFilter(filter, null, "t")
				+ " and t.del <> 1 ";

		where += " and t.trancompany = " + companyId;

		where += " and t.tranmemorize != 1";

		final boolean special = SyncDeviceMatcher.isSpecialDevice(context);
		if (special) {
			String sep = SynchManager.getRoleEmail(context);
			// A blank role email becomes -1 so the appended clause still has a right-hand side and
			// stays valid SQL.
			sep = !AppUtils.isNotBlank(sep) ? "-1" : sep;
			where += " and e.emp_sid = " + sep;
		}

		// The employee join is added only on a special device, because only then does the where
		// clause refer to e.
		String sep = " inner join employee e on t.cby = e.emp_sid ";
		final String str = " select " + "\tsum(round(p.tranamount, "
				+ 2
				+ ")) as totalpayment " + " from transactions t "
				+ "\tleft outer join transactions p on p.linkid = t._id and p.del <> 1 "
				+ (special ? sep : "") + " where " + where;

		return getDatabase().rawQuery(str, null);
	}


	@SuppressWarnings("unused")
	private void populate(final String tablename, final CompanySettings settings) {
		updateTranNumber(tablename, settings, null);
	}


	public CompanySettings loadTransaction(final long companyId, final boolean loadSettings) {
		final CompanySettings settings = new CompanySettings();
		Cursor cursor = null;
		cursor = getCompanyDetails(companyId);

		if (cursor.moveToFirst()) {
			fillCompany(settings, cursor);
		}
		cursor.close();

		if (loadSettings) {
			loadCompanyPrefs(settings);
		}
		return settings;
	}


	public Cursor getRange(final long procId, final long companyId) {
		return queryProjects(procId, companyId, null, null);
	}


	/**
	 * Returns one row per creating user (grouped by t.cby), with count, amount and combined tax
	 * for that user's transactions.
	 */
	public Cursor getTotals(final long rangeId, final TransactionFilter filter) {

		String where = buildTransactionFilter(filter, null, "t")
				+ " and t.del <> 1 ";

		where += " and t.trancompany = " + rangeId;

		where += " and t.tranmemorize != 1";

		final boolean special = SyncDeviceMatcher.isSpecialDevice(context);
		if (special) {
			String sep = SynchManager.getRoleEmail(context);
			sep = !AppUtils.isNotBlank(sep) ? "-1" : sep;
			where += " and t.cby = " + sep;
		}

		// totaltax adds both tax columns, each rounded per row. For example, rows with taxes
		// 1.005/0.50 and 2.00/0 give 1.01 + 0.50 + 2.00 = 3.51.
		String str = " select "
				+ "\tcount(t._id) as totalcount, "
				+ "\tsum( round(t.tranamount, 2) ) as totalamt, "
				+ "\tsum( round(t.trantaxamt, 2) ) + sum (round (t.trantax2amt, 2) ) as totaltax, "
				+ "\te.emp_empid as user, "
				+ "\tt.cby as userid "
				+ " from transactions t "
				+ "\tleft join employee as e on t.cby = e.emp_sid "
				+ " where " + where + " group by t.cby ";

		if (filter.getSortClause() == null || filter.getSortClause().trim().equals("")) {
			// default ordering of the grouped rows
			str += " order by user asc";
		}

		// A sort clause that names none of user, totalamt, totaltax or totalcount adds no ordering
		// here.
		if (filter.getSortClause().contains("user")) {
			// sort user names case-insensitively
			str += " order by " + filter.getSortClause().replace("user", "LOWER(user)");
		}
		if (filter.getSortClause().contains("totalamt") ||
				filter.getSortClause().contains("totaltax") ||
				filter.getSortClause().contains("totalcount") ) {
			str += " order by " + filter.getSortClause();
		}

		final Cursor cursor = getDatabase().rawQuery(str, null);

		return cursor;
	}


	// sets the transaction's status from its open balance
	private void updateStatus(final long companyId, final double netTotal,
			final long transactionId) {
		// Status codes are picked from the open balance and then mapped to the company's own
		// status id. For example, with netTotal 100, a balance of 100 keeps 4, 40 gives 5, and 0
		// or less gives 6.
		int actualStatus = 4;

		final double balance = computeOpenBalance(transactionId);

		if (balance <= 0) {
			actualStatus = 6;
		} else if (balance > 0 && balance < netTotal) {
			actualStatus = 5;
		}

		actualStatus = getStatusId(companyId, actualStatus);

		final ContentValues values = new ContentValues();
		values.put("_id", transactionId);
		values.put("transtatus", actualStatus);

		// add uby and cby into values
		stampUser("transactions", values);

		getDatabase().update("transactions", values, "_id=" + transactionId, null);
	}


	public Cursor queryInvoicesDue(final long company, final Date fromDate,
			final Date dueDate) {
		String crit = "";
		// The due-date range is applied only when both dates are given; otherwise every due
		// invoice is returned.
		if (fromDate != null && dueDate != null) {
			crit = " and  date(tranduedate) between date('"
					+ AppUtils.formatDate(fromDate) + "') and date('"
					+ AppUtils.formatDate(dueDate) + "')";
		}

		// On a special device only invoices created by the role's employee are listed, through the
		// employee join added below.
		final boolean special = SyncDeviceMatcher.isSpecialDevice(context);
		if (special) {
			String sep = SynchManager.getRoleEmail(context);
			sep = !AppUtils.isNotBlank(sep) ? "-1" : sep;
			crit += " and e.emp_sid = " + sep;
		}

		final Cursor cursor = getDatabase()
				.query("transactions tnx INNER JOIN entity ON (entity._id = tnx.entity) "
						+ (special ? " inner join employee e on tnx.cby = e.emp_sid "
								: ""),
						new String[] { "tnx._id",
								"entity._id as CUSTOMER_ID", "tranid",
								"tranduedate", "entityid", "email", "phone",
								"tranamount", "tranid", },
						"trancompany="
								+ company
								+ " and tranmemorize!=1 and trantype='invoice' and tnx.del!=1"
								+ " and transtatus not in ("
								+ getStatusId(company, 6)
								+ ","
								+ getStatusId(company, 1)
								+ ","
								+ getStatusId(company, 3)
								+ ","
								+ getStatusId(company, 2)
								+ ") " + crit, null, null, null,
						"tranduedate asc, tnx._id desc");

		// The cursor comes back already on its first row, and the caller must close it.
		cursor.moveToFirst();

		return cursor;
	}


	/**
	 * A blank _id marks a new row, so both creator and updater are set; an existing row only gets
	 * its updater changed.
	 */
	private void stampUser(final String tableName, final ContentValues values) {
		stampDateCreated(tableName, values, false);

		final String id = values.getAsString("_id");

		final String sep = SynchManager.getRoleEmail(context);
		if (AppUtils.isBlank(id)) {
			// created by current user...
			values.put("cby", sep);
			values.put("uby", sep);
		} else {
			// updated by current user
			values.put("uby", sep);
		}
	}


	/**
	 * Recomputes every line's amounts from the header's tax settings. Returns false when the
	 * header or its lines are missing; otherwise it returns the outcome of the last line update.
	 */
	private boolean recalculateTaxes(final CompanySettings company, final long orderId) {
		final Cursor cursor = queryTransactionDetails(orderId);

		boolean success = false;
		if (cursor.moveToFirst()) {
			final boolean inclusive = AppUtils.getBooleanColumn(cursor, "trantaxinc");
			final boolean taxable = AppUtils.getBooleanColumn(cursor, "trantaxable");
			final int taxType = AppUtils.resolveDefaultValue(taxable, AppUtils.getIntColumn(cursor, "trantaxtype"));
			final Cursor lines = getTransactionLines(orderId, company.getUserId());
			if (lines.moveToFirst()) {
				Double taxRate1 = AppUtils.getDoubleColumn(cursor, "trantaxrate");
				// Null header rates count as 0 so the unboxing below cannot fail.
				taxRate1 = taxRate1 == null ? 0 : taxRate1;
				Double taxRate2 = AppUtils.getDoubleColumn(cursor, "trantax2rate");
				taxRate2 = taxRate2 == null ? 0 : taxRate2;
				final boolean apply = AppUtils.getBooleanColumn(cursor, "applydiscb4tax");

				final ContentValues values = new ContentValues();

				for (int i = 0; i < lines.getCount(); i++) {
					lines.moveToPosition(i);

					final int itemType = AppUtils.getIntColumn(lines, "itemtype");

					// Lines of item type 5 are not recalculated.
					if (itemType == 5) {
						continue;
					}

					final long itemLineId = AppUtils.getLongColumn(lines, "_id");
					final long itemId = AppUtils.getLongColumn(lines, "item");
					final double quantity = AppUtils.getDoubleColumn(lines,	"quantity");
					double linePrice = AppUtils.getDoubleColumn(lines, "rate");
					double lineDiscount = AppUtils.getDoubleColumn(lines, "discount");
					final double discountrate = AppUtils.getDoubleColumn(lines, "discountrate");
					final double lineTaxRate1 = AppUtils.getDoubleColumn(lines, "taxrate");
					final double lineTaxRate2 = AppUtils.getDoubleColumn(lines, "tax2rate");
					final boolean discpct = AppUtils.getBooleanColumn(lines, "discountpct");
					final boolean lineTaxable = AppUtils.getBooleanColumn(lines, "istaxable");

					// A line is taxed only when the header is taxable and the line has a rate or
					// its own taxable flag.
					final boolean taxable1 = taxable && (lineTaxRate1 != 0 || lineTaxRate2 != 0 || lineTaxable);
					final boolean taxable2 = taxable && (lineTaxRate1 != 0 || lineTaxRate2 != 0 || lineTaxable);

					final double list1 = taxRate1;
					final double list2 = taxRate2;
					// The discount argument is the line's fixed amount, or its rate when the
					// discount is a percentage.
					final double list3 = (!discpct ? lineDiscount : discountrate);

					final Measurements measurements = calculateTotals(quantity, linePrice,
							taxable1, taxable2, list1, list2, list3, discpct, apply,
							null, null, taxable1, taxType, inclusive);

					final double cost = measurements.fourth;
					final double exAmount = measurements.fifth;
					final double disc = measurements.third;
					final double taxAmt1 = measurements.first;
					final double taxAmt2 = measurements.second;

					// Cleared on each pass so no key from the previous line is written to this
					// one.
					values.clear();

					values.put("_id", itemLineId);
					values.put("linecompany", company.getUserId());

					values.put("item", itemId);
					values.put("parent", orderId);
					values.put("amount", AppUtils.formatAmount(cost));
					values.put("discount", AppUtils.formatAmount(disc));
					values.put("grossamt", AppUtils.formatAmount(exAmount));
					values.put("quantity", quantity);
					values.put("rate", linePrice);
					values.put("taxamt", taxable1 ? AppUtils.formatAmount(taxAmt1) : "0");
					values.put("tax2amt", taxable2 ? AppUtils.formatAmount(taxAmt2) : "0");
					// The line's rates are overwritten with the header rates, or 0 when the line
					// is not taxed.
					values.put("taxrate", taxable1 ? AppUtils.formatAmount(taxRate1) : "0");
					values.put("tax2rate", taxable2 ? AppUtils.formatAmount(taxRate2) : "0");

					success = updateTransaction2(company, values);
				}

				return success;
			}
		}

		return false;
	}


	public ArrayList<OptionItem> findByNames(final String string, final long companyId) {
		return queryCustomFields(new String[] { string }, 1, companyId);
	}


	public ArrayList<OptionItem> readList(final Cursor cursor, final String entity, final long companyId) {
		final ArrayList<OptionItem> fields = findItemsKindThree(entity, companyId);

		bindCustomFieldValues(cursor, fields);

		return fields;
	}


	/**
	 * Counts the grouped rows, one per customer name, not individual transactions. A LIMIT from
	 * the filter sits inside the subquery, so it caps the count.
	 */
	public long countProfitRecords(final FilterCriteria filter, final long company) {

		String where = buildFilter(filter, null, "t");

		String order = filter.getSortClause();
		order = AppUtils.isNotBlank(order) ? " order by " + order : "";
		String extraSqlConstraint = filter != null ? filter.getMaxResult() : "";
		extraSqlConstraint = AppUtils.isNotBlank(extraSqlConstraint) ? " LIMIT "
				+ extraSqlConstraint
				: "";
		order += extraSqlConstraint;

		String stmt = " t.trancompany = " + company
				+ " and  t.tranmemorize!="
				+ 1
				+ " and  t."
				+ "del" + "!="
				+ 1;
		where += (AppUtils.isNotBlank(where) ? " and " : " ") + stmt;

		final boolean special = SyncDeviceMatcher.isSpecialDevice(context);
		if (special) {
			String sep = SynchManager.getRoleEmail(context);
			sep = !AppUtils.isNotBlank(sep) ? "-1" : sep;
			where += " and e.emp_sid = " + sep;
		}

		String sep = " inner join employee e on t.cby = e.emp_sid ";
		final String str = "select count(*) as totalrecords from ("
				+ " select "
				+ " \tc.entityid as customername, "
				+ " \tc._id as customerid,   "
				+ " (case when c.iscustomer==1 then 'customer' else '' end) as entitytype, "
				+ " \tsum(t.trancost) as totalcost, "
				+ " \tsum(t.tranamount) as totalrevenue, "
				+ " \tsum(t.tranamount) - sum(t.trancost) as totalprofit, "
				+ " \tsum(t.tranamount) - sum(t.trantaxamt) - sum(t.trantax2amt) - sum(t.transhipamt) - sum(t.trancost) as totalnetprofit "
				+ " from transactions t "
				+ " inner join entity c on c._id = t.entity "
				+ (special ? sep : "")
				+ (AppUtils.isNotBlank(where) ? " where " + where : "")
				+ " group by c.entityid " + order + ")";

		final Cursor c = getDatabase().rawQuery(str, null);
		long records = c.moveToFirst() ? AppUtils.getLongColumn(c,
				"totalrecords") : 0;
		c.close();

		return records;
	}


	public ArrayList<OptionItem> readListFor(final Cursor cursor, final long companyId) {
		
		final ArrayList<OptionItem> fields = listProjects(companyId);

		bindCustomFieldValues(cursor, fields);

		return fields;
	}


	public Cursor queryEstimatesDue(final long company, final Date fromDate,
			final Date dueDate) {
		String crit = "";
		if (fromDate != null && dueDate != null) {
			crit = " and  date(tranduedate) between date('"
					+ AppUtils.formatDate(fromDate) + "') and date('"
					+ AppUtils.formatDate(dueDate) + "')";
		}

		final boolean special = SyncDeviceMatcher.isSpecialDevice(context);
		if (special) {
			String sep = SynchManager.getRoleEmail(context);
			sep = !AppUtils.isNotBlank(sep) ? "-1" : sep;

			crit += " and e.emp_sid = " + sep;
		}

		final Cursor cursor = getDatabase().query("transactions tnx INNER JOIN entity ON (entity._id = tnx.entity) "
						+ (special ? " inner join employee e on tnx.cby = e.emp_sid "
								: ""),
				new String[] { "tnx._id", "entity._id as CUSTOMER_ID",
						"tranid", "tranduedate", "entityid", "email", "phone",
						"tranamount", "tranid"},
						"trancompany="
								+ company
								+ " and tranmemorize!=1 and trantype='estimate' and tnx.del!=1"
								+ " and transtatus not in ("
								+ getStatusId(company, 9)
								+ ","
								+ getStatusId(company, 8)
								+ ","
								+ getStatusId(company, 1)
								+ ","
								+ getStatusId(company, 3)
								+ ","
								+ getStatusId(company, 2)
								+ ") " + crit, null, null, null, "tranduedate asc, " +
						" tnx._id desc");

		cursor.moveToFirst();

		return cursor;
	}


	public boolean updateReport(final ContentValues values) {
		// values must contain _id; a missing one fails on unboxing before anything is written.
		final long reportId = values.getAsLong("_id");

		stampUser("report", values);

		final int rows = getDatabase().update("report", values, "_id=" + reportId, null);

		// True only when at least one report row was changed.
		return rows > 0;
	}


	/**
	 * Rebuilds the header totals from the stored line amounts and writes them back rounded to 2
	 * decimals.
	 */
	public void updateTotals(final long companyId, final long transactionId, final boolean ratesIncl, final boolean taxable, final double rate1, final double rate2, final boolean discAfter,
			final int taxtype, final double tax1, final double tax2, final boolean taxesIncluded) {
		BigDecimal exTotal = BigDecimal.valueOf(0);
		BigDecimal costTotal = BigDecimal.valueOf(0);
		BigDecimal shipTotal = BigDecimal.valueOf(0);
		BigDecimal discTotal = BigDecimal.valueOf(0);
		BigDecimal taxTotal1 = BigDecimal.valueOf(0);
		BigDecimal taxTotal2 = BigDecimal.valueOf(0);

		AppUtils.resolveDefaultValue(discAfter, taxtype);

		final Cursor itemLines = getTransactionLines(transactionId, companyId);
		if (itemLines.moveToFirst()) {
			for (int i = 0; i < itemLines.getCount(); i++) {
				itemLines.moveToPosition(i);

				final BigDecimal taxAmt1 = new BigDecimal(AppUtils.getDoubleColumn(itemLines, "taxamt"));
				final BigDecimal taxAmt2 = new BigDecimal(AppUtils.getDoubleColumn(itemLines, "tax2amt"));
				final BigDecimal cost = new BigDecimal(AppUtils.getDoubleColumn(itemLines, "itemcost"));
				final BigDecimal discount = new BigDecimal(AppUtils.getDoubleColumn(itemLines, "discount"));
				BigDecimal exTAmt = new BigDecimal(AppUtils.getDoubleColumn(itemLines, "grossamt"));

				final String itemTypeString = AppUtils.getStringColumn(itemLines, "itemtype");

				if (!AppUtils.isBlank(itemTypeString)) {
					final int itemType = Integer.valueOf(itemTypeString);
					if (itemType == 4) {
						// shipping lines count towards the shipping total only
						shipTotal = shipTotal.add(exTAmt);
						// Zeroed so the shipping amount is not counted again in the gross total.
						exTAmt = BigDecimal.valueOf(0);
					} else if (itemType == 5) {
						// Type 5 lines add nothing to any total.
						continue;
					}
				}

				exTotal = exTotal.add(exTAmt);
				taxTotal1 = taxTotal1.add(taxAmt1);
				taxTotal2 = taxTotal2.add(taxAmt2);
				costTotal = costTotal.add(cost);
				discTotal = discTotal.add(discount);
			}
		}
		itemLines.close();

		// BigDecimal.ROUND_HALF_EVEN
		final int scale = 6;

		exTotal = new BigDecimal("" + exTotal).setScale(2, scale);
		discTotal = (new BigDecimal("" + discTotal)).setScale(2, scale);
		shipTotal = (new BigDecimal("" + shipTotal)).setScale(2, scale);
		taxTotal1 = (new BigDecimal("" + taxTotal1)).setScale(2, scale);
		taxTotal2 = (new BigDecimal("" + taxTotal2)).setScale(2, scale);

		BigDecimal exTotalAmt = BigDecimal.valueOf(0);
		// With a non-zero net, taxes are added unless prices already include them. For example,
		// gross 100, discount 10, shipping 5 and tax 9 give 104 when taxes are not included.
		if (exTotal.subtract(discTotal).doubleValue() != 0) {
			exTotalAmt = (new BigDecimal("" + exTotal))
					.subtract(new BigDecimal("" + discTotal)).add(
							new BigDecimal("" + shipTotal));

			if (!taxesIncluded) {
				exTotalAmt = exTotalAmt.add(new BigDecimal("" + taxTotal1))
						.add(new BigDecimal("" + taxTotal2));
			}
		} else {
			exTotalAmt = (new BigDecimal("" + exTotal))
					.subtract(new BigDecimal("" + discTotal)).add(
							new BigDecimal("" + shipTotal));

			// With gross equal to discount, taxes are dropped and stored as 0.
			taxTotal1 = BigDecimal.valueOf(0);
			taxTotal2 = BigDecimal.valueOf(0);
		}

		exTotalAmt = (new BigDecimal("" + exTotalAmt)).setScale(2, scale);
		exTotal = exTotal.setScale(2, scale);
		discTotal = discTotal.setScale(2, scale);
		taxTotal1 = taxTotal1.setScale(2, scale);
		taxTotal2 = taxTotal2.setScale(2, scale);
		costTotal = costTotal.setScale(2, scale);
		shipTotal = shipTotal.setScale(2, scale);

		final ContentValues values = new ContentValues();
		values.put("_id", transactionId);
		values.put("tranamount", exTotalAmt.toString());
		values.put("trangrossamt", exTotal.toString());
		values.put("trandiscount", discTotal.toString());
		values.put("trantaxamt", taxTotal1.toString());
		values.put("trantax2amt", taxTotal2.toString());
		values.put("trancost", costTotal.toString());
		values.put("transhipamt", shipTotal.toString());

		insertTransaction(values);
	}


	/**
	 * Counts vendor documents, one per transaction number. A vendor payment reports the fields of
	 * the transaction it is linked to. Any exception is printed and the count comes back as 0.
	 */
	public long countVendorRecords(final Filter filter, final long companyId) {
		long records = 0;

		try {
			final String field = AppUtils.buildItemNameList(this, companyId);
			final String fields[] = field.split(",");

			String sep = "";
			for (int i = 0; fields != null && i < fields.length; i++) {
				final String cfield = fields[i];

				if (AppUtils.isNotBlank(cfield)) {

					String s = " (case when t.trantype in ('vendorpayment') then l.TNX else t.TNX end) as TNX ";
					// Every custom field name becomes a column taken from the linked transaction
					// for vendor payments and from the row itself otherwise.
					s = s.replaceAll("TNX", cfield);

					sep += (AppUtils.isNotBlank(sep) ? "," : "") + s;
				}

			}

			// map columns
			final Map<String, String> columns = new HashMap<String, String>();
			// Maps filter field names onto the aliases of the select below, so filters work on the
			// per-document values.
			columns.put("transtatus", "tnxstatusid");
			columns.put("trantype", "tnxtype");
			columns.put("entity", "vendorid");
			columns.put("tranprocessed", "tnxprocessed");
			columns.put("trandate", "tnxdate");
			columns.put("tranduedate", "tnxduedate");
			String where = buildTransactionFilter(filter, null, null, null,
					columns);

			final int memorize = 1;
			final String whereStr = " t.tranmemorize!=" + memorize + " ";
			where += (AppUtils.isNotBlank(where) ? " and " : " ") + whereStr;

			String stmt = " t.trancompany = " + companyId;
			where += (AppUtils.isNotBlank(where) ? " and " : " ") + stmt;

			final String tmplList = "'" + "vendorpayment" + "','"
					+ "purchaseorder" + "'";
			stmt = " t.trantype in (" + tmplList + ") ";
			where += (!AppUtils.isNotBlank(where) ? " " : " and ") + stmt;

			stmt = " t." + "del" + "!=" + 1;
			where += (!AppUtils.isNotBlank(where) ? " " : " and ") + stmt;

			// check if we need to limit the no. of records we need...
			String order = filter.getSortClause();
			order = AppUtils.isNotBlank(order) ? " order by " + order : "";
			String extraSqlConstraint = filter != null ? filter.getMaxResult() : "";
			extraSqlConstraint = AppUtils.isNotBlank(extraSqlConstraint) ? " LIMIT "
					+ extraSqlConstraint
					: "";
			order += extraSqlConstraint;

			final String str = "select count(*) as totalrecords from ("
					+ " select "
					+ "   en.entityid as vendor, "
					+ "   en._id as vendorid, "
					+ "   (case when en.isvendor==1 then 'vendor' else '' end) as entitytype, "
					+ "   strftime('%Y-%m',t.trandate) as month, "
					+ "   (case when t.trantype in ('vendorpayment') then l.tranid else t.tranid end) as tnxtranid, "
					+ "   (case when t.trantype in ('vendorpayment') then l.trantaxamt else t.trantaxamt end) as tnxtaxamt, "
					+ "   (case when t.trantype in ('vendorpayment') then l.trantax2amt else t.trantax2amt end) as tnxtax2amt, "
					+ "   (case when t.trantype in ('vendorpayment') then l.trandate else t.trandate end) as tnxdate, "
					+ "   (case when t.trantype in ('vendorpayment') then l.tranduedate else t.tranduedate end) as tnxduedate, "
					+ "   (case when t.trantype in ('vendorpayment') then l.tranamount else t.tranamount end) as tnxamount, "
					+ "   (case when t.trantype in ('vendorpayment') then l.trandiscount else t.trandiscount end) as tnxdiscount, "
					+ "   (case when t.trantype in ('vendorpayment') then l._id else t._id end) as tnxid, "
					+ "   (case when t.trantype in ('vendorpayment') then sp.name else s.name end) as tnxstatus, "
					+ "   (case when t.trantype in ('vendorpayment') then sp._id else s._id end) as tnxstatusid, "
					+ "   (case when t.trantype in ('vendorpayment') then l.trantype else t.trantype end) as tnxtype, "
					+ "   (case when t.trantype in ('vendorpayment') then l.tranmemo else t.tranmemo end) as tnxmemo, "
					+ "   (case when t.trantype in ('vendorpayment') then l.trantermdays else t.trantermdays end) as tnxtermdays, "
					+ "   (case when t.trantype in ('vendorpayment') then l.billaddress else t.billaddress end) as tnxbilladdress, "
					+ "   (case when t.trantype in ('vendorpayment') then l.tranprocessed else t.tranprocessed end) as tnxprocessed, "
					+ "\t(case when t.trantype in ('vendorpayment') then lp.tranid else l.tranid end) as tnxcreatedfrom, "
					+ "   (case when t.trantype in ('vendorpayment') then l.linkid else lp.linkid end) as tnxlinkid, "
					+ "   (case when t.trantype in ('vendorpayment') then l.linktype else lp.linktype end) as tnxlinktype, "
					+ "   (case when t.trantype in ('vendorpayment') then l.tranid else t.tranid end) as number, "
					+ "   sum(case when t.trantype in ('vendorpayment') then t.tranamount else 0 end) as tnxpaid, "
					+ "    (case when t.trantype in ('vendorpayment') then l.tranamount else t.tranamount end)"
					+ " - sum(case when t.trantype in ('vendorpayment') then t.tranamount else 0 end)"
					+ "    as tnxbalance "
					+ (AppUtils.isNotBlank(sep) ? ("," + sep) : "")
					+ " from transactions t "
					+ "  left outer join transactions l on l._id = t.linkid "
					+ "  left outer join transactions lp on lp._id = l.linkid "
					+ "  left outer join status s on s._id = t.transtatus "
					+ "  left outer join status sp on sp._id = l.transtatus "
					+ "  inner join entity en on t.entity = en._id "
					+ (AppUtils.isNotBlank(where) ? (" where " + where) : "")
					+ " group by number " + order + ")";

			final Cursor c = getDatabase().rawQuery(str, null);
			if (c.moveToFirst()) {
				records = AppUtils.getLongColumn(c, "totalrecords");
			}
			c.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return records;
	}


	public boolean deleteProject(final long id) {

		// the project may only be deleted when nothing refers to it
		if (!isProjectUnused(id)) {
			return false;
		}

		try {
			// Notes and project change in one database transaction. If anything throws before
			// setTransactionSuccessful, endTransaction rolls every step back.
			getDatabase().beginTransaction();

			// mark the rows as deleted, then remove the rows that were
			// never synchronised (no sid yet)
			final ContentValues values = loadValues("notes");
			int rows = getDatabase().update("notes", values,
					"refid=? and reftype=?", (String[]) new String[] {
							"" + id, "project" });

			// Rows that already have a sync id stay as deleted marks, so the deletion can still be
			// synchronised.
			rows = getDatabase().delete("notes",
					"note_sid is null and refid=? and reftype=?",
					(String[]) new String[] { "" + id, "project" });

			// same for the project row itself
			final ContentValues values2 = loadValues("project");
			rows = getDatabase().update("project", values2, "_id=" + id, null);

			rows = getDatabase().delete("project", "_id=" + id + " and pr_sid is null", null);

			getDatabase().setTransactionSuccessful();

		} finally {
			getDatabase().endTransaction();
		}

		return true;
	}

	
	///////////////
	
    public boolean clearTransactionSignature(long tranId) {
    	boolean bDel = false;
    	
    	// Clears signer, sign date and signature path by setting them to empty strings. Returns
    	// true when the row was updated.
    	ContentValues newVals = new ContentValues();
        newVals.put("_id", tranId);
        newVals.put("signedby", "");
        newVals.put("signdate", "");
        newVals.put("signpath", "");
        
		stampDateCreated("transactions", newVals, true);
		bDel = (getDatabase().update("transactions", newVals, "_id=" + tranId, null) > 0);

    	return bDel;
    }

	
	public boolean softDeleteReport(long rowId) {
		// The soft-delete update runs first and decides the result. Rows never synched (no
		// rpt_sid) are then removed outright, so true can be returned for a row that no longer
		// exists.
		int result = getDatabase().update("report", loadValues("report"), "_id=" + rowId, null);
		// Delete anything that is NOT synched
		getDatabase().delete("report", "_id=" + rowId + " and rpt_sid is null", null);
        return result > 0;
    }


    public double getVendorPrice(String itemId, long vendorId) {
    	// A live vendor-specific price wins. Otherwise the item's poprice is used, and 0 if
    	// neither live row exists.
    	double price = 0;
    	Cursor c = getDatabase().query("vendorprice", new String[]{"vp_price"}, "vp_item=? and vp_vendor=" + vendorId + " and del!=1", new String[] { itemId }, null, null, null);
		if(c.moveToFirst()) {
			price = AppUtils.getDoubleColumn(c, "vp_price");
		}
		else
		{	// No vendor price? Get price from item
			Cursor itemCursor = getDatabase().query("item", new String[]{"poprice"}, "_id=? and del!=1", new String[] { itemId }, null, null, null);
			if(itemCursor.moveToFirst()) {
				price = AppUtils.getDoubleColumn(itemCursor, "poprice");
			}
			itemCursor.close();
		}
		c.close();
		return price;
    }

    
    ////////////////////////
    // Synch
    
	private long appendReportSync(long syncTime, HashMap<String, String> customRenameMap, long count, JSONArray array, FileWriter file) {
		// Only reports changed after syncTime are read. The company join is outer, so reports
		// without a company are still included.
		Cursor cursor = getDatabase().query("report p left outer join company c on c._id=p.rpt_company",
				new String[]{
				"p.*"
				, "c.co_name as co_name", "c.co_sid as co_sid"
				}
				, "p.lastupdated>" + syncTime,
				null, null, null, "_id asc");
		
		// count is advanced only when no file is given; with a file, the caller's count is
		// returned unchanged.
		if(file == null) {
			count = SynchManager.cursorCountPlus(cursor, count);
		}
		
		// Get the sid of associated elements and append the sids
		// to the JSON message
		String[] fieldNamesToAppend = { 
				"rpt_company"
		};
		String[] associateFieldNamesToAppend = {
				"co_name|co_sid"
		};
		
		JSONObject json = cursorToJson("report", cursor, fieldNamesToAppend, associateFieldNamesToAppend, customRenameMap);
		if(json != null) array.put(json);
		return count;
	}


    public Cursor queryCustomerSummary(FilterCriteria filterCriteria, long companyId)
	{
		String whereClause = buildFilter(filterCriteria, null, "t");
		
		String sorting = filterCriteria.getSortClause();
		sorting = AppUtils.isNotBlank(sorting) ? " order by " + sorting : "";

		String limit = "";
		if(filterCriteria != null) limit = filterCriteria.getMaxResult();
		if(AppUtils.isNotBlank(limit)) {
			sorting += " LIMIT " + limit;
		}
		
		whereClause += (AppUtils.isNotBlank(whereClause) ? " and " : " ") + " t.trancompany = " + companyId;
		whereClause += " and  t.tranmemorize!=1";
		whereClause += " and  t.del!=1";
		

		String[] selectionArgs = null;
		// On a restricted device only transactions whose creator matches an employee with the role
		// email are summed. The inner join also drops transactions with no matching employee.
		boolean isRestricted = SyncDeviceMatcher.isSpecialDevice(context);
		if(isRestricted) {
			String userEmail = SynchManager.getRoleEmail(context);
			// A blank role email becomes "-1", so the bound argument is never null, which the
			// SQLite binding rejects.
			userEmail = AppUtils.isNotBlank(userEmail) ? userEmail : "-1";
			whereClause += " and e.emp_sid = ?";
			selectionArgs = new String[] { userEmail };
		}

		// Custom field columns arrive as a comma list. Blanks are skipped and each name is
		// qualified with the entity alias, so "cf1,,cf2" gives "c.cf1,c.cf2".
		String[] recordNames = AppUtils.joinRecordNames(this, companyId).split(",");
		String recordStr = "";
		for(int i = 0; recordNames != null && i < recordNames.length; ++i) {
			String fieldName = recordNames[i];
			if(AppUtils.isNotBlank(fieldName)) {
				recordStr += (AppUtils.isNotBlank(recordStr) ? "," : "");
				recordStr += "c." + fieldName;
			}
		}

		// Net profit removes both taxes, shipping and cost from revenue. Amount 110, tax 10, tax2
		// 0, shipping 5 and cost 50 give profit 60 and net profit 45. Rows are grouped per entity
		// id.
		String summSqlStr = 
		" select  " +
		"\tc.entityid as customername, " +
		" \tc._id as customerid, " +
		" \tc._id as customer_id,   " +
		" (case when c.iscustomer==1 then 'customer' else '' end) as entitytype, " +

		// Summaries
		" \tsum(t.trancost) as totalcost, " +
		" \tsum(t.tranamount) as totalrevenue, " +
		" \tsum(t.tranamount) - sum(t.trancost) as totalprofit, " +
		" \tsum(t.tranamount) - sum(t.trantaxamt) - sum(t.trantax2amt) - sum(t.transhipamt) - sum(t.trancost) as totalnetprofit " +
		
		(AppUtils.isNotBlank(recordStr) ? "," + recordStr : "") + //custom fields

		" from transactions t " +
		" inner join entity c on c._id = t.entity " +
		(isRestricted ? " inner join employee e on t.cby = e.emp_sid " : "") +
		(AppUtils.isNotBlank(whereClause) ? " where " + whereClause : "") + 
		" group by c.entityid " +
		sorting;
		
		return getDatabase().rawQuery(summSqlStr, selectionArgs);
	}


    /**
     * Same totals as queryCustomerSummary, but as one row over all matching transactions, with no
     * sorting, limit or custom fields.
     */
    public Cursor queryProfitSummary(FilterCriteria filterCriteria, long companyId)
	{
		String whereClause = buildFilter(filterCriteria, null, "t");
		
		whereClause += (AppUtils.isNotBlank(whereClause) ? " and " : " ") + " t.trancompany = " + companyId;
		whereClause += " and  t.tranmemorize!=1";
		whereClause += " and  t.del!=1";
		
		String[] selectionArgs = null;
		boolean isRestricted = SyncDeviceMatcher.isSpecialDevice(context);
		if(isRestricted) {
			String userEmail = SynchManager.getRoleEmail(context);
			userEmail = AppUtils.isNotBlank(userEmail) ? userEmail : "-1";
			whereClause += " and e.emp_sid = ?";
			selectionArgs = new String[] { userEmail };
		}

		String summSqlStr = 
		" select  " +
		// Summaries
		"\tsum(t.trancost) as totalcost, " +
		" \tsum(t.tranamount) as totalrevenue, " +
		" \tsum(t.tranamount) - sum(t.trancost) as totalprofit, " +
		" \tsum(t.tranamount) - sum(t.trantaxamt) - sum(t.trantax2amt) - sum(t.transhipamt) - sum(t.trancost) as totalnetprofit " +

		" from transactions t " +
		(isRestricted ? " inner join employee e on t.cby = e.emp_sid " : "") +
		" inner join entity c on c._id = t.entity " +
		(AppUtils.isNotBlank(whereClause) ? " where " + whereClause : "");
		
		return getDatabase().rawQuery(summSqlStr, selectionArgs);
	}


	private long appendPriceLevelSync(long syncTime, HashMap<String, String> customRenameMap, long count, JSONArray array, FileWriter file) {
		Cursor cursor = getDatabase().query("pricelevel p left outer join company c on c._id=p.pl_company",
				new String[]{
				"p.*"
				, "c.co_name as co_name", "c.co_sid as co_sid"
				}
				, "p.lastupdated>" + syncTime,
				null, null, null, "_id asc");
		
		if(file == null) {
			count = SynchManager.cursorCountPlus(cursor, count);
		}
		
		// Get the sid of associated elements and append the sids
		// to the JSON message
		String[] fieldNamesToAppend = { 
				"pl_company"
		};
		String[] associateFieldNamesToAppend = {
				"co_name|co_sid"
		};
		
		JSONObject json = cursorToJson("pricelevel", cursor, fieldNamesToAppend, associateFieldNamesToAppend, customRenameMap);
		if(json != null) array.put(json);
		return count;
	}

    
    public Cursor queryInvoiceTotals(long companyId, String transtatusIn)
	{
		String whereTransaction = " t.del <> 1  and t.trancompany = " + companyId;
		// transtatusIn is spliced into the IN list as written, so it must already be a valid SQL
		// list such as "1,2".
		whereTransaction +=" and t.transtatus in (" + transtatusIn + ") ";
		whereTransaction +=" and t.tranmemorize != 1";
		whereTransaction +="  and t.trantype in ('invoice', 'cashsale') ";
		
		String[] selectionArgs = null;
		boolean isRestricted = SyncDeviceMatcher.isSpecialDevice(context);
		if(isRestricted) {
			String userEmail = SynchManager.getRoleEmail(context);
			userEmail = AppUtils.isNotBlank(userEmail) ? userEmail : "-1";
			whereTransaction += " and e.emp_sid = ?";
			selectionArgs = new String[] { userEmail };
		}
		
		// Each amount is rounded to two places before summing, so the total equals the sum of the
		// rounded per-transaction amounts. With no matching rows the count is 0 and the sums are
		// null.
		String summSqlStr = 	
		" select " +
		"\tcount(t._id) as totalcount, "+
		"\tsum( round(t.tranamount, 2) ) as totalamt, "+
		"\tsum( round(t.trantaxamt, 2) ) + "+
		"sum( round(t.trantax2amt, 2) ) as totaltax "+
		" from transactions t " +
		(isRestricted ? " inner join employee e on t.cby = e.emp_sid " : "") +
		" where " + whereTransaction;
		
		return getDatabase().rawQuery(summSqlStr, selectionArgs);
	}

    
    
    public ArrayList<OptionItem> findItemsKindThree(String chain, long recordType)
	{	return queryCustomFields(new String[] { chain }, 3, recordType); }


    
    private void prepareCustomFieldValues(ContentValues vals) {
    	String id = vals.getAsString("_id");
    	
    	if(AppUtils.isBlank(id)) {    		
    	}

    	// New custom field: assign it the next free column
    	if(AppUtils.isBlank(vals.getAsString("cf_nameid"))) {
    		// cf_subtype must be present when cf_nameid is blank, because the Integer is unboxed.
    		// The name id and the column both get the same generated name.
    		int fieldType = vals.getAsInteger("cf_subtype");
    		String newColumnName = nextCustomFieldName(fieldType);
    		vals.put("cf_nameid", newColumnName);
        	vals.put("cf_col", newColumnName);
    	}    	

		// Every call sets cf_position to the number of live custom fields, which gives zero-based
		// positions: with three fields, the new one gets 3.
		Cursor custCur = getDatabase().query("cf", new String[]{"count(*) as count"}, "del!=1", null, null, null, null);
		// Add the field to the end of the list
		if(custCur.moveToFirst()) {
			vals.put("cf_position", AppUtils.getIntColumn(custCur, "count"));
		}
    	
        stampUser("cf", vals);
    }


	private long appendMemorizeLogSync(long syncTime, HashMap<String, String> customRenameMap, long count, JSONArray array, FileWriter file) {
		// The transaction join is outer, so logs with no linked transaction are still sent. The
		// memorize and company joins are inner, so logs missing either one are left out.
		Cursor cursor = getDatabase().query("memorizelog ml  left outer join transactions t on t._id=ml.meml_refid inner join memorize m on m._id=ml.meml_mem inner join company c on c._id=ml.meml_co",
				new String[]{
				"ml.*"
				, "t.tranid as tnx_tranid", "t.datecreated as tnx_cdate", "t.tran_sid as tnx_sid"
				, "m.mem_name as mem_name", "m.datecreated as mem_cdate", "m.mem_sid as mem_sid"
				, "c.co_name as co_name", "c.datecreated as co_cdate", "c.co_sid as co_sid"
				}
				, "ml.lastupdated>" + syncTime,
				null, null, null, "ml._id asc");
		
		if(file == null) {
			count = SynchManager.cursorCountPlus(cursor, count);
		}
		
		// Get the sid of associated elements and append the sids
		// to the JSON message
		String[] fieldNamesToAppend = { 
				"meml_refid", "meml_mem", "meml_co"
		};
		// Each entry pairs by index with fieldNamesToAppend and lists the columns read for that
		// field. The column after "|" holds its sid.
		String[] associateFieldNamesToAppend = {
				"tnx_tranid,tnx_cdate|tnx_sid", "mem_name,mem_cdate|mem_sid", "co_name,co_cdate|co_sid"
		};
		
		JSONObject json = getAssociatedRowsAsJSONObject("memorizelog", cursor, fieldNamesToAppend, associateFieldNamesToAppend, new String[]{null, null}, customRenameMap);
		if(json != null) array.put(json);
		return count;
	}

    
	public Cursor queryPaymentTotals(long companyId, String transtatusIn)
	{
		String whereTransaction = " t.del <> 1  and t.trancompany = " + companyId;
		whereTransaction +=" and t.transtatus in (" + transtatusIn + ") ";
		whereTransaction +=" and t.tranmemorize != 1";
		whereTransaction +="  and t.trantype in ('invoice', 'cashsale') ";

		String[] selectionArgs = null;
		boolean isRestricted = SyncDeviceMatcher.isSpecialDevice(context);
		if(isRestricted) {
			String userEmail = SynchManager.getRoleEmail(context);
			userEmail = AppUtils.isNotBlank(userEmail) ? userEmail : "-1";
			// Here the creator column is compared with the role email directly. The employee join
			// still drops transactions that have no matching employee.
			whereTransaction += " and t.cby = ?";
			selectionArgs = new String[] { userEmail };
		}
	
		// Payments are transaction rows whose linkid points at the invoice or cash sale. The left
		// join keeps unpaid ones with a null payment, which sum ignores, so with no payments at
		// all the total is null.
		String summSqlStr = 	
		" select " +
		"\tsum( round(p.tranamount, 2) ) as totalpayment "+
		" from transactions t " +
		"\tleft outer join transactions p on p.linkid = t._id and p.del <> 1 "+
		(isRestricted ? " inner join employee e on t.cby = e.emp_sid " : "") +
		" where " + whereTransaction;
				
		return getDatabase().rawQuery(summSqlStr, selectionArgs);
	}

    
    public Cursor queryTransactionsFor(CompanySettings userSettings)
    {
		return queryCustomers(userSettings, (String)null);
    }

    
    ////////////////////////
    // Custom Reports
    
    public long getSystemReportId(long companyId, int type) {
    	Cursor cursor = getDatabase().query("report", 
    			new String[]{"_id", "rpt_criteria"}, 
    			"rpt_company=" + companyId + " and " +
    			"rpt_type=" + type + " and " +
    			"issystem=1 and del!=1", null, null, null, null);
    	// Returns 0 when the company has no live system report of this type.
    	return cursor.moveToFirst() ? AppUtils.getLongColumn(cursor, "_id") : 0;
    }

    
	public Cursor findEntityMatches(long companyId, String entityId, String emailAddr, String phoneNo) {
		//@formatter:off
		String blankStr = "--- ---";
		// A blank argument is swapped for a placeholder before the OR match, so an entity with an
		// empty phone, email or id is not matched just because the caller left that field blank.
		if( AppUtils.isBlank(emailAddr) ) emailAddr = blankStr;
		if( AppUtils.isBlank(phoneNo) ) phoneNo = blankStr;
		if( AppUtils.isBlank(entityId) ) entityId = blankStr;
		// Argument order follows the placeholders: company, phone, email, entity id. A match on
		// any one of the three fields is enough.
		String[] selectionArgs = { companyId + "", phoneNo, emailAddr, entityId } ;
		return getDatabase().query("entity", new String[]{ "_id", "entityid", "email", "phone", "billto"}, 
				"entitycompany=? and "
	    		+ " ( phone=? OR email=? OR entityid=? " + " ) " 
	    		+ "and del!=1", 
	    		selectionArgs, 
	    		null, 
	    		null, 
	    		null);
		//@formatter:on
	}

        
    public Cursor queryPriceLevels(CompanySettings userSettings, long itemId)
	{
    	// The level's percent is applied to the item's retail price and rounded to eight places.
    	// Retail 20 with pl_pct -10 gives 18; with pl_pct 25 it gives 25.
    	String baseSql = "select retailprice from item where _id=" + itemId + " and del!=1";
    	String sortedPriceLevelsSql =
" select " +
"   _id, " +
"   pl_name, " +
"   pl_pct, " +
"   (" + baseSql + ") as baseprice, " +
"   round((select (1+(pl.pl_pct/100)) * (" + baseSql + ")), 8) as calculatedprice " +
" from pricelevel pl " +
" where " +
"   pl.pl_iscustom <> 1 and " +			
"   pl.pl_company="+userSettings.getUserId()+" and " +
"   pl.del!=1 order by pl.pl_pct asc ";
		Cursor c = getDatabase().rawQuery(sortedPriceLevelsSql, null);
		// The cursor is returned already placed on its first row, if there is one.
		c.moveToFirst();

		return c;
	}

	
	public Cursor queryReports(long companyId, String groupName) {
		
		String groupClause = "";
		if(!AppUtils.isBlank(groupName)) {
			// The group name is escaped and then matched as a substring of the title.
			groupName = AppUtils.escapeSql(groupName);
			groupClause += "rpt_title LIKE '%" + groupName + "%' ";
		}
		
		groupClause += (AppUtils.isNotBlank(groupClause) ? " and " : " ") + " (rpt_company=" + companyId + ")";
		groupClause += (AppUtils.isNotBlank(groupClause) ? " and " : " ") + " (del!=1)";

		String[] selectionArgs = null;
		boolean isRestricted = SyncDeviceMatcher.isSpecialDevice(context);
		if(isRestricted) {
			String userEmail = SynchManager.getRoleEmail(context);
			userEmail = AppUtils.isNotBlank(userEmail) ? userEmail : "-1";
			// Restricted devices do not see report types 2, 3 and 9. They see only reports flagged
			// isp or created by the role email.
			groupClause += " and rpt_type not in (2, 3, 9) ";
			groupClause += " and (isp=1" + 
								" or cby=?" +
								" ) ";				
			selectionArgs = new String[] { userEmail };
		}
		
		return getDatabase().query("report", new String[]{"_id", "issystem", "rpt_criteria", "rpt_company", "rpt_type", "isp",
		"rpt_parent", "rpt_summarycount", "rpt_dboard", "rpt_title"}, 
				groupClause, selectionArgs, null, null, 
				"rpt_type asc, rpt_parent asc, rpt_title asc ");
	}


    
  	public Cursor queryCustomerPayments(long companyId, TransactionFilter filter) {
  		String whereTransaction = "";
  		String sortBy = "";
  		
  		// The fixed conditions below start with " and ", so buildTransactionFilter must return a
  		// non-empty condition for the statement to parse.
  		whereTransaction = buildTransactionFilter(filter, null, "t");
  		//Fixed where
  		whereTransaction += " and t.del <> 1 ";
  		whereTransaction += " and t.trancompany = " + companyId;
  		whereTransaction += " and t.tranmemorize != 1";
  		
  		String[] selectionArgs = null;
  		boolean isRestricted = SyncDeviceMatcher.isSpecialDevice(context);
  		if (isRestricted) {
  			String userEmail = SynchManager.getRoleEmail(context);
  			userEmail = AppUtils.isNotBlank(userEmail) ? userEmail : "-1";
  			whereTransaction += " and e.emp_sid = ?";
  			selectionArgs = new String[] { userEmail };
  		}

  		String summSqlStr = 
  		" select " +
  		"\tt.entity as customerId, " +
  		"\te1.entityid as customer, " +
		"\tsum(round(p.tranamount, 2)) as totalpayment "+
  		" from transactions t " +
		"\tleft outer join transactions p on p.linkid = t._id and p.del <> 1 "+
  		"\tleft join entity as e1 on e1._id = t.entity " +
  		(isRestricted ? " inner join employee e on t.cby = e.emp_sid " : "") +
  		" where " + whereTransaction + 
  		" group by t.entity ";
  		
  		// Only a sort on totalpayment is honored. Any other sort clause leaves the order to
  		// SQLite.
  		sortBy = filter.getSortClause();
  		if(sortBy.contains("totalpayment")) 
  			summSqlStr += " order by totalpayment";
  		
  		return getDatabase().rawQuery(summSqlStr, selectionArgs);
  	}

   	
   	/**
   	 * An entity counts as unused only if no live project and no live transaction refers to it. The
   	 * transactions check is skipped once a project is found.
   	 */
   	public boolean isEntityUnused(long customerId)
	{
   		boolean remove = true; 
   		Cursor cursor = getDatabase().query("project", 
    			new String[]{"_id"}, 
    			"pr_entity="+ customerId +" and del!=1", null, null, null, null);
		if(cursor.moveToFirst()) {
			remove = false;
		}
		cursor.close();
		
		if(remove){
			cursor = getDatabase().query("transactions", 
					new String[]{"_id"}, 
					"entity="+ customerId +" and del!=1", null, null, null, null);
			if(cursor.moveToFirst()) {
				remove = false;
			}
			cursor.close();
		}
		
		return remove;
	}

	 
	public Cursor queryTotalsForFilter(long companyId, TransactionFilter filter) {
		String whereTransaction = "";
		String sqlStr = "";

		whereTransaction = buildTransactionFilter(filter, null, "t");
		whereTransaction += " and t.del <> 1 ";

		whereTransaction += " and t.trancompany = " + companyId;
		whereTransaction += " and t.tranmemorize != 1";

		String[] selectionArgs = null;
		boolean isRestricted = SyncDeviceMatcher.isSpecialDevice(context);
		if (isRestricted) {
			String userEmail = SynchManager.getRoleEmail(context);
			userEmail = AppUtils.isNotBlank(userEmail) ? userEmail : "-1";
			// There is no employee join here, so the creator column alone is compared with the
			// role email.
			whereTransaction += " and t.cby = ?";
			selectionArgs = new String[] { userEmail };
		}

		sqlStr = 
		" select " +
		"\tcount(t._id) as totalcount, "+
		"\tsum( round(t.tranamount, 2) ) as totalamt, "+
		"\tsum( round(t.trantaxamt, 2) ) + "+
		"sum( round(t.trantax2amt, 2) ) as totaltax "+
		" from transactions t " +
		" where " + whereTransaction;

		return getDatabase().rawQuery(sqlStr, selectionArgs);
	}

	
	public long getProjectIdByExternal(long companyId, String extId, String extType) {
		long id = 0;
		Cursor cursor = getDatabase().query("project", 
	    	new String[]{"_id"}, 
	    	"pr_company=" + companyId + 
			" and pr_extid=?" +
			" and pr_exttype=?" + 
	    	" and del!=1", new String[] { extId, extType }, null, null, null);
		
		// id stays 0 when no live project matches the external id and type.
		if(cursor.moveToFirst()) {
			id = AppUtils.getLongColumn(cursor, "_id");
		}
		cursor.close();
		return id;
	}

	
	public Cursor queryPaymentSumForFilter(long companyId, TransactionFilter filter) {
		String whereTransaction = "";

		whereTransaction = buildTransactionFilter(filter, null, "t");
		whereTransaction += " and t.del <> 1 ";
		whereTransaction += " and t.trancompany = " + companyId;
		whereTransaction += " and t.tranmemorize != 1";

		String[] selectionArgs = null;
		boolean isRestricted = SyncDeviceMatcher.isSpecialDevice(context);
		if (isRestricted) {
			String userEmail = SynchManager.getRoleEmail(context);
			userEmail = AppUtils.isNotBlank(userEmail) ? userEmail : "-1";
			whereTransaction += " and t.cby = ?";
			selectionArgs = new String[] { userEmail };
		}

		String sqlStr = 
		" select " +
		"\tsum(round(p.tranamount, 2)) as totalpayment "+
		" from transactions t " +
		"\tleft outer join transactions p on p.linkid = t._id and p.del <> 1 "+
		" where " + whereTransaction;

		return getDatabase().rawQuery(sqlStr, selectionArgs);
	}

	
	public Cursor queryLastPaymentDates(FilterCriteria filterCriteria, long companyId)
	{
		Cursor c = null;
		String whereClause = "";
		
		try {
			whereClause = buildFilter(filterCriteria, null, "t");
			if(AppUtils.isNotBlank(whereClause)) {
				// The status exclusion is added only when the caller's filter produced a
				// condition.
				whereClause += " and t.transtatus not in (1) ";
			}
			whereClause += (AppUtils.isNotBlank(whereClause) ? " and " : " ") + " t.trancompany = " + companyId;
			whereClause += (AppUtils.isNotBlank(whereClause) ? " and " : " ") + " t.trantype" + 
				" not in ('vendorbill','itemreceipt','vendorpayment','purchaseorder') ";

			// lastpaydate is the alias of the select-list subquery: the latest customer payment
			// date linked to the transaction. Transactions never paid are excluded.
			whereClause += (AppUtils.isNotBlank(whereClause) ? " and " : " ") + " lastpaydate is not null";
			
			whereClause += (AppUtils.isNotBlank(whereClause) ? " and " : " ") + " t.tranmemorize!=1 ";
			whereClause += (AppUtils.isNotBlank(whereClause) ? " and " : " ") + " t.trancompany="+ companyId +" ";
			whereClause += (AppUtils.isNotBlank(whereClause) ? " and " : " ") + " t.del!=1 ";
	
			// A null tax2amt counts as 0. A line of 107 with tax 5 and no second tax adds 5 to
			// taxamount and 102 to tranamount.
			String summSqlStr = 
			" select "+
			"   (select max(p.trandate) from transactions p where p.trantype=='customerpayment' and p.linkid=t._id) as lastpaydate, "+
			"   sum(tl.taxamt + coalesce(tl.tax2amt,0)) as taxamount, "+ 
			"    sum(tl.amount-(tl.taxamt+ coalesce(tl.tax2amt,0))) as tranamount "+
			"   from transactionlines tl "+ 
			"     inner join transactions t on t._id = tl.parent "+
			(AppUtils.isNotBlank(whereClause) ? " where " + whereClause : "");
			
			
			c = getDatabase().rawQuery(summSqlStr, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return c;
	}

	
	/**
	 * Builds the values that mark a row soft-deleted. delf is set only when delflag is true.
	 */
	private ContentValues buildDeleteValues(String tableId, boolean delflag) {
        ContentValues vals = new ContentValues();
        //Manual Set Del
    	vals.put("del", 1);
    	vals.put("uc", "del");
    	if(delflag) vals.put("delf", 1);
    	stampDateCreated(tableId, vals, true);
    	return vals;
	}

	
	public boolean updateProject(long rowId, ContentValues values) {
    	values.put("_id", rowId);
    	stampUser("project", values);
    	normalizeProjectValues(values);
		return getDatabase().update("project", values, "_id="+rowId, null) > 0;
    }

    
    public Double getItemCostPrice(String itemId, long companyId)
    {
    	return getCalculatedPrice(itemId, companyId);
    }

    
    public ArrayList<OptionItem> findItemsKindTwo(String chain, long ownerId) {
    	return queryCustomFields(new String[] { chain }, 2, ownerId);
	}

    
    /** Get the default customer email template id for the company's template language **/
    public long getDefaultEmailTemplateId(CompanySettings userSettings) {
    	Cursor c = getDatabase().query("emailtemplate", new String[]{"_id"}, 
    			"et_applyto='customer' and "+
    			"et_company="+userSettings.getUserId()+" and "+
    			"et_isdefault=1 and "+
    			"et_lang=? and "+
    			"et_type=1 and "+
    			"del!=1",
    			new String[] { String.valueOf(userSettings.getSettingOrDefault("co_tpl_lang", "en")) }, null, null, null);
		// Returns 0 when no default template exists.
		return c.moveToFirst() ? AppUtils.getLongColumn(c, "_id") : 0;
    }

    
    public Cursor queryChildReports(long companyId, int parentId) {
    	Cursor cursor = getDatabase().query("report", 
    			new String[]{"_id", "rpt_criteria"}, 
    			"rpt_company=" + companyId + " and " +
    			"rpt_parent=" + parentId + " and " +
    			"issystem=1 and del!=1", null, null, null, null);
    	return cursor;
    }

    
    public Cursor queryEntitiesByName(long companyId, String entityName) {
        return getItemsByName(companyId, entityName, false);
    }

    
    private boolean hasEmailTemplate(CompanySettings userSettings, int tmplType, String Lang) {
    	Cursor c = getDatabase().query("emailtemplate", new String[]{"_id"}, 
    			"et_company="+userSettings.getUserId()+ 
    			" and et_type in ("+tmplType+")"+
    			" and et_lang=? "+ 
    			" and del!=1", 
    			new String[] { Lang }, null, null, null);
		boolean exists = c.moveToFirst();
		c.close();
		
		return exists;
    }


    /**
     * Adds the transaction rows changed after startDate to the export array.
     * When no writer is given, the row count is added to amount, which is returned.
     */
    private long collectTransactions(long startDate, HashMap<String, String> mRules, 
    		long amount, JSONArray mArray, FileWriter writer, 
    		ArrayList<Long> currentList) {
    	/*
    	 * custom body columns in use by the given companies
    	 */
    	
    	ArrayList<String> applicableList = new ArrayList<String>();
    	for (int i=0; i < currentList.size(); i++) {
    		long companyId = (Long) currentList.get(i);
    		ArrayList<OptionItem> list = listPendingTransactions(companyId);
    		for (OptionItem inner: list) {
    			applicableList.add( inner.getLabel() );
    		}
    	}
    	
    	/*
    	 *  Extract and filter columns
    	 */
    	Cursor cursorTmp = getDatabase().rawQuery("select * from transactions limit 1", null);
    	String cols[] = cursorTmp.getColumnNames();
    	ArrayList<String> listSelect = new ArrayList<String>();
    	for (int i = 0; i < cols.length; i++) {
    		String c = cols[i];
    		if ( !c.startsWith("custbody") ) {
        		listSelect.add("t." + cols[i]);
    		}
    		else {
    			// custom col
    			if ( applicableList.contains(c) ) {
            		listSelect.add("t." + cols[i]);
    			}
    		}
    	}
    	cursorTmp.close();
    	

    	/*
    	 *  Append relationships and select
    	 */
    	listSelect.add("e.entityid as customer_name");
    	listSelect.add("e.datecreated as customer_cdate");
    	listSelect.add("e.entity_sid as customer_sid");
    	
    	listSelect.add("te.t_name as term_name");
    	listSelect.add("te.datecreated as term_cdate");
    	listSelect.add("te.t_sid as term_sid");

    	listSelect.add("p.name as pay_name");
    	listSelect.add("p.datecreated as pay_cdate");
    	listSelect.add("p.pay_sid as pay_sid");

    	listSelect.add("pr.pr_name as pr_name");
    	listSelect.add("pr.datecreated as pr_cdate");
    	listSelect.add("pr.pr_sid as pr_sid");
    	
    	listSelect.add("s.name as stat_name");
    	listSelect.add("s.category as stat_category");
    	listSelect.add("s.type as stat_type");
    	listSelect.add("s.stat_sid as stat_sid");
    	
    	listSelect.add("c.co_name as co_name");
    	listSelect.add("c.co_sid as co_sid");
    	
    	listSelect.add("l.tranid as tnx_link");
    	listSelect.add("l.datecreated as tnx_cdate");
    	listSelect.add("l.tran_sid as tnx_sid");
    	
    	
    	Cursor mCursor = getDatabase().query(
    			"transactions t " + 
    			" inner join company c on c._id=t.trancompany" + 
    			" inner join entity e on e._id=t.entity" +
    			" left outer join terms te on te._id=t.tranterms" + 
    			" left outer join paymethod p on p._id=t.paymethod" +
    			" left outer join project pr on pr._id=t.tranproject" +
    			" left outer join status s on s._id=t.transtatus" +
    			" left outer join transactions l on l._id=t.linkid" +
    			"", 
    			listSelect.toArray(new String[listSelect.size()]), 
    			"t.lastupdated>" + startDate + " and (" +
    			" t.tranno not null or t.tranno='' " +
    			")", 
    			null, null, null, "t._id asc");
    	
    	if ( writer == null ) {
    		amount = com.obtanor.android.mobilebiz.synch.SynchManager.cursorCountPlus(mCursor, amount);
    	}

    	JSONObject mJson = getAssociatedRowsAsJSONObject(
    			"transactions", 
    			mCursor, 
    			new String[] {
    					"linkid",
    					"entity",
    					"trancompany",
    					"tranterms",
    					"paymethod",
    					"tranproject",
    					"transtatus"
    			},
    			new String[] {
    					"tnx_link,tnx_cdate|tnx_sid",
    					"customer_name,customer_cdate|customer_sid",
    					"co_name|co_sid", 
    					"term_name,term_cdate|term_sid",
    					"pay_name,pay_cdate|pay_sid",
    					"pr_name,pr_cdate|pr_sid",
    					"stat_name,stat_category,stat_type|stat_sid",
    			},
    			new String[] {
    					null,
    					null,
    					null,
    					null,
    					null,
    					null,
    					"name,category,type"
    			},
    			mRules
    			);
    	
    	if (mJson != null) {
    		mArray.put(mJson);
    	}
    	
		applicableList.clear();
		listSelect.clear();

    	mCursor.close();
    	
    	return amount;
    	
    }


	public long insertPaymentMethod(ContentValues values, CompanySettings cset) {
		// payment methods belong to a company
		values.put("paycompany", cset.getUserId());

		stampUser("paymethod", values);
		return getDatabase().insert("paymethod", null, values);
	}



    public Cursor getVendorPayments(long companyId, final long vendorId) {
    	// non-deleted payments of the given company to this vendor
    	String sql = "PAYMENT.entity=" + vendorId + " and PAYMENT.trantype='vendorpayment'";
    	sql += " and PAYMENT.trancompany=" + companyId;
    	sql += " and PAYMENT.del!=1";
    	
    	boolean isSpecial = SyncDeviceMatcher.isSpecialDevice(context);
    	if (isSpecial) {
    		String roleEmail = SynchManager.getRoleEmail(context);
    		sql += " and e.emp_sid = " + 
    			(AppUtils.isNotBlank(roleEmail) ? roleEmail : "-1");
    	}
    	
    	String table = 
        		"transactions PAYMENT" +
        		" LEFT OUTER JOIN paymethod ON (paymethod._id=PAYMENT.paymethod) " + 
        		" LEFT OUTER JOIN transactions TNX ON (PAYMENT.linkid= TNX._id) " + 
        		(isSpecial ? " inner join employee e on TNX.cby = e.emp_sid " : "");

    	String[] columns = new String[] {"PAYMENT._id as _id", "TNX.tranid as TNX_TRANID", "TNX._id as TNX_ID",
      			"paymethod._id as PAYMETHOD_ID", "paymethod.name", "PAYMENT.trandate", "PAYMENT.tranmemo", "PAYMENT.tranamount"};
    	
    	Cursor mCursor = getDatabase().query(
    			table, 
    			columns, 
    			sql, 
    			null, null, null, "PAYMENT.trandate desc ");
    	
    	mCursor.moveToFirst();
    	
    	return mCursor;
    }


	public long countCustomerPayments(FilterCriteria filterCriteria, long am) {
    	long count = 0;
        try {
        	String itemList = AppUtils.buildItemNameList(this, am);
    		String mColsSelect = "";
            
            for(String item : itemList.split(",")) {
            	if (AppUtils.isNotBlank(item)) mColsSelect += (AppUtils.isNotBlank(mColsSelect) ? "," : "") + "t." + item; 
            }

        	
            String filterW = buildWhereClause(filterCriteria, null, "t", ".", null);
            
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " p.trantype='customerpayment' ";
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " t.tranmemorize!=" + 1 + " ";
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " t.trancompany = " + am;
        	
        	// purchase side transaction types are excluded
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " t.trantype not in ('" + 
        			"vendorbill" + "','" + 
        			"itemreceipt" + "','" + 
        			"vendorpayment" + "','" + 
        			"purchaseorder" + "') ";

        	filterW += (!AppUtils.isNotBlank(filterW) ? " " : " and ") +
        			" t.del!=" + 1 + " ";

        	
            boolean isSpecial = SyncDeviceMatcher.isSpecialDevice(context);
            if (isSpecial) {
            	String roleEmail = SynchManager.getRoleEmail(context);
                filterW += " and emp.emp_sid = " + 
            		(AppUtils.isNotBlank(roleEmail) ? roleEmail : "-1");
            }

        	String sort = filterCriteria.getSortClause();
            	
        	String sortExp = AppUtils.isNotBlank(sort) ? " order by " + sort : "";
    
        	String sql = " select" +
        			"    e.entityid as customer," + 
        			"    p.trandate as paydate," +
        			"    p.tranamount as payamount," +
        			"    p.tranmemo as paymemo," +
        			"    e._id as customerid," + 
        			"    (case when e.iscustomer==1 then 'customer' else '' end) as entitytype," +
        			"    t.tranid as tnxtranid," +
        			"    t.trantype as tnxtype," +
        			"    t._id as tnxid," +
        			"    s.name as tnxstatus, " +
        			"    pm.name as paymethod  " +
        			( AppUtils.isNotBlank(mColsSelect) ? "," + mColsSelect : "") +
        			" from transactions p " + 
        			"    inner join entity e on e._id=p.entity" +
        			"    inner join transactions t on t._id=p.linkid" +
        			"    inner join status s on s._id=t.transtatus" +
        			"    inner join paymethod pm on pm._id=p.paymethod " +
        			(isSpecial ? " inner join employee emp on t.cby = emp.emp_sid " : "") +
        			( AppUtils.isNotBlank(filterW) ? " where " + filterW : "") +
        			sortExp +
        	"";

        	sql = "select count(*) as totalrecords from (" + sql + ")";        	
        	Cursor cursor = getDatabase().rawQuery(sql, null);
        	if ( cursor.moveToFirst() ) {
        		count = AppUtils.getLongColumn(cursor, "totalrecords");
            }            
        	cursor.close();
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        
        return count;
    }


	public boolean deletePaymentMethod(long id, boolean forceDelete) throws NotFoundException {
		boolean removed = true;
		
		
		if (!forceDelete) {
			// first make sure there are no transactions that are using this
			Cursor mCs = getDatabase().query("transactions", new String[] {  }, 
					"paymethod=" + id + " and del!=1", 
					null, null, null, null);

			if (mCs.moveToNext() && mCs.getLong(0) > 0) {
				throw new NotFoundException();
			}
		}

        try {
            getDatabase().beginTransaction();
	      	removed = getDatabase().update("paymethod", loadValues("paymethod"), "_id=" + id, 
		        		null) > 0;
	      	
	      	/* rows that were never synchronised are removed outright */
	      	getDatabase().delete("paymethod", 
	      			"_id=" + id + " and pay_sid is null", null);
	      	
            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }
        
        return removed;
    }


	public long findTaxCodeId(long companyId, String externalId, String externalIdType) {
		Cursor mCs = getDatabase().query("taxcode", new String[] { "_id" }, 
    			"taxcompany=" + companyId + " and " + 
    			"tax_extid=? and tax_exttype=? and " + 
    			"del!=1", 
    			new String[] { externalId, externalIdType }, null, null, null);
		
		long id = 0;
		if ( mCs.moveToFirst() ) {
			id = AppUtils.getLongColumn(mCs, "_id");
        }
		mCs.close();
		
		return id;
	}


	public long findItemId(long companyId, String externalId, String externalIdType) {
		Cursor mCs = getDatabase().query("item", new String[] { "_id" }, 
    			"itemcompany=" + companyId + " and " + 
    			"item_externalid=? and item_externalid_type=? and " + 
    			"del!=1", 
    			new String[] { externalId, externalIdType }, null, null, null);
		
		long id = 0;
		if ( mCs.moveToFirst() ) {
			id = AppUtils.getLongColumn(mCs, "_id");
        }
		mCs.close();
		
		return id;
	}


	private long findByName(long companyId, String itemName) {
		long id = countItems(new ItemReportFilter(itemName), companyId);
		return id;
	}


	private long addEmailTemplates(long lastSyncDate, HashMap<String, String> mRules, long amount, 
			JSONArray mArray, FileWriter writer) {
    	Cursor mCursor = getDatabase().query(
    			"emailtemplate p" + 
    			" left outer join company c on c._id=p.et_company", 
    			new String[] { "p.*", 
    					"c.co_name" + " as " + "co_name",
    					"c.co_sid" + " as " + "co_sid",
    			},
    			"p.lastupdated>" + lastSyncDate, null, null, null, "_id asc");
    	
    	if ( writer == null ) {
    		amount = com.obtanor.android.mobilebiz.synch.SynchManager.cursorCountPlus(mCursor, amount);
    	}
    	
    	JSONObject mJson = cursorToJson("emailtemplate", mCursor, new String[] {
    			"et_company"
    		},
    		new String[] {
    			"co_name|co_sid"
    		},
    		mRules);
    	
    	if (mJson != null) {
    		mArray.put(mJson);
    	}
    	
    	return amount;
	}


	private long addTerms(long lastSyncDate, HashMap<String, String> mRules, long amount, 
			JSONArray mArray, FileWriter writer) {
    	Cursor mCursor = getDatabase().query(
    			"terms p" + 
    			" left outer join company c on c._id=p.t_co", 
    			new String[] { "p.*", 
    					"c.co_name" + " as " + "co_name",
    					"c.co_sid" + " as " + "co_sid",
    			},
    			"p.lastupdated>" + lastSyncDate, null, null, null, "_id asc");
    	
    	if ( writer == null ) {
    		amount = com.obtanor.android.mobilebiz.synch.SynchManager.cursorCountPlus(mCursor, amount);
    	}
    	
    	JSONObject mJson = cursorToJson("terms", mCursor, new String[] {
    			"t_co"
    		},
    		new String[] {
    			"co_name|co_sid"
    		},
    		mRules);
    	
    	if (mJson != null) {
    		mArray.put(mJson);
    	}
    	
    	return amount;
	}



	public long insertEmployee(ContentValues values) {
		stampUser("employee", values);
		return getDatabase().insert("employee", null, values);
	}


	public boolean updateEmployee(long empId, ContentValues values) {
		values.put("_id", empId);
		stampUser("employee", values);
		return getDatabase().update("employee", values, "_id=" + empId, null) > 0;
	}


    /**
     * Adds the transaction line rows changed after startDate to the export array.
     * When no writer is given, the row count is added to amount, which is returned.
     */
    private long addTransactionLines(long startDate, HashMap<String, String> mRules, 
    		long amount, JSONArray mArray, FileWriter writer, 
    		ArrayList<Long> currentList) {
    	/*
    	 * custom line columns in use by the given companies
    	 */
    	
    	ArrayList<String> applicableList = new ArrayList<String>();
    	for (int i=0; i < currentList.size(); i++) {
    		long companyId = (Long) currentList.get(i);
    		ArrayList<OptionItem> list = listClosedTransactions(companyId);
    		for (OptionItem inner: list) {
    			applicableList.add( inner.getLabel() );
    		}
    	}
    	
    	/*
    	 *  Extract and filter columns
    	 */
    	Cursor cursorTmp = getDatabase().rawQuery("select * from " + "transactionlines" + " limit 1", null);
    	String cols[] = cursorTmp.getColumnNames();
    	ArrayList<String> listSelect = new ArrayList<String>();
    	for (int i = 0; i < cols.length; i++) {
    		String c = cols[i];
    		if ( !c.startsWith("custcol") ) {
        		listSelect.add("tl." + cols[i]);
    		}
    		else {
    			// custom col
    			if ( applicableList.contains(c) ) {
            		listSelect.add("tl." + cols[i]);
    			}
    		}
    	}
    	cursorTmp.close();
    	

    	/*
    	 *  Append relationships and select
    	 */
    	listSelect.add("t.tranid as parent_tranid");
    	listSelect.add("t.datecreated as parent_cdate");
    	listSelect.add("t.tran_sid as parent_sid");
    	
    	listSelect.add("p.name as pay_name");
    	listSelect.add("p.datecreated as pay_cdate");
    	listSelect.add("p.pay_sid as pay_sid");

    	listSelect.add("pl.pl_name as pl_name");
    	listSelect.add("pl.datecreated as pl_cdate");
    	listSelect.add("pl.pl_sid as pl_sid");
    	
    	listSelect.add("s.name as stat_name");
    	listSelect.add("s.category as stat_category");
    	listSelect.add("s.type as stat_type");
    	listSelect.add("s.stat_sid as stat_sid");
    	
    	listSelect.add("c.co_name as co_name");
    	listSelect.add("c.co_sid as co_sid");
    	
    	listSelect.add("i.itemid as item_name");
    	listSelect.add("i.datecreated as item_cdate");
    	listSelect.add("i.item_sid as item_sid");
    	
    	listSelect.add("l.tranid as link_tranid");
    	listSelect.add("l.datecreated as link_cdate");
    	listSelect.add("l.tran_sid as link_sid");
    	
    	Cursor mCursor = getDatabase().query(
    			"transactionlines" + " tl " + 
    			" inner join " + "transactions" + " t on t._id=tl.parent" + 
    			" inner join company c on c._id=tl.linecompany" +
    			" inner join " + "item" + " i on i._id=tl.item" +
    			" left outer join paymethod p on p._id=tl.linepaymethod" +
    			" left outer join status s on s._id=tl.linestatus" +
    			" left outer join pricelevel pl on pl._id=tl.itemprice" +
    			" left outer join transactions l on l._id=tl.linelinkid" +
    			"", 
    			listSelect.toArray(new String[listSelect.size()]), 
    			"tl.lastupdated>" + startDate, 
    			null, null, null, "tl._id asc");
    	
    	if ( writer == null ) {
    		amount = com.obtanor.android.mobilebiz.synch.SynchManager.cursorCountPlus(mCursor, amount);
    	}

    	JSONObject mJson = getAssociatedRowsAsJSONObject(
    			"transactionlines", 
    			mCursor, 
    			new String[] {
    					"item",
    					"linelinkid",
    					"parent",
    					"linecompany",
    					"linepaymethod",
    					"itemprice",
    					"linestatus"
    			},
    			new String[] {
    					"item_name,item_cdate|item_sid",
    					"link_tranid,link_cdate|link_sid",
    					"parent_tranid,parent_cdate|parent_sid",
    					"co_name|co_sid", 
    					"pay_name,pay_cdate|pay_sid",
    					"pl_name,pl_cdate|pl_sid",
    					"stat_name,stat_category,stat_type|stat_sid",
    			},
    			new String[] {
    					null,
    					null,
    					null,
    					null,
    					null,
    					null,
    					"name,category,type"
    			},
    			mRules
    			);
    	
    	if (mJson != null) {
    		mArray.put(mJson);
    	}
    	
		applicableList.clear();
		listSelect.clear();

    	mCursor.close();
    	
    	return amount;
    }



    
    public Cursor getCustomerTransactions(FilterCriteria filterCriteria, long am) {
    	
    	Cursor cursor = null;
        try {
        	
        	
        	String itemList = AppUtils.buildItemNameList(this, am);
    		String mColsSelect = "";
            
            // for payments the custom columns are taken from the linked transaction
            for(String item : itemList.split(",")) {
            	if (AppUtils.isNotBlank(item)) mColsSelect += (AppUtils.isNotBlank(mColsSelect) ? "," : "")  + 
            			" (case when t.trantype in ('customerpayment') then l.TNX else t.TNX end) as TNX "
            			.replaceAll("TNX", item);
            }
            

        	Map<String, String> mFilterColumnsMap = new HashMap<String, String>();
        	mFilterColumnsMap.put("transtatus", "tnxstatusid");
        	mFilterColumnsMap.put("trantype", "tnxtype");
        	mFilterColumnsMap.put("entity", "customerid");
        	mFilterColumnsMap.put("tranprocessed", "tnxprocessed");
        	mFilterColumnsMap.put("trandate", "tnxdate");
        	mFilterColumnsMap.put("tranduedate", "tnxduedate");
        	
        	String filterW = buildFilterWithColumns(filterCriteria, null, null, null, mFilterColumnsMap);
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " t.tranmemorize!=" + 1 + " ";
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " t.trancompany = " + am;
        	
        	// purchase side transaction types are excluded
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " t.trantype not in ('" + 
        			"vendorbill" + "','" + 
        			"itemreceipt" + "','" + 
        			"vendorpayment" + "','" + 
        			"purchaseorder" + "') ";


        	filterW += (!AppUtils.isNotBlank(filterW) ? " " : " and ") +
        			" t.del!=" + 1;

        	
            boolean isSpecial = SyncDeviceMatcher.isSpecialDevice(context);
            if (isSpecial) {
            	String roleEmail = SynchManager.getRoleEmail(context);
                filterW += " and e.emp_sid = " + 
                		(AppUtils.isNotBlank(roleEmail) ? roleEmail : "-1");
            }
        	
        	String sort = filterCriteria.getSortClause();
        	sort = (AppUtils.isNotBlank(sort) ? sort + "," : "") + " t._id desc ";
        	String sortExp = AppUtils.isNotBlank(sort) ? " order by " + sort : "";

        	String limit = "";
        	if (filterCriteria != null) limit = filterCriteria.getMaxResult();
        	if(AppUtils.isNotBlank(limit)) {
        		sortExp += " LIMIT " + limit;
        	}        	
        	
        	String sql = " select" +
        			"    en.entityid as customer," + 
        			"    en._id as customer_id," + 
        			"    'project' as projtype," + 
        			"    en._id as customerid," +
        			"    (case when en.iscustomer==1 then 'customer' else '' end) as entitytype," + 
        			"    strftime('%Y-%m',t.trandate) as month," + 
        			"    (case when t.trantype in ('customerpayment') then l.tranid else t.tranid end) as tnxtranid," +
        			"    (case when t.trantype in ('customerpayment') then l.trantaxamt else t.trantaxamt end) as tnxtaxamt," +
        			"    (case when t.trantype in ('customerpayment') then l.trantax2amt else t.trantax2amt end) as tnxtax2amt," +
        			"    (case when t.trantype in ('customerpayment') then l.trandate else t.trandate end) as tnxdate," +
        			"    (case when t.trantype in ('customerpayment') then l.tranduedate else t.tranduedate end) as tnxduedate," +
        			"    (case when t.trantype in ('customerpayment') then l.tranamount else t.tranamount end) as tnxamount," + 
        			"    (case when t.trantype in ('customerpayment') then l.trandiscount else t.trandiscount end) as tnxdiscount," +
        			"    (case when t.trantype in ('customerpayment') then l._id else t._id end) as tnxid," +
        			"    (case when t.trantype in ('customerpayment') then sp.name else s.name end) as tnxstatus," +
        			"    (case when t.trantype in ('customerpayment') then sp._id else s._id end) as tnxstatusid," +
        			"    (case when t.trantype in ('customerpayment') then l.trantype else t.trantype end) as tnxtype," + 
        			"    (case when t.trantype in ('customerpayment') then l.tranmemo else t.tranmemo end) as tnxmemo," + 
        			"    (case when t.trantype in ('customerpayment') then l.trantermdays else t.trantermdays end) as tnxtermdays," + 
        			"    (case when t.trantype in ('customerpayment') then l.billaddress else t.billaddress end) as tnxbilladdress," + 
        			"    (case when t.trantype in ('customerpayment') then l.tranprocessed else t.tranprocessed end) as tnxprocessed, " +
        			"\t(case when t.trantype in ('customerpayment') then lp.tranid else l.tranid end) as tnxcreatedfrom," +
        			"    (case when t.trantype in ('customerpayment') then l.linkid else lp.linkid end) as tnxlinkid," + 
        			"    (case when t.trantype in ('customerpayment') then l.linktype else lp.linktype end) as tnxlinktype," + 
        			"    (case when t.trantype in ('customerpayment') then l.tranid else t.tranid end) as number," +
        			"    (case when t.trantype in ('customerpayment') then ppr._id else pr._id end) as projectid," +
        			"    (case when t.trantype in ('customerpayment') then ppr.pr_name else pr.pr_name end) as project," +
        			"    sum(case when t.trantype in ('customerpayment') then t.tranamount else 0 end) as tnxpaid," + 
        			"    (case when t.trantype in ('estimate', 'salesorder')  " +
        			"    then 0  " +
        			"    else (case when t.trantype in ('customerpayment') then ROUND(l.tranamount,2) else ROUND(t.tranamount,2) end) - sum(case when t.trantype in ('customerpayment') then ROUND(t.tranamount,2) else 0 end)  " +
        			"    end " + 
        			"    ) " +
        			"   as tnxbalance " +
        			( AppUtils.isNotBlank(mColsSelect) ? "," + mColsSelect : "") +
        			" from " + "transactions" + " t  " + 
        			" left outer join " + "transactions" + " l on l._id = t.linkid  " +
        			" left outer join " + "transactions" + " lp on lp._id = l.linkid  " +
        			" left outer join " + "project" + " pr on pr._id = t.tranproject  " +
            		" left outer join " + "project" + " ppr on ppr._id = l.tranproject  " +

            		" left outer join " + "status" + " s on s._id = t.transtatus  " +
        			" left outer join " + "status" + " sp on sp._id = l.transtatus  " + 
        			" inner join entity en on t.entity = en._id " +
        			
        			(isSpecial ? " inner join employee e on t.cby = e.emp_sid " : "") +
        			( AppUtils.isNotBlank(filterW) ? " where " + filterW : "") +
        			" group by tnxid "+
        			sortExp +
        	"";
        	cursor = getDatabase().rawQuery(sql, null);
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        
        return cursor;
    }



	/*
	 * Attach a note of the current date to any record
	 */
	public long addNote(
			String notes,
			long refId,
			String refType,
			long companyId			
			) {
		
		Date date = new Date();
		int noteType = 1;
		boolean isPublic = false;
		
		return createNote(notes, date, refId, refType, noteType, isPublic, companyId);
	}


	public long addNoteOn(
			String notes,
			Date date,
			long refId,
			String refType,
			boolean isPublic,
			long companyId			
			) {
		
		int noteType = 2;		
		return createNote(notes, date, refId, refType, noteType, isPublic, companyId);
	}


	public boolean isProjectUnused( long projectId ) {

		Cursor cursor = getDatabase().query(
				"transactions"  
				, new String[] { "_id" }, 
				"tranproject=" + projectId + " and del!=1", 
				null, null, null, null);

		boolean isFree = true;
		if (cursor.moveToFirst()) {
			isFree = false;
		} 
		cursor.close();
		return isFree;
	}

	

	private long createNote(
			String notes,
			Date date,
			long refId,
			String refType,
			int noteType,
			boolean isPublic,
			long companyId			
			) {

		ContentValues values = new ContentValues();
		values.put("notecompany", companyId);
		values.put("date", AppUtils.formatDateTime(date));
		values.put("refid", refId);
		values.put("reftype", refType);
		values.put("notetype", noteType);
		values.put("note", notes);
		AppUtils.booleanToInt(isPublic);
		values.put("ispublic", isPublic ? 1 : 0);
		
		stampUser("notes", values);
		
    	return insertNotes(values, companyId);
	}

		
	/**
	 * Builds the AND-joined filter text for transaction queries and returns "" when
	 * filtersSelected is null. The status, type, entity and created-by values go straight inside
	 * IN (...), so they must already be comma-separated SQL literals.
	 */
	private String buildWhereClause(FilterCriteria filtersSelected,
			String query, String totalPrefix, String fullPrefix, Map<String, String> fieldMap) {

		String result = "";
		
		if (filtersSelected == null)
			return result;

		// The prefix is used only when totalPrefix is non-blank, and then it is totalPrefix
		// followed by fullPrefix. With a blank totalPrefix, columns stay unqualified even if
		// fullPrefix is set.
		String prefix = "";
		if (!AppUtils.isBlank(totalPrefix))
			prefix = AppUtils.trimOrEmpty(totalPrefix) + AppUtils.trimOrEmpty(fullPrefix);
		
		// A non-blank query is kept as the start, so every filter below is joined to it with AND.
		result = AppUtils.isNotBlank(query) ? query : "";
		
		//status filter
		String tranStatus = filtersSelected.getStatus();
		String tranTypes = filtersSelected.getQuotedTypes();
		
		ArrayList<Date[]> tranDates = filtersSelected.getTranDateRanges();
		
		String entityIds = filtersSelected.getCustomer();
		
		String tranProcessed = filtersSelected.getProcessed();
				
		String tranCreatedby = filtersSelected.getUser();
		
		String colStatus = "transtatus";
		String colTranType = "trantype";
		String colEntity = "entity";
		String colTranProcessed = "tranprocessed";
		String colDate = "trandate";

		// fieldMap is keyed by the default column name. A mapping replaces that name, and a null
		// or absent entry keeps the default.
		if (fieldMap != null && fieldMap.get(colStatus) != null) {
			colStatus = fieldMap.get(colStatus);
		}

		if (AppUtils.isNotBlank(tranStatus)) {
			result = result
					+ (AppUtils.isNotBlank(result) ? " AND " : "")
					+ prefix + colStatus + " IN (" + tranStatus + ") ";
		}

		//transaction types
		if (fieldMap != null && fieldMap.get(colTranType) != null) {
			colTranType = fieldMap.get(colTranType);
		}
		
		if (AppUtils.isNotBlank(tranTypes)) {
			result = result
					+ (AppUtils.isNotBlank(result) ? " AND " : "")
					+ prefix + colTranType + " IN (" + tranTypes + ") ";
		}

		//entity
		if (fieldMap != null && fieldMap.get(colEntity) != null) {
			colEntity = fieldMap.get(colEntity);
		}
		
		if (AppUtils.isNotBlank(entityIds)) {
			result = result
					+ (AppUtils.isNotBlank(result) ? " AND " : "")
					+ prefix + colEntity + " IN (" + entityIds + ") ";
		}
		
		//is it processed
		if (fieldMap != null && fieldMap.get(colTranProcessed) != null) {
			colTranProcessed = fieldMap.get(colTranProcessed);
		}
		
		if (AppUtils.isNotBlank(tranProcessed)) {
			// Boolean.valueOf is true only for "true" in any case, so any other non-blank text
			// filters on 0.
			int value = (Boolean.valueOf(tranProcessed) ? 1 : 0);
			result = result
				+ (AppUtils.isNotBlank(result) ? " AND " : "")
				+ prefix + colTranProcessed + "=" + AppUtils.booleanToInt(value == 1) + " ";
		}
		
		//created by
		if (AppUtils.isNotBlank(tranCreatedby)) {
			// This term always uses t.cby. It ignores both the prefix and fieldMap, so the
			// caller's query needs a table aliased t.
			result = result
					+ (AppUtils.isNotBlank(result) ? " AND " : "")
					+ "t.cby IN (" + tranCreatedby + ") ";
		}

		
		//is it between two dates
		if (fieldMap != null && fieldMap.get(colDate) != null) {
			colDate = fieldMap.get(colDate);
		}
		
		// Each range adds its own AND term, so a row must fall inside every range given. The
		// column is always qualified with p., whatever the prefix.
		if (tranDates != null && !tranDates.isEmpty()) {
				Date fr = null, to = null;
			
				for (Date[] arrDate : tranDates) {
					fr = arrDate[0];
					to = arrDate[1];
			        
					result = result
							+ (AppUtils.isNotBlank(result) ? " AND " : "")
							+ " ( date(p." + colDate + ") between " +
							  "date('" + AppUtils.formatDate(fr) + "') and " +
							  "date('" + AppUtils.formatDate(to) + "') ) ";
				}
			}
			
		return result;
	}

	
	/**
	 * Looks up the report and dispatches on rpt_type, using rpt_criteria as the name to find. A
	 * missing report, or a type with no case (such as 5), returns 0.
	 */
	public long calcReportValue(long reportId, long companyId) {
		long result = 0;
	
		Cursor cur = getReport(reportId);
		
		if (cur.moveToFirst()) {
		
			String criteria = AppUtils.getStringColumn(cur, "rpt_criteria");
			int rpt_type = AppUtils.getIntColumn(cur, "rpt_type");
			
			switch (rpt_type) {
				case 1:
					result = findStatusIdByName(companyId, criteria);
				break;	
				case 2:
					result = countByName(companyId, criteria);
				break;
				case 3:
					result = findTaxcodeIdByName(companyId, criteria);
				break;
				case 4:
					result = findPaymethodIdByName(companyId, criteria);
				break;
				case 6:
					result = findCategoryIdByName(companyId, criteria);	
				break;
				case 7:
					result = findByName(companyId, criteria);	
				break;
				case 8:
					result = findMembershipIdByName(companyId, criteria);
				break;
				case 9:
					result = findIdByName(companyId, criteria);
				break;				
			}	
			
		} 
		
		cur.close();
		return result;
	}

	
	/**
	 * Returns true only when at least one row with this _id was changed.
	 */
	public boolean updateNote(long noteId, String note, Date date, boolean isPublic) {
		String table = "notes";
		
		ContentValues values = new ContentValues();
		values.put("_id", noteId);
		values.put("note", note);
		values.put("ispublic", AppUtils.booleanToInt(isPublic));
		values.put("date", AppUtils.formatDateTime(date));
		
		stampUser(table, values);
		
		return this.getDatabase().update(table, values, 
				"_id" + "=" + noteId, null) > 0; 
	}

	
	/**
	 * Exports projects changed after lastUpdated as one JSON entry. Custom columns (named
	 * custproj...) are included only when some listed project option for one of clientIds has that
	 * column name as its label.
	 */
	private long exportProjects(long lastUpdated, HashMap<String, String> fieldMapping, 
			long syncVal, JSONArray array, FileWriter fw, ArrayList<Long> clientIds) {

		String table = "project";
		ArrayList<String> mappedFields = new ArrayList<String>();
		Cursor cur;
		
		for (int i=0; i<clientIds.size(); i++) {
			ArrayList<OptionItem> projectFields = listProjects(clientIds.get(i));
			for (OptionItem projectField : projectFields) {
				mappedFields.add(projectField.getLabel());
			}
		}
		
		// The one-row query is used only to read the table's column list.
		cur = this.getDatabase().rawQuery("select * from " + table + " limit 1", null);
		
		String colName;
		String[] cols = cur.getColumnNames();
		ArrayList<String> fieldNames = new ArrayList<String>();
		
		for (int i=0; i<cols.length; i++) {
			colName = cols[i];
			if (!colName.startsWith("custproj")) {
				fieldNames.add("p." + cols[i]);
			} else {
				//is this custom field among mapped fields
				if (mappedFields.contains(cols[i])) {
					fieldNames.add("p." + cols[i]);
				}
			}
		}
		
		cur.close();
		
		fieldNames.add("c.co_name as co_name");
		fieldNames.add("c.co_sid as co_sid");
		
		fieldNames.add("s.name as stat_name");
		fieldNames.add("s.category as stat_category");
		fieldNames.add("s.type as stat_type");
		fieldNames.add("s.stat_sid as stat_sid");
		
		fieldNames.add("e.entityid as customer_name");
		fieldNames.add("e.datecreated as customer_cdate");
		fieldNames.add("e.entity_sid as customer_sid");
		
		table = table + " p   " +
				  "inner join company c on c._id=p.pr_company " +
				  "left outer join status s on s._id=p.pr_status " +
				  "left outer join entity e on e._id=p.pr_entity";
		
		cur = this.getDatabase().query(table, fieldNames.toArray(
			new String[fieldNames.size()]), "p.lastupdated>" + lastUpdated, null, null, null, "p._id asc");
		
		// With no writer, syncVal grows by the number of rows exported.
		if (fw == null) {
			syncVal = SynchManager.cursorCountPlus(cur, syncVal);
		}
		
		// The three arrays line up by index. Each foreign-key column is paired with the joined
		// alias fields it resolves to, with the sid column after the "|".
		JSONObject json = getAssociatedRowsAsJSONObject("project", cur, 
								  new String[] { 
								"pr_entity", "pr_company", "pr_status" }, 
								new String[] {
							  "customer_name,customer_cdate|customer_sid", 
							  "co_name|co_sid",
							  "stat_name,stat_category,stat_type|stat_sid"},
								new String[] { null, null, "name,category,type" }, fieldMapping);
		
		if (json != null)
			array.put(json);
		
		mappedFields.clear();
		fieldNames.clear();
		
		cur.close();
		
		return syncVal;		
	}

	
	/**
	 * Copies a report into companyId as a new row: not flagged isp, linked to its source through
	 * rpt_parent, and titled with " (copy)" appended. Returns 0 when the source is missing;
	 * otherwise it returns what insert gives, which is -1 on failure.
	 */
	public long copyReport(long reportId, long companyId) {
		long result = 0;
		
		Cursor cur = getReport(reportId);
		
		if (cur.moveToFirst()) {
			ContentValues cv = new ContentValues();

			cv.put("rpt_criteria", AppUtils.getStringColumn(cur, "rpt_criteria"));
			cv.put("rpt_type", AppUtils.getStringColumn(cur, "rpt_type"));
			cv.put("rpt_parent", AppUtils.getStringColumn(cur, "_id"));
			cv.put("isp", 0);
			cv.put("rpt_dboard", AppUtils.getStringColumn(cur, "rpt_dboard"));
			
			cv.put("rpt_summarycount", AppUtils.getStringColumn(cur, "rpt_summarycount"));
			
			cv.put("rpt_title", AppUtils.getStringColumn(cur, "rpt_title") + " (copy)");
			
			cv.put("rpt_company", companyId);
			
			result = insertReport(cv);			
		} 
		
		cur.close();
		return result;		
	}

	
	/**
	 * Applies the table's standard update values to every note of this ref, then hard-deletes
	 * those that never got a note_sid. The result reflects only the update.
	 */
	public boolean detachNotes(long refId, String refType) {
		String table = "notes";
		
		ContentValues values = loadValues(table);
		
		boolean updateOk = this.getDatabase().update(table, values, "refid=" +
			refId + " and reftype=?", new String[] { refType }) > 0;
	
		//delete those that were never synched
		this.getDatabase().delete(table, "refid=" + refId + " and note_sid is null and reftype=?", new String[] { refType });
		
		return updateOk;
	}

	
	public Cursor queryItems(CompanySettings settings, boolean activeOnly) {
    	
		return queryItemsBySearch(settings, (String) null, activeOnly);
    }

	
    /**
     * The item company is matched against settings.getUserId(). The escaped search term may appear
     * anywhere in itemid, barcode or description.
     */
    public Cursor queryItemsBySearch(CompanySettings settings, String searchTerm, boolean activeOnly) {

    	String table = "item";
    	
    	String query = "itemcompany=" + settings.getUserId() + " and " + table + ".del!=1";
    	
    	if (!AppUtils.isBlank(searchTerm)) {
    		searchTerm = AppUtils.escapeSql(searchTerm);
    		query = query + " AND ( "
                    + "itemid" + " LIKE '%" + searchTerm + "%' OR "
                    + "barcode" + " LIKE '%" + searchTerm + "%' OR "
                    + "description" + " LIKE '%" + searchTerm + "%' ) ";
    	}
    	
    	//exclude items flagged inactive
    	if (activeOnly) {
    		query = query + (AppUtils.isNotBlank(query) ? " AND " : "")
					      + " " + table + ".isinactive!=1";
    	}
    	
		table = table + " item " +
				  " left outer join category cat on" + 
				  " (cat._id = " + table + ".category)";
		String[] cols = new String[] { "item._id", "item.isinactive", "itemid", "onhand", "retailprice",
				"category", "istaxable", "itemtype", "itempicurl", "description", "cat.name as CATEGORY_NAME",
				"pricingunit" };

		// Items with no category have a null CATEGORY_NAME, which SQLite sorts ahead of named
		// categories in ascending order.
		String sortSeq = "CATEGORY_NAME asc, itemid asc";

		Cursor cur = this.getDatabase().query(table, cols, query, null, 
			null, null, sortSeq);		
		return cur;
    }

    
    /**
     * True only when no non-deleted entity and no non-deleted transaction line references this
     * price.
     */
    public boolean isPriceUnused(long priceId) {
    	String table = "entity";
    	
    	String query = "custprice=" + priceId + " and del!=1";
    	
    	Cursor cur = this.getDatabase().query(table, new String[] { "_id" },
    			query, null, null, null, null);

    	boolean res = true;
    	if (cur.moveToFirst()) {
    		res = false;
    	}
    	
    	cur.close();
    	
		table = "transactionlines";
    	
    	query = "itemprice=" + priceId + " and del!=1";
    	
    	cur = this.getDatabase().query(table, new String[] { "_id" },
    			query, null, null, null, null);

    	if (cur.moveToFirst()) {
    		res = false;
    	}
    	
    	cur.close();
    	return res;
    }

    
	private long exportCustomFields(long lastUpdated, HashMap<String, String> fieldMapping, 
			long syncVal, JSONArray array, FileWriter fw) {
		
		String table = "cf";
		
		Cursor cur = this.getDatabase().query(table, new String[] { "*" }, 
			"lastupdated>" + lastUpdated, null, null, null, "_id asc");

		if (fw == null) {
			syncVal = SynchManager.cursorCountPlus(cur, syncVal);
		}
		
		JSONObject json = getAssociatedRowsAsJSONObject("cf", cur, null, null, null, fieldMapping);
		
		if (json != null)
			array.put(json);
		
		return syncVal;		
	}

	
	public boolean saveRecord(CompanySettings settings, ContentValues values, long transactionId) {

		createVendorPayment(values, transactionId);
		
		return updateTransaction(settings, values);
	}


    /**
     * itemType is appended unquoted, so it must be a numeric literal.
     */
    public Cursor queryItemsFiltered(CompanySettings settings, String searchTerm, String itemType, boolean excludeZeroAvailable,
    		boolean excludeZeroOnHand, boolean activeOnly) {
    	
    	String table = "item";
    	
    	String query = "itemcompany=" + settings.getUserId() + " and " + table + ".del!=1";
    	
    	if (!AppUtils.isBlank(searchTerm)) {
    		searchTerm = AppUtils.escapeSql(searchTerm);
    		query = query + " AND ( "
                    + "itemid" + " LIKE '%" + searchTerm + "%' OR "
                    + "barcode" + " LIKE '%" + searchTerm + "%' OR "
                    + "description" + " LIKE '%" + searchTerm + "%' ) ";
    	}
    	
    	if (AppUtils.isNotBlank(itemType)) {
    		query += (AppUtils.isNotBlank(query) ? " AND " : "") 
    				 + " " + table + ".itemtype=" + itemType + " ";
    	}
    	
    	//exclude if qty is zero; and fetch only if item is an inventory item
    	if (excludeZeroAvailable) {
    		query += (AppUtils.isNotBlank(query) ? " AND " : "") 
    					+ " " + table + "._id" + " not in (select i._id from item i where i.itemtype=1 and i.availableqty<=0)";
    	}    	
    	    	
    	//exclude if qty is zero; and fetch only if item is an inventory item
    	if (excludeZeroOnHand) {
    		query += (AppUtils.isNotBlank(query) ? " AND " : "") 
    					+ " " + table + "._id" + " not in (select i._id from item i where i.itemtype=1 and i.onhand<=0)";
    	}
    	

    	//exclude items flagged inactive
    	if (activeOnly) {
    		query += (AppUtils.isNotBlank(query) ? " AND " : "") 
    				+ " " + table + ".isinactive!=1";
    	}    	
    	
		table = table + " item " +
				  " left outer join category cat on" + 
				  " (cat._id = " + table + ".category)";
		
		String[] cols = new String[] { "item._id", "item.isinactive", "itemid", "onhand", "retailprice",
				"category", "istaxable", "itemtype", "itempicurl", "description", "cat.name as CATEGORY_NAME",
				"pricingunit" };

		String sortSeq = "CATEGORY_NAME asc, itemid asc";

		Cursor cur = this.getDatabase().query(table, cols, query, null, 
			null, null, sortSeq);	
		
		return cur;
    }

    
	public long insertItem(ContentValues values, CompanySettings settings) {
		
		createCustomerPayment(values, settings.getUserId());
		
		long companyId = settings.getUserId();
		
		boolean transNumberFieldFlag = AppUtils.isTransactionNumberEnabled(context, settings);
		
		assignTranId(values, transNumberFieldFlag, companyId);
		
		return saveTransaction(settings, values, (ArrayList) null);
	}

	
	public long insertReport(ContentValues values) {
		
		String table = "report";
		
		// Stamps the user fields before the insert, so they are stored with the new row.
		stampUser(table, values);

		return this.getDatabase().insert(table, null, values);
	}

	
    /**
     * Builds one row per item sold. Lines are rounded to 2 places before summing; for example,
     * 10.126 and 5.5 give 15.63, and over a quantity of 3 the soldrate is 5.21. When the summed
     * quantity is 0, SQLite returns null for soldrate.
     */
    public Cursor querySalesByItem(long companyId, TransactionFilter filters) {

    	String query = buildFilter(filters, null, "t") + " and tl.del <> 1 ";

		query = query + " and t.tranmemorize <> 1";

    	query = query + " and t.trancompany = " + companyId;
    	
		boolean specialAccess = SyncDeviceMatcher.isSpecialDevice(context);
		
		// On a special device, results are limited to transactions created by the employee whose
		// emp_sid equals the role value. A blank role becomes -1 so the clause stays valid SQL.
		if (specialAccess) {
		  
		   String roleId = SynchManager.getRoleEmail(context);
		   
		   if (!AppUtils.isNotBlank(roleId)) {
		      roleId = "-1";
		   }
		   
		   query = query + " and e.emp_sid = " + roleId;
		}    	
    	
        // With no sort clause given, the default is highest sold amount first.
        String sortOption = filters.getSortClause();
    	if (!AppUtils.isNotBlank(sortOption)) {
    		sortOption = " soldamt desc ";
    	}
    	
    	query = new String(
    			" select " + 
    			" \ti.itemid as solditem, " + 
    			" \ti._id as solditemid, " +
    			" \ti.retailprice as itemprice, " +
    			" \tsum(round(tl.grossamt, " + 2 + ")) as soldamt, " +
    			" \tsum(tl.quantity) as soldqty, " + 
    			"   (sum(round(tl.grossamt, " + 2 + ")) / sum(tl.quantity)) as soldrate, " +
    			" \tsum(round(tl.taxamt, " + 2 + " )) as soldtax, " + 
    			" \tcount(tl.item) as soldcount " +
    			" from item i " +
    			"\tinner join transactionlines tl on i._id = tl.item " + 
    			" \tinner join transactions t on tl.parent = t._id  " +
    			(specialAccess ? " inner join employee e on t.cby = e.emp_sid " : "") +
    			" where " +
    			query +
    			" group by tl.item " +
    			" order by " + sortOption);
		
    	return getDatabase().rawQuery(query, null); 
	}

    
	/**
	 * Returns 0 when no non-deleted tax code matches both external values.
	 */
	public long findTaxCodeId2(long companyId, String extId, String extType) {
		
    	String table = "taxcode";
    	String query = "taxcompany=" + companyId +
    					" and tax_extid_2=? and tax_exttype=? and del!=1";
    	
    	String[] args = new String[] { extId, extType };
    	
    	Cursor cur = this.getDatabase().query(table, new String[] { "_id" }, query, args,
    			null, null, null);
    	
        long id = 0;
        
    	if (cur.moveToFirst()) {
    		id = AppUtils.getLongColumn(cur, "_id");
    	}
    	
    	cur.close();		
    	return id;		
	}

	
	/**
	 * Everything runs in one transaction. If any step throws, endTransaction runs without success
	 * being set, so all steps roll back. Otherwise it returns true.
	 */
	public boolean deleteCategory(long defaultId, long categoryId, boolean delItems) {
		
		String table = "item";
		
		try {
			getDatabase().beginTransaction();
			
			if (delItems) {
				
				// Selects items in the category that no transaction line references. Only these
				// may be removed.
				String query = table + "._id in (" +
				"\tselect distinct(it._id) from " + table + " it " +
				"\twhere " +
				"\t it.category = " + categoryId + " and " +
				"\t it._id not in (  " +
				"\t    select distinct(tl.item) " +
				"\t    from transactionlines tl " +
				"\t      inner join item i on i._id=tl.item " +
				"\t    where i.category=it.category " +
				"\t) ) ";
				
				ContentValues cv = loadValues(table);
				getDatabase().update(table, cv, query, null);
				
				//ok to delete them since they are not used in recorded transactions
				getDatabase().delete(table, query + " and item_sid is null", null);			
			}
			
			// Remaining items in the category are moved to the category that findCategoryId
			// resolves for defaultId.
			ContentValues cv = new ContentValues();
			
			cv.put("category", findCategoryId(1, "" + defaultId));
			
			stampUser(table, cv);
			
			getDatabase().update(table, cv, "category=" + categoryId, null);

			//delete category
			getDatabase().update("category", loadValues("category"), "_id=" + categoryId, null);
			// As with items, the category row is hard-deleted only if it never got a cat_sid.
			getDatabase().delete("category", "_id=" + categoryId + " and cat_sid is null", null);			
			
			getDatabase().setTransactionSuccessful();
		}
	
		finally {
			getDatabase().endTransaction();
		}

		return true;		
	}

	
	/**
	 * Returns the ids of this company's statuses whose type is in types. For example, types
	 * {1,3} builds "type in (1,3)".
	 */
	public ArrayList<Integer> getStatusIds(long companyId, int[] types) {
		
		ArrayList<Integer> ids = new ArrayList<Integer>();
		
		int z = 0;
		String querySum = "";
		
		for(int i = 0; i < types.length; i++){
			z = types[i];
			querySum = querySum + (i > 0 ? "," + z : z);
		}
		
		String query = "type in (" + querySum + ") and statcompany=" + companyId;
	
		Cursor cur = this.getDatabase().query("status", new String[] {"_id", "name"}, query, null, null, null, null);
		
		String colId = "_id";
		if (cur.moveToFirst()) {
			int rcount = cur.getCount();
			
			for(int i = 0; i < rcount; i++){
				cur.moveToPosition(i);
	
				ids.add(cur.getInt(cur.getColumnIndex(colId)));
			}
		}
		
		cur.close();
		
		return ids;
	}

	
	private long exportMemorizedTransactions(long lastUpdated, HashMap<String, String> fieldMapping, 
		long syncVal, JSONArray array, FileWriter fw) {

		String table = "memorize";
    	Cursor cur;
    	
    	String[] cols = null;
    	
    	String sortSeq = "m._id asc";
    	String query;
    	
    	// The left join keeps memorized rows that have no referenced transaction. The inner join
    	// drops rows with no matching company.
    	table = table + " m " +
  	      			" left outer join transactions t on " +
  	      			 "t._id=m.mem_refid " +
  	      			 "inner join company c on " +
  	      		  	 "c._id=m.mem_co";
    	
    	cols = new String[] { 				
    			"m.*",
  	      		"t.tranid as tnx_tranid",
  	      		"t.datecreated as tnx_cdate",
  	      		"t.tran_sid as tnx_sid",
  	      		"c.co_name as co_name",
  	      		"c.datecreated as co_cdate",
  	      		"c.co_sid as co_sid"	
    	};
    	
    	query = "m.lastupdated>" + lastUpdated;
    	
		cur = this.getDatabase().query(table, cols, query, null, null,
				null, sortSeq);		
		
		if (fw == null) {
			syncVal = SynchManager.cursorCountPlus(cur, syncVal);
		}
		
		JSONObject json = getAssociatedRowsAsJSONObject("memorize", cur, new String[] { 
  	    	  	"mem_refid", "mem_co" }, 
  	    	  	new String[] {
  	    	  	"tnx_tranid,tnx_cdate|tnx_sid", 
  	    	  	"co_name,co_cdate|co_sid" },
  	    	  	new String[] { null, null }, fieldMapping);
		
		if (json != null)
			array.put(json);
		
		return syncVal;
	}

	
    /**
     * Same filters and rounding as querySalesByItem, but ungrouped, so it returns a single totals
     * row.
     */
    public Cursor querySalesTotals(long companyId, TransactionFilter filters) {
    	
    	String query = buildFilter(filters, null, "t") + " and tl.del <> 1 ";
    	
		query = query + " and t.tranmemorize <> 1";

    	query = query + " and t.trancompany = " + companyId;
    	
		boolean specialAccess = SyncDeviceMatcher.isSpecialDevice(context);
		
		if (specialAccess) {
		  
		   String roleId = SynchManager.getRoleEmail(context);
		   
		   if (!AppUtils.isNotBlank(roleId)) {
		      roleId = "-1";
		   }
		   
		   query = query + " and e.emp_sid = " + roleId;
		}
    	
    	query = new String(
    			" select " +
    			" \tsum(round(tl.grossamt, " + 2 + ")) as soldamt, " +
    			" \tsum(tl.quantity) as soldqty, " + 
    			"   (sum(round(tl.grossamt, " + 2 + ")) / sum(tl.quantity)) as soldrate, " +
    			" \tsum(round(tl.taxamt, " + 2 + ")) as soldtax, " + 
    			" \tcount(tl.item) as soldcount " +
    			" from item i " +
    			"\tinner join transactionlines tl on i._id = tl.item " + 
    			" \tinner join transactions t on tl.parent = t._id  " +
    			(specialAccess ? " inner join employee e on t.cby = e.emp_sid " : "") +
    			" where " +
    			query);
		
    	return getDatabase().rawQuery(query, null); 
	}

 
    /**
     * Builds one row per customer. totaltax is the sum of both tax columns, each rounded to 2
     * places per transaction.
     */
    public Cursor querySalesByCustomer2(long companyId, TransactionFilter filters) {

    	String query = buildFilter(filters, null, "t") + " and t.del <> 1 ";

    	query = query + " and t.trancompany = " + companyId;
    	
		query = query + " and t.tranmemorize != 1";  
		
		boolean specialAccess = SyncDeviceMatcher.isSpecialDevice(context);
		
		if (specialAccess) {
		  
		   String roleId = SynchManager.getRoleEmail(context);
		   
		   if (!AppUtils.isNotBlank(roleId)) {
		      roleId = "-1";
		   }
		   
		   query = query + " and e.emp_sid = " + roleId;
		}    	
    	
    	query = new String(
    			" select" +
    			" \tt.entity as customerId," +
    			" \te1.entityid as customer," +
    			" \tcount(t._id) as totalcount," +
    			" \tsum( round(t.tranamount, " + 2 + ") ) as totalamt," +
    			" \tsum( round(t.trantaxamt, " + 2 + ") ) + sum(round(t.trantax2amt, " + 2 + ") ) as totaltax " +
    			" from transactions t " +
    			"\tleft join entity as e1 on e1._id = t.entity " +
    			(specialAccess ? " inner join employee e on t.cby = e.emp_sid " : "") +
    			" where " +
    			query +
    			" group by t.entity ");
	
    	// A blank sort clause orders by the largest total first. "customer" is wrapped in LOWER()
    	// to sort without case. A clause naming none of the known columns adds no ORDER BY.
    	if (filters.getSortClause() == null || filters.getSortClause().trim().equals("") ) {
    		query = query + " order by totalamt desc";
    	} else {
	    	if (filters.getSortClause().contains("customer") ) {
	    		query = query + " order by " + filters.getSortClause().replace("customer", "LOWER(customer)" );
	    	}
	    	if (filters.getSortClause().contains("totalamt") || filters.getSortClause().contains("totaltax") || filters.getSortClause().contains("totalcount") ) {
	    		query = query + " order by " + filters.getSortClause();
	    	}
    	}
    	
	return getDatabase().rawQuery(query, null); 
	}

    
    /**
     * Appends the _id of every row to ids. The cursor is left open for the caller to close.
     */
    private void collectIds(Cursor cur, ArrayList<Long> ids) {
    	long id;
    	
    	if (cur.moveToFirst()) {
			int rcount = cur.getCount();
		
			for(int i = 0; i < rcount; i++){
				cur.moveToPosition(i);
				id = AppUtils.getLongColumn(cur, "_id");
				ids.add(id);
			}			
		}    	
    }

    
	private long exportCompanyFieldLinks(long lastUpdated, HashMap<String, String> fieldMapping, 
			long syncVal, JSONArray array, FileWriter fw) {

		String table = "cac";
    	Cursor cur;
    	
    	String[] cols = null;
    	
    	String sortSeq = "_id asc";
    	String query;
    	
    	table = table + " ca " +
  	      			" inner join company c on " +
  	      			 "c._id=ca.cac_company " +
  	      			 "inner join cf cf on " +
  	      		  	 "cf._id=ca.cac_custfield";
    	
    	cols = new String[] { 				
    			"ca.*",
  	      		"c.co_name as co_name",
  	      		"c.datecreated as co_cdate",
  	      		"c.co_sid as co_sid",
  	      		"cf.cf_nameid as cf_name",
  	      		"cf.datecreated as cf_cdate",
  	      		"cf.cf_sid as cf_sid"	
    	};
    	
    	// Only links whose company has a non-empty co_sid are exported.
    	query = "ca.lastupdated>" + lastUpdated + " and c.co_sid is not null and c.co_sid !=''";
    	
		cur = this.getDatabase().query(table, cols, query, null, null,
				null, sortSeq);		
		
		// This empties the caller's fieldMapping and leaves only _id mapped to _id. Any mapping
		// passed in is lost for later use.
		fieldMapping.clear();
		fieldMapping.put("_id", "_id");
		
		if (fw == null) {
			syncVal = SynchManager.cursorCountPlus(cur, syncVal);
		}		
		
		JSONObject json = getAssociatedRowsAsJSONObject("cac", cur, new String[] { 
  	    	  	"cac_custfield", "cac_company" }, 
  	    	  	new String[] {
  	    	  	"cf_name,cf_cdate|cf_sid", 
  	    	  	"co_name,co_cdate|co_sid" },
  	    	  	new String[] { null, null }, fieldMapping);
		
		if (json != null)
			array.put(json);
						
		return syncVal;
	}

    
    public Cursor queryItemsByBarcode(long companyId, String barcode, Long itemId) {

    	String table = "item";
    	
    	// The barcode is bound as a parameter; a null barcode binds as the text "null".
    	String query = "barcode=?";
    	String[] args = new String[] { String.valueOf(barcode) };
    	
    	// A non-null itemId leaves that item out, so the cursor holds only other items with the
    	// same barcode.
    	if (itemId != null) {
    		query = query + " AND " + table + "._id" + "<>" + itemId;
    	}
    	
    	query += (AppUtils.isNotBlank(query) ? " and " : " ") + 
        						 "itemcompany" + "=" + companyId;		
    			
		//exclude if flagged as deleted
		query = query + " and " + table + ".del!=1";
		
		table = table + " item " +
				  " left outer join taxcode tc on" + 
				  " (tc._id = " + table + ".itemtaxcode) " +
				  " left outer join category cat on" + 
				  " (cat._id = " + table + ".category)";
		String[] cols = new String[] { "item._id", "availableqty", "barcode", "retailprice", "category", "itemid",
				"itemcompany", "description", "flagged", "forsale", "initialqty", "istaxable", "onhand",
				"parentitem", "pricingunit", "purchaseprice", "purchasedesc", "sku", "supplier", "itemtaxcode",
				"itemtype", "wholesaleprice", "rate" };

		Cursor cur = this.getDatabase().query(table, cols, query, args, 
			null, null, null);		
		
		return cur;
    }

    
	public Cursor queryAttachments(long companyId, long trxnId, String refType) {
		
		String table = "attachments";
				
		String[] cols = new String[] { "_id", "at_company", "at_refid", "at_reftype", "at_desc", "at_ispublic",
				"at_path", "at_position" };
		
		// With a single bound value, "in (?)" acts as an equality test.
		String query = "at_refid in (?) and at_reftype=? and del!=1";
		
		Cursor cur = this.getDatabase().query(table, cols,
				query, new String[] { "" + trxnId, refType }, null, null, "at_position,_id");		
		
		// The cursor is returned already on its first row, ordered by at_position and then _id.
		// The caller owns closing it.
		cur.moveToFirst();
		
		return cur;				
	}

 
	/**
	 * Returns 0 when no live row matches. Soft-deleted entities are ignored.
	 */
	public long findEntityId(long companyId, String externalId, String externalType) {
		Cursor c = getDatabase().query("entity", new String[]{"_id"}
		, "entitycompany=" + companyId + " and entityexternalid_2=? and entityexternaltype=? and del!=1"
		, new String[]{externalId, externalType}, null, null, null);
		long res = 0;
		if(c.moveToFirst()) {
			res = AppUtils.getLongColumn(c, "_id");
		}
		c.close();
		return res;
	}

	
	private ContentValues copyCustomFields(Cursor cur, ContentValues cv, long companyId) {
		Map<String, String> cols = new HashMap<String, String>(); 
		// Only custom fields defined for these transaction types are copied, and names are
		// compared in lower case.
		Cursor cursor = queryCustomFieldsFiltered(2, new String[] {
				"estimate" ,  "salesorder" ,  "cashsale" , 
				"invoice" , "purchaseorder" , "itemreceipt" ,
				"vendorbill"}
		, null, true, companyId);
		if(cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				String field = AppUtils.getStringColumn(cursor, "cf_col").toLowerCase();
				cols.put(field, field);
			}
		}
		cursor.close();
		for (int i = 0; i < cur.getColumnCount(); i++) {
			String col = cur.getColumnName(i).toLowerCase();
			if(cols.containsKey(col)) {
				// The value is copied as a string whatever the column type. Columns that are not
				// custom fields are left untouched.
				cv.put(col, cur.getString(cur.getColumnIndex(col)));
			}
		}
		return cv;
	}


	public long saveTransaction( CompanySettings pref, ContentValues cv, ArrayList<ContentValues> cvs) {
		long id;
		try {
			getDatabase().beginTransaction();

			// The transaction id is assigned before the insert so the stored row carries it.
			// Everything runs in one database transaction, so an exception rolls back the header,
			// lines, stock and balances together.
			addTransactionRow(cv, cvs, pref);

			boolean advanceTran = AppUtils.isTransactionNumberEnabled(context, pref);
			assignTranId(cv, advanceTran, pref.getUserId());
			id = getDatabase().insert("transactions", null, cv);
			String tranType = cv.getAsString("trantype");
			boolean isMemorize = "1".equals(cv.getAsString("tranmemorize"));

			if(isMemorize) {
				cv.remove("tranprocessed");
			}

			if (isEstimate(tranType) || isInvoice(tranType) || isSalesOrder(tranType) || isCashSale(tranType) || isPurchaseOrder(tranType)) {
				for (ContentValues cvItem : cvs) {
					// Each line is linked to the new header, and its generated row id is written
					// back into the caller's ContentValues.
					cvItem.put("parent", id);
					stampUser("transactionlines", cvItem);
					cvItem.put("_id", getDatabase().insert("transactionlines", null, cvItem));
				}
				if(!isMemorize){
					String linkType = cv.getAsString("linktype");
					if(isCashSale(tranType) || isSalesOrder(tranType) || isInvoice(tranType)){
						// An invoice created from a sales order adjusts stock differently from a
						// standalone sale.
						boolean softAdjust = isSalesOrder(linkType) && isInvoice(tranType);
						adjustStockForList(pref.getUserId(), cvs, false, tranType, softAdjust);
					}
					if(isPurchaseOrder(tranType)){
						adjustStockForList(pref.getUserId(), cvs, true, tranType, false);
					}

				}
			}
			// The balance adjustment reads the id from cv, so it must be set first.
			cv.put("_id", id);	

			// Memorized transactions are templates. They never move stock, balances or the number
			// sequence.
			if(!isMemorize){
				adjustBalancesForTransaction(pref, cv);
			}
			
			if(!isMemorize && advanceTran){
				populate(tranType, pref);
			}
			getDatabase().setTransactionSuccessful();
		} 
		finally {
			getDatabase().endTransaction();
		}
		return id;
	}

	 
	public Cursor queryItemStock(ReportParams params, long companyId) {
		 try {
			String commaItemNames = AppUtils.joinItemNames2(this, companyId);
			String[] names = commaItemNames.split(","); 
			String extraItemFields = "";
			for (int i = 0; names!= null &&   i < names.length; i++) {
				if(AppUtils.isNotBlank(names[i])){
					extraItemFields += (AppUtils.isNotBlank(extraItemFields) ? "," : "") + "i."+names[i];
				}
			} 
			
			String sql = " select " 
				 + "   i.itemid," 
                 + "    'item' as itemtypename," 
				 + "    c.name as categoryname," 
				 + "    sum(coalesce (i.onhand, 0)) as onhand," 
				 + "    sum(coalesce (i.availableqty, 0)) as availableqty," 
 		 		 + "    i._id as item_id," 	 
 		 		 + "    i.retailprice," 
 		 		 + "    sum((i.onhand * i.retailprice)) as stocks_totalprice," 
 		 		 + "    sum((i.onhand * i.purchaseprice)) as stocks_totalcost," 
				 + "    i.pricingunit,"
		 		 + "    i.istaxable,"
		 		 + "    t.name as taxcodename "
		 		 + (AppUtils.isNotBlank(extraItemFields) ? "," + extraItemFields : "")
		 		 + " from item i " 
		 		 + "    left outer join taxcode t on t._id=i.itemtaxcode" 
		 		 + "    left outer join category c on c._id=i.category ";
			String where = buildItemFilter(params, null, "i");

 			where += (AppUtils.isNotBlank(where) ? " and " : " ") + " i.del!=" + 1 + " ";
 			where += (AppUtils.isNotBlank(where) ? " and " : " ") + " i.itemcompany=" + companyId;
				 
            String order_by = params.getSortClause(); 
			String order = AppUtils.isNotBlank(order_by) ? " order by "+order_by  : "";
			// The limit goes after the order by, and the where clause is never blank here because
			// the del and company filters are always appended.
			String limit = params != null ? params.getMaxResult() : "";
			order += AppUtils.isNotBlank(limit) ? " LIMIT "+limit : "";
			
			sql += (AppUtils.isNotBlank(where) ? " where " + where : "");

			sql += order;

			Cursor cur = getDatabase().rawQuery(sql, null);
			return cur;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	public Cursor queryPaymentAging(long companyId, TransactionFilter filter) {
		
		 String where = buildTransactionFilter(filter, null, "t");
		 where += " and t.del <> 1 ";
		 where += " and t.tranmemorize <> 1";
		 where += " and t.trancompany = "+companyId;

		 // Employee devices see only transactions created by the matching employee. A blank role
		 // email is replaced by "-1" so the bound argument is never blank.
		 boolean isEmployee = SyncDeviceMatcher.isSpecialDevice(context);
		 String[] args = null;
		 if(isEmployee){
			 String email = SynchManager.getRoleEmail(context);
			 email = !AppUtils.isNotBlank(email) ? "-1" : email;
			 where += " and e.emp_sid = ?";
			 args = new String[]{email};
		 }
		
		// Buckets by due date against today: days0 covers due today or later, days30 covers 1 to
		// 30 days past due, days60 covers 31 to 60, days90 covers 61 to 90, and dayspast90 covers
		// anything older. A due date 45 days ago lands in days60_payment.
		String sql = " select  "
				+ "\tSUM( round(COALESCE(p.tranamount,0), 2) ) as total_payment,  "
				+ "\tSUM(CASE WHEN date(t.tranduedate) > date('now', '-1 day') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) as days0_payment,  "
				+ " \tSUM(CASE WHEN date(t.tranduedate) between date('now', '-30 day') and date('now', '-1 day') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) as days30_payment,  "
				+ "\tSUM(CASE WHEN date(t.tranduedate) between date('now', '-60 day') and date('now', '-31 day') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) as days60_payment,  "
				+ "\tSUM(CASE WHEN date(t.tranduedate) between date('now', '-90 day') and date('now', '-61 day') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) as days90_payment,  "
				+ "\tSUM(CASE WHEN date(t.tranduedate) < date('now', '-90 day') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) AS dayspast90_payment "
				+ " from transactions as t  "
				+ "\tleft outer join transactions as p  "
				+ "\t\ton p.linkid = t._id and p.del <> 1  "
				+ "\tinner join entity as e1  "
				+ "\t\ton e1._id = t.entity "
				+ (isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "")
				+ " where  "+where;

		Cursor cursor = getDatabase().rawQuery(sql,args);
		return cursor;
	}

	
	public Cursor querySalesSummary(long companyId, Date startDate, Date endDate) {
		// Both truncations and the extra day change the caller's Date objects, not copies.
		AppUtils.truncateDateToDay(endDate);
		AppUtils.truncateDateToDay(startDate);
		// The end bound becomes the day after endDate, so the day count used for averagedaytotal
		// spans the whole range. If that count is zero, SQLite divides by zero and returns NULL.
		endDate.setDate(endDate.getDate() + 1);
		String end_date = AppUtils.formatDate(endDate) + " 00:00:00";
		String start_date = AppUtils.formatDate(startDate);
		String[] args = new String[]{"" + (double) AppUtils.daysBetween(startDate, endDate), companyId+"", start_date, end_date};
		boolean isEmployee = SyncDeviceMatcher.isSpecialDevice(context);
		String sql = " select  "
				+ "\tt.tranid,  "
				+ "\tround( max(t.tranamount) , 2) as maxsales, "
				+ "\tround( sum(t.tranamount) , 2) as totalsales,  "
				+ "\tround( avg(t.tranamount) , 2) as averagesales,  "
				+ "\tround( sum(t.tranamount)/? , 2) as averagedaytotal,  "
				+ "\tcount(t._id) as salescount "
				+ " from transactions t  "
				+ "\tleft outer join status s on s._id = t.transtatus "
				+ (isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "")
				+ " where   "
				+ "\tt.trantype in ('invoice', 'cashsale')  "
				+ "\tand t.tranmemorize <> 1  "
				+ "\tand t.trancompany = ?  "
				+ "\tand t.trandate between date(?) and date(?)  "
				+ "\tand t.del <> 1  "
				+ "\tand s.type in (" + "6,5,4,2,10,12,11" + ")"
				 ;

		if(isEmployee) {
			String email = SynchManager.getRoleEmail(context);
			email = !AppUtils.isNotBlank(email) ? "-1" : email;
			sql += " and e.emp_sid = ?";
			// The argument order must match the placeholders: day divisor, company, start, end,
			// then the employee email.
			args = new String[]{args[0], args[1], args[2], args[3], email};
		}
		
		Cursor cursor = getDatabase().rawQuery(sql, args);
		return cursor;
	}

	
	public Cursor queryProfitByPeriod(String year, long companyId, String statusType) {
		String where = " t.del <> 1 " + " and t.trancompany = " + companyId;
		 where += " and t.transtatus in ("+statusType+") ";
		 where += " and t.tranmemorize != 1";
		where += "  and t.trantype in ('invoice', 'cashsale') ";
		 boolean isEmployee = SyncDeviceMatcher.isSpecialDevice(context);
		 String[] args = null;
		 if(isEmployee){
			 String email = SynchManager.getRoleEmail(context);
			 email = !AppUtils.isNotBlank(email) ? "-1" : email;

			 where += " and e.emp_sid = ?";
			 args = new String[]{email};
		 }
		String groupBy = " group by year ";
		String selectGroup = "\tstrftime('%Y', t.trandate) as year,  ";
		// year is concatenated into the SQL, so it must be a plain integer string. The same
		// applies to statusType in the in list.
		String having = year != null ? (AppUtils.isBlank("") ? " having " : " and ") + " cast(year as integer)=" + year + " " : "";
		 
		
		// The query groups by year only. quarter, month, week and day are bare columns, so SQLite
		// takes them from an arbitrary row of each year.
		String sql = " select " 
				+ "\tcount(t._id) as totalcount, "
				+ "\tsum( round(t.tranamount, 2) ) as totalamt, "
				+ "\tsum(round(t.trantaxamt,2) ) + sum(round(t.trantax2amt, 2)) as totaltax, "
				+ "\tsum(round(t.tranamount, 2)) - sum(round(t.trancost, 2) ) as grossprofit, "
				+ "\tsum(round(t.trancost,2) )  as totalcost, "
				+ selectGroup
				+ "\t(case "
				+ "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 1 and 3 then 1 "
				+ "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 4 and 6 THEN 2 "
				+ "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 7 and 9 THEN 3 "
				+ "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter, "
				+ "\t\tstrftime('%m', t.trandate) as month, "
				+ "\t\tstrftime('%W', t.trandate) as week, "
				+ "\t\tstrftime('%d', t.trandate) as day "
				+ " from transactions t "
				+ (isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "")
				+ " where "+where
				+ groupBy
				 + having;

		Cursor cur = null;
		cur = getDatabase().rawQuery(sql, args);
		return cur;
	}

	
	public long copyTransaction(long id, long companyId, boolean printMode) {
		Cursor cursor = queryTransactionDetails(id);
		String trantype = AppUtils.getStringColumn(cursor, "trantype");
		String main_trannum = AppUtils.getStringColumn(cursor, "tranid");
		long newid = copyTransaction(companyId, id, trantype, trantype, false, printMode);
		if(!printMode){
			addNote("Copied from " + expandTranId(main_trannum, trantype, newid), newid, trantype, companyId);
		}

		Cursor c = queryTransactionDetails(newid);
		String trantype_to = AppUtils.getStringColumn(c, "trantype");
		String tranterm = AppUtils.getStringColumn(c, "termdays");
		Calendar date = AppUtils.getDateCalendarColumn(c, "trandate");
		AppUtils.truncateCalendarToDay(date);
		// Term days are reapplied against the copied date truncated to midnight.
		if(AppUtils.isNotBlank(tranterm)){
			ContentValues cv = new ContentValues();
			cv.put("_id", newid);
			cv.put("trantype", trantype_to); 	
			cv.put("trandate", AppUtils.formatDateTime(date.getTime()));  
			cv.put("trantermdays", tranterm);										//tranterm days
			insertTransaction(cv);
		}
		c.close();
		
		copyAttachments(companyId, trantype, id, trantype_to, newid);
		copyNotes(companyId, trantype, id, trantype_to, newid);
		return newid;
	}

	
	public boolean updateMemorize(ContentValues cv, long id) {
		cv.put("_id", id);
		stampUser("memorize", cv);
		normalizeMembershipValues(cv);
		// True only if a row with this id was updated.
		long result = getDatabase().update("memorize", cv, "_id=" + id, null);
		return result > 0;
	}


	public Cursor queryTotalsByPeriod(String quarter, String year, long companyId, String statusType) {
		String where = " t.del <> 1 " + " and t.trancompany = " + companyId;
		 where += " and t.transtatus in ("+statusType+") ";
		 where += " and t.tranmemorize != 1";
		where += "  and t.trantype in ('invoice', 'cashsale') ";
		 boolean isEmployee = SyncDeviceMatcher.isSpecialDevice(context);
		 String[] args = null;
		 if(isEmployee){
			 String email = SynchManager.getRoleEmail(context);
			 email = !AppUtils.isNotBlank(email) ? "-1" : email;

			 where += " and e.emp_sid = ?";
			 args = new String[]{email};
		 }
		
		String group_by = " having ";
		String group_by_fields = "";
		// With both year and quarter given, this yields "having cast(year as integer)=Y and
		// cast(quarter as integer)=Q". Quarter must be 1 to 4 to match the case expression.
		String having = year != null ? (AppUtils.isBlank(group_by_fields) ? " having " : " and ") + " cast(year as integer)=" + year + " " : "";
		having += quarter != null ? (!AppUtils.isBlank(having) ? " and " : group_by) + " cast(quarter as integer)=" + quarter + " " : "";
		
		 
		String sql = " select " 
				+ "\tcount(t._id) as totalcount, "
				+ "\tsum( round(t.tranamount, 2) ) as totalamt, "
				 + "\tsum( round(t.trantaxamt, 2) ) + sum(round(t.trantax2amt, 2)) as totaltax, "
				+ "\tstrftime('%Y', t.trandate) as year,  "
				+ "\t(case "
				+ "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 1 and 3 then 1 "
				+ "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 4 and 6 THEN 2 "
				+ "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 7 and 9 THEN 3 "
				+ "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter, "
				+ "\t\tcast(strftime('%m', t.trandate) as integer) as month "
				+ " from transactions t "
				+ (isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "")
				+ " where "+where;
		// A quarter filter needs quarter in the grouping, otherwise the having clause tests one
		// arbitrary row per year.
		if(quarter != null){
			sql += " group by year, quarter " + having;
		} else {
			sql += " group by year " + having;
		}
		Cursor cur = null;
		cur = getDatabase().rawQuery(sql, args);
		
		return cur;
	}


	public boolean deleteMemorized(CompanySettings pref, long id) {
		boolean cancel = true;
		try {
			getDatabase().beginTransaction();
			Cursor cursor = queryMemorize(id);
			long mem_refid = 0;
			if(cursor.moveToFirst()) {
				mem_refid = AppUtils.getLongColumn(cursor, "mem_refid");
			}
			cursor.close();
			// If no memorize row exists, 0 is passed as the reference id.
			deleteTransaction(pref, mem_refid);
			
			ContentValues cv_mem = loadValues("memorize");
			getDatabase().update("memorize", cv_mem, "_id="+id, null);
			// Only memorize rows never synced (no mem_sid) are physically deleted. Synced rows
			// remain, holding the values just written.
			getDatabase().delete("memorize", "_id="+id + " and mem_sid is null", null);
			getDatabase().setTransactionSuccessful();
		}
		finally {
			getDatabase().endTransaction();
		}
		// Always true. A failure surfaces as an exception after rollback.
		return cancel;
	}

	
	private void updateTranNumber(String tranType, CompanySettings pref, Long nextTranNum) {
		
		long companyID = pref.getUserId();
		if(nextTranNum != null){
			hasName(companyID, "co_tranno_enabled", "1");
		}
		boolean saveTranNumber = AppUtils.isTransactionNumberEnabled(context, pref);		
		
		// When nextTranNum is null the numbering object decides the next value. The result is
		// stored as nextno for this record type and company.
		long nextNumber = getTransactionNumbering(tranType, companyID).advance(saveTranNumber, nextTranNum);
		findId(tranType, companyID);
		
		ContentValues cv = new ContentValues();   
		cv.put("nextno", nextNumber);

		stampDateCreated("trannumbers", cv, true);
		getDatabase().update("trannumbers", cv, "recordtype='" + tranType+"' and company=" + companyID, null);	
		
	}


	// A transaction id that still holds the placeholder is replaced by a generated tag.
	private String expandTranId(String tranId, String trantype, long companyId) {
		if(tranId.contains("____")) {
			tranId = SequenceFormatter.makeTag(companyId, trantype);
		}
		return tranId;
	}


	private void assignTranId(ContentValues cv, boolean advanceTranNumber, long companyId) {
		String tranId = "";
		String tranType = cv.getAsString("trantype");
		boolean isMemorize = "1".equals(cv.getAsString("tranmemorize"));
		// The number is read and formatted under the instance lock, so two threads on this object
		// cannot compute the same next number.
		synchronized (this) {
			Long nextNumber = null;
			if(!advanceTranNumber) {
				nextNumber = findId(tranType, companyId);
				nextNumber++;
			}
			String userEntered = cv.getAsString("tranno");
			// A user-entered number overrides the sequence and must parse as a long, otherwise
			// NumberFormatException propagates. It is cleared afterwards so it is not stored as
			// tranno.
			if(AppUtils.isNotBlank(userEntered)) {
				nextNumber = Long.valueOf(userEntered);
			}
			SequenceFormatter sequence = findEntity(tranType, companyId);
			tranId = sequence.formatNext(nextNumber, false, isMemorize, true);

		}
		
		cv.put("tranid", tranId);
		cv.put("tranno", "");
	}


	private void copyNotes(long companyId, String trantype_from, long id_from, String trantype_to, long id_to) {
		Cursor cursor = queryNotes(companyId, id_from, trantype_from);
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			ContentValues cv = new ContentValues();
			
			cv.put("notecompany", companyId);
			cv.put("date", AppUtils.getStringColumn(cursor, "date"));
			cv.put("ispublic", AppUtils.getStringColumn(cursor, "ispublic"));
			cv.put("position", AppUtils.getStringColumn(cursor, "position"));
			cv.put("note", AppUtils.getStringColumn(cursor, "note"));
			
			cv.put("notetype", AppUtils.getStringColumn(cursor, "notetype"));
			cv.put("refid", id_to);
			cv.put("reftype", trantype_to);
			
			insertNotes(cv, companyId);
		}
	}


	private void clearTables(Long userId) {

		// tables whose rows may be cleared
		Map<String, String> map = new HashMap<String, String>();
		map.put("company", "company");
		map.put("category", "category");
		map.put("status", "status");
		map.put("prefs", "status");
		map.put("taxcode", "taxcode");
		map.put("paymethod", "paymethod");
		map.put("pricelevel", "pricelevel");
		map.put("terms", "terms");
		map.put("report", "report");
		map.put("emailtemplate", "emailtemplate");

		map.put("entity", "entity");
		map.put("item", "item");
		map.put("project", "project");
		map.put("transactions", "transactions");
		map.put("transactionlines", "transactionlines");
		map.put("notes", "notes");
		map.put("attachments", "attachments");
		map.put("memorize", "memorize");
		map.put("memorizelog", "memorizelog");
		map.put("cf", "cf");
		map.put("cat", "cat");
		map.put("cac", "cac");
		map.put("employee", "employee");

		// A null userId gives an empty where clause, which deletes every row in each listed table.
		// Otherwise only rows with lastupdated at or above the value are removed.
		String deleteWhere = userId != null ? "lastupdated>=" + userId : "";
		
		// A table is cleared only if it is both in PrefGroup.tables and a key of the map. Only the
		// keys matter.
		for (int i = 0; i < PrefGroup.tables.length; i++) {
			String table = PrefGroup.tables[i];

			if(map.containsKey(table)) {
				getDatabase().delete(table, deleteWhere, null);

			}
		}
		
		// Numbering rows that were never synced are always removed, regardless of userId.
		getDatabase().delete("trannumbers", "tranno_sid is null ", null);

	}


	public boolean setTransactionStatus(CompanySettings pref, long id, String type) {
		boolean done = false;

		try {
			long userID = pref.getUserId();
			getDatabase().beginTransaction();

			ContentValues cv = new ContentValues();
			cv.put("_id", id);
			cv.put("transtatus", getStatusId(userID, 1));
			boolean cancel = insertTransaction(cv);
			
			if(cancel){

				// Cancelling reverses the stock effect of inventory lines (itemtype 1): a sales
				// order releases available quantity, a sale or invoice returns stock, and a
				// purchase order takes it back out.
				if(isSalesOrder(type) || isCashSale(type) || isInvoice(type) || isPurchaseOrder(type)) {
					Cursor cur = getTransactionLines(id, pref.getUserId());
					if(cur.moveToFirst()) {
						for (int i = 0; i < cur.getCount(); i++) {
							cur.moveToPosition(i);
							if(1L == AppUtils.getLongColumn(cur, "itemtype")) {

								long item_id = AppUtils.getLongColumn(cur, "ITEM_ID");
								// Quantity is read as a long, so fractional quantities are
								// truncated before the reversal.
								long qty = AppUtils.getLongColumn(cur, "quantity");
								if(isSalesOrder(type)) {
									adjustAvailableQty(userID, item_id, (double) qty, true);
								}
								if(isCashSale(type) || isInvoice(type)) {
									adjustOnHandAndAvailable(userID, item_id, qty, true, false);
								}
								if(isPurchaseOrder(type)) {
									adjustOnHandAndAvailable(userID, item_id, qty, false, false);
								}

							}
						}
					}
				}
				
				Cursor cur = queryTransactionDetails(id);
							
				ContentValues cv_tran = new ContentValues();
				// Balances are recomputed for the transaction this one was linked from, not for
				// this one.
				cv_tran.put("_id", AppUtils.getLongColumn(cur, "linkid"));
				cv_tran.put("trantype", AppUtils.getStringColumn(cur, "linktype"));
				adjustBalancesForTransaction(pref, cv_tran);
				addNote("Set status to " + getStatusName(userID, 1), id, type, userID);			
				getDatabase().setTransactionSuccessful();
				done = true;
			}
		}
		finally {
			getDatabase().endTransaction();
		}
		return done;
	}


	public String nextTranNumber(String tranType, boolean advanceTranNumber, CompanySettings pref, boolean printable) {

		Long nextNumber = null;
		// This only previews the number and never advances the stored sequence. printable returns
		// the bare number rather than the formatted id.
		if(!AppUtils.isTransactionNumberEnabled(context, pref)) {
			nextNumber = findId(tranType, pref.getUserId());
			nextNumber++;
		}
		SequenceFormatter sequence = findEntity(tranType, pref.getUserId());

		return printable ? ""+sequence.nextValue(nextNumber, false) : sequence.formatNext(nextNumber, false, false, true);
	}

	
	public boolean changeStatus(CompanySettings pref, ContentValues cv, String trantype, long companyID) {
		boolean status = false;
		try {
			getDatabase().beginTransaction();

			// cv must carry both _id and transtatus, which are read below.
			boolean cancel = insertTransaction(cv);
			if(cancel){
				long transaction_id = cv.getAsLong("_id");
				int statusType = cv.getAsInteger("transtatus");
				addNote("Changed status to " + getStatusName(statusType), transaction_id, trantype, companyID);
				
				getDatabase().setTransactionSuccessful();
				status = true;
			
			}
		} catch (Exception e) {
		} finally {
			getDatabase().endTransaction();
		}
		return status;
	}

	
	private long exportItems(long lastsyncdate, HashMap<String, String> map, long total, JSONArray all, FileWriter out, ArrayList<Long> companyIds) {
		ArrayList<String> custfields = new ArrayList<String>();
		for (int j = 0; j < companyIds.size(); j++) {
			long companyId = companyIds.get(j);
			for (OptionItem optionItem : listItems(companyId)) {
				custfields.add(optionItem.getLabel());
			}
		}
		// The column names are available even when item has no rows, because they come from the
		// query shape.
		Cursor cur = getDatabase().rawQuery("select * from item limit 1", null);
		String[] names = cur.getColumnNames();
		ArrayList<String> selectCols = new ArrayList<String>();
		for (int i = 0; i < names.length; i++) {
			// Custom item columns are exported only when their name matches a custom field label
			// of one of the given companies.
			if(!names[i].contains("custitem")){
				selectCols.add("p."+names[i]); 
			}
			else if(custfields.contains(names[i])){
				selectCols.add("p."+names[i]); 
			}
		}
		cur.close();
		selectCols.add("cat.name as cat_name");
		selectCols.add("cat.datecreated as cat_cdate");
		selectCols.add("cat.cat_sid as cat_sid");
		
		selectCols.add("c.co_name as co_name");
		selectCols.add("c.co_sid as co_sid");
		
		Cursor cursor = getDatabase().query("item p "
				+" left outer join company c on c._id=p.itemcompany"
				+" left outer join category cat on cat._id=p.category"
			, selectCols.toArray(new String[selectCols.size()]), "p.lastupdated>"+lastsyncdate
			, null, null, null, "p._id asc");
		// Without a writer this pass only adds the row count to total.
		if(out == null){
			total = SynchManager.cursorCountPlus(cursor, total);
		}
		String[] dont_encode = new String[]{"itemcompany", "category"};
		String[] merge_fields = new String[]{
			"co_name|co_sid"
			, "cat_name,cat_cdate|cat_sid"
		};
		JSONObject arrayObj = cursorToJson("item", cursor, dont_encode, merge_fields, map);
		if(arrayObj != null){
			all.put(arrayObj);
		}
		
		custfields.clear();
		selectCols.clear();
		cursor.close();
		return total;
	}


    /**
     * Sets the transaction's status (paid, partially paid or open) from its open balance.
     */
    private void updateStatusFromBalance(long useridx, double tranamount, long tranid) {

        // Status code 10 means no balance left, 12 means partly paid, and anything else is 11. For
        // an amount of 100, balances of 0, 40 and 100 give 10, 12 and 11.
        double balance = computeOpenBalance(tranid);
        int status;
        if (balance <= 0) status = getStatusId(useridx, 10);
        else if (balance > 0 && balance < tranamount) status = getStatusId(useridx, 12);
        else status = getStatusId(useridx, 11);

        ContentValues args = new ContentValues();
        args.put("_id", tranid);
        args.put("transtatus", status);
        stampUser("transactions", args);

        getDatabase().update("transactions", args, "_id=" + tranid, null);

    }


    public boolean addTransactionLine(CompanySettings settings, ContentValues args) {

        // endTransaction in the finally block rolls everything back unless
        // setTransactionSuccessful was reached. That includes the false return and any exception.
        try {

            getDatabase().beginTransaction();

            // parent, quantity and item are unboxed, so args must hold all three or a
            // NullPointerException ends the call.
            long tranid = args.getAsLong("parent");
            String trantype = getTransactionType(tranid);
            Cursor cursor = getTransactionRow(tranid, new String[]{"trancompany", "entity"});
            long companyid = AppUtils.getLongColumn(cursor, "trancompany");
            args.put("linecompany", companyid);
            boolean success = insertTransactionLine(settings.getUserId(), args, trantype);

            if (success) {

                // Totals are recalculated before the record is refreshed, so the balance
                // adjustment reads the new amount.
                recalcTotals(settings, tranid);
                refreshTransactionRecord(settings, tranid, null);

                double quantity = args.getAsDouble("quantity");
                long itemid = args.getAsLong("item");

                // Invoices and cash sales pass false as the fourth argument and purchase orders
                // pass true. Sales orders change only the available quantity.
                if (isInvoice(trantype) || isCashSale(trantype)) {
                    adjustOnHandAndAvailable(settings.getUserId(), itemid, quantity, false, false);
                }
                if (isPurchaseOrder(trantype)) {
                    adjustOnHandAndAvailable(settings.getUserId(), itemid, quantity, true, false);
                }
                if (isSalesOrder(trantype)) {
                    adjustAvailableQty(settings.getUserId(), itemid, quantity, false);
                }

                markTransactionAndLinesModified(tranid, settings.getUserId());

                getDatabase().setTransactionSuccessful();
                return true;

            } else {

                return false;
            }

        } finally {
            getDatabase().endTransaction();
        }
    }


    public boolean updateRecordStatus(long companyid, long tranid, String currentStatus) {

        try {

            getDatabase().beginTransaction();
            // Status code 2 is applied whatever currentStatus holds. Any exception rolls back the
            // change and returns false.
            int newstatus = getStatusId(companyid, 2);
            setTransactionStatus(tranid, newstatus);
            getDatabase().setTransactionSuccessful();
            return(true);
        } catch (Exception ex) {
            return(false);
        } finally {
            getDatabase().endTransaction();
        }
    }


    public boolean saveLineItems(ArrayList<ContentValues> items, CompanySettings settings) {

        // Each line is saved on its own, outside any shared transaction, and true is returned
        // whatever the saves do.
        for (ContentValues cVal : items)
        {
            updateTransaction2(settings, cVal);
        }
        return true;
    }


    public boolean saveTransaction(CompanySettings settings, ContentValues args) {

        try {

            // The update, the tax pass and the totals pass run in this order inside one
            // transaction. An exception leaves none of them applied.
            getDatabase().beginTransaction();
            long tranid = args.getAsLong("_id");
            updateTransaction(args);
            recalculateTaxes(settings, tranid);
            recalcTotals(settings, tranid);
            getDatabase().setTransactionSuccessful();
            return (true);
        } finally {
            getDatabase().endTransaction();
        }
    }


    private long exportCustomFieldLinks(long max_uidx, HashMap<String, String> attrColumnMap, long totalRead,
                                        JSONArray list2Json, FileWriter outputWriter) {

        String[] columns = {"ca.*", "c.co_name as co_name", "c.datecreated as co_cdate", "c.co_sid as co_sid", "cf.cf_nameid as cf_name", "cf.datecreated as cf_cdate", "cf.cf_sid as cf_sid"};
        // Only links changed after max_uidx are read. Links whose company or custom field row is
        // missing are dropped by the inner joins.
        Cursor cursor = getDatabase().query("cat ca  inner join company c on c._id=ca.ca_company inner join cf cf on cf._id=ca.ca_custfield",
                columns, "ca.lastupdated>" + max_uidx, null, null, null, "_id asc");
        // totalRead is a primitive passed by value, so the value returned is the one passed in.
        SynchManager.cursorCountPlus(cursor, totalRead);

        // srcs, refcols and relcols are parallel arrays matched by index.
        final String[] srcs = { "ca_custfield", "ca_company"};
        final String[] refcols = { "cf_name,cf_cdate|cf_sid", "co_name,co_cdate|co_sid"};
        final String[] relcols = {null, null};

        final JSONObject json = getAssociatedRowsAsJSONObject("cat", cursor, srcs, refcols, relcols, attrColumnMap);
         if (json != null) {
            list2Json.put(json);
        }

        return totalRead;
    }


    public boolean hasCompanyTemplate(String id) {

        String[] cols = {"p_group", "p_key", "p_label", "p_value", "p_ref", "p_reftype"};
        // True when any non-deleted company template preference holds this id as its value. The id
        // is bound, not concatenated.
        Cursor ucursor = getDatabase().query("prefs", cols, "p_group=" + PrefGroup.COMPANY + " and p_value = ?"
                + " and p_key in " +
                "('co_tpl_q', 'co_tpl_o', 'co_tpl_i', 'co_tpl_c', 'co_tpl_p', 'co_tpl_st') and p_reftype='company' and del!=1",
                new String[]{String.valueOf(id)}, null, null, null);
        boolean exists = (ucursor.moveToFirst());
        ucursor.close();
        return exists;
    }


    public boolean deleteTransactionLine(long translineid, String trantype, CompanySettings settings) {

        try {

            getDatabase().beginTransaction();
            // tranid stays -1 only when no line is found, and success is then false, so it is
            // never used.
            long tranid = -1;
            Cursor cursor = queryTransactionLines(translineid, settings.getUserId());
            boolean success = false;
            if (cursor.moveToFirst()) {

                tranid = AppUtils.getLongColumn(cursor, "parent");
                final ContentValues args = loadValues("transactionlines");
                // The line is first updated with loadValues. Then only a row without a line_sid is
                // physically deleted, so a synced line stays as an updated row. Success depends on
                // the update count.
                int uuid_size = getDatabase().update("transactionlines", args, "_id=" + translineid, null);
                getDatabase().delete("transactionlines", "_id=" + translineid + " and line_sid is null", null);
                success = uuid_size > 0;

                if (success) {
                    isInvoice(trantype);
                    isSalesOrder(trantype);
                    isVendorBill(trantype);
                }
            }

            if (success) {
                recalcTotals(settings, tranid);
                refreshTransactionRecord(settings, tranid, null);
                getDatabase().setTransactionSuccessful();
                return true;
            } else {
                return false;
            }

        } finally {
            getDatabase().endTransaction();
        }
    }


    public boolean saveCustomField(final ContentValues args, String defaultValue, ArrayList<String> recordTypes, long companyid) {

        try {

            getDatabase().beginTransaction();

            // The id is read before args is cleared and reused. The caller's ContentValues no
            // longer holds its original values afterwards.
            final long custfieldid = args.getAsLong("_id");
            prepareCustomFieldValues(args);

            stampDateCreated("cf", args, true);
            getDatabase().update("cf", args, "_id=" + custfieldid, null);
            // Existing links are marked first and the unsynced ones deleted, then one link is
            // inserted per record type. An empty list leaves no new links.
            getDatabase().update("cat", loadValues("cat"), "ca_custfield=" + custfieldid + " and " +
                    "ca_company=" + companyid, null);
            getDatabase().delete("cat", "ca_custfield=" + custfieldid + " and " +
                    "ca_company=" + companyid + " and ca_sid is null", null);

            for (String entityname : recordTypes) {
                args.clear();
                args.put("ca_custfield", custfieldid);
                args.put("ca_company", companyid);
                args.put("ca_recordtype", entityname);
                stampUser("cat", args);

                getDatabase().insert("cat", null, args);
            }

            args.clear();
            args.put("cac_defvalue", defaultValue);
            final String whereclause = "cac_company=" + companyid + " and cac_custfield=" + custfieldid;
            stampDateCreatedWhere("cac", args, false, whereclause);
            getDatabase().update("cac", args, whereclause, null);
            getDatabase().setTransactionSuccessful();

            return true;
        } finally {
            getDatabase().endTransaction();
        }
    }


    public Cursor getSalesAging(long useridx, TransactionFilter filter) {

        String selectClause = buildTransactionFilter(filter, null, "t") +
                " and t.del <> 1 ";
        selectClause += " and t.tranmemorize <> 1";
        selectClause += " and t.trancompany = " + useridx;
        final ArrayList<String> sqlArgs = new ArrayList<String>();


        final boolean specialDevice = SyncDeviceMatcher.isSpecialDevice(context);
        if (specialDevice) {
            String email = SynchManager.getRoleEmail(context);
            // A blank role email becomes "-1" so the employee filter and its bound argument are
            // still applied.
            if (!AppUtils.isNotBlank(email)) email="-1";
            selectClause += " and e.emp_sid = ?";
            sqlArgs.add(email);
        }

        // The buckets do not overlap. A due date of today or later counts as current, and one due
        // 45 days ago falls in days60. A null due date lands in no bucket but still counts in
        // total_sales.
        final String sql = " select " +
                " \tSUM( round(t.tranamount, 2) ) as total_sales, "+
                " \tSUM(CASE WHEN date(t.tranduedate) > date('now', '-1 day') THEN round(coalesce(t.tranamount,0),2) ELSE 0 END) as days0_sales,  "+
                " \tSUM(CASE WHEN date(t.tranduedate) between date('now', '-30 day') and date('now', '-1 day') THEN round(coalesce(t.tranamount,0),2) ELSE 0 END) as days30_sales, " +
                " \tSUM(CASE WHEN date(t.tranduedate) between date('now', '-60 day') and date('now', '-31 day') THEN round(coalesce(t.tranamount,0),2) ELSE 0 END) as days60_sales, " +
                " \tSUM(CASE WHEN date(t.tranduedate) between date('now', '-90 day') and date('now', '-61 day') THEN round(coalesce(t.tranamount,0),2) ELSE 0 END) as days90_sales, " +
                " \tSUM(CASE WHEN date(t.tranduedate) < date('now', '-90 day') THEN round(coalesce(t.tranamount,0),2) ELSE 0 END) AS dayspast90_sales "+
                " from transactions as t "+
                (specialDevice?" inner join employee e on t.cby = e.emp_sid ":"")+
                " where  "
                +selectClause;

        return getDatabase().rawQuery(sql, sqlArgs.toArray(new String[0]));

    }


    public Cursor getTotalPaymentsByQuarter(String year, long useridx, String transtatus) {

        final ArrayList<String> sqlArgs = new ArrayList<String>();
        String selectClause =
                " t.del <> 1 " +
                " and t.trancompany = " + useridx;
        String ttranstatus = transtatus;
        // The statuses and email bind inside the WHERE clause and the year binds in HAVING, which
        // comes after them, so the sqlArgs order must stay the same.
        selectClause += " and t.transtatus in (" + bindValueList(ttranstatus, sqlArgs) + ") ";
        selectClause += " and t.tranmemorize != 1";
        selectClause += "  and t.trantype in ('invoice', 'cashsale') ";

        final boolean specialDevice = SyncDeviceMatcher.isSpecialDevice(context);
        if (specialDevice) {
            String email = SynchManager.getRoleEmail(context);
            if (!AppUtils.isNotBlank(email)) email="-1";
            selectClause += " and e.emp_sid = ?";
            sqlArgs.add(email);
        }

        String havingYearClause = "";
        if (year != null) {
            havingYearClause+=AppUtils.isBlank(havingYearClause)?" having ":" and ";
            havingYearClause += " cast(year as integer)=cast(? as integer) ";
            sqlArgs.add(year);
        }

        final String sql = " select \tsum( round(p.tranamount, 2) ) as totalpayment, "+
                "\tstrftime('%Y', t.trandate) as year,  "+
                "\t(case "+
                "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 1 and 3 then 1 "+
                "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 4 and 6 THEN 2 "+
                "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 7 and 9 THEN 3 "+
                "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter "+
                " from transactions t "+
                "\tleft outer join transactions p on p.linkid = t._id and p.del <> 1 "+
                (specialDevice?" inner join employee e on t.cby = e.emp_sid ":"")+
                " where "
                +selectClause+
                " group by year "+havingYearClause;

        return getDatabase().rawQuery(sql, sqlArgs.toArray(new String[0]));
    }


    private void refreshTransactionRecord(CompanySettings settings, Long tranid, Integer status) {
        // tranid is unboxed, so null throws. A non-null status overrides the stored transtatus
        // before balances are adjusted.
        long tranID = tranid;
        Cursor tlcursor = queryTransactionDetails(tranID);
        if (tlcursor.moveToFirst()) {
            final ContentValues args = new ContentValues();
            args.put("_id", AppUtils.getStringColumn(tlcursor, "_id"));
            args.put("trantype",AppUtils.getStringColumn(tlcursor, "trantype"));
            args.put("tranamount", AppUtils.getDoubleColumn(tlcursor, "tranamount"));
            args.put("linkid",AppUtils.getStringColumn(tlcursor, "linkid"));
            args.put("linktype",AppUtils.getStringColumn(tlcursor, "linktype"));
            args.put("transtatus", AppUtils.getStringColumn(tlcursor, "transtatus"));
            if (status!=null) args.put("transtatus", status);
            adjustBalancesForTransaction(settings, args);
        }
    }


    public Cursor getPaymentSummary(String quarter, String year, long useridx, String transtatus) {

        final ArrayList<String> sqlArgs = new ArrayList<String>();
        String selectClause =
                " t.del <> 1 " +
                " and t.trancompany = " + useridx;
        String ttranstatus = transtatus;
        // Arguments are added in the order their placeholders appear in the SQL: statuses, then
        // email, then year, then quarter. Adding any new placeholder must keep this order.
        selectClause += " and t.transtatus in (" + bindValueList(ttranstatus, sqlArgs) + ") ";
        selectClause += " and t.tranmemorize != 1";
        selectClause += "  and t.trantype in ('invoice', 'cashsale') ";

        final boolean specialDevice = SyncDeviceMatcher.isSpecialDevice(context);
        if (specialDevice) {
            String email = SynchManager.getRoleEmail(context);
            if (!AppUtils.isNotBlank(email)) email = "-1";
            selectClause += " and e.emp_sid = ?";
            sqlArgs.add(email);
        }

        String havingYearClause = "";
        if (year != null) {
            havingYearClause += AppUtils.isBlank(havingYearClause) ? " having " : " and ";
            havingYearClause += " cast(year as integer)=cast(? as integer) ";
            sqlArgs.add(year);
        }
        if (quarter != null) {
            havingYearClause += !AppUtils.isBlank(havingYearClause) ? " and " : " having ";
            havingYearClause += " cast(quarter as integer)=cast(? as integer) ";
            sqlArgs.add(quarter);
        }

        final String sql = " select \tsum(round(p.tranamount, 2) ) as totalpayment, " +
                "\tstrftime('%Y', t.trandate) as year,  " +
                "\t(case " +
                "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 1 and 3 then 1 " +
                "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 4 and 6 THEN 2 " +
                "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 7 and 9 THEN 3 " +
                "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter, " +
                "\t\tcast(strftime('%m', t.trandate) as integer) as month " +
                " from transactions t " +
                "\tleft outer join transactions p on p.linkid = t._id and p.del <> 1 " +
                (specialDevice ? " inner join employee e on t.cby = e.emp_sid " : "") +
                " where "
                + selectClause;

        // Without a quarter the rows are grouped by year only. With one they are grouped by year
        // and quarter, so the quarter filter in HAVING compares a single value.
        String sqlf = quarter == null ? sql + " group by year " + havingYearClause : sql + " group by year, quarter " + havingYearClause;

        return getDatabase().rawQuery(sqlf, sqlArgs.toArray(new String[0]));
    }


    /**
     * Adds one bound argument per comma-separated value and returns the matching placeholders: "1,
     * 2,3" gives "?,?,?" with the arguments "1", "2", "3". A null list binds the single value
     * "null", and trailing empty items are dropped by split.
     */
    private static String bindValueList(String list, ArrayList<String> sqlArgs) {
        StringBuilder placeholders = new StringBuilder();
        for (String value : String.valueOf(list).split(",")) {
            if (placeholders.length() > 0) placeholders.append(',');
            placeholders.append('?');
            sqlArgs.add(value.trim());
        }
        return placeholders.toString();
    }


    public long updateRecord(String table, ContentValues args) {
        stampUser(table, args);
        // The where clause uses the _id left in args after stampUser.
        String id = args.getAsString("_id");
        stampDateCreated(table, args, true);
        return getDatabase().update(table, args, "_id=" + id, null);
    }


    private boolean insertTransactionLine(long companyid, ContentValues args, String trantype) {
        // Without a parent nothing is inserted and false is returned.
        Long parent = args.getAsLong("parent");
        if (parent != null) {
            // new line goes after the existing lines of its transaction
            args.put("lineno", getTransactionLines(parent.longValue(), companyid).getCount() + 1);
            args.put("linetrantype", trantype);
            stampUser("transactionlines", args);
            return getDatabase().insert("transactionlines", null, args) > 0L;
        }
        return false;
    }


    public long countOpenSalesOrders(long useridx, Date fromDate, Date toDate) {

        String[] roleArgs = null;
        String filterClause = "";
        // Dates filter only when both are given. Orders with any of the four excluded status codes
        // are not counted.
        if (fromDate != null && toDate != null) {
            filterClause = " and  date(tranduedate) between date('" + AppUtils.formatDate(fromDate) + "') "
                    + "and date('" + AppUtils.formatDate(toDate) + "')";
        }

        final boolean specialDevice = SyncDeviceMatcher.isSpecialDevice(context);
        if (specialDevice) {
            String email = SynchManager.getRoleEmail(context);
            if (!AppUtils.isNotBlank(email)) email="-1";
            filterClause += " and e.emp_sid = ?";
            roleArgs = new String[]{email};
        }

        long uuid = 0;
        Cursor Cs = getDatabase().query("transactions tnx "+
                        (specialDevice?" inner join employee e on tnx.cby = e.emp_sid ":""),
                new String[] { "count(tnx._id) "},
                "trancompany=" + useridx
                        + " and tranmemorize!=1"
                        + " and trantype='salesorder'"
                        + " and tnx.del!=1"
                        + " and transtatus not in " + "(" + getStatusId(useridx, 15) + ","
                        + getStatusId(useridx, 1) + ","+getStatusId(useridx, 3) + "," + getStatusId(useridx, 2) + ") " + filterClause, roleArgs, null, null, null);
            if (Cs.moveToFirst()) {
                uuid = Cs.getLong(0);
            } else {
                uuid = 0;
            }
        Cs.close();
        return uuid;
    }


    /**
     * Sums the transaction's stored lines into its gross, discount, tax, shipping, cost and final
     * amount, then writes them to the transaction row.
     */
    private void recalculateTransactionTotals(long useridx, long tranid, boolean PRR_IBT, boolean discPercent, double discRate, double discamount,
                                              boolean lineAtax, final int taxtype, double taxrate, double tax2rate, boolean discBeforeTax) {

        int taxTypeToUse = AppUtils.resolveDefaultValue(lineAtax, taxtype);
        BigDecimal TPtaxamount = BigDecimal.ZERO;
        BigDecimal TPtax2amount = BigDecimal.ZERO;
        BigDecimal TLgrossamount = BigDecimal.ZERO;
        BigDecimal TLdiscount = BigDecimal.ZERO;
        BigDecimal TLtaxgrossamount = BigDecimal.ZERO;
        BigDecimal TLshipping = BigDecimal.ZERO;
        BigDecimal TLcost = BigDecimal.ZERO;
        BigDecimal txdiscrate = new BigDecimal(discRate);
        BigDecimal txdiscamount = new BigDecimal(discamount);
        BigDecimal txtaxrate = new BigDecimal(taxrate);
        BigDecimal txtax2rate = new BigDecimal(tax2rate);
        BigDecimal finaltotal = BigDecimal.ZERO;

        Cursor MLcursor = getTransactionLines(tranid, useridx);
        int num_of_cols = MLcursor.getCount();
        // Loop through line items, adding subtotals together
        if (MLcursor.moveToFirst()) {
            for (int i = 0; i < num_of_cols; i++) {
                MLcursor.moveToPosition(i);

                // Going through the double's string form keeps 0.1 as 0.1. new BigDecimal(0.1)
                // would carry the full binary expansion instead.
                final BigDecimal taxamount = new BigDecimal("" + AppUtils.getDoubleColumn(MLcursor, "taxamt"));
                final BigDecimal tax2amount = new BigDecimal("" + AppUtils.getDoubleColumn(MLcursor, "tax2amt"));
                final BigDecimal cost = new BigDecimal("" + AppUtils.getDoubleColumn(MLcursor, "itemcost"));
                final BigDecimal discount = new BigDecimal("" + AppUtils.getDoubleColumn(MLcursor, "discount"));
                BigDecimal grossamount = new BigDecimal("" + AppUtils.getDoubleColumn(MLcursor, "grossamt"));
                final BigDecimal taxrateline = new BigDecimal("" + AppUtils.getDoubleColumn(MLcursor, "taxrate"));
                final BigDecimal tax2rateline = new BigDecimal("" + AppUtils.getDoubleColumn(MLcursor, "tax2rate"));

                String itype = AppUtils.getStringColumn(MLcursor, "itemtype");
                int itemtype = -1;

                if (!AppUtils.isBlank(itype)) {

                    itemtype = Integer.valueOf(itype);
                    switch (itemtype) {

                        // Lines of item type 5 are skipped entirely and add nothing to any total,
                        // cost or tax included.
                        case 5:
                            continue;
                        case 4:
                            // shipping lines are totalled apart and add nothing to the gross amount
                            TLshipping = TLshipping.add(grossamount);
                            grossamount = BigDecimal.ZERO;
                            break;

                    }
                }

                // Only lines with both rates at zero build the untaxed gross used by the PRR_IBT
                // branch.
                if (taxrateline.compareTo(BigDecimal.ZERO) == 0 && tax2rateline.compareTo(BigDecimal.ZERO) == 0) {
                    TLtaxgrossamount = TLtaxgrossamount.add(grossamount);
                }

                TLgrossamount = TLgrossamount.add(grossamount);
                TPtaxamount = TPtaxamount.add(taxamount);
                TPtax2amount = TPtax2amount.add(tax2amount);
                TLcost = TLcost.add(cost);
                TLdiscount = TLdiscount.add(discount);

            }
        }

        MLcursor.close();

        BigDecimal discountAmountCal;
        if (PRR_IBT) {
            // Dividing by 100 always ends in finitely many digits, so this unscaled divide cannot
            // throw. A rate of 7.5 on a gross of 200 gives a discount of 15 on top of the line
            // discounts.
            discountAmountCal = TLdiscount.add(discPercent ? TLgrossamount.multiply((txdiscrate).divide(new BigDecimal(100))) : txdiscamount);
            BigDecimal gross = TLgrossamount.subtract(discountAmountCal);

            // The untaxed lines are taken out of the base. If nothing taxable is left, no tax is
            // computed here, finaltotal stays zero and the tax amounts keep their per-line sums.
            if (gross.compareTo(TLtaxgrossamount) > 0) {
                gross = gross.subtract(TLtaxgrossamount); // untaxed lines removed from tax calculation
            } else {
                lineAtax = false;
            }

            if (lineAtax) {

                if (taxTypeToUse == 2) {
                    if (discBeforeTax) {
                        // With discBeforeTax the gross is treated as already holding the tax,
                        // which is pulled out rather than added: at a 10 rate, 110 / 1.10 =
                        // 100.00, so the tax is 10.00. The division is rounded to 2 places,
                        // half-even.
                        TPtaxamount = gross.subtract(gross.divide(new BigDecimal(100).add(txtaxrate).divide(new BigDecimal(100)), 2, RoundingMode.HALF_EVEN));
                    } else {
                        TPtaxamount = gross.multiply((txtaxrate).divide(new BigDecimal(100)));
                    }
                    finaltotal = gross.add(TPtaxamount);
                }

                if (taxTypeToUse == 3) {
                    TPtaxamount = gross.multiply((txtaxrate).divide(new BigDecimal(100)));
                    TPtax2amount = gross.multiply((txtax2rate).divide(new BigDecimal(100)));
                    finaltotal = gross.add(TPtaxamount).add(TPtax2amount);
                }

                // The second tax compounds on gross plus the first tax. Gross 100 at rates 5 and
                // 10 gives 5 + 10.50 = 115.50, while type 3 taxes both on the same base and gives
                // 115.00.
                if (taxTypeToUse == 4) {
                    TPtaxamount = gross.multiply((txtaxrate).divide(new BigDecimal(100)));
                    BigDecimal sum = gross.add(TPtaxamount);
                    TPtax2amount = sum.multiply((txtax2rate).divide(new BigDecimal(100)));
                    finaltotal = sum.add(TPtax2amount);
                }
            }

        } else {
            if (lineAtax) {
                finaltotal = BigDecimal.ZERO;
                finaltotal = taxTypeToUse == 2 ? TLgrossamount.add(TPtaxamount) : finaltotal;
                finaltotal = taxTypeToUse == 3 ? TLgrossamount.add(TPtaxamount).add(TPtax2amount) : finaltotal;
                finaltotal = taxTypeToUse == 4 ? TLgrossamount.add(TPtaxamount).add(TPtax2amount) : finaltotal;
            }
            // Here the percentage discount is taken from finaltotal. When lineAtax is false,
            // finaltotal is zero, so only the line discounts and any fixed amount count.
            discountAmountCal = TLdiscount.add(discPercent ? finaltotal.multiply(txdiscrate.divide(new BigDecimal(100))) : txdiscamount);
        }


        // Every total is rounded to cents with half-even rounding: 2.345 becomes 2.34 and 2.355
        // becomes 2.36.
        BigDecimal FLgross = new BigDecimal("" + TLgrossamount).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal FLdiscount = new BigDecimal("" + discountAmountCal).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal FLshipping = new BigDecimal("" + TLshipping).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal FLtax = new BigDecimal("" + TPtaxamount).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal FLtax2 = new BigDecimal("" + TPtax2amount).setScale(2, BigDecimal.ROUND_HALF_EVEN);

        BigDecimal FLamount;
        // Final amount
        if (FLgross.subtract(FLdiscount).compareTo(BigDecimal.ZERO) != 0) {
            FLamount = FLgross.subtract(FLdiscount).add(FLshipping);
            // With discBeforeTax the taxes are taken to be inside the gross already, so they are
            // not added again.
            if (!discBeforeTax) {
                FLamount = FLamount.add(FLtax).add(FLtax2);
            }

        } else {
            FLamount = FLgross.subtract(FLdiscount).add(FLshipping);
            FLtax = BigDecimal.ZERO;
            FLtax2 = BigDecimal.ZERO;
        }


        // The values are rounded again to 2 places and stored as strings, not doubles.
        final BigDecimal f_TLamount = new BigDecimal("" + FLamount.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        final BigDecimal f_TLgrossamount = new BigDecimal("" + FLgross.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        final BigDecimal f_TLdiscount = new BigDecimal("" + FLdiscount.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        final BigDecimal f_TPtaxamount = new BigDecimal("" + FLtax.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        final BigDecimal f_TPtax2amount = new BigDecimal("" + FLtax2.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        final BigDecimal f_TLcost = new BigDecimal("" + TLcost.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        final BigDecimal f_TLshipping = new BigDecimal("" + FLshipping.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);

        final ContentValues values = new ContentValues();
        values.put("_id", tranid);
        values.put("tranamount", f_TLamount.toString());
        values.put("trangrossamt", f_TLgrossamount.toString());
        values.put("trandiscount", f_TLdiscount.toString());
        values.put("trantaxamt", f_TPtaxamount.toString());
        values.put("trantax2amt", f_TPtax2amount.toString());
        values.put("trancost", f_TLcost.toString());
        values.put("transhipamt", f_TLshipping.toString());

        updateTransaction(values);
    }


    public Cursor getCategories(CompanySettings m_settings, int categorytype, String query) {

        String[] columns = {"_id", "name", "ref", "type"};
        String whereclause = "catcompany="+ m_settings.getUserId()+
                " and type="+categorytype+" and del!=1";
        // A blank query returns every category of the type. The returned cursor is open,
        // positioned at its first row, and owned by the caller.
        if (AppUtils.isNotBlank(query)) {
            whereclause += " and name LIKE '%" + AppUtils.escapeSql(query) + "%' ";
        }
        Cursor dCursor = getDatabase().query("category", columns, whereclause, null, null, null, "name");
        dCursor.moveToFirst();

        return dCursor;
    }


    public boolean updateCompany(final long useridx, ContentValues args) {
        // Any _id in args is replaced by useridx. Returns true only if a row was updated.
        args.put("_id", useridx);
        stampUser("company", args);
        return (getDatabase().update("company", args, "_id=" + useridx, null) > 0);
    }


	public String createDefaultCompany(SQLiteDatabase db) {
		String companyId = prefs.getString("co_default", "");
		
		// Runs only while no default company id is stored; otherwise the stored id is returned
		// unchanged.
		if (AppUtils.isBlank(companyId)) {		
			String companyName = prefs.getString("co_companyname", "");
			String slogan = prefs.getString("co_slogan", "");
			String address = prefs.getString("co_address", "");
			String phoneNo = prefs.getString("co_phoneno", "");
			String email = prefs.getString("co_email", "");
			String website = prefs.getString("co_website", "");
			String logo = prefs.getString("co_logo", "");
			String logoLocal = prefs.getString("co_logo_local", "");
			String logoUrlWidth = prefs.getString("co_logo_url_width", "");
			String logoUrlHeight = prefs.getString("co_logo_url_height", "");
			String logoSdcardWidth = prefs.getString("co_logo_sdcard_width", "");
			String logoSdcardHeight = prefs.getString("co_logo_sdcard_height", "");
			String defaultCurrency = prefs.getString("def_locale_currency", "");	
	
			String paypalBusinessID = prefs.getString("paypal_business_id", "");		
			String paypalCountry = prefs.getString("paypal_country", "");
			String paypalCurrency = prefs.getString("paypal_currency", "");
			String paypalUrl = prefs.getString("paypal_btn_url", "");
			String paypalPayNow = prefs.getString("paypal_link_text", "");
	
			// Create default company
			ContentValues cv = new ContentValues();
			cv.put("co_isdefault", 1);
			cv.put("co_address", address);
			cv.put("co_currency", defaultCurrency);
			cv.put("co_email", email);
			cv.put("co_lglocal", logoLocal);
			cv.put("co_lglocalheight", logoSdcardHeight);
			cv.put("co_lglocalwidth", logoSdcardWidth);
			cv.put("co_lgurl", logo);
			cv.put("co_lgurlheight", logoUrlHeight);
			cv.put("co_lgurlwidth", logoUrlWidth);
			cv.put("co_name", companyName);
			cv.put("co_pp_bussid", paypalBusinessID);
			cv.put("co_pp_btnurl", paypalUrl);
			cv.put("co_pp_country", paypalCountry);
			cv.put("co_pp_currency", paypalCurrency);
			cv.put("co_pp_paynow", paypalPayNow);
			cv.put("co_phone", phoneNo);
			cv.put("co_slogan", slogan);
			cv.put("co_website", website);
	
			stampUser("company", cv);
			
			// insert company
			companyId = db.insert("company", null, cv) + "";			
			// The new row id is saved before the preference values are removed. If the insert
			// fails, SQLiteDatabase.insert returns -1, which is stored as "-1". That value is not
			// blank, so this migration does not run again.
			prefs.edit().putString("co_default", companyId).commit();
	
			// remove the company preferences moved into the company row
			prefs.edit().remove("co_companyname").commit();
			prefs.edit().remove("co_slogan").commit();
			prefs.edit().remove("co_address").commit();
			prefs.edit().remove("co_phoneno").commit();
			prefs.edit().remove("co_email").commit();
			prefs.edit().remove("co_website").commit();
			prefs.edit().remove("co_logo").commit();
			prefs.edit().remove("co_logo_local").commit();
			prefs.edit().remove("co_logo_url_width").commit();
			prefs.edit().remove("co_logo_url_height").commit();
			prefs.edit().remove("co_logo_sdcard_width").commit();
			prefs.edit().remove("co_logo_sdcard_height").commit();
			prefs.edit().remove("def_locale_currency").commit();
			prefs.edit().remove("paypal_business_id").commit();
			prefs.edit().remove("paypal_country").commit();
			prefs.edit().remove("paypal_currency").commit();
			prefs.edit().remove("paypal_btn_url").commit();
			prefs.edit().remove("paypal_link_text").commit();
		}
		return companyId;
	}


	private void saveTransactionLine(ContentValues lineVals, String parentType, long company) {
		String lineId = lineVals.getAsString("_id");
		// The price level is applied before the update, so itemprice and itempricepct are written
		// in the same update as the rest of the line.
		applyItemPrice(lineVals, lineId, parentType, company);
		stampUser("transactionlines", lineVals);
		getDatabase().update("transactionlines", lineVals, "_id=" + lineId, null);
	}


	/**
	 * This function injects the data in a transaction line into its corresponding element in the items list
	 * 
	 */
	public ArrayList<OptionItem> fillLinesByType(Cursor transactionLinesCursor, String type, long companyId) {
		ArrayList<OptionItem> itemsList = findItemsKindTwo(type, companyId);
		
		bindCustomFieldValues(transactionLinesCursor, itemsList);
		return itemsList;
	}

	
	/**
	 * This function injects the data in a transaction line into its corresponding element in the items list
	 * 
	 */
	public ArrayList<OptionItem> fillLines(Cursor transactionLinesCursor, long companyId) {
		ArrayList<OptionItem> itemsList = listItems(companyId);		
		bindCustomFieldValues(transactionLinesCursor, itemsList);
		return itemsList;
	}


	/**
	 * Find out if the price level for any item should be updated and update it in the transaction line's values
	 * 
	 * @param lineVals the already filled in new values for the transaction line
	 * @param lineId the row id of the transaction line
	 * @param parentType the type of the parent transaction
	 * @param companyId the company id
	 */
	private void applyItemPrice(ContentValues lineVals, String lineId, String parentType, long companyId) {
		//see if item price level is applicable
		if (!isItemReceipt(parentType) && !isVendorBill(parentType)) {			
			String itemId = lineVals.getAsString("item");
			// The line values must contain a rate; a missing rate cannot be unboxed and throws.
			double rate = lineVals.getAsDouble("rate");
			
			//see if existing prices apply
			IdAmount tmp = findPriceLevel(companyId, itemId, rate);

			//if no existing prices apply then use custom price
			if (tmp == null) {
				// Falls back to the company's custom price level when no existing level matches
				// the item and rate. If that is also null, the line values are left untouched.
				tmp = getCustomPriceLevel(companyId);
			} 
			
			if (tmp != null) {
				lineVals.put("itemprice", tmp.getId());
				lineVals.put("itempricepct", tmp.getAmount());
			}
		}
	}

	
	/**
	 * Get balance and paid amounts for purchase transactions (including totals)
	 * 
	 * @param base the original filter selected by the user
	 * @param companyId the company id
	 * @return the cursor of the results
	 */
	public Cursor getPurchaseSummary(Filter base, long companyId) {
		Cursor trans = null;
		
		try {				
			// Maps the filter's field names to the tnx* aliases that the subqueries below expose,
			// so the user's filter reads the same columns in every query.
			Map<String, String> columnsMap = new HashMap<String, String>();
			columnsMap.put("transtatus", "tnxstatusid");
			columnsMap.put("trantype", "tnxtype");
			columnsMap.put("entity", "customerid");
			columnsMap.put("tranprocessed", "tnxprocessed");
			columnsMap.put("trandate", "tnxdate");
			columnsMap.put("tranduedate", "tnxduedate");
			
			String baseSelection = buildTransactionFilter(base, null, null, null, columnsMap);
			
			//consider only vendor payments and purchase orders
			baseSelection += (AppUtils.isNotBlank(baseSelection) ? " and " : " ") +
					" t.trantype in ('vendorpayment','purchaseorder') ";
			
			//exclude memorized transactions
			baseSelection += (AppUtils.isNotBlank(baseSelection) ? " and " : " ") +
					" t.tranmemorize!=1 ";
			
			//company and del
			baseSelection += (AppUtils.isNotBlank(baseSelection) ? " and " : " ") +
				" t.trancompany=" + companyId + " ";
			
			baseSelection += (AppUtils.isNotBlank(baseSelection) ? " and " : " ") +
					" t.del!=1";

			// Each payment p is joined to the transaction t it links to, so the filter and company
			// conditions apply to the linked purchase transaction, not to the payment row.
			String sql = "select sum(ROUND(tnxamount,2)) as tnxpaid from ( " +	
					" select " +
					"   p.tranamount as tnxamount, " +
					"   t.tranid as tnxtranid, " +
					"   t.trantype as tnxtype, " +
					"   t.trandate as tnxdate, " +
					"   t.transtatus as tnxstatusid, " +
					"   t.entity as customerid, " +
					"   t.tranprocessed as tnxprocessed, " +
					"   t.tranduedate as tnxduedate " +
					" from transactions p " +
					" inner join transactions t on t._id = p.linkid " +
					(AppUtils.isNotBlank(baseSelection) ? " where p.trantype  in ('vendorpayment') and " + baseSelection 
							: " where p.trantype  in ('vendorpayment') ") + 
					" ) ";

			Cursor totals = getDatabase().rawQuery(sql, null);			
			
			double totalpaid = 0; 
			if (totals.moveToFirst()) {
				totalpaid = AppUtils.getDoubleColumn(totals, "tnxpaid");
			} 
			totals.close();
			
			// Vendor payments are excluded here, so these sums cover only the purchase orders the
			// filter allows.
			sql = "select sum(ROUND(tnxamount,2)) as tnxamount, sum(ROUND(tnxdiscount,2)) as tnxdiscount, sum(ROUND(tnxtaxamt,2)) as tnxtaxamt, sum(ROUND(tnxtax2amt,2)) as tnxtax2amt from ( " +	
					" select " +
					"   t.tranamount as tnxamount, " +
					"   t.trantaxamt as tnxtaxamt, " +
					"   t.trantax2amt as tnxtax2amt, " +
					"   t.tranid as tnxtranid, " +
					"   t.trantype as tnxtype, " +
					"   t.trandate as tnxdate, " +
					"   t.trandiscount as tnxdiscount, " +
					"   t.transtatus as tnxstatusid, " +
					"   t.entity as customerid, " +
					"   t.tranprocessed as tnxprocessed, " +
					"   t.tranduedate as tnxduedate " +
					" from transactions t " +
					(AppUtils.isNotBlank(baseSelection) ? " where t.trantype not in ('vendorpayment') and " + baseSelection
							: " where t.trantype not in ('vendorpayment') ") + 
					" ) ";
			
			totals = getDatabase().rawQuery(sql, null);			

			double totalamount = 0, totaldiscount = 0, totaltaxamt = 0, totaltax2amt = 0, totalbalance = 0;
			if (totals.moveToFirst()) {
				totalamount = AppUtils.getDoubleColumn(totals, "tnxamount");
				totaldiscount = AppUtils.getDoubleColumn(totals, "tnxdiscount");
				totaltaxamt = AppUtils.getDoubleColumn(totals, "tnxtaxamt");
				totaltax2amt = AppUtils.getDoubleColumn(totals, "tnxtax2amt");
			}
			totals.close();
			
			//balance of the purchase orders less what was paid
			sql = "select sum(ROUND(tnxamount,2)) as tnxamount from ( " +	
					" select " +
					"   t.tranamount as tnxamount, " +
					"   t.tranid as tnxtranid, " +
					"   t.trantype as tnxtype, " +
					"   t.trandate as tnxdate, " +
					"   t.transtatus as tnxstatusid, " +
					"   t.entity as customerid, " +
					"   t.tranprocessed as tnxprocessed, " +
					"   t.tranduedate as tnxduedate " +
					" from transactions t " +
					(AppUtils.isNotBlank(baseSelection) ? " where tnxtype IN ('purchaseorder') and " + baseSelection
							: " where tnxtype IN ('purchaseorder') ") + 
					" ) ";
			
			totals = database.rawQuery(sql, null);
			
			if (totals.moveToFirst()) {				
				// The balance is the purchase order total minus the payments linked to those
				// transactions. For example, 500 ordered and 320 paid gives 180, rounded to cents.
				totalbalance = AppUtils.getDoubleColumn(totals, "tnxamount") - totalpaid;
				totalbalance = AppUtils.roundToCents(totalbalance);
			}
			totals.close();
			//create totals row
			sql = "select " + totalpaid + " as tnxpaid, " + totalamount + " as tnxamount, " + totaldiscount + " as tnxdiscount, " + totalbalance + " as tnxbalance, " + totaltaxamt + " as tnxtaxamt, " + totaltax2amt + " as tnxtax2amt ";
			
			trans = database.rawQuery(sql, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return trans;
	}

	
	/**
	 *  Update item on hand quantities
	 *  
	 * @param companyId the company id
	 * @param newValues values of the transaction line
	 * @param isAdded if the quantity is added to or taken off stock
	 * @param parentType parent transaction type
	 * @param writeOff checks to see if the tnx is being written off
	 */
	private void adjustItemStock(long companyId, ContentValues newValues, boolean isAdded, String parentType, boolean writeOff) {
		// The line values must contain quantity and item; a missing value cannot be unboxed and
		// throws.
		double qtyInUom = newValues.getAsDouble("quantity");
		long item = newValues.getAsLong("item");
		// A sales order changes only the available quantity. Cash sales, invoices and purchase
		// orders change on hand as well.
		if (isSalesOrder(parentType)) { //update available
			adjustAvailableQty(companyId, item, qtyInUom, isAdded);
		} 
		
		if (isCashSale(parentType) || isInvoice(parentType) || isPurchaseOrder(parentType)) { //update default qty_on_hand
			adjustOnHandAndAvailable(companyId, item, qtyInUom, isAdded, writeOff);
		}
	}

	
	/** 
	 * Adjust stocks according to a list of transaction line values
	 * 
	 * @param list the list of transaction line values
	 * @param isAdded if the items were added or removed
	 * @param parentType the type of the parent transaction
	 * @param writeOff checks to see if the tnx is being written off
	 */
	private void adjustStockForList(long companyId, ArrayList<ContentValues> list, boolean isAdded, String parentType, boolean writeOff) {
		// Each line is adjusted on its own with the same direction and write-off flag; an empty
		// list changes nothing.
		for (int i = 0; i < list.size(); i++) {
			adjustItemStock(companyId, list.get(i), isAdded, parentType, writeOff);
		}
	}

	
	/**
	 * Adjust quantity on hand and quantity available 
	 * 
	 * @param item The item id (row id) of the item
	 * @param qtyToChange the quantity to change the on hand qty
	 * @param isAdded if True the quantity is added in stock; if false the quantity is taken off stock
	 * @param writeOff checks to see if the tnx is being written off
	 */
	private void adjustOnHandAndAvailable(long companyId, long item, double qtyToChange, boolean isAdded, boolean writeOff) {		
		//get item on hand and available
		Cursor cItem = getItemDetails(item, companyId);
		
		// Only items whose itemtype is 1 are adjusted; any other item is left unchanged.
		if (cItem != null && cItem.getInt(cItem.getColumnIndex("itemtype")) == 1) {
			double onhandCurrent = cItem.getDouble(cItem.getColumnIndex("onhand"));
			double availableCurrent = cItem.getDouble(cItem.getColumnIndex("availableqty"));
			// The gap between on hand and available is kept across the change. For example, onhand
			// 10 and available 7 give a gap of 3; adding 5 gives onhand 15 and available 12.
			double onOrderCurrent = onhandCurrent - availableCurrent;
			
			ContentValues cv = new ContentValues();
			double onhandRevised = (isAdded ? onhandCurrent + qtyToChange : onhandCurrent - qtyToChange);
			double availableRevised = onhandRevised;		
			// On a write-off only on hand moves and available keeps its current value. For
			// example, onhand 10 and available 7, taking off 2, give onhand 8 and available 7.
			if (!writeOff){
				availableRevised -= onOrderCurrent; 
			}else{
				//the case you want to write off
				 availableRevised = availableCurrent;
			}
			
			cv.put("_id", item);
			cv.put("onhand", onhandRevised);		
			cv.put("availableqty", availableRevised);
	
			getDatabase().update("item", cv, "_id=" + item, null);
		}
	}

	
	/**
	 * Updates available qty of an item
	 * 
	 * @param item The item id (row id) of the item
	 * @param qtyToChange the quantity to change the available qty
	 * @param isAdded if True the quantity is added in stock; if false the quantity is taken off stock
	 */
	private void adjustAvailableQty(long companyId, long item, double qtyToChange, boolean isAdded) {
		//get item on hand and available
		Cursor cItem = getItemDetails(item, companyId);

		// As with on hand, only items whose itemtype is 1 have their available quantity changed.
		if (cItem != null && cItem.getInt(cItem.getColumnIndex("itemtype")) == 1) {
			double availableCurrent = cItem.getDouble(cItem.getColumnIndex("availableqty"));
			double availableRevised = (isAdded ? availableCurrent + qtyToChange : availableCurrent - qtyToChange);

			ContentValues cv = new ContentValues();
			cv.put("_id", item);
			cv.put("availableqty", availableRevised);
	
			getDatabase().update("item", cv, "_id=" + item, null);
		}
	}

	
	/**
	 * Remove (add) stock from (to) on hand qty for an item
	 * 
	 * @param cItem the cursor pointing to the transaction line
	 * @param parentType the type of the parent transaction
	 */
	private void adjustStockFromCursor(long companyId, Cursor cItem, String parentType) {
		cItem.getLong(cItem.getColumnIndex("_id"));
		long item = cItem.getLong(cItem.getColumnIndex("item"));
		double qtyInUom = cItem.getDouble(cItem.getColumnIndex("quantity"));
		
		if (isSalesOrder(parentType)) { //update available
			adjustAvailableQty(companyId, item, qtyInUom, true);
		} 
		
		// Cash sale and invoice quantities are added back to stock, while purchase order
		// quantities are taken off.
		if (isCashSale(parentType) || isInvoice(parentType)) { //update default qty_on_hand
			adjustOnHandAndAvailable(companyId, item, qtyInUom, true, false);
		}
		
		if (isPurchaseOrder(parentType)) { //update default qty_on_hand
			adjustOnHandAndAvailable(companyId, item, qtyInUom, false,false);
		}
	}


	public Cursor getCustomerPayments(FilterCriteria crt, long companyId) {
		Cursor trans = null;

		try {
			String itemNameList = AppUtils.buildItemNameList(this, companyId);
			// Blank names are skipped, and each remaining custom column is read from the linked
			// transaction t.
			String[] customItemNames = itemNameList.split(",");
			
			String columnList = "";
			for (int i = 0; customItemNames != null && i < customItemNames.length; i++) {
				String columnName = customItemNames[i];
				if (AppUtils.isNotBlank(columnName)) {
					columnList += (AppUtils.isNotBlank(columnList) ? "," : "");
					columnList += "t." + columnName;
				}
			}
						
			String selection = buildWhereClause(crt, null, "t", ".", null);
			
			//Consider only customer payments
			selection += (AppUtils.isNotBlank(selection) ? " and " : " ") +
					" p.trantype='customerpayment' ";
			
			//exclude memorized transactions
			selection += (AppUtils.isNotBlank(selection) ? " and " : " ") +
					" t.tranmemorize!=1 ";
			
			selection += (AppUtils.isNotBlank(selection) ? " and " : " ") +
					" t.trancompany = " + companyId;
			//we need to exclude VENDOR types
			selection += (AppUtils.isNotBlank(selection) ? " and " : " ") +
					" t.trantype not in ('vendorbill','itemreceipt','vendorpayment','purchaseorder') ";

			selection += (AppUtils.isNotBlank(selection) ? " and " : " ") +
					" t.del!=1 ";
			
			//Employee filter
			String[] selectionArgs = null;
			boolean isEmployee = SyncDeviceMatcher.isSpecialDevice(context);     
			if(isEmployee) {
				String empEmail = SynchManager.getRoleEmail(context);
				// The selection is never blank at this point because the fixed conditions above
				// were appended, so " and " can be added directly.
				selection += " and emp.emp_sid = ?";
				// A blank role email binds "-1", so the placeholder always gets a value.
				selectionArgs = new String[] { (!AppUtils.isNotBlank(empEmail) ? "-1":empEmail) };
			}
			
			String orderBy = "";
			String userOrderBy = crt.getSortClause();
			orderBy = userOrderBy;
			//force unique 
			String forcedFilter = " p._id desc "; 
			forcedFilter = (AppUtils.isNotBlank(orderBy) ? orderBy + "," : "") + forcedFilter;
			orderBy = (AppUtils.isNotBlank(forcedFilter) ? " order by " + forcedFilter : "");

			String sql = "" + 
					" select " +
					"   e.entityid as customer, " +
					"   p.trandate as paydate, " +
					"   p.tranamount as payamount, " +
					"   p.tranmemo as paymemo, " +
					"   e._id as customerid, " +
					"   (case when e.iscustomer==1 then 'customer' else '' end) as entitytype, " +
					"   t.tranid as tnxtranid, " +
					"   t.trantype as tnxtype, " +
					"   t._id as tnxid, " +
					"   s.name as tnxstatus,  " +
					"   pm.name as paymethod  " +
					(AppUtils.isNotBlank(columnList) ? "," + columnList : "") +
					" from transactions p  " +
					"   inner join entity e on e._id=p.entity " +
					"   inner join transactions t on t._id=p.linkid " +
					"   inner join status s on s._id=t.transtatus " +
					"   inner join paymethod pm on pm._id=p.paymethod " +
					(isEmployee ? " inner join employee emp on t.cby = emp.emp_sid " : "") + 
					(AppUtils.isNotBlank(selection) ? " where " + selection : "") +
					orderBy;

			trans = getDatabase().rawQuery(sql, selectionArgs);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return trans;
	}

	
	public Cursor searchTransactions(FilterCriteria filter, String keyword, long companyId) {
		String where = "";
		if (!AppUtils.isBlank(keyword)) {
			where = "";
			String whereOptional = "";
			
			where += "(";
		
			where += "\tstatusname LIKE '%" + AppUtils.escapeSql(keyword) + "%' OR ";
			where += "tranid LIKE '%" + AppUtils.escapeSql(keyword) + "%' OR ";
			where += "pr_name LIKE '%" + AppUtils.escapeSql(keyword) + "%' OR ";
			where += "entityid LIKE '%" + AppUtils.escapeSql(keyword) + "%' ";
						
			//search in custom fields
			String itemNameList = filter.getCols();
			if (AppUtils.isNotBlank(itemNameList)) {							
				String[] customItemNames = itemNameList.split(",");
				for (int i = 0; i < customItemNames.length; i++) {		
					whereOptional += " OR " + customItemNames[i] + " LIKE '%" + AppUtils.escapeSql(keyword) + "%' ";
				}
			}
			
			//build optional part of query
			where += whereOptional;
			
			where += ")";
		}
		
		String selection = buildFilter(filter, where, "transactions");
		
		// When the filter is blank the prefix is the blank selection itself, so no leading AND is
		// added.
		selection += (AppUtils.isNotBlank(selection) ? " AND " : selection) +
				"trantype NOT IN ('customerpayment','vendorpayment') ";
		
		//Employee filter
		String[] selectionArgs = null;
		boolean isEmployee = SyncDeviceMatcher.isSpecialDevice(context);     
		if(isEmployee) {
			String empEmail = SynchManager.getRoleEmail(context);
			// The selection is never blank here because the trantype condition was appended above.
			selection += " and e.emp_sid = ?";
			selectionArgs = new String[] { (!AppUtils.isNotBlank(empEmail) ? "-1":empEmail) };
		}
		
		String restOfQuery = "" +
			"trancompany=" + companyId + 
			" and tranmemorize!=1" +
			" and transactions.del!=1";
		
		selection += (AppUtils.isNotBlank(selection) ? " AND " + restOfQuery : restOfQuery);
		
		String orderBy = "";
		String limit = "";

		String userOrderBy = filter.getSortClause();
		String defaultOrderBy = "trandate desc ";
		if (AppUtils.isBlank(userOrderBy)) {
			userOrderBy = defaultOrderBy;
		}
		orderBy = userOrderBy;
		// A blank user order is replaced by trandate desc, so tranno desc is not used.
		// transactions._id desc is always added as a tie-breaker.
		orderBy = (AppUtils.isBlank(orderBy) ? "tranno desc " : orderBy) + ",transactions._id desc ";		
		String filterLimit = filter.getMaxResult();
		if (AppUtils.isNotBlank(filterLimit)) {
			limit = filterLimit;
			if (AppUtils.isNotBlank(limit)) {
				// LIMIT is appended to the order string so it lands at the end of the generated
				// SQL.
				orderBy = orderBy + " LIMIT " + limit;
			}
		}
		
		ArrayList<String> keywordSearchColumnsList = new ArrayList<String>();
		
		// The pending-transaction labels come first in the column list, followed by the fixed
		// columns.
		ArrayList<OptionItem> customItemsList = listPendingTransactions(companyId);
		for (OptionItem tmpItem : customItemsList) {
			keywordSearchColumnsList.add(tmpItem.getLabel());
		}
		
		//Transactions
		keywordSearchColumnsList.add("transactions._id");
		
		//Entity
		keywordSearchColumnsList.add("entity._id as ENTITY_ID");
		
		//Payment Methods
		keywordSearchColumnsList.add("paymethod._id as PAYMETHOD_ID");
		keywordSearchColumnsList.add("paymethod.name as PAYM_NAME");
		
		keywordSearchColumnsList.add("status.name as statusname");
		keywordSearchColumnsList.add("entityid");
		keywordSearchColumnsList.add("pr_name");
		keywordSearchColumnsList.add("entity");
		keywordSearchColumnsList.add("trandate");
		keywordSearchColumnsList.add("tranduedate");
		keywordSearchColumnsList.add("trangrossamt");
		keywordSearchColumnsList.add("tranamount");
		keywordSearchColumnsList.add("trandiscount");
		keywordSearchColumnsList.add("billaddress");		
		keywordSearchColumnsList.add("shipaddress");
		keywordSearchColumnsList.add("tranmemo");
		keywordSearchColumnsList.add("tranprocessed");
		keywordSearchColumnsList.add("trantaxamt");
		keywordSearchColumnsList.add("trantaxrate");
		keywordSearchColumnsList.add("tranid");
		keywordSearchColumnsList.add("trantype");	
		keywordSearchColumnsList.add("transtatus");

		String[] columns = keywordSearchColumnsList.toArray(new String[keywordSearchColumnsList.size()]);
		
		Cursor mCursor = getDatabase().query("transactions"
				+ " INNER JOIN entity ON (entity._id = transactions.entity) "
				+ " LEFT OUTER JOIN project pr on (pr._id=transactions.tranproject) "
				+ " LEFT OUTER JOIN paymethod on (paymethod._id=transactions.paymethod) "
				+ " LEFT OUTER JOIN status on (status._id="
				+ "transactions.transtatus) "
				+ (isEmployee ? " inner join employee e on transactions.cby = e.emp_sid " : ""), 
				columns, selection, selectionArgs, null, null, orderBy);

		// The cursor is positioned on the first row before it is returned.
		mCursor.moveToFirst();
		return mCursor;

	}

	

	/**
	 * Get the item totals for a specific item according to pre-defined criteria
	 * 
	 * @param crt The original filter set by caller
	 * @param itemId The Id of the item for which totals should be computed
	 * @param companyId The company id
	 * @return the cursor with the totals
	 */
	public Cursor getItemTotals(FilterCriteria crt, long itemId, long companyId) {
		Cursor trans = null;
		String orderBy = "";
		String filterLimit = "";
		String limit = "";
		// Alias of the transactions table used by buildFilter and the default ordering.
		String alias = "t";
		String selection = buildFilter(crt, null, alias);

		//the order and limit are not applied to the totals query
		if (crt != null) {
			String userOrderBy = crt.getSortClause();
			if (AppUtils.isNotBlank(userOrderBy)) {
				orderBy = " order by " + userOrderBy;
			} else {
				orderBy = " order by " + alias + ".trandate desc ";
			}
			
			filterLimit = crt.getMaxResult();
			if (AppUtils.isNotBlank(filterLimit)) {
				limit = filterLimit;
				if (AppUtils.isNotBlank(limit)) {
					orderBy = orderBy + " LIMIT " + limit;
				}
			}
		}
	
		//we need to exclude VENDOR types
		String transTypes = " t.trantype not in('purchaseorder', 'vendorbill', 'itemreceipt','vendorpayment') and ";
		
		//exclude transactions with status 1 or 3
		transTypes += " t.transtatus not in (1,3) and ";
		
		// Every subquery gets these conditions as well as the caller's filter. Without them,
		// vendor-side, memorized, deleted or other companies' lines would be counted in the item
		// totals.
		String itemSelection = 
				transTypes +
				" tl.item = " + itemId + " and " +
				" t.tranmemorize!=1 and " +
				" t.trancompany = " + companyId + " and " +
				" t.del!=1";
		
		//Employee filter
		String[] itemArgs = null;
		boolean isEmployee = SyncDeviceMatcher.isSpecialDevice(context);     
		if(isEmployee) {
			String empEmail = SynchManager.getRoleEmail(context);
			// A blank role email binds "-1", so the placeholder always gets a value.
			String empSid = (!AppUtils.isNotBlank(empEmail) ? "-1":empEmail);
			itemSelection += " and e.emp_sid = ?";
			// Five copies of the same id are bound because the employee condition, with its single
			// placeholder, is repeated in each of the five subqueries, and the placeholders bind
			// in order. For example, one id "x" becomes { x, x, x, x, x }.
			itemArgs = new String[] { empSid, empSid, empSid, empSid, empSid };
		}
		
		String sql="" +
				" select " +
				" (select sum(tl.quantity) " +
				" from item i " +
				" inner join transactionlines tl on i._id = tl.item " +
				" inner join transactions t on tl.parent = t._id " +
				(isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "") + 
				(AppUtils.isNotBlank(selection) ? " where " + selection + " and " : " where ") + itemSelection + ") as totalqty, " +
				" (select sum(tl.amount) " +
				" from item i " +
				" inner join transactionlines tl on i._id = tl.item " +
				" inner join transactions t on tl.parent = t._id " +
				(isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "") +
				(AppUtils.isNotBlank(selection) ? " where " + selection + " and " : " where ") + itemSelection + ") as totalamount, " +
				" (select sum(tl.taxamt + coalesce(tl.tax2amt,0)) " +
				"  from item i " +
				" inner join transactionlines tl on i._id = tl.item " +
				" inner join transactions t on tl.parent = t._id " +
				(isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "") +
				(AppUtils.isNotBlank(selection) ? " where " + selection + " and " : " where ") + itemSelection + ") as totaltaxamt, " +
				" (select sum(tl.itemcost) " +
				"  from item i " +
				" inner join transactionlines tl on i._id = tl.item " +
				" inner join transactions t on tl.parent = t._id " +
				(isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "") +
				(AppUtils.isNotBlank(selection) ? " where " + selection + " and " : " where ") + itemSelection + ") as totalcost, " +
				" (select sum(tl.amount) - (sum(tl.itemcost)) " +
				"  from item i " +
				" inner join transactionlines tl on i._id = tl.item " +
				" inner join transactions t on tl.parent = t._id " +
				(isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "") +
				(AppUtils.isNotBlank(selection) ? " where " + selection + " and " : " where ") + itemSelection + ") as totalprofit";
		
		trans = getDatabase().rawQuery(sql, itemArgs);
		
		return trans;
	}


    /** Purchase order totals (quantity, amount and tax) of an item, leaving out statuses 1 and 3 */
	public Cursor getPurchaseOrderTotals(com.obtanor.android.mobilebiz.ui.Filter filter, long item, long company ) {
        String tranFilter = "";
        //Build filters (the purchase filter, as queryPurchaseOrdersByItem)
        tranFilter = buildTransactionFilter(filter, null, "t", ".", null);
        String limit = "";
        String sortOrder = filter != null ? filter.getSortClause() : "";
        sortOrder = AppUtils.isNotBlank(sortOrder) ? " order by " + sortOrder : " order by t.trandate desc ";
        if (filter != null) {
            limit = filter.getMaxResult();
        }
        if (AppUtils.isNotBlank(limit)) {
            sortOrder = sortOrder + " LIMIT " + limit;
        }
        // The same conditions string is repeated in all three subqueries, so a change here applies
        // to quantity, amount and tax alike. tranFilter is built with alias "t", so its columns
        // come out as t.transtatus, t.trantype and so on.
        String conditions = " t.trantype in('purchaseorder') and  t.transtatus not in (1,3) and  tl.item = " + item
                + " and  t.tranmemorize!=1 and  t.trancompany = " + company + " and  t.del!=1";
        // Each subquery is a scalar SUM, so the cursor always has exactly one row. A column is
        // NULL, not 0, when no purchase order line matches.
        return(getDatabase().rawQuery(
                " select  " +
                "(select sum(tl.quantity)  " +
                "from item i  " +
                "inner join transactionlines tl on i._id = tl.item  " +
                "inner join transactions t on tl.parent = t._id "+
                ((AppUtils.isNotBlank(tranFilter) ?
                " where " + tranFilter+" and " : " where ")) +
                conditions +
                ") as totalqty,  " +
                "(select sum(tl.amount)  " +
                "from item i  " +
                "inner join transactionlines tl on i._id = tl.item  " +
                "inner join transactions t on tl.parent = t._id " +
                ((AppUtils.isNotBlank(tranFilter) ?
                " where " + tranFilter+" and " : " where ")) +
                conditions +
                ") as totalamount,  " +
                "(select sum(tl.taxamt + coalesce(tl.tax2amt,0))   " +
                "from item i  " +
                "inner join transactionlines tl on i._id = tl.item  " +
                "inner join transactions t on tl.parent = t._id " +
                ((AppUtils.isNotBlank(tranFilter) ?
                                " where " + tranFilter+" and " : " where ")) +
                conditions +
                ") as totaltaxamt " ,null));
                
    }


	/** Return the price level with its percentage, or null if it is not found */
	public IdAmount getPriceLevel(Long priceLevel) {
		// Returns null when priceLevel is null, when no row has this id, or when the row is marked
		// deleted.
		IdAmount idAmt = null;
		if (priceLevel != null) {
			Cursor cur = getDatabase()
							.query("pricelevel",
									new String[] { "_id", "pl_name", "pl_pct" },
									"_id=" + priceLevel + " and del!=1",null,null,null,null);
			if (cur.moveToFirst()){
				long id = AppUtils.getLongColumn(cur, "_id");
				String pl_name = AppUtils.getStringColumn(cur, "pl_name");
				double pl_rate = AppUtils.getDoubleColumn(cur, "pl_pct");
				idAmt = new IdAmount(id,pl_name,pl_rate);
			}
			cur.close();
		}
		return idAmt;
	}


    /**
     * Query transactions of all types except payments, with various filters
     * @param tranFilter transaction filter to apply
     * @param searchText text to look for in the main columns and the filter's search columns
     * @param company company of the transactions
     * @return Cursor with retrieved transactions
     */    

	public Cursor queryTransactions(FilterCriteria tranFilter, String searchText, long company) {
        boolean noSearchText = AppUtils.isBlank(searchText);

        String textSearch = "";
        String[] searchArgs = null;
        if (!noSearchText) {
            String likeArg = "%" + searchText + "%";
            ArrayList<String> likeArgs = new ArrayList<String>();
            textSearch = "";
            textSearch = textSearch + "(";
            //Match status name, transaction id, project name or entity id
            textSearch = textSearch + "\tstatusname LIKE ? OR ";
            textSearch = textSearch + "tranid LIKE ? OR ";
            textSearch = textSearch + "pr_name LIKE ? OR ";
            textSearch = textSearch + "entityid LIKE ? ";
            // Four parameters for the four fixed LIKE columns above. The order of likeArgs must
            // match the order of the ? marks, because searchArgs is bound by position.
            for (int i=0;i<4;i++){
                likeArgs.add(likeArg);
            }
            //Additional search columns of the filter
            String searchColumns = tranFilter.getCols();
            if (AppUtils.isNotBlank(searchColumns)){
                String[] cols = searchColumns.split(",");
                for (int i=0;i<cols.length;i++){
                    textSearch = textSearch + " OR "+cols[i]+" LIKE ? ";
                    likeArgs.add(likeArg);
                }
            }
            textSearch = textSearch + ")";
            searchArgs = likeArgs.toArray(new String[likeArgs.size()]);
        }
        Cursor outCursor = null;
            // The search clause is passed as base text, so it comes first and everything after it
            // is joined with AND.
            String tranFilter2 = buildTransactionFilter(tranFilter, textSearch, "transactions");
             tranFilter2 = tranFilter2 + (AppUtils.isNotBlank(tranFilter2) ? " AND " : tranFilter2)
                     + "trantype NOT IN ('customerpayment', 'vendorpayment' ) ";
            String conditions =  "trancompany="+ company +
                    " and tranmemorize!=1" +
                    " and transactions.del!=1";
            tranFilter2 = tranFilter2+(AppUtils.isNotBlank(tranFilter2) ?
            		" AND " + conditions : conditions);
            String order = tranFilter.getSortClause();
            order = AppUtils.isBlank(order)? "trandate desc "  : order;
            order = AppUtils.isBlank(order)? "tranno desc " : order;
            // transactions._id is a tie-breaker, so rows with the same sort value keep a fixed
            // order between queries and pages.
            order = order +  ",transactions._id desc ";
            String limit = tranFilter.getMaxResult();
            // The LIMIT rides on the ORDER BY text, which query() appends to the end of the
            // statement.
            order =  AppUtils.isNotBlank(limit) ? order + " LIMIT " + limit  : order ;
        ArrayList<String> toUse = new ArrayList<String>();
        // The labels returned here are used directly as extra column expressions, ahead of the
        // fixed columns.
        ArrayList<OptionItem> transactionStatuses = listPendingTransactions(company);
        for (OptionItem item:transactionStatuses){
        	 toUse.add(item.getLabel());
        }
        //Align with query structure below
        toUse.add("transactions._id");
        toUse.add("entity._id as ENTITY_ID");
        toUse.add("paymethod._id as PAYMETHOD_ID");
        toUse.add("paymethod.name as PAYM_NAME");
        toUse.add("status.name as statusname");
        toUse.add("entityid");
        toUse.add("pr_name");
        toUse.add("entity");
        toUse.add("trandate");
        toUse.add("tranduedate");
        toUse.add("trangrossamt");
        toUse.add("tranamount");
        toUse.add("trandiscount");
        toUse.add("billaddress");
        toUse.add("shipaddress");
        toUse.add("tranmemo");
        toUse.add("tranprocessed");
        toUse.add("trantaxamt");
        toUse.add("trantaxrate");
        toUse.add("tranid");
        toUse.add("trantype");
        toUse.add("transtatus");
        String[] toUseArray = toUse.toArray(new String[toUse.size()]);
        Cursor c = getDatabase().query(
        		"transactions" +
					" INNER JOIN entity" +
						 " ON (entity._id = transactions.entity) "+
					" LEFT OUTER JOIN project pr" +
						 " on (pr._id=transactions.tranproject) "+
					" LEFT OUTER JOIN paymethod" +
						 " on (paymethod._id=transactions.paymethod) "+
					" LEFT OUTER JOIN status" +
						 " on (status._id=transactions.transtatus) ",
                toUseArray,
                tranFilter2,
                searchArgs, null, null, order);
        // The cursor is returned positioned on its first row. The caller owns it and must close
        // it.
        c.moveToFirst();
        outCursor = c;
        return outCursor;                         
    }


    /** Apply templates of the given type in the company's template language, if one is set */
    public boolean applyTemplates(Context context, CompanySettings settings, String templateType){
        boolean applied = false;
        String lang = settings.getSetting("co_tpl_lang");
        if (AppUtils.isNotBlank(lang)){
            applied = true;
            try{
                // Every template step runs in one database transaction. If any step throws,
                // endTransaction in the finally block rolls back all of them, and the exception
                // propagates.
                getDatabase().beginTransaction();
                // "all" runs every group below. Unknown types change nothing but still return true
                // when a language is set.
                if (templateType.equals("emailsms") || templateType.equals("all")){
                    //Add the default email templates if missing
                    if (!hasEmailTemplate(settings, 1, lang)){
                        CompanyDefaults.addEmailTemplates(context, getDatabase(),""+settings.getUserId(), true);
                    }
                    hasEmailTemplate(settings, 3, lang);
                }
                if (templateType.equals("totals") || templateType.equals("all")){
                    //Totals
                    createTotalsTemplate(context, settings, "q");
                    createTotalsTemplate(context, settings, "o");
                    createTotalsTemplate(context, settings, "i");
                    createTotalsTemplate(context, settings, "c");
                    createTotalsTemplate(context, settings, "p");
                }
                if (templateType.equals("columns") || templateType.equals("all")){
                    //Main columns used
                    String[] types = {"q", "o", "i", "c"};
                    for (int i=0; i < types.length; i++){
                        String type = types[i];
                        String prefHeaders =  "tpl_col_headers_"+ type;
                        String prefValues = "tpl_col_values_"+ type;
                        //Save defaults
                        savePreference(settings.getUserId(), prefHeaders);
                        savePreference(settings.getUserId(), prefValues);

                    }
                }
                if (templateType.equals("statement") || templateType.equals("all")){
                    //Update statement templates
                    createStatementTemplates(context, settings, true);
                }
                getDatabase().setTransactionSuccessful();
            }finally{
                getDatabase().endTransaction();
            }
        }
        return applied;
    }


    public void setTemplateLanguage(CompanySettings company, String displayName, boolean force){
        // Nothing happens when displayName equals the date locale, unless force is set.
        if (displayName != null && (force || !displayName.equals(company.getDateLocale()))){
            boolean synchRequired = false;
            String value = AppUtils.getLanguageCode(displayName);
            if (AppUtils.isNotBlank(value)){
                synchRequired = true;
                hasName(company.getUserId(), "co_tpl_lang", value);
            }
            //Apply all templates in the new language
            if (synchRequired){
                // Settings are fetched again because applyTemplates reads co_tpl_lang from the
                // settings object it receives.
                CompanySettings settings = getCompany(company.getUserId());
                applyTemplates(context, settings, "all");
            }
        }
    }

    public Cursor getAttachments(long transactionId, String transactionType) {
		Cursor cur = getDatabase()
							.query("attachments",
									new String[] {"_id", "at_company", "at_refid", "at_reftype", "at_desc", "at_ispublic", "at_path", "at_position"},
									"(at_refid in (0) OR at_refid='') and at_reftype=? and del!=1", new String[]{transactionType},null,null,"at_refid asc,at_position,_id");
		// Positioned on the first row; the caller closes the cursor.
		cur.moveToFirst();
		return cur;
	}


    public long findEntityIdByExternalId(long company, String entityExternalId, String entityType){
        // 0 means no live entity in this company has the external id.
        long entityId = 0;
        Cursor cursor = getDatabase().query("entity",
                new String[] { "_id"},
                "entitycompany="+company+" and entityexternalid=? and del!=1",
                new String[]{entityExternalId},null,null,null);
        if (cursor.moveToFirst()){
            entityId = AppUtils.getLongColumn(cursor, "_id");
        }
        cursor.close();
        return entityId;

    }


    public Cursor getEmployee(String employeeId) {
        Cursor c = getDatabase().query("employee",
                new String[]{"_id", "emp_fname", "emp_lname", "emp_empid", "emp_email"},
                "_id=? and del!=1", new String[]{employeeId}, null, null, null);
        // Positioned on the first row; the caller closes the cursor.
        c.moveToFirst();

        return c;
    }

    /** Insert project */
	public long insertProject(ContentValues values, long company) {
        // The row is stamped and normalized before the insert. The return value is the new row id,
        // or -1 when the insert fails.
        stampUser("project", values);
        normalizeProjectValues(values);
		return getDatabase().insert("project", null, values);
	}

	/** Count items */
	public long countItems(ReportParams filter, long company) {
		long numRecords = 0;
		try {
			Cursor cursor;
			String viewColumns = AppUtils.joinItemNames2(this, company);
			String[] itemCols = viewColumns.split(",");		
			String noFilter = "";
			String itemNameCol = "";
			// Blank names are skipped. For example, "a,,b" becomes "i.a,i.b".
			for (int j=0;itemCols != null && j< itemCols.length;j++){
				String colName= itemCols[j];
				if (AppUtils.isNotBlank(colName)){
					itemNameCol += (AppUtils.isNotBlank(itemNameCol) ? "," : "") + "i."+colName;
				}
			}
			//Filter
			String filterStr = buildItemFilter(filter, null, "i");
			filterStr = filterStr + (AppUtils.isNotBlank(filterStr) ? " and " : " ") + " i.del!=1 ";
			filterStr = filterStr + (!AppUtils.isNotBlank(filterStr) ? " " : " and ") + " i.itemcompany="+company;
			// filter must be non-null here, because getSortClause is called before any null check.
			String order = filter.getSortClause();
				order = (AppUtils.isNotBlank(order) ? " order by " + order : "");
			String limit = filter !=null ? filter.getMaxResult() : ""; 
				limit = AppUtils.isNotBlank(limit) ? order + " LIMIT "+limit : order ;
			// count(*) wraps the same select the item list uses. The LIMIT sits inside the
			// subquery, so the count never exceeds the limit.
			String sql =
				"select count(*) as totalrecords from ("+
					" select "+  
					"   i.itemid,"+
					"    'item' as itemtypename,"+ 
					"    c.name as categoryname,"+
					"    coalesce (i.onhand, 0) as onhand,"+
					"    coalesce (i.availableqty, 0) as availableqty,"+
					"    i._id as item_id,"+
					"    i.retailprice,"+
					"    i.pricingunit,"+
					"    i.purchaseprice,"+
					"    i.barcode,"+
					"    i.description,"+
					"    i.istaxable,"+
					"    t.name as taxcodename " +
					((AppUtils.isNotBlank(itemNameCol) ? "," + itemNameCol : "")) +
					
					" from item i " + 
					"    left outer join taxcode t on t._id=i.itemtaxcode " +
					"   left outer join category c on c._id=i.category " +
					(AppUtils.isNotBlank(filterStr) ? 
						" where "+filterStr : 
						noFilter)+
					limit+
				")";
					cursor = getDatabase().rawQuery(sql,null);						
			if (cursor.moveToFirst()){
				numRecords = AppUtils.getLongColumn(cursor, "totalrecords");
			}
			cursor.close();
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return numRecords;
	}


    /** Builds a standard filter for transactions and entities from a record, starting with base text and using provided alias.
     * @param alias 	  - By default (no alias supplied) we use the transaction column names as is and can extend to other entities
     */
    private  String buildFilter(FilterCriteria rec, String baseText, String alias) {
        // "." joins the alias to the column, and null means no column overrides.
        return(buildFilterWithColumns(rec, baseText, alias, ".",null));
    }


    /** Builds filters specific to a FilterCriteria but column delimiter can be supplied
     *
     * @param colOverrides   - override default columns with provided column names by attribute name
     */
    private  String buildFilterWithColumns(FilterCriteria rec,
                                           String baseText,
                                           String alias,
                                           String colDelimiter,
                                           Map<String,String> colOverrides){
        String statusIds="", transactionTypes="", excludeIds ="", entityIds, itemIds="", createdBy;
        ArrayList<Date[]> tranDateRanges = null, dueDateRanges =null;
        String processed="";
        if (rec == null)
            return "";
        // Alias "t" with delimiter "." gives the prefix "t."; a blank alias leaves columns
        // unqualified.
        String aliasValue = AppUtils.isBlank(alias) ? "" : AppUtils.trimOrEmpty(alias)+AppUtils.trimOrEmpty(colDelimiter);
        String input = "";
        if (AppUtils.isNotBlank(baseText))
            input = baseText;
        statusIds = rec.getStatus();//e.g. '1,2'

        transactionTypes = rec.getQuotedTypes();
        //Default to these types
        transactionTypes = transactionTypes == null || transactionTypes.equals("") ? "'invoice','cashsale','salesorder','estimate'" : transactionTypes;

        tranDateRanges = rec.getTranDateRanges(); //List of date ranges of date(trandate) in (...,...)
        dueDateRanges = rec.getDueDateRanges(); //List of date ranges of date(tranduedate) in (...,...)
        entityIds = rec.getCustomer(); // A list of entity ids
        itemIds = rec.getItem(); // A list of item ids
        processed = rec.getProcessed(); // "true" or "false"
        excludeIds = rec.getTranExclude();
        createdBy = rec.getUser();

        String tranStatusColumn = "transtatus";
        if (colOverrides != null && colOverrides.get("transtatus") != null){
            tranStatusColumn = colOverrides.get("transtatus");
        }
        String tranTypeColumn = "trantype";
        if (colOverrides != null && colOverrides.get("trantype") != null){
            tranTypeColumn = colOverrides.get("trantype");
        }
        String entityColumn = "entity";
        if (colOverrides != null && colOverrides.get("entity") != null){
            entityColumn = colOverrides.get("entity");
        }
        String tranProcessedColumn = "tranprocessed";
        if (colOverrides != null && colOverrides.get("tranprocessed") != null){
            tranProcessedColumn = colOverrides.get("tranprocessed");
        }
        // Override maps are keyed by the default column name; a null map or a missing key keeps
        // the default.
        String tranDateColumn = colOverrides != null && colOverrides.get("trandate") != null
                ? colOverrides.get("trandate") : "trandate";
        String tranDueDateColumn = colOverrides != null && colOverrides.get("tranduedate") != null
                ? colOverrides.get("tranduedate") : "tranduedate";

        if (AppUtils.isNotBlank(statusIds)){
            input = input+(AppUtils.isNotBlank(input) ? " AND " : input)
                    + aliasValue + tranStatusColumn +  " IN ("+ statusIds + ") ";
        }

        if (AppUtils.isNotBlank(transactionTypes)){
            input = input+(AppUtils.isNotBlank(input) ? " AND " : input)
                    + aliasValue + tranTypeColumn +  " IN ("+ transactionTypes + ") ";
        }
        if (AppUtils.isNotBlank(entityIds)) {
            input = input + (AppUtils.isNotBlank(input) ? " AND " : input)+ aliasValue
                    + entityColumn +
                    " IN ("+ entityIds + ") ";
        }
        // Item ids always use "i._id", whatever the alias, so the query must join item as i.
        if (AppUtils.isNotBlank(itemIds)) {
            input = input + (AppUtils.isNotBlank(input) ? " AND " : input)+ "i._id" +
                    " IN ("+ itemIds + ") ";
        }
        if (AppUtils.isNotBlank(processed)){
            // Only "true" (case-insensitive) maps to 1; any other non-blank text maps to 0.
            int isProcessed = Boolean.valueOf(processed) ? 1 : 0;
            input = input+(AppUtils.isNotBlank(input) ? " AND " : input)+ aliasValue + tranProcessedColumn + "=";
            AppUtils.booleanToInt(isProcessed != 0);
            input = input+ isProcessed +" ";
        }
        // Without an alias, cby falls back to the "t." prefix, so the query must still alias
        // transactions as t.
        if (AppUtils.isNotBlank(createdBy)){
            if (AppUtils.isNotBlank(aliasValue)) {
                input = input + (AppUtils.isNotBlank(input) ? " AND " : input)+ aliasValue +
                        "cby IN ("+ createdBy + ") ";
            }else{
                input = input + (AppUtils.isNotBlank(input) ? " AND " : input)+ "t." +
                        "cby IN ("+ createdBy + ") ";
            }
        }
        // Excluded ids always use "transactions._id", whatever the alias.
        if (AppUtils.isNotBlank(excludeIds)){
            input = input + (AppUtils.isNotBlank(input) ? " AND " : input)+ "transactions._id" +
                    " NOT IN ("+ excludeIds + ") ";
        }
         
         // Several ranges are ANDed, so a row must fall inside every range. Bounds are inclusive
         // by calendar day; for example, 2-5 and 4-9 together match only days 4 to 5.
         if (tranDateRanges != null && !tranDateRanges.isEmpty()){
        	for (Date[] range : tranDateRanges) {
				Date[] value = range;
				Date fromDate = value[0];
				Date toDate = value[1];
				input = input+ (AppUtils.isNotBlank(input) ? " AND " : input);
				input = input+ " ( date("+aliasValue + tranDateColumn + ") between date('"
				+AppUtils.formatDate(fromDate)+"') and date('"
				+AppUtils.formatDate(toDate)+"') ) ";
				
			}
         }

        if (dueDateRanges != null && !dueDateRanges.isEmpty()){
            for (Date[] range : dueDateRanges) {
                Date[] value = range;
                Date fromDate = value[0];
                Date toDate = value[1];
                input = input+ (AppUtils.isNotBlank(input) ? " AND " : input);
                input = input+ " ( date("+aliasValue +tranDueDateColumn+ ") between date('"
                        +AppUtils.formatDate(fromDate)+"') and date('"
                        +AppUtils.formatDate(toDate)+"') ) ";

            }
        }
		return input;
	}


    /** Memorized entries of a company with a next date, optionally limited to actions and a date range */
    public Cursor getMemorizeSchedules(long company, Date fromDate, Date toDate, int[] actions) {

        AppUtils.truncateDateToDay(fromDate);
        AppUtils.truncateDateToDay(toDate);

        //Actions
        String actionsIn = actions != null ? AppUtils.joinInts(actions,",") : null;

        // Action 2 and frequency 1 are always excluded, even when listed in actions. The date
        // range applies only when both dates are given.
        String selection = "mem_co=" + company+" and "+
                (actionsIn != null ? "mem_action in(" + actionsIn + ") and " : " ")+
                "mem_action not in(" + 2 + ") and "+
                "mem_freq not in(" + 1 + ") and "+
                //Only entries with a next date
                "mem_nextdate is not null "+
                ((fromDate != null && toDate != null) ? "and  date(mem_nextdate) between "+
                "   date('"+AppUtils.formatDate(fromDate)+"') and "+
                "   date('"+AppUtils.formatDate(toDate)+"')" : "")
                + " and del!=1";
        Cursor cur = getDatabase().query(
                "memorize",
                new String[]{"_id"
                        ,"mem_freq"
                        ,"mem_action"
                        ,"mem_nextdate"
                        ,"mem_name"
                        ,"mem_refid"
                        ,"mem_reftype"
                },
                selection,null,null,null, null);
        return(cur);
    }


    /** Get history of processed recurring transactions, newest first */
    public Cursor getMemorizeLog(CompanySettings company, Date fromDate, Date toDate) {
        boolean whereInclude = false;
        String selection = "";
        String searchEmployeeId = "";
        String cols[] = new String[]{"t._id", "s.name as statusname", "t.datecreated", "trandate",
                "trantype", "tranprocessed", "tranid", "tranamount", "entityid", "tranduedate"};

        selection = "meml_co="+company.getUserId()+" ";
        whereInclude = (fromDate != null && toDate != null) ? true : false;
        // datecreated holds epoch milliseconds; the range compares local calendar days.
        selection = selection +
                ((whereInclude) ? " and date(t.datecreated/1000, 'unixepoch', 'localtime') between "
                + "   date(?) and date(?)" : "");
        String[] selectionArgs = whereInclude
                ? new String[] { AppUtils.formatDate(fromDate), AppUtils.formatDate(toDate) } : null;
        selection = selection + " and t.del!=1";
        // On a special device, logs are limited to the employee matched by role email. A blank
        // email becomes -1, which matches no employee. The employee join below is added only in
        // that case, because the selection refers to e.
        boolean isSpecialDevice = SyncDeviceMatcher.isSpecialDevice(context);
        if (isSpecialDevice){
            searchEmployeeId = SynchManager.getRoleEmail(context);
            selection = selection + " and e.emp_sid = "+(!AppUtils.isNotBlank(searchEmployeeId) ? "-1" : searchEmployeeId);
        }
        String tables = "memorizelog ml "+
                " inner join transactions t on t._id=ml.meml_refid"+
                " inner join entity c on c._id=t.entity"+
                " inner join status s on s._id=t.transtatus"+

                (isSpecialDevice ?
                        " inner join employee e on t.cby = e.emp_sid " :
                        "");


        Cursor cur = getDatabase().query(
                tables,
                cols,
                selection,selectionArgs,null,null, "t.datecreated desc, t._id desc");
        return(cur);
    }


    /**
     * Creates the document of a recurring schedule now and moves the schedule to its next date.
     */
    public long getTotalsForRecord(CompanySettings company, long memorizeId) {
        // Returns 0 when no memorize row has this id.
        Cursor mem = queryMemorize(memorizeId);
        long tranId = 0;
        if (mem.moveToFirst()){
           tranId = createFromRecurring(company, mem, true);
        }
        return(tranId);
    }


    private long exportCategories(long cutoffDate, HashMap<String,String> lookups, long cntr, JSONArray items, FileWriter writer) {
        String tbl = "category cat left outer join company c on c._id=cat.catcompany";

        Cursor cur = getDatabase().query(
                tbl,
                new String[]{"cat.*", "c.co_name as co_name", "c.co_sid as co_sid"},
                "cat.lastupdated>" +cutoffDate,null,null,null,
                "_id asc");
        // Rows are counted only when there is no writer. cutoffDate is exclusive, so a row whose
        // lastupdated equals it is not exported.
        if (writer == null){
            cntr = SynchManager.cursorCountPlus(cur, cntr);
        }
        JSONObject obj = cursorToJson("category", cur, new String[]{"catcompany"}, new String[]{"co_name|co_sid"},lookups);
        if (obj != null){
            items.put(obj);
        }
        return(cntr);
    }


    private long exportEntities(long cutoffDate, HashMap<String, String> lookups, long cntr, JSONArray items, FileWriter writer, ArrayList<Long> companyIds) {
        ArrayList<String> customEntityFilters = new ArrayList<String>();
        for (int i=0;i<companyIds.size();i++){
            ArrayList<OptionItem> opts = listCustomersAndVendors(companyIds.get(i).longValue());
            for (OptionItem opt : opts){
                customEntityFilters.add(opt.getLabel());
            }
        }
        // Column names come from the table definition, so they are known even when entity has no
        // rows.
        Cursor testCur = getDatabase().rawQuery("select * from entity limit 1", null);
        String[] entCols = testCur.getColumnNames();
        ArrayList<String> cols = new ArrayList<String>();
        //Custom entity columns only when used by one of the companies
        for (int j=0;j<entCols.length;j++){
            if (!entCols[j].startsWith("custentity")){
                cols.add("p."+entCols[j]);
            }else{
                if (customEntityFilters.contains(entCols[j])){
                    cols.add("p."+entCols[j]);
                }
            }
        }
        testCur.close();
        cols.add("tx.name as tax_name");
        cols.add("tx.datecreated as tax_cdate");
        cols.add("tx.tax_sid as tax_sid");
        cols.add("t.t_name as term_name");
        cols.add("t.datecreated as term_cdate");
        cols.add("t.t_sid as term_sid");
        cols.add("c.co_name as co_name");
        cols.add("c.co_sid as co_sid");
        String tbl = "entity p "
                + " left outer join company c on c._id=p.entitycompany"
                + " left outer join taxcode tx on tx._id=p.taxcode"
                + " left outer join terms t on t._id=p.terms";

        Cursor cur = getDatabase().query(
                tbl,
                cols.toArray(new String[cols.size()]),
                "p.lastupdated>" + cutoffDate, null, null, null,
                "p._id asc");
        if (writer == null){
            cntr = SynchManager.cursorCountPlus(cur, cntr);
        }
        // The second and third arrays pair up by index: entitycompany uses co_name|co_sid, taxcode
        // uses tax_name,tax_cdate|tax_sid, and terms uses term_name,term_cdate|term_sid.
        // Reordering one array without the other mismatches the lookups.
        JSONObject obj = cursorToJson("entity", cur, new String[]{"entitycompany", "taxcode", "terms"},
                new String[]{"co_name|co_sid",
                        "tax_name,tax_cdate|tax_sid",
                        "term_name,term_cdate|term_sid"},
                lookups);
        if (obj != null){
            items.put(obj);
        }
        customEntityFilters.clear();
        cols.clear();
        cur.close();
        return(cntr);
    }


    private String buildTransactionFilter(
			FilterCriteria criteria, String baseText, String alias) {
    	return(buildFilterWithColumns(criteria, baseText, alias, ".", null));
	}

    private String buildTransactionFilter(Filter filter, String filterCondition, String tableName, String separator, Map<String, String> columns){
        String result = "";
        if (filter == null)
            return result;
        String table = (AppUtils.isBlank(tableName)? "":(AppUtils.trimOrEmpty(tableName)+ AppUtils.trimOrEmpty(separator)));
        if(AppUtils.isNotBlank(filterCondition))
            result = filterCondition;

        String ids = filter.getStatus();
        ArrayList<Date[]> dates = filter.getTranDateRanges();
        ArrayList<Date[]> duedates = filter.getDueDateRanges();
        String entities = filter.getVendor();
        String items = filter.getItem();
        String processStatus = filter.getProcessed();
        String excludedIds = filter.getTranExclude();
        String userids = filter.getUser();

        String transStatus = "transtatus";
        if(columns != null && columns.get("transtatus")!= null)
            transStatus = columns.get("transtatus");

        String transType = "trantype";
        if(columns != null && columns.get("trantype")!= null)
            transType = columns.get("trantype");

        String transEntity = "entity";
        if(columns != null && columns.get("entity")!= null)
            transEntity = columns.get("entity");

        String transProcessed = "tranprocessed";
        if(columns != null && columns.get("tranprocessed")!= null)
            transProcessed = columns.get("tranprocessed");

        String tranDate = "trandate";
        if(columns != null && columns.get("trandate")!= null)
            tranDate = columns.get("trandate");

        String tranDueDate = "tranduedate";
        if(columns != null && columns.get("tranduedate")!= null)
            tranDueDate = columns.get("tranduedate");


        // each clause is joined to the ones before it with AND
        if (AppUtils.isNotBlank(ids)) {
            result += (AppUtils.isNotBlank(result)? " AND ":result) + table + transStatus + " IN (" + ids + ") ";
        }
        String trantype = "'purchaseorder'";
        if(AppUtils.isNotBlank(trantype)){
            result += (AppUtils.isNotBlank(result)? " AND ":result) + table + transType + " IN (" + trantype + ") ";
        }
        if (AppUtils.isNotBlank(entities)) {
            result += (AppUtils.isNotBlank(result)? " AND ":result) + table + transEntity + " IN (" + entities + ") ";
        }
        if (AppUtils.isNotBlank(items)) {
            result += (AppUtils.isNotBlank(result)? " AND ":result) + "i._id IN (" + items + ") ";
        }
        if (AppUtils.isNotBlank(processStatus)) {
            boolean checked = Boolean.valueOf(processStatus);
            result += (AppUtils.isNotBlank(result)? " AND ":result) +
                    table + transProcessed + "=" + AppUtils.booleanToInt(checked) + " ";
        }
        if (AppUtils.isNotBlank(userids)){
            if(AppUtils.isNotBlank(table))
                result += (AppUtils.isNotBlank(result)? " AND ":result) + table + "cby" +
                    " IN (" + userids + ") ";
            else
                result += (AppUtils.isNotBlank(result)? " AND ":result) +
                        "t.cby" +
                        " IN (" + userids + ") ";
        }
        //exclude transactionids
        if (AppUtils.isNotBlank(excludedIds)) {
            result += (AppUtils.isNotBlank(result)? " AND ":result) + "transactions._id NOT IN (" + excludedIds + ") ";
        }

        if(dates != null && !dates.isEmpty()){
            for (Date[] date: dates) {
                Date startDate = date[0];
                Date endDate = date[1];
                result += (AppUtils.isNotBlank(result)? " AND ":result) +
                        " ( date("+ table + tranDate +") between date('"+AppUtils.formatDate(startDate)+"') and date('"+AppUtils.formatDate(endDate)+"') ) ";
            }

        }
        if(duedates != null && !duedates.isEmpty()){
            for (Date[] date: duedates) {
                Date startDate = date[0];
                Date endDate = date[1];
                result += (AppUtils.isNotBlank(result)? " AND ":result) +
                        " ( date("+table + tranDueDate +") between date('"+AppUtils.formatDate(startDate)+"') and date('"+AppUtils.formatDate(endDate)+"') ) ";
            }

        }

        return result;
    }


    public boolean updateItemQuantity(long companyId, long rowId, double qty) {
        ContentValues values = new ContentValues();

        values.put("_id", rowId);
        values.put("availableqty", qty);
        values.put("onhand", qty);
        stampUser("item", values);

        return getDatabase().update("item",
                values, "_id=" + rowId, null)>0;
    }


    public Cursor querySalesByCustomer(long companyId, TransactionFilter reportParams) {
        String where = "";

        where = buildFilter(reportParams, null, "t");

        where += " and t.del <> 1 ";

        where += " and t.tranmemorize <> 1";

        where += " and t.trancompany = " + companyId;

        String andWhere = "";
        boolean specialDevice = SyncDeviceMatcher.isSpecialDevice(context);
        if (specialDevice) {
            String employeeEmail = SynchManager
                    .getRoleEmail(context);
            andWhere = " and e.emp_sid = "
                    + (AppUtils.isNotBlank(employeeEmail) ? employeeEmail
                    : "-1");
        }
        String query =
                " select " +
                " \te1.entityid as customer, " +
                " \te1._id as customerid, " +
                " \tSUM( round(t.tranamount, "+ 2 +") ) as total_sales, " +
                " \tSUM(CASE WHEN date(t.tranduedate) > date('now', '-1 day') THEN round(coalesce(t.tranamount,0),"+ 2 +") ELSE 0 END) as days0_sales, " +
                "  \tSUM(CASE WHEN date(t.tranduedate) between date('now', '-30 day') and date('now', '-1 day') THEN round(coalesce(t.tranamount,0),"+ 2 +") ELSE 0 END) as days30_sales, " +
                " \tSUM(CASE WHEN date(t.tranduedate) between date('now', '-60 day') and date('now', '-31 day') THEN round(coalesce(t.tranamount,0),"+ 2 +") ELSE 0 END) as days60_sales, " +
                " \tSUM(CASE WHEN date(t.tranduedate) between date('now', '-90 day') and date('now', '-61 day') THEN round(coalesce(t.tranamount,0),"+ 2 +") ELSE 0 END) as days90_sales, " +
                " \tSUM(CASE WHEN date(t.tranduedate) < date('now', '-90 day') THEN round(coalesce(t.tranamount,0),"+ 2 +") ELSE 0 END) AS dayspast90_sales " +

                " from transactions as t " +
                " \tinner join entity as e1 " +
                " \t\ton e1._id = t.entity " +
                (specialDevice ?
                        " inner join employee e on t.cby = e.emp_sid " : "") +
                " where  " + where + andWhere +
                " group by t.entity ";

        String sortOrder = reportParams.getSortClause();
        // only a sort on the customer column adds an ORDER BY
        if(sortOrder.contains("customer")){
            sortOrder = sortOrder.replace("customer", "LOWER(customer)");
            query += " order by " + sortOrder;
        }
        return getDatabase().rawQuery(query, null);
    }


    public Cursor queryQuarterlySales(String year, long companyId, String statusIds) {
        String where = " t.del <> 1 ";
        where += " and t.trancompany = " + companyId;
        where += " and t.transtatus in (" + statusIds + ") ";
        where += " and t.tranmemorize != 1";
        where += "  and t.trantype in ('invoice', 'cashsale') ";
        String andWhere = "";
        boolean specialDevice = SyncDeviceMatcher.isSpecialDevice(context);
        if (specialDevice) {
            String employeeEmail = SynchManager
                    .getRoleEmail(context);
            andWhere = " and e.emp_sid = "
                    + (AppUtils.isNotBlank(employeeEmail) ? employeeEmail
                    : "-1");
            where += andWhere;
        }
        String query =
                " select " +
                        "\tcount(t._id) as totalcount, " +
                        "\tsum( round(t.tranamount, "+ 2 +") ) as totalamt, " +
                        "\tsum( round(t.trantaxamt, "+ 2 +") ) + sum(round(t.trantax2amt, " + 2 + ")) as totaltax, " +
                        "\tsum( round(t.tranamount, "+ 2 +") ) - sum(round(t.trancost, " + 2 + ")) as grossprofit, " +
                        "\tsum( round(t.trancost,"+ 2 +")) as totalcost, " +
                        "\tstrftime('%Y', t.trandate) as year, " +
                        " \t(case " +
                        "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 1 and 3 then 1 " +
                        "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 4 and 6 THEN 2 " +
                        "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 7 and 9 THEN 3 " +
                        "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter, " +
                        "\t\tstrftime('%m', t.trandate) as month, " +
                        "\t\tstrftime('%W', t.trandate) as week, " +
                        "\t\tstrftime('%d', t.trandate) as day " +
                        " from transactions t " + (specialDevice ?
                " inner join employee e on t.cby = e.emp_sid " : "") +
                " where " + where +
                " group by year, quarter " +
                (year != null ? ("" + (AppUtils.isBlank("")?" having ":" and ") + " cast(year as integer)=cast(? as integer) ") : "");
        query += " order by quarter asc ";
        return getDatabase().rawQuery(query, year != null ? new String[] { year } : null);
    }

    private String buildItemFilter(ReportParams params, String filterCondition, String tableName){
        return buildItemFilter(params, filterCondition, tableName, ".", null);
    }


    private String buildItemFilter(ReportParams params, String filterCondition, String tableName, String separator, Map<String, String> columns){
        String result = "";
        if (params == null)
            return result;
        String table = (AppUtils.isBlank(tableName)? "":(AppUtils.trimOrEmpty(tableName)+ AppUtils.trimOrEmpty(separator)));
        if(AppUtils.isNotBlank(filterCondition))
            result = filterCondition;
        String itemTypes = params.getItemType();
        String categories = params.getCategoryName();
        String isTaxableCheckStr = params.getTaxable();
        String isInactiveCheckStr = params.getInactive();
        String cumString = params.getTaxCodeName();
        String onHandSign = params.getOnhandCompare();
        String forSaleSign = params.getAvailableCompare();



        if (AppUtils.isNotBlank(categories)) {
            result += (AppUtils.isNotBlank(result)? " AND ":result) + table + "category" + " IN (" + categories + ") ";
        }
        if (AppUtils.isNotBlank(itemTypes)) {
            result += (AppUtils.isNotBlank(result)? " AND ":result) + table + "itemtype" + " IN (" + itemTypes + ") ";
        }
        if (AppUtils.isNotBlank(isTaxableCheckStr)) {
            boolean checked = Boolean.valueOf(isTaxableCheckStr);

            result += (AppUtils.isNotBlank(result)? " AND ":result) +
                    table + "istaxable" + "=" + AppUtils.booleanToInt(checked) + " ";
        }
        if (AppUtils.isNotBlank(isInactiveCheckStr)) {
            boolean checked = Boolean.valueOf(isInactiveCheckStr);

            result += (AppUtils.isNotBlank(result)? " AND ":result) +
                    table + "isinactive" + "=" + AppUtils.booleanToInt(checked) + " ";
        }
        if (AppUtils.isNotBlank(cumString)) {
            result += (AppUtils.isNotBlank(result)? " AND ":result) + table + "itemtaxcode" + " IN (" + cumString + ") ";
        }
        if (AppUtils.isNotBlank(onHandSign)) {
            result += (AppUtils.isNotBlank(result)? " AND ":result) + " (case when length(coalesce("+table+"onhand"+",0))==0 then 0 else coalesce("+table+"onhand"+",0) end) " + onHandSign;
        }
        if (AppUtils.isNotBlank(forSaleSign)) {
            result += (AppUtils.isNotBlank(result)? " AND ":result) + " (case when length(coalesce("+table+ "availableqty"+",0))==0 then 0 else coalesce("+table+"availableqty"+",0) end) " + forSaleSign;
        }


        //exclude deleted
        result += (AppUtils.isNotBlank(result)? " AND ":result) + table + "del" + "!=" + 1;

        return result;
    }


	public Cursor queryMonthlySales(String quarter, String year, long companyId, String statusIds) {
        String where = " t.del <> 1 ";
		where += " and t.trancompany = " + companyId;
        where += " and t.transtatus in (" + statusIds + ") ";
        where += " and t.tranmemorize != 1";
        where += "  and t.trantype in ('invoice', 'cashsale') ";
        String andWhere = "";
        boolean specialDevice = SyncDeviceMatcher.isSpecialDevice(context);
        if (specialDevice) {
            String employeeEmail = SynchManager
                    .getRoleEmail(context);
            andWhere = " and e.emp_sid = "
                    + (AppUtils.isNotBlank(employeeEmail) ? employeeEmail
                    : "-1");
            where += andWhere;
        }
        ArrayList<String> havingArgs = new ArrayList<String>();
        String having = (year != null ? ("" + (AppUtils.isBlank("")?" having ":" and ") + " cast(year as integer)=cast(? as integer) ") : "");
        if (year != null)
            havingArgs.add(year);
        if (quarter != null) {
            having = having + (!AppUtils.isBlank(having)?" and ":" having ") + " cast(quarter as integer)=cast(? as integer) ";
            havingArgs.add(quarter);
        }
        String query =
                " select " +
                        "\tcount(t._id) as totalcount, " +
                        "\tsum( round(t.tranamount, "+ 2 +") ) as totalamt, " +
                        "\tsum( round(t.trantaxamt,"+ 2 +") ) + sum(round(t.trantax2amt, " + 2 + ")) as totaltax, " +
                        "\tstrftime('%Y', t.trandate) as year, " +
                        " \t(case " +
                        "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 1 and 3 then 1 " +
                        "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 4 and 6 THEN 2 " +
                        "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 7 and 9 THEN 3 " +
                        "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter, " +
                        "\t\tcast(strftime('%m', t.trandate) as integer) as month " +
                        " from transactions t " + (specialDevice ?
                        " inner join employee e on t.cby = e.emp_sid " : "") +
                " where " + where +
                " group by year, month " +
                having;
        query += " order by month asc ";
        return getDatabase().rawQuery(query,
                havingArgs.isEmpty() ? null : havingArgs.toArray(new String[havingArgs.size()]));
	}


    private Cursor getTransactionRow(long rowId, String[] projection) {
        Cursor cursor = getDatabase().query("transactions",
                projection, "_id=" + rowId + " and del!=1",
                null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }



    public boolean updateTransaction(CompanySettings companySettings, ContentValues editedTransactionValues, long editedTransactionId) {
        createCustomerPayment(editedTransactionValues, editedTransactionId);
        return updateTransaction(companySettings, editedTransactionValues);
    }

    private void addTransactionRow(ContentValues table, ArrayList<ContentValues> transactionlines, CompanySettings settings) {

        table.put("trancompany", settings.getUserId());
        computeDueDate(table);
        stampUser("transactions", table);
        setDefaultStatuses(table, settings);
        checkTransactionType(table, settings);
    }


    public ArrayList<Integer> getStatusIdsByType(long companyId, int[] statusTypes) {
        ArrayList<Integer> statuses = new ArrayList<Integer>();
        String values = "";
        for (int i = 0; i < statusTypes.length; i++) {
            int value = statusTypes[i];
            values += ((i>0)? ("," + value) :value);
        }

        Cursor cursor = getDatabase().query("status",
                new String[] { "_id", "name" },
                "type in ("+values+") and statcompany=" + companyId + " and del!=1",
                null, null, null, null);
        if (cursor.moveToFirst()) {
            int length = cursor.getCount();
            for (int i = 0; i < length; i++) {
                cursor.moveToPosition(i);
                statuses.add(cursor.getInt(cursor.getColumnIndex("_id")));
            }
        }
        cursor.close();
        return statuses;
    }

    public String getStatusName(int statusId){
        Cursor cursor = getDatabase().query("status",
                new String[] { "_id", "name" },
                "_id=" + statusId + " and del!=1",
                null, null, null, null);
        String name = "";
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        return name;
    }

    public Cursor getStatusRow(Long statusId) {
        Cursor cursor = getDatabase().query("status",
                new String[] { "_id", "name", "probability", "type", "issystem" },
                "_id=" + statusId + " and del!=1", null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    public boolean saveTransaction(ContentValues values, Boolean updateTranNumber, CompanySettings settings) {
        boolean retval = false;
        try {
            getDatabase().beginTransaction();
            //the entity is also written to customer payments linked to this tran

            Long id = values.getAsLong("_id");

            String entityId = values.getAsString("entity");

            applyTaxFields(settings, values);

            long tranId = getDatabase().update("transactions", values,
                    "_id=" + id, null);
            if(tranId > 0)
                retval = true;

            if(retval && updateTranNumber) {
                Long tranNo = values.getAsLong("tranno");
                updateTranNumber(values.getAsString("trantype"), settings, tranNo);
            }

            if (retval){
                updateLinkedPaymentEntity(id, entityId);
            }

            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }
        return retval;
    }


    private void updateLinkedPaymentEntity(Long transactionId, String entityId) {
        if(AppUtils.isNotBlank(entityId)){
            ContentValues values = new ContentValues();
            values.put("entity", entityId);
            getDatabase().update("transactions", values,
                    "linkid=? and trantype=?",
                    new String[]{""+transactionId, "customerpayment"});
        }
    }


    public long insertTransaction(CompanySettings companySettings, ContentValues values, Boolean updateTranNumber) {
        long rowId;
        String trantype = values.getAsString("trantype");

        applyTaxFields(companySettings, values);
        long companyId = companySettings.getUserId();

        assignTranId(values, AppUtils.isTransactionNumberEnabled(context, companySettings), companyId);

        stampUser("transactions", values);

        rowId = getDatabase().insert("transactions", null, values);

        values.put("_id", rowId);
        adjustBalancesForTransaction(companySettings, values);
        copyAttachments(companySettings.getUserId(), rowId, trantype);
        return rowId;
    }

    public void copyAttachments(long sessionCompanyId, long newRefId, String refType){
        Cursor cursor = getAttachments(sessionCompanyId, refType);
        for (int index=0; index<cursor.getCount(); index++) {
            cursor.moveToPosition(index);
            String description = AppUtils.getStringColumn(cursor, "at_desc");
            String ispublic = AppUtils.getStringColumn(cursor, "at_ispublic");
            String path = AppUtils.getStringColumn(cursor, "at_path");
            ContentValues values = new ContentValues();
            values.put("at_desc", description);
            values.put("at_ispublic", ispublic);
            values.put("at_path", path);
            values.put("at_company", sessionCompanyId);
            values.put("at_refid", newRefId);
            values.put("at_reftype", refType);
            stampUser("attachments", values);
            getDatabase().insert("attachments", null, values);
        }
        cursor.close();
    }



    public Cursor getStatusCursor(CompanySettings settings, String type, String filter) {
        String[] projection = new String[]{"_id", "name", "probability", "type", "issystem"};
        String selection = "statcompany=" + settings.getUserId() + " and del!=1";
        String sortOrder;
        if (!AppUtils.isBlank(filter)) {
            selection += " and name LIKE '%" + AppUtils.escapeSql(filter) + "%' ";
        }
        if (isEstimate(type)) {
            selection = selection + " AND category=? ";
            sortOrder = "probability asc, name ASC ";
        } else {
            if (isSalesOrder(type)) {
                selection = selection + " AND category=? AND type NOT IN (15)";
            } else {
                selection = selection + (type == null ? "" : " AND category=? ");
            }

            sortOrder = "name ASC ";
        }
        String[] selectionArgs = type == null ? null : new String[] { type };
        Cursor cursor = getDatabase().query("status", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.moveToFirst();
        return cursor;

    }

    public void moveTransactionLine(long sessionCompanyId, long transactionId, long id, boolean up) {
        ArrayList<Long> ids = new ArrayList<Long>();
        int selectedPosition = -1;
        Cursor transactionLinesCursor = getTransactionLines(transactionId, sessionCompanyId);
        //get list of transaction line ids from cursor
        //while getting the id also check that if id is same as currently selected line
        //and save the position as selectedPosition
        for(int i=0; i < transactionLinesCursor.getCount(); i++) {
            transactionLinesCursor.moveToPosition(i);
            long lineId = AppUtils.getLongColumn(transactionLinesCursor, "_id");
            ids.add(lineId);
            if (lineId == id)
                selectedPosition = i;

        }
        transactionLinesCursor.close();

        long element = ids.get(selectedPosition);
        // swap with element before or after 'element'
        if(up){
            int index = selectedPosition-1;
            if(index >= 0){
                ids.set(selectedPosition, ids.get(index));
                ids.set(index, element);
            }
        } else {
            int index = selectedPosition+1;
            if(index < ids.size()){
                long replacable = ids.get(index);
                ids.set(index, element);
                ids.set(selectedPosition, replacable);
            }
        }

        //now update lineno for all transactionlines per the above ordering in a for loop
        for (int i=0; i<ids.size(); i++) {

            long lineId = ids.get(i);
            ContentValues values = new ContentValues();
            values.put("_id", lineId);
            values.put("lineno", i);
            stampUser("transactionlines", values);

            //update
            getDatabase().update("transactionlines", values,
                    "_id=" + lineId, null);

        }
    }

	
	public void moveCustomField(long cfId, int subtype, boolean moveUp, long companyId){
		ArrayList<Long> listCfId = new ArrayList<Long>();
		Cursor cursor = queryCustomFields(subtype, companyId);
		int position = -1;
		for(int i = 0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			long id = AppUtils.getLongColumn(cursor, "_id");
			listCfId.add(id);
			if(id == cfId){
				position = i;
			}
		}
		
		if(position != -1){
			Long selectedId = listCfId.get(position);
			if(moveUp){
				if(position - 1 >= 0){
					listCfId.set(position, listCfId.get(position - 1));
					listCfId.set(position - 1, selectedId);	
				}
			} else {
				if(position + 1 < listCfId.size()){
					Long next = listCfId.get(position + 1);
					listCfId.set(position + 1, selectedId);
					listCfId.set(position, next);	
				}
			}
			
			Long custfieldId;
			String where;
			ContentValues values;
			for(int i = 0; i < listCfId.size(); i++){
				custfieldId = listCfId.get(i);
				where = "cac_custfield=" + custfieldId + " and cac_company=" + companyId;
				values =  new ContentValues();
				values.put("cac_position", i);
				stampDateCreatedWhere("cac", values, false, where);
				getDatabase().update("cac", values, where, null);
			}
		}
	}


	public void moveNote(long companyId, long refId, long noteId, String refType, boolean moveUp){
		ArrayList<Long> listNoteId = new ArrayList<Long>();
		Cursor cursor = queryNotes(companyId, noteId, refType);
		int position = -1;
		for(int i = 0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			long id = AppUtils.getLongColumn(cursor, "_id");
			listNoteId.add(id);
			if(id == refId){
				position = i;
			}
		}
		
		Long selectedId = listNoteId.get(position);
		if(moveUp){
			if(position - 1 >= 0){
				listNoteId.set(position, listNoteId.get(position - 1));
				listNoteId.set(position - 1, selectedId);	
			}
		} else {
			if(position + 1 < listNoteId.size()){
				Long next = listNoteId.get(position + 1);
				listNoteId.set(position + 1, selectedId);
				listNoteId.set(position, next);	
			}
		}
		
		Long id;
		ContentValues values;
		for(int i = 0; i < listNoteId.size(); i++){
			id = listNoteId.get(i);
			values =  new ContentValues();
			values.put("_id", id);
			values.put("position", i);
			stampUser("notes", values);
			getDatabase().update("notes", values, "_id=" + id ,null);
		}
	}


	private long copyTransaction(long companyId, long tranId, String fromType, String toType, boolean link, boolean memorize) {
		Cursor cursor = getTransactionDetails(tranId, companyId);
		ContentValues values = copyColumns(cursor, TransactionColumns.HEADER_COLUMNS);
		copyTransactionCustomFields(cursor, values, companyId);
		values.put("trantype", toType);
		if (link) {
			values.put("linkid", tranId);
			values.put("linktype", fromType);
		}
		values.put("trandate", AppUtils.formatDate(new Date()));
		values.put("tranduedate", AppUtils.formatDate(new Date()));
		values.put("tranmemo", AppUtils.getStringColumn(cursor, "tranmemo"));
		if (memorize) {
			values.put("tranmemorize", 1);
		}
		values.remove("_id");
		values.remove("tranid");
		values.remove("tranno");
		values.remove("signpath");
		values.remove("signdate");
		values.remove("signedby");
		values.remove("signtext");
		
		ArrayList<ContentValues> lines = new ArrayList<ContentValues>();
		Cursor lineCursor = findTransactionLines(tranId, companyId);
		if (lineCursor.moveToFirst()) {
			for (int i = 0; i < lineCursor.getCount(); i++) {
				lineCursor.moveToPosition(i);
				ContentValues line = copyColumns(lineCursor, TransactionColumns.LINE_COLUMNS);
				line.put("linetrantype", toType);
				copyCustomFields(lineCursor, line, companyId);
				// a vendor bill made from a purchase order only takes the quantity still open
				if (!memorize && fromType.equals("purchaseorder") && toType.equals("vendorbill")) {
					long itemId = line.getAsLong("item");
					double quantity = line.getAsDouble("quantity");
					double rate = line.getAsDouble("rate");
					double remaining = getTotalQuantity(tranId, itemId);
					if (remaining < quantity) {
						double amount = AppUtils.roundToCents(rate * remaining);
						line.put("quantity", remaining);
						line.put("grossamt", amount);
						line.put("amount", amount);
					}
					line.getAsDouble("quantity").doubleValue();
				}
				lines.add(line);
			}
		}
		return saveTransaction(getCompany(companyId), values, lines);
	}


	private ContentValues copyColumns(Cursor cursor, Map<String, String> columns) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String columnName = cursor.getColumnName(i);
			if (columns.containsKey(columnName)) {
				values.put(columnName,
						TransactionColumns.DOUBLE_COLUMNS.containsKey(columnName) ? "" + cursor.getDouble(cursor.getColumnIndex(columnName))
						: cursor.getString(cursor.getColumnIndex(columnName)));
			}
		}
		return values;
	}


	private ContentValues copyTransactionCustomFields(Cursor cursor, ContentValues values, long companyId) {
		Map<String, String> customColumns = new HashMap<String, String>();
		Cursor fieldCursor = queryCustomFieldsFiltered(1,
				new String[]{"estimate", "salesorder", "cashsale", "invoice", "purchaseorder", "itemreceipt",
				"vendorbill"}, null, Boolean.valueOf(true), companyId);
		if (fieldCursor.moveToFirst()) {
			for (int i = 0; i < fieldCursor.getCount(); i++) {
				fieldCursor.moveToPosition(i);
				String column = AppUtils.getStringColumn(fieldCursor, "cf_col").toLowerCase();
				customColumns.put(column, column);
			}
		}
		fieldCursor.close();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String column = cursor.getColumnName(i).toLowerCase();
			if (customColumns.containsKey(column)) {
				values.put(column, cursor.getString(cursor.getColumnIndex(column)));
			}
		}
		return values;
	}


	public void copyAttachments(long companyId, String fromType, long fromId, String toType, long toId) {
		Cursor cursor = queryAttachments(companyId, fromId, fromType);
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			String desc = AppUtils.getStringColumn(cursor, "at_desc");
			String isPublic = AppUtils.getStringColumn(cursor, "at_ispublic");
			String path = AppUtils.getStringColumn(cursor, "at_path");
			String position = AppUtils.getStringColumn(cursor, "at_position");
			ContentValues values = new ContentValues();
			values.put("at_desc", desc);
			values.put("at_ispublic", isPublic);
			values.put("at_path", path);
			values.put("at_company", companyId);
			values.put("at_position", position);
			values.put("at_refid", toId);
			values.put("at_reftype", toType);
			stampUser("attachments", values);
			getDatabase().insert("attachments", null, values);
		}
	}


	public boolean convertToInvoice(CompanySettings settings, long tranId, String tranType) {
		try {
			getDatabase().beginTransaction();
			Cursor cursor = queryTransactionDetails(tranId);
			ContentValues values = new ContentValues();
			String amount = AppUtils.getStringColumn(cursor, "tranamount");
			values.put("_id", tranId);
			values.put("tranamount", amount);
			values.put("trantype", "invoice");
			saveTransaction(settings, values);
			getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			getDatabase().endTransaction();
		}
		return true;
	}


	public int updateRows(String table,ContentValues values,ArrayList<String> keyNames,ArrayList<String> keyValues)
	{
		stampUser(table,values);
		String strWhere = "";
		if (keyNames != null && keyValues != null)
		{
			for (int i = 0;i < keyNames.size();i++)
			{
				String keyName = keyNames.get(i);
				String keyValue = keyValues.get(i);
				strWhere += (i == 0? "" : " and ")+ keyName+"="+DatabaseUtils.sqlEscapeString(String.valueOf(keyValue));
			}
		}
		
		// If _id exists in the ContentValues, remove it. Not allowed to change the _id on Update.
		values.remove("_id");
		
		if ("item".equals(table))
		{
			normalizeItemValues(values);
		}
		stampDateCreatedWhere(table,values, false, strWhere);
		return getDatabase().update(table, values, strWhere, null);
	}

	
	public Cursor queryTransactionLines(String tranTypes, String searchText, long companyId) {
		String columns[] = new String[] {
				"transactions._id as TRAN_ID"
				, "entity._id as ENTITY_ID"
				, "paymethod._id as PAYMETHOD_ID"
				, "item._id as ITEM_ID"
				, "paymethod.name as PAYM_NAME"
				, "entityid"
				, "entity"
				, "trandate"
				, "billaddress"
				, "shipaddress"
				, "trangrossamt"
				, "tranamount"
				, "trandiscount"
				, "transhipamt"
				, "trancost"
				, "trantaxamt"
				, "trantaxrate"
				, "trantaxinc"
				, "tranid"
				, "tranno"
				, "trantype"
				, "tranmemo"
				, "itemid"
				, "itemtype"
				, "item.description"
				, "item.istaxable"
				, "pricingunit"
				, "onhand"
				, "availableqty"
				, "amount"
				, "item"
				, "discount"
				, "discountpct"
				, "discountrate"
				, "grossamt"
				, "memo"
				, "quantity"
				, "parent"
				, "lineno"
				, "itemcost"
				, "rate"
				, "taxamt"
				, "transactionlines.taxrate as LINE_TAXRATE"
				, "pr_name"
				, "pr_startdate"
				, "pr_enddate"
				, "pr_billto"
				, "pr_shipto"
				, "pr_email"
				, "pr_contact"
				, "pr_phone"
				, "ps.name as PROJECT_STATUS"
				, "ts.name as STATUS_NAME"};
		ArrayList<String> arrColumns = new ArrayList<String>();
		for (int i = 0; i < columns.length; i++) {
			arrColumns.add(columns[i]);
		}
		
		ArrayList<OptionItem> optionItems = listPendingTransactions(companyId);
		for (int i = 0; i < optionItems.size(); i++) {
			OptionItem o = optionItems.get(i);
			arrColumns.add(o.getLabel());
		}
		
		optionItems.clear();
		optionItems = listClosedTransactions(companyId);
		for (int i = 0; i < optionItems.size(); i++) {
			OptionItem o = optionItems.get(i);
			arrColumns.add(o.getLabel());
		}
		
		optionItems.clear();
		optionItems = listProjects(companyId);
		for (int i = 0; i < optionItems.size(); i++) {
			OptionItem o = optionItems.get(i);
			arrColumns.add(o.getLabel());
		}
		
		optionItems.clear();
		optionItems = listCustomersAndVendors(companyId);
		for (int i = 0; i < optionItems.size(); i++) {
			OptionItem o = optionItems.get(i);
			arrColumns.add(o.getLabel());
		}
		
		optionItems.clear();
		optionItems = listItems(companyId);
		for (int i = 0; i < optionItems.size(); i++) {
			OptionItem o = optionItems.get(i);
			arrColumns.add(o.getLabel());
		}
		
    	String selection = "trantype in ('"+tranTypes+"') and trancompany=" + companyId + " and tranmemorize!=1 ";
    	
		if (!AppUtils.isBlank(searchText)) {
			selection = 
					" (" +
					"STATUS_NAME LIKE '%" 	+ AppUtils.escapeSql(searchText) + "%' OR " +
					"tranid LIKE '%" 	+ AppUtils.escapeSql(searchText) + "%' OR " +
					"entityid LIKE '%" 	+ AppUtils.escapeSql(searchText) + "%')" +
					" " +
					" AND (" +
					selection +
					") ";
		}
		
		String prepend = AppUtils.isNotBlank(selection) ? " and " : " ";
    	selection += prepend + "transactions.del!=1";
    	
    	boolean isFieldSales = SyncDeviceMatcher.isSpecialDevice(context);
    	if (isFieldSales) {
    		String roleEmail = SynchManager.getRoleEmail(context);
    		selection += " and e.emp_sid = " + (AppUtils.isNotBlank(roleEmail) ? roleEmail : "-1");
    	}
        String query = "transactionlines INNER JOIN transactions ON (parent = transactions._id) "
                + " INNER JOIN entity ON (entity._id = transactions.entity) "
                + " LEFT OUTER JOIN paymethod on (paymethod._id=transactions.paymethod) "
                + " LEFT OUTER JOIN status ts on (ts._id=transactions.transtatus) "
                + " LEFT OUTER JOIN item on (item._id=item) "
                + " LEFT OUTER JOIN project p on (tranproject=p._id) "
                + " LEFT OUTER JOIN status ps on (ps._id=p.pr_status) "
                + (isFieldSales ? " inner join employee e on transactions.cby = e.emp_sid " : "")
                ;
        Cursor cursor =this.getDatabase().query(
        		query,
        		arrColumns.toArray(new String[]{})
                , selection
                , null
                , null
                , null
                , "trandate desc, transactions._id desc"
        );
        cursor.moveToFirst();
        return cursor;
	}

	
	public synchronized File backupDatabase(boolean toEmailAttachment, String category) {
		File newDbFile;

		try {

			SimpleDateFormat df = new SimpleDateFormat("yyMMdd-kkmm");
			String d = df.format( new Date() );

			File exportDir;
			
			if (toEmailAttachment) {
				exportDir = AppUtils.getExternalDbFolder(context);
			} else {
				exportDir = AppUtils.getDatabasesDir(context);
			}
			
			if (exportDir == null) return null;
			
			if (!exportDir.exists() && !exportDir.mkdirs()) return null;
			
			String alias = AppUtils.getExportAlias(prefs, "-");
			if (AppUtils.isNotBlank(category)) {
				alias += "-" + AppUtils.trimOrEmpty(category);
			}
			
			newDbFile = new File(exportDir, "backup-V101" + alias + "-" + d );
			newDbFile.createNewFile();
			
			String dbName = getDatabase().getPath();
			
			File dbFile = new File(dbName);
			
			close();
			try {
				InputStream fis = new FileInputStream(dbFile);
				OutputStream fos = new FileOutputStream(newDbFile);
				
				byte[] buf = new byte[1024];
				int len;
				while ((len = fis.read(buf)) > 0){
					fos.write(buf, 0, len);
				}
				fos.flush();
				fos.close();
				fis.close();
				return newDbFile;
			} catch(IOException e) {
				e.printStackTrace();
			} finally {
				openDatabase();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}


	public Cursor queryProjects(long companyId, long entityId, String sortColumn, String direction) {
		if (!AppUtils.isNotBlank(direction)) {
			direction = "asc";
		} 
		String defaultSort = "p.pr_name " + direction;
		
		String sortOrder = AppUtils.isNotBlank(sortColumn) ? sortColumn + " " + direction : defaultSort;
		
		return this.getDatabase().query
				(
						"project p inner join status s on s._id=p.pr_status"
						, new String[]{
								"p._id"
								,"pr_billto"
								,"pr_company"
								,"pr_email"
								,"pr_contact"
								,"pr_phone"
								,"pr_entity"
								,"pr_desc"
								,"pr_enddate"
								,"pr_extid"
								,"pr_name"
								,"pr_shipto"
								,"pr_startdate"
								,"pr_status"
								,"name as STATUS_NAME"
						}
						, "pr_company=" + companyId +  " and pr_entity=" + entityId +
						" and p.del!=1"
						, null, null, null
						, sortOrder);
	}

	
	public boolean saveAll(ArrayList<ContentValues> jsonObjectsIn, CompanySettings companySettings) {
		for (ContentValues jsonObject : jsonObjectsIn) {
			insertItem(jsonObject, companySettings);
		}
		return true;
	}

	
	private void stampDateCreated(String table,ContentValues values, boolean preserveTimestamp)
	{
		String id =values.getAsString("_id");
		Date now = new Date();
		if (AppUtils.isBlank(id) && !preserveTimestamp) values.put("datecreated",now.getTime());
		saveRecord(table,values);
	}


	private void stampDateCreatedWhere(String table,ContentValues values, boolean preserveTimestamp, String whereClause)
	{
		String id = values.getAsString("_id");
		Date now = new Date();
		if (AppUtils.isBlank(id) && !preserveTimestamp)
		{
			values.put("datecreated",now.getTime());
		}
		recordChangedFields(table,values,whereClause);
	}


	public long insertCustomField
	(
		ContentValues values
		, String defaultValue
		, ArrayList<String> subCategories
		, long sid
	)
	{
		long customFieldId;
		try
		{
			getDatabase().beginTransaction();
			
			prepareCustomFieldValues(values);
			customFieldId = getDatabase().insert("cf", null, values);
			
			// each custom field gets its own column in the table of its subtype
			Integer type = values.getAsInteger("cf_subtype");
			
			try
			{
				addColumnForCustomField(type,customFieldId);
			}
			catch(Exception e)
			{
				// a failure to add the column is ignored
			}
			getDatabase().update("cat",loadValues("cat"),"ca_company="+customFieldId+" and ca_custfield="+customFieldId,null);
			getDatabase().delete("cat","ca_company="+customFieldId+" and ca_custfield="+customFieldId+" "+"and ca_sid is null",null);
			
			for (String subCategory : subCategories)
			{
				values.clear();
				values.put("ca_custfield", customFieldId);
				values.put("ca_company", sid);
				values.put("ca_recordtype", subCategory);
				
				stampUser("cat",values);
				getDatabase().insert("cat", null, values);
			}
			
			int count = countConfigRows();
			Cursor cursor = queryCompanies();
			int isAppliedToAll = 0;
			
			for (int i = 0; i < cursor.getCount(); i++)
			{
				cursor.moveToPosition(i);
				String companyId = AppUtils.getStringColumn(cursor, "_id");
				
				// every company gets its link row, whether or not it has a server id yet
				{
					values.clear();
					values.put("cac_company", companyId);
					values.put("cac_custfield", customFieldId);
					values.put("cac_defvalue", defaultValue);
					values.put("cac_position", count);
					if (type == 7) 
					{
						values.put("cac_isapplied",1);
					}
					else
					{
						isAppliedToAll = ("" + sid).equals(companyId) ? 1 : 0;
						values.put("cac_isapplied",isAppliedToAll);
					}
					
					stampUser("cac",values);
					getDatabase().insert("cac", null, values);			
				}
			}
			cursor.close();
			getDatabase().setTransactionSuccessful();
		}
		finally
		{
			getDatabase().endTransaction();	
		}
		return customFieldId;
	}

	
	private String addColumnForCustomField(Integer type, long customFieldId)
	{
		String table;
		switch (type) {
			case 1: 
				table = "transactions";
				break;
			case 2: 
				table = "transactionlines";
				break;
			case 3: 
				table = "entity";
				break;
			case 4: 
				table = "item";
				break;
			case 6:
				table = "project";
				break;
			case 7: 
				table = "company";
				break;
			default:
				table = null;
				break;
		}
		
		String column = null;
		String colType = null;
		String sql;
		Cursor cursor = getDatabase().query("cf",new String[]{"cf_col","cf_type"},"_id="+customFieldId+" and del!=1",null,null,null,null);
		if (cursor.moveToFirst())
		{
			column = AppUtils.getStringColumn(cursor, "cf_col");		
			colType = columnType(AppUtils.getIntColumn(cursor, "cf_type"));
		}
		sql = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + colType + ";";
		getDatabase().execSQL(sql);
		cursor.close();
		return column;
	}

	
	public Cursor queryCustomFields(int subtype, Long companyId) {
		String selection = "cf_subtype=" + subtype + " and cf.del!=1";
		if (companyId != null) {
			selection += " and cf_subtype="+subtype+" and cac_company=" + companyId ;
		}

		return this.getDatabase().query
		(
			"cf left outer join cat on (ca_custfield=cf._id)  inner join cac on (cac_custfield=cf._id) "
		, new String[]
		{
			"cf._id as _id"
			, "cf_col"
			, "cf_defvalue"
			, "cf_desc"
			, "cf_name"
			, "cac.isinactive as isinactive"
			, "cf_nameid"
			, "cf_position"
			, "cac_position"
			, "cac_company"
			, "cf_subtype"
		}
		, selection
		, null
		, "cf_col"
		, null
		// applied fields come first
		, "cac_isapplied desc, cac_position asc, cf_name asc"
		);
	}

	
	public Cursor queryCustomFieldsFiltered(int subtype
			, String[] recordTypes
			, String namePart
			, Boolean isactive
			, long companyId) {
		String selection;
		
		if (AppUtils.isBlank(namePart)) {
			selection = "cf_subtype="+subtype;
		} else {
			selection = "cf_subtype="+subtype + " AND cf_name LIKE '%" + AppUtils.escapeSql(namePart) + "%' ";
		}
		
		String prepend = "";
		boolean hasRecordTypes = false;
		if (recordTypes != null && recordTypes.length > 0) {
			String inClause = "";
			for (int i = 0; i < recordTypes.length; i++) {
				String r = recordTypes[i];
				if (AppUtils.isNotBlank(r)) {
					if (inClause.length() > 0) {
						inClause += ",";
					}
					inClause +=  "'"+r+"'";
				}
			}
			if (AppUtils.isNotBlank(inClause)) {
				selection +=  " AND ca_recordtype" + " in (" + inClause + ") ";
				hasRecordTypes = true;
			}
		} 
		
		if (!hasRecordTypes) {
			selection+= " AND ca_recordtype is not null ";
		}
		
		if (isactive != null && isactive) {
			selection+= " AND cac.isinactive=0";
		}
		
		if (isactive != null && !isactive) {
			selection+= " AND cac.isinactive=1";
		}
		selection+= (AppUtils.isNotBlank(selection) ? " and " : prepend) + "cac_company=" + companyId
			+ " and ca_company=" + companyId
			+ " and cf.del!=1";
	    Cursor cursor = this.getDatabase().query
	    		(
	    				"cf inner join cat on (ca_custfield=cf._id)  inner join cac on (cac_custfield=cf._id) "
				, new String[]
	    		{
					"distinct (cf._id) as _id"
    				, "cf_defvalue"
    				, "cf_desc"
    				, "cf_extid"
    				, "cf_name"
    				, "cf_col"
    				, "cf_nameid"
    				, "cf_parent"
    				, "cf_subtype"
    				, "cac.isinactive"
    				, "cac_position"
    				, "cf_position"
    				, "cf_type"
    				, "ca_recordtype"
		    	}
	    		, selection
	    		, null
	    		, "cf_col"
	    		, null
	    		, "cac_position asc, cf_name asc"
		);
	    if (cursor != null) {
	    	cursor.moveToFirst();
	    }
	    return cursor;
	}


	public ContentValues readFieldValue(String table, String column, long recordId, int fieldtype)
	{
		String selection = "_id=" + recordId + " and del!=1";
	    Cursor cursor = this.getDatabase().query(table
	    		, new String[]{column}
	    		, selection
	    		, null, null, null, null);
	    
	    String value = null;
	    if (cursor.moveToFirst()) 
	    {
	    	value = AppUtils.getStringColumn(cursor, column);
		    ContentValues cv = new ContentValues();
		    cv.put("textvalue", value);
		    // 2: date field
		    if (fieldtype == 2)
		    {
		    	Calendar c = AppUtils.getDateCalendarColumn(cursor,column);
			    if (c != null)
			    {
			    	cv.put("datevalue", c.getTimeInMillis());
			    }
		    }
		    
		    // 3: boolean field
		    if (fieldtype == 3) 
		    {
		    	cv.put("booleanvalue",  AppUtils.getBooleanColumn(cursor,column));
		    }
		    return cv;
	    }
	    return new ContentValues();

	}


	public boolean setCustomFieldActive(long sid, long customFieldId)
	{
		boolean saved;
		try
		{
			getDatabase().beginTransaction();
			
			saved = false;
			if (hasCompanySid(sid))
			{
				String where = "cac_custfield=" + customFieldId + " and cac_company=" + sid;
				ContentValues cv = new ContentValues();
				cv.put("isinactive", 0);
				stampDateCreatedWhere("cac",cv,false,where);
				
				getDatabase().update("cac", cv, where, null);
				getDatabase().setTransactionSuccessful();
				saved = true;
			}
		}
		finally
		{
			getDatabase().endTransaction();	
		}
		return saved;
	}

	
	public String getCustomFieldDefault(Long customFieldId, long companyId)
	{
		Cursor cursor = getDatabase().query
			(
				"cac"
				, new String[]{"cac_defvalue"}
				, "cac_custfield=" + customFieldId + " and cac_company=" + companyId + " and del!=1"
				, null, null, null, null);
		String defaultValue = "";
		if (cursor.moveToFirst()) 
		{
			defaultValue = AppUtils.getStringColumn(cursor, "cac_defvalue");
		}
		cursor.close();
		return defaultValue;
	}


    /**
     * Applies or unapplies a custom field to the company, whether or not the company has a server
     * id yet (its link row is written either way). Returns true only if at least one cac row changed.
     */
    public boolean setCustomFieldApplied(long customId, long companyId, boolean isApplied) {
        boolean rowUpdated = false;
        {
            String whereClause = "cac_company" + "=" + companyId + " and " + "cac_custfield" + "=" + customId;
            ContentValues values = new ContentValues();
            values.put("cac_isapplied", isApplied ? 1 : 0);
            stampDateCreatedWhere("cac", values, false, whereClause);
            rowUpdated = getDatabase().update("cac", values, whereClause, null) > 0;
        }
        return rowUpdated;
    }


    /**
     * Returns the custom fields of a record type and subtype that are applied to the company.
     */
    public Cursor getCustomFields(String categoryStr, int typeNum, long companyId) {
        // The company id must match on both the cat side and the cac side. Rows are ordered by
        // cac_position, then by name.
        return
            getDatabase().query(  "cat " +
                                    "INNER JOIN " + "cf" + " on (" + "ca_custfield" + "=" + "cf" + "." + "_id" + ") " +
                                    "inner join " + "cac" + " on (" + "cac_custfield" + "=" + "cf" + "." + "_id" + ") ",
                new String[]{
                             "cf_col",
                             "cf_type",
                             "cf_subtype",
                             "cf_name",
                             "cf_defvalue",

                             "cac_defvalue",
                             "cac_position"
                             },
                "ca_recordtype=?" +
                		" and " + "cf_subtype=" + "'" + typeNum + "'" +
                		" and " + "cac" + "." + "isinactive" + "=0" +
                		" and " + "ca_company" + "=" + companyId +
                		" and " + "cac_company" + "=" + companyId +
                		" and " + "cac_isapplied" + "=1" +
                		" and " + "cf_del" + "=0" +
                        " and " + "cat" + ".del!=1",
                new String[]{String.valueOf(categoryStr)}, null, null,
                "cac_position" + " asc" + ", " + "cf_name" + " asc");
    }

;

    /**
     * Returns -1 when the template is not found. The copy is never a default, its name gets the
     * prefix "Copied ", and it takes the language of the current settings (default "en"), not the
     * source language.
     */
    public long copyEmailTemplate(CompanySettings settings, long templateId) {
        long rowId = -1;
        Cursor c = getEmailTemplate(templateId);
        if (c.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("et_applyto", AppUtils.getStringColumn(c, "et_applyto"));
            values.put("et_cc", AppUtils.getStringColumn(c, "et_cc"));
            values.put("et_bcc", AppUtils.getStringColumn(c, "et_bcc"));
            values.put("et_name", "Copied " + AppUtils.getStringColumn(c, "et_name"));
            values.put("et_title", AppUtils.getStringColumn(c, "et_title"));
            values.put("et_type", AppUtils.getStringColumn(c, "et_type"));
            values.put("et_createfrom", AppUtils.getBooleanColumn(c, "et_createfrom"));
            values.put("et_ishtml", AppUtils.getBooleanColumn(c, "et_ishtml"));
            values.put("et_file", AppUtils.getStringColumn(c, "et_file"));
            values.put("et_body", AppUtils.getStringColumn(c, "et_body"));
            values.put("et_isdefault", 0);
            String lang = settings.getSettingOrDefault("co_tpl_lang", "en");
            values.put("et_lang", lang);
            values.put("et_company", settings.getUserId());
            rowId = insertEmailTemplate(values);
        }
        return rowId;
    }


    public Cursor getEmailTemplates(CompanySettings settings, int templateType, boolean defaultOnly) {
        String selection = "";
        if (defaultOnly) selection += "et_isdefault" + "=1";
        if (templateType > 0) {
            selection += ((AppUtils.isNotBlank(selection)) ? " and " : "") + "et_type" + "=" + templateType;
        }

           // By this point the selection always holds the company and language clauses, so the
           // deletion clause below is always joined with " and ".
           selection += (AppUtils.isNotBlank(selection)? " AND ":" ") + "et_company" + "=" + settings.getUserId() + " AND " +
            "et_lang" + "=? ";

        selection += (AppUtils.isNotBlank(selection)? " and ":selection)  + "del" + "!=" + 1;
        Cursor c = getDatabase().query("emailtemplate", new String[]{
                    "_id",
                    "et_applyto",
                    "et_bcc",
                    "et_body",
                    "et_company",
                    "et_cc",
                    "et_createfrom",
                    "et_file",
                    "et_isdefault",
                    "et_name",
                    "et_title",
                    "et_type",
                    "et_lang",
                    "et_ishtml"
                    },
                selection, new String[]{String.valueOf(settings.getSetting("co_tpl_lang"))}, null, null, "et_applyto"+","+"et_name"+" asc");
        // The returned cursor is already on its first row, and the caller must close it.
        if (c != null) c.moveToFirst();
        return c;
    }


    /**
     * Type, company, language and the deletion flag always filter the rows. Only "default" is
     * optional. The language falls back to "en" here.
     */
    public Cursor getEmailTemplatesByType(CompanySettings settings, String applyTo, int templateType, boolean defaultOnly) {
        Cursor c = getDatabase().query("emailtemplate", new String[]{
                    "_id",
                    "et_applyto",
                    "et_bcc",
                    "et_body",
                    "et_cc",
                    "et_createfrom",
                    "et_file",
                    "et_isdefault",
                    "et_name",
                    "et_title",
                    "et_type",
                    "et_lang",
                    "et_ishtml"
                    },
                    "et_applyto" + "=?" +
                " and " + "et_company" + "=" + settings.getUserId() +
                " and " + "et_lang" + "=?" +
                    (defaultOnly?" and " + "et_isdefault" + "=" + 1:"") +
                    " and " + "et_type" + "=" + templateType +
                    " and " + "del" + "!=" + 1,
                new String[]{String.valueOf(applyTo), String.valueOf(settings.getSettingOrDefault("co_tpl_lang", "en"))},
                null, null,"et_applyto"+","+"et_name"+" asc");
        if (c != null) c.moveToFirst();
        return c;
    }

    
	/**
	 * @return the number of open estimates
	 */
	public long countOpenEstimates(long companySid, java.util.Date startDate, java.util.Date endDate) {
		String selectionArgs = "";
	    
		// The due-date range is applied only when both ends are given, and both ends are
		// inclusive. With only one end given, no date filter is used.
		if (startDate != null && endDate != null) {
			selectionArgs += " and " + " date(" + "tranduedate" + ")" + " between " + "date(" + "'" + AppUtils.formatDate(startDate) + "')";
			selectionArgs += " and " + "date(" + "'" + AppUtils.formatDate(endDate) + "')";
			
		}
		
		boolean specialDevice = SyncDeviceMatcher.isSpecialDevice(context);
		String[] whereArgs = null;
		
		// On these devices, only estimates created by the employee whose emp_sid equals the role
		// email are counted. The value is bound rather than inlined.
		if (specialDevice) {
			String role_email = SynchManager.getRoleEmail(context);
			if (!AppUtils.isNotBlank(role_email)) {
				role_email = "-1"; // force number
			}
			selectionArgs += " and e" + "." + "emp_sid" + " = ?";
			whereArgs = new String[]{role_email};
		}
		 
		// count these
		String[] columns = new String[] {
                             "count(" + "tnx._id" + ") "
                             };
		
		// The company, type, deletion and status clauses come first. The date range and role
		// clauses built above are appended to the end.
		selectionArgs =
			"trancompany" + "=" + companySid +
			" and " + "tranmemorize" + "!=" + "1" +
			" and " + "trantype" + "=" + "'" + "estimate" + "'" +
			" and " + "tnx" + "." + "del" + "!=" + 1 +
			" and " + "transtatus" + " not in (" + 
			getStatusId(companySid,9) + "," +
			getStatusId(companySid,8) + "," +
			getStatusId(companySid,1) + "," +
			getStatusId(companySid,3) + "," +
			getStatusId(companySid,2) +
			") "
			+ selectionArgs;
		

		// The employee join is added only together with the role clause above, because that clause
		// names the alias "e".
		String table =
			"transactions" + " tnx " +
			(specialDevice?
				" inner join " + "employee" + " e " +
				"on " + "tnx" + "." + "cby" + " = " + "e." + "emp_sid" + " "
			: "");

		Cursor c = getDatabase().query(table, columns, selectionArgs, whereArgs, null, null, null);

		// Returns 0 when the query yields no row.
		long l = 0;
        if (c.moveToFirst()) l = c.getLong(0);
        c.close();

        return l;
		
	}


    /**
     * Putting "_id" with the same value leaves the key as it is. Returns true only if the row
     * exists.
     */
    public boolean updateTransactionDueDate(long tranId, Date dueDate) {
        boolean rowUpdated;
        ContentValues values = new ContentValues();
        values.put("_id", tranId);
        values.put("tranduedate", AppUtils.formatDateTime(dueDate));
        stampUser("transactions", values);
        rowUpdated = getDatabase().update("transactions", values, "_id" + "=" + tranId, null) > 0;
        return rowUpdated;
    }


    /**
     * Rewrites stored dates from "MM-dd-yyyy" text into the app's current format, table by table.
     * For item, transaction and customer rows, it also converts the custom-field columns whose
     * cf_type is 2. Each table commits on its own, so tables converted before an error keep their
     * new values.
     */
    public void upgradeDates(SQLiteDatabase db) {

    	try {
    	String viewName = "cat INNER JOIN " + "cf" + " on (" + "ca_custfield" + "=" + "cf" + "." + "_id" + ")";

    	ArrayList<String> colNames = new ArrayList<String>();


    	Cursor c =
    		db.query(
            viewName,
            new String[]{
                         "cf_col",
                         "cf_type",
                         "cf_subtype",
                         "cf_name",
                         "cf_defvalue"
                         },
                         "ca_recordtype=" + "'" + "item" + "'" + " and " + "cf_subtype=" + "'" + 4 + "'" + " and " + "cf_type=2" + " and " + "cat" + ".del!=1",
                         null, null, null, "cf_position" + " asc");

    	if (c.moveToFirst()) {
    		for (int i=0;i<c.getCount();i++) {
    			c.moveToPosition(i);
    			colNames.add(AppUtils.getStringColumn(c, "cf_col"));
    		}
    	}
    	c.close();

    	ArrayList<String> tranColNames = new ArrayList<String>();
    	String[] tranTypes = {"estimate",
    	"salesorder",
    	"cashsale",
    	"invoice"};
    	
		
	    	// add transactions custom fields
	    	// build where clause
	    	String typeWhereClause = "cf_subtype=1"+
	        " AND " + "cf_type"+"="+2+
	        " and " + "cf"+".del!=1"
	    	;
	    	if (tranTypes.length>0) {
		    	String values = "";
		    	// Builds a quoted list such as 'estimate','salesorder','cashsale','invoice' and
		    	// skips blank entries. If nothing is left, the record-type filter is dropped.
		    	for (int i=0;i<tranTypes.length;i++) {
		    		String tranType = tranTypes[i];
		    		if (AppUtils.isNotBlank(tranType)) {
		    			if (values.length()>0) values+=",";
		    			values+="'"+tranType+"'";
		    		}
		    	}
		    	if (AppUtils.isNotBlank(values)) {
			    	typeWhereClause+=" AND " + "ca_recordtype"+" in ("+values+") ";
		    	}
	    	}
	    	Cursor c2 = db.query("cf" + " left outer join " + "cat" + " on (" + "ca_custfield" + "=" + "cf" + "." + "_id" + ") ", new String[]{
	                "distinct (" + "cf" + "." + "_id" + ") as " + "_id",
	                "cf_defvalue",
	                "cf_desc",
	                "cf_extid",
	                "cf_name",
	                "cf_col",
	                "cf_nameid",
	                "cf_parent",
	                "cf_subtype",
	                "isinactive",
	                "cf_position",
	                "cf_type"},
	                            typeWhereClause,
	                null, null, null, "cf_position" + " asc" +
	                ", " + "cf_name" + " asc");
	    	
	    	if (c2.moveToFirst()) {
	    		for (int i=0;i<c2.getCount();i++) {
	    			c2.moveToPosition(i);
	    			tranColNames.add(AppUtils.getStringColumn(c2, "cf_col"));
	    		}
	    	}
	    	c2.close();

    	ArrayList<String> cColNames = new ArrayList<String>();
    	String vvName = "cat " +
        "INNER JOIN " + "cf" + " on (" + "ca_custfield" + "=" + "cf" + "." + "_id" + ")";
		Cursor c10 =
			db.query(
	        vvName,
	        new String[]{
	                     "cf_col",
	                     "cf_type",
	                     "cf_subtype",
	                     "cf_name",
	                     "cf_defvalue"
	                     },
	                     "ca_recordtype=" + "'" + "customer" + "'" + " and " + "cf_subtype=" + "'" + 3 + "'" + " and " + "cf_type=" + 2 + " and " + "cat" + ".del!=1",
	                     null, null, null, "cf_position" + " asc");
		
		if (c10.moveToFirst()) {
    		for (int i=0;i<c10.getCount();i++) {
    			c10.moveToPosition(i);
    			cColNames.add(AppUtils.getStringColumn(c10, "cf_col"));
    		}
    	}
		c10.close();
		cColNames.add("_id");
		cColNames.add("lastupdated");
		cColNames.add("datecreated");
    	convertTableDates(db, "entity", cColNames);
    	convertTableDates(db, "status", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "dbversion", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "trannumbers", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "cr", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "cf", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "cat", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "emailtemplate", new String[]{"_id","lastupdated","datecreated"});

    	// These are appended only after the custom columns are read, so each query gets "_id" to
    	// locate rows plus the standard date columns.
    	colNames.add("_id");
    	colNames.add("lastupdated");
		colNames.add("datecreated");
		convertTableDates(db, "item", colNames);

		tranColNames.add("_id");
		tranColNames.add("tranduedate");
		tranColNames.add("trandate");
		tranColNames.add("tranlastupdated");
		tranColNames.add("lastupdated");
		tranColNames.add("datecreated");
    	convertTableDates(db, "transactions", tranColNames);

    	convertTableDates(db, "transactionlines", new String[]{"_id","lastupdated","datecreated"});

    	convertTableDates(db, "category", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "notes", new String[]{"_id","date","lastupdated","datecreated"});
    	convertTableDates(db, "paymethod", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "taxcode", new String[]{"_id","lastupdated","datecreated"});
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }


	private void convertTableDates(SQLiteDatabase db, String table, ArrayList<String> cColNames) {
		String[] cArray = new String[cColNames.size()];
		cArray = cColNames.toArray(cArray);
		convertTableDates(db, table, cArray);
	}

    
	/**
	 * Converts every listed column of every row in one transaction. A query or update error skips
	 * setTransactionSuccessful, so the whole table is rolled back and its text left as it was. The
	 * error is only logged, and the caller goes on to the next table.
	 */
	private void convertTableDates(SQLiteDatabase db, String table, String[] columns) {
		Cursor c = null;
    	try {
    	c = db.query(table, columns, null, null, null, null, null);
        if (c.moveToFirst()) {
        	db.beginTransaction();
        	try {

			for (int i=0;i<c.getCount();i++) {
   	    		c.moveToPosition(i);

   	    		ContentValues values = new ContentValues();
   	    		long _id = AppUtils.getLongColumn(c, "_id");
   	    		boolean dirty = false;
   	    		for (int j=0;j<columns.length;j++) {
   	    			
   	    			String colName = columns[j];

   	    			// "_id" must be among the columns because it is how the row is found for the
   	    			// update. It is never converted itself.
   	    			if (colName.equals("_id")) {
   	    				continue;
   	    			}
   	    			
   	    			try {
   	    				String sDate1=c.getString(c.getColumnIndex(colName));
   	    				if (AppUtils.isNotBlank(sDate1)) {
		   	    			java.util.Date date = null;
	    	    			try {
	    	    				// The full pattern is tried first, and any failure falls through
	    	    				// to the date-only pattern. For example, "03-15-2012 14:30:00"
	    	    				// matches here, while "03-15-2012" falls through. "kk" reads hours
	    	    				// 1 to 24.
	    	    				date=new SimpleDateFormat("MM-dd-yyyy kk:mm:ss").parse(sDate1);
	    	    			}catch(Exception e){}
	    					
	    	    			if (date==null) {
	    	    				// If this pattern also fails, the ParseException is caught below
	    	    				// and this column stays unchanged. The other columns of the row
	    	    				// are still converted.
	    	    				date=new SimpleDateFormat("MM-dd-yyyy").parse(sDate1);
	    	    			}
	    	    			
	    	    			String format = AppUtils.formatDateTime(date);

	    	    			// "lastupdated" is stored as milliseconds, the other columns as formatted text
	    	    			if ("lastupdated".equals(colName)) {
	    	    				// This is milliseconds since the epoch, read in the device's
	    	    				// default time zone because the formatter sets none.
	    	    				long time = date.getTime();
	    	    				values.put(colName, time);
	    	    			} else {
	    	    				values.put(colName, format);
	    	    			}

	    	    			dirty = true;
   	    				}//if "date" not blank
   	    			}catch(ParseException e) {e.printStackTrace();}
   	    		}
			    		  			
				// Rows with no parsable date in any column are not written back.
				if (dirty) {
					db.update(table, values, "_id" + "=?", new String[]{_id+""});
				}
				
			} // for each row
			db.setTransactionSuccessful();
        	} finally {
			db.endTransaction();
        	}
    	}
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	if (c != null) c.close();
        }

	}

	
    /**
     * Uses the first default template of type 3 for the record type. A template marked to be
     * created from a file but with no file name gives an empty body, as does a missing template.
     */
    public String getEmailBody(String applyTo, CompanySettings settings) {
        Cursor c = getEmailTemplatesByType(settings, applyTo, 3, true);
        String body = "";
        if (c.moveToFirst()) {
            String loadedBody = AppUtils.getStringColumn(c, "et_body");
            String templateFile = AppUtils.getStringColumn(c, "et_file");
            boolean createFrom = AppUtils.getBooleanColumn(c, "et_createfrom");
            if (createFrom) {
                if (AppUtils.isNotBlank(templateFile)) {
                    body = AppUtils.loadEmailTemplateFile(context, settings, templateFile, loadedBody);
                }
            } else {
                body = AppUtils.getStringColumn(c, "et_body");
            }
        }
        c.close();
        return body;
    }


    //------- TABLE: category -------//
    public long insertCategory(CompanySettings iSettings, int iType, String iCatName) {
        // Returns 0 without inserting when the name is blank.
        long rowId = 0;
        if (AppUtils.isNotBlank(iCatName)) {
            ContentValues values = new ContentValues();
            values.put("catcompany", iSettings.getUserId());
            values.put("name", iCatName);
            values.put("type", iType);
            stampUser("category", values);
            rowId = getDatabase().insert("category", null, values);
        }
        return rowId;

    }


    public boolean updateCategory(int iType, long iCatId, String iCatName) {
        boolean rowId;
        ContentValues values = new ContentValues();
        values.put("_id", iCatId);
        values.put("name", iCatName);
        stampUser("category", values);
        rowId = getDatabase().update("category", values, "_id" + "=" + iCatId, null) > 0;
        return rowId;
    }


    public Long findCategoryId(int iType, String iCatName) {
        return findCategoryId(null, iType, iCatName);
    }


    /**
     * Falls back to the shared database when db is null. Returns null when no row matches, and
     * otherwise the first match.
     */
    public Long findCategoryId(SQLiteDatabase db, int iType, String iCatName) {
        if (db==null) db = getDatabase();
        Cursor c = db.query("category",
                new String[]{"_id",
                    "name",
                    "type",
                    "ref"},
                    ((AppUtils.isNotBlank(iCatName))? "catcompany" + "=?" + " AND ":"") +
                    "subtype" + "=" + 1 + " AND " + "type" + "=" + iType,
                    ((AppUtils.isNotBlank(iCatName))? new String[]{iCatName} : null),
                    null, null, null);
       
        Long categoryId = null;
        if (c.moveToFirst()) {
            categoryId = AppUtils.getLongColumn(c, "_id");
        }
        c.close();
        return categoryId;
    }


    /**
     * The name of the category is returned in the cursor.
     */
    public Cursor getItems(CompanySettings iSettings, long filterCategoryId, String searchTerm, boolean activeOnly) {

        // The clause starts with the company filter, so it is never blank and every later part is
        // joined with " AND ".
        String whereClause = "itemcompany"+"="+iSettings.getUserId()+" ";
        if (!AppUtils.isBlank(searchTerm)) {
            // The term is escaped before inlining and matched as a substring of itemid, barcode or
            // description.
            String safeSearchTerm = AppUtils.escapeSql(searchTerm);
            whereClause += " AND ( "
                    + "itemid" + " LIKE '%" + safeSearchTerm + "%'"
                    + " OR " + "barcode" + " LIKE '%" + safeSearchTerm + "%'"
                    + " OR " + "description" + " LIKE '%" + safeSearchTerm + "%'"
                    + " ) ";
        }
        if (activeOnly) {
            whereClause += (AppUtils.isNotBlank(whereClause)? " AND ":"")+ " item"+"."+"isinactive"+"!=1";
        }
        // The category filter is always applied, so only items of that one category are returned.
        whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":" ") + "category" + "=" + filterCategoryId;
        whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":" ") + " item" + "." + "del" + "!=" + 1;

        // The left join keeps items with no category. Their CATEGORY_NAME is null, which SQLite
        // sorts first in ascending order.
        return getDatabase().query("item"+" item "+
                " left outer join " + "category" + " cat on (cat._id = item.category)",
                new String[]{
                     "item" + "." + "_id",
                     "item" + "." + "isinactive",
                     "itemid",
                     "onhand",
                     "retailprice",
                     "category",
                     "istaxable",
                     "itemtype",
                     "itempicurl",
                     "description",
                     "cat"+"."+"name"+" as "+"CATEGORY_NAME",
                     "pricingunit"},
                whereClause, null, null, null, "CATEGORY_NAME" + " asc" + ", " + "itemid" + " asc");

    }


    public Cursor getFilteredItems(CompanySettings iSettings,long filterCategoryId,
            String searchTerm, String rentalInv, boolean filterAvailZeroRentals, boolean filterOnhandZeroInventory, boolean activeOnly) {

        String whereClause = "itemcompany"+"="+iSettings.getUserId()+" ";
        if (!AppUtils.isBlank(searchTerm)) {
            String safeSearchTerm = AppUtils.escapeSql(searchTerm);
            whereClause += " AND ( " + "itemid" + " LIKE '%" + safeSearchTerm + "%'";
            whereClause += " OR " + "barcode" + " LIKE '%" + safeSearchTerm + "%'";
            whereClause += " OR " + "description" + " LIKE '%" + safeSearchTerm + "%' ) ";
        }

        whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":" ") + "category" + "=" + filterCategoryId;

        String[] whereArgs = null;
        // The item type is bound as a parameter, and whereArgs stays null when no type is given.
        if (AppUtils.isNotBlank(rentalInv)) {
            whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":"") + " " + "item.itemtype" + " =?" + " ";
            whereArgs = new String[]{rentalInv};
        }

        // Only items of itemtype 1 with availableqty of zero or less are excluded. Other item
        // types pass regardless of quantity.
        if (filterAvailZeroRentals) {
            whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":"") +
                            " item" + "." + "_id"+" not in "+
                           "(select i."+"_id"+" from "+"item"+" i "+
                            "where "+ "i."+"itemtype"+"="+1 +
                            " and "+ "i."+"availableqty"+"<="+0+")";
        }
        
        // This is the same rule as above, applied to onhand.
        if (filterOnhandZeroInventory) {
        	whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":"") +
                "item" + "." + "_id"+" not in "+
               "(select i."+"_id"+" from "+"item"+" i "+
                "where "+ "i."+"itemtype"+"="+1 +
                " and "+ "i."+"onhand"+"<="+0+")";
        }
        
        if (activeOnly) {
            whereClause += (AppUtils.isNotBlank(whereClause)? " AND ":"")+ " item"+"."+"isinactive"+"!=1";
        }
        
        whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":" ") + " item" + "." + "del" + "!=" + 1;

        return getDatabase().query("item"+" item "+
                " left outer join " + "category" + " cat on (cat._id = item.category)",
                new String[]{
                             "item" + "." + "_id",
                             "item" + "." + "isinactive",
                             "itemid",
                             "onhand",
                             "retailprice",
                             "category",
                             "istaxable",
                             "itemtype",
                             "description",
                             "itempicurl",
                             "cat"+"."+"name"+" as "+"CATEGORY_NAME",
                             "pricingunit"},
                whereClause, whereArgs, null, null, "CATEGORY_NAME" + " asc" + ", " + "itemid" + " asc");

    }


    /**
     * The signature text is stored as given, and the date is written in the app's date-time
     * format.
     */
    public boolean saveSignature(long tranId, String signedBy, Date signDate, String signaturePngString) {
        boolean rowUpdated;
        ContentValues values = new ContentValues();
        values.put("_id", tranId);
        values.put("signedby", signedBy);
        values.put("signdate", AppUtils.formatDateTime(signDate));
        values.put("signtext", signaturePngString);
        stampUser("transactions", values);
        rowUpdated = getDatabase().update("transactions", values, "_id" + "=" + tranId, null) > 0;
        return rowUpdated;
    }


    /**
     * Counts the entity's transactions: purchase transactions for type 1, sales transactions otherwise.
     */
	public long countTransactionsByType(long entitySid, int type) {
		// Type 1 counts purchase orders and vendor bills, and any other value counts the four
		// sales types. Memorized and deleted transactions are never counted.
		String tranType = (type == 1 ?
			"'purchaseorder', 'vendorbill'" :
			"'cashsale', 'estimate', 'invoice', 'salesorder'");
		
		String selectionArgs = "trantype" + " in (" + tranType + ")" +
		 " " + "and " + "tranmemorize"+"!="+"1" + " " +
		"and " + "entity" + "="+entitySid +
		" " + "and " + "del" + "!=" + 1;
		
		Cursor c = getDatabase().query("transactions",  new String[] {"count(" + "_id" + ")"}, selectionArgs, null, null, null, null);
		long l = 0; if (c.moveToFirst()) l = c.getLong(0); c.close();
		return l;
	}


    /**
     * Returns false when no transaction has this id.
     */
    public boolean setTransactionProcessed(boolean isProcessed, long tranId) {
        boolean rowUpdated;
        ContentValues values = new ContentValues();
        values.put("_id", tranId);

        int processedInt = (AppUtils.booleanToInt(isProcessed));

        values.put("tranprocessed", processedInt);
        stampUser("transactions", values);
        rowUpdated = getDatabase().update("transactions", values, "_id" + "=" + tranId, null) > 0;
        return rowUpdated;
    }


	/**
	 * Deletes the company and its records. Unless forced, throws NotFoundException when the company still has
	 * contacts, items or transactions. Returns false if the deletion fails.
	 */
	public boolean deleteCompany(SharedPreferences prefs, long companyId, boolean force) throws NotFoundException {
		int contacts = countEntities(companyId), items = countItems(companyId), tx = countTransactions(companyId);
		boolean deleted = false;
		if (!force)
			deleted = contacts == 0 && items == 0 && tx == 0;
		else
			deleted = true;
		// A non-forced delete of a company that still has contacts, items or transactions always
		// throws. From here on the method returns false only when a step inside the transaction
		// throws.
		if (!deleted)
			throw new NotFoundException();
		// This is always true at this point, because a false value threw above.
		if (deleted) {
			// The default flag has to be read here, before the company row is removed.
			boolean isDefault = getCompany(companyId).isDefaultUser();
			try {
			    getDatabase().beginTransaction();
			    // Point the logged-in company to the system company when deleting the default company
				if (isDefault) {
					long defaultValue =  getSystemCompanyId();
					// The preference is committed right away and does not roll back if the
					// database transaction fails later.
					prefs.edit().putString(SyncPref.LOGGED_IN_COMPANY.getValue(), "" + defaultValue).commit();
				}
			    // Each table follows the same two steps. First every row of the company gets the
			    // delete values, then rows whose server id column is null are removed outright.
			    // Rows that have a server id survive only as marked rows.
			    getDatabase().update("company", buildDeleteValues("company", true), "_id=" + companyId, null);
			    getDatabase().delete("company", "_id=" + companyId + " and co_sid is null", null);
				getDatabase().update("prefs", buildDeleteValues("prefs", true), "p_co=" + companyId, null);
				getDatabase().delete("prefs", "p_co=" + companyId + " and p_sid is null", null);
				getDatabase().update("trannumbers", buildDeleteValues("trannumbers", true), "company=" + companyId, null);
				getDatabase().delete("trannumbers", "company=" + companyId + " and tranno_sid is null", null);
				getDatabase().update("report", buildDeleteValues("report", true), "rpt_company=" + companyId, null);
				getDatabase().delete("report", "rpt_company=" + companyId + " and rpt_sid is null", null);
				getDatabase().update("emailtemplate", buildDeleteValues("emailtemplate", true), "et_company=" + companyId, null);
				getDatabase().delete("emailtemplate", "et_company=" + companyId + " and et_sid is null", null);
				getDatabase().update("cac", buildDeleteValues("cac", true), "cac_company=" + companyId, null);
				getDatabase().delete("cac", "cac_company=" + companyId + " and cac_sid is null", null);
				getDatabase().update("terms", buildDeleteValues("terms", true), "t_co=" + companyId, null);
				getDatabase().delete("terms", "t_co=" + companyId + " and t_sid is null", null);
				getDatabase().update("taxcode", buildDeleteValues("taxcode", true), "taxcompany=" + companyId, null);
				getDatabase().delete("taxcode", "taxcompany=" + companyId + " and tax_sid is null", null);
				getDatabase().update("pricelevel", buildDeleteValues("pricelevel", true), "pl_company=" + companyId, null);
				getDatabase().delete("pricelevel", "pl_company=" + companyId + " and pl_sid is null", null);
				getDatabase().update("paymethod", buildDeleteValues("paymethod", true), "paycompany=" + companyId, null);
				getDatabase().delete("paymethod", "paycompany=" + companyId + " and pay_sid is null", null);
				getDatabase().update("status", buildDeleteValues("status", true), "statcompany=" + companyId, null);
				getDatabase().delete("status", "statcompany=" + companyId + " and stat_sid is null", null);
				getDatabase().update("category", buildDeleteValues("category", true), "catcompany=" + companyId, null);
				getDatabase().delete("category", "catcompany=" + companyId + " and cat_sid is null", null);
				getDatabase().update("entity", buildDeleteValues("entity", true), "entitycompany=" + companyId, null);
				getDatabase().delete("entity", "entitycompany=" + companyId + " and entity_sid is null", null);
				getDatabase().update("item", buildDeleteValues("item", true), "itemcompany=" + companyId, null);
				getDatabase().delete("item", "itemcompany=" + companyId + " and item_sid is null", null);
				getDatabase().update("transactions", buildDeleteValues("transactions", true), "trancompany=" + companyId, null);
				getDatabase().delete("transactions", "trancompany=" + companyId + " and tran_sid is null", null);
				getDatabase().update("transactionlines", buildDeleteValues("transactionlines", true), "linecompany=" + companyId, null);
				getDatabase().delete("transactionlines", "linecompany=" + companyId + " and line_sid is null", null);
				getDatabase().update("notes", buildDeleteValues("notes", true), "notecompany=" + companyId, null);
				getDatabase().delete("notes", "notecompany=" + companyId + " and note_sid is null", null);
				getDatabase().update("attachments", buildDeleteValues("attachments", true), "at_company=" + companyId, null);
				getDatabase().delete("attachments", "at_company=" + companyId + " and at_sid is null", null);
			    // The transaction is marked successful before clearRecentRecords runs, so if that
			    // call throws, the method returns false but every delete above still commits.
			    getDatabase().setTransactionSuccessful();
			    clearRecentRecords(companyId);

			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			} finally {
			    // Commits if the transaction was marked successful and rolls back otherwise,
			    // including on the early return from the catch.
			    getDatabase().endTransaction();
			}
		}
		// Always true when reached.
		return deleted;
	}

	

	/** Inserts or updates a preference of the company. */
	public boolean setPref(long companyId, String key, String value, boolean clearFlag) {
		ContentValues row = new ContentValues();
		row.put("p_group", PrefGroup.COMPANY);
		row.put("p_key", key);
		row.put("p_value", value);
		row.put("p_ref", companyId);
		row.put("p_reftype", "company");
		row.put("p_co", companyId);
		// Writing del = 0 makes a preference with del = 1 visible again, since queries here skip
		// rows with del = 1.
		if (clearFlag) 	row.put("del", 0);
		String whereClause = "p_key='"+ key+"' and p_group='"+ PrefGroup.COMPANY +"'" +
				" and p_co=" + companyId + " and p_reftype='company'";
		stampDateCreatedWhere("prefs", row, false, whereClause);
		// update returns the number of rows changed. Zero means no preference with this key exists
		// yet, so the row is inserted instead.
		long recId = getDatabase().update("prefs", row, whereClause , null);
		if (recId == 0)
			recId = getDatabase().insert("prefs", null, row);
		// insert returns -1 on failure, so true means that at least one row was updated or that
		// the insert succeeded.
		return (recId > 0 ? true : false);
	}


	public long insertCompany(ContentValues cv, boolean isNew) {
		long id = 0;
        CompanySettings fromCompany = null;
        try {
            // The company row and all of its defaults are written in one transaction. An exception
            // from any step rolls back the company insert and propagates to the caller, because
            // there is no catch.
            this.getDatabase().beginTransaction();
            stampUser("company", cv);
            id = getDatabase().insert("company", null, cv);
            if (!isNew)
                this.hasName(id, "co_firststeps", "true");
            fromCompany = getCompany(id);
            String locale = fromCompany.getDateLocale(),
                    langCode = AppUtils.getLanguageCode(locale);
            if (AppUtils.isNotBlank(langCode)) {
                this.hasName(id, "co_tpl_lang", langCode);
                fromCompany = getCompany(id);
            }
            PrintTemplates.applyLocale(context, AppUtils.parseLocale(locale));
            CompanyDefaults.addUncategorizedCategory(context,   getDatabase(), id);
            CompanyDefaults.addTotalsTemplates(context,   getDatabase(), String.valueOf(id));
            CompanyDefaults.addDefaultTaxes(context,   getDatabase(), id, locale);
            CompanyDefaults.addPriceLevels(context,   getDatabase(), id);
            CompanyDefaults.addStatuses(context,   getDatabase(), id);
            CompanyDefaults.addPaymentMethods(context,   getDatabase(),  id);
            CompanyDefaults.addTranNumberSequences(context,   getDatabase(), String.valueOf(id));
            CompanyDefaults.updateTranNumberPrefixes(context,   getDatabase(), String.valueOf(id), langCode);
            CompanyDefaults.addPaymentTerms(context,   getDatabase(), String.valueOf(id));
            CompanyDefaults.addDefaultTermDays(context,   getDatabase(), String.valueOf(id));
            CompanyDefaults.addReports(context,   getDatabase(), String.valueOf(id));
            CompanyDefaults.addEmailTemplates(context,   getDatabase(), String.valueOf(id), false);
            CompanyDefaults.addCustomFieldsForCompany(  getDatabase(), String.valueOf(id), false, false);

            // Cleared inside the transaction, after all defaults exist.
            clearRecentRecords(id);
            this.getDatabase().setTransactionSuccessful();
        } finally {
            // fromCompany is set on every path where applyLocale ran, so the locale is reset
            // whenever it was changed.
            if (fromCompany != null)
                PrintTemplates.resetLocale(context, fromCompany);
            this.getDatabase().endTransaction();
        }

		return id;
	}


    /**
     * Every value is read by column name, so the cursor must carry each column listed here.
     */
    private void fillCompany(CompanySettings user, Cursor cursor) {
        user.setUserId(AppUtils.getLongColumn(cursor, "_id"));
        user.setDefaultFlag(AppUtils.getBooleanColumn(cursor, "co_isdefault"));
        user.setSystemFlag(AppUtils.getBooleanColumn(cursor, "issystem"));
        user.setName(AppUtils.getStringColumn(cursor, "co_name"));
        user.setSlogan(AppUtils.getStringColumn(cursor, "co_slogan"));
        user.setAddress(AppUtils.getStringColumn(cursor, "co_address"));
        user.setPhone(AppUtils.getStringColumn(cursor, "co_phone"));
        user.setEmail(AppUtils.getStringColumn(cursor, "co_email"));
        user.setWebsite(AppUtils.getStringColumn(cursor, "co_website"));
        user.setLogoUrl(AppUtils.getStringColumn(cursor, "co_lgurl"));
        user.setLogoUrlWidth(AppUtils.getStringColumn(cursor, "co_lgurlwidth"));
        user.setLogoUrlHeight(AppUtils.getStringColumn(cursor, "co_lgurlheight"));
        user.setLocalLogo(AppUtils.getStringColumn(cursor, "co_lglocal"));

        user.setLocalLogoWidth(AppUtils.getStringColumn(cursor, "co_lglocalwidth"));
        user.setLocalLogoHeight(AppUtils.getStringColumn(cursor, "co_lglocalheight"));
        user.setCurrency(AppUtils.getStringColumn(cursor, "co_currency"));

        user.setDateLocale(AppUtils.getStringColumn(cursor, "co_locale"));
        user.setPaypalBusinessId(AppUtils.getStringColumn(cursor, "co_pp_bussid"));
        user.setPaypalButtonUrl(AppUtils.getStringColumn(cursor, "co_pp_btnurl"));
        user.setPaypalCountry(AppUtils.getStringColumn(cursor, "co_pp_country"));
        user.setPaypalCurrency(AppUtils.getStringColumn(cursor, "co_pp_currency"));
        user.setPaypalPayNow(AppUtils.getStringColumn(cursor, "co_pp_paynow"));

        user.setTax1(AppUtils.getLongColumn(cursor, "TAX1"));
        user.setTax1Name(AppUtils.getStringColumn(cursor, "TAX1_NAME"));
        user.setTax1Rate(AppUtils.getStringColumn(cursor, "TAX1_RATE"));
        user.setTax2(AppUtils.getLongColumn(cursor, "TAX2"));
        user.setTax2Name(AppUtils.getStringColumn(cursor, "TAX2_NAME"));
        user.setTax2Rate(AppUtils.getStringColumn(cursor, "TAX2_RATE"));

        // Tax settings
        user.setTaxMode(AppUtils.getIntColumn(cursor, "co_tax_type"));
        user.setTaxInclusive(AppUtils.getBooleanColumn(cursor, "co_taxinc"));

        // Date formats
        user.setLongDatePattern(AppUtils.getStringColumn(cursor, "co_df_long"));
        user.setMediumDatePattern(AppUtils.getStringColumn(cursor, "co_df_medium"));
        user.setShortDatePattern(AppUtils.getStringColumn(cursor, "co_df_short"));
    }


	public ArrayList<OptionItem> loadCustomFields(Cursor cursor, String entityType, long companyId) {
    	ArrayList<OptionItem> options = findByNames(entityType, companyId);
    	bindCustomFieldValues(cursor, options);
    	return options;
    }

	
    public ArrayList<OptionItem> loadCustomFields(Cursor cursor, long companyId) {
    	ArrayList<OptionItem> options = listCompanies(companyId);
    	bindCustomFieldValues(cursor, options);
    	return options;
    }


	/**
	 * Each option's label is used as the column name and its position as the field type.
	 * queryCustomFields builds options in that shape.
	 */
	private void bindCustomFieldValues(Cursor cursor, ArrayList<OptionItem> options) {
		// Fill from row
    	String desc = "";
    	if (cursor != null) {
	    	for (OptionItem o : options) {
	    		// Values come only from the first row of the cursor. An empty or null cursor
	    		// leaves every description unchanged.
	    		if (cursor.moveToFirst()) {
		    		int type = o.getPosition();
		    		String column = o.getLabel();
		    		String value = AppUtils.getStringColumn(cursor, column);
		    		switch (type) {
		    		case 6: 
						// Types 6 and 7 are re-read as doubles, and a blank value becomes an empty
						// string. For example, a stored "3" gives "3.0".
						desc = AppUtils.isNotBlank(value) ? "" + AppUtils.getDoubleColumn(cursor, column) : "";
						break;
		    		case 7: 
						desc = AppUtils.isNotBlank(value) ? "" + AppUtils.getDoubleColumn(cursor, column) : "";
						break;
		    		default: 
						desc = AppUtils.getStringColumn(cursor, column);
						break;
					}
					o.setDescription(desc);
	    		}
	    	}
    	}
	}

    
    private ArrayList<OptionItem> queryCustomFields(String[] itemNames, int type, long companyId) {
        ArrayList<OptionItem> options = new ArrayList<OptionItem>();
		String name, column, value = null;
		Integer colType = 0;
		// A field must be applied, active and not deleted, and its company must match on both the
		// cat and the cac side.
		String where = "cf_subtype="+ type + " and cac.isinactive=0" + " and ca_company=" +companyId + " and cac_isapplied=1"+ " and cac_company=" +companyId + " and cf.del!=1";
		// Blank names are skipped. For example, {"customer", "", "vendor"} gives
		// 'customer','vendor'. If every name is blank, fields for all record types are returned.
		if (itemNames != null && itemNames.length > 0) {
			String namesList = "";
			for (int i=0; i< itemNames.length; i++) {
				String item = itemNames[i];
				if (AppUtils.isNotBlank(item)) {
					namesList += (namesList.length() > 0 ? "," : "");
					namesList += "'"+item+"'";
				}
				
			}
			if (AppUtils.isNotBlank(namesList))
				where = where + " AND ca_recordtype in ("+namesList+") ";
		}		
        // Grouping by cf_col yields one option per column even when the field is linked to several
        // record types. Options are ordered by cac_position, then by name.
        Cursor cursor = this.getDatabase().query("cf inner join cat on (ca_custfield=cf._id) " + " inner join cac on (cac_custfield=cf._id) ",
            new String[] { "cf._id as _id", "cf_defvalue", "cf_desc", "cf_extid", "cf_name", "cf_col", "cf_nameid", "cf_parent", "cf_subtype", "cac.isinactive", "cf_position", "cac_position", "cac_defvalue", "cf_type"},
            where, null, "cf_col", null, "cac_position asc, cf_name asc");
		// An empty result gives an empty list. The cursor is always closed here.
		if (cursor.moveToFirst()) {
			for (int i=0; i<cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                column = AppUtils.getStringColumn(cursor, "cf_col");
                value = AppUtils.getStringColumn(cursor, "cac_defvalue"); // Default value used to populate the input
                name = AppUtils.getStringColumn(cursor, "cf_name");
                colType = AppUtils.getIntColumn(cursor, "cf_type");
                options.add(new OptionItem(name, column, colType, value));
			}
		}
		cursor.close();
		return options;
		
    }

	
	

	///// New Transaction and Entity Query Methods ///////////////////

	
	public Cursor queryVendorTransactions(Filter filter, long companyId)   {
        Cursor cursor = null;
        try {
            // Additional columns
            String[] items = AppUtils.buildItemNameList(this, companyId).split(",");
            String where = "", selectItems = "";
            for (int i=0; (items != null && i < items.length); i++) {
                String item = items[i];
                if (AppUtils.isNotBlank(item)) {
                    // replaceAll substitutes every TNX with the item name, and the name is read as
                    // a regex replacement, so a '$' or '\' in it changes the output. For example,
                    // "color" yields "(case ... then l.color else t.color end) as color".
                    selectItems += (AppUtils.isNotBlank(selectItems) ? "," : "")
                    		+ " (case when t.trantype in ('vendorpayment') then l.TNX else t.TNX end) as TNX ".replaceAll("TNX", item);
                }
            }
            
            // The mapped values are the aliases that the select below exposes for these columns.
            Map<String,String> mappedProperties = new HashMap<String,String>();
            mappedProperties.put("transtatus", "tnxstatusid");
            mappedProperties.put("trantype", "tnxtype");
            mappedProperties.put("entity", "vendorid");
            mappedProperties.put("tranprocessed", "tnxprocessed");
            mappedProperties.put("trandate", "tnxdate");
            mappedProperties.put("tranduedate", "tnxduedate");
            String filterWhere = this.buildTransactionFilter(filter, null, null, null, mappedProperties);
            filterWhere += (AppUtils.isNotBlank(filterWhere) ? " and " : " ") + " t.tranmemorize!="+1 + " ";
            filterWhere += (AppUtils.isNotBlank(filterWhere) ? " and " : " ") + " t.trancompany = " + companyId;
            filterWhere += (AppUtils.isNotBlank(filterWhere) ? " and " : " ") + " t.trantype in ('vendorpayment','purchaseorder') ";
            filterWhere += (!AppUtils.isNotBlank(filterWhere) ? " " : " and ") + " t.del!="+1;
			String orderBy = filter != null ? filter.getSortClause() : "";
            // t._id desc is always appended as a final sort key, so orderBy is never blank and
            // LIMIT always follows an order by.
            orderBy = (AppUtils.isNotBlank(orderBy) ? orderBy+"," : "") +  " t._id desc ";
            orderBy = (AppUtils.isNotBlank(orderBy) ? " order by " + orderBy : "");
            String limit = (filter!= null ? filter.getMaxResult() : "");
            orderBy = (AppUtils.isNotBlank(limit) ? orderBy + " LIMIT " + limit : orderBy);

            // For a vendorpayment row, most columns come from the linked transaction l, so a
            // payment reports the order it pays. Both the order and its payments then share one
            // tnxid, and the group by merges them into one row. tnxpaid sums the payment amounts
            // and tnxbalance subtracts their rounded total. For example, an order of 100.00 with
            // payments of 30.00 and 20.00 gives tnxpaid 50 and tnxbalance 50.00.
            String SELECT_VENDOR_TRANSACTIONS =
                    " select" +
                    "    en.entityid as vendor," +
                    "    en._id as vendor_id," +
                    "    'project' as projtype," +
                    "    en._id as vendorid," +
                    "    (case when en.isvendor==1 then 'vendor' else '' end) as entitytype," +
                    "    strftime('%Y-%m',t.trandate) as month," +
                    "    (case when t.trantype in ('vendorpayment') then l.tranid else t.tranid end) as tnxtranid," +
                    "    (case when t.trantype in ('vendorpayment') then l.trantaxamt else t.trantaxamt end) as tnxtaxamt," +
                    "    (case when t.trantype in ('vendorpayment') then l.trantax2amt else t.trantax2amt end) as tnxtax2amt," +
                    "    (case when t.trantype in ('vendorpayment') then l.trandate else t.trandate end) as tnxdate," +
                    "    (case when t.trantype in ('vendorpayment') then l.tranduedate else t.tranduedate end) as tnxduedate," +
                    "    (case when t.trantype in ('vendorpayment') then l.tranamount else t.tranamount end) as tnxamount," +
                    "    (case when t.trantype in ('vendorpayment') then l.trandiscount else t.trandiscount end) as tnxdiscount," +
                    "    (case when t.trantype in ('vendorpayment') then l._id else t._id end) as tnxid," +
                    "    (case when t.trantype in ('vendorpayment') then sp.name else s.name end) as tnxstatus," +
                    "    (case when t.trantype in ('vendorpayment') then sp._id else s._id end) as tnxstatusid," +
                    "    (case when t.trantype in ('vendorpayment') then l.trantype else t.trantype end) as tnxtype," +
                    "    (case when t.trantype in ('vendorpayment') then l.tranmemo else t.tranmemo end) as tnxmemo," +
                    "    (case when t.trantype in ('vendorpayment') then l.trantermdays else t.trantermdays end) as tnxtermdays," +
                    "    (case when t.trantype in ('vendorpayment') then l.billaddress else t.billaddress end) as tnxbilladdress," +
                    "    (case when t.trantype in ('vendorpayment') then l.tranprocessed else t.tranprocessed end) as tnxprocessed, " +
                    "\t(case when t.trantype in ('vendorpayment') then lp.tranid else l.tranid end) as tnxcreatedfrom," +
                    "    (case when t.trantype in ('vendorpayment') then l.linkid else lp.linkid end) as tnxlinkid," +
                    "    (case when t.trantype in ('vendorpayment') then l.linktype else lp.linktype end) as tnxlinktype," +
                    "    (case when t.trantype in ('vendorpayment') then l.tranid else t.tranid end) as number," +
                    "    (case when t.trantype in ('vendorpayment') then ppr._id else pr._id end) as projectid," +
                    "    (case when t.trantype in ('vendorpayment') then ppr.pr_name else pr.pr_name end) as project," +
                    "    sum(case when t.trantype in ('vendorpayment') then t.tranamount else 0 end) as tnxpaid," +
                    "    (case when t.trantype in ('vendorpayment') then ROUND(l.tranamount,2) else ROUND(t.tranamount,2) end)" +
                    " - sum(case when t.trantype in ('vendorpayment') then ROUND(t.tranamount,2) else 0 end)" +
                    "    as tnxbalance " +
                    (AppUtils.isNotBlank(selectItems) ? "," + selectItems : "") +
                    " from transactions t " +
                    "  left outer join transactions l on l._id = t.linkid " +
                    "  left outer join transactions lp on lp._id = l.linkid " +
                    "  left outer join project pr on pr._id = t.tranproject " +
                    "  left outer join project ppr on ppr._id = l.tranproject " +
                    "  left outer join status s on s._id = t.transtatus " +
                    "  left outer join status sp on sp._id = l.transtatus " +
                    "  inner join entity en on t.entity = en._id " +
                    (AppUtils.isNotBlank(filterWhere) ? " where " + filterWhere : where) +
                    " group by tnxid " +
                    orderBy;

            // On any exception the error is printed and null is returned, so callers must handle a
            // null cursor.
            cursor = this.getDatabase().rawQuery(SELECT_VENDOR_TRANSACTIONS, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

	
	public Cursor sumCustomerPayments(FilterCriteria filter, long companyId) {
		Cursor cursor = null;
        try {
            String firstCol = "t";
            String affix = ".";
            // Filter conditions are built against t, the transaction being paid, not the payment
            // p.
            String where = this.buildWhereClause(filter, null, firstCol, affix,null);
            
            where += (AppUtils.isNotBlank(where) ? " and " : " ") + " p.trantype='customerpayment' ";
            where += (AppUtils.isNotBlank(where) ? " and " : " ") + " t.tranmemorize!="+1 + " ";
            where += (AppUtils.isNotBlank(where) ? " and " : " ") + " t.trancompany = " + companyId;
            where += (AppUtils.isNotBlank(where) ? " and " : " ") + " t.trantype not in ('vendorbill'"
                    + ",'itemreceipt'"
                    + ",'vendorpayment'"
                    + ",'purchaseorder'"
                    + ") ";
            where += (!AppUtils.isNotBlank(where) ? " " : " and ") + " t.del!="+1 + " ";

            // On this device type, only transactions created by the employee whose emp_sid matches
            // the role email are counted. A blank email falls back to -1.
            boolean isDevHere = SyncDeviceMatcher.isSpecialDevice(context);
            if (isDevHere) {
                String myEmail = SynchManager.getRoleEmail(context);
                where += " and emp.emp_sid = " + (AppUtils.isNotBlank(myEmail) ? myEmail : "-1");
            }
            // The result is a single row. Its payamount is NULL when no payment matches.
            String SUM_CUSTOMER_PAYMENTS =
            " select" +
            "    sum(p.tranamount) as payamount" +
            "  from transactions p " +
            "    inner join entity e on e._id=p.entity" +
            "    inner join transactions t on t._id=p.linkid" +
            "    inner join status s on s._id=t.transtatus " +
            (isDevHere ? " inner join employee emp on t.cby = emp.emp_sid " : "") +
            (AppUtils.isNotBlank(where) ? " where " + where : "");

            cursor = this.getDatabase().rawQuery(SUM_CUSTOMER_PAYMENTS, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    
	public Cursor queryItemSales(FilterCriteria filter, long itemId, long companyId) {
		boolean isDevHere =  SyncDeviceMatcher.isSpecialDevice(context);
		// Filter conditions
		String where = buildFilter(filter, null, "t");

		String orderBy = filter != null ? filter.getSortClause() : "";
		orderBy = (AppUtils.isNotBlank(orderBy) ? orderBy+"," : "") +  " t._id desc ";
		orderBy = (AppUtils.isNotBlank(orderBy) ? " order by " + orderBy : " order by t.trandate desc ");
		String limit = (filter!= null ? filter.getMaxResult() : "");
		orderBy = (AppUtils.isNotBlank(limit) ? orderBy + " LIMIT " + limit : orderBy);
        // Item controls
        String conditions = " t.trantype not in('purchaseorder', 'vendorbill','itemreceipt')" +
                " and  t.transtatus not in (1)" +
                " and  tl.item = " + itemId +
                " and  t.tranmemorize!=1" +
                " and  t.trancompany = " + companyId +
                " and  t.del!=1";

        // Limit to transactions created by the current employee
        if (isDevHere) {
        	String isEmp = SynchManager.getRoleEmail(context);
        	conditions += " and e.emp_sid = " + (AppUtils.isNotBlank(isEmp) ? isEmp : "-1");
        }
		// Results are grouped per transaction, summing only the lines for this item. For example,
		// lines with amounts 50 and 30 and costs 20 and 10 give amount 80, cost 30 and profit 50.
		// Only tax2amt is coalesced, so a line with a NULL taxamt adds nothing to the taxamt sum.
		String SELECT_ITEM_SALES =
				  " select" +
				  "  t.tranid," +
				  "  t.trantype," +
				  "  t._id as tnxid," +
				  "  i.itemid as item," +
				  "  i._id as itemid," +
				  "  'item' as itemtype," +
				  "  sum(tl.quantity) as qty," +
				  "  sum(tl.taxamt + coalesce(tl.tax2amt,0)) as taxamt," +
				  "  sum(tl.amount) as amount," +
				  "  sum(tl.itemcost) as cost," +
				  "  (sum(tl.amount) - (sum(tl.itemcost))) as profit" +
				  "  from item i " +
				  " \tinner join transactionlines tl on i._id = tl.item " +
				  " \tinner join transactions t on tl.parent = t._id " +
				  (isDevHere ? " inner join employee e on t.cby = e.emp_sid " : "") +
			      (AppUtils.isNotBlank(where) ? " where " + where + " and " : " where ") + conditions +
				  " \tgroup by t._id " + orderBy;

		// Unlike the other queries here, exceptions are not caught and reach the caller.
		Cursor cursor = this.getDatabase().rawQuery(SELECT_ITEM_SALES, null);
		return cursor;
	}


    public Cursor queryPurchaseOrdersByItem(Filter searchFilter, long itemId, long company) {
        // The purchase filter: its clauses hold purchase orders, not the sales types that the
        // criteria filter falls back to.
        String filterClause = buildTransactionFilter(searchFilter, null, "t", ".", null);
        String orderBy = searchFilter != null ? searchFilter.getSortClause() : "";
        String orderClause = (isNotBlank(orderBy) ? orderBy + "," : "") + " t._id desc ";
        String groupClause = isNotBlank(orderClause) ? " order by " + orderClause : " order by t.trandate desc ";
        String limitClause = searchFilter != null ? searchFilter.getMaxResult() : "";
        if (isNotBlank(limitClause)) {
            groupClause += " LIMIT " + limitClause;
        }
        String baseWhereStr = " t.trantype in('purchaseorder') and " +
                " t.transtatus not in (1) and " +
                " tl.item = " + itemId + " and " +
                " t.tranmemorize!=1 and " + // omit memorized
                " t.trancompany = " + company + " and " +
                " t.del!=1";
        String query = " select " +
                " t.tranid, " +
                " t.trantype, " +
                " t._id as tnxid, " +
                " i.itemid as item, " +
                " i._id as itemid, " +
                " 'item' as itemtype, " +
                " sum(tl.quantity) as qty, " +
                " sum(tl.taxamt + coalesce(tl.tax2amt,0)) as taxamt, " +
                " sum(tl.amount) as amount " +
                " from item i " +
                " \tinner join transactionlines tl on i._id = tl.item " +
                " \tinner join transactions t on tl.parent = t._id " +
                (isNotBlank(filterClause) ? " where " + filterClause + " and " : " where ") +
                baseWhereStr +
                " \tgroup by t._id " +
                groupClause;

        return getDatabase().rawQuery(query, null);
    }


    public Cursor queryReports(long company, long[] excludeTypes) {
        String whereStr = "";
        whereStr += (isNotBlank(whereStr) ? " and " : " ") + " (" + "rpt_company" + "=" + company + ") ";
        whereStr += (isNotBlank(whereStr) ? " and " : " ") + " (" + "del" + "!=" + 1 + ") ";
        if (excludeTypes != null && excludeTypes.length > 0) {
            String constraintStr = "";
            for (int i = 0; i < excludeTypes.length; i++) {
                long item = excludeTypes[i];
                constraintStr +=  i > 0 ? ("," + item) : item;
            }
            whereStr += (isNotBlank(whereStr) ? " and " : " ") +  " " + "rpt_type" + " not in (" + constraintStr + ") ";
        }
        if (SyncDeviceMatcher.isSpecialDevice(context)) {
            String userEmail = SynchManager.getRoleEmail(context);
            if (!isNotBlank(userEmail)) {
                userEmail = "-1";
            }
            whereStr += " and rpt_type!=2";
            whereStr += (" and (isp=1") + " or cby=" + userEmail +" ) ";
        }

        return getDatabase().query("report", new String[] {
                "_id", "issystem",
                "isp",
                "rpt_criteria",
                "rpt_company",
                "rpt_type",
                "rpt_parent",
                "rpt_summarycount",
                "rpt_dboard",
                "rpt_title"
                }, whereStr, null, null, null, "rpt_type asc, rpt_parent asc, rpt_title asc ");
    }


    public Cursor queryReportsExcludingCriteria(long company, int reportType, String criteria) {
        String whereClause = "rpt_company=" + company + " and " +
                "rpt_type=" + reportType + " and " +
                "rpt_criteria not like ? and " +
                "del!=1";
        return getDatabase().query("report", new String[] {
                "_id", "rpt_criteria"}, whereClause, new String[] {"%" + criteria + "%"}, null, null, null);
    }


    public long getOrCreateReport(long companyId, int reportType, boolean createIfNotExist) {
        long reportId = getSystemReportId(companyId, reportType);
        if (reportId == 0 && createIfNotExist) {
            String title = "";
            String category = "";
            String criteria = "";
            switch (reportType) {
                case 1:
                    title = context.getString(R.string.data_rpt_salesregister);
                    category = "rpt_sales_register";
                    criteria = AppUtils.getDefaultFilter();
                    reportId = findOrCreateReport("" + companyId, category, title, reportType, criteria, true, false, null);
                    break;
                case 2:
                    title = context.getString(R.string.data_rpt_monthlytaxreport);
                    category = "rpt_tax_monthly";
                    criteria = AppUtils.buildTaxReportQueryForDb(getDatabase(), isNotBlank("" + companyId) ? Long.valueOf(companyId) : null);
                    reportId = findOrCreateReport("" + companyId, category, title, reportType, criteria, true, false, null);
                    break;
                case 6:
                    title = context.getString(R.string.data_rpt_paymentsregister);
                    category = "rpt_payments_register";
                    criteria = AppUtils.buildPaymentsQuery((String) null);
                    reportId = findOrCreateReport("" + companyId, category, title, reportType, criteria, true, false, null);
                    break;
                case 7:
                    title = context.getString(R.string.data_rpt_iteminventory);
                    category = "rpt_item_inventory";
                    criteria = AppUtils.buildInventoryQuery((String) null);
                    reportId = findOrCreateReport("" + companyId, category, title, reportType, criteria, true, false, null);
                    break;
                case 3:
                    title = context.getString(R.string.data_rpt_customerprofitability);
                    category = "rpt_customer_profitability";
                    criteria =  AppUtils.buildSalesSearchCriteria();
                    reportId = findOrCreateReport("" + companyId, category, title, reportType, criteria, true, false, null);
                    break;
                case 9:
                    title = context.getString(R.string.data_rpt_purchaseregister);
                    category = "rpt_purchase_register";
                    criteria = AppUtils.getDefaultBaseFolder();
                    reportId = findOrCreateReport("" + companyId, category, title, reportType, criteria, true, false, null);
                    break;
                case 4:
                    title = context.getString(R.string.data_rpt_itemsold);
                    category = "rpt_items_sold";
                    criteria = AppUtils.buildProfitQuery((String)null);
                    reportId = findOrCreateReport("" + companyId, category, title, reportType, criteria, true, false, null);
                    break;
                case 8:
                    title = context.getString(R.string.data_rpt_itemsold_details);
                    category = "rpt_itemsold_details";
                    criteria = AppUtils.buildSalesItemQuery((String)null);
                    reportId = findOrCreateReportWithFlag("" + companyId, category, title, reportType, criteria, true, false, false, null);
                    break;
            }
        }
        return reportId;
    }


    public IdAmount findPriceLevel(long company, final String itemId, final double price) {
        String basePriceQuery = "select retailprice from item where _id=?";
        SQLiteDatabase db = getDatabase();
        IdAmount idAmount = null;
        String query  = " select   "+
                " _id, "+
                "  pl_name, "+
                "  pl_pct, "+
                "  (" + basePriceQuery + ") as baseprice, "+
                "  round((select (1+(pl.pl_pct/100)) * (" + basePriceQuery + ")),8) as calculatedprice "+
                " from pricelevel pl "+
                " where "+
                "\tpl.pl_iscustom <> 1 and "+
                "\tpl.pl_company=" + company + " and "+
                "   pl.del!=1 order by pl.pl_pct asc ";
        Cursor cursor = db.rawQuery(query, new String[] {itemId, itemId});
        if (cursor.moveToFirst()) {
            int i = 0;
            while (i < cursor.getCount()) {
                cursor.moveToPosition(i);
                long _id = getLongColumn(cursor, "_id");
                String name = getStringColumn(cursor, "pl_name");
                double pct = getDoubleColumn(cursor, "pl_pct");
                double calcPrice = getDoubleColumn(cursor, "calculatedprice");
                if (calcPrice == price) {
                    idAmount = new IdAmount(_id, name, pct);
                    break;
                }
                i++;
            }
        }
        cursor.close();
        return idAmount;
    }


    public CustomerStatement buildStatement(Context context, CompanySettings settings, Long customerId, Date startDate, Date endDate, boolean includePending, String[] excludeStatus, String[] excludePayment) {
        CustomerStatement cs = new CustomerStatement(customerId);
        String includePaymentTypes = "";
        for (int i = 0; excludeStatus != null && i < excludeStatus.length; i++) {
            String it = excludeStatus[i];
            includePaymentTypes += (i>0 ?  ("," +  quoteSqlString(it)) : quoteSqlString(it));
        }

        includePaymentTypes = isNotBlank(includePaymentTypes) ? includePaymentTypes + "," + quoteSqlString("customerpayment") : quoteSqlString("customerpayment");

        String excludeFilterStr = "";
        for (int i = 0; excludePayment != null && i < excludePayment.length; i++) {
            String it = excludePayment[i];
            excludeFilterStr += (i>0 ?  ("," +  quoteSqlString(it)) : quoteSqlString(it));
        }

        String statusWhereStr = "";
        if (includePending) {
            ArrayList<Integer> types = getStatusIdsByType(settings.getUserId(), new int[]{5, 4, 12, 11});
            for (int i = 0; i < types.size(); i++) {
                Integer typeId = types.get(i);
                statusWhereStr += (i>0 ? "," : "") + typeId;
            }
        }

        //
        // --------------------------------------------------------------------------------------
        //  Sale transactions
        // --------------------------------------------------------------------------------------
        //
        String query = " select "+
                "   en.entityid as customer, "+
                "   t.tranid as tranid, "+
                "   t.trandate as trandate, "+
                "   t.tranamount as saleamt, "+
                "   t._id as tnx_id, "+
                "   t.tranid, "+
                "   s.name as status, "+
                "   s._id as statusid, "+
                "   t.trantype as trantype, "+
                "   t.linkid as linkid, "+
                "   t.linktype as linktype, "+
                "   t.cby as trancby, "+
                "   l.tranid as linkname, "+
                "   en._id as customerid, "+
                "   en._id as entity, "+
                "   strftime('%Y-%m',t.trandate) as month "+
                " from transactions t "+
                "   left outer join status s on s._id = t.transtatus "+
                "\tleft outer join transactions l on t.linkid = l._id " +
                "   left outer join status ls on ls._id = t.transtatus "+
                "   inner join entity en on t.entity = en._id "+
                " where "+
                "   t.trancompany = " + settings.getUserId() +
                "   and t.trantype in (" + includePaymentTypes +") "+
                "   and (s.type is null or s.type not in (" + 3 + "," + 1 + "\t) ) "+
                (isNotBlank(excludeFilterStr) ? "   and (l.trantype not in (" + excludeFilterStr + ") or l.trantype isnull) " : "")+
                "   and t.entity in (" + customerId + ") " +
                (isNotBlank(statusWhereStr) ? "\tand (s._id in (" + statusWhereStr + ") or l.transtatus in (" + statusWhereStr + ")) " : "")+
                " and date(t.trandate) between date('" + formatDate(startDate) + "') and date('"+formatDate(endDate)+"') "+
                " and t.tranmemorize!=" + 1 +
                "  and t." + "del" + "!=" + 1 +
                " order by t.trandate asc";

        Cursor cursor = getDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            int i = 0;
            while (i < cursor.getCount()) {
                cursor.moveToPosition(i++);

                String _id = getStringColumn(cursor, "tnx_id");
                String tranId = getStringColumn(cursor, "tranid");
                Calendar tranDate =  getDateCalendarColumn(cursor, "trandate");
                double amount = getDoubleColumn(cursor, "saleamt");
                String status = getStringColumn(cursor, "status");
                String statusId = getStringColumn(cursor, "statusid");
                String type = getStringColumn(cursor, "trantype");
                String createdBy = getStringColumn(cursor, "trancby");
                String linkName = getStringColumn(cursor, "linkname");
                String linkType = getStringColumn(cursor, "linktype");
                String linkId = getStringColumn(cursor, "linkid");
                cs.addSale(_id, type, tranId, tranDate, amount, statusId, status, createdBy, linkName, linkType, linkId);

            }
        }
        cursor.close();

        // Previous/current balance
        cs.setPreviousBalance(getBalanceBefore(settings.getUserId(), customerId, startDate, excludeStatus, statusWhereStr, excludePayment));
        cs.setCurrentBalance(getBalanceBefore(settings.getUserId(), customerId, endDate, excludeStatus, statusWhereStr, excludePayment));

        // Preferences
        Map<String,String> map = loadPreferenceMap(settings.getUserId());
        boolean notLoaded = Boolean.valueOf(map.get("isempty"));

        map = notLoaded ? createStatementTemplates(context, settings, false) : map;
        cs.setExtraFields(map);

        return cs;
    }


    public Map<String,String> createStatementTemplates(Context context, CompanySettings settings, boolean forceFlag) {
        try {
            getDatabase().beginTransaction();

            long companyId = settings.getUserId();
            PrintTemplates.setLocaleFromSettings(context, settings);

            savePref(companyId, PrefGroup.STATEMENT, "stmt_header", "{COMPANY.NAME}", null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_subheader", "{COMPANY.ADDRESS}\n{COMPANY.PHONE}\n{COMPANY.EMAIL}" , null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_logo", "{COMPANY.LOGO}", null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_color", "chocolate", null, null, forceFlag);

            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_billperiod", this.context.getString(R.string.data_stmt_tpl_label_billperiod), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_billperiod", this.context.getString(R.string.data_stmt_tpl_value_billperiod), null, null, forceFlag);


            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_statement", this.context.getString(R.string.data_stmt_tpl_label_statement), null, null, forceFlag);

            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_billto", this.context.getString(R.string.data_stmt_tpl_label_billto), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_billto", "{CUSTOMER.NAME}\n{CUSTOMER.ADDRESS}", null, null, forceFlag);

            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_summary", this.context.getString(R.string.data_stmt_tpl_label_accountsummary), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_summary_pastbalance", this.context.getString(R.string.data_stmt_tpl_label_previousbalance), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_summary_credits", this.context.getString(R.string.data_stmt_tpl_label_credits), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_summary_charges", this.context.getString(R.string.data_stmt_tpl_label_newcharges), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_summary_balance", this.context.getString(R.string.data_stmt_tpl_label_totalbalancedue), null, null, forceFlag);

            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_line_date", this.context.getString(R.string.data_stmt_tpl_label_date), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_line_tranno", this.context.getString(R.string.data_stmt_tpl_label_invoiceno), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_line_desc", this.context.getString(R.string.data_stmt_tpl_label_description), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_line_charges", this.context.getString(R.string.data_stmt_tpl_label_charges), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_line_credit", this.context.getString(R.string.data_stmt_tpl_label_credits), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_line_balance", this.context.getString(R.string.data_stmt_tpl_label_balance), null, null, forceFlag);

            savePref(companyId, PrefGroup.STATEMENT, "stmt_line_pastbalance", this.context.getString(R.string.data_stmt_tpl_label_balanceforwarded), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_line_newsale", this.context.getString(R.string.data_stmt_tpl_label_newsale), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_line_payment", this.context.getString(R.string.data_stmt_tpl_label_paymentreceived), null, null, forceFlag);


            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_extra1", "", null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_title_extra2", "", null, null, forceFlag);

            savePref(companyId, PrefGroup.STATEMENT, "stmt_extra1", "", null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_extra2", "", null, null, forceFlag);

            savePref(companyId, PrefGroup.STATEMENT, "stmt_footer", this.context.getString(R.string.data_stmt_tpl_value_footer), null, null, forceFlag);
            savePref(companyId, PrefGroup.STATEMENT, "stmt_notes", "", null, null, forceFlag);

            getDatabase().setTransactionSuccessful();
        } finally {
            PrintTemplates.setUsLocale(context);
            getDatabase().endTransaction();
        }

        return loadPreferenceMap(settings.getUserId());
    }


    public void savePref(long companyId, int group, String key, String value, String refId, String refType, boolean forceFlag) {
        ContentValues prefValues = new ContentValues();
        prefValues.put("p_group", Integer.valueOf(group));
        prefValues.put("p_key", key);
        prefValues.put("p_value", value);
        prefValues.put("p_co", Long.valueOf(companyId));
        prefValues.put("p_ref", refId);
        prefValues.put("p_reftype", refType);
        stampUser("prefs", prefValues);
        if (forceFlag) {
            String whereStr = "p_key=? and p_co=? and p_group=?";
            int rowsUpdated = getDatabase().update("prefs", prefValues, whereStr,
                    new String[] {key, String.valueOf(companyId), String.valueOf(group)});
            if (rowsUpdated < 1) {
                getDatabase().insert("prefs", null, prefValues);
            }
        } else {
            getDatabase().insert("prefs", null, prefValues);
        }
    }


    private double getBalanceBefore(long company, long customerId, Date date,  String[] excludeStatus, String includeStatusStr, String[] excludePayment) {
        double balance = 0;
        String includePaymentTypes = "";
        for (int i = 0; excludeStatus != null && i < excludeStatus.length; i++) {
            String it = excludeStatus[i];
            includePaymentTypes += (i>0 ?  ("," +  quoteSqlString(it)) : quoteSqlString(it));
        }

        String excludePaymentTypes = "";
        for (int i = 0; excludePayment != null && i < excludePayment.length; i++) {
            String it = excludePayment[i];
            excludePaymentTypes += (i>0 ?  ("," +  quoteSqlString(it)) : quoteSqlString(it));
        }

        String query =
                " select "+
                        "( "+
                        " select "+
                        "   sum(t.tranamount) "+
                        " from transactions t "+
                        "   left outer join status s on s._id = t.transtatus "+
                        ((isNotBlank(includeStatusStr)) ? "\tleft outer join transactions l on t.linkid = l._id "  :  "") +
                        " where t.trantype in ("+includePaymentTypes+")" +
                        "    and t.trancompany = "+company +
                        "    and t.entity in ("+customerId+")" +
                        "    and t." + "del" + "!=" + 1 +
                        "   and t.tranmemorize!=" + 1 +
                        "    and (s.type is null or s.type not in (" + 3 + "," + 1 + "\t) ) "+
                        "   and date(t.trandate) < date('" + formatDate(date) + "') "+
                        ((isNotBlank(includeStatusStr)) ? "\tand (s._id in (" +includeStatusStr + ") or l.transtatus in (" + includeStatusStr + ")) "  :  "") +
                        " ) as saleamt, "+
                        "( "+
                        "select "+
                        "   sum(t.tranamount) "+
                        " from transactions t "+
                        "   left outer join status s on s._id = t.transtatus "+
                        "   and (s.type is null or s.type not in (" + 3 + "," + 1 + "\t) ) "+
                        ((isNotBlank(includeStatusStr)) ? "\tleft outer join transactions l on t.linkid = l._id "  :  "") +
                        " where t.trantype in ('customerpayment') "+
                        "   and t.trancompany = "+company +
                        "   and t." + "del" + "!=" + 1 +
                        ((isNotBlank(excludePaymentTypes)) ? "   and t.linktype not in (" +excludePaymentTypes + ")   "  :  "") +
                        ((isNotBlank(includeStatusStr)) ? "\tand (s._id in (" +includeStatusStr + ") or l.transtatus in (" + includeStatusStr + ")) "  :  "") +
                        "   and t.entity in ("+customerId+")" +
                        "    and t.tranmemorize!=" + 1 +
                        "    and date(t.trandate) < date('" + formatDate(date) + "') "+
                        " ) as paymentamt ";

        Cursor cursor = getDatabase().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            double paymentamt = getDoubleColumn(cursor, "paymentamt");
            balance = getDoubleColumn(cursor, "saleamt") -  paymentamt;
        }
        cursor.close();

        return balance;
    }


    public void savePrefs(long companyId, Map<String, String> map) {
        ContentValues prefValues = new ContentValues();
        for (String key : map.keySet()) {
            String value = map.get(key);
            prefValues.clear();
            prefValues.put("p_key", key);
            prefValues.put("p_value", value);
            String whereStr = "p_key=" + DatabaseUtils.sqlEscapeString(key) + " and p_group=" + PrefGroup.STATEMENT
                    + " and p_co=" + companyId;
            stampDateCreatedWhere("prefs", prefValues, false, whereStr);
            getDatabase().update("prefs", prefValues, whereStr, null);
        }
    }

    
    /**
     * Calculate line totals and related measurements
     * @return a 6 member tuple containing, in this order:
     *         total tax (tax 1 if 2 taxes)
     *         total tax 2
     *         total discount
     *         grand total
     *         subtotal
     *         uninvoiced amount
     */
    public Measurements calculateTotals(double qty, double amount, boolean isTax1Enabled, boolean isTax2Enabled,
            double rate1, double rate2, double discount, boolean isPercentDiscount, boolean discountLine,
            String itemTaxCode, String stdRate, boolean isCompoundTax, int taxMode, boolean amountIsTaxIncl){
        
        BigDecimal amountWithoutTax = null;
        BigDecimal subTotal = null;
        BigDecimal discountAmount;

        BigDecimal tax1 = BigDecimal.ZERO;
        BigDecimal tax2 = BigDecimal.ZERO;
        BigDecimal overallAmount;
        BigDecimal total;
        // tranAmount stays zero when itemTaxCode and stdRate are both blank. Otherwise it is qty
        // times the first non-blank one, parsed as a decimal string, and a non-numeric string
        // throws NumberFormatException.
        BigDecimal tranAmount = BigDecimal.ZERO;

        BigDecimal hundred = new BigDecimal(100);

        // new BigDecimal(double) keeps the exact binary value of each argument, so 0.1 carries a
        // long tail of digits into every product below.
        BigDecimal bigQty = new BigDecimal(qty);
        BigDecimal bigAmount = new BigDecimal(amount);
        BigDecimal bigTaxRate = new BigDecimal(rate1);
        BigDecimal bigTaxRate2 = new BigDecimal(rate2);

        BigDecimal bigDiscount = new BigDecimal(discount);

        // Tax modes 3 and 4 use both tax rates, mode 4 compounds them
        boolean addTax2 = taxMode == 3 || taxMode == 4;
        boolean compoundTax = taxMode == 4;
        boolean taxRateIncl = amountIsTaxIncl;

        // Process tax-included price and get its tax-exlusive pice
        if (taxRateIncl){

            // Determine the combined tax rate
            BigDecimal taxRate = bigTaxRate;
            // The two rates are simply added only in mode 3 with tax 2 enabled. In mode 4 tax 2 is
            // removed separately below, because compounding cannot be undone with one summed rate.
            taxRate = isTax2Enabled && addTax2 && !compoundTax ? taxRate.add(bigTaxRate2) : taxRate;

            // Subtract tax and save as tax-excl price
            amountWithoutTax = bigAmount.divide(new BigDecimal(1).add(taxRate.divide(hundred)), 8, 6);
            // Second tax
            if (compoundTax){
                // In mode 4 tax 2 is removed in a second step, whatever isTax2Enabled is. For
                // example, 115.5 / 1.10 = 105, then 105 / 1.05 = 100.
                amountWithoutTax = amountWithoutTax.divide(new BigDecimal(1).add(bigTaxRate2.divide(hundred)),
                        8, 6);
            }
        }

        AppUtils.resolveDefaultValue(isCompoundTax, taxMode);

       // Subtotal without discount or tax
        BigDecimal grossAmount = bigQty.multiply(bigAmount);
        subTotal = taxRateIncl ? bigQty.multiply(amountWithoutTax) : grossAmount;

        if(discountLine){
            // When discount is in separate line, bring tax calculation to separate here
            // When there is no discout line - we don't touch master discount that applies to the whole document
            
            // If discount is %, determine how much.
            // If discount in currency amount, use as is
            discountAmount = bigDiscount;
            // A percent line discount is worked on the tax-exclusive subTotal. For example, a
            // subtotal of 200 with 10% off gives 20.
            if (isPercentDiscount)
                discountAmount = subTotal.multiply(bigDiscount.divide(hundred));

            // This single-tax path runs only when the mode is neither 3 nor 4.
            if (!addTax2 && isTax1Enabled){
                // Measuration of this line: subtract discount then calc tax
                tax1 = subTotal.subtract(discountAmount).multiply(bigTaxRate.divide(hundred));

                // If having a line discount and tax-included price
                if (taxRateIncl && discountAmount.floatValue() > 0){
                    // Need to back calc the discount excl tax to get the back tax cal
                    // (amt excl discount & excl tax) - (amt excl discount & incl tax)
                    float taxFactor = bigTaxRate.divide(hundred).add(BigDecimal.ONE).floatValue();
                    // This starts from the gross, tax-included qty * amount, not from subTotal.
                    // Here the float value is the tax part of the discounted gross. For example,
                    // qty 1 at 110 with a discount of 10 and a rate of 10 gives base 100, 100 /
                    // 1.1 = 90.909 and tax 9.0909. Float arithmetic keeps only about 7 significant
                    // digits.
                    float baseAmt = (float) ((bigQty.multiply(bigAmount).subtract(discountAmount)).floatValue());
                    float baseAmtDiscExclTax = baseAmt / taxFactor;
                    float finalDiscExclTax = baseAmt - baseAmtDiscExclTax;
                    // Update final tax
                    tax1 = new BigDecimal(finalDiscExclTax);
                }
            }
            
            // This is applicatble only to line discounts
            if (addTax2 && !compoundTax){

                // In mode 3 each tax is worked independently on the discounted net amount. When
                // both taxes are disabled, both stay zero.
                if (isTax1Enabled && isTax2Enabled)
                    tax1 = subTotal.subtract(discountAmount).multiply(bigTaxRate.divide(hundred));
                
                if (isTax2Enabled && isTax1Enabled)
                    tax2 = subTotal.subtract(discountAmount).multiply(bigTaxRate2.divide(hundred));

                if (!isTax1Enabled && isTax2Enabled)
                    tax2 = subTotal.subtract(discountAmount).multiply(bigTaxRate2.divide(hundred));

                if (isTax1Enabled && !isTax2Enabled)
                    tax1 = subTotal.subtract(discountAmount).multiply(bigTaxRate.divide(hundred));
            }

            // Compound taxes: tax2 is calculated on tax1. Discount distributed over both taxes
            if (addTax2 && compoundTax){

                if (isTax1Enabled && isTax2Enabled){
                    tax1 = subTotal.subtract(discountAmount).multiply(bigTaxRate.divide(hundred));
                    // Compound tax 2 is charged on the net amount plus tax 1. For example, net 100
                    // at rates 10 and 5 gives tax1 10 and tax2 5.5.
                    tax2 = subTotal.subtract(discountAmount).add(tax1).multiply(bigTaxRate2.divide(hundred));
                }

                // Without tax 1 there is nothing to compound on, so tax 2 falls back to the
                // discounted net amount.
                if (!isTax1Enabled && isTax2Enabled)
                    tax2 = subTotal.subtract(discountAmount).multiply(bigTaxRate2.divide(hundred));

                if (isTax1Enabled && !isTax2Enabled)
                    tax1 = subTotal.subtract(discountAmount).multiply(bigTaxRate.divide(hundred));
            }

            // Overall amount includes subtotal, line discount and line tax
            overallAmount = subTotal.subtract(discountAmount);

            // Taxes are added to the total only when the entered price excluded tax.
            if(!taxRateIncl){
                overallAmount = overallAmount.add(tax1.add(tax2));
            }
            total = overallAmount;
        }
        else{
            // The discount applies to entire document, not calc'd as a line item
            // In this case tax calculation includes full subtotal without the discount

            // Tax calc, without line discount
            if (!addTax2 && isTax1Enabled)
                tax1 = subTotal.multiply(bigTaxRate.divide(hundred));

            if (addTax2 && !compoundTax){
                if (isTax1Enabled && isTax2Enabled){
                    tax1 = subTotal.multiply(bigTaxRate.divide(hundred));
                    tax2 = subTotal.multiply(bigTaxRate2.divide(hundred));
                }

                if (!isTax1Enabled && isTax2Enabled)
                    tax2 = subTotal.multiply(bigTaxRate2.divide(hundred));

                if (isTax1Enabled && !isTax2Enabled)
                    tax1 = subTotal.multiply(bigTaxRate.divide(hundred));
            }

            if (addTax2 && compoundTax){
                if (isTax1Enabled && isTax2Enabled){
                    tax1 = subTotal.multiply(bigTaxRate.divide(hundred));
                    // The compound rule is the same as in the line-discount branch, only with no
                    // discount taken off first.
                    tax2 = subTotal.add(tax1).multiply(bigTaxRate2.divide(hundred));
                }

                if (!isTax1Enabled && isTax2Enabled)
                    tax2 = subTotal.multiply(bigTaxRate2.divide(hundred));

                if (isTax1Enabled && !isTax2Enabled)
                    tax1 = subTotal.multiply(bigTaxRate.divide(hundred));
            }


            // Apply line tax on sub-total
            overallAmount = subTotal.add(tax1).add(tax2);

            // Discount does not apply to line item here
            discountAmount = bigDiscount;

            // Here a percent discount is taken from the amount after tax, unlike the line branch,
            // which uses the net subtotal. For example, 100 + 10 tax with 10% off gives a discount
            // of 11 and a total of 99.
            if (isPercentDiscount)
                discountAmount = overallAmount.multiply(bigDiscount.divide(hundred));

            total = overallAmount.subtract(discountAmount);
        }

        // Determine uninvoiced amount: defaults to std rate if the amount override is empty
        if (AppUtils.isNotBlank(itemTaxCode))
            tranAmount = bigQty.multiply(new BigDecimal(itemTaxCode));
        else if (AppUtils.isNotBlank(stdRate))
            tranAmount = bigQty.multiply(new BigDecimal(stdRate));

        // Structure to return:
        // total tax (tax 1 if 2 taxes)
        // total tax 2
        // total discount
        // grand total
        // subtotal
        // uninvoiced amount
        tax1 = tax1.setScale(8, 6);
        // Each value is rounded half-even to 8 places before conversion to double.
        tax2 = tax2.setScale(8, 6);
        discountAmount = discountAmount.setScale(8, 6);
        total = total.setScale(8, 6);
        // The fifth slot is qty * amount exactly as entered, so with tax-included prices it still
        // contains tax. The tax-exclusive subTotal is never returned.
        grossAmount = grossAmount.setScale(8, 6);
        tranAmount = tranAmount.setScale(8, 6);
        
        // Create a tuple to return
        Measurements amounts = new Measurements();
        // total tax (tax 1 if 2 taxes)
        amounts.first = tax1.doubleValue();
        // total tax 2
        amounts.second = tax2.doubleValue();
        // total discount
        amounts.third = discountAmount.doubleValue();
        // grand total
        amounts.fourth = total.doubleValue();
        // subtotal
        amounts.fifth = grossAmount.doubleValue();
        // unitnvoiced amount
        amounts.sixth = tranAmount.doubleValue();

        return amounts;
    }


    public long findItemId(long companyId, CompanySettings company){
        Cursor c = queryTransactionLines(companyId, company.getUserId());
        // This returns 0 when the cursor has no row.
        long id = 0;
        if (c.moveToFirst()){
            id = AppUtils.getLongColumn(c, "item");
        }
        c.close();
        return id;
    }


    public void createTotalsTemplate(Context context, CompanySettings company, String docType) {

        try{
            PrintTemplates.setLocaleFromSettings(context, company);

            long coid = company.getUserId();
            String labels = "tpl_ttllbl";
            String values = "tpl_ttlval";
            String notZero = "tpl_ttlshownot0";
            String show = "tpl_ttlshow";

            String value;

            // Each setting key is prefix + "_" + section + "_" + docType, for example
            // "tpl_ttlval_subtotal_" followed by the doc type.
            hasName(coid, labels + "_subtotal_" + docType, context.getString(R.string.data_totals_label_subtotal));
            hasName(coid, values + "_subtotal_" + docType, "{TNX.GROSS}");
            hasName(coid, show + "_subtotal_" + docType, "1");
            hasName(coid, notZero + "_subtotal_" + docType, "0");

            hasName(coid, labels + "_discount_" + docType, context.getString(R.string.data_totals_label_discount));
            hasName(coid, values + "_discount_" + docType, "{TNX.DISCOUNT}");
            hasName(coid, show + "_discount_" + docType, "1");
            hasName(coid, notZero + "_discount_" + docType, "0");

            hasName(coid, labels + "_shipping_" + docType, context.getString(R.string.data_totals_label_shipping));
            hasName(coid, values + "_shipping_" + docType, "{TNX.SHIPPING}");
            hasName(coid, show + "_shipping_" + docType, "1");
            hasName(coid, notZero + "_shipping_" + docType, "0");

            hasName(coid, labels + "_taxes_" + docType, context.getString(R.string.data_totals_label_taxes));
            hasName(coid, values + "_taxes_" + docType, "{TNX.TAX}");
            hasName(coid, show + "_taxes_" + docType, "1");
            hasName(coid, notZero + "_taxes_" + docType, "0");

            hasName(coid, labels + "_tax1_" + docType, context.getString(R.string.data_totals_label_tax1));
            hasName(coid, values + "_tax1_" + docType, "{TNX.TAX}");
            hasName(coid, show + "_tax1_" + docType, "1");
            hasName(coid, notZero + "_tax1_" + docType, "0");

            hasName(coid, labels + "_tax2_" + docType, context.getString(R.string.data_totals_label_tax2));
            hasName(coid, values + "_tax2_" + docType, "{TNX.TAX2}");
            hasName(coid, show + "_tax2_" + docType, "1");
            hasName(coid, notZero + "_tax2_" + docType, "0");

            // The total row gets no "show" key, unlike every other section.
            hasName(coid, labels + "_total_" + docType, "<b>" + context.getString(R.string.data_totals_label_total) + "</b>");
            hasName(coid, values + "_total_" + docType, "<b>{TNX.TOTAL}</b>");
            hasName(coid, notZero + "_total_" + docType, "0");

            // The payment and balance rows start hidden for doc types "q" and "o" and shown for
            // all others.
            value = docType.equals("q") || docType.equals("o") ? "0" : "1";
            hasName(coid, labels + "_payment_" + docType, context.getString(R.string.data_totals_label_lesspayment));
            hasName(coid, values + "_payment_" + docType, "{TNX.PAID}");
            hasName(coid, show + "_payment_" + docType, value);
            hasName(coid, notZero + "_payment_" + docType, "0");

            value = docType.equals("q") || docType.equals("o") ? "0" : "1";
            hasName(coid, labels + "_balance_" + docType, context.getString(R.string.data_totals_label_balancedue));
            hasName(coid, values + "_balance_" + docType, "{TNX.BALANCE}");
            hasName(coid, show + "_balance_" + docType, value);
            hasName(coid, notZero + "_balance_" + docType, "0");

            getCompany(company.getUserId());
        } finally{
            // This runs in finally, so the US locale is restored even if writing a template
            // setting throws.
            PrintTemplates.setUsLocale(context);
        }
    }


    public NamedAmounts getRateHistory(CompanySettings company, long entityId, String itemId, String tranType, int rowLimit, DecimalFormat formatter) {
        NamedAmounts rates = new NamedAmounts();

        // entityId, the company id and rowLimit are concatenated into the SQL, while itemId and
        // tranType are bound. Memorized and deleted transactions are left out. Grouping gives one
        // row per distinct rate per transaction, newest first, with at most rowLimit rows.
        Cursor c = getDatabase().query("transactionlines tl inner join transactions t on tl.parent=t._id",
                new String[]{"rate", "tranid", "trandate"}, "item=? and entity=" + entityId + " and trancompany=" + company.getUserId() + " and tranmemorize!=1 and trantype=? and t.del!=1",
                new String[]{itemId, tranType}, "t._id, tl.rate", null, "trandate desc LIMIT " + rowLimit);

        for(int i=0;i < c.getCount();i++){
            c.moveToPosition(i);
            double rate = AppUtils.getDoubleColumn(c, "rate");
            // Each label reads date, tranid, two spaces, then the formatted rate.
            rates.add(AppUtils.formatDate(company, AppUtils.getDateCalendarColumn(c, "trandate").getTime()) + " " + AppUtils.getStringColumn(c, "tranid")+"  "+formatter.format(rate), rate);           
        }
        c.close();
        return rates;
    }


    public boolean copyCompany(long companyId, boolean copyLogoRegUser, boolean copyPaymentSettings, boolean copyTaxSetup, boolean copySmtpSettings) {
        // Get existing company to copy from
        CompanySettings src = getCompany(companyId);

        // Create a new company record and use it as basis for the copy
        ContentValues initialValues = new ContentValues();
        initialValues.put("co_name", src.getName() + " copy");
        initialValues.put("co_address", src.getAddress());
        initialValues.put("co_currency", src.getCurrency());
        initialValues.put("co_email", src.getEmail());
        initialValues.put("co_isdefault", 0);
        initialValues.put("co_locale", src.getDateLocale());
        initialValues.put("co_phone", src.getPhone());
        initialValues.put("co_slogan", src.getSlogan());
        initialValues.put("co_website", src.getWebsite());
        
        if (copyLogoRegUser){
            // Logo / reg user
            initialValues.put("co_lglocal", src.getLocalLogo());
            initialValues.put("co_lglocalheight", src.getLocalLogoHeight());
            initialValues.put("co_lglocalwidth", src.getLocalLogoWidth());
            initialValues.put("co_lgurl", src.getLogoUrl());
            initialValues.put("co_lgurlheight", src.getLogoUrlHeight());
            initialValues.put("co_lgurlwidth", src.getLogoUrlWidth());

            // Payment settings
            initialValues.put("co_pp_bussid", src.getPaypalBusinessId());
            initialValues.put("co_pp_btnurl", src.getPaypalButtonUrl());
            initialValues.put("co_pp_country", src.getPaypalCountry());
            initialValues.put("co_pp_currency", src.getPaypalCurrency());
            initialValues.put("co_pp_paynow", src.getPaypalPayNow());

            // Tax settings
            initialValues.put("co_tax_1", src.getTax1());
            initialValues.put("co_tax_2", src.getTax2());
            initialValues.put("co_tax_type", src.getTaxMode());
        }

        long newCompanyId = insertCompany(initialValues, false);
        
        // Copy company configs
        if (copyLogoRegUser){
            // Settings are copied only after the insert, because they are keyed by the new company
            // id.
            hasName(newCompanyId, "co_def_statusorder", src.getSetting("co_def_statusorder"));
            hasName(newCompanyId, "co_def_statusquote", src.getSetting("co_def_statusquote"));
            hasName(newCompanyId, "co_fmt_date_due", src.getSetting("co_fmt_date_due"));
            hasName(newCompanyId, "co_fmt_date_other", src.getSetting("co_fmt_date_other"));
            hasName(newCompanyId, "co_fmt_date_tran", src.getSetting("co_fmt_date_tran"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_name_cashsale", src.getSetting("co_name_cashsale"));
            hasName(newCompanyId, "co_name_estimate", src.getSetting("co_name_estimate"));
            hasName(newCompanyId, "co_name_fullypaid", src.getSetting("co_name_fullypaid"));
            hasName(newCompanyId, "co_name_invoice", src.getSetting("co_name_invoice"));
            hasName(newCompanyId, "co_name_partiallypaid", src.getSetting("co_name_partiallypaid"));
            hasName(newCompanyId, "co_name_payment", src.getSetting("co_name_payment"));
            hasName(newCompanyId, "co_name_pendingpayment", src.getSetting("co_name_pendingpayment"));
            hasName(newCompanyId, "co_name_salesorder", src.getSetting("co_name_salesorder"));
            hasName(newCompanyId, "co_name_purchaseorder", src.getSetting("co_name_purchaseorder"));
            hasName(newCompanyId, "co_sign_enabled", src.getSetting("co_sign_enabled"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
            hasName(newCompanyId, "co_fmt_date_ui", src.getSetting("co_fmt_date_ui"));
        }

        // The other three flags are the Lists, Items and Customers options of CompaniesActivity.
        // Lists (those of the lists menu): ticked, the new company's default rows give way to
        // copies of the source's rows; unticked, the items and customers copied below point at the
        // new company's rows of the same names.
        HashMap<String, String> categories = copyList("category", "catcompany", "name", companyId, newCompanyId, copyPaymentSettings);
        HashMap<String, String> taxCodes = copyList("taxcode", "taxcompany", "name", companyId, newCompanyId, copyPaymentSettings);
        HashMap<String, String> terms = copyList("terms", "t_co", "t_name", companyId, newCompanyId, copyPaymentSettings);
        HashMap<String, String> priceLevels = copyList("pricelevel", "pl_company", "pl_name", companyId, newCompanyId, copyPaymentSettings);
        String[][] otherLists = {{"paymethod", "paycompany"}, {"status", "statcompany"},
                {"emailtemplate", "et_company"}, {"cac", "cac_company"}, {"cat", "ca_company"}};
        HashMap<String, String> statuses = null;
        for (int i = 0; copyPaymentSettings && i < otherLists.length; i++) {
            HashMap<String, String> ids = copyList(otherLists[i][0], otherLists[i][1], null, companyId, newCompanyId, true);
            if ("status".equals(otherLists[i][0])) statuses = ids;
        }
        if (copyPaymentSettings) {
            // The copy's settings that name a list row name the copied rows
            ContentValues taxes = new ContentValues();
            taxes.put("co_tax_1", taxCodes.get(String.valueOf(src.getTax1())));
            taxes.put("co_tax_2", taxCodes.get(String.valueOf(src.getTax2())));
            updateCompany(newCompanyId, taxes);
            if (copyLogoRegUser) {
                hasName(newCompanyId, "co_def_statusorder", statuses.get(src.getSetting("co_def_statusorder")));
                hasName(newCompanyId, "co_def_statusquote", statuses.get(src.getSetting("co_def_statusquote")));
            }
        }

        HashMap<String, HashMap<String, String>> refs = new HashMap<String, HashMap<String, String>>();
        if (copyTaxSetup) {
            refs.put("category", categories);
            refs.put("itemtaxcode", taxCodes);
            copyRows("item", "itemcompany", "", companyId, newCompanyId, refs);
        }
        if (copySmtpSettings) {
            refs.clear();
            refs.put("taxcode", taxCodes);
            refs.put("terms", terms);
            refs.put("custprice", priceLevels);
            copyRows("entity", "entitycompany", " and iscustomer=1", companyId, newCompanyId, refs);
        }

        return false;
    }


    /**
     * Gives company toId the rows of a list table of company fromId and returns the new id for
     * each source row's id. With copy, toId's own rows give way to copies of fromId's rows;
     * without, each source row is matched to toId's row of the same name (nameColumn).
     */
    private HashMap<String, String> copyList(String table, String companyColumn, String nameColumn, long fromId, long toId, boolean copy) {
        if (copy) {
            getDatabase().delete(table, companyColumn + "=?", new String[]{String.valueOf(toId)});
            return copyRows(table, companyColumn, "", fromId, toId, new HashMap<String, HashMap<String, String>>());
        }
        HashMap<String, String> ids = new HashMap<String, String>();
        Cursor c = getDatabase().rawQuery("select f._id, t._id from " + table + " f inner join " + table + " t on t." + nameColumn
                + "=f." + nameColumn + " where f." + companyColumn + "=? and t." + companyColumn + "=? and t.del!=1",
                new String[]{String.valueOf(fromId), String.valueOf(toId)});
        while (c.moveToNext()) {
            ids.put(c.getString(0), c.getString(1));
        }
        c.close();
        return ids;
    }


    /**
     * Copies the live rows of a table that belong to company fromId (and match filter) into
     * company toId and returns the copy's id for each source row's id. A column named in refs
     * holds the id of another table's row and takes that row's new id from its map (none where
     * the map has none). Server ids and sync marks are left behind, so the copies sync as new.
     */
    private HashMap<String, String> copyRows(String table, String companyColumn, String filter, long fromId, long toId, HashMap<String, HashMap<String, String>> refs) {
        HashMap<String, String> ids = new HashMap<String, String>();
        Cursor c = getDatabase().query(table, null, companyColumn + "=? and del!=1" + filter,
                new String[]{String.valueOf(fromId)}, null, null, "_id");
        while (c.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            for (String column : c.getColumnNames()) {
                if (column.equals("_id") || column.endsWith("_sid") || column.equals("isp") || column.equals("uc")) {
                    values.remove(column);
                } else if (refs.containsKey(column) && values.getAsString(column) != null) {
                    values.put(column, refs.get(column).get(values.getAsString(column)));
                }
            }
            values.put(companyColumn, toId);
            stampUser(table, values);
            ids.put(AppUtils.getStringColumn(c, "_id"), String.valueOf(getDatabase().insert(table, null, values)));
        }
        c.close();
        return ids;
    }


    public Cursor getAttachments(long companyId, long itemId, String itemType, boolean isPublic) {
        SQLiteDatabase db = getDatabase();

        String[] columns = new String[]{
                "_id",
                "at_company",
                "at_refid",
                "at_reftype",
                "at_desc",
                "at_ispublic",
                "at_path",
                "at_position"
        };

        String selection = "at_refid=" + itemId + " and at_reftype=? and at_ispublic=? and del!=1";

        AppUtils.booleanToInt(isPublic);
        // isPublic is bound as the string "1" or "0".
        String[] args = new String[] {
                itemType,
                "" + (isPublic ? 1 : 0)
        };

        Cursor c = db.query("attachments", columns, selection, args, null, null, "at_position,_id");
        // The cursor is returned open and on its first row, ordered by at_position and then _id.
        // The caller must close it.
        c.moveToFirst();

        return c;
    }


    public long findAccountIdByExternal(long companyId, String externalId, String externalType) {
        SQLiteDatabase db = getDatabase();
        Cursor c = db.query("account",
                new String[]{"_id"},
                "act_co=" + companyId + " and act_extid=? and act_exttype=? and del!=1",
                new String[]{externalId, externalType},
                null, null, null);

        // This returns 0 when there is no match and the first row's id when there are several.
        // Deleted accounts are skipped.
        long id = 0;
        if (c.moveToFirst()){
            id = AppUtils.getLongColumn(c, "_id");            
        }
        c.close();
        return id;
    }


    public long findEmployeeIdByExternal(String externalId, String externalType) {
        SQLiteDatabase db = getDatabase();
        Cursor c = db.query("employee",
                new String[]{"_id"},
                "emp_extid=? and emp_exttype=? and del!=1",
                new String[]{externalId, externalType},
                null, null, null);

        long id = 0;
        if (c.moveToFirst()){
            id = AppUtils.getLongColumn(c, "_id");
        }
        c.close();
        return id;
    }


    public String getEmployeeCode(String employeeId) {
        SQLiteDatabase db = getDatabase();
        Cursor c = db.query("employee",
                new String[]{"_id", "emp_empid"},
                "_id=? and del!=1",
                new String[]{employeeId},
                null, null, null);

        // This returns an empty string when the employee is missing or deleted.
        String code = "";
        if (c.moveToFirst()){
            code = AppUtils.getStringColumn(c, "emp_empid");
        }
        c.close();
        return code;
    }


    public long insertAccount(ContentValues initialValues) {
        // The user stamp is added to the values before the insert, so it is stored with the row.
        stampUser("account", initialValues);
        return getDatabase().insert("account", null, initialValues);
    }

    
    public boolean updateAccount(long accountId, ContentValues updateValues) {
        // This writes _id into the caller's ContentValues. The method returns true only when at
        // least one row was updated.
        updateValues.put("_id", accountId);
        stampUser("account", updateValues);
        
        return getDatabase().update("account", updateValues, "_id=" + accountId, null) > 0;
    }


    public File exportToFile(CompanySettings company, String path) {
        // The pattern comes from the co_qb_datefmt setting, defaulting to "MM/dd/yy". A malformed
        // pattern makes SimpleDateFormat throw IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(company.getSettingOrDefault("co_qb_datefmt", "MM/dd/yy"));

        // The cursor is handed to the exporter and is not closed here.
        Cursor c = queryInvoiceLines(company.getUserId());

        IifExporter exporter = new IifExporter(company, c, sdf);

        // Do the exportation
        return exporter.write(path);
    }

    
    public Cursor getItemsCursor(ReportParams rparam, long companyId){
        Cursor c = null;
        try{
            String joinedcolumns = AppUtils.joinItemNames2(this, companyId);
            String[] cols = joinedcolumns.split(",");

            String columnstr = "";
            for (int i=0; cols != null && i < cols.length; i++){
                String colName = cols[i];
                if (AppUtils.isNotBlank(colName)){
                    // Each extra column name gets the "i." prefix, and blank names are skipped.
                    columnstr += (AppUtils.isNotBlank(columnstr) ? "," : "") + "i." + colName;
                }
            }

            // Deleted items and other companies' items are always filtered out, whatever filter
            // rparam builds.
            String where = buildItemFilter(rparam, null, "i");
            where += (AppUtils.isNotBlank(where) ? " and " : " ") + " i.del!=" + 1 + " ";
            where += (!AppUtils.isNotBlank(where) ? " " : " and ") + " i.itemcompany=" + companyId;

            String sort = rparam.getSortClause();
            sort = AppUtils.isNotBlank(sort) ? " order by " + sort : "";
            String limit = rparam != null ? rparam.getMaxResult() : "";
            sort = AppUtils.isNotBlank(limit) ? sort + " LIMIT " + limit : sort;

            String q = " select ";			                
            q +=" i.itemid,";
            q +=" 'item' as itemtypename,";
            q +=" c.name as categoryname,";
            q +=" coalesce (i.onhand, 0) as onhand,";
            q +=" coalesce (i.availableqty, 0) as availableqty,";	                     
            q +=" i._id as item_id,";
            q +=" i.retailprice,";
            q +=" i.pricingunit,";
            q +=" i.purchaseprice,";
            // These products are NULL when onhand or the price is NULL, because the coalesce above
            // covers only the output onhand column.
            q +=" (i.onhand * i.retailprice) as stocks_totalprice,";
            q +=" (i.onhand * i.purchaseprice) as stocks_totalcost,";
            q +=" i.barcode,";
            q +=" i.description,";
            q +=" i.istaxable,";
            q +=" i.isinactive,";
            q +=" t.name as taxcodename ";
            q = q + (AppUtils.isNotBlank(columnstr) ? ("," + columnstr) : "");
            q +=" from item i ";
            q +=" left outer join taxcode t on t._id=i.itemtaxcode";
            q +=" left outer join category c on c._id=i.category ";
            q +=  (AppUtils.isNotBlank(where) ? " where " + where : "");            
            q += sort;

            c = getDatabase().rawQuery(q, null);
        } catch (Exception ex){
            // On any failure the exception is printed and null is returned, so callers must check
            // for null.
            ex.printStackTrace();
        }

        return c;
    }

    
    public long insertMemorized(ContentValues initialValues, long srcCompanyId) {

        long id = 0;
        try{
            // The memorize row, its template transaction and the back-link are written in one
            // transaction. If any step throws, endTransaction in finally runs without success
            // being set, so all three roll back.
            getDatabase().beginTransaction();

            normalizeMembershipValues(initialValues);

            stampUser("memorize", initialValues);

            // The insert comes first so its id is known when the row is updated with the copy's
            // reference.
            id = getDatabase().insert("memorize", null, initialValues);
            
            // Generate  a template transactino
            long refid = copyTransaction(initialValues.getAsLong("mem_refid"), srcCompanyId, true);

            // The values are cleared so the update rewrites only mem_refid, _id and the stamped
            // user fields, not the original insert values.
            initialValues.clear();
            
            initialValues.put("mem_refid", refid);
            initialValues.put("_id", id);

            stampUser("memorize", initialValues);

            // Update
            getDatabase().update("memorize", initialValues, "_id=" + id, null);

            getDatabase().setTransactionSuccessful();
        } finally {        
            getDatabase().endTransaction();
        }
        return id;
    }

    
    public Cursor getMemorizedTransactions(CompanySettings company, Date startDate, Date endDate) {
        String currentRole = SynchManager.getRoleEmail(context);

        // The date range applies only when both dates are non-null. Rows are also limited to those
        // created by the current role's email, bound as the single argument.
        String where = "mem_co=" + company.getUserId() + " " +
                    ((startDate != null && endDate != null) ? (" and date(mem_nextdate) between" +
                    "    date('" + AppUtils.formatDate(startDate) + "') and" +
                    "    date('" + AppUtils.formatDate(endDate) + "')") : "")
                    + " and m.del!=1";

        String cbyWhere = " and m.cby=?";
        String orderBy = "mem_nextdate asc, mem_name, m._id desc";

        String[] columns = new String[]{
                "m._id",
                "mem_action",
                "mem_co",
                "mem_freq",
                "mem_name",
                "mem_nextdate",
                "mem_remainingno",
                "mem_refid",
                "mem_reftype",
                "mem_status",
                "tranid",
                "trantype",
                "tranamount",
                "name as statusname",
                " (select datecreated from memorizelog where meml_mem=m._id order by datecreated desc LIMIT 1) as lastcreated"
        };

        // Inner joins drop memorized rows whose transaction or status row is missing.
        Cursor c = getDatabase().query("memorize m " +
                " inner join transactions t on t._id=m.mem_refid" +
                " inner join status s on s._id=t.transtatus",
                columns, where+cbyWhere,
                new String[]{currentRole}, null, null, orderBy);

        // The cursor is returned already on its first row, and the caller must close it.
        c.moveToFirst();

        return c;
    }

    
    public long countMemorized(CompanySettings company, Date startDate, Date endDate, int[] freq) {
        long count = 0;
        Cursor c = getMemorizeSchedules(company.getUserId(), startDate, endDate, freq);
        // This returns 0 for an empty cursor, and the cursor is closed in either case.
        if (c.moveToFirst()){
            count = c.getCount();
        }
       
        c.close();

        return count;
    }

    

    public int countMemorizedMatching(CompanySettings company, Date startDate, Date endDate, int[] freq, boolean inlcudeManual) {
        int count = 0;
        Cursor c = getMemorizeSchedules(company.getUserId(), startDate, endDate, freq);
        for (int i=0;i<c.getCount();i++){
            c.moveToPosition(i);
            // This creates transactions from each due schedule as well as counting. Only schedules
            // for which createFromRecurring returns an id above 0 are counted.
            long id = createFromRecurring(company, c, inlcudeManual);
            if (id > 0){
                count++;
            }
        }

        c.close();
        return count;
    }


  public long createFromRecurring (CompanySettings compSettings, Cursor mems, boolean updateNextDate) {

    long newTranId = -1;
    long memId = -1;

    try {
      getDatabase().beginTransaction();

      memId = AppUtils.getLongColumn (mems, "_id");
      int memFreq = AppUtils.getIntColumn(mems, "mem_freq");
      Date nextdate = null;
      if (AppUtils.getDateCalendarColumn(mems, "mem_nextdate") != null) {
        nextdate = AppUtils.getDateCalendarColumn(mems, "mem_nextdate").getTime();
        AppUtils.truncateDateToDay(nextdate);
      }
      long tranId = AppUtils.getLongColumn(mems, "mem_refid");
      String tranType = AppUtils.getStringColumn(mems, "mem_reftype");

      // create "real" one from recurring
      newTranId = copyTransaction(tranId, compSettings.getUserId(), false);

      // Adjust the details about the memorized transaction
      Cursor c = queryTransactionDetails(tranId);
      ContentValues list = new ContentValues();
      list.put("_id", newTranId);
      list.put("trantermdays", AppUtils.getIntColumn(c, "trantermdays"));
      list.put("trantype", tranType);


      if (nextdate != null) {
        list.put("trandate", AppUtils.formatDateTime(nextdate));
      }
      computeDueDate(list);
      stampUser("transactions", list);
      getDatabase().update("transactions", list, "_id=" + newTranId, null);

      // notes
      ContentValues note = loadValues("notes");
      getDatabase().update("notes", note, "refid=? and notetype=?", new String[] { "" + newTranId, "1" });
      getDatabase().delete("notes", "note_sid is null and refid=? and notetype=?", new String[] { "" + newTranId, "1" });

      addNote("Created from recurring transaction", newTranId, tranType, compSettings.getUserId());

      // log it
      insertMemorizeLog(compSettings.getUserId(), memId, newTranId, tranType);

      // update the next date
      if (nextdate != null) {
        Date newnext = AppUtils.addPeriod(memFreq, nextdate);
        if (newnext != null) {
          if (updateNextDate) {
            AppUtils.truncateDateToDay(newnext);
            list.clear();
            list.put("_id", memId);
            list.put("mem_nextdate", AppUtils.formatDateTime(newnext));
            stampUser("memorize", list);
            getDatabase().update("memorize", list, "_id=" + memId, null);
          }
        }
      }

      getDatabase().setTransactionSuccessful();
    }
    finally {
      getDatabase().endTransaction();
    }
    return newTranId;
  }

	
	private long insertMemorizeLog (long coId, long memId, long tranId, String tranType) {
    ContentValues memorizelog = new ContentValues();
    memorizelog.put("meml_co", coId);
    memorizelog.put("meml_mem", memId);
    memorizelog.put("meml_refid", tranId);
    memorizelog.put("meml_reftype", tranType);
    stampUser ("memorizelog", memorizelog);

    return getDatabase().insert("memorizelog", null, memorizelog);
  }

	
	public long countTransactions(long companyID, Date from, Date to, int[] refTypes) {
    Cursor mems = getMemorizeSchedules (companyID, from, to, refTypes);
    long recordsAfter = mems.getCount();
    mems.close();
    return recordsAfter;
  }

	
	@SuppressWarnings({ "unchecked" })
	public boolean importFile(File inputFile, Long companyID, Long userID, SynchManager.SynchTask task, int startPercent, int endPercent) {

	  double recCount = 0;
	  boolean success = false;

		try {

			// set the parser's global mode
			JSONValue.COMPRESSION = JSONStyle.MAX_COMPRESS;

			int idxCompId = -1, idxId = -1, idxDel = -1, idxSid = -1;

			// table -> {company column, sid column}
      WeakHashMap<String, String[]> lookup = new WeakHashMap<String, String[]>();

			 lookup.put("account", new String[] {"act_co", "act_sid"});
		   lookup.put("attachments", new String[] {"at_company", "at_sid"});
		   lookup.put("category", new String[] {"catcompany", "cat_sid"});
		   lookup.put("company", new String[] {"_id", "co_sid"});
		   lookup.put("cat", new String[] {"ca_company", "ca_sid"});
		   lookup.put("cac", new String[] {"cac_company", "cac_sid"});
		   lookup.put("cf", new String[] {null, "cf_sid"});
		   lookup.put("cr", new String[] {null, "cr_sid"});
		   lookup.put("emailtemplate", new String[] {"et_company", "et_sid"});
		   lookup.put("employee", new String[] {null, "emp_sid"});
		   lookup.put("entity", new String[] {"entitycompany", "entity_sid"});
		   lookup.put("item", new String[] {"itemcompany", "item_sid"});
		   lookup.put("itemprice", new String[] {null, "ip_sid"});
		   lookup.put("memorize", new String[] {"mem_co", "mem_sid"});
		   lookup.put("memorizelog", new String[] {"meml_co", "meml_sid"});
		   lookup.put("notes", new String[] {"notecompany", "note_sid"});
		   lookup.put("trannumbers", new String[] {"company", "tranno_sid"});
		   lookup.put("paymethod", new String[] {"paycompany", "pay_sid"});
		   lookup.put("prefs", new String[] {"p_co", "p_sid"});
		   lookup.put("pricelevel", new String[] {"pl_company", "pl_sid"});
		   lookup.put("project", new String[] {"pr_company", "pr_sid"});
		   lookup.put("report", new String[] {"rpt_company", "rpt_sid"});
		   lookup.put("status", new String[] {"statcompany", "stat_sid"});
		   lookup.put("tasks", new String[] {null, "t_sid"});
		   lookup.put("taxcode", new String[] {"taxcompany", "tax_sid"});
		   lookup.put("terms", new String[] {"t_co", "t_sid"});
		   lookup.put("transactions", new String[] {"trancompany", "tran_sid"});
		   lookup.put("transactionlines", new String[] {"linecompany", "line_sid"});

			 lookup.put("vendorprice", new String[] {"vp_company", "vp_sid"});

			BufferedReader br;
			getDatabase().setLockingEnabled(false);
			getDatabase().beginTransaction();

			clearTables(companyID);

			/* Loop over the file */
			br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "UTF-8"));
			String line = "";
			ContentValues list = new ContentValues();
			String tn = null;
			net.minidev.json.JSONArray al = null;
			String[] keys = null;
			boolean firstRow = true;

			if (task != null) {
			  task.publishStatus(startPercent + "");
			}
      long totalLines = AppUtils.countLines(inputFile);
      int totalPercent = endPercent - startPercent;

		  WeakHashMap<String, String> customFields = new WeakHashMap<String, String>();
			while ((line = br.readLine()) != null) {
				if (line.startsWith("H::")) {
					if ("cf".equals(tn) && firstRow) {
						firstRow = false; // run only 1st time

						/*
						 * We need to guarantee we have the custom fields set up
						 * in case they are used in this exported file. It's
						 * possible they're set up, but not currently in use so
						 * are not in this exported file. So we can't always
						 * rely on this test : if (line.indexOf("custco") !=
						 * -1)
						 */
						Cursor cfs = getDatabase().query("cf", new String[] { "_id", "cf_subtype" }, null, null, null,
								null, null);
						for (int i = 0; i < cfs.getCount(); i++) {
							cfs.moveToPosition(i);
							long id = AppUtils.getLongColumn(cfs, "_id");
							int subType = AppUtils.getIntColumn(cfs, "cf_subtype");

							try {
							  String columnName = addColumnForCustomField(subType, id);
							  customFields.put(columnName, columnName);
							} catch (Exception e) {
								// ignore since we don't know the source
								// device's
								// custom field config
							}
						}
						cfs.close();
					}

					// The header for another row
					HashMap<String, Object> hm = (net.minidev.json.JSONObject) JSONValue.parse(line.replace("H::", ""));
					tn = (String) hm.get("t");
					al = (net.minidev.json.JSONArray) hm.get("c");

					keys = lookup.get(tn);

					idxCompId = -1;
					idxSid = -1;
					idxDel = -1;
					idxId = -1;

					/* Find where the key fields are */
					for (int i = 0; i < al.size(); i++) {
						String cf = (String) al.get(i);
						if (cf.equals(keys[0])) {
							idxCompId = i;
						}
						if (cf.equals(keys[1])) {
							idxSid = i;
						}
						if (cf.equals("del")) {
							idxDel = i;
						}
						if (cf.equals("_id")) {
							idxId = i;
						}
					}

				} else if (line.startsWith("D::")) {
					// The data for a row
					net.minidev.json.JSONArray row = (net.minidev.json.JSONArray) JSONValue.parse(line.replace("D::", ""));
					int howMany = row.size();

					String cid = null;
					String data = null;
					if (idxCompId != -1) {
						cid = (String) row.get(idxCompId);
					}
					if (idxId != -1) {
						data = (String) row.get(idxId);
					}
					int del = -1;
					if ("1".equals(row.get(idxDel))) {
						del = 1;
					}
					else {
						del = 0;
					}

					String musicalChairs2 = (String) al.get(idxSid);
					String musicalChairs3 = (idxCompId != -1 ? (String) al.get(idxCompId) : null);

					/* Process the row */
					list.clear();
					for (int i = 0; i < howMany; i++) {
						String d = (String) row.get(i);
						String col = (String) al.get(i);
						if ("_id".equals(col)) {
							list.put(musicalChairs2, d);
						}
						if ("tranamount".equals(col)) {
              list.put(col, AppUtils.formatPreciseOrZero(d));
            }
						list.put(col, d);
					}

					ArrayList<String> whereArgs = new ArrayList<String>();
					String where;
					if (data != null) {
						where = musicalChairs2 + "=?";
						whereArgs.add(data);
					} else {
						where = musicalChairs2 + "=null";
					}
					if (cid != null) {
						where += " and " + musicalChairs3 + "=?";
						whereArgs.add(cid);
					}

					int count = getDatabase().update(tn, list, where, whereArgs.toArray(new String[whereArgs.size()]));
					if (count == 0 && del == 0) {
						getDatabase().insert(tn, null, list);
					}
				}

				// every line counts towards the progress
				recCount++;
				if (task != null) {
				  int pct = (int) (startPercent + totalPercent * ( recCount / totalLines));
				  task.publishStatus(pct + "");
				}
			}

			br.close();

			if (task != null) {
        task.publishStatus(endPercent + "");
      }

			getDatabase().setTransactionSuccessful();
			getDatabase().setLockingEnabled(true);

			success = true;
    } catch (Exception e) {
      success = false;
      e.printStackTrace();
    } finally {
      getDatabase().endTransaction();
    }

		return success;
	}

	
	private long exportCompany(long lastupdated, HashMap<String, String> updates, long recCount,
      JSONArray root, FileWriter wtr, ArrayList<Long> myCompanies) {

    /* Collect the custom field columns of the given companies so they are sent up */
    ArrayList<String> customFieldList = new ArrayList<String>();
    for (int i = 0; i <myCompanies.size(); i++) {
      for (OptionItem field : listCompanies(myCompanies.get(i))) {
        customFieldList.add(field.getLabel());
      }
    }

    Cursor fults = getDatabase().rawQuery("select * from company limit 1", null);
    String[] columns = fults.getColumnNames();
    fults.close();
    ArrayList<String> prunedColumns = new ArrayList<String>();
    for (int k = 0; k < columns.length; k++) {
      if (!columns[k].startsWith("custco")) {
        prunedColumns.add("c." + columns[k]);
      }
      else if (customFieldList.contains(columns[k])) {
        prunedColumns.add("c." + columns[k]);
      }
    }

    prunedColumns.add("t1.name as t1_name");
    prunedColumns.add("t1.tax_sid as t1_sid");
    prunedColumns.add("t1.datecreated as t1_cdate");
    prunedColumns.add("t2.name as t2_name");
    prunedColumns.add("t2.datecreated as t2_cdate");
    prunedColumns.add("t2.tax_sid as t2_sid");

    Cursor c = getDatabase().query("company c" +
        "   left outer join taxcode t1 on t1._id=c.co_tax_1" +
        " left outer join taxcode t2 on t2._id=c.co_tax_2",
        prunedColumns.toArray(new String[prunedColumns.size()]),
        "c." + "lastupdated" + ">" + lastupdated, null, null, null, "c." + "_id" + " asc");
    if (wtr == null) {
      recCount = SynchManager.cursorCountPlus(c, recCount);
    }

    JSONObject jo = cursorToJson("company", c,
        new String[] {
          "co_tax_1",
          "co_tax_2" },
        new String[] {
            "t1_name,t1_cdate|t1_sid",
            "t2_name,t2_cdate|t2_sid" },
        updates);
    if (jo != null) {
      root.put(jo);
    }
    
    customFieldList.clear();
    prunedColumns.clear();
    c.close();
    
    return recCount;
  }


  private long exportAttachments(long lastupdated, HashMap<String, String> updates, long recCount,
      JSONArray root, FileWriter wtr) {

    Cursor c = getDatabase().query(
        "attachments a" +
         "  left outer join transactions t on t._id=a.at_refid" +
         " left outer join entity e on e._id=a.at_refid" +
         " left outer join item i on i._id=a.at_refid" +
         " inner join company c on c._id=a.at_company",
        new String[] {
          "a.*",
          "c.co_name as co_name",
          "c.datecreated as co_datecreated",
          "c.co_sid as co_sid",
          "(" +
          "  case when at_reftype in ('estimate', 'salesorder', 'invoice', 'cashsale', 'purchaseorder', 'itemreceipt', 'vendorbill')" +
          "    then t.tranid" +
          " else " +
          " case when at_reftype in (1, 2)" +
          " then e.entityid" +
          " else " +
          " case when at_reftype in ('item')" +
          " then i.itemid" +
          " else" +
          " '-1'" +
          " end " +
          " end " +
          " end" +
          " )" +
          " as att_refid",
          "(" +
          "  case when at_reftype in ('estimate', 'salesorder', 'invoice', 'cashsale', 'purchaseorder', 'itemreceipt', 'vendorbill')" +
          "    then t.datecreated" +
          " else " +
          " case when at_reftype in (1, 2)" +
          " then e.datecreated" +
          " else " +
          " case when at_reftype in ('item')" +
          " then i.datecreated" +
          " else" +
          " '-1'" +
          " end " +
          " end " +
          " end" +
          " )" +
          " as ref_datecreated",
          "(" +
          "  case when at_reftype in ('estimate', 'salesorder', 'invoice', 'cashsale', 'purchaseorder', 'itemreceipt', 'vendorbill')" +
          "    then t.tran_sid" +
          " else " +
          " case when at_reftype in (1, 2)" +
          " then e.entity_sid" +
          " else " +
          " case when at_reftype in ('item')" +
          " then i.item_sid" +
          " else" +
          " '-1'" +
          " end " +
          " end " +
          " end" +
          " )" +
          " as link_sid" },
        "a." + "lastupdated" + ">" + lastupdated, null, null, null, "a." + "_id" + " asc");
    if (wtr == null) {
      /* for counting only */
      recCount = SynchManager.cursorCountPlus(c, recCount);
    }

    JSONObject jo = getAssociatedRowsAsJSONObject("attachments", c,
        new String[] {
          "at_refid",
          "at_company" },
        new String[] {
            "att_refid,ref_datecreated|link_sid",
            "co_name,co_datecreated|co_sid" },
        new String[] { null, null },
        updates);
    if (jo != null) {
      root.put(jo);
    }

    return recCount;
  }

	
  private JSONObject cursorToJson(String table, Cursor c, String[] expandThese, String[] expandTheseTo, HashMap<String, String> updates) {
    return getAssociatedRowsAsJSONObject(table, c, expandThese, expandTheseTo, null, updates);
  }


	/**
	 * Builds {type "associatedrow", table, cols, rows, total} from every cursor row. Returns null
	 * when the cursor is empty or a JSONException occurs. Columns that are fieldLength keys, or
	 * that are named by any mapping, are left out of cols.
	 */
	private JSONObject getAssociatedRowsAsJSONObject(String table, Cursor c,  String[] keycols, String[] mappings, String[] ignorecols, HashMap<String, String> fieldLength){

        if (c.moveToFirst()) {
        	JSONArray cols = null;
            JSONArray rows;
            JSONObject result;
            HashMap<String,Boolean> amtcols;
            try {
            	amtcols = new HashMap<String, Boolean>();
            	amtcols.put("transactionstranamount", true);
            	amtcols.put("transactionstrangrossamt", true);
            	amtcols.put("transactionstrancost", true);
            	amtcols.put("transactionstrandiscount", true);
            	amtcols.put("transactionstrantaxamt", true);
            	amtcols.put("transactionstrantax2amt", true);
            	amtcols.put("transactionlinesamount", true);
            	amtcols.put("transactionlinesdiscount", true);
            	amtcols.put("transactionlinesgrossamt", true);
            	amtcols.put("transactionlinesitemcost", true);
            	amtcols.put("transactionlinestaxamt", true);
            	amtcols.put("transactionlinestax2amt", true);
            	amtcols.put("transactionlinesrate", true);
            	
            	result = new JSONObject();
            	result.put("type", "associatedrow");
            	result.put("table", table);
            	cols = new JSONArray();
        		result.put("cols", cols);
        		
        		boolean hasMapping;
        		String[] colNames = c.getColumnNames();
                int col=0;
        		while(colNames != null && col < colNames.length){
        			String colName = colNames[col];
        			hasMapping = false;
        			if (!fieldLength.containsKey(colName)){
                    	int postIdx;
                    	for(postIdx = 0; mappings != null && postIdx < mappings.length; postIdx++){
                        	// A mapping has the form "src1,src2|localCol". For example, "a,b|x"
                        	// gives mapCols [a, b] and localCol x. A column matching either side
                        	// is treated as mapped.
                        	String[] mapping = mappings[postIdx].split("\\|");
                        	String localCol = mapping[1];
                        	String[] mapCols = mapping[0].split(",");
                            for(int c2=0; c2 < mapCols.length; c2++){
                            	if (colName.equals(mapCols[c2])){
                            		hasMapping = true;
                            		break;
                            	}
                            }
                            if (colName.equals(localCol)){
                            	hasMapping = true;
                            	break;
                            }
                            
            			}
                    	if (!hasMapping) {
                    		cols.put(colName);
                    	}

                    }
        			col++;
        		}
        		
        		
				rows = new JSONArray();
        		result.put("rows", rows );
            	
        		int cnt = 0;
        		// total is the cursor row count, so it always equals the length of rows.
        		result.put("total", c.getCount());
        		
                while (cnt < c.getCount() ) {
                	c.moveToPosition(cnt);
                	JSONArray row = new JSONArray();
                	
                	for(col=0; col < cols.length(); col++){
                		String colName =(String) cols.get(col);
                		
                		Object colValue;
                		// Keys are the table name joined to the column name. Table "transactions"
                		// plus column "tranamount" gives "transactionstranamount". Those columns
                		// are read as doubles and all others as strings.
                		if (amtcols.get(table + colName) != null){
                			colValue = AppUtils.getDoubleColumn(c, colName);
                		} else 
                		{
                			colValue = AppUtils.getStringColumn(c, colName);
                		}
                		
                		if (fieldLength.containsKey(colName)){
                    	} else {
                    	
	                    	// keycols[i] pairs with mappings[i] by index. A matching key column's
	                    	// value becomes [localCol value, [source column values]].
	                    	for(int i=0; keycols != null && i < keycols.length; i++){
	                			if (colName.equals(keycols[i]) && mappings != null && mappings.length > 0){
	                				String[] split;
	                				// If mappings has fewer entries than keycols, the exception is
	                				// caught and the plain column value is kept.
	                				try{
	                					split = mappings[i].split("\\|");
	                				}catch (Exception e) {
										e.printStackTrace();
										split=null;
									}
	                				if (split != null){
	                					JSONArray mapping = new JSONArray();
		                				colValue = mapping;
		                				mapping.put(AppUtils.getStringColumn(c, split[1]));
		                				String vals = split[0];
		                				String[] valueMappings = vals.split(",");
		                				JSONArray mappingsArray = new JSONArray();
		                				if (valueMappings != null && valueMappings.length > 0){
		                					for(int m=0; m < valueMappings.length; m++){
		                						mappingsArray.put(AppUtils.getStringColumn(c, valueMappings[m]));
		                        			}
		                				}
		                				if (mappingsArray.length() <=0 ){
		                					mappingsArray = null;
		                				}
		                				mapping.put(mappingsArray);
		                    			break;
	                				}
	                			}
	                    	}
                    	}
                   		row.put(colValue);
                	}
                	rows.put(row);
                	cnt++;
                } //while loop
                return result;
                
            } catch (JSONException e) {
				e.printStackTrace();
			}
            
        }
        return null;
    }

	
	
	
	/**
	 * Import transactions from JSON into the database.
	 */
	public boolean importTransactions(JSONArray jsonArr){
		// Null input returns false without opening a transaction.
		if (jsonArr == null) return false;
		try {
			// All items share one database transaction. A JSONException on any item rolls back
			// every earlier row update and returns false. File renames and preference commits
			// already made by importTransaction stay in place.
			getDatabase().beginTransaction();
			JSONObject jsonObj;
			for(int item=0; (jsonArr != null && item < jsonArr.length()); item++){
				jsonObj = jsonArr.getJSONObject(item);
				importTransaction(jsonObj);
			}
			getDatabase().setTransactionSuccessful();
			return true;
		}catch (JSONException ex){
			ex.printStackTrace();
		} finally {
			getDatabase().endTransaction();
		}
		return false;
	}


	
	/**
	 * Import transaction JSON into the database
	 */
	private void importTransaction(JSONObject jsonObj) throws JSONException{
		
		long importID = jsonObj.getLong("_id");
		long tranNo = jsonObj.getLong("tranno");
		String tranType = jsonObj.getString("trantype");
		
		ContentValues values = new ContentValues();
		// Update the main transaction record with the "real" tranid/tranno
		Cursor c = queryTransactionDetails(importID);
		if (c.moveToFirst()){
			long company = AppUtils.getLongColumn(c, "trancompany");
			// The visible tranid is tranno formatted by the company's numbering for this
			// transaction type.
			String tranID = getTransactionNumbering(tranType, company).formatPadded(tranNo);
			values.clear();
			values.put("tranid", tranID);
			values.put("tranno", tranNo);
			// Matching on both _id and trantype means a row of another type with the same _id is
			// not touched.
			getDatabase().update("transactions", values, "_id=? and trantype=?", new String[]{""+importID, tranType});

			// Replace the temporary record reference in the company's notes with the new transaction id
			String sql = " update notes set note = replace(note, ?, ?)  where notecompany=?";
			// The placeholder token is "<" + type + id + ">". For type T and id 12, every "<T12>"
			// in the company's notes becomes the new tranid.
			getDatabase().execSQL(sql, new Object[]{"<" + tranType + importID + ">", tranID, company});
			
			// Update "recent records" list
			int recentRecsListSize = prefs.getInt("recentrec_co_maxsize_" + company, 10);
			for(int i=0; i < recentRecsListSize; i++){
				String nextRec = "recentrec_co_idx_" + company + "_" + i;
				String serializedRec = prefs.getString(nextRec, null);
				if (AppUtils.isNotBlank(serializedRec)){
					RecordRef recentRecRef = new RecordRef(serializedRec);
					String recentRecId = recentRecRef.id;
					String recentRecType = recentRecRef.type;
					String refId = importID + "";
					// Only the display name is rewritten. The stored id and type stay the same, so
					// the entry still points to the same row.
					if (tranType.equals(recentRecType) && refId.equals(recentRecId)){
						recentRecRef.name = tranID;
						prefs.edit().putString(nextRec, recentRecRef.serialize()).commit();
					}
				}
			}
			
			// If there is a signature attached, update the signature file to reflect new ID
			String signPath = AppUtils.getStringColumn(c, "signpath");
			// The signature path carries "[T12]" for type T and id 12. With tranno 45 it is
			// renamed to use "T_45".
			String rec = "[" + tranType + importID + "]";
			if (!AppUtils.isBlank(signPath) && signPath.contains(rec)){
				File signFile = new File(signPath);
				if (signFile.exists()){
					signPath = signPath.replace(rec, AppUtils.trimOrEmpty(tranType + "_" + tranNo));
					File newFile = new File(signPath);
					// The database path is updated only after the rename succeeds, so the stored
					// path and the file on disk stay in step.
					if (signFile.renameTo(newFile)){
						// Update signaturePath with new filename
						values.clear();
						values.put("_id", importID);
						values.put("signpath", signPath);
						stampUser("transactions", values);
						getDatabase().update("transactions", values, "_id=? and trantype=?", new String[]{""+importID, tranType});
					}
				}
			}
			
		}
	}



	/**
	 * Adjust item quantity on-hand. Can be used for inputting a sales transaction (pass a -qty), purchase qty, or any quantity update.
	 * @param company
	 * @param itemID
	 * @param qty (Positive or negative value for qty change)
	 * @return True if record was updated
	 */
	public boolean adjustItemQuantity(long company, long itemID, double qty) {
		// qty = (positive to increment; negative to decrement)
		Cursor c = getItemDetails(itemID, company);
		
		boolean updated = false;
		// Returns false when the item is not found for this company.
		if (c.moveToFirst()){
			double onHandQty = AppUtils.getDoubleColumn(c, "onhand");
			double availQty = AppUtils.getDoubleColumn(c, "availableqty");
			
			ContentValues values = new ContentValues();
			values.put("_id", itemID);
			// Sums are rounded to 5 decimals, half-even, to drop binary drift. For example, 0.1 +
			// 0.2 = 0.30000000000000004 is stored as 0.3.
			values.put("availableqty", new BigDecimal(availQty + qty).setScale(5, BigDecimal.ROUND_HALF_EVEN).doubleValue());
			// onhand and availableqty always move by the same qty.
			values.put("onhand", new BigDecimal(onHandQty + qty).setScale(5, BigDecimal.ROUND_HALF_EVEN).doubleValue());
			stampUser("item", values);
			int result = getDatabase().update("item", values, "_id=" + itemID, null);
			if (result > 0){
				updated = true;
			}
			
		}
		return updated;
	}


	
	
	
	/***
	 * ADD TRANSACTION LINE HELPER METHODS
	 */
	
	public boolean addLineFromRecord(long transLineId, long itemID, long parentTranID, CompanySettings company) {
		// Only the first row of the query is copied.
		Cursor c = queryTransactionLines(itemID, company.getUserId());
		boolean result = false;
		if (c.moveToFirst()){
			result = insertLine(parentTranID, c, company);
		}
		return result;
	}

	
	public boolean addLinesForParent(long fullId, long parentTranId, CompanySettings company) {
		Cursor c = getTransactionLines(fullId, company.getUserId());
        boolean result = false;
        // Every line is copied, but the returned value reflects only the last insert. It is false
        // when there are no lines.
        for(int i=0; i< c.getCount(); i++){
        	c.moveToPosition(i);
        	result = insertLine(parentTranId, c, company);
        }
        return result;
	}


	/**
	 * Copies the row at the cursor's current position, so the caller must position the cursor
	 * first. Amounts are copied as the stored strings, without recalculation.
	 */
	private boolean insertLine(long parentTranID, Cursor c, CompanySettings company) {
    	ContentValues values = new ContentValues();
    	values.put("parent", parentTranID);
    	values.put("amount", AppUtils.getStringColumn(c, "amount"));
        values.put("grossamt", AppUtils.getStringColumn(c, "grossamt"));
        values.put("taxamt", AppUtils.getStringColumn(c, "taxamt"));
        values.put("tax2amt", AppUtils.getStringColumn(c, "tax2amt"));
        values.put("taxrate", AppUtils.getStringColumn(c, "taxrate"));
        values.put("tax2rate", AppUtils.getStringColumn(c, "tax2rate"));
        values.put("discount", AppUtils.getStringColumn(c, "discount"));
        values.put("discountrate", AppUtils.getStringColumn(c, "discountrate"));
        values.put("discountpct", AppUtils.getStringColumn(c, "discountpct"));
        values.put("item", AppUtils.getStringColumn(c, "item"));
    	values.put("memo", AppUtils.getStringColumn(c, "memo"));
    	values.put("itemcost", AppUtils.getStringColumn(c, "itemcost"));
        values.put("quantity", AppUtils.getStringColumn(c, "quantity"));
        values.put("rate", AppUtils.getStringColumn(c, "rate"));
        values.put("itemprice", AppUtils.getStringColumn(c, "itemprice"));
        values.put("itempricepct", AppUtils.getStringColumn(c, "itempricepct"));

        copyCustomFields(c, values, company.getUserId()); // Custom fields

        return addTransactionLine(company, values);
    }

	
	/**
	 * Back up the database and optionally upload the backup file.
	 * @param context
	 * @param shareToDropbox
	 * @return
	 */
	public ExportSettings createBackup(Context context, boolean shareToDropbox){
		ExportSettings result = new ExportSettings(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String customTag = prefs.getString("backup_tag", null);
		String uid = prefs.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
		// Without a logged-in company key, no backup is made and the result has no output file.
		if (uid != null){
			// The stored value must parse as a long. A NumberFormatException is not caught here.
			CompanySettings company = getCompany(Long.parseLong(uid));
			File backupFile = backupDatabase(true, customTag);
			if (backupFile != null) {
				result.setOutputFile(backupFile);
				if (AppUtils.isNetworkConnected(context) && shareToDropbox) {
					try{
						MyApplication application = (MyApplication) context.getApplicationContext();
						b.a.a.y.b_2 mDBApi = application.getDropboxClient();

						if (mDBApi != null){
							// The result is marked quiet before the upload and enabled only after
							// the upload call returns.
							result.setQuiet(true);
							String path = AppUtils.getSharedDbPath(context, company);
							path = path + "/" + backupFile.getName();
							FileInputStream inputStream = new FileInputStream(backupFile);
							mDBApi.b().d(path).a(inputStream, backupFile.length());
							result.setEnabled(true);
						}
	    			} catch (FileNotFoundException e) {
						Log.e(BackupDbActivity.class.getSimpleName(), context.getString(R.string.msg_backup_cant_find_file_on_sdcard), e);
	    			}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	
	
	/**
	 * Reprice the passed transaction line records.
	 * @param company
	 * @param parentId 
	 * @param translineIds
	 * @param qty
	 * @return True if processed successfully
	 */
	public boolean repriceLines(CompanySettings company, long parentId, ArrayList<String> translineIds, Double qty){
		// All lines are written in one transaction with locking disabled. Both are restored in
		// finally, even when an exception propagates. Reaching the end always returns true.
		try{
			getDatabase().beginTransaction();
			getDatabase().setLockingEnabled(false);
			if (translineIds != null) {
				Iterator<String> iterator = translineIds.iterator();
				Cursor itemCursor;
		        double price;
		        double taxLevel1;
		        double taxLevel2;
				
        		// Default quantity
		        if (qty == null){
		        	// One default quantity of 1 applies to every line when none is given.
		        	qty = 1d;
		        }
		        
		        Cursor tranCursor = queryTransactionDetails(parentId);
		        
		        String tranType = AppUtils.getStringColumn(tranCursor, "trantype");
		        // Apply default tax rate and tax code
				String tranTaxRate = AppUtils.getStringColumn(tranCursor, "trantaxrate");
				String tranTax2Rate = AppUtils.getStringColumn(tranCursor, "trantax2rate");
				boolean tranTaxInclusive = AppUtils.getBooleanColumn(tranCursor, "trantaxinc");
				boolean tranTaxable = AppUtils.getBooleanColumn(tranCursor, "trantaxable");
				int defaultTaxItemTax = AppUtils.resolveDefaultValue(tranTaxable, AppUtils.getIntColumn(tranCursor, "trantaxtype"));
		        
        		// Apply custom price list for customer if assigned
		        long customerId = AppUtils.getLongColumn(tranCursor, "entity"); // tran entity
		        Cursor customerCursor = findCustomerDetails(customerId, company.getUserId());
        		// priceLevelId stays 0 when the customer is not found.
        		long priceLevelId = 0L;
        		if (customerCursor.moveToFirst()){
            		Long custPriceId;
            		if (customerCursor.moveToFirst()){
            			custPriceId = AppUtils.getLongColumn(customerCursor, "custprice");
            		} else {
            			custPriceId = null;
            		}
            		IdAmount priceLevel;
            		if (custPriceId != null){
            			priceLevel = getPriceLevel(custPriceId);
            		} else {
            			// Customers without a custprice use the company's base price level.
            			priceLevel = getBasePriceLevel2(company.getUserId());
            		}
            		if (priceLevel != null){
            			priceLevelId = priceLevel.getId();
            		}
            	}
        		customerCursor.close();
        		
        		ContentValues values = new ContentValues();
	            while (iterator.hasNext()){
            		Long itemId = Long.valueOf(iterator.next());
                	itemCursor = getItemDetails(itemId, company.getUserId());
	            	if (itemCursor.moveToFirst()){
	            		price = AppUtils.getDoubleColumn(itemCursor, "retailprice");
            			// A price found for the price level overrides the item's retail price.
            			Double lookupPrice = getItemCostPrice("" + itemId, priceLevelId);
            			if (lookupPrice != null){
            				price = lookupPrice;
            			}
	            		
	            		String itemType = AppUtils.getStringColumn(itemCursor, "itemtype");
	            		String memo;
	            		// Vendor and purchase-order transactions prefer the purchase description
	            		// and fall back to the sales description.
	            		if (AppUtils.isPurchaseType(tranType)){
	                		memo = AppUtils.getStringColumn(itemCursor, "purchasedesc");
	            		} else {
	                		memo = AppUtils.getStringColumn(itemCursor, "description");
	            		}
	            		if (AppUtils.isBlank(memo)){
	            			memo = AppUtils.getStringColumn(itemCursor, "description");
	            		}
	            		// A blank memo becomes "", except for items of type "5", which keep the
	            		// value as read.
	            		if (!AppUtils.isBlank(memo) || (itemType != null && itemType.equals("5"))){
	            		}else {
	            			memo = "";
	            		}
	            		
	            		
	            		
	            		// Apply item tax rate and tax code
	            		String lineTaxRate = AppUtils.getStringColumn(itemCursor, "TAXRATE");
	            		String lineTax2Rate;
	            		boolean lineTaxCode;
	            		boolean isTaxable = AppUtils.getBooleanColumn(itemCursor, "istaxable");
	            		
	            		// When the resolved default tax type is 1, every item on the transaction
	            		// is treated as non-taxable.
	            		if (defaultTaxItemTax==1){
	            			// Non-taxable by default based on the transaction's tax type
	            			isTaxable = false;
	            		}
	            		
	            		// Tax rate resolution, from first to last choice. A non-taxable
	            		// transaction gets no rates. A non-taxable item carries the transaction
	            		// rates. A taxable item uses its own rate, then the transaction rate, then
	            		// the company value.
	            		if (!tranTaxable) {
	            			// Non-taxable by default based on transaction default
	            			lineTaxCode = false;
	            			lineTaxRate = null;
	            			lineTax2Rate = null;
	            		} else if (!isTaxable) {
	            			// If an item is "non-taxable", no tax is applied to the line
	            			lineTaxCode = tranTaxable;
	            			lineTaxRate = tranTaxRate;
	            			lineTax2Rate = tranTax2Rate;
	            		} else {
	            			// If transaction is taxable and item is taxable, attempt to use item-assigned tax rate
	            			if (AppUtils.isNotBlank(lineTaxRate)) {
	            				lineTaxCode = isTaxable;
	            				lineTax2Rate = tranTax2Rate;
	            			} else if (AppUtils.isNotBlank(tranTaxRate)){
	            				// No item-specific rate found, use tax rate from transaction header
	            				lineTaxCode = isTaxable;
		            			lineTaxRate = tranTaxRate;
		            			lineTax2Rate = tranTax2Rate;
	            			} else {
	            				// No rate found on the item or transaction, use the company default tax rate
	            				lineTaxCode = isTaxable;
	            				lineTaxRate = company.getTax1Rate();
	            				lineTax2Rate = tranTax2Rate;
	            			}
	            		}
	            		
	        			double currRtTax1 = AppUtils.parseDoubleOrZero(lineTaxRate);
	        			double curRtTax2 = AppUtils.parseDoubleOrZero(lineTax2Rate);

	                    boolean applyTax1=false, applyTax2=false;
	            		// Both taxes apply only when the item is taxable and the line tax code is
	            		// set. Otherwise the stored tax amounts and rates are "0", even when a
	            		// rate was resolved above.
	            		if (isTaxable && lineTaxCode) {
	            			applyTax1=true; 
	            			applyTax2=true; 
	                    }
	            		
	            		
	            		String itemCost = AppUtils.getStringColumn(itemCursor, "purchaseprice");
	            		Measurements measurements = calculateTotals(qty, price, applyTax1, applyTax2, currRtTax1, curRtTax2, 0.0, false, false, itemCost, null, tranTaxable, defaultTaxItemTax, tranTaxInclusive);
	                	double amt = measurements.fourth;
	                	double gross = measurements.fifth;
	                	double disc = measurements.third;
	                	double tax1amt = measurements.first;
	                	double tax2amt = measurements.second;
	                	taxLevel1 = currRtTax1;
	                	taxLevel2 = curRtTax2;
	                	
	                	// values is reused across items and must be cleared so no field from the
	                	// previous line leaks into this one.
	                	values.clear();
	                	values.put("item", itemId);
	                	values.put("parent", parentId);
	                	values.put("amount", AppUtils.formatAmount(amt));
		                values.put("discount", AppUtils.formatAmount(disc));
	                	values.put("grossamt", AppUtils.formatAmount(gross));
	                	values.put("memo", memo);
	                	values.put("quantity", qty);
	                	values.put("rate", price);
	
	                	String taxAmtStr = "0";
	                    String tax2AmtStr = "0";
	                	if (applyTax1) { taxAmtStr = AppUtils.formatAmount(tax1amt);}
	                	values.put("taxamt", taxAmtStr);
	                	
	                    if (applyTax2) { tax2AmtStr = AppUtils.formatAmount(tax2amt);} 
	                	values.put("tax2amt", tax2AmtStr);
	                	
	                	String taxRate = "0";
	                    String tax2Rate = "0";
	                	if (applyTax1) { taxRate = AppUtils.formatAmount(taxLevel1);}
	                    if (applyTax2) { tax2Rate = AppUtils.formatAmount(taxLevel2);}
	                    values.put("taxrate", taxRate);
	                    values.put("tax2rate", tax2Rate);
	                    values.put("itemcost", AppUtils.formatAmount(measurements.sixth));
	                    addTransactionLine(company, values);
	            	}
	            	itemCursor.close();
		        }
	            tranCursor.close();
			}
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().setLockingEnabled(true);
			getDatabase().endTransaction();
		}
		return true;
	}

	
	/**
	 * Set a record for as "flagged" or "unflagged" in the local database
	 * @param type
	 * @param id
	 * @param newFlag
	 * @return True if update successful
	 */
	public boolean setFlag(String type, long id, boolean newFlag){
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("isp", newFlag);
		// type is used both as the table name and as the stampUser type. The return is true only
		// when a row with that _id was updated.
		stampUser(type, values);
		int result = getDatabase().update(type, values, "_id=" + id, null);
		return (result > 0);
	}


    /**
     * Sums, per customer, the payments linked to each transaction through p.linkid, bucketed by
     * how far the transaction's due date lies in the past. A transaction with no payment adds 0,
     * so every customer with a matching transaction still gets a row.
     */
    public Cursor getCustomerAgingPayments(long company, TransactionFilter filter) {
        String where = buildTransactionFilter(filter, null, "t");
        where += " and t.del <> 1 ";
        where += " and t.tranmemorize <> 1";
        where += " and t.trancompany = " + company;
        // The where clause below refers to e, so the employee join in the SQL must be added under
        // this same flag.
        boolean isSpecialCol = SyncDeviceMatcher.isSpecialDevice(context);
        ArrayList<String> args = new ArrayList<String>();
        if (isSpecialCol) {
            String empId = SynchManager.getRoleEmail(context);
            // A blank role email is replaced by "-1", so the placeholder always has a value.
            empId = AppUtils.isNotBlank(empId) ? empId : "-1";
            where += " and e.emp_sid = ? ";
            args.add(empId);
        }
        // Buckets do not overlap: due today or later goes to days0, 1-30 days ago to days30, 31-60
        // to days60, 61-90 to days90, and older to dayspast90. A due date 45 days back lands in
        // days60_payment.
        String sqlPa = " select "
                +" \te1.entityid as customer, "
                +" \te1._id as customerid, "
                +" \tSUM( round(COALESCE(p.tranamount,0), 2) )  as total_payment, "
                +" \tSUM(CASE WHEN date(t.tranduedate) > date('now', '-1 day') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) as days0_payment,  "
                +" \tSUM(CASE WHEN date(t.tranduedate) between date('now', '-30 day') and date('now', '-1 day') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) as days30_payment, "
                +" \tSUM(CASE WHEN date(t.tranduedate) between date('now', '-60 day') and date('now', '-31 day') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) as days60_payment, "
                +" \tSUM(CASE WHEN date(t.tranduedate) between date('now', '-90 day') and date('now', '-61 day') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) as days90_payment, "
                +" \tSUM(CASE WHEN date(t.tranduedate) < date('now', '-90 day') THEN round(coalesce(p.tranamount,0),2) ELSE 0 END) AS dayspast90_payment "
                +" from transactions as t "
                +" \tleft outer join transactions as p "
                +" \t\ton p.linkid = t._id and p.del <> 1 "
                +" \tinner join entity as e1 "
                +" \t\ton e1._id = t.entity "
                +(isSpecialCol?" inner join employee e on t.cby = e.emp_sid ":"")
                +" where  " + where +" group by t.entity ";
        // The only placeholder is the employee id, so args is empty unless the device is special.
        return this.getDatabase().rawQuery(sqlPa, args.toArray(new String[0]));
    }


    /**
     * statuses goes straight into the IN list, so it must be a comma-separated list of SQL values.
     * Rows are grouped by year and calendar quarter; a May trandate gives quarter 2.
     */
    public Cursor getPaymentsByQuarter(String year, long company, String statuses) {

        String where = " t.del <> 1 "
                +" and t.trancompany = " + company
                +" and t.transtatus in ("+statuses+") "
                +" and t.tranmemorize != 1"
                +"  and t.trantype in ('invoice', 'cashsale') ";

        ArrayList<String> args = new ArrayList<String>();
        boolean isSpecialCol = SyncDeviceMatcher.isSpecialDevice(context);
        if (isSpecialCol) {
            String empId = SynchManager.getRoleEmail(context);
            empId = AppUtils.isNotBlank(empId) ? empId : "-1";
            where += " and e.emp_sid = ? ";
            args.add(empId);
        }

        // The filter sits in HAVING because year is a select alias. Its argument is added after
        // the employee id, matching the placeholder order in the final SQL.
        String having = "";
        if (year!=null) {
            having += AppUtils.isBlank(having) ? " having " : " and ";
            having += " cast(year as integer)=cast(? as integer) ";
            args.add(year);
        }

        // strftime returns text, and bound arguments are strings, so both sides of the year test
        // are cast to integer.
        String sql = " select "
                +"\tsum( round(p.tranamount, 2) ) as totalpayment, "
                +"\tstrftime('%Y', t.trandate) as year, "
                + " \t(case "
                + "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 1 and 3 then 1 "
                + "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 4 and 6 THEN 2 "
                + "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 7 and 9 THEN 3 "
                + "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter "
                + " from transactions t "
                + "\tleft outer join transactions p on p.linkid = t._id and p.del <> 1 "
                +(isSpecialCol?" inner join employee e on t.cby = e.emp_sid ":"")
                + " where " + where
                + " group by year, quarter "
                + having;

        return this.getDatabase().rawQuery(sql, args.toArray(new String[0]));
    }


    /**
     * Groups by year and month. The quarter column follows from the month, so filtering on it in
     * HAVING keeps or drops whole month groups.
     */
    public Cursor getPaymentsByMonth(String quarter, String year, long company, String statuses) {

        String where = " t.del <> 1 "
                +" and t.trancompany = " + company
                +" and t.transtatus in ("+statuses+") "
                +" and t.tranmemorize != 1"
                +"  and t.trantype in ('invoice', 'cashsale') ";

        ArrayList<String> args = new ArrayList<String>();
        boolean isSpecialCol = SyncDeviceMatcher.isSpecialDevice(context);
        if (isSpecialCol) {
            String empId = SynchManager.getRoleEmail(context);
            empId = AppUtils.isNotBlank(empId) ? empId : "-1";
            where += " and e.emp_sid = ? ";
            args.add(empId);
        }

        String having = "";
        if (year!=null) {
            having += AppUtils.isBlank(having) ? " having " : " and ";
            having += " cast(year as integer)=cast(? as integer) ";
            args.add(year);
        }
        // Arguments go year first, then quarter, in the same order as their placeholders.
        if (quarter!=null) {
            having += AppUtils.isBlank(having) ? " having " : " and ";
            having += " cast(quarter as integer)=cast(? as integer) ";
            args.add(quarter);
        }

        String sql = " select "
                +"\tsum( round(p.tranamount, 2) ) as totalpayment, "
                +"\tstrftime('%Y', t.trandate) as year, "
                + " \t(case "
                + "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 1 and 3 then 1 "
                + "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 4 and 6 THEN 2 "
                + "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 7 and 9 THEN 3 "
                + "\t\tWHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter, "
                +"\t\tcast(strftime('%m', t.trandate) as integer) as month "
                + " from transactions t "
                + "\tleft outer join transactions p on p.linkid = t._id and p.del <> 1 "
                +(isSpecialCol?" inner join employee e on t.cby = e.emp_sid ":"")
                + " where " + where
                + " group by year, month "
                + having;

        return this.getDatabase().rawQuery(sql, args.toArray(new String[0]));
    }


    /**
     * groupBy picks the grouping keys; any other value, including null, groups by day. Only
     * company is bound; the year, quarter, month and day filters are written into the SQL as
     * numbers.
     */
    public Cursor getSalesSummary(long company, String groupBy, Integer year, Integer quarter, Integer month, Integer day,
                                  int numberofyears) {
        String keys = " year, month, day  ";
        if ("week".equals(groupBy)) {
            keys = " year, week ";
        }
        if ("month".equals(groupBy)) {
            keys = " year, month ";
        }
        if ("quarter".equals(groupBy)) {
            keys = " year, quarter ";
        }
        if ("year".equals(groupBy)) {
            keys = " year ";
        }

        // a negative count lists the years backwards from the given one
        boolean reverseYears = numberofyears<0;
        // Math.abs of Integer.MIN_VALUE stays negative, so the loop then adds no years.
        numberofyears = Math.abs(numberofyears);
        String years = "";
        // For year 2020 and a count of 3 this builds "2020,2021,2022"; a count of -3 gives
        // "2020,2019,2018". A count of 0 leaves the list empty, so no year matches.
        for (int i=0; year!=null && i<numberofyears; i++) {
            years = (years+(i>0?",":""))+(reverseYears?(year-i):(year+i));
        }
        String having = "";
        if (year!=null) {
            having += AppUtils.isBlank(having) ? " having " : " and ";
            having += " cast(year as integer) in ("+years+") ";
        }
        if (quarter!=null) {
            having += AppUtils.isBlank(having) ? " having " : " and ";
            having += " cast(quarter as integer)="+quarter+" ";
        }
        if (month!=null) {
            having += AppUtils.isBlank(having) ? " having " : " and ";
            having += " cast(month as integer)="+month+" ";
        }
        if (day!=null) {
            having += AppUtils.isBlank(having) ? " having " : " and ";
            having += " cast(day as integer)="+day+" ";
        }

        String[] selectionArgs = new String[] {""+company};

        // Tax and gross profit round each sum before combining them, so the totals can differ by a
        // cent from rounding the combined value.
        String sql = " select     count(t._id) as totalcount,     round(sum(t.tranamount),2) as totalamt,     round(sum(p.tranamount),2) as totalpayment,     round(sum(t.trantaxamt),2)+round(sum(t.trantax2amt),2) as totaltax,     round(sum(t.tranamount),2)-round(sum(t.trancost),2) as grossprofit,      round(sum(t.trancost),2) as totalcost,     strftime('%Y', t.trandate) as year,    (case        WHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 1 and 3 then 1       WHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 4 and 6 THEN 2       WHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 7 and 9 THEN 3       WHEN cast(strftime('%m', t.trandate) as integer) BETWEEN 10 and 12 THEN 4 END) as quarter,     strftime('%m', t.trandate) as month,     strftime('%W', t.trandate) as week,     strftime('%d', t.trandate) as day   from transactions t     left outer join transactions p on p.linkid = t._id  where        t.del <> 1 and     t.tranmemorize <> 1 and     t.trancompany = ? and       t.trantype in ('invoice', 'cashsale') and     t.transtatus in ("+AppUtils.joinInts(getStatusIdsByType(company,
                new int[]{ 6, 5, 4, 10, 12, 11 }), ",")+")  group by "+keys+having+
                " order by year asc, month asc, day asc ";

        return this.getDatabase().rawQuery(sql,selectionArgs);
    }


    /**
     * Both dates are cut to the day before formatting. BETWEEN includes both the start and end
     * dates.
     */
    public Cursor getInvoiceSalesByPeriod(long company, Date start, Date end, String groupBy) {
        AppUtils.truncateDateToDay(end);
        AppUtils.truncateDateToDay(start);
        String endDate = AppUtils.formatDate(end);
        String startDate = AppUtils.formatDate(start);

        // Bind order is company, start, end, and then the employee id appended below. This matches
        // the order of the placeholders in the SQL.
        ArrayList<String> args = new ArrayList<String>();
        args.add(""+company);
        args.add(startDate);
        args.add(endDate);
        String grouping = "month".equals(groupBy) ? " year, month " : " year, month, day ";
        boolean isSpecialCol = SyncDeviceMatcher.isSpecialDevice(context);

        // The WHERE test on s.type drops transactions with no status row, even with the outer
        // join. This list includes type 2, which the one in getSalesSummary does not.
        String sql = " select " +
                "  \tcount(t._id) as salescount, "+
                "   sum( round(t.tranamount, 2) ) as totalsales, "+
                "  \tcast( strftime('%m', t.trandate) as integer) as month, "+
                "  \tcast( strftime('%d', t.trandate) as integer) as day, "+
                "  \tcast( strftime('%Y', t.trandate) as integer) as year "+
                " from transactions t "+
                "  \tleft outer join status s on s._id = t.transtatus " +
                (isSpecialCol ?" inner join employee e on t.cby = e.emp_sid ":"") +
                " where "+
                "  \tt.trantype in ('invoice', 'cashsale') "+
                " \tand t.tranmemorize <> 1 "+
                " \tand t.trancompany = ? "+
                " \tand t.trandate between date(?) and date(?) "+
                " \tand t.del <> 1 "+
                " \tand s.type in (" + "6,5,4,2,10,12,11" +") ";

        if (isSpecialCol) {
            String empId = SynchManager.getRoleEmail(context);
            empId = AppUtils.isNotBlank(empId) ? empId : "-1";
            sql += " and e.emp_sid = ? ";
            args.add(empId);
        }

        sql += " group by "+grouping+" ";
        sql += " order by year, month, day ";
        String[] selectionArgs = args.toArray(new String[0]);
        return this.getDatabase().rawQuery(sql, selectionArgs);
    }


    /**
     * types go straight into the IN list. A null or empty list becomes "-1" so the IN clause is
     * never empty.
     */
    public Cursor getReports(long company, ArrayList<String> types) {
        String where = "rpt_company="+ company +" and del!=1";
        String reporTypes = "-1";
        if (types!=null && !types.isEmpty()) {
            reporTypes = "";
            for (String type: types) {
                if (reporTypes.length()>0) reporTypes += ",";
                reporTypes += type;
            }
        }
        where += " and _id in ("+reporTypes+") ";

        // on special devices, limit the report types and show only public or own reports
        boolean isSpecialCol = SyncDeviceMatcher.isSpecialDevice(context);
        // On special devices, report types 2, 3 and 4 are hidden, and only reports with isp=1 or
        // created by this role are shown.
        ArrayList<String> args = new ArrayList<String>();
        if (isSpecialCol) {
            String empId = SynchManager.getRoleEmail(context);
            empId = AppUtils.isNotBlank(empId) ? empId : "-1";
            where += " and rpt_type not in (2,4,3 ) ";
            where += " and (isp=1";
            where += " or cby=? ) ";
            args.add(empId);
        }

        // Selection args are passed as null when there is no placeholder.
        Cursor cursor = this.getDatabase().query("report",
                new String[] { "_id", "issystem", "rpt_criteria", "rpt_type", "isp", "rpt_parent",
                               "rpt_company", "rpt_dboard", "rpt_summarycount", "rpt_title" },
                where, args.isEmpty() ? null : args.toArray(new String[0]), null, null,
                "rpt_type asc, rpt_parent asc, rpt_title asc ");
        return cursor;
    }


    public long findOrCreateReport(String company, String parent, String title, int type, String criteria,
                                   Boolean issystem, Boolean summarycount, Long portal) {
        return findOrCreateReportWithFlag(company, parent, title, type, criteria, issystem, summarycount, true, portal);
    }


    /**
     * Reports are matched only by company and title. An existing match is returned as it is, with
     * no change to type, criteria or flags. displayOnDashboard is unboxed, so it must not be null.
     */
    public long findOrCreateReportWithFlag(String company, String parent, String title, int type, String criteria,
                                   Boolean issystemParam, Boolean summarycount, Boolean displayOnDashboard, Long portal) {
        String where = "rpt_company=? and rpt_title=? ";
        boolean issystem = Boolean.TRUE.equals(issystemParam);
        Cursor cursor = this.getDatabase().query("report", new String[] { "_id" },
                where, new String[]{ AppUtils.isNotBlank(company) ? company : "", title},
                null, null, null);
        long reportId = 0;
        if (cursor.moveToFirst()) {
            reportId = AppUtils.getLongColumn(cursor, "_id");
        } else {
            reportId = 0;
        }
        cursor.close();
        // insert returns -1 on failure, and that value is returned to the caller as is.
        if (reportId>0) return reportId;

        ContentValues rec = new ContentValues();
        rec.put("rpt_company", company);
        rec.put("rpt_name", parent);
        rec.put("rpt_title", title);
        rec.put("rpt_type", type);
        // rpt_name stores parent and rpt_parent stores portal. rpt_summarycount and rpt_parent are
        // only written when given.
        rec.put("rpt_dboard", (displayOnDashboard?1:0));

        if (summarycount!=null) {
            int summarycountInt = summarycount ? 1 : 0;
            AppUtils.booleanToInt(summarycountInt != 0);
            rec.put("rpt_summarycount", summarycountInt);
        }
        if (portal!=null) rec.put("rpt_parent", portal);

        rec.put("issystem", issystem?1:0);
        // New reports are always created with isp set.
        rec.put("isp", true);

        rec.put("rpt_criteria", criteria);

        stampUser("report", rec);
        reportId = database.insert("report", null, rec);
        return reportId;
    }


    /**
     * With startWith true the pattern gets % on both sides and matches anywhere in itemid; with
     * false it matches only at the start. Blank-id and inactive items are never returned.
     */
    public Cursor getItemsByName(long company, String pattern, boolean startWith) {
        String where = "";
        if (AppUtils.isNotBlank(pattern)) {
            where += " AND itemid LIKE ? ";
        }
        // No pattern means no placeholder, so the args must be null.
        String[] selectionArgs = (!AppUtils.isNotBlank(pattern))?null:(
                new String[]{ (startWith?"%":"") + pattern + "%" });
        Cursor cursor = this.getDatabase().query("item i" +
                        "  left outer join category c on c._id = i.category",
                new String[] { "i._id", "i.itemid", "c.name" }, "i.itemcompany=" + company
                        +" AND i.itemid<>'' AND i.isinactive<>1"
                        + where, selectionArgs, null, null, "c.name asc, itemid asc ");
        return cursor;
    }


    /**
     * With taxes set, this sums transaction amounts and taxes. Otherwise it sums the payments
     * linked to the filtered transactions.
     */
    public Cursor getTransactionTotals(long company, TransactionFilter filter, boolean taxes) {
        String where = buildTransactionFilter(filter, null, "t");
        where += " and t.trancompany = " + company;
        where += " and t.tranmemorize != 1";

        String sql;

        if (taxes) {
            sql = " select "
                    + "\tsum( round(t.tranamount, 2) ) as totalamt, "
                    + "\tsum( round(t.trantaxamt, 2) ) + sum(round(t.trantax2amt, 2) ) as totaltax "
                    + " from transactions t "
                    + "\tleft join entity as e1 on e1._id = t.entity "
                    + " where " + where;
        } else {
            sql = " select "+
                    "\tsum( round (p.tranamount, 2) ) as totalpayment, "+
                    "\tstrftime('%Y', t.trandate) as year "+
                    " from transactions t "+
                    "\tleft outer join transactions p on p.linkid = t._id "+
                    " where " + where;
        }
        // Every value is already in the SQL text, so there are no bind arguments.
        return this.getDatabase().rawQuery(sql, null);
    }



    public Cursor getPurchaseTotal(long company, ReportFilter filter) {
        String where = buildTransactionFilter(filter, null, "t");

        where += " and t.trancompany = " + company;
        where += " and t.tranmemorize != 1";

        String sql = " select "
                + "\tsum( round(t.tranamount, 2) ) as totalpurchases "
                + " from transactions t "
                + " where " + where;

        return this.getDatabase().rawQuery(sql, null);
    }


    /**
     * Highest transaction number (tranno) the company has used for this transaction type, or 0
     * when it has none yet.
     */
    public long findId(String name, long ownerId) {
        Cursor cursor = getDatabase().rawQuery("select max(cast(tranno as integer)) as lastno from transactions "
                        + "where trantype=? and trancompany=? and del!=1",
                new String[]{name, String.valueOf(ownerId)});
        long lastNo = cursor.moveToFirst() && !cursor.isNull(0) ? AppUtils.getLongColumn(cursor, "lastno") : 0L;
        cursor.close();
        return lastNo;
    }


    private String columnType(int column) {
        return "text";
    }




    /**
     * Writes the given header values (amounts, status ...) to the transaction row named by their
     * _id, stamped for sync. True when a row was updated.
     */
    public boolean updateTransaction(ContentValues values) {
        String id = values.getAsString("_id");
        stampUser("transactions", values);
        return getDatabase().update("transactions", values, "_id=?", new String[]{id}) > 0;
    }


    /**
     * Sales of all years in one row: number of sales (totalcount), amount (totalamt) and tax
     * (totaltax) of the invoices and cash sales in the given statuses.
     */
    public Cursor getTotalSalesByYear(long companyId, String statuses) {
        List<String> selectionArgs = new ArrayList<String>();
        String where = " t.del <> 1 and t.trancompany = ? ";
        selectionArgs.add(String.valueOf(companyId));
        where += " and t.transtatus in (" + bindList(statuses, selectionArgs) + ") ";
        where += " and t.tranmemorize != 1 and t.trantype in ('invoice', 'cashsale') ";
        String empJoin = "";
        if (SyncDeviceMatcher.isSpecialDevice(context)) {
            empJoin = " inner join employee e on t.cby = e.emp_sid ";
            String roleEmail = SynchManager.getRoleEmail(context);
            where += " and e.emp_sid = ?";
            selectionArgs.add(AppUtils.isNotBlank(roleEmail) ? roleEmail : "-1");
        }
        String sql = " select count(t._id) as totalcount, "
                + " sum( round(t.tranamount, 2) ) as totalamt, "
                + " sum( round(t.trantaxamt, 2) ) + sum( round(t.trantax2amt, 2) ) as totaltax "
                + " from transactions t " + empJoin + " where " + where;
        return getDatabase().rawQuery(sql, selectionArgs.toArray(new String[0]));
    }


    /**
     * Payments of all years in one row (totalpayment): the payments linked to the invoices and
     * cash sales in the given statuses.
     */
    public Cursor getTotalPaymentsByYear(long companyId, String statuses) {
        ArrayList<String> sqlArgs = new ArrayList<String>();
        String where = " t.del <> 1 and t.trancompany = ? ";
        sqlArgs.add(String.valueOf(companyId));
        where += " and t.transtatus in (" + bindValueList(statuses, sqlArgs) + ") ";
        where += " and t.tranmemorize != 1 and t.trantype in ('invoice', 'cashsale') ";
        boolean specialDevice = SyncDeviceMatcher.isSpecialDevice(context);
        if (specialDevice) {
            String email = SynchManager.getRoleEmail(context);
            where += " and e.emp_sid = ?";
            sqlArgs.add(AppUtils.isNotBlank(email) ? email : "-1");
        }
        String sql = " select sum( round(p.tranamount, 2) ) as totalpayment "
                + " from transactions t "
                + " left outer join transactions p on p.linkid = t._id and p.del <> 1 "
                + (specialDevice ? " inner join employee e on t.cby = e.emp_sid " : "")
                + " where " + where;
        return getDatabase().rawQuery(sql, sqlArgs.toArray(new String[0]));
    }


    /**
     * Closes a transaction: it takes the company's closed status (type 2) and a note records the
     * change. True when the status was written.
     */
    public boolean closeTransaction(long companyId, long tranId, String tranType) {
        ContentValues values = new ContentValues();
        values.put("_id", tranId);
        values.put("transtatus", getStatusId(companyId, 2));
        return changeStatus(getCompany(companyId), values, tranType, companyId);
    }


    /**
     * Reopens a closed or voided transaction: its status is worked out again from its open
     * balance, as after a payment, and a note records the change.
     */
    public boolean reopenTransaction(CompanySettings settings, long tranId, String tranType) {
        boolean done = false;
        try {
            getDatabase().beginTransaction();
            ContentValues values = new ContentValues();
            values.put("_id", tranId);
            values.put("trantype", tranType);
            Cursor before = queryTransactionDetails(tranId);
            values.put("tranamount", AppUtils.getDoubleColumn(before, "tranamount"));
            before.close();
            adjustBalancesForTransaction(settings, values);
            Cursor after = queryTransactionDetails(tranId);
            int status = (int) AppUtils.getLongColumn(after, "transtatus");
            after.close();
            addNote("Changed status to " + getStatusName(status), tranId, tranType, settings.getUserId());
            getDatabase().setTransactionSuccessful();
            done = true;
        } finally {
            getDatabase().endTransaction();
        }
        return done;
    }


    /**
     * Moves the customer's credit onto the given transaction, up to its open balance. The credit
     * is what the customer paid beyond the totals of their other invoices and cash sales; the
     * payments of those documents give up what moves (newest first) and one customer payment of
     * the moved amount is recorded on this one, so the customer's balance stays the same. Returns
     * the transaction's id, the document to reopen, or 0 when there was no credit to move.
     */
    public long applyCreditId(CompanySettings settings, long tranId) {
        long paymentId;
        double needed = computeOpenBalance(tranId);
        double moved = 0;
        try {
            getDatabase().beginTransaction();
            Cursor credits = getDatabase().rawQuery("select t._id, t.trantype, t.tranamount, sum(p.tranamount) - t.tranamount as excess"
                    + " from transactions d inner join transactions t on t.entity=d.entity and t.trancompany=d.trancompany"
                    + " inner join transactions p on p.linkid=t._id and p.trantype='customerpayment' and p.del!=1"
                    + " where d._id=? and t._id!=d._id and t.trantype in ('invoice','cashsale') and t.del!=1 and t.tranmemorize!=1"
                    + " group by t._id having excess >= 0.005", new String[]{String.valueOf(tranId)});
            while (credits.moveToNext() && needed - moved >= 0.005) {
                double excess = AppUtils.roundToCents(AppUtils.getDoubleColumn(credits, "excess"));
                Cursor payments = getCustomerPayments(AppUtils.getLongColumn(credits, "_id"));
                for (int i = 0; i < payments.getCount() && excess >= 0.005 && needed - moved >= 0.005; i++) {
                    payments.moveToPosition(i);
                    double amount = AppUtils.getDoubleColumn(payments, "tranamount");
                    double take = AppUtils.roundToCents(Math.min(amount, Math.min(excess, needed - moved)));
                    ContentValues payment = new ContentValues();
                    payment.put("_id", AppUtils.getLongColumn(payments, "_id"));
                    payment.put("tranamount", AppUtils.roundToCents(amount - take));
                    stampUser("transactions", payment);
                    getDatabase().update("transactions", payment, "_id=?", new String[]{payment.getAsString("_id")});
                    excess -= take;
                    moved = AppUtils.roundToCents(moved + take);
                }
                payments.close();
                // The overpaid document's status is worked out again from its new balance.
                ContentValues overpaid = new ContentValues();
                overpaid.put("_id", AppUtils.getLongColumn(credits, "_id"));
                overpaid.put("trantype", AppUtils.getStringColumn(credits, "trantype"));
                overpaid.put("tranamount", AppUtils.getDoubleColumn(credits, "tranamount"));
                adjustBalancesForTransaction(settings, overpaid);
            }
            credits.close();
            if (moved > 0) {
                ContentValues values = new ContentValues();
                values.put("linkid", tranId);
                values.put("tranamount", moved);
                values.put("trandate", AppUtils.formatDate(new Date()));
                values.put("transtatus", getStatusId(settings.getUserId(), 16));
                createCustomerPayment(values, settings.getUserId());
                paymentId = getDatabase().insert("transactions", null, values);
                values.put("_id", paymentId);
                adjustBalancesForTransaction(settings, values);
            }
            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }
        return moved > 0 ? tranId : 0;
    }


    /**
     * Number of live categories of the company with this type and name (to refuse a duplicate
     * name).
     */
    public long countCategories(CompanySettings settings, int type, String name) {
        return DatabaseUtils.queryNumEntries(getDatabase(), "category",
                "catcompany=? and type=? and name=? and del!=1",
                new String[]{String.valueOf(settings.getUserId()), String.valueOf(type), name});
    }


    /**
     * Number of live recurring schedules made from this transaction.
     */
    public long countRecurring(long tranId) {
        return DatabaseUtils.queryNumEntries(getDatabase(), "memorize",
                "mem_refid=? and del!=1", new String[]{String.valueOf(tranId)});
    }


    /**
     * The settings of the company with this server id (or local id when localId is true), or null
     * when this device holds no such company.
     */
    public CompanySettings findCompany(Long companyId, boolean localId) {
        if (companyId == null) {
            return null;
        }
        Cursor cursor = getDatabase().query("company", new String[]{"_id"},
                (localId ? "_id" : "co_sid") + "=? and del!=1",
                new String[]{String.valueOf(companyId)}, null, null, null);
        CompanySettings found = cursor.moveToFirst() ? getCompany(AppUtils.getLongColumn(cursor, "_id")) : null;
        cursor.close();
        return found;
    }


    /**
     * The database file in use (restore copies a backup over it).
     */
    public File getConnectedDir() {
        return new File(getDatabase().getPath());
    }


    /**
     * Total of the live customer payments linked to the transaction.
     */
    public double getPaidTotal(long tranId) {
        Cursor cursor = getDatabase().rawQuery("select sum(tranamount) as paid from transactions "
                        + "where linkid=? and trantype='customerpayment' and del!=1",
                new String[]{String.valueOf(tranId)});
        double paid = cursor.moveToFirst() ? AppUtils.getDoubleColumn(cursor, "paid") : 0.0;
        cursor.close();
        return paid;
    }


    /**
     * False when the customer or vendor is marked inactive.
     */
    public boolean isEntityActive(long entityId) {
        return DatabaseUtils.queryNumEntries(getDatabase(), "entity",
                "_id=? and isinactive=1", new String[]{String.valueOf(entityId)}) == 0;
    }


    /**
     * After the sync role changed: the recently opened records of every company are forgotten,
     * since the new role may not see them.
     */
    public void onRoleChanged() {
        Cursor cursor = getDatabase().query("company", new String[]{"_id"}, "del!=1", null, null, null, null);
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            clearRecentRecords(AppUtils.getLongColumn(cursor, "_id"));
        }
        cursor.close();
    }


    /**
     * Price of the item for the customer: the item's price at the customer's price level, or at
     * the base price level of the customer's company when none is set.
     */
    public Double queryCustomerPrice(String itemId, long entityId) {
        Cursor entity = getEntity(entityId);
        IdAmount level = null;
        if (entity.moveToFirst()) {
            String custPrice = AppUtils.getStringColumn(entity, "custprice");
            level = AppUtils.isNotBlank(custPrice) ? getPriceLevel(Long.valueOf(custPrice))
                    : getBasePriceLevel2(AppUtils.getLongColumn(entity, "entitycompany"));
        }
        entity.close();
        return getCalculatedPrice(itemId, level != null ? level.getId() : 0L);
    }


    /**
     * The live customer or vendor with this id in the company, moved to its row.
     */
    public Cursor queryEntity(String entityId, long companyId) {
        Cursor cursor = getDatabase().query("entity", null, "_id=? and entitycompany=? and del!=1",
                new String[]{entityId, String.valueOf(companyId)}, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }


    /**
     * Deletes the rows of one table that belong to the company; tables without a company column
     * (cf, cr, employee, tasks ...) are left as they are.
     */
    public void clearTable(long companyId, String table) {
        String[] companyColumns = {"act_co", "at_company", "catcompany", "ca_company", "cac_company",
                "et_company", "entitycompany", "itemcompany", "mem_co", "meml_co", "notecompany",
                "company", "paycompany", "p_co", "pl_company", "pr_company", "rpt_company",
                "statcompany", "taxcompany", "t_co", "trancompany", "linecompany", "vp_company"};
        Cursor probe = getDatabase().rawQuery("select * from " + table + " limit 0", null);
        String column = null;
        for (String candidate : companyColumns) {
            if (probe.getColumnIndex(candidate) >= 0) {
                column = candidate;
                break;
            }
        }
        probe.close();
        if ("company".equals(table)) {
            column = "_id";
        }
        if (column != null) {
            getDatabase().delete(table, column + "=?", new String[]{String.valueOf(companyId)});
        }
    }


    /**
     * Saves customer payments, each linked to the transaction it pays through linkid, and updates
     * the status of the paid transactions. Nothing is saved unless every payment is.
     */
    public boolean insertPayments(ArrayList<ContentValues> payments, CompanySettings settings) {
        return savePayments(payments, settings, false);
    }


    /**
     * Saves vendor payments, each linked to the purchase it pays through linkid, and updates the
     * status of the paid purchases. Nothing is saved unless every payment is.
     */
    public boolean applyPayments(ArrayList<ContentValues> payments, CompanySettings settings) {
        return savePayments(payments, settings, true);
    }


    /**
     * Saves customer or vendor payments (vendor true), each linked to the transaction it pays
     * through linkid, and updates the status of the paid transactions. Nothing is saved unless
     * every payment is.
     */
    private boolean savePayments(ArrayList<ContentValues> payments, CompanySettings settings, boolean vendor) {
        boolean saved = false;
        try {
            getDatabase().beginTransaction();
            for (ContentValues values : payments) {
                if (vendor) {
                    createVendorPayment(values, settings.getUserId());
                } else {
                    createCustomerPayment(values, settings.getUserId());
                }
                long id = getDatabase().insert("transactions", null, values);
                if (id < 0) {
                    return false;
                }
                values.put("_id", id);
                adjustBalancesForTransaction(settings, values);
            }
            getDatabase().setTransactionSuccessful();
            saved = true;
        } finally {
            getDatabase().endTransaction();
        }
        return saved;
    }


    /**
     * Marks every custom field application of the company inactive.
     */
    public boolean deactivateCustomField(long companyId) {
        ContentValues cv = new ContentValues();
        cv.put("isinactive", 1);
        String where = "cac_company=" + companyId;
        stampDateCreatedWhere("cac", cv, false, where);
        getDatabase().update("cac", cv, where, null);
        return true;
    }


    /**
     * Before an import from QuickBooks: registers "qb" as an external source of the company, the
     * type the imported records carry in their external-type columns.
     */
    public void prepareImport(long companyId) {
        String[] args = new String[]{String.valueOf(companyId), "qb"};
        if (DatabaseUtils.queryNumEntries(getDatabase(), "externaltypes",
                "exttype_company=? and exttype_name=?", args) == 0) {
            ContentValues values = new ContentValues();
            values.put("exttype_company", companyId);
            values.put("exttype_name", "qb");
            getDatabase().insert("externaltypes", null, values);
        }
    }
}
