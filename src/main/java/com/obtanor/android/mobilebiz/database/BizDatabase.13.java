package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Data access for the app's SQLite store: where-clauses built from filters,
// report, item, category and note queries, and export of tables to JSON.
public class BizDatabase implements Serializable {

	private DatabaseHelper helper;
	private SQLiteDatabase database;
	
	private final Context context;
	private SharedPreferences prefs;
		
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
		String tranStatus = filtersSelected.getStatuses();
		String tranTypes = filtersSelected.getTranTypes();
		
		ArrayList<Date[]> tranDates = filtersSelected.getDateRanges();
		
		String entityIds = filtersSelected.getEntityIds();
		
		String tranProcessed = filtersSelected.getProcessed();
				
		String tranCreatedby = filtersSelected.getCreatedBy();
		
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
			OptionItem[] projectFields = listProjects(clientIds.get(i));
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
		JSONObject json = buildAssociatedJson("project", cur, 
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
		
		JSONObject json = buildAssociatedJson("cf", cur, null, null, null, fieldMapping);
		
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
		
		String transNumberFieldFlag = AppUtils.isTransactionNumberEnabled(context, settings);
		
		saveTransactionLine(values, transNumberFieldFlag, companyId);
		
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

    	String query = buildTransactionClause(filters, null, "t") + " and tl.del <> 1 ";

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
	 * Returns the ids of this company's statuses whose type is not in types. For example, types
	 * {1,3} builds "type not in (1,3)".
	 */
	public ArrayList<Integer> getStatusIds(long companyId, int[] types) {
		
		ArrayList<Integer> ids = new ArrayList<Integer>();
		
		int z = 0;
		String querySum = "";
		
		for(int i = 0; i < types.length; i++){
			z = types[i];
			querySum = querySum + (i > 0 ? "," + z : z);
		}
		
		String query = "type not in (" + querySum + ") and statcompany=" + companyId;
	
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
		
		JSONObject json = buildAssociatedJson("memorize", cur, new String[] { 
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
    	
    	String query = buildTransactionClause(filters, null, "t") + " and tl.del <> 1 ";
    	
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

    	String query = buildTransactionClause(filters, null, "t") + " and t.del <> 1 ";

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
		
		JSONObject json = buildAssociatedJson("cac", cur, new String[] { 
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
    
}
