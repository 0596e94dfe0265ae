package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class BizDatabase implements Serializable {
	private SharedPreferences prefs;

	private DatabaseHelper helper;
	private final Context context;

	/**
	 * Counts the rows the item report would return by wrapping it in a count(*) subquery. Because
	 * of "group by i._id" this is one row per item, not per line. Example: 3 items across 10
	 * matching lines gives 3.
	 */
	public long countItemLines(FilterCriteria filter, long companyid){

	    String fields = AppUtils.joinItemNames2(this, companyid);
		String[] splitField = fields.split(",");

		String columns = "";
		// Builds the extra item columns with an "i." prefix and skips blank entries. Example:
		// "color,,size" gives "i.color,i.size".
		for (int i =0; splitField!=null && i<splitField.length; i++){
			String fieldName = splitField[i];
			if (AppUtils.isNotBlank(fieldName)){
				columns = columns + (AppUtils.isNotBlank(columns)?",":"") +  "i." + fieldName;
			}
		}

		String selectSQL = " i.itemid as item,"
				+ "  i._id as itemid,"
				+ "  'item' as itemtype,"
				+ "  i.barcode,"
				+ "  i.onhand,"
				+ "  i.availableqty,"
				+ "  i.barcode,"
				+ "  c.name as categoryname,"
				+ " case when i.itemtype==0 then 'Non Inventory' "
				+ " when i.itemtype==1 then 'Inventory' "
				+ " when i.itemtype==2 then 'Service' "
				+ " when i.itemtype==4 then 'Shipping' "
				+ " when i.itemtype==5 then 'Description'"
				+ " end as typename,"
				+ " case when istaxable==1 then 'Yes' end as taxable,"
				+ "  sum(tl.quantity) as qty,"
				+ "  sum(tl.taxamt + coalesce(tl.tax2amt,0)) as taxamt,"
				+ "  sum(tl.amount) as amount,"
				+ "  sum(tl.itemcost) as cost,"
				+ "  (sum(tl.amount) - (sum(tl.itemcost))) as profit "
				+ (AppUtils.isNotBlank(columns)?","+columns:"");

		// Each condition is joined with " and " only when something came before it, so a blank
		// filter does not leave a leading "and".
		String where = buildFilter(filter, null, "t");
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.trancompany="+companyid+" ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.tranmemorize!="+1+" ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.trantype not in ('vendorbill','itemreceipt','vendorpayment','purchaseorder') ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.del!="+1+" ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " tl.del!="+1+" ";
		// The e.emp_sid condition needs the employee join added to the FROM clause below. Both
		// depend on this same flag, so they must change together. With no role email the value
		// falls back to -1.
		boolean specialDevice = SyncDeviceMatcher.isSpecialDevice(context);
		if (specialDevice) {
			String empSid = SynchManager.getRoleEmail(context);
			where = where + " and e.emp_sid = " + (AppUtils.isNotBlank(empSid) ? empSid : "-1");
		}

		String orderBy = (filter != null ? filter.getOrderBy() : "");
		orderBy = (AppUtils.isNotBlank(orderBy)?" order by "+orderBy:"");
		// A null filter means no ORDER BY and no LIMIT. LIMIT sits inside the subquery, so it caps
		// the count. Example: limit 20 with 50 matching items gives 20.
		String limit = (filter != null ? filter.getLimit() : "");
		limit = (AppUtils.isNotBlank(limit)?" LIMIT "+limit:"");

		String sql = " select "+selectSQL+
						" from item i " +
						" \tinner join transactionlines tl on i._id = tl.item " +
						" \tinner join transactions t on tl.parent = t._id " +
						" \tleft outer join category c on c._id = i.category " +
						(specialDevice ? " inner join employee e on t.cby = e.emp_sid " : "");
		// Transactions with status 1 or 3 are always excluded, on top of the filter.
		sql = sql + " where "+(AppUtils.isNotBlank(where)?  where + " and ":"")+" t.transtatus not in (1,3) "+
				" \tgroup by i._id "+
				orderBy +
				limit;

		//make it one level query
		Cursor c2 = getDatabase().rawQuery("select count(*) as totalrecords from ("+sql+")", null);

		long count = 0;
		// An empty result leaves the count at 0.
		if (c2.moveToFirst()){
			count = AppUtils.getLongColumn(c2, "totalrecords");
		}
		c2.close();
		return count;
	}

	public void saveRecord(String table, ContentValues record){
		recordChangedFields(table, record, null);
	}

	public Cursor queryCompanyRecords (CompanySettings cs, String table ){
		return getStatusCursor(cs, table, null);
	}

	private ContentValues loadValues(String table){
		return buildDeleteValues(table, false);

	}

	/**
	 * Works on a copy named "tmp_" plus the input name, in the input's directory, so the input
	 * file is never altered. The helper is closed first so the open database lets go of its file.
	 * Result is true only when the copy, every schema step and restoreFromBackup all succeed.
	 */
	public boolean migrateDatabase(File outFile, File inFile){
		helper.close();

		File tmpFile = new File(inFile.getParent() + File.separator + "tmp_" + inFile.getName());

		// A failed createNewFile is ignored here; the exists check below then decides whether to
		// go on.
		if (!tmpFile.exists()) {
			try {
				tmpFile.createNewFile();
			} catch (IOException e) {
			}
		}

		boolean result = false;

		if (tmpFile.exists()) {
			if (AppUtils.copyFile(inFile, tmpFile)==true){
				SQLiteDatabase tmpDB = SQLiteDatabase.openOrCreateDatabase(tmpFile, null);

				boolean successful = false;
				try {
					// All steps run in one transaction. SQLite's ALTER TABLE ADD COLUMN throws
					// when the column already exists, so running this on a file that already has
					// any of these columns rolls back everything and returns false.
					tmpDB.beginTransaction();

					tmpDB.execSQL(SchemaStatements.SQL_FIRST);

					tmpDB.execSQL("insert into dbversion(versionno) values(101)");

					tmpDB.execSQL(SchemaStatements.SQL_SECOND);
					
					tmpDB.execSQL("insert into trannumbers(recordtype) values('vendorbill') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('itemreceipt') ");

					tmpDB.execSQL("insert into trannumbers(recordtype) values('cashsale') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('customerdeposit') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('customerpayment') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('estimate') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('invoice') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('salesorder') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('cashsale') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('purchaseorder') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('customercredits') ");
					tmpDB.execSQL("insert into trannumbers(recordtype) values('vendorpayment') ");

					tmpDB.execSQL(SchemaStatements.SQL_THIRD);

					tmpDB.execSQL(SchemaStatements.SQL_FOURTH);
					
					tmpDB.execSQL(SchemaStatements.SQL_FIFTH);
					//update category
					tmpDB.execSQL("ALTER TABLE category ADD COLUMN lastupdated date;");
					tmpDB.execSQL("ALTER TABLE category ADD COLUMN datecreated date;");

					//update entity
					tmpDB.execSQL("ALTER TABLE entity ADD COLUMN entityexternalid text;");
					tmpDB.execSQL("ALTER TABLE entity ADD COLUMN lastupdated date;");
					tmpDB.execSQL("ALTER TABLE entity ADD COLUMN datecreated date;");

					//item
					tmpDB.execSQL("ALTER TABLE item ADD COLUMN lastupdated date;");
					tmpDB.execSQL("ALTER TABLE item ADD COLUMN datecreated date;");
					tmpDB.execSQL("ALTER TABLE item ADD COLUMN itemtaxcode integer;");
					tmpDB.execSQL("ALTER TABLE item ADD COLUMN purchaseprice real;");

					//notes
					tmpDB.execSQL("ALTER TABLE notes ADD COLUMN lastupdated date;");
					tmpDB.execSQL("ALTER TABLE notes ADD COLUMN datecreated date;");
					tmpDB.execSQL("ALTER TABLE notes ADD COLUMN ispublic integer default 0;");

					//paymethod
					tmpDB.execSQL("ALTER TABLE paymethod ADD COLUMN lastupdated date;");
					tmpDB.execSQL("ALTER TABLE paymethod ADD COLUMN datecreated date;");

					//status
					tmpDB.execSQL("ALTER TABLE status ADD COLUMN lastupdated date;");
					tmpDB.execSQL("ALTER TABLE status ADD COLUMN datecreated date;");

					//taxcode
					tmpDB.execSQL("ALTER TABLE taxcode ADD COLUMN lastupdated date;" );
					tmpDB.execSQL("ALTER TABLE taxcode ADD COLUMN datecreated date;" );

					//transactionlines
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN lastupdated date;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN datecreated date;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN itemcost real;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN discountpct integer;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN discountrate real;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN linepaymethod integer;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN linelinkid integer;" );
					tmpDB.execSQL("ALTER TABLE transactionlines ADD COLUMN linelinktype text;" );

					//transactions
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN trancost real;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN trantaxcode real;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN trantaxable integer default 0;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN applydisc real;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN applydiscpct real;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN applydisc_ispct integer default 0;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN shipaddress text;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN lastupdated date;" );
					tmpDB.execSQL("ALTER TABLE transactions ADD COLUMN datecreated date;" );
					//notes
					tmpDB.execSQL("ALTER TABLE notes ADD COLUMN position integer;" );					


					// Reached only when every statement above succeeded. Otherwise endTransaction
					// rolls the temp file back and restore is skipped.
					tmpDB.setTransactionSuccessful();

					successful = true;
				} catch (Exception sqle) {
					sqle.printStackTrace();
				} finally {
					tmpDB.endTransaction();
					tmpDB.close();
				}

				if (successful) {
					result = restoreFromBackup( outFile, tmpFile);
				}

				// The temp copy is deleted whether or not the migration succeeded.
				tmpFile.delete();
			}
		}

		return result;

	}

	/**
	 * Copies an item column by column: custom field labels from listItems first, then the fixed
	 * columns. Every value goes through as a string. Returns 0 when the source item is not found.
	 */
	public long copyItem(long recordid, long company){
		long returnId = 0;
		Cursor c = getItemDetails(recordid, company);

		if (c.moveToFirst()){
			ArrayList columnNames = new ArrayList();
			ArrayList<OptionItem> customFields = listItems(company);
			for (int i=0; i<customFields.size(); i++){
				columnNames.add(customFields.get(i).getLabel());
			}


			columnNames.add("itemcompany");
			columnNames.add("itemid");
			columnNames.add("description");
			columnNames.add("retailprice");

			columnNames.add("purchaseprice");
			columnNames.add("purchasedesc");
			columnNames.add("poprice");

			columnNames.add("barcode");
			columnNames.add("category");
			columnNames.add("initialqty");
			columnNames.add("pricingunit");
			columnNames.add("sku");
			columnNames.add("itempicurl");
			columnNames.add("onhand");
			columnNames.add("availableqty");
			columnNames.add("initialqty");

			columnNames.add("supplier");
			columnNames.add("parentitem");
			columnNames.add("itemtaxcode");
			columnNames.add("istaxable");
			columnNames.add("itemtype");

			columnNames.add("wholesaleprice");

			columnNames.add("flagged");
			columnNames.add("isinactive");
			columnNames.add("forsale");

			columnNames.add("supplier");
			columnNames.add("purchasedesc");
			columnNames.add("poprice");

			// Names listed twice just put the same key again, so the copy holds one value per
			// column.
			String[] cols = (String[])columnNames.toArray(new String[columnNames.size()]);

			ContentValues cv = new ContentValues();
			for (int i=0; i<cols.length; i++){
				String val = AppUtils.getStringColumn(c, cols[i]);

				// Keeps the copy distinguishable by name. Example: "Widget" becomes "Widget
				// (copy)".
				if ("itemid".equals(cols[i])==true){
					val += " (copy)";
				}
				cv.put(cols[i], val);
			}
			returnId = insertItem(cv);
		}

		return returnId;
	}	

	public Cursor queryCategories(CompanySettings cs){
		// Returns only the company's categories not marked deleted, sorted by name. The cursor is
		// already moved to the first row, and the caller must close it.
		Cursor c = getDatabase().query("category",	new String[] { //
				"_id" //
				, "name" //
				, "parent" //
				, "ref" //
				, "subtype" //
				, "type"
		}, //
				"catcompany=" + cs.getUserId() + " and del!=" + 1, null, null, null, "name asc ");

		if (c != null) {
			c.moveToFirst();
		}
	    
	    return c;
	}


	/**
	 * Filters statcompany by the statid argument and returns the name of the first match, or an
	 * empty string when none match.
	 */
	public String getStatusName(long statid, int type){

		Cursor c = getDatabase().query("status",
				new String[]{"_id" //
						, "name" //
				}, //
				"type=" + type + " and statcompany=" + statid + " and del!=" + 1, null, null, null, null);

		String retval = "";

		if (c.moveToFirst()) {
			retval = c.getString(c.getColumnIndex("name"));
		}

		return retval;

	}

	/**
	 * Counts individual transaction lines, since there is no GROUP BY. The inner join to entity
	 * drops lines whose transaction has no matching entity; the other optional joins keep the
	 * line.
	 */
	public long countProjectLines(FilterCriteria filter, long companyid){

		String fields = AppUtils.joinItemNames2(this, companyid);
		String[] splitField = fields.split(",");

		String columns = "";
		for (int i =0; splitField!=null && i<splitField.length; i++){
			String fieldName = splitField[i];
			if (AppUtils.isNotBlank(fieldName)){
				columns = columns + (AppUtils.isNotBlank(columns)?",":"") + "i." + fieldName;
			}
		}

		fields = AppUtils.buildItemNameList(this, companyid);
		splitField = fields.split(",");
		for (int i =0; splitField!=null && i<splitField.length; i++){
			String fieldName = splitField[i];
			if (AppUtils.isNotBlank(fieldName)){
				columns = columns + (AppUtils.isNotBlank(columns)?",":"") + "t." + fieldName;
			}
		}

		fields = AppUtils.joinRecordNames(this, companyid);
		splitField = fields.split(",");
		for (int i =0; splitField!=null && i<splitField.length; i++){
			String fieldName = splitField[i];
			if (AppUtils.isNotBlank(fieldName)){
				columns = columns + (AppUtils.isNotBlank(columns)?",":"") + "c." + fieldName;
			}
		}


		fields = AppUtils.joinItemNames3(this, companyid);
		splitField = fields.split(",");
		for (int i =0; splitField!=null && i<splitField.length; i++){
			String fieldName = splitField[i];
			if (AppUtils.isNotBlank(fieldName)){
				columns = columns + (AppUtils.isNotBlank(columns)?",":"") + "pr." + fieldName;
			}
		}

		fields = AppUtils.joinItemNames(this, companyid);
		splitField = fields.split(",");
		for (int i =0; splitField!=null && i<splitField.length; i++){
			String fieldName = splitField[i];
			if (AppUtils.isNotBlank(fieldName)){
				columns = columns + (AppUtils.isNotBlank(columns)?",":"") + "tl." + fieldName;
			}
		}

		String selectSQL = " i.itemid as item_name,"
				+ "  i._id as itemid,"
				+ "  'item' as itemtype,"
				+ "  i.onhand as item_onhand,"
				+ "  i.availableqty as item_availableqty,"
				+ "  i.barcode as item_barcode,"
				+ "  i.description as item_description,"
				+ "  cat.name as item_category,"
				+ " case when i.itemtype==0 then 'Non Inventory' "
				+ " when i.itemtype==1 then 'Inventory' "
				+ " when i.itemtype==2 then 'Service' "
				+ " when i.itemtype==4 then 'Shipping' "
				+ " when i.itemtype==5 then 'Description'"
				+ " end as item_type,"
				+ " case when i.istaxable==1 then 'Yes' end as item_taxable,"
				+ "  tl.itemcost as line_cost,"
				+ "  (tl.amount - tl.itemcost) as line_profit,"
				+ "  tl.quantity as line_quantity,"
				+ "  tl.amount as line_amount,"
				+ "  tl.grossamt as line_grossamt,"
				+ "  tl.rate as line_rate,"
				+ "  tl.taxrate as line_taxrate,"
				+ "  tl.taxamt + coalesce(tl.tax2amt,0) as line_taxamt,"
				+ "  tl.taxrate as line_taxrate,"
				+ "  tl.tax2rate as line_tax2rate,"
				+ "  tl.memo as line_memo,"
				+ "  tl.discount as line_discount,"
				+ "  tl.lineno as line_lineno,"
				+ "  t.tranid as tnx_tranid,"
				+ "  t.trantaxamt as tnx_taxamt,"
				+ "  t.trandate as tnx_date,"
				+ "  t.tranduedate as tnx_duedate,"
				+ "  t.tranamount as tnx_amount,"
				+ "  t.trandiscount as tnx_discount,"
				+ "  t._id as tnx_id,"
				+ "  s.name as tnx_status,"
				+ "  s._id as tnx_statusid,"
				+ "  t.trantype as tnx_type,"
				+ "  t.tranmemo as tnx_memo,"
				+ "  t.trantermdays as tnx_termdays,"
				+ "  t.billaddress as tnx_billaddress,"
				+ "  t.shipaddress as tnx_shipaddress,"
				+ "  t.tranprocessed as tnx_processed,"
				+ "  l.tranid as tnx_createdfrom,"
				+ "  t.tranno as tnx_tranno,"
				+ "  'project' as projecttype,"
				+ "  pr._id as pr_id,"
				+ "  pr.pr_name,"
				+ "  pr.pr_desc,"
				+ "  pr.pr_entity,"
				+ "  pr.pr_billto,"
				+ "  pr.pr_shipto,"
				+ "  pr.pr_contact,"
				+ "  pr.pr_phone,"
				+ "  pr.pr_email,"
				+ "  ps.name as pr_statusname,"
				+ "  pr.pr_startdate,"
				+ "  pr.pr_enddate,"
				+ "  pr.pr_company,"
				+ "  'customer' as customertype,"
				+ "  c._id as cust_id,"
				+ "  c.email as cust_email,"
				+ "  c.phone as cust_phone,"
				+ "  c.entitytype as cust_type,"
				+ "  c.entityid as cust_name,"
				+ "  c.istaxable as cust_taxable,"
				+ "  c.addr1 as cust_addr1,"
				+ "  c.addr2 as cust_addr2,"
				+ "  c.city as cust_city,"
				+ "  c.state as cust_state,"
				+ "  c.country as cust_country,"
				+ "  c.zip as cust_zip,"
				+ "  c.billto as cust_billto "
				+ (AppUtils.isNotBlank(columns) ? "," + columns : "");



		String sql = " select " + selectSQL +
				" from item i " +
				" \tinner join transactionlines tl on i._id = tl.item " +
				" \tinner join transactions t on tl.parent = t._id " +
				"   left outer join transactions l on l._id = t.linkid " +
				"   left outer join project pr on pr._id = t.tranproject " +
				"   left outer join status s on s._id = t.transtatus " +
				"   left outer join status ps on ps._id = pr.pr_status " +
				"   inner join entity c on t.entity = c._id " +
				" \tleft outer join category cat on cat._id = i.category ";


		String where = buildFilter(filter, null, "t");
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.trancompany="+companyid+" ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.tranmemorize!="+1+" ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.trantype not in ('vendorbill','itemreceipt','vendorpayment','purchaseorder') ";
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " t.del!="+1;
		where = where + (AppUtils.isNotBlank(where)?" and ":" ") + " tl.del!="+1;


		String orderBy = (filter != null ? filter.getOrderBy() : "");
		orderBy = (AppUtils.isNotBlank(orderBy)?" order by "+orderBy:"");
		String limit = (filter != null ? filter.getLimit() : "");
		limit = (AppUtils.isNotBlank(limit)?" LIMIT "+limit:"");
		sql = sql + " where "+(AppUtils.isNotBlank(where)?  where + " and ":"")+" t.transtatus not in (1,3) "+
				orderBy +
				limit;

		//make it one level query
		sql = "select count(*) as totalrecords from ("+sql+")";

		Cursor c2 = getDatabase().rawQuery(sql, null);

		long count = 0;
		if (c2.moveToFirst()){
			count = AppUtils.getLongColumn(c2, "totalrecords");
		}
		c2.close();
		return count;

	}

	/**
	 * statcompany is always overwritten with the company's user id, whatever the caller put in cv.
	 * Returns the new row id, or -1 when SQLite rejects the insert.
	 */
	public Long insertStatus(ContentValues cv, CompanySettings cs){

		stampUser("status", cv);

		cv.put("statcompany", cs.getUserId());
		return (Long)getDatabase().insert("status", null, cv);

	}

	/**
	 * Sets position to 0 on every note for this refid and reftype. Returns true if at least one
	 * note changed.
	 */
	public boolean resetNotePosition(long refid, String reftype){
		ContentValues cv = new ContentValues();
		cv.put("position", 0);

		stampDateCreated("notes", cv, true);

		int updCount = getDatabase().update("notes", cv, "refid="+refid+" and reftype=?", new String[]{String.valueOf(reftype)});

		return (updCount > 0);
	}

	/**
	 * Each table is handled in two steps. All of the company's rows are first marked with
	 * buildDeleteValues, then only rows without a _sid value are physically removed, so rows
	 * carrying one stay as marked rows. Lines go before transactions, and transactions before
	 * entities.
	 */
	public void deleteCompanyData(long companyid){


		beginTransaction2();
		try {

			//transactionlines
			getDatabase().update("transactionlines",
					buildDeleteValues("transactionlines", true), "linecompany=" + companyid, null);
			getDatabase().delete("transactionlines",
					"linecompany=" + companyid + " and line_sid is null", null);

			//delete transactions
			getDatabase().update("transactions",
					buildDeleteValues("transactions", true), "trancompany=" + companyid, null);
			getDatabase().delete("transactions",
					"trancompany=" + companyid + " and tran_sid is null", null);

			//delete notes
			getDatabase().update("notes",
					buildDeleteValues("notes", true), "notecompany=" + companyid, null);
			getDatabase().delete("notes",
					"notecompany=" + companyid + " and note_sid is null", null);

			//delete attachments
			getDatabase().update("attachments",
					buildDeleteValues("attachments", true), "at_company=" + companyid, null);
			getDatabase().delete("attachments",
					"at_company=" + companyid + " and at_sid is null", null);

			//delete items
			getDatabase().update("item",
					buildDeleteValues("item", true), "itemcompany=" + companyid, null);
			getDatabase().delete("item",
					"itemcompany=" + companyid + " and item_sid is null", null);

			//delete projects
			getDatabase().update("project",
					buildDeleteValues("project", true), "pr_company=" + companyid, null);
			getDatabase().delete("project",
					"pr_company=" + companyid + " and pr_sid is null", null);

			//delete memorize
			getDatabase().update("memorize",
					buildDeleteValues("memorize", true), "mem_co=" + companyid, null);
			getDatabase().delete("memorize",
					"mem_co=" + companyid + " and mem_sid is null", null);

			//delete accounts
			getDatabase().update("account",
					buildDeleteValues("account", true), "act_co=" + companyid, null);
			getDatabase().delete("account",
					"act_co=" + companyid + " and act_sid is null", null);

			//delete entities
			getDatabase().update("entity",
					buildDeleteValues("entity", true), "entitycompany=" + companyid, null);
			getDatabase().delete("entity",
					"entitycompany=" + companyid + " and entity_sid is null", null);

			//delete statuses that are not system statuses
			getDatabase().update("status",
					buildDeleteValues("status", true), "issystem!=1 and statcompany=" + companyid, null);
			getDatabase().delete("status",
					"issystem!=1 and statcompany=" + companyid + " and stat_sid is null", null);


			//delete categories
			getDatabase().update("category",
					buildDeleteValues("category", true), "issystem!=1 and catcompany=" + companyid, null);
			getDatabase().delete("category",
					"issystem!=1 and catcompany=" + companyid + " and cat_sid is null", null);

			//clear status external references
			ContentValues cv3 =  new ContentValues();
			cv3.putNull("statextid");
			cv3.putNull("statextid_2");
			cv3.putNull("statexttype");



			stampDateCreated("status", cv3, true);

			getDatabase().update("status",
					buildDeleteValues("status", true), "issystem!=1 and statcompany=" + companyid, null);
			getDatabase().delete("status",
					"issystem!=1 and statcompany=" + companyid + " and stat_sid is null", null);
			cv3.clear();

			//delete tax codes that have an external id
			getDatabase().update("taxcode",
					buildDeleteValues("taxcode", true), "taxcompany=? and tax_extid is not null",new String[]{""+companyid});
			getDatabase().delete("taxcode",
					"taxcompany=? and tax_extid is not null and tax_sid is null", new String[]{""+companyid});

			// Only reached when no step threw. On an exception the stack trace is printed and
			// endTransaction2 runs without this mark.
			markTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			endTransaction2();
		}


	}

}
