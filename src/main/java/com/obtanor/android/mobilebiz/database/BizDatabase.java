package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
        return queryRecords(settings, (String) null);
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
            if(key.startsWith("recentrec_co_idx_" + company)){
                prefs.edit().remove(key).commit();
            }
        }
    }

    /**
     * Company-group preferences as a key-to-value map; a later row with the same key replaces an
     * earlier one. isempty is added last, "false" when any row exists and "true" otherwise, and it
     * overwrites a stored key of that name.
     */
    public Map<String, String> loadPreferenceMap(long companyId) {

        SQLiteDatabase db = getDatabase();

        Map<String, String> map = new HashMap<>();
        Cursor curPrefs = db.query("prefs",
                new String[]{"_id", "p_group",
                        "p_key", "p_label",
                        "p_value"},
                "p_group=" + PrefGroup.COMPANY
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
}
