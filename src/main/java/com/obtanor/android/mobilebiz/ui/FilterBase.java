package com.obtanor.android.mobilebiz.ui;

import java.io.Serializable;

/**
 * What every saved filter offers: its JSON form (saved in preferences and the reports table),
 * its sorts, columns, grouping and row limit. Filters travel in Intents, so they are
 * Serializable. The item filter names its sort and columns getSortSpec and getColumns, the
 * transaction filters getSortClause and getCols: each pair is one value under two names.
 */
public interface FilterBase extends Serializable {

	/**
	 * The filter as JSON, read back by the filter's JSON constructor.
	 */
	public String toJson();

	public String getSort1();

	/**
	 * Sets the first sort, "column" or "column desc".
	 */
	public void setSort1(String sort1);

	public String getMaxResult();

	public String getGroup();

	/**
	 * The sorts as an ORDER BY list, e.g. "name desc,date".
	 */
	public default String getSortClause() {
		return getSortSpec();
	}

	public default String getSortSpec() {
		return getSortClause();
	}

	/**
	 * The comma-joined columns the report or list shows.
	 */
	public default String getCols() {
		return getColumns();
	}

	public default String getColumns() {
		return getCols();
	}
}
