/*
 * Reads a tab-separated IIF export file into lists of ContentValues rows for terms, accounts,
 * employees, items, tax codes, customers and projects. load reads the whole file, splits it into
 * lines, and uses header lines beginning with "!" to set the column names for the data rows that
 * follow. Each data row goes with that header to the matching parse method, which pairs columns by
 * position and appends one row to a public list. The skipRows flag is shared state: parseItem sets
 * it on a group item, and load sets or clears it on assembly and group markers, so guarded data
 * rows are skipped in between. Call load after construction, before reading the lists or calling
 * getTermDays or count.
 */
package com.obtanor.android.mobilebiz.database;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class FilterOptionList implements Serializable {

	/**
	 * Source file read by load; the constructor only stores it.
	 */
	private File file;
	/**
	 * Its getUserId value is written into the company column of every account, customer, project,
	 * item and tax row.
	 */
	private CompanySettings companyContext;
	
	/*--- Control Flags ---*/
	boolean skipRows = false;

	/**
	 * Output lists, one per record kind, filled in file order by load; each element uses the
	 * column keys set by its parse method.
	 */
	public ArrayList<ContentValues> terms = new ArrayList<ContentValues>();
	public ArrayList<ContentValues> customers = new ArrayList<ContentValues>();
	public ArrayList<ContentValues> projects = new ArrayList<ContentValues>();
	public ArrayList<ContentValues> items = new ArrayList<ContentValues>();
	public ArrayList<ContentValues> employees = new ArrayList<ContentValues>();
	public ArrayList<ContentValues> taxes = new ArrayList<ContentValues>();
	public ArrayList<ContentValues> accounts = new ArrayList<ContentValues>();
	
	/**
	 * Only stores the arguments; nothing is read until load is called.
	 */
	public FilterOptionList(CompanySettings companyContext, File file) {
		super();
		this.file = file;
		this.companyContext = companyContext;
	}
	
	/**
	 * Builds either a project row or a customer row from one CUST line. Columns are matched by
	 * header name, so their order in the file does not matter; if a column name repeats, its last
	 * value wins.
	 */
	private void parseCustomer(String[] header, String[] line, int nLineNum) {
		
		ContentValues content = new ContentValues();
		
		String pr_name = "";
		String pr_desc = "";
		String customername = "";
		String pr_email = "";
		String pr_phone = "";
		String pr_billto = "";
		String pr_shipto = "";
		String projectstatus = "";
		String name = "";
		String iscompany = "0"; // N = false
		String email = "";
		String phone = "";
		String istaxable = "";
		String taxcodename = "";
		String terms = "";
		String externalid = "";
		
		/*---- Project Fields---*/
		String pr_contact = "";
		String pr_startdate = "";
		String pr_enddate="";
		
		// Billing address
		String badd1 = "";
		String badd2 = "";
		String badd3 = "";
		String badd4 = "";
		String badd5 = "";

		// Shipping address
		String sadd2 = "";
		String sadd3 = "";
		String sadd4 = "";
		String sadd5 = "";
		
		for (int i = 0; i < header.length; ++i) {

			String colName = header[i];
			String colVal = stripQuotes(fieldAt(i, line));
			
			if (colName.equals("JOBDESC")) {
				pr_desc = colVal;
			}
			
			if (colName.equals("JOBSTART")) {
				pr_startdate = colVal;
			}
			if (colName.equals("JOBEND")) {
				pr_enddate = colVal;
			}
			
			if (colName.equals("JOBSTATUS")) {
				projectstatus = colVal;
			}
			
			if (colName.equals("NAME")) {
				name = colVal;
			}

			// Any non-empty company name marks the entry as a company; an absent or empty column
			// leaves it at 0.
			if (colName.equals("COMPANYNAME")) {
				if (!"".equals(colVal)) {
					iscompany = "1"; // For company === true
				}
			}

			if (colName.equals("EMAIL")) {
				pr_email = email = colVal;
			}
			
			if (colName.equals("PHONE1")) {
				pr_phone = phone = colVal;
			}			

			if (colName.equals("BADDR1")) {
				badd1 = colVal;
			}

			if (colName.equals("BADDR2")) {
				badd2 = colVal;
			}

			if (colName.equals("BADDR3")) {
				badd3 = colVal;
			}

			if (colName.equals("BADDR4")) {
				badd4 = colVal;
			}

			if (colName.equals("BADDR5")) {
				badd5 = colVal;
			}

			if (colName.equals("SADDR2")) {
				sadd2 = colVal;
			}

			if (colName.equals("SADDR3")) {
				sadd3 = colVal;
			}

			if (colName.equals("SADDR4")) {
				sadd4 = colVal;
			}

			if (colName.equals("SADDR5")) {
				sadd5 = colVal;
			}

			if (colName.equals("TERMS")) {
				terms = colVal;
			}

			if (colName.equals("TAXABLE")) {
				istaxable = toFlag(colVal);
			}

			if (colName.equals("TAXITEM")) {
				taxcodename = colVal;
			}

			if (colName.equals("REFNUM")) {
				externalid = colVal;
			}


		}
		
		/*--- Determine whether this is a project or customer ---*/
		boolean isProject = (name.split(":").length > 1);
		
		// A colon in NAME makes the row a project. String.split drops trailing empty parts, so
		// "Acme:" splits to one part and stays a customer. "Acme:Roof:Phase2" becomes a project
		// with customer "Acme" and project name "Roof"; text after the second colon is not in
		// pr_name but is kept in pr_extid_2.
		if (isProject) {
			
			String[] sections = name.split(":");

			if (sections != null && name.length() > 1) {
				pr_name = sections[1];
				customername = sections[0];
				// When a fourth billing line is present, the contact is taken from the second
				// line; otherwise it comes from the first.
				if (AppUtils.isNotBlank(badd4)) {
					pr_contact = badd2;
				} else {
					pr_contact = badd1;
				}
				pr_email = email;
				pr_phone = phone;
				// Billing and shipping text join the non-blank lines from the second to the fifth
				// with newlines, so blank lines leave no gap: lines "12 Main St", "" and
				// "Springfield" give "12 Main St\nSpringfield".
				pr_billto = (AppUtils.isNotBlank(badd2) ? badd2 : "") 
					+ (AppUtils.isNotBlank(badd3) ? "\n" + badd3 : "")
					+ (AppUtils.isNotBlank(badd4) ? "\n" + badd4 : "")
					+ (AppUtils.isNotBlank(badd5) ? "\n" + badd5 : "");
				pr_shipto = (AppUtils.isNotBlank(sadd2) ? sadd2 : "") 
				+ (AppUtils.isNotBlank(sadd3) ? "\n" + sadd3 : "")
				+ (AppUtils.isNotBlank(sadd4) ? "\n" + sadd4 : "")
				+ (AppUtils.isNotBlank(sadd5) ? "\n" + sadd5 : "")
				;
			} else {
				pr_name = "";
				customername = "";
			}
			
			content.put("pr_name", pr_name);
			content.put("pr_desc", pr_desc);
			content.put("customername", customername);
			content.put("pr_contact", pr_contact);
			content.put("pr_email", pr_email);
			content.put("pr_phone", pr_phone);
			content.put("pr_billto", pr_billto);
			content.put("pr_shipto", pr_shipto);
			content.put("pr_startdate", pr_startdate);
			content.put("pr_enddate", pr_enddate);
			content.put("projectstatus", projectstatus);

			content.put("pr_company", companyContext.getUserId());
			content.put("pr_extid", externalid);
			// The full colon-joined NAME is kept as a second external id alongside the REFNUM
			// value.
			content.put("pr_extid_2", name);
			content.put("pr_exttype", "qb");
			
			this.projects.add(content);
			
		} else {
			
			content.put("entityid", name);
			content.put("iscompany", iscompany);
			content.put("email", email);
			content.put("phone", phone);
			// Customers store the second billing line as addr1 and join lines three to five with
			// newlines into addr2.
			content.put("addr1", badd2);
			content.put("addr2", (AppUtils.isNotBlank(badd3) ? badd3 : "") 
					+ (AppUtils.isNotBlank(badd4) ? "\n" + badd4 : "")
					+ (AppUtils.isNotBlank(badd5) ? "\n" + badd5 : ""));
			content.put("istaxable", istaxable);
			content.put("taxcodename", taxcodename);
			content.put("terms", terms);
			content.put("iscustomer", 1);
			content.put("entitycompany", companyContext.getUserId());
			content.put("entityexternalid", externalid);
			content.put("entityexternalid_2", name);
			content.put("entityexternaltype", "qb");
			this.customers.add(content);
		}


	}
	
	/**
	 * Builds one employee row. Columns absent from the header are never put, so emp_extid_2 copies
	 * emp_empid only when a NAME column exists and is null otherwise.
	 */
	private void parseEmployee(String[] header, String[] line, int nLineNum) {
		ContentValues content = new ContentValues();
		for (int i = 0; i < header.length; ++i) {

			String colName = header[i];
			String colVal = stripQuotes(fieldAt(i, line));

			if (colName.equals("FIRSTNAME")) {
				content.put("emp_fname", colVal);
			}
			if (colName.equals("LASTNAME")) {
				content.put("emp_lname", colVal);
			}
			if (colName.equals("EMAIL")) {
				content.put("emp_email", colVal);
			}

			if (colName.equals("NAME")) {
				content.put("emp_empid", colVal);
			}

			if (colName.equals("REFNUM")) {
				content.put("emp_extid", colVal);
			}
			
		}
		content.put("emp_extid_2", content.getAsString("emp_empid"));
		content.put("emp_exttype", "qb");
		
		this.employees.add(content);
	}
	
	/**
	 * Parse item
	 * @param header
	 * @param line
	 * @param nLineNum
	 */
	private void parseItem(String[] header, String[] line, int nLineNum) {
		// Each INVITEM row yields at most one row, either in items or, for COMPTAX, in taxes. Rows
		// with an unrecognised type, tax rows without a price, and groups add nothing.
		ContentValues content = new ContentValues();
		
		String type = "";         // INVITEMTYPE
		String qty = "";          // QNTY
		String name = "";         // NAME
		String description = "";  // DESC      
		String retail = "";       // PRICE
		String purchase = "";     // COST
		String istaxable = "";    // TAXABLE
		String category = "";
		String externalid = "";
		
		for (int i = 0; i < header.length; ++i) {

			String colName = header[i];
			String colVal = stripQuotes(fieldAt(i, line));
			
			// Only the first QNTY column sets the on-hand quantity; later ones are ignored once
			// qty is non-empty.
			if (TextUtils.isEmpty(qty) && (colName.equals("QNTY"))) {
				qty = colVal;
			}
			if (colName.equals("INVITEMTYPE")) {
				// A group item stops parsing at once and sets skipRows, so load ignores every
				// following guarded data row until an ENDGRP or ENDASSEMBLY line clears it.
				if (colVal.equals("GRP")) {
					skipRows = true;
					return;
				}
				
				// Codes other than the four known ones map to null, and the row is dropped by the
				// blank-type check after the loop.
				type = mapItemType(colVal);
			}
			
			if (colName.equals("REFNUM")) {
				externalid = colVal;
			}

			if (colName.equals("NAME")) {
				// Names like "Parent:Child" put the parent part into the category
				String parentCategory;
				// The last colon splits the name: "Tools:Hand:Hammer" gives category "Tools:Hand"
				// and name "Hammer". A name without a colon leaves category empty.
				if (colVal.split(":").length > 1) {
					int idx = colVal.lastIndexOf(":");
					parentCategory = colVal.substring(0, idx);
					name = colVal.substring(idx + 1, colVal.length());
				} else {
					name = colVal;
					parentCategory = "";
				}
				if (!TextUtils.isEmpty(parentCategory)) {
					category = parentCategory;
				}
			}

			if (colName.equals("DESC")) {
				description = colVal;
			}

			if (colName.equals("PRICE")) {
				retail = cleanAmount(colVal);
			}

			if (colName.equals("COST")) {
				purchase = cleanAmount(colVal);
			}
			
			if (colName.equals("TAXABLE")) {
				istaxable = toFlag(colVal);
			}

		}
		
		if (AppUtils.isBlank(type)) {
			// Don't add items where we can't tell the type
			return;
		} else if ("COMPTAX".equals(type)) {
			// COMPTAX items are imported as tax codes
			if (AppUtils.isBlank(retail)) {
				return;
			}

			content.put("name", name);
			content.put("displayname", description);
			// Percent signs are removed from the rate, so "7.5%" is stored as "7.5".
			content.put("rate", retail.replace("%", ""));
			content.put("istax1", 1);  // 1 = true
			content.put("istax2", 0);  // 0 = false
			content.put("taxcompany", companyContext.getUserId());
			content.put("tax_extid", externalid);
			content.put("tax_extid_2", name);
			content.put("tax_exttype", "qb");
			
			taxes.add(content);
			
		} else {
			
			// itemtype holds the mapped code: "0" for part, "1" for inventory, "2" for service.
			content.put("itemid", name);
			content.put("itemtype", type);
			content.put("description", description);
			content.put("onhand", qty);
			content.put("category", category);
			content.put("retailprice", retail);
			content.put("purchaseprice", purchase);
			content.put("istaxable", istaxable);
			content.put("itemcompany", companyContext.getUserId());
			content.put("item_externalid", externalid);
			content.put("item_externalid_2", name);
			content.put("item_externalid_type", "qb");

			items.add(content);
		}

	}
	
	/**
	 * Builds one terms row. A DISCPER value starting with "0.00", such as "0.00%", discards the
	 * whole row, including columns already read.
	 */
	private void parseTerms(String[] header, String[] line, int nLineNum) {
		ContentValues content = new ContentValues();
		
		for (int i = 0; i < header.length; ++i) {

			String colName = header[i];
			String colVal = stripQuotes(fieldAt(i, line));

			if (colName.equals("NAME")) {
				content.put("termname", colVal);
			}
			
			if (colName.equals("DISCPER")) {
				// Skip terms whose discount starts with 0.00
				if (colVal.startsWith("0.00")) {
					return;
				}
			}
			
			if (colName.equals("STDDUEDAYS")) {
				content.put("days", colVal);
			}

			if (colName.equals("REFNUM")) {
				content.put("externalid", colVal);
			}

		}
		terms.add(content);
	}
	
	/**
	 * Returns the days of the first terms row whose name equals strTerms. A null name, no match,
	 * or days that ContentValues cannot give as an integer all yield 0.
	 */
	public int getTermDays(String strTerms) {
		for (ContentValues content : terms) {
			if (strTerms != null && strTerms.equals(content.getAsString("termname"))) {
				Integer days = content.getAsInteger("days");
				return (days == null) ? 0 : days;
			}
		}
		return 0;
	}
	
	/**
	 * Return the total number of options
	 * @return
	 */
	public int count() {
		// Sum of all seven lists, with tax and project rows counted separately from items and
		// customers.
		return terms.size() 
			+ customers.size() 
			+ projects.size() 
			+ items.size() 
			+ employees.size() 
			+ taxes.size() 
			+ accounts.size();
	}


	/*---- Main Routine to Process IIF ---*/
	public FilterOptionList load() {

		// Any I/O failure is printed and the lists keep whatever they already held; the method
		// still returns this, so it can be chained after the constructor.
		try {

			// Read the whole IIF file
			
			StringBuffer sb = new StringBuffer();
			String line;
			
			BufferedReader input = new BufferedReader(new FileReader(file));		
			while ((line = input.readLine()) != null) {
				sb.append(line + "\n");
			}
			input.close();

			line = sb.toString();
			line = line.replaceAll("\r\n", "\n");
			line = line.replaceAll("\r", "\n");
	
			// split drops trailing empty strings, so blank lines at the end of the file produce no
			// iterations; blank lines elsewhere match no prefix and are passed over.
			String[] types = line.split("\n");
			String[] header = null;
			String sectionStart = null;
			
			for (int j = 0; j < types.length; ++j) {
					
				String current_line = types[j];
				// Data rows are split on tabs and handed to a parser together with the header from
				// the most recent "!" line; the parser pairs the two by position.
				String[] fields = current_line.split("\t");
				
				/*--- TERMS ---*/
				if (current_line.startsWith("!TERMS")) {
					// This header supplies the column names for every following TERMS row until
					// another header line replaces it.
					header = current_line.split("\t");
					sectionStart = "TERMS";
					continue;
				}
				if (current_line.startsWith("TERMS") && !skipRows) {
					parseTerms(header, fields, j);
					continue;
				}

				/*--- ACCNT ---*/
				if (current_line.startsWith("!ACCNT")) {
					header = current_line.split("\t");
					sectionStart = "ACCNT";
					continue;
				}
				if (current_line.startsWith("ACCNT") && !skipRows) {
					parseAccount(header, fields, j);
					continue;
				}

				/*--- EMPLOYEE ---*/
				if (current_line.startsWith("!EMP")) {
					header = current_line.split("\t");
					sectionStart = "EMP";
					continue;
				}
				if (current_line.startsWith("EMP") && !skipRows) {
					parseEmployee(header, fields, j);
					continue;
				}
			
				/*--- INVITEM ---*/
				if ("INVITEM".equals(sectionStart) && !current_line.startsWith("!INVITEM")) {
					// Unset the sectionStart on first non-invitem line so we don't confuse 
					// ENDASSEMBLY lines incorrectly falsely set 'skipRows'
					sectionStart = null;
				}
				// An INVITEM row read while sectionStart is ENDASSEMBLY turns on skipping instead
				// of being parsed, so items after an !ENDASSEMBLY header are ignored until an
				// ENDASSEMBLY or ENDGRP row. The branches form one chain, so the first matching
				// prefix wins.
				if (current_line.startsWith("INVITEM") && "ENDASSEMBLY".equals(sectionStart)) {
					skipRows = true;
				} else if (current_line.startsWith("ENDASSEMBLY") || current_line.startsWith("ENDGRP")) {
					// End of an assembly or group block: stop skipping rows
					skipRows = false;
				} else if (current_line.startsWith("!ENDASSEMBLY")) {
					sectionStart = "ENDASSEMBLY";
				} else if (current_line.startsWith("!ENDGRP")) {
					sectionStart = "ENDGRP";
				} else if (current_line.startsWith("!INVITEM")) {
					header = current_line.split("\t");
					sectionStart = "INVITEM";
				} else if (current_line.startsWith("INVITEM") && !skipRows) {
					parseItem(header, fields, j);
				} else if (current_line.startsWith("!CUSTITEMDICT") || current_line.startsWith("!CUSTNAMEDICT")) {
					// Not imported, skip it
				} else if (current_line.startsWith("CUSTITEMDICT") || current_line.startsWith("CUSTNAMEDICT")) {
					// Not imported, skip it
				} else if (current_line.startsWith("!CUST")) {
					// Reached only after the dictionary lines, which also start with "!CUST" and
					// "CUST", have been caught by the earlier branches.
					header = current_line.split("\t");
					sectionStart = "CUST";
				} else if (current_line.startsWith("CUST") && !skipRows) {
					// Either a project or customer. Based on parseCustomer logic if NAME contains : then project
					parseCustomer(header, fields, j);
				}

			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
	/**
	 * Builds one account row; act_extid_2 copies the NAME value and is null when the header has no
	 * NAME column.
	 */
	private void parseAccount(String[] header, String[] line, int nLineNum) {
		ContentValues row = new ContentValues();
		
		for (int i = 0; i < header.length; ++i) {

			String colName = header[i];
			String colVal = stripQuotes(fieldAt(i, line));

			if (colName.equals("NAME")) {
				row.put("act_name", colVal);
			}

			if (colName.equals("REFNUM")) {
				row.put("act_extid", colVal);
			}

			if (colName.equals("ACCNTTYPE")) {
				row.put("act_type", colVal);
			}

		}
		
		row.put("act_co", companyContext.getUserId());
		row.put("act_extid_2", row.getAsString("act_name"));
		row.put("act_exttype", "qb");
		
		accounts.add(row);
		
	}

	/*---- private methods ---*/
	private String cleanAmount(String value) {
		// Some IIF files have these weird comma separator thingies
		// i.e. 1,399.99
		if (value.startsWith("\"")) {
			// Thousands separator
			value = value.replaceAll("\"", "");
		}
		// Commas and spaces are removed, so "1,399.99" becomes "1399.99"; callers have already
		// stripped surrounding quotes with stripQuotes.
		value = value.replaceAll(",", "");
		value = value.replaceAll(" ", "");
		
		return value;
	}
	
	/**
	 * Maps Y or N in any case to "1" or "0". Any other value, including an empty one, gives null,
	 * and that null is stored as the column value.
	 */
	private String toFlag(String value) {
		if ("Y".equalsIgnoreCase(value)) {
			return "1";
		}
		if ("N".equalsIgnoreCase(value)) {
			return "0";
		}
		return null;
	}
	
	/**
	 * Rows may be shorter than the header: an index past the end returns an empty string, e.g.
	 * column 8 of a 6-field row.
	 */
	private String fieldAt(int i, String[] line) {
		String value;
		try {
			value = line[i];
		} catch (ArrayIndexOutOfBoundsException e) {
			// Rows may omit trailing blank fields.
			// Simply set the value blank to ensure proper array index
			value = "";
		}
		return value;
	}
	
	/**
	 * Returns null for any code other than SERV, PART, INVENTORY and COMPTAX.
	 */
	private String mapItemType(String type) {
		String itemType = null;
		
		if ("SERV".equals(type)) {
			itemType = "2";
		}
		if ("PART".equals(type)) {
			itemType = "0";
		}
		if ("INVENTORY".equals(type)) {
			itemType = "1";
		}
		if ("COMPTAX".equals(type)) {
			/*---set as a tax---*/
			itemType = type;
		}

		return itemType;
	}
	
	/**
	 * Removes one pair of surrounding double quotes, so a quoted Acme, Inc loses its quotes. A
	 * value that is only a pair of quotes, or a single quote character, is returned unchanged.
	 */
	private String stripQuotes(String val) {
		if (val.startsWith("\"") && val.endsWith("\"")) {
			// Strip out the quotes
			if (val.length() > 2) {
				val = val.substring(1, val.length() - 1);
			}
		}
		return val;
	}

}
