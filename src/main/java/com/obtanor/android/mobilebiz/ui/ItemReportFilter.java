/*
 * Holds the criteria for an item report as plain strings, most of them comma-separated lists, and
 * carries them to and from a JSON object. toJson writes each field as a JSON array under a fixed
 * key, and the string constructor reads the same keys back, joining each array into a comma list
 * again. splitField later breaks a stored field into pieces: list fields split on commas, while
 * compare, sort and group fields split into two space-separated words. qualifySorts and
 * getSortSpec build one comma-joined sort list from sort1 and sort2.
 */
package com.obtanor.android.mobilebiz.ui;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.obtanor.android.mobilebiz.database.AppUtils;

public class ItemReportFilter implements ReportParams {
	
	private String taxCodeName;
	private String onhandCompare;
	private String availableCompare;
	private String categoryName;
	private String itemType;
	private String inactive = "";
	/**
	 * Written only by setSort1AndDefault and read by the JSON constructor.
	 */
	private String defaultSort = "";
	private String sort1;
	private String sort2;
	private String taxable = "";
	private String group;
	private String maxResult;
	private String columns;

	@Override
	public String toJson() {
		// Stays empty when a JSONException is thrown, so callers get "" rather than an exception.
		String ans = "";
		try {
			JSONObject whole = new JSONObject();
			
			// Each field goes out as an array, e.g. itemType "A,B" becomes ["A","B"] and a blank
			// field becomes [].
			whole.put("itemtype", toJsonArray(itemType));
			whole.put("taxcodename", toJsonArray(taxCodeName));
			whole.put("categoryname", toJsonArray(categoryName));
			whole.put("istaxable", toJsonArray(""+taxable));
			whole.put("isinactive", toJsonArray(""+inactive));
			whole.put("onhand_compare", toJsonArray(onhandCompare));
			whole.put("available_compare", toJsonArray(availableCompare));
			whole.put("sort1", toJsonArray(sort1));
			whole.put("sort2", toJsonArray(sort2));
			whole.put("group", toJsonArray(group));
			whole.put("cols", toJsonArray(columns));
			whole.put("maxresult", toJsonArray(maxResult));
			
			ans = whole.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return ans;
	}
	
	/**
	 * Prefixes each non-blank sort with qualifier and a dot and joins them with a comma, e.g.
	 * qualifier "i", sort1 "name" and sort2 "qty desc" give "i.name,i.qty desc". The prefixed text
	 * is written back into sort1 and sort2, so a second call with a qualifier adds the prefix
	 * again.
	 */
	public String qualifySorts(String qualifier) {
		String sorts = "";
		
		if (AppUtils.isNotBlank(qualifier))
			qualifier = qualifier+".";
		else
			qualifier = "";
		
		if (AppUtils.isNotBlank(sort1)) {
			sort1 = qualifier+sort1;
			sorts += sort1;
		}
		if (AppUtils.isNotBlank(sort2)) {
			sort2 = qualifier+sort2;
			// The comma goes in only when sort1 has already contributed text, so sort2 alone comes
			// out without a leading comma.
			sorts += (AppUtils.isNotBlank(sorts) ? ","+sort2 : sort2);
		}
		

		return sorts;
	}
	
	

	public void setAvailableCompare(String availableCompare) {
		this.availableCompare = availableCompare;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public void setInactive(String inactive) {
		this.inactive = inactive;
	}
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	public void setMaxResult(String maxResult) {
		this.maxResult = maxResult;
	}
	public void setOnhandCompare(String onhandCompare) {
		this.onhandCompare = onhandCompare;
	}

	public void setSort1AndDefault(String sort1) {
		this.sort1 = sort1;
		this.defaultSort = sort1;
	}
	public void setSort1(String sort1) {
		this.sort1 = sort1;
	}
	public void setSort2(String sort2) {
		this.sort2 = sort2;
	}

	public void setTaxable(String taxable) {
		this.taxable = taxable;
	}
	public void setTaxCodeName(String taxCodeName) {
		this.taxCodeName = taxCodeName;
	}
	@Override
	public String getTaxCodeName() {
		return taxCodeName;
	}
	@Override
	public String getOnhandCompare() {
		return onhandCompare;
	}
	@Override
	public String getTaxable() {
		return taxable;
	}
	@Override
	public String getItemType() {
		return itemType;
	}
	@Override
	public String getInactive() {
		return inactive;
	}
	@Override
	public String getSort1() {
		return sort1;
	}
	@Override
	public String getSortSpec() {
		// A null qualifier leaves sort1 and sort2 untouched, so this only joins them, e.g. "name"
		// and "qty desc" give "name,qty desc".
		return qualifySorts(null);
	}


	@Override
	public String getAvailableCompare() {
		return availableCompare;
	}

	@Override
	public String getMaxResult() {
		return maxResult;
	}
	@Override
	public String getCategoryName() {
		return categoryName;
	}
	
	/**
	 * Splits on single spaces and keeps the first two words, e.g. ">= 10" gives {">=", "10"}; a
	 * blank input gives two empty strings and a third word is dropped.
	 */
	private String[] parseCompare(String str) {
		String first = "", second = "";
		if (AppUtils.isNotBlank(str)) {
			String[] ss = str.split(" ");
			if (ss != null && ss.length > 0 && ss[0] != null)
				first = ss[0].trim();
			if (ss.length > 1 && ss[1] != null)
				second = ss[1].trim();
		}
		return new String[] { first, second };
	}
	/**
	 * Same splitting as parseCompare, used for sort1, sort2 and group, e.g. "name desc" gives
	 * {"name", "desc"}.
	 */
	private String[] parseSort(String str) {
		String first = "", second = "";
		if (AppUtils.isNotBlank(str)) {
			String[] ss = str.split(" ");
			if (ss != null && ss.length > 0 && ss[0] != null)
				first = ss[0].trim();
			if (ss.length > 1 && ss[1] != null)
				second = ss[1].trim();
		}
		return new String[] { first, second };
	}
	
	/**
	 * Reverses toJsonArray: ["A","B"] becomes "A,B", and a null or empty array becomes "". A
	 * JSONException stops the loop and returns what was joined so far.
	 */
	private String joinJsonArray(JSONArray ja) {
		String ss = "";
		try {
			for (int ii=0; ja!=null && ii<ja.length(); ii++) {
				String value=ja.getString(ii);
				if (ii>0)
					ss+=",";
				ss += value;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ss;
	}
	/**
	 * A blank input gives an empty array rather than null, so toJson writes each key even when its
	 * field is empty.
	 */
	private JSONArray toJsonArray(String str) {
		JSONArray a = null;
		
		if (AppUtils.isNotBlank(str)) {
			String ss[] = str.split(",");
			List<String> list = Arrays.asList(ss);
			a = new JSONArray(list);
		} else
			a = new JSONArray();
			
		return a;
	}
	/**
	 * Any failure, such as malformed JSON, a top-level value that is not an object, or a key whose
	 * value is not an array, is caught and printed, leaving the fields not yet read at their
	 * initial values. Absent keys set their field to "".
	 */
	public ItemReportFilter(String jsonStr) {
		try {
			if (AppUtils.isNotBlank(jsonStr)) {
				JSONTokener tn = new JSONTokener(jsonStr);
				JSONObject whole = (JSONObject)tn.nextValue();
				
				itemType = whole.has("itemtype") ? joinJsonArray(whole.getJSONArray("itemtype")) : "";
				taxCodeName = whole.has("taxcodename") ? joinJsonArray(whole.getJSONArray("taxcodename")) : "";
				onhandCompare = whole.has("onhand_compare") ? joinJsonArray(whole.getJSONArray("onhand_compare")) : "";
				availableCompare = whole.has("available_compare") ? joinJsonArray(whole.getJSONArray("available_compare")) : "";
				categoryName = whole.has("categoryname") ? joinJsonArray(whole.getJSONArray("categoryname")) : "";
				taxable = whole.has("istaxable") ? joinJsonArray(whole.getJSONArray("istaxable")) : "";
				inactive = whole.has("isinactive") ? joinJsonArray(whole.getJSONArray("isinactive")) : "";
				sort1 = whole.has("sort1") ? joinJsonArray(whole.getJSONArray("sort1")) : "";
				sort2 = whole.has("sort2") ? joinJsonArray(whole.getJSONArray("sort2")) : "";
				
				if (AppUtils.isBlank(sort1) && AppUtils.isBlank(sort2))
					sort1 = defaultSort;
				
				group = whole.has("group") ? joinJsonArray(whole.getJSONArray("group")) : "";
				columns = whole.has("cols") ? joinJsonArray(whole.getJSONArray("cols")) : "";
				maxResult = whole.has("maxresult") ? joinJsonArray(whole.getJSONArray("maxresult")) : "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}
	public ItemReportFilter() {
	}
	
	/**
	 * Looks up a field by its JSON key, ignoring case, and returns its parts: list fields split on
	 * commas, compare and sort fields go through the two-word parsers. An unknown key or a blank
	 * field gives null.
	 */
	public String[] splitField(String fld) {
		String[] x = null;
		if (AppUtils.isNotBlank(fld)) {
			if (fld.equalsIgnoreCase("categoryname") && AppUtils.isNotBlank(categoryName))
				x = categoryName.split(",");
			if (fld.equalsIgnoreCase("taxcodename")&& AppUtils.isNotBlank(taxCodeName))
				x = taxCodeName.split(",");
			if (fld.equalsIgnoreCase("itemtype")&& AppUtils.isNotBlank(itemType))
				x = itemType.split(",");
			if (fld.equalsIgnoreCase("istaxable")&& AppUtils.isNotBlank(taxable))
				x = taxable.split(",");
			if (fld.equalsIgnoreCase("isinactive")&& AppUtils.isNotBlank(inactive))
				x = inactive.split(",");
			if (fld.equalsIgnoreCase("onhand_compare")&& AppUtils.isNotBlank(onhandCompare))
				x = parseCompare(onhandCompare);
			if (fld.equalsIgnoreCase("available_compare")&& AppUtils.isNotBlank(availableCompare))
				x = parseCompare(availableCompare);
			if (fld.equalsIgnoreCase("sort1")&& AppUtils.isNotBlank(sort1))
				x = parseSort(sort1);
			if (fld.equalsIgnoreCase("sort2")&& AppUtils.isNotBlank(sort2))
				x = parseSort(sort2);
			// group is split on a space like a sort, not on commas.
			if (fld.equalsIgnoreCase("group")&& AppUtils.isNotBlank(group))
				x = parseSort(group);
			if (fld.equalsIgnoreCase("cols")&& AppUtils.isNotBlank(columns))
				x = columns.split(",");
			if (fld.equalsIgnoreCase("maxresult")&& AppUtils.isNotBlank(maxResult))
				x = maxResult.split(",");
		}
		return x;
	}
	public void setColumns(String columns) {
		this.columns = columns;
	}
	@Override
	public String getColumns() {
		return columns;
	}

	@Override
	public String getGroup() {
		return group;
	}
}
