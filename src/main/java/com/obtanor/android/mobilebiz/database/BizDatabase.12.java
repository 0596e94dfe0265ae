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
import com.obtanor.android.mobilebiz.ui.ItemReportFilter;

public class BizDatabase implements Serializable {

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;

	private SharedPreferences mPrefs;

    /**
     * Adds the transaction rows changed after startDate to the export array.
     * When no writer is given, the row count is added to amount, which is returned.
     */
    private long collectTransactions(long startDate, HashMap<String, String> mRules, 
    		long amount, JSONArray mArray, FileWriter writer, 
    		ArrayList<Long> currentList) {
    	/*
    	 * custom body columns in use by the given companies
    	 */
    	
    	ArrayList<String> applicableList = new ArrayList<String>();
    	for (int i=0; i < currentList.size(); i++) {
    		long companyId = (Long) currentList.get(i);
    		ArrayList<OptionItem> list = listPendingTransactions(companyId);
    		for (OptionItem inner: list) {
    			applicableList.add( inner.getLabel() );
    		}
    	}
    	
    	/*
    	 *  Extract and filter columns
    	 */
    	Cursor cursorTmp = getDatabase().rawQuery("select * from transactions limit 1", null);
    	String cols[] = cursorTmp.getColumnNames();
    	ArrayList<String> listSelect = new ArrayList<String>();
    	for (int i = 0; i < cols.length; i++) {
    		String c = cols[i];
    		if ( !c.startsWith("custbody") ) {
        		listSelect.add("t." + cols[i]);
    		}
    		else {
    			// custom col
    			if ( applicableList.contains(c) ) {
            		listSelect.add("t." + cols[i]);
    			}
    		}
    	}
    	cursorTmp.close();
    	

    	/*
    	 *  Append relationships and select
    	 */
    	listSelect.add("e.entityid as customer_name");
    	listSelect.add("e.datecreated as customer_cdate");
    	listSelect.add("e.entity_sid as customer_sid");
    	
    	listSelect.add("te.t_name as term_name");
    	listSelect.add("te.datecreated as term_cdate");
    	listSelect.add("te.t_sid as term_sid");

    	listSelect.add("p.name as pay_name");
    	listSelect.add("p.datecreated as pay_cdate");
    	listSelect.add("p.pay_sid as pay_sid");

    	listSelect.add("pr.pr_name as pr_name");
    	listSelect.add("pr.datecreated as pr_cdate");
    	listSelect.add("pr.pr_sid as pr_sid");
    	
    	listSelect.add("s.name as stat_name");
    	listSelect.add("s.category as stat_category");
    	listSelect.add("s.type as stat_type");
    	listSelect.add("s.stat_sid as stat_sid");
    	
    	listSelect.add("c.co_name as co_name");
    	listSelect.add("c.co_sid as co_sid");
    	
    	listSelect.add("l.tranid as tnx_link");
    	listSelect.add("l.datecreated as tnx_cdate");
    	listSelect.add("l.tran_sid as tnx_sid");
    	
    	
    	Cursor mCursor = getDatabase().query(
    			"transactions t " + 
    			" inner join company c on c._id=t.trancompany" + 
    			" inner join entity e on e._id=t.entity" +
    			" left outer join terms te on te._id=t.tranterms" + 
    			" left outer join paymethod p on p._id=t.paymethod" +
    			" left outer join project pr on pr._id=t.tranproject" +
    			" left outer join status s on s._id=t.transtatus" +
    			" left outer join transactions l on l._id=t.linkid" +
    			"", 
    			listSelect.toArray(new String[listSelect.size()]), 
    			"t.lastupdated>" + startDate + " and (" +
    			" t.tranno not null or t.tranno='' " +
    			")", 
    			null, null, null, "t._id asc");
    	
    	if ( writer == null ) {
    		amount = com.obtanor.android.mobilebiz.synch.SynchManager.cursorCountPlus(mCursor, amount);
    	}

    	JSONObject mJson = buildAssociatedJson(
    			"transactions", 
    			mCursor, 
    			new String[] {
    					"linkid",
    					"entity",
    					"trancompany",
    					"tranterms",
    					"paymethod",
    					"tranproject",
    					"transtatus"
    			},
    			new String[] {
    					"tnx_link,tnx_cdate|tnx_sid",
    					"customer_name,customer_cdate|customer_sid",
    					"co_name|co_sid", 
    					"term_name,term_cdate|term_sid",
    					"pay_name,pay_cdate|pay_sid",
    					"pr_name,pr_cdate|pr_sid",
    					"stat_name,stat_category,stat_type|stat_sid",
    			},
    			new String[] {
    					null,
    					null,
    					null,
    					null,
    					null,
    					null,
    					"name,category,type"
    			},
    			mRules
    			);
    	
    	if (mJson != null) {
    		mArray.put(mJson);
    	}
    	
		applicableList.clear();
		listSelect.clear();

    	mCursor.close();
    	
    	return amount;
    	
    }

	public long insertPaymentMethod(ContentValues values, CompanySettings cset) {
		// payment methods belong to a company
		values.put("paycompany", cset.getUserId());

		stampUser("paymethod", values);
		return getDatabase().insert("paymethod", null, values);
	}


    public Cursor getVendorPayments(long companyId, final long vendorId) {
    	// non-deleted payments of the given company to this vendor
    	String sql = "PAYMENT.entity=" + vendorId + " and PAYMENT.trantype='vendorpayment'";
    	sql += " and PAYMENT.trancompany=" + companyId;
    	sql += " and PAYMENT.del!=1";
    	
    	boolean isSpecial = SyncDeviceMatcher.isSpecialDevice(mCtx);
    	if (isSpecial) {
    		String roleEmail = SynchManager.getRoleEmail(mCtx);
    		sql += " and e.emp_sid = " + 
    			(AppUtils.isNotBlank(roleEmail) ? roleEmail : "-1");
    	}
    	
    	String table = 
        		"transactions PAYMENT" +
        		" LEFT OUTER JOIN paymethod ON (paymethod._id=PAYMENT.paymethod) " + 
        		" LEFT OUTER JOIN transactions TNX ON (PAYMENT.linkid= TNX._id) " + 
        		(isSpecial ? " inner join employee e on TNX.cby = e.emp_sid " : "");

    	String[] columns = new String[] {"PAYMENT._id as _id", "TNX.tranid as TNX_TRANID", "TNX._id as TNX_ID",
      			"paymethod._id as PAYMETHOD_ID", "paymethod.name", "PAYMENT.trandate", "PAYMENT.tranmemo", "PAYMENT.tranamount"};
    	
    	Cursor mCursor = getDatabase().query(
    			table, 
    			columns, 
    			sql, 
    			null, null, null, "PAYMENT.trandate desc ");
    	
    	mCursor.moveToFirst();
    	
    	return mCursor;
    }

	public long countCustomerPayments(FilterCriteria filterCriteria, long am) {
    	long count = 0;
        try {
        	String itemList = AppUtils.buildItemNameList(this, am);
    		String mColsSelect = "";
            
            for(String item : itemList.split(",")) {
            	if (AppUtils.isNotBlank(item)) mColsSelect += (AppUtils.isNotBlank(mColsSelect) ? "," : "") + "t." + item; 
            }

        	
            String filterW = buildWhereClause(filterCriteria, null, "t", ".", null);
            
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " p.trantype='customerpayment' ";
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " t.tranmemorize!=" + 1 + " ";
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " t.trancompany = " + am;
        	
        	// purchase side transaction types are excluded
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " t.trantype not in ('" + 
        			"vendorbill" + "','" + 
        			"itemreceipt" + "','" + 
        			"vendorpayment" + "','" + 
        			"purchaseorder" + "') ";

        	filterW += (!AppUtils.isNotBlank(filterW) ? " " : " and ") +
        			" t.del!=" + 1 + " ";

        	
            boolean isSpecial = SyncDeviceMatcher.isSpecialDevice(mCtx);
            if (isSpecial) {
            	String roleEmail = SynchManager.getRoleEmail(mCtx);
                filterW += " and emp.emp_sid = " + 
            		(AppUtils.isNotBlank(roleEmail) ? roleEmail : "-1");
            }

        	String sort = filterCriteria.getSort();
            	
        	String sortExp = AppUtils.isNotBlank(sort) ? " order by " + sort : "";
    
        	String sql = " select" +
        			"    e.entityid as customer," + 
        			"    p.trandate as paydate," +
        			"    p.tranamount as payamount," +
        			"    p.tranmemo as paymemo," +
        			"    e._id as customerid," + 
        			"    (case when e.iscustomer==1 then 'customer' else '' end) as entitytype," +
        			"    t.tranid as tnxtranid," +
        			"    t.trantype as tnxtype," +
        			"    t._id as tnxid," +
        			"    s.name as tnxstatus, " +
        			"    pm.name as paymethod  " +
        			( AppUtils.isNotBlank(mColsSelect) ? "," + mColsSelect : "") +
        			" from transactions p " + 
        			"    inner join entity e on e._id=p.entity" +
        			"    inner join transactions t on t._id=p.linkid" +
        			"    inner join status s on s._id=t.transtatus" +
        			"    inner join paymethod pm on pm._id=p.paymethod " +
        			(isSpecial ? " inner join employee emp on t.cby = emp.emp_sid " : "") +
        			( AppUtils.isNotBlank(filterW) ? " where " + filterW : "") +
        			sortExp +
        	"";

        	sql = "select count(*) as totalrecords from (" + sql + ")";        	
        	Cursor cursor = getDatabase().rawQuery(sql, null);
        	if ( cursor.moveToFirst() ) {
        		count = AppUtils.getLongColumn(cursor, "totalrecords");
            }            
        	cursor.close();
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        
        return count;
    }

	public boolean deletePaymentMethod(long id, boolean forceDelete) throws NotFoundException {
		boolean removed = true;
		
		
		if (!forceDelete) {
			// first make sure there are no transactions that are using this
			Cursor mCs = getDatabase().query("transactions", new String[] {  }, 
					"paymethod=" + id + " and del!=1", 
					null, null, null, null);

			if (mCs.moveToNext() && mCs.getLong(0) > 0) {
				throw new NotFoundException();
			}
		}

        try {
            getDatabase().beginTransaction();
	      	removed = getDatabase().update("paymethod", loadValues("paymethod"), "_id=" + id, 
		        		null) > 0;
	      	
	      	/* rows that were never synchronised are removed outright */
	      	getDatabase().delete("paymethod", 
	      			"_id=" + id + " and pay_sid is null", null);
	      	
            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }
        
        return removed;
    }

	public long findTaxCodeId(long companyId, String externalId, String externalIdType) {
		Cursor mCs = getDatabase().query("taxcode", new String[] { "_id" }, 
    			"taxcompany=" + companyId + " and " + 
    			"tax_extid=? and tax_exttype=? and " + 
    			"del!=1", 
    			new String[] { externalId, externalIdType }, null, null, null);
		
		long id = 0;
		if ( mCs.moveToFirst() ) {
			id = AppUtils.getLongColumn(mCs, "_id");
        }
		mCs.close();
		
		return id;
	}

	public long findItemId(long companyId, String externalId, String externalIdType) {
		Cursor mCs = getDatabase().query("item", new String[] { "_id" }, 
    			"itemcompany=" + companyId + " and " + 
    			"item_externalid=? and item_externalid_type=? and " + 
    			"del!=1", 
    			new String[] { externalId, externalIdType }, null, null, null);
		
		long id = 0;
		if ( mCs.moveToFirst() ) {
			id = AppUtils.getLongColumn(mCs, "_id");
        }
		mCs.close();
		
		return id;
	}

	private long findByName(long companyId, String itemName) {
		long id = countItems(new ItemReportFilter(itemName), companyId);
		return id;
	}

	private long addEmailTemplates(long lastSyncDate, HashMap<String, String> mRules, long amount, 
			JSONArray mArray, FileWriter writer) {
    	Cursor mCursor = getDatabase().query(
    			"emailtemplate p" + 
    			" left outer join company c on c._id=p.et_company", 
    			new String[] { "p.*", 
    					"c.co_name" + " as " + "co_name",
    					"c.co_sid" + " as " + "co_sid",
    			},
    			"p.lastupdated>" + lastSyncDate, null, null, null, "_id asc");
    	
    	if ( writer == null ) {
    		amount = com.obtanor.android.mobilebiz.synch.SynchManager.cursorCountPlus(mCursor, amount);
    	}
    	
    	JSONObject mJson = cursorToJson("emailtemplate", mCursor, new String[] {
    			"et_company"
    		},
    		new String[] {
    			"co_name|co_sid"
    		},
    		mRules);
    	
    	if (mJson != null) {
    		mArray.put(mJson);
    	}
    	
    	return amount;
	}

	private long addTerms(long lastSyncDate, HashMap<String, String> mRules, long amount, 
			JSONArray mArray, FileWriter writer) {
    	Cursor mCursor = getDatabase().query(
    			"terms p" + 
    			" left outer join company c on c._id=p.t_co", 
    			new String[] { "p.*", 
    					"c.co_name" + " as " + "co_name",
    					"c.co_sid" + " as " + "co_sid",
    			},
    			"p.lastupdated>" + lastSyncDate, null, null, null, "_id asc");
    	
    	if ( writer == null ) {
    		amount = com.obtanor.android.mobilebiz.synch.SynchManager.cursorCountPlus(mCursor, amount);
    	}
    	
    	JSONObject mJson = cursorToJson("terms", mCursor, new String[] {
    			"t_co"
    		},
    		new String[] {
    			"co_name|co_sid"
    		},
    		mRules);
    	
    	if (mJson != null) {
    		mArray.put(mJson);
    	}
    	
    	return amount;
	}


	public long insertEmployee(ContentValues values) {
		stampUser("employee", values);
		return getDatabase().insert("employee", null, values);
	}

	public boolean updateEmployee(long empId, ContentValues values) {
		values.put("_id", empId);
		stampUser("employee", values);
		return getDatabase().update("employee", values, "_id=" + empId, null) > 0;
	}

    /**
     * Adds the transaction line rows changed after startDate to the export array.
     * When no writer is given, the row count is added to amount, which is returned.
     */
    private long addTransactionLines(long startDate, HashMap<String, String> mRules, 
    		long amount, JSONArray mArray, FileWriter writer, 
    		ArrayList<Long> currentList) {
    	/*
    	 * custom line columns in use by the given companies
    	 */
    	
    	ArrayList<String> applicableList = new ArrayList<String>();
    	for (int i=0; i < currentList.size(); i++) {
    		long companyId = (Long) currentList.get(i);
    		ArrayList<OptionItem> list = listClosedTransactions(companyId);
    		for (OptionItem inner: list) {
    			applicableList.add( inner.getLabel() );
    		}
    	}
    	
    	/*
    	 *  Extract and filter columns
    	 */
    	Cursor cursorTmp = getDatabase().rawQuery("select * from " + "transactionlines" + " limit 1", null);
    	String cols[] = cursorTmp.getColumnNames();
    	ArrayList<String> listSelect = new ArrayList<String>();
    	for (int i = 0; i < cols.length; i++) {
    		String c = cols[i];
    		if ( !c.startsWith("custcol") ) {
        		listSelect.add("tl." + cols[i]);
    		}
    		else {
    			// custom col
    			if ( applicableList.contains(c) ) {
            		listSelect.add("tl." + cols[i]);
    			}
    		}
    	}
    	cursorTmp.close();
    	

    	/*
    	 *  Append relationships and select
    	 */
    	listSelect.add("t.tranid as parent_tranid");
    	listSelect.add("t.datecreated as parent_cdate");
    	listSelect.add("t.tran_sid as parent_sid");
    	
    	listSelect.add("p.name as pay_name");
    	listSelect.add("p.datecreated as pay_cdate");
    	listSelect.add("p.pay_sid as pay_sid");

    	listSelect.add("pl.pl_name as pl_name");
    	listSelect.add("pl.datecreated as pl_cdate");
    	listSelect.add("pl.pl_sid as pl_sid");
    	
    	listSelect.add("s.name as stat_name");
    	listSelect.add("s.category as stat_category");
    	listSelect.add("s.type as stat_type");
    	listSelect.add("s.stat_sid as stat_sid");
    	
    	listSelect.add("c.co_name as co_name");
    	listSelect.add("c.co_sid as co_sid");
    	
    	listSelect.add("i.itemid as item_name");
    	listSelect.add("i.datecreated as item_cdate");
    	listSelect.add("i.item_sid as item_sid");
    	
    	listSelect.add("l.tranid as link_tranid");
    	listSelect.add("l.datecreated as link_cdate");
    	listSelect.add("l.tran_sid as link_sid");
    	
    	Cursor mCursor = getDatabase().query(
    			"transactionlines" + " tl " + 
    			" inner join " + "transactions" + " t on t._id=tl.parent" + 
    			" inner join company c on c._id=tl.linecompany" +
    			" inner join " + "item" + " i on i._id=tl.item" +
    			" left outer join paymethod p on p._id=tl.linepaymethod" +
    			" left outer join status s on s._id=tl.linestatus" +
    			" left outer join pricelevel pl on pl._id=tl.itemprice" +
    			" left outer join transactions l on l._id=tl.linelinkid" +
    			"", 
    			listSelect.toArray(new String[listSelect.size()]), 
    			"tl.lastupdated>" + startDate, 
    			null, null, null, "tl._id asc");
    	
    	if ( writer == null ) {
    		amount = com.obtanor.android.mobilebiz.synch.SynchManager.cursorCountPlus(mCursor, amount);
    	}

    	JSONObject mJson = buildAssociatedJson(
    			"transactionlines", 
    			mCursor, 
    			new String[] {
    					"item",
    					"linelinkid",
    					"parent",
    					"linecompany",
    					"linepaymethod",
    					"itemprice",
    					"linestatus"
    			},
    			new String[] {
    					"item_name,item_cdate|item_sid",
    					"link_tranid,link_cdate|link_sid",
    					"parent_tranid,parent_cdate|parent_sid",
    					"co_name|co_sid", 
    					"pay_name,pay_cdate|pay_sid",
    					"pl_name,pl_cdate|pl_sid",
    					"stat_name,stat_category,stat_type|stat_sid",
    			},
    			new String[] {
    					null,
    					null,
    					null,
    					null,
    					null,
    					null,
    					"name,category,type"
    			},
    			mRules
    			);
    	
    	if (mJson != null) {
    		mArray.put(mJson);
    	}
    	
		applicableList.clear();
		listSelect.clear();

    	mCursor.close();
    	
    	return amount;
    }


    
    public Cursor getCustomerTransactions(FilterCriteria filterCriteria, long am) {
    	
    	Cursor cursor = null;
        try {
        	
        	
        	String itemList = AppUtils.buildItemNameList(this, am);
    		String mColsSelect = "";
            
            // for payments the custom columns are taken from the linked transaction
            for(String item : itemList.split(",")) {
            	if (AppUtils.isNotBlank(item)) mColsSelect += (AppUtils.isNotBlank(mColsSelect) ? "," : "")  + 
            			" (case when t.trantype in ('customerpayment') then l.TNX else t.TNX end) as TNX "
            			.replaceAll("TNX", item);
            }
            

        	Map<String, String> mFilterColumnsMap = new HashMap<String, String>();
        	mFilterColumnsMap.put("transtatus", "tnxstatusid");
        	mFilterColumnsMap.put("trantype", "tnxtype");
        	mFilterColumnsMap.put("entity", "customerid");
        	mFilterColumnsMap.put("tranprocessed", "tnxprocessed");
        	mFilterColumnsMap.put("trandate", "tnxdate");
        	mFilterColumnsMap.put("tranduedate", "tnxduedate");
        	
        	String filterW = buildFilterWithColumns(filterCriteria, null, null, null, mFilterColumnsMap);
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " t.tranmemorize!=" + 1 + " ";
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " t.trancompany = " + am;
        	
        	// purchase side transaction types are excluded
        	filterW += (AppUtils.isNotBlank(filterW) ? " and " : " ") + " t.trantype not in ('" + 
        			"vendorbill" + "','" + 
        			"itemreceipt" + "','" + 
        			"vendorpayment" + "','" + 
        			"purchaseorder" + "') ";


        	filterW += (!AppUtils.isNotBlank(filterW) ? " " : " and ") +
        			" t.del!=" + 1;

        	
            boolean isSpecial = SyncDeviceMatcher.isSpecialDevice(mCtx);
            if (isSpecial) {
            	String roleEmail = SynchManager.getRoleEmail(mCtx);
                filterW += " and e.emp_sid = " + 
                		(AppUtils.isNotBlank(roleEmail) ? roleEmail : "-1");
            }
        	
        	String sort = filterCriteria.getSort();
        	sort = (AppUtils.isNotBlank(sort) ? sort + "," : "") + " t._id desc ";
        	String sortExp = AppUtils.isNotBlank(sort) ? " order by " + sort : "";

        	String limit = "";
        	if (filterCriteria != null) limit = filterCriteria.getLimit();
        	if(AppUtils.isNotBlank(limit)) {
        		sortExp += " LIMIT " + limit;
        	}        	
        	
        	String sql = " select" +
        			"    en.entityid as customer," + 
        			"    en._id as customer_id," + 
        			"    'project' as projtype," + 
        			"    en._id as customerid," +
        			"    (case when en.iscustomer==1 then 'customer' else '' end) as entitytype," + 
        			"    strftime('%Y-%m',t.trandate) as month," + 
        			"    (case when t.trantype in ('customerpayment') then l.tranid else t.tranid end) as tnxtranid," +
        			"    (case when t.trantype in ('customerpayment') then l.trantaxamt else t.trantaxamt end) as tnxtaxamt," +
        			"    (case when t.trantype in ('customerpayment') then l.trantax2amt else t.trantax2amt end) as tnxtax2amt," +
        			"    (case when t.trantype in ('customerpayment') then l.trandate else t.trandate end) as tnxdate," +
        			"    (case when t.trantype in ('customerpayment') then l.tranduedate else t.tranduedate end) as tnxduedate," +
        			"    (case when t.trantype in ('customerpayment') then l.tranamount else t.tranamount end) as tnxamount," + 
        			"    (case when t.trantype in ('customerpayment') then l.trandiscount else t.trandiscount end) as tnxdiscount," +
        			"    (case when t.trantype in ('customerpayment') then l._id else t._id end) as tnxid," +
        			"    (case when t.trantype in ('customerpayment') then sp.name else s.name end) as tnxstatus," +
        			"    (case when t.trantype in ('customerpayment') then sp._id else s._id end) as tnxstatusid," +
        			"    (case when t.trantype in ('customerpayment') then l.trantype else t.trantype end) as tnxtype," + 
        			"    (case when t.trantype in ('customerpayment') then l.tranmemo else t.tranmemo end) as tnxmemo," + 
        			"    (case when t.trantype in ('customerpayment') then l.trantermdays else t.trantermdays end) as tnxtermdays," + 
        			"    (case when t.trantype in ('customerpayment') then l.billaddress else t.billaddress end) as tnxbilladdress," + 
        			"    (case when t.trantype in ('customerpayment') then l.tranprocessed else t.tranprocessed end) as tnxprocessed, " +
        			"\t(case when t.trantype in ('customerpayment') then lp.tranid else l.tranid end) as tnxcreatedfrom," +
        			"    (case when t.trantype in ('customerpayment') then l.linkid else lp.linkid end) as tnxlinkid," + 
        			"    (case when t.trantype in ('customerpayment') then l.linktype else lp.linktype end) as tnxlinktype," + 
        			"    (case when t.trantype in ('customerpayment') then l.tranid else t.tranid end) as number," +
        			"    (case when t.trantype in ('customerpayment') then ppr._id else pr._id end) as projectid," +
        			"    (case when t.trantype in ('customerpayment') then ppr.pr_name else pr.pr_name end) as project," +
        			"    sum(case when t.trantype in ('customerpayment') then t.tranamount else 0 end) as tnxpaid," + 
        			"    (case when t.trantype in ('estimate', 'salesorder')  " +
        			"    then 0  " +
        			"    else (case when t.trantype in ('customerpayment') then ROUND(l.tranamount,2) else ROUND(t.tranamount,2) end) - sum(case when t.trantype in ('customerpayment') then ROUND(t.tranamount,2) else 0 end)  " +
        			"    end " + 
        			"    ) " +
        			"   as tnxbalance " +
        			( AppUtils.isNotBlank(mColsSelect) ? "," + mColsSelect : "") +
        			" from " + "transactions" + " t  " + 
        			" left outer join " + "transactions" + " l on l._id = t.linkid  " +
        			" left outer join " + "transactions" + " lp on lp._id = l.linkid  " +
        			" left outer join " + "project" + " pr on pr._id = t.tranproject  " +
            		" left outer join " + "project" + " ppr on ppr._id = l.tranproject  " +

            		" left outer join " + "status" + " s on s._id = t.transtatus  " +
        			" left outer join " + "status" + " sp on sp._id = l.transtatus  " + 
        			" inner join entity en on t.entity = en._id " +
        			
        			(isSpecial ? " inner join employee e on t.cby = e.emp_sid " : "") +
        			( AppUtils.isNotBlank(filterW) ? " where " + filterW : "") +
        			" group by tnxid "+
        			sortExp +
        	"";
        	cursor = getDatabase().rawQuery(sql, null);
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        
        return cursor;
    }


	/*
	 * Attach a note of the current date to any record
	 */
	public long addNote(
			String notes,
			long refId,
			String refType,
			long companyId			
			) {
		
		Date date = new Date();
		int noteType = 1;
		boolean isPublic = false;
		
		return createNote(notes, date, refId, refType, noteType, isPublic, companyId);
	}

	public long addNoteOn(
			String notes,
			Date date,
			long refId,
			String refType,
			boolean isPublic,
			long companyId			
			) {
		
		int noteType = 2;		
		return createNote(notes, date, refId, refType, noteType, isPublic, companyId);
	}	

	public boolean isProjectUnused( long projectId ) {

		Cursor cursor = getDatabase().query(
				"transactions"  
				, new String[] { "_id" }, 
				"tranproject=" + projectId + " and del!=1", 
				null, null, null, null);

		boolean isFree = true;
		if (cursor.moveToFirst()) {
			isFree = false;
		} 
		cursor.close();
		return isFree;
	}
	

	private long createNote(
			String notes,
			Date date,
			long refId,
			String refType,
			int noteType,
			boolean isPublic,
			long companyId			
			) {

		ContentValues values = new ContentValues();
		values.put("notecompany", companyId);
		values.put("date", AppUtils.formatDateTime(date));
		values.put("refid", refId);
		values.put("reftype", refType);
		values.put("notetype", noteType);
		values.put("note", notes);
		AppUtils.booleanToInt(isPublic);
		values.put("ispublic", isPublic ? 1 : 0);
		
		stampUser("notes", values);
		
    	return insertNote(values, companyId);
	}
	
	
}
