package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.android.mobilebiz.synch.SyncCancelledException;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizDatabase implements Serializable{
    
    private SQLiteDatabase database;
    private final Context context;
    private DatabaseHelper helper;
    private SharedPreferences prefs;

	public Cursor findTaxCodes(CompanySettings settings, String filterBy) {
        String selection = "taxcompany=" + settings.getCurrencyCode() + " and del!=1";
        if (!AppUtils.isBlank(filterBy)) {
            // The filter is escaped before being spliced into the LIKE patterns. It matches on
            // either name or displayname, and stays ANDed with the company and deleted checks.
            filterBy = AppUtils.escapeSql(filterBy);
            // the name filter stays inside the company / deleted filter
            selection = selection + " and (name LIKE '%"
                    + filterBy + "%' OR displayname LIKE '%"+filterBy+"%') ";
        }
        // TAXNAME_RATE joins name and rate. For example, name "GST" with rate 5 gives "GST 5%".
        String[] columns=new String[] {"_id", "displayname", "name||' '||rate||'%' as TAXNAME_RATE", 
                "name", "rate"};
        // Codes with istax1 set are listed first, then by name.
        Cursor cursor = getDatabase().query("taxcode", columns, selection, null, null, null, "istax1 desc , name asc");
        if (cursor != null) {
            // The cursor is returned already moved to its first row. On an empty result,
            // moveToFirst returns false and callers must check before reading.
            cursor.moveToFirst();
        }
        return cursor;
    }    
 public String getTransactionType(long transactionId) {
        Cursor cursor = getDatabase().query("transactions", new String[] {"trantype"}, "_id="
                + transactionId + " and del!=1", null, null, null, null);
        // Returns null when the transaction is missing or deleted.
        if (cursor.moveToFirst()) {
            String tranType = AppUtils.getStringColumn(cursor, "trantype");           
            return tranType;
        }
        return null;
    }	 
	public SearchCriteria findEntity(String val, long company) {
        return getTransactionNumbering(val, company);
    }	 
    public boolean hasItemsInCategory(long id) {
        Cursor cursor = getDatabase().query("item", new String[] {"_id"},
                "category=" + id + " and del!=1", null, null, null, null);
        // Only non-deleted items count.
        return cursor.getCount() > 0;
    }
    public boolean updateEntity(ContentValues initValues) {
    	// The values must hold _id. If it is missing, getAsLong gives null and unboxing it into
    	// long throws a NullPointerException. It is read before prepareEntityValues runs.
    	long rid=initValues.getAsLong("_id");
        prepareEntityValues(initValues);
        return getDatabase().update("entity", initValues, "_id=" + rid, null) > 0;
    }
    
    public boolean hasCompanySid(long companyId) {
        Cursor companies = getDatabase().query("company", new String[] {"co_sid"}, "_id="
                + companyId, null, null, null, null);
        if (companies.moveToFirst()) {
            String val = AppUtils.getStringColumn(companies, "co_sid");
            // A blank co_sid counts as having none.
            if (AppUtils.isNotBlank(val)) {
                return true;
            }
        }
        return false;
    }
	public boolean updateItem(ContentValues values){
		 normalizeItemValues(values);
		 // The values must hold _id. If it is missing, unboxing the null Long throws a
		 // NullPointerException.
		 long rid=values.getAsLong("_id");
		 stampUser("item", values);
		 return getDatabase().update("item", values, "_id=" + rid, null) > 0;		 
	}
	
	/**
	 * True when at least one transaction of type 2 references rid.
	 */
	public boolean hasLinkedRecordsType2(long rid) {		
		return countTransactionsByType(rid, 2)>0;
	}	 
    public boolean updatePayMethod(ContentValues initValues){
		 stampUser("paymethod", initValues);
    	 long rid=initValues.getAsLong("_id");
		 return getDatabase().update("paymethod", initValues, "_id=" + rid, null) > 0;			 
	}
	
    /**
     * True when at least one transaction of type 1 references rid.
     */
    public boolean hasLinkedRecordsType1(long rid) {		
		return countTransactionsByType(rid, 1)>0;
	}	
	
	 public long findEntityId(long companyId, long vendorId) {
	        Cursor query = getDatabase().query("entity", new String[] {
	                "_id", "entityid"
	        }, "entitycompany=" + companyId + " and contactid=" + vendorId + " and del!=1", null, null, null, null);
	        // Returns 0 when no live entity matches.
	        long id = 0;
	        if (query.moveToFirst()) {
	            id = AppUtils.getLongColumn(query, "_id");
	        }
	        query.close();
	        return id;
	    }
	
	 public boolean isEntityEditable(long entityId){
			// The default device may edit any entity. Any other device may edit only entities with
			// isp=1 or whose cby is in the role email list spliced into the IN clause.
			if (SyncDeviceMatcher.isDefaultDevice(context))
				return true;
			else {
				String roleEmp= SynchManager.getRoleEmail(context);
				String qry="_id=" + entityId 
		    					+ " and ( isp=1 OR cby in ("+roleEmp+") )";	
			Cursor c = getDatabase().query("entity", new String[] {"isp","cby"},qry, null, null, null, null);
			if (c.moveToFirst())
				return true;
			else
				return false;
			}
			
		}	
	
    public boolean updatePriceLevel(ContentValues initValues){
		 stampUser("pricelevel", initValues);
    	 long rid=initValues.getAsLong("_id");
		 return getDatabase().update("pricelevel", initValues, "_id=" + rid, null) > 0;			 
	}	
    
    public Date[] getTransactionDateRange(long comp){    
        // Statuses of types 1 and 3 are left out of the range.
        String notSt = AppUtils.joinList(getStatusIdsByType(comp, new int[] {1, 3}),",");
        // On a special device, the join to employee limits the range to transactions created by
        // the role's employee.
        boolean isModuleAccessed=SyncDeviceMatcher.isSpecialDevice(context);
        // Both slots stay null when no transaction matches, because min and max then come back
        // empty.
        Date[] dt= new Date[2];
        String query = " select   max(t.trandate) as max,  min(t.trandate) as min  from transactions t "
        +(isModuleAccessed?" inner join employee e on t.cby = e.emp_sid ":"")
        +" where   \tt.del = 0 and   \tt.trancompany = ? and  \tt.trantype in ('invoice', 'cashsale') and    t.transtatus not in ("
        +notSt+") ";		

        if (isModuleAccessed){
			String roleEmp= SynchManager.getRoleEmail(context);
			// A blank role value becomes -1 so the appended clause still ends in a value and the
			// SQL stays well-formed.
			if (!AppUtils.isNotBlank(roleEmp))	        
			     roleEmp="-1";
		     query=query + " and e.emp_sid = "+roleEmp ;
			}

        // The company id is bound as an argument rather than spliced into the SQL.
        String[] args={""+comp};
        Cursor cursor=getDatabase().rawQuery(query, args);
		if (cursor.moveToFirst()){
			Calendar min=null, max=null;
            min=AppUtils.getDateCalendarColumn(cursor,"min");
            max=AppUtils.getDateCalendarColumn(cursor,"max");
            if (min!=null)
            	dt[0]=min.getTime();
            if (max!=null)
            	dt[1]=max.getTime();
			}
		cursor.close();
		return dt;

    }
    
    public Cursor findCustomerDetails(long customerId, long comp){		
		ArrayList<String> ar=new ArrayList<String>();	
		// Custom field column labels come first in the projection, ahead of the fixed columns.
		ArrayList<OptionItem> optItems=listCustomersAndVendors(comp);
		for (int i=0;i<optItems.size();i++){
			ar.add(optItems.get(i).getLabel());
		}
		ar.add("cust._id");
		ar.add("entityid");
		ar.add("email");
		ar.add("phone");
		ar.add("contactid");
		ar.add("iscompany");
		ar.add("iscustomer");
		ar.add("isvendor");
		ar.add("istaxable");
		ar.add("taxrate");
		ar.add("taxcode");
		ar.add("custprice");
		ar.add("terms");	
		ar.add("termdays");	

		ar.add("addr1");
		ar.add("addr2");
		ar.add("city");
		ar.add("state");
		ar.add("country");
		ar.add("zip");
		ar.add("billto");
		ar.add("entityexternalid");
		ar.add("cust.lastupdated");
		ar.add("cust.datecreated");
		ar.add("cust.isp");
		ar.add("entityexternalid");
		ar.add("pl_name");	
		ar.add("pl_pct");	
		ar.add("t_name");	
		ar.add("t_days");	
		ar.add("t_desc");	
		ar.add("name");	
		ar.add("displayname");	
		ar.add("rate");
		ar.add("taxcode._id as TAXCODE_ID");
		ar.add("e_add.emp_empid as CREATEDBY");
		ar.add("e_edit.emp_empid as LASTUPDATEDBY");
		
		// Outer joins keep the customer row when its tax code, price level, terms or
		// creator/editor employee is absent; those columns then read null.
		String table="entity cust "
			+ " LEFT OUTER JOIN taxcode ON (taxcode = taxcode._id) "
			+ " LEFT OUTER JOIN pricelevel pl ON (custprice = pl._id) "
			+ " LEFT OUTER JOIN terms pt ON (terms = pt._id) "
			+ " LEFT OUTER JOIN employee e_edit ON (e_edit._id = cust.uby) "
			+ " LEFT OUTER JOIN employee e_add ON (e_add._id = cust.cby) "
		;
		String where="cust._id=" + customerId + " and cust.del!=1";
		Cursor cursor = getDatabase().query(table,(String[])ar.toArray(new String[ar.size()]), where, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
    }
    
    /**
     * Flips rpt_summarycount and returns the new value. Returns false and writes nothing when the
     * report does not exist.
     */
    public boolean toggleSummaryCount(long rid){
    	Cursor c= getReport(rid);
    	boolean val=false;
		if (c.moveToFirst()){
			val=AppUtils.getBooleanColumn(c,"rpt_summarycount");
			int v=val==true?1:0;
			ContentValues values= new ContentValues();
			values.put("_id", rid);
			v=v==1?0:1;
			AppUtils.booleanToInt(v==1);
			values.put("rpt_summarycount", v);
			stampUser("report", values);
			getDatabase().update("report", values, "_id=" + rid, null);
			val=!val;	
		}
		c.close();
		return val;
    	
    }	 

	public boolean updateTaxCode(ContentValues initValues){
		stampUser("taxcode", initValues);
    	long rid= initValues.getAsLong("_id");
		stampUser("taxcode", initValues); 	
		return getDatabase().update("taxcode", initValues, "_id=" + rid, null) > 0;							 
	}	
	 
    /**
     * Flips rpt_dboard and returns the new value. Returns false and writes nothing when the report
     * does not exist.
     */
    public boolean toggleDashboard(long rid){
    	Cursor c= getReport(rid);
    	boolean val=false;
		if (c.moveToFirst()){
			val=AppUtils.getBooleanColumn(c,"rpt_dboard");
			int v=val==true?1:0;
			ContentValues values= new ContentValues();
			values.put("_id", rid);
			v=v==1?0:1;
			AppUtils.booleanToInt(v==1);
			values.put("rpt_dboard", v);
			stampUser("report", values);
			getDatabase().update("report", values, "_id=" + rid, null);
			val=!val;	
		}
		c.close();
		return val;
    }
  
    public boolean updateItemPicture(long rid, String pictureURL) {
        // A non-blank URL is converted by toLinkUrl. A blank one is stored as given, which
        // replaces the current picture value.
        if(AppUtils.isNotBlank(pictureURL)) pictureURL=AppUtils.toLinkUrl(pictureURL);
        ContentValues values= new ContentValues();
        values.put("_id", rid);
        values.put("itempicurl", pictureURL);
        stampUser("item", values);
        return getDatabase().update("item", values, "_id=" + rid, null) > 0;
  }
        
    /**
     * Exports every section into one JSON array, in a fixed order. Each exporter gets the running
     * row total of the sections before it, so reordering the calls changes the count each section
     * starts from. Returns null when no section appended anything.
     */
    public String exportSyncData(long lastsync) {
        String rid="_id";

        HashMap<String,String> keys=new HashMap<String,String>();
        keys.put("_id",rid);            
        keys.clear();
        keys.put("_id",rid);
            
        JSONArray jsonArray = new JSONArray();

        try {
            File outputFile = SynchManager.getDownloadCacheFile(context);
            FileWriter fw=new FileWriter(outputFile);
                
            Cursor c=queryCompanies();
            ArrayList<Long> companyIds=new ArrayList<Long>();
            if (c.moveToFirst()){
                for (int i=0;i<c.getCount();i++){
                	c.moveToPosition(i);
                    long id= AppUtils.getLongColumn(c,"_id");
                    companyIds.add(id); 
                }       
            }
            c.close();           
                
            long rowCount = 0;
            long count = 0;
            count=exportCustomFields(lastsync, keys, rowCount, jsonArray, fw);
            rowCount += count;
            count=exportCompany(lastsync, keys, rowCount, jsonArray, fw, companyIds);                
            rowCount += count;    
            count=exportCustomFieldLinks(lastsync, keys, rowCount, jsonArray, fw);
            rowCount += count;
            count=exportCompanyFieldLinks(lastsync, keys, rowCount, jsonArray, fw);
            rowCount += count; 
        	rowCount += exportCategories(lastsync, keys, rowCount, jsonArray, fw);            		
        	rowCount += appendPrefs(lastsync, keys, rowCount, jsonArray, fw);  
        	rowCount += exportTaxcodes(lastsync, keys, rowCount, jsonArray, fw);  
        	rowCount += appendPriceLevelSync(lastsync, keys, rowCount, jsonArray, fw);  
        	rowCount += exportStatuses(lastsync, keys, rowCount, jsonArray, fw);  
        	rowCount += appendPaymethods(lastsync, keys, rowCount, jsonArray, fw);  
        	rowCount += appendTranNumbers(lastsync, keys, rowCount, jsonArray, fw);  
        	rowCount += addTerms(lastsync, keys, rowCount, jsonArray, fw);   
        	rowCount += appendReportSync(lastsync, keys, rowCount, jsonArray, fw);
        	rowCount += addEmailTemplates(lastsync, keys, rowCount, jsonArray, fw);      	
        	rowCount += exportEntities(lastsync, keys, rowCount, jsonArray, fw, companyIds);                
            rowCount += exportItems(lastsync, keys, rowCount, jsonArray, fw, companyIds);
            rowCount += exportProjects(lastsync, keys, rowCount, jsonArray, fw, companyIds);
            rowCount += collectTransactions(lastsync, keys, rowCount, jsonArray, fw, companyIds);   
            rowCount += addTransactionLines(lastsync, keys, rowCount, jsonArray, fw, companyIds);  
            rowCount += appendNotes(lastsync, keys, rowCount, jsonArray, fw); 
            rowCount += exportAttachments(lastsync, keys, rowCount, jsonArray, fw);            
            rowCount += exportMemorizedTransactions(lastsync, keys, rowCount, jsonArray, fw);
            // The memorize log is last, so its count is not added to rowCount; nothing reads the
            // total after this call.
            appendMemorizeLogSync(lastsync, keys, rowCount, jsonArray, fw);

        } catch (SyncCancelledException e) {
            throw e;
        } catch (IOException io) {
            io.printStackTrace();            
        } 
    
        return ((jsonArray.length() > 0) ? jsonArray.toString() : null);
    }
    
 
    
    /**
     * Returns null unless at least one pending transaction exists. The pending number series are
     * looked up only inside that branch, so on their own they never produce output.
     */
    public JSONObject buildPendingTransactionsJson(long lastsync) { 
    	JSONObject routines=new JSONObject();
		try {
	    
	    	//get pending transactions (transaction number missing)
	        Cursor cursor=getDatabase().query("transactions t inner join company c on c._id=trancompany",  
	        		new String[] { "t._id", "tranid", "trantype", "co_name", "co_sid"}, 
	                "(tranno is null OR tranno is '-1' OR tranno is '' ) and tranmemorize!=1 and t.del!=1", 
	                null, null, null,"t._id asc");
	        if (cursor.moveToFirst()){
	        	JSONArray tnxs=new JSONArray();
	        	for (int i=0;i<cursor.getCount();i++){
	        		cursor.moveToPosition(i);
	        		String tranNo="";
	                String tranId= AppUtils.getStringColumn(cursor,"_id");
	                String tranType= AppUtils.getStringColumn(cursor,"trantype");
	                String tranSid= AppUtils.getStringColumn(cursor,"tranid");
	                String compName= AppUtils.getStringColumn(cursor,"co_name");
					String compSid= AppUtils.getStringColumn(cursor,"co_sid");
					JSONObject t=new JSONObject();
					t.put("_id", tranId);
					t.put("tranid", tranSid);
					// tranno is always sent as an empty string for pending rows.
					t.put("tranno", tranNo);
					t.put("trantype", tranType);
					t.put("co_name", compName);						
					t.put("co_sid", compSid);
					tnxs.put(t);
	        	}  
	        	routines.put("tnxs", tnxs);
	        
		        //get pending numbers (tranno_sid missing)
		        String[] fields = new String[] {
		                "_id", 
		                "company", 
		                "nextno", 
		                "override", 
		                "digitfiller", 
		                "interval",
		                "mindigits",
		                "prefix",
		                "suffix",
		                "tranno_sid"};
		        // Only number series changed after lastsync that still have no tranno_sid are
		        // sent, oldest change first.
		        cursor = getDatabase().query("trannumbers", fields, "lastupdated>"+lastsync + " and tranno_sid is null", null, null, null,"lastupdated");
		        if (cursor.moveToFirst()){
		        	JSONArray trannos=new JSONArray();
		        	for (int i=0;i<cursor.getCount();i++){
		        		cursor.moveToPosition(i);
		        		JSONObject n=new JSONObject();
		        		// The JSON _id carries tranno_sid, not the local row _id.
		        		n.put("_id", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"tranno_sid")));
		        		n.put("override", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"override")));
		        		n.put("digitfiller", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"digitfiller")));
		        		n.put("interval", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"interval")));
		        		n.put("mindigits", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"mindigits")));
		        		n.put("prefix", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"prefix")));
		        		n.put("suffix", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"suffix")));
		        		n.put("tranno_sid", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"tranno_sid")));
		        		n.put("company", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor,"company")));
		        		trannos.put(n);
		        	}  
		        	routines.put("nos", trannos);
		        }
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return routines.length()>0?routines:null;
   }  
    
	public Cursor findCustomerInvoices(long companyId){		
		
		// One row per customer with a non-memorized sales transaction in this company; distinct
		// removes repeats from multiple transactions.
		String whereClause="trantype IN ('cashsale','salesorder','invoice','estimate')  and iscustomer=1 and tranmemorize!=1  and trancompany=" + companyId+ " and cust.del!=1";

        boolean isModuleAccessed=SyncDeviceMatcher.isSpecialDevice(context);
		if (isModuleAccessed){
			String roleEmp= SynchManager.getRoleEmail(context);
			if (!AppUtils.isNotBlank(roleEmp))	        
			     roleEmp="-1";
				// On a special device, only customers from transactions created by the role's
				// employee are listed.
				whereClause=whereClause + " and emp.emp_sid = "+roleEmp ;
			}

		String countQuery= "select distinct cust._id as _id, entityid, email, iscompany, phone, istaxable, taxcode, taxrate, billto"
	 	+" from transactions tnx INNER JOIN entity cust ON (cust._id=entity) " +
	 			(isModuleAccessed?" inner join employee emp on tnx.cby = emp.emp_sid ":"")+
	 	" where "+whereClause +
	 	" order by entityid asc";
		Cursor cursor=getDatabase().rawQuery(countQuery, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }	
    
    
    
	public void seedStatusValues(long companyid){
		// Each position in the returned status list gets statextid equal to its index, 0 to 5.
		// Entries past the sixth match no case and get only statexttype "qb".
		final int[] LOCK_STATUS_ID=new int[]{31,32,33,35,36,34};
		ArrayList<Integer> statusIds= getStatusIdsByType(companyid, LOCK_STATUS_ID);
		for (int i=0;i< statusIds.size();i++){
			
			int id=statusIds.get(i);
	        ContentValues values= new ContentValues();
			switch (i) {
		    case 0:
				values.put("statextid", 0);
		        values.put("statextid_2", "None");
				break;		
		    case 1:
				values.put("statextid", 1);
		        values.put("statextid_2", "Pending");
		        break;		
		    case 2:
				values.put("statextid", 2);
		        values.put("statextid_2", "Awarded");
		        break;		
		    case 3:
				values.put("statextid", 3);
		        values.put("statextid_2", "In progress");
		        break;		
		    case 4:
				values.put("statextid", 4);
		        values.put("statextid_2", "Closed");
		        break;		
		    case 5:
				values.put("statextid", 5);
		        values.put("statextid_2", "Not awarded");
		        break;
		    }

		    values.put("statexttype", "qb");
		    updateStatus(id, values);		
		}

}    


public Cursor findAllByCompany(long companyId) {
    return  queryTerms(companyId,(String) null);
}


public Cursor findVendorsForPurchaseOrders(long companyId){		
	
	// One row per vendor with a non-memorized purchase order in this company.
	String whereClause="trantype IN ('purchaseorder')  and isvendor=1 and tranmemorize!=1  and trancompany=" + companyId
 	+ " and vend.del!=1";
	String countQuery= "select distinct vend._id as _id, entityid, email, iscompany, phone, istaxable, taxcode, taxrate, billto"
 	+" from transactions tnx INNER JOIN entity vend ON (vend._id=entity) " +
 	" where "+whereClause +
 	" order by entityid asc";

	Cursor cursor=getDatabase().rawQuery(countQuery, null);
    if (cursor != null) {
        cursor.moveToFirst();
    }
    return cursor;
}


	public Cursor findTransactionLines(long transactionId, long companyId){
		
		Cursor cursor;
		ArrayList<String> ar=new ArrayList<String>();
		// Type 4 item custom field columns are added to the projection first, then type 2
		// transaction custom fields.
		cursor=getCustomFields("item", 4,companyId);
		if (cursor.moveToFirst()){
	        for (int i=0;i<cursor.getCount();i++){
	                    cursor.moveToPosition(i);
	                    String label= AppUtils.getStringColumn(cursor,"cf_col");
	                    ar.add(label);                    
	        }       
		}
		cursor.close();
		
		  String[] obj=new String[]{
	        		"estimate",
	        		"salesorder",
	        		"cashsale",
	        		"invoice",
	        		"purchaseorder",
	        		"itemreceipt",
	        		"vendorbill"		        		
	        };
	        cursor = queryCustomFieldsFiltered(2, obj, null, true, companyId);
	        if (cursor.moveToFirst()){
		        for (int i=0;i<cursor.getCount();i++){
		                    cursor.moveToPosition(i);
		                    ar.add(AppUtils.getStringColumn(cursor,"cf_col"));                   
		        }       
			}
	        cursor.close();
	        // The line id is exposed both as TRANLINE_ID and as _id.
	        ar.add("transactionlines._id as TRANLINE_ID");
	        ar.add("transactionlines._id as _id");
	        ar.add("item._id as ITEM_ID");
	        ar.add("applydisc");	
	        ar.add("applydisc_ispct");	
			ar.add("itemid");
			ar.add("description");
			ar.add("barcode");
			ar.add("retailprice");
			ar.add("sku");
			ar.add("itemtype");
			ar.add("purchaseprice");
			ar.add("itemtaxcode");	
			ar.add("istaxable");
			ar.add("pricingunit");			
			ar.add("onhand");
			ar.add("availableqty");		
			ar.add("amount");
			ar.add("linecompany");
			ar.add("item");
			ar.add("itemcost");
			ar.add("discount");
			ar.add("discountpct");
			ar.add("discountrate");
			ar.add("grossamt");
			ar.add("memo");
			ar.add("quantity");
			ar.add("lineno");
		    ar.add("rate");
			ar.add("taxamt");
			ar.add("taxrate");			
			ar.add("tax2amt");
			ar.add("tax2rate");
			ar.add("itemprice");
			ar.add("itempricepct");
			ar.add("pl_name");
			ar.add("pl_pct");

			ar.add("name as CATEGORY_NAME");
			
			String table="transactionlines"
				+" INNER JOIN transactions ON (transactions._id=transactionlines.parent)" 			
				+" INNER JOIN item ON (item._id=transactionlines.item)" 
				+" LEFT OUTER JOIN category ON (category._id=item.category)" 
				+" LEFT OUTER JOIN pricelevel ON (pricelevel._id=transactionlines.itemprice) "
			;
			String where="transactions._id=" + transactionId + " and transactionlines.del!=1";
			// Lines come back in lineno order.
			cursor = getDatabase().query(table,(String[])ar.toArray(new String[ar.size()]), where, null, null, null, "lineno asc");
			cursor.moveToFirst();
			return cursor;
	}    	
 
public Cursor findInvoicesForEntity(long companyId,long customerId){		
	
	// Only invoices and cash sales whose status is of type 5, 4, 12 or 11 are returned, oldest
	// date first.
	String whereClause="trancompany=" + companyId+ " and tranmemorize!=1 and entity=" + customerId
		+" and trantype in ('invoice','cashsale') and transtatus in (" + getStatusId(companyId, 5) 
		+ "," + getStatusId(companyId, 4) + "," 
		+ getStatusId(companyId, 12) 
		+ "," + getStatusId(companyId, 11) 
		+ ") and t.del!=1";

    boolean isModuleAccessed=SyncDeviceMatcher.isSpecialDevice(context);
	if (isModuleAccessed){
		String roleEmp= SynchManager.getRoleEmail(context);
		if (!AppUtils.isNotBlank(roleEmp))	        
		     roleEmp="-1";
			whereClause=whereClause + " and e.emp_sid = "+roleEmp ;
		}
	Cursor cursor=getDatabase().query("transactions t "+
			(isModuleAccessed?" inner join employee e on t.cby = e.emp_sid ":""), 
				new String[] {"t._id","trandate","tranid","tranamount"}, 
				whereClause, null, null, null,"trandate asc");
	cursor.moveToFirst();

	return cursor;
}	
	


public double sumCustomerPayments(long companyId, long customerId){
	double total=0;
	// Sums non-memorized customer payments for one customer. On a special device, only payments
	// created by the role's employee are included.
	String whereClause="entity=" + customerId+ " and tranmemorize!=1 and trantype='customerpayment' and trancompany=" + companyId+" and t.del!=1";

    boolean isModuleAccessed=SyncDeviceMatcher.isSpecialDevice(context);
	if (isModuleAccessed){
		String roleEmp= SynchManager.getRoleEmail(context);
		if (!AppUtils.isNotBlank(roleEmp))	        
		     roleEmp="-1";
			whereClause=whereClause + " and e.emp_sid = "+roleEmp ;
		}

	Cursor cursor=getDatabase().query("transactions t "+
			(isModuleAccessed?" inner join employee e on t.cby = e.emp_sid ":""), 
	        new String[] {"sum(tranamount) "} ,whereClause, 
			null, null, null, null);
	if (cursor.moveToFirst()) {
		total=cursor.getDouble(0);
	}
	cursor.close();
	// The raw sum is passed through formatAmount before being returned.
	return AppUtils.formatAmount(total);	
	
}



	/**
	 * For every company this only calls clearRecentRecords; it deletes no other rows itself.
	 */
	public void deleteAll() {
		Cursor cursor= queryCompanies();
		if (cursor.moveToFirst()) {
			for (int i=0;i<cursor.getCount();i++) {
				cursor.moveToPosition(i);				
				long companyId = AppUtils.getLongColumn(cursor, "_id");		
				clearRecentRecords(companyId);	
			}			
		}
		cursor.close();
	}

	public void close() {
        database.close();
        helper.close();
    }
	
	
	/**
	 * One ContentValues is reused for the header and every line. Each pass replaces _id and stamps
	 * again, and whatever stampUser put for the header is also written to each line.
	 */
	private void markTransactionAndLinesModified(long tranId, long tranCompId) {
		ContentValues values = new ContentValues();
		values.put("_id", tranId);
		stampUser("transactions", values);
		getDatabase().update("transactions", values, "_id=" + tranId, null);			
		Cursor lines = getTransactionLines(tranId, tranCompId);
		for (int i=0; i<lines.getCount(); i++) {
			lines.moveToPosition(i);
			long lineid = AppUtils.getLongColumn(lines, "_id");
			values.put("_id", lineid);
			stampUser("transactionlines", values);
			getDatabase().update("transactionlines", values, "_id=" + lineid, null);
		}		
	}


}
