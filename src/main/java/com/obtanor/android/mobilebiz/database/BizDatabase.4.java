package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import com.obtanor.android.mobilebiz.ui.ReportFilter;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Query helpers over the app's SQLite database. Returned cursors are left open for the caller to
 * close; some are already moved to their first row.
 */
public class BizDatabase implements Serializable {

	private final Context context;
	private DatabaseHelper helper;
	private SQLiteDatabase database;
	private SharedPreferences prefs;

    /**
     * Non-deleted vendors of the company, sorted by entityid. A null or empty searchFilter matches
     * all.
     */
    public Cursor queryVendors(CompanySettings company, String searchFilter) {
		String where = "del!=1 and entitycompany=" + company.getId() + " and isvendor=1 and del!=1";
		if (AppUtils.isNotEmpty(searchFilter)) {
			// The term is placed inside the SQL text rather than bound, hence escapeSql. It
			// matches anywhere in entityid or email.
			String searchTerm = AppUtils.escapeSql(searchFilter);
			where += " AND ( "
					+ "entityid"
					+ " LIKE '%" + searchTerm + "%'"
					+ " OR " + "email"
					+ " LIKE '%" + searchTerm + "%'"
					+ " )";
		}

		Cursor entity = getDatabase().query(
				"entity",
				new String[] { "entity._id", "entityid",
						"email", "iscompany",
						"phone", "istaxable",
						"taxcode", "taxrate",
						"billto" },
				where, null, null, null, "entityid" + " asc");
		return entity;
	}

	/**
	 * prepareEntityValues alters the caller's values before insert. Returns the new row id, or -1
	 * if the insert fails.
	 */
	public long insertEntity(ContentValues initialValues) {
        prepareEntityValues(initialValues);
		long createStatus = getDatabase().insert("entity", null,
				initialValues);
		return createStatus;
	}

    /**
     * The cursor is already moved to its first row. If the company has no base level it is empty,
     * so callers check getCount before reading.
     */
    public Cursor getBasePriceLevel(long companyId) {
        // BASE Price Level
        Cursor pricelevel = getDatabase().query(
                "pricelevel",
                new String[] { "_id", "pl_name", "pl_pct" },
                "pl_isbase" + "=" + 1 + " and " + "pl_company" + "=" + companyId + " and " + "del!=1", null, null, null,
                null);
        pricelevel.moveToFirst();
        return pricelevel;
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long insertTerms(ContentValues initialValues) {
        stampUser("terms", initialValues);
        long createStatus = getDatabase().insert("terms", null,
                initialValues);
        return createStatus;
    }

    /**
     * values is the caller's object, so notecompany and the stamp fields are added to it.
     */
    private long insertNotes(ContentValues initialValues, long companyId) {
        ContentValues values = initialValues;
        values.put("notecompany", Long.valueOf(companyId));
        stampUser("notes", values);
		long createStatus = getDatabase().insert("notes", null,
				values);
		return createStatus;
	}

	/**
	 * Runs in one transaction. The row first gets loadValues("notes"). It is then removed outright
	 * only when note_sid is null; rows with a note_sid stay, holding the updated values. Returns
	 * true whenever no exception is thrown.
	 */
	public boolean markNotesDeleted(long rowIndex) {
        try {
            getDatabase().beginTransaction();
            ContentValues values = loadValues("notes");
            getDatabase().update("notes", values, "_id" + "=" + rowIndex, null);
            getDatabase().delete("notes", "_id" + "=" + rowIndex + " and note_sid is null", null);
            getDatabase().setTransactionSuccessful();
        } finally {
            // setTransactionSuccessful is reached only after both statements, so a throw in either
            // rolls both back here.
            getDatabase().endTransaction();
        }
        return true;
	}

	/**
	 * Not wrapped in a transaction. The result reflects only the update; the delete removes the
	 * row only when stat_sid is null.
	 */
	public boolean markStatusDeleted(long rowIndex) {
        ContentValues values = loadValues("status");

		int updateresult = getDatabase().update("status", values,
				"_id" + "=" + rowIndex, null);
        boolean updated = updateresult > 0;
        getDatabase().delete("status", "_id" + "=" + rowIndex + " and stat_sid is null", null);
        return updated;
    }

    /**
     * Returns 0 when the company has no terms. With no order by, which row counts as first is up
     * to SQLite.
     */
    public long getFirstTermsId(long companyId) {
        long termsId = 0;
        Cursor terms = getDatabase().query("terms", new String[] { "_id", "t_days", "t_desc", "t_name" }, "t_co" + "=" + companyId, null, null, null, null);
        if (terms.moveToFirst()) {
            termsId = AppUtils.getLong(terms, "_id");
        }
        terms.close();
        return termsId;
    }

	/**
	 * Non-deleted customers of the company, sorted by entityid, with the same search rule as
	 * vendors.
	 */
	public Cursor queryCustomers(CompanySettings company, String searchFilter) {
		String where = "e.del!=1 and entitycompany=" + company.getId()
				+ " and iscustomer=1 and e.del!=1";
		if (AppUtils.isNotEmpty(searchFilter)) {
			String searchTerm = AppUtils.escapeSql(searchFilter);
			where += " AND ( " + "entityid" + " LIKE '%"
					+ searchTerm + "%'" + " OR " + "email" + " LIKE "
					+ "'%" + searchTerm + "%'" + " )";
		}
        // With the employee filter on, the inner join keeps only customers whose cby matches an
        // employee row. Among those, only rows of this device's employee or rows with isp=1 pass.
        boolean filterCustomers = SyncDeviceMatcher.isEmployeeFilterEnabled(context);
        if (filterCustomers) {
            String employeeId = SynchManager.getEmployeeSid(context);
            if (!AppUtils.isNotEmpty(employeeId)) {
                // -1 keeps the SQL well-formed when no employee sid is stored; only isp=1 rows can
                // then match.
                employeeId = "-1";
            }
            where += " and (emp." + "emp_sid" + " = " + employeeId + " OR " + "e.isp" + "=1) ";
        }
		Cursor entityCursor = getDatabase().query(
                "entity e "
                        + (filterCustomers ? " inner join employee emp on e.cby = emp.emp_sid " : ""),
                new String[] { "e._id", "entityid",
						"email", "iscompany", "phone",
						"istaxable", "taxcode", "taxrate",
						"billto" }, where, null, null, null,
				"entityid" + " asc");

		return entityCursor;
	}

	/**
	 * Custom field columns (cf_col) come first, then the fixed columns. All are used verbatim as
	 * select expressions, so each must name a column reachable through the joins below. The cursor
	 * is already on its first row; it is empty if the transaction is missing or deleted.
	 */
	public Cursor getTransactionDetails(long transkey, long companyId) {
		ArrayList<String> cols = new ArrayList<String>();

		Cursor cf = getCustomFieldsFiltered(1,
								new String[] {
                                        "estimate",
                                        "salesorder",
                                        "cashsale",
                                        "invoice",
                                        "purchaseorder",
                                        "itemreceipt",
                                        "vendorbill"
                                }, null, true, companyId);

		if (cf.moveToFirst()) {
			for (int i = 0; i < cf.getCount(); i++) {
				cf.moveToPosition(i);
				String colField = (AppUtils.getString(cf, "cf_col"));
				cols.add(colField);
			}
		}

        Cursor cfc = getCustomFields("customer", 3, companyId);
        if (cfc.moveToFirst()) {
            for (int i = 0; i < cfc.getCount(); i++) {
                cfc.moveToPosition(i);
                String colField = (AppUtils.getString(cfc, "cf_col"));
                cols.add(colField);
            }
        }
        cfc.close();

        Cursor cfp = getCustomFields("project", 6, companyId);
        if (cfp.moveToFirst()) {
            for (int i = 0; i < cfp.getCount(); i++) {
                cfp.moveToPosition(i);
                String colField = (AppUtils.getString(cfp, "cf_col"));
                cols.add(colField);
            }
        }
        cfp.close();

        Cursor cfco = getCustomFields("company", 7, companyId);
        if (cfco.moveToFirst()) {
            for (int i = 0; i < cfco.getCount(); i++) {
                cfco.moveToPosition(i);
                String colField = (AppUtils.getString(cfco, "cf_col"));
                cols.add(colField);
            }
        }
        cfco.close();


		cols.add("tnx._id");
		// entity and tnx both have _id, so the entity's is aliased to keep the two apart in the
		// cursor.
		cols.add("entity._id as ENTITY_ID");
		cols.add("entityid");
		cols.add("addr1");
		cols.add("addr2");
		cols.add("city");
		cols.add("country");
		cols.add("zip");
		cols.add("state");
		cols.add("billto");
		cols.add("email");
		cols.add("phone");
		cols.add("istaxable");
		cols.add("taxcode");
		cols.add("taxrate");
		cols.add("iscompany");

        // status is joined twice, ts for the transaction and ps for its project, hence the aliases
        // on every status column.
        cols.add("ts._id as STATUS_ID");
        cols.add("ts.name");
        cols.add("ts.probability");

        cols.add("ps.name as PROJ_STATUSNAME");
        cols.add("ps.type as PROJ_STATUSTYPE");

        cols.add("tranproject");
        cols.add("pr_name");
        cols.add("pr_desc");
        cols.add("pr_email");
        cols.add("pr_contact");
        cols.add("pr_phone");
        cols.add("pr_startdate");
        cols.add("pr_enddate");
        cols.add("pr_extid");
        cols.add("pr_billto");
        cols.add("pr_shipto");
        cols.add("pr_status");

        cols.add("entity");
		cols.add("trandate");
		cols.add("tranduedate");
		cols.add("trantermdays");
		cols.add("tranterms");
		cols.add("trancompany");
		cols.add("linkid");
		cols.add("linktype");
		cols.add("transtatus");
		cols.add("trangrossamt");
		cols.add("tranamount");
		cols.add("trandiscount");
		cols.add("transhipamt");
		cols.add("trantaxamt");
		cols.add("trantax2amt");
		cols.add("trantaxable");
		cols.add("trantaxinc");
		cols.add("trantaxcode");
		cols.add("trantaxrate");
		cols.add("trantax2rate");
		cols.add("trantaxtype");
		cols.add("tranid");
		cols.add("tranno");
		cols.add("signpath");
		cols.add("signdate");
		cols.add("signedby");
		cols.add("signtext");
		cols.add("tran_sid");
		cols.add("billaddress");
		cols.add("shipaddress");
        cols.add("tnx.lastupdated");
        cols.add("tnx.datecreated");
        cols.add("tnx.cby");
        cols.add("tnx.uby");
		cols.add("tranlastupdated");
		cols.add("applydisc");
		cols.add("applydiscpct");
		cols.add("applydisc_ispct");
		cols.add("refid");
		cols.add("trancost");
		cols.add("tranmemo");
		cols.add("trantype");
		cols.add("createdfrom");
		// Left joins keep transactions whose cby or uby has no employee row; CREATEDBY or
		// LASTUPDATEDBY is then null.
		cols.add("e_add.emp_empid as CREATEDBY");
		cols.add("e_edit.emp_empid as LASTUPDATEDBY");

		String[] colsS = cols.toArray(new String[cols.size()]);

		// The inner joins drop a transaction that has no matching entity or company row.
		Cursor tran = getDatabase().query(
				"transactions tnx "
                        + " INNER JOIN entity ON (entity._id = tnx.entity) "
                        + " INNER JOIN company c ON (c._id = tnx.trancompany) "
                        + " LEFT OUTER JOIN project p ON (p._id = tnx.tranproject) "
                        + " LEFT OUTER JOIN status ps ON (ps._id = p.pr_status) "
                        + " LEFT OUTER JOIN status ts ON (ts._id = transtatus) "
                        + " LEFT OUTER JOIN employee e_add ON (e_add._id = tnx.cby) "
                        + " LEFT OUTER JOIN employee e_edit ON (e_edit._id = tnx.uby) ", colsS,

				"tnx._id" + "=" + transkey + " and "
                        + "tnx.del!=1", null,
				null, null, null);

        tran.moveToFirst();
		return tran;
	}

    private boolean isInvoice(String transactionType) {
        return "invoice".equals(transactionType);
    }

    private boolean isCustomerPayment(String transactionType) {
        return "customerpayment".equals(transactionType);
    }

    public boolean insertTransaction(ContentValues initialValues) {
        return saveTransaction(initialValues, false, null);
    }

    /**
     * The steps work on the same values object in this order, so persistTransaction sees whatever
     * createVendorPayment and assignTranId put into it.
     */
    public long createTransaction(ContentValues initialValues, CompanySettings company) {
        createVendorPayment(initialValues, company.getId());

        long transactionId;
        long companyId = company.getId();
        boolean taxesInclusive = AppUtils.isTaxInclusive(context, company);
        assignTranId(initialValues, taxesInclusive, companyId);

        transactionId = persistTransaction(company, initialValues, null);
        return transactionId;
    }

	/**
	 * Limits statuses to the ids collected from the company's purchaseorder records, e.g. ids 4
	 * and 9 give "_id IN (4,9)  and del!=1". When none are found, every non-deleted status is
	 * returned. Sorted by category, then name.
	 */
	public Cursor getStatuses2(CompanySettings company) {
		ArrayList<Long> config = new ArrayList<Long>();
        Cursor cfc;

        cfc = queryCompanyRecords(company, "purchaseorder");
        collectIds(cfc, config);
        String where = "";
        if (!config.isEmpty()) {
            String rows = "";
            rows += "_id" + " IN (";
            for (int i = 0; i < config.size(); i++) {
                Long cfId = config.get(i);
                if (i > 0) {
                    rows += ",";
                }
                rows += cfId;
            }
            rows += ") ";
            where += rows;
        }

		where += (AppUtils.isNotEmpty(where) ? " and " : "") + "del" + "!=" + 1;

        Cursor customField = getDatabase().query("status",
				new String[] { "_id", "name", "probability", "category",
                        "type" }, where,
                null, null, null, "category" + " asc, " + "name" + " asc");

		if (customField != null) {
			customField.moveToFirst();
		}
		return customField;
	}

	/**
	 * Returns one row of seven scalar subqueries that all repeat the same joins and filter.
	 * Purchase-side, memorized and deleted transactions are left out, as are deleted lines and
	 * transtatus 1 and 3. A subquery matching no lines yields null, not 0.
	 */
	public Cursor getTransactionTotals(FilterCriteria filterCriteria,
			long companyId) {
		// The alias "t" makes the built conditions refer to the transactions alias used in every
		// subquery below.
		String filter = buildFilter(filterCriteria, null, "t");
		filter += (AppUtils.isNotEmpty(filter) ? " and " : " ") + " t." + "trancompany" + " = "
				+ companyId;
        filter += (AppUtils.isNotEmpty(filter) ? " and " : " ") + " t." + "tranmemorize" + "!=" + 1 + " ";

        // Exclude purchase-side transactions
        filter += (AppUtils.isNotEmpty(filter) ? " and " : " ") + " t." + "trantype" + " not in ('"
                + "vendorbill" + "','"
                + "itemreceipt" + "','"
                + "vendorpayment" + "','"
                + "purchaseorder"
                + "') ";

        filter += (AppUtils.isNotEmpty(filter) ? " and " : " ") + " t." + "del" + "!=" + 1 + " ";
        // This condition references tl, so every subquery that uses the filter must join
        // transactionlines as tl. All of them do.
        filter += (AppUtils.isNotEmpty(filter) ? " and " : " ") + " tl." + "del" + "!=" + 1 + " ";

		boolean filterTransactions = SyncDeviceMatcher.isEmployeeFilterEnabled(context);
		if (filterTransactions) {
			String employeeId = SynchManager.getEmployeeSid(context);
			if (!AppUtils.isNotEmpty(employeeId)) {
				employeeId = "-1";
			}
			// Appended with a plain " and " because the filter is already non-empty: the company
			// clause was added above.
			filter += " and "
                    + " e." + "emp_sid" + " = " + employeeId;
		}

        String sortCol = filterCriteria != null ? filterCriteria.getSortColumn() : "";
        sortCol = AppUtils.isNotEmpty(sortCol) ? " order by " + sortCol : "";
        String limit = filterCriteria != null ? filterCriteria.getLimit() : "";
        if (AppUtils.isNotEmpty(limit)) {
            String sort1 = sortCol + " LIMIT " + limit;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" select ");
        sb.append(" (select sum(");
        sb.append("tl.quantity");
        sb.append(")  from ");
        sb.append("item i ");

        sb.append(" inner join ")
                .append("transactionlines tl on i._id = tl.item ");
        sb.append(" inner join ").append("transactions t on tl.parent = t._id ");
        sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
        // The filter carries no trailing "and", so one is added before the status clause. An empty
        // filter yields just "where".
        sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ");
        sb.append(") as totalqty, ");

        sb.append(" (select sum(");
        sb.append("tl.amount");
        sb.append(")  from ");
        sb.append("item i ");
        sb.append(" inner join ").append("transactionlines tl on i._id = tl.item ");
        sb.append(" inner join ").append("transactions t on tl.parent = t._id ");
        sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
        sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ");
        sb.append(") as totalamount, ");


        // coalesce turns a null tax2amt into 0. Without it the addition would be null and sum
        // would drop that line's taxamt as well; taxamt 5 with tax2amt null gives 5.
        sb.append(" (select sum(")
                .append("tl.taxamt").append(" + coalesce(")
                .append("tl.tax2amt").append(",0)")
                .append(")  ");
        sb.append(" from ");
        sb.append("item i ");

        sb.append(" inner join ")
                .append("transactionlines tl on i._id = tl.item ");
        sb.append(" inner join ").append("transactions t on tl.parent = t._id ");
        sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
        sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ");
        sb.append(") as totaltaxamt, ");

        sb.append(" (select sum(");
        sb.append("tl.itemcost").append(")  ");
        sb.append(" from ");
        sb.append("item i ");

        sb.append(" inner join ")
                .append("transactionlines tl on i._id = tl.item ");
        sb.append(" inner join ").append("transactions t on tl.parent = t._id ");
        sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
        sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ");
        sb.append(") as totalcost, ");

        // Profit is sum(amount) minus sum(itemcost) over the same lines, e.g. 150 - 90 = 60. sum
        // skips nulls, so lines without a cost add revenue but no cost.
        sb.append(" (select sum(");
        sb.append("tl.amount")
                .append(") - ")
                .append("(sum(")
                .append("tl.itemcost")
        .append("))  ");
        sb.append(" from ");
        sb.append("item i ");
        sb.append(" inner join ").append("transactionlines tl on i._id = tl.item ");
        sb.append(" inner join ").append("transactions t on tl.parent = t._id ");
        sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
        sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ");
        sb.append(") as totalprofit, ");

        // Each item's onhand is counted once: the item is picked through IN over the matching
        // lines, so an item on three lines adds its onhand once, not three times.
        sb.append(" (select sum(")
                .append("i.onhand")
                .append(") ");
        sb.append(" from ");
        sb.append("item i ");
        sb.append(" where i._id in ( ")
                .append(" \tselect tl.item ")
                .append("  \tfrom transactionlines tl ");
                sb.append("  \tinner join transactions t on t._id=tl.parent ");
                sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
                sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ").append(" )) as totalonhand, ");

        sb.append(" (select sum(")
                .append("i.availableqty")
                .append(") ");
        sb.append(" from ");
        sb.append("item i ");
        sb.append(" where i._id in ( ")
                .append(" \tselect tl.item ")
                .append("  \tfrom transactionlines tl ");
                sb.append("  \tinner join transactions t on t._id=tl.parent ");
                sb.append(filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : "");
        sb.append(AppUtils.isNotEmpty(filter) ? " where " + filter + " and " : " where ").append(" t.transtatus not in (1,3) ").append(" )) as totalavailable");

		String sql = sb.toString();
		Cursor tran = getDatabase().rawQuery(sql, null);

		return tran;
	}

	public Cursor getCustomFieldById(long rowIndex) {
		Cursor customField = getDatabase().query(
				"cf",
				new String[] { "_id", "cf_defvalue", "cf_desc", "cf_extid",
						"cf_name", "cf_nameid", "cf_col",
                        "cf_parent", "cf_subtype", "cf_type" },
				"_id" + "=" + rowIndex + " and " + "del!=1", null, null, null,
				"cf_name" + " asc");
		if (customField != null) {
			customField.moveToFirst();
		}
		return customField;
	}

    private boolean isVendorPayment(String transactionType) {
        return "vendorpayment".equals(transactionType);
    }

    /**
     * Search matches anywhere in t_desc or t_name; the list is sorted by t_days, shortest first.
     */
    public Cursor queryTerms(long companyId, String searchFilter) {
        String where = "t_co" + "=" + companyId + " and " + "del!=1";
		if (!AppUtils.isEmpty(searchFilter)) {
			String searchTerm = AppUtils.escapeSql(searchFilter);
			where += " and ( " + "t_desc" + " LIKE '%"
					+ searchTerm + "%' OR " + "t_name" + " LIKE '%"
					+ searchTerm + "%' ) " + "";
		}

        Cursor entity = getDatabase().query("terms",
                new String[]{"_id", "t_desc", "t_name", "t_days"}, where,
                null, null, null,
                "t_days" + " asc");

		return entity;
	}

	/**
	 * reftype is bound as a parameter while the ids are numbers written into the text. Sorted by
	 * position, then newest date first; the cursor is already on its first row.
	 */
	public Cursor queryNotes(long companyId, long refid, String reftype) {
		String where = "refid" + "=" + refid + " and "
				+ "reftype" + "=? and "
				+ "notecompany" + "=" + companyId + " and " + "del!=1";

		Cursor notes = getDatabase().query("notes",
				new String[] { "_id", "date", "refid", "reftype",
						"position", "note", "ispublic",
						"notetype" }, where, new String[] { reftype }, null, null, "position"
						+ " asc," + "date" + " desc");

		notes.moveToFirst();
		return notes;
	}

    /* TAX CODES */
    public long insertTaxCode(ContentValues initialValues,
                                CompanySettings company) {
        ContentValues values = initialValues;
        stampUser("taxcode", values);
        values.put("taxcompany", Long.valueOf(company.getId()));
        long createStatus = getDatabase().insert(
                "taxcode", null, values);
        return createStatus;
    }

    public CompanySettings getCompany(long rowindex) {
         return loadTransaction(rowindex, true);
    }

    /**
     * Labels from listCompanies become leading select columns as-is. taxcode is joined twice with
     * left joins, so a company without tax codes still returns a row with null TAX columns. The
     * cursor is not moved to its first row.
     */
    public Cursor getCompanyDetails(long rowindex) {
        Cursor company = null;

        ArrayList<String> cols = new ArrayList<String>();
        ArrayList<OptionItem> columns = listCompanies(rowindex);
        for (int i = 0; i < columns.size(); i++) {
            OptionItem item = columns.get(i);
            cols.add(item.getLabel());
        }

        cols.add("co._id");
        cols.add("issystem");
        cols.add("co_address");
        cols.add("co_currency");
        cols.add("co_locale");
        cols.add("co_email");
        cols.add("co_isdefault");
        cols.add("co_df_long");
        cols.add("co_df_medium");
        cols.add("co_df_short");
        cols.add("co_lglocal");
        cols.add("co_lglocalheight");
        cols.add("co_lglocalwidth");
        cols.add("co_lgurl");
        cols.add("co_lgurlheight");
        cols.add("co_lgurlwidth");
        cols.add("co_name");
        cols.add("co_pp_bussid");
        cols.add("co_pp_btnurl");
        cols.add("co_pp_country");
        cols.add("co_pp_currency");
        cols.add("co_pp_paynow");
        cols.add("co_phone");
        cols.add("co_slogan");
        cols.add("co_website");
        cols.add("t1.name as TAX1_NAME");
        cols.add("t2.name as TAX2_NAME");
        cols.add("t1.rate as TAX1_RATE");
        cols.add("t2.rate as TAX2_RATE");
        cols.add("t1._id as TAX1");
        cols.add("t2._id as TAX2");
        cols.add("co_tax_type");
        cols.add("co_taxinc");

        String[] colsS = cols.toArray(new String[cols.size()]);
        company = getDatabase().query(
            "company co "
                    + " left outer join taxcode t1"
                    + " on t1._id = co.co_tax_1"
                    + " left outer join taxcode t2"
                    + " on t2._id = co.co_tax_2"
            ,
                colsS,
                "co._id" + "=" + rowindex
                        + " and " + "co.del!=1", null,
                null, null, null);

        return company;
    }

    /**
     * The aggregate query always returns one row, and the sum is rounded by AppUtils.round. With
     * the employee filter on, only payments created by this device's employee are counted.
     */
    public double getVendorPaymentTotal(long companyId, long vendorId) {
        String where = "entity" + "=" + vendorId + " and " + "tranmemorize"
                + "!=" + 1 + " and " + "trantype" + "='"
                + "vendorpayment" + "' and " + "trancompany" + "="
                + companyId + " and " + "t.del!=1";
        boolean filterTransactions = SyncDeviceMatcher.isEmployeeFilterEnabled(context);
        if (filterTransactions) {
            String employeeId = SynchManager.getEmployeeSid(context);
            if (!AppUtils.isNotEmpty(employeeId)) {
                employeeId = "-1";
            }
            where += " and " + "e." + "emp_sid" + " = "
                    + employeeId;
        }

        Cursor payment = getDatabase().query("transactions t "
                        + (filterTransactions ? " inner join employee e on t.cby = e.emp_sid " : ""),
                        new String[]{"sum("
                                + "tranamount" + ") "},
                where, null, null, null,
                null);
        double balance = 0;
        if (payment.moveToFirst()) {
            balance = payment.getDouble(0);
        }
        payment.close();
        return AppUtils.round(balance);
    }

    private long findIdByName(long company, String name) {
        ReportFilter reportFilter = new ReportFilter(name);
        long found = findByReportFilter(reportFilter, company);
        return found;
    }

    private long countByName(long company, String name) {
        TransactionFilter reportFilter = new TransactionFilter(name);
        long found = queryByTransactionFilter(reportFilter, company).getCount();
        return found;
    }

    /**
     * linkid holds the customer's id here. The left join keeps payments without a paymethod.
     * transactions._id is aliased to _id because paymethod also has an _id, and cursor adapters
     * look for that column. Newest first; the cursor is already on its first row.
     */
    public Cursor getCustomerPayments(long customer) {
        Cursor payment = getDatabase().query("transactions"
                        + " LEFT OUTER JOIN " + "paymethod" + " ON (" + "paymethod" + "." + "_id" + "=" + "transactions" + "."
                        + "paymethod" + ")",
                new String[]{"transactions" + "." + "_id" + " as " + "_id",
                        "paymethod" + "." + "_id" + " as PAYMETHOD_ID",
                        "trandate",
                        "tranmemo", "tranamount", "name"},
                "linkid"
                        + "=" + customer + " and " + "trantype" + "='" +
                        "customerpayment" + "' and " + "trantype" + "='" +
                        "customerpayment" + "' and " + "transactions.del!=1", null, null,
                null, "trandate" + " desc ");
        payment.moveToFirst();
        return payment;
    }

    /**
     * Null or empty record types are skipped, so the list may be shorter than the row count.
     */
    public ArrayList<String> getRecordTypes(long companyId, long cfId) {
        ArrayList<String> recordTypes = new ArrayList<String>();
        Cursor categories = getDatabase().query(
                "cat",
                new String[] { "ca_recordtype" },
                "ca_custfield" + "=" + cfId + " and " + "ca_company" + "="
                        + companyId + " and " + "del!=1", null, null, null,
                null);
        if (categories.moveToFirst()) {
            for (int i = 0; i < categories.getCount(); i++) {
                categories.moveToPosition(i);
                String type = AppUtils.getString(categories, "ca_recordtype");
                if (AppUtils.isNotEmpty(type)) {
                    recordTypes.add(type);
                }
            }
        }
        return recordTypes;
    }

    /**
     * Returns null when the company has no numbering row for recordType. nextno is read as an int,
     * then widened to long.
     */
    private SequenceFormatter getTransactionNumbering(String recordType, long companyId) {
        SequenceFormatter sequenceFormatter = null;
        Cursor numbering = getDatabase().query("trannumbers",
                new String[]{"override", "digitfiller", "interval", "mindigits",
                        "nextno",
                        "prefix",
                        "suffix"},
                "recordtype" + "=? and " +
                        "company" + "=" + companyId + " and " + "del!=1",
                new String[] { recordType }, null, null,
                null);
        if (numbering.moveToFirst()) {
            boolean override = AppUtils.getBoolean(numbering, "override");
            String digitFiller = AppUtils.getString(numbering, "digitfiller");
            String prefix = AppUtils.getString(numbering, "prefix");
            String suffix = AppUtils.getString(numbering, "suffix");
            int minDigits = AppUtils.getInt(numbering, "mindigits");
            int interval = AppUtils.getInt(numbering, "interval");

            int nextno = AppUtils.getInt(numbering, "nextno");

            sequenceFormatter = new SequenceFormatter();
            sequenceFormatter.setOverride(override);
            sequenceFormatter.setDigitFiller(digitFiller);
            sequenceFormatter.setInterval(interval);
            sequenceFormatter.setMinDigits(minDigits);
            sequenceFormatter.setPrefix(prefix);
            sequenceFormatter.setSuffix(suffix);
            sequenceFormatter.setNextNo((long) nextno);

        }
        numbering.close();
        return sequenceFormatter;
    }

    /**
     * Tax fields are set on values before the update, and balances are adjusted inside the same
     * transaction. On any exception both roll back and the exception propagates, so a normal
     * return is always true.
     */
    public boolean updateTransaction(CompanySettings company, ContentValues initialValues) {
        boolean mSuccess = false;
        final ContentValues values = initialValues;
        try {
            getDatabase().beginTransaction();

            // _id stays in values, so the update also writes it back unchanged.
            String transactionId = values.getAsString("_id");
            applyTaxFields(company, values);
            getDatabase().update("transactions",
                    values, "_id" + "=" + transactionId, null);
            adjustBalancesForTransaction(company, values);

            getDatabase().setTransactionSuccessful();
            mSuccess = true;
        } finally {
            getDatabase().endTransaction();
        }
        return mSuccess;
    }

    public Cursor queryTransactions(CompanySettings company) {
        return findTaxCodes(company, (String) null);
    }
}
