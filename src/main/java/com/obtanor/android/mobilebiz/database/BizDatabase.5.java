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

public class BizDatabase implements Serializable {

	private DatabaseHelper helper;
	private SQLiteDatabase database;
	private final Context context;
	private SharedPreferences prefs;

	public Cursor queryPurchaseOrders2(long companyId, long entityId) {
		Cursor c;
		String where = "trancompany=" + companyId
				+ " and tranmemorize!=1 and entity=" + entityId
				+ " and trantype = 'purchaseorder' and transtatus in (" + getStatusId(companyId, 37) + ","
				+ getStatusId(companyId, 38) + ") and t.del!=1";

		// restricted devices only see transactions created by their own employee
		boolean restrictEmployee = SyncDeviceMatcher.isSpecialDevice(context);
		// The where clause and the from clause both depend on this flag and must stay in step.
		if (restrictEmployee) {
			// A blank role email becomes -1 so the appended clause is still valid SQL.
			String empSid = SynchManager.getRoleEmail(context);
			where += " and e.emp_sid = " + (!AppUtils.isNotBlank(empSid) ? "-1" : empSid);
		}

		String from = "transactions t " +
				(restrictEmployee ? " inner join employee e on t.cby = e.emp_sid " : "");

		c = getDatabase().query(from
				,new String[] {"t._id"
						, "trandate"
						, "tranid",
						"tranamount"
				},
				where,
				null, null, null,
				"trandate asc");


		// Returned on its first row, or past the end when empty. The caller closes it.
		c.moveToFirst();
		return c;

	}

	/**
	 * values must carry linkid. entity, link type, type and company are then set here, overriding
	 * any given values.
	 */
	private void createVendorPayment(ContentValues values, long companyID) {

		// 1. find transaction it links to get all details
		Cursor tran = queryTransactionDetails(values.getAsLong("linkid"));

		// 2. store core data
		values.put("entity", Long.valueOf(tran.getLong(tran.getColumnIndex("entity"))));
		values.put("linktype", tran.getString(tran.getColumnIndex("trantype")));
		values.put("trantype", "vendorpayment");
		values.put("trancompany", Long.valueOf(companyID));

		stampUser("transactions", values);
	}

	private boolean isPurchaseOrder(String type) {
		// Literal-first equals makes a null type false. The other type checks behave the same way.
		if ("purchaseorder".equals(type)) {
			return true;
		}

		return false;
	}

	public long insertItem(ContentValues values) {

		normalizeItemValues(values);
		// Returns the new row id, or -1 if the insert fails.
		return getDatabase().insert("item", null, values);
	}

	public Cursor getCustomRecord(long id) {

		Cursor c;
		String where = "_id=" + id + " and del!=1";

		c = getDatabase().query("cr"
						, new String[] {"cr_desc", "cr_extid"
								, "cr_name", "cr_nameid"
								, "lastupdated"
								, "datecreated"}
						,where, null, null, null, "cr_name asc "
		);

		c.moveToFirst();

		return c;
	}


	private void recalcTotals(CompanySettings companySettings, long parent) {

    	Cursor trans = queryTransactionDetails(parent);
    	double discountAmt = AppUtils.getDoubleColumn(trans, "applydisc");
    	boolean discountBeforeTax = AppUtils.getBooleanColumn(trans, "applydiscb4tax");
    	
    	// without a stored discount the company default decides
    	if (discountAmt == 0.0D) {
    		discountBeforeTax = AppUtils.isDiscountBeforeTax(context, companySettings);
    	}
    	boolean discountPct = AppUtils.getBooleanColumn(trans, "applydisc_ispct");
    	double discountRate = AppUtils.getDoubleColumn(trans, "applydiscpct");
    	discountAmt = AppUtils.getDoubleColumn(trans, "applydisc");
    	boolean taxable = AppUtils.getBooleanColumn(trans, "trantaxable");
    	boolean taxInclusive = AppUtils.getBooleanColumn(trans, "trantaxinc");
    	int taxType = AppUtils.getIntColumn(trans, "trantaxtype");
    	double taxrate = AppUtils.getDoubleColumn(trans, "trantaxrate");
    	double tax2rate = AppUtils.getDoubleColumn(trans, "trantax2rate");
    	trans.close();

    	// Any discount, by amount or by rate, goes through recalculateTransactionTotals. With both
    	// zero, updateTotals is used.
    	if (discountAmt != 0.0D || discountRate != 0.0D) {
    		recalculateTransactionTotals(companySettings.getUserId(), parent, discountBeforeTax, discountPct, discountRate
    				, discountAmt, taxable, taxType, taxrate, tax2rate, taxInclusive);
    	} else {
    		updateTotals(companySettings.getUserId(), parent, discountBeforeTax, discountPct, discountRate
    				, discountAmt, taxable, taxType, taxrate, tax2rate, taxInclusive);
    	}
	}

	private boolean isEstimate(String type) {
		if ("estimate".equals(type)) {
			return true;
		}

		return false;
	}

	public long findTermsId(long companyID, int days) {

		long id = 0L;
		Cursor c = getDatabase().query(
				"terms", 
				new String[] {"_id", "t_desc", "t_days",
				"t_name"}, 
				"t_co=" + companyID + " and " +
				"t_days=" + days + " and del!=1",
				null, null, null, null);

		// Returns 0 when no terms match. With several matches, the first row's id is taken.
		if (c.moveToFirst()) {

			id = AppUtils.getLongColumn(c, "_id");
		} else {
			// close resultset
			c.close();
		}

		return id;
	}

	public boolean updateTransaction2(CompanySettings companySettings, ContentValues values) {
		try {
			// endTransaction in finally commits only if setTransactionSuccessful was reached, so
			// an exception from any step rolls back all of them. The method returns true whenever
			// no exception escapes.
			getDatabase().beginTransaction();

			// values must hold a non-null parent, or unboxing throws before anything is written.
			long parent = values.getAsLong("parent");

			// The line is saved first, totals are recomputed from stored data, and only then is
			// the header updated and marked modified.
			saveTransactionLine(values, getTransactionType(parent), companySettings.getUserId());

			recalcTotals(companySettings, parent);
			updateTransaction(companySettings, Long.valueOf(parent), null);
			
			markTransactionAndLinesModified(parent, companySettings.getUserId());
			
			getDatabase().setTransactionSuccessful();

		} finally {
			getDatabase().endTransaction();
		}

		return true;
	}

	public Cursor findTransaction (String entityId, long companyId) {
		// entityId must be numeric text, or Long.valueOf throws NumberFormatException, null
		// included.
		return findCustomerDetails(Long.valueOf(entityId).longValue(), companyId);
	}

	public Cursor queryOpenStatuses(CompanySettings companySettings) {
		Cursor c;
		ArrayList<Long> trans = new ArrayList<Long>();
		Cursor cashSales = queryCompanyRecords(companySettings, "cashsale");
		Cursor salesOrders = queryCompanyRecords(companySettings, "salesorder");
		Cursor invoices = queryCompanyRecords(companySettings, "invoice");
		Cursor estimates = queryCompanyRecords(companySettings, "estimate");

		collectIds(cashSales, trans);
		collectIds(salesOrders, trans);
		collectIds(invoices, trans);
		collectIds(estimates, trans);

		String exclude = "";
		String status = exclude;
		if (!(trans.isEmpty())) {
			status = status + "_id IN (";

			for (int i=0; i < trans.size(); i++) {
				Long tran = trans.get(i);
				if (i > 0) {
					status = status + ",";
				}
				status = status + tran;
			}

			status = status + ") ";
		}

		// With no ids collected the IN clause is dropped and every non-deleted status is returned,
		// not none. With ids 4 and 9 the clause becomes "_id IN (4,9)  and del!=1".
		String where = status + ((AppUtils.isNotBlank(status)) ? (" and ") : (exclude)) + "del" + "!=" + 1;

		c = getDatabase().query("status", 
				new String[] {"_id", "name", "probability", "category", "type"} 
				, where,
				null, 
				null, 
				null, 
				"category asc, name asc" );

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public Cursor queryPriceLevels(CompanySettings companySettings, boolean allowCustom) {
		Cursor c;

		// getUserId serves as the company id. Custom levels are left out unless allowCustom is
		// set, and system levels sort first.
		String where = "pl_company=" + companySettings.getUserId()
		+ " and del!=1";
		where += (!allowCustom) ? (" and pl_iscustom=0") : "";

		c = getDatabase().query("pricelevel"
				,new String[] {"_id"
						, "pl_desc"
						, "pl_name"
						, "pl_pct"
						, "issystem"
						, "pl_iscustom"
						, "pl_isbase"}
						,where, null, null, null, "issystem desc, pl_name asc"
		);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor queryItemLines(FilterCriteria a_filter, long companyId) {

		String[] itemFields = AppUtils.joinItemNames2(this, companyId).split(",");
		
		//	setup item columns
		String tranColumns = "";
		// Blank names are skipped, so an empty list (split of "" yields one empty element) or
		// doubled commas add no bare alias. For example, "color,size" becomes "i.color,i.size".
		for(int x = 0; itemFields != null && x < itemFields.length; x++) {
			
			String name = itemFields[x];
			if (AppUtils.isNotBlank(name)) {

				tranColumns = tranColumns + ((AppUtils.isNotBlank(tranColumns)) ? (",") : ("")) + "i." + name;
			}
		}		
		itemFields = AppUtils.buildItemNameList(this, companyId).split(",");

		//	setup transaction columns
		for(int x = 0; itemFields != null && x < itemFields.length; x++) {
			
			String name = itemFields[x];
			if (AppUtils.isNotBlank(name)) {

				tranColumns = tranColumns + ((AppUtils.isNotBlank(tranColumns)) ? (",") : ("")) + "t." + name;
			}
		}

		itemFields = AppUtils.joinRecordNames(this, companyId).split(",");

		//	setup customer columns
		for(int x = 0; itemFields != null && x < itemFields.length; x++) {
			
			String name = itemFields[x];
			if (AppUtils.isNotBlank(name)) {

				tranColumns = tranColumns + ((AppUtils.isNotBlank(tranColumns)) ? (",") : ("")) + "c." + name;
			}
		}

		itemFields = AppUtils.joinItemNames3(this, companyId).split(",");

		//	setup project columns
		for(int x = 0; itemFields != null && x < itemFields.length; x++) {
			
			String name = itemFields[x];
			if (AppUtils.isNotBlank(name)) {

				tranColumns = tranColumns + ((AppUtils.isNotBlank(tranColumns)) ? (",") : ("")) + "pr." + name;
			}
		}

		itemFields = AppUtils.joinItemNames(this, companyId).split(",");

		//	setup transaction line columns
		for(int x = 0; itemFields != null && x < itemFields.length; x++) {
			
			String name = itemFields[x];
			if (AppUtils.isNotBlank(name)) {

				tranColumns = tranColumns + ((AppUtils.isNotBlank(tranColumns)) ? (",") : ("")) + "tl." + name;
			}
		}

		String extensionColumns = tranColumns;
		
		String where = (buildFilter(a_filter, null, "t")); 
		where += (AppUtils.isNotBlank(where) ? (" and ") : (" ")) +  " t.trancompany=" + companyId + " "; 
		where += (AppUtils.isNotBlank(where) ? (" and ") : (" ")) +  " t.tranmemorize!=" + 1 + " "; 
		where += (AppUtils.isNotBlank(where) ? (" and ") : (" ")) +  " t.trantype not in ('" + "vendorbill" + "','"
				+ "itemreceipt" + "','" + "vendorpayment" + "','" + "purchaseorder" + "') ";
		where += (AppUtils.isNotBlank(where) ? (" and ") : (" ")) +  " t." + "del" + "!=" + 1;
		where += (AppUtils.isNotBlank(where) ? (" and ") : (" ")) +  " tl." + "del" + "!=" + 1;

		// add where statment for special devices
		boolean restrictEmployee = SyncDeviceMatcher.isSpecialDevice(context);
		// The filter uses alias e, which exists only when the employee join is added under the
		// same flag. Keep the two conditions together.
		if (restrictEmployee) {
			String empSid = SynchManager.getRoleEmail(context);
			where += " and e.emp_sid = " + (!AppUtils.isNotBlank(empSid) ? "-1" : empSid);
		}

		//	generate order by statement
		String orderBy = (a_filter != null) ? (a_filter.getOrderBy()) : "";
		// ORDER BY always ends with i._id desc, so it is never blank and the LIMIT added to it
		// always follows ORDER BY. With groupBy placed first, the tail reads e.g. " GROUP BY t._id
		// ORDER BY tnx_date, i._id desc  LIMIT 20".
		orderBy = ((AppUtils.isNotBlank(orderBy) ? (orderBy + "," ) : ("")) + " i._id desc ");

		// a_filter may be null. Then only the company, type and deletion filters apply, with no
		// grouping and no limit.
		String groupBy = (a_filter != null) ? (a_filter.getGroupBy()) : "";

		//define the lmit
		String limit = (a_filter != null) ? (a_filter.getLimit()) : "";

		orderBy = (AppUtils.isNotBlank(orderBy)) ? (" ORDER BY " + orderBy) : "";
		orderBy = orderBy + ((AppUtils.isNotBlank(limit)) ? (" LIMIT " + limit) : (""));
		groupBy = (AppUtils.isNotBlank(groupBy)) ? (" GROUP BY " + groupBy) : "";

		// The where clause is never blank after the company clause is added, so the status
		// exclusion is always joined with " and ". A null tax2amt counts as 0 in line_taxamt,
		// since adding null would make the sum null. item_type and item_taxable are null for
		// values the cases don't list.
		String sql = " select "
			+ " i.itemid as item_name, "
			+ " i._id as itemid, "
			+ " i._id as item_id, "
			+ " 'item' as itemtype, "
			+ " i.onhand as item_onhand, "
			+ " i.availableqty as item_availableqty, "
			+ " i.barcode as item_barcode, "
			+ " i.retailprice as item_price, "
			+ " i.description as item_description, "
			+ " cat.name as item_category, "
			+ "case when i.itemtype==0 then 'Non Inventory' "
			+ " when i.itemtype==1 then 'Inventory' " 
			+ " when i.itemtype==2 then 'Service' " 
			+ " when i.itemtype==4 then 'Shipping' " 
			+ " when i.itemtype==5 then 'Description' end" 
			+ " as item_type, "
			+ "case when i.istaxable==1 then 'Yes' " +
					"end as item_taxable, "
			+ " tl.itemcost as line_cost, "
			+ " (tl.amount - tl.itemcost) as line_profit, "
			+ " tl.quantity as line_quantity, "
			+ " tl.amount as line_amount, "
			+ " tl.grossamt as line_grossamt, "
			+ " tl.rate as line_rate, "
			+ " tl.taxrate as line_taxrate, "
			+ " tl.taxamt + coalesce(tl.tax2amt,0) as line_taxamt, "
			+ " tl.taxrate as line_taxrate, "
			+ " tl.tax2rate as line_tax2rate, "
			+ " tl.memo as line_memo, "
			+ " tl.discount as line_discount, "
			+ " tl.lineno as line_lineno, "
			+ " t.tranid as tnx_tranid, "
			+ " t.trantaxamt as tnx_taxamt, "
			+ " t.trandate as tnx_date, "
			+ " t.tranduedate as tnx_duedate, "
			+ " t.tranamount as tnx_amount, "
			+ " t.trandiscount as tnx_discount, "
			+ " t._id as tnx_id, "
			+ " s.name as tnx_status, "
			+ " s._id as tnx_statusid, "
			+ " t.trantype as tnx_type, "
			+ " t.tranmemo as tnx_memo, "
			+ " t.trantermdays as tnx_termdays, "
			+ " t.billaddress as tnx_billaddress, "
			+ " t.shipaddress as tnx_shipaddress, "
			+ " t.tranprocessed as tnx_processed, "
			+ " l.tranid as tnx_createdfrom, "
			+ " t.tranno as tnx_tranno, "
			+ " 'project' as projecttype, "
			+ " pr._id as pr_id, "
			+ " pr.pr_name, "
			+ " pr.pr_desc, "
			+ " pr.pr_entity, "
			+ " pr.pr_billto, "
			+ " pr.pr_shipto, "
			+ " pr.pr_contact, "
			+ " pr.pr_phone, "
			+ " pr.pr_email, "
			+ " ps.name as pr_statusname, "
			+ " pr.pr_startdate, "
			+ " pr.pr_enddate, "
			+ " pr.pr_company, "
			+ " 'customer' as customertype, "
			+ " c._id as cust_id, "
			+ " c.email as cust_email, "
			+ " c.phone as cust_phone, "
			+ " c.entitytype as cust_type, "
			+ " c.entityid as cust_name, "
			+ " c.istaxable as cust_taxable, "
			+ " c.addr1 as cust_addr1, "
			+ " c.addr2 as cust_addr2, "
			+ " c.city as cust_city, "
			+ " c.state as cust_state, "
			+ " c.country as cust_country, "
			+ " c.zip as cust_zip, "
			+ " c.billto as cust_billto "
			+ ((AppUtils.isNotBlank(extensionColumns)) ? ("," + extensionColumns) : (""))
			+ " from item i "


			//	restrict to own transactions based on specified device
			+ ((restrictEmployee) ? (" inner join employee e on t.cby = e.emp_sid ") : (""))

			+ " \tinner join transactionlines tl on i._id = tl.item "
			+ " \tinner join transactions t on tl.parent = t._id "
			+ "   left outer join transactions l on l._id = t.linkid "
			+ "   left outer join project pr on pr._id = t.tranproject " 
			+ "   left outer join status s on s._id = t.transtatus " 
			+ "   left outer join status ps on ps._id = pr.pr_status "  
			+ "   inner join entity c on t.entity = c._id "
			+ " \tleft outer join category cat on cat._id = i.category "
			+ ((AppUtils.isNotBlank(where)) ? (" where " + where + " and ") : (" where ")) + " t.transtatus not in (" + 1 + "," + 3 + ") "
			+ groupBy + orderBy;

		// Unlike most queries here, this cursor is returned before its first row, so callers must
		// move it.
		Cursor c = getDatabase().rawQuery(sql, null);

		return c;
	}

	private void updateTransactionStatus2(long companyId, double amount, long parent) {
		double balanceDue = computeOutstandingBalance(parent);
		int status;

		// A balance at or below zero gives status 39, a balance below the amount gives 38, and
		// anything else gives 37. With amount 100, a balance of 40 gives 38, a balance of 100 or
		// 120 gives 37, and 0 or -5 gives 39.
		if (balanceDue <= 0D) {

			status = getStatusId(companyId, 39);			
		} else if (balanceDue > 0D && balanceDue < amount) {

			status = getStatusId(companyId, 38);
		} else {

			status = getStatusId(companyId, 37);
		}

		// The row is rewritten with its own _id plus the new status and the user stamp.
		ContentValues values = new ContentValues();
		values.put("_id", Long.valueOf(parent));
		values.put("transtatus", Integer.valueOf(status));
		
		stampUser("transactions", values);

		// update the record
		getDatabase().update("transactions", values
				, "_id=" + parent, null);
	}

	private boolean isVendorBill(String type) {
		if ("vendorbill".equals(type)) {
			return true;
		}
		return false;
	}
	
	private void applyTaxFields (CompanySettings companySettings,
			ContentValues values) {

		String tran = values.getAsString("_id");
		// A blank _id marks a new record. Otherwise _id must be numeric text, since it is parsed
		// to read the stored transaction number.
		boolean newRecord = AppUtils.isBlank(tran);
		boolean isTaxable = true;
		String taxRate = "0";
		
		if (newRecord) {

			int taxType = companySettings.getTaxMode();
			String defaultRate = companySettings.getTaxRate();
			String tax2Rate = companySettings.getSignature();
			
			//	rates of a new record come from its entity; without tax or a
			//	taxable entity the second rate is zeroed
			if (taxType != 1) {

				String entityId = values.getAsString("entity");
				if (AppUtils.isNotBlank(entityId)) {
					Cursor entity = findTransaction(entityId, companySettings.getUserId());

					if (entity.moveToFirst()) {

						isTaxable = AppUtils.getBooleanColumn(entity, "istaxable");
						if (isTaxable) {
							String rate = AppUtils.getStringColumn(entity, "rate");
							// A taxable entity without its own rate falls back to the company
							// default rate.
							taxRate = (AppUtils.isNotBlank(rate)) ? (rate) : (defaultRate);			
						} else {
							tax2Rate  = "0";
						}
					} else {
						// An entity id with no matching row leaves isTaxable true but the first
						// rate at "0". The same holds when no entity id is given.
						tax2Rate = "0";
					}
				} else {
					tax2Rate = "0";
				}
			} else {
				// Tax mode 1 leaves a new record untaxed, with both rates "0".
				tax2Rate = "0";
				isTaxable = false;
			}

			//	for new records, need to override rates	
			values.put("trancompany", Long.valueOf(companySettings.getUserId()));
			values.put("trantaxable", Boolean.valueOf(isTaxable));
			values.put("trantaxrate", taxRate);
			values.put("trantax2rate", tax2Rate);
			values.put("trantaxinc", Boolean.valueOf(companySettings.isTaxInclusive()));

		} else {

			//	update tax type
			if (AppUtils.isNotBlank(values.getAsString("trantaxtype"))) {
				// getAsInteger gives null for text that is not a number, so a non-blank but
				// unparsable tax type changes nothing.
				Integer type = values.getAsInteger("trantaxtype");

				if (type != null) {
					int taxType = type.intValue();

					//	update rates and flags if needed
					if (1 == taxType) {
						values.put("trantaxrate", "0");
						values.put("trantax2rate",  "0");
						values.put("trantaxable", 0);
					}

					if (2 == taxType) {
						values.put("trantax2rate",  "0");
						values.put("trantaxable", 1);
					}

					if (3 == taxType || 4 == taxType) {
						values.put("trantaxable", 1);
					}
					
					taxRate = values.getAsString("trantaxrate");
					String tax2Rate = values.getAsString("trantax2rate");

					taxRate = (AppUtils.isBlank(taxRate)) ? ("0") : (taxRate);
					tax2Rate = (AppUtils.isBlank(tax2Rate)) ? ("0") : (tax2Rate);

					values.put("trantaxrate", taxRate);
					values.put("trantax2rate",  tax2Rate);
				}
			}

			//	renumber when the transaction number was changed
			String oldTranNo = getTransactionField(Long.valueOf(tran).longValue()
					, "tranno");

			String tranNo = values.getAsString("tranno");

			// An absent tranno, or one equal to the stored value, keeps the current numbering. A
			// changed one must be numeric, values must also carry trancompany and trantype, and
			// both tranid and tranno are replaced by the formatter's result.
			if (tranNo != null && !(tranNo.equals(oldTranNo))) {
				long compId = values.getAsLong("trancompany");
				SequenceFormatter formatter = 
					getTransactionNumbering(values.getAsString("trantype"), compId);

				String newNumbering = formatter.formatNext(Long.valueOf(tranNo), false, false, false);
				long newTranNo = formatter.nextValue(Long.valueOf(tranNo), false);

				//	set the values
				values.put("tranid", newNumbering);
				values.put("tranno", Long.valueOf(newTranNo));
			}

		}

		// Due date and user stamp apply to new and existing records alike, after every other field
		// is set.
		computeDueDate(values);
		
		stampUser("transactions", values);
	}

	public boolean deleteTransaction(CompanySettings companySettings, long tran) {
		
		boolean success = false;
		
		try {
			
			getDatabase().beginTransaction();

			Cursor transCursor = queryTransactionDetails(tran);
			
			String type = transCursor.getString(transCursor.getColumnIndex("trantype"));
			
			//	invoices and cash sales may be locked against deletion
			if (!SyncDeviceMatcher.isOtherDevice(context) && companySettings.getBooleanSetting("co_tran_nodelete", false)
					&& (isInvoice(type) || isCashSale(type))) {
			
				// Only invoices and cash sales are locked, and only when co_tran_nodelete is set
				// and isOtherDevice is false. Returning here still runs endTransaction without
				// setTransactionSuccessful, so nothing is committed.
				return false;			
			}
	
			//	update the status of transaction lines
			if (isEstimate(type) || isInvoice(type) || isCashSale(type) || isSalesOrder(type)
					|| isPurchaseOrder(type) || isItemReceipt(type) || isVendorBill(type)) {
	
				// Types outside the seven listed skip line updates and unlinking.
				long companyId = companySettings.getUserId();
				
				updateTransactionLines(companyId, tran, type);
				unlinkRecords(tran);
				
				// Vendor payments are unlinked only for purchase orders.
				if (isPurchaseOrder(type)) {
					
					unlinkVendorPayments(tran);
				}
			}
			
			// Copied before the row is marked deleted or removed below, because the balance
			// adjustment at the end needs the type, link and amount the row had.
			ContentValues tranBefore = new ContentValues();  // Used for tracking original values prior to delete		
			tranBefore.put("_id", Long.valueOf(transCursor.getLong(transCursor.getColumnIndex("_id"))));
			tranBefore.put("trantype", transCursor.getString(transCursor.getColumnIndex("trantype")));
			tranBefore.put("linkid", Long.valueOf(transCursor.getLong(transCursor.getColumnIndex("linkid"))));
			tranBefore.put("linktype", transCursor.getString(transCursor.getColumnIndex("linktype")));
			tranBefore.put("tranamount", Double.valueOf(transCursor.getDouble(transCursor.getColumnIndex("tranamount"))));
			
			//	detach any other records
			detachNotes(tran, type);
			
			// ...and memorized transaction log entries
			clearMemorizeLog(tran, type);
			
			//	delete the record
			ContentValues deleteRow = loadValues("transactions");
			// Marks the row deleted. success reflects only this update, not the hard delete of a
			// never-synced row that follows.
			int rows = getDatabase().update("transactions"
					, deleteRow, "_id=" + tran , null);
			
			if (rows > 0) {
				
				success = true;
			}
			
			// Remove the row outright if it was never synced
			getDatabase().delete("transactions"
					, "_id=" + tran + " and tran_sid is null", null);
			
			//	recompute balance
			adjustBalancesForTransaction(companySettings, tranBefore);
			
			getDatabase().setTransactionSuccessful();
		} finally {

			getDatabase().endTransaction();
		}
		
		return success;
	}

	public int updateEmailTemplate (long emailTranKey) {    	
		ContentValues deleteRow = loadValues("emailtemplate");

		// The soft delete comes first. The returned count is from this update only, and the hard
		// delete of a never-synced template is not counted.
		int rows = getDatabase().update("emailtemplate", deleteRow,
				"_id=" + emailTranKey , null);

		// Attempt delete in case the template was never sent to server
		getDatabase().delete("emailtemplate", "_id=" + emailTranKey + " and et_sid is null", null);		

		return rows;
	}

	public Cursor queryCompanies() {
		Cursor c;

		// Tax codes are left-joined, so companies with no tax code still appear. co._id is
		// qualified because taxcode also has _id. The default company sorts first, and the cursor
		// is not moved to its first row.
		c = getDatabase().query(
				"company co  left outer join taxcode t1 on t1._id = co.co_tax_1 left outer join taxcode t2 on t2._id = co.co_tax_2",
				new String[] {"co._id"
						, "co_address"
						, "co_currency"
						, "co_locale"
						, "co_email"
						, "co_isdefault"
						, "co_lglocal"
						, "co_lglocalheight"
						, "co_lglocalwidth"
						, "co_lgurl"
						, "co_lgurlheight"
						, "co_lgurlwidth"
						, "co_name"
						, "co_pp_bussid"
						, "co_pp_btnurl"
						, "co_pp_country"
						, "co_pp_currency"
						, "co_pp_paynow"
						, "co_phone"
						, "co_slogan"
						, "co_sid"
						, "co_website"
						, "t1.name as TAX1_NAME"
						, "t2.name as TAX2_NAME"
						, "t1.rate as TAX1_RATE"
						, "t2.rate as TAX2_RATE"
						, "t1._id as TAX1"
						, "t2._id as TAX2"
						, "co_tax_type"} , 
						"co.del!=1", null, null, null, "co_isdefault desc, co_name asc");
		return c;
	}

	public long findMemorizeId(long id) {

		long memId = 0L;

		Cursor c = getDatabase().query(
				"memorize",new String[]
		        {"_id"
		        , "mem_action"
		        , "mem_co"
		        , "mem_freq"
		        , "mem_name"
		        , "mem_nextdate"
		        , "mem_remainingno"
		        , "mem_refid"
		        , "mem_reftype"
		        , "mem_status"},
		        "mem_refid=" + id + " and del!=1",
		        null, null, null, null);

		// 0 when nothing references id. With several matches, the first row's id is taken.
		if (c.moveToFirst()) {
			memId = AppUtils.getLongColumn(c, "_id");
		}

		return memId;
	}

	public Cursor queryAllTransactions(CompanySettings companySettings) {
		return searchPayMethods(companySettings, (String) null);
	}

	public Cursor queryTransactionLines(long tranLineId, long companyId) {

		ArrayList<String> cols = new ArrayList<String>();

		// append custom columns
		ArrayList<OptionItem> dynamic = listClosedTransactions(companyId);
		// Columns named by listClosedTransactions labels come before the fixed ones.
		for (int i = 0; i < dynamic.size(); i++) {
			OptionItem item = dynamic.get(i);
			cols.add(item.getLabel());
		}

		// The unqualified names in this list must exist in only one joined table, or SQLite
		// rejects them as ambiguous. _id is therefore taken explicitly from transactionlines.
		cols.add("transactionlines._id as TRANLINE_ID");
		cols.add("transactionlines._id as _id");
		cols.add("item._id as ITEM_ID");
		cols.add("taxrate");

		cols.add("itemid");
		cols.add("description");
		cols.add("itemtype");
		cols.add("itemtaxcode");
		cols.add("istaxable");
		cols.add("purchaseprice");

		cols.add("purchasedesc");
		cols.add("pricingunit");
		cols.add("pl_name");
		cols.add("pl_pct");
		cols.add("onhand");
		cols.add("availableqty");
		cols.add("istaxable");

		cols.add("trancompany");
		cols.add("trantype");
		cols.add("amount");
		cols.add("item");
		cols.add("itemcost");

		cols.add("discount");
		cols.add("discountpct");
		cols.add("discountrate");		       
		cols.add("grossamt");

		cols.add("memo");
		cols.add("quantity");
		cols.add("parent");
		cols.add("lineno");
		cols.add("rate");

		cols.add("taxamt");
		cols.add("taxrate");
		cols.add("tax2amt");
		cols.add("tax2rate");

		cols.add("itemprice");
		cols.add("itempricepct");
		
		// Build table clause
		String tableClause = "transactionlines INNER JOIN transactions ON (transactions._id=transactionlines.parent)"
				+ " INNER JOIN item ON (item._id=transactionlines.item)"
				+ " LEFT OUTER JOIN pricelevel pl ON (transactionlines.itemprice=pl._id) ";
		
		// Build name clause
		String name = "transactionlines._id=" + tranLineId;		

		// The price level is left-joined, so lines without one are still returned with null
		// pl_name and pl_pct.
		Cursor c = getDatabase().query(tableClause
				, cols.toArray(new String[cols.size()]),
				name,
				null, null, null, null);

		c.moveToFirst();

		return c;
	}

	public Cursor queryMemorize(long tran) {
		Cursor c;
		String where = "_id=" + tran + " and del!=1";

		c = getDatabase().query("memorize"
				,new String[] {"_id"
						, "mem_action"
						, "mem_co"
						, "mem_freq"
						, "mem_name"
						, "mem_nextdate"
						, "mem_remainingno"
						, "mem_refid"
						, "mem_reftype"
						, "mem_status"}
						,where, null, null, null, null
						);
		// Not moved to the first row, unlike queryTerms.
		return c;
	}
	
	public Cursor queryTerms(long companyID, int days) {

		Cursor c = getDatabase().query(
				"terms", 
				new String[] {"_id", "t_desc", "t_days",
				"t_name"}, 
				"t_co=" + companyID + " and " +
				"t_days=" + days + " and del!=1",
				null, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public boolean hasName(long parent, String name, String tranNo) {
		return setPref(parent, name, tranNo, false);
	}

	public long getDefaultCompanyId() {
		long companyId = 0L;

		Cursor c = getDatabase().query("company",
				new String[] {"_id"},
				"co_isdefault=1 and del!=1",
				null, null, null, null);

		// 0 when no default company exists. With more than one, the first row returned wins.
		if (c.moveToFirst()) {
			companyId = AppUtils.getLongColumn(c, "_id");
		}

		c.close();

		return companyId;
	}

	public boolean savePreference(long parent, String tranNo) {

		boolean changed = false;

		String where = "p_key=? and p_group=? and p_co=" + parent + " and p_reftype='company'";
		// Key and group are bound as arguments, and the group constant is passed in its string
		// form.
		String[] whereArgs = new String[] {tranNo, String.valueOf(PreferenceSettings.GROUP)};

		ContentValues update = loadValues("prefs");
		int rows = getDatabase().update("prefs", update, where, whereArgs);

		// Rows never synced (null p_sid) are removed outright after being marked. changed reflects
		// only the update.
		getDatabase().delete("prefs", where + " and p_sid is null", whereArgs);

		if (rows > 0) {
			changed = true;
		}

		return changed;
	}

	private boolean isCashSale(String type) {
		if ("cashsale".equals(type)) {
			return true;
		}

		return false;
	}

}
