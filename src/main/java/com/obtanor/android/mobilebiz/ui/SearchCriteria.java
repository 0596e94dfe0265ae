/*
 * Holds a search filter as comma-joined strings, one per field, and converts it to and from a JSON
 * object whose values are string arrays. The JSON constructor joins each array into a comma
 * string, and toJson splits each string again, so an element containing a comma comes back as
 * several elements. Getters turn the strings into what callers need: a quoted type list, split
 * value arrays, date ranges resolved through DateRange, and an alias-prefixed sort clause.
 */
package com.obtanor.android.mobilebiz.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.obtanor.android.mobilebiz.database.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SearchCriteria implements FilterCriteria {
    private String type;
    private String tranExclude;
    private String status;
    private String dueDate;
    private String tranDate;
    private String customer;
    private String item;
    /**
     * Starts empty rather than null, so a default-constructed filter reports no processed value as
     * an empty string.
     */
    private String processed = "";
    private String user;

    private String sort1;
	private String sort2;
    /**
     * Fallback sort1 that the JSON constructor applies when both sort fields are blank; it stays
     * empty unless setSort1WithDefault changes it.
     */
    private String defaultSort1 = "";

	private String group;
	private String cols;
	private String maxResult;

    /**
     * Joins the elements with commas, e.g. ["A","B"] gives "A,B"; a null or empty array gives "".
     * If reading an element throws, the trace is printed and the elements joined so far are
     * returned.
     */
    private String joinJsonArray(JSONArray ja) {
        int i = 0;
        String val = "";
        try {
            while(ja != null && i < ja.length()) {
                String s = ja.getString(i);
                if (i > 0) {
                    val = val+",";
                }
                val = val+s;
                i++;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Inverse of joinJsonArray: "A,B" gives ["A","B"], and a value that AppUtils.isNotBlank
     * rejects gives an empty array. String.split drops trailing empty pieces, so "A," also gives
     * ["A"].
     */
    private JSONArray toJsonArray(String val) {
        JSONArray ja = new JSONArray();
        if (AppUtils.isNotBlank(val)) {
            String[] s = val.split(",");
            List<String> l = Arrays.asList(s);
            ja = new JSONArray(l);
        }
        return ja;
    }

	/**
	 * Prefixes each non-blank sort field with the alias and a dot and joins them with a comma,
	 * e.g. alias "t", sort1 "date desc", sort2 "id" gives "t.date desc,t.id". The prefixed values
	 * are written back into sort1 and sort2, so later calls, getSort1 and toJson all see the
	 * prefixed form.
	 */
	public String buildSortClause(String aliasName) {
		// A null or blank alias adds no prefix, which is how getSortClause returns the bare
		// fields.
		String tableName = AppUtils.isNotBlank(aliasName) ? aliasName+"." : "";
		String val = "";
		if (AppUtils.isNotBlank(sort1)) {
			sort1 = tableName+sort1;
			val = val+sort1;
		}
		if (AppUtils.isNotBlank(sort2)) {
			sort2 = tableName+sort2;
			// The comma goes in only when sort1 already contributed, so a lone sort2 has no
			// leading comma.
			val = val+(AppUtils.isNotBlank(val)? ","+sort2 : sort2);
		}
		return val;
	}
    @Override
    public String getCols() {
        return cols;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    /**
     * Writes every field through toJsonArray, so all fourteen keys the JSON constructor reads are
     * present, blank fields as empty arrays. On a JSONException the trace is printed and an empty
     * string is returned.
     */
    @Override
    public String toJson() {
        JSONObject jo = null;
        String val = "";
        try {
            jo = new JSONObject();
            jo.put("type", toJsonArray(type));
            jo.put("tranexclude", toJsonArray(tranExclude));
            jo.put("status", toJsonArray(status));
            jo.put("duedate", toJsonArray(dueDate));
            jo.put("trandate", toJsonArray(tranDate));
            jo.put("customer", toJsonArray(customer));
            jo.put("item", toJsonArray(item));
            jo.put("processed", toJsonArray(processed+""));
            jo.put("sort1", toJsonArray(sort1));
            jo.put("sort2", toJsonArray(sort2));
            jo.put("group", toJsonArray(group));
            jo.put("cols", toJsonArray(cols));
            jo.put("maxresult", toJsonArray(maxResult));
            jo.put("user", toJsonArray(user));
            val = jo.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Takes comma-joined date specs that getDueDateRanges later resolves one by one.
     */
    public void setDueDate(String dueDays) {
        this.dueDate = dueDays;
    }

    public void setItem(String item) {
        this.item = item;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public String getUser() {
        return user;
    }

    public void setSort1(String sort1) {
        this.sort1 = sort1;
    }
    @Override
    public String getItem() {
        return item;
    }

    /**
     * Resolves each comma-separated due date spec through DateRange into one Date array, keeping
     * input order; a blank dueDate yields an empty list, not null.
     */
    @Override
    public ArrayList<Date[]> getDueDateRanges() {
        ArrayList<Date[]> ranges = new ArrayList<>();
        if (AppUtils.isNotBlank(dueDate)) {
            String[] dueDays = dueDate.split(",");
            for (int i=0; dueDays != null && i<dueDays.length; i++) {
                String dueDay = dueDays[i];
                DateRange dr = new DateRange(dueDay);
                Date[] range = dr.resolveDates();
                ranges.add(range);
            }
        }
        return ranges;
    }

    /**
     * Same resolution as getDueDateRanges, applied to tranDate.
     */
    @Override
    public ArrayList<Date[]> getTranDateRanges() {
        ArrayList<Date[]> ranges = new ArrayList<>();
        if (AppUtils.isNotBlank(tranDate)) {
            String[] tranDays = tranDate.split(",");
            for (int i=0; tranDays != null && i<tranDays.length; i++) {
                String aTranDate = tranDays[i];
                DateRange dr = new DateRange(aTranDate);
                Date[] range = dr.resolveDates();
                ranges.add(range);
            }
        }
        return ranges;
    }

    public void setTranExclude(String tranExclude) {
        this.tranExclude = tranExclude;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Wraps each comma-separated type in single quotes, e.g. "A,B" gives "'A','B'"; a blank type
     * gives "".
     */
    @Override
    public String getQuotedTypes() {
        String val = "";
        if (AppUtils.isNotBlank(type)) {
            val = "'"+type.replaceAll(",", "','")+"'";
        }
        return val;
    }

    /**
     * Returns null, not an empty array, when type is blank.
     */
    public String[] getTypeArray() {
        if (AppUtils.isNotBlank(type)) {
            String[] tt = type.split(",");
            return tt;
        }
        return null;
    }

    /**
     * Tests only the start of the whole string, so with several comma-joined specs only the first
     * decides the result.
     */
    public boolean isDueDateRelative() {
        return (dueDate != null && dueDate.startsWith(DateRange.customKey));
    }

    public boolean isTranDateRelative() {
        return (tranDate != null && tranDate.startsWith(DateRange.customKey));
    }

    @Override
    public String getCustomer() {
        return customer;
    }


    public void setCols(String cols) {
        this.cols = cols;
    }

    @Override
    public String getSortClause() {
        return buildSortClause(null);
    }

    @Override
    public String getProcessed() {
        return processed;
    }

    @Override
    public String getMaxResult() {
        return maxResult;
    }

    public void setMaxResult(String maxResult) {
        this.maxResult = maxResult;
    }

    public void setProcessed(String processed) {
        this.processed = processed;
    }

    @Override
    public String getTranExclude() {
        return tranExclude;
    }

    public void setSort2(String sort2) {
        this.sort2 = sort2;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTranDate(String tranDate) {
        this.tranDate = tranDate;
    }

    /**
     * Leaves every field null except processed and defaultSort1, which start empty.
     */
    public SearchCriteria() {

    }
    public String getDueDate() {
        return dueDate;
    }

	public String getSort2() {
		return sort2;
	}

    @Override
    public String getGroup() {
			return group;
	}

	public String getTranDate() {
        return tranDate;
    }

    // Splits a sort spec of the form "field direction" into its field and direction.
    private String[] splitSortSpec(String val) {
        // Always two elements, both empty strings when val is blank.
        String[] retVal = new String[2];
        String field = "";
        String direction = "";
        if (AppUtils.isNotBlank(val)) {
            // Splits on single spaces: "date desc" gives {"date","desc"}, "date" gives
            // {"date",""}, and "date  desc" with two spaces gives an empty direction; words after
            // the second are ignored.
            String [] parts = val.split(" ");
            if (parts != null && parts.length > 0 && parts[0] != null) {
                field = parts[0].trim();
            }
            if (parts != null && parts.length > 1 && parts[1] != null) {
                direction = parts[1].trim();
            }
        }
        retVal[0] = field;
        retVal[1] = direction;
        return retVal;
    }

    /**
     * Reads each key as a string array joined into a comma string; missing keys become empty
     * strings rather than null. A blank argument leaves the defaults, and any failure, including a
     * top-level value that is not an object, is printed and keeps the fields set so far.
     */
    public SearchCriteria(String jsonFilter) {
        try {
            if (AppUtils.isNotBlank(jsonFilter)) {
                JSONTokener tokenizer = new JSONTokener(jsonFilter);
                JSONObject jo = (JSONObject) tokenizer.nextValue();
                type = jo.has("type") ? joinJsonArray(jo.getJSONArray("type")) : "";
                tranExclude = jo.has("tranexclude") ? joinJsonArray(jo.getJSONArray("tranexclude")) : "";
                status = jo.has("status") ? joinJsonArray(jo.getJSONArray("status")) : "";
                tranDate = jo.has("trandate") ? joinJsonArray(jo.getJSONArray("trandate")) : "";
                dueDate = jo.has("duedate") ? joinJsonArray(jo.getJSONArray("duedate")) : "";
                customer = jo.has("customer") ? joinJsonArray(jo.getJSONArray("customer")) : "";
                item = jo.has("item") ? joinJsonArray(jo.getJSONArray("item")) : "";
                processed = jo.has("processed") ? joinJsonArray(jo.getJSONArray("processed")) : "";
                user = jo.has("user") ? joinJsonArray(jo.getJSONArray("user")) : "";
                sort1 = jo.has("sort1") ? joinJsonArray(jo.getJSONArray("sort1")) : "";
                sort2 = jo.has("sort2") ? joinJsonArray(jo.getJSONArray("sort2")) : "";
                // defaultSort1 still holds its initializer here, as setSort1WithDefault can only
                // run on a constructed object, so sort1 becomes empty.
                if (AppUtils.isBlank(sort1) && AppUtils.isBlank(sort2)) {
                    sort1 = defaultSort1;
                }
                group = jo.has("group") ? joinJsonArray(jo.getJSONArray("group")) : "";
                cols = jo.has("cols") ? joinJsonArray(jo.getJSONArray("cols")) : "";
                maxResult = jo.has("maxresult") ? joinJsonArray(jo.getJSONArray("maxresult")) : "";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Matches the JSON key case-insensitively and returns the comma-split field, e.g. "Status"
     * with status "open,closed" gives {"open","closed"}; sort1 and sort2 return {field, direction}
     * instead. A blank or unknown name, or a blank field, gives null.
     */
    public String[] getFilterValues(String filterName) {
        String[] filterVals = null;
        if (AppUtils.isNotBlank(filterName)) {

            if (filterName.equalsIgnoreCase("trandate") && AppUtils.isNotBlank(tranDate)) {
                filterVals = tranDate.split(",");
            }
            if (filterName.equalsIgnoreCase("duedate") && AppUtils.isNotBlank(dueDate)) {
                filterVals = dueDate.split(",");
            }
            if (filterName.equalsIgnoreCase("status") && AppUtils.isNotBlank(status)) {
                filterVals = status.split(",");
            }
            if (filterName.equalsIgnoreCase("type") && AppUtils.isNotBlank(type)) {
                filterVals = type.split(",");
            }
            if (filterName.equalsIgnoreCase("tranexclude") && AppUtils.isNotBlank(tranExclude)) {
                filterVals = tranExclude.split(",");
            }
            if (filterName.equalsIgnoreCase("customer") && AppUtils.isNotBlank(customer)) {
                filterVals = customer.split(",");
            }
            if (filterName.equalsIgnoreCase("item") && AppUtils.isNotBlank(item)) {
                filterVals = item.split(",");
            }
            if (filterName.equalsIgnoreCase("processed") && AppUtils.isNotBlank(processed)) {
                filterVals = processed.split(",");
            }
            if (filterName.equalsIgnoreCase("sort1") && AppUtils.isNotBlank(sort1)) {
                filterVals = splitSortSpec(sort1);
            }
            if (filterName.equalsIgnoreCase("sort2") && AppUtils.isNotBlank(sort2)) {
                filterVals = splitSortSpec(sort2);
            }
            if (filterName.equalsIgnoreCase("group") && AppUtils.isNotBlank(group)) {
                filterVals = group.split(",");
            }
            if (filterName.equalsIgnoreCase("cols") && AppUtils.isNotBlank(cols)) {
                filterVals = cols.split(",");
            }
            if (filterName.equalsIgnoreCase("maxresult") && AppUtils.isNotBlank(maxResult)) {
                filterVals = maxResult.split(",");
            }
            if (filterName.equalsIgnoreCase("user") && AppUtils.isNotBlank(user)) {
                filterVals = user.split(",");
            }

        }

        return filterVals;
    }
    @Override
    public String getSort1() {
		return sort1;
	}

    // Sets sort1 and remembers it as the fallback used when a parsed filter has no sort.
    public void setSort1WithDefault(String defaultVal) {
        sort1 = defaultVal;
        defaultSort1 = defaultVal;
    }
}
