/*
 * Builds the customer profitability report as CSV, Excel or HTML. Each format runs two queries
 * under the current transaction filter and user id: a per-customer summary cursor for the body
 * rows and a profit summary cursor for the totals rows. Each export method registers the same six
 * fixed columns, plus one column per item from listCustomersAndVendors, twice: once as headings
 * and once as the columns read for rows. In CSV and HTML each list is written before the next one
 * is registered. The lifecycle overrides hand theme, layout, state and activity results to the
 * base grid activity's helpers.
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

public class ReportCustomerProfitability extends ReportBaseGridActivity {

    @Override
    protected boolean writeCsv(String filePath, String title, boolean includeAmountFormat) {
    // The shared filter must be a TransactionFilter; any other type throws ClassCastException
    // before either query runs.
    TransactionFilter tFilter = (TransactionFilter)filter;      
    Cursor cursor = session.queryCustomerSummary(tFilter,company.getUserId());
    // The totals rows written after the per-customer rows are read from this cursor.
    Cursor altCursor = session.queryProfitSummary(tFilter, company.getUserId());

    CsvExporter csv = null;
    // Stays true unless an IOException is caught below, so the caller learns only whether writing
    // the file failed.
    boolean success = true;

    try {
        csv = new CsvExporter(this, company, cursor, altCursor, filePath, title);
        
        // Without the flag the exporter keeps whatever numberFormat it already holds.
        if(includeAmountFormat)
            csv.numberFormat = amountFormat;
        
        csv.setAltCursor(altCursor);
        csv.addColumn("customername", getString(R.string.rpt_customer_col), 1);
        csv.addColumn("customer_id", getString(R.string.rpt_customer_id_col), 5);
        csv.addColumn("totalrevenue", getString(R.string.rpt_total_revenue_col), 7);
        csv.addColumn("totalcost", getString(R.string.rpt_total_cost_col), 7);
        csv.addColumn("totalprofit", getString(R.string.rpt_gross_profit_col), 7);
        csv.addColumn("totalnetprofit", getString(R.string.rpt_net_profit_col), 7);

        // Each item adds a column keyed by the column prefix plus its label, headed by its code,
        // with its position as the third argument.
        ArrayList<OptionItem> customAttrs = session.listCustomersAndVendors(company.getUserId());
        for(OptionItem a : customAttrs) {
            csv.addColumn(getColumnPrefix() + a.getLabel(), a.getCode(), a.getPosition());
        }
        // The header is written only after every column, including the per-item ones, has been
        // registered, so all of them appear in it.
        csv.writeHeaderRow();
        
        csv.writeCursorRows();
        
        // A second column list with the same keys in the same order is registered for the rows
        // read from altCursor.
        csv.addLiteralColumn("customername");
        csv.addLiteralColumn("customer_id");
        csv.addLiteralColumn("totalrevenue", "totalrevenue", 7);
        csv.addLiteralColumn("totalcost", "totalcost", 7);
        csv.addLiteralColumn("totalprofit", "totalprofit", 7);
        csv.addLiteralColumn("totalnetprofit", "totalnetprofit", 7);
        for(OptionItem a : customAttrs) {
            csv.addLiteralColumn(getColumnPrefix() + a.getLabel());
        }
        csv.writeAltCursorRows();
    } catch(IOException e) {
        e.printStackTrace();
        Log.e("ReportCustomerProfitability", "Failed to create the csv file. Reason: " + e.getMessage());
        success = false;
    } finally {
        // Closing in finally releases the writer even after a failed write; csv is still null only
        // when the constructor threw.
        if(csv != null)
            csv.closeWriter();
    }

    // Reached after a caught IOException as well, so the cursors are closed whether or not the
    // export succeeded.
    cursor.close();
    altCursor.close();
    
    return success;
  }
  
    
    @Override
    protected boolean writeExcel(String filePath, String title, boolean includeAmountFormat) {
      TransactionFilter tFilter = (TransactionFilter)filter;      
      Cursor cursor = session.queryCustomerSummary(tFilter,company.getUserId());
      Cursor altCursor = session.queryProfitSummary(tFilter, company.getUserId());
      
      try {
          // The sheet header uses the activity's report title, while the title argument is passed
          // to the builder separately.
          String headerText = getReportTitle();
              
          File xlsFile = new File(filePath);
          ExcelReportBuilder builder = 
            new ExcelReportBuilder(xlsFile, headerText, cursor, altCursor, title, company);
  
          if(includeAmountFormat)
              builder.decimalFormat = amountFormat;
            
          builder.setSecondaryCursor(altCursor);
          
          // Define the report columns and data types
          builder.addSheetColumn("customername", getString(R.string.rpt_customer_col), 1);
          builder.addSheetColumn("customer_id", getString(R.string.rpt_customer_id_col), 1);
          builder.addSheetColumn("totalrevenue", getString(R.string.rpt_total_revenue_col), 7);
          builder.addSheetColumn("totalcost", getString(R.string.rpt_total_cost_col), 7);
          builder.addSheetColumn("totalprofit", getString(R.string.rpt_gross_profit_col), 7);
          builder.addSheetColumn("totalnetprofit", getString(R.string.rpt_net_profit_col), 7);

          ArrayList<OptionItem> customAttrs = session.listCustomersAndVendors(company.getUserId());
          for(OptionItem a : customAttrs) {
              builder.addSheetColumn(getColumnPrefix() + a.getLabel(), a.getCode(), a.getPosition());
          }
          
          
          // Data columns
          builder.addTextColumn("customername");
          // The type arguments of the fixed columns are repeated here for the table columns, which
          // take the same order as the sheet columns above.
          builder.addTextColumn("customer_id");
          builder.addTableColumn("totalrevenue", "totalrevenue", 7);
          builder.addTableColumn("totalcost", "totalcost", 7);
          builder.addTableColumn("totalprofit", "totalprofit", 7);
          builder.addTableColumn("totalnetprofit", "totalnetprofit", 7);
          for(OptionItem a : customAttrs) {
              builder.addTextColumn(getColumnPrefix() + a.getLabel());
          }            
          builder.writeDataRows();
          
          builder.writeHeaders(); // Header rows
          builder.writeTableRows(); // Data rows
          
          if(cursor!=null) cursor.close();
          if(altCursor!=null) altCursor.close();
          // Column sizing and title rows are the last steps before close, after every row-writing
          // call.
          builder.autoSizeColumns();
          builder.writeTitleRows();
          builder.close();
          return true;
        } catch (IOException e) {
          e.printStackTrace();
        } catch (RowsExceededException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        }
        // Reached for any of the three caught exceptions, which are printed but not logged, so
        // callers see only false.
        return false;
    }

    
    @Override
    protected String buildHtml(String title) {
      TransactionFilter tFilter = (TransactionFilter)filter;      
      Cursor cursor = session.queryCustomerSummary(tFilter,company.getUserId());
      Cursor altCursor = session.queryProfitSummary(tFilter, company.getUserId());
      
      // Unlike CSV and Excel, the HTML builder always receives amountFormat.
      HtmlTableBuilder builder = new HtmlTableBuilder(this, company, cursor, amountFormat, title);
      builder.setTotalsCursor(altCursor);
      // Only the customer column passes the entitytype and customerid keys and the extra numeric
      // arguments.
      builder.addHeaderColumnFull("customername", getString(R.string.rpt_customer_col), 1, 3, 2, "entitytype", "customerid");
      builder.addHeaderColumnTyped("customer_id", getString(R.string.rpt_customer_id_col), 1, 5);
      builder.addHeaderColumnTyped("totalrevenue", getString(R.string.rpt_total_revenue_col), 7, 5);
      builder.addHeaderColumnTyped("totalcost", getString(R.string.rpt_total_cost_col), 7, 5);
      builder.addHeaderColumnTyped("totalprofit", getString(R.string.rpt_gross_profit_col), 7, 5);
      builder.addHeaderColumnTyped("totalnetprofit", getString(R.string.rpt_net_profit_col), 7, 5);
      ArrayList<OptionItem> customAttrs = session.listCustomersAndVendors(company.getUserId());
      for(OptionItem a : customAttrs) {
          builder.addHeaderColumn(getColumnPrefix() + a.getLabel(), a.getCode(), a.getPosition());
      }
      // The header takes the filter's first sort field.
      builder.writeHeader(filter.getSort1());

      builder.addBodyColumn("customername");
      builder.addBodyColumn("customer_id");
      builder.addBodyColumnTyped("totalrevenue", "totalrevenue", 7, 5);
      builder.addBodyColumnTyped("totalcost", "totalcost", 7, 5);
      builder.addBodyColumnTyped("totalprofit", "totalprofit", 7, 5);
      builder.addBodyColumnTyped("totalnetprofit", "totalnetprofit", 7, 5);
      for(OptionItem a : customAttrs) {
          builder.addBodyColumn(getColumnPrefix() + a.getLabel());
      }
      // Totals from the profit cursor are written before the default body rows.
      builder.writeTotals();
      builder.writeDefaultBody();
      
      // The footer column list mirrors the body list key for key.
      builder.addFooterColumn("customername");
      builder.addFooterColumn("customer_id");
      builder.addFooterColumnTyped("totalrevenue", "totalrevenue", 7, 5);
      builder.addFooterColumnTyped("totalcost", "totalcost", 7, 5);
      builder.addFooterColumnTyped("totalprofit", "totalprofit", 7, 5);
      builder.addFooterColumnTyped("totalnetprofit", "totalnetprofit", 7, 5);
      for(OptionItem a : customAttrs) {
          builder.addFooterColumn(getColumnPrefix() + a.getLabel());
      }      
      builder.writeFooter();

      cursor.close();
      altCursor.close();
      
      // The HTML is produced after both cursors are closed, so it is built only from what the
      // builder has already written.
      return builder.toHtml();
    }
    
    
  @Override
  protected int[] getViewIds() {
    return null;
  }
  
  @Override
  protected Integer getHeaderArrayId() {
    return R.array.sort_rpt_customerprofit_fields;
  }

  @Override
  protected Integer getFilterArrayId() {
    // Filter choices come from the same array resource as the sort headers.
    return getHeaderArrayId();
  }
  
  @Override
  protected String getDefaultCriteria() {
      // The default criteria are the sales search criteria, so the report opens on sales
      // transactions.
      return AppUtils.buildSalesSearchCriteria();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = super.onOptionsItemSelected(item);
    
    return handled;
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  

  /**
   * Initialize the activity
   * @param savedInstanceState If the activity is being re-initialized after 
   * previously being shut down then this Bundle contains the data it most 
   * recently supplied in onSaveInstanceState(Bundle). 
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate and setContentView so that the views are inflated
    // with the chosen theme.
    Screens.applyThemeFromPreferences(this);
    super.onCreate(savedInstanceState);
    
    setContentView(getLayoutId());
    // initialize receives the saved bundle and runs before loadReport, so a restored state is in
    // place when the report is first built.
    initialize(savedInstanceState);
    loadReport();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      
      handleResult(requestCode, resultCode, data);
  }  

  @Override
  protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // saveState adds the report state after the base class has saved its own.
      saveState(outState);      
  }  

  @Override
  public void onMoreClick(View view) {
	  // Export format picker
	  showDialog(2);
  }

  @Override
  public void onReportLink(String link, Map<Integer,String> reportMap) {
    super.onReportLink(link, reportMap);
  }

}
