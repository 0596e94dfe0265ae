package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.ReportFilter;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

// Report, payment and sales query helpers of the app database.
public class BizDatabase implements Serializable {
    private final Context context;
    private DatabaseHelper helper;
    private SQLiteDatabase database;
    private SharedPreferences prefs;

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
    public Cursor getPaymentTotalsByYear(String year, long company, String statuses) {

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
    public Cursor getPaymentTotalsByQuarter(String quarter, String year, long company, String statuses) {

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
        String where = buildReportFilter(filter, null, "t");

        where += " and t.trancompany = " + company;
        where += " and t.tranmemorize != 1";

        String sql = " select "
                + "\tsum( round(t.tranamount, 2) ) as totalpurchases "
                + " from transactions t "
                + " where " + where;

        return this.getDatabase().rawQuery(sql, null);
    }

    private String columnType(int column) {
        return "text";
    }

    public long findId(String name, long ownerId) { return 0L; }
}
