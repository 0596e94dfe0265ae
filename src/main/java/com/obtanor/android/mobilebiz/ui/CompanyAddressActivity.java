/*
 * Collects a company's name, slogan, address, phone, email and website, plus locale, currency and
 * date formats in register mode, and writes them through the session. onCreate reads the mode,
 * first-step flag and company id from the intent, fills the form and builds custom-field rows
 * through CustomFieldsManager. In register mode the locale maps from loadLocales must exist before
 * populateLocale and updateDateFormats read them. Saving packs the fields into ContentValues: edit
 * mode updates at once and finishes, while any other mode adds locale and currency and inserts on
 * a background task. Custom-field state survives recreation via onSaveInstanceState.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SyncPrompt;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.CustomFieldsManager;
import com.obtanor.android.mobilebiz.database.OptionItem;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CompanyAddressActivity extends BaseActivity_ {

	Long companyId;
	/**
	 * True while the company is set up in the first-run flow: save reads "Next", cancel is hidden,
	 * and the tags button, custom-field rows and locale row are hidden.
	 */
	private boolean firstStep;
    private Button cancelButton;
	private Button saveButton;
	private Locale locale;
	private EditText localeField;
	private EditText currencySymbolField;
	private EditText currencyField;
	private EditText dateLongField;
	private EditText dateShortField;
	private EditText dateMediumField;
	private Button localeButton;
	/**
	 * Display name such as "Canada FR" mapped to its "lang,country" code such as "fr,CA".
	 */
	private HashMap<String, String> localeCodes;
	/**
	 * Display name mapped to the currency text for that locale, keyed the same way as localeCodes.
	 */
	private HashMap<String, String> localeCurrencies;
	/**
	 * Sorted display names; the locale dialog's click index is an index into this list.
	 */
	private ArrayList<String> localeNames;
	/**
	 * Labels shown by the tags dialog; the chosen one is copied to the clipboard wrapped in
	 * braces.
	 */
	private String[] tagLabels;
	private static final int MODE_REGISTER = 1;
	private static final int MODE_EDIT = 2;
	private int mode = MODE_EDIT;

	/**
	 * Set only in loadLocales when the device locale is added, and used by the locale dialog when
	 * the chosen locale's currency is blank; until then it is null.
	 */
	private String defaultCurrencySymbol;
	
	//Custom fields management
	CustomFieldsManager customFieldsManager ;
	/**
	 * These fields only carry restored state into the CustomFieldsManager constructor after
	 * recreation.
	 */
	private OptionItem selectedBarcodeField;
	private ArrayList<OptionItem> customFields; 
	private String selectedCustomDateField;
	private String selectedCustomTimeField;
	private Map<String, Calendar> customDateFields;
	private Map<String, Calendar> customTimeFields;


	/**
	 * Both handled request codes reload the custom fields; only 9353 also forwards the result to
	 * the manager so it can use the returned data.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 4209:
			customFieldsManager.reload();
			break;
		case 9353:
			customFieldsManager.reload();
			customFieldsManager.onActivityResult(requestCode, resultCode, data);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back is routed through SyncPrompt, which takes over finishing the activity.
	 */
	public void onBackPressed() {
		new SyncPrompt(this).syncAndFinish();
	}

	/**
	 * The canceled result is set before the base handler runs so the caller sees it.
	 */
	public void onCancelClick(View v) {
		setResult(RESULT_CANCELED);
		super.onCancelClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views use
		// it.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//Check extras and restore company
		Bundle extras = getIntent().getExtras();
		// With extras, the company is loaded from the session by id, replacing the one held by the
		// base activity.
		if(extras != null) {
			firstStep = extras.getBoolean("firststep");
			mode = extras.getInt("mode");
			companyId = extras.getLong("id");
			company = session.getCompany(companyId);
		}else {
			// Without extras (the settings screen's row), the company already held by the base
			// activity is edited.
			companyId = company.getUserId(); 
			mode = MODE_EDIT;
	
		}

		ActionBar actionBar = getActionBar();
		// During first-run setup the home button is disabled so the user cannot navigate up out of
		// the flow.
		if (firstStep) {
			actionBar.setHomeButtonEnabled(false);
		}else {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		
		setContentView(R.layout.activity_company_address);
		
		
		//Enable the save button only on the default device
		if (!firstStep) {
			// On a device that is not the default one, saving is disabled here and the save menu
			// item is hidden in onCreateOptionsMenu.
			boolean enable = SyncDeviceMatcher.isDefaultDevice(this);
			AppUtils.setViewEnabled(this, R.id.btn_save, enable);
		}
		 
		setTitle(R.string.title_company_nameaddress);

		//Restore custom field saved state
		if (savedInstanceState != null) {
			// The keys read here must match those written in onSaveInstanceState; the restored
			// values seed the manager instead of the fresh one built further down.
			this.customDateFields = (Map<String, Calendar>) savedInstanceState.getSerializable("customDateFlds");
			this.customTimeFields = (Map<String, Calendar>) savedInstanceState.getSerializable("customTimeFlds");
			this.customFields = (ArrayList<OptionItem>) savedInstanceState.getSerializable("customFields");
			this.selectedCustomDateField = savedInstanceState.getString("selectedCustomDateField");
			this.selectedCustomTimeField = savedInstanceState.getString("selectedCustomTimeField");
			this.selectedBarcodeField = (OptionItem) savedInstanceState.getSerializable("selectedBarcodeField");
			customFieldsManager = new CustomFieldsManager(this, session, "company", 7, customFields, customDateFields, selectedCustomDateField, customTimeFields, selectedCustomTimeField, selectedBarcodeField);
		}

		localeButton = ((Button) findViewById(R.id.co_locale_btn));
		localeField = ((EditText) findViewById(R.id.co_locale));
		currencySymbolField = ((EditText) findViewById(R.id.co_currencysymbol));
		currencyField = ((EditText) findViewById(R.id.co_currency));
		dateLongField = ((EditText) findViewById(R.id.co_datelong));
		dateShortField = ((EditText) findViewById(R.id.co_dateshort));
		dateMediumField = ((EditText) findViewById(R.id.co_datemedium));
		
		
		//Editing an existing company
		if (mode == MODE_EDIT) {
			((EditText) findViewById(R.id.co_name)).setText(company.getName());
			((EditText) findViewById(R.id.co_slogan)).setText(company.getSlogan()); 
			((EditText) findViewById(R.id.co_address)).setText(company.getAddress());
			((EditText) findViewById(R.id.co_phone)).setText(company.getPhone());
			((EditText) findViewById(R.id.co_email)).setText(company.getEmail());
			((EditText) findViewById(R.id.co_website)).setText(company.getWebsite());
			// Edit mode hides the locale row, so locale, currency and date formats are never saved
			// from it.
			AppUtils.setViewVisible(this, R.id.co_locale_row, false);
		}

		// Order matters: loadLocales fills the maps that populateLocale reads, and populateLocale
		// sets the locale field that updateDateFormats parses.
		if (mode == MODE_REGISTER) {
			AppUtils.setViewVisible(this, R.id.co_locale_row, true);
			loadLocales();
			populateLocale();
			updateDateFormats();
		}
		

		saveButton = ((Button) findViewById(R.id.btn_save));
		cancelButton = ((Button) findViewById(R.id.btn_cancel));

		EditText emailField = (EditText) findViewById(R.id.co_email);
		EditText nameField = (EditText) findViewById(R.id.co_name);
		
		// Blank email and name are prefilled from the sync preferences; the locale row is hidden
		// even if register mode made it visible above.
		if (firstStep) {
			if (AppUtils.isBlank(company.getEmail())) {
				emailField.setText(SynchManager.getPref(this, SyncPref.EMAIL) );
			}
			if (AppUtils.isBlank(company.getName())) {
				nameField.setText(SynchManager.getPref(this, SyncPref.COMPANY));
			}

			saveButton.setText("Next");
			cancelButton.setVisibility(View.GONE);
			AppUtils.setViewVisible(this, R.id.co_locale_row, false);
		}

		tagLabels = AppUtils.getTemplateFields(session, company.getUserId(), 5);
		// Tags are offered only when editing outside the first-run flow.
		AppUtils.setViewVisible(this, R.id.btn_tags, mode != MODE_REGISTER && !firstStep);
		AppUtils.setViewVisible(this, R.id.row_cf, !firstStep);
		
		// Only built here on a fresh start; in both paths a manager exists before buildRows runs.
		if (savedInstanceState == null) {
			customFieldsManager  = new CustomFieldsManager(this, session, company, 7, companyId , "company"); 
		}
		customFieldsManager.buildRows();
	}
	

	/**
	 * Dialog ids: 1 is the locale picker, 2 the tag copier, and 1897 and 2873 are the manager's
	 * date and time pickers.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.pref_co_locale_hdr)
			.setItems(localeNames.toArray(new String[localeNames.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						String curSymbol = currencySymbolField.getText().toString();
						// The currency symbol comes from the number format of the chosen locale,
						// or is blank when that format has no currency.
						NumberFormat nf = DecimalFormat.getInstance(AppUtils.parseLocale((String)localeCodes.get((String)localeNames.get(which))));
						//Try to take the currency symbol from the decimal format
						if ( nf != null) {
							String symbol = (nf.getCurrency() != null ? nf.getCurrency().getSymbol() : "");
							currencySymbolField.setText(symbol);
						}
						String lang = localeNames.get(which);
						String locale = localeCodes.get(lang);
						localeButton.setText(lang);
						localeField.setText(locale); 
						// Currency text comes from the locale resource entry, falling back to
						// defaultCurrencySymbol when blank; the date patterns are then rebuilt for
						// the new locale code.
						String cur = localeCurrencies.get(lang);
						if (AppUtils.isBlank(cur)) {
							cur = defaultCurrencySymbol;
						}
						currencyField.setText(cur);
						updateDateFormats();

					}catch (Exception e) {
					}
				}
			}).create();

		case 2:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.tags_select_to_copy_hdr)
			.setItems(tagLabels, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
							// For a label "name" the clipboard receives "{name}".
							clipboard.setText("{" + tagLabels[which] + "}");
							AppUtils.showToast(CompanyAddressActivity.this, getString(R.string.tags_copied_to_clipboard_msg));
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();

		case 1897:
			return customFieldsManager.createDatePickerDialog();

		case 2873 :
			return customFieldsManager.createTimePickerDialog();
		
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Item ids 1, 2 and 3 must match the cases in onOptionsItemSelected; in the first-run flow
	 * only item 1 exists, labelled Next.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean editable = SyncDeviceMatcher.isDefaultDevice(this);
		if (firstStep) {
			menu.add(0, 1, 0, R.string.btn_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}else {
			menu.add(0, 1, 0, R.string.save).setIcon(R.drawable.actbar_content_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 2, 0, R.string.btn_tags).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 3, 0, R.string.cancel).setIcon(R.drawable.actbar_content_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		menu.findItem(1).setVisible(editable);
		return true;
	}

	public void onLocaleClick(View v) {
		this.showDialog(1);
	}
	

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case 1:
            onSaveClick(null);
            break;
        case 3:
            onCancelClick(null);
            break;
    	case 2:
            onTagsClick(null);
            break;
        case android.R.id.home:
        	new SyncPrompt(this).syncIfNeeded(true, null);
            break;            
        }
        return true;
	}

	public void onSaveClick(View v) {
		saveCompany();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		customFieldsManager.collectValues();  
		outState.putSerializable("customDateFlds", (Serializable) customFieldsManager.getDateValues());
		outState.putSerializable("customTimeFlds", (Serializable) customFieldsManager.getTimeValues());
		outState.putSerializable("customFields", customFieldsManager.getFields());
		outState.putString("selectedCustomDateField", customFieldsManager.getCurrentDateKey());
		outState.putString("selectedCustomTimeField", customFieldsManager.getCurrentTimeKey());
		outState.putSerializable("selectedBarcodeField", customFieldsManager.getCurrentField());
		
    }
	
	public void onTagsClick(View v) {
		showDialog(2);
	}
	
	/**
	 * Reverse lookup by linear scan of localeCodes; returns the first display name whose code
	 * matches, or "" when none does, so loadLocales must have run.
	 */
	private String getLocaleName(String localeCode) {
		Set<Entry<String, String>> locales = localeCodes.entrySet();
		for (Entry<String, String>entry : locales) {
			if (entry.getValue().equals(localeCode)) {
				return entry.getKey();
			}
		}
		return "";
	}

	/**
	 * Each resource entry must split on "|" into at least four parts, lang|country|name|currency,
	 * or the loop throws; "fr|CA|Canada|$" becomes display name "Canada FR", code "fr,CA" and
	 * currency "$".
	 */
	private ArrayList<String> loadLocales() {
		String curSymbol = "";
		localeNames = new ArrayList<String>();
		localeCodes = new HashMap<String, String>();
		localeCurrencies = new HashMap<String, String>();

		String[] localesNamesFromRes = getResources().getStringArray(R.array.company_locales);
		if (localesNamesFromRes != null) {
			for (int i=0; i < localesNamesFromRes.length;i++) {
				String [] localeParts = localesNamesFromRes[i].split("\\|");
				String lang = localeParts[0];
				String country = localeParts[1];
				String langName = localeParts[2];
				String curName = localeParts[3];
				String locale = langName + " " +  lang.toUpperCase();
				localeNames.add(locale);
				localeCodes.put(locale, lang + "," + country);
				localeCurrencies.put(locale,curName);
			}
		}
		// The device locale is added when it has both language and country and its display name is
		// not already listed, e.g. language "en" with display country "Canada" gives "Canada EN".
		try {
			Locale currentLocale = Locale.getDefault();
			String cc = currentLocale.getCountry();
			String cn = currentLocale.getDisplayCountry();

			String lang = currentLocale.getLanguage();
			if (AppUtils.isNotBlank(lang) && AppUtils.isNotBlank(cc)) {
				String locale = cn + " " + lang.toUpperCase();
				if (localeCurrencies.get(locale) == null) {
					try {
						// The cast fails if the instance is not a DecimalFormat; the exception is
						// caught and the currency text stays "".
						DecimalFormat decFormat = (DecimalFormat) DecimalFormat.getInstance(currentLocale);
						
						DecimalFormatSymbols formatSymbols = decFormat.getDecimalFormatSymbols();
						if (formatSymbols != null) {
							formatSymbols.setCurrencySymbol(""); //Prevent money sign
							decFormat.setDecimalFormatSymbols(formatSymbols);
						}
						// The currency text stored is the sample number 1234.56 formatted in the
						// device locale with an empty currency symbol, e.g. "1,234.56" for en-US.
						curSymbol = decFormat.format(1234.56);
					}catch (Exception ex) {
						ex.printStackTrace();
					}
					localeNames.add(locale);
					localeCodes.put(locale, lang + "," + cc);
					//Check if we have one for this country - if not add it
					localeCurrencies.put(locale, curSymbol);
					defaultCurrencySymbol = curSymbol; //Fallback when a locale has no currency format
				}
			}else {
				// Without both language and country, the device locale is not added and the button
				// shows a prompt instead.
				localeButton.setText("Select a locale");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Sorting after all additions keeps the dialog's alphabetical order in step with the index
		// it reports.
		Collections.sort(localeNames);
		return localeNames;
	}

	/**
	 * Inserts a new company off the UI thread; the progress dialog is opened in the constructor,
	 * so the task must be built on the UI thread, as saveCompany does.
	 */
	class SaveCompanyTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;
		private ContentValues values;
		SaveCompanyTask(ContentValues values) {
			this.values = values;
			this.dialog = ProgressDialog.show(CompanyAddressActivity.this, null, getString(R.string.please_wait_lbl), false, false);
		}		
		protected Boolean doInBackground(Void... unused) {
			// Success means insertCompany returned a positive value.
			return session.insertCompany(values, firstStep) > 0;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Any exception from dismiss is ignored so the toast, result and finish still run.
			try {dialog.dismiss();} catch (Exception ex){}
			
			AppUtils.showToast(CompanyAddressActivity.this, getString(result ? R.string.pref_co_add_success_msg : R.string.pref_co_add_failed_msg));
			CompanyAddressActivity.this.setResult(RESULT_OK);
			CompanyAddressActivity.this.finish();
		}
	}

	/**
	 * Name is the only required field; a blank name shows a toast and nothing is written.
	 */
	private void saveCompany() {
        String name = AppUtils.getEditTextValue((EditText) findViewById(R.id.co_name));
        String slogan = AppUtils.getEditTextValue((EditText) findViewById(R.id.co_slogan));
        String addr = AppUtils.getEditTextValue((EditText) findViewById(R.id.co_address));
        String phone = AppUtils.getEditTextValue((EditText) findViewById(R.id.co_phone));
        String email = AppUtils.getEditTextValue((EditText) findViewById(R.id.co_email));
        String website = AppUtils.getEditTextValue((EditText) findViewById(R.id.co_website));

        if (AppUtils.isBlank(name)) {
        	AppUtils.showToast(this, getString(R.string.pref_co_name_required_msg));
            return;
        }

        ContentValues values = new ContentValues();
        values.put("co_address", addr);
        values.put("co_email", email);
        values.put("co_name", name);
        values.put("co_phone", phone); 
        values.put("co_slogan", slogan); 
        values.put("co_website", website);

        // Date formats are saved only in register mode, where the locale row fills them.
        if (mode == MODE_REGISTER) {
	        
	        String dateLong = AppUtils.getEditTextValue(dateLongField); 
	        String dateMedium = AppUtils.getEditTextValue(dateMediumField); 
	        String dateShort = AppUtils.getEditTextValue(dateShortField); 
	        
            values.put("co_df_long", dateLong);
            values.put("co_df_medium", dateMedium);
            values.put("co_df_short", dateShort);
        }
        
        //Set data back to customFieldsManager before writing the values
        customFieldsManager.writeValues(values);
        
        //Save
        if (mode == MODE_EDIT) {
        	// Edit mode updates on the UI thread and finishes at once; the toast is skipped during
        	// the first-run flow.
        	boolean success = session.updateCompany(companyId, values);
        	if (!firstStep) {
        		AppUtils.showToast(this, getString(success ? R.string.save_setting_success_msg : R.string.save_setting_failed_msg));
        	}
            setResult(RESULT_OK);
            finish();	
            return;
        }
        
        values.put("co_locale", AppUtils.getEditTextValue(localeField));
        // co_currency is taken from the currency symbol field; the text in currencyField is not
        // saved.
        values.put("co_currency", AppUtils.getEditTextValue(currencySymbolField) );
        new SaveCompanyTask(values).execute();
    }

	/**
	 * Date patterns come from the locale in the locale field; en,GB and en,AU replace the platform
	 * patterns with fixed ones, so "en,GB" yields short "dd/MM/yy", medium "dd-MMM-yyyy" and long
	 * "dd MMMM yyyy".
	 */
	private void updateDateFormats() {
		String locStr = localeField.getText().toString();
		Locale loc = AppUtils.parseLocale(locStr);
		
		//Add formats
		
        DateFormat short0 = DateFormat.getDateInstance(DateFormat.SHORT, loc);
        // Each chain first swaps in the GB pattern, then the AU pattern, otherwise passing the
        // platform format through unchanged.
        DateFormat short1 = (locStr.equals("en,GB") ?  new SimpleDateFormat("dd/MM/yy") : short0);
        DateFormat short2 = (locStr.equals("en,AU") ? new SimpleDateFormat("d/MM/yy") : short1);
        // The cast requires the platform date format to be a SimpleDateFormat so its pattern can
        // be read.
        String shortFormat = ((SimpleDateFormat)short2).toPattern();
        
        DateFormat medium0 = DateFormat.getDateInstance(DateFormat.MEDIUM, loc);
        DateFormat medium1 = (locStr.equals("en,GB") ?  new SimpleDateFormat("dd-MMM-yyyy") : medium0);
        DateFormat medium2 = (locStr.equals("en,AU") ? new SimpleDateFormat("dd-MM-yyyy") : medium1);
        String mediumFormat = ((SimpleDateFormat)medium2).toPattern();
        
        DateFormat long0 = DateFormat.getDateInstance(DateFormat.LONG, loc);
        DateFormat long1 = (locStr.equals("en,GB") ?  new SimpleDateFormat("dd MMMM yyyy") : long0);
        DateFormat long2 = (locStr.equals("en,AU") ? new SimpleDateFormat("d MMMM yyyy") : long1);
        String longFormat = ((SimpleDateFormat)long2).toPattern();
        
        dateLongField.setText(longFormat);
        dateMediumField.setText(mediumFormat);
        dateShortField.setText(shortFormat);
	}
	
	/**
	 * Shows the company's stored locale and currency, falling back to the device configuration
	 * locale when the stored code has no display name.
	 */
	private void populateLocale() {
		String locale  = company.getDateLocale();
		String currency  = company.getCurrency();
		String localeName = getLocaleName(locale);
		if (AppUtils.isBlank(localeName)) {
			this.locale = getResources().getConfiguration().locale;
			locale = this.locale.getLanguage() + "," + this.locale.getCountry();
			// If the device locale is also not listed, the name stays "" and the button is blank.
			localeName = getLocaleName(locale);
		}else {
			//Set locale
			String localeParts[] = locale.split(",");
			if (localeParts != null ) {
				// A code with one part, such as "fr", falls back to en/US.
				this.locale = (localeParts.length > 1 ? new Locale(localeParts[0], localeParts[1]) : new Locale("en","US")) ;
			}else {
				this.locale = new Locale("en","US");
			}
		}
		
		currencySymbolField.setText(currency);
		localeButton.setText(localeName);
		localeField.setText(locale);
		// Currency text is looked up by display name, so it is null when the name was not found.
		currencyField.setText(localeCurrencies.get(localeName));
	}

}
