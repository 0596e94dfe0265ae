package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BizDatabase implements Serializable {

    private final Context context;
    private SharedPreferences prefs;

    /**
     * Writes only when the company has a sid, and otherwise returns false without touching the
     * database. Returns true only if at least one cac row changed.
     */
    public boolean setCustomFieldApplied(long customId, long companyId, boolean isApplied) {
        boolean rowUpdated = false;
        if (hasCompanySid(companyId)) {
            String whereClause = "cac_company" + "=" + companyId + " and " + "cac_custfield" + "=" + customId;
            ContentValues values = new ContentValues();
            values.put("cac_isapplied", isApplied ? 1 : 0);
            stampDateCreatedWhere("cac", values, false, whereClause);
            rowUpdated = getDatabase().update("cac", values, whereClause, null) > 0;
        }
        return rowUpdated;
    }

    /**
     * Returns the custom fields of a record type and subtype that are applied to the company.
     */
    public Cursor getCustomFields(String categoryStr, int typeNum, long companyId) {
        // The company id must match on both the cat side and the cac side. Rows are ordered by
        // cac_position, then by name.
        return
            getDatabase().query(  "cat " +
                                    "INNER JOIN " + "cf" + " on (" + "ca_custfield" + "=" + "cf" + "." + "_id" + ") " +
                                    "inner join " + "cac" + " on (" + "cac_custfield" + "=" + "cf" + "." + "_id" + ") ",
                new String[]{
                             "cf_col",
                             "cf_type",
                             "cf_subtype",
                             "cf_name",
                             "cf_defvalue",

                             "cac_defvalue",
                             "cac_position"
                             },
                "ca_recordtype=?" +
                		" and " + "cf_subtype=" + "'" + typeNum + "'" +
                		" and " + "cac" + "." + "isinactive" + "=0" +
                		" and " + "ca_company" + "=" + companyId +
                		" and " + "cac_company" + "=" + companyId +
                		" and " + "cac_isapplied" + "=1" +
                		" and " + "cf_del" + "=0" +
                        " and " + "cat" + ".del!=1",
                new String[]{String.valueOf(categoryStr)}, null, null,
                "cac_position" + " asc" + ", " + "cf_name" + " asc");
    };

    /**
     * Returns -1 when the template is not found. The copy is never a default, its name gets the
     * prefix "Copied ", and it takes the language of the current settings (default "en"), not the
     * source language.
     */
    public long copyEmailTemplate(CompanySettings settings, long templateId) {
        long rowId = -1;
        Cursor c = getEmailTemplate(templateId);
        if (c.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("et_applyto", AppUtils.getStringColumn(c, "et_applyto"));
            values.put("et_cc", AppUtils.getStringColumn(c, "et_cc"));
            values.put("et_bcc", AppUtils.getStringColumn(c, "et_bcc"));
            values.put("et_name", "Copied " + AppUtils.getStringColumn(c, "et_name"));
            values.put("et_title", AppUtils.getStringColumn(c, "et_title"));
            values.put("et_type", AppUtils.getStringColumn(c, "et_type"));
            values.put("et_createfrom", AppUtils.getBooleanColumn(c, "et_createfrom"));
            values.put("et_ishtml", AppUtils.getBooleanColumn(c, "et_ishtml"));
            values.put("et_file", AppUtils.getStringColumn(c, "et_file"));
            values.put("et_body", AppUtils.getStringColumn(c, "et_body"));
            values.put("et_isdefault", 0);
            String lang = settings.getSettingOrDefault("co_tpl_lang", "en");
            values.put("et_lang", lang);
            values.put("et_company", settings.getUserId());
            rowId = insertEmailTemplate(values);
        }
        return rowId;
    }

    public Cursor getEmailTemplates(CompanySettings settings, int templateType, boolean defaultOnly) {
        String selection = "";
        if (defaultOnly) selection += "et_isdefault" + "=1";
        if (templateType > 0) {
            selection += ((AppUtils.isNotBlank(selection)) ? " and " : "") + "et_type" + "=" + templateType;
        }

           // By this point the selection always holds the company and language clauses, so the
           // deletion clause below is always joined with " and ".
           selection += (AppUtils.isNotBlank(selection)? " AND ":" ") + "et_company" + "=" + settings.getUserId() + " AND " +
            "et_lang" + "=? ";

        selection += (AppUtils.isNotBlank(selection)? " and ":selection)  + "del" + "!=" + 1;
        Cursor c = getDatabase().query("emailtemplate", new String[]{
                    "_id",
                    "et_applyto",
                    "et_bcc",
                    "et_body",
                    "et_company",
                    "et_cc",
                    "et_createfrom",
                    "et_file",
                    "et_isdefault",
                    "et_name",
                    "et_title",
                    "et_type",
                    "et_lang",
                    "et_ishtml"
                    },
                selection, new String[]{String.valueOf(settings.getSetting("co_tpl_lang"))}, null, null, "et_applyto"+","+"et_name"+" asc");
        // The returned cursor is already on its first row, and the caller must close it.
        if (c != null) c.moveToFirst();
        return c;
    }

    /**
     * Type, company, language and the deletion flag always filter the rows. Only "default" is
     * optional. The language falls back to "en" here.
     */
    public Cursor getEmailTemplatesByType(CompanySettings settings, String applyTo, int templateType, boolean defaultOnly) {
        Cursor c = getDatabase().query("emailtemplate", new String[]{
                    "_id",
                    "et_applyto",
                    "et_bcc",
                    "et_body",
                    "et_cc",
                    "et_createfrom",
                    "et_file",
                    "et_isdefault",
                    "et_name",
                    "et_title",
                    "et_type",
                    "et_lang",
                    "et_ishtml"
                    },
                    "et_applyto" + "=?" +
                " and " + "et_company" + "=" + settings.getUserId() +
                " and " + "et_lang" + "=?" +
                    (defaultOnly?" and " + "et_isdefault" + "=" + 1:"") +
                    " and " + "et_type" + "=" + templateType +
                    " and " + "del" + "!=" + 1,
                new String[]{String.valueOf(applyTo), String.valueOf(settings.getSettingOrDefault("co_tpl_lang", "en"))},
                null, null,"et_applyto"+","+"et_name"+" asc");
        if (c != null) c.moveToFirst();
        return c;
    }
    
	/**
	 * @return the number of open estimates
	 */
	public long countOpenEstimates(long companySid, java.util.Date startDate, java.util.Date endDate) {
		String selectionArgs = "";
	    
		// The due-date range is applied only when both ends are given, and both ends are
		// inclusive. With only one end given, no date filter is used.
		if (startDate != null && endDate != null) {
			selectionArgs += " and " + " date(" + "tranduedate" + ")" + " between " + "date(" + "'" + AppUtils.formatDate(startDate) + "')";
			selectionArgs += " and " + "date(" + "'" + AppUtils.formatDate(endDate) + "')";
			
		}
		
		boolean specialDevice = SyncDeviceMatcher.isSpecialDevice(context);
		String[] whereArgs = null;
		
		// On these devices, only estimates created by the employee whose emp_sid equals the role
		// email are counted. The value is bound rather than inlined.
		if (specialDevice) {
			String role_email = SynchManager.getRoleEmail(context);
			if (!AppUtils.isNotBlank(role_email)) {
				role_email = "-1"; // force number
			}
			selectionArgs += " and e" + "." + "emp_sid" + " = ?";
			whereArgs = new String[]{role_email};
		}
		 
		// count these
		String[] columns = new String[] {
                             "count(" + "tnx._id" + ") "
                             };
		
		// The company, type, deletion and status clauses come first. The date range and role
		// clauses built above are appended to the end.
		selectionArgs =
			"trancompany" + "=" + companySid +
			" and " + "tranmemorize" + "!=" + "1" +
			" and " + "trantype" + "=" + "'" + "estimate" + "'" +
			" and " + "tnx" + "." + "del" + "!=" + 1 +
			" and " + "transtatus" + " not in (" + 
			getStatusId(companySid,9) + "," +
			getStatusId(companySid,8) + "," +
			getStatusId(companySid,1) + "," +
			getStatusId(companySid,3) + "," +
			getStatusId(companySid,2) +
			") "
			+ selectionArgs;
		

		// The employee join is added only together with the role clause above, because that clause
		// names the alias "e".
		String table =
			"transactions" + " tnx " +
			(specialDevice?
				" inner join " + "employee" + " e " +
				"on " + "tnx" + "." + "cby" + " = " + "e." + "emp_sid" + " "
			: "");

		Cursor c = getDatabase().query(table, columns, selectionArgs, whereArgs, null, null, null);

		// Returns 0 when the query yields no row.
		long l = 0;
        if (c.moveToFirst()) l = c.getLong(0);
        c.close();

        return l;
		
	}

    /**
     * Putting "_id" with the same value leaves the key as it is. Returns true only if the row
     * exists.
     */
    public boolean updateTransactionDueDate(long tranId, Date dueDate) {
        boolean rowUpdated;
        ContentValues values = new ContentValues();
        values.put("_id", tranId);
        values.put("tranduedate", AppUtils.formatDateTime(dueDate));
        stampUser("transactions", values);
        rowUpdated = getDatabase().update("transactions", values, "_id" + "=" + tranId, null) > 0;
        return rowUpdated;
    }

    /**
     * Rewrites stored dates from "MM-dd-yyyy" text into the app's current format, table by table.
     * For item, transaction and customer rows, it also converts the custom-field columns whose
     * cf_type is 2. Each table commits on its own, so tables converted before an error keep their
     * new values.
     */
    public void upgradeDates(SQLiteDatabase db) {

    	try {
    	String viewName = "cat INNER JOIN " + "cf" + " on (" + "ca_custfield" + "=" + "cf" + "." + "_id" + ")";

    	ArrayList<String> colNames = new ArrayList<String>();


    	Cursor c =
    		db.query(
            viewName,
            new String[]{
                         "cf_col",
                         "cf_type",
                         "cf_subtype",
                         "cf_name",
                         "cf_defvalue"
                         },
                         "ca_recordtype=" + "'" + "item" + "'" + " and " + "cf_subtype=" + "'" + 4 + "'" + " and " + "cf_type=2" + " and " + "cat" + ".del!=1",
                         null, null, null, "cf_position" + " asc");

    	if (c.moveToFirst()) {
    		for (int i=0;i<c.getCount();i++) {
    			c.moveToPosition(i);
    			colNames.add(AppUtils.getStringColumn(c, "cf_col"));
    		}
    	}
    	c.close();

    	ArrayList<String> tranColNames = new ArrayList<String>();
    	String[] tranTypes = {"estimate",
    	"salesorder",
    	"cashsale",
    	"invoice"};
    	
		
	    	// add transactions custom fields
	    	// build where clause
	    	String typeWhereClause = "cf_subtype=1"+
	        " AND " + "cf_type"+"="+2+
	        " and " + "cf"+".del!=1"
	    	;
	    	if (tranTypes.length>0) {
		    	String values = "";
		    	// Builds a quoted list such as 'estimate','salesorder','cashsale','invoice' and
		    	// skips blank entries. If nothing is left, the record-type filter is dropped.
		    	for (int i=0;i<tranTypes.length;i++) {
		    		String tranType = tranTypes[i];
		    		if (AppUtils.isNotBlank(tranType)) {
		    			if (values.length()>0) values+=",";
		    			values+="'"+tranType+"'";
		    		}
		    	}
		    	if (AppUtils.isNotBlank(values)) {
			    	typeWhereClause+=" AND " + "ca_recordtype"+" in ("+values+") ";
		    	}
	    	}
	    	Cursor c2 = db.query("cf" + " left outer join " + "cat" + " on (" + "ca_custfield" + "=" + "cf" + "." + "_id" + ") ", new String[]{
	                "distinct (" + "cf" + "." + "_id" + ") as " + "_id",
	                "cf_defvalue",
	                "cf_desc",
	                "cf_extid",
	                "cf_name",
	                "cf_col",
	                "cf_nameid",
	                "cf_parent",
	                "cf_subtype",
	                "isinactive",
	                "cf_position",
	                "cf_type"},
	                            typeWhereClause,
	                null, null, null, "cf_position" + " asc" +
	                ", " + "cf_name" + " asc");
	    	
	    	if (c2.moveToFirst()) {
	    		for (int i=0;i<c2.getCount();i++) {
	    			c2.moveToPosition(i);
	    			tranColNames.add(AppUtils.getStringColumn(c2, "cf_col"));
	    		}
	    	}
	    	c2.close();

    	ArrayList<String> cColNames = new ArrayList<String>();
    	String vvName = "cat " +
        "INNER JOIN " + "cf" + " on (" + "ca_custfield" + "=" + "cf" + "." + "_id" + ")";
		Cursor c10 =
			db.query(
	        vvName,
	        new String[]{
	                     "cf_col",
	                     "cf_type",
	                     "cf_subtype",
	                     "cf_name",
	                     "cf_defvalue"
	                     },
	                     "ca_recordtype=" + "'" + "customer" + "'" + " and " + "cf_subtype=" + "'" + 3 + "'" + " and " + "cf_type=" + 2 + " and " + "cat" + ".del!=1",
	                     null, null, null, "cf_position" + " asc");
		
		if (c10.moveToFirst()) {
    		for (int i=0;i<c10.getCount();i++) {
    			c10.moveToPosition(i);
    			cColNames.add(AppUtils.getStringColumn(c10, "cf_col"));
    		}
    	}
		c10.close();
		cColNames.add("_id");
		cColNames.add("lastupdated");
		cColNames.add("datecreated");
    	convertTableDates(db, "entity", cColNames);
    	convertTableDates(db, "status", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "dbversion", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "trannumbers", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "cr", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "cf", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "cat", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "emailtemplate", new String[]{"_id","lastupdated","datecreated"});

    	// These are appended only after the custom columns are read, so each query gets "_id" to
    	// locate rows plus the standard date columns.
    	colNames.add("_id");
    	colNames.add("lastupdated");
		colNames.add("datecreated");
		convertTableDates(db, "item", colNames);

		tranColNames.add("_id");
		tranColNames.add("tranduedate");
		tranColNames.add("trandate");
		tranColNames.add("tranlastupdated");
		tranColNames.add("lastupdated");
		tranColNames.add("datecreated");
    	convertTableDates(db, "transactions", tranColNames);

    	convertTableDates(db, "transactionlines", new String[]{"_id","lastupdated","datecreated"});

    	convertTableDates(db, "category", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "notes", new String[]{"_id","date","lastupdated","datecreated"});
    	convertTableDates(db, "paymethod", new String[]{"_id","lastupdated","datecreated"});
    	convertTableDates(db, "taxcode", new String[]{"_id","lastupdated","datecreated"});
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }

	private void convertTableDates(SQLiteDatabase db, String table, ArrayList<String> cColNames) {
		String[] cArray = new String[cColNames.size()];
		cArray = cColNames.toArray(cArray);
		convertTableDates(db, table, cArray);
	}
    
	/**
	 * Converts every listed column of every row in one transaction. A query or update error skips
	 * setTransactionSuccessful, so the whole table is rolled back and its text left as it was. The
	 * error is only logged, and the caller goes on to the next table.
	 */
	private void convertTableDates(SQLiteDatabase db, String table, String[] columns) {
		Cursor c = null;
    	try {
    	c = db.query(table, columns, null, null, null, null, null);
        if (c.moveToFirst()) {
        	db.beginTransaction();
        	try {

			for (int i=0;i<c.getCount();i++) {
   	    		c.moveToPosition(i);

   	    		ContentValues values = new ContentValues();
   	    		long _id = AppUtils.getLongColumn(c, "_id");
   	    		boolean dirty = false;
   	    		for (int j=0;j<columns.length;j++) {
   	    			
   	    			String colName = columns[j];

   	    			// "_id" must be among the columns because it is how the row is found for the
   	    			// update. It is never converted itself.
   	    			if (colName.equals("_id")) {
   	    				continue;
   	    			}
   	    			
   	    			try {
   	    				String sDate1=c.getString(c.getColumnIndex(colName));
   	    				if (AppUtils.isNotBlank(sDate1)) {
		   	    			java.util.Date date = null;
	    	    			try {
	    	    				// The full pattern is tried first, and any failure falls through
	    	    				// to the date-only pattern. For example, "03-15-2012 14:30:00"
	    	    				// matches here, while "03-15-2012" falls through. "kk" reads hours
	    	    				// 1 to 24.
	    	    				date=new SimpleDateFormat("MM-dd-yyyy kk:mm:ss").parse(sDate1);
	    	    			}catch(Exception e){}
	    					
	    	    			if (date==null) {
	    	    				// If this pattern also fails, the ParseException is caught below
	    	    				// and this column stays unchanged. The other columns of the row
	    	    				// are still converted.
	    	    				date=new SimpleDateFormat("MM-dd-yyyy").parse(sDate1);
	    	    			}
	    	    			
	    	    			String format = AppUtils.formatDateTime(date);

	    	    			// "lastupdated" is stored as milliseconds, the other columns as formatted text
	    	    			if ("lastupdated".equals(colName)) {
	    	    				// This is milliseconds since the epoch, read in the device's
	    	    				// default time zone because the formatter sets none.
	    	    				long time = date.getTime();
	    	    				values.put(colName, time);
	    	    			} else {
	    	    				values.put(colName, format);
	    	    			}

	    	    			dirty = true;
   	    				}//if "date" not blank
   	    			}catch(ParseException e) {e.printStackTrace();}
   	    		}
			    		  			
				// Rows with no parsable date in any column are not written back.
				if (dirty) {
					db.update(table, values, "_id" + "=?", new String[]{_id+""});
				}
				
			} // for each row
			db.setTransactionSuccessful();
        	} finally {
			db.endTransaction();
        	}
    	}
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	if (c != null) c.close();
        }

	}
	
    /**
     * Uses the first default template of type 3 for the record type. A template marked to be
     * created from a file but with no file name gives an empty body, as does a missing template.
     */
    public String getEmailBody(String applyTo, CompanySettings settings) {
        Cursor c = getEmailTemplatesByType(settings, applyTo, 3, true);
        String body = "";
        if (c.moveToFirst()) {
            String loadedBody = AppUtils.getStringColumn(c, "et_body");
            String templateFile = AppUtils.getStringColumn(c, "et_file");
            boolean createFrom = AppUtils.getBooleanColumn(c, "et_createfrom");
            if (createFrom) {
                if (AppUtils.isNotBlank(templateFile)) {
                    body = AppUtils.loadEmailTemplateFile(context, settings, templateFile, loadedBody);
                }
            } else {
                body = AppUtils.getStringColumn(c, "et_body");
            }
        }
        c.close();
        return body;
    }

    //------- TABLE: category -------//
    public long insertCategory(CompanySettings iSettings, int iType, String iCatName) {
        // Returns 0 without inserting when the name is blank.
        long rowId = 0;
        if (AppUtils.isNotBlank(iCatName)) {
            ContentValues values = new ContentValues();
            values.put("catcompany", iSettings.getUserId());
            values.put("name", iCatName);
            values.put("type", iType);
            stampUser("category", values);
            rowId = getDatabase().insert("category", null, values);
        }
        return rowId;

    }

    public boolean updateCategory(int iType, long iCatId, String iCatName) {
        boolean rowId;
        ContentValues values = new ContentValues();
        values.put("_id", iCatId);
        values.put("name", iCatName);
        stampUser("category", values);
        rowId = getDatabase().update("category", values, "_id" + "=" + iCatId, null) > 0;
        return rowId;
    }

    public Long findCategoryId(int iType, String iCatName) {
        return findCategoryId(null, iType, iCatName);
    }

    /**
     * Falls back to the shared database when db is null. Returns null when no row matches, and
     * otherwise the first match.
     */
    public Long findCategoryId(SQLiteDatabase db, int iType, String iCatName) {
        if (db==null) db = getDatabase();
        Cursor c = db.query("category",
                new String[]{"_id",
                    "name",
                    "type",
                    "ref"},
                    ((AppUtils.isNotBlank(iCatName))? "catcompany" + "=?" + " AND ":"") +
                    "subtype" + "=" + 1 + " AND " + "type" + "=" + iType,
                    ((AppUtils.isNotBlank(iCatName))? new String[]{iCatName} : null),
                    null, null, null);
       
        Long categoryId = null;
        if (c.moveToFirst()) {
            categoryId = AppUtils.getLongColumn(c, "_id");
        }
        c.close();
        return categoryId;
    }

    /**
     * The name of the category is returned in the cursor.
     */
    public Cursor getItems(CompanySettings iSettings, long filterCategoryId, String searchTerm, boolean activeOnly) {

        // The clause starts with the company filter, so it is never blank and every later part is
        // joined with " AND ".
        String whereClause = "itemcompany"+"="+iSettings.getUserId()+" ";
        if (!AppUtils.isBlank(searchTerm)) {
            // The term is escaped before inlining and matched as a substring of itemid, barcode or
            // description.
            String safeSearchTerm = AppUtils.escapeSql(searchTerm);
            whereClause += " AND ( "
                    + "itemid" + " LIKE '%" + safeSearchTerm + "%'"
                    + " OR " + "barcode" + " LIKE '%" + safeSearchTerm + "%'"
                    + " OR " + "description" + " LIKE '%" + safeSearchTerm + "%'"
                    + " ) ";
        }
        if (activeOnly) {
            whereClause += (AppUtils.isNotBlank(whereClause)? " AND ":"")+ " item"+"."+"isinactive"+"!=1";
        }
        // The category filter is always applied, so only items of that one category are returned.
        whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":" ") + "category" + "=" + filterCategoryId;
        whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":" ") + " item" + "." + "del" + "!=" + 1;

        // The left join keeps items with no category. Their CATEGORY_NAME is null, which SQLite
        // sorts first in ascending order.
        return getDatabase().query("item"+" item "+
                " left outer join " + "category" + " cat on (cat._id = item.category)",
                new String[]{
                     "item" + "." + "_id",
                     "item" + "." + "isinactive",
                     "itemid",
                     "onhand",
                     "retailprice",
                     "category",
                     "istaxable",
                     "itemtype",
                     "itempicurl",
                     "description",
                     "cat"+"."+"name"+" as "+"CATEGORY_NAME",
                     "pricingunit"},
                whereClause, null, null, null, "CATEGORY_NAME" + " asc" + ", " + "itemid" + " asc");

    }

    public Cursor getFilteredItems(CompanySettings iSettings,long filterCategoryId,
            String searchTerm, String rentalInv, boolean filterAvailZeroRentals, boolean filterOnhandZeroInventory, boolean activeOnly) {

        String whereClause = "itemcompany"+"="+iSettings.getUserId()+" ";
        if (!AppUtils.isBlank(searchTerm)) {
            String safeSearchTerm = AppUtils.escapeSql(searchTerm);
            whereClause += " AND ( " + "itemid" + " LIKE '%" + safeSearchTerm + "%'";
            whereClause += " OR " + "barcode" + " LIKE '%" + safeSearchTerm + "%'";
            whereClause += " OR " + "description" + " LIKE '%" + safeSearchTerm + "%' ) ";
        }

        whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":" ") + "category" + "=" + filterCategoryId;

        String[] whereArgs = null;
        // The item type is bound as a parameter, and whereArgs stays null when no type is given.
        if (AppUtils.isNotBlank(rentalInv)) {
            whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":"") + " " + "item.itemtype" + " =?" + " ";
            whereArgs = new String[]{rentalInv};
        }

        // Only items of itemtype 1 with availableqty of zero or less are excluded. Other item
        // types pass regardless of quantity.
        if (filterAvailZeroRentals) {
            whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":"") +
                            " item" + "." + "_id"+" not in "+
                           "(select i."+"_id"+" from "+"item"+" i "+
                            "where "+ "i."+"itemtype"+"="+1 +
                            " and "+ "i."+"availableqty"+"<="+0+")";
        }
        
        // This is the same rule as above, applied to onhand.
        if (filterOnhandZeroInventory) {
        	whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":"") +
                "item" + "." + "_id"+" not in "+
               "(select i."+"_id"+" from "+"item"+" i "+
                "where "+ "i."+"itemtype"+"="+1 +
                " and "+ "i."+"onhand"+"<="+0+")";
        }
        
        if (activeOnly) {
            whereClause += (AppUtils.isNotBlank(whereClause)? " AND ":"")+ " item"+"."+"isinactive"+"!=1";
        }
        
        whereClause += ((AppUtils.isNotBlank(whereClause))? " AND ":" ") + " item" + "." + "del" + "!=" + 1;

        return getDatabase().query("item"+" item "+
                " left outer join " + "category" + " cat on (cat._id = item.category)",
                new String[]{
                             "item" + "." + "_id",
                             "item" + "." + "isinactive",
                             "itemid",
                             "onhand",
                             "retailprice",
                             "category",
                             "istaxable",
                             "itemtype",
                             "description",
                             "itempicurl",
                             "cat"+"."+"name"+" as "+"CATEGORY_NAME",
                             "pricingunit"},
                whereClause, whereArgs, null, null, "CATEGORY_NAME" + " asc" + ", " + "itemid" + " asc");

    }

    /**
     * The signature text is stored as given, and the date is written in the app's date-time
     * format.
     */
    public boolean saveSignature(long tranId, String signedBy, Date signDate, String signaturePngString) {
        boolean rowUpdated;
        ContentValues values = new ContentValues();
        values.put("_id", tranId);
        values.put("signedby", signedBy);
        values.put("signdate", AppUtils.formatDateTime(signDate));
        values.put("signtext", signaturePngString);
        stampUser("transactions", values);
        rowUpdated = getDatabase().update("transactions", values, "_id" + "=" + tranId, null) > 0;
        return rowUpdated;
    }

    /**
     * Counts the entity's transactions: purchase transactions for type 1, sales transactions otherwise.
     */
	public long countTransactionsByType(long entitySid, int type) {
		// Type 1 counts purchase orders and vendor bills, and any other value counts the four
		// sales types. Memorized and deleted transactions are never counted.
		String tranType = (type == 1 ?
			"'purchaseorder', 'vendorbill'" :
			"'cashsale', 'estimate', 'invoice', 'salesorder'");
		
		String selectionArgs = "trantype" + " in (" + tranType + ")" +
		 " " + "and " + "tranmemorize"+"!="+"1" + " " +
		"and " + "entity" + "="+entitySid +
		" " + "and " + "del" + "!=" + 1;
		
		Cursor c = getDatabase().query("transactions",  new String[] {"count(" + "_id" + ")"}, selectionArgs, null, null, null, null);
		long l = 0; if (c.moveToFirst()) l = c.getLong(0); c.close();
		return l;
	}

    /**
     * Returns false when no transaction has this id.
     */
    public boolean setTransactionProcessed(boolean isProcessed, long tranId) {
        boolean rowUpdated;
        ContentValues values = new ContentValues();
        values.put("_id", tranId);

        int processedInt = (AppUtils.booleanToInt(isProcessed));

        values.put("tranprocessed", processedInt);
        stampUser("transactions", values);
        rowUpdated = getDatabase().update("transactions", values, "_id" + "=" + tranId, null) > 0;
        return rowUpdated;
    }

}
