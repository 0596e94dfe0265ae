package com.obtanor.android.mobilebiz.database;

import static com.obtanor.android.mobilebiz.database.AppUtils.escapeSql;
import static com.obtanor.android.mobilebiz.database.AppUtils.isBlank;
import static com.obtanor.android.mobilebiz.database.AppUtils.isNotBlank;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import java.io.FileWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;

import org.json.JSONArray;
import org.json.JSONObject;

public class BizDatabase implements Serializable {
    private SQLiteDatabase database;
    private final Context context;
    private SharedPreferences prefs;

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
            selection = "entityid LIKE '%" + escapeSql(filter) + "%'"
            		+ " OR email LIKE '%" + escapeSql(filter) + "%' ";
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

        id = findStatusId(f, companyid);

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

        selection = buildFilterSelection(filter, null, "t");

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

        orderby = filter == null ? "" : filter.getOrderBy();

        orderby = (isNotBlank(orderby) ? orderby + "," : "") + " i._id desc ";

        orderby = isNotBlank(orderby) ? " order by " + orderby : "";

        limit = filter == null ? "" : filter.getLimit();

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

        selection = buildFilterSelection(filter, null, "t");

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

        orderby = filter == null ? "" : filter.getOrderBy();

        orderby = isNotBlank(orderby) ? " order by " + orderby : "";

        limit = filter == null ? "" : filter.getLimit();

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
                    template.put("_id", id);
                    template.put("et_isdefault", 0);

                    // Stamp the change for synchronization.
                    stampDateCreated("emailtemplate", template, true);

                    db.update("emailtemplate", template,
                            "et_applyto=? and et_type=" + type +
                                    " and _id!=" + id, new String[]{String.valueOf(applyTo)});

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
        long id = findTaxcodeId(filter, compid);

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
        long id = findMembershipId(filter, compid);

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

        String sql = buildFilterSelection(filter, null, "t") + " and t.del <> " + 1 + " ";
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

        String orderby = filter != null ? filter.getOrderBy() : "";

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
        long id = findPaymethodId(filter, companyid);

        return id;
    }

}
