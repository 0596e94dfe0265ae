/*
 * Shows a vendor purchase register report and exports it as CSV, an Excel workbook or HTML. On
 * creation it first rewrites this company's saved report criteria. Old column names in sort keys
 * and column lists get their tnx-prefixed forms, and the system report is reset to the default
 * criteria. The report is then set up and loaded. Each export runs the current filter through two
 * queries, one for vendor transaction rows and one for summary totals. It then declares the same
 * fixed columns, plus the user's custom columns, in one shared order for headers, rows and totals.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.OptionItem;
import com.obtanor.android.mobilebiz.synch.SyncPref;

import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * The session, company, preferences, filter and amountFormat members used below are not declared
 * here and come from ReportBaseGridActivity. The export methods cast filter to ReportFilter, so it
 * must hold that type.
 */
public class ReportPurchaseRegister extends ReportBaseGridActivity {

    /**
     * Maps old column names inside a sort key or column list to their tnx-prefixed names, one
     * replaceAll pass per name, in the order listed. The patterns contain no regex metacharacters,
     * so each one matches literally. For example, "trandate,amount" becomes "tnxdate,tnxamount".
     * The argument must be non-null, since calling replaceAll on null throws a
     * NullPointerException.
     */
    private String toTnxColumnNames(String s) {
        s = s.replaceAll("tranid", "tnxtranid");
        s = s.replaceAll("trandate", "tnxdate");
        s = s.replaceAll("createdfrom", "tnxcreatedfrom");
        s = s.replaceAll("status", "tnxstatus");
        s = s.replaceAll("amount", "tnxamount");
        s = s.replaceAll("paid", "tnxpaid");
        s = s.replaceAll("balance", "tnxbalance");
        s = s.replaceAll("tranmemo", "tnxmemo");
        s = s.replaceAll("trantermdays", "tnxtermdays");
        s = s.replaceAll("billaddress", "tnxbilladdress");
        s = s.replaceAll("tranprocessed", "tnxprocessed");
        s = s.replaceAll("trantaxamt", "tnxtaxamt");
        s = s.replaceAll("trantax2amt", "tnxtax2amt");
        return s;
    }

    private void openFilter() {
	    // The logged-in company id is stored as a string preference; when it is absent or blank,
	    // no criteria are touched.
	    String cid = preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
	    if (AppUtils.isNotBlank(cid)) {
	        // Long.parseLong throws NumberFormatException if the stored id is not a plain integer.
	        long companyId = Long.parseLong(cid);
	        // The cursor holds the saved reports returned for this company, for the value 9 and
	        // the string tnxdate. These are the rows whose criteria get rewritten below.
	        Cursor c = session.queryReportsExcludingCriteria(companyId, 9, "tnxdate");
	        // The rewrite and the system report reset both run only when the query returned at
	        // least one row.
	        if (c.moveToFirst()) {
	            ContentValues values = new ContentValues();
	            String reportId = null;
	            String old = null;
                // Walks every row by position. The earlier moveToFirst only tests for emptiness,
                // so index 0 is visited again here.
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    reportId = AppUtils.getStringColumn(c, "_id");
                    old = AppUtils.getStringColumn(c, "rpt_criteria");
                    // Parses the stored criteria JSON, converts the first sort key, the second
                    // sort key and the column list, then serializes the result back to JSON.
                    ReportFilter filter = new ReportFilter(old);
                    filter.setSort1(toTnxColumnNames(filter.getSort1()));
                    filter.setSort2(toTnxColumnNames(filter.getSort2()));
                    filter.setCols(toTnxColumnNames(filter.getCols()));
                    String s = filter.toJson();
                    // The same ContentValues object is reused for every row, so it is cleared
                    // first. Otherwise keys from the previous row would carry into this update.
                    values.clear();
                    values.put("_id", reportId);
                    values.put("rpt_criteria", s);
                    session.updateReport(values);
                }
                
                // Looks up the system report for the same company and value 9, then overwrites its
                // criteria with getDefaultCriteria() rather than converting them.
                Cursor c1 = session.getReport(session.getSystemReportId(companyId, 9));
                if (c1.moveToFirst()) {
                    values.clear();
                    values.put("_id",  AppUtils.getStringColumn(c1, "_id"));
                    String defFilter = getDefaultCriteria();
                    values.put("rpt_criteria", defFilter);
                    session.updateReport(values);
                }
                // c1 is closed whether or not it had a row. c is closed after the block, so it is
                // released even when the query came back empty.
                c1.close();
	        }
	        c.close();
	    }
	}
    
    /**
     * Exports the report to a CSV file.
     */
    @Override
    protected boolean writeCsv(String csvFileName, String amountFormat, boolean openFileOnDone) {
        // Both cursors are built from the same filter and user id. cursor feeds the detail rows
        // and totalsCursor feeds the closing totals.
        ReportFilter rptFilter = (ReportFilter)filter;
        Cursor cursor = session.queryVendorTransactions(rptFilter, company.getUserId());
        Cursor totalsCursor = session.getPurchaseSummary(rptFilter, company.getUserId());
        CsvExporter exporter = null;
        boolean result = true;
        try {
            // create the exporter
            exporter = new CsvExporter(this, company, cursor, totalsCursor, csvFileName, amountFormat);
            // The amountFormat parameter hides the field of the same name. When the file is to be
            // opened afterwards, the exporter's numberFormat is switched to the activity's own
            // field.
            if (openFileOnDone) {
                exporter.numberFormat = this.amountFormat;
            }
            /*
             * Configure the exporter to display headers and columns
             */
            exporter.setAltCursor(totalsCursor);
            
            // Columns/Headers
            exporter.addColumn("tnxdate", getString(R.string.rpt_date_col), 2);
            exporter.addColumn("tnxduedate", getString(R.string.rpt_due_date_col), 2);
            exporter.addColumn("tnxtranid", getString(R.string.rpt_purchase_col), 1);
            exporter.addColumn("tnxcreatedfrom", getString(R.string.rpt_createdfrom_col), 1);
            exporter.addColumn("vendor", getString(R.string.rpt_vendor_col), 1);
            exporter.addColumn("vendor_id", getString(R.string.rpt_vendor_id_col), 1);
            exporter.addColumn("project", getString(R.string.rpt_project_col), 1);
            exporter.addColumn("tnxstatus", getString(R.string.rpt_status_col), 1);
            exporter.addColumn("tnxamount", getString(R.string.rpt_amount_col), 7);
            exporter.addColumn("tnxtaxamt", getString(R.string.rpt_tax_amt_1_col), 7);
            exporter.addColumn("tnxtax2amt", getString(R.string.rpt_tax_amt_2_col), 7);
            exporter.addColumn("tnxdiscount", getString(R.string.rpt_discount_col), 7);
            exporter.addColumn("tnxpaid", getString(R.string.rpt_paid_col), 7);
            exporter.addColumn("tnxbalance", getString(R.string.rpt_balance_col), 7);
            exporter.addColumn("tnxmemo", getString(R.string.rpt_memo_col), 1);
            exporter.addColumn("tnxtermdays", getString(R.string.rpt_term_days_col), 5);
            exporter.addColumn("tnxbilladdress", getString(R.string.rpt_bill_addr_col), 1);
            exporter.addColumn("tnxprocessed", getString(R.string.rpt_is_processed_col), 3);
            // Custom columns are appended after the fixed ones. The cursor column name is the
            // table prefix plus the item label, the header is the item code, and the third
            // argument is the item position.
            ArrayList<OptionItem> tnxCustomColumns = session.listPendingTransactions(company.getUserId());
            for(OptionItem customColumn : tnxCustomColumns){
                exporter.addColumn(getTableColumnPrefix()+customColumn.getLabel(), customColumn.getCode(), customColumn.getPosition());
            }

            // Column Headers and primary cursor rows
            exporter.writeHeaderRow();
            exporter.writeCursorRows();
            
            // Totals
            exporter.addLiteralColumn("tnxdate");
            exporter.addLiteralColumn("tnxduedate");
            exporter.addLiteralColumn("tnxtranid");
            exporter.addLiteralColumn("tnxcreatedfrom");
            exporter.addLiteralColumn("vendor");
            exporter.addLiteralColumn("vendor_id");
            exporter.addLiteralColumn("project");
            exporter.addLiteralColumn("tnxstatus");
            exporter.addLiteralColumn("tnxamount", "tnxamount", 7);
            exporter.addLiteralColumn("tnxtaxamt", "tnxtaxamt", 7);
            exporter.addLiteralColumn("tnxtax2amt", "tnxtax2amt", 7);
            exporter.addLiteralColumn("tnxdiscount", "tnxdiscount", 7);
            exporter.addLiteralColumn("tnxpaid", "tnxpaid", 7);
            exporter.addLiteralColumn("tnxbalance", "tnxbalance", 7);
            exporter.addLiteralColumn("tnxmemo");
            exporter.addLiteralColumn("tnxtermdays");
            exporter.addLiteralColumn("tnxbilladdress");
            exporter.addLiteralColumn("tnxprocessed");
            for(OptionItem customColumn : tnxCustomColumns){
                exporter.addLiteralColumn(getTableColumnPrefix()+customColumn.getLabel());
            }
            
            // Writes the rows of totalsCursor, which was set as the alternate cursor above, using
            // the literal columns just declared.
            exporter.writeAltCursorRows();

        } catch (IOException e) {
            // An IOException is logged and turns the result into false; the partly written file is
            // left as is.
            e.printStackTrace();
            Log.e("ReportPurchaseRegister", "Failed to create the csv file. Reason: " + e.getMessage());
            result = false;
        } finally {
            if (exporter != null) {
                // The writer is closed on both success and IOException, but only if the exporter
                // was constructed.
                exporter.closeWriter();
            }
        }
        // The cursors are closed after the try block, whether or not the IOException path was
        // taken.
        if (cursor != null) {
            cursor.close();
        }
        if (totalsCursor != null) {
            totalsCursor.close();
        }
        return result;
    }
    
    /**
     * Exports the report to an Excel workbook.
     */
    @Override
    protected boolean writeExcel(String excelFileName, String amountFormat, boolean openFileOnDone) {
        // This local filter hides the inherited field and is the same object cast to ReportFilter.
        ReportFilter filter = (ReportFilter)this.filter;
        Cursor cursor = session.queryVendorTransactions(filter, company.getUserId());
        Cursor altCursor = session.getPurchaseSummary(filter, company.getUserId());
        ExcelReportBuilder exporter = null;
        boolean result = true;
        try {
            String title = getReportTitle();
            File file = new File(excelFileName);
            exporter = new ExcelReportBuilder(file, title, cursor, altCursor, amountFormat, company);
            exporter.context = this;
            // As in writeCsv, the decimal format is taken from the activity's field only when the
            // file will be opened.
            if (openFileOnDone) {
                exporter.decimalFormat = this.amountFormat;
            }
            exporter.setSecondaryCursor(altCursor);
            
            // Declares the same columns, header texts and type codes as writeCsv, in the same
            // order.
            exporter.addSheetColumn("tnxdate", getString(R.string.rpt_date_col), 2);
            exporter.addSheetColumn("tnxduedate", getString(R.string.rpt_due_date_col), 2);
            exporter.addSheetColumn("tnxtranid", getString(R.string.rpt_purchase_col), 1);
            exporter.addSheetColumn("tnxcreatedfrom", getString(R.string.rpt_createdfrom_col), 1);
            exporter.addSheetColumn("vendor", getString(R.string.rpt_vendor_col), 1);
            exporter.addSheetColumn("vendor_id", getString(R.string.rpt_vendor_id_col), 1);
            exporter.addSheetColumn("project", getString(R.string.rpt_project_col), 1);
            exporter.addSheetColumn("tnxstatus", getString(R.string.rpt_status_col), 1);
            exporter.addSheetColumn("tnxamount", getString(R.string.rpt_amount_col), 7);
            exporter.addSheetColumn("tnxtaxamt", getString(R.string.rpt_tax_amt_1_col), 7);
            exporter.addSheetColumn("tnxtax2amt", getString(R.string.rpt_tax_amt_2_col), 7);
            exporter.addSheetColumn("tnxdiscount", getString(R.string.rpt_discount_col), 7);
            exporter.addSheetColumn("tnxpaid", getString(R.string.rpt_paid_col), 7);
            exporter.addSheetColumn("tnxbalance", getString(R.string.rpt_balance_col), 7);
            exporter.addSheetColumn("tnxmemo", getString(R.string.rpt_memo_col), 1);
            exporter.addSheetColumn("tnxtermdays", getString(R.string.rpt_term_days_col), 5);
            exporter.addSheetColumn("tnxbilladdress", getString(R.string.rpt_bill_addr_col), 1);
            exporter.addSheetColumn("tnxprocessed", getString(R.string.rpt_is_processed_col), 3);
            // Custom columns are added the same way as in writeCsv: the prefix plus label is the
            // column name, the code is the header and the position is the third argument.
            ArrayList<OptionItem> tnxCustomColumns = session.listPendingTransactions(company.getUserId());
            for(OptionItem customColumn : tnxCustomColumns){
                exporter.addSheetColumn(getTableColumnPrefix()+customColumn.getLabel(), customColumn.getCode(), customColumn.getPosition());
            }

            // Table Body
            exporter.writeDataRows();

            // Table Columns
            exporter.addTextColumn("tnxdate");
            exporter.addTextColumn("tnxduedate");
            exporter.addTextColumn("tnxtranid");
            exporter.addTextColumn("tnxcreatedfrom");
            exporter.addTextColumn("vendor");
            exporter.addTextColumn("vendor_id");
            exporter.addTextColumn("project");
            exporter.addTextColumn("tnxstatus");
            // Only the six amount columns are added as table columns with type code 7; every other
            // position gets a text column, keeping one entry per header.
            exporter.addTableColumn("tnxamount", "tnxamount", 7);
            exporter.addTableColumn("tnxtaxamt", "tnxtaxamt", 7);
            exporter.addTableColumn("tnxtax2amt", "tnxtax2amt", 7);
            exporter.addTableColumn("tnxdiscount", "tnxdiscount", 7);
            exporter.addTableColumn("tnxpaid", "tnxpaid", 7);
            exporter.addTableColumn("tnxbalance", "tnxbalance", 7);
            exporter.addTextColumn("tnxmemo");
            exporter.addTextColumn("tnxtermdays");
            exporter.addTextColumn("tnxbilladdress");
            exporter.addTextColumn("tnxprocessed");
            for(OptionItem customColumn : tnxCustomColumns){
                exporter.addTextColumn(getTableColumnPrefix()+customColumn.getLabel());
            }

            exporter.writeHeaders();
            exporter.writeTableRows();
            
            // The cursors are closed here, so autoSizeColumns, writeTitleRows and close cannot
            // read rows from them.
            if (cursor != null) {
                cursor.close();
            }
            if (altCursor != null) {
                altCursor.close();
            }
            exporter.autoSizeColumns();
            exporter.writeTitleRows();
            // close runs only on the success path; when an exception is caught, the builder is not
            // closed.
            exporter.close();
            
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } catch (RowsExceededException e) {
            e.printStackTrace();
            result = false;
        } catch (WriteException e) {
            e.printStackTrace();
            result = false;
        }
        
        return result;
    }
    
    /**
     * Build html representation of the current filter results.
     */
    @Override
    protected String buildHtml(String feedUrl) {
        ReportFilter rptFilter = (ReportFilter)filter;
        Cursor cursor = session.queryVendorTransactions(rptFilter, company.getUserId());
        Cursor totalsCursor = session.getPurchaseSummary(rptFilter, company.getUserId());
        // The HTML builder is created with the amountFormat field and the feed URL; the totals
        // cursor is attached separately.
        HtmlTableBuilder builder = new HtmlTableBuilder(this, company, cursor, amountFormat, feedUrl);
        builder.setTotalsCursor(totalsCursor);
        
        builder.addHeaderColumn("tnxdate", getString(R.string.rpt_date_col), 2);
        builder.addHeaderColumn("tnxduedate", getString(R.string.rpt_due_date_col), 2);
        // The full variant also names two extra cursor columns per cell, such as tnxtype and tnxid
        // for the purchase id. The same holds for tnxcreatedfrom, vendor and project; the two
        // integer arguments 3 and 2 are identical for all four.
        builder.addHeaderColumnFull("tnxtranid", getString(R.string.rpt_purchase_col), 1, 3, 2, "tnxtype", "tnxid");
        builder.addHeaderColumnFull("tnxcreatedfrom", getString(R.string.rpt_createdfrom_col), 1, 3, 2, "tnxlinktype", "tnxlinkid");
        builder.addHeaderColumnFull("vendor", getString(R.string.rpt_vendor_col), 1, 3, 2, "entitytype", "vendorid");
        // Typed header columns take a second code: 5 for vendor_id and the amounts, and 1 for term
        // days.
        builder.addHeaderColumnTyped("vendor_id", getString(R.string.rpt_vendor_id_col), 1, 5);
        builder.addHeaderColumnFull("project",  getString(R.string.rpt_project_col), 1, 3, 2, "projtype", "projectid");
        builder.addHeaderColumn("tnxstatus", getString(R.string.rpt_status_col), 1);
        builder.addHeaderColumnTyped("tnxamount", getString(R.string.rpt_amount_col), 7, 5);
        builder.addHeaderColumnTyped("tnxtaxamt", getString(R.string.rpt_tax_amt_1_col), 7, 5);
        builder.addHeaderColumnTyped("tnxtax2amt", getString(R.string.rpt_tax_amt_2_col), 7, 5);
        builder.addHeaderColumnTyped("tnxdiscount", getString(R.string.rpt_discount_col), 7, 5);
        builder.addHeaderColumnTyped("tnxpaid", getString(R.string.rpt_paid_col), 7, 5);
        builder.addHeaderColumnTyped("tnxbalance", getString(R.string.rpt_balance_col), 7, 5);
        builder.addHeaderColumn("tnxmemo", getString(R.string.rpt_memo_col), 1);
        builder.addHeaderColumnTyped("tnxtermdays", getString(R.string.rpt_term_days_col), 5, 1);
        builder.addHeaderColumn("tnxbilladdress", getString(R.string.rpt_bill_addr_col), 1);
        builder.addHeaderColumn("tnxprocessed", getString(R.string.rpt_is_processed_col), 3);
		ArrayList<OptionItem> tnxCustomColumns = session.listPendingTransactions(company.getUserId());
		for(OptionItem customColumn : tnxCustomColumns){
			builder.addHeaderColumn(getTableColumnPrefix() + customColumn.getLabel(), customColumn.getCode(), customColumn.getPosition());
		}

        // The header is written with the filter's first sort key.
        builder.writeHeader(filter.getSort1());
        
        // Body columns repeat the header order, including custom columns; only the amount columns
        // carry type codes.
        builder.addBodyColumn("tnxdate");
        builder.addBodyColumn("tnxduedate");
        builder.addBodyColumn("tnxtranid");
        builder.addBodyColumn("tnxcreatedfrom");
        builder.addBodyColumn("vendor");
        builder.addBodyColumn("vendor_id");
        builder.addBodyColumn("project");
        builder.addBodyColumn("tnxstatus");
        builder.addBodyColumnTyped("tnxamount", "tnxamount", 7, 5);
        builder.addBodyColumnTyped("tnxtaxamt", "tnxtaxamt", 7, 5);
        builder.addBodyColumnTyped("tnxtax2amt", "tnxtax2amt", 7, 5);
        builder.addBodyColumnTyped("tnxdiscount", "tnxdiscount", 7, 5);
        builder.addBodyColumnTyped("tnxpaid", "tnxpaid", 7, 5);
        builder.addBodyColumnTyped("tnxbalance", "tnxbalance", 7, 5);
        builder.addBodyColumn("tnxmemo");
        builder.addBodyColumn("tnxtermdays");
        builder.addBodyColumn("tnxbilladdress");
        builder.addBodyColumn("tnxprocessed");
		for(OptionItem customColumn : tnxCustomColumns){
			builder.addBodyColumn(getTableColumnPrefix() + customColumn.getLabel());
		}

        // Totals are written before the default body, then footer columns are declared and the
        // footer written.
        builder.writeTotals();
        builder.writeDefaultBody();

        // Footer columns mirror the body column list exactly, with the same six typed amount
        // columns.
        builder.addFooterColumn("tnxdate");
        builder.addFooterColumn("tnxduedate");
        builder.addFooterColumn("tnxtranid");
        builder.addFooterColumn("tnxcreatedfrom");
        builder.addFooterColumn("vendor");
        builder.addFooterColumn("vendor_id");
        builder.addFooterColumn("project");
        builder.addFooterColumn("tnxstatus");
        builder.addFooterColumnTyped("tnxamount", "tnxamount", 7, 5);
        builder.addFooterColumnTyped("tnxtaxamt", "tnxtaxamt", 7, 5);
        builder.addFooterColumnTyped("tnxtax2amt", "tnxtax2amt", 7, 5);
        builder.addFooterColumnTyped("tnxdiscount", "tnxdiscount", 7, 5);
        builder.addFooterColumnTyped("tnxpaid", "tnxpaid", 7, 5);
        builder.addFooterColumnTyped("tnxbalance", "tnxbalance", 7, 5);
        builder.addFooterColumn("tnxmemo");
        builder.addFooterColumn("tnxtermdays");
        builder.addFooterColumn("tnxbilladdress");
        builder.addFooterColumn("tnxprocessed");
		for(OptionItem customColumn : tnxCustomColumns){
			builder.addFooterColumn(getTableColumnPrefix() + customColumn.getLabel());
		}
        builder.writeFooter();
        
        // Both cursors are closed before toHtml, so the result must come only from what was
        // already written.
        if (cursor != null) {
            cursor.close();
        }
        if (totalsCursor != null) {
            totalsCursor.close();
        }
        return builder.toHtml();
    }

    /**
     * Return the default filter criteria for this report
     * @return the default filter criteria for this report
     */
    @Override
    protected String getDefaultCriteria() {
        // Builds the default filter for this user and serializes it into the criteria string
        // stored on reports, the same form openFilter writes.
        ReportFilter filter = AppUtils.buildDefaultFilter(session, company.getUserId());
        return AppUtils.filterToCriteria(filter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The base class handles the result first, then handleResult processes it with the same
        // arguments.
        super.onActivityResult(requestCode, resultCode, intent);
        handleResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, since Android applies a
        // theme to views only if it is set before they are created.
        Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
		// The criteria rewrite runs before initialize and loadReport, so criteria read later in
		// this method are already in tnx-prefixed form.
		openFilter();
		initialize(savedInstanceState);
        loadReport();
	}
	
    @Override
    public void onMoreClick(View view) {
        // Opens the activity-managed dialog with id 2.
        showDialog(2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The base state is saved first, then saveState adds this report's state to the same
        // bundle.
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    protected Integer getFilterArrayId() {
        return getHeaderArrayId();
    }
    
    @Override
    protected Integer getHeaderArrayId() {
        return R.array.sort_rpt_vendorpurchase_fields;
    }

    @Override
    public void onReportLink(String mayBeFeedUrl, Map<Integer, String> popUpActions) {
        super.onReportLink(mayBeFeedUrl, popUpActions);
    }

    @Override
    protected int[] getViewIds() {
        // Returns null instead of an array of view ids.
        return null;
    }
}
