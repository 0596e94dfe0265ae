/*
 * Builds a customer payment register from two cursors fetched with the same TransactionFilter and
 * user id: one row per payment from getCustomerPayments, and totals from sumCustomerPayments.
 * Seven fixed columns, plus one column per OptionItem from listPendingTransactions, feed three
 * outputs: HTML, CSV and Excel. Each output fetches its own pair of cursors, declares its columns,
 * writes the payment rows and then writes the totals. The lifecycle and menu handlers pass work to
 * the base grid activity.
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

import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ReportPaymentRegister extends ReportBaseGridActivity {

	@Override
	protected Integer getFilterArrayId() {
		// Filtering offers the same field list as the sort header, so both menus stay in step.
		return getHeaderArrayId();
	}

	@Override
	protected Integer getHeaderArrayId() {
		return R.array.sort_rpt_customerpayment_fields;
	}

	@Override
	protected int[] getViewIds() {
		return new int[] {
				R.id.filter_duedate_block };
	}

	@Override
	protected String getDefaultCriteria() {
		// The criteria are built in two steps: a user-scoped tax report clause is made first and
		// then passed to buildPaymentsQuery, so the payment clause depends on that first result.
		String whereClause = AppUtils.buildTaxReportQuery(session, company.getUserId());
		whereClause = AppUtils.buildPaymentsQuery(whereClause);
		return whereClause;
	}

	@Override
	protected String buildHtml(String path) {
		// The cast only succeeds when the base activity's filter is a TransactionFilter; any other
		// type throws ClassCastException here.
		TransactionFilter tnxFilter = (TransactionFilter) filter;
		Cursor c = session.getCustomerPayments(tnxFilter, company.getUserId());
		// The totals cursor uses the same filter and user as the detail cursor, so the footer sums
		// cover the same payments that are listed.
		Cursor paymentsCursor = session.sumCustomerPayments(tnxFilter, company.getUserId());

		HtmlTableBuilder hb = new HtmlTableBuilder(this, company, c, amountFormat, path);
		hb.setTotalsCursor(paymentsCursor);

		// The customer and sale columns use the full form, which also names two more cursor
		// columns each (entitytype/customerid and tnxtype/tnxid) besides the shown value.
		hb.addHeaderColumnFull("customer", getString(R.string.rpt_customer_col), 1, 3, 
				2, "entitytype", "customerid");
		hb.addHeaderColumn("paydate", getString(R.string.rpt_pay_date_col), 2);
		hb.addHeaderColumnTyped("payamount", getString(R.string.rpt_pay_amount_col), 7, 5);
		hb.addHeaderColumn("paymethod", getString(R.string.rpt_type_col), 1);
		hb.addHeaderColumn("paymemo", getString(R.string.rpt_memo_col), 1);
		hb.addHeaderColumnFull("tnxtranid", getString(R.string.rpt_sale_col), 
				1, 3,
				2, "tnxtype", "tnxid");
		hb.addHeaderColumn("tnxstatus", getString(R.string.rpt_status_col), 1);

		// Each extra column is keyed by the table prefix plus the item label, titled with the item
		// code and placed at the item position. The body and footer loops below build the same
		// key, which keeps the extra cells under their headers.
		ArrayList<OptionItem> customFields = session.listPendingTransactions(company.getUserId());
		for (OptionItem item : customFields) {
			hb.addHeaderColumn(getTableColumnPrefix() + item.getLabel(), item.getCode(), item.getPosition());
		}

		// The header is written with the first sort field, after all header columns are registered
		// and before any body column is added.
		hb.writeHeader(filter.getSort1());

		// Body columns follow the header order, so the two lists must change together.
		hb.addBodyColumn("customer");
		hb.addBodyColumn("paydate");
		hb.addBodyColumnTyped("payamount", "payamount", 7, 5);
		hb.addBodyColumn("paymethod");
		hb.addBodyColumn("paymemo");
		hb.addBodyColumn("tnxtranid");
		hb.addBodyColumn("tnxstatus");

		for (OptionItem item : customFields) {
			hb.addBodyColumn(getTableColumnPrefix() + item.getLabel());
		}

		// Totals are written before the default body. The footer columns are registered only after
		// both are written.
		hb.writeTotals();
		hb.writeDefaultBody();

		hb.addFooterColumn("customer");
		hb.addFooterColumn("paydate");
		hb.addFooterColumnTyped("payamount", "payamount", 7, 5);
		hb.addFooterColumn("paymethod");
		hb.addFooterColumn("paymemo");
		hb.addFooterColumn("tnxtranid");
		hb.addFooterColumn("tnxstatus");

		for (OptionItem item : customFields) {
			hb.addFooterColumn(getTableColumnPrefix() + item.getLabel());
		}

		hb.writeFooter();

		// Both cursors are closed after the footer is written and before toHtml renders the
		// buffered table.
		if (c != null) {
			c.close();
		}
		if (paymentsCursor != null) {
			paymentsCursor.close();
		}

		String html = hb.toHtml();
		return html;
	}

	@Override
	protected boolean writeCsv(String title, String dateRange, boolean isMonetary) {

		TransactionFilter tnxFilter = (TransactionFilter) filter;
		Cursor c = session.getCustomerPayments(tnxFilter, company.getUserId());
		Cursor paymentsCursor = session.sumCustomerPayments(tnxFilter, company.getUserId());
		// csvHelper stays null if the constructor throws, so the finally block closes only a
		// writer that was created.
		CsvExporter csvHelper = null;
		// Starts true and becomes false only when an IOException is caught.
		boolean success = true;
		try {
			csvHelper = new CsvExporter(this, company, c, paymentsCursor, title, dateRange);
			// The amount format is applied only to monetary reports; otherwise the exporter keeps
			// its own numberFormat.
			if (isMonetary) {
				csvHelper.numberFormat = amountFormat;
			}
			csvHelper.setAltCursor(paymentsCursor);

			csvHelper.addColumn("customer", getString(R.string.rpt_customer_col), 1);
			csvHelper.addColumn("paydate", getString(R.string.rpt_pay_date_col), 2);
			csvHelper.addColumn("payamount", getString(R.string.rpt_pay_amount_col), 7);
			csvHelper.addColumn("paymethod", getString(R.string.rpt_type_col), 1);
			csvHelper.addColumn("paymemo", getString(R.string.rpt_memo_col), 1);
			csvHelper.addColumn("tnxtranid", getString(R.string.rpt_sale_col), 1);
			csvHelper.addColumn("tnxstatus", getString(R.string.rpt_status_col), 1);

			ArrayList<OptionItem> customFields = session.listPendingTransactions(company.getUserId());
			for (OptionItem item : customFields) {
				csvHelper.addColumn(getTableColumnPrefix() + item.getLabel(), item.getCode(), item.getPosition());
			}

			// The header row and all payment rows are written first. The literal columns declared
			// next describe the totals row, which writeAltCursorRows reads from paymentsCursor.
			csvHelper.writeHeaderRow();
			csvHelper.writeCursorRows();

			csvHelper.addLiteralColumn("customer");
			csvHelper.addLiteralColumn("paydate");
			csvHelper.addLiteralColumn("payamount", "payamount", 7);
			csvHelper.addLiteralColumn("paymethod");
			csvHelper.addLiteralColumn("paymemo");
			csvHelper.addLiteralColumn("tnxtranid");
			csvHelper.addLiteralColumn("tnxstatus");

			for (OptionItem item : customFields) {
				csvHelper.addLiteralColumn(getTableColumnPrefix() + item.getLabel());
			}
			csvHelper.writeAltCursorRows();

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("ReportPaymentRegister", "Failed to create the csv file. Reason: " + e.getMessage());
			success = false;
		} finally {
			if (csvHelper != null) {
				csvHelper.closeWriter();
			}
		}

		// The cursors are closed after the writer is closed, both on success and after a caught
		// IOException.
		if (c != null) {
			c.close();
		}
		if (paymentsCursor != null) {
			paymentsCursor.close();
		}

		return success;
	}

	@Override
	protected boolean writeExcel(String title, String dateRange, boolean isMonetary) {

		TransactionFilter tnxFilter = (TransactionFilter) filter;
		Cursor c = session.getCustomerPayments(tnxFilter, company.getUserId());
		Cursor paymentsCursor = session.sumCustomerPayments(tnxFilter, company.getUserId());

		ExcelReportBuilder excelBuilder = null;
		// Starts false and is set true only after the workbook closes without an exception.
		boolean success = false;

		try {
			String sheetName = getReportTitle();
			// The title argument is used as the output file path.
			File file = new File(title);
			excelBuilder = new ExcelReportBuilder(file, sheetName, c, paymentsCursor, dateRange, company);
			if (isMonetary) {
				excelBuilder.decimalFormat = amountFormat;
			}
			excelBuilder.setSecondaryCursor(paymentsCursor);
			// Sheet columns carry the titles and types, and the text and table columns below
			// select which cursor fields the row writers emit. The payment amount is the only
			// column added as a table column.
			excelBuilder.addSheetColumn("customer", getString(R.string.rpt_customer_col), 1);
			excelBuilder.addSheetColumn("paydate", getString(R.string.rpt_pay_date_col), 2);
			excelBuilder.addSheetColumn("payamount", getString(R.string.rpt_pay_amount_col), 7);
			excelBuilder.addSheetColumn("paymethod", getString(R.string.rpt_type_col), 1);
			excelBuilder.addSheetColumn("paymemo", getString(R.string.rpt_memo_col), 1);
			excelBuilder.addSheetColumn("tnxtranid", getString(R.string.rpt_sale_col), 1);
			excelBuilder.addSheetColumn("tnxstatus", getString(R.string.rpt_status_col), 1);

			ArrayList<OptionItem> customFields = session.listPendingTransactions(company.getUserId());
			for (OptionItem item : customFields) {
				excelBuilder.addSheetColumn(getTableColumnPrefix() + item.getLabel(), item.getCode(), item.getPosition());
			}

			excelBuilder.addTextColumn("customer");
			excelBuilder.addTextColumn("paydate");
			excelBuilder.addTableColumn("payamount", "payamount", 7);
			excelBuilder.addTextColumn("paymethod");
			excelBuilder.addTextColumn("paymemo");
			excelBuilder.addTextColumn("tnxtranid");
			excelBuilder.addTextColumn("tnxstatus");

			for (OptionItem item : customFields) {
				excelBuilder.addTextColumn(getTableColumnPrefix() + item.getLabel());
			}

			// The data rows are written before the headers, and the table rows are written after
			// them.
			excelBuilder.writeDataRows();
			excelBuilder.writeHeaders();
			excelBuilder.writeTableRows();

			// The cursors are closed right after the last row-writing call, before the column
			// sizing and title rows.
			if (c != null) {
				c.close();
			}
			if (paymentsCursor != null) {
				paymentsCursor.close();
			}

			excelBuilder.autoSizeColumns();
			excelBuilder.writeTitleRows();

			excelBuilder.close();
			success = true;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (RowsExceededException e) {
			e.printStackTrace();
		} catch (WriteException e) {
			e.printStackTrace();
		}
		return success;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the layout is inflated with
		// it.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initialize(savedInstanceState);
		// The report loads only after initialize has restored any saved state.
		loadReport();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = true;

		// The only case is default, so every menu item goes to the base activity.
		switch (menuItem.getItemId()) {
		default:
			result = super.onOptionsItemSelected(menuItem);
			break;
		}

		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The base state is saved first, then the page state is added to the same bundle.
		super.onSaveInstanceState(outState);

		// save page specific state
		saveState(outState);
	}

	@Override
	public void onMoreClick(View v) {
		showDialog(2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The base activity handles the result first, then handleResult processes it for this
		// report.
		handleResult(requestCode, resultCode, data);
	}

	@Override
	public void onReportLink(String paramName, Map<Integer, String> paramMap) {
		// Link clicks are handled entirely by the base activity.
		super.onReportLink(paramName, paramMap);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
