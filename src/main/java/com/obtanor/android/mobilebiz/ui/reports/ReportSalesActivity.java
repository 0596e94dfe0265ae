/*
 * Shows one business report, picked by the sales_type extra, as HTML in a WebView and exports it
 * as CSV or Excel. loadReport starts ReportDataTask, which queries the database into a five-slot
 * cursor array and passes it to the matching build*Report method to fill a JMTE template from
 * assets. Sort clicks and drill-down links come back through onReportLink and ReportJsBridge,
 * which set sortInfo and reload. ReportExportTask reruns the queries in writeCsv and builds
 * delimited text with the build*Text methods; convertToExcel lays the pipe-delimited form of that
 * text into a jxl sheet. The intent fields read in onCreate drive every query and period.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.export.SpreadsheetExporter;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.synch.SyncResultReceiver;
import com.obtanor.android.mobilebiz.template.DataCell;
import com.obtanor.android.mobilebiz.template.Line;
import com.obtanor.android.mobilebiz.ui.DateRange;
import com.obtanor.android.mobilebiz.ui.ReportFilter;
import com.obtanor.android.mobilebiz.ui.Screens;
import com.obtanor.android.mobilebiz.ui.TransactionFilter;
import com.obtanor.android.mobilebiz.ui.helpers.RefreshMenuHelper;

import com.floreysoft.jmte.Engine;

import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportSalesActivity extends BaseActivity_ implements ReportWebViewClient.ReportLinkListener {

	/**
	 * Writes the title rows above the data: row 1 is the report title, and rows 2 and 3 depend on
	 * the type. Each row is merged from initcol to maxcolwidth, so convertToExcel calls it after
	 * the data and autoSizeColumns, passing 2 for profit and loss and the column count otherwise.
	 * Example: with five data columns the title rows span columns 1 to 5, matching the data, which
	 * also starts at column 1.
	 */
	private void writeReportHeader(SpreadsheetExporter exporter, int initcol, int maxcolwidth) throws WriteException {
		
		// getReadableWorkbook returns the writable sheet that convertToExcel also fills, so the
		// title lands on the same sheet as the rows below it.
		WritableSheet rptSheet = exporter.getReadableWorkbook();
		
        String companyName = company.getName();
		String rptName = getReportTitle();
		String currentdate = AppUtils.formatDate(company, new Date());
		
		// Row 3's period comes from the same resolved dates as the on-screen report, so both show
		// the same range.
		Date[] dates = getReportDates();
        String rptPeriod = AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]);
        
        // Two cell formats from the exporter: the title format is set to shrink to fit so a long
        // title stays inside the merged width, and the label format is used for the lines under
        // it.
        WritableCellFormat headerFormat = exporter.getCachedSheet();
        WritableCellFormat labelFormat = exporter.getSheet();
        
        // The report header
        headerFormat.setShrinkToFit(true);

		// report name
        rptSheet.mergeCells(initcol, 1, maxcolwidth, 1);
		rptSheet.addCell(new Label(initcol, 1, rptName, headerFormat));

        // Sales by year and customer aging have no single period here, so row 2 holds only the
        // company name and row 3 the "As of" date; every other type puts both on row 2 and the
        // period on row 3.
        if("sales_by_year".equals(salesType) || "customer_aging".equals(salesType)) {
        	// company name
        	rptSheet.mergeCells(initcol, 2, maxcolwidth,2);
        	rptSheet.addCell(new Label(initcol, 2, companyName, labelFormat));
            
        	// current date
        	rptSheet.mergeCells(initcol, 3, maxcolwidth,3);
        	rptSheet.addCell(new Label(initcol, 3, "(As of " + currentdate + ")", labelFormat));
        } else {
        	// company name and current date
            rptSheet.mergeCells(initcol, 2, maxcolwidth,2);
            rptSheet.addCell(new Label(initcol, 2, companyName + " (As of " + currentdate + ")", labelFormat));
        	
            // report period
        	rptSheet.mergeCells(initcol, 3, maxcolwidth,3);
        	rptSheet.addCell(new Label(initcol, 3, rptPeriod, labelFormat));	
        }
 	}
	
	/**
	 * Builds an .xls report at filePath. writeCsv first writes the report as pipe-delimited text
	 * to a sibling .txt path; that text is read back into Line objects, deleted, and laid out with
	 * SpreadsheetExporter. It returns null only when external storage is unavailable; when
	 * writeCsv returns false or a read or write exception is caught, the File for filePath is
	 * returned as well.
	 */
	protected File convertToExcel(String filePath) {
		
		File excelFile = new File(filePath);
		String delimiter = "|";
		// The text copy reuses the target name with .xls swapped for .txt, e.g. rpt_x.xls becomes
		// rpt_x.txt in the same folder. The pipe delimiter keeps an amount such as 1,200.00 whole,
		// since the text builders only strip commas when the delimiter is a comma.
		String txtFile = filePath.replace(".xls", ".txt");
		
		// versionOne true leaves the title lines out of the build*Text output, so the first
		// non-blank line read back is the column header row, or, for profit and loss, the Revenue
		// heading.
		if (writeCsv(txtFile, delimiter, true)) {
			List<Line> lines = new ArrayList<Line>();
			String line;
    		int columnCount = 0;
        		
			try {
				// Returns null without building the sheet when external storage is unavailable.
				if(!AppUtils.isExternalStorageAvailable()) return null;
				
				File report = new File(txtFile);
				BufferedReader reader = new BufferedReader(new FileReader(report));
				int lineNo = 0;
				
		        while( (line = reader.readLine()) != null) {
		        	System.out.println(" line = " + line);
		        	// Blank lines are skipped, so the blank separator lines in the text never
		        	// become empty rows; spacing in the sheet comes only from the startRow logic
		        	// below.
		        	if(AppUtils.isBlank(line)) continue;

		        	// Only the first kept line is built as a header Line; lineNo counts kept
		        	// lines, not raw lines read.
		        	if(lineNo == 0) {
		        		System.out.println(" DELIMITERz = [" + delimiter + "]");
		        		// The column count is taken from this header line by splitting on the
		        		// escaped delimiter, because split takes a regular expression and a bare
		        		// pipe would match the empty string. Example:
		        		// Month|Sales|Paid|Balance|Tax|# gives 6.
		        		lines.add(new Line(line, true, delimiter));
		        		// save column count
		        		columnCount = line.split("\\" + delimiter).length;
		        	} else {
		        		System.out.println(" DELIMITER = [" + delimiter + "]");
		        		lines.add(new Line(line, delimiter));
		        	}
		        	
		        	lineNo++;
		        }
		        
		        reader.close();
		        // The .txt copy is only an intermediate; it is deleted once every line is held in
		        // memory.
		        report.delete();
		        
		        String reportTitle = getReportTitle();
		        SpreadsheetExporter xlsExporter = new SpreadsheetExporter(excelFile, reportTitle);
		        // Profit and loss text is a list of labelled sections rather than a table, so it
		        // gets its own layout; every other type is laid out as a header row followed by
		        // data rows.
		        final boolean isProfitAndLoss = "profit_loss".equals(salesType);
		        
		        // width of the merged header cells
		        int maxColumn = 2;
		        
		        if(isProfitAndLoss) {
		        	
		        	int startRow = 3;
		        	
		        	for(int i=0; i < lines.size(); i++) {
		        		Line line1 = lines.get(i);
		        		
		        		// load cell into saleCategories
		        		ArrayList<DataCell> saleCategories = line1.getCells();
		        		startRow++;
		        		
		        		for (int t = 0; t < saleCategories.size(); t++) {
		        			DataCell cell = saleCategories.get(t);
		        			
		        			// Section headings are matched by their literal text from
		        			// buildProfitLossText, get an extra row above them, and are merged
		        			// across columns 1 and 2 in bold centred text. Changing the heading
		        			// words there without changing them here loses that layout.
		        			if ("Revenue".equals(cell.getValue()) || "Expenses".equals(cell.getValue()) || "Summary".equals(cell.getValue())) {
		        				startRow++;
		        				xlsExporter.getReadableWorkbook().mergeCells(1, startRow, 2, startRow);
		        				xlsExporter.addLabelCell(xlsExporter.getReadableWorkbook(), 1 + t, startRow, cell.getValue(), Alignment.CENTRE, true);
		        			} else {
		        				if(t == 0) {
		        					// handle merged cell
			        				if("No expense found".equals(cell.getValue())) {
			        					// The "No expense found" line has no amount cell, so its
			        					// label is merged across both columns; the text must match
			        					// buildProfitLossText exactly.
			        					xlsExporter.getReadableWorkbook().mergeCells(1, startRow, 2, startRow);
			        				}
			        				
			        				// Labels go in column 1 left aligned and amounts in column 2
			        				// right aligned; column 0 stays empty in both layouts.
			        				xlsExporter.addLabelCell(xlsExporter.getReadableWorkbook(), 1+t, startRow, cell.getValue(), Alignment.LEFT, false);
		        				} else {
		        					xlsExporter.addLabelCell(xlsExporter.getReadableWorkbook(), 1+t, startRow, cell.getValue(), Alignment.RIGHT, false);
		        				}
		        			}
						}
		        	}
		        
		        } else {
		        
			        // startRow is incremented before each line, so the header row lands on row 5
			        // and data starts on row 6, leaving row 4 empty between the title rows and the
			        // table.
			        int startRow = 4;
			        
			        // write all rows
			        for(int i=0; i < lines.size(); i++) {
			        	
			        	startRow++;
			        	
			        	Line line1 = lines.get(i);
			        	// load cell into cells list
			        	ArrayList<DataCell> cells = line1.getCells();
			        	
			        	// loop over cell collection add write it as a cell to the excel sheet
			        	for (int t = 0; t < cells.size(); t++) {
			        		
			        		DataCell cell = cells.get(t);
			        		
			        		// process header
			        		if(i == 0) {
			        			xlsExporter.addLabelCell(xlsExporter.getReadableWorkbook(), 1+t, startRow, cell.getValue(), Alignment.CENTRE, true);
			        		} else {
			        			if(t == 0) {
			        				// In data rows the first column holds the label (year, month,
			        				// customer, item) and is left aligned; the rest are amounts or
			        				// counts, right aligned. The totals line starts with an empty
			        				// first cell, so its sums also land under the right columns.
			        				xlsExporter.addLabelCell(xlsExporter.getReadableWorkbook(), 1+t, startRow, cell.getValue(), Alignment.LEFT, false);
			        			} else {
			        				xlsExporter.addLabelCell(xlsExporter.getReadableWorkbook(), 1+t, startRow, cell.getValue(), Alignment.RIGHT, false);
			        			}
			        		}
			        	}
			        }
			        
			        // header spans all columns
			        maxColumn = columnCount;
		        }
		        
		        // Columns are sized from the data before the merged title rows are added; the
		        // title rows are written next and the workbook is closed after both.
		        xlsExporter.autoSizeColumns();
		        writeReportHeader(xlsExporter, 1, maxColumn);
		        xlsExporter.closeWorkbook();
		        
		        return excelFile;
            			
	        } catch (IOException e) {
	            e.printStackTrace();
	        } catch (RowsExceededException e1) {
				e1.printStackTrace();
			} catch (WriteException e2) {
				e2.printStackTrace();
			}
		}
				
		// Reached when writeCsv returned false or an exception was caught above; the File object
		// is returned in both cases.
		return excelFile;
	}

    /**
     * Writes an export file off the main thread, then on the main thread shows a toast and
     * optionally mails or opens the file. emailCsv, exportCsv, exportExcel and emailExcel create
     * it after making the empty target file; format picks the writer and the two flags pick what
     * follows.
     */
    public class ReportExportTask extends AsyncTask<Void, Void, Boolean> {
    	
    	private ProgressDialog progressDialog;
    	/**
    	 * sendEmail attaches the finished file to an ACTION_SEND intent and openFile offers it to
    	 * a viewer; of the four entry points, none sets both.
    	 */
    	private boolean sendEmail;
    	private File file;
    	private Context context;
    	private String successMessage;
    	private String failMessage;
    	/**
    	 * Either csv or xls from the entry points; doInBackground writes nothing for any other
    	 * value and still reports success.
    	 */
    	private String format;
    	private boolean openFile;
    	
    	public ReportExportTask(Context context, File file, String format,
    			String successMessage, String failMessage, boolean sendEmail, boolean openFile) {
    		
    		this.file = file;
    		this.context = context;
    		this.successMessage = successMessage;
    		this.failMessage = failMessage;
    		this.sendEmail = sendEmail;
    		this.openFile = openFile;
    		this.format = format;
    	}
    	
		/**
		 * Runs on the main thread after doInBackground. The dialog is dismissed first with any
		 * exception ignored, the toast shows successMessage or failMessage, and only a true result
		 * goes on to build the title and start the follow-up intents.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			 // close progress
		    if(progressDialog != null) {
		    	try {
			    	progressDialog.dismiss();
			    } catch(Exception e) {}
		    }
			
			AppUtils.showToast(context, result ? successMessage : failMessage);
			
			if(result) {
		        // The title repeats the report name with the formatted period. The chain of
		        // independent ifs leaves it empty for types not listed, such as sales_journal, so
		        // their mail subject ends right after the colon.
		        Date[] dates = getReportDates();
		        String title = "";

		        if ("sales_by_year".equals(salesType)) {
		            title = getString(R.string.rpt_sales_by_year)+" (" + AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]) + ")";
		        }

		        if ("sales_by_quarter".equals(salesType)) {
		            title = getString(R.string.rpt_sales_by_quarter)+" (" + AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]) + ")";
		        }

		        if ("sales_by_month".equals(salesType)) {
		            title = getString(R.string.rpt_sales_by_month)+" (" + AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]) + ")";
		        }

		        if ("sales_by_customer".equals(salesType)) {
		            title = getString(R.string.rpt_sales_by_customer)+" (" + AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]) + ")";
		        }

		        if ("sales_by_item".equals(salesType)) {
		            title = getString(R.string.rpt_sales_by_item)+" (" + AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]) + ")";
		        }

		        // Customer aging is a snapshot, so its title carries today's date instead of a
		        // period.
		        if("customer_aging".equals(salesType)) {
		            String currentdate = AppUtils.formatDate(company, new Date());
		            title = getString(R.string.rpt_customer_aging)+" as of "+currentdate;
		        }

		        if("profit_loss".equals(salesType)) {
		            title = getString(R.string.rpt_profit_loss)+" ("+AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1])+")";
		        }

		        if("sales_by_users".equals(salesType)) {
		            title = getString(R.string.rpt_sales_by_users)+" ("+AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1])+")";
		        }

		        if(sendEmail) {
		            // The recipient is the email address stored in the sync preferences; the
		            // subject is the report header string, a colon and the title.
		            final String sendTo = SynchManager.getPref(ReportSalesActivity.this, SyncPref.EMAIL);

		        	final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		        	
		        	emailIntent.setType("text/plain");

		        	emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sendTo});
		        	emailIntent.putExtra(Intent.EXTRA_SUBJECT,  getString(R.string.rpt_mbiz_report_hdr) + ": " + title);
		        	emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		        	// The attachment is passed as the URI from AppUtils.getFileUri, and
		        	// FLAG_GRANT_READ_URI_PERMISSION lets the receiving mail app read it. The type
		        	// is text/plain for both CSV and Excel attachments.
		        	emailIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(ReportSalesActivity.this, file));
		        	
		        	emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        	emailIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		        	emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	
		        	context.startActivity(emailIntent);
		        }

		        if(openFile) {
		        	// open the file
		         	Intent intent = new Intent();

		         	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 	        intent.setAction(android.content.Intent.ACTION_VIEW);
		 	        // The file is offered through a chooser to apps that view the Excel MIME type;
		 	        // only exportExcel sets openFile.
		 	        intent.setDataAndType(AppUtils.getFileUri(ReportSalesActivity.this, file), "application/vnd.ms-excel");
		 	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		 	        
		 	        ReportSalesActivity.this.startActivity(Intent.createChooser(intent, getString(R.string.rpt_view_excel_hdr)));
		        }
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is indeterminate and cancelable; cancelling it only hides the dialog, the
			// task keeps running.
			progressDialog = ProgressDialog.show(context, null, getString(R.string.please_wait_lbl), true, true);
		}

        /**
         * The result starts true and only the CSV path can change it: writeCsv returns false when
         * writing fails. The xls path does not use convertToExcel's return value, and other
         * formats write nothing.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;

            // write CSV
            if("csv".equals(format)) {
                // CSV exports use a comma delimiter, which makes the build*Text methods pass
                // values through escapeCsv; the true flag leaves the title lines out.
                result = writeCsv(file.getPath(), ",", true);

            // write excel spreadsheet
            } else if(!"pdf".equals(format) && "xls".equals(format)) {
                // Only format xls reaches convertToExcel; pdf and any other value fall through
                // with the result still true.
                convertToExcel(file.getPath());
            }

            return result;
        }
    }

	/**
	 * For sales_journal this filters by customer and for purchase_journal it is passed as the
	 * vendor; a blank value applies no filter.
	 */
	private String customer;
	/**
	 * Selects the queries, builder, subtitle, menu items and export layout. onCreate calls equals
	 * on it directly, so the sales_type extra must be present.
	 */
	private String salesType;
	/**
	 * A year as text, parsed with Integer.valueOf; onCreate fills it from the latest transaction
	 * when missing, and getPeriodParam turns it into an offset from the current year.
	 */
	private String year;
	/**
	 * The month extra, compared in getPeriodParam with the zero-based Calendar.MONTH.
	 */
	private String month;
	/**
	 * The quarter extra, 1 to 4; it drives the period offset and the month range of the month
	 * report.
	 */
	private String quarter;
	/**
	 * A "custom_<from>_<to>" string of epoch milliseconds like the one built in onActivityResult;
	 * when set it overrides year, quarter and month in getPeriodParam.
	 */
	private String customDate;
    /**
     * When it equals duedate, ignoring case, the journal queries filter on due date instead of
     * transaction date.
     */
    private String dateColumn;
	
	/**
	 * Holds the active sort as "column direction", e.g. "totalamt desc"; null means each builder's
	 * default. It is saved in onSaveInstanceState and restored in onCreate. Every parser splits it
	 * on the space and reads both parts, so a value without a space cannot be parsed.
	 */
	String sortInfo;
    /**
     * Filters the journal queries by user when not blank.
     */
    private String userId;

    /** Record ids joined into the export file names after the company id; none are set here. */
    private int[] fileNameIds;
	
	private WebView reportView;

	/**
	 * Created once in registerSyncReceiver and reused across resume cycles; registered in onResume
	 * and unregistered in onPause.
	 */
	private SyncResultReceiver syncReceiver;

    /**
     * Opens a help page in a viewer only for profit and loss, the one type that shows the help
     * item; for any other type it does nothing.
     */
    private void openHelp(ReportSalesActivity activity) {
        if ("profit_loss".equals(salesType)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/expenses")));
        }
    }

    /**
     * Request code 1 comes from the sync action started in onOptionsItemSelected and code 2 from
     * pickDateRange. Any code other than 1 enters the date branch, which acts only on code 2 with
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 1) {
            // Date picker
            if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                Bundle dates = data.getExtras();

                if(dates != null) {
                    String from = dates.getString("from");
                    String to = dates.getString("to");

                    // A blank bound falls back to the month-to-date range from DateRange, so the
                    // new report always gets two bounds.
                    if(AppUtils.isBlank(from) || AppUtils.isBlank(to)) {
                        DateRange dr = new DateRange("mtd");
                        long[] millis = dr.getDateMillis();
                        from = "" + millis[0];
                        to = "" + millis[1];
                    }

                    // The picked bounds become the customdate extra of a new profit and loss
                    // report, e.g. from 1000 and to 2000 give custom_1000_2000; this activity then
                    // finishes, replacing itself with the new report.
                    String dateRange = "custom_"+ from + "_" + to;
                    Bundle bundle = new Bundle();
                    bundle.putString("customdate", dateRange);

                    AppUtils.openReport(this, ReportType.PROFIT_LOSS, bundle);
                    finish();
                }
            }
        } else {
            // A successful sync reloads the report; the menu is invalidated either way so
            // onCreateOptionsMenu runs again.
            if (resultCode == Activity.RESULT_OK) {
                loadReport();
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Reads the report parameters from the intent, fills in a default year, wires the WebView to
     * ReportWebViewClient and ReportJsBridge, sets the subtitle for the type and starts the first
     * load. getExtras must not be null here, since every parameter is read from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so it is in effect when
        // the layout is inflated.
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setSubtitle(company.getName());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        setTitle(R.string.dash_summ_report_hdr);
        setContentView(R.layout.activity_report_sales);

        Bundle extras = getIntent().getExtras();
        customer = extras.getString("customer");
        salesType = extras.getString("sales_type");
        year = extras.getString("year");
        month = extras.getString("month");
        quarter = extras.getString("quarter");
        customDate = extras.getString("customdate");
        dateColumn = extras.getString("datecol");
        userId = extras.getString("userid");

        // default to the year of the latest transaction
        if (year == null || year.equals("")) {
            // With no year extra, the year of the latest transaction is used; index 1 of the range
            // is taken as that latest date.
            Date[] dates = session.getTransactionDateRange(company.getUserId());
            Calendar cal = Calendar.getInstance();

            if (dates[1] != null) {
                cal.setTime(dates[1]);
                year = String.valueOf(cal.get(Calendar.YEAR));
            } else {
                // With no transactions at all, the year comes from the start of the report period.
                // year is still null at this point, so getPeriodParam builds the period from
                // quarter, month or customdate if given, else y+0.
                Date date = getReportDates()[0];
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(date);
                year = "" + startCal.get(Calendar.YEAR);
            }
        }

        // Restores the sort chosen before a configuration change; onSaveInstanceState writes it
        // under the same key.
        if (savedInstanceState != null) {
            sortInfo = savedInstanceState.getString("sortInfo");
        }

        reportView = (WebView) findViewById(R.id.rpt_view);

        ReportWebViewClient webViewClient = new ReportWebViewClient();
        webViewClient.setListener(this);
        reportView.setWebViewClient(webViewClient);

        WebSettings settings = reportView.getSettings();
        settings.setBuiltInZoomControls(true);
        // JavaScript is enabled so the template pages can call the bridge registered next under
        // the name Android; only its @JavascriptInterface methods are reachable from page scripts.
        settings.setJavaScriptEnabled(true);

        reportView.addJavascriptInterface(new ReportJsBridge(this), "Android");

        // The subtitle starts as the company name and is replaced when salesType matches one of
        // these names; the ifs are independent and at most one matches.
        if (salesType.equals("sales_total")) {
            actionBar.setSubtitle("Sales Total");
        }
        if (salesType.equals("number_of_sales")) {
            actionBar.setSubtitle("Number Of Sales");
        }
        if (salesType.equals("average_sales")) {
            actionBar.setSubtitle("Average Sales");
        }
        if (salesType.equals("largest_sale")) {
            actionBar.setSubtitle("Largest Sale");
        }
        if (salesType.equals("first_quarter")) {
            actionBar.setSubtitle("1st Quarter Sales");
        }
        if (salesType.equals("second_quarter")) {
            actionBar.setSubtitle("2nd Quarter Sales");
        }
        if (salesType.equals("third_quarter")) {
            actionBar.setSubtitle("3rd Quarter Sales");
        }
        if (salesType.equals("fourth_quarter")) {
            actionBar.setSubtitle("4th Quarter Sales");
        }
        if (salesType.equals("sales_by_month")) {
            actionBar.setSubtitle(R.string.rpt_sales_by_month);
        }
        if (salesType.equals("sales_by_quarter")) {
            actionBar.setSubtitle(R.string.rpt_sales_by_quarter);
        }
        if (salesType.equals("sales_by_year")) {
            actionBar.setSubtitle(R.string.rpt_sales_by_year);
        }
        if (salesType.equals("sales_by_customer")) {
            actionBar.setSubtitle(R.string.rpt_sales_by_customer);
        }
        if (salesType.equals("sales_journal")) {
            actionBar.setSubtitle("Sales Journal");
        }
        if (salesType.equals("customer_aging")) {
            actionBar.setSubtitle(R.string.rpt_customer_aging);
        }
        if (salesType.equals("sales_by_item")) {
            actionBar.setSubtitle(R.string.rpt_sales_by_item);
        }
        if (salesType.equals("profit_loss")) {
            actionBar.setSubtitle(R.string.rpt_profit_loss);
        }
        if (salesType.equals("sales_by_users")) {
            actionBar.setSubtitle(R.string.rpt_sales_by_users);
        }
        if (salesType.equals("purchase_journal")) {
            actionBar.setSubtitle("Purchase Journal");
        }

        // The first load runs after the fields and the WebView are ready, because ReportDataTask
        // reads the fields and its onPostExecute writes into reportView.
        loadReport();
    }

    /**
     * Rebuilt on each invalidateOptionsMenu. The ids used here are the ones onOptionsItemSelected
     * switches on: 13 for sync, 4 and 3 for scroll top and bottom, 11 and 12 for the profit and
     * loss date picker and help, and the years in group 10.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 13, 1, R.string.sync_now).setIcon(R.drawable.actbar_navigation_refresh_red)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        RefreshMenuHelper.updateRefreshItem(this, menu, 13, 0);

        SubMenu scrollMenu = menu.addSubMenu(0, 0, 0, R.string.dash_scroll_lbl);
        scrollMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        scrollMenu.add(0, 4, 0, R.string.dash_top_lbl);
        scrollMenu.add(0, 3, 0, R.string.dash_bottom_lbl);

        // The year submenu is left out for sales by year, customer aging and profit and loss, so
        // for them openDrillDown is never reached from the menu.
        if (!"sales_by_year".equals(salesType) && !"customer_aging".equals(salesType) && !"profit_loss".equals(salesType)) {
            SubMenu yearMenu = menu.addSubMenu(0, 0, 0, R.string.dash_year_lbl);
            yearMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // one menu item per year with sales
            Cursor years = session.queryInvoiceYears(company.getUserId());
            // Each year from queryInvoiceYears becomes an item in group 10 whose id is the year
            // itself, so onOptionsItemSelected can read the chosen year straight from the item id.
            for (int i = 0; i < years.getCount(); i++) {
                years.moveToPosition(i);
                Integer salesYear = AppUtils.getIntColumn(years, "year");
                yearMenu.add(10, salesYear.intValue(), 0, salesYear.toString());
            }
        }

        if ("profit_loss".equals(salesType)) {
            menu.add(0, 11, 0, R.string.rpt_dates_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 12, 0, R.string.menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // The export and email entries come from option_list_export, inflated into the More
        // submenu; both groups are then made visible.
        SubMenu moreMenu = menu.addSubMenu(0, 0, 0, "More");
        moreMenu.getItem().setIcon(R.drawable.actbar_navigation_expand).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        getMenuInflater().inflate(R.menu.option_list_export, moreMenu);

        menu.findItem(R.id.menu_group_export).setVisible(true);
        menu.findItem(R.id.menu_group_email).setVisible(true);

        return true;
    }

    /**
     * Year items are recognised by group 10 rather than by id, since their id is the year and not
     * a fixed menu id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (item.getGroupId() == 10) {
            // year menu
            openDrillDown(String.valueOf(itemId));
            // Picking a year opens the drill-down report for that year and closes this one.
            finish();
        } else {
            switch (itemId) {
                case 1:
                    onRefreshSelected();
                    break;
                case 2:
                    // Clearing sortInfo makes every builder fall back to its default sort.
                    setSortAndReload((String) null);
                    break;
                case 3:
                    reportView.pageDown(true);
                    break;
                case 4:
                    reportView.pageUp(true);
                    break;
                case 11:
                    pickDateRange();
                    break;
                case 12:
                    openHelp(this);
                    break;
                case 13:
                    // Starts a sync with request code 1, which onActivityResult answers by
                    // reloading the report.
                    AppUtils.startSynchActionForResult(this, "1", Integer.valueOf(1));
                    return true;
                case android.R.id.home:
                    finish();
                    break;
                case R.id.menu_email_csv:
                    emailCsv(this);
                    break;
                case R.id.menu_email_excel:
                    emailExcel(this);
                    break;
                case R.id.menu_export_csv:
                    exportCsv(this);
                    break;
                case R.id.menu_export_excel:
                    exportExcel(this);
                    break;
                case R.id.menu_import:
                    AppUtils.openImportItems(this);
                    return true;
                default:
                    break;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregisterReceiver throws when the receiver is not registered; the exception is ignored.
        try {
            unregisterReceiver(syncReceiver);
        } catch (Exception e) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and unregistered on every pause, so the receiver is active
        // only while the activity is in front.
        registerSyncReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("sortInfo", sortInfo);
    }

    /**
     * The receiver is created once and registered again on each resume; a sync success broadcast
     * only redraws the menu, it does not reload the report.
     */
    private void registerSyncReceiver() {
        invalidateOptionsMenu();

        if (syncReceiver == null) {
            syncReceiver = new SyncResultReceiver() {
                @Override
                public void onSyncSuccess() {
                    ReportSalesActivity.this.invalidateOptionsMenu();
                }
            };
        }

        IntentFilter filter = new IntentFilter("SYNC_SUCCESSFUL");
        registerReceiver(syncReceiver, filter);
    }

    private void pickDateRange() {
        Date[] dates = getReportDates();
        // Opens the date picker preset to the current report period as epoch milliseconds, with
        // request code 2 so onActivityResult builds a custom profit and loss report from the
        // answer.
        AppUtils.openDateRangePicker(this, "" + dates[0].getTime(), "" + dates[1].getTime(), Integer.valueOf(2));
    }

    /**
     * The four export entry points differ only in file type and flags: emailCsv and emailExcel
     * mail the file, exportExcel opens it, exportCsv only saves it. Each returns early when the
     * target file cannot be created.
     */
    private void emailCsv(Context context) {
        File file = createCsvFile(context);

        if (file == null) {
            return;
        }

        new ReportExportTask(this, file, "csv", getString(R.string.rpt_save_to_sdcard_success_msg),
                getString(R.string.rpt_save_to_sdcard_failed_msg), true, false).execute(new Void[0]);
    }

    private void exportCsv(Context context) {
        File file = createCsvFile(context);

        if (file == null) {
            return;
        }

        new ReportExportTask(this, file, "csv", getString(R.string.rpt_save_to_sdcard_success_msg),
                getString(R.string.rpt_save_to_sdcard_failed_msg), false, false).execute(new Void[0]);
    }

    private void exportExcel(Context context) {
        File file = createExcelFile(context);

        if (file == null) {
            return;
        }

        new ReportExportTask(this, file, "xls", getString(R.string.rpt_save_to_sdcard_success_msg),
                getString(R.string.rpt_save_to_sdcard_failed_msg), false, true).execute(new Void[0]);
    }

    private void emailExcel(Context context) {
        File file = createExcelFile(context);

        if (file == null) {
            return;
        }

        new ReportExportTask(this, file, "xls", getString(R.string.rpt_save_to_sdcard_success_msg),
                getString(R.string.rpt_save_to_sdcard_failed_msg), true, false).execute(new Void[0]);
    }

    /**
     * Creates an empty .csv in the company's CSV export folder for ReportExportTask to fill, or
     * shows a toast and returns null when creation fails. The name joins the type, the company
     * user id, the joined fileNameIds and a yyMMdd-kkmm timestamp, where kk is the hour 1 to 24.
     * Two exports of one type in the same minute get the same name; the existing file is reused,
     * and writeCsv replaces its content.
     */
    private File createCsvFile(Context context) {
        String fileName = "rpt_" + salesType + "-co" + company.getUserId() + AppUtils.joinInts(fileNameIds, "-") + "-"
                + new SimpleDateFormat("yyMMdd-kkmm").format(new Date()) + ".csv";

        File dir = AppUtils.getCsvExportDir(context, company);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                AppUtils.showToast(this, "Cannot access the sdcard. " + e.getMessage());
                return null;
            }
        }

        return file;
    }

    /**
     * Same naming and folder rules as createCsvFile, with the .xls extension and the Excel export
     * folder.
     */
    private File createExcelFile(Context context) {
        String fileName = "rpt_" + salesType + "-co" + company.getUserId() + AppUtils.joinInts(fileNameIds, "-") + "-"
                + new SimpleDateFormat("yyMMdd-kkmm").format(new Date()) + ".xls";

        File dir = AppUtils.getExcelExportDir(context, company);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                AppUtils.showToast(this, "Cannot access the sdcard. " + e.getMessage());
                return null;
            }
        }

        return file;
    }

    /**
     * Handles links clicked in the report page; params holds the link's values by position. For
     * SORTCOLUMN, position 0 is the column and position 1 the current direction, which is flipped:
     * asc becomes desc, and anything else, a missing value included, becomes asc.
     */
    @Override
    public void onReportLink(String action, Map<Integer, String> params) {
        if ("SORTCOLUMN".equals(action)) {
            String col = params.get(0);
            String direction = "asc".equals(params.get(1)) ? "desc" : "asc";
            // A new bridge per call; it holds no state, so this runs the same code page scripts
            // reach.
            new ReportJsBridge(this).sortReport(col, direction);
        }

        // Year and quarter links open the next finer report: a year opens sales by quarter, and a
        // quarter with its year opens sales by month.
        if ("TO_QUARTERSALES".equals(action)) {
            new ReportJsBridge(this).openQuarterSales(params.get(0));
        }

        if ("TO_MONTHSALES".equals(action)) {
            new ReportJsBridge(this).openMonthSales(params.get(0), params.get(1));
        }

        // A record link holds the record type and id: a customer opens its contact view, any
        // other record the sale.
        if ("TO_RECORD".equals(action)) {
            try {
                // A non-numeric id throws NumberFormatException, which is caught, so the click
                // does nothing.
                long id = Long.parseLong(params.get(1));
                if ("customer".equals(params.get(0))) {
                    AppUtils.openContactView(this, id, 2, null);
                } else {
                    AppUtils.openCustomerDocument(this, id);
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    private void onRefreshSelected() {
        // intentionally does nothing
    }
	
	/**
	 * Loads the cursors for the current report off the main thread and renders the page on the
	 * main thread. The returned array always has five slots in this order: per-row sales, sales
	 * totals, per-row payments, payment totals and purchase totals. Slots a type does not use stay
	 * null, and the build methods read the slots by index.
	 */
	public class ReportDataTask extends AsyncTask<Void, Void, Cursor[]> {
    	
    	private ProgressDialog progressDialog;
    	
    	@Override
		protected Cursor[] doInBackground(Void... params) {
			
    		Cursor salesCursor = null;
			Cursor totalSalesCursor = null;
			Cursor paymentCursor = null;
			Cursor totalPaymentCursor = null;
			Cursor totalPurchaseCursor = null;
			
			// Status ids are joined into one comma-separated string shared by most queries;
			// customer aging builds its own shorter list.
			String statuses = AppUtils.joinInts(session.getStatusIds(company.getUserId(), new int[]{6, 5, 4, 10, 12, 11, 2}), ",");
			
			// handle sales by year
			if("sales_by_year".equals(salesType) || salesType.equals("number_of_sales")) {
				// number_of_sales runs the yearly queries too; onPostExecute renders a page only
				// when a builder matches, and none matches number_of_sales.
				salesCursor = session.queryYearlyTotals(company.getUserId(), statuses);
				// get payments per year
				paymentCursor = session.queryPaymentTotalsByYear(company.getUserId(), statuses);
				totalSalesCursor = session.getTotalSalesByYear(company.getUserId(), statuses);
				totalPaymentCursor = session.getTotalPaymentsByYear(company.getUserId(), statuses);
			}
			
			// report on sales by quarter
			if("sales_by_quarter".equals(salesType)) {
				salesCursor = session.queryQuarterlySales(year, company.getUserId(), statuses);
				// get payments per quarter
				paymentCursor = session.getPaymentsByQuarter(year, company.getUserId(), statuses);
				totalSalesCursor = session.queryProfitByPeriod(year, company.getUserId(), statuses);
				totalPaymentCursor = session.getTotalPaymentsByQuarter(year, company.getUserId(), statuses);
				
			}
			
			// report on sales by month
			if("sales_by_month".equals(salesType)) {
                // The quarter is read again from the extras here; it is the same value as the
                // quarter field set in onCreate.
                Bundle extras = getIntent().getExtras();
                String quarter = extras.getString("quarter");

				salesCursor = session.queryMonthlySales(quarter, year, company.getUserId(), statuses);
				// get payments per month
				paymentCursor = session.getPaymentsByMonth(quarter, year, company.getUserId(), statuses);
				totalSalesCursor = session.queryTotalsByPeriod(quarter, year, company.getUserId(), statuses);
				totalPaymentCursor = session.getPaymentSummary(quarter, year, company.getUserId(), statuses);
				
			}
			
			// report on customer aging
			if("customer_aging".equals(salesType)) {
				// Customer aging applies no date range and uses its own status list. sortInfo goes
				// to the query as the first sort, so rows arrive ordered for the columns that
				// buildAgingRows does not re-sort.
				TransactionFilter filter = new TransactionFilter();
				filter.setSort1(sortInfo);
				filter.setSort2("");
                filter.setStatus(AppUtils.joinInts(session.getStatusIds(company.getUserId(), new int[]{5, 4, 12, 11}), ","));
				salesCursor = session.querySalesByCustomer(company.getUserId(), filter);
				paymentCursor = session.getCustomerAgingPayments(company.getUserId(), filter);
				totalSalesCursor = session.getSalesAging(company.getUserId(), filter);
				totalPaymentCursor = session.queryPaymentAging(company.getUserId(), filter);
			}

			// handle sales by customer
			if("sales_by_customer".equals(salesType)) {
				
				TransactionFilter filter = new TransactionFilter();
				// The date filter is the period string from getDateRangeParam; the journal
				// branches below apply it to either the transaction date or the due date.
				filter.setTranDate(getDateRangeParam());

				filter.setSort1(sortInfo);
				filter.setSort2("");
				
				filter.setStatus(statuses);
				filter.setType("invoice,cashsale");
				
				salesCursor = session.querySalesByCustomer2(company.getUserId(), filter);
				paymentCursor = session.queryCustomerPayments(company.getUserId(), filter);
				totalSalesCursor = session.queryTotalsForFilter(company.getUserId(), filter);
				totalPaymentCursor = session.queryPaymentSumForFilter(company.getUserId(), filter);
			}
			
			// handle sales by item
			if("sales_by_item".equals(salesType)) {
				
				TransactionFilter filter = new TransactionFilter();
				filter.setTranDate(getDateRangeParam());
				
				filter.setSort1(sortInfo);
				filter.setSort2("");
				
				filter.setStatus(statuses);
				filter.setType("invoice,cashsale");
				
				salesCursor = session.querySalesByItem(company.getUserId(), filter);
				totalSalesCursor = session.querySalesTotals(company.getUserId(), filter);
			}
			
			// sales journal
			if(salesType.equals("sales_journal")) {
                // The sales journal filter starts from AppUtils.getDefaultFilter and the purchase
                // journal from getDefaultBaseFolder; the sort is applied only when one was chosen.
                String baseFolder = AppUtils.getDefaultFilter();

				TransactionFilter filter = new TransactionFilter(baseFolder);
				filter.setType("invoice,cashsale");

				String tranDate = getDateRangeParam();

                if("duedate".equalsIgnoreCase(dateColumn)) {
                    filter.setDueDate(tranDate);
                } else {
                    filter.setTranDate(tranDate);
                }
				
				if(AppUtils.isNotBlank(customer)) {
					filter.setCustomer(customer);
				}

                if(AppUtils.isNotBlank(userId)) {
                    filter.setUser(userId);
                }
				
				if(sortInfo != null) {
					filter.setSort1(sortInfo);
					filter.setSort2("");
				}
				
				salesCursor = session.getCustomerTransactions(filter, company.getUserId());
				totalSalesCursor = session.getCustomerBalanceSummary(filter, company.getUserId());
			}

			// Profit and loss needs only totals: accrued and cash sales go in slots 1 and 3, and
			// purchase orders for the same period in slot 4. The statuses are recomputed from the
			// same ids as above.
			if("profit_loss".equals(salesType)) {
				// get accrued and cash revenue
				statuses = AppUtils.joinInts(session.getStatusIds(company.getUserId(), new int[]{6, 5, 4, 10, 12, 11, 2}), ",");
				TransactionFilter filter = new TransactionFilter();
				filter.setTranDate(getDateRangeParam());
				filter.setStatus(statuses);
				filter.setType("invoice,cashsale");
				
				// The boolean separates the two totals: buildProfitLossReport reads totalamt from
				// the true query in slot 1 as accrued and totalpayment from the false query in
				// slot 3 as cash.
				totalSalesCursor = session.getTransactionTotals(company.getUserId(), filter, true);
				totalPaymentCursor = session.getTransactionTotals(company.getUserId(), filter, false);

				// get total purchase for the above date
				ReportFilter filter2 = new ReportFilter();
				filter2.setTranDate(getDateRangeParam());
				filter2.setType("purchaseorder");

                totalPurchaseCursor = session.getPurchaseTotal(company.getUserId(), filter2);
			}
			
			// report on sales by users
			if("sales_by_users".equals(salesType)) {
				TransactionFilter filter = new TransactionFilter();
				filter.setTranDate(getDateRangeParam());

				filter.setSort1(sortInfo);
				filter.setSort2("");
				
				filter.setStatus(statuses);
				filter.setType("invoice,cashsale");
				
				salesCursor = session.getTotals(company.getUserId(), filter);
				paymentCursor = session.queryPaymentsByUser(company.getUserId(), filter);
				totalSalesCursor = session.queryFilteredTotals(company.getUserId(), filter);
				totalPaymentCursor = session.countTotalPayment(company.getUserId(), filter);
			}

            // The purchase journal filters purchase orders, with the customer field used as the
            // vendor.
            if(salesType.equals("purchase_journal")) {
                String baseFolder = AppUtils.getDefaultBaseFolder();

                ReportFilter filter = new ReportFilter(baseFolder);
                filter.setType("purchaseorder");

                String tranDate = getDateRangeParam();
                if("duedate".equalsIgnoreCase(dateColumn)) {
                    filter.setDueDate(tranDate);
                } else {
                    filter.setTranDate(tranDate);
                }

                if(AppUtils.isNotBlank(customer)) {
                    filter.setVendor(customer);
                }

                if(AppUtils.isNotBlank(userId)) {
                    filter.setUser(userId);
                }

                if(sortInfo != null) {
                    filter.setSort1(sortInfo);
                    filter.setSort2("");
                }

                salesCursor = session.queryVendorTransactions(filter, company.getUserId());
                totalSalesCursor = session.getPurchaseTotal(company.getUserId(), filter);
            }

			return new Cursor[] { salesCursor, totalSalesCursor, paymentCursor, totalPaymentCursor, totalPurchaseCursor };
		}
		
		@Override
		protected void onPreExecute() {
			// Shown before the background work starts; onPostExecute dismisses it once the page
			// content is built.
			progressDialog = ProgressDialog.show(ReportSalesActivity.this, null, getString(R.string.please_wait_lbl), true, true);
		}
		
		/**
		 * Picks the builder for salesType; each returns a full HTML page, or null when it caught
		 * an exception. Types with no builder leave html as the empty string.
		 */
		@Override
		protected void onPostExecute(Cursor[] result) {
			
			String html = "";
			
			if(salesType.equals("sales_by_year")) {
				html = buildYearReport(result);
			}
			
			if(salesType.equals("sales_by_quarter")) {
				html = buildQuarterReport(result);
			}
			
			if(salesType.equals("sales_by_month")) {
				html = buildMonthReport(result);
			}

            if(salesType.equals("sales_journal")) {
                html = buildJournalReport(result);
            }
			
			if(salesType.equals("customer_aging")) {
				html = buildAgingReport(result);
			}
			
			if(salesType.equals("sales_by_customer")) {
				html = buildCustomerReport(result);
			}
			
			if(salesType.equals("sales_by_item")) {
				html = buildItemReport(result);
			}
			
			if(salesType.equals("profit_loss")) {
				html = buildProfitLossReport(result);
			}
			
			if(salesType.equals("sales_by_users")) {
				html = buildUsersReport(result);
			}
			
			// close progress
		    try {
			    // Any exception from dismiss is ignored so loading the page still happens.
			    progressDialog.dismiss();
		    } catch(Exception e) {}
		    
		    // The base URL points at the template asset folder so relative references in the page
		    // resolve against the template assets.
		    reportView.loadDataWithBaseURL("file:///android_asset/templates/reports/",
		    		html, "text/html", "UTF-8", null);
		}
		
	}

	/**
	 * Builds the sales journal page: one row per transaction from slot 0, a totals map from slot
	 * 1, and a <column>_sort flag on the active sort column so the template can mark it. Unlike
	 * most builders it catches any Exception, returning null on failure.
	 */
	private String buildJournalReport(Cursor[] result) {
        String html = null;

        try {
            InputStream is = getAssets().open("templates/reports/report_sales_journal.html");
            
            String template = AppUtils.readStreamToString(is);
            
            Engine engine = new Engine();
            
            Map<String, Object> context = new HashMap<String, Object>();
            
            String currentdate = AppUtils.formatDate(company, new Date());

            context.put("currentdate", currentdate);
            context.put("year", year);

            context.put("companyname", company.getName());
            context.put("reporttype", "Sales Journal");
            context.put("app_scheme", getString(R.string.app_scheme));

            ArrayList<Map<String, String>> sales = new ArrayList<Map<String, String>>();
			Cursor cursor = result[0];
            Map<String, String> saleDetail;
            
			// Each row keeps the ids (saleid, customerid) next to the display text so the template
			// can build record links; amounts go through amountFormat.
			for (int i = 0; result != null && i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);

                Calendar tnxDate = AppUtils.getDateCalendarColumn(cursor, "tnxdate");
                String tnxTranId = AppUtils.getStringColumn(cursor, "tnxtranid");
                String tnxId = AppUtils.getStringColumn(cursor, "tnxid");
                String customer = AppUtils.getStringColumn(cursor, "customer");
                String customerId = AppUtils.getStringColumn(cursor, "customer_id");

                Double totalAmt = AppUtils.getDoubleColumn(cursor, "tnxamount");
                Double totalPaid = AppUtils.getDoubleColumn(cursor, "tnxpaid");
                Double totalTax = AppUtils.getDoubleColumn(cursor, "tnxtaxamt");
                Double totalOwed = AppUtils.getDoubleColumn(cursor, "tnxbalance");

                saleDetail = new HashMap<String, String>();
                // The transaction date is read as a Calendar and formatted with the company's date
                // format, the same one used for the header dates.
                saleDetail.put("date", AppUtils.formatDate(company, tnxDate.getTime()));
                saleDetail.put("saleno", tnxTranId);
                saleDetail.put("saleid", tnxId);
                saleDetail.put("customer", customer);
                saleDetail.put("customerid", customerId);
                saleDetail.put("sales", amountFormat.format(totalAmt));
                saleDetail.put("paid", amountFormat.format(totalPaid));
                saleDetail.put("owed", amountFormat.format(totalOwed));
                saleDetail.put("tax", amountFormat.format(totalTax));

                sales.add(saleDetail);
			}

            context.put("rows", sales);
            context.put("totalrows", sales.size());
			
			// get totals
            Map<String, String> totals = new HashMap<String, String>();
            cursor = result[1];

            // The totals map is overwritten on every row, so only the last row of slot 1 ends up
            // in it.
            for (int i = 0; result != null && i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                String paid = amountFormat.format(AppUtils.getDoubleColumn(cursor, "tnxpaid"));
                String sales_total = amountFormat.format(AppUtils.getDoubleColumn(cursor, "tnxamount"));
                String balance = amountFormat.format(AppUtils.getDoubleColumn(cursor, "tnxbalance"));

                totals.put("sales", sales_total);
                totals.put("paid", paid);
                totals.put("owed", balance);
            }

            context.put("totals", totals);

            // set sort direction
            String[] sortPair;
            String sortcol = null;
            String sortdir = "asc";

            // sortInfo is split on the space into column and direction, e.g. "tnxamount desc";
            // with no sort chosen no column gets a flag.
            if(sortInfo != null) {
                sortPair = sortInfo.split(" ");
                sortcol = sortPair[0];
                sortdir = sortPair[1];
            }

            String[] columns = {"tnxdate", "tnxtranid", "customer", "tnxamount", "tnxpaid", "tnxbalance", "tnxtaxamt"};

            // Only a column in this list gets a flag, keyed like tnxamount_sort with the value asc
            // or desc.
            for(String col : columns) {
                if(col.equals(sortcol)) {
                    context.put(col+"_sort", sortdir);
                }
            }

			html = engine.transform(template, context);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return html;
		
	}

    /**
     * Builds the sales by users page. The default sort is user ascending; rows come from slot 0
     * with per-user payments from slot 2, and totals from slots 1 and 3 through quarterTotals,
     * keyed sales, payment, balance, taxes and count.
     */
    private String buildUsersReport(Cursor[] result) {
		
		String html = null;

        try {
			InputStream is = getAssets().open("templates/reports/report_sales_by_users.html");
			
			String template = AppUtils.readStreamToString(is);

			Engine engine = new Engine();
			
			Date[] dates = getReportDates();
			Map<String, Object> context = new HashMap<String, Object>();
			
			String currentdate = AppUtils.formatDate(company, new Date());

			context.put("currentdate", currentdate);
			context.put("year", year);
			context.put("period", AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]));
			context.put("companyname", company.getName());
			context.put("reporttype", getString(R.string.rpt_sales_by_users));
			context.put("app_scheme", getString(R.string.app_scheme));

			context.put("user_col", getString(R.string.rpt_user_col));
			context.put("sales_col", getString(R.string.rpt_sales_col));
			context.put("paid_col", getString(R.string.rpt_paid_col));
            context.put("balance_col", getString(R.string.rpt_balance_col));
			context.put("tax_col", getString(R.string.rpt_tax_col));
			context.put("period_subhdr", getString(R.string.rpt_period_sub_hdr));

			// set sort direction
			String[] sortPair;
			String sortcol = "user";
			String sortdir = "asc";
			
			if(sortInfo != null) {
				sortPair = sortInfo.split(" ");
				sortcol = sortPair[0];
				sortdir = sortPair[1];
			}
			
			// get users records
			ArrayList<Map<String, Object>> sales = buildUserRows(result[0], result[2], sortcol, sortdir);
			context.put("rows", sales);
			context.put("totalrows", sales.size());
			
			if(sales.size() > 0) {
				context.put("rowexist", true);
			} else {
				context.put("rowexist", false);
			}
			
			// get totals row
			Map<String, String> totals = quarterTotals(result[1], result[3]);
			context.put("totals", totals);

            String[] columns = {"user", "totalamt", "totalpayment", "totalbalance", "totaltax", "totalcount"};

            for(String col : columns) {
                if(col.equals(sortcol)) {
                    context.put(col+"_sort", sortdir);
                }
            }
			
			context.put("sortcol", sortcol);
			
			html = engine.transform(template, context);
			
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		return html;
	}

    /**
     * Builds one row per user in slot 0, paired with its payment total and a balance of sales
     * minus payments; e.g. sales 1200 and payments 450 give 750. Only the computed balance and
     * payment columns are re-sorted here, from raw Double values keyed by row index; every other
     * column keeps the order the query returned, which follows the sort passed into the filter.
     */
    private ArrayList<Map<String, Object>> buildUserRows(Cursor salesCursor, Cursor paymentCursor, String sortcol, String sortdir) {
		
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Map<String, Object> balances = new HashMap<String, Object>();
		Map<String, Object> payments = new HashMap<String, Object>();
		
		for (int i = 0; i < salesCursor.getCount(); i++) {
			salesCursor.moveToPosition(i);
			
			String user = AppUtils.getStringColumn(salesCursor, "user");
			Integer userid = AppUtils.getIntColumn(salesCursor, "userid");
			Double amount = AppUtils.getDoubleColumn(salesCursor, "totalamt");
			Double taxamt = AppUtils.getDoubleColumn(salesCursor, "totaltax");
			String count = AppUtils.getStringColumn(salesCursor, "totalcount");

			// A user with no payment row gets 0.0, so its balance equals its sales.
			Double paymentTotal = userPayment(paymentCursor, userid);
			Double balance = amount - paymentTotal;
			
			payments.put(String.valueOf(i), paymentTotal);
			balances.put(String.valueOf(i), balance);
			
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("userid", String.valueOf(userid));
			values.put("user", user);
			values.put("totalamt", amountFormat.format(amount));
			values.put("totalpayment", amountFormat.format(paymentTotal));
			values.put("totalbalance", amountFormat.format(balance));
			values.put("totaltax", amountFormat.format(taxamt));
			values.put("totalcount", count);
			
			rows.add(values);
		}
		
		// Sorting uses the unformatted numbers, because the text from amountFormat would compare
		// as strings.
		if(sortcol.equals("totalbalance")) {
			rows = sortRows(sortdir, balances, rows);
		}

		if(sortcol.equals("totalpayment")) {
			rows = sortRows(sortdir, payments, rows);
		}
		
		return rows;
	}

    /**
     * Builds the users report as delimited text: a header row, one line per user and a totals line
     * whose first cell is empty. With showRptName false a title and company line come first;
     * writeCsv passes versionOne here and both of its callers pass true, so these lines are left
     * out. With no rows the no-records message replaces data and totals.
     */
    private String buildUsersText(ArrayList<Map<String, Object>> rows, Map<String, Object> totals, String delim, boolean showRptName) {
		String csv = "";
		String userid = null;
		String user = null;
		String amount = null;
		String payment = null;
		String taxamt = null;
		String count = null;
		String balance = null;
		
		Date[] dates = getReportDates();

		String period = AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]);
		
		if(!showRptName) {
			csv += getString(R.string.rpt_sales_by_users)+" ("+period+")\n";
			csv += company.getName() + "(As of " + AppUtils.formatDate(company, new Date()) + ") \n\n";
		}

		// The header words here are fixed English, while the other text builders use string
		// resources.
		csv += "Customer"+delim+"Sales"+delim+"Payment"+delim+"Balance"+delim+"Tax"+delim+"#\n";
		
		// if there are data in the table populate table rows
		if(rows.size() > 0) {
			for (int i = 0; i < rows.size(); i++) {
				userid = (String) rows.get(i).get("userid");
				user = (String) rows.get(i).get("user");
				amount = (String) rows.get(i).get("totalamt");
				payment = (String) rows.get(i).get("totalpayment");
				balance = (String) rows.get(i).get("totalbalance");
				taxamt = (String) rows.get(i).get("totaltax");
				count = (String) rows.get(i).get("totalcount");
				
				// With a comma delimiter every value goes through escapeCsv, which strips commas
				// from amounts and names; with the pipe delimiter used for Excel, values pass
				// unchanged.
				if(delim.equals(",")) {
					userid = escapeCsv(userid);
					user = escapeCsv(user);
					amount = escapeCsv(amount);
					payment = escapeCsv(payment);
					taxamt = escapeCsv(taxamt);
					count = escapeCsv(count);
					balance = escapeCsv(balance);
				}
				
				csv += user+delim+amount+delim+payment+delim+balance+delim+taxamt+delim+count+"\n";
			}
			
			// write totals
			String totalamount = (String) totals.get("totalamt");
			String totalpayment = (String) totals.get("totalpayment");
			String totalbalance = (String) totals.get("balance");
			String totaltax = (String) totals.get("totaltax");
			String totalcount = (String) totals.get("totalcount");
			
			if(delim.equals(",")) {
				totalamount = escapeCsv(totalamount);
				totalpayment = escapeCsv(totalpayment);
				totalbalance = escapeCsv(totalbalance);
				totaltax = escapeCsv(totaltax);
				totalcount = escapeCsv(totalcount);
			}
			
			// The totals line starts with the delimiter so its sums line up under Sales, Payment,
			// Balance, Tax and #. The map comes from userTotals, whose keys differ from those of
			// quarterTotals.
			csv += delim + totalamount + delim + totalpayment + delim + totalbalance + delim + totaltax + delim + totalcount;
		} else {
			csv += getString(R.string.rpt_no_record_found_msg);
		}

		return csv;
	}

    /**
     * Builds the profit and loss page from three sources: expense categories and amounts passed as
     * two parallel string lists in the intent extras, accrued and cash sales totals in slots 1 and
     * 3, and the purchase total in slot 4. Example: accrued 1000, cash 600, expenses 150 and
     * purchases 250 give receivable 400, total expense 400, accrued profit 600 and cash profit
     * 200.
     */
    private String buildProfitLossReport(Cursor[] result) {
        Bundle extras = getIntent().getExtras();
        String html = null;

        try {
            String dateRange = getDateRangeParam();

            DateRange dr = new DateRange(dateRange);

            Date[] dates = dr.resolveDates();
            // categories and amounts are matched by index, so amounts needs at least as many
            // entries as categories.
            ArrayList<String> categories = extras.getStringArrayList("categories");
            ArrayList<String> amounts = extras.getStringArrayList("amounts");
			
			InputStream is = getAssets().open("templates/reports/report_profit_loss.html");
			
			String template = AppUtils.readStreamToString(is);
			
			Engine engine = new Engine();
			
			Map<String, Object> context = new HashMap<String, Object>();
			
			String currentdate = AppUtils.formatDate(company, new Date());

            context.put("currentdate", currentdate);
            context.put("year", year);
            context.put("period", AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]));
            context.put("companyname", company.getName());
            context.put("reporttype", getString(R.string.rpt_profit_loss));
            context.put("app_scheme", getString(R.string.app_scheme));
			
			context.put("revenue_hdr", getString(R.string.rpt_revenue_hdr));
			context.put("accured_lbl", getString(R.string.rpt_accured_lbl));
			context.put("cash_lbl", getString(R.string.rpt_cash_lbl));
            context.put("acct_receivable_lbl", getString(R.string.rpt_accounts_receivable_lbl));
			context.put("expenses_hdr", getString(R.string.rpt_expenses_hdr));
			context.put("purchases_lbl", getString(R.string.rpt_purchases_lbl));
			context.put("no_exp_found_lbl", getString(R.string.rpt_no_exp_found_lbl));
			context.put("total_lbl", getString(R.string.rpt_total_lbl));
			context.put("summary_hdr", getString(R.string.rpt_summary_hdr));
			context.put("accured_profit_lbl", getString(R.string.rpt_accured_profit_lbl));
			context.put("cash_profit_lbl", getString(R.string.rpt_cash_profit_lbl));
			
			context.put("from", dates[0].getTime());
			context.put("to", dates[1].getTime());
			
			ArrayList<Map<String, String>> expenses = new ArrayList<Map<String, String>>();

			// set expenses
			double allExpense = 0;

			for (int i = 0; i < categories.size(); i++) {
				String category = categories.get(i);
				Map<String, String> expense = new HashMap<String, String>();
				expense.put("category", category);

                double amount = 0.0;
				
				// An amount that does not parse is printed as a stack trace, shown as 0 and left
				// out of the expense total.
				try {
					amount = Double.valueOf(amounts.get(i));
					allExpense += amount;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				expense.put("amount", amountFormat.format(amount));
				expenses.add(expense);
			}
			
			context.put("rows", expenses);
			context.put("totalrows", expenses.size());

			Cursor accuredCursor = result[1];
			Cursor cashCursor = result[3];
            Cursor purchasesCursor = result[4];

            Double accuredTotal = 0.0;
			Double cashTotal = 0.0;

            boolean hasPurchase = false;

            // accrued_value and cash_value are set only when their cursor has a row; the totals
            // used below stay 0.0 otherwise.
            if (accuredCursor.moveToFirst()) {
                accuredTotal = AppUtils.getDoubleColumn(accuredCursor, "totalamt");
                context.put("accrued_value", amountFormat.format(accuredTotal));
			}
			
			if (cashCursor.moveToFirst()) {
                cashTotal = AppUtils.getDoubleColumn(cashCursor, "totalpayment");
                context.put("cash_value", amountFormat.format(cashTotal));
			}

            Double acctReceivable = accuredTotal - cashTotal;
            context.put("accounts_receivable", amountFormat.format(acctReceivable));

            Double purchases = 0.0;

            // totalpurchases is read as text and parsed only when not empty; hasPurchase records
            // that a purchase total existed, so a total of "0" still shows the purchases row.
            if (purchasesCursor.moveToFirst()) {
                // handle purchases
                String totalPurchases = AppUtils.getStringColumn(purchasesCursor, "totalpurchases");

                if(totalPurchases != null && !totalPurchases.equals("")) {
                    purchases = Double.parseDouble(totalPurchases);
                    allExpense += purchases;

                    hasPurchase = true;
                }
            }

            context.put("purchases_value", amountFormat.format(purchases));
			
			// the template shows a "no expense found" row when there is nothing to list
			if (expenses.size() > 0 || hasPurchase) {
				// purchaseexist is set only inside this branch; with nothing to list the template
				// gets rowexist false and no purchaseexist.
				context.put("rowexist", Boolean.TRUE);
                // set a flag for displaying purchases
                if(hasPurchase) {
                    context.put("purchaseexist", Boolean.TRUE);
                } else {
                    context.put("purchaseexist", Boolean.FALSE);
                }
			} else {
				context.put("rowexist", Boolean.FALSE);
			}

            // set profit calculations
            Double accuredProfit = accuredTotal - allExpense;
            // allExpense already includes purchases here, so each profit subtracts expenses and
            // purchases once.
            Double cashProfit = cashTotal - allExpense;
			
			context.put("expense_total", amountFormat.format(allExpense));
			context.put("accured_profit", amountFormat.format(accuredProfit));
			context.put("cash_profit", amountFormat.format(cashProfit));
			
			html = engine.transform(template, context);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return html;
	}

    /**
     * Returns the date range string for the report's year, quarter, month or custom date.
     * @return date range
     */
    private String getDateRangeParam() {
        return getPeriodParam(false);
    }

    /**
     * Resolves the period string through DateRange; callers read index 0 as the start and index 1
     * as the end.
     */
    private Date[] getReportDates() {
        String dateRange = getDateRangeParam();

        DateRange dr = new DateRange(dateRange);

        return dr.resolveDates();
    }

    /**
     * Turns the report fields into a relative period string for DateRange. Each later check
     * overwrites the earlier one, so customDate wins over month, month over quarter, quarter over
     * year, and with none of them the result is y+0. The year offset also shifts the quarter and
     * month offsets. With forEndDate true, it returns qtd as soon as a quarter is set, else mtd
     * when a month is set, and ytd when nothing is set.
     */
    private String getPeriodParam(boolean forEndDate) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        String periodParam = null;
        int yearDiff = 0;

        if(year != null) {
            // Example: a year one less than the current year gives yearDiff -1 and "y-1"; the
            // current year gives "y+0". A non-numeric year throws NumberFormatException.
            yearDiff = Integer.valueOf(year) - currentYear;

            if(yearDiff >= 0) {
                periodParam = "y+" + yearDiff;
            } else {
                periodParam = "y" + yearDiff;
            }
        }

        if(quarter != null) {
            if(forEndDate) {
                return "qtd";
            }

            // Calendar.MONTH is zero-based, so month index 7 gives quarter 7/3+1 = 3. Example:
            // quarter 1 of the year before, in current quarter 3: quarterDiff = 1 - 3 = -2, plus
            // yearDiff -1 times 4 gives -6, so "q-6".
            int currentQuarter = Calendar.getInstance().get(Calendar.MONTH) / 3 + 1;
            int quarterDiff = Integer.valueOf(quarter) - currentQuarter;

            // adjust quarter diff for year changes
            // convert year diff to quarter diff
            if(yearDiff != 0) {
               quarterDiff += (yearDiff * 12) / 3;
            }

            if(quarterDiff >= 0) {
                periodParam = "q+"+quarterDiff;
            } else {
                periodParam = "q"+quarterDiff;
            }
        }

        if(month != null) {
            if(forEndDate) {
                return "mtd";
            }

            // The month extra is compared with the zero-based current month, and the offset
            // written is one less than the difference. Example: month 3 with current month index 5
            // in the same year gives monthDiff -2 and "m-3"; month 11 with index 5 in the year
            // before gives 6 - 12 = -6 and "m-7".
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            int monthDiff = Integer.valueOf(month) - currentMonth;

            // adjust month diff for year changes
            // convert year diff to month diff
            if(yearDiff != 0) {
                monthDiff += yearDiff * 12;
            }

            if(monthDiff >= 0) {
                periodParam = "m+"+(monthDiff-1);
            } else {
                periodParam = "m"+(monthDiff-1);
            }
        }

        // A custom range replaces whatever was built above.
        if(customDate != null) {
            periodParam = customDate;
        }

        if(periodParam == null) {
            if(forEndDate) {
                return "ytd";
            }
            periodParam = "y+0";
        }

        return periodParam;
    }

    /**
     * Called from page scripts and from onReportLink. Each drill-down opens a new report
     * activity on top of this one.
     */
    public class ReportJsBridge {
        /**
         * The context argument is not kept; the methods open reports from the enclosing activity.
         */
        ReportJsBridge(Context context) {
        }

        /**
         * Each opener passes its values as string extras to a new report through
         * AppUtils.openReport.
         */
        @JavascriptInterface
        public void openQuarterSales(String year) {
            Bundle bundle = new Bundle();
            bundle.putString("year", year);
            AppUtils.openReport(ReportSalesActivity.this, ReportType.SALES_BY_QTR, bundle);
        }


        @JavascriptInterface
        public void openMonthSales(String quarter, String year) {
            Bundle bundle = new Bundle();
            bundle.putString("quarter", quarter);
            bundle.putString("year", year);

            AppUtils.openReport(ReportSalesActivity.this, ReportType.SALES_BY_MONTH, bundle);
        }

        /**
         * Stores "col direction" as sortInfo and reloads; direction is used as given, and
         * onReportLink passes the flipped one.
         */
        @JavascriptInterface
        public void sortReport(String col, String direction) {
            String sort = col + " " + direction;
            setSortAndReload(sort);
        }
    }

	/**
	 * Passing null clears the sort so every builder uses its default. Each change starts a fresh
	 * ReportDataTask, which reruns all queries.
	 */
	private void setSortAndReload(String sort) {
		sortInfo = sort;
		loadReport();
	}

    /**
     * A new task per call, since an AsyncTask instance can be executed only once.
     */
    protected void loadReport() {
		new ReportDataTask().execute(new Void[0]);
	}
	
	/**
	 * Reorders rows by the values in allAmounts, whose keys are row indexes as strings, e.g. {"0":
	 * 50.0, "1": -10.0, "2": 20.0} sorted asc gives rows 1, 2, 0. Any sortdir other than asc sorts
	 * descending. One map must hold mutually comparable values, all Doubles or all Integers; equal
	 * values keep their earlier order because Collections.sort is stable. The rows list itself is
	 * not changed.
	 */
	private ArrayList<Map<String, Object>> sortRows(String sortdir,
			Map<String, Object> allAmounts,
			ArrayList<Map<String, Object>> rows) {
		
		List<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>(allAmounts.entrySet());

        ArrayList<Map<String, Object>> sortedRows = new ArrayList<Map<String, Object>>();
		
		if(sortdir.equals("asc")) {
			Collections.sort( entries, new Comparator(){
			    
				@Override
				public int compare(Object o1, Object o2) {
					Map.Entry<String,Object> e1=(Map.Entry<String,Object>)o1; 
					Map.Entry<String,Object> e2=(Map.Entry<String,Object>)o2;
			       return ((Comparable<Object>)e1.getValue()).compareTo(e2.getValue());
				}
			});
		} else {
			// descending mode
			Collections.sort( entries, new Comparator(){
				
				@Override
				public int compare(Object o1, Object o2) {
					Map.Entry<String,Object> e1=(Map.Entry<String,Object>)o1; 
					Map.Entry<String,Object> e2=(Map.Entry<String,Object>)o2;
					return ((Comparable<Object>)e2.getValue()).compareTo(e1.getValue());
				}
			});
		}
		
		// the keys are row indexes; pick the rows in sorted order
		for (Map.Entry<String, Object> entry : entries) {
			// Keys are parsed back to ints to pick rows, so every key must be a valid index into
			// rows.
			String index = (String) entry.getKey();
			sortedRows.add(rows.get(Integer.valueOf(index)));
		}
		
		return sortedRows;
	}
	
	/**
	 * Builds one row per year from slot 0, with payments matched by year from slot 2, and sorts
	 * through parallel raw-value maps keyed by row index. sortcol must be one of year, totalamt,
	 * totalpayment, totalbalance, totaltax or totalcount, because allRows starts empty and only a
	 * matching branch fills it. An empty sales cursor yields one zero row for the current year
	 * instead.
	 */
	private ArrayList<Map<String, Object>> buildYearRows(Cursor salesCursor, Cursor paymentCursor,
                                                 String sortcol, String sortdir) {
		ArrayList<Map<String, Object>> years = new ArrayList<Map<String, Object>>();
		
		if(salesCursor.getCount() > 0) {
			Map<String, Object> payments = new HashMap<String, Object>();
			Map<String, Object> balances = new HashMap<String, Object>();
			Map<String, Object> totals = new HashMap<String, Object>();
			Map<String, Object> taxes = new HashMap<String, Object>();
			Map<String, Object> yearList = new HashMap<String, Object>();
			Map<String, Object> countList = new HashMap<String, Object>();
			
			// if there are data in the table populate table rows
			for (int i = 0; i < salesCursor.getCount(); i++) {
				salesCursor.moveToPosition(i);
				Map<String, Object> year = new HashMap<String, Object>();
				
				Double salesTotal = AppUtils.getDoubleColumn(salesCursor, "totalamt");
				Double taxTotal = AppUtils.getDoubleColumn(salesCursor, "totaltax");
                Integer salesCount = AppUtils.getIntColumn(salesCursor, "totalcount");

				Integer totalYear = AppUtils.getIntColumn(salesCursor, "year");
				
				// add payment per year
				Double paymentTotal = yearPayment(paymentCursor, totalYear);
				
				// get balance
				Double balance = salesTotal - paymentTotal;

                // add to payments list
                payments.put(String.valueOf(i), paymentTotal);
                // Raw numbers go into the maps for sorting and formatted text into the row for
                // display; both use index i, so map keys and row positions agree.
                balances.put(String.valueOf(i), balance);
                totals.put(String.valueOf(i), salesTotal);
                taxes.put(String.valueOf(i), taxTotal);
                yearList.put(String.valueOf(i), totalYear);
                countList.put(String.valueOf(i), salesCount);

				year.put("year", totalYear.toString());
				year.put("sales", amountFormat.format(salesTotal));
				year.put("payment", amountFormat.format(paymentTotal));
				year.put("taxes", amountFormat.format(taxTotal));
				year.put("count", salesCount.toString());
				year.put("balance", amountFormat.format(balance));

				years.add(year);
			}
			
			ArrayList<Map<String, Object>> allRows = new ArrayList<Map<String, Object>>();
			
			if(sortcol.equals("totalbalance")) {
				allRows = sortRows(sortdir, balances, years);
			}
			
			if(sortcol.equals("totalpayment")) {
				allRows = sortRows(sortdir, payments, years);
			}
			
			if(sortcol.equals("totalamt")) {
				allRows = sortRows(sortdir, totals, years);
			}
			
			if(sortcol.equals("totaltax")) {
				allRows = sortRows(sortdir, taxes, years);
			}
			
			if(sortcol.equals("totalcount")) {
				allRows = sortRows(sortdir, countList, years);
			}

			if(sortcol.equals("year")) {
				allRows = sortRows(sortdir, yearList, years);
			}
			
			return allRows;
		}
		
		// if no year display current year
		Map<String, Object> year = new HashMap<String, Object>();
		
        // The zero row keeps the table from being empty; buildYearText receives the same row and
        // prints it as one data line.
        Calendar calendar = Calendar.getInstance();
        year.put("year", String.valueOf(calendar.get(Calendar.YEAR)));
		year.put("sales", amountFormat.format(0L));
		year.put("payment", amountFormat.format(0L));
		year.put("taxes", amountFormat.format(0L));
		year.put("count", "0");
		year.put("balance", amountFormat.format(0L));
		
		years.add(year);
		
		return years;
	}
	
	/**
	 * Scans the payment cursor from the start for the first row whose year matches and returns its
	 * totalpayment, or 0.0 when none matches; the cursor's position moves as a side effect.
	 * quarterPayment, monthPayment, userPayment and customerPayment follow the same pattern on
	 * other key columns.
	 */
	private Double yearPayment(Cursor paymentCursor, Integer totalYear) {
		Double paid = 0.0;
		
		for (int i = 0; i < paymentCursor.getCount(); i++) {
			paymentCursor.moveToPosition(i);
			if(Integer.valueOf(AppUtils.getIntColumn(paymentCursor, "year")).intValue() == totalYear.intValue()){
				paid = AppUtils.getDoubleColumn(paymentCursor, "totalpayment");
				break;
			}
		}
		
		return paid;
	}
	
	private Double quarterPayment(Cursor paymentCursor, Integer totalQuarter) {
		Double paid = 0.0;
		
		for (int i = 0; i < paymentCursor.getCount(); i++) {
			paymentCursor.moveToPosition(i);
			if(Integer.valueOf(AppUtils.getIntColumn(paymentCursor, "quarter")).intValue() == totalQuarter.intValue()){
				paid = AppUtils.getDoubleColumn(paymentCursor, "totalpayment");
				break;
			}
		}
		
		return paid;
	}
	
	private Double monthPayment(Cursor paymentCursor, Integer totalMonth) {
		Double paid = 0.0;
		
		for (int i = 0; i < paymentCursor.getCount(); i++) {
			paymentCursor.moveToPosition(i);
			if(Integer.valueOf(AppUtils.getIntColumn(paymentCursor, "month")).intValue() == totalMonth.intValue()){
				paid = AppUtils.getDoubleColumn(paymentCursor, "totalpayment");
				break;
			}
		}
		
		return paid;
	}

    /**
     * Collects rows keyed by quarter number, fills any quarter from 1 to 4 that has no sales with
     * zeros so the table always has four rows, then hands the map to sortQuarterRows. Each row
     * carries formatted strings for display and *_raw values of the original types for sorting.
     */
    private ArrayList<Map<String, Object>> buildQuarterRows(Cursor salesCursor, Cursor paymentCursor, String sortcol, String sortdir) {
		Map<Integer, Map<String, Object>> quarters = new HashMap<Integer, Map<String, Object>>();
		
		// if there are data in the table populate table rows
		for (int i = 0; i < salesCursor.getCount(); i++) {
			salesCursor.moveToPosition(i);
			Map<String, Object> quarter = new HashMap<String, Object>();
			
			Double salesTotal = AppUtils.getDoubleColumn(salesCursor, "totalamt");
			Double taxTotal = AppUtils.getDoubleColumn(salesCursor, "totaltax");
			Integer salesCount = AppUtils.getIntColumn(salesCursor, "totalcount");

            Integer totalQuarter = AppUtils.getIntColumn(salesCursor, "quarter");

            Double paymentTotal = quarterPayment(paymentCursor, totalQuarter);
			
			// get balance
			Double balance = salesTotal - paymentTotal;
			
			quarter.put("quarter", totalQuarter.toString());
			quarter.put("sales", amountFormat.format(salesTotal));
			quarter.put("payment", amountFormat.format(paymentTotal));
			quarter.put("taxes", amountFormat.format(taxTotal));
			quarter.put("count", salesCount.toString());
			quarter.put("balance", amountFormat.format(balance));
			
			// The *_raw entries keep Doubles and Integers because the sort compares values, and
			// the formatted strings would compare as text.
			quarter.put("quarter_raw", totalQuarter);
			quarter.put("sales_raw", salesTotal);
			quarter.put("payment_raw", paymentTotal);
			quarter.put("taxes_raw", taxTotal);
			quarter.put("count_raw", salesCount);
			quarter.put("balance_raw", balance);

            quarters.put(totalQuarter, quarter);
		}
		
		// ensure all quarters with no record are displayed
		for (int i = 1; i <= 4; i++) {
			// Example: sales only in quarters 2 and 4 give zero rows for 1 and 3. Zero rows use
			// 0.0 and 0 as raw values, so their types match the data rows when sorted.
			if(!quarters.containsKey(i)) {
				Map<String, Object> quarter = new HashMap<String, Object>();

				quarter.put("quarter", String.valueOf(i));
				quarter.put("sales", amountFormat.format(0L));
				quarter.put("payment", amountFormat.format(0L));
				quarter.put("taxes", amountFormat.format(0L));
				quarter.put("count", String.valueOf(0));
				quarter.put("balance", amountFormat.format(0L));
				
				quarter.put("quarter_raw", i);
				quarter.put("sales_raw", 0.0);
				quarter.put("payment_raw", 0.0);
				quarter.put("taxes_raw", 0.0);
				quarter.put("count_raw", 0);
				quarter.put("balance_raw", 0.0);

				quarters.put(i, quarter);
			}
		}
		
		List<Map<String, Object>> allRows = new ArrayList<Map<String, Object>>();
		
		return sortQuarterRows(quarters, sortcol, sortdir);
	}
	
	/**
	 * Builds the totals line from the first row of each cursor: sales, tax and count from the
	 * sales totals, payments from the payment totals, and balance as sales minus payments. With no
	 * sales row every value is a formatted zero; with no payment row the payment is 0. It serves
	 * the year, quarter, month and users pages and exports.
	 */
	private Map<String, String> quarterTotals(Cursor salesCursor, Cursor paymentCursor) {
		Map<String, String> totals = new HashMap<String, String>();
		
		if(salesCursor.moveToFirst()) {
			Double salesTotal = AppUtils.getDoubleColumn(salesCursor, "totalamt");
			Double taxTotal = AppUtils.getDoubleColumn(salesCursor, "totaltax");
			Integer salesCount = AppUtils.getIntColumn(salesCursor, "totalcount");

			Double paymentTotal = 0.0;
			
			if(paymentCursor.moveToFirst()) {
				paymentTotal = AppUtils.getDoubleColumn(paymentCursor, "totalpayment");
			}

			Double balance = salesTotal - paymentTotal;
			
			totals.put("sales", amountFormat.format(salesTotal));
			totals.put("payment", amountFormat.format(paymentTotal));
			totals.put("taxes", amountFormat.format(taxTotal));
			totals.put("count", salesCount.toString());
			totals.put("balance", amountFormat.format(balance));
		} else {
			totals.put("sales", amountFormat.format(0L));
			totals.put("payment", amountFormat.format(0L));
			totals.put("taxes", amountFormat.format(0L));
			totals.put("count", "0");
			totals.put("balance", amountFormat.format(0L));
		}
		
		return totals;
	}
	
	/**
	 * Lists quarters 1 to 4 in order and builds the raw-value maps keyed 0 to 3 to match list
	 * positions, then sorts by sortcol. Quarter ascending returns the natural order without
	 * sorting, quarter descending sorts by quarter_raw, and a sortcol not handled here returns an
	 * empty list.
	 */
	private ArrayList<Map<String, Object>> sortQuarterRows(
			Map<Integer, Map<String, Object>> quarterList, String sortcol, String sortdir) {
		ArrayList<Map<String, Object>> quarters = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> payments = new HashMap<String, Object>();
		Map<String, Object> balances = new HashMap<String, Object>();
		Map<String, Object> totals = new HashMap<String, Object>();
		Map<String, Object> taxes = new HashMap<String, Object>();
		Map<String, Object> quarterNva = new HashMap<String, Object>();
		Map<String, Object> countList = new HashMap<String, Object>();
		
		// The loop reads quarterList.get(i) for each of 1 to 4 directly, which is why
		// buildQuarterRows must fill every quarter.
		for (int i = 1; i <= 4; i++) {
			int y = i-1;
			
			balances.put(String.valueOf(y), quarterList.get(i).get("balance_raw"));
			payments.put(String.valueOf(y), quarterList.get(i).get("payment_raw"));
			totals.put(String.valueOf(y), quarterList.get(i).get("sales_raw"));
			taxes.put(String.valueOf(y), quarterList.get(i).get("taxes_raw"));
			quarterNva.put(String.valueOf(y), quarterList.get(i).get("quarter_raw"));
			countList.put(String.valueOf(y), quarterList.get(i).get("count_raw"));
			
			quarters.add(quarterList.get(i));
		}
		
		ArrayList<Map<String, Object>> allRows = new ArrayList<Map<String, Object>>();
		
		if(sortcol.equals("totalbalance")) {
			allRows = sortRows(sortdir, balances, quarters);
		}
		
		if(sortcol.equals("totalpayment")) {
			allRows = sortRows(sortdir, payments, quarters);
		}
		
		if(sortcol.equals("totalamt")) {
			allRows = sortRows(sortdir, totals, quarters);
		}
		
		if(sortcol.equals("totaltax")) {
			allRows = sortRows(sortdir, taxes, quarters);
		} 

		if(sortcol.equals("quarter")) {
			if(sortdir.equals("desc")) {
				allRows = sortRows(sortdir, quarterNva, quarters);
			} else {
				allRows = quarters;
			}
		} 
		
		if(sortcol.equals("totalcount")) {
			allRows = sortRows(sortdir, countList, quarters);
		}
		
		return allRows;
	}
	
	/**
	 * Like buildQuarterRows but for months: the month column runs 1 to 12 and indexes the locale's
	 * month names, e.g. month 3 reads lMonths[2], upper-cased in the company locale. Months
	 * without sales inside monthRange get zero rows; a month outside the range stays in the map
	 * but sortMonthRows does not list it.
	 */
	private ArrayList<Map<String, Object>> buildMonthRows(int[] monthRange, Cursor salesCursor, Cursor paymentCursor, String sortcol, String sortdir) {
		Map<Integer, Map<String, Object>> months = new HashMap<Integer, Map<String, Object>>();
		String[] lMonths = AppUtils.getMonthNames(company.getLocale());
		
		// if there are data in the table populate table rows
		for (int i = 0; i < salesCursor.getCount(); i++) {
			salesCursor.moveToPosition(i);
			
			Double salesTotal = AppUtils.getDoubleColumn(salesCursor, "totalamt");
			Double taxTotal = AppUtils.getDoubleColumn(salesCursor, "totaltax");
			Integer salesCount = AppUtils.getIntColumn(salesCursor, "totalcount");

			Integer totalMonth = AppUtils.getIntColumn(salesCursor, "month");

            Double paymentTotal = monthPayment(paymentCursor, totalMonth);
			
			// get balance
			Double balance = salesTotal - paymentTotal;
			
			Map<String, Object> monthRow = new HashMap<String, Object>();
			monthRow.put("sales", amountFormat.format(salesTotal));
			monthRow.put("payment", amountFormat.format(paymentTotal));
			monthRow.put("taxes", amountFormat.format(taxTotal));
			monthRow.put("count", salesCount.toString());
			monthRow.put("month", lMonths[totalMonth-1].toUpperCase(company.getLocale()));
			monthRow.put("month_num", String.valueOf(totalMonth));
			monthRow.put("balance", amountFormat.format(balance));

			monthRow.put("sales_raw", salesTotal);
			monthRow.put("payment_raw", paymentTotal);
			monthRow.put("taxes_raw", taxTotal);
			monthRow.put("count_raw", salesCount);
			monthRow.put("month_raw", totalMonth);
			monthRow.put("balance_raw", balance);
			
			months.put(totalMonth, monthRow);
		}
		
		// ensure all months with no record are displayed
		for (int i = monthRange[0]; i <= monthRange[1]; i++) {
			if(!months.containsKey(i)) {
				
				Map<String, Object> monthRow = new HashMap<String, Object>();
				
				monthRow.put("month", lMonths[i-1].toUpperCase(company.getLocale()));
				monthRow.put("month_num", String.valueOf(i));
				monthRow.put("sales", amountFormat.format(0L));
				monthRow.put("payment", amountFormat.format(0L));
				monthRow.put("taxes", amountFormat.format(0L));
				monthRow.put("count", "0");
				monthRow.put("balance", amountFormat.format(0L));
				
				monthRow.put("sales_raw", 0.0);
				monthRow.put("payment_raw", 0.0);
				monthRow.put("taxes_raw", 0.0);
				monthRow.put("count_raw", 0);
				monthRow.put("balance_raw", 0.0);
				monthRow.put("month_raw", i);
				
				months.put(i, monthRow);
			}
		}
		
		List<Map<String, Object>> allRows = new ArrayList<Map<String, Object>>();
		return sortMonthRows(months, sortcol, sortdir, monthRange);
	}
	
	/**
	 * Lists the months from monthRange[0] to monthRange[1] in order and sorts them by sortcol;
	 * like sortQuarterRows, a sortcol not handled here returns an empty list.
	 */
	private ArrayList<Map<String, Object>> sortMonthRows(
			Map<Integer, Map<String, Object>> monthList, String sortcol, String sortdir, int[] monthRange) {
		ArrayList<Map<String, Object>> months = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> payments = new HashMap<String, Object>();
		Map<String, Object> balances = new HashMap<String, Object>();
		Map<String, Object> totals = new HashMap<String, Object>();
		Map<String, Object> taxes = new HashMap<String, Object>();
		Map<String, Object> monthNva = new HashMap<String, Object>();
		Map<String, Object> countList = new HashMap<String, Object>();
		
		// Keys count from 0 regardless of the month numbers, so they match list positions; e.g.
		// range 4 to 6 gives keys 0, 1 and 2 for months 4, 5 and 6.
		int i = 0;
		for (int y = monthRange[0]; y <= monthRange[1]; y++) {
			balances.put(String.valueOf(i), monthList.get(y).get("balance_raw"));
			payments.put(String.valueOf(i), monthList.get(y).get("payment_raw"));
			totals.put(String.valueOf(i), monthList.get(y).get("sales_raw"));
			taxes.put(String.valueOf(i), monthList.get(y).get("taxes_raw"));
			monthNva.put(String.valueOf(i), monthList.get(y).get("month_raw"));
			countList.put(String.valueOf(i), monthList.get(y).get("count_raw"));
			i++;
			
			months.add(monthList.get(y));
		}
		
		ArrayList<Map<String, Object>> allRows = new ArrayList<Map<String, Object>>();
		
		if(sortcol.equals("totalbalance")) {
			allRows = sortRows(sortdir, balances, months);
		}
		
		if(sortcol.equals("totalpayment")) {
			allRows = sortRows(sortdir, payments, months);
		}
		
		if(sortcol.equals("totalamt")) {
			allRows = sortRows(sortdir, totals, months);
		}
		
		if(sortcol.equals("totaltax")) {
			allRows = sortRows(sortdir, taxes, months);
		} 

		// Month ascending keeps the natural order; descending sorts by month_raw.
		if(sortcol.equals("month")) {
			if(sortdir.equals("desc")) {
				allRows = sortRows(sortdir, monthNva, months);
			} else {
				allRows = months;
			}
		} 
		
		if(sortcol.equals("totalcount")) {
			allRows = sortRows(sortdir, countList, months);
		}
		
		return allRows;
	}

    /**
     * Totals for the users export, keyed totalamt, totalpayment, balance, totaltax and totalcount
     * as buildUsersText reads them; with no sales row the map is empty.
     */
    private Map<String, Object> userTotals(Cursor salesCursor, Cursor paymentCursor) {
		Map<String, Object> totals = new HashMap<String, Object>();
		
		if(salesCursor.moveToFirst()) {
			Double salesTotal = AppUtils.getDoubleColumn(salesCursor, "totalamt");
			Double taxTotal = AppUtils.getDoubleColumn(salesCursor, "totaltax");
			String count = AppUtils.getStringColumn(salesCursor, "totalcount");

			Double paymentTotal = 0.0;
			
			if(paymentCursor.moveToFirst()) {
				paymentTotal = AppUtils.getDoubleColumn(paymentCursor, "totalpayment");
			}

			Double balance = salesTotal - paymentTotal;
			
			totals.put("totalamt", amountFormat.format(salesTotal));
			totals.put("totalpayment", amountFormat.format(paymentTotal));
			totals.put("balance", amountFormat.format(balance));
			totals.put("totaltax", amountFormat.format(taxTotal));
			totals.put("totalcount", count);
		} 
		
		return totals;
	}

    private Double userPayment(Cursor paymentCursor, Integer totalUser) {
		Double paid = 0.0;
		
		for (int i = 0; i < paymentCursor.getCount(); i++) {
			paymentCursor.moveToPosition(i);
			if(Integer.valueOf(AppUtils.getIntColumn(paymentCursor, "userid")).intValue() == totalUser.intValue()){
				paid = AppUtils.getDoubleColumn(paymentCursor, "totalpayment");
				break;
			}
		}
		
		return paid;
	}
	
	/**
	 * Builds the month report as delimited text with localized column names. Rows arrive sorted
	 * and formatted from buildMonthRows, so this only joins them and escapes the amounts for a
	 * comma delimiter; the month name is written without escapeCsv.
	 */
	private String buildMonthText(ArrayList<Map<String, Object>> rows, Map<String, String> totals, String delim, boolean showRptName) {
		String csv = "";
		String month = null;
		String payment = null;
		String sales = null;
		String count = null;
		String taxes = null;
		String balance = null;
		
		Date[] dates = getReportDates();
        String period = AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]);
		
		if(!showRptName) {
			csv += getString(R.string.rpt_sales_by_month)+" ("+period+")\n";
			csv += company.getName() + "(As of " + AppUtils.formatDate(company, new Date()) + ") \n\n";
		}
		
		csv += getString(R.string.rpt_month_col)+delim+getString(R.string.rpt_sales_col)+delim+getString(R.string.rpt_paid_col)
				+delim+getString(R.string.rpt_balance_col)+delim+getString(R.string.rpt_tax_col)+delim+"#\n";
		
		// if there are data in the table populate table rows
		if(rows.size() > 0) {
			for (int i = 0; i < rows.size(); i++) {
				month = (String) rows.get(i).get("month");
				sales = (String) rows.get(i).get("sales");
				payment = (String) rows.get(i).get("payment");
				taxes = (String) rows.get(i).get("taxes");
				count = (String) rows.get(i).get("count");
				balance = (String) rows.get(i).get("balance");
				
				if(delim.equals(",")) {
					sales = escapeCsv(sales);
					payment = escapeCsv(payment);
					taxes = escapeCsv(taxes);
					count = escapeCsv(count);
					balance = escapeCsv(balance);
				}
				
				csv += month+delim+sales+delim+payment+delim+balance+delim+taxes+delim+count+"\n";
			}
			
			//write totals
			String totalSales = totals.get("sales");
			String totalPayment = totals.get("payment");
			String totalBalance = totals.get("balance");
			String totalTaxes = totals.get("taxes");
			String totalCount = totals.get("count");
			
			if(delim.equals(",")) {
				totalSales = escapeCsv(totalSales);
				totalPayment = escapeCsv(totalPayment);
				totalBalance = escapeCsv(totalBalance);
				totalTaxes = escapeCsv(totalTaxes);
				totalCount = escapeCsv(totalCount);
			}
			
			// The totals line starts with the delimiter, leaving the month column empty.
			csv += delim +totalSales+delim+totalPayment+delim+totalBalance+delim+totalTaxes+delim+totalCount;
		} else {
			csv += getString(R.string.rpt_no_record_found_msg);
		}
				
		return csv;
	}
	
	/**
	 * Quarter counterpart of buildMonthText, with the same row and totals layout and the same
	 * escaping rules.
	 */
	private String buildQuarterText(ArrayList<Map<String, Object>> rows, Map<String, String> totals, String delim, boolean showRptName) {
		String csv = "";
		String quarter = null;
		String sales = null;
		String payment = null;
		String taxes = null;
		String count = null;
		String balance = null;
		
		Date[] dates = getReportDates();
        String period = AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]);
		
		if(!showRptName) {
			csv += getString(R.string.rpt_sales_by_quarter)+" ("+period+")\n";
			csv += company.getName() + "(As of " + AppUtils.formatDate(company, new Date()) + ") \n\n";
		}
		
		csv += getString(R.string.rpt_quarter_col)+delim+getString(R.string.rpt_sales_col)+delim+getString(R.string.rpt_paid_col)
				+delim+getString(R.string.rpt_balance_col)+delim+getString(R.string.rpt_tax_col)+delim+"#\n";
		
		// if there are data in the table populate table rows
		if(rows.size() > 0) {
			for (int i = 0; i < rows.size(); i++) {
				quarter = (String) rows.get(i).get("quarter");
				sales = (String) rows.get(i).get("sales");
				payment = (String) rows.get(i).get("payment");
				taxes = (String) rows.get(i).get("taxes");
				count = (String) rows.get(i).get("count");
				balance = (String) rows.get(i).get("balance");
				
				if(delim.equals(",")) {
					sales = escapeCsv(sales);
					payment = escapeCsv(payment);
					taxes = escapeCsv(taxes);
					count = escapeCsv(count);
					balance = escapeCsv(balance);
				}
				
				csv += quarter+delim+sales+delim+payment+delim+balance+delim+taxes+delim+count+"\n";
			}
			
			// write totals
			String totalSales = totals.get("sales");
			String totalPayment = totals.get("payment");
			String totalBalance = totals.get("balance");
			String totalTaxes = totals.get("taxes");
			String totalCount = totals.get("count");
			
			if(delim.equals(",")) {
				totalSales = escapeCsv(totalSales);
				totalPayment = escapeCsv(totalPayment);
				totalBalance = escapeCsv(totalBalance);
				totalTaxes = escapeCsv(totalTaxes);
				totalCount = escapeCsv(totalCount);
			}
			
			csv += delim + totalSales + delim + totalPayment + delim + totalBalance + delim + totalTaxes + delim + totalCount;
		} else {
			csv += getString(R.string.rpt_no_record_found_msg);
		}

		return csv;
	}
	
	/**
	 * Builds the year report text. The title period spans the years of the first and last
	 * transaction when more than one row exists, else only the last year; with no transactions
	 * both are the current year.
	 */
	private String buildYearText(ArrayList<Map<String, Object>> rows, Map<String, String> totals, String delim, boolean showRptName) {
		String csv = "";
		String year = null;
		String sales = null;
		String payment = null;
		String taxes = null;
		String count = null;
		String balance = null;
		
		Date[] dates = session.getTransactionDateRange(company.getUserId());
		String period;
		String sdate = "";
		String edate = "";
		
		Calendar cal = Calendar.getInstance();
		if (dates[0] != null && dates[1] != null) {
			cal.setTime(dates[0]);
			sdate = String.valueOf(cal.get(Calendar.YEAR));
			
			cal.setTime(dates[1]);
			edate = String.valueOf(cal.get(Calendar.YEAR));
		} else {
			sdate = String.valueOf(cal.get(Calendar.YEAR));
			edate = String.valueOf(cal.get(Calendar.YEAR));
		}
		
		// Counted on the built rows: with no sales the single zero row makes the period the last
		// year alone.
		if(rows.size() > 1) {
			period = sdate+" - "+edate;
		} else {
			period = edate;
		}
		
		if(!showRptName) {
			csv += getString(R.string.rpt_sales_by_year)+" ("+period+")\n";
			csv += company.getName() + "(As of " + AppUtils.formatDate(company, new Date()) + ") \n\n";
		}
		
		csv += getString(R.string.rpt_year_col)+delim+getString(R.string.rpt_sales_col)+delim+getString(R.string.rpt_paid_col)
				+delim+getString(R.string.rpt_balance_col)+delim+getString(R.string.rpt_tax_col)+delim+"#\n";
		
		// if there are data in the table populate table rows
		if(rows.size() > 0) {
			for (int i = 0; i < rows.size(); i++) {
				year = (String) rows.get(i).get("year");
				sales = (String) rows.get(i).get("sales");
				payment = (String) rows.get(i).get("payment");
				taxes = (String) rows.get(i).get("taxes");
				count = (String) rows.get(i).get("count");
				balance = (String) rows.get(i).get("balance");
				
				if(delim.equals(",")) {
					sales = escapeCsv(sales);
					payment = escapeCsv(payment);
					taxes = escapeCsv(taxes);
					count = escapeCsv(count);
					balance = escapeCsv(balance);
				}
				
				csv += year+delim+sales+delim+payment+delim+balance+delim+taxes+delim+count+"\n";
			}
			
			// write totals
			String totalSales = totals.get("sales");
			String totalPayment = totals.get("payment");
			String totalBalance = totals.get("balance");
			String totalTaxes = totals.get("taxes");
			String totalCount = totals.get("count");
			
			if(delim.equals(",")) {
				totalSales = escapeCsv(totalSales);
				totalPayment = escapeCsv(totalPayment);
				totalBalance = escapeCsv(totalBalance);
				totalTaxes = escapeCsv(totalTaxes);
				totalCount = escapeCsv(totalCount);
			}

			csv += delim + totalSales + delim + totalPayment + delim + totalBalance + delim + totalTaxes + delim + totalCount;
		} else {
			csv += getString(R.string.rpt_no_record_found_msg);
		}

		return csv;
	}

	/**
	 * Customer counterpart of the other text builders; for a comma delimiter it also escapes the
	 * customer name, so a name with a comma loses the comma instead of splitting the line.
	 */
	private String buildCustomerText(ArrayList<Map<String, Object>> rows, Map<String, Object> totals, String delim, boolean showRptName) {
		String csv = "";
		String customer = null;
		String amount = null;
		String payment = null;
		String taxamt = null;
		String count = null;
		String balance = null;
		
		Date[] dates = getReportDates();
        String period = AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]);
		
		if(!showRptName) {
			csv += getString(R.string.rpt_sales_by_customer)+" ("+period+")\n";
			csv += company.getName() + "(As of " + AppUtils.formatDate(company, new Date()) + ") \n\n";
		}
		
		csv += getString(R.string.rpt_customer_col)+delim+getString(R.string.rpt_sales_col)+delim+getString(R.string.rpt_payment_col)
				+delim+getString(R.string.rpt_balance_col)+delim+getString(R.string.rpt_tax_col)+delim+"#\n";
		
		// if there are data in the table populate table rows
		if(rows.size() > 0) {
			for (int i = 0; i < rows.size(); i++) {
				customer = (String) rows.get(i).get("customer");
				amount = (String) rows.get(i).get("totalamt");
				payment = (String) rows.get(i).get("totalpayment");
				balance = (String) rows.get(i).get("balance");
				taxamt = (String) rows.get(i).get("totaltax");
				count = (String) rows.get(i).get("totalcount");
				
				if(delim.equals(",")) {
					customer = escapeCsv(customer);
					amount = escapeCsv(amount);
					payment = escapeCsv(payment);
					taxamt = escapeCsv(taxamt);
					count = escapeCsv(count);
					balance = escapeCsv(balance);
				}
				
				csv += customer+delim+amount+delim+payment+delim+balance+delim+taxamt+delim+count+"\n";
			}
			
			// write in totals
			String totalamount = (String) totals.get("totalamt");
			String totalpayment = (String) totals.get("totalpayment");
			String totalbalance = (String) totals.get("balance");
			String totaltax = (String) totals.get("totaltax");
			String totalcount = (String) totals.get("totalcount");
			
			if(delim.equals(",")) {
				totalamount = escapeCsv(totalamount);
				totalpayment = escapeCsv(totalpayment);
				totalbalance = escapeCsv(totalbalance);
				totaltax = escapeCsv(totaltax);
				totalcount = escapeCsv(totalcount);
			}
			
			csv += delim + totalamount + delim + totalpayment + delim + totalbalance + delim + totaltax + delim + totalcount;
		} else {
			csv += getString(R.string.rpt_no_record_found_msg);
		}

		return csv;
	}

	/**
	 * Builds the customer aging text: one line per customer with total due and five age buckets,
	 * then a totals line starting with an empty cell. The bucket names 1-30, 31-60 and 61-90 are
	 * fixed text, the rest come from string resources, and customer names are written without
	 * escapeCsv.
	 */
	private String buildAgingText(ArrayList<Map<String, Object>> agings, Map<String, Object> totals, String delim, boolean showRptName) {
		String csv = "";
		String customer = null;
		String totaldue = null;
		String days0 = null;
		String days30 = null;
		String days60 = null;
		String days90 = null;
		String dayspast90 = null;
		
		if(!showRptName) {
			csv += getString(R.string.rpt_customer_aging)+" \n";
			csv += company.getName() + "(As of " + AppUtils.formatDate(company, new Date()) + ") \n\n";
		}
		
		csv += getString(R.string.rpt_customer_col)+delim+getString(R.string.rpt_total_due_col)+delim+getString(R.string.rpt_current_col)
				+delim+"1-30"+delim+"31-60"+delim+"61-90"+delim+getString(R.string.rpt_over_90_col)+"\n";
		
		// if there are data in the table populate table rows
		if(agings.size() > 0) {
			for (int i = 0; i < agings.size(); i++) {
				customer = (String) agings.get(i).get("customer");
				totaldue = (String) agings.get(i).get("totaldue");
				days0 = (String) agings.get(i).get("days0");
				days30 = (String) agings.get(i).get("days30");
				days60 = (String) agings.get(i).get("days60");
				days90 = (String) agings.get(i).get("days90");
				dayspast90 = (String) agings.get(i).get("dayspast90");
				
				if(delim.equals(",")) {
					totaldue = escapeCsv(totaldue);
					days0 = escapeCsv(days0);
					days30 = escapeCsv(days30);
					days60 = escapeCsv(days60);
					days90 = escapeCsv(days90);
					dayspast90 = escapeCsv(dayspast90);
				}
				
				csv += customer+delim+totaldue+delim+days0+delim+days30+delim+days60+delim+days90+delim+dayspast90+"\n";
			}
			
			// add total row
			String duetotal = (String) totals.get("totaldue");
			String days0total = (String) totals.get("days0");
			String days30total = (String) totals.get("days30");
			String days60total = (String) totals.get("days60");
			String days90total = (String) totals.get("days90");
			String dayspast90total = (String) totals.get("dayspast90");
			
			if(delim.equals(",")) {
				duetotal = escapeCsv(duetotal);
				days0total = escapeCsv(days0total);
				days30total = escapeCsv(days30total);
				days60total = escapeCsv(days60total);
				days90total = escapeCsv(days90total);
				dayspast90total = escapeCsv(dayspast90total);
			}
			
			csv += delim + duetotal + delim + days0total + delim + days30total + delim + days60total + delim + days90total + delim + dayspast90total;
		} else {
			csv += getString(R.string.rpt_no_record_found_msg);
		}

		return csv;
	}
	
	/**
	 * Builds the sales by customer page; the default sort is total amount descending. Rows come
	 * from buildCustomerRows and totals from customerTotals, both keyed totalamt, totalpayment,
	 * balance, totaltax and totalcount, the same names used in the sort-flag list below.
	 */
	private String buildCustomerReport(Cursor[] result) {
		
		String html = null;

        try {
			InputStream is = getAssets().open("templates/reports/report_sales_by_customer.html");
			
			String template = AppUtils.readStreamToString(is);

			Engine engine = new Engine();
			
			Date[] dates = getReportDates();

			Map<String, Object> context = new HashMap<String, Object>();
			
			String currentdate = AppUtils.formatDate(company, new Date());

            context.put("currentdate", currentdate);
            context.put("year", year);
            context.put("period", AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]));
            context.put("companyname", company.getName());
            context.put("reporttype", getString(R.string.rpt_sales_by_customer));
            context.put("app_scheme", getString(R.string.app_scheme));

			context.put("customer_col", getString(R.string.rpt_customer_col));
			context.put("sales_col", getString(R.string.rpt_sales_col));
			context.put("payment_col", getString(R.string.rpt_payment_col));
            context.put("balance_col", getString(R.string.rpt_balance_col));
			context.put("tax_col", getString(R.string.rpt_tax_col));

            context.put("period_subhdr", getString(R.string.rpt_period_sub_hdr));

			// set sort direction
			String[] sortPair;
			String sortcol = "totalamt";

			String sortdir = "desc";
			
			if(sortInfo != null) {
				sortPair = sortInfo.split(" ");
				sortcol = sortPair[0];
				sortdir = sortPair[1];
			}
			
			// get sales records
			ArrayList<Map<String, Object>> sales = buildCustomerRows(result[0], result[2], sortcol, sortdir);
			context.put("rows", sales);
			context.put("totalrows", sales.size());
			
			if(sales.size() > 0) {
				context.put("rowexist", true);
			} else {
				context.put("rowexist", false);
			}
			
			// get totals row
			Map<String, Object> totals = customerTotals(result[1], result[3]);
			context.put("totals", totals);

            String[] columns = {"customer", "totalamt", "totalpayment", "balance", "totaltax", "totalcount"};

            for(String col : columns) {
                if(col.equals(sortcol)) {
                    context.put(col+"_sort", sortdir);
                }
            }

			context.put("sortcol", sortcol);
			
			html = engine.transform(template, context);
			
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		return html;
	}

	/**
	 * One row per customer in slot 0, paired by customerId with its payment total from slot 2.
	 * Only balance and totalpayment are re-sorted here; other columns keep the query order.
	 */
	private ArrayList<Map<String, Object>> buildCustomerRows(Cursor salesCursor, Cursor paymentCursor, String sortcol, String sortdir) {

        Map<String, Object> balances = new HashMap<String, Object>();
		Map<String, Object> payments = new HashMap<String, Object>();
		
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		
		for (int i = 0; i < salesCursor.getCount(); i++) {
			salesCursor.moveToPosition(i);
			
			String customer = AppUtils.getStringColumn(salesCursor, "customer");
			Double amount = AppUtils.getDoubleColumn(salesCursor, "totalamt");
			Double taxamt = AppUtils.getDoubleColumn(salesCursor, "totaltax");
			String count = AppUtils.getStringColumn(salesCursor, "totalcount");
            // The id column is read as customerId here and in customerPayment, while the aging
            // rows read customerid.
            Integer customerId = AppUtils.getIntColumn(salesCursor, "customerId");

            Double paymentTotal = customerPayment(paymentCursor, customerId);
            Double balance = amount - paymentTotal;

            payments.put(String.valueOf(i), paymentTotal);
            balances.put(String.valueOf(i), balance);

			Map<String, Object> values = new HashMap<String, Object>();
			values.put("customerId", String.valueOf(customerId));
			values.put("customer", customer);
			values.put("totalamt", amountFormat.format(amount));
			values.put("totalpayment", amountFormat.format(paymentTotal));
			values.put("balance", amountFormat.format(balance));
			values.put("totaltax", amountFormat.format(taxamt));
			values.put("totalcount", count);
			
			rows.add(values);
		}
		
        if(sortcol.equals("balance")) {
            rows = sortRows(sortdir, balances, rows);
        }

        if(sortcol.equals("totalpayment")) {
            rows = sortRows(sortdir, payments, rows);
        }
		
		return rows;
	}

    /**
     * For each customer in slot 0, subtracts that customer's payments in each aging bucket from
     * the sales in the same bucket; e.g. days30_sales 500 and days30_payment 200 give days30 300.
     * All six amount columns can be re-sorted here; the customer column keeps the query order.
     */
    private ArrayList<Map<String, Object>> buildAgingRows(Cursor salesCursor, Cursor paymentCursor, String sortcol, String sortdir) {

        Map<String, Object> totalDues = new HashMap<String, Object>();
        Map<String, Object> due0s = new HashMap<String, Object>();
        Map<String, Object> due30s = new HashMap<String, Object>();
        Map<String, Object> due60s = new HashMap<String, Object>();
        Map<String, Object> due90s = new HashMap<String, Object>();
        Map<String, Object> duePast90s = new HashMap<String, Object>();

        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

        for (int i = 0; i < salesCursor.getCount(); i++) {
            salesCursor.moveToPosition(i);

            String customer = AppUtils.getStringColumn(salesCursor, "customer");
            Integer customerId = AppUtils.getIntColumn(salesCursor, "customerid");
            Double totalDue = AppUtils.getDoubleColumn(salesCursor, "total_sales");
            Double due0 = AppUtils.getDoubleColumn(salesCursor, "days0_sales");
            Double due30 = AppUtils.getDoubleColumn(salesCursor, "days30_sales");
            Double due60 = AppUtils.getDoubleColumn(salesCursor, "days60_sales");
            Double due90 = AppUtils.getDoubleColumn(salesCursor, "days90_sales");
            Double duePast90 = AppUtils.getDoubleColumn(salesCursor, "dayspast90_sales");

            // handle payment
            Map<String, Object> payAging = agingPayments(paymentCursor, customerId);

            // agingPayments fills all six keys, with 0.0 defaults for a customer without payments.
            Double paidTotal = (Double) payAging.get("total_payment");
            Double payDue0 = (Double) payAging.get("days0_payment");
            Double payDue30 = (Double) payAging.get("days30_payment");
            Double payDue60 = (Double) payAging.get("days60_payment");
            Double payDue90 = (Double) payAging.get("days90_payment");
            Double payDuePast90 = (Double) payAging.get("dayspast90_payment");

            // calculate dues minus payments
            Double dueTotal = totalDue - paidTotal;
            Double dueToday = due0 - payDue0;
            Double due30Day = due30 - payDue30;
            Double due60Day = due60 - payDue60;
            Double due90Day = due90 - payDue90;
            Double duePast90Day = duePast90 - payDuePast90;

            totalDues.put(String.valueOf(i), dueTotal);
            due0s.put(String.valueOf(i), dueToday);
            due30s.put(String.valueOf(i), due30Day);
            due60s.put(String.valueOf(i), due60Day);
            due90s.put(String.valueOf(i), due90Day);
            duePast90s.put(String.valueOf(i), duePast90Day);

            Map<String, Object> values = new HashMap<String, Object>();
            values.put("customer", customer);
            values.put("customerid", String.valueOf(customerId));
            values.put("totaldue", amountFormat.format(dueTotal));
            values.put("days0", amountFormat.format(dueToday));
            values.put("days30", amountFormat.format(due30Day));
            values.put("days60", amountFormat.format(due60Day));
            values.put("days90", amountFormat.format(due90Day));
            values.put("dayspast90", amountFormat.format(duePast90Day));

            rows.add(values);
        }

        if("totaldue".equals(sortcol)) {
            rows = sortRows(sortdir, totalDues, rows);
        }

        if("days0".equals(sortcol)) {
            rows = sortRows(sortdir, due0s, rows);
        }

        if("days30".equals(sortcol)) {
            rows = sortRows(sortdir, due30s, rows);
        }

        if("days60".equals(sortcol)) {
            rows = sortRows(sortdir, due60s, rows);
        }

        if("days90".equals(sortcol)) {
            rows = sortRows(sortdir, due90s, rows);
        }

        if("dayspast90".equals(sortcol)) {
            rows = sortRows(sortdir, duePast90s, rows);
        }

        return rows;
    }

    /**
     * Same bucket subtraction as buildAgingRows on the single totals rows of slots 1 and 3;
     * payments default to 0.0 when slot 3 is empty, and an empty slot 1 gives an empty map.
     */
    private Map<String, Object> agingTotals(Cursor salesCursor, Cursor paymentCursor) {

		Map<String, Object> totals = new HashMap<String, Object>();

        if(salesCursor.moveToFirst()) {
            Double totalDue = AppUtils.getDoubleColumn(salesCursor, "total_sales");
            Double due0 = AppUtils.getDoubleColumn(salesCursor, "days0_sales");
            Double due30 = AppUtils.getDoubleColumn(salesCursor, "days30_sales");
            Double due60 = AppUtils.getDoubleColumn(salesCursor, "days60_sales");
            Double due90 = AppUtils.getDoubleColumn(salesCursor, "days90_sales");
            Double duePast90 = AppUtils.getDoubleColumn(salesCursor, "dayspast90_sales");

            Double totalPay = 0.0;
            Double payDue0 = 0.0;
            Double payDue30 = 0.0;
            Double payDue60 = 0.0;
            Double payDue90 = 0.0;
            Double payDuePast90 = 0.0;

            if(paymentCursor.moveToFirst()) {
                totalPay = AppUtils.getDoubleColumn(paymentCursor, "total_payment");
                payDue0 = AppUtils.getDoubleColumn(paymentCursor, "days0_payment");
                payDue30 = AppUtils.getDoubleColumn(paymentCursor, "days30_payment");
                payDue60 = AppUtils.getDoubleColumn(paymentCursor, "days60_payment");
                payDue90 = AppUtils.getDoubleColumn(paymentCursor, "days90_payment");
                payDuePast90 = AppUtils.getDoubleColumn(paymentCursor, "dayspast90_payment");
            }

            // calculate dues minus payments
            Double dueTotal = totalDue - totalPay;
            Double dueToday = due0 - payDue0;
            Double due30Day = due30 - payDue30;
            Double due60Day = due60 - payDue60;
            Double due90Day = due90 - payDue90;
            Double duePast90Day = duePast90 - payDuePast90;

			totals.put("totaldue", amountFormat.format(dueTotal));
            totals.put("days0", amountFormat.format(dueToday));
            totals.put("days30", amountFormat.format(due30Day));
            totals.put("days60", amountFormat.format(due60Day));
            totals.put("days90", amountFormat.format(due90Day));
            totals.put("dayspast90", amountFormat.format(duePast90Day));
        }

		return totals;
	}

    /**
     * Returns the six payment buckets for one customer, starting at 0.0 and replaced by the first
     * matching row of the payment cursor.
     */
    private Map<String, Object> agingPayments(Cursor paymentCursor, Integer customerid) {

        Map<String, Object> rows = new HashMap<String, Object>();
        Double zero = 0.0;
        rows.put("total_payment", zero);
        rows.put("days0_payment", zero);
        rows.put("days30_payment", zero);
        rows.put("days60_payment", zero);
        rows.put("days90_payment", zero);
        rows.put("dayspast90_payment", zero);

        for (int i = 0; i < paymentCursor.getCount(); i++) {
            paymentCursor.moveToPosition(i);

            if(Integer.valueOf(AppUtils.getIntColumn(paymentCursor, "customerid")).intValue() == customerid.intValue()){
                // get payment records
                rows.put("total_payment", AppUtils.getDoubleColumn(paymentCursor, "total_payment"));
                rows.put("days0_payment", AppUtils.getDoubleColumn(paymentCursor, "days0_payment"));
                rows.put("days30_payment", AppUtils.getDoubleColumn(paymentCursor, "days30_payment"));
                rows.put("days60_payment", AppUtils.getDoubleColumn(paymentCursor, "days60_payment"));
                rows.put("days90_payment", AppUtils.getDoubleColumn(paymentCursor, "days90_payment"));
                rows.put("dayspast90_payment", AppUtils.getDoubleColumn(paymentCursor, "dayspast90_payment"));
                break;
            }
        }

        return rows;
    }

    /**
     * Builds the aging page; the default sort is total due descending, and the period shown is
     * today's date.
     */
    private String buildAgingReport(Cursor[] result) {
		
		String html = null;

        try {
			InputStream is = getAssets().open("templates/reports/report_customer_aging.html");
			
			String template = AppUtils.readStreamToString(is);

			Engine engine = new Engine();

            Calendar cal = Calendar.getInstance();
            String rptPeriod = AppUtils.formatDate(company, cal.getTime());

			Map<String, Object> context = new HashMap<String, Object>();
			
			String currentdate = AppUtils.formatDate(company, new Date());

            context.put("currentdate", currentdate);
            context.put("year", year);
            context.put("period", AppUtils.formatDate(company, cal.getTime()));
            context.put("companyname", company.getName());
            context.put("reporttype", getString(R.string.rpt_customer_aging));
            context.put("app_scheme", getString(R.string.app_scheme));

			context.put("customer_col", getString(R.string.rpt_customer_col));
			context.put("totaldue_col", getString(R.string.rpt_total_due_col));
			context.put("current_col", getString(R.string.rpt_current_col));
			context.put("over90_col", getString(R.string.rpt_over_90_col));
			
			// set sort direction
			String[] sortPair;
			String sortcol = "totaldue";
			String sortdir = "desc";
			
			if(sortInfo != null) {
				sortPair = sortInfo.split(" ");
				sortcol = sortPair[0];
				sortdir = sortPair[1];
			}
			
			context.put("sortcol", sortcol);
			
			// get aging records
			ArrayList<Map<String, Object>> agings = buildAgingRows(result[0], result[2], sortcol, sortdir);
			context.put("rows", agings);
			context.put("totalrows", agings.size());
			
			if(agings.size() > 0) {
				context.put("rowexist", true);
			} else {
				context.put("rowexist", false);
			}
			
			// get totals row
			Map<String, Object> totals = agingTotals(result[1], result[3]);
			context.put("totals", totals);

            String[] columns = {"customer", "totaldue", "days0", "days30", "days60", "days90", "dayspast90"};

            for(String col : columns) {
                if(col.equals(sortcol)) {
                    context.put(col+"_sort", sortdir);
                }
            }
			
			html = engine.transform(template, context);
			
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		return html;
	}

    /**
     * Builds the month page for the year, or for one quarter of it when the quarter extra is 1 to
     * 4; any other quarter value keeps months 1 to 12. The default sort is month ascending. It
     * catches any Exception and returns null on failure.
     */
    private String buildMonthReport(Cursor[] result) {

        String html = null;

        try {
            InputStream is = null;
            is = getAssets().open("templates/reports/report_sales_by_month.html");

            CharSequence monthTemplate = AppUtils.readStreamToString(is);

            Bundle extras = getIntent().getExtras();
            // Example: quarter 3 narrows the range to months 7 to 9, so exactly three rows are
            // shown, zero rows included.
            int[] monthRange = new int[2];
            monthRange[0] = 1;
            monthRange[1] = 12;

            Engine engine = new Engine();

            Date[] dates = getReportDates();

            Map<String, Object> context = new HashMap<String, Object>();

            String currentdate = AppUtils.formatDate(company, new Date());

            context.put("currentdate", currentdate);
            context.put("companyname", company.getName());
            context.put("reporttype", getString(R.string.rpt_sales_by_month));
            context.put("year", year);
            context.put("app_scheme", getString(R.string.app_scheme));

            context.put("month_col", getString(R.string.rpt_month_col));
            context.put("sales_col", getString(R.string.rpt_sales_col));
            context.put("paid_col", getString(R.string.rpt_paid_col));
            context.put("balance_col", getString(R.string.rpt_balance_col));
            context.put("tax_col", getString(R.string.rpt_tax_col));

            context.put("period_subhdr", getString(R.string.rpt_period_sub_hdr));

            String rptQuarter = extras.getString("quarter");

            if(rptQuarter != null && !rptQuarter.equals("")) {
                if(rptQuarter.equals("1")){
                    monthRange[0] = 1;
                    monthRange[1] = 3;
                }
                if(rptQuarter.equals("2")){
                    monthRange[0] = 4;
                    monthRange[1] = 6;
                }
                if(rptQuarter.equals("3")){
                    monthRange[0] = 7;
                    monthRange[1] = 9;
                }
                if(rptQuarter.equals("4")){
                    monthRange[0] = 10;
                    monthRange[1] = 12;
                }
            }

            context.put("period", AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]));

            String[] sortPair;
            String sortcol = "month";
            String sortdir = "asc";

            if(sortInfo != null) {
                sortPair = sortInfo.split(" ");
                sortcol = sortPair[0];
                sortdir = sortPair[1];
            }

            ArrayList<Map<String, Object>> rows = buildMonthRows(monthRange, result[0], result[2], sortcol, sortdir);
            context.put("rows", rows);

            Map<String, String> totals = quarterTotals(result[1], result[3]);
            context.put("totals", totals);

            String[] columns = {"month", "totalamt", "totalpayment", "totalbalance", "totaltax", "totalcount"};

            for(String col : columns) {
                if(col.equals(sortcol)) {
                    context.put(col+"_sort", sortdir);
                }
            }

            context.put("sortcol", sortcol);

            html = engine.transform(monthTemplate.toString(), context);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return html;
    }

    /**
     * Builds the quarter page for the year; the four rows come from buildQuarterRows and totals
     * from quarterTotals, with quarter ascending as the default sort.
     */
    private String buildQuarterReport(Cursor[] result) {

        String html = null;

        try {
            InputStream is = null;
            is = getAssets().open("templates/reports/report_sales_by_quarter.html");

            CharSequence quarterTemplate = AppUtils.readStreamToString(is);

            Engine engine = new Engine();

            Date[] dates = getReportDates();

            Map<String, Object> context = new HashMap<String, Object>();

            String currentdate = AppUtils.formatDate(company, new Date());

            context.put("currentdate", currentdate);
            context.put("period", AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]));
            context.put("year", year);
            context.put("companyname", company.getName());
            context.put("reporttype", getString(R.string.rpt_sales_by_quarter));
            context.put("app_scheme", getString(R.string.app_scheme));

            context.put("quarter_col", getString(R.string.rpt_quarter_col));
            context.put("sales_col", getString(R.string.rpt_sales_col));
            context.put("paid_col", getString(R.string.rpt_paid_col));
            context.put("balance_col", getString(R.string.rpt_balance_col));
            context.put("tax_col", getString(R.string.rpt_tax_col));

            context.put("period_subhdr", getString(R.string.rpt_period_sub_hdr));

            String[] sortPair;
            String sortcol = "quarter";
            String sortdir = "asc";

            if(sortInfo != null) {
                sortPair = sortInfo.split(" ");
                sortcol = sortPair[0];
                sortdir = sortPair[1];
            }

            context.put("rows", buildQuarterRows(result[0], result[2], sortcol, sortdir));

            Map<String, String> totals = quarterTotals(result[1], result[3]);
            context.put("totals", totals);

            String[] columns = {"quarter", "totalamt", "totalpayment", "totalbalance", "totaltax", "totalcount"};

            for(String col : columns) {
                if(col.equals(sortcol)) {
                    context.put(col+"_sort", sortdir);
                }
            }

            context.put("sortcol", sortcol);

            html = engine.transform(quarterTemplate.toString(), context);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return html;
    }

    /**
     * Builds the year page across all years. The period header uses the years of the first and
     * last transaction, shown as a range only when slot 0 has more than one year row.
     */
    private String buildYearReport(Cursor[] result) {

		String html = null;

        try {
			InputStream is = getAssets().open("templates/reports/report_sales_by_year.html");
			
			String template = AppUtils.readStreamToString(is);

			Engine engine = new Engine();
			
			Map<String, Object> context = new HashMap<String, Object>();
			
			String currentdate = AppUtils.formatDate(company, new Date());

            context.put("currentdate", currentdate);
            context.put("companyname", company.getName());
            context.put("reporttype", getString(R.string.rpt_sales_by_year));
            context.put("app_scheme", getString(R.string.app_scheme));

			context.put("year_col", getString(R.string.rpt_year_col));
			context.put("sales_col", getString(R.string.rpt_sales_col));
			context.put("paid_col", getString(R.string.rpt_paid_col));
            context.put("balance_col", getString(R.string.rpt_balance_col));
			context.put("tax_col", getString(R.string.rpt_tax_col));

            context.put("period_subhdr", getString(R.string.rpt_period_sub_hdr));

			// set sort direction
			String[] sortPair;
			String sortcol = "year";
			String sortdir = "asc";
			
			if(sortInfo != null) {
				sortPair = sortInfo.split(" ");
				sortcol = sortPair[0];
				sortdir = sortPair[1];
			}
			
			// Uses the full transaction date range rather than getReportDates, since this report
			// spans every year with sales.
			Date[] dates = session.getTransactionDateRange(company.getUserId());
			String period;
			String sdate = "";
			String edate = "";
			
			Calendar cal = Calendar.getInstance();
			if (dates[0] != null && dates[1] != null) {
				cal.setTime(dates[0]);
				sdate = String.valueOf(cal.get(Calendar.YEAR));
				
				cal.setTime(dates[1]);
				edate = String.valueOf(cal.get(Calendar.YEAR));
			} else {
				sdate = String.valueOf(cal.get(Calendar.YEAR));
				edate = String.valueOf(cal.get(Calendar.YEAR));
			}
			
			if(result[0].getCount() > 1) {
				period = sdate+" - "+edate;
			} else {
				period = edate;
			}

            context.put("period", period);
			
			ArrayList<Map<String, Object>> rows = buildYearRows(result[0], result[2], sortcol, sortdir);
			context.put("rows", rows);
			
			Map<String, String> totals = quarterTotals(result[1], result[3]);
            context.put("totals", totals);

            String[] columns = {"year", "totalamt", "totalpayment", "totalbalance", "totaltax", "totalcount"};

            for(String col : columns) {
                if(col.equals(sortcol)) {
                    context.put(col+"_sort", sortdir);
                }
            }

			context.put("sortcol", sortcol);
			
			html = engine.transform(template, context);
			
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		return html;
	}
	
	// builds a hash containing total amount, total payment, and total balance
	private Map<String, Object> customerTotals(Cursor salesCursor, Cursor paymentCursor) {
		Map<String, Object> totals = new HashMap<String, Object>();
		
		// Only the first row of each cursor is read; an empty sales cursor leaves the map empty.
		if(salesCursor.moveToFirst()) {
			Double amount = AppUtils.getDoubleColumn(salesCursor, "totalamt");
			Double taxamt = AppUtils.getDoubleColumn(salesCursor, "totaltax");
			String count = AppUtils.getStringColumn(salesCursor, "totalcount");

			Double paymentTotal = 0.0;
			
			if(paymentCursor.moveToFirst()) {
				paymentTotal = AppUtils.getDoubleColumn(paymentCursor, "totalpayment");
			}
			
			// get balance
			Double balance = amount - paymentTotal;
			
			totals.put("totalamt", amountFormat.format(amount));
			totals.put("totalpayment", amountFormat.format(paymentTotal));
			totals.put("balance", amountFormat.format(balance));
			totals.put("totaltax", amountFormat.format(taxamt));
			totals.put("totalcount", count);
		}
		
		return totals;
	}

    private Double customerPayment(Cursor paymentCursor, Integer customerId) {
		Double paid = 0.0;
		
		for (int i = 0; i < paymentCursor.getCount(); i++) {
			paymentCursor.moveToPosition(i);
			if(Integer.valueOf(AppUtils.getIntColumn(paymentCursor, "customerId")).intValue() == customerId.intValue()){
				paid = AppUtils.getDoubleColumn(paymentCursor, "totalpayment");
				break;
			}
		}
		
		return paid;
	}

    /**
     * Prepares a value for comma-separated output by replacing double quotes with single quotes,
     * deleting commas and turning line separators into spaces; e.g. 1,250.00 becomes 1250.00. The
     * separator is applied as a regular expression. Null is returned as null.
     */
    private String escapeCsv(String value) {
        return value != null
                ? value.replaceAll("\"", "'").replaceAll(",", "").replaceAll(System.getProperty("line.separator"), " ")
                : value;
    }
	
	/**
	 * Reads the item totals; the loop overwrites on each row, so the last row wins. All five
	 * values, the count included, go through amountFormat. A null cursor gives an empty map.
	 */
	private Map<String, Object> itemTotals(Cursor itemCursor) {
		Map<String, Object> totals = new HashMap<String, Object>();
		
		for (int i = 0; itemCursor != null && i < itemCursor.getCount(); i++) {
			itemCursor.moveToPosition(i);
			
			String totalsold = amountFormat.format(AppUtils.getDoubleColumn(itemCursor, "soldamt"));
			String soldqty = amountFormat.format(AppUtils.getDoubleColumn(itemCursor, "soldqty"));
			String soldrate = amountFormat.format(AppUtils.getDoubleColumn(itemCursor, "soldrate"));
			String soldtaxamt = amountFormat.format(AppUtils.getDoubleColumn(itemCursor, "soldtax"));
			String soldcount = amountFormat.format(AppUtils.getDoubleColumn(itemCursor, "soldcount"));

			totals.put("soldamt", totalsold);
			totals.put("soldqty", soldqty);
			totals.put("soldrate", soldrate);
			totals.put("soldtax", soldtaxamt);
			totals.put("soldcount", soldcount);
		}
		
		return totals;
	}

    /**
     * One row per sold item with its id for record links; price, amount, quantity, rate and tax
     * are formatted with amountFormat, the count stays as text.
     */
    private ArrayList<Map<String, String>> buildItemRows(Cursor itemcursor) {
		ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		
		for (int i = 0; i < itemcursor.getCount(); i++) {
			itemcursor.moveToPosition(i);
			
			String solditem = AppUtils.getStringColumn(itemcursor, "solditem");
			String solditemId = AppUtils.getStringColumn(itemcursor, "solditemid");
			Double itemprice = AppUtils.getDoubleColumn(itemcursor, "itemprice");
			Double soldamt = AppUtils.getDoubleColumn(itemcursor, "soldamt");
			Double soldqty = AppUtils.getDoubleColumn(itemcursor, "soldqty");
			Double soldrate = AppUtils.getDoubleColumn(itemcursor, "soldrate");
			Double soldtaxamt = AppUtils.getDoubleColumn(itemcursor, "soldtax");
			String soldcount = AppUtils.getStringColumn(itemcursor, "soldcount");
			
			Map<String, String> values = new HashMap<String, String>();
			values.put("solditem", solditem);
			values.put("solditemid", solditemId);
			values.put("itemprice", amountFormat.format(itemprice));
			values.put("soldamt", amountFormat.format(soldamt));
			values.put("soldqty", amountFormat.format(soldqty));
			values.put("soldrate", amountFormat.format(soldrate));
			values.put("soldtax", amountFormat.format(soldtaxamt));
			values.put("soldcount", soldcount);
			
			rows.add(values);
		}
		
		return rows;
	}

    /**
     * Builds the sales by item page. Rows are not re-sorted here, so they keep the order the query
     * returns; the sort column only sets its _sort flag, with soldamt ascending as the default.
     */
    private String buildItemReport(Cursor[] result) {
		
		String html = null;

        try {
			InputStream is = getAssets().open("templates/reports/report_sales_by_item.html");
			
			String template = AppUtils.readStreamToString(is);

			Engine engine = new Engine();
			
			Date[] dates = getReportDates();

			Map<String, Object> context = new HashMap<String, Object>();
			
			String currentdate = AppUtils.formatDate(company, new Date());

            context.put("currentdate", currentdate);
            context.put("year", year);
            context.put("period", AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]));
            context.put("companyname", company.getName());
            context.put("reporttype", getString(R.string.rpt_sales_by_item));
            context.put("app_scheme", getString(R.string.app_scheme));

			context.put("item_col", getString(R.string.rpt_item_col));
			context.put("currentunitprice_col", getString(R.string.rpt_current_unit_price_col));
			context.put("quantity_col", getString(R.string.rpt_quantity_col));
			context.put("amount_col", getString(R.string.rpt_amount_col));
			context.put("averageprice_col", getString(R.string.rpt_average_price_col));

            context.put("period_subhdr", getString(R.string.rpt_period_sub_hdr));

			// get sales records
			ArrayList<Map<String, String>> rows = buildItemRows(result[0]);
			context.put("rows", rows);
			context.put("totalrows", rows.size());
			
			if(rows.size() > 0) {
				context.put("rowexist", true);
			} else {
				context.put("rowexist", false);
			}
			
			// get totals row
			Map<String, Object> totals = itemTotals(result[1]);
			context.put("totals", totals);
			
			// set sort direction
			String[] sortPair;
			String sortcol = "soldamt";
			String sortdir = "asc";
			
			if(sortInfo != null) {
				sortPair = sortInfo.split(" ");
				sortcol = sortPair[0];
				sortdir = sortPair[1];
			}

            String[] columns = {"solditem", "itemprice", "soldamt", "soldqty", "soldrate", "soldtax", "soldcount"};

            for(String col : columns) {
                if(col.equals(sortcol)) {
                    context.put(col+"_sort", sortdir);
                }
            }
			
			context.put("sortcol", sortcol);
			
			html = engine.transform(template, context);
			
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		return html;
	}

    /**
     * Maps salesType to its localized title for the Excel header; types not listed, such as the
     * journals, get an empty title.
     */
    private String getReportTitle() {
		if("sales_by_customer".equals(salesType)) {
			return getString(R.string.rpt_sales_by_customer);
		} 
		
		if("sales_by_item".equals(salesType)) {
			return getString(R.string.rpt_sales_by_item);
		}  
		
		if("sales_by_month".equals(salesType)) {
			return getString(R.string.rpt_sales_by_month);
		} 
		
		if("sales_by_quarter".equals(salesType)) {
			return getString(R.string.rpt_sales_by_quarter);
		}  
		
		if("sales_by_year".equals(salesType)) {
			return getString(R.string.rpt_sales_by_year);
		}
		
		if("customer_aging".equals(salesType)) {
			return getString(R.string.rpt_customer_aging);
		}
		
		if("profit_loss".equals(salesType)) {
			return getString(R.string.rpt_profit_loss);
		}
		
		if("sales_by_users".equals(salesType)) {
			return getString(R.string.rpt_sales_by_users);
		}
		
		return "";
	}
	
	/**
	 * Reruns the queries for the current report, builds its text with the matching build*Text
	 * method and writes it to filePath as UTF-8. versionOne is passed on as showRptName, so true
	 * leaves the title lines out. Returns false only when writing fails; the four shared cursors
	 * are closed in finally either way.
	 */
	private boolean writeCsv(String filePath, String delim, boolean versionOne) {
		
		Cursor salesCursor = null;
		Cursor totalSalesCursor = null;
		Cursor paymentCursor = null;
		Cursor totalPaymentCursor = null;
		
		String sort1 = "";
		String sort2 = "";
		
		// sortInfo "col dir" splits into sort1 and sort2; the year, quarter, month and aging
		// branches set the same defaults as their page builders when no sort was chosen.
		if(sortInfo != null) {
			String[] parts = sortInfo.split(" ");
			sort2 = parts[1];
			sort1 = parts[0];
		}

        String statuses = AppUtils.joinInts(session.getStatusIds(company.getUserId(), new int[]{6, 5, 4, 10, 12, 11, 2}), ",");
		
		// Column names (sales rows)
		String reportValue = "Sales"+delim+"Payment"+delim+"Balance"+delim+"Tax"+delim+"#\n";
		
		// reportValue starts as a generic header row and is replaced by any branch that matches; a
		// type with no branch, such as sales_journal, writes only that header.
		if("sales_by_year".equals(salesType)) {
			
			if(sortInfo == null) {
				sort1 = "year";
				sort2 = "asc";
			}
			
			salesCursor = session.queryYearlyTotals(company.getUserId(), statuses);
			
			// get payments per year
			paymentCursor = session.queryPaymentTotalsByYear(company.getUserId(), statuses);
			totalSalesCursor = session.getTotalSalesByYear(company.getUserId(), statuses);
			totalPaymentCursor = session.getTotalPaymentsByYear(company.getUserId(), statuses);
			
			ArrayList<Map<String, Object>> rows = buildYearRows(salesCursor, 
					paymentCursor, sort1, sort2);
			Map<String, String> totals = quarterTotals(totalSalesCursor, totalPaymentCursor);
			// Year, quarter and month exports reuse the page's row builders, so the text rows hold
			// the same formatted values in the same order as the screen.
			reportValue = buildYearText(rows, totals, delim, versionOne);
		}
		
		if("sales_by_quarter".equals(salesType)) {
			
			if(sortInfo == null) {
				sort1 = "quarter";
				sort2 = "asc";
			}
			
			salesCursor = session.queryQuarterlySales(year, company.getUserId(), statuses);
			
			// get payments per quarter
			paymentCursor = session.getPaymentsByQuarter(year, company.getUserId(), statuses);

			totalSalesCursor = session.queryProfitByPeriod(year, company.getUserId(), statuses);
			totalPaymentCursor = session.getTotalPaymentsByQuarter(year, company.getUserId(), statuses);
			
			ArrayList<Map<String, Object>> rows = buildQuarterRows(salesCursor, paymentCursor, sort1, sort2);
			Map<String, String> totals = quarterTotals(totalSalesCursor, totalPaymentCursor);
			reportValue = buildQuarterText(rows, totals, delim, versionOne);
		}
		
		if("sales_by_month".equals(salesType)) {

			if(sortInfo == null) {
				sort1 = "month";
				sort2 = "asc";
			}
			
			int[] monthRange = new int[2];
			monthRange[0] = 1;
			monthRange[1] = 12;
			
			// Same quarter-to-month range as buildMonthReport, read from the quarter field.
			if(quarter != null){
				if(quarter.equals("1")){
					monthRange[0] = 1;
					monthRange[1] = 3;
				}
				if(quarter.equals("2")){
					monthRange[0] = 4;
					monthRange[1] = 6;
				}
				if(quarter.equals("3")){
					monthRange[0] = 7;
					monthRange[1] = 9;
				}
				if(quarter.equals("4")){
					monthRange[0] = 10;
					monthRange[1] = 12;
				}
			}
			
			salesCursor = session.queryMonthlySales(quarter, year, company.getUserId(), statuses);
			paymentCursor = session.getPaymentsByMonth(quarter, year, company.getUserId(), statuses);

			totalSalesCursor = session.queryTotalsByPeriod(quarter, year, company.getUserId(), statuses);
			totalPaymentCursor = session.getPaymentSummary(quarter, year, company.getUserId(), statuses);
			
			ArrayList<Map<String, Object>> rows = buildMonthRows(monthRange, salesCursor, paymentCursor, sort1, 
					sort2);
			Map<String, String> totals = quarterTotals(totalSalesCursor, totalPaymentCursor);
			reportValue = buildMonthText(rows, totals, delim, versionOne);
		}
		
		if("sales_by_customer".equals(salesType)) {
			TransactionFilter filter = new TransactionFilter();
			filter.setTranDate(getDateRangeParam());
			
			// Customer, item and users exports pass the raw sortInfo to the query as the page
			// does, so rows follow the same order as on screen.
			filter.setSort1(sortInfo);
			filter.setSort2("");
			
			filter.setStatus(statuses);
			filter.setType("invoice,cashsale");
			
			salesCursor = session.querySalesByCustomer2(company.getUserId(), filter);
			
			totalSalesCursor = session.queryTotalsForFilter(company.getUserId(), filter);
			paymentCursor = session.queryCustomerPayments(company.getUserId(), filter);
			totalPaymentCursor = session.queryPaymentSumForFilter(company.getUserId(), filter);
			
			ArrayList<Map<String, Object>> customers = buildCustomerRows(salesCursor, 
					paymentCursor, sort1, sort2);
			Map<String, Object> totals = customerTotals(totalSalesCursor, totalPaymentCursor);
			reportValue = buildCustomerText(customers, totals, delim, versionOne);
		}
		
		if("sales_by_item".equals(salesType)) {
			TransactionFilter filter = new TransactionFilter();
			
			filter.setTranDate(getDateRangeParam());
			
			filter.setSort1(sortInfo);
			filter.setSort2("");
			
			filter.setStatus(statuses);
			filter.setType("invoice,cashsale");
			
			salesCursor = session.querySalesByItem(company.getUserId(), filter);
			totalSalesCursor = session.querySalesTotals(company.getUserId(), filter);
			
			String itemRow = "";
			
			// The item text has five columns: item, unit price, quantity, amount and average
			// price; tax and count are not written.
			itemRow = getString(R.string.rpt_item_col)+delim+getString(R.string.rpt_current_unit_price_col)+delim
					+getString(R.string.rpt_quantity_col)+delim+getString(R.string.rpt_amount_col)+delim
					+getString(R.string.rpt_average_price_col)+"\n";
			
			// build report
			ArrayList<Map<String, String>> itemrows = buildItemRows(salesCursor);
			
			// if there are data in the table populate table rows
			if(itemrows.size() > 0) {
				String solditem = null;
				String itemprice = null;
				String soldqty = null;
				String soldamt = null;
				String soldrate = null;
				
				for (int i = 0; i < itemrows.size(); i++) {
					solditem = (String) itemrows.get(i).get("solditem");
					itemprice = (String) itemrows.get(i).get("itemprice");
					soldqty = (String) itemrows.get(i).get("soldqty");
					soldamt = (String) itemrows.get(i).get("soldamt");
					soldrate = (String) itemrows.get(i).get("soldrate");
					
					if(delim.equals(",")) {
						itemprice = escapeCsv(itemprice);
						soldqty = escapeCsv(soldqty);
						soldamt = escapeCsv(soldamt);
						soldrate = escapeCsv(soldrate);
					}
					
					// generate item row
					itemRow += solditem+delim+itemprice+delim+soldqty+delim+soldamt+delim+soldrate+"\n";
				}
				
				// add total rows
				Map<String, Object> totalRow = itemTotals(totalSalesCursor);
				String soldQtyTotal = (String) totalRow.get("soldqty");
				String soldAmtTotal = (String) totalRow.get("soldamt");
				String soldRateTotal = (String) totalRow.get("soldrate");
				
				if(delim.equals(",")) {
					soldQtyTotal = escapeCsv(soldQtyTotal);
					soldAmtTotal = escapeCsv(soldAmtTotal);
					soldRateTotal = escapeCsv(soldRateTotal);
				}
				
				// The totals line starts with two delimiters, leaving item and unit price empty so
				// the sums line up under quantity, amount and average price.
				itemRow += delim + delim + soldQtyTotal + delim + soldAmtTotal + delim + soldRateTotal;
			} else {
				itemRow += getString(R.string.rpt_no_record_found_msg);
			}
			
			reportValue = itemRow;
		}
		
		if("customer_aging".equals(salesType)) {
			// trigger build aging report
            TransactionFilter filter = new TransactionFilter();
            filter.setSort1(sortInfo);
            filter.setSort2("");
            filter.setType("invoice,cashsale");
            filter.setStatus(AppUtils.joinInts(session.getStatusIds(company.getUserId(), new int[]{5, 4, 12, 11}), ","));

            // Aging defaults to total due descending, the same as buildAgingReport.
            if(sort1.equals("")){
                sort1 = "totaldue";
            }
            if(sort2.equals("")){
                sort2 = "desc";
            }

            salesCursor = session.querySalesByCustomer(company.getUserId(), filter);
            paymentCursor = session.getCustomerAgingPayments(company.getUserId(), filter);

            totalSalesCursor = session.getSalesAging(company.getUserId(), filter);
            totalPaymentCursor = session.queryPaymentAging(company.getUserId(), filter);

            ArrayList<Map<String, Object>> agings = buildAgingRows(salesCursor,
                    paymentCursor, sort1, sort2);
            Map<String, Object> agingTotal = agingTotals(totalSalesCursor, totalPaymentCursor);
			
			reportValue = buildAgingText(agings, agingTotal, delim, versionOne);
		}
		
		if("profit_loss".equals(salesType)) {
			// trigger build profit and loss report
			Bundle extras = getIntent().getExtras();
			// Expense categories and amounts come from the intent extras here as well, and the
			// accrued, cash and purchase totals are queried again with the same filters as
			// ReportDataTask.
			ArrayList<String> categories = extras.getStringArrayList("categories");
			ArrayList<String> amounts = extras.getStringArrayList("amounts");
			
			// filter by type and date
			TransactionFilter filter = new TransactionFilter();
			filter.setTranDate(getDateRangeParam());
			filter.setStatus(statuses);
			filter.setType("invoice,cashsale");
			
			Cursor accuredCursor = session.getTransactionTotals(company.getUserId(), filter, true);
			Cursor cashCursor = session.getTransactionTotals(company.getUserId(), filter, false);
			
			Double accuredTotal = 0.0;
			Double cashTotal = 0.0;
			Double purchasesAmt = 0.0;
			
			ReportFilter filter2 = new ReportFilter();
			filter2.setTranDate(getDateRangeParam());
        	filter2.setType("purchaseorder");
        	
        	Cursor purchaseCursor = session.getPurchaseTotal(company.getUserId(), filter2);

            if (accuredCursor.moveToFirst()) {
                accuredTotal = AppUtils.getDoubleColumn(accuredCursor, "totalamt");
            }
			
			if (cashCursor.moveToFirst()) {
				cashTotal = AppUtils.getDoubleColumn(cashCursor, "totalpayment");
			}

            // handle purchases
            String totalPurchases = "";
            boolean hasPurchase = false;

            if (purchaseCursor.moveToFirst()) {
                totalPurchases = AppUtils.getStringColumn(purchaseCursor, "totalpurchases");

                if(totalPurchases != null && !totalPurchases.equals("")) {
                    purchasesAmt = Double.parseDouble(totalPurchases);

                    hasPurchase = true;
                }
            }
            
            ArrayList<Map<String, String>> expenses = new ArrayList<Map<String, String>>();
            
            // set expenses; purchases are added separately in the text
            double allExpenses = 0.0;

            for (int i = 0; i < categories.size(); i++) {
                String category = categories.get(i);
                Map<String, String> expense = new HashMap<String, String>();
                expense.put("category", category);

                double amount = 0.0;
                
                try {
                    amount = Double.valueOf(amounts.get(i));
                    allExpenses += amount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                expense.put("amount", amountFormat.format(amount));
                expenses.add(expense);
            }
            
			// allExpenses holds only the category amounts here; buildProfitLossText adds
			// purchasesAmt itself, giving the same totals as the page.
			reportValue = buildProfitLossText(expenses, allExpenses, accuredTotal, cashTotal, hasPurchase, purchasesAmt, delim, versionOne);
		}
		
		if("sales_by_users".equals(salesType)) {
			TransactionFilter filter = new TransactionFilter();
			filter.setTranDate(getDateRangeParam());
			
			filter.setSort1(sortInfo);
			filter.setSort2("");
			
			filter.setStatus(statuses);
			filter.setType("invoice,cashsale");
			
			salesCursor = session.getTotals(company.getUserId(), filter);
			
			totalSalesCursor = session.queryFilteredTotals(company.getUserId(), filter);
			paymentCursor = session.queryPaymentsByUser(company.getUserId(), filter);
			totalPaymentCursor = session.countTotalPayment(company.getUserId(), filter);
			
			ArrayList<Map<String, Object>> users = buildUserRows(salesCursor, 
					paymentCursor, sort1, sort2);
			// The users export takes its totals from userTotals, whose keys are the ones
			// buildUsersText reads.
			Map<String, Object> totals = userTotals(totalSalesCursor, totalPaymentCursor);
			reportValue = buildUsersText(users, totals, delim, versionOne);
		}
		
		FileOutputStream fout = null;
        OutputStreamWriter out = null;
        BufferedWriter buffer = null;
        
        try {
        	File exportfile = new File (filePath);
    		
    		fout = new FileOutputStream(exportfile);
    		
    		// write as UTF-8
    		out = new OutputStreamWriter(fout, "UTF-8");
            // FileOutputStream replaces any existing content, so a reused file name ends up
            // holding only this export.
            buffer = new BufferedWriter(out);
            buffer.append(reportValue);
            buffer.flush();
    		
    		buffer.close();
        } catch (Exception e) {
        	e.printStackTrace();
            Log.e(salesType, "Failed to create the csv file. Reason: "+e.getMessage());

            return false;
        } finally {
            // close cursors if open
            if(salesCursor != null) {
                // Cursors are closed in finally so they are released after both success and
                // failure.
                salesCursor.close();
            }

            if(totalSalesCursor != null) {
                totalSalesCursor.close();
            }

            if(paymentCursor != null) {
                paymentCursor.close();
            }

            if(totalPaymentCursor != null) {
                totalPaymentCursor.close();
            }

        }
        
        return true;
	}


    /**
     * Opens the same kind of report for the year picked in the year menu, passing the current
     * quarter along. The year menu is not built for sales by year, aging or profit and loss, so of
     * the mapped types only quarter, month, customer, item and users reach here from it; a type
     * with no mapping, such as sales_journal, leaves type null.
     */
    private void openDrillDown(String year) {
        if(salesType != null) {
            ReportType type = null;

            if("sales_by_quarter".equals(salesType)) {
                type = ReportType.SALES_BY_QTR;
            }

            if("sales_by_month".equals(salesType)) {
                type = ReportType.SALES_BY_MONTH;
            }

            if("sales_by_customer".equals(salesType)) {
                type = ReportType.SALES_BY_CUSTOMER;
            }

            if("sales_by_item".equals(salesType)) {
                type = ReportType.SALES_BY_ITEM;
            }

            if("customer_aging".equals(salesType)) {
                type = ReportType.CUSTOMER_AGING;
            }

            if("profit_loss".equals(salesType)) {
                type = ReportType.PROFIT_LOSS;
            }

            if("sales_by_users".equals(salesType)) {
                type = ReportType.SALES_BY_USERS;
            }

            Bundle bundle = new Bundle();
            bundle.putString("quarter", quarter);
            bundle.putString("year", year);

            AppUtils.openReport(this, type, bundle);
        }
    }

    /**
     * Builds the profit and loss text in three sections, Revenue, Expenses and Summary, whose
     * heading words convertToExcel matches. allExpense excludes purchases, so purchasesAmt is
     * subtracted separately. Example: accrued 1000, cash 600, expenses 150 and purchases 250 give
     * receivable 400, total 400, accrued profit 600 and cash profit 200.
     */
    private String buildProfitLossText(ArrayList<Map<String, String>> expenseRows, double allExpense, Double accuredTotal, Double cashTotal, boolean hasPurchase, Double purchasesAmt, String delim, boolean showRptName) {
		String csv = "";
		String category = null;
		String amount = null;
		
		String dateRange = getDateRangeParam();

        DateRange dr = new DateRange(dateRange);

        Date[] dates = dr.resolveDates();
        
        String period = AppUtils.formatDate(company, dates[0]) + " - " + AppUtils.formatDate(company, dates[1]);

        Double acctReceivable = accuredTotal - cashTotal;
        Double accuredProfit = accuredTotal - allExpense - purchasesAmt;
        Double cashProfit = cashTotal - allExpense - purchasesAmt;
		
        String accuredTotalString = amountFormat.format(accuredTotal);
		String cashTotalString = amountFormat.format(cashTotal);
        String acctReceivableString = amountFormat.format(acctReceivable);
        // The expense total shown adds purchases back in, so it matches the total on the page.
        String allExpenseString = amountFormat.format(allExpense + purchasesAmt.doubleValue());
        String accuredProfitString = amountFormat.format(accuredProfit);
        String cashProfitString = amountFormat.format(cashProfit);
		
		if(delim.equals(",")) {
            accuredTotalString = escapeCsv(accuredTotalString);
			cashTotalString = escapeCsv(cashTotalString);
            acctReceivableString = escapeCsv(acctReceivableString);
            allExpenseString = escapeCsv(allExpenseString);
            accuredProfitString = escapeCsv(accuredProfitString);
            cashProfitString = escapeCsv(cashProfitString);
		}
		
		// With showRptName false the title, company line and period come first; writeCsv's callers
		// pass true, so they are left out.
		if(!showRptName) {
			csv += getString(R.string.rpt_profit_loss)+"\n";
			csv += company.getName() + "(As of " + AppUtils.formatDate(company, new Date()) + ") \n";
			
			csv += period+"\n\n";
		}

        csv += "Revenue\n";
        csv += "Accrued"+delim+accuredTotalString+"\n";
        csv += "Cash"+delim+cashTotalString+"\n";
        csv += "Accounts Receivable"+delim+acctReceivableString+"\n\n";
		
		// expenses
        csv += "Expenses\n";

        // no expense
        if(expenseRows.size() <= 0 && !hasPurchase) {
            // Written only when there are no categories and no purchase total; convertToExcel
            // merges this line across both columns by its exact text.
            csv += "No expense found\n";
		} else {
			
			// display purchases
			if(hasPurchase) {
				csv += "Purchases"+delim+amountFormat.format(purchasesAmt)+"\n";
			}
			
			for(int i =0; i < expenseRows.size(); i++) {
				Map<String, String> expense = expenseRows.get(i);
				category = expense.get("category");
				amount = expense.get("amount");
				
				if(delim.equals(",")) {
					category = escapeCsv(category);
					amount = escapeCsv(amount);
				}
				
				csv += category+delim+amount+"\n";
			}
		}

        // The total line is written even when no expense was found, followed by the two profit
        // lines.
        csv += "Total"+delim+allExpenseString+"\n\n";

        csv += "Summary\n";
		csv += "Accrued Profit"+delim+accuredProfitString+"\n";
		csv += "Cash Profit"+delim+cashProfitString+"\n";
		
		return csv;
	}

}
