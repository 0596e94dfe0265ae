package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.ReportParams;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;

public class BizDatabase implements Serializable {

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private final Context context;
	private SharedPreferences preferences;
 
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
				 
            String order_by = params.getOrderBy(); 
			String order = AppUtils.isNotBlank(order_by) ? " order by "+order_by  : "";
			// The limit goes after the order by, and the where clause is never blank here because
			// the del and company filters are always appended.
			String limit = params != null ? params.getLimit() : "";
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
		long newid = cloneTransaction(companyId, id, trantype, trantype, false, printMode);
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
		placeholderId(tranType, companyID);
		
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
				nextNumber = placeholderId(tranType, companyId);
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
			
			insertNote(cv, companyId);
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
			nextNumber = placeholderId(tranType, pref.getUserId());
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
				addNote("Changed status to " + getStatusTypeName(statusType), transaction_id, trantype, companyID);
				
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
	
}
