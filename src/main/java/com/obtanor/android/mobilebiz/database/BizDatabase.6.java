package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BizDatabase implements Serializable {

	private final Context context;
	private DatabaseHelper helper;
	private SQLiteDatabase database;
	private SharedPreferences prefs;


	public Cursor getEmployees() {
		
		String managerSql = " emp.isinactive!=1 and emp.del!=1";
		String[] managerArgs = null;
		boolean isSpecial = SyncDeviceMatcher.isSpecialDevice(context);
		if (isSpecial) {
			String managerEmail = SynchManager.getRoleEmail(context);
			// A blank role email is replaced by a placeholder, so the employee restriction is
			// still applied and never silently dropped.
			if (!AppUtils.isNotBlank(managerEmail)) {
				managerEmail = "-1";
			}
			managerSql += " and emp.emp_sid = ?";
			managerArgs = new String[] { managerEmail };
		}
		String sql = "select _id, emp_empid from employee emp " +
				" where " + managerSql + " order by emp_empid asc";

		Cursor c = getDatabase().rawQuery(sql, managerArgs);
		if (c != null) {
			// The cursor is returned already positioned on its first row.
			c.moveToFirst();
		}

		return c;
	}

	public CompanySettings getCurrentCompany() {
		CompanySettings settings = new CompanySettings();
		// A positive default company id takes precedence over getCompanyId().
		long webCompId = getDefaultCompanyId();		
		if (webCompId > 0) {
			settings = getCompany(webCompId);
		}
		else {
			settings = getCompany(getCompanyId());
		}

		return settings;
	}

	public boolean deleteTerms(long id, boolean cascade) throws NotFoundException {
		
		// Determine if there are any child records.
		// If so, throw and do not delete any records.		
		if (!cascade) {
			// Any live transaction or entity still using these terms throws before anything is
			// changed. The loop throws on its first row.
			Cursor cursor = getDatabase().query("transactions", new String[] {}, 
					"tranterms=" + id + " and del!=1", null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					throw new NotFoundException();
				}
			}  finally {
				cursor.close();
			}
			
			cursor = getDatabase().query("entity", new String[] {}, 
					"terms=" + id + " and del!=1", null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					throw new NotFoundException();
				}
			}  finally {
				cursor.close();
			}
		}

		
		try
		{
			getDatabase().beginTransaction();

			ContentValues values = new ContentValues();
			// References are cleared on deleted rows too, because these updates have no del
			// filter.
			values.putNull("tranterms");
			stampDateCreated("transactions", values,true);
			getDatabase().update("transactions", values, "tranterms=" + id, null);

			values.clear();
			values.putNull("terms");
			stampDateCreated("entity", values,true);
			getDatabase().update("entity", values, "terms=" + id, null);

			// The row is flagged through loadValues first, and is physically removed only if it
			// never got a pay_sid.
			values = loadValues("paymethod");
			getDatabase().update("paymethod", values, "_id=" + id, null);

			getDatabase().delete("paymethod", "_id=" + id + " and pay_sid is null", null);

			getDatabase().setTransactionSuccessful();
		}
		finally
		{
			getDatabase().endTransaction();
		}
		return true;
	}

	/**
	 * Update the inventory level for each of the line items on passed in transaction Id.
	 */
	private void updateTransactionLines(long companyId, long transactionId, String inventoryPostingType) {

		// Get the list items on the transaction.
		Cursor cursor = getTransactionLines(transactionId, companyId);

		// Update the inventory levels
		if (cursor.moveToFirst()) {

			// Stock is adjusted from every line before the lines are flagged, and before any line
			// without a line_sid is deleted.
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);

				adjustStockFromCursor(companyId, cursor, inventoryPostingType);
			}

			// Set appropriate synch Id's
			ContentValues values = loadValues("transactionlines");				
			getDatabase().update("transactionlines", values, "parent=" + transactionId, null);

			// Clean up any entries that have no corresponding web transaction Id
			getDatabase().delete("transactionlines", "parent=" + transactionId 
					+ "" 
					+ " and line_sid is null", null);
		}
	}

	public long getSystemCompanyId() {
		// Returns 0 when no live system company exists.
		long companyId = 0;
		Cursor cursor = getDatabase().query("company", new String[] { "_id" },
				"issystem=1 and del!=1", null, null, null, null);
		if (cursor.moveToFirst()) {
			companyId = AppUtils.getLongColumn(cursor, "_id");
		}
		cursor.close();

		return companyId;
	}

	/**
	 * Create the financial summary related to Accounts Receivable
	 * For a particular company.
	 */
	public Cursor getCustomerBalanceSummary(FilterCriteria filterCriteria,
			long companyId) {
		Cursor c = null;
		try
		{
			String tnxStmtId = "tnxstatusid";

			Map<String, String> aliasMap = new HashMap<String, String>();		
			aliasMap.put("transtatus", tnxStmtId);
			aliasMap.put("trantype", "tnxtype");
			aliasMap.put("entity", "customerid");		
			aliasMap.put("tranprocessed", "tnxprocessed");		
			aliasMap.put("trandate", "tnxdate");	
			aliasMap.put("tranduedate", "tnxduedate");		

			// Generate the filter clause based on passed in filter criteria object
			String filterStr = buildFilterWithColumns(filterCriteria, null, null, null, aliasMap);

			// After these appends filterStr is never blank, so the isNotBlank branches in the
			// three queries below always add " and " plus the filter.
			filterStr += (!AppUtils.isNotBlank(filterStr) ? " " : " and ") + " t.trantype not in ('vendorbill','itemreceipt','vendorpayment','purchaseorder') ";									

			filterStr += (!AppUtils.isNotBlank(filterStr) ? " " : " and ") + " t.tranmemorize!=1 ";
					
			filterStr += (!AppUtils.isNotBlank(filterStr) ? " " : " and ") + " t.trancompany=" + companyId + " ";
					
			filterStr += (!AppUtils.isNotBlank(filterStr) ? " " : " and ") + " t.del!=1";
					
			boolean specialEmployee = SyncDeviceMatcher.isSpecialDevice(context);
			String[] managerArgs = null;
			
			if (specialEmployee) {
				String managerEmail = SynchManager.getRoleEmail(context);
				if (!AppUtils.isNotBlank(managerEmail)) {
					managerEmail = "-1";
				}
				// The employee join is added to all three queries, so alias e exists wherever this
				// filter is used, and the same managerArgs bind the single placeholder each time.
				filterStr += " and e.emp_sid = ?";
				managerArgs = new String[] { managerEmail };
			}					

			
			// Sums customer payments, joined to the transaction each one links to, so that the
			// shared filter tests the paid transaction's type, status, dates and company rather
			// than the payment's own.
			String selectPaySql = "select sum(ROUND(tnxamount,2)) as tnxpaid from (" + 
					"  select" + 
					"    p.tranamount as tnxamount," + 
					"    t.tranid as tnxtranid," +
					"    t.trantype as tnxtype," +
					"    t.trandate as tnxdate," +
					"    t.transtatus as tnxstatusid," +					
					"    t.entity as customerid," +
					"    t.tranprocessed as tnxprocessed," +
					"    t.tranduedate as tnxduedate" +
					"  from transactions p " +
					" inner join transactions t on t.";
					selectPaySql += "_id = p.linkid ";
			String employeeSql = " inner join employee e on t.cby = e.emp_sid ";
					selectPaySql += (specialEmployee ? " inner join employee e on t.cby = e.emp_sid " : "");
					selectPaySql += (AppUtils.isNotBlank(filterStr) ? " where p.trantype  in ('customerpayment') and " + filterStr
							: " where p.trantype  in ('customerpayment') ") +
					" ) ";

			Cursor payCursor = getDatabase().rawQuery(selectPaySql, managerArgs);			

			double tnxpaid = 0;

			if (payCursor.moveToFirst()) {
				tnxpaid = AppUtils.getDoubleColumn(payCursor, "tnxpaid");
			}

			payCursor.close();

			String innerSql = "select sum(ROUND(tnxamount,2)) as tnxamount, sum(ROUND(tnxdiscount,2)) as tnxdiscount," + 
					" sum(ROUND(tnxtaxamt,2)) as tnxtaxamt, sum(ROUND(tnxtax2amt,2)) as tnxtax2amt from (" + 
					"  select" + 
					"    t.tranamount as tnxamount," + 
					"    t.trantaxamt as tnxtaxamt," +
					"    t.trantax2amt as tnxtax2amt," +
					"    t.tranid as tnxtranid," +
					"    t.trantype as tnxtype," +
					"    t.trandate as tnxdate," +
					"    t.trandiscount as tnxdiscount," +
					"    t.transtatus as tnxstatusid," +					
					"    t.entity as customerid," +
					"    t.tranprocessed as tnxprocessed," +
					"    t.tranduedate as tnxduedate" +
					"  from transactions t " + 
					(specialEmployee ? " inner join employee e on t.cby = e.emp_sid " : "") +
					((AppUtils.isNotBlank(filterStr) ? " where t.trantype not in ('customerpayment')"
							+ " and "
							+ filterStr : "" + " where t.trantype not in ('customerpayment') ")) +
					" ) ";

			Cursor innerCursor = getDatabase().rawQuery(innerSql, managerArgs);			

			double tnxamount 	= 0;
			double tnxtaxamt 	= 0;
			double tnxtax2amt	= 0;
			double tnxdiscount 	= 0;

			if (innerCursor.moveToFirst()) {
				tnxamount 	= AppUtils.getDoubleColumn(innerCursor, "tnxamount");
				tnxdiscount = AppUtils.getDoubleColumn(innerCursor, "tnxdiscount");
				tnxtaxamt 	= AppUtils.getDoubleColumn(innerCursor, "tnxtaxamt");
				tnxtax2amt 	= AppUtils.getDoubleColumn(innerCursor, "tnxtax2amt");
			}

			innerCursor.close();

			String orderSql = "select sum(ROUND(tnxamount,2)) as tnxamount from (" + 
					"  select" + 
					"    t.tranamount as tnxamount," + 
					"    t.tranid as tnxtranid," +
					"    t.trantype as tnxtype," +
					"    t.trandate as tnxdate," +
					"    t.transtatus as tnxstatusid," +					
					"    t.entity as customerid," +
					"    t.tranprocessed as tnxprocessed," +
					"    t.tranduedate as tnxduedate" +
					"  from transactions t ";			
			orderSql += (specialEmployee ? employeeSql : "");
			orderSql += (AppUtils.isNotBlank(filterStr) ? " where tnxtype not IN ('estimate', " + 
					"'salesorder', " +
					"'customerpayment', " +
					"'purchaseorder', " +
					"'vendorpayment')" +
					" and " + filterStr : " where tnxtype not IN ('estimate', " + 
							"'salesorder', " +
							"'customerpayment', " + 
							"'purchaseorder', " +
							"'vendorpayment') ") + 
							" ) ";

			// This and the final query use the database field directly, while the earlier queries
			// go through getDatabase().
			Cursor orderCursor = this.database.rawQuery(orderSql, managerArgs);			

			double tnxbalance 	= 0;

			if (orderCursor.moveToFirst()) {
				// Balance is the non-quote, non-order total minus payments. ROUND applies per row
				// before summing, e.g. 150.00 + 49.995 gives 200.00, and with 120.00 paid the
				// balance is 80.00.
				tnxbalance = AppUtils.roundToCents(AppUtils.getDoubleColumn(orderCursor, "tnxamount") - tnxpaid);	
			}

			orderCursor.close();
			
			// Returns the computed totals as a one-row cursor built from literals, so callers read
			// them like any other query.
			String sql = "select " + tnxpaid + " as tnxpaid, " + tnxamount + " as tnxamount" 
					+ ", " + tnxdiscount + " as tnxdiscount" 
					+ ", " + tnxbalance + " as tnxbalance" 
					+ ", " + tnxtaxamt + " as tnxtaxamt"
					+ ", " + tnxtax2amt + " as tnxtax2amt ";					
					

			c = this.database.rawQuery(sql, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;

	}

	public boolean updateCompany(CompanySettings settings, ContentValues values) {

		boolean success =  false;

		success = insertTransaction(values);

		if (success) {
			// This needs an _id in values after the insert. getAsLong returns null when the key is
			// missing, and unboxing it would throw.
			success = recalculateTaxes(settings, values.getAsLong("_id").longValue());
		}
		return success;
	}

	/**
	 * Generate the default status for the transaction based on the transaction type.
	 * e.g. Quotes, Sales Orders
	 * 
	 * @param values
	 */
	private void setDefaultStatuses(ContentValues values, CompanySettings settings) {
		String _id = values.getAsString("_id");
		// Statuses are looked up under the settings' user id as the company. getStatusId yields 0
		// when no matching status exists.
		long prefCompanyId = settings.getUserId();

		// Do not modify existing transactions
		if (!AppUtils.isBlank(_id)) {
			return;
		}

		String tranType = values.getAsString("trantype");

		if ("estimate".equals(tranType)) {
			values.put("transtatus", 
					AppUtils.getDefaultQuoteStatus(
							settings, 
							getStatusId(prefCompanyId, 7))

					);
		}

		if ("salesorder".equals(tranType)) {
			values.put("transtatus", 
					AppUtils.getDefaultQuoteStatus(
							settings, 
							getStatusId(prefCompanyId, 14))

					);	
		}

		if ("purchaseorder".equals(tranType)) {	
			values.put("transtatus", 
					getStatusId(prefCompanyId, 37));	
		}

		if ("vendorbill".equals(tranType)) {	
			values.put("transtatus", 
					getStatusId(prefCompanyId, 28));	
		}
	}

	private boolean isSalesOrder(String value) {
		return "salesorder".equals(value);		
	}

	/**
	 * Delete tax item information.
	 * 
	 * @param id
	 * @return
	 */
	public boolean deleteTaxCode(long id) {
		boolean deleted = false;

		try
		{
			getDatabase().beginTransaction();
			
			
			// First attempt to flag the record for update.	
			// If not successful, the item relationship no longer exists so physically delete the record
			ContentValues itemValues = loadValues("taxcode");
			// deleted reflects only whether the flagging update matched a row. The physical delete
			// applies only to rows without a tax_sid.
			long rowsAffected = getDatabase().update("taxcode", itemValues, "_id=" + id, null);
			if (rowsAffected > 0)

				deleted = true;							

			getDatabase().delete("taxcode",
					"_id=" + id + " and tax_sid is null", null);

			getDatabase().setTransactionSuccessful();
		}
		finally
		{
			getDatabase().endTransaction();
		}

		return deleted;
	}

	private void loadCompanyPrefs(CompanySettings prefs) {

		Cursor cursor = getDatabase().query("prefs", new String[] { 
				"p_group", 
				"p_key",
				"p_label",
				"p_value",
				"p_ref",
				"p_reftype"},
				"p_co=" + prefs.getUserId() + " and " + 
						"p_group=" + PrefGroup.COMPANY + " and " + 
						"p_ref='" + prefs.getUserId() + "' and " + 
						"p_reftype='company' and " +
						"del!=1", 
						null, null, null, null);		


		if (cursor.moveToFirst()) {

			// Load the prefs into the permanent map for management			
			Map<String, String> map = prefs.getFieldValues();

			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);

				// If several rows share a p_key, the last one read wins in the map.
				map.put(AppUtils.getStringColumn(cursor, "p_key"),
						AppUtils.getStringColumn(cursor, "p_value"));
			}


		}
		cursor.close();

	}

	/*
	 * Identify the next available field id for the particular type of custom field
	 */
	private String nextCustomFieldName(int subType) {

		// Get the current id value		
		Cursor cursor = getDatabase().rawQuery(" SELECT max(_id) FROM cf" + 
				" WHERE cf_subtype=" + subType, null);
		cursor.moveToFirst();
		// With no row of this subtype, max() is NULL and getInt returns 0, so numbering starts at
		// 1. If the highest _id for subtype 2 is 4, the result is "custcol5". Unknown subtypes get
		// "na_".
		long nextId = cursor.getInt(0) + 1;

		String prefix = "na_";

		switch (subType) {
		case 1:
			prefix = "custbody";
			break;
		case 2:
			prefix = "custcol";
			break;		
		case 3:
			prefix = "custentity";
			break;
		case 4:
			prefix = "custitem";
			break;
		case 5:
			prefix = "custrecord";
			break;
		case 6:
			prefix = "custproj";
			break;
		case 7:
			prefix = "custco";
			break;			
		default:
			prefix = "na_";
			break;
		}

		return prefix + nextId;

	}

	public Cursor getProjectDetails(long webProjectId, long companyId) {

		// Create a master projection list based on projection columns
		ArrayList<String> projectionColumns = new ArrayList<String>();

		// 	Collect any custom columns and add to the list of projection columns
		ArrayList<OptionItem> customList = listProjects(companyId);		
		for (int v = 0; v < customList.size(); v++) {
			projectionColumns.add(customList.get(v).getLabel());
		}	

		projectionColumns.add("p._id");
		projectionColumns.add("pr_billto");
		projectionColumns.add("pr_company");
		projectionColumns.add("pr_email");
		projectionColumns.add("pr_contact");
		projectionColumns.add("pr_phone");
		projectionColumns.add("pr_entity");
		projectionColumns.add("pr_desc");
		projectionColumns.add("pr_enddate");
		projectionColumns.add("pr_extid");
		projectionColumns.add("pr_name");
		projectionColumns.add("pr_shipto");
		projectionColumns.add("pr_startdate");
		projectionColumns.add("pr_status");		
		projectionColumns.add("name as STATUS_NAME");

		// The inner join drops projects whose status row is missing. Custom columns from
		// listProjects come first in the projection.
		Cursor cursor = getDatabase().query(
				"project p  inner join status s on s._id=p.pr_status",
						(String[]) projectionColumns.toArray(new String[projectionColumns.size()]),										
						"p._id=" + webProjectId + 
						" and p.del!=1", null, null, null, null);

		cursor.moveToFirst();

		return cursor;
	}

	private void createCustomerPayment(ContentValues transactionValues, long companyId) {

		// linkid must be present, or unboxing throws. The cursor is read without being moved, so
		// it must already be on the linked transaction.
		long linkId = transactionValues.getAsLong("linkid");

		Cursor cursor = queryTransactionDetails(linkId);

		transactionValues.put("entity", 	
				cursor.getLong(cursor.getColumnIndex("entity")));
		transactionValues.put("linktype", 
				cursor.getString(cursor.getColumnIndex("trantype")));
		transactionValues.put("trantype", 			"customerpayment");
		transactionValues.put("trancompany", 			companyId);

		stampUser("transactions", transactionValues);

	}

	private boolean isItemReceipt(String value) {
		return "itemreceipt".equals(value);
	}


	public String getTransactionField(long tranId, String fieldName) {

		Cursor cursor = getDatabase().query("transactions", new String[] {fieldName}, 
				"_id=" + tranId + 
				" and del!=1", null, null, null, null);

		// Returns null when no live transaction has this id. fieldName is used as the column name.
		String fieldValue = null;

		if (cursor.moveToFirst()) {
			fieldValue = AppUtils.getStringColumn(cursor, fieldName);
		}	

		return fieldValue;	

	}

	/**
	 * Query the non-payment transactions of a customer, newest first.
	 */
	public Cursor getOpenInvoices(long companyId, long customerId) {

		String whereClause = "entity=" + customerId + " AND "
				+ "trantype NOT IN('customerpayment') ";

		whereClause += " and trancompany=" + companyId;

		whereClause += " and tranmemorize!=1 ";

		// Only entities flagged as customers are included. Rows are returned newest first, with
		// the cursor on the first row.
		whereClause += " and iscustomer=1";

		whereClause += " and transactions.del!=1";

		String[] managerArgs = null;
		boolean isSpecial = SyncDeviceMatcher.isSpecialDevice(context);		
		if (isSpecial) {
			String managerEmail = SynchManager.getRoleEmail(context);
			if (!AppUtils.isNotBlank(managerEmail)) {
				managerEmail = "-1";
			}
			whereClause += " and e.emp_sid = ?";
			managerArgs = new String[] { managerEmail };
		}

		String tableName = " transactions "
				+ " INNER JOIN entity ON (entity._id = transactions.entity) " +
				" LEFT OUTER JOIN paymethod on (paymethod._id=transactions.paymethod) " +
				" LEFT OUTER JOIN status on (status._id=transactions.transtatus) ";

		// On special devices, only transactions created by the employee whose emp_sid equals the
		// role email are returned.
		tableName +=  (!isSpecial ? "" : " inner join employee e on transactions.cby = e.emp_sid ");

		Cursor cursor = getDatabase().query(tableName,
				new String[] { "transactions._id", 
				"entity._id as ENTITY_ID", 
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
				"trantype"
				},
				whereClause, managerArgs, null, null, "trandate desc");

		cursor.moveToFirst();


		return cursor;
	}

	private void saveRecord2(String tableName, ContentValues rec) {
		stampUser(tableName, rec);
	}

	private void checkTransactionType(ContentValues values, CompanySettings prefs) {

		String type = values.getAsString("trantype");

		AppUtils.isPurchaseOrder(type);
	}

	public boolean saveEmailTemplate(long prefCompanyId, ContentValues values) {

		boolean saved = false;
		try
		{
			getDatabase().beginTransaction();

			long id = values.getAsLong("_id");

			stampUser("emailtemplate", values);
			int rows = getDatabase().update("emailtemplate", values, 
					"_id=" + id, null);

			if (rows > 0) {

				// If this is the new default, remove any pre-existing default values first
				Cursor cursor = getEmailTemplate(id);

				if (cursor.moveToFirst()) {
					Boolean isDefault = AppUtils.getBooleanColumn(cursor, "et_isdefault");

					if (isDefault != null && isDefault.booleanValue()) {

						String applyTo = AppUtils.getStringColumn(cursor, "et_applyto");
						String tranType = AppUtils.getStringColumn(cursor, "et_type");

						// This clears the caller's ContentValues, which are reused for the default
						// reset.
						values.clear();
						values.put("et_isdefault", 0);
						// At most one default per apply-to and type within the company. Others are
						// cleared in the same transaction, and the whole change rolls back unless
						// the saved row is read back.
						getDatabase().update("emailtemplate", values, 					
								"et_applyto=? and " + 
										"et_company=" + prefCompanyId + " and " + 
										"et_type=? and " + 
										"_id!=" + id, new String[] { String.valueOf(applyTo), String.valueOf(tranType) });
					}
					saved = true;
					getDatabase().setTransactionSuccessful();
				}
			}
		}
		finally
		{
			getDatabase().endTransaction();

		}

		return saved;
	}

	public Cursor getNotes(long companyId, long parentId) {

		Cursor cursor = getDatabase().query("notes",
				new String[] { 
				"date",
				"note" },

				"notecompany=" + companyId +
				" and refid=" + parentId +
				" and ispublic=1" + 
				" and del!=1",				 
				null, null, null, "position asc,date desc");

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor searchItems(long companyId, String searchWord) {

		ArrayList<String> projectionColumns = new ArrayList<String>();

		ArrayList<OptionItem> customList = listItems(companyId);		
		for (int v = 0; v < customList.size(); v++) {
			projectionColumns.add(customList.get(v).getLabel());
		}


		projectionColumns.add("i._id");
		projectionColumns.add("itemid");
		projectionColumns.add("description");		
		projectionColumns.add("retailprice");
		projectionColumns.add("barcode");
		projectionColumns.add("category");
		projectionColumns.add("initialqty");
		projectionColumns.add("pricingunit");
		projectionColumns.add("purchaseprice");
		projectionColumns.add("itemtaxcode");
		projectionColumns.add("sku");
		projectionColumns.add("onhand");
		projectionColumns.add("availableqty");
		projectionColumns.add("itempicurl");
		projectionColumns.add("supplier");
		projectionColumns.add("i.istaxable");
		projectionColumns.add("i.isinactive");
		projectionColumns.add("itemtype");
		projectionColumns.add("wholesaleprice");
		projectionColumns.add("t.name as TAXCODE_NAME ");
		projectionColumns.add("entityid");
		projectionColumns.add("category.name AS CATEGORY_NAME");
		
		
		String selection 		= null;
		String[] selectionArgs 	= null;

		String searchString = "";
		if (!AppUtils.isBlank(searchWord)) {
			// The search word is escaped and matched anywhere in itemid, barcode or description.
			searchString += "(itemid LIKE '%" + AppUtils.escapeSql(searchWord) + "%' OR " + 
						   "barcode LIKE '%" + AppUtils.escapeSql(searchWord) + "%' OR " +
						   "description LIKE '%" + AppUtils.escapeSql(searchWord) + "%') ";
		}
		selection = searchString;
		
		selection += (AppUtils.isNotBlank(selection) ? " and " : " ") + "itemcompany=" + companyId;
			
		// selection is never blank here, because the company clause was added above, so the column
		// is always qualified as i.del.
		selection += (AppUtils.isNotBlank(selection) ? " and i." : " ") + "del!=1";

		String categoryStr = "item i " + 
				" LEFT OUTER JOIN category ON (i.category = category._id) " +
				" LEFT OUTER JOIN taxcode t ON (t._id = i.itemtaxcode) " + 				
				" LEFT OUTER JOIN entity ON (i.supplier = entity.entityid) ";

		Cursor cursor = getDatabase().query(categoryStr, (String[]) projectionColumns.toArray(new String[projectionColumns.size()]), 
				selection, selectionArgs, null, null, null);		

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;

	}


	public int getStatusId(long prefCompanyId, int requestedType) {

		// Returns the first matching status, or 0 when none exists.
		int statusId = 0;

		Cursor cursorTnxStmt = getDatabase().query("status", new String[] { "_id",
				"name" },	

				"type=" + requestedType + " and " +
						"statcompany=" + prefCompanyId + " and " + 
						"del!=1",
						null, null, null, null);

		if (cursorTnxStmt.moveToFirst()) {
			statusId = cursorTnxStmt.getInt(cursorTnxStmt.getColumnIndex("_id"));
		}	

		cursorTnxStmt.close();

		return statusId;
	}



	/**
	 * Summarise the tax on paid sales transactions by payment month and tax rates.
	 */	 
	public Cursor getTaxSummary(FilterCriteria filterCriteria, long companyId) {
		Cursor c = null;
		try
		{
			// For aliases, just add the alias object prefix
			String filter = buildFilter(filterCriteria, null, "t");

			filter += (AppUtils.isNotBlank(filter) ? " and " : " ") + " t.trancompany = " + companyId;

			// Sort clause provided?
			String orderBy = filterCriteria.getOrderBy();
			String sortOrder = "";
			if (AppUtils.isNotBlank(orderBy))	{
				sortOrder = " order by " + orderBy;
			}

			// Limit value
			String limit = "";
			if (null != filterCriteria) {
				limit = filterCriteria.getLimit();
			}

			if (AppUtils.isNotBlank(limit))	{
				sortOrder += " LIMIT " + limit;
			}

			// The company clause above means filter is never blank here, so status 1 is always
			// excluded.
			if (AppUtils.isNotBlank(filter)) {
				filter += " and t.transtatus not in (1) ";
			}
			filter += (AppUtils.isNotBlank(filter) ? " and " : " ") + " t.trantype not in ('" + 
					"vendorbill'," + 
					"'itemreceipt'," +
					"'vendorpayment'," + 
					"'purchaseorder') ";									
			filter += (AppUtils.isNotBlank(filter) ? " and " : " ") + " lastpaydate is not null";
	 		filter += (AppUtils.isNotBlank(filter) ? " and " : " ") + " t.tranmemorize!=1 ";				
			filter += (AppUtils.isNotBlank(filter) ? " and " : " ") + " t.trancompany=" + companyId + " ";		
			filter += (AppUtils.isNotBlank(filter) ? " and " : " ") + " t.del!=1 ";	

			String sql;
			sql = " select" +  
					"    (select max(p.trandate) from transactions p where p.trantype=='customerpayment' and p.linkid=t._id)" +
					" as lastpaydate," + 
					"    strftime('%Y-%m', (select max(p.trandate) from transactions p where p.trantype=='customerpayment' and p.linkid=t._id)) as month," + 
					"    t.tranid," +
					"    tl.taxrate as tax1rate," + 
					"    tl.tax2rate as tax2rate, " + 
					"    case when (tl.tax2rate<>'' and tl.tax2rate<>' ' and tl.tax2rate<>'0.0' and tl.tax2rate<>0) then " +  
					"round(tl.taxrate,3) || ' / ' || round(tl.tax2rate,3) else round(tl.taxrate,3) end as taxrates," + 
					"    tl.taxamt as tax1amount," +
					"    tl.tax2amt as tax2amount," +										 
					"    sum(tl.taxamt + coalesce(tl.tax2amt,0)) as taxamount," +
					"    sum(tl.amount-(tl.taxamt + coalesce(tl.tax2amt,0) )) as tranamount" + 
					"  from transactionlines tl " + 
					"     inner join transactions t on t._id = tl.parent " +					
					(!AppUtils.isNotBlank(filter) ? "" : " where " + filter) +
					" group by month, taxrates  " + sortOrder;

			c = getDatabase().rawQuery(sql, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

}
