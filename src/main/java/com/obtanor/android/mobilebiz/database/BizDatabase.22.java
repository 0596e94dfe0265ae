package com.obtanor.android.mobilebiz.database;

import static com.obtanor.android.mobilebiz.database.AppUtils.formatDate;
import static com.obtanor.android.mobilebiz.database.AppUtils.getDateCalendarColumn;
import static com.obtanor.android.mobilebiz.database.AppUtils.getDoubleColumn;
import static com.obtanor.android.mobilebiz.database.AppUtils.getLongColumn;
import static com.obtanor.android.mobilebiz.database.AppUtils.getStringColumn;
import static com.obtanor.android.mobilebiz.database.AppUtils.isNotBlank;
import static com.obtanor.android.mobilebiz.database.AppUtils.quoteSqlString;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.Filter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class BizDatabase implements Serializable {

    private final Context context;
    private SQLiteDatabase database;
    private SharedPreferences prefs;

    public Cursor queryPurchaseOrdersByItem(Filter searchFilter, long itemId, long company) {
        String filterClause = buildTransactionFilter(searchFilter, null, "t");
        String orderBy = searchFilter != null ? searchFilter.getOrderBy() : "";
        String orderClause = (isNotBlank(orderBy) ? orderBy + "," : "") + " t._id desc ";
        String groupClause = isNotBlank(orderClause) ? " order by " + orderClause : " order by t.trandate desc ";
        String limitClause = searchFilter != null ? searchFilter.getLimit() : "";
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
                    criteria = AppUtils.getDefaultPaymentFilter();
                    reportId = findOrCreateReport("" + companyId, category, title, reportType, criteria, true, false, null);
                    break;
                case 7:
                    title = context.getString(R.string.data_rpt_iteminventory);
                    category = "rpt_item_inventory";
                    criteria = AppUtils.getDefaultStorageFolder();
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
            String whereStr = "p_key=?";
            int rowsUpdated = getDatabase().update("prefs", prefValues, whereStr, new String[] {key});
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

    public void savePrefs(Map<String, String> map) {
        ContentValues prefValues = new ContentValues();
        for (String key : map.keySet()) {
            String value = map.get(key);
            prefValues.clear();
            prefValues.put("p_key", key);
            prefValues.put("p_value", value);
            String whereStr = "p_key=" + DatabaseUtils.sqlEscapeString(key) + " and p_group=" + PrefGroup.STATEMENT;
            stampDateCreatedWhere("prefs", prefValues, false, whereStr);
            getDatabase().update("prefs", prefValues, whereStr, null);
        }
    }
}
