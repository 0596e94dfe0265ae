package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import com.obtanor.android.mobilebiz.ui.ReportParams;

public class BizDatabase implements Serializable {

    private DatabaseHelper helper;
    private SQLiteDatabase database;
	private final Context context;
	private SharedPreferences prefs;

    /** Purchase order totals (quantity, amount and tax) of an item, leaving out statuses 1 and 3 */
	public Cursor getPurchaseOrderTotals(com.obtanor.android.mobilebiz.ui.Filter filter, long item, long company ) {
        String tranFilter = "";
        //Build filters
        tranFilter = buildTransactionFilter(filter, null, "t");
        String limit = "";
        String sortOrder = filter != null ? filter.getSortOrder() : "";
        sortOrder = AppUtils.isNotBlank(sortOrder) ? " order by " + sortOrder : " order by t.trandate desc ";
        if (filter != null) {
            limit = filter.getLimit();
        }
        if (AppUtils.isNotBlank(limit)) {
            sortOrder = sortOrder + " LIMIT " + limit;
        }
        // The same conditions string is repeated in all three subqueries, so a change here applies
        // to quantity, amount and tax alike. tranFilter is built with alias "t", so its columns
        // come out as t.transtatus, t.trantype and so on.
        String conditions = " t.trantype in('purchaseorder') and  t.transtatus not in (1,3) and  tl.item = " + item
                + " and  t.tranmemorize!=1 and  t.trancompany = " + company + " and  t.del!=1";
        // Each subquery is a scalar SUM, so the cursor always has exactly one row. A column is
        // NULL, not 0, when no purchase order line matches.
        return(getDatabase().rawQuery(
                " select  " +
                "(select sum(tl.quantity)  " +
                "from item i  " +
                "inner join transactionlines tl on i._id = tl.item  " +
                "inner join transactions t on tl.parent = t._id "+
                ((AppUtils.isNotBlank(tranFilter) ?
                " where " + tranFilter+" and " : " where ")) +
                conditions +
                ") as totalqty,  " +
                "(select sum(tl.amount)  " +
                "from item i  " +
                "inner join transactionlines tl on i._id = tl.item  " +
                "inner join transactions t on tl.parent = t._id " +
                ((AppUtils.isNotBlank(tranFilter) ?
                " where " + tranFilter+" and " : " where ")) +
                conditions +
                ") as totalamount,  " +
                "(select sum(tl.taxamt + coalesce(tl.tax2amt,0))   " +
                "from item i  " +
                "inner join transactionlines tl on i._id = tl.item  " +
                "inner join transactions t on tl.parent = t._id " +
                ((AppUtils.isNotBlank(tranFilter) ?
                                " where " + tranFilter+" and " : " where ")) +
                conditions +
                ") as totaltaxamt " ,null));
                
    }

	/** Return the price level with its percentage, or null if it is not found */
	public IdAmount getPriceLevel(Long priceLevel) {
		// Returns null when priceLevel is null, when no row has this id, or when the row is marked
		// deleted.
		IdAmount idAmt = null;
		if (priceLevel != null) {
			Cursor cur = getDatabase()
							.query("pricelevel",
									new String[] { "_id", "pl_name", "pl_pct" },
									"_id=" + priceLevel + " and del!=1",null,null,null,null);
			if (cur.moveToFirst()){
				long id = AppUtils.getLongColumn(cur, "_id");
				String pl_name = AppUtils.getStringColumn(cur, "pl_name");
				double pl_rate = AppUtils.getDoubleColumn(cur, "pl_pct");
				idAmt = new IdAmount(id,pl_name,pl_rate);
			}
			cur.close();
		}
		return idAmt;
	}

    /**
     * Query transactions of all types except payments, with various filters
     * @param tranFilter transaction filter to apply
     * @param searchText text to look for in the main columns and the filter's search columns
     * @param company company of the transactions
     * @return Cursor with retrieved transactions
     */    

	public Cursor queryTransactions(com.obtanor.android.mobilebiz.ui.Filter tranFilter, String searchText, long company) {
        boolean noSearchText = AppUtils.isBlank(searchText);

        String textSearch = "";
        String[] searchArgs = null;
        if (!noSearchText) {
            String likeArg = "%" + searchText + "%";
            ArrayList<String> likeArgs = new ArrayList<String>();
            textSearch = "";
            textSearch = textSearch + "(";
            //Match status name, transaction id, project name or entity id
            textSearch = textSearch + "\tstatusname LIKE ? OR ";
            textSearch = textSearch + "tranid LIKE ? OR ";
            textSearch = textSearch + "pr_name LIKE ? OR ";
            textSearch = textSearch + "entityid LIKE ? ";
            // Four parameters for the four fixed LIKE columns above. The order of likeArgs must
            // match the order of the ? marks, because searchArgs is bound by position.
            for (int i=0;i<4;i++){
                likeArgs.add(likeArg);
            }
            //Additional search columns of the filter
            String searchColumns = tranFilter.getSearchColumns();
            if (AppUtils.isNotBlank(searchColumns)){
                String[] cols = searchColumns.split(",");
                for (int i=0;i<cols.length;i++){
                    textSearch = textSearch + " OR "+cols[i]+" LIKE ? ";
                    likeArgs.add(likeArg);
                }
            }
            textSearch = textSearch + ")";
            searchArgs = likeArgs.toArray(new String[likeArgs.size()]);
        }
        Cursor outCursor = null;
            // The search clause is passed as base text, so it comes first and everything after it
            // is joined with AND.
            String tranFilter2 = buildTransactionFilter(tranFilter, textSearch, "transactions");
             tranFilter2 = tranFilter2 + (AppUtils.isNotBlank(tranFilter2) ? " AND " : tranFilter2)
                     + "trantype NOT IN ('customerpayment', 'vendorpayment' ) ";
            String conditions =  "trancompany="+ company +
                    " and tranmemorize!=1" +
                    " and transactions.del!=1";
            tranFilter2 = tranFilter2+(AppUtils.isNotBlank(tranFilter2) ?
            		" AND " + conditions : conditions);
            String order = tranFilter.getSortOrder();
            order = AppUtils.isBlank(order)? "trandate desc "  : order;
            order = AppUtils.isBlank(order)? "tranno desc " : order;
            // transactions._id is a tie-breaker, so rows with the same sort value keep a fixed
            // order between queries and pages.
            order = order +  ",transactions._id desc ";
            String limit = tranFilter.getLimit();
            // The LIMIT rides on the ORDER BY text, which query() appends to the end of the
            // statement.
            order =  AppUtils.isNotBlank(limit) ? order + " LIMIT " + limit  : order ;
        ArrayList<String> toUse = new ArrayList<String>();
        // The labels returned here are used directly as extra column expressions, ahead of the
        // fixed columns.
        ArrayList<OptionItem> transactionStatuses = listPendingTransactions(company);
        for (OptionItem item:transactionStatuses){
        	 toUse.add(item.getLabel());
        }
        //Align with query structure below
        toUse.add("transactions._id");
        toUse.add("entity._id as ENTITY_ID");
        toUse.add("paymethod._id as PAYMETHOD_ID");
        toUse.add("paymethod.name as PAYM_NAME");
        toUse.add("status.name as statusname");
        toUse.add("entityid");
        toUse.add("pr_name");
        toUse.add("entity");
        toUse.add("trandate");
        toUse.add("tranduedate");
        toUse.add("trangrossamt");
        toUse.add("tranamount");
        toUse.add("trandiscount");
        toUse.add("billaddress");
        toUse.add("shipaddress");
        toUse.add("tranmemo");
        toUse.add("tranprocessed");
        toUse.add("trantaxamt");
        toUse.add("trantaxrate");
        toUse.add("tranid");
        toUse.add("trantype");
        toUse.add("transtatus");
        String[] toUseArray = toUse.toArray(new String[toUse.size()]);
        Cursor c = getDatabase().query(
        		"transactions" +
					" INNER JOIN entity" +
						 " ON (entity._id = transactions.entity) "+
					" LEFT OUTER JOIN project pr" +
						 " on (pr._id=transactions.tranproject) "+
					" LEFT OUTER JOIN paymethod" +
						 " on (paymethod._id=transactions.paymethod) "+
					" LEFT OUTER JOIN status" +
						 " on (status._id=transactions.transtatus) ",
                toUseArray,
                tranFilter2,
                searchArgs, null, null, order);
        // The cursor is returned positioned on its first row. The caller owns it and must close
        // it.
        c.moveToFirst();
        outCursor = c;
        return outCursor;                         
    }

    /** Apply templates of the given type in the company's template language, if one is set */
    public boolean applyTemplates(Context context, CompanySettings settings, String templateType){
        boolean applied = false;
        String lang = settings.getSetting("co_tpl_lang");
        if (AppUtils.isNotBlank(lang)){
            applied = true;
            try{
                // Every template step runs in one database transaction. If any step throws,
                // endTransaction in the finally block rolls back all of them, and the exception
                // propagates.
                getDatabase().beginTransaction();
                // "all" runs every group below. Unknown types change nothing but still return true
                // when a language is set.
                if (templateType.equals("emailsms") || templateType.equals("all")){
                    //Add the default email templates if missing
                    if (!hasEmailTemplate(settings, 1, lang)){
                        CompanyDefaults.addEmailTemplates(context, getDatabase(),""+settings.getUserId(), true);
                    }
                    hasEmailTemplate(settings, 3, lang);
                }
                if (templateType.equals("totals") || templateType.equals("all")){
                    //Totals
                    createTotalsTemplate(context, settings, "q");
                    createTotalsTemplate(context, settings, "o");
                    createTotalsTemplate(context, settings, "i");
                    createTotalsTemplate(context, settings, "c");
                    createTotalsTemplate(context, settings, "p");
                }
                if (templateType.equals("columns") || templateType.equals("all")){
                    //Main columns used
                    String[] types = {"q", "o", "i", "c"};
                    for (int i=0; i < types.length; i++){
                        String type = types[i];
                        String prefHeaders =  "tpl_col_headers_"+ type;
                        String prefValues = "tpl_col_values_"+ type;
                        //Save defaults
                        savePreference(settings.getUserId(), prefHeaders);
                        savePreference(settings.getUserId(), prefValues);

                    }
                }
                if (templateType.equals("statement") || templateType.equals("all")){
                    //Update statement templates
                    createStatementTemplates(context, settings, true);
                }
                getDatabase().setTransactionSuccessful();
            }finally{
                getDatabase().endTransaction();
            }
        }
        return applied;
    }

    public void setTemplateLanguage(CompanySettings company, String displayName, boolean force){
        // Nothing happens when displayName equals the date locale, unless force is set.
        if (displayName != null && (force || !displayName.equals(company.getDateLocale()))){
            boolean synchRequired = false;
            String value = AppUtils.getLanguageCode(displayName);
            if (AppUtils.isNotBlank(value)){
                synchRequired = true;
                hasName(company.getUserId(), "co_tpl_lang", value);
            }
            //Apply all templates in the new language
            if (synchRequired){
                // Settings are fetched again because applyTemplates reads co_tpl_lang from the
                // settings object it receives.
                CompanySettings settings = getCompany(company.getUserId());
                applyTemplates(context, settings, "all");
            }
        }
    }
    public Cursor getAttachments(long transactionId, String transactionType) {
		Cursor cur = getDatabase()
							.query("attachments",
									new String[] {"_id", "at_company", "at_refid", "at_reftype", "at_desc", "at_ispublic", "at_path", "at_position"},
									"(at_refid in (0) OR at_refid='') and at_reftype=? and del!=1", new String[]{transactionType},null,null,"at_refid asc,at_position,_id");
		// Positioned on the first row; the caller closes the cursor.
		cur.moveToFirst();
		return cur;
	}

    public long findEntityIdByExternalId(long company, String entityExternalId, String entityType){
        // 0 means no live entity in this company has the external id.
        long entityId = 0;
        Cursor cursor = getDatabase().query("entity",
                new String[] { "_id"},
                "entitycompany="+company+" and entityexternalid=? and del!=1",
                new String[]{entityExternalId},null,null,null);
        if (cursor.moveToFirst()){
            entityId = AppUtils.getLongColumn(cursor, "_id");
        }
        cursor.close();
        return entityId;

    }

    public Cursor getEmployee(String employeeId) {
        Cursor c = getDatabase().query("employee",
                new String[]{"_id", "emp_fname", "emp_lname", "emp_empid", "emp_email"},
                "_id=? and del!=1", new String[]{employeeId}, null, null, null);
        // Positioned on the first row; the caller closes the cursor.
        c.moveToFirst();

        return c;
    }
    /** Insert project */
	public long insertProject(ContentValues values, long company) {
        // The row is stamped and normalized before the insert. The return value is the new row id,
        // or -1 when the insert fails.
        stampUser("project", values);
        normalizeProjectValues(values);
		return getDatabase().insert("project", null, values);
	}
	/** Count items */
	public long countItems(ReportParams filter, long company) {
		long numRecords = 0;
		try {
			Cursor cursor;
			String viewColumns = AppUtils.joinItemNames2(this, company);
			String[] itemCols = viewColumns.split(",");		
			String noFilter = "";
			String itemNameCol = "";
			// Blank names are skipped. For example, "a,,b" becomes "i.a,i.b".
			for (int j=0;itemCols != null && j< itemCols.length;j++){
				String colName= itemCols[j];
				if (AppUtils.isNotBlank(colName)){
					itemNameCol += (AppUtils.isNotBlank(itemNameCol) ? "," : "") + "i."+colName;
				}
			}
			//Filter
			String filterStr = buildFilter(filter, null, "i");
			filterStr = filterStr + (AppUtils.isNotBlank(filterStr) ? " and " : " ") + " i.del!=1 ";
			filterStr = filterStr + (!AppUtils.isNotBlank(filterStr) ? " " : " and ") + " i.itemcompany="+company;
			// filter must be non-null here, because getSortOrder is called before any null check.
			String order = filter.getSortOrder();
				order = (AppUtils.isNotBlank(order) ? " order by " + order : "");
			String limit = filter !=null ? filter.getLimit() : ""; 
				limit = AppUtils.isNotBlank(limit) ? order + " LIMIT "+limit : order ;
			// count(*) wraps the same select the item list uses. The LIMIT sits inside the
			// subquery, so the count never exceeds the limit.
			String sql =
				"select count(*) as totalrecords from ("+
					" select "+  
					"   i.itemid,"+
					"    'item' as itemtypename,"+ 
					"    c.name as categoryname,"+
					"    coalesce (i.onhand, 0) as onhand,"+
					"    coalesce (i.availableqty, 0) as availableqty,"+
					"    i._id as item_id,"+
					"    i.retailprice,"+
					"    i.pricingunit,"+
					"    i.purchaseprice,"+
					"    i.barcode,"+
					"    i.description,"+
					"    i.istaxable,"+
					"    t.name as taxcodename " +
					((AppUtils.isNotBlank(itemNameCol) ? "," + itemNameCol : "")) +
					
					" from item i " + 
					"    left outer join taxcode t on t._id=i.itemtaxcode " +
					"   left outer join category c on c._id=i.category " +
					(AppUtils.isNotBlank(filterStr) ? 
						" where "+filterStr : 
						noFilter)+
					limit+
				")";
					cursor = getDatabase().rawQuery(sql,null);						
			if (cursor.moveToFirst()){
				numRecords = AppUtils.getLongColumn(cursor, "totalrecords");
			}
			cursor.close();
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return numRecords;
	}

    /** Builds a standard filter for transactions and entities from a record, starting with base text and using provided alias.
     * @param alias 	  - By default (no alias supplied) we use the transaction column names as is and can extend to other entities
     */
    private  String buildFilter(FilterCriteria rec, String baseText, String alias) {
        // "." joins the alias to the column, and null means no column overrides.
        return(buildFilterWithColumns(rec, baseText, alias, ".",null));
    }

    /** Builds filters specific to a FilterCriteria but column delimiter can be supplied
     *
     * @param colOverrides   - override default columns with provided column names by attribute name
     */
    private  String buildFilterWithColumns(FilterCriteria rec,
                                           String baseText,
                                           String alias,
                                           String colDelimiter,
                                           Map<String,String> colOverrides){
        String statusIds="", transactionTypes="", excludeIds ="", entityIds, itemIds="", createdBy;
        ArrayList<Date[]> tranDateRanges = null, dueDateRanges =null;
        String processed="";
        if (rec == null)
            return "";
        // Alias "t" with delimiter "." gives the prefix "t."; a blank alias leaves columns
        // unqualified.
        String aliasValue = AppUtils.isBlank(alias) ? "" : AppUtils.trimOrEmpty(alias)+AppUtils.trimOrEmpty(colDelimiter);
        String input = "";
        if (AppUtils.isNotBlank(baseText))
            input = baseText;
        statusIds = rec.getStatusIds();//e.g. '1,2'

        transactionTypes = rec.getTransactionTypes();
        //Default to these types
        transactionTypes = transactionTypes == null || transactionTypes.equals("") ? "'invoice','cashsale','salesorder','estimate'" : transactionTypes;

        tranDateRanges = rec.getTranDateRanges(); //List of date ranges of date(trandate) in (...,...)
        dueDateRanges = rec.getDueDateRanges(); //List of date ranges of date(tranduedate) in (...,...)
        entityIds = rec.getEntityIds(); // A list of entity ids
        itemIds = rec.getItemIds(); // A list of item ids
        processed = rec.getProcessed(); // "true" or "false"
        excludeIds = rec.getExcludeIds();
        createdBy = rec.getCreatedByIds();

        String tranStatusColumn = "transtatus";
        if (colOverrides != null && colOverrides.get("transtatus") != null){
            tranStatusColumn = colOverrides.get("transtatus");
        }
        String tranTypeColumn = "trantype";
        if (colOverrides != null && colOverrides.get("trantype") != null){
            tranTypeColumn = colOverrides.get("trantype");
        }
        String entityColumn = "entity";
        if (colOverrides != null && colOverrides.get("entity") != null){
            entityColumn = colOverrides.get("entity");
        }
        String tranProcessedColumn = "tranprocessed";
        if (colOverrides != null && colOverrides.get("tranprocessed") != null){
            tranProcessedColumn = colOverrides.get("tranprocessed");
        }
        // Override maps are keyed by the default column name; a null map or a missing key keeps
        // the default.
        String tranDateColumn = colOverrides != null && colOverrides.get("trandate") != null
                ? colOverrides.get("trandate") : "trandate";
        String tranDueDateColumn = colOverrides != null && colOverrides.get("tranduedate") != null
                ? colOverrides.get("tranduedate") : "tranduedate";

        if (AppUtils.isNotBlank(statusIds)){
            input = input+(AppUtils.isNotBlank(input) ? " AND " : input)
                    + aliasValue + tranStatusColumn +  " IN ("+ statusIds + ") ";
        }

        if (AppUtils.isNotBlank(transactionTypes)){
            input = input+(AppUtils.isNotBlank(input) ? " AND " : input)
                    + aliasValue + tranTypeColumn +  " IN ("+ transactionTypes + ") ";
        }
        if (AppUtils.isNotBlank(entityIds)) {
            input = input + (AppUtils.isNotBlank(input) ? " AND " : input)+ aliasValue
                    + entityColumn +
                    " IN ("+ entityIds + ") ";
        }
        // Item ids always use "i._id", whatever the alias, so the query must join item as i.
        if (AppUtils.isNotBlank(itemIds)) {
            input = input + (AppUtils.isNotBlank(input) ? " AND " : input)+ "i._id" +
                    " IN ("+ itemIds + ") ";
        }
        if (AppUtils.isNotBlank(processed)){
            // Only "true" (case-insensitive) maps to 1; any other non-blank text maps to 0.
            int isProcessed = Boolean.valueOf(processed) ? 1 : 0;
            input = input+(AppUtils.isNotBlank(input) ? " AND " : input)+ aliasValue + tranProcessedColumn + "=";
            AppUtils.booleanToInt(isProcessed != 0);
            input = input+ isProcessed +" ";
        }
        // Without an alias, cby falls back to the "t." prefix, so the query must still alias
        // transactions as t.
        if (AppUtils.isNotBlank(createdBy)){
            if (AppUtils.isNotBlank(aliasValue)) {
                input = input + (AppUtils.isNotBlank(input) ? " AND " : input)+ aliasValue +
                        "cby IN ("+ createdBy + ") ";
            }else{
                input = input + (AppUtils.isNotBlank(input) ? " AND " : input)+ "t." +
                        "cby IN ("+ createdBy + ") ";
            }
        }
        // Excluded ids always use "transactions._id", whatever the alias.
        if (AppUtils.isNotBlank(excludeIds)){
            input = input + (AppUtils.isNotBlank(input) ? " AND " : input)+ "transactions._id" +
                    " NOT IN ("+ excludeIds + ") ";
        }
         
         // Several ranges are ANDed, so a row must fall inside every range. Bounds are inclusive
         // by calendar day; for example, 2-5 and 4-9 together match only days 4 to 5.
         if (tranDateRanges != null && !tranDateRanges.isEmpty()){
        	for (Date[] range : tranDateRanges) {
				Date[] value = range;
				Date fromDate = value[0];
				Date toDate = value[1];
				input = input+ (AppUtils.isNotBlank(input) ? " AND " : input);
				input = input+ " ( date("+aliasValue + tranDateColumn + ") between date('"
				+AppUtils.formatDate(fromDate)+"') and date('"
				+AppUtils.formatDate(toDate)+"') ) ";
				
			}
         }

        if (dueDateRanges != null && !dueDateRanges.isEmpty()){
            for (Date[] range : dueDateRanges) {
                Date[] value = range;
                Date fromDate = value[0];
                Date toDate = value[1];
                input = input+ (AppUtils.isNotBlank(input) ? " AND " : input);
                input = input+ " ( date("+aliasValue +tranDueDateColumn+ ") between date('"
                        +AppUtils.formatDate(fromDate)+"') and date('"
                        +AppUtils.formatDate(toDate)+"') ) ";

            }
        }
		return input;
	}

    /** Memorized entries of a company with a next date, optionally limited to actions and a date range */
    public Cursor getMemorizeSchedules(long company, Date fromDate, Date toDate, int[] actions) {

        AppUtils.truncateDateToDay(fromDate);
        AppUtils.truncateDateToDay(toDate);

        //Actions
        String actionsIn = actions != null ? AppUtils.joinInts(actions,",") : null;

        // Action 2 and frequency 1 are always excluded, even when listed in actions. The date
        // range applies only when both dates are given.
        String selection = "mem_co=" + company+" and "+
                (actionsIn != null ? "mem_action in(" + actionsIn + ") and " : " ")+
                "mem_action not in(" + 2 + ") and "+
                "mem_freq not in(" + 1 + ") and "+
                //Only entries with a next date
                "mem_nextdate is not null "+
                ((fromDate != null && toDate != null) ? "and  date(mem_nextdate) between "+
                "   date('"+AppUtils.formatDate(fromDate)+"') and "+
                "   date('"+AppUtils.formatDate(toDate)+"')" : "")
                + " and del!=1";
        Cursor cur = getDatabase().query(
                "memorize",
                new String[]{"_id"
                        ,"mem_freq"
                        ,"mem_action"
                        ,"mem_nextdate"
                        ,"mem_name"
                        ,"mem_refid"
                        ,"mem_reftype"
                },
                selection,null,null,null, null);
        return(cur);
    }

    /** Get history of processed recurring transactions, newest first */
    public Cursor getMemorizeLog(CompanySettings company, Date fromDate, Date toDate) {
        boolean whereInclude = false;
        String selection = "";
        String searchEmployeeId = "";
        String cols[] = new String[]{"t._id", "s.name as statusname", "t.datecreated", "trandate",
                "trantype", "tranprocessed", "tranid", "tranamount", "entityid", "tranduedate"};

        selection = "meml_co="+company.getUserId()+" ";
        whereInclude = (fromDate != null && toDate != null) ? true : false;
        selection = selection +
                ((whereInclude) ? " and date(t.datecreated) between "
                + "   date('"+fromDate.getTime()+"') and "
                + "   date('"+toDate.getTime()+"')" : "");
        selection = selection + " and t.del!=1";
        // On a special device, logs are limited to the employee matched by role email. A blank
        // email becomes -1, which matches no employee. The employee join below is added only in
        // that case, because the selection refers to e.
        boolean isSpecialDevice = SyncDeviceMatcher.isSpecialDevice(context);
        if (isSpecialDevice){
            searchEmployeeId = SynchManager.getRoleEmail(context);
            selection = selection + " and e.emp_sid = "+(!AppUtils.isNotBlank(searchEmployeeId) ? "-1" : searchEmployeeId);
        }
        String tables = "memorizelog ml "+
                " inner join transactions t on t._id=ml.meml_refid"+
                " inner join entity c on c._id=t.entity"+
                " inner join status s on s._id=t.transtatus"+

                (isSpecialDevice ?
                        " inner join employee e on t.cby = e.emp_sid " :
                        "");


        Cursor cur = getDatabase().query(
                tables,
                cols,
                selection,null,null,null, "t.datecreated desc, t._id desc");
        return(cur);
    }

    public long getTotalsForRecord(CompanySettings company, long memorizeId) {
        // Returns 0 when no memorize row has this id.
        Cursor mem = queryMemorize(memorizeId);
        long tranId = 0;
        if (mem.moveToFirst()){
           tranId = createFromRecurring(company, mem, true);
        }
        return(tranId);
    }

    private long exportCategories(long cutoffDate, HashMap<String,String> lookups, long cntr, JSONArray items, FileWriter writer) {
        String tbl = "category cat left outer join company c on c._id=cat.catcompany";

        Cursor cur = getDatabase().query(
                tbl,
                new String[]{"cat.*", "c.co_name as co_name", "c.co_sid as co_sid"},
                "cat.lastupdated>" +cutoffDate,null,null,null,
                "_id asc");
        // Rows are counted only when there is no writer. cutoffDate is exclusive, so a row whose
        // lastupdated equals it is not exported.
        if (writer == null){
            cntr = SynchManager.cursorCountPlus(cur, cntr);
        }
        JSONObject obj = cursorToJson("category", cur, new String[]{"catcompany"}, new String[]{"co_name|co_sid"},lookups);
        if (obj != null){
            items.put(obj);
        }
        return(cntr);
    }

    private long exportEntities(long cutoffDate, HashMap<String, String> lookups, long cntr, JSONArray items, FileWriter writer, ArrayList<Long> companyIds) {
        ArrayList<String> customEntityFilters = new ArrayList<String>();
        for (int i=0;i<companyIds.size();i++){
            ArrayList<OptionItem> opts = listCustomersAndVendors(companyIds.get(i).longValue());
            for (OptionItem opt : opts){
                customEntityFilters.add(opt.getLabel());
            }
        }
        // Column names come from the table definition, so they are known even when entity has no
        // rows.
        Cursor testCur = getDatabase().rawQuery("select * from entity limit 1", null);
        String[] entCols = testCur.getColumnNames();
        ArrayList<String> cols = new ArrayList<String>();
        //Custom entity columns only when used by one of the companies
        for (int j=0;j<entCols.length;j++){
            if (!entCols[j].startsWith("custentity")){
                cols.add("p."+entCols[j]);
            }else{
                if (customEntityFilters.contains(entCols[j])){
                    cols.add("p."+entCols[j]);
                }
            }
        }
        testCur.close();
        cols.add("tx.name as tax_name");
        cols.add("tx.datecreated as tax_cdate");
        cols.add("tx.tax_sid as tax_sid");
        cols.add("t.t_name as term_name");
        cols.add("t.datecreated as term_cdate");
        cols.add("t.t_sid as term_sid");
        cols.add("c.co_name as co_name");
        cols.add("c.co_sid as co_sid");
        String tbl = "entity p "
                + " left outer join company c on c._id=p.entitycompany"
                + " left outer join taxcode tx on tx._id=p.taxcode"
                + " left outer join terms t on t._id=p.terms";

        Cursor cur = getDatabase().query(
                tbl,
                cols.toArray(new String[cols.size()]),
                "p.lastupdated>" + cutoffDate, null, null, null,
                "p._id asc");
        if (writer == null){
            cntr = SynchManager.cursorCountPlus(cur, cntr);
        }
        // The second and third arrays pair up by index: entitycompany uses co_name|co_sid, taxcode
        // uses tax_name,tax_cdate|tax_sid, and terms uses term_name,term_cdate|term_sid.
        // Reordering one array without the other mismatches the lookups.
        JSONObject obj = cursorToJson("entity", cur, new String[]{"entitycompany", "taxcode", "terms"},
                new String[]{"co_name|co_sid",
                        "tax_name,tax_cdate|tax_sid",
                        "term_name,term_cdate|term_sid"},
                lookups);
        if (obj != null){
            items.put(obj);
        }
        customEntityFilters.clear();
        cols.clear();
        cur.close();
        return(cntr);
    }

    private String buildTransactionFilter(
			com.obtanor.android.mobilebiz.ui.Filter criteria, String baseText, String alias) {
    	return(buildFilterWithColumns(criteria, baseText, alias, ".", null));
	}

}
