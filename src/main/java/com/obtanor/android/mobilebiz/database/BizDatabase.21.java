package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.Filter;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BizDatabase implements Serializable {

	private DatabaseHelper helper;
	private SQLiteDatabase database;
	private final Context context;
	private SharedPreferences prefs;

	/**
	 * Deletes the company and its records. Unless forced, throws NotFoundException when the company still has
	 * contacts, items or transactions. Returns false if the deletion fails.
	 */
	public boolean deleteCompany(SharedPreferences prefs, long companyId, boolean force) throws NotFoundException {
		int contacts = countEntities(companyId), items = countItems(companyId), tx = countTransactions(companyId);
		boolean deleted = false;
		if (!force)
			deleted = contacts == 0 && items == 0 && tx == 0;
		else
			deleted = true;
		// A non-forced delete of a company that still has contacts, items or transactions always
		// throws. From here on the method returns false only when a step inside the transaction
		// throws.
		if (!deleted)
			throw new NotFoundException();
		// This is always true at this point, because a false value threw above.
		if (deleted) {
			// The default flag has to be read here, before the company row is removed.
			boolean isDefault = getCompany(companyId).isDefaultUser();
			try {
			    getDatabase().beginTransaction();
			    // Point the logged-in company to the system company when deleting the default company
				if (isDefault) {
					long defaultValue =  getSystemCompanyId();
					// The preference is committed right away and does not roll back if the
					// database transaction fails later.
					prefs.edit().putString(SyncPref.LOGGED_IN_COMPANY.getValue(), "" + defaultValue).commit();
				}
			    // Each table follows the same two steps. First every row of the company gets the
			    // delete values, then rows whose server id column is null are removed outright.
			    // Rows that have a server id survive only as marked rows.
			    getDatabase().update("company", buildDeleteValues("company", true), "_id=" + companyId, null);
			    getDatabase().delete("company", "_id=" + companyId + " and co_sid is null", null);
				getDatabase().update("prefs", buildDeleteValues("prefs", true), "p_co=" + companyId, null);
				getDatabase().delete("prefs", "p_co=" + companyId + " and p_sid is null", null);
				getDatabase().update("trannumbers", buildDeleteValues("trannumbers", true), "company=" + companyId, null);
				getDatabase().delete("trannumbers", "company=" + companyId + " and tranno_sid is null", null);
				getDatabase().update("report", buildDeleteValues("report", true), "rpt_company=" + companyId, null);
				getDatabase().delete("report", "rpt_company=" + companyId + " and rpt_sid is null", null);
				getDatabase().update("emailtemplate", buildDeleteValues("emailtemplate", true), "et_company=" + companyId, null);
				getDatabase().delete("emailtemplate", "et_company=" + companyId + " and et_sid is null", null);
				getDatabase().update("cac", buildDeleteValues("cac", true), "cac_company=" + companyId, null);
				getDatabase().delete("cac", "cac_company=" + companyId + " and cac_sid is null", null);
				getDatabase().update("terms", buildDeleteValues("terms", true), "t_co=" + companyId, null);
				getDatabase().delete("terms", "t_co=" + companyId + " and t_sid is null", null);
				getDatabase().update("taxcode", buildDeleteValues("taxcode", true), "taxcompany=" + companyId, null);
				getDatabase().delete("taxcode", "taxcompany=" + companyId + " and tax_sid is null", null);
				getDatabase().update("pricelevel", buildDeleteValues("pricelevel", true), "pl_company=" + companyId, null);
				getDatabase().delete("pricelevel", "pl_company=" + companyId + " and pl_sid is null", null);
				getDatabase().update("paymethod", buildDeleteValues("paymethod", true), "paycompany=" + companyId, null);
				getDatabase().delete("paymethod", "paycompany=" + companyId + " and pay_sid is null", null);
				getDatabase().update("status", buildDeleteValues("status", true), "statcompany=" + companyId, null);
				getDatabase().delete("status", "statcompany=" + companyId + " and stat_sid is null", null);
				getDatabase().update("category", buildDeleteValues("category", true), "catcompany=" + companyId, null);
				getDatabase().delete("category", "catcompany=" + companyId + " and cat_sid is null", null);
				getDatabase().update("entity", buildDeleteValues("entity", true), "entitycompany=" + companyId, null);
				getDatabase().delete("entity", "entitycompany=" + companyId + " and entity_sid is null", null);
				getDatabase().update("item", buildDeleteValues("item", true), "itemcompany=" + companyId, null);
				getDatabase().delete("item", "itemcompany=" + companyId + " and item_sid is null", null);
				getDatabase().update("transactions", buildDeleteValues("transactions", true), "trancompany=" + companyId, null);
				getDatabase().delete("transactions", "trancompany=" + companyId + " and tran_sid is null", null);
				getDatabase().update("transactionlines", buildDeleteValues("transactionlines", true), "linecompany=" + companyId, null);
				getDatabase().delete("transactionlines", "linecompany=" + companyId + " and line_sid is null", null);
				getDatabase().update("notes", buildDeleteValues("notes", true), "notecompany=" + companyId, null);
				getDatabase().delete("notes", "notecompany=" + companyId + " and note_sid is null", null);
				getDatabase().update("attachments", buildDeleteValues("attachments", true), "at_company=" + companyId, null);
				getDatabase().delete("attachments", "at_company=" + companyId + " and at_sid is null", null);
			    // The transaction is marked successful before clearRecentRecords runs, so if that
			    // call throws, the method returns false but every delete above still commits.
			    getDatabase().setTransactionSuccessful();
			    clearRecentRecords(companyId);

			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			} finally {
			    // Commits if the transaction was marked successful and rolls back otherwise,
			    // including on the early return from the catch.
			    getDatabase().endTransaction();
			}
		}
		// Always true when reached.
		return deleted;
	}
	

	/** Inserts or updates a preference of the company. */
	public boolean setPref(long companyId, String key, String value, boolean clearFlag) {
		ContentValues row = new ContentValues();
		row.put("p_group", PrefGroup.COMPANY);
		row.put("p_key", key);
		row.put("p_value", value);
		row.put("p_ref", companyId);
		row.put("p_reftype", "company");
		row.put("p_co", companyId);
		// Writing del = 0 makes a preference with del = 1 visible again, since queries here skip
		// rows with del = 1.
		if (clearFlag) 	row.put("del", 0);
		String whereClause = "p_key='"+ key+"' and p_group='"+ PrefGroup.COMPANY +"'" +
				" and p_co=" + companyId + " and p_reftype='company'";
		stampDateCreatedWhere("prefs", row, false, whereClause);
		// update returns the number of rows changed. Zero means no preference with this key exists
		// yet, so the row is inserted instead.
		long recId = getDatabase().update("prefs", row, whereClause , null);
		if (recId == 0)
			recId = getDatabase().insert("prefs", null, row);
		// insert returns -1 on failure, so true means that at least one row was updated or that
		// the insert succeeded.
		return (recId > 0 ? true : false);
	}

	public long insertCompany(ContentValues cv, boolean isNew) {
		long id = 0;
        CompanySettings fromCompany = null;
        try {
            // The company row and all of its defaults are written in one transaction. An exception
            // from any step rolls back the company insert and propagates to the caller, because
            // there is no catch.
            this.getDatabase().beginTransaction();
            stampUser("company", cv);
            id = getDatabase().insert("company", null, cv);
            if (!isNew)
                this.hasName(id, "co_firststeps", "true");
            fromCompany = getCompany(id);
            String locale = fromCompany.getDateLocale(),
                    langCode = AppUtils.getLanguageCode(locale);
            if (AppUtils.isNotBlank(langCode)) {
                this.hasName(id, "co_tpl_lang", langCode);
                fromCompany = getCompany(id);
            }
            PrintTemplates.applyLocaleTag(context, AppUtils.parseLocale(locale));
            CompanyDefaults.addUncategorizedCategory(context,   getDatabase(), id);
            CompanyDefaults.addTotalsTemplates(context,   getDatabase(), String.valueOf(id));
            CompanyDefaults.addDefaultTaxes(context,   getDatabase(), id, locale);
            CompanyDefaults.addPriceLevels(context,   getDatabase(), id);
            CompanyDefaults.addStatuses(context,   getDatabase(), id);
            CompanyDefaults.addPaymentMethods(context,   getDatabase(),  id);
            CompanyDefaults.addTranNumberSequences(context,   getDatabase(), String.valueOf(id));
            CompanyDefaults.updateTranNumberPrefixes(context,   getDatabase(), String.valueOf(id), langCode);
            CompanyDefaults.addPaymentTerms(context,   getDatabase(), String.valueOf(id));
            CompanyDefaults.addDefaultTermDays(context,   getDatabase(), String.valueOf(id));
            CompanyDefaults.addReports(context,   getDatabase(), String.valueOf(id));
            CompanyDefaults.addEmailTemplates(context,   getDatabase(), String.valueOf(id), false);
            CompanyDefaults.addCustomFieldsForCompany(  getDatabase(), String.valueOf(id), false, false);

            // Cleared inside the transaction, after all defaults exist.
            clearRecentRecords(id);
            this.getDatabase().setTransactionSuccessful();
        } finally {
            // fromCompany is set on every path where applyLocaleTag ran, so the locale is reset
            // whenever it was changed.
            if (fromCompany != null)
                PrintTemplates.resetLocale(context, fromCompany);
            this.getDatabase().endTransaction();
        }

		return id;
	}

    /**
     * Every value is read by column name, so the cursor must carry each column listed here.
     */
    private void fillCompany(CompanySettings user, Cursor cursor) {
        user.setUserId(AppUtils.getLongColumn(cursor, "_id"));
        user.setReservedFlag(AppUtils.getBooleanColumn(cursor, "co_isdefault"));
        user.setReservedToggle(AppUtils.getBooleanColumn(cursor, "issystem"));
        user.setName(AppUtils.getStringColumn(cursor, "co_name"));
        user.setPhone(AppUtils.getStringColumn(cursor, "co_slogan"));
        user.setEmail(AppUtils.getStringColumn(cursor, "co_address"));
        user.setFax(AppUtils.getStringColumn(cursor, "co_phone"));
        user.setCurrencyCode(AppUtils.getStringColumn(cursor, "co_email"));
        user.setTaxId(AppUtils.getStringColumn(cursor, "co_website"));
        user.setCity(AppUtils.getStringColumn(cursor, "co_lgurl"));
        user.setZip(AppUtils.getStringColumn(cursor, "co_lgurlwidth"));
        user.setCountry(AppUtils.getStringColumn(cursor, "co_lgurlheight"));
        user.setState(AppUtils.getStringColumn(cursor, "co_lglocal"));

        user.setWebsite(AppUtils.getStringColumn(cursor, "co_lglocalwidth"));
        user.setLogoPath(AppUtils.getStringColumn(cursor, "co_lglocalheight"));
        user.setLegalName(AppUtils.getStringColumn(cursor, "co_currency"));

        user.setDateLocale(AppUtils.getStringColumn(cursor, "co_locale"));
        user.setThousandsSeparator(AppUtils.getStringColumn(cursor, "co_pp_bussid"));
        user.setPaymentTerms(AppUtils.getStringColumn(cursor, "co_pp_btnurl"));
        user.setDecimalSeparator(AppUtils.getStringColumn(cursor, "co_pp_country"));
        user.setCurrencySymbol(AppUtils.getStringColumn(cursor, "co_pp_currency"));
        user.setFooter(AppUtils.getStringColumn(cursor, "co_pp_paynow"));

        user.setLastSyncTime(AppUtils.getLongColumn(cursor, "TAX1"));
        user.setReservedText(AppUtils.getStringColumn(cursor, "TAX1_NAME"));
        user.setHeader(AppUtils.getStringColumn(cursor, "TAX1_RATE"));
        user.setNextSyncTime(AppUtils.getLongColumn(cursor, "TAX2"));
        user.setReservedNote(AppUtils.getStringColumn(cursor, "TAX2_NAME"));
        user.setSignature(AppUtils.getStringColumn(cursor, "TAX2_RATE"));

        // Tax settings
        user.setTaxMode(AppUtils.getIntColumn(cursor, "co_tax_type"));
        user.setTaxInclusive(AppUtils.getBooleanColumn(cursor, "co_taxinc"));

        // Date formats
        user.setLongDatePattern(AppUtils.getStringColumn(cursor, "co_df_long"));
        user.setMediumDatePattern(AppUtils.getStringColumn(cursor, "co_df_medium"));
        user.setShortDatePattern(AppUtils.getStringColumn(cursor, "co_df_short"));
    }

	public ArrayList<OptionItem> loadCustomFields(Cursor cursor, String entityType, long companyId) {
    	ArrayList<OptionItem> options = findByNames(entityType, companyId);
    	bindCustomFieldValues(cursor, options);
    	return options;
    }
	
    public ArrayList<OptionItem> loadCustomFields(Cursor cursor, long companyId) {
    	ArrayList<OptionItem> options = listCompanies(companyId);
    	bindCustomFieldValues(cursor, options);
    	return options;
    }

	/**
	 * Each option's label is used as the column name and its position as the field type.
	 * queryCustomFields builds options in that shape.
	 */
	private void bindCustomFieldValues(Cursor cursor, ArrayList<OptionItem> options) {
		// Fill from row
    	String desc = "";
    	if (cursor != null) {
	    	for (OptionItem o : options) {
	    		// Values come only from the first row of the cursor. An empty or null cursor
	    		// leaves every description unchanged.
	    		if (cursor.moveToFirst()) {
		    		int type = o.getPosition();
		    		String column = o.getLabel();
		    		String value = AppUtils.getStringColumn(cursor, column);
		    		switch (type) {
		    		case 6: 
						// Types 6 and 7 are re-read as doubles, and a blank value becomes an empty
						// string. For example, a stored "3" gives "3.0".
						desc = AppUtils.isNotBlank(value) ? "" + AppUtils.getDoubleColumn(cursor, column) : "";
						break;
		    		case 7: 
						desc = AppUtils.isNotBlank(value) ? "" + AppUtils.getDoubleColumn(cursor, column) : "";
						break;
		    		default: 
						desc = AppUtils.getStringColumn(cursor, column);
						break;
					}
					o.setDescription(desc);
	    		}
	    	}
    	}
	}
    
    private ArrayList<OptionItem> queryCustomFields(String[] itemNames, int type, long companyId) {
        ArrayList<OptionItem> options = new ArrayList<OptionItem>();
		String name, column, value = null;
		Integer colType = 0;
		// A field must be applied, active and not deleted, and its company must match on both the
		// cat and the cac side.
		String where = "cf_subtype="+ type + " and cac.isinactive=0" + " and ca_company=" +companyId + " and cac_isapplied=1"+ " and cac_company=" +companyId + " and cf.del!=1";
		// Blank names are skipped. For example, {"customer", "", "vendor"} gives
		// 'customer','vendor'. If every name is blank, fields for all record types are returned.
		if (itemNames != null && itemNames.length > 0) {
			String namesList = "";
			for (int i=0; i< itemNames.length; i++) {
				String item = itemNames[i];
				if (AppUtils.isNotBlank(item)) {
					namesList += (namesList.length() > 0 ? "," : "");
					namesList += "'"+item+"'";
				}
				
			}
			if (AppUtils.isNotBlank(namesList))
				where = where + " AND ca_recordtype in ("+namesList+") ";
		}		
        // Grouping by cf_col yields one option per column even when the field is linked to several
        // record types. Options are ordered by cac_position, then by name.
        Cursor cursor = this.getDatabase().query("cf inner join cat on (ca_custfield=cf._id) " + " inner join cac on (cac_custfield=cf._id) ",
            new String[] { "cf._id as _id", "cf_defvalue", "cf_desc", "cf_extid", "cf_name", "cf_col", "cf_nameid", "cf_parent", "cf_subtype", "cac.isinactive", "cf_position", "cac_position", "cac_defvalue", "cf_type"},
            where, null, "cf_col", null, "cac_position asc, cf_name asc");
		// An empty result gives an empty list. The cursor is always closed here.
		if (cursor.moveToFirst()) {
			for (int i=0; i<cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                column = AppUtils.getStringColumn(cursor, "cf_col");
                value = AppUtils.getStringColumn(cursor, "cac_defvalue"); // Default value used to populate the input
                name = AppUtils.getStringColumn(cursor, "cf_name");
                colType = AppUtils.getIntColumn(cursor, "cf_type");
                options.add(new OptionItem(name, column, colType, value));
			}
		}
		cursor.close();
		return options;
		
    }
	
	

	///// New Transaction and Entity Query Methods ///////////////////

	
	public Cursor queryVendorTransactions(Filter filter, long companyId)   {
        Cursor cursor = null;
        try {
            // Additional columns
            String[] items = AppUtils.buildItemNameList(this, companyId).split(",");
            String where = "", selectItems = "";
            for (int i=0; (items != null && i < items.length); i++) {
                String item = items[i];
                if (AppUtils.isNotBlank(item)) {
                    // replaceAll substitutes every TNX with the item name, and the name is read as
                    // a regex replacement, so a '$' or '\' in it changes the output. For example,
                    // "color" yields "(case ... then l.color else t.color end) as color".
                    selectItems += (AppUtils.isNotBlank(selectItems) ? "," : "")
                    		+ " (case when t.trantype in ('vendorpayment') then l.TNX else t.TNX end) as TNX ".replaceAll("TNX", item);
                }
            }
            
            // The mapped values are the aliases that the select below exposes for these columns.
            Map<String,String> mappedProperties = new HashMap<String,String>();
            mappedProperties.put("transtatus", "tnxstatusid");
            mappedProperties.put("trantype", "tnxtype");
            mappedProperties.put("entity", "vendorid");
            mappedProperties.put("tranprocessed", "tnxprocessed");
            mappedProperties.put("trandate", "tnxdate");
            mappedProperties.put("tranduedate", "tnxduedate");
            String filterWhere = this.buildTransactionFilter(filter, null, null, null, mappedProperties);
            filterWhere += (AppUtils.isNotBlank(filterWhere) ? " and " : " ") + " t.tranmemorize!="+1 + " ";
            filterWhere += (AppUtils.isNotBlank(filterWhere) ? " and " : " ") + " t.trancompany = " + companyId;
            filterWhere += (AppUtils.isNotBlank(filterWhere) ? " and " : " ") + " t.trantype in ('vendorpayment','purchaseorder') ";
            filterWhere += (!AppUtils.isNotBlank(filterWhere) ? " " : " and ") + " t.del!="+1;
			String orderBy = filter != null ? filter.getOrderBy() : "";
            // t._id desc is always appended as a final sort key, so orderBy is never blank and
            // LIMIT always follows an order by.
            orderBy = (AppUtils.isNotBlank(orderBy) ? orderBy+"," : "") +  " t._id desc ";
            orderBy = (AppUtils.isNotBlank(orderBy) ? " order by " + orderBy : "");
            String limit = (filter!= null ? filter.getLimit() : "");
            orderBy = (AppUtils.isNotBlank(limit) ? orderBy + " LIMIT " + limit : orderBy);

            // For a vendorpayment row, most columns come from the linked transaction l, so a
            // payment reports the order it pays. Both the order and its payments then share one
            // tnxid, and the group by merges them into one row. tnxpaid sums the payment amounts
            // and tnxbalance subtracts their rounded total. For example, an order of 100.00 with
            // payments of 30.00 and 20.00 gives tnxpaid 50 and tnxbalance 50.00.
            String SELECT_VENDOR_TRANSACTIONS =
                    " select" +
                    "    en.entityid as vendor," +
                    "    en._id as vendor_id," +
                    "    'project' as projtype," +
                    "    en._id as vendorid," +
                    "    (case when en.isvendor==1 then 'vendor' else '' end) as entitytype," +
                    "    strftime('%Y-%m',t.trandate) as month," +
                    "    (case when t.trantype in ('vendorpayment') then l.tranid else t.tranid end) as tnxtranid," +
                    "    (case when t.trantype in ('vendorpayment') then l.trantaxamt else t.trantaxamt end) as tnxtaxamt," +
                    "    (case when t.trantype in ('vendorpayment') then l.trantax2amt else t.trantax2amt end) as tnxtax2amt," +
                    "    (case when t.trantype in ('vendorpayment') then l.trandate else t.trandate end) as tnxdate," +
                    "    (case when t.trantype in ('vendorpayment') then l.tranduedate else t.tranduedate end) as tnxduedate," +
                    "    (case when t.trantype in ('vendorpayment') then l.tranamount else t.tranamount end) as tnxamount," +
                    "    (case when t.trantype in ('vendorpayment') then l.trandiscount else t.trandiscount end) as tnxdiscount," +
                    "    (case when t.trantype in ('vendorpayment') then l._id else t._id end) as tnxid," +
                    "    (case when t.trantype in ('vendorpayment') then sp.name else s.name end) as tnxstatus," +
                    "    (case when t.trantype in ('vendorpayment') then sp._id else s._id end) as tnxstatusid," +
                    "    (case when t.trantype in ('vendorpayment') then l.trantype else t.trantype end) as tnxtype," +
                    "    (case when t.trantype in ('vendorpayment') then l.tranmemo else t.tranmemo end) as tnxmemo," +
                    "    (case when t.trantype in ('vendorpayment') then l.trantermdays else t.trantermdays end) as tnxtermdays," +
                    "    (case when t.trantype in ('vendorpayment') then l.billaddress else t.billaddress end) as tnxbilladdress," +
                    "    (case when t.trantype in ('vendorpayment') then l.tranprocessed else t.tranprocessed end) as tnxprocessed, " +
                    "\t(case when t.trantype in ('vendorpayment') then lp.tranid else l.tranid end) as tnxcreatedfrom," +
                    "    (case when t.trantype in ('vendorpayment') then l.linkid else lp.linkid end) as tnxlinkid," +
                    "    (case when t.trantype in ('vendorpayment') then l.linktype else lp.linktype end) as tnxlinktype," +
                    "    (case when t.trantype in ('vendorpayment') then l.tranid else t.tranid end) as number," +
                    "    (case when t.trantype in ('vendorpayment') then ppr._id else pr._id end) as projectid," +
                    "    (case when t.trantype in ('vendorpayment') then ppr.pr_name else pr.pr_name end) as project," +
                    "    sum(case when t.trantype in ('vendorpayment') then t.tranamount else 0 end) as tnxpaid," +
                    "    (case when t.trantype in ('vendorpayment') then ROUND(l.tranamount,2) else ROUND(t.tranamount,2) end)" +
                    " - sum(case when t.trantype in ('vendorpayment') then ROUND(t.tranamount,2) else 0 end)" +
                    "    as tnxbalance " +
                    (AppUtils.isNotBlank(selectItems) ? "," + selectItems : "") +
                    " from transactions t " +
                    "  left outer join transactions l on l._id = t.linkid " +
                    "  left outer join transactions lp on lp._id = l.linkid " +
                    "  left outer join project pr on pr._id = t.tranproject " +
                    "  left outer join project ppr on ppr._id = l.tranproject " +
                    "  left outer join status s on s._id = t.transtatus " +
                    "  left outer join status sp on sp._id = l.transtatus " +
                    "  inner join entity en on t.entity = en._id " +
                    (AppUtils.isNotBlank(filterWhere) ? " where " + filterWhere : where) +
                    " group by tnxid " +
                    orderBy;

            // On any exception the error is printed and null is returned, so callers must handle a
            // null cursor.
            cursor = this.getDatabase().rawQuery(SELECT_VENDOR_TRANSACTIONS, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }
	
	public Cursor sumCustomerPayments(FilterCriteria filter, long companyId) {
		Cursor cursor = null;
        try {
            String firstCol = "t";
            String affix = ".";
            // Filter conditions are built against t, the transaction being paid, not the payment
            // p.
            String where = this.buildWhereClause(filter, null, firstCol, affix,null);
            
            where += (AppUtils.isNotBlank(where) ? " and " : " ") + " p.trantype='customerpayment' ";
            where += (AppUtils.isNotBlank(where) ? " and " : " ") + " t.tranmemorize!="+1 + " ";
            where += (AppUtils.isNotBlank(where) ? " and " : " ") + " t.trancompany = " + companyId;
            where += (AppUtils.isNotBlank(where) ? " and " : " ") + " t.trantype not in ('vendorbill'"
                    + ",'itemreceipt'"
                    + ",'vendorpayment'"
                    + ",'purchaseorder'"
                    + ") ";
            where += (!AppUtils.isNotBlank(where) ? " " : " and ") + " t.del!="+1 + " ";

            // On this device type, only transactions created by the employee whose emp_sid matches
            // the role email are counted. A blank email falls back to -1.
            boolean isDevHere = SyncDeviceMatcher.isSpecialDevice(context);
            if (isDevHere) {
                String myEmail = SynchManager.getRoleEmail(context);
                where += " and emp.emp_sid = " + (AppUtils.isNotBlank(myEmail) ? myEmail : "-1");
            }
            // The result is a single row. Its payamount is NULL when no payment matches.
            String SUM_CUSTOMER_PAYMENTS =
            " select" +
            "    sum(p.tranamount) as payamount" +
            "  from transactions p " +
            "    inner join entity e on e._id=p.entity" +
            "    inner join transactions t on t._id=p.linkid" +
            "    inner join status s on s._id=t.transtatus " +
            (isDevHere ? " inner join employee emp on t.cby = emp.emp_sid " : "") +
            (AppUtils.isNotBlank(where) ? " where " + where : "");

            cursor = this.getDatabase().rawQuery(SUM_CUSTOMER_PAYMENTS, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }
    
	public Cursor queryItemSales(FilterCriteria filter, long itemId, long companyId) {
		boolean isDevHere =  SyncDeviceMatcher.isSpecialDevice(context);
		// Filter conditions
		String where = buildFilter(filter, null, "t");

		String orderBy = filter != null ? filter.getOrderBy() : "";
		orderBy = (AppUtils.isNotBlank(orderBy) ? orderBy+"," : "") +  " t._id desc ";
		orderBy = (AppUtils.isNotBlank(orderBy) ? " order by " + orderBy : " order by t.trandate desc ");
		String limit = (filter!= null ? filter.getLimit() : "");
		orderBy = (AppUtils.isNotBlank(limit) ? orderBy + " LIMIT " + limit : orderBy);
        // Item controls
        String conditions = " t.trantype not in('purchaseorder', 'vendorbill','itemreceipt')" +
                " and  t.transtatus not in (1)" +
                " and  tl.item = " + itemId +
                " and  t.tranmemorize!=1" +
                " and  t.trancompany = " + companyId +
                " and  t.del!=1";

        // Limit to transactions created by the current employee
        if (isDevHere) {
        	String isEmp = SynchManager.getRoleEmail(context);
        	conditions += " and e.emp_sid = " + (AppUtils.isNotBlank(isEmp) ? isEmp : "-1");
        }
		// Results are grouped per transaction, summing only the lines for this item. For example,
		// lines with amounts 50 and 30 and costs 20 and 10 give amount 80, cost 30 and profit 50.
		// Only tax2amt is coalesced, so a line with a NULL taxamt adds nothing to the taxamt sum.
		String SELECT_ITEM_SALES =
				  " select" +
				  "  t.tranid," +
				  "  t.trantype," +
				  "  t._id as tnxid," +
				  "  i.itemid as item," +
				  "  i._id as itemid," +
				  "  'item' as itemtype," +
				  "  sum(tl.quantity) as qty," +
				  "  sum(tl.taxamt + coalesce(tl.tax2amt,0)) as taxamt," +
				  "  sum(tl.amount) as amount," +
				  "  sum(tl.itemcost) as cost," +
				  "  (sum(tl.amount) - (sum(tl.itemcost))) as profit" +
				  "  from item i " +
				  " \tinner join transactionlines tl on i._id = tl.item " +
				  " \tinner join transactions t on tl.parent = t._id " +
				  (isDevHere ? " inner join employee e on t.cby = e.emp_sid " : "") +
			      (AppUtils.isNotBlank(where) ? " where " + where + " and " : " where ") + conditions +
				  " \tgroup by t._id " + orderBy;

		// Unlike the other queries here, exceptions are not caught and reach the caller.
		Cursor cursor = this.getDatabase().rawQuery(SELECT_ITEM_SALES, null);
		return cursor;
	}


}
