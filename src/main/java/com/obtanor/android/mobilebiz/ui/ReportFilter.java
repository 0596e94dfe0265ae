/*
 * Holds report filter and sort criteria as comma-joined strings. They are built either from a JSON
 * object whose keys each map to an array of strings, or through setters, and toJson writes them
 * back in the same shape. Query code reads them through the Filter getters: dates are expanded
 * into resolved ranges by DateRange, types are quoted for an IN list, and sort columns are joined
 * into an ORDER BY clause. getFilterValues splits a stored criterion back into its parts.
 */
package com.obtanor.android.mobilebiz.ui;

import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReportFilter implements Filter {

	private String tranDate;
	private String dueDate;
	private String type;
	private String status;
	private String tranExclude;
	private String vendor;
	/**
	 * Starts as "" rather than null, unlike the other criteria.
	 */
	private String processed = "";
	private String sort1;
	private String sort2;
	private String group;
	private String cols;
	private String item;
	private String user;
	private String maxResult;
	/**
	 * Recorded by setDefaultSort; read only by the JSON constructor.
	 */
	private String defaultSort = "";

	public ReportFilter() {

	}

	/**
	 * Joins elements with commas, e.g. ["a","b"] gives "a,b"; a null or empty array gives "". A
	 * JSONException stops the loop, and whatever was joined so far is returned.
	 */
	private String joinJsonArray(JSONArray arr) {
		
		String result = "";
		
		try {
			for (int i = 0; arr != null && i < arr.length(); i++) {
				String val = arr.getString(i);
				if (i > 0)
					result = result + "," + val;
				else
					result = result + val;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Inverse of joinJsonArray: "a,b" gives ["a","b"] and a blank string gives an empty array. A
	 * null field therefore comes back as "" after a round trip through toJson and the JSON
	 * constructor.
	 */
	private JSONArray toJsonArray(String str) {
		
		if (AppUtils.isNotBlank(str)) {
			String[] result = str.split(",");
			List<String> listItems = Arrays.asList(result); 
			return new JSONArray(listItems);
		} else
			return new JSONArray();
	}

	/**
	 * Prefixes each non-blank sort with the table and joins them with a comma, e.g. table "t",
	 * sort1 "date desc" and sort2 "name" give "t.date desc,t.name". A blank or null table adds no
	 * prefix. sort1 and sort2 keep the prefixed values after the call.
	 */
	public String buildSortClause(String table) {
		String clause = "";
		table = AppUtils.isNotBlank(table) ? table + "." : "";
		if (AppUtils.isNotBlank(sort1)) {
			sort1 = table + sort1;
			clause = clause + sort1;
		}
		if (AppUtils.isNotBlank(sort2)) {
			sort2 = table + sort2;
			clause = clause + (AppUtils.isNotBlank(clause) ? ("," + sort2) : sort2);
		}
		return clause;
	}

	@Override
	public String getSort1() {
		return sort1;
	}

	public String getSort2() {
		return sort2;
	}

	@Override
	public String getSortClause() {
		return buildSortClause(null);
	}

	@Override
	public String getVendor() {
		return vendor;
	}

	/**
	 * The transaction entity criterion: for purchases, the vendor.
	 */
	@Override
	public String getCustomer() {
		return vendor;
	}

	/**
	 * The types quoted for an SQL IN list, e.g. "'invoice','cashsale'"; "" when no type is set.
	 */
	@Override
	public String getQuotedTypes() {
		return AppUtils.isNotBlank(type) ? "'" + type.replaceAll(",", "','") + "'" : "";
	}
	
	@Override
	public String getProcessed() {
		return processed;
	}

	@Override
	public String getStatus() {
		return status;
	}
	
	/**
	 * Each comma-separated entry becomes one Date[] resolved by DateRange, in input order; a blank
	 * dueDate gives an empty list, never null.
	 */
	@Override
	public ArrayList <Date[]> getDueDateRanges() {
		
		ArrayList <Date[]> result = new ArrayList<Date[]>();
		
		if (AppUtils.isNotBlank(dueDate)) {
			String [] parsed = dueDate.split(",");
			for (int i = 0; parsed != null && i < parsed.length; i++) {
				String s = parsed[i];
				DateRange r = new DateRange(s);
				Date[] dates = r.resolveDates();
				result.add(dates);
			}
		}
		
		return result;
	}

	/**
	 * Same as getDueDateRanges, but reads tranDate.
	 */
	@Override
	public ArrayList <Date[]> getTranDateRanges() {
		
		ArrayList <Date[]> result = new ArrayList<Date[]>();
		
		if (AppUtils.isNotBlank(tranDate)) {
			String [] parsed = tranDate.split(",");
			for (int i = 0; parsed != null && i < parsed.length; i++) {
				String s = parsed[i];
				DateRange r = new DateRange(s);
				Date[] dates = r.resolveDates();
				result.add(dates);
			}
		}
		
		return result;
	}

	/**
	 * Unlike getQuotedTypes, which gives "", this returns null when no type is set.
	 */
	public String[] getTypes() {

		if (AppUtils.isNotBlank(type)) {
			return type.split(",");
		}

		return null;
	}
	
	/**
	 * Checks only the start of the whole comma list, so only the first entry decides.
	 */
	public boolean isDueDateRelative() {
		return dueDate != null && dueDate.startsWith(DateRange.customKey);
	}
	
	public boolean isTranDateRelative() {
		return tranDate != null && tranDate.startsWith(DateRange.customKey);
	}

	/**
	 * Each key read here must hold a JSON array, which is joined with commas; a missing key gives
	 * "". Blank input leaves every field null except processed and defaultSort.
	 */
	public ReportFilter(String jsonInput) {

		try {
			
			if (AppUtils.isNotBlank(jsonInput)) {
				// A top-level value that is not an object throws ClassCastException. That and any
				// JSON error is printed; fields assigned before the failing key keep their values,
				// and later ones stay null.
				JSONObject jsonObj = (JSONObject) new JSONTokener(jsonInput).nextValue();
			
				type = jsonObj.has("type") ? joinJsonArray(jsonObj.getJSONArray("type")) : "";
				tranExclude = jsonObj.has("tranexclude") ? joinJsonArray(jsonObj.getJSONArray("tranexclude")) : "";
				status = jsonObj.has("status") ? joinJsonArray(jsonObj.getJSONArray("status")) : "";
				tranDate = jsonObj.has("trandate") ? joinJsonArray(jsonObj.getJSONArray("trandate")) : "";
				dueDate = jsonObj.has("duedate") ? joinJsonArray(jsonObj.getJSONArray("duedate")) : "";
				vendor = jsonObj.has("vendor") ? joinJsonArray(jsonObj.getJSONArray("vendor")) : "";
				item = jsonObj.has("item") ? joinJsonArray(jsonObj.getJSONArray("item")) : "";
				processed = jsonObj.has("processed") ? joinJsonArray(jsonObj.getJSONArray("processed")) : "";
				user = jsonObj.has("user") ? joinJsonArray(jsonObj.getJSONArray("user")) : "";
				sort1 = jsonObj.has("sort1") ? joinJsonArray(jsonObj.getJSONArray("sort1")) : "";
				sort2 = jsonObj.has("sort2") ? joinJsonArray(jsonObj.getJSONArray("sort2")) : "";
				// defaultSort is still "" here, since field initializers run before this body and
				// no setter can run earlier.
				if (AppUtils.isBlank(sort1) && AppUtils.isBlank(sort2)) {
					sort1 = defaultSort;
				}
				group = jsonObj.has("group") ? joinJsonArray(jsonObj.getJSONArray("group")) : "";
				cols = jsonObj.has("cols") ? joinJsonArray(jsonObj.getJSONArray("cols")) : "";
				maxResult = jsonObj.has("maxresult") ? joinJsonArray(jsonObj.getJSONArray("maxresult")) : "";
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// splits "column direction" into its column name and sort direction
	private String[] parseSortPair(String keyval) {
		// Splits on single spaces: "date desc" gives ["date","desc"] and "date" gives ["date",""];
		// tokens after the second are dropped.
		String columnNamesORDER[] = keyval !=null && AppUtils.isNotBlank(keyval) ? keyval.split(" ") : null;
		String columnName = columnNamesORDER != null && columnNamesORDER.length > 0 && columnNamesORDER[0] != null ? columnNamesORDER[0].trim() : "";
		String sort = columnNamesORDER != null && columnNamesORDER.length > 1 && columnNamesORDER[1] != null ? columnNamesORDER[1].trim() : "";
		String[] result = new String[]{columnName, sort};
		return result;
	}
	
	/**
	 * Matches the name case-insensitively and returns the comma-split values; sort1 and sort2
	 * return a column and direction pair instead. A blank or unknown name, or a blank field, gives
	 * null.
	 */
	public String[] getFilterValues(String fname) {
		
		String[] result = null;
		
		if (AppUtils.isNotBlank(fname)) {
			if (fname.equalsIgnoreCase("trandate") && AppUtils.isNotBlank(tranDate)) {
				result = tranDate.split(",");
			}
			if (fname.equalsIgnoreCase("duedate") && AppUtils.isNotBlank(dueDate)) {
				result = dueDate.split(",");
			}
			if (fname.equalsIgnoreCase("status") && AppUtils.isNotBlank(status)) {
				result = status.split(",");
			}
			if (fname.equalsIgnoreCase("type") && AppUtils.isNotBlank(type)) {
				result = type.split(",");
			}
			if (fname.equalsIgnoreCase("tranexclude") && AppUtils.isNotBlank(tranExclude)) {
				result = tranExclude.split(",");
			}
			if (fname.equalsIgnoreCase("vendor") && AppUtils.isNotBlank(vendor)) {
				result = vendor.split(",");
			}
			if (fname.equalsIgnoreCase("item") && AppUtils.isNotBlank(item)) {
				result = item.split(",");
			}
			if (fname.equalsIgnoreCase("processed") && AppUtils.isNotBlank(processed)) {
				result = processed.split(",");
			}
			if (fname.equalsIgnoreCase("sort1") && AppUtils.isNotBlank(sort1)) {
				result = parseSortPair(sort1);
			}
			if (fname.equalsIgnoreCase("sort2") && AppUtils.isNotBlank(sort2)) {
				result = parseSortPair(sort2);
			}
			if (fname.equalsIgnoreCase("group") && AppUtils.isNotBlank(group)) {
				result = group.split(",");
			}
			if (fname.equalsIgnoreCase("cols") && AppUtils.isNotBlank(cols)) {
				result = cols.split(",");
			}
			if (fname.equalsIgnoreCase("maxresult") && AppUtils.isNotBlank(maxResult)) {
				result = maxResult.split(",");
			}
			if (fname.equalsIgnoreCase("user") && AppUtils.isNotBlank(user)) {
				result = user.split(",");
			}
		}
		
		return result;
	}

	public String getTranDate() {
		return tranDate;
	}

	public String getDueDate() {
		return dueDate;
	}

	public void setCols(String cols) {
		this.cols = cols;
	}

	/**
	 * Also sets sort1 at once, so the default applies to a filter already built from JSON.
	 */
	public void setDefaultSort(String sort) {
		this.sort1 = sort;
		this.defaultSort = sort;
	}
	
	@Override
	public String getCols() {
		return cols;
	}

	@Override
	public String getGroup() {
		return group;
	}

	public void setMaxResult(String maxResult) {
		this.maxResult = maxResult;
	}
	
	@Override
	public String getMaxResult() {
		return maxResult;
	}
	
	public void setProcessed(String processed) {
		this.processed = processed;
	}

	public void setSort1(String sort1) {
		this.sort1 = sort1;
	}

	public void setTranDate(String d) {
		this.tranDate = d;
	}
	
	public void setType(String a) {
		this.type = a;
	}

	public void setDueDate(String e) {
		this.dueDate= e;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	@Override
	public String getTranExclude() {
		return tranExclude;
	}
	
	public void setItem(String item) {
		this.item = item;
	}
	
	@Override
	public String getItem() {
		return item;
	}
	
	@Override
	public String getUser() {
		return user;
	}

	/**
	 * Writes every field as an array, a blank one as [], under the same keys the JSON constructor
	 * reads. On a JSONException the error is printed and "" is returned.
	 */
	@Override
	public String toJson() {
		JSONObject jsonObj = new JSONObject();
		String result = "";
		try {
			jsonObj.put("type", toJsonArray(type));
			jsonObj.put("tranexclude", toJsonArray(tranExclude));
			jsonObj.put("status", toJsonArray(status));
			jsonObj.put("duedate", toJsonArray(dueDate));
			jsonObj.put("trandate", toJsonArray(tranDate));
			jsonObj.put("vendor", toJsonArray(vendor));
			jsonObj.put("item", toJsonArray(item));
			// The concatenation turns a null processed into the string "null", written as
			// ["null"].
			jsonObj.put("processed", toJsonArray("" + processed));
			jsonObj.put("sort1", toJsonArray(sort1));
			jsonObj.put("sort2", toJsonArray(sort2));
			jsonObj.put("group", toJsonArray(group));
			jsonObj.put("cols", toJsonArray(cols));
			jsonObj.put("maxresult", toJsonArray(maxResult));
			jsonObj.put("user", toJsonArray(user));
			result = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setSort2(String sort2) {
		this.sort2 = sort2;
	}

	public void setStatus(String status) {
		this.status = status;
	}


}
