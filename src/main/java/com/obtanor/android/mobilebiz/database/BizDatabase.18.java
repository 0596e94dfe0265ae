package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.Filter;
import com.obtanor.android.mobilebiz.ui.ReportParams;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class BizDatabase implements Serializable {

	private final Context context;
	private SharedPreferences prefs;

	private DatabaseHelper helper;
    private String buildTransactionFilter(Filter filter, String filterCondition, String tableName, String separator, Map<String, String> columns){
        String result = "";
        if (filter == null)
            return result;
        String table = (AppUtils.isBlank(tableName)? "":(AppUtils.trimOrEmpty(tableName)+ AppUtils.trimOrEmpty(separator)));
        if(AppUtils.isNotBlank(filterCondition))
            result = filterCondition;

        String ids = filter.getStatusIds();
        ArrayList<Date[]> dates = filter.getDateRanges();
        ArrayList<Date[]> duedates = filter.getDueDateRanges();
        String entities = filter.getEntityIds();
        String items = filter.getItemIds();
        String processStatus = filter.getProcessed();
        String excludedIds = filter.getExcludedIds();
        String userids = filter.getUserIds();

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

        where = buildItemFilter(reportParams, null, "t");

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

        String sortOrder = reportParams.getSortOrder();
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
        String itemTypes = params.getItemTypes();
        String categories = params.getCategories();
        String isTaxableCheckStr = params.getTaxable();
        String isInactiveCheckStr = params.getInactive();
        String cumString = params.getTaxCodes();
        String onHandSign = params.getOnHandCondition();
        String forSaleSign = params.getAvailableCondition();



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

        table.put("trancompany", settings.getCompanyId());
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
        long companyId = companySettings.getCompanyId();

        saveTransactionLine(values, AppUtils.isTransactionNumberEnabled(context, companySettings), companyId);

        stampUser("transactions", values);

        rowId = getDatabase().insert("transactions", null, values);

        values.put("_id", rowId);
        adjustBalancesForTransaction(companySettings, values);
        copyAttachments(companySettings.getCompanyId(), rowId, trantype);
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
        String selection = "statcompany=" + settings.getCompanyId() + " and del!=1";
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
                selection = selection + " AND category=? ";
            }

            sortOrder = "name ASC ";
        }
        String[] selectionArgs = new String[] { type };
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

}
