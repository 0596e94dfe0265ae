/*
 * Builds a monthly tax report in CSV, Excel and HTML from two cursors. The first holds tax summary
 * rows from session.getTaxSummary and the second comes from session.queryLastPaymentDates; both
 * are driven by the current TransactionFilter and the company's user id. Before the report is
 * initialized, onCreate runs openFilter. openFilter rewrites the saved criteria of the logged-in
 * company's reports, renaming the key taxrate to taxrates in their sort and column settings. The
 * file name and title are read from the rpt_title column of the inherited cursor, so that cursor
 * must sit on the report row when they are asked for.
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
import com.obtanor.android.mobilebiz.synch.SyncPref;

import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ReportMonthlyTaxes extends ReportBaseGridActivity {

    private String renameTaxRateKey(String criteria) {
          // replaceAll treats "taxrate" as a regular expression and replaces every match. So "sort
          // taxrate" becomes "sort taxrates", but text that already holds "taxrates" would become
          // "taxratess"; input must not have been renamed before.
          return criteria.replaceAll("taxrate", "taxrates");
    }

    /**
     * Migrates the stored report criteria in place, and onCreate calls it before initialize and
     * loadReport.
     */
    private void openFilter() {

        // Rename the tax rate key in the saved report criteria of the logged in company
        String companyId = preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(),null);

        // With no logged-in company id in preferences, the whole migration is skipped.
        if (AppUtils.isNotBlank(companyId)) {
            long lCompanyId = Long.parseLong(companyId);
            // Fetches this company's reports with the fixed argument 2, excluding criteria by the
            // text "taxrates". That keeps rows already carrying the new key away from
            // renameTaxRateKey.
            Cursor cursor = session.queryReportsExcludingCriteria(lCompanyId, 2, "taxrates");
            // moveToFirst returns false on an empty cursor, so nothing is updated; otherwise the
            // loop positions by index over every row.
            if (cursor.moveToFirst()) {
                // One ContentValues is reused and cleared for each row, so no value from the
                // previous row reaches updateReport.
                ContentValues locations = new ContentValues();
                for (int ndx=0; ndx < cursor.getCount(); ndx++) {
                    cursor.moveToPosition(ndx);
                    String rowId = AppUtils.getStringColumn(cursor, "_id");
                    String criteria = AppUtils.getStringColumn(cursor, "rpt_criteria");
                    // Each row's JSON criteria is parsed into a TransactionFilter. Its sort1,
                    // sort2 and cols strings are renamed, and the filter is serialized back with
                    // toJson.
                    TransactionFilter filter = new TransactionFilter(criteria);
                    filter.setSort1(renameTaxRateKey(filter.getSort1()));
                    filter.setSort2(renameTaxRateKey(filter.getSort2()));
                    filter.setCols(renameTaxRateKey(filter.getCols()));
                    criteria = filter.toJson();
                    locations.clear();
                    locations.put("_id", rowId);
                    locations.put("rpt_criteria", criteria);
                    // Writes the rewritten criteria back to the row identified by _id.
                    session.updateReport(locations);
                }
            }
            // Closed whether or not any row was found.
            cursor.close();
        }
    }


    // CSV
    @Override
    protected boolean writeCsv(String target,String strTemplate, boolean isAmountField) {

        TransactionFilter filter = (TransactionFilter)this.filter;

        // Open the cursor
        Cursor cursor = session.getTaxSummary(filter, company.getUserId());
        // The second cursor, from queryLastPaymentDates, is the totals source and is passed
        // through setAltCursor below.
        Cursor totalsCursor = session.queryLastPaymentDates(filter, company.getUserId());
        boolean success = true;

        CsvExporter builder = null;

        try {

            // Define the builder
            builder = new CsvExporter(this, company, cursor, totalsCursor, target, strTemplate);
            if (isAmountField)
                builder.numberFormat = amountFormat;

            // Totals cursor
            builder.setAltCursor(totalsCursor);

            // Column list
            builder.addColumn("month", getString(R.string.rpt_month_col), 1);
            // The key is taxrates, the name openFilter migrates saved sort and column settings to.
            builder.addColumn("taxrates", getString(R.string.rpt_tax_rate_col), 1);
            builder.addColumn("taxamount", getString(R.string.rpt_tax_amt_col), 7);
            builder.addColumn("tranamount", getString(R.string.rpt_sale_amt_col), 7);

            // Write headers and rows
            builder.writeHeaderRow();
            builder.writeCursorRows();

            // Write the totals
            builder.addLiteralColumn("month");
            builder.addLiteralColumn("taxrates");
            // The totals read the same field names, taxamount and tranamount, as the data columns.
            builder.addLiteralColumn("taxamount", "taxamount", 7);
            builder.addLiteralColumn("tranamount", "tranamount", 7);
            builder.writeAltCursorRows();

        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.e(ReportMonthlyTaxes.class.getSimpleName(), "Failed to create the csv file. Reason: " + ioe.getMessage());
            success = false;
        } finally {
            // Closes the writer on both paths; builder is still null only if the constructor
            // threw.
            if (builder!=null) builder.closeWriter();
        }


        // Close the cursors
        if (cursor!=null) cursor.close();
        if (totalsCursor!=null) totalsCursor.close();

        return success;
    }

    // Excel
    @Override
    protected boolean writeExcel(String target, String strTemplate, boolean isAmountField) {

        TransactionFilter filter = (TransactionFilter)this.filter;

        // Open the cursor
        Cursor cursor = session.getTaxSummary(filter, company.getUserId());
        Cursor totalsCursor = session.queryLastPaymentDates(filter, company.getUserId());
        boolean success = true;

        try {

            // The excel builder
            String title = getReportTitle();
            File excelFile = new File(target);
            ExcelReportBuilder builder = new ExcelReportBuilder(excelFile, title, cursor, totalsCursor, strTemplate, company);

            if (isAmountField)
                builder.decimalFormat = amountFormat;
            builder.setSecondaryCursor(totalsCursor);
            // Sheet columns
            builder.addSheetColumn("month", getString(R.string.rpt_month_col), 1);
            builder.addSheetColumn("taxrates", getString(R.string.rpt_tax_rate_col), 6);
            builder.addSheetColumn("taxamount", getString(R.string.rpt_tax_amt_col), 7);
            builder.addSheetColumn("tranamount", getString(R.string.rpt_sale_amt_col), 7);

            // Table columns
            builder.addTextColumn("month");
            builder.addTextColumn("taxrates");
            builder.addTableColumn("taxamount", "taxamount", 7);
            builder.addTableColumn("tranamount", "tranamount", 7);
            // Data rows, headers and then the totals table, in that order, all while both cursors
            // are still open.
            builder.writeDataRows();
            builder.writeHeaders();
            builder.writeTableRows();

            // Cursors are no longer needed
            if (cursor!=null) cursor.close();
            if (totalsCursor!=null) totalsCursor.close();

            // Sizing, title rows and close run after the cursors are closed and must not read from
            // them.
            builder.autoSizeColumns();
            builder.writeTitleRows();
            builder.close();

        } catch (IOException e) {
            // Each of the three exception types turns into a false result after its stack trace is
            // printed.
            success = false;
            e.printStackTrace();
        } catch (RowsExceededException e) {
            e.printStackTrace();
            success = false;
        } catch (WriteException e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    // HTML
    @Override
    protected String buildHtml(String target) {

        TransactionFilter filter = (TransactionFilter)this.filter;

        // Open the cursor
        Cursor cursor = session.getTaxSummary(filter, company.getUserId());
        Cursor totalsCursor = session.queryLastPaymentDates(filter, company.getUserId());

        // Define the HTML builder
        HtmlTableBuilder builder = new HtmlTableBuilder(this, company, cursor, amountFormat, target);
        builder.setTotalsCursor(totalsCursor);

        // Header record
        builder.addHeaderColumn("month", getString(R.string.rpt_month_col), 1);
        // Tax rates carry a typed header here, while their body and footer columns below are
        // plain.
        builder.addHeaderColumnTyped("taxrates", getString(R.string.rpt_tax_rate_col), 1, 5);
        builder.addHeaderColumnTyped("taxamount", getString(R.string.rpt_tax_amt_col), 7, 5);
        builder.addHeaderColumnTyped("tranamount", getString(R.string.rpt_sale_amt_col), 7, 5);

        // Let's write the rest of the html header
        builder.writeHeader(this.filter.getSort1());

        // Body columns
        builder.addBodyColumn("month");
        builder.addBodyColumn("taxrates");
        builder.addBodyColumnTyped("taxamount", "taxamount", 7, 5);
        builder.addBodyColumnTyped("tranamount", "tranamount", 7, 5);
        // Totals are written before writeDefaultBody emits the data rows.
        builder.writeTotals();
        builder.writeDefaultBody();

        // Footer columns
        builder.addFooterColumn("month");
        builder.addFooterColumn("taxrates");
        builder.addFooterColumnTyped("taxamount", "taxamount", 7, 5);
        builder.addFooterColumnTyped("tranamount", "tranamount", 7, 5);

        // Now let's write the bottom html
        builder.writeFooter();
        // The HTML string is taken before the cursors are closed.
        String htmlString = builder.toHtml();

        // Close the cursors
        if (cursor!=null) cursor.close();
        if (totalsCursor!=null) totalsCursor.close();

        return htmlString;
    }

    @Override
     protected String getFileBaseName() {
        // Reads rpt_title from the inherited cursor field, not a local cursor, at whatever row it
        // is on. The name is then passed through AppUtils.sanitizeFileName.
        String proposedName = AppUtils.getStringColumn(cursor, "rpt_title");
        return AppUtils.sanitizeFileName(proposedName," ", 0);
    }

    @Override
    protected Integer getFilterArrayId() {
        // The filter choices reuse the header array sort_rpt_monthlytaxes_fields.
        return getHeaderArrayId();
    }

    @Override
    protected String getDefaultCriteria() {
        // Default criteria come from AppUtils.buildTaxReportQuery for this user, read through
        // session on every call.
        return AppUtils.buildTaxReportQuery(session, company.getUserId());
     }

    @Override
    protected Integer getHeaderArrayId() {
        return R.array.sort_rpt_monthlytaxes_fields;
    }

    @Override
    protected int[] getViewIds() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Runs before initialize and loadReport, so those steps run only after the stored criteria
        // have been rewritten.
        openFilter();
        initialize(savedInstanceState);
        loadReport();
    }

    @Override
    public void onMoreClick(View view) {
        showDialog(2);
    }

    @Override
    public void onReportLink(String reportLink, Map<Integer, String> rptColumnMap) {
        super.onReportLink(reportLink, rptColumnMap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    protected String getReportTitle() {
        // Same source as getFileBaseName, the rpt_title of the inherited cursor's current row, but
        // returned without sanitizing.
        return AppUtils.getStringColumn(cursor, "rpt_title");
    }
}
