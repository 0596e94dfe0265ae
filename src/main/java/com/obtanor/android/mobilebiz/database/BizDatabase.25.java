package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import b.a.a.y.b_2;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.f.settings.ExportSettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.ui.BackupDbActivity;
import com.obtanor.android.mobilebiz.ui.RecordRef;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizDatabase implements Serializable {

    private final Context context;
    private DatabaseHelper helper;
    private SQLiteDatabase database;
    private SharedPreferences prefs;

	/**
	 * Builds {type "associatedrow", table, cols, rows, total} from every cursor row. Returns null
	 * when the cursor is empty or a JSONException occurs. Columns that are fieldLength keys, or
	 * that are named by any mapping, are left out of cols.
	 */
	private JSONObject getAssociatedRowsAsJSONObject(String table, Cursor c,  String[] keycols, String[] mappings, String[] ignorecols, HashMap<String, String> fieldLength){

        if (c.moveToFirst()) {
        	JSONArray cols = null;
            JSONArray rows;
            JSONObject result;
            HashMap<String,Boolean> amtcols;
            try {
            	amtcols = new HashMap<String, Boolean>();
            	amtcols.put("transactionstranamount", true);
            	amtcols.put("transactionstrangrossamt", true);
            	amtcols.put("transactionstrancost", true);
            	amtcols.put("transactionstrandiscount", true);
            	amtcols.put("transactionstrantaxamt", true);
            	amtcols.put("transactionstrantax2amt", true);
            	amtcols.put("transactionlinesamount", true);
            	amtcols.put("transactionlinesdiscount", true);
            	amtcols.put("transactionlinesgrossamt", true);
            	amtcols.put("transactionlinesitemcost", true);
            	amtcols.put("transactionlinestaxamt", true);
            	amtcols.put("transactionlinestax2amt", true);
            	amtcols.put("transactionlinesrate", true);
            	
            	result = new JSONObject();
            	result.put("type", "associatedrow");
            	result.put("table", table);
            	cols = new JSONArray();
        		result.put("cols", cols);
        		
        		boolean hasMapping;
        		String[] colNames = c.getColumnNames();
                int col=0;
        		while(colNames != null && col < colNames.length){
        			String colName = colNames[col];
        			hasMapping = false;
        			if (!fieldLength.containsKey(colName)){
                    	int postIdx;
                    	for(postIdx = 0; mappings != null && postIdx < mappings.length; postIdx++){
                        	// A mapping has the form "src1,src2|localCol". For example, "a,b|x"
                        	// gives mapCols [a, b] and localCol x. A column matching either side
                        	// is treated as mapped.
                        	String[] mapping = mappings[postIdx].split("\\|");
                        	String localCol = mapping[1];
                        	String[] mapCols = mapping[0].split(",");
                            for(int c2=0; c2 < mapCols.length; c2++){
                            	if (colName.equals(mapCols[c2])){
                            		hasMapping = true;
                            		break;
                            	}
                            }
                            if (colName.equals(localCol)){
                            	hasMapping = true;
                            	break;
                            }
                            
            			}
                    	if (!hasMapping) {
                    		cols.put(colName);
                    	}

                    }
        			col++;
        		}
        		
        		
				rows = new JSONArray();
        		result.put("rows", rows );
            	
        		int cnt = 0;
        		// total is the cursor row count, so it always equals the length of rows.
        		result.put("total", c.getCount());
        		
                while (cnt < c.getCount() ) {
                	c.moveToPosition(cnt);
                	JSONArray row = new JSONArray();
                	
                	for(col=0; col < cols.length(); col++){
                		String colName =(String) cols.get(col);
                		
                		Object colValue;
                		// Keys are the table name joined to the column name. Table "transactions"
                		// plus column "tranamount" gives "transactionstranamount". Those columns
                		// are read as doubles and all others as strings.
                		if (amtcols.get(table + colName) != null){
                			colValue = AppUtils.getDoubleColumn(c, colName);
                		} else 
                		{
                			colValue = AppUtils.getStringColumn(c, colName);
                		}
                		
                		if (fieldLength.containsKey(colName)){
                    	} else {
                    	
	                    	// keycols[i] pairs with mappings[i] by index. A matching key column's
	                    	// value becomes [localCol value, [source column values]].
	                    	for(int i=0; keycols != null && i < keycols.length; i++){
	                			if (colName.equals(keycols[i]) && mappings != null && mappings.length > 0){
	                				String[] split;
	                				// If mappings has fewer entries than keycols, the exception is
	                				// caught and the plain column value is kept.
	                				try{
	                					split = mappings[i].split("\\|");
	                				}catch (Exception e) {
										e.printStackTrace();
										split=null;
									}
	                				if (split != null){
	                					JSONArray mapping = new JSONArray();
		                				colValue = mapping;
		                				mapping.put(AppUtils.getStringColumn(c, split[1]));
		                				String vals = split[0];
		                				String[] valueMappings = vals.split(",");
		                				JSONArray mappingsArray = new JSONArray();
		                				if (valueMappings != null && valueMappings.length > 0){
		                					for(int m=0; m < valueMappings.length; m++){
		                						mappingsArray.put(AppUtils.getStringColumn(c, valueMappings[m]));
		                        			}
		                				}
		                				if (mappingsArray.length() <=0 ){
		                					mappingsArray = null;
		                				}
		                				mapping.put(mappingsArray);
		                    			break;
	                				}
	                			}
	                    	}
                    	}
                   		row.put(colValue);
                	}
                	rows.put(row);
                	cnt++;
                } //while loop
                return result;
                
            } catch (JSONException e) {
				e.printStackTrace();
			}
            
        }
        return null;
    }
	
	
	
	/**
	 * Import transactions from JSON into the database.
	 */
	public boolean importTransactions(JSONArray jsonArr){
		// Null input returns false without opening a transaction.
		if (jsonArr == null) return false;
		try {
			// All items share one database transaction. A JSONException on any item rolls back
			// every earlier row update and returns false. File renames and preference commits
			// already made by importTransaction stay in place.
			getDatabase().beginTransaction();
			JSONObject jsonObj;
			for(int item=0; (jsonArr != null && item < jsonArr.length()); item++){
				jsonObj = jsonArr.getJSONObject(item);
				importTransaction(jsonObj);
			}
			getDatabase().setTransactionSuccessful();
			return true;
		}catch (JSONException ex){
			ex.printStackTrace();
		} finally {
			getDatabase().endTransaction();
		}
		return false;
	}

	
	/**
	 * Import transaction JSON into the database
	 */
	private void importTransaction(JSONObject jsonObj) throws JSONException{
		
		long importID = jsonObj.getLong("_id");
		long tranNo = jsonObj.getLong("tranno");
		String tranType = jsonObj.getString("trantype");
		
		ContentValues values = new ContentValues();
		// Update the main transaction record with the "real" tranid/tranno
		Cursor c = queryTransactionDetails(importID);
		if (c.moveToFirst()){
			long company = AppUtils.getLongColumn(c, "trancompany");
			// The visible tranid is tranno formatted by the company's numbering for this
			// transaction type.
			String tranID = getTransactionNumbering(tranType, company).formatPadded(tranNo);
			values.clear();
			values.put("tranid", tranID);
			values.put("tranno", tranNo);
			// Matching on both _id and trantype means a row of another type with the same _id is
			// not touched.
			getDatabase().update("transactions", values, "_id=? and trantype=?", new String[]{""+importID, tranType});

			// Replace the temporary record reference in the company's notes with the new transaction id
			String sql = " update notes set note = replace(note, ?, ?)  where notecompany=?";
			// The placeholder token is "<" + type + id + ">". For type T and id 12, every "<T12>"
			// in the company's notes becomes the new tranid.
			getDatabase().execSQL(sql, new Object[]{"<" + tranType + importID + ">", tranID, company});
			
			// Update "recent records" list
			int recentRecsListSize = prefs.getInt("recentrec_co_maxsize_" + company, 10);
			for(int i=0; i < recentRecsListSize; i++){
				String nextRec = "recentrec_co_idx_" + company + "_" + i;
				String serializedRec = prefs.getString(nextRec, null);
				if (AppUtils.isNotBlank(serializedRec)){
					RecordRef recentRecRef = new RecordRef(serializedRec);
					String recentRecId = recentRecRef.id;
					String recentRecType = recentRecRef.type;
					String refId = importID + "";
					// Only the display name is rewritten. The stored id and type stay the same, so
					// the entry still points to the same row.
					if (tranType.equals(recentRecType) && refId.equals(recentRecId)){
						recentRecRef.name = tranID;
						prefs.edit().putString(nextRec, recentRecRef.serialize()).commit();
					}
				}
			}
			
			// If there is a signature attached, update the signature file to reflect new ID
			String signPath = AppUtils.getStringColumn(c, "signpath");
			// The signature path carries "[T12]" for type T and id 12. With tranno 45 it is
			// renamed to use "T_45".
			String rec = "[" + tranType + importID + "]";
			if (!AppUtils.isBlank(signPath) && signPath.contains(rec)){
				File signFile = new File(signPath);
				if (signFile.exists()){
					signPath = signPath.replace(rec, AppUtils.trimOrEmpty(tranType + "_" + tranNo));
					File newFile = new File(signPath);
					// The database path is updated only after the rename succeeds, so the stored
					// path and the file on disk stay in step.
					if (signFile.renameTo(newFile)){
						// Update signaturePath with new filename
						values.clear();
						values.put("_id", importID);
						values.put("signpath", signPath);
						stampUser("transactions", values);
						getDatabase().update("transactions", values, "_id=? and trantype=?", new String[]{""+importID, tranType});
					}
				}
			}
			
		}
	}


	/**
	 * Adjust item quantity on-hand. Can be used for inputting a sales transaction (pass a -qty), purchase qty, or any quantity update.
	 * @param company
	 * @param itemID
	 * @param qty (Positive or negative value for qty change)
	 * @return True if record was updated
	 */
	public boolean adjustItemQuantity(long company, long itemID, double qty) {
		// qty = (positive to increment; negative to decrement)
		Cursor c = getItemDetails(itemID, company);
		
		boolean updated = false;
		// Returns false when the item is not found for this company.
		if (c.moveToFirst()){
			double onHandQty = AppUtils.getDoubleColumn(c, "onhand");
			double availQty = AppUtils.getDoubleColumn(c, "availableqty");
			
			ContentValues values = new ContentValues();
			values.put("_id", itemID);
			// Sums are rounded to 5 decimals, half-even, to drop binary drift. For example, 0.1 +
			// 0.2 = 0.30000000000000004 is stored as 0.3.
			values.put("availableqty", new BigDecimal(availQty + qty).setScale(5, BigDecimal.ROUND_HALF_EVEN).doubleValue());
			// onhand and availableqty always move by the same qty.
			values.put("onhand", new BigDecimal(onHandQty + qty).setScale(5, BigDecimal.ROUND_HALF_EVEN).doubleValue());
			stampUser("item", values);
			int result = getDatabase().update("item", values, "_id=" + itemID, null);
			if (result > 0){
				updated = true;
			}
			
		}
		return updated;
	}

	
	
	
	/***
	 * ADD TRANSACTION LINE HELPER METHODS
	 */
	
	public boolean addLineFromRecord(long transLineId, long itemID, long parentTranID, CompanySettings company) {
		// Only the first row of the query is copied.
		Cursor c = queryTransactionLines(itemID, company.getUserId());
		boolean result = false;
		if (c.moveToFirst()){
			result = insertLine(parentTranID, c, company);
		}
		return result;
	}
	
	public boolean addLinesForParent(long fullId, long parentTranId, CompanySettings company) {
		Cursor c = getTransactionLines(fullId, company.getUserId());
        boolean result = false;
        // Every line is copied, but the returned value reflects only the last insert. It is false
        // when there are no lines.
        for(int i=0; i< c.getCount(); i++){
        	c.moveToPosition(i);
        	result = insertLine(parentTranId, c, company);
        }
        return result;
	}

	/**
	 * Copies the row at the cursor's current position, so the caller must position the cursor
	 * first. Amounts are copied as the stored strings, without recalculation.
	 */
	private boolean insertLine(long parentTranID, Cursor c, CompanySettings company) {
    	ContentValues values = new ContentValues();
    	values.put("parent", parentTranID);
    	values.put("amount", AppUtils.getStringColumn(c, "amount"));
        values.put("grossamt", AppUtils.getStringColumn(c, "grossamt"));
        values.put("taxamt", AppUtils.getStringColumn(c, "taxamt"));
        values.put("tax2amt", AppUtils.getStringColumn(c, "tax2amt"));
        values.put("taxrate", AppUtils.getStringColumn(c, "taxrate"));
        values.put("tax2rate", AppUtils.getStringColumn(c, "tax2rate"));
        values.put("discount", AppUtils.getStringColumn(c, "discount"));
        values.put("discountrate", AppUtils.getStringColumn(c, "discountrate"));
        values.put("discountpct", AppUtils.getStringColumn(c, "discountpct"));
        values.put("item", AppUtils.getStringColumn(c, "item"));
    	values.put("memo", AppUtils.getStringColumn(c, "memo"));
    	values.put("itemcost", AppUtils.getStringColumn(c, "itemcost"));
        values.put("quantity", AppUtils.getStringColumn(c, "quantity"));
        values.put("rate", AppUtils.getStringColumn(c, "rate"));
        values.put("itemprice", AppUtils.getStringColumn(c, "itemprice"));
        values.put("itempricepct", AppUtils.getStringColumn(c, "itempricepct"));

        copyCustomFields(c, values, company.getUserId()); // Custom fields

        return saveTransactionLine(company, values);
    }
	
	/**
	 * Back up the database and optionally upload the backup file.
	 * @param context
	 * @param shareToDropbox
	 * @return
	 */
	public ExportSettings createBackup(Context context, boolean shareToDropbox){
		ExportSettings result = new ExportSettings(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String customTag = prefs.getString("backup_tag", null);
		String uid = prefs.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
		// Without a logged-in company key, no backup is made and the result has no output file.
		if (uid != null){
			// The stored value must parse as a long. A NumberFormatException is not caught here.
			CompanySettings company = getCompany(Long.parseLong(uid));
			File backupFile = backupDatabase(true, customTag);
			if (backupFile != null) {
				result.setOutputFile(backupFile);
				if (AppUtils.isNetworkConnected(context) && shareToDropbox) {
					try{
						MyApplication application = (MyApplication) context.getApplicationContext();
						b_2 mDBApi = application.getDropboxClient();

						if (mDBApi != null){
							// The result is marked quiet before the upload and enabled only after
							// the upload call returns.
							result.setQuiet(true);
							String path = AppUtils.getSharedDbPath(context, company);
							path = path + "/" + backupFile.getName();
							FileInputStream inputStream = new FileInputStream(backupFile);
							mDBApi.b().d(path).a(inputStream, backupFile.length());
							result.setEnabled(true);
						}
	    			} catch (FileNotFoundException e) {
						Log.e(BackupDbActivity.class.getSimpleName(), context.getString(R.string.msg_backup_cant_find_file_on_sdcard), e);
	    			}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Reprice the passed transaction line records.
	 * @param company
	 * @param parentId 
	 * @param translineIds
	 * @param qty
	 * @return True if processed successfully
	 */
	public boolean repriceLines(CompanySettings company, long parentId, ArrayList<String> translineIds, Double qty){
		// All lines are written in one transaction with locking disabled. Both are restored in
		// finally, even when an exception propagates. Reaching the end always returns true.
		try{
			getDatabase().beginTransaction();
			getDatabase().setLockingEnabled(false);
			if (translineIds != null) {
				Iterator<String> iterator = translineIds.iterator();
				Cursor itemCursor;
		        double price;
		        double taxLevel1;
		        double taxLevel2;
				
        		// Default quantity
		        if (qty == null){
		        	// One default quantity of 1 applies to every line when none is given.
		        	qty = 1d;
		        }
		        
		        Cursor tranCursor = queryTransactionDetails(parentId);
		        
		        String tranType = AppUtils.getStringColumn(tranCursor, "trantype");
		        // Apply default tax rate and tax code
				String tranTaxRate = AppUtils.getStringColumn(tranCursor, "trantaxrate");
				String tranTax2Rate = AppUtils.getStringColumn(tranCursor, "trantax2rate");
				boolean tranTaxInclusive = AppUtils.getBooleanColumn(tranCursor, "trantaxinc");
				boolean tranTaxable = AppUtils.getBooleanColumn(tranCursor, "trantaxable");
				int defaultTaxItemTax = AppUtils.resolveDefaultValue(tranTaxable, AppUtils.getIntColumn(tranCursor, "trantaxtype"));
		        
        		// Apply custom price list for customer if assigned
		        long customerId = AppUtils.getLongColumn(tranCursor, "entity"); // tran entity
		        Cursor customerCursor = findCustomerDetails(customerId, company.getUserId());
        		// priceLevelId stays 0 when the customer is not found.
        		long priceLevelId = 0L;
        		if (customerCursor.moveToFirst()){
            		Long custPriceId;
            		if (customerCursor.moveToFirst()){
            			custPriceId = AppUtils.getLongColumn(customerCursor, "custprice");
            		} else {
            			custPriceId = null;
            		}
            		IdAmount priceLevel;
            		if (custPriceId != null){
            			priceLevel = getPriceLevel(custPriceId);
            		} else {
            			// Customers without a custprice use the company's base price level.
            			priceLevel = getBasePriceLevel2(company.getUserId());
            		}
            		if (priceLevel != null){
            			priceLevelId = priceLevel.getId();
            		}
            	}
        		customerCursor.close();
        		
        		ContentValues values = new ContentValues();
	            while (iterator.hasNext()){
            		Long itemId = Long.valueOf(iterator.next());
                	itemCursor = getItemDetails(itemId, company.getUserId());
	            	if (itemCursor.moveToFirst()){
	            		price = AppUtils.getDoubleColumn(itemCursor, "retailprice");
            			// A price found for the price level overrides the item's retail price.
            			Double lookupPrice = getItemCostPrice("" + itemId, priceLevelId);
            			if (lookupPrice != null){
            				price = lookupPrice;
            			}
	            		
	            		String itemType = AppUtils.getStringColumn(itemCursor, "itemtype");
	            		String memo;
	            		// Vendor and purchase-order transactions prefer the purchase description
	            		// and fall back to the sales description.
	            		if (AppUtils.isVendorOrPurchaseOrder(tranType)){
	                		memo = AppUtils.getStringColumn(itemCursor, "purchasedesc");
	            		} else {
	                		memo = AppUtils.getStringColumn(itemCursor, "description");
	            		}
	            		if (AppUtils.isBlank(memo)){
	            			memo = AppUtils.getStringColumn(itemCursor, "description");
	            		}
	            		// A blank memo becomes "", except for items of type "5", which keep the
	            		// value as read.
	            		if (!AppUtils.isBlank(memo) || (itemType != null && itemType.equals("5"))){
	            		}else {
	            			memo = "";
	            		}
	            		
	            		
	            		
	            		// Apply item tax rate and tax code
	            		String lineTaxRate = AppUtils.getStringColumn(itemCursor, "TAXRATE");
	            		String lineTax2Rate;
	            		boolean lineTaxCode;
	            		boolean isTaxable = AppUtils.getBooleanColumn(itemCursor, "istaxable");
	            		
	            		// When the resolved default tax type is 1, every item on the transaction
	            		// is treated as non-taxable.
	            		if (defaultTaxItemTax==1){
	            			// Non-taxable by default based on the transaction's tax type
	            			isTaxable = false;
	            		}
	            		
	            		// Tax rate resolution, from first to last choice. A non-taxable
	            		// transaction gets no rates. A non-taxable item carries the transaction
	            		// rates. A taxable item uses its own rate, then the transaction rate, then
	            		// the company value.
	            		if (!tranTaxable) {
	            			// Non-taxable by default based on transaction default
	            			lineTaxCode = false;
	            			lineTaxRate = null;
	            			lineTax2Rate = null;
	            		} else if (!isTaxable) {
	            			// If an item is "non-taxable", no tax is applied to the line
	            			lineTaxCode = tranTaxable;
	            			lineTaxRate = tranTaxRate;
	            			lineTax2Rate = tranTax2Rate;
	            		} else {
	            			// If transaction is taxable and item is taxable, attempt to use item-assigned tax rate
	            			if (AppUtils.isNotBlank(lineTaxRate)) {
	            				lineTaxCode = isTaxable;
	            				lineTax2Rate = tranTax2Rate;
	            			} else if (AppUtils.isNotBlank(tranTaxRate)){
	            				// No item-specific rate found, use tax rate from transaction header
	            				lineTaxCode = isTaxable;
		            			lineTaxRate = tranTaxRate;
		            			lineTax2Rate = tranTax2Rate;
	            			} else {
	            				// No rate found on the item or transaction, use the company default tax rate
	            				lineTaxCode = isTaxable;
	            				lineTaxRate = company.getTaxLabel();
	            				lineTax2Rate = tranTax2Rate;
	            			}
	            		}
	            		
	        			double currRtTax1 = AppUtils.parseDoubleOrZero(lineTaxRate);
	        			double curRtTax2 = AppUtils.parseDoubleOrZero(lineTax2Rate);

	                    boolean applyTax1=false, applyTax2=false;
	            		// Both taxes apply only when the item is taxable and the line tax code is
	            		// set. Otherwise the stored tax amounts and rates are "0", even when a
	            		// rate was resolved above.
	            		if (isTaxable && lineTaxCode) {
	            			applyTax1=true; 
	            			applyTax2=true; 
	                    }
	            		
	            		
	            		String itemCost = AppUtils.getStringColumn(itemCursor, "purchaseprice");
	            		Measurements measurements = calculateTotals(qty, price, applyTax1, applyTax2, currRtTax1, curRtTax2, 0.0, false, false, itemCost, null, tranTaxable, defaultTaxItemTax, tranTaxInclusive);
	                	double amt = measurements.amount;
	                	double gross = measurements.grossAmount;
	                	double disc = measurements.discount;
	                	double tax1amt = measurements.taxAmount;
	                	double tax2amt = measurements.tax2Amount;
	                	taxLevel1 = currRtTax1;
	                	taxLevel2 = curRtTax2;
	                	
	                	// values is reused across items and must be cleared so no field from the
	                	// previous line leaks into this one.
	                	values.clear();
	                	values.put("item", itemId);
	                	values.put("parent", parentId);
	                	values.put("amount", AppUtils.formatCurrencyText(amt));
		                values.put("discount", AppUtils.formatCurrencyText(disc));
	                	values.put("grossamt", AppUtils.formatCurrencyText(gross));
	                	values.put("memo", memo);
	                	values.put("quantity", qty);
	                	values.put("rate", price);
	
	                	String taxAmtStr = "0";
	                    String tax2AmtStr = "0";
	                	if (applyTax1) { taxAmtStr = AppUtils.formatCurrencyText(tax1amt);}
	                	values.put("taxamt", taxAmtStr);
	                	
	                    if (applyTax2) { tax2AmtStr = AppUtils.formatCurrencyText(tax2amt);} 
	                	values.put("tax2amt", tax2AmtStr);
	                	
	                	String taxRate = "0";
	                    String tax2Rate = "0";
	                	if (applyTax1) { taxRate = AppUtils.formatCurrencyText(taxLevel1);}
	                    if (applyTax2) { tax2Rate = AppUtils.formatCurrencyText(taxLevel2);}
	                    values.put("taxrate", taxRate);
	                    values.put("tax2rate", tax2Rate);
	                    values.put("itemcost", AppUtils.formatCurrencyText(measurements.itemCost));
	                    saveTransactionLine(company, values);
	            	}
	            	itemCursor.close();
		        }
	            tranCursor.close();
			}
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().setLockingEnabled(true);
			getDatabase().endTransaction();
		}
		return true;
	}
	
	/**
	 * Set a record for as "flagged" or "unflagged" in the local database
	 * @param type
	 * @param id
	 * @param newFlag
	 * @return True if update successful
	 */
	public boolean setFlag(String type, long id, boolean newFlag){
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("isp", newFlag);
		// type is used both as the table name and as the stampUser type. The return is true only
		// when a row with that _id was updated.
		stampUser(type, values);
		int result = getDatabase().update(type, values, "_id=" + id, null);
		return (result > 0);
	}
}
