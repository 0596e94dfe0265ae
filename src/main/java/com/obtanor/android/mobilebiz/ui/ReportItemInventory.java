/*
 * Shows an item inventory report as an HTML table and exports the same columns to a CSV file or an
 * Excel sheet. buildHtml, writeCsv and writeExcel each cast filter to ItemReportFilter and open
 * two cursors with it and the user's id: one row per item from getItemsCursor, and a totals row
 * from queryItemStock. Each output then declares the fixed columns, adds one column per item
 * option field from session.listItems, writes the rows and closes both cursors. onCreate sets
 * mSynchReady, which all three outputs read to decide on the purchase price and total cost
 * columns. onCreate then stores default criteria on the saved report and loads the report.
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
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Report screen built on ReportBaseGridActivity; session, company, filter and amountFormat are not
 * declared here and come from the base class, as do initialize, loadReport, saveState and
 * handleResult.
 */
public class ReportItemInventory extends ReportBaseGridActivity {

    /**
     * Set once in onCreate and passed as the condition to every purchaseprice and stocks_totalcost
     * column call in the HTML, CSV and Excel outputs, so all three treat those two columns the
     * same way.
     */
    private boolean mSynchReady;

    //========================================================================
    private void openFilter() {

        // Store the default criteria on the saved report.
        Cursor qry = session.getReport(session.getSystemReportId(company.getUserId(), 7));
        // The update only happens when the system report lookup finds a row; with no row nothing
        // is written, but the cursor is still closed below.
        if (qry.moveToFirst()) {
            ContentValues statValues = new ContentValues();
            // The update is keyed by the _id copied from the found row, so only that saved
            // report's rpt_criteria is replaced.
            statValues.put("_id", AppUtils.getStringColumn(qry, "_id"));
            statValues.put("rpt_criteria", getDefaultCriteria());

            session.updateReport(statValues);
        }
        // Closed on both paths, since the cursor is opened whether or not a row was found.
        qry.close();
    }

    /* Overrides */
    @Override
    protected String buildHtml(String reportTitle) {
        // The cast requires the base class to hold an ItemReportFilter; any other filter type
        // throws ClassCastException here.
        ItemReportFilter rFilter = (ItemReportFilter)filter;

        // Show the report list.
        Cursor c = session.getItemsCursor(rFilter,
                                                    company.getUserId());
        // A second query with the same filter feeds the totals, handed to the builder through
        // setTotalsCursor and written by writeTotals below.
        Cursor totalC = session.queryItemStock(rFilter,
                company.getUserId());

        // The first header column is the only one given extra arguments, naming itemtypename and
        // item_id besides itemid; the other fixed columns pass a field, a title and a type code.
        HtmlTableBuilder builder = new HtmlTableBuilder(this, company, c, amountFormat, reportTitle);
        builder.setTotalsCursor(totalC);

        // Pass in the column header.
        builder.addHeaderColumnFull("itemid"
                , getString(R.string.rpt_item_name_col)
                , 1
                , 3
                , 2
                , "itemtypename"
                , "item_id");
        builder.addHeaderColumn("description"
                , getString(R.string.rpt_description_col)
                , 1);
        builder.addHeaderColumn("barcode"
                , getString(R.string.rpt_barcode_col)
                , 1);
        builder.addHeaderColumn("categoryname"
                , getString(R.string.rpt_category_col)
                , 1);

        // Quantity columns use the code pair 6 and 5, and money columns 7 and 5; the same pairs
        // are repeated for the matching body and footer columns below.
        builder.addHeaderColumnTyped("onhand"
                , getString(R.string.rpt_stock_qty_col)
                , 6
                , 5);
        builder.addHeaderColumnTyped("availableqty"
                , getString(R.string.rpt_available_qty_col)
                , 6
                , 5);

        // With mSynchReady false, the cost header columns get a false condition here, as do the
        // matching body and footer columns.
        builder.addHeaderColumnTypedIf("purchaseprice"
                , getString(R.string.rpt_cost_col)
                , 7
                , 5
                , mSynchReady);

        builder.addHeaderColumnTypedIf("stocks_totalcost"
                , getString(R.string.rpt_stocks_total_cost_col)
                , 7
                , 5
                , mSynchReady);

        builder.addHeaderColumnTyped("retailprice"
                , getString(R.string.rpt_sale_price_col)
                , 7
                , 5);
        builder.addHeaderColumnTyped("stocks_totalprice"
                , getString(R.string.rpt_stocks_total_value_col)
                , 7
                , 5);

        // Pricing unit.
        builder.addHeaderColumn("pricingunit"
                , getString(R.string.rpt_price_unit_col)
                , 1);

        // Taxable.
        builder.addHeaderColumn("istaxable"
                , getString(R.string.rpt_taxable_col)
                , 3);

        // Tax Code.
        builder.addHeaderColumn("taxcodename"
                , getString(R.string.rpt_tax_code_col)
                , 1);

        // Grouping option fields.
        ArrayList<OptionItem> optionItems = session.listItems(company.getUserId());
        // Option fields come after the fixed columns, keyed by getItemPrefix() plus the label; the
        // same optionItems list is walked again for the body and the footer, so their columns come
        // in the same order.
        for(OptionItem optionItem : optionItems) {
            builder.addHeaderColumn(getItemPrefix() + optionItem.getLabel()
                , optionItem.getCode()
                , optionItem.getPosition());
        }

        // Set up the select orders.
        builder.writeHeader(filter.getSort1());

        // Body columns are declared in the same order and under the same mSynchReady conditions as
        // the header columns above.
        builder.addBodyColumn("itemid");
        builder.addBodyColumn("description");
        builder.addBodyColumn("barcode");
        builder.addBodyColumn("categoryname");
        builder.addBodyColumnTyped("onhand"
            , "onhand"
            , 6
            , 5);
        builder.addBodyColumnTyped("availableqty"
            , "availableqty"
            , 6
            , 5);
        // purchaseprice and retailprice use the plain body call, while the total columns use the
        // typed call with their code pairs.
        builder.addBodyColumnIf("purchaseprice", mSynchReady);

        builder.addBodyColumnTypedIf("stocks_totalcost"
                , "stocks_totalcost"
                , 7
                , 5
                , mSynchReady);
        builder.addBodyColumn("retailprice");

        builder.addBodyColumnTyped("stocks_totalprice"
            , "stocks_totalprice"
            , 7
            , 5);

        builder.addBodyColumn("pricingunit");
        builder.addBodyColumn("istaxable");
        builder.addBodyColumn("taxcodename");

        // Grouping option fields.
        for(OptionItem optionItem : optionItems) {
            builder.addBodyColumn(getItemPrefix() + optionItem.getLabel());
        }

        // Calc totals here.
        builder.writeTotals();

        // Write the body.
        builder.writeDefaultBody();

        // Footer columns.
        builder.addFooterColumn("itemid");
        // The footer repeats the column list a third time, after writeTotals and writeDefaultBody
        // have run.
        builder.addFooterColumn("description");
        builder.addFooterColumn("barcode");
        builder.addFooterColumn("categoryname");
        builder.addFooterColumnTyped("onhand"
            , "onhand"
            , 6
            , 5);
        builder.addFooterColumnTyped("availableqty"
            , "availableqty"
            , 6
            , 5);
        builder.addFooterColumnIf("purchaseprice", mSynchReady);
        builder.addFooterColumnTypedIf("stocks_totalcost"
                , "stocks_totalcost"
                , 7
                , 5
                , mSynchReady);

        builder.addFooterColumn("retailprice");
        builder.addFooterColumnTyped("stocks_totalprice"
            , "stocks_totalprice"
            , 7
            , 5);
        builder.addFooterColumn("pricingunit");
        builder.addFooterColumn("istaxable");
        builder.addFooterColumn("taxcodename");

        // Grouping option fields.
        for(OptionItem optionItem : optionItems) {
            builder.addFooterColumn(getItemPrefix() + optionItem.getLabel());
        }

        // Footer.
        builder.writeFooter();

        // Both cursors are closed only after writeFooter; toHtml is called once they are closed.
        if (c != null) c.close();
        if (totalC != null) totalC.close();

        return builder.toHtml();
    }

    @Override
    protected int[] getViewIds() {
        // Returns a one-element array holding only R.id.filter_type_block.
        int[] viewIds = {R.id.filter_type_block};
        return viewIds;
    }

    @Override
    protected Integer getHeaderArrayId() {
        // This sort field array serves as the header array and, through getFilterArrayId, as the
        // filter array too.
        return R.array.sort_rpt_iteminventory_fields;
    }

    @Override
    protected Integer getFilterArrayId() {
        return getHeaderArrayId();
    }

    /**
     * The criteria are built from the item names that AppUtils.joinItemNames2 joins for this user,
     * so they follow the user's current item fields; openFilter stores this value on the saved
     * report.
     */
    @Override
    protected String getDefaultCriteria() {
        // The default criteria show the company's item custom-field columns.
        String path = AppUtils.joinItemNames2(session, company.getUserId());
        return AppUtils.buildInventoryQuery(path);
    }

    /* Lifecycle */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set the theme.
        Screens.applyThemeFromPreferences(this);

        super.onCreate(savedInstanceState);

        // Starts false and becomes true only when isDefaultDevice returns true; the
        // isSpecialDevice call in the other branch does not change mSynchReady.
        mSynchReady = false;

        if (SyncDeviceMatcher.isDefaultDevice(this)) {
            mSynchReady = true;
        }
        else {
            SyncDeviceMatcher.isSpecialDevice(this);
        }

        // The layout is set and initialize runs before openFilter and loadReport, and mSynchReady
        // is already decided by then.
        setContentView(getLayoutId());

        // Finish the initialization.
        initialize(savedInstanceState);

        // openFilter runs on every creation, including re-creation from a saved state, so the
        // saved report's criteria are reset to the defaults before each load.
        openFilter();
        loadReport();
    }

    /* Menu */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Adds no menu handling of its own; every item goes to the base class.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The base state is saved first, then saveState adds the report's own values to the same
        // bundle.
        super.onSaveInstanceState(outState);

        saveState(outState);
    }

    /**
     * Returns false only when an IOException is thrown while writing; the writer is closed in the
     * finally block whenever the exporter was built, and both cursors are closed after that.
     */
    @Override
    protected boolean writeCsv(String path, String saveTitle, boolean isAmount) {
        CsvExporter exporter = null;
        boolean success = true;

        // Same cast as in buildHtml, with the same ClassCastException if the filter has another
        // type.
        ItemReportFilter rFilter = (ItemReportFilter)filter;

        // Show the report list.
        Cursor cursor = session.getItemsCursor(rFilter,
                company.getUserId());
        Cursor altCursor = session.queryItemStock(rFilter,
                company.getUserId());

        try {
            // The exporter's second cursor argument is null; the totals come from altCursor, set
            // just below and written last by writeAltCursorRows.
            exporter = new CsvExporter(this, company, cursor, null, path, saveTitle);

            // Set custom formats for amounts.
            if (isAmount) exporter.numberFormat = amountFormat;

            // The amount format replaces the exporter's numberFormat only when isAmount is true;
            // otherwise the exporter keeps its own.
            exporter.setAltCursor(altCursor);

            // Pass in the column header.
            exporter.addColumn("itemid", getString(R.string.rpt_item_name_col), 1);
            exporter.addColumn("description", getString(R.string.rpt_description_col), 1);
            exporter.addColumn("barcode", getString(R.string.rpt_barcode_col), 1);
            exporter.addColumn("categoryname", getString(R.string.rpt_category_col), 1);

            exporter.addColumn("onhand", getString(R.string.rpt_stock_qty_col), 6);
            exporter.addColumn("availableqty", getString(R.string.rpt_available_qty_col), 6);

            // The cost columns take mSynchReady as a fourth argument, matching the HTML report.
            exporter.addColumn("purchaseprice", getString(R.string.rpt_cost_col), 7, mSynchReady);
            exporter.addColumn("stocks_totalcost", getString(R.string.rpt_stocks_total_cost_col), 7, mSynchReady);

            exporter.addColumn("retailprice", getString(R.string.rpt_sale_price_col), 7);
            exporter.addColumn("stocks_totalprice", getString(R.string.rpt_stocks_total_value_col), 7);

            // Pricing unit.
            exporter.addColumn("pricingunit", getString(R.string.rpt_price_unit_col), 1);

            // Taxable.
            exporter.addColumn("istaxable", getString(R.string.rpt_taxable_col), 3);

            // Tax Code.
            exporter.addColumn("taxcodename", getString(R.string.rpt_tax_code_col), 1);

            // Grouping option fields.
            ArrayList<OptionItem> optionItems = session.listItems(company.getUserId());
            // Option field columns follow the fixed ones in listItems order, and the same list is
            // walked again for the totals row.
            for(OptionItem optionItem : optionItems) {
                exporter.addColumn(getItemPrefix() + optionItem.getLabel()
                    , optionItem.getCode()
                    , optionItem.getPosition());
            }

            // Write the header.
            exporter.writeHeaderRow();

            // Write the body.
            exporter.writeCursorRows();

            // Column totals.
            exporter.addLiteralColumn("itemid");
            // Literal columns describe the totals row in the header order; text columns pass only
            // a field, while numeric columns repeat the field and their type code.
            exporter.addLiteralColumn("description");
            exporter.addLiteralColumn("barcode");
            exporter.addLiteralColumn("categoryname");
            exporter.addLiteralColumn("onhand", "onhand", 6);
            exporter.addLiteralColumn("availableqty", "availableqty", 6);

            exporter.addLiteralColumn("purchaseprice", mSynchReady);
            exporter.addLiteralColumn("stocks_totalcost", "stocks_totalcost", 7, mSynchReady);

            exporter.addLiteralColumn("retailprice");
            exporter.addLiteralColumn("stocks_totalprice", "stocks_totalprice", 7);

            exporter.addLiteralColumn("pricingunit");
            exporter.addLiteralColumn("istaxable");
            exporter.addLiteralColumn("taxcodename");

            // Grouping option fields.
            for(OptionItem optionItem : optionItems) {
                exporter.addLiteralColumn(getItemPrefix() + optionItem.getLabel());
            }

            // Write out the totals.
            exporter.writeAltCursorRows();

        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e("ReportItemInventory", "Failed to create the csv file. Reason: " + ex.getMessage());
            success = false;
        } finally {
            // Runs after both success and an IOException, as long as the constructor returned.
            if (exporter != null) exporter.closeWriter();
        }

        // The cursors are closed only after the writer is closed.
        if (cursor != null) cursor.close();
        if (altCursor != null) altCursor.close();

        return success;
    }

    /**
     * Returns false on an IOException, RowsExceededException or WriteException from jxl, and true
     * otherwise.
     */
    @Override
    protected boolean writeExcel(String path, String saveTitle, boolean isAmount) {
        ItemReportFilter rFilter = (ItemReportFilter)filter;

        // Show the report list.
        Cursor cursor = session.getItemsCursor(rFilter,
                company.getUserId());
        Cursor altCursor = session.queryItemStock(rFilter,
                company.getUserId());

        try {
            // The sheet is named after the report title, and the file is created at the given
            // path.
            String tableSheetName = getReportTitle();
            File excelFile = new File(path);

            ExcelReportBuilder builder = new ExcelReportBuilder(excelFile
                    , tableSheetName
                    , cursor
                    , altCursor
                    , saveTitle
                    , company);
            // context is assigned as a field after construction, not passed to the constructor.
            builder.context = this;

            // Set custom formats for amounts.
            if (isAmount) builder.decimalFormat = amountFormat;

            // altCursor is passed to the constructor and also set again as the secondary cursor.
            builder.setSecondaryCursor(altCursor);

            // Pass in the column header.
            builder.addSheetColumn("itemid", getString(R.string.rpt_item_name_col), 1);
            builder.addSheetColumn("description", getString(R.string.rpt_description_col), 1);
            builder.addSheetColumn("barcode", getString(R.string.rpt_barcode_col), 1);
            builder.addSheetColumn("categoryname", getString(R.string.rpt_category_col), 1);

            builder.addSheetColumn("onhand", getString(R.string.rpt_stock_qty_col), 6);
            builder.addSheetColumn("availableqty", getString(R.string.rpt_available_qty_col), 6);

            // Both cost sheet columns depend on mSynchReady, as in the other two outputs.
            builder.addSheetColumnIf("purchaseprice", getString(R.string.rpt_cost_col), 7, mSynchReady);
            builder.addSheetColumnIf("stocks_totalcost", getString(R.string.rpt_stocks_total_cost_col), 7, mSynchReady);

            builder.addSheetColumn("retailprice", getString(R.string.rpt_sale_price_col), 7);
            builder.addSheetColumn("stocks_totalprice", getString(R.string.rpt_stocks_total_value_col), 7);

            // Pricing unit.
            builder.addSheetColumn("pricingunit", getString(R.string.rpt_price_unit_col), 1);

            // Taxable.
            builder.addSheetColumn("istaxable", getString(R.string.rpt_taxable_col), 3);

            // Tax Code.
            builder.addSheetColumn("taxcodename", getString(R.string.rpt_tax_code_col), 1);

            // Grouping option fields.
            ArrayList<OptionItem> optionItems = session.listItems(company.getUserId());
            for(OptionItem optionItem : optionItems) {
                builder.addSheetColumn(getItemPrefix() + optionItem.getLabel()
                    , optionItem.getCode()
                    , optionItem.getPosition());
            }


            // Table columns.
            builder.addTextColumn("itemid");
            builder.addTextColumn("description");
            builder.addTextColumn("barcode");
            builder.addTextColumn("categoryname");

            // Sheet columns above set titles and type codes; these calls give the body layout,
            // with addTableColumn for the quantities and totals and addTextColumn for the rest,
            // purchaseprice and retailprice included.
            builder.addTableColumn("onhand", "onhand", 6);
            builder.addTableColumn("availableqty", "availableqty", 6);

            builder.addTextColumnIf("purchaseprice", mSynchReady);
            builder.addTableColumnIf("stocks_totalcost", "stocks_totalcost", 7, mSynchReady);

            builder.addTextColumn("retailprice");
            builder.addTableColumn("stocks_totalprice", "stocks_totalprice", 7);

            builder.addTextColumn("pricingunit");
            builder.addTextColumn("istaxable");
            builder.addTextColumn("taxcodename");

            // Grouping option fields.
            for(OptionItem optionItem : optionItems) {
                builder.addTextColumn(getItemPrefix() + optionItem.getLabel());
            }

            // Write the body.
            builder.writeDataRows();

            // Steps run in this order: data rows, headers and table rows, closing the cursors,
            // auto-sizing, title rows, then close; the steps after the cursor close run with both
            // cursors closed.
            builder.writeHeaders();
            builder.writeTableRows();

            // Cleanup
            if (cursor != null) cursor.close();
            if (altCursor != null) altCursor.close();

            builder.autoSizeColumns();

            builder.writeTitleRows();

            // close runs only on the success path.
            builder.close();

        } catch (IOException ex) {
            ex.printStackTrace();

            // Each caught exception type is printed and turned into a false return.
            return false;
        } catch (RowsExceededException ex) {
            ex.printStackTrace();

            return false;
        } catch (WriteException ex) {
            ex.printStackTrace();

            return false;
        }

        return true;
    }

    /** General Events */
    @Override
    public void onBackPressed() {
        // No extra back handling; the base class decides what back does.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The base class sees the result first, then handleResult processes it.
        handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onMoreClick(View view) {
        // Opens the managed dialog with id 2 through Activity.showDialog; what that id builds is
        // set by the activity's onCreateDialog, not here.
        showDialog(2);
    }

    @Override
    public void onReportLink(String attributeText, Map<Integer, String> fieldMap) {
        // Links are passed to the base class unchanged.
        super.onReportLink(attributeText, fieldMap);
    }

}
