package com.obtanor.android.mobilebiz.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.database.CustomFieldsManager;
import com.obtanor.android.mobilebiz.database.OptionItem;
import com.obtanor.android.mobilebiz.database.PrintTemplates;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Listens for location fixes itself, so onResume and onProviderEnabled register this activity with
 * the LocationManager, and onPause, onDestroy and onLocationChanged unregister it.
 */
public class SalesBodyActivity extends BaseActivity_ implements LocationListener {
	/**
	 * One stored entity that matches a contact picked from the phone. readContactMatches builds
	 * the list, EXISTING_CONTACT_CHOOSE_DIALOG shows it, and the chosen entityId goes to
	 * selectCustomer.
	 */
	public class ContactMatch {
		private long entityId;
		private String name;
		private String email;
		private String phone;
		public ContactMatch(long entityId, String name, String email, String phone) {
			this.entityId = entityId;
			this.name = name;
			this.email = email;
			this.phone = phone;
		}		
	}
	Button customerButton;
	Button dateButton;
	Button dueDateButton;
	Button statusButton;
	Button tranNoButton;
	
	/**
	 * Ids for showDialog. Each one has to be distinct because onCreateDialog and onPrepareDialog
	 * dispatch on the id with a single switch.
	 */
	private static final int DATE_SELECT_DIALOG = 1;
	private static final int DUEDATE_SELECT_DIALOG = 2;
	private static final int STATUS_SELECT_DIALOG = 3;
	private static final int TERMS_SELECT_DIALOG = 4;
	private static final int PROJECT_SELECT_DIALOG = 5;
	private static final int USE_LOCATION_CONFIRM_DIALOG = 6;
	private static final int USE_PROJECT_ADDR_CONFIRM_DIALOG = 7;
	private static final int TRANNO_CHANGE_DIALOG = 8;
	private static final int TRANNO_CHANGE_CONFIRM_DIALOG = 9;
	private static final int EXISTING_CONTACT_CHOOSE_DIALOG = 10;
	//custom field pickers
	private static final int CUSTOM_DATE_PICKER_DIALOG = 1897;
	private static final int CUSTOM_TIME_PICKER_DIALOG = 2873;
	
	/**
	 * Request codes for startActivityForResult, which onActivityResult dispatches on.
	 * ACTIVITY_SELECT_PROJECT is also passed to openNewProject, so a newly created project comes
	 * back here.
	 */
	protected static final int ACTIVITY_SELECT_CUSTOMER = 1;
	protected static final int ACTIVITY_SELECT_CONTACT = 2;
	protected static final int ACTIVITY_SELECT_PROJECT = 3;

	/**
	 * These two results go to customFieldHelper rather than being handled in this class.
	 */
	static final int ACTIVITY_SELECT_BARCODE = 4209;	
	protected static final int ACTIVITY_VIEW_MEMO = 9353;

	/**
	 * Taken from the intent extra "mode". A missing extra means MODE_NEW.
	 */
	private static final int MODE_NEW = 1;
	private static final int MODE_EDIT = 2;

	/**
	 * Item ids for the action bar Save and Cancel entries added in onCreateOptionsMenu.
	 */
	private static final int SAVE_ACTION_ID = 2;
	private static final int CANCEL_ACTION_ID = 3;
	
	//Edit fields
	protected EditText billAddressField;
	protected EditText shipAddressField;
	protected EditText memoField;
	protected String customerName;
	protected String statusName;
	
	protected String statusId;
	
	/**
	 * The month fields hold Calendar's zero-based month (January is 0), which is what Calendar.get
	 * and DatePickerDialog both use. They are converted to a Calendar only when a date is
	 * displayed or saved.
	 */
	private int tranDay;
	private int tranMonth;
	private int tranYear;
	private int dueDay;
	private int dueMonth;
	private int dueYear;
	/**
	 * termList values are day counts stored as strings (column t_days) and labels are term names.
	 * termLabels is a parallel array for the terms dialog, and termIndex is a position in it or -1
	 * when the current day count matches no term.
	 */
	private ArrayList<ChoiceItem> termList;
	private String[] termLabels;
	private int termIndex;	
	/**
	 * The customer's term days. They are applied once, by updateTermsFromDates, when
	 * useCustomerTerm is set.
	 */
	private int customerTermDays;
	private int termDays;
	private String selectedTermId;	
	private ArrayList<ChoiceItem> projectList;
	private String[] projectLabels;
	/**
	 * A position in projectList, not a project id, with -1 meaning none. It only stays meaningful
	 * while projectList is reloaded in the same order.
	 */
	private int selectedProjectIndex = -1;
	
	CustomFieldsManager customFieldHelper;

	/**
	 * One-shot flag: the next updateTermsFromDates takes customerTermDays instead of the day
	 * difference between the dates, and then clears the flag.
	 */
	boolean useCustomerTerm;
	
	private long transactionId;
	/**
	 * Holds the stored transaction row, loaded only in edit mode on a fresh start.
	 */
	private Cursor transactionCursor;
	private long customerId;
	private String transactionNo;
	/**
	 * "-1" marks a transaction with no number, shown as NONE. newTranNumber starts equal to
	 * origTranNumber, and the tranno column is only written when the two differ.
	 */
	private String origTranNumber;
	private String newTranNumber;
	/**
	 * Passed to insertTransaction for new transactions and set from the check box in the number
	 * dialog.
	 */
	private boolean countFromNewNumber;
	private String transactionType;
	/**
	 * The formatted transaction date. It is only carried through the instance state and is not
	 * read elsewhere in this class.
	 */
	private String selectedDate;
	private boolean syncEnabled;
	/**
	 * Index into duplicateContacts that is checked in the contact choice dialog and used by its
	 * positive button.
	 */
	private int selectedContactPosition;
	private ArrayList<ContactMatch> duplicateContacts = new ArrayList<ContactMatch>();

	/**
	 * These hold the custom field state read back from the instance state. They only feed the
	 * CustomFieldsManager constructor used after recreation.
	 */
	private Map<String, Calendar> customDateFields;
	private Map<String, Calendar> customTimeFields;
	private ArrayList<OptionItem> customFields;
	private String selectedCustomDateField;
	private String selectedCustomTimeField;
	private OptionItem selectedBarcodeField;
	
	private Button termsButton;

	private int mode;

	private boolean scanMode;
	private LocationManager locationManager;
	private String locationProvider;
	/**
	 * Set by tapping an address label and read by startLocationUpdates and onLocationChanged.
	 * onLocationChanged clears both once it gets a usable address.
	 */
	boolean requestedBillAddress;
	boolean requestedShipAddress;
	/**
	 * View id of the address field whose label was tapped last. processLocationClick writes the
	 * last known location's address into it.
	 */
	private int clickedFieldId;

	/**
	 * The first terms id for the company. saveTransaction falls back to it when no terms row
	 * matches termDays.
	 */
	private long defaultTermId;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Both dates start at today. onCreate calls this before restoring or loading, so restored or
	 * stored dates overwrite these defaults.
	 */
	private void initDefaultDates() {
		Calendar cal = Calendar.getInstance();
		tranYear = cal.get(Calendar.YEAR);
		tranMonth = cal.get(Calendar.MONTH);
		tranDay = cal.get(Calendar.DATE);
		dueYear = cal.get(Calendar.YEAR);
		dueMonth = cal.get(Calendar.MONTH);
		dueDay = cal.get(Calendar.DATE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// pick it up.
		Screens.applyThemeFromPreferences(this);	
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_transaction_new);
		
		// Keeps the soft keyboard hidden when the form opens, even though it starts with editable
		// fields.
		getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		customerButton = (Button)findViewById(R.id.tran_customerbtn);
		dateButton = (Button)findViewById(R.id.tran_datebtn);
		dueDateButton = (Button)findViewById(R.id.tran_duedatebtn);
		statusButton = (Button)findViewById(R.id.tran_statusbtn);

		billAddressField = (EditText)findViewById(R.id.tran_address);
		shipAddressField = (EditText)findViewById(R.id.tran_address_ship);
		memoField = (EditText)findViewById(R.id.tran_memo);
		tranNoButton = (Button)findViewById(R.id.btn_tranno);
		
    	termsButton = (Button)findViewById(R.id.tran_termsbtn);

    	defaultTermId = session.getFirstTermsId(company.getUserId());
    	
    	//address labels offer filling in the current location
    	TextView billLinkTextView = (TextView)findViewById(R.id.tran_address_label);
    	TextView shipLinkTextView = (TextView)findViewById(R.id.tran_address_ship_label);
		linkAddressLabel(billLinkTextView, billAddressField);
		linkAddressLabel(shipLinkTextView, shipAddressField);
		
		// Runs before the restore branch so that any date left unset falls back to today.
		initDefaultDates();
		
		//dirty or first time?
		if (savedInstanceState!=null) {
			customerId =  savedInstanceState.getLong("mCustomerId");
			customerName = savedInstanceState.getString("mCustomerName");
			transactionId = savedInstanceState.getLong("mTransactionId");
			selectedDate=savedInstanceState.getString("selectedDate");
			transactionNo = savedInstanceState.getString("mTransactionNo");
			origTranNumber = savedInstanceState.getString("origTranNumber");
			newTranNumber = savedInstanceState.getString("newTranNumber");
			countFromNewNumber = savedInstanceState.getBoolean("countFromNewNumber");
			
			transactionType = savedInstanceState.getString("mTransactionType");

			statusId = savedInstanceState.getString("mStatusId");
			statusName = savedInstanceState.getString("mStatusName");
			tranYear = savedInstanceState.getInt("mTranYear");
			tranMonth = savedInstanceState.getInt("mTranMonth");
			tranDay = savedInstanceState.getInt("mTranDay");
			dueYear = savedInstanceState.getInt("mDueYear");
			dueMonth = savedInstanceState.getInt("mDueMonth");
			dueDay = savedInstanceState.getInt("mDueDay");
			
			selectedTermId=savedInstanceState.getString("selectedTermId");
			termDays = savedInstanceState.getInt("selectedTermDays");
			useCustomerTerm = savedInstanceState.getBoolean("useCustomerTerm");
			
			selectedProjectIndex = savedInstanceState.getInt("selectedProjectIndex");
			selectedContactPosition = savedInstanceState.getInt("selectedContactPosition");
			
		    requestedBillAddress = savedInstanceState.getBoolean("requestedBillAddress");	    
		    requestedShipAddress = savedInstanceState.getBoolean("requestedShipAddress");
		    customDateFields = (Map<String, Calendar>) savedInstanceState.getSerializable("customDateFlds");
		    customTimeFields = (Map<String, Calendar>) savedInstanceState.getSerializable("customTimeFlds");
		    customFields = (ArrayList<OptionItem>)savedInstanceState.getSerializable("customFields");

			selectedCustomDateField = savedInstanceState.getString("selectedCustomDateField");
			selectedCustomTimeField = savedInstanceState.getString("selectedCustomTimeField");
			selectedBarcodeField= (OptionItem)savedInstanceState.getSerializable("selectedBarcodeField");

	   		// Rebuilds the custom field helper from the saved values and open picker keys, so
	   		// unsaved edits survive. The branch at the end of onCreate skips the database-backed
	   		// constructor whenever a bundle exists.
	   		customFieldHelper = new CustomFieldsManager(this,session, transactionType, 1, 
	   				customFields, customDateFields, selectedCustomDateField,
	   				customTimeFields, selectedCustomTimeField, selectedBarcodeField);
		}
		
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		
		//NEW or EDIT
		mode = (extras != null && extras.containsKey("mode"))?
				extras.getInt("mode"):MODE_NEW;

		syncEnabled = SyncDeviceMatcher.isDefaultDevice(this);	

		// The transaction number row only appears on the default sync device and only in edit
		// mode, and onChangeTranNoClick checks the same syncEnabled flag.
		AppUtils.setViewVisible(this, R.id.tranno_row, (syncEnabled && mode==MODE_EDIT)?true:false);
		//a pending database upload has to be synchronized first
		if (Boolean.valueOf(SynchManager.getPrefOrDefault(this, SyncPref.NEEDS_DBUPLOAD, "false"))
				&& mode!=MODE_EDIT) {
			AppUtils.startSync(this, 0, true);
			finish();
			return;
		}
		
		
		switch (mode) {
		case MODE_NEW:
			// Stays empty unless a customer was passed in. The ship address field is set from it
			// after the customer block.
			String defaultShipTo = "";
			// A caller may preselect the customer. The cursor is read at its current row and
			// closed once the name, term days and addresses have been taken.
			if (extras != null && extras.containsKey("customer")) {
				customerId = extras.getLong("customer");
				Cursor customerCursor = session.findCustomerDetails(customerId, company.getUserId());
				customerName = customerCursor.getString(customerCursor.getColumnIndex("entityid"));
				customerTermDays = AppUtils.getIntColumn(customerCursor, "termdays");
				// Set only on a fresh start so that a restored form keeps its own terms.
				// loadTerms, which runs later in onCreate, consumes it and swaps in
				// customerTermDays.
				if (savedInstanceState==null) {
					useCustomerTerm=true;//process field change events
				}
				String defaultBillTo = customerCursor.getString(customerCursor.getColumnIndex("billto"));
				defaultShipTo = customerCursor.getString(customerCursor.getColumnIndex("billto"));
				billAddressField.setText(AppUtils.trimOrEmpty(defaultBillTo));
				customerCursor.close();
			}
			// An empty type makes every isXxx check false, so no status defaults, term settings or
			// label changes apply.
			transactionType = (extras != null && extras.containsKey("transactiontype"))?
					extras.getString("transactiontype"):"";
					
			// In scan mode saveTransaction opens the saved document on its "saleitems" view.
			scanMode = (extras != null && extras.containsKey("scanmode"))?
					extras.getBoolean("scanmode"): false;
			
        	shipAddressField.setText(AppUtils.trimOrEmpty(defaultShipTo));
        	
			// Starts from the company's default term days for this type. For example, a
			// transaction date of 10 March and 30 days gives a due date of 9 April. This runs in
			// new mode even after a restore, so the due date is recomputed from the transaction
			// date.
			termDays = defaultTermDays(company);
			setTermDays(termDays);

			// New transactions are refused once the sync record limit is reached, and the limit
			// screen is shown instead.
			if (SynchManager.isTransactionLimitReached(this)) {
				AppUtils.openSynchRecordLimit((Activity) this, 2, (Integer) null);
				finish();
		        return;
			}
			
			break;
		case MODE_EDIT:
			// The bundle already holds these values, and re-reading the row would overwrite the
			// user's unsaved edits.
			if (savedInstanceState!=null) break;//Skip when already set!
			transactionId =  extras.getLong("transaction");
			
			//1. Transaction details
			transactionCursor = session.queryTransactionDetails(transactionId);
			
			// Every value below comes from the current row of the details cursor, which is left
			// open in transactionCursor.
			customerId = transactionCursor.getLong(transactionCursor.getColumnIndex("ENTITY_ID"));
			customerName = transactionCursor.getString(transactionCursor.getColumnIndex("entityid"));
			
			customerTermDays = AppUtils.getIntColumn(transactionCursor, "termdays");
			
			statusId = transactionCursor.getString(transactionCursor.getColumnIndex("transtatus"));
			statusName = transactionCursor.getString(transactionCursor.getColumnIndex("name"));
			
			// The raw trandate string is reformatted with the company's date pattern.
			selectedDate = AppUtils.formatDateWithPattern(company, transactionCursor.getString(transactionCursor.getColumnIndex("trandate")));
			transactionNo = transactionCursor.getString(transactionCursor.getColumnIndex("tranid"));
			// A blank value or "-1" is normalized to "-1" after the switch.
			origTranNumber = AppUtils.getStringColumn(transactionCursor, "tranno");
			transactionType = transactionCursor.getString(transactionCursor.getColumnIndex("trantype"));
			String memo = transactionCursor.getString(transactionCursor.getColumnIndex("tranmemo"));
			memoField.setText(AppUtils.trimOrEmpty(memo));
			
			String billTo = transactionCursor.getString(transactionCursor.getColumnIndex("billaddress"));
			billAddressField.setText(AppUtils.trimOrEmpty(billTo));
			
			String shipTo = transactionCursor.getString(transactionCursor.getColumnIndex("shipaddress"));
			shipAddressField.setText(AppUtils.trimOrEmpty(shipTo));

			// The stored date strings are turned back into the separate year, month and day
			// fields.
			Calendar cal = AppUtils.getDateCalendarColumn(transactionCursor, "trandate"); 

			tranYear = cal.get(Calendar.YEAR);
			tranMonth = cal.get(Calendar.MONTH);
			tranDay = cal.get(Calendar.DATE);

			cal = AppUtils.getDateCalendarColumn(transactionCursor, "tranduedate");

			dueYear = cal.get(Calendar.YEAR);
			dueMonth = cal.get(Calendar.MONTH);
			dueDay = cal.get(Calendar.DATE);
			
			// trantermdays is replaced once loadTerms runs, because updateTermsFromDates then
			// derives the term days from the day difference between the two dates just loaded.
			selectedTermId = AppUtils.getStringColumn(transactionCursor, "tranterms");
			termDays = AppUtils.getIntColumn(transactionCursor, "trantermdays");
			// Purchase orders have no project row. For everything else the stored project id is
			// turned into a position in the freshly loaded customer project list, which gives -1
			// when it is absent.
			if (!isPurchaseOrder()) {
				long selectedProjectId = AppUtils.getLongColumn(transactionCursor, "tranproject");
				loadProjects();
				selectedProjectIndex = findProjectIndex(selectedProjectId);				
			}

			break;

		default:
			break;
		}
		
		// For a transaction without a tranid yet, such as a new one, the title comes from the
		// label returned by session.nextTranNumber.
		String transactionLabel = session.nextTranNumber(transactionType, false, company, false);
		setTitle(!AppUtils.isBlank(transactionNo)? (transactionNo): transactionLabel);


		//Tranno
		if (AppUtils.isBlank(origTranNumber) || "-1".equals(origTranNumber)) {
			origTranNumber = "-1";
			tranNoButton.setText("NONE");
		} else {
			tranNoButton.setText(origTranNumber);
		}
		newTranNumber = origTranNumber;
		
		updateCustomerLabel();
		
		updateStatusButton();		
		
		updateDateButtons();		
		
		updateVendorLabel();
		
		// Must run after the dates and useCustomerTerm are settled, because besides filling the
		// list it recomputes termDays and the due date and relabels the terms and date buttons.
		loadTerms();
		
		if (isPurchaseOrder()) {
			View projectsRow = findViewById(R.id.tran_projectsrow);
			if (projectsRow!=null) {
				projectsRow.setVisibility(View.GONE);
			}
		} else {
			updateProjectRow(false);
		}
		// The provider is picked once, favoring fine accuracy and low power among enabled
		// providers. It may be null when none is enabled, which processLocationClick tests with
		// isNotBlank.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);                // Request a criteria
		locationProvider = locationManager.getBestProvider(criteria, true);    // Get the name of the best provider

	    // Restores the spinners of a location request that was still pending when the activity was
	    // recreated.
	    AppUtils.setViewVisible(this, R.id.bill_progress, requestedBillAddress);
	    AppUtils.setViewVisible(this, R.id.ship_progress, requestedShipAddress);
	    
		// On a fresh start the helper reads the custom fields for this transaction id and type. In
		// both cases buildRows then creates their input rows.
		if (savedInstanceState==null) {
	   		customFieldHelper = new CustomFieldsManager(this, session, 
	   				company, 1, transactionId, transactionType);
		}
		customFieldHelper.buildRows();
	}

	/**
	 * Rebuilds termList and termLabels from the company's terms and then calls
	 * updateTermsFromDates, so every call also re-derives termDays and the due date. onCreate
	 * calls it, and so does onPrepareDialog before the terms dialog is shown.
	 */
	private void loadTerms() {
		termList = new ArrayList<ChoiceItem>();
		Cursor termCursor = session.getTerms(company.getUserId());
		if (termCursor.moveToFirst()) {
			for (int i=0;i<termCursor.getCount();i++) {
				termCursor.moveToPosition(i);
				String value =  AppUtils.getStringColumn(termCursor, "t_days");
				String label = AppUtils.getStringColumn(termCursor, "t_name");
		    	termList.add(new ChoiceItem(value, label));
			}
		}
		termCursor.close();
		termLabels = new String[termList.size()];
		for (int i=0;i<termList.size();i++) {
			ChoiceItem term = termList.get(i);
			termLabels[i] = term.label;
		}
		updateTermsFromDates();
	}
	
	/**
	 * Purchase orders and vendor bills relabel the customer field as vendor. Other types keep the
	 * layout's label.
	 */
	private void updateVendorLabel() {
		if (isPurchasing()) {
			TextView customerLabelTextView = (TextView)findViewById(R.id.tran_customer_label);
			customerLabelTextView.setText(R.string.vendor);
		}

	}
	
	/**
	 * Derives termDays either from the customer (when useCustomerTerm is set, which clears it) or
	 * from the millisecond gap between the due and transaction dates divided by one day. Integer
	 * division drops any part day, and a due date before the transaction date gives a negative
	 * count. For example, 1 May to 31 May gives 30. setTermDays then places the due date from that
	 * count, and the buttons are relabeled.
	 */
	private void updateTermsFromDates() {
    	
		Calendar calendar = Calendar.getInstance();
		calendar.set(tranYear, tranMonth, tranDay);
		long time = calendar.getTimeInMillis();
		
		calendar = Calendar.getInstance();
		calendar.set(dueYear, dueMonth, dueDay);
		long time2 = calendar.getTimeInMillis();
		if (useCustomerTerm) {
			termDays = customerTermDays;
			useCustomerTerm = false;
		} else {
			termDays=(int)((time2-time)/(1000 * 60 * 60 * 24));
		}
		setTermDays(termDays);
		updateDateButtons();
		
		refreshTermsButton();
		
	}
	
    /**
     * Shows the matching term's name, or "<n> days" when termDays matches no term; for example, 45
     * days with only 15 and 30 day terms shows "45 days". On a match termDays is reset from the
     * term's own value, which is the same number.
     */
    private void refreshTermsButton() {
    	termIndex = findTermIndex();
    	if (termIndex>=0) {
	    		ChoiceItem term = termList.get(termIndex);
	    		String label = term.label;
	    		termDays = Integer.valueOf(term.value);
	    		termsButton.setText(label);
    		
    	} else {
    		termIndex=-1;
    		String days = getString(R.string.days).toLowerCase();
    		termsButton.setText(termDays + " " + days);
    	}

    }
	
	/**
	 * Loads the projects of the current customerId. Each value is the project's _id as a string,
	 * which findProjectIndex and selectedProjectId rely on.
	 */
	private void loadProjects() {
		projectList = new ArrayList<ChoiceItem>();
		Cursor projCursor = session.queryProjects(company.getUserId(), customerId, null, null);
		if (projCursor.moveToFirst()) {
			for (int i=0;i<projCursor.getCount();i++) {
				projCursor.moveToPosition(i);
				String value =  AppUtils.getStringColumn(projCursor, "_id");
				String label = AppUtils.getStringColumn(projCursor, "pr_name");
		    	projectList.add(new ChoiceItem(value, label));
			}
		}
		projCursor.close();
		projectLabels = new String[projectList.size()];
		for (int i=0;i<projectList.size();i++) {
			ChoiceItem project = projectList.get(i);
			projectLabels[i] = project.label;
		}
	}
	
	/**
	 * EasyPermissions calls this method again after the user grants the permission. The
	 * annotation's 4 must match the request code given to the builder.
	 */
	@AfterPermissionGranted(4)
	private void processLocationClick() {
		// Check that we have permission to access the location.
		if (ContextCompat.checkSelfPermission(this,				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			String[] params = {Manifest.permission.ACCESS_FINE_LOCATION};
			PermissionRequest request = new PermissionRequest.Builder(this, 4, params)
					.setRationale("App needs location permission to access this feature.")
					.setPositiveButtonText(R.string.permissions_grant_permission)
					.setNegativeButtonText(R.string.cancel)
					.build();
			EasyPermissions.requestPermissions(request);
			return;
		}

		// The last known fix is tried first. When it geocodes to an address, the clicked field is
		// filled at once and no updates are registered.
		if (AppUtils.isNotBlank(locationProvider)) {
			Location currentLocation = locationManager.getLastKnownLocation(locationProvider);
			if (currentLocation != null) {
				String locationAddress = addressFromLocation(currentLocation);
				if (AppUtils.isNotBlank(locationAddress)) {
					EditText editTextView = (EditText)findViewById(clickedFieldId);
					editTextView.setText(locationAddress);
					return;
				}
			}
		}
		// Otherwise it waits for a fresh fix. startLocationUpdates registers only while a request
		// flag is set, and the spinner next to the clicked field stays visible until
		// onLocationChanged hides it.
		startLocationUpdates();
		if (clickedFieldId==R.id.tran_address) {
		    AppUtils.setViewVisible(this, R.id.bill_progress, true); 
		}
		if (clickedFieldId==R.id.tran_address_ship) {
		    AppUtils.setViewVisible(this, R.id.ship_progress, true);		 					
		}
	      
	}

    /**
     * Returns the _id string of the selected project, or null when nothing is selected or projects
     * were never loaded.
     */
    private String selectedProjectId() {
    	return (selectedProjectIndex==-1||projectList==null||selectedProjectIndex>projectList.size())?
    			null :	(projectList.get(selectedProjectIndex)!=null)?
    					projectList.get(selectedProjectIndex).value:null;    				
    }

	/**
	 * Compares the number as a string with each term's day-count value and returns the first
	 * match, so of two terms with equal days the earlier one wins.
	 */
	private int findTermIndex() {
		for (int i=0;i<termList.size();i++) {
			ChoiceItem term = termList.get(i);
			if ((""+termDays).equals(term.value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The type checks compare transactionType with fixed type names, so a null or empty type fails
	 * all of them.
	 */
	private boolean isVendorBill() {
		return "vendorbill".equals(transactionType);
	}
	
	private boolean isCashSale() {
		return "cashsale".equals(transactionType);
	}

	private boolean isEstimate() {
		return "estimate".equals(transactionType);
	}

	private boolean isInvoice() {
		return "invoice".equals(transactionType);
	}


	private boolean isPurchaseOrder() {
		return "purchaseorder".equals(transactionType);
	}

	/**
	 * Purchasing covers vendor bills and purchase orders. It decides the vendor label and the
	 * contact type code 1 versus 2.
	 */
	private boolean isPurchasing() {
		return isVendorBill() || isPurchaseOrder();
	}

	private boolean isSalesOrder() {
		return "salesorder".equals(transactionType);
	}
	
	/**
	 * A customer is the only required value. Without one an error dialog is shown and nothing is
	 * written.
	 */
	private void saveTransaction() {
		
		String validationError = "";
		validationError += (customerId==0)? getString(R.string.proj_customer_required_msg) + "\n":"";

		if (!AppUtils.isBlank(validationError)) {
			new AlertDialog.Builder(this)
            .setTitle("Cannot save")
            .setPositiveButton("Ok", null)
            .setIcon(R.drawable.indicator_input_error)
            .setMessage(validationError).show();
			return;
		}
		
		// clear() zeroes every field first, so the saved date has a midnight time and no leftover
		// milliseconds from the current moment.
		Calendar tranCal = new GregorianCalendar();
		tranCal.clear();
		tranCal.set(Calendar.YEAR, tranYear);
		tranCal.set(Calendar.MONTH, tranMonth);
		tranCal.set(Calendar.DATE, tranDay);

		Calendar dueCal = new GregorianCalendar();
		dueCal.clear();
		dueCal.set(Calendar.YEAR, dueYear);
		dueCal.set(Calendar.MONTH, dueMonth);
		dueCal.set(Calendar.DATE, dueDay);
		
		ContentValues vals = new ContentValues();
		
		// The tax mode is recorded only for new transactions, so editing keeps the one a
		// transaction was created with.
		if (MODE_NEW == mode) {
			vals.put("trantaxtype", company.getTaxMode());
		}
		vals.put("transtatus", statusId);
		vals.put("entity", customerId);
		vals.put("trandate", AppUtils.formatDateTime(tranCal.getTime()));
		vals.put("tranduedate", AppUtils.formatDateTime(dueCal.getTime()));
		vals.put("trantype", transactionType);
		vals.put("billaddress", AppUtils.getEditableText(billAddressField.getText()));
		vals.put("shipaddress", AppUtils.getEditableText(shipAddressField.getText()));
		vals.put("tranmemo", AppUtils.getEditableText(memoField.getText()));
		// tranno is written only when the number dialog changed it, and a blank entry falls back
		// to the original. For example, original "1005" cleared to NONE writes "-1", while
		// original "1005" changed to "2000" writes "2000".
		if (newTranNumber!=null && !newTranNumber.equals(origTranNumber)) {
			newTranNumber = (AppUtils.isNotBlank(newTranNumber))? newTranNumber: origTranNumber;
			vals.put("tranno", newTranNumber);
		}
		// The project is written only when the same feature check that shows the project row
		// passes. A null id is written when nothing is selected.
		if (AppUtils.isFeatureEnabled(1, company, preferences)) {
			vals.put("tranproject", selectedProjectId());
		}
		
		vals.put("trancompany", company.getUserId());
		
		// Looks up the terms row whose day count equals termDays and keeps its _id. With no match
		// the company's first terms id is used.
		Cursor termsCursor = session.queryTerms(company.getUserId(), termDays);
		long selectedId = defaultTermId;
		
		if (termsCursor.moveToFirst()) { 
			selectedId = AppUtils.getLongColumn(termsCursor, "_id");
		}
		
		termsCursor.close();
				
		// Only invoices, estimates and sales orders store terms. Other types never get these two
		// columns written.
		if (isInvoice() ||
				isEstimate() ||
				isSalesOrder()) {
			vals.put("tranterms", selectedId);
			vals.put("trantermdays", termDays);
		}

		//custom fields
		customFieldHelper.writeValues(vals);
		
		// Editing updates the row found by _id. A new transaction is inserted, and its returned id
		// replaces transactionId so that the document opened next is the new one.
		if (mode==MODE_EDIT) {//edit
			vals.put("_id", transactionId);
			session.saveTransaction(vals, false, company);
			AppUtils.showToast(this, getString(R.string.tnx_update_success_msg));
			
		} else { //new
			vals.put("applydiscb4tax", AppUtils.isDiscountBeforeTax(this, company));
			transactionId = session.insertTransaction(company, vals, countFromNewNumber);
		}
		// The saved document is opened and this form is closed either way, so it is not left on
		// the back stack.
		if (scanMode) {
			AppUtils.openCustomerDocument(this, transactionId, "saleitems", true);
		} else {
			AppUtils.openCustomerDocument(this, transactionId);
		}
		finish();		
	    
	}
	
	/**
	 * Copies the selected project's bill and ship addresses into the form, skipping blank ones so
	 * existing text is kept. It runs when the user agrees in USE_PROJECT_ADDR_CONFIRM_DIALOG.
	 */
	protected void fillAddressesFromProject() {
		String entryId = selectedProjectId();
		if (AppUtils.isNotBlank(entryId)) {
			
			
			Cursor cursor = session.getProjectDetails(Long.valueOf(entryId), company.getUserId());
			
			if (cursor.moveToFirst()) {
				String billTo = AppUtils.getStringColumn(cursor, "pr_billto");
				String shipTo = AppUtils.getStringColumn(cursor, "pr_shipto");
				if (AppUtils.isNotBlank(billTo)) {
					EditText billEditText = (EditText)findViewById(R.id.tran_address);
					billEditText.setText(billTo);
				}
				if (AppUtils.isNotBlank(shipTo)) {
					EditText shipEditText = (EditText)findViewById(R.id.tran_address_ship);
					shipEditText.setText(shipTo);
				}
			}
			cursor.close();
			
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		// A picked phone contact that matches no stored entity is imported as a new one, using
		// type 1 for purchasing and 2 otherwise, the same codes onSelectCustomerClick sends. When
		// there are matches the user chooses among them instead.
		case ACTIVITY_SELECT_CONTACT:
			if (resultCode==Activity.RESULT_OK) {
				duplicateContacts = readContactMatches(intent);
				if (duplicateContacts.isEmpty()) {
					long entityId = PrintTemplates.importContact(this, session, company, intent ,(isPurchasing())? 1:2);
					selectCustomer(entityId);//Copy contact details
					AppUtils.setViewEnabled(this, R.id.tran_projectbtn, true);
				} else {
					SalesBodyActivity.this.showDialog(EXISTING_CONTACT_CHOOSE_DIALOG);
				}

			}
			break;
			
		/***
		 * With custom fields
		 */
    	case ACTIVITY_SELECT_BARCODE:
    		customFieldHelper.reload();
    	case ACTIVITY_VIEW_MEMO:
    		customFieldHelper.reload();
    		customFieldHelper.onActivityResult(requestCode, resultCode, intent);			
    		break;
			
		// A project created from the project dialog comes back with its id. The list is reloaded
		// so the new project can be found, and updateProjectRow(true) may offer to copy its
		// addresses.
		case ACTIVITY_SELECT_PROJECT:
			if (resultCode==Activity.RESULT_OK) {
				Bundle extras = intent.getExtras();
				if (extras!=null) {
					long id = extras.getLong("project");
					//pull project
					if (!isPurchaseOrder()) {
						loadProjects();
					}
					selectedProjectIndex = findProjectIndex(id);
					updateProjectRow(true);
			
				}
			}				
			break;		
			
		// selectCustomer replaces the bill address, may apply the customer's term days and resets
		// the project.
		case ACTIVITY_SELECT_CUSTOMER:
			if (resultCode==Activity.RESULT_OK) {
				Bundle extras = intent.getExtras();
				if (extras!=null) {
					long id = extras.getLong("customer");
					selectCustomer(id);
					AppUtils.setViewEnabled(this, R.id.tran_projectbtn, true);
				}
			}			
			
			break;
		
		default:
			break;
		}
	}

	/**
	 * EasyPermissions calls this again after the grant, using request code 5 as given to the
	 * builder.
	 */
	@AfterPermissionGranted(5)
	public void onAddFromPhoneClick(View view) {
		// Check that we have permission to read contacts.
		if (ContextCompat.checkSelfPermission(this,				Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {

			String[] params = {Manifest.permission.READ_CONTACTS};
			PermissionRequest request = new PermissionRequest.Builder(this, 5, params)
					.setRationale(R.string.msg_rationale_contact_permission)
					.setPositiveButtonText(R.string.permissions_grant_permission)
					.setNegativeButtonText(R.string.cancel)
					.build();
			EasyPermissions.requestPermissions(request);
			return;
		}
		Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactIntent, ACTIVITY_SELECT_CONTACT);
	}
	
	@Override
	public void onCancelClick(View view) {
		finish();
	}
	
    /**
     * Changing the number only works where the row is visible, on the default sync device, and it
     * always passes through a warning first.
     */
    public void onChangeTranNoClick(View view) {
		if (!syncEnabled) return;
		showDialog(TRANNO_CHANGE_CONFIRM_DIALOG);
    }

	/**
	 * With the legacy managed dialogs each id is built once and reused. This is why
	 * onPrepareDialog removes the dialogs that must show current data.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CUSTOM_DATE_PICKER_DIALOG:
			return customFieldHelper.createDatePickerDialog();

		case CUSTOM_TIME_PICKER_DIALOG:
			return customFieldHelper.createTimePickerDialog();

		case DUEDATE_SELECT_DIALOG:
	        return new DatePickerDialog(this,dueDateListener,dueYear, dueMonth, dueDay);
		
		case DATE_SELECT_DIALOG:
	        return new DatePickerDialog(this,startDateListener,tranYear, tranMonth, tranDay);
			
		case STATUS_SELECT_DIALOG:
			// The cursor stays open because it is the dialog's list adapter, and the click handler
			// reads the chosen row's id and name from it.
			final Cursor statusCursor = session.getStatusCursor(company, transactionType, null);
        	int checkedItem = AppUtils.findRowIndex(statusCursor, ""+statusId); 
			
			dialog = new AlertDialog.Builder(this)
            .setTitle("Select a status")
            .setSingleChoiceItems(statusCursor, checkedItem, "name",
            new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		statusCursor.moveToPosition(whichButton);
            		
            		statusId=AppUtils.getStringColumn(statusCursor, "_id");
            		statusName=AppUtils.getStringColumn(statusCursor, "name");

            		updateStatusButton();

            		dialog.dismiss();
            		}
            	}
            	).create();
			break;
		
		// Choosing a term sets termDays, and setTermDays moves the due date to the transaction
		// date plus those days. updateTermsFromDates then derives the same count from the dates
		// and relabels the buttons. For example, 15 March with Net 30 gives 14 April.
		case TERMS_SELECT_DIALOG:
			 dialog = new AlertDialog.Builder(this)
			    .setTitle(R.string.select_one_hdr)
			    	.setItems(termLabels, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    			termIndex = which;
				    		
				    		ChoiceItem term = termList.get(which);
				    		termDays = Integer.valueOf(term.value);
				    		
				    		setTermDays(termDays);
				    		updateTermsFromDates();
				    		dialog.dismiss();	
			    	}
			    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    }
				}).create();
			 break;
	
		
		// The labels are captured when the dialog is built, which is why onPrepareDialog removes
		// it so the next show gets a fresh list. Add new opens the new project screen for this
		// customer, and Not set clears the selection.
		case PROJECT_SELECT_DIALOG:	
			if (!isPurchaseOrder()) {
				//load
				loadProjects();
			}
			dialog = new AlertDialog.Builder(this)
			    .setTitle(R.string.select_one_hdr)
			    	.setItems(projectLabels, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		selectedProjectIndex = which;
			    		updateProjectRow(true);
			    		dialog.dismiss();	
			    	}
			    }).setPositiveButton(R.string.btn_add_new, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	AppUtils.openNewProject(SalesBodyActivity.this, customerId, 
				    			Integer.valueOf(ACTIVITY_SELECT_PROJECT));
				    }
				}).setNeutralButton(R.string.notset, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	selectedProjectIndex = -1;
				    	updateProjectRow(false);
				    }
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    }
				}).create();
			 break;

		// Shown after an address label tap has already set the request flag. Yes moves on to the
		// permission check and the location lookup.
		case USE_LOCATION_CONFIRM_DIALOG:
			dialog = new AlertDialog.Builder(SalesBodyActivity.this)
			.setMessage(R.string.tnx_use_current_loc_confirm)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	processLocationClick();
			    } })
			 .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) { }
			     }).create();
			 break;

		
		// Asked when a project's address differs from text already in the form, with the message
		// naming the transaction type in lower case.
		case USE_PROJECT_ADDR_CONFIRM_DIALOG:
			String transactionLabel = AppUtils.getTransactionLabel(this, transactionType);
			String transactionDesc = transactionLabel.toLowerCase();
			dialog = new AlertDialog.Builder(SalesBodyActivity.this)
			.setMessage(getString(R.string.tnx_use_proj_addr_confirm, transactionDesc))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	fillAddressesFromProject();
			    } })
			 .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) { }
			     }).create();
			 break;			 
		// Confirming the warning opens the dialog that edits the number.
		case TRANNO_CHANGE_CONFIRM_DIALOG:
	        return new AlertDialog.Builder(SalesBodyActivity.this)
	             .setMessage(R.string.tnx_num_change_warn_confirm)
	             .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                
	     	    	    showDialog(TRANNO_CHANGE_DIALOG);

	                }
	             })
	             .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int whichButton) { }
	              }).create();

	     // The input shows the pending number, or nothing for "-1". The count check box is reset
	     // when the number is unchanged. onPrepareDialog removes this dialog, so each later
	     // showDialog rebuilds it with current values.
	     case TRANNO_CHANGE_DIALOG:
	 		LayoutInflater factory = LayoutInflater.from(this);
	 		final View textEntryView = factory.inflate(R.layout.dialog_tranno_change, null);
	 		
	 		final TextView numberInput = (TextView) textEntryView.findViewById(R.id.text1);
	 		final CheckBox countCheckBox = (CheckBox)textEntryView.findViewById(R.id.cbox1);
	 		String value = (!"-1".equals(AppUtils.trimOrEmpty(newTranNumber)))? newTranNumber: "";
	 		numberInput.setText(value);
	 		
	 		if (origTranNumber.equals(newTranNumber)) {//orig & new are equal...
	 			countFromNewNumber = false;
	 		}
	 		countCheckBox.setChecked(countFromNewNumber);
	 		
	 		return new AlertDialog.Builder(SalesBodyActivity.this)
	         .setTitle(R.string.tnx_trans_num_lbl)
	         .setView(textEntryView)
	         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int whichButton) {
	            	String tranNo = numberInput.getText().toString();
	             	// An empty entry sets the "-1" marker and NONE, and a non-blank one is
	             	// trimmed. Neither reaches the database until save.
	             	if (AppUtils.isNotBlank(tranNo)) {
	             		newTranNumber = AppUtils.trimOrEmpty(tranNo);
	             		tranNoButton.setText(newTranNumber);
	             	} else {
	             		newTranNumber = "-1";
	             		tranNoButton.setText("NONE");
	             	}
	             	countFromNewNumber = countCheckBox.isChecked();
	             }
	         })
	         .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int whichButton) {

	             }
	         })
	         .create();			 
	     /**
	      * Find & Choose Existing Contact
	      */
	     case EXISTING_CONTACT_CHOOSE_DIALOG:
				
			
			AlertDialog.Builder builder = new AlertDialog.Builder(SalesBodyActivity.this);
			builder.setTitle(R.string.tnx_contact_exist_hdr);

			//create ArrayAdapter of matches
			final ArrayAdapter<String> contactAdapter = new ArrayAdapter<String>(SalesBodyActivity.this, 
					R.layout.simple_list_item_single_choice);
		
			// Each row shows the upper-cased name with the phone and email on indented lines when
			// they are present.
			for (ContactMatch c : duplicateContacts) {
				String label = c.name.toUpperCase();
				label+=(AppUtils.isNotBlank(c.phone)?"\n  " + c.phone:"");
				label+=AppUtils.isNotBlank(c.email)?"\n  " + c.email:"";
				contactAdapter.add(label);
			}
			
			// Only records the position. Nothing is applied until the positive button is pressed.
			builder.setSingleChoiceItems(contactAdapter, selectedContactPosition, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, final int which) {
	    			selectedContactPosition = which;
	    		}
				});
			
			
			//Use the selected contact
			builder.setPositiveButton(R.string.tnx_use_selected_btn,
				new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {	        		
		        	ContactMatch c = duplicateContacts.get(selectedContactPosition);
		        	selectCustomer(c.entityId);
		        	AppUtils.setViewEnabled(SalesBodyActivity.this, R.id.tran_projectbtn, true);

		        }
			});

			builder.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
			});
			
			dialog = builder.create();
			
			break;
		 		 		 
		default:
        dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}


	/**
	 * A new due date makes updateTermsFromDates recompute termDays as the day difference, so the
	 * terms button may switch to a matching term or to "<n> days".
	 */
	private DatePickerDialog.OnDateSetListener dueDateListener = 
        new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
				dueYear = year;
				dueMonth = monthOfYear;
				dueDay = dayOfMonth;

				updateTermsFromDates();
			}
		};
	/**
	 * A new transaction date keeps the current term days and moves the due date with it. For
	 * example, with 30 days, changing the date to 5 June gives a due date of 5 July, and
	 * updateTermsFromDates then finds the same 30 days.
	 */
	private DatePickerDialog.OnDateSetListener startDateListener= 
        new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
				tranYear = year;
				tranMonth = monthOfYear;
				tranDay = dayOfMonth;

				setTermDays(termDays);
				updateTermsFromDates();
			}
		};

	/**
	 * Runs before every show of a managed dialog. Removing a dialog here makes the next show
	 * rebuild it, while the custom pickers are only updated in place.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {

		// Refreshes termList and termLabels and also re-derives the term days from the dates.
		case TERMS_SELECT_DIALOG: //Refresh on re-load
			loadTerms();
			break;
			
		case PROJECT_SELECT_DIALOG: //Refresh on re-load
			removeDialog(id);
			if (!isPurchaseOrder()) {
				loadProjects();
			}
			break;
		
		case EXISTING_CONTACT_CHOOSE_DIALOG:
			removeDialog(id);
			break;
		
		case CUSTOM_DATE_PICKER_DIALOG:
			customFieldHelper.updateDatePicker(dialog);
			break;
		case CUSTOM_TIME_PICKER_DIALOG:
			customFieldHelper.updateTimePicker(dialog);
			break;
			
		case TRANNO_CHANGE_DIALOG:			
			removeDialog(id);
			break;
			
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Both actions are always shown in the action bar, and onOptionsItemSelected maps them to
		// saveTransaction and onCancelClick.
		MenuItem saveMenuItem = menu.add(Menu.CATEGORY_CONTAINER, SAVE_ACTION_ID, 1, R.string.save);
		saveMenuItem.setIcon(R.drawable.actbar_content_save);
		saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		

		MenuItem cancelMenuItem = menu.add(Menu.CATEGORY_CONTAINER, CANCEL_ACTION_ID, 2, R.string.cancel);
		cancelMenuItem.setIcon(R.drawable.actbar_content_remove);
		cancelMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		

		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from the location manager before the reference is dropped.
		// stopLocationUpdates checks for null, so later calls do nothing.
		stopLocationUpdates();
		
		locationManager = null;
	}

	
	@Override
	public void onLocationChanged(Location currentLocation) {
		// Handles the first fix only, since updates are stopped right after geocoding. Both
		// spinners are hidden even if just one field asked for an address.
		try {
		    AppUtils.setViewVisible(this, R.id.bill_progress, false);
		    AppUtils.setViewVisible(this, R.id.ship_progress, false);		 

			String locationAddress = addressFromLocation(currentLocation);
			stopLocationUpdates();
			// Only the fields whose flags are set are filled. The flags are cleared only on
			// success, so after a failed lookup onResume registers for updates again.
			if (AppUtils.isNotBlank(locationAddress)) {
				if (requestedBillAddress) {
					EditText editTextView = (EditText)findViewById(R.id.tran_address);
					editTextView.setText(locationAddress);				
				}
				if (requestedShipAddress) {
					EditText editTextView = (EditText)findViewById(R.id.tran_address_ship);
					editTextView.setText(locationAddress);
				}
				AppUtils.showToast(this, getString(R.string.tnx_use_location_success_msg));
				//if later onResume is called 
				requestedBillAddress = false;
				requestedShipAddress = false;
				return;
			} else {
				AppUtils.showToast(this, getString(R.string.tnx_use_location_failed_msg));
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case SAVE_ACTION_ID:
				saveTransaction();
				return true;
			case CANCEL_ACTION_ID:
				onCancelClick(null);
				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		stopLocationUpdates();
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		// Called on the location manager directly, with no null check or exception handling unlike
		// stopLocationUpdates.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderEnabled(String provider) {
		startLocationUpdates();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		//NOT USED...	
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		startLocationUpdates();
	}

	@Override
	public void onSaveClick(View view) {
		saveTransaction();
	}
	

	/**
	 * Writes every value that the restore branch of onCreate reads, under the same keys. Adding a
	 * field means adding it in both places.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putLong("mCustomerId", customerId);
		outState.putString("mCustomerName", customerName);
		outState.putLong("mTransactionId", transactionId);		
		outState.putString("mTransactionNo", transactionNo);
		outState.putString("origTranNumber", origTranNumber);
		outState.putString("newTranNumber", newTranNumber);
		outState.putBoolean("countFromNewNumber", countFromNewNumber);
		
		outState.putString("mTransactionType", transactionType);
		outState.putString("selectedDate", selectedDate);
		outState.putString("mStatusId", statusId);	
		outState.putString("mStatusName", statusName);
		
		outState.putInt("mTranYear", tranYear);
		outState.putInt("mTranMonth", tranMonth);
		outState.putInt("mTranDay", tranDay);
		outState.putInt("mDueYear", dueYear);
		outState.putInt("mDueMonth", dueMonth);
		outState.putInt("mDueDay", dueDay);

		outState.putString("selectedTermId", selectedTermId);
		outState.putInt("selectedTermDays", termDays);
		outState.putBoolean("useCustomerTerm", useCustomerTerm);
		
		outState.putInt("selectedProjectIndex", selectedProjectIndex);

		outState.putInt("selectedContactPosition", selectedContactPosition);

	    outState.putBoolean("requestedBillAddress", requestedBillAddress);  
	    outState.putBoolean("requestedShipAddress", requestedShipAddress);  
		//custom fields
	    customFieldHelper.collectValues();
	    outState.putSerializable("customDateFlds", (Serializable) customFieldHelper.getDateValues());
	    outState.putSerializable("customTimeFlds", (Serializable) customFieldHelper.getTimeValues());
	    outState.putSerializable("customFields", customFieldHelper.getFields());

	    outState.putString("selectedCustomDateField", customFieldHelper.getCurrentDateKey());
	    outState.putString("selectedCustomTimeField", customFieldHelper.getCurrentTimeKey());

	    outState.putSerializable("selectedBarcodeField", customFieldHelper.getCurrentField());

	}
	
	
	/**
	 * Opens the contacts list in selection mode with type 1 for purchasing and 2 for sales. The
	 * result returns as ACTIVITY_SELECT_CUSTOMER.
	 */
	public void onSelectCustomerClick(View view) {
		Intent i = new Intent(this, ContactsActivity.class);
		i.putExtra("action", 5); //select from customer
		i.putExtra("type", (isPurchasing())? 1: 2);
		startActivityForResult(i, ACTIVITY_SELECT_CUSTOMER);
	}

	
	public void onSelectDateClick(View view) {
		showDialog(DATE_SELECT_DIALOG);
	}
	
	
	public void onSelectDueDateClick(View view) {
		showDialog(DUEDATE_SELECT_DIALOG);
	}
	
	
	public void onSelectProjectClick(View view) {
		showDialog(PROJECT_SELECT_DIALOG);
	}
	
		
    //Status is single value
	public void onSelectStatusClick(View view) {
		showDialog(STATUS_SELECT_DIALOG);
	}

	public void onTermsClick(View view) {
		showDialog(TERMS_SELECT_DIALOG);
	}



	/**
	 * The project button is enabled only once a customer is named, because projects are loaded per
	 * customer.
	 */
	protected void updateCustomerLabel() {
		if (!AppUtils.isBlank(customerName)) {
			customerButton.setText(customerName);					
		}
		//Allow new Project!!!
		AppUtils.setViewEnabled(this, R.id.tran_projectbtn, !AppUtils.isBlank(customerName));
		
	}
	
	/**
	 * Invoices, cash sales, purchase orders and vendor bills have no status row. An estimate or
	 * sales order without a status gets the company default, found through session status ids and
	 * then the name for that id.
	 */
	protected void updateStatusButton() {
	
		if (isInvoice() || isCashSale() || isPurchaseOrder() || isVendorBill()) {
			 LinearLayout sLayout = (LinearLayout)findViewById(R.id.tran_statusrow);
			 sLayout.setVisibility(View.GONE);
			 return;
		} 
		
		if (isEstimate() && AppUtils.isBlank(statusId)) {
				statusId = ""+ AppUtils.getDefaultQuoteStatus(company, 
						session.getStatusId(company.getUserId(), 7));
				statusName = session.getStatusName(Integer.valueOf(statusId));
		}
		if (isSalesOrder() && AppUtils.isBlank(statusId)) {
				statusId = ""+ AppUtils.getStatusOrder(company, 
						session.getStatusId(company.getUserId(), 14));
				statusName = session.getStatusName(Integer.valueOf(statusId));
		}
		if (isPurchaseOrder() && AppUtils.isBlank(statusId)) {
			statusId = ""+ session.getStatusId(company.getUserId(), 21);
			statusName = session.getStatusName(Integer.valueOf(statusId));
		}	

		if (isVendorBill() && AppUtils.isBlank(statusId)) {
			statusId = ""+ session.getStatusId(company.getUserId(), 28);
			statusName = session.getStatusName(Integer.valueOf(statusId));
		}	

		
		if (!AppUtils.isBlank(statusName)) {
			statusButton.setText(statusName);					
		}
	}	
	

	/**
	 * Compares each item's _id string with the id as text and returns -1 when there is no list or
	 * no match.
	 */
	private int findProjectIndex(long selectedProjectId) {
		if (projectList!=null) {
			for(int i=0;i<projectList.size();i++) {
				ChoiceItem option = projectList.get(i);
				if (option.value.equals(""+selectedProjectId)) {
					return i;
				}
			}
		}
		return -1;
	}


	
	/**
	 * Relabels both date buttons in the company date format. It also adjusts the due date label
	 * and, for a cash sale, hides the due date and terms rows, though saving still writes a due
	 * date.
	 */
	protected void updateDateButtons() {

		Calendar cal = Calendar.getInstance();
		cal.set(tranYear, tranMonth, tranDay);
		dateButton.setText(AppUtils.formatDate(company, cal.getTime()));
		cal = Calendar.getInstance();
		
		cal.set(dueYear, dueMonth, dueDay);
		dueDateButton.setText(AppUtils.formatDate(company, cal.getTime()));

		//Rename "due date" to "Expires On" for estimates
		if (isEstimate()) {
			TextView dueDateLabelTextView = (TextView)findViewById(R.id.tran_duedatelabel);
			dueDateLabelTextView.setText(R.string.title_estimate_expires);
		}
		if (isPurchaseOrder()) {
			TextView dueDateLabelTextView = (TextView)findViewById(R.id.tran_duedatelabel);
			dueDateLabelTextView.setText(R.string.duedate);
		}		
		//hide due date and terms for a cash sale
		if (isCashSale()) {
			LinearLayout dueDateLayout = (LinearLayout)findViewById(R.id.tran_duedatelayout);
			dueDateLayout.setVisibility(View.GONE);
			
			LinearLayout termsLayout = (LinearLayout)findViewById(R.id.tran_termslayout);
			termsLayout.setVisibility(View.GONE);

		}
	}
	
	/**
	 * Any failure while unregistering is printed and ignored so that pausing or destroying the
	 * activity continues.
	 */
	protected void stopLocationUpdates() {
		try {
			if (locationManager!=null) {
				locationManager.removeUpdates(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	} 
	
    /**
     * Registers only while an address was requested and fine location is granted. Otherwise it
     * returns without a request, with a 10 second minimum interval and 1 metre minimum distance
     * between fixes.
     */
    protected void startLocationUpdates() {
    	if(requestedBillAddress || requestedShipAddress){
			try {
				if (locationManager!=null) {
					// Check that we have permission to access the location.
					if (ContextCompat.checkSelfPermission(this,				Manifest.permission.ACCESS_FINE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) {
						return;
					}

					locationManager.requestLocationUpdates(locationProvider, 10000, 1, this);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} 
    
	/**
	 * The row's visibility follows the project feature check. The label is the selected project's
	 * name or the not-set text. When selected is true and a project is chosen, empty address
	 * fields are filled straight from the project, otherwise the user is asked if a non-blank
	 * project address differs from the form's.
	 */
	private void updateProjectRow(boolean selected) {
		
		AppUtils.setViewVisible(this, R.id.tran_projectsrow,
				AppUtils.isFeatureEnabled(1, company, preferences));

		Button projectbtnTextView = (Button)findViewById(R.id.tran_projectbtn);
		
		String projectLabel = getString(R.string.notset);
		String projectId = null;
		if (selectedProjectIndex!=-1 && projectList!=null) {
			ChoiceItem project = projectList.get(selectedProjectIndex);
			projectLabel = project.label;
			projectId = project.value;
		}
		projectbtnTextView.setText(projectLabel);
		
		//and UPDATE Addresses
		if (selected && AppUtils.isNotBlank(projectId)) {
			boolean showConfirm = false;
			Cursor cursor = session.getProjectDetails(
					Long.valueOf(projectId), company.getUserId());
			if (cursor.moveToFirst()) {
				String projectBillTo = AppUtils.getStringColumn(cursor, "pr_billto");
				String projectShipTo = AppUtils.getStringColumn(cursor, "pr_shipto");
				String formBillTo = AppUtils.getEditTextValue(this, R.id.tran_address);
				String formShipTo = AppUtils.getEditTextValue(this, R.id.tran_address_ship);
				
				if (AppUtils.isBlank(formBillTo) && AppUtils.isBlank(formShipTo)) {
					//Use Project Address
					AppUtils.setEditTextText(this, R.id.tran_address,projectBillTo);
					AppUtils.setEditTextText(this, R.id.tran_address_ship,projectShipTo);					
				} else { //ASK for CONFIRMATION!
					
					if (AppUtils.isNotBlank(projectBillTo) && !projectBillTo.equals(formBillTo)) {
						showConfirm = true;
					}
					if (AppUtils.isNotBlank(projectShipTo) && !projectShipTo.equals(formShipTo)) {
						showConfirm = true;
					}		
					
				}
			}
			
			cursor.close();
			
			if (showConfirm) {
				showDialog(USE_PROJECT_ADDR_CONFIRM_DIALOG);					
			}

		}
	}

	
	/**
	 * Loads the customer, shows its name and replaces the bill address. Its term days are applied
	 * only when it differs from the current customer and has a value.
	 */
	private void selectCustomer(long id) {
		//select this customer
		Cursor customerCursor = session.findCustomerDetails(id, company.getUserId());
		if (customerCursor.moveToFirst()) {
	    	//populate fields
	    	this.customerName = AppUtils.getStringColumn(customerCursor, "entityid");
	    	updateCustomerLabel();

	    	String billTo = AppUtils.trimOrEmpty(customerCursor.getString(customerCursor.getColumnIndex("billto")));
	    	billAddressField.setText(billTo);	
        	
        	//Select term days
        	String termDaysStr=AppUtils.getStringColumn(customerCursor, "termdays");
        	// The comparison needs the old customerId, so it has to happen before customerId is
        	// assigned below.
        	boolean changed = (id!=customerId);
        	if (AppUtils.isNotBlank(termDaysStr) && changed) {
        		customerTermDays = Integer.valueOf(termDaysStr);
        		useCustomerTerm=true;//process field change events        		
        	}
        	
			updateTermsFromDates();
	    	
		}
		customerId = id;
		
		//RESET PROJECT
		if (isPurchaseOrder()) {
			View projectsRow = findViewById(R.id.tran_projectsrow);
			if (projectsRow!=null) {
				projectsRow.setVisibility(View.GONE);
			}
		} else {
			selectedProjectIndex = -1;
			updateProjectRow(false);
		}
		
		customerCursor.close();

	}
	
    /**
     * The whole label text becomes one clickable span. The cast requires the label's text to be
     * Spannable, and LinkMovementMethod is needed for the span to receive clicks.
     */
    private void linkAddressLabel(TextView labelLinkTextView, final EditText addressField) {
		labelLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
		Spannable spans = (Spannable) labelLinkTextView.getText();
		ClickableSpan clickSpan = new ClickableSpan() {
		  @Override
		  public void onClick(View widget) {
				// The flag for this field is set before the confirm dialog opens, and it stays set
				// even if the user answers no.
				clickedFieldId = addressField.getId();

			    if (clickedFieldId==R.id.tran_address) {
			    	requestedBillAddress = true;					    			
			    } 
			    if (clickedFieldId==R.id.tran_address_ship) {
			    	requestedShipAddress = true;						    							    					    						    			
			    }

	    		//Confirm use of the location as address
	    		showDialog(USE_LOCATION_CONFIRM_DIALOG);					    		
		  }
		};
		spans.setSpan(clickSpan, 0, spans.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		
	}

	/**
	 * Estimates, invoices and sales orders read their own company setting and every other type
	 * uses 7. A blank setting gives 0, and a non-numeric one makes parseInt throw.
	 */
	private int defaultTermDays(CompanySettings company) {
	    String savedDays = "7";
	    
		if (isEstimate()) {
	    	savedDays = company.getSetting("co_termdays_estimate");
	    }
		
		if (isInvoice()) {
			savedDays = company.getSetting("co_termdays_invoice");
		}

		if (isSalesOrder()) {
			savedDays = company.getSetting("co_termdays_order");
		}
		
		int result = (AppUtils.isNotBlank(savedDays))? Integer.parseInt(savedDays): 0; 
		return result;
	}

	/**
	 * Moves the due date to the transaction date plus this.termDays. Adding to DAY_OF_WEEK moves
	 * by whole days and rolls over months and years, and a null argument keeps the current count.
	 */
	private void setTermDays(Integer termDays) {
		if (termDays!=null) {
			this.termDays = termDays;
		}
		Calendar current = Calendar.getInstance();
		current.set(tranYear, tranMonth, tranDay);
		current.add(Calendar.DAY_OF_WEEK, this.termDays);
		dueYear = current.get(Calendar.YEAR);
		dueMonth = current.get(Calendar.MONTH);
		dueDay = current.get(Calendar.DATE);		
	}


	/**
	 * Reverse geocodes with the company locale and uses the first result. Its address lines are
	 * joined with newlines, followed by the country name. Any exception, or no result, leaves the
	 * empty string that callers treat as no address.
	 */
	private String addressFromLocation(Location currentLocation) {
		String address = "";
		if (currentLocation != null) {
			try {
				double currentLatitude= currentLocation.getLatitude();
				double currentLongitude= currentLocation.getLongitude();
				Geocoder geocoder = new Geocoder(this, company.getLocale());
				StringBuilder addressBuffer = new StringBuilder(); 				
				List<Address> addresses = geocoder.getFromLocation(currentLatitude, currentLongitude, 1);
				if (addresses.size() > 0) {
					Address fetchedAddress = addresses.get(0);
					for (int i=0; i<fetchedAddress.getMaxAddressLineIndex(); i++)  {
						addressBuffer.append(fetchedAddress.getAddressLine(i)).append("\n");
					}
	
					addressBuffer.append(fetchedAddress.getCountryName());
				} 
				address = addressBuffer.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
							
		}
		return address;
	}


	/**
	 * Reads the picked contact's id, display name, first email and first phone. The stored
	 * entities that session.findEntityMatches returns for them become the list, which is empty
	 * when the intent is null or nothing matches.
	 */
	private ArrayList<ContactMatch> readContactMatches(Intent data) {

		ArrayList<ContactMatch> matches = new ArrayList<ContactMatch>();
		if (data==null) return matches;
		Uri uri = data.getData();
		
		String name = "";
		String phoneNumber = "";
		String email = "";
		
		Cursor c = managedQuery(uri, null, null, null, null);
		if (c.moveToFirst()) {
			long id = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID)); // retrieve the contact id
			name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); // retrieve the name of the contact
				
			// find its E-Mail        
	        Cursor emailCursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.DATA}, 
			                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",new String[]{String.valueOf(id)}, null);

			if (emailCursor.moveToFirst()) { 
			
			email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			}
        
			if(emailCursor!=null)
				emailCursor.close();
		
			// find its phone        
			Cursor phoneCursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER 
			                }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",new String[]{String.valueOf(id)}, null);
			
			if (phoneCursor.moveToFirst()) { 		
				phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			
			}
			
			if(phoneCursor!=null)
				phoneCursor.close();
			
		}

		// The managed cursor is released from the activity before closing, so the activity does
		// not later try to requery a closed cursor.
		stopManagingCursor(c);
		c.close();
	
		Cursor matchingCustomer = session.findEntityMatches(company.getUserId(), name, email, phoneNumber);
			
		if (matchingCustomer.moveToFirst()) {
			for (int i=0;i<matchingCustomer.getCount();i++) {
				matchingCustomer.moveToPosition(i);
				long entityId = AppUtils.getLongColumn(matchingCustomer, "_id");
				String matchingName = AppUtils.getStringColumn(matchingCustomer, "entityid");
				String matchingEmail = AppUtils.getStringColumn(matchingCustomer, "email");
				String matchingPhone = AppUtils.getStringColumn(matchingCustomer, "phone");
				
				matches.add(new ContactMatch(entityId, 
						matchingName, matchingEmail, matchingPhone));
			}
		}
		
		matchingCustomer.close();
		
		return matches;
	}

}
