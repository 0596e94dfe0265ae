/*
 * Builds the sales register from two queries made with the current TransactionFilter and the
 * company's user id. getCustomerTransactions gives one row per sale, and getCustomerBalanceSummary
 * gives the totals. buildHtml, writeCsv and writeExcel each run both queries again, declare the
 * same seventeen columns in the same order, write the sale rows and then the totals, and close the
 * cursors. The base class calls buildHtml from loadReport and the two writers from its export
 * task. onCreate applies the theme, sets the layout, initializes the filter and loads the page,
 * and onActivityResult hands the filter screen's answer to handleResult.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;

import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import java.io.File;
import java.io.IOException;

/**
 * Sales register report (saved report type 1): one row per sale with its customer, status,
 * amounts, paid and balance, and a totals row. Opened with the saved report's "id" and optional
 * "criteria" (a TransactionFilter or its JSON). The sales counterpart of ReportPurchaseRegister;
 * rows come from getCustomerTransactions and totals from getCustomerBalanceSummary.
 */
public class ReportSalesRegister extends ReportBaseGridActivity {

    /**
     * Exports the report to a CSV file.
     */
    @Override
    protected boolean writeCsv(String csvFileName, String amountFormat, boolean openFileOnDone) {
        // The filter must be a TransactionFilter, as createFilter gives for report types other
        // than the item inventory and purchase register, or the cast throws.
        TransactionFilter tnxFilter = (TransactionFilter) filter;
        Cursor cursor = session.getCustomerTransactions(tnxFilter, company.getUserId());
        Cursor totalsCursor = session.getCustomerBalanceSummary(tnxFilter, company.getUserId());
        CsvExporter exporter = null;
        boolean result = true;
        try {
            // The exporter gets both cursors and writes to csvFileName. The writer it opens is
            // closed in the finally block, whether the rows were written or not.
            exporter = new CsvExporter(this, company, cursor, totalsCursor, csvFileName, amountFormat);
            // openFileOnDone is always true from the base's export task, so the activity's
            // amountFormat becomes the exporter's number format.
            if (openFileOnDone) {
                exporter.numberFormat = this.amountFormat;
            }
            // The totals cursor is the alternate source that writeAltCursorRows reads after the
            // sale rows.
            exporter.setAltCursor(totalsCursor);

            // Columns/Headers
            exporter.addColumn("tnxdate", getString(R.string.rpt_date_col), 2);
            exporter.addColumn("tnxduedate", getString(R.string.rpt_due_date_col), 2);
            exporter.addColumn("tnxtranid", getString(R.string.rpt_sale_col), 1);
            exporter.addColumn("tnxcreatedfrom", getString(R.string.rpt_createdfrom_col), 1);
            exporter.addColumn("customer", getString(R.string.rpt_customer_col), 1);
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

            // The header row comes first, then one row per sale; the totals row follows once its
            // columns are declared below.
            exporter.writeHeaderRow();
            exporter.writeCursorRows();

            // Totals
            exporter.addLiteralColumn("tnxdate");
            exporter.addLiteralColumn("tnxduedate");
            exporter.addLiteralColumn("tnxtranid");
            exporter.addLiteralColumn("tnxcreatedfrom");
            exporter.addLiteralColumn("customer");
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
            exporter.writeAltCursorRows();

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ReportSalesRegister", "Failed to create the csv file. Reason: " + e.getMessage());
            result = false;
        } finally {
            if (exporter != null) {
                exporter.closeWriter();
            }
        }
        // The cursors are closed after the writer, whether or not an IOException occurred.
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
        // The same cast as in writeCsv, so filter must be a TransactionFilter here too.
        TransactionFilter tnxFilter = (TransactionFilter) filter;
        Cursor cursor = session.getCustomerTransactions(tnxFilter, company.getUserId());
        Cursor altCursor = session.getCustomerBalanceSummary(tnxFilter, company.getUserId());
        ExcelReportBuilder exporter = null;
        boolean result = true;
        try {
            File file = new File(excelFileName);
            // The workbook is written to excelFileName under the report title, with both cursors
            // handed to the builder.
            exporter = new ExcelReportBuilder(file, getReportTitle(), cursor, altCursor, amountFormat, company);
            exporter.context = this;
            if (openFileOnDone) {
                // As in writeCsv, the activity's amountFormat is only used when openFileOnDone is
                // true, which the export task always passes.
                exporter.decimalFormat = this.amountFormat;
            }
            exporter.setSecondaryCursor(altCursor);

            exporter.addSheetColumn("tnxdate", getString(R.string.rpt_date_col), 2);
            exporter.addSheetColumn("tnxduedate", getString(R.string.rpt_due_date_col), 2);
            exporter.addSheetColumn("tnxtranid", getString(R.string.rpt_sale_col), 1);
            exporter.addSheetColumn("tnxcreatedfrom", getString(R.string.rpt_createdfrom_col), 1);
            exporter.addSheetColumn("customer", getString(R.string.rpt_customer_col), 1);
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

            // Table Body
            exporter.writeDataRows();

            // Table Columns
            exporter.addTextColumn("tnxdate");
            exporter.addTextColumn("tnxduedate");
            exporter.addTextColumn("tnxtranid");
            exporter.addTextColumn("tnxcreatedfrom");
            exporter.addTextColumn("customer");
            exporter.addTextColumn("project");
            exporter.addTextColumn("tnxstatus");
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

            // The headers and rows of this totals table follow the sale rows on the sheet.
            exporter.writeHeaders();
            exporter.writeTableRows();

            // Both cursors are closed once every row is written, before the sheet is sized, titled
            // and closed.
            if (cursor != null) {
                cursor.close();
            }
            if (altCursor != null) {
                altCursor.close();
            }
            // autoSizeColumns runs after all rows are in, the title rows are written after it, and
            // close finishes the workbook.
            exporter.autoSizeColumns();
            exporter.writeTitleRows();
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
        // filter must be a TransactionFilter here as well; this runs on every loadReport.
        TransactionFilter tnxFilter = (TransactionFilter) filter;
        Cursor cursor = session.getCustomerTransactions(tnxFilter, company.getUserId());
        Cursor totalsCursor = session.getCustomerBalanceSummary(tnxFilter, company.getUserId());
        // feedUrl is the value loadReport passes in, which is the report's comma-separated column
        // list.
        HtmlTableBuilder builder = new HtmlTableBuilder(this, company, cursor, amountFormat, feedUrl);
        builder.setTotalsCursor(totalsCursor);

        builder.addHeaderColumn("tnxdate", getString(R.string.rpt_date_col), 2);
        builder.addHeaderColumn("tnxduedate", getString(R.string.rpt_due_date_col), 2);
        // addHeaderColumnFull also names a type field and an id field of the row: tnxtype and
        // tnxid for the sale, tnxlinktype and tnxlinkid for the source document, entitytype and
        // customerid for the customer, and projtype and projectid for the project.
        builder.addHeaderColumnFull("tnxtranid", getString(R.string.rpt_sale_col), 1, 3, 2, "tnxtype", "tnxid");
        builder.addHeaderColumnFull("tnxcreatedfrom", getString(R.string.rpt_createdfrom_col), 1, 3, 2, "tnxlinktype", "tnxlinkid");
        builder.addHeaderColumnFull("customer", getString(R.string.rpt_customer_col), 1, 3, 2, "entitytype", "customerid");
        builder.addHeaderColumnFull("project", getString(R.string.rpt_project_col), 1, 3, 2, "projtype", "projectid");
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

        // The header gets the current sort1 value, for example "tnxdate desc" after a sort link
        // has reversed an ascending sort.
        builder.writeHeader(filter.getSort1());

        builder.addBodyColumn("tnxdate");
        builder.addBodyColumn("tnxduedate");
        builder.addBodyColumn("tnxtranid");
        builder.addBodyColumn("tnxcreatedfrom");
        builder.addBodyColumn("customer");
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

        // Totals are written before the default body rows.
        builder.writeTotals();
        builder.writeDefaultBody();

        // The footer columns repeat the header order, and the six amount columns name their field
        // with codes 7 and 5 as in the body.
        builder.addFooterColumn("tnxdate");
        builder.addFooterColumn("tnxduedate");
        builder.addFooterColumn("tnxtranid");
        builder.addFooterColumn("tnxcreatedfrom");
        builder.addFooterColumn("customer");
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
        builder.writeFooter();

        // The cursors are closed after writeFooter, the last step that uses the builder before
        // toHtml.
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
        // The shared default filter, also used when the filter screen asks for a reset or the
        // filter is missing.
        return AppUtils.getDefaultFilter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // handleResult ignores every request other than REQ_FILTER, so the super call handles the
        // rest.
        super.onActivityResult(requestCode, resultCode, intent);
        handleResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        // The content view must be set before loadReport looks up the rpt_view WebView.
        setContentView(getLayoutId());
        // initialize sets filter, which buildHtml casts and reads, so it has to run before
        // loadReport.
        initialize(savedInstanceState);
        loadReport();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saveState adds the report id and the criteria JSON that initialize reads back on
        // re-creation.
        saveState(outState);
    }

    @Override
    protected Integer getFilterArrayId() {
        // The filter options use the same array as the sort headers.
        return getHeaderArrayId();
    }

    @Override
    protected Integer getHeaderArrayId() {
        // Entries are "label|column" pairs; getReportColumns takes the column part of each when
        // the filter names no columns.
        return R.array.sort_rpt_customersales_fields;
    }

    @Override
    protected int[] getViewIds() {
        // null: no block of the filter screen is hidden for this report.
        return null;
    }
}
