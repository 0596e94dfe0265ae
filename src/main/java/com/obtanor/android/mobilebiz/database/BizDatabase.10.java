package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.ui.Filter;
import com.obtanor.android.mobilebiz.ui.FilterCriteria;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// Database queries and record updates for transactions, reports and projects.
public class BizDatabase implements Serializable {

	private final Context context;

	private SQLiteDatabase db2;

	private DatabaseHelper dbHelper;

	private SharedPreferences prefs;

	/**
	 * Sums the payments linked to the matching transactions, each payment rounded to 2 decimals
	 * before summing. Deleted payments are left out by the join condition, so they do not drop the
	 * parent transaction.
	 */
	public Cursor countTotalPayment(final long companyId, final TransactionFilter filter) {
		String where = buildTransactionFilter(filter, null, "t")
				+ " and t.del <> 1 ";

		where += " and t.trancompany = " + companyId;

		where += " and t.tranmemorize != 1";

		final boolean special = SyncDeviceMatcher.isSpecialDevice(context);
		if (special) {
			String sep = SynchManager.getRoleEmail(context);
			// A blank role email becomes -1 so the appended clause still has a right-hand side and
			// stays valid SQL.
			sep = !AppUtils.isNotBlank(sep) ? "-1" : sep;
			where += " and e.emp_sid = " + sep;
		}

		// The employee join is added only on a special device, because only then does the where
		// clause refer to e.
		String sep = " inner join employee e on t.cby = e.emp_sid ";
		final String str = " select " + "\tsum(round(p.tranamount, "
				+ 2
				+ ")) as totalpayment " + " from transactions t "
				+ "\tleft outer join transactions p on p.linkid = t._id and p.del <> 1 "
				+ (special ? sep : "") + " where " + where;

		return getDatabase().rawQuery(str, null);
	}

	@SuppressWarnings("unused")
	private void populate(final String tablename, final CompanySettings settings) {
		updateTranNumber(tablename, settings, null);
	}

	public CompanySettings loadTransaction(final long companyId, final boolean loadSettings) {
		final CompanySettings settings = new CompanySettings();
		Cursor cursor = null;
		cursor = getCompanyDetails(companyId);

		if (cursor.moveToFirst()) {
			fillCompany(settings, cursor);
		}
		cursor.close();

		if (loadSettings) {
			loadCompanyPrefs(settings);
		}
		return settings;
	}

	public Cursor getRange(final long procId, final long companyId) {
		return queryProjects(procId, companyId, null, null);
	}

	/**
	 * Returns one row per creating user (grouped by t.cby), with count, amount and combined tax
	 * for that user's transactions.
	 */
	public Cursor getTotals(final long rangeId, final TransactionFilter filter) {

		String where = buildTransactionFilter(filter, null, "t")
				+ " and t.del <> 1 ";

		where += " and t.trancompany = " + rangeId;

		where += " and t.tranmemorize != 1";

		final boolean special = SyncDeviceMatcher.isSpecialDevice(context);
		if (special) {
			String sep = SynchManager.getRoleEmail(context);
			sep = !AppUtils.isNotBlank(sep) ? "-1" : sep;
			where += " and t.cby = " + sep;
		}

		// totaltax adds both tax columns, each rounded per row. For example, rows with taxes
		// 1.005/0.50 and 2.00/0 give 1.01 + 0.50 + 2.00 = 3.51.
		String str = " select "
				+ "\tcount(t._id) as totalcount, "
				+ "\tsum( round(t.tranamount, 2) ) as totalamt, "
				+ "\tsum( round(t.trantaxamt, 2) ) + sum (round (t.trantax2amt, 2) ) as totaltax, "
				+ "\te.emp_empid as user, "
				+ "\tt.cby as userid "
				+ " from transactions t "
				+ "\tleft join employee as e on t.cby = e.emp_sid "
				+ " where " + where + " group by t.cby ";

		if (filter.getSortClause() == null || filter.getSortClause().trim().equals("")) {
			// default ordering of the grouped rows
			str += " order by user asc";
		}

		// A sort clause that names none of user, totalamt, totaltax or totalcount adds no ordering
		// here.
		if (filter.getSortClause().contains("user")) {
			// sort user names case-insensitively
			str += " order by " + filter.getSortClause().replace("user", "LOWER(user)");
		}
		if (filter.getSortClause().contains("totalamt") ||
				filter.getSortClause().contains("totaltax") ||
				filter.getSortClause().contains("totalcount") ) {
			str += " order by " + filter.getSortClause();
		}

		final Cursor cursor = getDatabase().rawQuery(str, null);

		return cursor;
	}

	// sets the transaction's status from its open balance
	private void updateStatus(final long companyId, final double netTotal,
			final long transactionId) {
		// Status codes are picked from the open balance and then mapped to the company's own
		// status id. For example, with netTotal 100, a balance of 100 keeps 4, 40 gives 5, and 0
		// or less gives 6.
		int actualStatus = 4;

		final double balance = computeOpenBalance(transactionId);

		if (balance <= 0) {
			actualStatus = 6;
		} else if (balance > 0 && balance < netTotal) {
			actualStatus = 5;
		}

		actualStatus = getStatusId(companyId, actualStatus);

		final ContentValues values = new ContentValues();
		values.put("_id", transactionId);
		values.put("transtatus", actualStatus);

		// add uby and cby into values
		stampUser("transactions", values);

		getDatabase().update("transactions", values, "_id=" + transactionId, null);
	}

	public Cursor queryInvoicesDue(final long company, final Date fromDate,
			final Date dueDate) {
		String crit = "";
		// The due-date range is applied only when both dates are given; otherwise every due
		// invoice is returned.
		if (fromDate != null && dueDate != null) {
			crit = " and  date(tranduedate) between date('"
					+ AppUtils.formatDate(fromDate) + "') and date('"
					+ AppUtils.formatDate(dueDate) + "')";
		}

		// On a special device only invoices created by the role's employee are listed, through the
		// employee join added below.
		final boolean special = SyncDeviceMatcher.isSpecialDevice(context);
		if (special) {
			String sep = SynchManager.getRoleEmail(context);
			sep = !AppUtils.isNotBlank(sep) ? "-1" : sep;
			crit += " and e.emp_sid = " + sep;
		}

		final Cursor cursor = getDatabase()
				.query("transactions tnx INNER JOIN entity ON (entity._id = tnx.entity) "
						+ (special ? " inner join employee e on tnx.cby = e.emp_sid "
								: ""),
						new String[] { "tnx._id",
								"entity._id as CUSTOMER_ID", "tranid",
								"tranduedate", "entityid", "email", "phone",
								"tranamount", "tranid", },
						"trancompany="
								+ company
								+ " and tranmemorize!=1 and trantype='invoice' and tnx.del!=1"
								+ " and transtatus not in ("
								+ getStatusId(company, 6)
								+ ","
								+ getStatusId(company, 1)
								+ ","
								+ getStatusId(company, 3)
								+ ","
								+ getStatusId(company, 2)
								+ ") " + crit, null, null, null,
						"tranduedate asc, tnx._id desc");

		// The cursor comes back already on its first row, and the caller must close it.
		cursor.moveToFirst();

		return cursor;
	}

	/**
	 * A blank _id marks a new row, so both creator and updater are set; an existing row only gets
	 * its updater changed.
	 */
	private void stampUser(final String tableName, final ContentValues values) {
		stampDateCreated(tableName, values, false);

		final String id = values.getAsString("_id");

		final String sep = SynchManager.getRoleEmail(context);
		if (AppUtils.isBlank(id)) {
			// created by current user...
			values.put("cby", sep);
			values.put("uby", sep);
		} else {
			// updated by current user
			values.put("uby", sep);
		}
	}

	/**
	 * Recomputes every line's amounts from the header's tax settings. Returns false when the
	 * header or its lines are missing; otherwise it returns the outcome of the last line update.
	 */
	private boolean recalculateTaxes(final CompanySettings company, final long orderId) {
		final Cursor cursor = queryTransactionDetails(orderId);

		boolean success = false;
		if (cursor.moveToFirst()) {
			final boolean inclusive = AppUtils.getBooleanColumn(cursor, "trantaxinc");
			final boolean taxable = AppUtils.getBooleanColumn(cursor, "trantaxable");
			final int taxType = AppUtils.resolveDefaultValue(taxable, AppUtils.getIntColumn(cursor, "trantaxtype"));
			final Cursor lines = getTransactionLines(orderId, company.getId());
			if (lines.moveToFirst()) {
				Double taxRate1 = AppUtils.getDoubleColumn(cursor, "trantaxrate");
				// Null header rates count as 0 so the unboxing below cannot fail.
				taxRate1 = taxRate1 == null ? 0 : taxRate1;
				Double taxRate2 = AppUtils.getDoubleColumn(cursor, "trantax2rate");
				taxRate2 = taxRate2 == null ? 0 : taxRate2;
				final boolean apply = AppUtils.getBooleanColumn(cursor, "applydiscb4tax");

				final ContentValues values = new ContentValues();

				for (int i = 0; i < lines.getCount(); i++) {
					lines.moveToPosition(i);

					final int itemType = AppUtils.getIntColumn(lines, "itemtype");

					// Lines of item type 5 are not recalculated.
					if (itemType == 5) {
						continue;
					}

					final long itemLineId = AppUtils.getLongColumn(lines, "_id");
					final long itemId = AppUtils.getLongColumn(lines, "item");
					final double quantity = AppUtils.getDoubleColumn(lines,	"quantity");
					double linePrice = AppUtils.getDoubleColumn(lines, "rate");
					double lineDiscount = AppUtils.getDoubleColumn(lines, "discount");
					final double discountrate = AppUtils.getDoubleColumn(lines, "discountrate");
					final double lineTaxRate1 = AppUtils.getDoubleColumn(lines, "taxrate");
					final double lineTaxRate2 = AppUtils.getDoubleColumn(lines, "tax2rate");
					final boolean discpct = AppUtils.getBooleanColumn(lines, "discountpct");
					final boolean lineTaxable = AppUtils.getBooleanColumn(lines, "istaxable");

					// A line is taxed only when the header is taxable and the line has a rate or
					// its own taxable flag.
					final boolean taxable1 = taxable && (lineTaxRate1 != 0 || lineTaxRate2 != 0 || lineTaxable);
					final boolean taxable2 = taxable && (lineTaxRate1 != 0 || lineTaxRate2 != 0 || lineTaxable);

					final double list1 = taxRate1;
					final double list2 = taxRate2;
					// The discount argument is the line's fixed amount, or its rate when the
					// discount is a percentage.
					final double list3 = (!discpct ? lineDiscount : discountrate);

					final Measurements measurements = calculateTotals(quantity, linePrice,
							taxable1, taxable2, list1, list2, list3, discpct, apply,
							null, null, taxable1, taxType, inclusive);

					final double cost = measurements.fourth;
					final double exAmount = measurements.fifth;
					final double disc = measurements.third;
					final double taxAmt1 = measurements.first;
					final double taxAmt2 = measurements.second;

					// Cleared on each pass so no key from the previous line is written to this
					// one.
					values.clear();

					values.put("_id", itemLineId);
					values.put("linecompany", company.getId());

					values.put("item", itemId);
					values.put("parent", orderId);
					values.put("amount", AppUtils.formatAmount(cost));
					values.put("discount", AppUtils.formatAmount(disc));
					values.put("grossamt", AppUtils.formatAmount(exAmount));
					values.put("quantity", quantity);
					values.put("rate", linePrice);
					values.put("taxamt", taxable1 ? AppUtils.formatAmount(taxAmt1) : "0");
					values.put("tax2amt", taxable2 ? AppUtils.formatAmount(taxAmt2) : "0");
					// The line's rates are overwritten with the header rates, or 0 when the line
					// is not taxed.
					values.put("taxrate", taxable1 ? AppUtils.formatAmount(taxRate1) : "0");
					values.put("tax2rate", taxable2 ? AppUtils.formatAmount(taxRate2) : "0");

					success = updateTransaction2(company, values);
				}

				return success;
			}
		}

		return false;
	}

	public ArrayList<OptionItem> findByNames(final String string, final long companyId) {
		return queryCustomFields(new String[] { string }, 1, companyId);
	}

	public ArrayList<OptionItem> readList(final Cursor cursor, final String entity, final long companyId) {
		final ArrayList<OptionItem> fields = findItemsKindThree(entity, companyId);

		bindCustomFieldValues(cursor, fields);

		return fields;
	}

	/**
	 * Counts the grouped rows, one per customer name, not individual transactions. A LIMIT from
	 * the filter sits inside the subquery, so it caps the count.
	 */
	public long countProfitRecords(final FilterCriteria filter, final long company) {

		String where = buildFilter(filter, null, "t");

		String order = filter.getSortClause();
		order = AppUtils.isNotBlank(order) ? " order by " + order : "";
		String extraSqlConstraint = filter != null ? filter.getLimit() : "";
		extraSqlConstraint = AppUtils.isNotBlank(extraSqlConstraint) ? " LIMIT "
				+ extraSqlConstraint
				: "";
		order += extraSqlConstraint;

		String stmt = " t.trancompany = " + company
				+ " and  t.tranmemorize!="
				+ 1
				+ " and  t."
				+ "del" + "!="
				+ 1;
		where += (AppUtils.isNotBlank(where) ? " and " : " ") + stmt;

		final boolean special = SyncDeviceMatcher.isSpecialDevice(context);
		if (special) {
			String sep = SynchManager.getRoleEmail(context);
			sep = !AppUtils.isNotBlank(sep) ? "-1" : sep;
			where += " and e.emp_sid = " + sep;
		}

		String sep = " inner join employee e on t.cby = e.emp_sid ";
		final String str = "select count(*) as totalrecords from ("
				+ " select "
				+ " \tc.entityid as customername, "
				+ " \tc._id as customerid,   "
				+ " (case when c.iscustomer==1 then 'customer' else '' end) as entitytype, "
				+ " \tsum(t.trancost) as totalcost, "
				+ " \tsum(t.tranamount) as totalrevenue, "
				+ " \tsum(t.tranamount) - sum(t.trancost) as totalprofit, "
				+ " \tsum(t.tranamount) - sum(t.trantaxamt) - sum(t.trantax2amt) - sum(t.transhipamt) - sum(t.trancost) as totalnetprofit "
				+ " from transactions t "
				+ " inner join entity c on c._id = t.entity "
				+ (special ? sep : "")
				+ (AppUtils.isNotBlank(where) ? " where " + where : "")
				+ " group by c.entityid " + order + ")";

		final Cursor c = getDatabase().rawQuery(str, null);
		long records = c.moveToFirst() ? AppUtils.getLongColumn(c,
				"totalrecords") : 0;
		c.close();

		return records;
	}

	public ArrayList<OptionItem> readListFor(final Cursor cursor, final long companyId) {
		
		final ArrayList<OptionItem> fields = listProjects(companyId);

		bindCustomFieldValues(cursor, fields);

		return fields;
	}

	public Cursor queryEstimatesDue(final long company, final Date fromDate,
			final Date dueDate) {
		String crit = "";
		if (fromDate != null && dueDate != null) {
			crit = " and  date(tranduedate) between date('"
					+ AppUtils.formatDate(fromDate) + "') and date('"
					+ AppUtils.formatDate(dueDate) + "')";
		}

		final boolean special = SyncDeviceMatcher.isSpecialDevice(context);
		if (special) {
			String sep = SynchManager.getRoleEmail(context);
			sep = !AppUtils.isNotBlank(sep) ? "-1" : sep;

			crit += " and e.emp_sid = " + sep;
		}

		final Cursor cursor = getDatabase().query("transactions tnx INNER JOIN entity ON (entity._id = tnx.entity) "
						+ (special ? " inner join employee e on tnx.cby = e.emp_sid "
								: ""),
				new String[] { "tnx._id", "entity._id as CUSTOMER_ID",
						"tranid", "tranduedate", "entityid", "email", "phone",
						"tranamount", "tranid"},
						"trancompany="
								+ company
								+ " and tranmemorize!=1 and trantype='estimate' and tnx.del!=1"
								+ " and transtatus not in ("
								+ getStatusId(company, 9)
								+ ","
								+ getStatusId(company, 8)
								+ ","
								+ getStatusId(company, 1)
								+ ","
								+ getStatusId(company, 3)
								+ ","
								+ getStatusId(company, 2)
								+ ") " + crit, null, null, null, "tranduedate asc, " +
						" tnx._id desc");

		cursor.moveToFirst();

		return cursor;
	}

	public boolean updateReport(final ContentValues values) {
		// values must contain _id; a missing one fails on unboxing before anything is written.
		final long reportId = values.getAsLong("_id");

		stampUser("report", values);

		final int rows = getDatabase().update("report", values, "_id=" + reportId, null);

		// True only when at least one report row was changed.
		return rows > 0;
	}

	/**
	 * Rebuilds the header totals from the stored line amounts and writes them back rounded to 2
	 * decimals.
	 */
	public void updateTotals(final long companyId, final long transactionId, final boolean ratesIncl, final boolean taxable, final double rate1, final double rate2, final boolean discAfter,
			final int taxtype, final double tax1, final double tax2, final boolean taxesIncluded) {
		BigDecimal exTotal = BigDecimal.valueOf(0);
		BigDecimal costTotal = BigDecimal.valueOf(0);
		BigDecimal shipTotal = BigDecimal.valueOf(0);
		BigDecimal discTotal = BigDecimal.valueOf(0);
		BigDecimal taxTotal1 = BigDecimal.valueOf(0);
		BigDecimal taxTotal2 = BigDecimal.valueOf(0);

		AppUtils.resolveDefaultValue(discAfter, taxtype);

		final Cursor itemLines = getTransactionLines(transactionId, companyId);
		if (itemLines.moveToFirst()) {
			for (int i = 0; i < itemLines.getCount(); i++) {
				itemLines.moveToPosition(i);

				final BigDecimal taxAmt1 = new BigDecimal(AppUtils.getDoubleColumn(itemLines, "taxamt"));
				final BigDecimal taxAmt2 = new BigDecimal(AppUtils.getDoubleColumn(itemLines, "tax2amt"));
				final BigDecimal cost = new BigDecimal(AppUtils.getDoubleColumn(itemLines, "itemcost"));
				final BigDecimal discount = new BigDecimal(AppUtils.getDoubleColumn(itemLines, "discount"));
				BigDecimal exTAmt = new BigDecimal(AppUtils.getDoubleColumn(itemLines, "grossamt"));

				final String itemTypeString = AppUtils.getStringColumn(itemLines, "itemtype");

				if (!AppUtils.isBlank(itemTypeString)) {
					final int itemType = Integer.valueOf(itemTypeString);
					if (itemType == 4) {
						// shipping lines count towards the shipping total only
						shipTotal = shipTotal.add(exTAmt);
						// Zeroed so the shipping amount is not counted again in the gross total.
						exTAmt = BigDecimal.valueOf(0);
					} else if (itemType == 5) {
						// Type 5 lines add nothing to any total.
						continue;
					}
				}

				exTotal = exTotal.add(exTAmt);
				taxTotal1 = taxTotal1.add(taxAmt1);
				taxTotal2 = taxTotal2.add(taxAmt2);
				costTotal = costTotal.add(cost);
				discTotal = discTotal.add(discount);
			}
		}
		itemLines.close();

		// BigDecimal.ROUND_HALF_EVEN
		final int scale = 6;

		exTotal = new BigDecimal("" + exTotal).setScale(2, scale);
		discTotal = (new BigDecimal("" + discTotal)).setScale(2, scale);
		shipTotal = (new BigDecimal("" + shipTotal)).setScale(2, scale);
		taxTotal1 = (new BigDecimal("" + taxTotal1)).setScale(2, scale);
		taxTotal2 = (new BigDecimal("" + taxTotal2)).setScale(2, scale);

		BigDecimal exTotalAmt = BigDecimal.valueOf(0);
		// With a non-zero net, taxes are added unless prices already include them. For example,
		// gross 100, discount 10, shipping 5 and tax 9 give 104 when taxes are not included.
		if (exTotal.subtract(discTotal).doubleValue() != 0) {
			exTotalAmt = (new BigDecimal("" + exTotal))
					.subtract(new BigDecimal("" + discTotal)).add(
							new BigDecimal("" + shipTotal));

			if (!taxesIncluded) {
				exTotalAmt = exTotalAmt.add(new BigDecimal("" + taxTotal1))
						.add(new BigDecimal("" + taxTotal2));
			}
		} else {
			exTotalAmt = (new BigDecimal("" + exTotal))
					.subtract(new BigDecimal("" + discTotal)).add(
							new BigDecimal("" + shipTotal));

			// With gross equal to discount, taxes are dropped and stored as 0.
			taxTotal1 = BigDecimal.valueOf(0);
			taxTotal2 = BigDecimal.valueOf(0);
		}

		exTotalAmt = (new BigDecimal("" + exTotalAmt)).setScale(2, scale);
		exTotal = exTotal.setScale(2, scale);
		discTotal = discTotal.setScale(2, scale);
		taxTotal1 = taxTotal1.setScale(2, scale);
		taxTotal2 = taxTotal2.setScale(2, scale);
		costTotal = costTotal.setScale(2, scale);
		shipTotal = shipTotal.setScale(2, scale);

		final ContentValues values = new ContentValues();
		values.put("_id", transactionId);
		values.put("tranamount", exTotalAmt.toString());
		values.put("trangrossamt", exTotal.toString());
		values.put("trandiscount", discTotal.toString());
		values.put("trantaxamt", taxTotal1.toString());
		values.put("trantax2amt", taxTotal2.toString());
		values.put("trancost", costTotal.toString());
		values.put("transhipamt", shipTotal.toString());

		insertTransaction(values);
	}

	/**
	 * Counts vendor documents, one per transaction number. A vendor payment reports the fields of
	 * the transaction it is linked to. Any exception is printed and the count comes back as 0.
	 */
	public long countVendorRecords(final Filter filter, final long companyId) {
		long records = 0;

		try {
			final String field = AppUtils.buildItemNameList(this, companyId);
			final String fields[] = field.split(",");

			String sep = "";
			for (int i = 0; fields != null && i < fields.length; i++) {
				final String cfield = fields[i];

				if (AppUtils.isNotBlank(cfield)) {

					String s = " (case when t.trantype in ('vendorpayment') then l.TNX else t.TNX end) as TNX ";
					// Every custom field name becomes a column taken from the linked transaction
					// for vendor payments and from the row itself otherwise.
					s = s.replaceAll("TNX", cfield);

					sep += (AppUtils.isNotBlank(sep) ? "," : "") + s;
				}

			}

			// map columns
			final Map<String, String> columns = new HashMap<String, String>();
			// Maps filter field names onto the aliases of the select below, so filters work on the
			// per-document values.
			columns.put("transtatus", "tnxstatusid");
			columns.put("trantype", "tnxtype");
			columns.put("entity", "vendorid");
			columns.put("tranprocessed", "tnxprocessed");
			columns.put("trandate", "tnxdate");
			columns.put("tranduedate", "tnxduedate");
			String where = buildMappedFilter(filter, null, null, null,
					columns);

			final int memorize = 1;
			final String whereStr = " t.tranmemorize!=" + memorize + " ";
			where += (AppUtils.isNotBlank(where) ? " and " : " ") + whereStr;

			String stmt = " t.trancompany = " + companyId;
			where += (AppUtils.isNotBlank(where) ? " and " : " ") + stmt;

			final String tmplList = "'" + "vendorpayment" + "','"
					+ "purchaseorder" + "'";
			stmt = " t.trantype in (" + tmplList + ") ";
			where += (!AppUtils.isNotBlank(where) ? " " : " and ") + stmt;

			stmt = " t." + "del" + "!=" + 1;
			where += (!AppUtils.isNotBlank(where) ? " " : " and ") + stmt;

			// check if we need to limit the no. of records we need...
			String order = filter.getSortClause();
			order = AppUtils.isNotBlank(order) ? " order by " + order : "";
			String extraSqlConstraint = filter != null ? filter.getLimit() : "";
			extraSqlConstraint = AppUtils.isNotBlank(extraSqlConstraint) ? " LIMIT "
					+ extraSqlConstraint
					: "";
			order += extraSqlConstraint;

			final String str = "select count(*) as totalrecords from ("
					+ " select "
					+ "   en.entityid as vendor, "
					+ "   en._id as vendorid, "
					+ "   (case when en.isvendor==1 then 'vendor' else '' end) as entitytype, "
					+ "   strftime('%Y-%m',t.trandate) as month, "
					+ "   (case when t.trantype in ('vendorpayment') then l.tranid else t.tranid end) as tnxtranid, "
					+ "   (case when t.trantype in ('vendorpayment') then l.trantaxamt else t.trantaxamt end) as tnxtaxamt, "
					+ "   (case when t.trantype in ('vendorpayment') then l.trantax2amt else t.trantax2amt end) as tnxtax2amt, "
					+ "   (case when t.trantype in ('vendorpayment') then l.trandate else t.trandate end) as tnxdate, "
					+ "   (case when t.trantype in ('vendorpayment') then l.tranduedate else t.tranduedate end) as tnxduedate, "
					+ "   (case when t.trantype in ('vendorpayment') then l.tranamount else t.tranamount end) as tnxamount, "
					+ "   (case when t.trantype in ('vendorpayment') then l.trandiscount else t.trandiscount end) as tnxdiscount, "
					+ "   (case when t.trantype in ('vendorpayment') then l._id else t._id end) as tnxid, "
					+ "   (case when t.trantype in ('vendorpayment') then sp.name else s.name end) as tnxstatus, "
					+ "   (case when t.trantype in ('vendorpayment') then sp._id else s._id end) as tnxstatusid, "
					+ "   (case when t.trantype in ('vendorpayment') then l.trantype else t.trantype end) as tnxtype, "
					+ "   (case when t.trantype in ('vendorpayment') then l.tranmemo else t.tranmemo end) as tnxmemo, "
					+ "   (case when t.trantype in ('vendorpayment') then l.trantermdays else t.trantermdays end) as tnxtermdays, "
					+ "   (case when t.trantype in ('vendorpayment') then l.billaddress else t.billaddress end) as tnxbilladdress, "
					+ "   (case when t.trantype in ('vendorpayment') then l.tranprocessed else t.tranprocessed end) as tnxprocessed, "
					+ "\t(case when t.trantype in ('vendorpayment') then lp.tranid else l.tranid end) as tnxcreatedfrom, "
					+ "   (case when t.trantype in ('vendorpayment') then l.linkid else lp.linkid end) as tnxlinkid, "
					+ "   (case when t.trantype in ('vendorpayment') then l.linktype else lp.linktype end) as tnxlinktype, "
					+ "   (case when t.trantype in ('vendorpayment') then l.tranid else t.tranid end) as number, "
					+ "   sum(case when t.trantype in ('vendorpayment') then t.tranamount else 0 end) as tnxpaid, "
					+ "    (case when t.trantype in ('vendorpayment') then l.tranamount else t.tranamount end)"
					+ " - sum(case when t.trantype in ('vendorpayment') then t.tranamount else 0 end)"
					+ "    as tnxbalance "
					+ (AppUtils.isNotBlank(sep) ? ("," + sep) : "")
					+ " from transactions t "
					+ "  left outer join transactions l on l._id = t.linkid "
					+ "  left outer join transactions lp on lp._id = l.linkid "
					+ "  left outer join status s on s._id = t.transtatus "
					+ "  left outer join status sp on sp._id = l.transtatus "
					+ "  inner join entity en on t.entity = en._id "
					+ (AppUtils.isNotBlank(where) ? (" where " + where) : "")
					+ " group by number " + order + ")";

			final Cursor c = getDatabase().rawQuery(str, null);
			if (c.moveToFirst()) {
				records = AppUtils.getLongColumn(c, "totalrecords");
			}
			c.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return records;
	}

	public boolean deleteProject(final long id) {

		// the project may only be deleted when nothing refers to it
		if (!isProjectUnused(id)) {
			return false;
		}

		try {
			// Notes and project change in one database transaction. If anything throws before
			// setTransactionSuccessful, endTransaction rolls every step back.
			getDatabase().beginTransaction();

			// mark the rows as deleted, then remove the rows that were
			// never synchronised (no sid yet)
			final ContentValues values = loadValues("notes");
			int rows = getDatabase().update("notes", values,
					"refid=? and reftype=?", (String[]) new String[] {
							"" + id, "project" });

			// Rows that already have a sync id stay as deleted marks, so the deletion can still be
			// synchronised.
			rows = getDatabase().delete("notes",
					"note_sid is null and refid=? and reftype=?",
					(String[]) new String[] { "" + id, "project" });

			// same for the project row itself
			final ContentValues values2 = loadValues("project");
			rows = getDatabase().update("project", values2, "_id=" + id, null);

			rows = getDatabase().delete("project", "_id=" + id + " and pr_sid is null", null);

			getDatabase().setTransactionSuccessful();

		} finally {
			getDatabase().endTransaction();
		}

		return true;
	}

}
