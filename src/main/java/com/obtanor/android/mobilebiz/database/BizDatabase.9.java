package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;
import org.json.JSONArray;
import org.json.JSONObject;

public class BizDatabase implements Serializable {

    private DatabaseHelper helper;
    private SQLiteDatabase database;
    private final Context context;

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
    	JSONObject jsonNote = buildAssociatedJson(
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
	
	private double getCalculatedPrice(String itemid, long pricelevelid) {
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
    		new String[] {"paycompany"},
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
    
}
