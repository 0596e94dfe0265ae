package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;

/**
 * Data access over the app's SQLite database. Rows are soft-deleted through the del column, and
 * reads skip rows with del=1.
 */
public class BizDatabase implements Serializable {

	private SQLiteDatabase database;
    private DatabaseHelper helper;
    
    private final Context context; 
    
	private SharedPreferences prefs;
	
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
		if(filterCriteria != null) limit = filterCriteria.getLimit();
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
		
		JSONObject json = cursorToJsonExtended("memorizelog", cursor, fieldNamesToAppend, associateFieldNamesToAppend, new String[]{null, null}, customRenameMap);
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
    
    public double getItemCostPrice(String itemId, long companyId)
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
}
