package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class BizDatabase implements Serializable {
	private DatabaseHelper helper;
	private SQLiteDatabase database;
	private final Context context;
	private SharedPreferences prefs;
	
	public void moveCustomField(long cfId, int subtype, boolean moveUp, long companyId){
		ArrayList<Long> listCfId = new ArrayList<Long>();
		Cursor cursor = queryCustomFields(subtype, companyId);
		int position = -1;
		for(int i = 0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			long id = AppUtils.getLongColumn(cursor, "_id");
			listCfId.add(id);
			if(id == cfId){
				position = i;
			}
		}
		
		if(position != -1){
			Long selectedId = listCfId.get(position);
			if(moveUp){
				if(position - 1 >= 0){
					listCfId.set(position, listCfId.get(position - 1));
					listCfId.set(position - 1, selectedId);	
				}
			} else {
				if(position + 1 < listCfId.size()){
					Long next = listCfId.get(position + 1);
					listCfId.set(position + 1, selectedId);
					listCfId.set(position, next);	
				}
			}
			
			Long custfieldId;
			String where;
			ContentValues values;
			for(int i = 0; i < listCfId.size(); i++){
				custfieldId = listCfId.get(i);
				where = "cac_custfield=" + custfieldId + " and cac_company=" + companyId;
				values =  new ContentValues();
				values.put("cac_position", i);
				stampDateCreatedWhere("cac", values, false, where);
				getDatabase().update("cac", values, where, null);
			}
		}
	}

	public void moveNote(long companyId, long refId, long noteId, String refType, boolean moveUp){
		ArrayList<Long> listNoteId = new ArrayList<Long>();
		Cursor cursor = queryNotes(companyId, noteId, refType);
		int position = -1;
		for(int i = 0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			long id = AppUtils.getLongColumn(cursor, "_id");
			listNoteId.add(id);
			if(id == refId){
				position = i;
			}
		}
		
		Long selectedId = listNoteId.get(position);
		if(moveUp){
			if(position - 1 >= 0){
				listNoteId.set(position, listNoteId.get(position - 1));
				listNoteId.set(position - 1, selectedId);	
			}
		} else {
			if(position + 1 < listNoteId.size()){
				Long next = listNoteId.get(position + 1);
				listNoteId.set(position + 1, selectedId);
				listNoteId.set(position, next);	
			}
		}
		
		Long id;
		ContentValues values;
		for(int i = 0; i < listNoteId.size(); i++){
			id = listNoteId.get(i);
			values =  new ContentValues();
			values.put("_id", id);
			values.put("position", i);
			stampUser("notes", values);
			getDatabase().update("notes", values, "_id=" + id ,null);
		}
	}

	private long copyTransaction(long companyId, long tranId, String fromType, String toType, boolean link, boolean memorize) {
		Cursor cursor = queryTransactionForCompany(tranId, companyId);
		ContentValues values = copyColumns(cursor, TransactionColumns.HEADER_COLUMNS);
		copyTransactionCustomFields(cursor, values, companyId);
		values.put("trantype", toType);
		if (link) {
			values.put("linkid", tranId);
			values.put("linktype", fromType);
		}
		values.put("trandate", AppUtils.formatDate(new Date()));
		values.put("tranduedate", AppUtils.formatDate(new Date()));
		values.put("tranmemo", AppUtils.getStringColumn(cursor, "tranmemo"));
		if (memorize) {
			values.put("tranmemorize", 1);
		}
		values.remove("_id");
		values.remove("tranid");
		values.remove("tranno");
		values.remove("signpath");
		values.remove("signdate");
		values.remove("signedby");
		values.remove("signtext");
		
		ArrayList<ContentValues> lines = new ArrayList<ContentValues>();
		Cursor lineCursor = findTransactionLines(tranId, companyId);
		if (lineCursor.moveToFirst()) {
			for (int i = 0; i < lineCursor.getCount(); i++) {
				lineCursor.moveToPosition(i);
				ContentValues line = copyColumns(lineCursor, TransactionColumns.LINE_COLUMNS);
				line.put("linetrantype", toType);
				copyLineCustomFields(lineCursor, line, companyId);
				// a vendor bill made from a purchase order only takes the quantity still open
				if (!memorize && fromType.equals("purchaseorder") && toType.equals("vendorbill")) {
					long itemId = line.getAsLong("item");
					double quantity = line.getAsDouble("quantity");
					double rate = line.getAsDouble("rate");
					double remaining = getRemainingQuantity(tranId, itemId);
					if (remaining < quantity) {
						double amount = AppUtils.round(rate * remaining);
						line.put("quantity", remaining);
						line.put("grossamt", amount);
						line.put("amount", amount);
					}
					line.getAsDouble("quantity").doubleValue();
				}
				lines.add(line);
			}
		}
		return insertTransaction(getCompanySettings(companyId), values, lines);
	}

	private ContentValues copyColumns(Cursor cursor, Map<String, String> columns) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String columnName = cursor.getColumnName(i);
			if (columns.containsKey(columnName)) {
				values.put(columnName,
						TransactionColumns.DOUBLE_COLUMNS.containsKey(columnName) ? "" + cursor.getDouble(cursor.getColumnIndex(columnName))
						: cursor.getString(cursor.getColumnIndex(columnName)));
			}
		}
		return values;
	}

	private ContentValues copyTransactionCustomFields(Cursor cursor, ContentValues values, long companyId) {
		Map<String, String> customColumns = new HashMap<String, String>();
		Cursor fieldCursor = queryCustomFieldsFiltered(1,
				new String[]{"estimate", "salesorder", "cashsale", "invoice", "purchaseorder", "itemreceipt",
				"vendorbill"}, null, Boolean.valueOf(true), companyId);
		if (fieldCursor.moveToFirst()) {
			for (int i = 0; i < fieldCursor.getCount(); i++) {
				fieldCursor.moveToPosition(i);
				String column = AppUtils.getStringColumn(fieldCursor, "cf_col").toLowerCase();
				customColumns.put(column, column);
			}
		}
		fieldCursor.close();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String column = cursor.getColumnName(i).toLowerCase();
			if (customColumns.containsKey(column)) {
				values.put(column, cursor.getString(cursor.getColumnIndex(column)));
			}
		}
		return values;
	}

	public void copyAttachments(long companyId, String fromType, long fromId, String toType, long toId) {
		Cursor cursor = queryAttachments(companyId, fromId, fromType);
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			String desc = AppUtils.getStringColumn(cursor, "at_desc");
			String isPublic = AppUtils.getStringColumn(cursor, "at_ispublic");
			String path = AppUtils.getStringColumn(cursor, "at_path");
			String position = AppUtils.getStringColumn(cursor, "at_position");
			ContentValues values = new ContentValues();
			values.put("at_desc", desc);
			values.put("at_ispublic", isPublic);
			values.put("at_path", path);
			values.put("at_company", companyId);
			values.put("at_position", position);
			values.put("at_refid", toId);
			values.put("at_reftype", toType);
			stampUser("attachments", values);
			getDatabase().insert("attachments", null, values);
		}
	}

	public boolean convertToInvoice(CompanySettings settings, long tranId, String tranType) {
		try {
			getDatabase().beginTransaction();
			Cursor cursor = queryTransactionById(tranId);
			ContentValues values = new ContentValues();
			String amount = AppUtils.getStringColumn(cursor, "tranamount");
			values.put("_id", tranId);
			values.put("tranamount", amount);
			values.put("trantype", "invoice");
			saveTransactionChanges(settings, values);
			getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			getDatabase().endTransaction();
		}
		return true;
	}

	public int updateRows(String table,ContentValues values,ArrayList<String> keyNames,ArrayList<String> keyValues)
	{
		stampUser(table,values);
		String strWhere = "";
		if (keyNames != null && keyValues != null)
		{
			for (int i = 0;i < keyNames.size();i++)
			{
				String keyName = keyNames.get(i);
				String keyValue = keyValues.get(i);
				strWhere += (i == 0? "" : " and ")+ keyName+"="+DatabaseUtils.sqlEscapeString(String.valueOf(keyValue));
			}
		}
		
		// If _id exists in the ContentValues, remove it. Not allowed to change the _id on Update.
		values.remove("_id");
		
		if ("item".equals(table))
		{
			normalizeItemValues(values);
		}
		stampDateCreatedWhere(table,values, false, strWhere);
		return getDatabase().update(table, values, strWhere, null);
	}
	
	public Cursor queryTransactionLines(String tranTypes, String searchText, long companyId) {
		String columns[] = new String[] {
				"transactions._id as TRAN_ID"
				, "entity._id as ENTITY_ID"
				, "paymethod._id as PAYMETHOD_ID"
				, "item._id as ITEM_ID"
				, "paymethod.name as PAYM_NAME"
				, "entityid"
				, "entity"
				, "trandate"
				, "billaddress"
				, "shipaddress"
				, "trangrossamt"
				, "tranamount"
				, "trandiscount"
				, "transhipamt"
				, "trancost"
				, "trantaxamt"
				, "trantaxrate"
				, "trantaxinc"
				, "tranid"
				, "tranno"
				, "trantype"
				, "tranmemo"
				, "itemid"
				, "itemtype"
				, "item.description"
				, "item.istaxable"
				, "pricingunit"
				, "onhand"
				, "availableqty"
				, "amount"
				, "item"
				, "discount"
				, "discountpct"
				, "discountrate"
				, "grossamt"
				, "memo"
				, "quantity"
				, "parent"
				, "lineno"
				, "itemcost"
				, "rate"
				, "taxamt"
				, "transactionlines.taxrate as LINE_TAXRATE"
				, "pr_name"
				, "pr_startdate"
				, "pr_enddate"
				, "pr_billto"
				, "pr_shipto"
				, "pr_email"
				, "pr_contact"
				, "pr_phone"
				, "ps.name as PROJECT_STATUS"
				, "ts.name as STATUS_NAME"};
		ArrayList<String> arrColumns = new ArrayList<String>();
		for (int i = 0; i < columns.length; i++) {
			arrColumns.add(columns[i]);
		}
		
		ArrayList<OptionItem> optionItems = listPendingTransactions(companyId);
		for (int i = 0; i < optionItems.size(); i++) {
			OptionItem o = optionItems.get(i);
			arrColumns.add(o.getLabel());
		}
		
		optionItems.clear();
		optionItems = listClosedTransactions(companyId);
		for (int i = 0; i < optionItems.size(); i++) {
			OptionItem o = optionItems.get(i);
			arrColumns.add(o.getLabel());
		}
		
		optionItems.clear();
		optionItems = listProjects(companyId);
		for (int i = 0; i < optionItems.size(); i++) {
			OptionItem o = optionItems.get(i);
			arrColumns.add(o.getLabel());
		}
		
		optionItems.clear();
		optionItems = listCustomersAndVendors(companyId);
		for (int i = 0; i < optionItems.size(); i++) {
			OptionItem o = optionItems.get(i);
			arrColumns.add(o.getLabel());
		}
		
		optionItems.clear();
		optionItems = listItems(companyId);
		for (int i = 0; i < optionItems.size(); i++) {
			OptionItem o = optionItems.get(i);
			arrColumns.add(o.getLabel());
		}
		
    	String selection = "trantype in ('"+tranTypes+"') and trancompany=" + companyId + " and tranmemorize!=1 ";
    	
		if (!AppUtils.isBlank(searchText)) {
			selection = 
					" (" +
					"STATUS_NAME LIKE '%" 	+ AppUtils.escapeSql(searchText) + "%' OR " +
					"tranid LIKE '%" 	+ AppUtils.escapeSql(searchText) + "%' OR " +
					"entityid LIKE '%" 	+ AppUtils.escapeSql(searchText) + "%')" +
					" " +
					" AND (" +
					selection +
					") ";
		}
		
		String prepend = AppUtils.isNotBlank(selection) ? " and " : " ";
    	selection += prepend + "transactions.del!=1";
    	
    	boolean isFieldSales = SyncDeviceMatcher.isSpecialDevice(context);
    	if (isFieldSales) {
    		String roleEmail = SynchManager.getRoleEmail(context);
    		selection += " and e.emp_sid = " + (AppUtils.isNotBlank(roleEmail) ? roleEmail : "-1");
    	}
        String query = "transactionlines INNER JOIN transactions ON (parent = transactions._id) "
                + " INNER JOIN entity ON (entity._id = transactions.entity) "
                + " LEFT OUTER JOIN paymethod on (paymethod._id=transactions.paymethod) "
                + " LEFT OUTER JOIN status ts on (ts._id=transactions.transtatus) "
                + " LEFT OUTER JOIN item on (item._id=item) "
                + " LEFT OUTER JOIN project p on (tranproject=p._id) "
                + " LEFT OUTER JOIN status ps on (ps._id=p.pr_status) "
                + (isFieldSales ? " inner join employee e on transactions.cby = e.emp_sid " : "")
                ;
        Cursor cursor =this.getDatabase().query(
        		query,
        		arrColumns.toArray(new String[]{})
                , selection
                , null
                , null
                , null
                , "trandate desc, transactions._id desc"
        );
        cursor.moveToFirst();
        return cursor;
	}
	
	public synchronized File backupDatabase(boolean toEmailAttachment, String category) {
		File newDbFile;

		try {

			SimpleDateFormat df = new SimpleDateFormat("yyMMdd-kkmm");
			String d = df.format( new Date() );

			File exportDir;
			
			if (toEmailAttachment) {
				exportDir = AppUtils.getExternalDbFolder(context);
			} else {
				exportDir = AppUtils.getDatabasesDir(context);
			}
			
			if (exportDir == null) return null;
			
			if (!exportDir.exists() && !exportDir.mkdirs()) return null;
			
			String alias = AppUtils.getExportAlias(prefs, "-");
			if (AppUtils.isNotBlank(category)) {
				alias += "-" + AppUtils.trimOrEmpty(category);
			}
			
			newDbFile = new File(exportDir, "backup-V101" + alias + "-" + d );
			newDbFile.createNewFile();
			
			String dbName = getDatabase().getPath();
			
			File dbFile = new File(dbName);
			
			close();
			try {
				InputStream fis = new FileInputStream(dbFile);
				OutputStream fos = new FileOutputStream(newDbFile);
				
				byte[] buf = new byte[1024];
				int len;
				while ((len = fis.read(buf)) > 0){
					fos.write(buf, 0, len);
				}
				fos.flush();
				fos.close();
				fis.close();
				return newDbFile;
			} catch(IOException e) {
				e.printStackTrace();
			} finally {
				openDatabase();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public Cursor queryProjects(long companyId, long entityId, String sortColumn, String direction) {
		if (!AppUtils.isNotBlank(direction)) {
			direction = "asc";
		} 
		String defaultSort = "p.pr_name " + direction;
		
		String sortOrder = AppUtils.isNotBlank(sortColumn) ? sortColumn + " " + direction : defaultSort;
		
		return this.getDatabase().query
				(
						"project p inner join status s on s._id=p.pr_status"
						, new String[]{
								"p._id"
								,"pr_billto"
								,"pr_company"
								,"pr_email"
								,"pr_contact"
								,"pr_phone"
								,"pr_entity"
								,"pr_desc"
								,"pr_enddate"
								,"pr_extid"
								,"pr_name"
								,"pr_shipto"
								,"pr_startdate"
								,"pr_status"
								,"name as STATUS_NAME"
						}
						, "pr_company=" + companyId +  " and pr_entity=" + entityId +
						" and p.del!=1"
						, null, null, null
						, sortOrder);
	}
	
	public boolean saveAll(ArrayList<ContentValues> jsonObjectsIn, CompanySettings companySettings) {
		for (ContentValues jsonObject : jsonObjectsIn) {
			insertItem(jsonObject, companySettings);
		}
		return true;
	}
	
	private void stampDateCreated(String table,ContentValues values, boolean preserveTimestamp)
	{
		String id =values.getAsString("_id");
		Date now = new Date();
		if (AppUtils.isBlank(id) && !preserveTimestamp) values.put("datecreated",now.getTime());
		saveRecord(table,values);
	}

	private void stampDateCreatedWhere(String table,ContentValues values, boolean preserveTimestamp, String whereClause)
	{
		String id = values.getAsString("_id");
		Date now = new Date();
		if (AppUtils.isBlank(id) && !preserveTimestamp)
		{
			values.put("datecreated",now.getTime());
		}
		recordChangedFields(table,values,whereClause);
	}

	public long insertCustomField
	(
		ContentValues values
		, String defaultValue
		, ArrayList<String> subCategories
		, long sid
	)
	{
		long customFieldId;
		try
		{
			getDatabase().beginTransaction();
			
			prepareCustomFieldValues(values);
			customFieldId = getDatabase().insert("cf", null, values);
			
			// each custom field gets its own column in the table of its subtype
			Integer type = values.getAsInteger("cf_subtype");
			
			try
			{
				addColumnForCustomField(type,customFieldId);
			}
			catch(Exception e)
			{
				// a failure to add the column is ignored
			}
			getDatabase().update("cat",loadValues("cat"),"ca_company="+customFieldId+" and ca_custfield="+customFieldId,null);
			getDatabase().delete("cat","ca_company="+customFieldId+" and ca_custfield="+customFieldId+" "+"and ca_sid is null",null);
			
			for (String subCategory : subCategories)
			{
				values.clear();
				values.put("ca_custfield", customFieldId);
				values.put("ca_company", sid);
				values.put("ca_recordtype", subCategory);
				
				stampUser("cat",values);
				getDatabase().insert("cat", null, values);
			}
			
			int count = countConfigRows();
			Cursor cursor = queryCompanies();
			int isAppliedToAll = 0;
			
			for (int i = 0; i < cursor.getCount(); i++)
			{
				cursor.moveToPosition(i);
				String companyId = AppUtils.getStringColumn(cursor, "_id");
				
				// companies without a server id are skipped
				if (AppUtils.isNotBlank(AppUtils.getStringColumn(cursor, "co_sid")))
				{
					values.clear();
					values.put("cac_company", companyId);
					values.put("cac_custfield", customFieldId);
					values.put("cac_defvalue", defaultValue);
					values.put("cac_position", count);
					if (type == 7) 
					{
						values.put("cac_isapplied",1);
					}
					else
					{
						isAppliedToAll = ("" + sid).equals(companyId) ? 1 : 0;
						values.put("cac_isapplied",isAppliedToAll);
					}
					
					stampUser("cac",values);
					getDatabase().insert("cac", null, values);			
				}
			}
			cursor.close();
			getDatabase().setTransactionSuccessful();
		}
		finally
		{
			getDatabase().endTransaction();	
		}
		return customFieldId;
	}
	
	private String addColumnForCustomField(Integer type, long customFieldId)
	{
		String table;
		switch (type) {
			case 1: 
				table = "transactions";
				break;
			case 2: 
				table = "transactionlines";
				break;
			case 3: 
				table = "entity";
				break;
			case 4: 
				table = "item";
				break;
			case 6:
				table = "project";
				break;
			case 7: 
				table = "company";
				break;
			default:
				table = null;
				break;
		}
		
		String column = null;
		String colType = null;
		String sql;
		Cursor cursor = getDatabase().query("cf",new String[]{"cf_col","cf_type"},"_id="+customFieldId+" and del!=1",null,null,null,null);
		if (cursor.moveToFirst())
		{
			column = AppUtils.getStringColumn(cursor, "cf_col");		
			colType = columnType(AppUtils.getIntColumn(cursor, "cf_type"));
		}
		sql = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + colType + ";";
		getDatabase().execSQL(sql);
		cursor.close();
		return column;
	}
	
	public Cursor queryCustomFields(int subtype, Long companyId) {
		String selection = "cf_subtype=" + subtype + " and cf.del!=1";
		if (companyId != null) {
			selection += " and cf_subtype="+subtype+" and cac_company=" + companyId ;
		}

		return this.getDatabase().query
		(
			"cf left outer join cat on (ca_custfield=cf._id)  inner join cac on (cac_custfield=cf._id) "
		, new String[]
		{
			"cf._id as _id"
			, "cf_col"
			, "cf_defvalue"
			, "cf_desc"
			, "cf_name"
			, "cac.isinactive as isinactive"
			, "cf_nameid"
			, "cf_position"
			, "cac_position"
			, "cac_company"
			, "cf_subtype"
		}
		, selection
		, null
		, "cf_col"
		, null
		// applied fields come first
		, "cac_isapplied desc, cac_position asc, cf_name asc"
		);
	}
	
	public Cursor queryCustomFieldsFiltered(int subtype
			, String[] recordTypes
			, String namePart
			, Boolean isactive
			, long companyId) {
		String selection;
		
		if (AppUtils.isBlank(namePart)) {
			selection = "cf_subtype="+subtype;
		} else {
			selection = "cf_subtype="+subtype + " AND cf_name LIKE '%" + AppUtils.escapeSql(namePart) + "%' ";
		}
		
		String prepend = "";
		boolean hasRecordTypes = false;
		if (recordTypes != null && recordTypes.length > 0) {
			String inClause = "";
			for (int i = 0; i < recordTypes.length; i++) {
				String r = recordTypes[i];
				if (AppUtils.isNotBlank(r)) {
					if (inClause.length() > 0) {
						inClause += ",";
					}
					inClause +=  "'"+r+"'";
				}
			}
			if (AppUtils.isNotBlank(inClause)) {
				selection +=  " AND ca_recordtype" + " in (" + inClause + ") ";
				hasRecordTypes = true;
			}
		} 
		
		if (!hasRecordTypes) {
			selection+= " AND ca_recordtype is not null ";
		}
		
		if (isactive != null && isactive) {
			selection+= " AND cac.isinactive=0";
		}
		
		if (isactive != null && !isactive) {
			selection+= " AND cac.isinactive=1";
		}
		selection+= (AppUtils.isNotBlank(selection) ? " and " : prepend) + "cac_company=" + companyId
			+ " and ca_company=" + companyId
			+ " and cf.del!=1";
	    Cursor cursor = this.getDatabase().query
	    		(
	    				"cf inner join cat on (ca_custfield=cf._id)  inner join cac on (cac_custfield=cf._id) "
				, new String[]
	    		{
					"distinct (cf._id) as _id"
    				, "cf_defvalue"
    				, "cf_desc"
    				, "cf_extid"
    				, "cf_name"
    				, "cf_col"
    				, "cf_nameid"
    				, "cf_parent"
    				, "cf_subtype"
    				, "cac.isinactive"
    				, "cac_position"
    				, "cf_position"
    				, "cf_type"
    				, "ca_recordtype"
		    	}
	    		, selection
	    		, null
	    		, "cf_col"
	    		, null
	    		, "cac_position asc, cf_name asc"
		);
	    if (cursor != null) {
	    	cursor.moveToFirst();
	    }
	    return cursor;
	}

	public ContentValues readFieldValue(String table, String column, long recordId, int fieldtype)
	{
		String selection = "_id=" + recordId + " and del!=1";
	    Cursor cursor = this.getDatabase().query(table
	    		, new String[]{column}
	    		, selection
	    		, null, null, null, null);
	    
	    String value = null;
	    if (cursor.moveToFirst()) 
	    {
	    	value = AppUtils.getStringColumn(cursor, column);
		    ContentValues cv = new ContentValues();
		    cv.put("textvalue", value);
		    // 2: date field
		    if (fieldtype == 2)
		    {
		    	Calendar c = AppUtils.getDateCalendarColumn(cursor,column);
			    if (c != null)
			    {
			    	cv.put("datevalue", c.getTimeInMillis());
			    }
		    }
		    
		    // 3: boolean field
		    if (fieldtype == 3) 
		    {
		    	cv.put("booleanvalue",  AppUtils.getBooleanColumn(cursor,column));
		    }
		    return cv;
	    }
	    return new ContentValues();

	}

	public boolean setCustomFieldActive(long sid, long customFieldId)
	{
		boolean saved;
		try
		{
			getDatabase().beginTransaction();
			
			saved = false;
			if (hasCompanySid(sid))
			{
				String where = "cac_custfield=" + customFieldId + " and cac_company=" + sid;
				ContentValues cv = new ContentValues();
				cv.put("isinactive", 0);
				stampDateCreatedWhere("cac",cv,false,where);
				
				getDatabase().update("cac", cv, where, null);
				getDatabase().setTransactionSuccessful();
				saved = true;
			}
		}
		finally
		{
			getDatabase().endTransaction();	
		}
		return saved;
	}
	
	public String getCustomFieldDefault(Long customFieldId, long companyId)
	{
		Cursor cursor = getDatabase().query
			(
				"cac"
				, new String[]{"cac_defvalue"}
				, "cac_custfield=" + customFieldId + " and cac_company=" + companyId + " and del!=1"
				, null, null, null, null);
		String defaultValue = "";
		if (cursor.moveToFirst()) 
		{
			defaultValue = AppUtils.getStringColumn(cursor, "cac_defvalue");
		}
		cursor.close();
		return defaultValue;
	}

}
