/*
 * Turns cursor rows, one per invoice line, into a tab-separated IIF text file. write reads the
 * cursor once and folds the rows into three maps: customers, items and transactions. A customer or
 * item seen on several rows gives one record, while every row adds one SPL child to its
 * transaction. It then writes the header and data rows for each record type, ending each
 * transaction with a tax SPL and ENDTRNS. The cursor and date format are shared by write and
 * formatDate, which reads the cursor's current row.
 */
package com.obtanor.android.mobilebiz.database;

import android.database.Cursor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IifExporter {

	private Cursor cursor;

	private SimpleDateFormat dateFormat;

	/**
	 * One output record, mapping IIF column names to string values. Columns that are not set read
	 * back as "", so the writer can emit every column without null checks.
	 */
	public class IifRecord {

		Map<String, Object> fields = new HashMap<String, Object>();

		/**
		 * The SPL lines of a TRNS record. This is null until addChild is first called.
		 */
		ArrayList<IifRecord> children;

		IifRecord set(String name, String value) {
			fields.put(name, value);
			return this;
		}

		/**
		 * Negates the value through Double's string form, so "25" gives "-25.0" and "0" gives
		 * "-0.0". A value that does not parse is returned unchanged after its stack trace is
		 * printed, and a missing one gives "".
		 */
		String getNegatedValue(String name) {
			String value = (String) fields.get(name);
			if(value != null && value.length() > 0) {
				try {
					value = "" + Double.parseDouble(value) * -1;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			return value == null ? "" : value;
		}

		String get(String name) {
			String value = (String) fields.get(name);
			return value == null ? "" : value;
		}

		IifRecord addChild(IifRecord record) {
			if(children == null) children = new ArrayList<IifRecord>();
			children.add(record);
			return this;
		}

		public ArrayList<IifRecord> getChildren() {
			return children;
		}
	}

	public IifExporter(CompanySettings company, Cursor cursor, SimpleDateFormat dateFormat) {
		this.cursor = cursor;
		this.dateFormat = dateFormat;

	}

	/**
	 * Builds the whole text in memory before opening the file. If an IOException occurs it is
	 * printed and the File is still returned.
	 */
	public File write(String path) {

		// First, build maps to store all the records in, keyed so that duplicates are overridden:
		//   -- map of CUST records (key = customer id + name + project)
		//   -- map of INVITEM records (key = item id + name, or "tax_" + tax name)
		//   -- map of TRNS records (key = the document's row id; unsynced documents share a tranid)
		//      -- each TRNS record contains a list of SPL records

		Map<String, IifRecord> customerRecords = new HashMap<String, IifRecord>();
		Map<String, IifRecord> itemRecords = new HashMap<String, IifRecord>();
		Map<String, IifRecord> transactionRecords = new HashMap<String, IifRecord>();

		// Rows are visited by absolute position, so the cursor's starting position does not
		// matter, and the cursor is left on the last row.
		for(int position = 0; position < cursor.getCount(); position++) {
			cursor.moveToPosition(position);

			String customerId = AppUtils.getStringColumn(cursor, "CUSTOMER_ID");
			String customerName = AppUtils.getStringColumn(cursor, "entityid");
			String projectName = AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, "pr_name"));
			// The parts are joined with no separator: id "12", name "Acme" and project "Phase 2"
			// give the key "12AcmePhase 2". Each customer-and-project pair therefore makes one
			// CUST record.
			String customerKey = customerId + customerName + projectName;
			IifRecord record = customerRecords.get(customerKey);

			if (record == null) {

				record = new IifRecord();

				// A project turns the name into a job name, so "Acme" becomes "Acme:Phase 2".
				if (AppUtils.isNotBlank(projectName)) customerName += ":" + projectName;
				record.set("NAME", customerName)
						.set("REFNUM", AppUtils.getStringColumn(cursor, "entityexternalid"))
						.set("JOBDESC", AppUtils.getStringColumn(cursor, "pr_desc"))
						.set("JOBSTATUS", AppUtils.getStringColumn(cursor, "PROJ_STATUS"))
						.set("JOBSTART", formatDate("pr_startdate"))
						.set("JOBPROJEND", formatDate("pr_enddate"));

				customerRecords.put(customerKey, record);

				// Tax codes are collected only when a customer key is first seen. They share the
				// item map under a "tax_" prefix, which keeps them apart from id-plus-name item
				// keys.
				String taxName = AppUtils.getStringColumn(cursor, "TAXNAME");
				if(AppUtils.isNotBlank(taxName)) {
					String taxNameKey = "tax_" + taxName;
					IifRecord taxCodeRecord = itemRecords.get(taxNameKey);
					if(taxCodeRecord == null) {
						taxCodeRecord = new IifRecord();
						taxCodeRecord
								.set("NAME", taxName)
								.set("INVITEMTYPE", "COMPTAX");
					}
					itemRecords.put(taxNameKey, taxCodeRecord);
				}
			}

			String itemId = AppUtils.getStringColumn(cursor, "ITEM_ID");
			String itemName = AppUtils.getStringColumn(cursor, "itemid");
			String itemKey = itemId + itemName;
			record = itemRecords.get(itemKey);

			if(record == null) {
				record = new IifRecord();

				record.set("NAME", itemName)
						.set("REFNUM", AppUtils.getStringColumn(cursor, "item_externalid"));

				// Item types 0, 1 and 2 map to PART, INVENTORY and SERV. Any other value leaves
				// INVITEMTYPE unset, and it is written as an empty column.
				switch(AppUtils.getIntColumn(cursor, "itemtype")) {
					case 0:
						record.set("INVITEMTYPE", "PART");
						break;
					case 1:
						record.set("INVITEMTYPE", "INVENTORY");
						break;
					case 2:
						record.set("INVITEMTYPE", "SERV");
						break;
				}

				itemRecords.put(itemKey, record);
			}

			String tranId = AppUtils.getStringColumn(cursor, "TRAN_ID");
			// All rows with the same TRAN_ID fold into one TRNS record, whose header fields come
			// from the first of those rows.
			record = transactionRecords.get(tranId);
			// Read on every row because each SPL line carries it. The TRNS keeps the date from the
			// first row of its document.
			String dateString = dateFormat.format(AppUtils.getDateCalendarColumn(cursor, "trandate").getTime());

			if(record == null) {
				record = new IifRecord();

				record.set("TRNSID", "")
						.set("TRNSTYPE", "INVOICE")
						.set("DATE", dateString)
						.set("DUEDATE", dateFormat.format(AppUtils.getDateCalendarColumn(cursor, "tranduedate").getTime()));

				// customerName may already carry the project suffix from above, so it is read
				// again from the cursor.
				customerName = AppUtils.getStringColumn(cursor, "entityid");
				projectName = AppUtils.getStringColumn(cursor, "pr_name");
				if (AppUtils.isNotBlank(projectName)) customerName += ":" + projectName;
				record.set("NAME", customerName);

				record.set("AMOUNT", AppUtils.getStringColumn(cursor, "tranamount"));
				record.set("TAXAMOUNT", AppUtils.getStringColumn(cursor, "trantaxamt"));

				String taxRate = AppUtils.getStringColumn(cursor, "trantaxrate");
				// A rate such as "8.25" is stored as "8.25%", and a blank rate is left as it is.
				if(AppUtils.isNotBlank(taxRate)) taxRate = taxRate + "%";
				record.set("TAXRATE", taxRate);

				record.set("TAXNAME", AppUtils.getStringColumn(cursor, "TAXNAME"));
				record.set("DOCNUM", AppUtils.getStringColumn(cursor, "tranid"));

				String memo = AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, "tranmemo"));
				// A newline would break the one-row-per-line layout, so a two-line memo becomes
				// "first; second".
				memo = memo.replaceAll("\n", "; ");
				record.set("MEMO", memo);
				record.set("NAMEISTAXABLE", AppUtils.getBooleanColumn(cursor, "istaxable") ? "Y" : "N");
				// A document type of 6 is marked paid.
				record.set("PAID", AppUtils.getIntColumn(cursor, "type") == 6 ? "Y" : "N");
				// Each address line fills ADDR1, ADDR2 and so on in order. An empty address still
				// sets ADDR1 to "".
				addAddressLines(record, "ADDR", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, "billaddress")).split("\n"));
				addAddressLines(record, "SADDR", AppUtils.trimOrEmpty(AppUtils.getStringColumn(cursor, "shipaddress")).split("\n"));

				transactionRecords.put(tranId, record);
			}

			// Every row, including the first of its document, adds one SPL line. Because of this,
			// each TRNS has at least one child when it is written.
			IifRecord trnsLinesRecord = new IifRecord();

			// A line counts as taxable only when its tax amount is above zero.
			trnsLinesRecord
					.set("SPLID", AppUtils.getStringColumn(cursor, "TRANLINE_ID"))
					.set("TRNSTYPE", "INVOICE")
					.set("DATE", dateString)
					.set("AMOUNT", AppUtils.getStringColumn(cursor, "grossamt"))
					.set("MEMO", AppUtils.getStringColumn(cursor, "memo"))
					.set("PRICE", AppUtils.getStringColumn(cursor, "rate"))
					.set("QNTY", AppUtils.getStringColumn(cursor, "quantity"))
					.set("INVITEM", AppUtils.getStringColumn(cursor, "itemid"))
					.set("TAXABLE", AppUtils.getDoubleColumn(cursor, "taxamt") > 0 ? "Y" : "N");


			record.addChild(trnsLinesRecord);
		}

		// Now write all the records to the file
		StringBuffer buffer = new StringBuffer();
		
		// A header row is written only when its map has records. Records follow HashMap iteration
		// order, not cursor order, and each CUST and INVITEM row ends with a trailing tab.
		if(!customerRecords.isEmpty()) {
			buffer.append("!CUST\tNAME\tREFNUM\tJOBDESC\tJOBSTATUS\tJOBSTART\tJOBPROJEND");
			for(IifRecord record : customerRecords.values()) {
				buffer.append("\nCUST")
					.append("\t").append(record.get("NAME"))
					.append("\t").append(record.get("REFNUM"))
					.append("\t").append(record.get("JOBDESC"))
					.append("\t").append(record.get("JOBSTATUS"))
					.append("\t").append(record.get("JOBSTART"))
					.append("\t").append(record.get("JOBPROJEND")).append("\t");
			}
		}

		if(!itemRecords.isEmpty()) {
			buffer.append("\n!INVITEM\tNAME\tREFNUM\tINVITEMTYPE");
			for(IifRecord record : itemRecords.values()) {
				buffer.append("\nINVITEM")
					.append("\t").append(record.get("NAME"))
					.append("\t").append(record.get("REFNUM"))
					.append("\t").append(record.get("INVITEMTYPE")).append("\t");
			}
		}

		// The TRNS, SPL and ENDTRNS header rows form one block that comes before the first
		// transaction.
		if(!transactionRecords.isEmpty()) {
			buffer.append("\n!TRNS")
					.append("\t").append("TRNSID")
					.append("\t").append("TRNSTYPE")
					.append("\t").append("DATE")
					.append("\t").append("ACCNT")
					.append("\t").append("NAME")
					.append("\t").append("AMOUNT")
					.append("\t").append("DOCNUM")
					.append("\t").append("MEMO")
					.append("\t").append("NAMEISTAXABLE")
					.append("\t").append("ADDR1")
					.append("\t").append("ADDR2")
					.append("\t").append("ADDR3")
					.append("\t").append("ADDR4")
					.append("\t").append("ADDR5")
					.append("\t").append("DUEDATE")
					.append("\t").append("TERMS")
					.append("\t").append("PAID")
					.append("\t").append("SADDR1")
					.append("\t").append("SADDR2")
					.append("\t").append("SADDR3")
					.append("\t").append("SADDR4")
					.append("\t").append("SADDR5");

			buffer.append("\n!SPL")
					.append("\t").append("SPLID")
					.append("\t").append("TRNSTYPE")
					.append("\t").append("DATE")
					.append("\t").append("ACCNT")
					.append("\t").append("NAME")
					.append("\t").append("AMOUNT")
					.append("\t").append("DOCNUM")
					.append("\t").append("MEMO")
					.append("\t").append("QNTY")
					.append("\t").append("PRICE")
					.append("\t").append("INVITEM")
					.append("\t").append("TAXABLE")
					.append("\t").append("EXTRA");

			buffer.append("\n!ENDTRNS");

			for(IifRecord record : transactionRecords.values()) {
				// ACCNT is fixed to "Accounts Receivable" on every TRNS.
				buffer.append("\nTRNS")
				        .append("\t").append(record.get("TRNSID"))
						.append("\t").append(record.get("TRNSTYPE"))
						.append("\t").append(record.get("DATE"))
						.append("\t").append("Accounts Receivable")
						.append("\t").append(record.get("NAME"))
						.append("\t").append(record.get("AMOUNT"))
						.append("\t").append(record.get("DOCNUM"))
						.append("\t").append(record.get("MEMO"))
						.append("\t").append(record.get("NAMEISTAXABLE"))
						.append("\t").append(record.get("ADDR1"))
						.append("\t").append(record.get("ADDR2"))
						.append("\t").append(record.get("ADDR3"))
						.append("\t").append(record.get("ADDR4"))
						.append("\t").append(record.get("ADDR5"))
						.append("\t").append(record.get("DUEDATE"))
						.append("\t").append(record.get("TERMS"))
						.append("\t").append(record.get("PAID"))
						.append("\t").append(record.get("SADDR1"))
						.append("\t").append(record.get("SADDR2"))
						.append("\t").append(record.get("SADDR3"))
						.append("\t").append(record.get("SADDR4"))
						.append("\t").append(record.get("SADDR5"));


				// Line amounts and quantities are negated against the TRNS total. For example,
				// quantity "2" and gross amount "50" are written as -2.0 and -50.0.
				for(IifRecord trnsLineRecord : record.getChildren()) {
					buffer.append("\nSPL")
							.append("\t").append("")
							.append("\t").append(trnsLineRecord.get("TRNSTYPE"))
							.append("\t").append(trnsLineRecord.get("DATE"))
							.append("\t").append("INVOICE")
							.append("\t").append(trnsLineRecord.get("NAME"))
							.append("\t").append(trnsLineRecord.getNegatedValue("AMOUNT"))
							.append("\t").append(trnsLineRecord.get("DOCNUM_"))
							.append("\t").append(trnsLineRecord.get("MEMO"))
							.append("\t").append(trnsLineRecord.getNegatedValue("QNTY"))
							.append("\t").append(trnsLineRecord.get("PRICE"))
							.append("\t").append(trnsLineRecord.get("INVITEM"))
							.append("\t").append(trnsLineRecord.get("TAXABLE"));
				}

				// One closing SPL per transaction carries the negated document tax. The tax rate
				// goes in the PRICE column, the tax name in INVITEM, and AUTOSTAX in EXTRA.
				buffer.append("\nSPL")
						.append("\t").append("")
						.append("\t").append(record.get("TRNSTYPE"))
						.append("\t").append(record.get("DATE"))
						.append("\t").append("")
						.append("\t").append(record.get("NAME_"))
						.append("\t").append(record.getNegatedValue("TAXAMOUNT"))
						.append("\t").append(record.get("DOCNUM"))
						.append("\t").append(record.get("MEMO_"))
						.append("\t").append(record.get("QNTY_"))
						.append("\t").append(record.get("TAXRATE"))
						.append("\t").append(record.get("TAXNAME"))
						.append("\t").append(record.get("TAXABLE_"))
						.append("\t").append("AUTOSTAX");

				buffer.append("\nENDTRNS");
			}
		}

		// The final newline ends the last row.
		buffer.append("\n");

		File file = new File(path);
		// Creates any missing parent directories before FileWriter opens the file, replacing what
		// was there.
		file.getParentFile().mkdirs();
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(file);
			fileWriter.append(buffer.toString());
			fileWriter.flush();
			fileWriter.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;
	}

	/**
	 * The date column in the export's pattern, or "" when the row has none (an invoice without a
	 * project has no project dates).
	 */
	private String formatDate(String column) {
		java.util.Calendar date = AppUtils.getDateCalendarColumn(cursor, column);
		return date == null ? "" : dateFormat.format(date.getTime());
	}

	/**
	 * Sets fieldPrefix1, fieldPrefix2 and so on from the lines in order. Only numbers 1 to 5 are
	 * written out, so a sixth line is stored but does not reach the file.
	 */
	private void addAddressLines(IifRecord record, String fieldPrefix, String[] lines) {

		if(lines != null) {
			for(int i = 1; i <= lines.length; i++) {
				record.set(fieldPrefix + i, lines[i - 1]);
			}
		}

	}
}
