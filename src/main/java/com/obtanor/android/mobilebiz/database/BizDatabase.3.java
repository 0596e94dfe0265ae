package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Data access for the app's SQLite tables. Reads filter out soft-deleted rows with del!=1, and
 * writes go through stampUser or recordChangedFields so that sync can see what changed.
 */
public class BizDatabase implements Serializable{

	private DatabaseHelper helper;
	private SQLiteDatabase database;
	private final Context context;
	private SharedPreferences prefs;

	/**
	 * Recomputes the stored status of a saved transaction and of anything it pays. Nothing happens
	 * unless values carries an _id. Status numbers go through getStatusId, so each company's own
	 * status rows are used.
	 */
	private void adjustBalancesForTransaction(CompanySettings companySettings, ContentValues values) {
		Long id = values.getAsLong("_id");
		if (id != null) {
			String tranType = values.getAsString("trantype");
			Integer tranStatus = values.getAsInteger("transtatus");
			
			if(isInvoice(tranType) || isCashSale(tranType)) {
				Double tranAmount = values.getAsDouble("tranamount");
				tranAmount = tranAmount==null? 0.0 : tranAmount.doubleValue();
				
				if(isInvoice(tranType)) {
					updateStatus(companySettings.getUserId(), tranAmount, id.longValue());
				}else {
					updateTransactionStatus(companySettings.getUserId(), tranAmount, id.longValue());
				}				
			}
			if(isPurchaseOrder(tranType)) {
				updatePurchaseOrderStatus(companySettings.getUserId(), id.longValue());				
			}
			if(isSalesOrder(tranType)) {
				int defaultStatus = getStatusId(companySettings.getUserId(), 14);
				// An explicit transtatus in values wins. Otherwise AppUtils picks the status from
				// the company settings, falling back to the company's status 14.
				int status = tranStatus != null ? tranStatus : AppUtils.getStatusOrder(companySettings, defaultStatus);				
				setTransactionStatus(id.longValue(), status);
			}
			if(isEstimate(tranType)) {
				int defaultStatus = getStatusId(companySettings.getUserId(), 7);				
				int status = tranStatus == null ? AppUtils.getDefaultQuoteStatus(companySettings, defaultStatus) : tranStatus;				
				setTransactionStatus(id.longValue(), status);
			}
			if(isCustomerPayment(tranType)) {			
				// A payment changes the status of the transaction it is linked to. The amount
				// passed on is that linked transaction's total, not the payment's own amount.
				long linkId = values.getAsLong("linkid");
				Cursor c = queryTransactionDetails(linkId);
				if (c.moveToFirst()) {							
					Double tranAmount = c.getDouble(c.getColumnIndex("tranamount"));
					String linktype = AppUtils.getStringColumn(c, "trantype");
					if (isInvoice(linktype)) {
						updateStatus(companySettings.getUserId(),
								tranAmount.doubleValue(), linkId);
					} else {
						updateTransactionStatus(companySettings.getUserId(),
								tranAmount.doubleValue(), linkId);
					}					
				}				
			}
			if(isVendorPayment(tranType)) {			
				long linkId = values.getAsLong("linkid");
				Cursor c = queryTransactionDetails(linkId);
				if (c.moveToFirst()) {							
					Double tranAmount = c.getDouble(c.getColumnIndex("tranamount"));
					updatePayableStatus(companySettings.getUserId(),
							tranAmount.doubleValue(), linkId);
				}				
			}
		}
		
	}
	
	/**
	 * Fills in defaults and clears fields that do not apply to the item's type before the item is
	 * saved. When itemtype is blank, the def_itemtype preference is used, and "0" if that is
	 * unset.
	 */
	private void normalizeItemValues(ContentValues values){		
		if (AppUtils.isBlank(values.getAsString("itemtype"))) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);	
			values.put("itemtype", sharedPrefs.getString("def_itemtype", "0"));				
		}
		
		String itemtype = values.getAsString("itemtype");
		if(AppUtils.isNotBlank(itemtype)){
			// Integer.valueOf throws NumberFormatException if the stored type is not numeric.
			int itemTypeNumber = Integer.valueOf(itemtype);
			if (itemTypeNumber == 3 || itemTypeNumber == 5) {
				// reset the price and mark the item as not taxable
				values.put("retailprice", 0);
				AppUtils.booleanToInt(false);
				values.put("istaxable", 0);
				values.put("pricingunit", "");
			}
			
			// Only type 1 keeps stock figures and a barcode. Every other type has onhand and
			// availableqty forced to 0.
			if (itemTypeNumber != 1) {
				values.put("onhand", 0);
				values.put("availableqty", 0);
				values.put("barcode", "");
			}
		}
		String itemCompany = values.getAsString("itemcompany");
		String category = values.getAsString("category");
		//default the category
		Long companyCatId = findCategoryId(1, itemCompany);		
		// A category sent by the caller is never overwritten. The default is used only when the
		// category is blank and one is found.
		if(AppUtils.isBlank(category) && companyCatId != null) {
			values.put("category", companyCatId);
		}
		String itempicurl = values.getAsString("itempicurl");
		if (AppUtils.isNotBlank(itempicurl)) {
			itempicurl = AppUtils.toLinkUrl(itempicurl);
			values.put("itempicurl", itempicurl);
		}		
		stampUser("item", values);
	}
	
	/**
	 * True when at least one live cac row marks this custom field as applied for the given company
	 * id.
	 */
	public boolean isCustomFieldApplied(long customFieldId, long customerId){
		boolean bRet = false;
		String table = "cac";		
		String sql = "cac_custfield=" + customFieldId + " and cac_isapplied=1 and cac_company=" + customerId + " and del!=1";			
		Cursor cursor = getDatabase().query( table , new String[] {"cac_company"}, sql , null, null, null, null);
		if(cursor.moveToFirst()) {
			bRet = true;
		}
		cursor.close();
		return bRet;
	}
	
	/**
	 * The filter is escaped and then pasted into both LIKE patterns, so it matches anywhere in the
	 * name or description. The cursor comes back already positioned on the first row.
	 */
	public Cursor searchPriceLevels(CompanySettings companySettings, String filter){
		final String table = "pricelevel";//pricelevel
		String[] columns = new String[]{"_id", "pl_desc","pl_name", "pl_pct", "pl_iscustom", "pl_isbase"};
		String selection = "pl_company=" + companySettings.getUserId() + " and del!=1";
		if(!AppUtils.isBlank(filter)){
			filter = AppUtils.escapeSql(filter);			
			selection += " and (pl_name LIKE '%" + filter + "%' OR pl_desc LIKE '%" + filter + "%') ";					
		}		
		Cursor cur = getDatabase().query(table, columns, selection, null, null, null, "pl_pct asc");
		if(cur!=null){
			cur.moveToFirst();
		}
		return cur;
	}
	
	/**
	 * Adds up the quantity of this item across the lines of every live transaction linked to the
	 * sales order. Returns 0 when there are none.
	 */
	private double getTotalQuantity(long salesOrderId, long itemId) {
		String table = "transactionlines tl " + 
		               " inner join transactions t on t._id=tl.parent"; 
		String[] columns = new String[]{"sum(tl.quantity) as totalqty","tl.item"};
		String selection = "t.linkid=" + salesOrderId + " and tl.item=" + itemId + " and tl.del!=1";
		Cursor cur = getDatabase().query(table ,columns, selection, null, "tl.item", null, null);
		double qtyTotal = 0;
		if(cur.moveToFirst()) {
			qtyTotal = AppUtils.getDoubleColumn(cur, "totalqty");
 		}
		return qtyTotal;  
	}
	
	/**
	 * Copies the estimate into a new sales order and moves the estimate to the company's status 8.
	 * Both records get a note pointing at the other, and the estimate's attachments and notes are
	 * copied across.
	 */
	public long convertEstimateToSalesOrder(long companyId, long estimateTranId) {
		long newSalesOrderId = copyTransaction(companyId, estimateTranId, "estimate", "salesorder", true, false);
		Cursor c = queryTransactionDetails(newSalesOrderId);
		String srcTranId = AppUtils.getStringColumn(c, "tranid");
		String terms = AppUtils.getStringColumn(c, "termdays");
		String tranDateString = AppUtils.getStringColumn(c, "trandate");
		// The copy is saved again with its date and term days only when terms are present. That
		// way the terms-dependent fields are derived through insertTransaction.
		if(AppUtils.isNotBlank(terms)) {
			ContentValues csmValues = new ContentValues();
			csmValues.put("_id", newSalesOrderId);
			csmValues.put("trantype", "salesorder");			
			csmValues.put("trandate", tranDateString);
			csmValues.put("trantermdays", terms);
			insertTransaction(csmValues);
		}
		ContentValues estValues = new ContentValues();
		estValues.put("_id", estimateTranId);
		estValues.put("trantype", "estimate");
		estValues.put("transtatus", getStatusId(companyId, 8));
		insertTransaction(estValues);		
		String tranTitle = "Converted to " + expandTranId(srcTranId, "salesorder", newSalesOrderId);
		addNote(tranTitle, estimateTranId, "estimate", companyId);
		tranTitle = "Created from " + expandTranId(getTransactionField(estimateTranId, "tranid"), "estimate", estimateTranId);
		addNote(tranTitle, newSalesOrderId, "salesorder", companyId);
		copyAttachments(companyId, "estimate", estimateTranId, "salesorder", newSalesOrderId);
		copyNotes(companyId, "estimate", estimateTranId, "salesorder", newSalesOrderId);
		return newSalesOrderId;
	}
	
	/**
	 * Same steps as convertEstimateToSalesOrder, but the source sales order ends in the company's
	 * status 15.
	 */
	public long convertSalesOrderToCashSale(long companyId, long salesOrderId) {
		long newCashSaleId = copyTransaction(companyId, salesOrderId, "salesorder", "cashsale", true, false);
		Cursor c = queryTransactionDetails(newCashSaleId);
		String srcTranId = AppUtils.getStringColumn(c, "tranid");
		String terms = AppUtils.getStringColumn(c, "termdays");
		String tranDateString = AppUtils.getStringColumn(c, "trandate");
		if(AppUtils.isNotBlank(terms)) {
			ContentValues csmValues = new ContentValues();
			csmValues.put("_id", newCashSaleId);
			csmValues.put("trantype", "cashsale");			
			csmValues.put("trandate", tranDateString);
			csmValues.put("trantermdays", terms);
			insertTransaction(csmValues);
		}
		ContentValues values = new ContentValues();
		values.put("_id", salesOrderId);
		values.put("trantype", "salesorder");
		values.put("transtatus", getStatusId(companyId, 15));
		insertTransaction(values);		
		String tranTitle = "Converted to " + expandTranId(srcTranId, "cashsale", newCashSaleId);
		addNote(tranTitle, salesOrderId, "salesorder", companyId);
		tranTitle = "Created from " + expandTranId(getTransactionField(salesOrderId, "tranid"),"salesorder", salesOrderId);
		addNote(tranTitle, newCashSaleId, "cashsale", companyId);		
		copyAttachments(companyId, "salesorder", salesOrderId, "cashsale", newCashSaleId);		
		copyNotes(companyId, "salesorder", salesOrderId, "cashsale", newCashSaleId);
		return newCashSaleId;
	}

	public void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public Cursor getEntity(long entityId) {
		String[] columns = new String[]{"_id", "entityid", "addr1", "addr2", "billto", "city", "entitycompany", "country", "email",
				"entityexternalid", "iscompany", "iscustomer", "istaxable", "isvendor", "phone", "contactid",
				"custprice", "state", "taxcode", "taxrate", "termdays", "terms", "entitytype"};
		Cursor cursor = getDatabase().query("entity", columns, "_id=" + entityId + " and del!=1", null, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Copies the sales order into a new invoice and moves the order to the company's status 15.
	 * The order of these steps matters: the notes are written after the copy so that each one can
	 * name the other record's id.
	 */
	public long convertSalesOrderToInvoice(long companyId, long salesOrderId) {
		long invoiceId = copyTransaction(companyId, salesOrderId, "salesorder", "invoice", true, false);
		Cursor c = queryTransactionDetails(invoiceId);
		String srcTranId = AppUtils.getStringColumn(c, "tranid");
		String terms = AppUtils.getStringColumn(c, "termdays");
		String tranDateString = AppUtils.getStringColumn(c, "trandate");
		//Update the new transaction with the date and terms 
		if(AppUtils.isNotBlank(terms)) {
			ContentValues invValues = new ContentValues();
			invValues.put("_id", invoiceId);
			invValues.put("trantype", "invoice");			
			invValues.put("trandate", tranDateString);
			invValues.put("trantermdays", terms);
			insertTransaction(invValues);
		}
		ContentValues values = new ContentValues();
		values.put("_id", salesOrderId);
		values.put("trantype", "salesorder");
		values.put("transtatus", getStatusId(companyId, 15));
		insertTransaction(values);		
		String tranTitle = "Converted to " + expandTranId(srcTranId, "invoice", invoiceId);
		addNote(tranTitle, salesOrderId, "salesorder", companyId);
		tranTitle = "Created from " + expandTranId(getTransactionField(salesOrderId, "tranid"),"salesorder", salesOrderId);
		addNote(tranTitle, invoiceId, "invoice", companyId);
		//Now, copy any attachments to the new transaction
		copyAttachments(companyId, "salesorder", salesOrderId, "invoice", invoiceId);		
		copyNotes(companyId, "salesorder", salesOrderId, "invoice", invoiceId);
		return invoiceId;
	}
	
	public Cursor getTerms(long companyId) {
		return getDatabase().query("terms", new String[] {"_id", "t_desc","t_name", "t_days"}, "t_co=" + companyId + " and issystem!=1 and del!=1", null, null, null, "t_days asc");
	}
	
	public Cursor getReport(long reportId) {
		final String table = "report";
		String[] columns = new String[] {"_id","issystem", "rpt_criteria", "rpt_type", "isp", "rpt_parent", "rpt_summarycount",  "rpt_dboard", "rpt_title"};
		String selection = "_id="+reportId+" and del!=1";

		return getDatabase().query(table, columns, selection, null, null, null, null);
	}

	public Cursor getPriceLevels(CompanySettings companySettings) {
		return searchPriceLevels(companySettings, null);		
	}

	/**
	 * Soft-deletes the customer and its notes inside one database transaction. Rows that were
	 * never synced (no sid) are then removed outright. Returns false when no entity row matched
	 * the id.
	 */
	public boolean deleteCustomer(long entityId) throws NotFoundException {
		// Refused with NotFoundException when the customer is still referenced. Nothing is changed
		// in that case.
		if (!isEntityUnused(entityId)) {
			throw new NotFoundException("Cannot delete. This customer is used on other transactions.");
		} else {
			boolean delete = true;
			try {
				getDatabase().beginTransaction();
				int n = 0;

				// set any notes to deleted
				n = getDatabase().update("notes", loadValues("notes"), "refid=? and reftype in (?) ", new String[] { "" + entityId, "customer" });
				// get rid of any logically deleted and not synced notes
				n = getDatabase().delete("notes", "refid=? and reftype in (?) and note_sid is null", new String[] { "" + entityId, "customer" });

				// set any Entities to deleted
				n = getDatabase().update("entity", loadValues("entity"), "_id=" + entityId, null);
				if (n <= 0) {
					delete = false;
				}

				// Rows that already have an entity_sid stay as soft-deleted markers so that the
				// deletion can be synced.
				n = getDatabase().delete("entity", "_id=" + entityId + " and entity_sid is null", null);
				getDatabase().setTransactionSuccessful();
			} finally {
				getDatabase().endTransaction();
			}
			return delete;
		}
	}

	public boolean deleteItem(long itemId) throws NotFoundException {
		String table = "transactionlines";//transactionlines
		String selection = "item="+itemId+" and del!=1";
		String[] columns = new String[]{"sum (_id) "};
		// Deletion goes ahead only if this sum reads as zero, which is the case when no live
		// transaction line refers to the item.
		Cursor c = getDatabase().query(table, columns, selection, null, null, null, null);
		long dataCount = 0;
		boolean okToDelete = false;
		if(c.moveToFirst()){
			dataCount = c.getLong(0);
			if(dataCount==0){
				okToDelete=true;
			}
		}
		if(!okToDelete){
			throw new NotFoundException("Item is being used on transactions, cannot delete.");
		}
		
		table = "item";//item
		selection = "_id="+itemId;
		try {
			getDatabase().beginTransaction();
			//set any notes to deleted
			int n = getDatabase().update("notes", loadValues("notes"), "refid=? and reftype in (?)", new String[] {"" + itemId,"item"});
			//get rid of any logically deleted and not synced notes
			n = getDatabase().delete("notes", "note_sid is null and refid=? and reftype in (?)", new String[] {"" + itemId,"item"});
			//set item to deleted
			n = getDatabase().update(table, loadValues(table), selection, null);
			//get rid of any logically deleted and not synced items
			n = getDatabase().delete(table, selection + " and item_sid is null", null);
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
		}
		return true;
	}


	/**
	 * Soft-deletes the price level, then removes it physically if it was never synced. The result
	 * is true only when that physical delete removed a row, so a synced price level returns false
	 * even though it was marked deleted.
	 */
	public boolean deletePriceLevel(long priceLevelId) {
		boolean delete = false;		 
		try {
			getDatabase().beginTransaction();
			// set pricelevel to deleted
			int n = getDatabase().update("pricelevel", loadValues("pricelevel"), "_id=" + priceLevelId, null);
			// get rid of any logically deleted and not synced price levels
			n = getDatabase().delete("pricelevel", "_id=" + priceLevelId + " and pl_sid is null", null);
			if (n > 0) {
				delete = true;
			}
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
		}
		return delete;
	}
 

	/**
	 * Sums cashsale and invoice amounts for one customer, leaving out memorized transactions and
	 * the company's statuses 1 and 3. On a device matched by SyncDeviceMatcher, only transactions
	 * created by the role's employee count. A blank role email becomes -1 there.
	 */
	public double getReceivablesTotal(long companyId, long customerId) {
		String table = "transactions t ";
		final String WHERE_NOT_STATUS = "trancompany=" + companyId +
				" and tranmemorize!=1 and entity=" + customerId + " and transtatus not in (" + 
				getStatusId(companyId, 1) +"," + 
				getStatusId(companyId, 3) + ")";
		String AND_TRANSACTION_TYPE = " and trantype in ('cashsale','invoice') and t.del!=1";
		String selection = WHERE_NOT_STATUS + AND_TRANSACTION_TYPE;
		String[] columns = new String[]{"sum(tranamount) " };		
    	boolean filterByEmployee = SyncDeviceMatcher.isSpecialDevice(context);
    	if (filterByEmployee) {
    		  String sPrsEmail = SynchManager.getRoleEmail(context);
    		  table += " inner join employee e on t.cby = e.emp_sid ";
        	  selection += " and e.emp_sid = "+ (AppUtils.isNotBlank(sPrsEmail)? sPrsEmail : "-1") ;
    	}  
		
		Cursor cursor = getDatabase().query(table, columns, selection, null, null, null, null);
		double total = 0;
		if(cursor.moveToFirst()) {
			total = cursor.getDouble(0);
		}
		cursor.close();
		// The total is rounded through AppUtils.formatAmount. It is 0 when nothing matches.
		return AppUtils.formatAmount(total);
	}

	/**
	 * Updates the transtatus with the passed in value
	 * @param id		the transaction identifier 
	 * @param transtatus the status identifier
	 */
	private void setTransactionStatus(long id, int transtatus) {		
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("transtatus", transtatus);
		// stampUser runs before the update so that the change is recorded for sync along with the
		// new status.
		stampUser("transactions", values);
		String sWhere = "_id=" + id; 		 
		getDatabase().update("transactions", values, sWhere, null);
	}

	public Cursor getEmailTemplate(long templateId) {
		String table = "emailtemplate";
		String[] columns = new String[]{ "_id", "et_applyto", "et_bcc", "et_body", "et_cc", "et_company", "et_createfrom", "et_file", "et_isdefault", "et_name", "et_title", "et_type", "et_lang", "et_ishtml" };
		String selection = "_id=" + templateId + " and del!=1";		

		return getDatabase().query(table, columns, selection, null, null, null, null);
	}
	
	/**
	 * Records in the uc column which columns this write changes, merged with the names already
	 * stored there. It also sets lastupdated and raises the DATA_CHANGED sync flag. Without an _id
	 * or a selection, or when no row matches, only the timestamp and the flag are set.
	 */
	public void recordChangedFields(String table, ContentValues values, String selection){
		// 1) Fetch field identifiers
		String id = null;
		if(values.containsKey("_id")) {
			id = values.getAsString("_id");
		}
		if(id==null && selection==null){
			values.put("lastupdated",new Date().getTime());
			SynchManager.setPref(context, SyncPref.DATA_CHANGED, "true");
			return;
		}
		List<String> columns = new ArrayList<String>();
		// uc is read next to every column being written, so old values and the dirty list come
		// back from a single query.
		columns.add("uc");
		Set<Entry<String,Object>> valueSet = values.valueSet();
		for (Entry<String,Object> entry : valueSet) {
			columns.add(entry.getKey());
		}
		String[] columnStrings = columns.toArray(new String[columns.size()]);
		//2)query the table to find current values		
		Cursor c = null;
		try {
			if(selection==null){
				selection = "_id=" + id;
			}
			c = getDatabase().query(table, columnStrings, selection, null, null, null, null);
			if (c.moveToFirst()) {
				String sUpdatedColumns = AppUtils.getStringColumn(c, "uc");
				Map<String,String> hsUpdatedColumns = new HashMap<String,String>();
				
				if(sUpdatedColumns!=null){
					String[] colsAlreadyUpdated = sUpdatedColumns.split(",");
					for(int i=0;i<colsAlreadyUpdated.length;i++){
						String st = colsAlreadyUpdated[i];
						if(AppUtils.isNotBlank(st)){
							hsUpdatedColumns.put(st, st);
						}
					}
				}
				//3)compare to tran to see which fields are different
				for (int i = 0; i < columnStrings.length; i++) {
					String column = columnStrings[i];
					if(column.equals("uc")){
						continue;
					}
					String v1 = AppUtils.normalizeValue(AppUtils.getStringColumn(c, column));					
					String v2 = AppUtils.normalizeValue( values.getAsString(column) );
					// A null stored value is never counted as a change. Any other difference is
					// counted unless both sides parse to equal numbers.
					if (v1!=null && !v1.equals(v2)) {
						try {
							// might be a number, compare as numbers
							if (v1.indexOf(".") > 0 || v2.indexOf(".") > 0) {
								BigDecimal bd1 = new BigDecimal(v1);
								BigDecimal bd2 = new BigDecimal(v2);
								if (bd1.compareTo(bd2) == 0) {
									continue;
								}
							}
						} catch (Exception e) {
						}

						hsUpdatedColumns.put(column, column);
					}
				}
				// When no column is dirty, the method returns without touching lastupdated or the
				// sync flag.
				if(hsUpdatedColumns.isEmpty()){
					return;
				}
				//4)Write the final list of columns to the column "uc"
				Iterator<String> it = hsUpdatedColumns.keySet().iterator();
				String sDirtyColumns = "";
				while (it.hasNext()) {
					String sColName = (String) it.next();
					// The dirty list is written back comma-separated, e.g. "uc" = "name,rate". The
					// order follows the HashMap, not the order of the columns.
					sDirtyColumns += ("".equals(sDirtyColumns)?"":",") + sColName;
				}
				values.put("uc", sDirtyColumns);
				values.put("lastupdated",new Date().getTime());
				SynchManager.setPref(context, SyncPref.DATA_CHANGED, "true");
			} else {
				values.put("lastupdated",new Date().getTime());
				SynchManager.setPref(context, SyncPref.DATA_CHANGED, "true");
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Same escaped LIKE filtering as searchPriceLevels, sorted by name.
	 */
	public Cursor searchPayMethods(CompanySettings companySettings, String filter) {
		String table = "paymethod";
		String[] columns = new String[]{"_id" , "description", "name", "issystem"};
		String selection = "paycompany=" + companySettings.getUserId() + " and del!=1";
		if(!AppUtils.isBlank(filter)){
			filter = AppUtils.escapeSql(filter);
			selection += " and (description LIKE '%" + filter + "%' OR name LIKE '%" + filter + "%') ";					
		}		
		return getDatabase().query(table, columns, selection, null, null, null, "name asc");
	}
	

	/**
	 * values must contain _id, because unboxing a missing one throws. Returns true when a row was
	 * updated.
	 */
	public boolean updateTerms(ContentValues values) {
		stampUser("terms", values);
		long id = values.getAsLong("_id");
		return getDatabase().update("terms", values, "_id=" + id, null) > 0;
	}	
	
	/**
	 * Custom field labels from listItems are used directly as column names and go in front of the
	 * fixed columns. The cursor is left on the first row.
	 */
	public Cursor getItemDetails(long itemId, long companyId) {
		final String table = "item item " + 
		" left outer join taxcode tc on (tc._id = item.itemtaxcode) " +
		" left outer join category cat on (cat._id = item.category)" +
		" left outer join employee e_edit on (e_edit._id = item.uby)" +
		" left outer join employee e_add on (e_add._id = item.cby)";
		
		List<String> columnList = new ArrayList<String>();
		List<OptionItem> itemCustomFields = listItems(companyId);		
		for (int i = 0; i < itemCustomFields.size(); i++) {
			OptionItem fld = itemCustomFields.get(i);
			columnList.add(fld.getLabel());
		}
		columnList.add("item._id");
		columnList.add("itemid");
		columnList.add("itemcompany");
		columnList.add("description");
		columnList.add("retailprice");
		columnList.add("purchaseprice");
		columnList.add("purchasedesc");
		columnList.add("poprice");
		columnList.add("barcode");
		columnList.add("category");
		columnList.add("cat.name as CATEGORY_NAME");
		columnList.add("initialqty");
		columnList.add("pricingunit");
		columnList.add("sku");
		columnList.add("onhand");
		columnList.add("initialqty");
		columnList.add("availableqty");
		columnList.add("supplier");
		columnList.add("itempicurl");
		columnList.add("parentitem");
		columnList.add("itempicurl");
		columnList.add("itemtaxcode");
		columnList.add("tc.name as TAXCODE_NAME");
		columnList.add("tc.rate");
		columnList.add("tc.rate as TAXRATE");
		columnList.add("istaxable");
		columnList.add("itemtype");
		columnList.add("wholesaleprice");
		columnList.add("item.flagged");
		columnList.add("item.lastupdated");
		columnList.add("item.datecreated");
		columnList.add("e_edit.emp_empid as LASTUPDATEDBY");
		columnList.add("e_add.emp_empid as CREATEDBY");
		columnList.add("item.isinactive");
		columnList.add("forsale");
		columnList.add("supplier");
		columnList.add("purchasedesc");
		columnList.add("poprice");
		columnList.add("item_externalid");
		columnList.add("item_externalid_2");
		columnList.add("item_externalid_type");
		String[] columns = columnList.toArray(new String[columnList.size()]);		
		String selection = "item._id=" + itemId + " and item.del!=1";
		Cursor cursor = getDatabase().query(table, columns, selection, null, null, null, null);		
		if(cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * The lines of one transaction in lineno order, each joined to its item. Transaction and item
	 * custom-field labels come first as extra columns.
	 */
	public Cursor getTransactionLines(long tranid, long companyId) {
		final String table = "transactionlines INNER JOIN transactions ON (transactions._id=transactionlines.parent) INNER JOIN item ON (item._id=transactionlines.item)";
		
		List<String> columnList = new ArrayList<String>();
		List<OptionItem> tranCustomFields = listClosedTransactions(companyId);
		for (OptionItem fld : tranCustomFields) {
			String sLabel = fld.getLabel();
			columnList.add(sLabel);
		}
		List<OptionItem> itemCustomFields = listItems(companyId);
		for (OptionItem fld : itemCustomFields) {
			String sLabel = fld.getLabel();
			columnList.add(sLabel);
		}
		
		columnList.add("transactionlines._id as TRANLINE_ID" );
		// The line id is aliased to _id so the cursor has the _id column that Android's
		// CursorAdapter requires.
		columnList.add("transactionlines._id as _id" );		
		columnList.add("item._id as ITEM_ID" );		
		
		columnList.add("applydisc");
		columnList.add("applydisc_ispct");
		columnList.add("availableqty");
		columnList.add("barcode");
		columnList.add("retailprice");
		columnList.add("category");
		columnList.add("itemid");
		columnList.add("description");
		columnList.add("item.flagged");
		columnList.add("forsale");
		columnList.add("initialqty");		
		columnList.add("istaxable");
		columnList.add("onhand");		
		columnList.add("parentitem");
		columnList.add("pricingunit");
		columnList.add("purchasedesc");
		columnList.add("purchaseprice");
		columnList.add("sku");
		columnList.add("supplier");
		columnList.add("itemtaxcode");
		columnList.add("itemtaxcode");
		columnList.add("itemtype");
		columnList.add("wholesaleprice");
		
		columnList.add("availableqty");
		columnList.add("amount");
		columnList.add("item");
		columnList.add("itemcost");
		columnList.add("discount");
		columnList.add("discountpct");
		columnList.add("discountrate");
		columnList.add("grossamt");
		columnList.add("memo");
		columnList.add("quantity");
		columnList.add("parent");
		columnList.add("lineno");
		columnList.add("rate");
		columnList.add("taxamt");
		columnList.add("taxrate");		
		columnList.add("tax2amt");
		columnList.add("tax2rate");
		columnList.add("itemprice");
		columnList.add("itempricepct");
		
		String[] columns = columnList.toArray(new String[columnList.size()]);
		String sWhere = "transactions._id=" + tranid + " and transactionlines.del!=1";
						
		Cursor cursor = getDatabase().query(table, columns, sWhere, null, null, null, "lineno asc");		
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Same rules as getReceivablesTotal, including the device filter, but it only counts purchase
	 * orders.
	 */
	public double getOpenPurchaseTotal(long companyId, long customerId) {
		String table = "transactions t ";
		final String WHERE_NOT_STATUS = "trancompany=" + companyId + " and tranmemorize!=1 and entity=" + customerId + " and transtatus not in (" + 
				getStatusId(companyId, 1) +"," + 
				getStatusId(companyId, 3) + ")";
		String AND_TRANSACTION_TYPE = " and trantype = 'purchaseorder' and t.del!=1";
		String selection = WHERE_NOT_STATUS + AND_TRANSACTION_TYPE;
		String[] columns = new String[]{"sum(tranamount) " };		
    	boolean filterByEmployee = SyncDeviceMatcher.isSpecialDevice(context);
    	if (filterByEmployee) {
    		  String sPrsEmail = SynchManager.getRoleEmail(context);
    		  table += " inner join employee e on t.cby = e.emp_sid ";
        	  selection += " and e.emp_sid = "+ (AppUtils.isNotBlank(sPrsEmail)? sPrsEmail : "-1") ;
    	}  
		
		Cursor cursor = getDatabase().query(table, columns, selection, null, null, null, null);
		double total = 0;
		if(cursor.moveToFirst()) {
			total = cursor.getDouble(0);
		}
		cursor.close();
		return AppUtils.formatAmount(total);
	}	
	
	/**
	 * Compares the purchase order total with the sum of live vendor payments linked to it. For
	 * example, a total of 100 with payments of 40 gives status 38, payments of 100 or more give
	 * 39, and no payments give 37.
	 */
	private void updatePurchaseOrderStatus(long companyId, long purchaseId) {
		double tranamount = 0, totalPayments = 0; 
		String sql = " select t.tranamount as total_amt " +  
					 " from transactions t " + 
					 " where t.trantype in ('purchaseorder') " +    
					 "  and t._id = " + purchaseId  + 
					 "  and t.del!=1";		
		Cursor c = getDatabase().rawQuery(sql, null);
		if (c.moveToFirst()) {
			tranamount = AppUtils.getDoubleColumn(c, "total_amt");
		}
		c.close();
		
		sql = " select sum(t.tranamount) as total_paid " +
			  " from transactions t " +
			  " where t.trantype = 'vendorpayment' " +			  
			  "  and t.linkid = " + purchaseId +
			  "  and t.linktype = 'purchaseorder' " +   
			  "  and t.del!=1";
		
		c = getDatabase().rawQuery(sql, null);
		if (c.moveToFirst()) {
			totalPayments = AppUtils.getDoubleColumn(c, "total_paid"); 
		}
		c.close();
		//default to open if not paid and no payments
		int statusId = 37;
		//if the total of the purchase order is less than or equal total payments then paid
		if ( tranamount <= totalPayments) {
			statusId = 39;
		}else if(tranamount > totalPayments && totalPayments > 0) {
			//partially paid
			statusId = 38;
		}
		ContentValues values = new ContentValues();
		values.put("_id", purchaseId);
		values.put("transtatus", getStatusId(companyId, statusId));
		stampUser("transactions", values);
		String sWhere = "_id=" + purchaseId; 		 
		getDatabase().update("transactions", values, sWhere, null);
	}

	/**
	 * Returns the lowest live company _id, or 0 when there is no company row.
	 */
	public long getCompanyId() {
		String table = "company";//company
		String[] cols = new String[]{"_id"};
		String selection = "del!=1";
		Cursor cur = getDatabase().query(table, cols, selection, null, null, null, "_id asc");
		long companyId = 0;
		if(cur.moveToFirst()){
			companyId = AppUtils.getLongColumn(cur, "_id");
		}
		cur.close();
		return companyId;
	}	
	
}
