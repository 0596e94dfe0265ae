package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.Filter;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Database access: company defaults, transaction line pricing, item stock adjustments
// and the report queries built on them.
public class BizDatabase implements Serializable {

	private final Context context;
	private SQLiteDatabase database;
	private DatabaseHelper helper;
	private SharedPreferences prefs;

	public String createDefaultCompany(SQLiteDatabase db) {
		String companyId = prefs.getString("co_default", "");
		
		// Runs only while no default company id is stored; otherwise the stored id is returned
		// unchanged.
		if (AppUtils.isBlank(companyId)) {		
			String companyName = prefs.getString("co_companyname", "");
			String slogan = prefs.getString("co_slogan", "");
			String address = prefs.getString("co_address", "");
			String phoneNo = prefs.getString("co_phoneno", "");
			String email = prefs.getString("co_email", "");
			String website = prefs.getString("co_website", "");
			String logo = prefs.getString("co_logo", "");
			String logoLocal = prefs.getString("co_logo_local", "");
			String logoUrlWidth = prefs.getString("co_logo_url_width", "");
			String logoUrlHeight = prefs.getString("co_logo_url_height", "");
			String logoSdcardWidth = prefs.getString("co_logo_sdcard_width", "");
			String logoSdcardHeight = prefs.getString("co_logo_sdcard_height", "");
			String defaultCurrency = prefs.getString("def_locale_currency", "");	
	
			String paypalBusinessID = prefs.getString("paypal_business_id", "");		
			String paypalCountry = prefs.getString("paypal_country", "");
			String paypalCurrency = prefs.getString("paypal_currency", "");
			String paypalUrl = prefs.getString("paypal_btn_url", "");
			String paypalPayNow = prefs.getString("paypal_link_text", "");
	
			// Create default company
			ContentValues cv = new ContentValues();
			cv.put("co_isdefault", 1);
			cv.put("co_address", address);
			cv.put("co_currency", defaultCurrency);
			cv.put("co_email", email);
			cv.put("co_lglocal", logoLocal);
			cv.put("co_lglocalheight", logoSdcardHeight);
			cv.put("co_lglocalwidth", logoSdcardWidth);
			cv.put("co_lgurl", logo);
			cv.put("co_lgurlheight", logoUrlHeight);
			cv.put("co_lgurlwidth", logoUrlWidth);
			cv.put("co_name", companyName);
			cv.put("co_pp_bussid", paypalBusinessID);
			cv.put("co_pp_btnurl", paypalUrl);
			cv.put("co_pp_country", paypalCountry);
			cv.put("co_pp_currency", paypalCurrency);
			cv.put("co_pp_paynow", paypalPayNow);
			cv.put("co_phone", phoneNo);
			cv.put("co_slogan", slogan);
			cv.put("co_website", website);
	
			stampUser("company", cv);
			
			// insert company
			companyId = db.insert("company", null, cv) + "";			
			// The new row id is saved before the preference values are removed. If the insert
			// fails, SQLiteDatabase.insert returns -1, which is stored as "-1". That value is not
			// blank, so this migration does not run again.
			prefs.edit().putString("co_default", companyId).commit();
	
			// remove the company preferences moved into the company row
			prefs.edit().remove("co_companyname").commit();
			prefs.edit().remove("co_slogan").commit();
			prefs.edit().remove("co_address").commit();
			prefs.edit().remove("co_phoneno").commit();
			prefs.edit().remove("co_email").commit();
			prefs.edit().remove("co_website").commit();
			prefs.edit().remove("co_logo").commit();
			prefs.edit().remove("co_logo_local").commit();
			prefs.edit().remove("co_logo_url_width").commit();
			prefs.edit().remove("co_logo_url_height").commit();
			prefs.edit().remove("co_logo_sdcard_width").commit();
			prefs.edit().remove("co_logo_sdcard_height").commit();
			prefs.edit().remove("def_locale_currency").commit();
			prefs.edit().remove("paypal_business_id").commit();
			prefs.edit().remove("paypal_country").commit();
			prefs.edit().remove("paypal_currency").commit();
			prefs.edit().remove("paypal_btn_url").commit();
			prefs.edit().remove("paypal_link_text").commit();
		}
		return companyId;
	}	

	private void saveTransactionLine(ContentValues lineVals, String parentType, long company) {
		String lineId = lineVals.getAsString("_id");
		// The price level is applied before the update, so itemprice and itempricepct are written
		// in the same update as the rest of the line.
		applyItemPrice(lineVals, lineId, parentType, company);
		stampUser("transactionlines", lineVals);
		getDatabase().update("transactionlines", lineVals, "_id=" + lineId, null);
	}

	/**
	 * This function injects the data in a transaction line into its corresponding element in the items list
	 * 
	 */
	public ArrayList<OptionItem> fillLinesByType(Cursor transactionLinesCursor, String type, long companyId) {
		ArrayList<OptionItem> itemsList = findItemsKindTwo(type, companyId);
		
		bindCustomFieldValues(transactionLinesCursor, itemsList);
		return itemsList;
	}
	
	/**
	 * This function injects the data in a transaction line into its corresponding element in the items list
	 * 
	 */
	public ArrayList<OptionItem> fillLines(Cursor transactionLinesCursor, long companyId) {
		ArrayList<OptionItem> itemsList = listItems(companyId);		
		bindCustomFieldValues(transactionLinesCursor, itemsList);
		return itemsList;
	}

	/**
	 * Find out if the price level for any item should be updated and update it in the transaction line's values
	 * 
	 * @param lineVals the already filled in new values for the transaction line
	 * @param lineId the row id of the transaction line
	 * @param parentType the type of the parent transaction
	 * @param companyId the company id
	 */
	private void applyItemPrice(ContentValues lineVals, String lineId, String parentType, long companyId) {
		//see if item price level is applicable
		if (!isItemReceipt(parentType) && !isVendorBill(parentType)) {			
			String itemId = lineVals.getAsString("item");
			// The line values must contain a rate; a missing rate cannot be unboxed and throws.
			double rate = lineVals.getAsDouble("rate");
			
			//see if existing prices apply
			IdAmount tmp = findPriceLevel(companyId, itemId, rate);

			//if no existing prices apply then use custom price
			if (tmp == null) {
				// Falls back to the company's custom price level when no existing level matches
				// the item and rate. If that is also null, the line values are left untouched.
				tmp = getCustomPriceLevel(companyId);
			} 
			
			if (tmp != null) {
				lineVals.put("itemprice", tmp.getId());
				lineVals.put("itempricepct", tmp.getAmount());
			}
		}
	}
	
	/**
	 * Get balance and paid amounts for purchase transactions (including totals)
	 * 
	 * @param base the original filter selected by the user
	 * @param companyId the company id
	 * @return the cursor of the results
	 */
	public Cursor getPurchaseSummary(Filter base, long companyId) {
		Cursor trans = null;
		
		try {				
			// Maps the filter's field names to the tnx* aliases that the subqueries below expose,
			// so the user's filter reads the same columns in every query.
			Map<String, String> columnsMap = new HashMap<String, String>();
			columnsMap.put("transtatus", "tnxstatusid");
			columnsMap.put("trantype", "tnxtype");
			columnsMap.put("entity", "customerid");
			columnsMap.put("tranprocessed", "tnxprocessed");
			columnsMap.put("trandate", "tnxdate");
			columnsMap.put("tranduedate", "tnxduedate");
			
			String baseSelection = buildTransactionFilter(base, null, null, null, columnsMap);
			
			//consider only vendor payments and purchase orders
			baseSelection += (AppUtils.isNotBlank(baseSelection) ? " and " : " ") +
					" t.trantype in ('vendorpayment','purchaseorder') ";
			
			//exclude memorized transactions
			baseSelection += (AppUtils.isNotBlank(baseSelection) ? " and " : " ") +
					" t.tranmemorize!=1 ";
			
			//company and del
			baseSelection += (AppUtils.isNotBlank(baseSelection) ? " and " : " ") +
				" t.trancompany=" + companyId + " ";
			
			baseSelection += (AppUtils.isNotBlank(baseSelection) ? " and " : " ") +
					" t.del!=1";

			// Each payment p is joined to the transaction t it links to, so the filter and company
			// conditions apply to the linked purchase transaction, not to the payment row.
			String sql = "select sum(ROUND(tnxamount,2)) as tnxpaid from ( " +	
					" select " +
					"   p.tranamount as tnxamount, " +
					"   t.tranid as tnxtranid, " +
					"   t.trantype as tnxtype, " +
					"   t.trandate as tnxdate, " +
					"   t.transtatus as tnxstatusid, " +
					"   t.entity as customerid, " +
					"   t.tranprocessed as tnxprocessed, " +
					"   t.tranduedate as tnxduedate " +
					" from transactions p " +
					" inner join transactions t on t._id = p.linkid " +
					(AppUtils.isNotBlank(baseSelection) ? " where p.trantype  in ('vendorpayment') and " + baseSelection 
							: " where p.trantype  in ('vendorpayment') ") + 
					" ) ";

			Cursor totals = getDatabase().rawQuery(sql, null);			
			
			double totalpaid = 0; 
			if (totals.moveToFirst()) {
				totalpaid = AppUtils.getDoubleColumn(totals, "tnxpaid");
			} 
			totals.close();
			
			// Vendor payments are excluded here, so these sums cover only the purchase orders the
			// filter allows.
			sql = "select sum(ROUND(tnxamount,2)) as tnxamount, sum(ROUND(tnxdiscount,2)) as tnxdiscount, sum(ROUND(tnxtaxamt,2)) as tnxtaxamt, sum(ROUND(tnxtax2amt,2)) as tnxtax2amt from ( " +	
					" select " +
					"   t.tranamount as tnxamount, " +
					"   t.trantaxamt as tnxtaxamt, " +
					"   t.trantax2amt as tnxtax2amt, " +
					"   t.tranid as tnxtranid, " +
					"   t.trantype as tnxtype, " +
					"   t.trandate as tnxdate, " +
					"   t.trandiscount as tnxdiscount, " +
					"   t.transtatus as tnxstatusid, " +
					"   t.entity as customerid, " +
					"   t.tranprocessed as tnxprocessed, " +
					"   t.tranduedate as tnxduedate " +
					" from transactions t " +
					(AppUtils.isNotBlank(baseSelection) ? " where t.trantype not in ('vendorpayment') and " + baseSelection
							: " where t.trantype not in ('vendorpayment') ") + 
					" ) ";
			
			totals = getDatabase().rawQuery(sql, null);			

			double totalamount = 0, totaldiscount = 0, totaltaxamt = 0, totaltax2amt = 0, totalbalance = 0;
			if (totals.moveToFirst()) {
				totalamount = AppUtils.getDoubleColumn(totals, "tnxamount");
				totaldiscount = AppUtils.getDoubleColumn(totals, "tnxdiscount");
				totaltaxamt = AppUtils.getDoubleColumn(totals, "tnxtaxamt");
				totaltax2amt = AppUtils.getDoubleColumn(totals, "tnxtax2amt");
			}
			totals.close();
			
			//balance of the purchase orders less what was paid
			sql = "select sum(ROUND(tnxamount,2)) as tnxamount from ( " +	
					" select " +
					"   t.tranamount as tnxamount, " +
					"   t.tranid as tnxtranid, " +
					"   t.trantype as tnxtype, " +
					"   t.trandate as tnxdate, " +
					"   t.transtatus as tnxstatusid, " +
					"   t.entity as customerid, " +
					"   t.tranprocessed as tnxprocessed, " +
					"   t.tranduedate as tnxduedate " +
					" from transactions t " +
					(AppUtils.isNotBlank(baseSelection) ? " where tnxtype IN ('purchaseorder') and " + baseSelection
							: " where tnxtype IN ('purchaseorder') ") + 
					" ) ";
			
			totals = database.rawQuery(sql, null);
			
			if (totals.moveToFirst()) {				
				// The balance is the purchase order total minus the payments linked to those
				// transactions. For example, 500 ordered and 320 paid gives 180, rounded to cents.
				totalbalance = AppUtils.getDoubleColumn(totals, "tnxamount") - totalpaid;
				totalbalance = AppUtils.roundToCents(totalbalance);
			}
			totals.close();
			//create totals row
			sql = "select " + totalpaid + " as tnxpaid, " + totalamount + " as tnxamount, " + totaldiscount + " as tnxdiscount, " + totalbalance + " as tnxbalance, " + totaltaxamt + " as tnxtaxamt, " + totaltax2amt + " as tnxtax2amt ";
			
			trans = database.rawQuery(sql, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return trans;
	}
	
	/**
	 *  Update item on hand quantities
	 *  
	 * @param companyId the company id
	 * @param newValues values of the transaction line
	 * @param isAdded if the quantity is added to or taken off stock
	 * @param parentType parent transaction type
	 * @param writeOff checks to see if the tnx is being written off
	 */
	private void adjustItemStock(long companyId, ContentValues newValues, boolean isAdded, String parentType, boolean writeOff) {
		// The line values must contain quantity and item; a missing value cannot be unboxed and
		// throws.
		double qtyInUom = newValues.getAsDouble("quantity");
		long item = newValues.getAsLong("item");
		// A sales order changes only the available quantity. Cash sales, invoices and purchase
		// orders change on hand as well.
		if (isSalesOrder(parentType)) { //update available
			adjustAvailableQty(companyId, item, qtyInUom, isAdded);
		} 
		
		if (isCashSale(parentType) || isInvoice(parentType) || isPurchaseOrder(parentType)) { //update default qty_on_hand
			adjustOnHandAndAvailable(companyId, item, qtyInUom, isAdded, writeOff);
		}
	}
	
	/** 
	 * Adjust stocks according to a list of transaction line values
	 * 
	 * @param list the list of transaction line values
	 * @param isAdded if the items were added or removed
	 * @param parentType the type of the parent transaction
	 * @param writeOff checks to see if the tnx is being written off
	 */
	private void adjustStockForList(long companyId, ArrayList<ContentValues> list, boolean isAdded, String parentType, boolean writeOff) {
		// Each line is adjusted on its own with the same direction and write-off flag; an empty
		// list changes nothing.
		for (int i = 0; i < list.size(); i++) {
			adjustItemStock(companyId, list.get(i), isAdded, parentType, writeOff);
		}
	}
	
	/**
	 * Adjust quantity on hand and quantity available 
	 * 
	 * @param item The item id (row id) of the item
	 * @param qtyToChange the quantity to change the on hand qty
	 * @param isAdded if True the quantity is added in stock; if false the quantity is taken off stock
	 * @param writeOff checks to see if the tnx is being written off
	 */
	private void adjustOnHandAndAvailable(long companyId, long item, double qtyToChange, boolean isAdded, boolean writeOff) {		
		//get item on hand and available
		Cursor cItem = getItemDetails(item, companyId);
		
		// Only items whose itemtype is 1 are adjusted; any other item is left unchanged.
		if (cItem != null && cItem.getInt(cItem.getColumnIndex("itemtype")) == 1) {
			double onhandCurrent = cItem.getDouble(cItem.getColumnIndex("onhand"));
			double availableCurrent = cItem.getDouble(cItem.getColumnIndex("availableqty"));
			// The gap between on hand and available is kept across the change. For example, onhand
			// 10 and available 7 give a gap of 3; adding 5 gives onhand 15 and available 12.
			double onOrderCurrent = onhandCurrent - availableCurrent;
			
			ContentValues cv = new ContentValues();
			double onhandRevised = (isAdded ? onhandCurrent + qtyToChange : onhandCurrent - qtyToChange);
			double availableRevised = onhandRevised;		
			// On a write-off only on hand moves and available keeps its current value. For
			// example, onhand 10 and available 7, taking off 2, give onhand 8 and available 7.
			if (!writeOff){
				availableRevised -= onOrderCurrent; 
			}else{
				//the case you want to write off
				 availableRevised = availableCurrent;
			}
			
			cv.put("_id", item);
			cv.put("onhand", onhandRevised);		
			cv.put("availableqty", availableRevised);
	
			getDatabase().update("item", cv, "_id=" + item, null);
		}
	}
	
	/**
	 * Updates available qty of an item
	 * 
	 * @param item The item id (row id) of the item
	 * @param qtyToChange the quantity to change the available qty
	 * @param isAdded if True the quantity is added in stock; if false the quantity is taken off stock
	 */
	private void adjustAvailableQty(long companyId, long item, double qtyToChange, boolean isAdded) {
		//get item on hand and available
		Cursor cItem = getItemDetails(item, companyId);

		// As with on hand, only items whose itemtype is 1 have their available quantity changed.
		if (cItem != null && cItem.getInt(cItem.getColumnIndex("itemtype")) == 1) {
			double availableCurrent = cItem.getDouble(cItem.getColumnIndex("availableqty"));
			double availableRevised = (isAdded ? availableCurrent + qtyToChange : availableCurrent - qtyToChange);

			ContentValues cv = new ContentValues();
			cv.put("_id", item);
			cv.put("availableqty", availableRevised);
	
			getDatabase().update("item", cv, "_id=" + item, null);
		}
	}
	
	/**
	 * Remove (add) stock from (to) on hand qty for an item
	 * 
	 * @param cItem the cursor pointing to the transaction line
	 * @param parentType the type of the parent transaction
	 */
	private void adjustStockFromCursor(long companyId, Cursor cItem, String parentType) {
		cItem.getLong(cItem.getColumnIndex("_id"));
		long item = cItem.getLong(cItem.getColumnIndex("item"));
		double qtyInUom = cItem.getDouble(cItem.getColumnIndex("quantity"));
		
		if (isSalesOrder(parentType)) { //update available
			adjustAvailableQty(companyId, item, qtyInUom, true);
		} 
		
		// Cash sale and invoice quantities are added back to stock, while purchase order
		// quantities are taken off.
		if (isCashSale(parentType) || isInvoice(parentType)) { //update default qty_on_hand
			adjustOnHandAndAvailable(companyId, item, qtyInUom, true, false);
		}
		
		if (isPurchaseOrder(parentType)) { //update default qty_on_hand
			adjustOnHandAndAvailable(companyId, item, qtyInUom, false,false);
		}
	}

	public Cursor getCustomerPayments(FilterCriteria crt, long companyId) {
		Cursor trans = null;

		try {
			String itemNameList = AppUtils.buildItemNameList(this, companyId);
			// Blank names are skipped, and each remaining custom column is read from the linked
			// transaction t.
			String[] customItemNames = itemNameList.split(",");
			
			String columnList = "";
			for (int i = 0; customItemNames != null && i < customItemNames.length; i++) {
				String columnName = customItemNames[i];
				if (AppUtils.isNotBlank(columnName)) {
					columnList += (AppUtils.isNotBlank(columnList) ? "," : "");
					columnList += "t." + columnName;
				}
			}
						
			String selection = buildWhereClause(crt, null, "t", ".", null);
			
			//Consider only customer payments
			selection += (AppUtils.isNotBlank(selection) ? " and " : " ") +
					" p.trantype='customerpayment' ";
			
			//exclude memorized transactions
			selection += (AppUtils.isNotBlank(selection) ? " and " : " ") +
					" t.tranmemorize!=1 ";
			
			selection += (AppUtils.isNotBlank(selection) ? " and " : " ") +
					" t.trancompany = " + companyId;
			//we need to exclude VENDOR types
			selection += (AppUtils.isNotBlank(selection) ? " and " : " ") +
					" t.trantype not in ('vendorbill','itemreceipt','vendorpayment','purchaseorder') ";

			selection += (AppUtils.isNotBlank(selection) ? " and " : " ") +
					" t.del!=1 ";
			
			//Employee filter
			String[] selectionArgs = null;
			boolean isEmployee = SyncDeviceMatcher.isSpecialDevice(context);     
			if(isEmployee) {
				String empEmail = SynchManager.getRoleEmail(context);
				// The selection is never blank at this point because the fixed conditions above
				// were appended, so " and " can be added directly.
				selection += " and emp.emp_sid = ?";
				// A blank role email binds "-1", so the placeholder always gets a value.
				selectionArgs = new String[] { (!AppUtils.isNotBlank(empEmail) ? "-1":empEmail) };
			}
			
			String orderBy = "";
			String userOrderBy = crt.getOrderBy();
			orderBy = userOrderBy;
			//force unique 
			String forcedFilter = " p._id desc "; 
			forcedFilter = (AppUtils.isNotBlank(orderBy) ? orderBy + "," : "") + forcedFilter;
			orderBy = (AppUtils.isNotBlank(forcedFilter) ? " order by " + forcedFilter : "");

			String sql = "" + 
					" select " +
					"   e.entityid as customer, " +
					"   p.trandate as paydate, " +
					"   p.tranamount as payamount, " +
					"   p.tranmemo as paymemo, " +
					"   e._id as customerid, " +
					"   (case when e.iscustomer==1 then 'customer' else '' end) as entitytype, " +
					"   t.tranid as tnxtranid, " +
					"   t.trantype as tnxtype, " +
					"   t._id as tnxid, " +
					"   s.name as tnxstatus,  " +
					"   pm.name as paymethod  " +
					(AppUtils.isNotBlank(columnList) ? "," + columnList : "") +
					" from transactions p  " +
					"   inner join entity e on e._id=p.entity " +
					"   inner join transactions t on t._id=p.linkid " +
					"   inner join status s on s._id=t.transtatus " +
					"   inner join paymethod pm on pm._id=p.paymethod " +
					(isEmployee ? " inner join employee emp on t.cby = emp.emp_sid " : "") + 
					(AppUtils.isNotBlank(selection) ? " where " + selection : "") +
					orderBy;

			trans = getDatabase().rawQuery(sql, selectionArgs);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return trans;
	}
	
	public Cursor searchTransactions(FilterCriteria filter, String keyword, long companyId) {
		String where = "";
		if (!AppUtils.isBlank(keyword)) {
			where = "";
			String whereOptional = "";
			
			where += "(";
		
			where += "\tstatusname LIKE '%" + AppUtils.escapeSql(keyword) + "%' OR ";
			where += "tranid LIKE '%" + AppUtils.escapeSql(keyword) + "%' OR ";
			where += "pr_name LIKE '%" + AppUtils.escapeSql(keyword) + "%' OR ";
			where += "entityid LIKE '%" + AppUtils.escapeSql(keyword) + "%' ";
						
			//search in custom fields
			String itemNameList = filter.getCustomFields();
			if (AppUtils.isNotBlank(itemNameList)) {							
				String[] customItemNames = itemNameList.split(",");
				for (int i = 0; i < customItemNames.length; i++) {		
					whereOptional += " OR " + customItemNames[i] + " LIKE '%" + AppUtils.escapeSql(keyword) + "%' ";
				}
			}
			
			//build optional part of query
			where += whereOptional;
			
			where += ")";
		}
		
		String selection = buildFilter(filter, where, "transactions");
		
		// When the filter is blank the prefix is the blank selection itself, so no leading AND is
		// added.
		selection += (AppUtils.isNotBlank(selection) ? " AND " : selection) +
				"trantype NOT IN ('customerpayment','vendorpayment') ";
		
		//Employee filter
		String[] selectionArgs = null;
		boolean isEmployee = SyncDeviceMatcher.isSpecialDevice(context);     
		if(isEmployee) {
			String empEmail = SynchManager.getRoleEmail(context);
			// The selection is never blank here because the trantype condition was appended above.
			selection += " and e.emp_sid = ?";
			selectionArgs = new String[] { (!AppUtils.isNotBlank(empEmail) ? "-1":empEmail) };
		}
		
		String restOfQuery = "" +
			"trancompany=" + companyId + 
			" and tranmemorize!=1" +
			" and transactions.del!=1";
		
		selection += (AppUtils.isNotBlank(selection) ? " AND " + restOfQuery : restOfQuery);
		
		String orderBy = "";
		String limit = "";

		String userOrderBy = filter.getOrderBy();
		String defaultOrderBy = "trandate desc ";
		if (AppUtils.isBlank(userOrderBy)) {
			userOrderBy = defaultOrderBy;
		}
		orderBy = userOrderBy;
		// A blank user order is replaced by trandate desc, so tranno desc is not used.
		// transactions._id desc is always added as a tie-breaker.
		orderBy = (AppUtils.isBlank(orderBy) ? "tranno desc " : orderBy) + ",transactions._id desc ";		
		String filterLimit = filter.getLimit();
		if (AppUtils.isNotBlank(filterLimit)) {
			limit = filterLimit;
			if (AppUtils.isNotBlank(limit)) {
				// LIMIT is appended to the order string so it lands at the end of the generated
				// SQL.
				orderBy = orderBy + " LIMIT " + limit;
			}
		}
		
		ArrayList<String> keywordSearchColumnsList = new ArrayList<String>();
		
		// The pending-transaction labels come first in the column list, followed by the fixed
		// columns.
		ArrayList<OptionItem> customItemsList = listPendingTransactions(companyId);
		for (OptionItem tmpItem : customItemsList) {
			keywordSearchColumnsList.add(tmpItem.getLabel());
		}
		
		//Transactions
		keywordSearchColumnsList.add("transactions._id");
		
		//Entity
		keywordSearchColumnsList.add("entity._id as ENTITY_ID");
		
		//Payment Methods
		keywordSearchColumnsList.add("paymethod._id as PAYMETHOD_ID");
		keywordSearchColumnsList.add("paymethod.name as PAYM_NAME");
		
		keywordSearchColumnsList.add("status.name as statusname");
		keywordSearchColumnsList.add("entityid");
		keywordSearchColumnsList.add("pr_name");
		keywordSearchColumnsList.add("entity");
		keywordSearchColumnsList.add("trandate");
		keywordSearchColumnsList.add("tranduedate");
		keywordSearchColumnsList.add("trangrossamt");
		keywordSearchColumnsList.add("tranamount");
		keywordSearchColumnsList.add("trandiscount");
		keywordSearchColumnsList.add("billaddress");		
		keywordSearchColumnsList.add("shipaddress");
		keywordSearchColumnsList.add("tranmemo");
		keywordSearchColumnsList.add("tranprocessed");
		keywordSearchColumnsList.add("trantaxamt");
		keywordSearchColumnsList.add("trantaxrate");
		keywordSearchColumnsList.add("tranid");
		keywordSearchColumnsList.add("trantype");	
		keywordSearchColumnsList.add("transtatus");

		String[] columns = keywordSearchColumnsList.toArray(new String[keywordSearchColumnsList.size()]);
		
		Cursor mCursor = getDatabase().query("transactions"
				+ " INNER JOIN entity ON (entity._id = transactions.entity) "
				+ " LEFT OUTER JOIN project pr on (pr._id=transactions.tranproject) "
				+ " LEFT OUTER JOIN paymethod on (paymethod._id=transactions.paymethod) "
				+ " LEFT OUTER JOIN status on (status._id="
				+ "transactions.transtatus) "
				+ (isEmployee ? " inner join employee e on transactions.cby = e.emp_sid " : ""), 
				columns, selection, selectionArgs, null, null, orderBy);

		// The cursor is positioned on the first row before it is returned.
		mCursor.moveToFirst();
		return mCursor;

	}
	

	/**
	 * Get the item totals for a specific item according to pre-defined criteria
	 * 
	 * @param crt The original filter set by caller
	 * @param itemId The Id of the item for which totals should be computed
	 * @param companyId The company id
	 * @return the cursor with the totals
	 */
	public Cursor getItemTotals(FilterCriteria crt, long itemId, long companyId) {
		Cursor trans = null;
		String orderBy = "";
		String filterLimit = "";
		String limit = "";
		// Alias of the transactions table used by buildFilter and the default ordering.
		String alias = "t";
		String selection = buildFilter(crt, null, alias);

		//the order and limit are not applied to the totals query
		if (crt != null) {
			String userOrderBy = crt.getOrderBy();
			if (AppUtils.isNotBlank(userOrderBy)) {
				orderBy = " order by " + userOrderBy;
			} else {
				orderBy = " order by " + alias + ".trandate desc ";
			}
			
			filterLimit = crt.getLimit();
			if (AppUtils.isNotBlank(filterLimit)) {
				limit = filterLimit;
				if (AppUtils.isNotBlank(limit)) {
					orderBy = orderBy + " LIMIT " + limit;
				}
			}
		}
	
		//we need to exclude VENDOR types
		String transTypes = " t.trantype not in('purchaseorder', 'vendorbill', 'itemreceipt','vendorpayment') and ";
		
		//exclude transactions with status 1 or 3
		transTypes += " t.transtatus not in (1,3) and ";
		
		// Every subquery gets these conditions as well as the caller's filter. Without them,
		// vendor-side, memorized, deleted or other companies' lines would be counted in the item
		// totals.
		String itemSelection = 
				transTypes +
				" tl.item = " + itemId + " and " +
				" t.tranmemorize!=1 and " +
				" t.trancompany = " + companyId + " and " +
				" t.del!=1";
		
		//Employee filter
		String[] itemArgs = null;
		boolean isEmployee = SyncDeviceMatcher.isSpecialDevice(context);     
		if(isEmployee) {
			String empEmail = SynchManager.getRoleEmail(context);
			// A blank role email binds "-1", so the placeholder always gets a value.
			String empSid = (!AppUtils.isNotBlank(empEmail) ? "-1":empEmail);
			itemSelection += " and e.emp_sid = ?";
			// Five copies of the same id are bound because the employee condition, with its single
			// placeholder, is repeated in each of the five subqueries, and the placeholders bind
			// in order. For example, one id "x" becomes { x, x, x, x, x }.
			itemArgs = new String[] { empSid, empSid, empSid, empSid, empSid };
		}
		
		String sql="" +
				" select " +
				" (select sum(tl.quantity) " +
				" from item i " +
				" inner join transactionlines tl on i._id = tl.item " +
				" inner join transactions t on tl.parent = t._id " +
				(isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "") + 
				(AppUtils.isNotBlank(selection) ? " where " + selection + " and " : " where ") + itemSelection + ") as totalqty, " +
				" (select sum(tl.amount) " +
				" from item i " +
				" inner join transactionlines tl on i._id = tl.item " +
				" inner join transactions t on tl.parent = t._id " +
				(isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "") +
				(AppUtils.isNotBlank(selection) ? " where " + selection + " and " : " where ") + itemSelection + ") as totalamount, " +
				" (select sum(tl.taxamt + coalesce(tl.tax2amt,0)) " +
				"  from item i " +
				" inner join transactionlines tl on i._id = tl.item " +
				" inner join transactions t on tl.parent = t._id " +
				(isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "") +
				(AppUtils.isNotBlank(selection) ? " where " + selection + " and " : " where ") + itemSelection + ") as totaltaxamt, " +
				" (select sum(tl.itemcost) " +
				"  from item i " +
				" inner join transactionlines tl on i._id = tl.item " +
				" inner join transactions t on tl.parent = t._id " +
				(isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "") +
				(AppUtils.isNotBlank(selection) ? " where " + selection + " and " : " where ") + itemSelection + ") as totalcost, " +
				" (select sum(tl.amount) - (sum(tl.itemcost)) " +
				"  from item i " +
				" inner join transactionlines tl on i._id = tl.item " +
				" inner join transactions t on tl.parent = t._id " +
				(isEmployee ? " inner join employee e on t.cby = e.emp_sid " : "") +
				(AppUtils.isNotBlank(selection) ? " where " + selection + " and " : " where ") + itemSelection + ") as totalprofit";
		
		trans = getDatabase().rawQuery(sql, itemArgs);
		
		return trans;
	}
	


}
