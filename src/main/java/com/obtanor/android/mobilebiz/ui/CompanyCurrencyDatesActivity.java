/*
 * Lets the user pick a company locale from a resource list plus the device default, then shows
 * that locale's currency sample and symbol along with short, medium and long date patterns and a
 * sample of today's date for each. onCreate binds the views and then calls loadLocales,
 * loadSettings and updateDateFormats in that order. loadSettings needs the maps that loadLocales
 * builds, and updateDateFormats reads the locale code that loadSettings writes into localeText.
 * Picking a locale in a dialog rewrites those fields and reruns updateDateFormats. Saving writes
 * the field texts to the company record and a separate UI date setting, then closes the screen.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CompanyCurrencyDatesActivity extends BaseActivity_ {

	private Button localeButton;
	private EditText localeText;
	private EditText currencyText;
	private EditText currencyLabelText;
	private EditText currencySymbolText;
	private TextView dateShortButton;
	private TextView dateMediumButton;
	private EditText dateMediumText;
	private TextView dateLongButton;
	private EditText dateShortText;
	private EditText dateLongText;
	private Button dateUiButton;
	private EditText dateUiText;
	/**
	 * Taken from company.getUserId() in onCreate and used as both the row id and the "_id" value
	 * when saving.
	 */
	Long companyId;
	private Locale currentLocale;
	/**
	 * Display labels, sorted, in the order the locale dialog shows them; a tapped index is looked
	 * up here before the two maps below.
	 */
	private ArrayList<String> localeLabels;
	/**
	 * Maps a display label to its "lang,country" code, e.g. "Austria DE" to "de,AT"; findLocaleKey
	 * searches it in reverse.
	 */
	private HashMap<String, String> localeCodes;
	private HashMap<String, String> localeSymbols;
	/**
	 * Set from the "firststep" intent extra; it changes the menu titles, triggers
	 * setTemplateLanguage on save and suppresses the save toast.
	 */
	private boolean firstStep;
	/**
	 * Parallel to dateUiValues: label i describes constant i. dateUiText holds the constant's
	 * decimal text, not the label.
	 */
	private String[] dateUiLabels = new String[3];
	int[] dateUiValues = new int[] {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG};
	
	/**
	 * A device-locale rendering of 1234.56 with no currency symbol. It is set only when the
	 * default locale was not already in the resource list, so it can stay null; the locale dialog
	 * uses it when a label's currency text is blank.
	 */
	private String sampleAmount;
	
	private static final int DIALOG_PICK_LOCALE = 1;
	private static final int DIALOG_PICK_DATE_S = 4;
	private static final int DIALOG_PICK_DATE_M = 3;
	private static final int DIALOG_PICK_DATE_L = 2;
	private static final int DIALOG_PICK_DATE_UI = 5;

	private static final int OPTIONS_MENU_SAVE = 1;
	private static final int OPTIONS_MENU_CANCEL = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// These labels must be filled before the UI-date dialog or updateDateFormats reads them.
		dateUiLabels[0] = this.getString(R.string.pref_short_date_action);
		dateUiLabels[1] = this.getString(R.string.pref_medium_date_action);
		dateUiLabels[2] = this.getString(R.string.pref_long_date_action);
		// The theme is applied before super.onCreate and setContentView so the layout inflates
		// with it.
		Screens.applyThemeFromPreferences(this);
		
		super.onCreate(savedInstanceState);
		
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(false);

		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_company_currencydates);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			firstStep = extras.getBoolean("firststep");
		}
		setTitle(R.string.title_company_currencydates);
		
		companyId = company.getUserId();
		
		localeButton	= (Button) findViewById(R.id.co_locale_btn);
		localeText		= (EditText) findViewById(R.id.co_locale);
		currencyText	= (EditText) findViewById(R.id.co_currency);
		currencyLabelText = (EditText) findViewById(R.id.co_currency_lbl);
		// The label only mirrors currencyText, which the locale dialog writes, so it is not
		// editable.
		currencyLabelText.setEnabled(false);
		
		currencySymbolText = (EditText) findViewById(R.id.co_currencysymbol);

		dateLongButton	= (TextView) findViewById(R.id.co_datelong_btn);
		dateShortButton	= (TextView) findViewById(R.id.co_dateshort_btn);
		dateMediumButton	= (TextView) findViewById(R.id.co_datemedium_btn);
		dateUiButton	= (Button) findViewById(R.id.co_dateui_btn);
		
		dateLongText	= (EditText) findViewById(R.id.co_datelong);
		dateShortText	= (EditText) findViewById(R.id.co_dateshort);
		dateMediumText	= (EditText) findViewById(R.id.co_datemedium);
		dateUiText	= (EditText) findViewById(R.id.co_dateui);
		currencySymbolText = (EditText) findViewById(R.id.co_currencysymbol);

		// The default is DateFormat.SHORT as decimal text. It has to be in the field before
		// updateDateFormats, which maps it back to a label.
		String mUIDatePref = company.getSettingOrDefault("co_fmt_date_ui", DateFormat.SHORT+"");
		dateUiText.setText(mUIDatePref);
			
		// Order matters: loadSettings calls findLocaleKey over localeCodes, which loadLocales
		// builds.
		loadLocales();
		loadSettings();
		updateDateFormats();		
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		// final so the anonymous listeners can read the array they were built with.
		final String[] items;
		switch (id) {
			case DIALOG_PICK_LOCALE:
				AlertDialog.Builder dbldr = new AlertDialog.Builder(this).setTitle(R.string.pref_co_locale_hdr);
				// The array is copied from the sorted list, so a tapped index refers to the same
				// label in localeLabels.
				String[] localeLabs = localeLabels.toArray(new String[localeLabels.size()]);
				return dbldr.setItems(localeLabs, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								try {								
									String mCurrSym = currencySymbolText.getText().toString();

									// The tapped label's "lang,country" code is parsed into a
									// Locale; the symbol comes from that locale's NumberFormat
									// currency, or is blank when it has none.
									NumberFormat nf = NumberFormat.getInstance(AppUtils.parseLocale(localeCodes.get(localeLabels.get(item))));
									if (nf != null)
									{
							            String currencySymbol = "";
							            if (nf.getCurrency() != null) currencySymbol = nf.getCurrency().getSymbol();
							            currencySymbolText.setText(currencySymbol);
									}
									String name = localeLabels.get(item);
									String key = localeCodes.get(name);
									localeButton.setText(name);
									localeText.setText(key);
									
									String currency = localeSymbols.get(name);
									// A blank currency sample for the label falls back to the
									// device-locale amount from loadLocales.
									if (AppUtils.isBlank(currency)) currency = sampleAmount;
									
									currencyText.setText(currency);
									currencyLabelText.setText(currency);
									// This runs after localeText is set, because updateDateFormats
									// reads the new code from that field.
									updateDateFormats();
								// errors while applying the chosen locale are ignored
								} catch (Exception eff) { }
							}
						})
				.create();
			// The short, medium and long pickers only replace the sample text on their button; the
			// pattern fields that saveSettings reads stay as updateDateFormats set them.
			case DIALOG_PICK_DATE_S:
				items = getResources().getStringArray(R.array.print_dateformats);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.pref_select_date_format_hdr)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								dateShortButton.setText(items[item]);
							}
						})
						.create();
			case DIALOG_PICK_DATE_M:
				items = getResources().getStringArray(R.array.print_dateformats);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.pref_select_date_format_hdr)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								dateMediumButton.setText(items[item]);
							}
						})
						.create();
			case DIALOG_PICK_DATE_L:
				items = getResources().getStringArray(R.array.print_dateformats);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.pref_select_date_format_hdr)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								dateLongButton.setText(items[item]);
							}
						})
						.create();
			case DIALOG_PICK_DATE_UI:
				return new AlertDialog.Builder(this)
						.setTitle(R.string.pref_select_date_format_hdr)
						.setItems(dateUiLabels, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								// Stores the constant, not the label. Picking index 1 stores
								// MEDIUM's value, and updateDateFormats then finds index 1 and
								// shows label 1.
								dateUiText.setText("" + dateUiValues[item]);
								updateDateFormats();
							}
						})
						.create();
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, OPTIONS_MENU_SAVE,   Menu.NONE, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, OPTIONS_MENU_CANCEL, Menu.NONE, "Cancel").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// On the first-step path the two actions read as Next and Back with text; otherwise they
		// show save and remove icons.
		if (firstStep) {
			menu.findItem(OPTIONS_MENU_SAVE).setTitle(R.string.btn_next);
			menu.findItem(OPTIONS_MENU_CANCEL).setTitle(R.string.btn_back);
		} else {
			menu.findItem(OPTIONS_MENU_SAVE).setIcon(R.drawable.actbar_content_save);
			menu.findItem(OPTIONS_MENU_CANCEL).setIcon(R.drawable.actbar_content_remove);
		}
		return true;
	}

	public void onDateUIClick(View caller) {
		showDialog(DIALOG_PICK_DATE_UI);
	}	

	public void onLocaleClick(View caller) {
		showDialog(DIALOG_PICK_LOCALE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case OPTIONS_MENU_SAVE:
            	onSaveClick(null);
                return true;
            case OPTIONS_MENU_CANCEL:
            	onCancelClick(null);
                return true;
            case android.R.id.home:
            	onCancelClick(null);
    			return true;
	    	}

	    return true;
	}
	
	public void onDateLongClick(View caller) {
	}	

	public void onDateMediumClick(View caller) {
	}	
	
	public void onDateShortClick(View caller) {
	}	

	@Override
	public void onSaveClick(View caller) {
		saveSettings();
	}

	
	/**
	 * Reverse lookup from a "lang,country" code to its display label by scanning localeCodes. It
	 * returns "" when no entry matches; if two labels share a code, which one is returned depends
	 * on HashMap order.
	 */
	private String findLocaleKey(String val)
	{
		for (Map.Entry<String, String> entry : localeCodes.entrySet())
		{
			if (entry.getValue().equals(val)) {
				return entry.getKey();
			}
		}
		return "";
	}
	
	/**
	 * Loads all the possible locales and sorts them.
	 */
	private ArrayList<String> loadLocales() {
		// All three collections are rebuilt from scratch on each call.
		localeLabels		= new ArrayList<String>();
		localeCodes 	= new HashMap<String, String>();
		localeSymbols 	= new HashMap<String, String>();
		
		String[] locales = getResources().getStringArray(R.array.company_locales);
		
		for (int i=0; locales != null && i < locales.length; i++) {
			
			// split takes a regex, so the pipe is escaped. Each entry needs at least four parts
			// (lang, country, label, currency), or the index reads below throw.
			String[] parts = locales[i].split("\\|");
				
			String lang = parts[0];
			String cntry = parts[1];
			String lbl = parts[2];
			String cur = parts[3];

			
			// The uppercase language is appended to keep labels distinct, e.g. "Austria" with "de"
			// becomes "Austria DE" with code "de,AT".
			lbl = lbl + " " + lang.toUpperCase();
			localeLabels.add(lbl);
			localeCodes.put(lbl, lang + "," + cntry);
			localeSymbols.put(lbl, cur);
		}

		// Add the default
		try {
			// This local shadows the currentLocale field. The device default is added only when
			// its built label, display country plus uppercase language, is not already a key.
			Locale currentLocale = Locale.getDefault();
			String country = currentLocale.getCountry();
			String countryName = currentLocale.getDisplayCountry();
			String langsimple = currentLocale.getLanguage();
			String lbl = countryName + " " + langsimple.toUpperCase();
			
			String cur = localeSymbols.get(lbl);
			if (cur == null) {
				
				String val = "";
				try {
        			// If the instance is not a DecimalFormat, the cast throws, the stack trace is
        			// printed and val stays "". Clearing the currency symbol leaves only the
        			// locale's grouping and decimal marks in the sample.
        			DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance(currentLocale);
	        		DecimalFormatSymbols ds = nf.getDecimalFormatSymbols();
	        		if (ds != null)
	        		{
	        			ds.setCurrencySymbol("");
	        			nf.setDecimalFormatSymbols(ds);
	        		}
	        		val = nf.format(1234.56);
        		}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        		}
				
				localeLabels.add(lbl);
				localeCodes.put(lbl, langsimple + "," + country);					
				localeSymbols.put(lbl, val);
				sampleAmount = val;
			}
		} catch (Exception eff) {
			eff.printStackTrace();
		}

		// Sorting happens after the default entry is added, so that entry takes its alphabetical
		// place too.
		Collections.sort(localeLabels);

		return localeLabels;
	}
	
	private void saveSettings() {

		// Each setting is read back from its field, so saving stores whatever the dialogs and
		// updateDateFormats last wrote.
		String mLocale  = AppUtils.getEditTextValue(localeText);
		String mCurSym  = AppUtils.getEditTextValue(currencySymbolText);
		String mDateL	= AppUtils.getEditTextValue(dateLongText);
		String mDateM	= AppUtils.getEditTextValue(dateMediumText);
		String mDateS	= AppUtils.getEditTextValue(dateShortText);
		String mDateUI	= AppUtils.getEditTextValue(dateUiText);
								
		ContentValues vals = new ContentValues();
		vals.put("_id", companyId);
		vals.put("co_currency", mCurSym);
		vals.put("co_locale", mLocale);
		vals.put("co_df_long", mDateL);
		vals.put("co_df_medium", mDateM);
		vals.put("co_df_short", mDateS);
		
		boolean success = session.updateCompany(companyId.longValue(), vals);
		
		// Save UI choice
		session.hasName(companyId.longValue(), "co_fmt_date_ui", mDateUI);
		
		// On the first step the chosen locale code is also handed to setTemplateLanguage; the
		// toast is shown only outside the first step.
		if (firstStep)
		{
			session.setTemplateLanguage(company, mLocale, false);
		}
		
		if (!firstStep) {
			String msg = this.getString((success) ? com.obtanor.android.mobilebiz.R.string.save_setting_success_msg : com.obtanor.android.mobilebiz.R.string.save_setting_failed_msg);
			AppUtils.showToast(this, msg);
		}
		
		// RESULT_OK is set even when updateCompany reports failure.
		setResult(RESULT_OK);
		finish();
	}

	private void updateDateFormats() {
		
		String currLocale = localeText.getText().toString();
		// The code comes from the field, not from a dialog, so this also works during onCreate
		// after loadSettings has filled it.
		Locale locale = AppUtils.parseLocale(currLocale);
		
		Date now = new Date();
		
		DateFormat dfs =  DateFormat.getDateInstance(DateFormat.SHORT, locale);
		// "en,GB" and "en,AU" replace the locale defaults with fixed patterns, e.g. "dd/MM/yy" for
		// GB short. SimpleDateFormat(String) uses the device default locale, so month names in
		// these patterns follow the device.
		if ("en,GB".equals(currLocale)) dfs = new SimpleDateFormat("dd/MM/yy");
		if ("en,AU".equals(currLocale)) dfs = new SimpleDateFormat("d/MM/yy");
		String sample_dfs = dfs.format(now);
		// The pattern string, not the sample, goes into the text field that saveSettings stores as
		// co_df_short.
		String pat_dfs    = ((SimpleDateFormat)dfs).toPattern();
		
		DateFormat dfm =  DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		if ("en,GB".equals(currLocale)) dfm = new SimpleDateFormat("dd-MMM-yyyy");
		if ("en,AU".equals(currLocale)) dfm = new SimpleDateFormat("dd-MM-yyyy");
		String sample_dfm = dfm.format(now);		
		String pat_dfm    = ((SimpleDateFormat)dfm).toPattern();
		
		DateFormat dfl =  DateFormat.getDateInstance(DateFormat.LONG, locale);	
		if ("en,GB".equals(currLocale)) dfl = new SimpleDateFormat("dd MMMM yyyy");
		if ("en,AU".equals(currLocale)) dfl = new SimpleDateFormat("d MMMM yyyy");
		String sample_dfl = dfl.format(now);		
		String pat_dfl    = ((SimpleDateFormat)dfl).toPattern();		
		
		dateLongButton.setText(sample_dfl);
		dateMediumButton.setText(sample_dfm);
		dateShortButton.setText(sample_dfs);
		
		dateLongText.setText(pat_dfl);
		dateMediumText.setText(pat_dfm);
		dateShortText.setText(pat_dfs);
		
		// Matches the stored constant text back to a label; an unmatched or empty value shows
		// label 0.
		String uiValue = AppUtils.getEditTextValue(dateUiText);
		String uiText = dateUiLabels[0];
		for (int i=0; i < dateUiValues.length; i++) {
			if (("" + dateUiValues[i]).equals(uiValue)) {
				uiText = dateUiLabels[i];
				break;
			}
		}
		dateUiButton.setText(uiText);
	}
	
	
	/**
	 * Load preference data into the UI controls.
	 */
	private void loadSettings() {
		// The stored date locale is a "lang,country" code, and the company's PayPal currency fills
		// the currency symbol field.
		String mCurrLocale = company.getDateLocale();
		String mCurrency = company.getPaypalCurrency();
				
		String nameLabel = findLocaleKey(mCurrLocale);
		
		// A blank label means the stored code is not in localeCodes, so the device configuration's
		// locale code is used instead. The label can still be "", which leaves the currency fields
		// without a sample.
		if (AppUtils.isBlank(nameLabel))
		{
			Configuration config = getResources().getConfiguration();
			currentLocale = config.locale;
			mCurrLocale = currentLocale.getLanguage() + "," + currentLocale.getCountry();
			nameLabel = findLocaleKey(mCurrLocale);
		}
		else
		{
			String[] langparts = mCurrLocale.split(",");
	        // A code without a comma gives fewer than two parts and falls back to en/US.
	        if (langparts != null && langparts.length > 1)
	        {
	        	currentLocale = new Locale(langparts[0], langparts[1]);
	        } else {
	        	currentLocale = new Locale("en", "US");
	        }
		}
		
		currencySymbolText.setText(mCurrency);
		localeButton.setText(nameLabel);
		localeText.setText(mCurrLocale);
		
		currencyText.setText(localeSymbols.get(nameLabel));
		currencyLabelText.setText(localeSymbols.get(nameLabel));
	}

	
}
