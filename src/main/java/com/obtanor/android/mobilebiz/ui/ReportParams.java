/*
 * Declares the item-report filter values a report reader asks for, on top of FilterBase's getters.
 */
package com.obtanor.android.mobilebiz.ui;

public interface ReportParams extends FilterBase {
	public String getTaxCodeName();
	public String getOnhandCompare();
	public String getTaxable();
	public String getItemType();

	public String getInactive();

	String getAvailableCompare();

	String getCategoryName();
}
