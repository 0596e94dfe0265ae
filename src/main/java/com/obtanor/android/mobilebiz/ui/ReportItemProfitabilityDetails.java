/*
 * Builds a detailed item profitability report, with one row per sale line joined to item,
 * transaction, customer and project data, and writes it as CSV, as an Excel sheet or as HTML. Each
 * of the three writers opens two cursors from the session with the same TransactionFilter and user
 * id: a line-level cursor for the rows and a summary cursor for the totals. Each writer registers
 * the same column keys in two passes. The first pass is for the header and rows, and the second
 * ties the numeric columns to their summary columns. Both passes end with the five groups of
 * company-defined fields. The canViewCost flag, set in onCreate before the first loadReport,
 * decides in all three writers whether the cost and profit columns are included.
 * getDefaultCriteria joins the custom field names into the default query criteria.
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

/**
 * A report activity that reuses the grid behaviour of ReportBaseGridActivity and supplies only the
 * export writers, the default criteria and a few resource ids. Most lifecycle hooks forward to the
 * base class.
 */
public class ReportItemProfitabilityDetails extends ReportBaseGridActivity {

	/**
	 * Set once in onCreate from the device check and read by every writer to decide the cost and
	 * profit columns. It is assigned before loadReport, so the first render already sees the final
	 * value.
	 */
	private boolean canViewCost;

	/**
	 * Writes the report as CSV and returns false only when an IOException is caught. The header
	 * and line rows are written from the line cursor first. A second column list is then
	 * registered and the summary rows are written from the alternate cursor.
	 */
	@Override
	protected boolean writeCsv(String reportText, String reportTitle, boolean useAmountFormat){
		// Kept null until the constructor succeeds, so the finally block can skip closeWriter when
		// construction itself threw.
		CsvExporter exporter = null;
		boolean ok = true;

		// The base field is cast because this report needs the transaction filter type. A filter
		// of any other class would throw ClassCastException here.
		TransactionFilter filter = (TransactionFilter)this.filter;
		// Both queries take the same filter and user id, so the detail rows and the summary rows
		// are built from the same criteria.
		Cursor salesItemsCursor = session.queryItemLines(filter, company.getUserId());
		Cursor profitSummaryCursor = session.queryItemSummary(filter, company.getUserId());

		try {
			exporter = new CsvExporter(this, company, salesItemsCursor, profitSummaryCursor, reportText, reportTitle);

			// When useAmountFormat is false, numberFormat is not touched and the exporter keeps
			// whatever format it already holds.
			if (useAmountFormat) exporter.numberFormat = this.amountFormat;

            // The summary cursor is already given to the constructor. setAltCursor names it again
            // as the source that writeAltCursorRows reads from at the end.
            exporter.setAltCursor(profitSummaryCursor);

			// The order of these addColumn calls is the CSV column order. The key must match a
			// column name in the line cursor. The third argument is a type code that is passed
			// through unchanged.
			exporter.addColumn("item_id", getString(R.string.rpt_item_id_col), 1);
			exporter.addColumn("item_name", getString(R.string.rpt_item_col), 1);
			exporter.addColumn("item_onhand", getString(R.string.rpt_stock_qty_col), 1);
			exporter.addColumn("item_availableqty", getString(R.string.rpt_available_qty_col), 1);
			exporter.addColumn("item_barcode", getString(R.string.rpt_barcode_col), 1);
			exporter.addColumn("item_category", getString(R.string.rpt_category_col), 1);
			exporter.addColumn("item_type", getString(R.string.rpt_type_col), 1);
			exporter.addColumn("item_taxable", getString(R.string.rpt_taxable_col), 1);
			exporter.addColumn("item_description", getString(R.string.rpt_item_desc_col), 1);
			exporter.addColumn("item_price", getString(R.string.rpt_current_unit_price_col), 7);
			exporter.addColumn("line_lineno", getString(R.string.rpt_line_no_col), 1);
			exporter.addColumn("line_quantity", getString(R.string.rpt_quantity_col), 7);
			exporter.addColumn("line_rate", getString(R.string.rpt_average_price_col), 7);
			exporter.addColumn("line_taxamt", getString(R.string.rpt_tax_col), 7);
			exporter.addColumn("line_discount", getString(R.string.rpt_discount_col), 7);
			exporter.addColumn("line_amount", getString(R.string.rpt_sold_col), 7);
			// The cost and profit columns take canViewCost as a fourth argument, so the same flag
			// set in onCreate controls them here and in the literal pass below.
			exporter.addColumn("line_cost", getString(R.string.rpt_cost_col), 7, canViewCost);
			exporter.addColumn("line_profit", getString(R.string.rpt_profit_col), 7, canViewCost);
			exporter.addColumn("line_grossamt", getString(R.string.rpt_amount_col), 7);

			// Transaction-level values repeat on every line of the same sale, because the cursor
			// is one row per line.
			exporter.addColumn("tnx_id", getString(R.string.rpt_sale_id_col), 1);
			exporter.addColumn("tnx_tranid", getString(R.string.rpt_sale_no_col), 1);
			exporter.addColumn("tnx_date", getString(R.string.rpt_sale_date_col), 2);
			exporter.addColumn("tnx_duedate", getString(R.string.rpt_sale_due_date_col), 2);
			exporter.addColumn("tnx_status", getString(R.string.rpt_status_col), 1);
			exporter.addColumn("tnx_memo", getString(R.string.rpt_sale_memo_col), 1);
			exporter.addColumn("tnx_termdays", getString(R.string.rpt_terms_col), 1);
			exporter.addColumn("tnx_billaddress", getString(R.string.rpt_bill_to_col), 1);
			exporter.addColumn("tnx_shipaddress", getString(R.string.rpt_ship_to_col), 1);
			exporter.addColumn("tnx_processed", getString(R.string.rpt_processed_col), 3);
			exporter.addColumn("tnx_createdfrom", getString(R.string.rpt_created_from_col), 1);
			exporter.addColumn("tnx_amount", getString(R.string.rpt_total_amt_col), 7);
			exporter.addColumn("tnx_taxamt", getString(R.string.rpt_total_tax_col), 7);
			exporter.addColumn("tnx_discount", getString(R.string.rpt_total_discount_col), 7);

			exporter.addColumn("cust_id", getString(R.string.rpt_customer_id_col), 1);
			exporter.addColumn("cust_name", getString(R.string.rpt_customer_col), 1);
			exporter.addColumn("cust_email", getString(R.string.rpt_email_col), 1);
			exporter.addColumn("cust_phone", getString(R.string.rpt_phone_col), 1);
			exporter.addColumn("cust_taxable", getString(R.string.rpt_customer_taxable_col), 3);
			exporter.addColumn("cust_billto", getString(R.string.rpt_customer_address_col), 1);

			exporter.addColumn("pr_id", getString(R.string.rpt_project_id_col), 1);
			exporter.addColumn("pr_name", getString(R.string.rpt_project_col), 1);
			exporter.addColumn("pr_desc", getString(R.string.rpt_project_desc_col), 1);
			exporter.addColumn("pr_billto", getString(R.string.rpt_project_bill_to_col), 1);
			exporter.addColumn("pr_shipto", getString(R.string.rpt_project_ship_to_col), 1);
			exporter.addColumn("pr_contact", getString(R.string.rpt_contact_col), 1);
			exporter.addColumn("pr_phone", getString(R.string.rpt_contact_phone_col), 1);
			exporter.addColumn("pr_email", getString(R.string.rpt_contact_email_col), 1);
			exporter.addColumn("pr_statusname", getString(R.string.rpt_project_status_col), 1);
			exporter.addColumn("pr_startdate", getString(R.string.rpt_project_start_col), 2);
			exporter.addColumn("pr_enddate", getString(R.string.rpt_project_end_col), 2);

			// user-defined fields, each group keyed by its own prefix
			ArrayList<OptionItem> itemFields = session.listItems(company.getUserId());
			for (OptionItem optionItem : itemFields) {
				// The column key is the group prefix plus the field label, getCode supplies the
				// header text and getPosition fills the type slot. For example, if
				// getItemFieldPrefix returned "ci_" and the label were "color", the key would be
				// "ci_color".
				exporter.addColumn(getItemFieldPrefix() + optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
			}
			// The list from listClosedTransactions is paired with the line-field prefix. Its keys
			// therefore land in the line group whatever the method name suggests.
			ArrayList<OptionItem> lineFields = session.listClosedTransactions(company.getUserId());
			for (OptionItem optionItem : lineFields) {
				exporter.addColumn(getLineFieldPrefix() + optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
			}
			ArrayList<OptionItem> transactionFields = session.listPendingTransactions(company.getUserId());
			for (OptionItem optionItem : transactionFields) {
				exporter.addColumn(getTransactionFieldPrefix() + optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
			}
			ArrayList<OptionItem> customerFields = session.listCustomersAndVendors(company.getUserId());
			for (OptionItem optionItem : customerFields) {
				exporter.addColumn(getCustomerFieldPrefix() + optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
			}
			ArrayList<OptionItem> projectFields = session.listProjects(company.getUserId());
			for (OptionItem optionItem : projectFields) {
				exporter.addColumn(getProjectFieldPrefix() + optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
			}

			// The header row and all line rows must be written before the literal columns are
			// added, because the exporter's column set changes from here on.
			exporter.writeHeaderRow();
			exporter.writeCursorRows();

			// Second pass for the summary rows. Single-argument columns repeat a key without a
			// summary source. The three-argument form maps a detail key to a summary-cursor column
			// and a type code.
			exporter.addLiteralColumn("item_id");
			exporter.addLiteralColumn("item_name");
            // For example, the on-hand stock column is filled from item_onhand_total in the
            // summary cursor rather than from the line data.
            exporter.addLiteralColumn("item_onhand", "item_onhand_total", 1);
			exporter.addLiteralColumn("item_availableqty", "item_availableqty_total", 1);
			exporter.addLiteralColumn("item_barcode");
			exporter.addLiteralColumn("item_category");
			exporter.addLiteralColumn("item_type");
			exporter.addLiteralColumn("item_taxable");
			exporter.addLiteralColumn("item_description");
			exporter.addLiteralColumn("item_price");
			exporter.addLiteralColumn("line_lineno");
			exporter.addLiteralColumn("line_quantity", "line_quantity_total", 7);
			exporter.addLiteralColumn("line_taxamt", "line_taxamt_total", 7);
			exporter.addLiteralColumn("line_amount", "line_amount_total", 7);
			// Cost and profit totals carry the same canViewCost flag as their header columns, so
			// the totals follow the same switch as the header.
			exporter.addLiteralColumn("line_cost", "line_cost_total", 7, canViewCost);
			exporter.addLiteralColumn("line_profit", "line_profit_total", 7, canViewCost);
			// line_rate is the one pair whose summary column ends in _ave instead of _total.
			exporter.addLiteralColumn("line_rate", "line_rate_ave", 7);
			exporter.addLiteralColumn("line_discount", "line_discount_total", 7);
			exporter.addLiteralColumn("line_grossamt", "line_grossamt_total", 7);
			exporter.addLiteralColumn("tnx_id");
			exporter.addLiteralColumn("tnx_tranid");
			exporter.addLiteralColumn("tnx_date");
			exporter.addLiteralColumn("tnx_duedate");
			exporter.addLiteralColumn("tnx_status");
			exporter.addLiteralColumn("tnx_memo");
			exporter.addLiteralColumn("tnx_termdays");
			exporter.addLiteralColumn("tnx_billaddress");
			exporter.addLiteralColumn("tnx_shipaddress");
			exporter.addLiteralColumn("tnx_processed");
			exporter.addLiteralColumn("tnx_createdfrom");
			exporter.addLiteralColumn("tnx_amount");
			exporter.addLiteralColumn("tnx_taxamt");
			exporter.addLiteralColumn("tnx_discount");
			exporter.addLiteralColumn("cust_id");
			exporter.addLiteralColumn("cust_name");
			exporter.addLiteralColumn("cust_email");
			exporter.addLiteralColumn("cust_phone");
			exporter.addLiteralColumn("cust_taxable");
			exporter.addLiteralColumn("cust_billto");
			exporter.addLiteralColumn("pr_id");
			exporter.addLiteralColumn("pr_name");
			exporter.addLiteralColumn("pr_desc");
			exporter.addLiteralColumn("pr_billto");
			exporter.addLiteralColumn("pr_shipto");
			exporter.addLiteralColumn("pr_contact");
			exporter.addLiteralColumn("pr_phone");
			exporter.addLiteralColumn("pr_email");
			exporter.addLiteralColumn("pr_statusname");
			exporter.addLiteralColumn("pr_startdate");
			exporter.addLiteralColumn("pr_enddate");

			// Custom fields get only a plain literal column, with no summary mapping, in the same
			// group order as in the header pass.
			for (OptionItem optionItem : itemFields) {
				exporter.addLiteralColumn(getItemFieldPrefix() + optionItem.getLabel());
			}
			for (OptionItem optionItem : lineFields) {
				exporter.addLiteralColumn(getLineFieldPrefix() + optionItem.getLabel());
			}
			for (OptionItem optionItem : transactionFields) {
				exporter.addLiteralColumn(getTransactionFieldPrefix() + optionItem.getLabel());
			}
			for (OptionItem optionItem : customerFields) {
				exporter.addLiteralColumn(getCustomerFieldPrefix() + optionItem.getLabel());
			}
			for (OptionItem optionItem : projectFields) {
				exporter.addLiteralColumn(getProjectFieldPrefix() + optionItem.getLabel());
			}

			// Reads the summary cursor given through setAltCursor and writes its rows with the
			// literal column set registered above.
			exporter.writeAltCursorRows();

		} catch (IOException e) {
			// A failure at any step, from construction to the summary rows, ends up here, and the
			// method reports it by returning false.
			ok = false;
			e.printStackTrace();
			Log.e("ReportItemProfitabilityDetails", "Failed to create the csv file. Reason: " + e.getMessage());
		} finally {
			// Runs on both the success path and the IOException path, so the writer is closed
			// before the cursors are.
			if(exporter != null) exporter.closeWriter();
		}

		// The cursors are closed after the try block, once the exporter no longer reads from them.
		salesItemsCursor.close();
		profitSummaryCursor.close();

		return ok;
	}
	
	/**
	 * Writes the report to an Excel workbook at localFileName and returns false when jxl or file
	 * IO throws. The columns are registered in two passes like the CSV writer. Then the data rows,
	 * headers, table rows, title rows and column sizing are written in that order.
	 */
	@Override
	protected boolean writeExcel(String localFileName,String reportTitle, boolean useAmountFormat){
		boolean ok = true;
		
		// Same cast and same two queries as the CSV writer, so the three formats start from
		// identical data.
		TransactionFilter filter = (TransactionFilter)this.filter;
		Cursor salesItemsCursor = session.queryItemLines(filter, company.getUserId());
		Cursor profitSummaryCursor = session.queryItemSummary(filter, company.getUserId());
		
		try {
			// Two titles reach the builder: getReportTitle() from the activity and the reportTitle
			// argument from the caller.
			String title = getReportTitle();
			File savefile = new File(localFileName);
			ExcelReportBuilder builder = new ExcelReportBuilder(savefile, title, salesItemsCursor, profitSummaryCursor, reportTitle, company);
			// The builder gets this activity as its context field directly instead of through the
			// constructor.
			builder.context = this;
			
			// decimalFormat stays at the builder's own value unless the caller asked for the
			// amount format.
			if(useAmountFormat) builder.decimalFormat = amountFormat;

            // Like the CSV writer, the summary cursor goes to the constructor and is also set as
            // the secondary cursor.
            builder.setSecondaryCursor(profitSummaryCursor);

			builder.addSheetColumn("item_id", getString(R.string.rpt_item_id_col), 1);
			builder.addSheetColumn("item_name", getString(R.string.rpt_item_col), 1);
			// The two stock quantity columns use type code 6 here, while the CSV writer passes 1
			// for them. Each format's codes are independent, so changing one writer does not
			// change the others.
			builder.addSheetColumn("item_onhand", getString(R.string.rpt_stock_qty_col), 6);
			builder.addSheetColumn("item_availableqty", getString(R.string.rpt_available_qty_col), 6);
			builder.addSheetColumn("item_barcode", getString(R.string.rpt_barcode_col), 1);
			builder.addSheetColumn("item_category", getString(R.string.rpt_category_col), 1);
			builder.addSheetColumn("item_type", getString(R.string.rpt_type_col), 1);
			builder.addSheetColumn("item_taxable", getString(R.string.rpt_taxable_col), 1);
			builder.addSheetColumn("item_description", getString(R.string.rpt_item_desc_col), 1);
			builder.addSheetColumn("item_price", getString(R.string.rpt_current_unit_price_col), 7);
			builder.addSheetColumn("line_lineno", getString(R.string.rpt_line_no_col), 1);
			builder.addSheetColumn("line_quantity", getString(R.string.rpt_quantity_col), 7);

			builder.addSheetColumn("line_rate", getString(R.string.rpt_average_price_col), 7);
			builder.addSheetColumn("line_taxamt", getString(R.string.rpt_tax_col), 7);
			builder.addSheetColumn("line_discount", getString(R.string.rpt_discount_col), 7);
			builder.addSheetColumn("line_amount", getString(R.string.rpt_sold_col), 7);
			// The If variants take canViewCost as their last argument to include or leave out the
			// cost and profit columns.
			builder.addSheetColumnIf("line_cost", getString(R.string.rpt_cost_col), 7, canViewCost);
			builder.addSheetColumnIf("line_profit", getString(R.string.rpt_profit_col), 7, canViewCost);
			builder.addSheetColumn("line_grossamt", getString(R.string.rpt_amount_col), 7);

			builder.addSheetColumn("tnx_id", getString(R.string.rpt_sale_id_col), 1);
			builder.addSheetColumn("tnx_tranid", getString(R.string.rpt_sale_no_col), 1);
			builder.addSheetColumn("tnx_date", getString(R.string.rpt_sale_date_col), 2);
			builder.addSheetColumn("tnx_duedate", getString(R.string.rpt_sale_due_date_col), 2);

			builder.addSheetColumn("tnx_status", getString(R.string.rpt_status_col), 1);
			builder.addSheetColumn("tnx_memo", getString(R.string.rpt_sale_memo_col), 1);
			builder.addSheetColumn("tnx_termdays", getString(R.string.rpt_terms_col), 1);
			builder.addSheetColumn("tnx_billaddress", getString(R.string.rpt_bill_to_col), 1);

			builder.addSheetColumn("tnx_shipaddress", getString(R.string.rpt_ship_to_col), 1);
			builder.addSheetColumn("tnx_processed", getString(R.string.rpt_processed_col), 3);
			builder.addSheetColumn("tnx_createdfrom", getString(R.string.rpt_created_from_col), 1);
			builder.addSheetColumn("tnx_amount", getString(R.string.rpt_total_amt_col), 7);
			builder.addSheetColumn("tnx_taxamt", getString(R.string.rpt_total_tax_col), 7);
			builder.addSheetColumn("tnx_discount", getString(R.string.rpt_total_discount_col), 7);

			builder.addSheetColumn("cust_id", getString(R.string.rpt_customer_id_col), 1);
			builder.addSheetColumn("cust_name", getString(R.string.rpt_customer_col), 1);
			builder.addSheetColumn("cust_email", getString(R.string.rpt_email_col), 1);
			builder.addSheetColumn("cust_phone", getString(R.string.rpt_phone_col), 1);

			builder.addSheetColumn("cust_taxable", getString(R.string.rpt_customer_taxable_col), 3);
			builder.addSheetColumn("cust_billto", getString(R.string.rpt_customer_address_col), 1);
			builder.addSheetColumn("pr_id", getString(R.string.rpt_project_id_col), 1);
			builder.addSheetColumn("pr_name", getString(R.string.rpt_project_col), 1);

			builder.addSheetColumn("pr_desc", getString(R.string.rpt_project_desc_col), 1);
			builder.addSheetColumn("pr_billto", getString(R.string.rpt_project_bill_to_col), 1);
			builder.addSheetColumn("pr_shipto", getString(R.string.rpt_project_ship_to_col), 1);
			builder.addSheetColumn("pr_contact", getString(R.string.rpt_contact_col), 1);

			builder.addSheetColumn("pr_phone", getString(R.string.rpt_contact_phone_col), 1);
			builder.addSheetColumn("pr_email", getString(R.string.rpt_contact_email_col), 1);
			builder.addSheetColumn("pr_statusname", getString(R.string.rpt_project_status_col), 1);
			builder.addSheetColumn("pr_startdate", getString(R.string.rpt_project_start_col), 2);
			builder.addSheetColumn("pr_enddate", getString(R.string.rpt_project_end_col), 2);

			// The same five custom field lists and the same key rule as the CSV writer: prefix
			// plus label as key, code as header, position as type.
			ArrayList<OptionItem> itemFields = session.listItems(company.getUserId());
			for(OptionItem optionItem:itemFields)
				builder.addSheetColumn(getItemFieldPrefix()+optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
			ArrayList<OptionItem> lineFields = session.listClosedTransactions(company.getUserId());
			for(OptionItem optionItem:lineFields)
				builder.addSheetColumn(getLineFieldPrefix()+optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
			ArrayList<OptionItem> transactionFields = session.listPendingTransactions(company.getUserId());
			for(OptionItem optionItem:transactionFields)
				builder.addSheetColumn(getTransactionFieldPrefix()+optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
			ArrayList<OptionItem> customerFields = session.listCustomersAndVendors(company.getUserId());
			for(OptionItem optionItem:customerFields)
				builder.addSheetColumn(getCustomerFieldPrefix()+optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
			ArrayList<OptionItem> projectFields = session.listProjects(company.getUserId());
			for(OptionItem optionItem:projectFields)
				builder.addSheetColumn(getProjectFieldPrefix()+optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
			
			// Text columns name only a key, while table columns pair a key with a summary-cursor
			// column and a type code. The order of the keys matches the sheet columns registered
			// above.
			builder.addTextColumn("item_id");
			builder.addTextColumn("item_name");
			// The on-hand and available quantity totals keep type code 6, matching their sheet
			// columns in this writer.
			builder.addTableColumn("item_onhand", "item_onhand_total", 6);
			builder.addTableColumn("item_availableqty", "item_availableqty_total", 6);
			builder.addTextColumn("item_barcode");
			builder.addTextColumn("item_category");
			builder.addTextColumn("item_type");
			builder.addTextColumn("item_taxable");
			builder.addTextColumn("item_description");
			builder.addTextColumn("item_price");
			builder.addTextColumn("line_lineno");
			builder.addTableColumn("line_quantity", "line_quantity_total", 7);
			builder.addTableColumn("line_taxamt", "line_taxamt_total", 7);
			builder.addTableColumn("line_amount", "line_amount_total", 7);
			// The cost and profit summary columns follow the same canViewCost switch as their
			// sheet columns.
			builder.addTableColumnIf("line_cost", "line_cost_total", 7, canViewCost);
			builder.addTableColumnIf("line_profit", "line_profit_total", 7, canViewCost);
			// The rate column takes the averaged summary value line_rate_ave, not a sum.
			builder.addTableColumn("line_rate", "line_rate_ave", 7);
			builder.addTableColumn("line_discount", "line_discount_total", 7);
			builder.addTableColumn("line_grossamt", "line_grossamt_total", 7);
			builder.addTextColumn("tnx_id");
			builder.addTextColumn("tnx_tranid");
			builder.addTextColumn("tnx_date");
			builder.addTextColumn("tnx_duedate");
			builder.addTextColumn("tnx_status");
			builder.addTextColumn("tnx_memo");
			builder.addTextColumn("tnx_termdays");
			builder.addTextColumn("tnx_billaddress");
			builder.addTextColumn("tnx_shipaddress");
			builder.addTextColumn("tnx_processed");
			builder.addTextColumn("tnx_createdfrom");
			builder.addTextColumn("tnx_amount");
			builder.addTextColumn("tnx_taxamt");
			builder.addTextColumn("tnx_discount");
			builder.addTextColumn("cust_id");
			builder.addTextColumn("cust_name");
			builder.addTextColumn("cust_email");
			builder.addTextColumn("cust_phone");
			builder.addTextColumn("cust_taxable");
			builder.addTextColumn("cust_billto");
			builder.addTextColumn("pr_id");
			builder.addTextColumn("pr_name");
			builder.addTextColumn("pr_desc");
			builder.addTextColumn("pr_billto");
			builder.addTextColumn("pr_shipto");
			builder.addTextColumn("pr_contact");
			builder.addTextColumn("pr_phone");
			builder.addTextColumn("pr_email");
			builder.addTextColumn("pr_statusname");
			builder.addTextColumn("pr_startdate");
			builder.addTextColumn("pr_enddate");

			for(OptionItem optionItem:itemFields)
				builder.addTextColumn(getItemFieldPrefix()+optionItem.getLabel());
			for(OptionItem optionItem:lineFields)
				builder.addTextColumn(getLineFieldPrefix()+optionItem.getLabel());
			for(OptionItem optionItem:transactionFields)
				builder.addTextColumn(getTransactionFieldPrefix()+optionItem.getLabel());
			for(OptionItem optionItem:customerFields)
				builder.addTextColumn(getCustomerFieldPrefix() + optionItem.getLabel());
			for(OptionItem optionItem:projectFields)
				builder.addTextColumn(getProjectFieldPrefix()+optionItem.getLabel());

			// The data rows are written before the header cells. The table rows from the secondary
			// cursor follow, so this call order is the order the builder receives the work in.
			builder.writeDataRows();
			builder.writeHeaders();
			builder.writeTableRows();

			// Both cursors are closed here, after the three row-writing calls and before the title
			// rows and column sizing. The null checks guard against a query that returned no
			// cursor.
			if(salesItemsCursor != null) salesItemsCursor.close();
			if(profitSummaryCursor != null) profitSummaryCursor.close();
			
			// The title rows are written after the data, and autoSizeColumns runs once every cell
			// exists. close() finishes the workbook.
			builder.writeTitleRows();
			builder.autoSizeColumns();
			builder.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			ok = false;
		} catch (RowsExceededException e) {
			e.printStackTrace();
			ok = false;
		} catch (WriteException e) {
			e.printStackTrace();
			ok = false;
		}
	
		// Returns true only when every step from the builder construction to close() finished
		// without one of the caught exceptions.
		return ok;
	}
	
	
	@Override
	protected String buildHtml(String reportTitle) {
        TransactionFilter filter = (TransactionFilter)this.filter;
		Cursor salesItemsCursor = session.queryItemLines(filter, company.getUserId());
		Cursor profitSummaryCursor = session.queryItemSummary(filter, company.getUserId());

		// Unlike the file writers, the HTML builder always receives amountFormat. There is no flag
		// to leave it out.
		HtmlTableBuilder builder = new HtmlTableBuilder(this, company, salesItemsCursor, amountFormat, reportTitle);
        // The summary cursor is given only through this setter, and writeTotals and the
        // totals-bearing columns use it.
        builder.setTotalsCursor(profitSummaryCursor);

		builder.addHeaderColumnTyped("item_id", getString(R.string.rpt_item_id_col), 1, 3);
        // The Full form adds two more ints and two strings, here the literal "itemtype" and the
        // key item_id. The same shape is used for tnx_tranid, cust_name and pr_name, each paired
        // with the id column of its own group.
        builder.addHeaderColumnFull("item_name", getString(R.string.rpt_item_col), 1, 3, 2, "itemtype", "item_id");
        builder.addHeaderColumnTyped("item_onhand", getString(R.string.rpt_stock_qty_col), 1, 5);
		builder.addHeaderColumnTyped("item_availableqty", getString(R.string.rpt_available_qty_col), 1, 5);
		builder.addHeaderColumn("item_barcode", getString(R.string.rpt_barcode_col), 1);
		builder.addHeaderColumn("item_category", getString(R.string.rpt_category_col), 1);
		builder.addHeaderColumn("item_type", getString(R.string.rpt_type_col), 1);
		builder.addHeaderColumn("item_taxable", getString(R.string.rpt_taxable_col), 1);
		builder.addHeaderColumn("item_description", getString(R.string.rpt_item_desc_col), 1);
        builder.addHeaderColumnTyped("item_price", getString(R.string.rpt_current_unit_price_col), 7, 5);
		builder.addHeaderColumn("line_lineno", getString(R.string.rpt_line_no_col), 1);
		builder.addHeaderColumnTyped("line_quantity", getString(R.string.rpt_quantity_col), 7, 5);

        builder.addHeaderColumnTyped("line_rate", getString(R.string.rpt_average_price_col), 7, 5);
        builder.addHeaderColumnTyped("line_taxamt", getString(R.string.rpt_tax_col), 7, 5);
        builder.addHeaderColumnTyped("line_discount", getString(R.string.rpt_discount_col), 7, 5);
        builder.addHeaderColumnTyped("line_amount", getString(R.string.rpt_sold_col), 7, 5);
        // The TypedIf variants carry canViewCost, matching the cost and profit switch in the other
        // two formats.
        builder.addHeaderColumnTypedIf("line_cost", getString(R.string.rpt_cost_col), 7, 5, canViewCost);
        builder.addHeaderColumnTypedIf("line_profit", getString(R.string.rpt_profit_col), 7, 5, canViewCost);
        builder.addHeaderColumnTyped("line_grossamt", getString(R.string.rpt_amount_col), 7, 5);

        builder.addHeaderColumn("tnx_id", getString(R.string.rpt_sale_id_col), 1);
        builder.addHeaderColumnFull("tnx_tranid", getString(R.string.rpt_sale_no_col), 1, 3, 2, "tnx_type", "tnx_id");
        builder.addHeaderColumn("tnx_date", getString(R.string.rpt_sale_date_col), 2);
		builder.addHeaderColumn("tnx_duedate", getString(R.string.rpt_sale_due_date_col), 2);
		builder.addHeaderColumn("tnx_status", getString(R.string.rpt_status_col), 1);
        builder.addHeaderColumn("tnx_memo", getString(R.string.rpt_sale_memo_col), 1);
        builder.addHeaderColumn("tnx_termdays", getString(R.string.rpt_terms_col), 1);
        builder.addHeaderColumn("tnx_billaddress", getString(R.string.rpt_bill_to_col), 1);
        builder.addHeaderColumn("tnx_shipaddress", getString(R.string.rpt_ship_to_col), 1);
		builder.addHeaderColumn("tnx_processed", getString(R.string.rpt_processed_col), 3);
		builder.addHeaderColumn("tnx_createdfrom", getString(R.string.rpt_created_from_col), 1);
		builder.addHeaderColumnTyped("tnx_amount", getString(R.string.rpt_total_amt_col), 7, 5);
		builder.addHeaderColumnTyped("tnx_taxamt", getString(R.string.rpt_total_tax_col), 7, 5);
        builder.addHeaderColumnTyped("tnx_discount", getString(R.string.rpt_total_discount_col), 7, 5);


        builder.addHeaderColumn("cust_id", getString(R.string.rpt_customer_id_col), 1);
        builder.addHeaderColumnFull("cust_name", getString(R.string.rpt_customer_col), 1, 3, 2, "customertype", "cust_id");
        builder.addHeaderColumn("cust_email", getString(R.string.rpt_email_col), 1);
        builder.addHeaderColumn("cust_phone", getString(R.string.rpt_phone_col), 1);
        builder.addHeaderColumn("cust_taxable", getString(R.string.rpt_customer_taxable_col), 3);
        builder.addHeaderColumn("cust_billto", getString(R.string.rpt_customer_address_col), 1);

        builder.addHeaderColumn("pr_id", getString(R.string.rpt_project_id_col), 1);
        builder.addHeaderColumnFull("pr_name", getString(R.string.rpt_project_col), 1, 3, 2, "projecttype","pr_id");
        builder.addHeaderColumn("pr_desc", getString(R.string.rpt_project_desc_col), 1);
        builder.addHeaderColumn("pr_billto", getString(R.string.rpt_project_bill_to_col), 1);
        builder.addHeaderColumn("pr_shipto", getString(R.string.rpt_project_ship_to_col), 1);

        builder.addHeaderColumn("pr_contact", getString(R.string.rpt_contact_col), 1);
        builder.addHeaderColumn("pr_phone", getString(R.string.rpt_contact_phone_col), 1);
        builder.addHeaderColumn("pr_email", getString(R.string.rpt_contact_email_col), 1);
        builder.addHeaderColumn("pr_statusname", getString(R.string.rpt_project_status_col), 1);
        builder.addHeaderColumn("pr_startdate", getString(R.string.rpt_project_start_col), 2);
        builder.addHeaderColumn("pr_enddate", getString(R.string.rpt_project_end_col), 2);

        // The custom field columns are added last, with the same prefix-plus-label keys as in the
        // other writers.
        ArrayList<OptionItem> itemFields = session.listItems(company.getUserId());
        for(OptionItem optionItem:itemFields)
            builder.addHeaderColumn(getItemFieldPrefix()+optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
        ArrayList<OptionItem> lineFields = session.listClosedTransactions(company.getUserId());
        for(OptionItem optionItem:lineFields)
            builder.addHeaderColumn(getLineFieldPrefix()+optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
        ArrayList<OptionItem> transactionFields = session.listPendingTransactions(company.getUserId());
        for(OptionItem optionItem:transactionFields)
            builder.addHeaderColumn(getTransactionFieldPrefix()+optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
        ArrayList<OptionItem> customerFields = session.listCustomersAndVendors(company.getUserId());
        for(OptionItem optionItem:customerFields)
            builder.addHeaderColumn(getCustomerFieldPrefix() + optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());
        ArrayList<OptionItem> projectFields = session.listProjects(company.getUserId());
        for(OptionItem optionItem:projectFields)
            builder.addHeaderColumn(getProjectFieldPrefix() + optionItem.getLabel(), optionItem.getCode(), optionItem.getPosition());

		// The header is written before any body column is registered, and the primary sort field
		// from the filter is passed with it.
		builder.writeHeader(filter.getSort1());

		// The body columns repeat the header keys in order. The typed forms add the summary-cursor
		// column and two codes, for example item_onhand with item_onhand_total.
		builder.addBodyColumn("item_id");
		builder.addBodyColumn("item_name");
        builder.addBodyColumnTyped("item_onhand", "item_onhand_total", 1, 5);
		builder.addBodyColumnTyped("item_availableqty", "item_availableqty_total", 1, 5);
		builder.addBodyColumn("item_barcode");
		builder.addBodyColumn("item_category");
		builder.addBodyColumn("item_type");
		builder.addBodyColumn("item_taxable");
		builder.addBodyColumn("item_description");
		builder.addBodyColumn("item_price");
		builder.addBodyColumn("line_lineno");
        builder.addBodyColumnTyped("line_quantity", "line_quantity_total", 7, 5);
        builder.addBodyColumnTyped("line_taxamt", "line_taxamt_total", 7, 5);
        builder.addBodyColumnTyped("line_amount", "line_amount_total", 7, 5);
        // The cost and profit body cells use the same canViewCost flag as their header cells, so
        // the flag decides both together.
        builder.addBodyColumnTypedIf("line_cost", "line_cost_total", 7, 5, canViewCost);
        builder.addBodyColumnTypedIf("line_profit", "line_profit_total", 7, 5, canViewCost);
        builder.addBodyColumnTyped("line_rate", "line_rate_ave", 7, 5);
        builder.addBodyColumnTyped("line_discount", "line_discount_total", 7, 5);
        builder.addBodyColumnTyped("line_grossamt", "line_grossamt_total", 7, 5);

        builder.addBodyColumn("tnx_id");
        builder.addBodyColumn("tnx_tranid");
		builder.addBodyColumn("tnx_date");
		builder.addBodyColumn("tnx_duedate");
		builder.addBodyColumn("tnx_status");
		builder.addBodyColumn("tnx_memo");
        builder.addBodyColumn("tnx_termdays");
        builder.addBodyColumn("tnx_billaddress");
        builder.addBodyColumn("tnx_shipaddress");
		builder.addBodyColumn("tnx_processed");
		builder.addBodyColumn("tnx_createdfrom");
		builder.addBodyColumn("tnx_amount");
		builder.addBodyColumn("tnx_taxamt");
        builder.addBodyColumn("tnx_discount");

        builder.addBodyColumn("cust_id");
        builder.addBodyColumn("cust_name");
        builder.addBodyColumn("cust_email");
        builder.addBodyColumn("cust_phone");
        builder.addBodyColumn("cust_taxable");
        builder.addBodyColumn("cust_billto");

        builder.addBodyColumn("pr_id");
        builder.addBodyColumn("pr_name");
        builder.addBodyColumn("pr_desc");
        builder.addBodyColumn("pr_billto");
        builder.addBodyColumn("pr_shipto");
        builder.addBodyColumn("pr_contact");
        builder.addBodyColumn("pr_phone");
        builder.addBodyColumn("pr_email");
        builder.addBodyColumn("pr_statusname");
        builder.addBodyColumn("pr_startdate");
        builder.addBodyColumn("pr_enddate");

        for(OptionItem optionItem:itemFields)
            builder.addBodyColumn(getItemFieldPrefix()+optionItem.getLabel());
        for(OptionItem optionItem:lineFields)
            builder.addBodyColumn(getLineFieldPrefix()+optionItem.getLabel());
        for(OptionItem optionItem:transactionFields)
            builder.addBodyColumn(getTransactionFieldPrefix()+optionItem.getLabel());
        for(OptionItem optionItem:customerFields)
            builder.addBodyColumn(getCustomerFieldPrefix() + optionItem.getLabel());
        for(OptionItem optionItem:projectFields)
            builder.addBodyColumn(getProjectFieldPrefix()+optionItem.getLabel());

        // writeTotals is called before writeBody, and "sales" is passed to writeBody as its only
        // argument.
        builder.writeTotals();
		builder.writeBody("sales");

        // The footer columns mirror the body column list key for key, including the summary
        // mappings and the cost flag.
        builder.addFooterColumn("item_id");
        builder.addFooterColumn("item_name");
        builder.addFooterColumnTyped("item_onhand", "item_onhand_total", 1, 5);
        builder.addFooterColumnTyped("item_availableqty", "item_availableqty_total", 1, 5);
        builder.addFooterColumn("item_barcode");
        builder.addFooterColumn("item_category");
        builder.addFooterColumn("item_type");
        builder.addFooterColumn("item_taxable");
        builder.addFooterColumn("item_description");
        builder.addFooterColumn("item_price");
        builder.addFooterColumn("line_lineno");
        builder.addFooterColumnTyped("line_quantity", "line_quantity_total", 7, 5);
        builder.addFooterColumnTyped("line_taxamt", "line_taxamt_total", 7, 5);
        builder.addFooterColumnTyped("line_amount", "line_amount_total", 7, 5);
        builder.addFooterColumnTypedIf("line_cost", "line_cost_total", 7, 5, canViewCost);
        builder.addFooterColumnTypedIf("line_profit", "line_profit_total", 7, 5, canViewCost);
        builder.addFooterColumnTyped("line_rate", "line_rate_ave", 7, 5);
        builder.addFooterColumnTyped("line_discount", "line_discount_total", 7, 5);
        builder.addFooterColumnTyped("line_grossamt", "line_grossamt_total", 7, 5);

        builder.addFooterColumn("tnx_id");
        builder.addFooterColumn("tnx_tranid");
        builder.addFooterColumn("tnx_date");
        builder.addFooterColumn("tnx_duedate");
        builder.addFooterColumn("tnx_status");
        builder.addFooterColumn("tnx_memo");
        builder.addFooterColumn("tnx_termdays");
        builder.addFooterColumn("tnx_billaddress");
        builder.addFooterColumn("tnx_shipaddress");
        builder.addFooterColumn("tnx_processed");
        builder.addFooterColumn("tnx_createdfrom");
        builder.addFooterColumn("tnx_amount");
        builder.addFooterColumn("tnx_taxamt");
        builder.addFooterColumn("tnx_discount");

        builder.addFooterColumn("cust_id");
        builder.addFooterColumn("cust_name");
        builder.addFooterColumn("cust_email");
        builder.addFooterColumn("cust_phone");
        builder.addFooterColumn("cust_taxable");
        builder.addFooterColumn("cust_billto");

        builder.addFooterColumn("pr_id");
        builder.addFooterColumn("pr_name");
        builder.addFooterColumn("pr_desc");
        builder.addFooterColumn("pr_billto");
        builder.addFooterColumn("pr_shipto");
        builder.addFooterColumn("pr_contact");
        builder.addFooterColumn("pr_phone");
        builder.addFooterColumn("pr_email");
        builder.addFooterColumn("pr_statusname");
        builder.addFooterColumn("pr_startdate");
        builder.addFooterColumn("pr_enddate");

        for(OptionItem optionItem:itemFields)
            builder.addFooterColumn(getItemFieldPrefix() + optionItem.getLabel());
        for(OptionItem optionItem:lineFields)
            builder.addFooterColumn(getLineFieldPrefix() + optionItem.getLabel());
        for(OptionItem optionItem:transactionFields)
            builder.addFooterColumn(getTransactionFieldPrefix() + optionItem.getLabel());
        for(OptionItem optionItem:customerFields)
            builder.addFooterColumn(getCustomerFieldPrefix() + optionItem.getLabel());
        for(OptionItem optionItem:projectFields)
            builder.addFooterColumn(getProjectFieldPrefix() + optionItem.getLabel());

        // The footer is written last, after every footer column has been registered.
        builder.writeFooter();

		// The cursors are closed only after the footer is written, because every earlier write
		// step here may still read them.
		salesItemsCursor.close();
		profitSummaryCursor.close();
		
		// The builder is serialised after the cursors are closed, so toHtml works from what the
		// builder has already stored.
		return builder.toHtml();
	}
	
	
	
	/**
	 * Joins the company's custom-field column names (item, transaction, customer, project and
	 * line fields) into one comma-separated string and hands it to
	 * AppUtils.buildSalesItemQuery.
	 */
	@Override
	protected String getDefaultCriteria() {
		// Each step appends a comma and the next part only when the text built so far is
		// non-blank, so the result never starts with a comma. For example, a blank first part and
		// "a,b" as the second give "a,b", and then "c" gives "a,b,c". Only the text built so far
		// is tested, not the part being appended.
		String sharedCsvPath = AppUtils.joinItemNames2(session, company.getUserId());
		String sharedCsvCriteria = sharedCsvPath + (AppUtils.isBlank(sharedCsvPath)? "":",") + AppUtils.buildItemNameList(session, company.getUserId());
		String tranColCriteria = sharedCsvCriteria + (AppUtils.isBlank(sharedCsvCriteria)? "":",") + AppUtils.joinRecordNames(session, company.getUserId());
		String attachZipCriteria = tranColCriteria + (AppUtils.isBlank(tranColCriteria)? "":",") + AppUtils.joinItemNames3(session, company.getUserId());
		String sharedDbPath = attachZipCriteria + (AppUtils.isBlank(attachZipCriteria)? "":",") + AppUtils.joinItemNames(session, company.getUserId());
		// The joined list becomes the single argument of buildSalesItemQuery, and its result is
		// the default criteria string.
		return AppUtils.buildSalesItemQuery(sharedDbPath);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		handleResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedState) {
        // The theme is applied before super.onCreate and setContentView, so the layout inflates
        // with it.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedState);

		// cost and profit columns are shown only when the device check passes
		boolean isDefaultDevice = SyncDeviceMatcher.isDefaultDevice(this);
		// isSpecialDevice is called only when the device is not the default one, and canViewCost
		// is taken from isDefaultDevice alone.
		if(!isDefaultDevice)
			SyncDeviceMatcher.isSpecialDevice(this);
		canViewCost = isDefaultDevice;
		
		setContentView(getLayoutId());
		
		// Runs after canViewCost is set, so the state restore and the loadReport call that follows
		// both see the final flag.
		initialize(savedState);
		
		loadReport();
	}
	
	@Override
	public void onMoreClick(View v){
		showDialog(2);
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
	protected Integer getFilterArrayId() {
		return getHeaderArrayId();
	}


	@Override
	protected Integer getHeaderArrayId() {
		return R.array.sort_rpt_itemssold_details_fields;
	}
	
	@Override
	public void onReportLink(String query, Map<Integer, String> titleMap) {
		super.onReportLink(query, titleMap);
	}

	@Override
	protected int[] getViewIds() {
		return null;
	}

	

}
