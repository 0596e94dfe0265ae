/*
 * Turns a report link, an intent whose data URI carries a type query parameter, into the launch of
 * the matching report screen, then finishes without showing anything. buildPeriodCriteria converts
 * the year, quarter, month and from/to parameters into a relative period code used as a
 * transaction-date filter. onCreate reads the status ids once, compares the type with each known
 * value, builds a filter or bundle for the match and starts that report. An unknown type starts
 * nothing.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.ui.DateRange;
import com.obtanor.android.mobilebiz.ui.ReportFilter;
import com.obtanor.android.mobilebiz.ui.ReportItemProfitabilityDetails;
import com.obtanor.android.mobilebiz.ui.ReportPurchaseRegister;
import com.obtanor.android.mobilebiz.ui.ReportSalesRegister;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;

import java.util.Calendar;

public class ReportRouterActivity  extends BaseActivity_ {
	
	/**
	 * Later parameters override earlier ones. The year sets a y offset, a quarter or month
	 * replaces it with a q or m offset measured from now across the year gap, and from plus to
	 * together replace everything with a custom range. With toDate set, a quarter returns qtd at
	 * once and a month returns mtd, so the parameters checked after them are skipped.
	 */
	private String buildPeriodCriteria(Uri uri, boolean toDate){
    	// handle quick reports
		String periodry = "y";
    	String year = uri.getQueryParameter("year");
    	String qtr = uri.getQueryParameter("quarter");
    	
    	String month = uri.getQueryParameter("month");
    	String from  = uri.getQueryParameter("from");
    	String to  = uri.getQueryParameter("to");
    	final int currYear = Calendar.getInstance().get(Calendar.YEAR);
		int yearDiff = 0;
		// Example: a year one below the current one gives yearDiff -1 and y-1; the current year
		// gives y+0.
		if(year != null){
			int y = Integer.valueOf(year).intValue();
			yearDiff = y - currYear;
			if(yearDiff>=0)
				periodry = "y+"+yearDiff;
			else
				periodry = "y"+yearDiff;
		}
		if(qtr != null){
			if(toDate)
				return "qtd";
			// Calendar months index from zero, so integer division by 3 plus 1 yields quarters 1
			// to 4; month index 7 gives quarter 3.
			int currQuarter = ((Calendar.getInstance().get(Calendar.MONTH)) / 3) +1;
			int qtrVal = Integer.valueOf(qtr).intValue();
			int qtrDiff = qtrVal - currQuarter;
			if(yearDiff!=0)
				qtrDiff += (12 * yearDiff) / 3 ;
			if(qtrDiff>=0)
				periodry = "q+"+qtrDiff;
			else            
				periodry = "q"+qtrDiff;
		}
		if(month != null){
			if(toDate)
				return "mtd";
			int currMonth = Calendar.getInstance().get(Calendar.MONTH) ; // months index from zero
			int monthVal = Integer.valueOf(month).intValue();
			int monthDiff = monthVal - currMonth;
			if(yearDiff!=0)
				monthDiff += (12 * yearDiff);
			// The offset written is one less than monthDiff. Example: with current month index 7,
			// month=3 in the same year gives monthDiff -4 and m-5, and month=8 gives 1 and m+0.
			if(monthDiff>=0)
				periodry = "m+"+(monthDiff - 1);
			else
				periodry = "m"+(monthDiff - 1);
		}
		// from and to are appended unchanged, so custom_<from>_<to> carries whatever text the link
		// supplied.
		if((from!=null) && (to!=null)){
			return "custom_"+from+"_"+to;
		}
		return periodry;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Uri uri = this.getIntent().getData();
        String type = uri.getQueryParameter("type");
        long reportId;
        
        Bundle e = new Bundle();
        // The status list is computed once and reused as the status filter by the sales journal
        // and items sold branches.
        String statuses = AppUtils.joinInts(this.session.getStatusIdsByType(company.getUserId(), new int[]{6, 5, 4, 10, 12, 11, 2} ), ",");
        
        // The branches are separate if statements rather than else-if, but each compares type with
        // a different value, so at most one runs.
        if(type.equals("sales_by_month")){
        	
        	ReportType reportType = ReportType.SALES_BY_MONTH;
        	String year = uri.getQueryParameter("year");
        	String qtr = uri.getQueryParameter("quarter");
        	
        	e.putString("year", year);
        	e.putString("quarter", qtr);
        	AppUtils.openReport(this, reportType, e);
        } 
        if(type.equals("sales_by_quarter")){
        	ReportType reportType = ReportType.SALES_BY_QTR;
        	String year = uri.getQueryParameter("year");
        	e.putString("year", year);
        	AppUtils.openReport(this, reportType, e);
        } 
        if (type.equals("sales_journal")){
            String customerId = uri.getQueryParameter("customer");
            String referrer = uri.getQueryParameter("referrer");
            // The to-date form is computed first. It is kept only when the month parameter is
            // present and empty; a missing or non-empty month recomputes it with toDate false.
            String periodry = buildPeriodCriteria(uri, true);
        	String cmonth = uri.getQueryParameter("month");
        	if(!"".equals(cmonth) )
        		periodry = buildPeriodCriteria(uri, false);
        	
        	String user = uri.getQueryParameter("user");

        	TransactionFilter filter =  new TransactionFilter(AppUtils.getDefaultFilter());
        	filter.setTranDate(periodry);
        	filter.setType("invoice,cashsale");
        	filter.setStatus(statuses);
        	if(AppUtils.isNotBlank(customerId)){
        		filter.setCustomer(customerId);
        		filter.setTranDate(periodry);  
        		filter.setDueDate("");
        	}
        	if(AppUtils.isNotBlank(user))
        		filter.setUser(user);
        	// Coming from customer aging, the status list is narrowed, both date filters are
        	// cleared so invoices of any date appear, and the column set is replaced.
        	if("customer_aging".equals(referrer)){
        		// override date range and status, we want to see all Unpaid invoices
                statuses = AppUtils.joinInts(this.session.getStatusIdsByType(company.getUserId(), new int[]{5, 4, 12, 11}), ",");
        		filter.setStatus(statuses);
        		buildPeriodCriteria(uri, true);
            	filter.setDueDate("");
            	filter.setTranDate("");
            	filter.setCols("tnxduedate,tnxtranid,customer,tnxstatus,tnxamount,tnxpaid,tnxbalance");
        	}
            reportId = session.getSystemReportId(company.getUserId(), 1);
            Intent intent = new Intent(this, ReportSalesRegister.class);
            intent.putExtra("id", reportId);
            intent.putExtra("criteria", filter.toJson());
            startActivity(intent);
        } 
        if(type.equals("items_sold")){
            String itemId = uri.getQueryParameter("item");
            String periodry = buildPeriodCriteria(uri, false);

        	TransactionFilter filter =  new TransactionFilter(AppUtils.buildSalesItemQuery((String) null));
        	filter.setItem(itemId);
        	filter.setTranDate(periodry);  
        	filter.setType("invoice,cashsale");
        	filter.setSort1("tnx_date desc");
        	filter.setStatus(statuses);
        	filter.setCols("tnx_date,tnx_tranid,item_name,item_price,line_quantity,line_grossamt,line_rate");
        	reportId = session.getOrCreateReport(company.getUserId(), 8, true );
        	// The report screen is started only when an id above zero comes back.
        	if(reportId>0){
                Intent intent = new Intent(this, ReportItemProfitabilityDetails.class);
                intent.putExtra("id", reportId);
        		intent.putExtra("criteria", filter.toJson());
        		startActivity(intent);
        	}
        }
        if(type.equals("profit_loss")){
            String periodry = buildPeriodCriteria(uri, false);
            // DateRange turns the period code into two millisecond values. They are sent as FROM
            // and TO, with the trimmed company name, to whatever handles this action string.
            long[] dates = new DateRange(periodry).getDateMillis();
            Intent intent = new Intent("com.obtanor.atworkseries.EXPENSES_LIST");
            intent.putExtra("COMPANY", company.getName().trim());
    		intent.putExtra("FROM", dates[0]);
    		intent.putExtra("TO", dates[1]);
    		startActivity(intent); 
        }
        if(type.equals("purchase_journal")){
            String periodry = buildPeriodCriteria(uri, false);
        	ReportFilter filter =  new ReportFilter(AppUtils.getDefaultBaseFolder());
        	filter.setTranDate(periodry);  
        	filter.setType("purchaseorder");
        	reportId = session.getSystemReportId(company.getUserId(), 9 );
        	Intent intent = new Intent(this, ReportPurchaseRegister.class);
        	intent.putExtra("id", reportId);
    		intent.putExtra("criteria", filter.toJson());
    		startActivity(intent);
        }
        // finish runs after every branch, including when no type matched, so this activity never
        // stays on screen.
        finish(); 
	}
}
