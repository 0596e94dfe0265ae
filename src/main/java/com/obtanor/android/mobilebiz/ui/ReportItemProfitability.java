/*
 * Builds an item profitability report in three forms (CSV, Excel and HTML), each from the same two
 * cursors. The first holds per-item rows from session.queryItemProfit and the second holds totals
 * from session.getTransactionTotals; both are driven by the inherited filter, cast to
 * TransactionFilter, and the company's user id. Every export registers the fixed item columns,
 * then one column per custom item field from session.listItems, and writes the data. It then
 * registers the same keys again as totals columns. The cost and profit columns take the
 * syncEnabled flag, which onCreate sets before the report is loaded.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.OptionItem;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ReportItemProfitability extends ReportBaseGridActivity {

    /**
     * Set once in onCreate. It is true only when SyncDeviceMatcher.isDefaultDevice accepts this
     * device, and every export passes it along with the cost and profit columns.
     */
    private boolean syncEnabled;

    // CSV
    @Override
    protected boolean writeCsv(String target,String strTemplate, boolean isAmountField) {

        // The cast assumes the inherited filter is a TransactionFilter; any other type throws
        // ClassCastException here, before any cursor is opened.
        TransactionFilter filter = (TransactionFilter)this.filter;
        // Open the cursor
        Cursor cursor = session.queryItemProfit(filter, company.getUserId());
        // Opened next to the data cursor and given to the builder twice, in the constructor and
        // through setAltCursor below. Both cursors are closed only after the builder's writer.
        Cursor totalsCursor = session.getTransactionTotals(filter, company.getUserId());

        // Stays true unless an IOException is caught, and the return value is the caller's only
        // signal of failure.
        boolean success = true;
        CsvExporter builder = null;

        try {

            // Define the builder
            builder = new CsvExporter(this, company, cursor, totalsCursor, target, strTemplate);
            // amountFormat replaces numberFormat only when the caller asks for amount formatting;
            // otherwise numberFormat is left as the constructor set it.
            if (isAmountField) {
                builder.numberFormat = amountFormat;
            }
            // Totals cursor
            builder.setAltCursor(totalsCursor);

            // Column list
            builder.addColumn("item", getString(R.string.rpt_item_col), 1);
            builder.addColumn("qty", getString(R.string.rpt_quantity_col), 7);
            builder.addColumn("taxamt", getString(R.string.rpt_tax_col), 7);
            builder.addColumn("amount", getString(R.string.rpt_sold_col), 7);
            // Cost and profit take syncEnabled as a fourth argument. They are the only columns in
            // this list tied to the device check.
            builder.addColumn("cost", getString(R.string.rpt_cost_col), 7, syncEnabled);
            builder.addColumn("profit", getString(R.string.rpt_profit_col), 7, syncEnabled);
            builder.addColumn("onhand", getString(R.string.rpt_stock_qty_col), 1);
            builder.addColumn("availableqty", getString(R.string.rpt_available_qty_col), 1);
            builder.addColumn("barcode", getString(R.string.rpt_barcode_col), 1);
            builder.addColumn("typename", getString(R.string.rpt_type_col), 1);
            builder.addColumn("categoryname", getString(R.string.rpt_category_col), 1);
            builder.addColumn("taxable", getString(R.string.rpt_taxable_col), 1);
            builder.addColumn("description", getString(R.string.rpt_description_col), 1);

            // Custom fields
            ArrayList<OptionItem> customFields = session.listItems(company.getUserId());
            // Each custom field is keyed as getItemPrefix() plus its label, headed by its code and
            // placed by its own position value. For a prefix "cf_" and a label "Size" the key is
            // "cf_Size". The same list is walked again for the totals, so both passes add the same
            // keys.
            for (OptionItem item : customFields) {
                builder.addColumn(getItemPrefix() + item.getLabel(), item.getCode(), item.getPosition());
            }

            // Write headers and rows
            builder.writeHeaderRow();
            // The header row goes out before the cursor rows, and both are written before the
            // literal totals columns are added below.
            builder.writeCursorRows();

            // Write the totals
            builder.addLiteralColumn("item");
            // The totals repeat the data column keys in the same order, and each numeric key names
            // its total field, for example qty to totalqty. Keep this list in step with the column
            // list above when adding a column.
            builder.addLiteralColumn("qty", "totalqty", 7);
            builder.addLiteralColumn("taxamt", "totaltaxamt", 7);
            builder.addLiteralColumn("amount", "totalamount", 7);
            builder.addLiteralColumn("cost", "totalcost", 7, syncEnabled);
            builder.addLiteralColumn("profit", "totalprofit", 7, syncEnabled);
            builder.addLiteralColumn("onhand", "totalonhand", 7);
            builder.addLiteralColumn("availableqty", "totalavailable", 7);
            builder.addLiteralColumn("barcode");
            builder.addLiteralColumn("typename");
            builder.addLiteralColumn("categoryname");
            builder.addLiteralColumn("taxable");
            builder.addLiteralColumn("description");

            // Custom fields
            for (OptionItem item : customFields) {
                builder.addLiteralColumn(getItemPrefix() + item.getLabel());
            }
            // Writes the totals rows through the literal columns just registered.
            builder.writeAltCursorRows();

        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.e(ReportItemProfitability.class.getSimpleName(), "Failed to create the csv file. Reason: " + ioe.getMessage());
            success = false;
        } finally {
            // This runs on success and on an IOException alike, so the output writer is closed
            // either way. builder is still null only if the constructor itself threw.
            if (builder!=null) builder.closeWriter();
        }

        cursor.close();
        totalsCursor.close();

        return success;
    }

    @Override
    protected boolean writeExcel(String target, String strTemplate, boolean isAmountField) {

        // Same data and totals cursors as the CSV path. The Excel builder takes both in its
        // constructor and takes the totals cursor again through setSecondaryCursor.
        TransactionFilter filter = (TransactionFilter)this.filter;

        // Open the cursor
        Cursor cursor = session.queryItemProfit(filter, company.getUserId());
        Cursor totalsCursor = session.getTransactionTotals(filter, company.getUserId());

        try {

            // The excel builder
            String title =getReportTitle();
            File excelFile = new File(target);
            ExcelReportBuilder builder = new ExcelReportBuilder(excelFile, title, cursor, totalsCursor, strTemplate, company);

            if (isAmountField)
                builder.decimalFormat = amountFormat;
            // Totals cursor
            builder.setSecondaryCursor(totalsCursor);

            // Sheet columns
            builder.addSheetColumn("item", getString(R.string.rpt_item_col), 1);
            builder.addSheetColumn("qty", getString(R.string.rpt_quantity_col), 7);
            builder.addSheetColumn("taxamt", getString(R.string.rpt_tax_col), 7);
            builder.addSheetColumn("amount", getString(R.string.rpt_sold_col), 7);
            // The conditional variants take syncEnabled as their last argument for cost and
            // profit, and addTableColumnIf below does the same for the totals table.
            builder.addSheetColumnIf("cost", getString(R.string.rpt_cost_col), 7, syncEnabled);
            builder.addSheetColumnIf("profit", getString(R.string.rpt_profit_col), 7, syncEnabled);
            builder.addSheetColumn("onhand", getString(R.string.rpt_stock_qty_col), 6);
            builder.addSheetColumn("availableqty", getString(R.string.rpt_available_qty_col), 6);
            builder.addSheetColumn("barcode", getString(R.string.rpt_barcode_col), 1);
            builder.addSheetColumn("typename", getString(R.string.rpt_type_col), 1);
            builder.addSheetColumn("categoryname", getString(R.string.rpt_category_col), 1);
            builder.addSheetColumn("taxable", getString(R.string.rpt_taxable_col), 1);
            builder.addSheetColumn("description", getString(R.string.rpt_description_col), 1);

            // Custom fields sheet columns
            ArrayList<OptionItem> customFields = session.listItems(company.getUserId());
            for (OptionItem item : customFields) {
                builder.addSheetColumn(getItemPrefix() + item.getLabel(), item.getCode(), item.getPosition());
            }

            // Table columns
            builder.addTextColumn("item");
            builder.addTableColumn("qty", "totalqty", 7);
            builder.addTableColumn("taxamt", "totaltaxamt", 7);
            builder.addTableColumn("amount", "totalamount", 7);
            builder.addTableColumnIf("cost", "totalcost", 7, syncEnabled);
            builder.addTableColumnIf("profit", "totalprofit", 7, syncEnabled);
            builder.addTableColumn("onhand", "totalonhand", 6);
            builder.addTableColumn("availableqty", "totalavailable", 6);
            builder.addTextColumn("barcode");
            builder.addTextColumn("typename");
            builder.addTextColumn("categoryname");
            builder.addTextColumn("taxable");
            builder.addTextColumn("description");

            // Custom fields table columns
            for (OptionItem item : customFields) {
                builder.addTextColumn(getItemPrefix() +item.getLabel());
            }

            // Data rows are written first, then headers, then the totals table. All three run
            // while the cursors are still open, since the cursors are closed right after.
            builder.writeDataRows();
            builder.writeHeaders();
            builder.writeTableRows();

            // Cursors are no longer needed
            if (cursor!=null)
                cursor.close();
            if (totalsCursor!=null)
                totalsCursor.close();

            // Column sizing and the title rows come after the cursors are closed, so these calls
            // must not need cursor data. close finishes the workbook and comes last.
            builder.autoSizeColumns();
            builder.writeTitleRows();
            builder.close();

        } catch (IOException e) {
            e.printStackTrace();
            // Each of the three caught exception types ends the export with false after its stack
            // trace is printed.
            return false;
        } catch (RowsExceededException e) {
            e.printStackTrace();
            return false;
        } catch (WriteException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected String buildHtml(String target) {

        // Builds the page as an HTML string in three passes over the same column keys: header,
        // body and footer. target is only passed through to the builder.
        TransactionFilter filter = (TransactionFilter)this.filter;

        // Open the cursor
        Cursor cursor = session.queryItemProfit(filter, company.getUserId());
        Cursor totalsCursor = session.getTransactionTotals(filter, company.getUserId());

        // Define the HTML builder
        HtmlTableBuilder builder = new HtmlTableBuilder(this, company, cursor, amountFormat, target);
        builder.setTotalsCursor(totalsCursor);

        // Header record
        builder.addHeaderColumnFull("item", getString(R.string.rpt_item_col), 1, 3, 2, "itemtype", "itemid");
        builder.addHeaderColumnTyped("qty", getString(R.string.rpt_quantity_col), 7, 5);
        builder.addHeaderColumnTyped("taxamt", getString(R.string.rpt_tax_col), 7, 5);
        builder.addHeaderColumnTyped("amount", getString(R.string.rpt_sold_col), 7, 5);
        builder.addHeaderColumnTypedIf("cost", getString(R.string.rpt_cost_col), 7, 5, syncEnabled);
        builder.addHeaderColumnTypedIf("profit", getString(R.string.rpt_profit_col), 7, 5, syncEnabled);
        builder.addHeaderColumnTyped("onhand", getString(R.string.rpt_stock_qty_col), 1, 5);
        builder.addHeaderColumnTyped("availableqty", getString(R.string.rpt_available_qty_col), 1, 5);
        builder.addHeaderColumn("barcode", getString(R.string.rpt_barcode_col), 1);
        builder.addHeaderColumn("typename", getString(R.string.rpt_type_col), 1);
        builder.addHeaderColumn("categoryname", getString(R.string.rpt_category_col), 1);
        builder.addHeaderColumn("taxable", getString(R.string.rpt_taxable_col), 1);
        builder.addHeaderColumn("description", getString(R.string.rpt_description_col), 1);

        // Custom field header columns
        ArrayList<OptionItem> customFields = session.listItems(company.getUserId());
        // Custom field headers use the same prefixed label as key and the field code as heading,
        // as in the CSV and Excel paths.
        for (OptionItem item : customFields) {
            builder.addHeaderColumn(getItemPrefix() + item.getLabel(), item.getCode(), item.getPosition());
        }

        // Let's write the rest of the html header
        builder.writeHeader(this.filter.getSort1());

        // Body columns
        builder.addBodyColumn("item");
        // Body columns pair each numeric key with its total field, mirroring the header list one
        // for one.
        builder.addBodyColumnTyped("qty", "totalqty", 7, 5);
        builder.addBodyColumnTyped("taxamt", "totaltaxamt", 7, 5);
        builder.addBodyColumnTyped("amount", "totalamount", 7, 5);
        builder.addBodyColumnTypedIf("cost", "totalcost", 7, 5, syncEnabled);
        builder.addBodyColumnTypedIf("profit", "totalprofit", 7, 5, syncEnabled);
        builder.addBodyColumnTyped("onhand", "totalonhand", 1, 5);
        builder.addBodyColumnTyped("availableqty", "totalavailable", 1, 5);
        builder.addBodyColumn("barcode");
        builder.addBodyColumn("typename");
        builder.addBodyColumn("categoryname");
        builder.addBodyColumn("taxable");
        builder.addBodyColumn("description");

        // Custom field columns
        for (OptionItem item : customFields) {
            builder.addBodyColumn(getItemPrefix() + item.getLabel());
        }
        // Totals are written before the body rows, and writeBody receives the fixed argument
        // "sales" for this report.
        builder.writeTotals();
        builder.writeBody("sales");

        // Footer columns
        builder.addFooterColumn("item");
        builder.addFooterColumnTyped("qty", "totalqty", 7, 5);
        builder.addFooterColumnTyped("taxamt", "totaltaxamt", 7, 5);
        builder.addFooterColumnTyped("amount", "totalamount", 7, 5);
        builder.addFooterColumnTypedIf("cost", "totalcost", 7, 5, syncEnabled);
        builder.addFooterColumnTypedIf("profit", "totalprofit", 7, 5, syncEnabled);
        builder.addFooterColumnTyped("onhand", "totalonhand", 1, 5);
        builder.addFooterColumnTyped("availableqty", "totalavailable", 1, 5);
        builder.addFooterColumn("barcode");
        builder.addFooterColumn("typename");
        builder.addFooterColumn("categoryname");
        builder.addFooterColumn("taxable");
        builder.addFooterColumn("description");

        // Custom field footer columns
        for (OptionItem item : customFields) {
            builder.addFooterColumn(getItemPrefix() + item.getLabel());
        }

        // Now let's write the bottom html
        builder.writeFooter();
        // The cursors are closed before toHtml, so every value read from them must already have
        // been written by the calls above.
        cursor.close();
        totalsCursor.close();

        return builder.toHtml();
    }

    @Override
    protected Integer getFilterArrayId() {
        // The filter choices reuse the header array, so both come from sort_rpt_itemssold_fields.
        return getHeaderArrayId();
    }

    @Override
    protected String getDefaultCriteria() {
        // Built by AppUtils.buildProfitQuery from AppUtils.joinItemNames2 over this user's items.
        // The items are read through session on every call.
        return AppUtils.buildProfitQuery(AppUtils.joinItemNames2(session, company.getUserId()));
    }

    @Override
    protected Integer getHeaderArrayId() {
        return R.array.sort_rpt_itemssold_fields;
    }

    @Override
    protected int[] getViewIds() {
        // Returns null, so this report supplies no view ids to the base class.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base class handles the result first, then handleResult processes the same request
        // and result codes.
        handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView, because an activity's theme must be in
        // place before its views are inflated.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        // Cost and profit columns are only shown on the default device
        if (SyncDeviceMatcher.isDefaultDevice(this)) {
            // Only the default device turns cost and profit columns on.
            syncEnabled = true;
        } else {
            // The result of isSpecialDevice is not used; syncEnabled ends up false on this branch
            // whatever the call returns.
            SyncDeviceMatcher.isSpecialDevice(this);
            syncEnabled = false;
        }

        // syncEnabled is already fixed here, before initialize and loadReport, so any report built
        // from this point on sees its final value.
        setContentView(getLayoutId());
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
        // saveState adds this activity's state after the base class has written its own into
        // outState.
        saveState(outState);
    }
}
