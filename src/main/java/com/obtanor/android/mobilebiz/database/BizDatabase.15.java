package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.FileWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;
import org.json.JSONArray;
import org.json.JSONObject;

public class BizDatabase implements Serializable {
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private final Context context;
    private SharedPreferences preferences;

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
            updateTransactionStatus(tranid, newstatus);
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
            saveTransactionLine(cVal, settings);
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

        final JSONObject json = buildAssociatedJson("cat", cursor, srcs, refcols, relcols, attrColumnMap);
         if (json != null) {
            list2Json.put(json);
        }

        return totalRead;
    }

    public boolean hasCompanyTemplate(String id) {

        String[] cols = {"p_group", "p_key", "p_label", "p_value", "p_ref", "p_reftype"};
        // True when any non-deleted company template preference holds this id as its value. The id
        // is bound, not concatenated.
        Cursor ucursor = getDatabase().query("prefs", cols, "p_group=" + PrefGroups.COMPANY_TEMPLATES + " and p_value = ?"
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

    public Cursor getPaymentsByQuarter(String year, long useridx, String transtatus) {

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
        prepareRecordValues(table, args);
        // The where clause uses the _id left in args after prepareRecordValues.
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
}
