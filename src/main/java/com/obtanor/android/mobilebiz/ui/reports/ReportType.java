/*
 * Enumerates report kinds; SummaryReportsFragment passes them to AppUtils.openReport.
 */
package com.obtanor.android.mobilebiz.ui.reports;

public enum ReportType {
	DASHBOARD, 
	SALES_BY_MONTH, 
	SALES_BY_QTR, 
	SALES_BY_YEAR, 
	SALES_BY_CUSTOMER, 
	SALES_JOURNAL,
	SALES_BY_ITEM,
	CUSTOMER_AGING,
	PROFIT_LOSS,
	SALES_BY_USERS
}
