/*
 * Shows a customer's account statement for a chosen date range and sales type, and turns it into a
 * PDF to preview or email. refreshStatement asks the session for a CustomerStatement, lists its
 * sales and payments as table rows with a running balance, and stores totals and dates back into
 * statementData, which PDF and email rendering later read. Preview and email both pass through
 * StatementDispatcher and ConnectionCheckTask to start PdfStatementTask on the main thread. That
 * task sends the rendered statement to a PDF service, saves the reply, then opens it or picks an
 * email template and sends it.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.core.UploadRequestBuilder;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CustomerStatement;
import com.obtanor.android.mobilebiz.database.PrintTemplates;
import com.obtanor.android.mobilebiz.synch.ServerUrls;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public class CustomerStatementActivity extends BaseActivity_ {
	
	/**
	 * True when opened from the slide menu; then Up restarts to home instead of finishing, and the
	 * Up arrow is hidden.
	 */
	private boolean fromSlideMenu;
	/**
	 * Enables the Customize submenu; set in onCreate from SyncDeviceMatcher.isDefaultDevice.
	 */
	private boolean customizeEnabled;
	Context activityContext;
	/**
	 * Selected customer; refreshStatement does nothing while it is 0, and the option menu items
	 * appear only when it is above 0.
	 */
	private Long customerId;
	private String customerEmail;
	/**
	 * Statement built by the last refreshStatement; its dates and totals are written here, and it
	 * feeds PDF rendering, email rendering and the customize screen.
	 */
	private CustomerStatement statementData;
	private Spinner salesTypeSpinner;
	private String[] saleTypeNames;
	/**
	 * Sale types to include and exclude, set by applySalesTypeFilter just before each
	 * buildStatement call reads them.
	 */
	String[] includeTypes = null;
	String[] excludeTypes = null;
	private Button statementDateButton;
	private Button startDateButton;
	private Button endDateButton;
	private CheckBox openSalesCheckBox;
	private TableLayout linesTable;
	/**
	 * Months are zero-based, matching Calendar.MONTH and the DatePicker callback, so 0 is January.
	 */
	private int statementYear, statementMonth, statementDay;
	private int startYear, startMonth, startDay;
	private int endYear, endMonth, endDay;
	
	/**
	 * CC and BCC lists from the loaded email template; loadTemplates resets both to empty arrays
	 * before any template is read.
	 */
	private String[] ccAddresses, bccAddresses;
	private String templateTitle, templateBody, templateFile;
	private boolean templateCreateFrom;
	private boolean templateIsHtml;
	/**
	 * templateList stays null when a single template is loaded directly; when non-null, email goes
	 * through the choice dialog. dateRangeList holds the preset ranges for dialog 6.
	 */
	private OptionList templateList, dateRangeList;
	
	/**
	 * PDF written by the last PdfStatementTask, or null when that run failed; sendEmail attaches
	 * it.
	 */
	public File pdfFile; 
	
	/**
	 * Changing the sales type rebuilds the statement with the new include and exclude filter.
	 */
	private AdapterView.OnItemSelectedListener salesTypeListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			refreshStatement();
		}
		public void onNothingSelected(AdapterView<?> parent) { }
	};
	    
	/**
	 * Each picker listener stores the chosen date, rebuilds the statement for it and relabels the
	 * date buttons; the end and statement listeners below follow the same steps.
	 */
	private DatePickerDialog.OnDateSetListener startDateListener = 			
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				startYear = year;
				startMonth = monthOfYear;
				startDay = dayOfMonth;
				refreshStatement();
				updateDateButtons();
			}
		};

	private DatePickerDialog.OnDateSetListener endDateListener = 
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				endYear = year;
				endMonth = monthOfYear;
				endDay = dayOfMonth;
				refreshStatement();
				updateDateButtons();
			}
		};

	private DatePickerDialog.OnDateSetListener statementDateListener = 
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				statementYear = year;
				statementMonth = monthOfYear;
				statementDay = dayOfMonth;
				refreshStatement();
				updateDateButtons();
			}
		};
	
	/**
	 * Created with the activity on the main thread, so runnables posted by StatementDispatcher run
	 * there.
	 */
	Handler handler = new Handler();
	
	/** fill internal date variables and sets default time range **/
	private void initDateFields() {
		// Statement date defaults to today; start and end come from the resolved DateRange,
		// dates[0] being the start and dates[1] the end.
		DateRange range = new DateRange("m+0");
		Date[] dates = range.resolveDates();
		Calendar c = Calendar.getInstance();
		statementYear = c.get(Calendar.YEAR);
		statementMonth = c.get(Calendar.MONTH);
		statementDay = c.get(Calendar.DATE);
		c.setTime(dates[1]);
		endYear = c.get(Calendar.YEAR);
		endMonth = c.get(Calendar.MONTH);
		endDay = c.get(Calendar.DATE);
		c.setTime(dates[0]);
		startYear = c.get(Calendar.YEAR);
		startMonth = c.get(Calendar.MONTH);
		startDay = c.get(Calendar.DATE);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it is in place when the layout is
		// inflated.
		Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        // Without storage permission the activity hands off to PermissionsActivity and finishes
        // before any view is set up.
        if (!PermissionsActivity.hasStoragePermissions(this)) {
	    	Intent intent = new Intent(this, PermissionsActivity.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(intent);
			finish();
			return;
		}
        setContentView(R.layout.activity_customerstatement);
        ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
        setTitle(R.string.statement);
        this.activityContext = this;
        // Customize options are offered only on the device SyncDeviceMatcher reports as the
        // default one.
        customizeEnabled = SyncDeviceMatcher
                .isDefaultDevice(this);
        TextView custName = (TextView) findViewById(R.id.statement_customername);
        statementDateButton = (Button) findViewById(R.id.statement_btn_date);
        startDateButton = (Button) findViewById(R.id.statement_btn_startdate);
        endDateButton = (Button) findViewById(R.id.statement_btn_enddate);
        linesTable = (TableLayout) findViewById(R.id.statement_tbl_lines);
        openSalesCheckBox = (CheckBox) findViewById(R.id.statement_cbox_opensales);
        salesTypeSpinner = (Spinner) findViewById(R.id.statement_salestype);
        salesTypeSpinner.setOnItemSelectedListener(salesTypeListener);
        saleTypeNames = getResources().getStringArray(R.array.statement_saletypes);
        // The customer name view doubles as the button that opens ContactsActivity for picking;
        // request code 2 is handled in onActivityResult.
        Button selectCustomerBtn = (Button) findViewById(R.id.statement_customername);
        selectCustomerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CustomerStatementActivity.this, ContactsActivity.class);
				intent.putExtra("action", 5);
				intent.putExtra("type", 2);
				startActivityForResult(intent, 2);
			}
		});
        // A customer id passed in the intent preloads the name and email; the cursor is closed
        // even when no row matches.
        Bundle extras = getIntent().getExtras(); 
        if (extras != null) {
        	customerId = extras.getLong("id");
        	Cursor c = session.findCustomerDetails(customerId, company.getUserId());
        	if (c.moveToFirst()) {
        		selectCustomerBtn.setText(AppUtils.getStringColumn(c, "entityid"));
        		customerEmail = AppUtils.getStringColumn(c, "email");
        	}
        	c.close();
        	fromSlideMenu = extras.getBoolean("slidemenu");
        }
        // From the slide menu the Up arrow is replaced by the logo, depending on
        // Screens.isLogoShown.
        if (fromSlideMenu) {
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
        }
        // Defaults are set first and saved values then overwrite them, so a recreated activity
        // keeps the user's dates and customer.
        initDateFields();
        if (savedInstanceState != null) {
        	  statementYear =  savedInstanceState.getInt("stDateYear");
              statementMonth =  savedInstanceState.getInt("stDateMonth");
              statementDay =  savedInstanceState.getInt("stDateDay");
              startYear =  savedInstanceState.getInt("startDateYear");
              startMonth =  savedInstanceState.getInt("startDateMonth");
              startDay =  savedInstanceState.getInt("startDateDay");
              endYear =  savedInstanceState.getInt("endDateYear");
              endMonth =  savedInstanceState.getInt("endDateMonth");
              endDay =  savedInstanceState.getInt("endDateDay");
              customerId = savedInstanceState.getLong("customerid");
              dateRangeList = (OptionList) savedInstanceState.getSerializable("dateList");
        }
        initContent();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Forwarded to the base class dialog helper first so its own requests are handled; request
		// 2 is the customer picker.
		dialog.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case 2: {
				if (resultCode == RESULT_OK) {
            		Bundle extras = intent.getExtras();
            		if (extras != null) {
            			// The picker returns the id under "customer"; reloadCustomer then
            			// refreshes name, email and the statement.
            			customerId = extras.getLong("customer");
            			reloadCustomer();
            		}
            	}
			}
			default: break;
		} 
	}
	
	private void applySalesTypeFilter() {
		// Matches the spinner label against string resources. Example: the invoice-only label
		// gives include {invoice} and exclude {cashsale}; any label other than the two specific
		// ones includes both types with no exclusion.
		int pos = salesTypeSpinner.getSelectedItemPosition();
		String name = saleTypeNames[pos];
		if (name.equals(getString(R.string.stmt_salestype_invoice_only))) {
			includeTypes = new String[] { "invoice" }; 
			excludeTypes = new String[] { "cashsale" }; 
		} else if (name.equals(getString(R.string.stmt_salestype_cashsale_only))) {
			includeTypes = new String[] { "cashsale" }; 
			excludeTypes = new String[] { "invoice" }; 
		} else {
			includeTypes = new String[] { "invoice", "cashsale" };
			excludeTypes = null;
		} 
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Email, preview and customize items need a selected customer; invalidateOptionsMenu in
		// updateDateButtons rebuilds this menu once a customer is chosen.
		if (customerId > 0L) {
			MenuItem email = menu.add(0, 1, 0, R.string.menu_email);
			email.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			MenuItem preview = menu.add(0, 2, 0,
                    R.string.menu_preview);
			preview.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		    if (customizeEnabled) {
                SubMenu custMenu = menu.addSubMenu(R.string.customize_btn);
                custMenu.getItem().setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                custMenu.add(0, 3, 0, R.string.stmt_pdf_tpl_lbl);
                custMenu.add(0, 4, 0, R.string.stmt_email_tpl_lbl);
            }
		}
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up from the slide menu restarts the app at home; otherwise it just closes this
                // screen.
                if (fromSlideMenu) {
                    AppUtils.restartToHome(this);
                } else {
                	finish();
                }
                return true;
			// Ids 1 to 4 match the items added in onCreateOptionsMenu; 3 and 4 come from the
			// Customize submenu.
			case 1:
				onEmailClick(null);
                return true;
			case 2:
				onPreviewPDFClick(null);
				break;
			case 3:
				AppUtils.openStatementCustomize(this, customerId, statementData);
				break;
            case 4:
                // The email template editor opens only when the session reports a default template
                // id above 0; otherwise a toast explains there is nothing to edit.
                if (getTemplateId() > 0) {
                    AppUtils.openEmailTemplateEdit(this, getTemplateId());
                }else {
                    AppUtils.showToast(activityContext, getString(R.string.stmt_no_email_tpl_edit_msg));
                }
                break;
            default: break;
		}
        return true;
    }
	
	private long getTemplateId() {
		return session.getDefaultEmailTemplateId(company); 
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    // Dialog ids: 1 start, 2 end and 3 statement date pickers seeded with the current fields;
	    // 4 template choice, 5 customize menu, 6 preset date ranges.
	    case 1: return new DatePickerDialog(this, startDateListener, 
        										startYear, startMonth, startDay); 
	    case 2: return new DatePickerDialog(this, endDateListener, 
        										endYear, endMonth, endDay);
	    case 3: return new DatePickerDialog(this, statementDateListener, 
				statementYear, statementMonth, statementDay);
	    case 4: return new AlertDialog.Builder(activityContext)
            .setTitle("Select an email template")
            .setSingleChoiceItems(templateList.getLabels(), -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	selectTemplate(which);
                        }
                    })
            .setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	sendEmail();
                        }
                    })
            .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create(); 
            case 5: return new AlertDialog.Builder(activityContext)
            .setTitle("Customize")
            .setItems(new String[] { "PDF template", "Email template" },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Same actions as menu items 3 and 4, offered as a list dialog
                                    // from the Customize button.
                                    AppUtils.openStatementCustomize(CustomerStatementActivity.this, customerId, statementData);
                                    dialog.dismiss();
                                break;
                                case 1:
                                    if (getTemplateId() > 0) {
                                        AppUtils.openEmailTemplateEdit(CustomerStatementActivity.this, getTemplateId());
                                        dialog.dismiss();
                                    } else {
                                        dialog.dismiss();
                                        AppUtils.showToast(activityContext, "No email template to edit.");
                                    }
                                break;
                            }
                        }
                    })
            .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            case 6: return new AlertDialog.Builder(activityContext)
            .setTitle(R.string.searchfilter_title_trandates)
            .setItems(dateRangeList.getLabels(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	// The chosen option value is resolved by DateRange into start
                        	// (dates[0]) and end (dates[1]); the statement date is left unchanged.
                        	String range = dateRangeList.getOptionValue(which);
                        	DateRange dr = new DateRange(range);
                        	Date[] dates = dr.resolveDates();
                    		Calendar c = Calendar.getInstance();
                    		c.setTime(dates[0]);
                    		startDay = c.get(Calendar.DATE);
                    		startMonth = c.get(Calendar.MONTH);
                    		startYear = c.get(Calendar.YEAR);
                    		c.setTime(dates[1]);
                    		endDay = c.get(Calendar.DATE);
                    		endMonth = c.get(Calendar.MONTH);
                    		endYear = c.get(Calendar.YEAR);
                    		refreshStatement();
            		        updateDateButtons();
                        }  
                    })
            .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
	    }
	    return super.onCreateDialog(id);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds on every resume so changes made in the customize or template screens show on
        // return.
        refreshStatement();
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read back in onCreate.
		outState.putInt("stDateYear", statementYear);
        outState.putInt("stDateMonth", statementMonth);
        outState.putInt("stDateDay", statementDay);
        outState.putInt("startDateYear", startYear);
        outState.putInt("startDateMonth", startMonth);
        outState.putInt("startDateDay", startDay);
        outState.putInt("endDateYear", endYear);
        outState.putInt("endDateMonth", endMonth);
        outState.putInt("endDateDay", endDay);
        outState.putLong("customerid", customerId);
        outState.putSerializable("dateList", dateRangeList);
	}

	public void onOpenSalesClick(View v) {
		refreshStatement();
	}

	/** applies the filter and breaks the sales into appropriate entries **/
	private void refreshStatement() {
		// With no customer selected the table is left as it is.
		if (customerId == 0) {
			return; 
		}
		// Walks backwards so removals do not shift rows still to be visited; the first two
		// children are kept, and every line and totals row added below is removed before
		// rebuilding.
		for (int i = linesTable.getChildCount() -1 ; i >= 0 ; i--) {
			if (i > 1) { 
				linesTable.removeViewAt(i);
			}
		}
		// The filter must be set before buildStatement reads includeTypes and excludeTypes.
		applySalesTypeFilter();
		String email = SynchManager.getRoleEmail(this);
		TableRow header = (TableRow) findViewById(R.id.statement_line_header);
		TableRow balance = (TableRow) findViewById(R.id.statement_line_previousbal);
		applyRowPadding(header, true);
		applyRowPadding(balance, false);
		TextView previousBalDate = (TextView) findViewById(R.id.statement_line_previousbal_date);
		TextView previousBalTotal = (TextView) findViewById(R.id.statement_line_previousbal_total);
		TextView previousBalDesc = (TextView) findViewById(R.id.statement_line_previousbal_desc);
		boolean openSalesOnly = openSalesCheckBox.isChecked();
		Date startDate = getStartDate();
		Date endDate = getEndDate();
		Date statementDate = getStatementDate();
		statementData = session.buildStatement(this, company, customerId, startDate, endDate, openSalesOnly, includeTypes, excludeTypes);
		// Uses the same date mapping as updateDateButtons: statement date to setStartDate, range
		// start to setEndDate, range end to setDueDate; keep both places in step.
		statementData.setIgnored(openSalesOnly);
		statementData.setEndDate(startDate);
		statementData.setDueDate(endDate);
		statementData.setStartDate(statementDate);
		// The running balance starts at the previous balance. Example: previous 100, a sale of 50
		// makes 150, then a payment of 30 makes 120; charges total 50 and credits 30.
		double total = statementData.getPreviousBalance(); //previous balance
		previousBalDate.setText(AppUtils.formatDate(company, getStartDate()));
		previousBalTotal.setText(amountFormat.format(total));
		previousBalDesc.setText(R.string.data_stmt_tpl_label_balanceforwarded);
		int color = AppUtils.getPanelColor();
		double credits = 0; //sum of credits
		double totalDue = 0; //sum of charges
		int row = 0;
		Map<String, String> templates = statementData.getExtraFields();
		for (CustomerStatement.SaleEntry se : statementData.getSales() ) {
			TableRow newRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_statement, null);
			// Row ids start at 1000 and rise by one per line; even-indexed rows get the panel
			// colour for striping.
			newRow.setId(1000+row);
			if (row % 2 == 0) {
				newRow.setBackgroundColor(color);
			}
			TextView date = (TextView) newRow.findViewById(R.id.statement_line_date);
			TextView sale = (TextView) newRow.findViewById(R.id.statement_line_sale);
			TextView desc = (TextView) newRow.findViewById(R.id.statement_line_desc);
			TextView charges = (TextView) newRow.findViewById(R.id.statement_line_charges);
			TextView cred = (TextView) newRow.findViewById(R.id.statement_line_credits);
			TextView runTotal = (TextView) newRow.findViewById(R.id.statement_line_total);
			String id = se.getSaleId();
			String type = se.getSaleType();
			// Entries typed customerpayment, in any letter case, are credits; every other type is
			// a charge.
			boolean isPayment = "customerpayment".equalsIgnoreCase(type);
			double amount = se.getSaleAmount();
			String refNo = se.getReference();
			String linkType = se.getCode();
			String linkId = se.getRemark();
			String saleName = se.getSaleName();
			String ownerEmail = se.getMemo();
			String template;
			
			if (isPayment) {
				sale.setText(refNo);
				cred.setText(amountFormat.format(amount));
				// For payments the amount goes into the entry's tax-amount slot, for sales into
				// its discount-amount slot, so each credit or charge travels with statementData to
				// rendering.
				se.setTaxAmount(Double.valueOf(amount));
				se.setSaleName(refNo);
				template = templates.get("stmt_line_payment");
				total -= amount;
				credits += amount;
			} else {
				sale.setText(saleName);
				charges.setText(amountFormat.format(amount));
				se.setDiscountAmount(Double.valueOf(amount));
				se.setSaleName(saleName);
				template = templates.get("stmt_line_newsale");
				// Sales link to themselves; payments keep the link type and id taken from the
				// entry's code and remark.
				linkId = id;
				linkType = type;
				total += amount;
				totalDue += amount;
			}
			fillLineTemplate(se, desc, id, template, isPayment);
			// Net amount holds the running balance after this line, used by the rendered statement
			// lines.
			se.setNetAmount(total);
			date.setText(se.getSaleDate() != null ?
					AppUtils.formatDate(company, se.getSaleDate().getTime() ) : "");
			runTotal.setText(amountFormat.format(total));
			// A link is added only when the entry's memo equals the current role email and the
			// sale cell is not blank.
			boolean msgAvailable = email.equals(ownerEmail);
			if (msgAvailable && AppUtils.isNotBlank(sale.getText().toString())) {
				AppUtils.linkifyTextView(this, sale, linkType, linkId, null);
			}
			linesTable.addView(newRow);
			row++;
		}
		//totals
		TableRow totalsRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_statement, null);
		// The totals row fills only the balance column, shown in bold.
		totalsRow.setBackgroundColor(getResources().getColor(R.color.background2));
		TextView totalBal = (TextView) totalsRow.findViewById(R.id.statement_line_total);
		totalBal.setText( amountFormat.format( total ) );
		totalBal.setTypeface(null, Typeface.BOLD);
		linesTable.addView(totalsRow);
		//fill summary
		TextView bal = (TextView) findViewById(R.id.statement_summary_balance);
		TextView charges = (TextView) findViewById(R.id.statement_summary_charges);
		TextView cred = (TextView) findViewById(R.id.statement_summary_credits);
		TextView prevBal = (TextView) findViewById(R.id.statement_summary_pastbalance);
		bal.setText(amountFormat.format(total));
		charges.setText(amountFormat.format(totalDue));
		cred.setText(amountFormat.format(credits));
		prevBal.setText(amountFormat.format(statementData.getPreviousBalance()));
		// Final totals are stored on statementData so PDF and email rendering use the same figures
		// as the screen.
		statementData.setTotalDue(totalDue); 
		statementData.setOutstandingBalance(credits);
		statementData.setCurrentBalance(total);
	}
	
	private String fillLineTemplate(CustomerStatement.SaleEntry se, TextView desc, String recId, String template, boolean isPayment) {	
		// A template containing a brace holds placeholders and is rendered per line off the main
		// thread; plain text is used as is for both the description and the entry's comments.
		if ( template.contains("{") ) {
			try {
				new TemplateTextTask(se, desc, template, recId, isPayment).execute();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			desc.setText(template);
			se.setComments(template);
		}
		return template;
	}
	
	/**
	 * Renders one line description in the background, writes it into the entry's comments, then
	 * sets the text view on the main thread.
	 */
	public class TemplateTextTask extends AsyncTask<Void, Void, Void> {
		String recId, template;
		TextView textView;
		CustomerStatement.SaleEntry entry;
		
		public TemplateTextTask(CustomerStatement.SaleEntry se, TextView desc, String template, String id, boolean isPayment) {
			recId = id;
			this.template = template;
			textView = desc;
			entry = se;
		}
		@Override
		protected Void doInBackground(Void... unused) {
			// The rendered text replaces the template field so onPostExecute shows the result
			// rather than the raw template.
			template = buildTemplateText(recId, template);
			entry.setComments(template);
			return null;
		}
		@Override 
		protected void onPostExecute(Void result) {
			textView.setText(template);
		}
	}
	
	private void applyRowPadding(TableRow header, boolean isBold) {
		// Header cells get 7 px top and bottom padding, other rows 4; left and right are 5 either
		// way.
		int count = header.getChildCount(); 
		View v;
		for (int i = 0 ; i < count ; i++) {
			v = header.getChildAt(i);
			if (isBold) {
				v.setPadding(5, 7, 5, 7);
			} else
				v.setPadding(5, 4, 5, 4);
		}
	}
	
	/** shows the date picker for the statement date **/
	public void onStatementDateClick(View v) {
		showDialog(3);
	}

	/** shows the date picker for the start date **/
	public void onStartDateClick(View v) {
    	showDialog(1);
	}

	/** shows the date picker for the end date **/
	public void onEndDateClick(View v) {
    	showDialog(2);
	}
	
	/** returns the statement date of the data picker **/
	private Date getStatementDate() {
		// A GregorianCalendar starts at the current instant, so only the date changes and the time
		// of day stays the current one; the start and end getters below work the same way.
		Calendar c = new GregorianCalendar();
        c.set(Calendar.YEAR, statementYear);
        c.set(Calendar.MONTH, statementMonth);
        c.set(Calendar.DATE, statementDay);
        return c.getTime();
	}
	
	/** returns the date from the start date data picker **/
	private Date getStartDate() {
		Calendar c = new GregorianCalendar();
        c.set(Calendar.YEAR, startYear);
        c.set(Calendar.MONTH, startMonth);
        c.set(Calendar.DATE, startDay);
        return c.getTime();
	}
	
	/** returns the date from the end date data picker **/
	private Date getEndDate() {
		Calendar c = new GregorianCalendar();
        c.set(Calendar.YEAR, endYear);
        c.set(Calendar.MONTH, endMonth);
        c.set(Calendar.DATE, endDay);
        return c.getTime();
	}
	
	private void buildDateRanges() {
		// Each string in filter_statement_dates must contain a '|', or range[1] throws; the part
		// after it is the option value fed to DateRange in dialog 6, the part before it the label.
		dateRangeList = new OptionList();
		String[] ranges = getResources().getStringArray(R.array.filter_statement_dates);
		for (int i = 0 ; i < ranges.length ; i++) {
			String[] range = ranges[i].split("\\|");
			dateRangeList.addOption(new ChoiceItem(range[1], range[0]));
		}
	}

	/** synchronizes the dates on the buttons with the corresponding dates in the memory **/
	private void updateDateButtons() {
		// Calendar.getInstance keeps the current time of day; only year, month and day are set
		// before formatting.
		Calendar c = Calendar.getInstance();
		c.set(statementYear, statementMonth, statementDay);
		statementDateButton.setText(AppUtils.formatDate(company, c.getTime()));
		Calendar startCal = Calendar.getInstance();
		startCal.set(startYear, startMonth, startDay);
		startDateButton.setText(AppUtils.formatDate(company, startCal.getTime()));
		Calendar endCal = Calendar.getInstance();
		endCal.set(endYear, endMonth, endDay);
		endDateButton.setText(AppUtils.formatDate(company, endCal.getTime()));
    	// Copies the dates into the existing statement with the same mapping refreshStatement
    	// uses.
    	if (statementData != null) {
            statementData.setStartDate(c.getTime());
            statementData.setEndDate(startCal.getTime());
            statementData.setDueDate(endCal.getTime());
        }
    	// Rebuilds the option menu, which shows its items only once a customer is set.
    	invalidateOptionsMenu();
	}

	/** called when the email button is pressed **/
	public void onEmailClick(View view) {
		generateStatement(true);
	}

	/** called when the preview button is pressed **/
	public void onPreviewPDFClick(View view) {
		generateStatement(false);
	}
	
	/** generates the statement PDF in the background **/
	private void generateStatement(boolean isEmail) {
        // The thread only posts to the main-thread handler, where the network check runs and the
        // AsyncTask is started.
        new Thread(new StatementDispatcher(this, isEmail)).start();
	}

    public void onCustomizeClick(View view) {
        showDialog(5);
    }
    
    private void loadTemplates() {
		// No CC or BCC unless a loaded template supplies them.
		ccAddresses = new String[0];
		bccAddresses = new String[0];
		Cursor cur = null;
		templateList = null;
		try {
			// The query with true as last argument is tried first and its row loaded directly; if
			// it is empty, all customer templates go into templateList for the choice dialog. With
			// no rows at all templateList stays null.
			cur = session.getEmailTemplatesByType(company, "customer", 1, true);
			if (cur.moveToFirst()) {
				loadTemplate(cur);
			} else {
				cur = session.getEmailTemplatesByType(company, "customer", 1, false);
				if (cur.moveToFirst()) {
					templateList = new OptionList();
					for (int i = 0 ; i < cur.getCount() ; i++) {
						cur.moveToPosition(i);
						String name = AppUtils.getStringColumn(cur, "et_name");
						String id = AppUtils.getStringColumn(cur, "_id"); 
						templateList.addOption(new ChoiceItem(id, name));
					}
				}
			}
		} catch (Exception ex) {
			// On any failure the template fields fall back to empty values and empty address
			// lists.
			templateTitle = "";
			templateBody = "";
			templateIsHtml = false;
			ccAddresses = new String[0];
			bccAddresses = new String[0]; 
			ex.printStackTrace();
		} finally {
			if (cur != null) cur.close();
		}	
	}
    
    protected void selectTemplate(int which) {
		// The option value is the template's _id as text, parsed to a long for the lookup.
		String templateId = templateList.getOptionValue(which);
		Cursor cursor = session.getEmailTemplate(Long.valueOf(templateId));
		if (cursor.moveToFirst()) {
			loadTemplate(cursor);
		}
		cursor.close();
	}

    protected void reloadCustomer() {
        // Reloads name and email for the new id and rebuilds everything; nothing is rebuilt when
        // the entity row is missing.
        Cursor cur = session.getEntity(customerId);
        if (cur.moveToFirst()) {
        	TextView custName = (TextView) findViewById(R.id.statement_customername);
        	customerEmail = AppUtils.getStringColumn(cur, "email");
        	custName.setText(AppUtils.getStringColumn(cur, "entityid"));
        	initContent();
        }
        cur.close();
    }
    
    protected void initContent() {
    	// Order: preset ranges first, then statement rows, then button labels and the menu.
    	buildDateRanges();
    	refreshStatement();
        updateDateButtons();
        createDialog(this, Integer.valueOf(37), Integer.valueOf(30));
    }
    
    private void sendEmail() {
		// Sends to the customer email only, with the loaded subject, body, CC, BCC and the saved
		// PDF attached.
		AppUtils.sendEmail(this, new String[] {customerEmail}, ccAddresses, bccAddresses, templateTitle, templateBody, pdfFile, templateIsHtml, 
				"Send mail...", Integer.valueOf(1));    
	}
    
    private String buildTemplateText(String recId, String bodyTemplate) {
    	// recId is a transaction id string parsed to long; the resulting cursor feeds line
    	// template rendering.
    	Cursor customerCursor = session.queryTransactionDetails(Long.valueOf(recId));
    	
    	return PrintTemplates.renderDocument(this, session, company, customerCursor, preferences, amountFormat, bodyTemplate, null, 6);
    }

    /**
     * Renders the statement, posts it to the PDF service, saves the reply as statement.pdf and
     * then previews or emails it. The unauthorized and updateRequired flags carry response header
     * signals from the worker thread to onPostExecute.
     */
    public class PdfStatementTask extends AsyncTask<Void, String, File> {
        private ProgressDialog progressDialog;
        private boolean emailMode;
        private boolean unauthorized;
        private boolean updateRequired;

        public PdfStatementTask(boolean isEmail) {
            emailMode = isEmail;
        }

        /**
         * Used only for error messages: shows the message and closes the progress dialog early.
         */
        protected void onProgressUpdate(String... messages) {
        	AppUtils.showToast(CustomerStatementActivity.this, messages[0]);
            progressDialog.dismiss();
        }

        protected void onPreExecute() {
            // Shown on the main thread before the worker starts; the user may cancel it.
            progressDialog = ProgressDialog.show(activityContext,
                    null, getString(R.string.gen_pdf_msg),
                    false, true);
        }

        @Override
        protected File doInBackground(Void... unused) {
        	
            // Renders the statement text from the page template and the per-line template, using
            // statementData as last built by refreshStatement.
            String template = AppUtils.getStatementTemplatePath(
                                CustomerStatementActivity.this);
            String recordTemplate = AppUtils.getStatementLineTemplatePath(CustomerStatementActivity.this);
            String data = PrintTemplates.renderStatement(
                    CustomerStatementActivity.this, CustomerStatementActivity.this.session, CustomerStatementActivity.this.company, CustomerStatementActivity.this.preferences,
                    CustomerStatementActivity.this.statementData, template, recordTemplate, 1, amountFormat);
            InputStream iStream = null; //PDF returned by the service
            // AsyncTask worker threads have no Looper; one is prepared here if missing.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            try {
                UploadRequestBuilder builder = UploadRequestBuilder.create();
                builder.setUrl(ServerUrls.getStatementPdfUrl());
                SynchManager.addAuthParams(builder, activityContext);
                builder.addField("signkey", "{TNX.SIGNATURE}");
                builder.addField("data", data);
                builder.addField("printtype", "tnxsales");
                builder.addField("rectype", "statement");
                builder.addField("recid", ""+ customerId);
                builder.addField("coid", ""+ company.getUserId());
                builder.addField("save", "false");
	            // generate document
                String rights = null;
                // The rights field is sent only when the company setting co_doc_lock is on; the
                // page format only when its setting is not blank.
                if (company.getBooleanSetting("co_doc_lock", false)) {
                	rights = "print";
                }
                if (rights != null)
				builder.addField("rights", rights);
                String format = company.getSetting("co_doc_pageoption_statement");
                if (AppUtils.isNotBlank(format)) {
                	builder.addField("format", format);
                } 
                
                Response response = builder.execute2();
                ResponseBody responseBody = response.body();
                Headers headers = response.headers();
                // Stops at the first mb_status header, whose value can mark an unauthorized
                // session or a required update. These flags are set before the content-type check,
                // so they still act in onPostExecute when no PDF comes back.
                for (String name : headers.names()) {
                	String headerValue = headers.get(name);
                	if (name.equals("mb_status")) {
                		if ("[Unauthorized]".equals(headerValue)) {
                			unauthorized = true;
                		}
                        if ("[Update App]".equals(headerValue)) {
                            updateRequired = true;
                        }
                		break;
                	}
                }
                MediaType mediaType = responseBody.contentType();
                iStream = responseBody.byteStream();
                // Any body other than application/pdf, or any exception on the way, including a
                // missing content type, publishes the service error and returns null.
                if (!"application/pdf".equalsIgnoreCase(mediaType.toString()))
                	throw new Exception("Failed to create the PDF attachment.");
                
            } catch (Exception ex) {
                publishProgress("PDF service cannot be accessed at this time.");
                return null;
            } 
                                    
            // Make sure the storage directory exists.
            File myPDFStorageDirectory = null;
            // Files go under external storage in the app folder for this company user, at
            // pdfs/statement/statement.pdf; each run overwrites that same file.
            if (AppUtils.isExternalStorageAvailable()) {
            	File sdDir = Environment.getExternalStorageDirectory();
                myPDFStorageDirectory = new File(
                        sdDir,
                        AppUtils.getAppFolder(activityContext, company.getUserId()));
                if (!myPDFStorageDirectory.exists()) {
                	myPDFStorageDirectory.mkdirs();
                }
            }
            if (myPDFStorageDirectory != null && myPDFStorageDirectory.canWrite()) {
                try {
                    File pdfFolder = new File(myPDFStorageDirectory, "pdfs"
                            + File.separator + "statement");
                    pdfFolder.mkdirs();
                    File myPDFSaveFile = new File(pdfFolder, "statement.pdf");
                    if (!myPDFSaveFile.getParentFile().exists()) {
                        myPDFSaveFile.getParentFile().mkdirs();
                    }
                    FileOutputStream os = new FileOutputStream(myPDFSaveFile);
                    // Copies the service stream to the file one byte at a time until read returns
                    // -1.
                    int data2 = iStream.read();
                    while (data2 > -1) {
                    	os.write(data2);
                    	data2 = iStream.read();
                    }
                    os.flush();
                    os.close();
                    return myPDFSaveFile;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    publishProgress("Failed to generate statement. " + ex.getMessage());
                    return null;
                }
        	} else {
        		// Reached when external storage is unavailable or the folder cannot be written;
        		// the task then returns null.
        		publishProgress("Tallybook sdcard folder is not available or writable.");
        	}
            return null;
        }

        protected void onPostExecute(File pdf) {
        	// Saved for sendEmail, which reads this field rather than a parameter.
        	pdfFile = pdf;
            try {
                // The dialog may already have been dismissed by onProgressUpdate; any error here
                // is ignored.
                progressDialog.dismiss();
            } catch (Exception ex) {
            }
            // Session and update signals take priority over the result and act even when pdf is
            // null.
            if (unauthorized) {
            	AppUtils.markLoggedOutAndRelogin(CustomerStatementActivity.this);
            	return;
            }
            if (updateRequired) {
                AppUtils.openAppUpdateAndFinish(CustomerStatementActivity.this);
                return;
            }
            if (pdf != null) {
            	// Email mode loads templates; a non-null templateList means the user picks one in
            	// dialog 4, otherwise the template already loaded is sent directly.
            	if (emailMode) {
            		loadTemplates();
            		// select or create email template
        			if (templateList != null) {
        				showDialog(4);
        			} else {
    					sendEmail();
        			}
            	} else {
            		Intent i = new Intent();
            		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		i.setAction(Intent.ACTION_VIEW);
            		// Opens the PDF through a chooser, using a URI from getFileUri and granting
            		// read permission to the viewer.
            		i.setDataAndType(AppUtils.getFileUri(CustomerStatementActivity.this, pdf), "application/pdf");
            		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            		Intent intentBrowse = Intent.createChooser(i, "Open PDF");
            		startActivity(intentBrowse);
            	}
            }
        }
    }
    
    private void loadTemplate(Cursor cursor) {
    	templateTitle = AppUtils.getStringColumn(cursor, "et_title");
		templateBody = AppUtils.getStringColumn(cursor, "et_body");
		templateIsHtml = AppUtils.getBooleanColumn(cursor, "et_ishtml");
		templateFile = AppUtils.getStringColumn(cursor, "et_file");
		templateCreateFrom = AppUtils.getBooleanColumn(cursor, "et_createfrom");
		// Templates created from a file take their body from that file and count as HTML when the
		// name ends in .html or .htm; typed HTML bodies get newlines turned into <br/> tags.
		if ( templateCreateFrom ) {
			templateIsHtml = AppUtils.isNotBlank(templateFile) && (templateFile.endsWith(".html") || templateFile.endsWith(".htm")) ? true : templateIsHtml;
			templateBody = AppUtils.loadEmailTemplateFile(this, company, templateFile, templateBody);
		} else if (templateIsHtml) {
			templateBody = templateBody.replaceAll("\n", "<br/>");
		}
		// Blank bodies become an empty string before joining and rendering.
		if (AppUtils.isBlank(templateBody)) {
			templateBody = "";
		}
		String cc = AppUtils.getStringColumn(cursor, "et_cc");
		String bc = AppUtils.getStringColumn(cursor, "et_bcc");
		// Split on commas first; a single piece means there was no comma, so it is split on
		// semicolons. Example: "x;y" gives one comma piece, then two addresses.
		if (AppUtils.isNotBlank(cc)) {
			ccAddresses = cc.split(",");
			if (ccAddresses == null || ccAddresses.length == 1) ccAddresses = cc.split(";");
		}
		if (AppUtils.isNotBlank(bc)) {
			bccAddresses = bc.split(",");
			if (bccAddresses == null || bccAddresses.length == 1) bccAddresses = bc.split(";");
		}
		// render for email
		String htmlEmail = templateTitle + "::::" + templateBody;

    	// Subject and body are joined with "::::" so one render pass fills both, then split back.
    	// Neither may contain that separator, and an empty rendered body leaves templateBody as it
    	// was.
    	htmlEmail = PrintTemplates.renderStatement(
    			CustomerStatementActivity.this, session, company, preferences,
    			statementData, htmlEmail, null, 4, amountFormat);
    	String[] emailParts = htmlEmail.split("::::");
		if (emailParts != null && emailParts.length > 0)
			templateTitle = emailParts[0];
		if (emailParts != null && emailParts.length > 1)
			templateBody = emailParts[1];
	}
}
