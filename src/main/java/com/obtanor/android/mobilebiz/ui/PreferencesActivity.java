/*
 * Shows the main settings screen for the logged-in company. The checkboxes and the company
 * category title are filled from the company record that BizDatabase returns, and each checkbox
 * change is sent back to that record under a separate company setting key. onCreate loads the
 * company before any entry is filled and then drops categories according to SyncDeviceMatcher.
 * onResume reloads the company and refills the screen every time it comes forward, and the change
 * listener is registered only between onResume and onPause. Two entries open server pages in a
 * browser, and leaving by back or home goes through SyncPrompt.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SyncPrompt;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private BizDatabase dataAccess;
	private CompanySettings company;
	/**
	 * Receives every onActivityResult call and is built at the end of onCreate, once company is
	 * loaded.
	 */
	private NavigationMenu resultRouter;

	// MAIN
	private CheckBoxPreference discountBeforeTaxPref;
	/**
	 * These fields are set in loadCompanyPreferences and stay null when findPreference does not
	 * return the key; onSharedPreferenceChanged reads them.
	 */
	private CheckBoxPreference notesAfterEmailPref;
	private CheckBoxPreference notesNoDatePref;
	private CheckBoxPreference tranNoDeletePref;
	
	// TAX
	private PreferenceScreen taxTypePref;
	
	// TRAN NOS
	private PreferenceScreen tranNoNextNumberPref;
	private PreferenceScreen tranFormatPref;
	
	private CheckBoxPreference inventoryUnavailablePref;
	private CheckBoxPreference inventoryOutOfStockPref;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it is in place before the window's views
		// are built.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		
		// Display Options
		ActionBar ab = getActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
		setTitle(R.string.settings_lbl);

		// PREFERENCES CODE
		addPreferencesFromResource(R.xml.preferences);
		dataAccess = ((MyApplication) getApplication()).getDataManager();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String loggedInCompanyId = prefs.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
		// A stored logged-in company id is required: Long.parseLong throws on the null default or
		// on a non-numeric value.
		company = dataAccess.getCompany(Long.parseLong(loggedInCompanyId));
		
		// TAX
		taxTypePref = (PreferenceScreen) findPreference("tax_type");
		if (taxTypePref != null) {
			// The title comes from company, so the company must be loaded before this call.
			updateTaxTypeTitle();
		}
		
		// TRAN NOs
		tranNoNextNumberPref = (PreferenceScreen) findPreference("tranno_nextnumber");
		if (tranNoNextNumberPref != null) {
			tranNoNextNumberPref.setOnPreferenceClickListener(nextNumberClickListener);
		}
		tranFormatPref = (PreferenceScreen) findPreference("tranno_format");
		if (tranFormatPref != null) {
			tranFormatPref.setOnPreferenceClickListener(tranFormatClickListener);
		}
		
		// The checkboxes are filled before categories are dropped; the null checks in
		// loadCompanyPreferences let the later call from onResume skip any entry that
		// findPreference no longer returns.
		loadCompanyPreferences();
		removeHiddenCategories();
		
		resultRouter = new NavigationMenu(this, company, 42, null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		resultRouter.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// The default back handling is not invoked, so closing the screen is left to
		// SyncPrompt.syncAndFinish.
		new SyncPrompt(this).syncAndFinish();
	}
	
	
	/**
	 * Returning true marks the click as handled, so the PreferenceScreen does not open its own
	 * sub-screen and only the browser page appears.
	 */
	private Preference.OnPreferenceClickListener nextNumberClickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {			
        	openNextNumberWeb();
        	return true;
        }
    };
	
    private Preference.OnPreferenceClickListener tranFormatClickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {			
        	openTranFormatWeb();
        	return true;
        }
    };

	
	/**
	 * Each checkbox key maps to a differently named company setting; discount-before-tax and
	 * notes-after-email default to checked, and the other four default to unchecked when the
	 * setting is absent.
	 */
	private void loadCompanyPreferences() {
		PreferenceCategory catCompany = (PreferenceCategory) findPreference("co_category");
		if (catCompany != null) {
			// For example, user id 7 with a blank name gives the title "[7]  Company 7".
			String coName = AppUtils.isBlank(company.getName()) ? "Company " + company.getUserId() : company.getName();
			catCompany.setTitle("[" + company.getUserId() + "]  " + coName);
		}

		discountBeforeTaxPref = (CheckBoxPreference) findPreference("discount_beforetax");
    	if (discountBeforeTaxPref != null) {
	    	boolean beforeTax = company.getBooleanSetting("co_discb4tax", true);
	    	discountBeforeTaxPref.setChecked(beforeTax);
    	}

		notesNoDatePref = (CheckBoxPreference) findPreference("notes_nodate");
    	if (notesNoDatePref != null) {
    		boolean noDate = company.getBooleanSetting("co_notes_nodate", false);
	    	notesNoDatePref.setChecked(noDate);
    	}

		tranNoDeletePref = (CheckBoxPreference) findPreference("tran_nodelete");
    	if (tranNoDeletePref != null) {
    		boolean noDelete = company.getBooleanSetting("co_tran_nodelete", false);
	    	tranNoDeletePref.setChecked(noDelete);
    	}
		
		notesAfterEmailPref = (CheckBoxPreference) findPreference("notes_afteremail");
    	if (notesAfterEmailPref != null) {
	    	boolean afterEmail = company.getBooleanSetting("co_notes_afteremail", true);
	    	notesAfterEmailPref.setChecked(afterEmail);
    	}

    	inventoryUnavailablePref = (CheckBoxPreference) findPreference("inventory_unavailable");
    	if (inventoryUnavailablePref != null) {
	    	boolean showAvail = company.getBooleanSetting("co_inv_showavail", false);
	    	inventoryUnavailablePref.setChecked(showAvail);
    	}

    	inventoryOutOfStockPref = (CheckBoxPreference) findPreference("inventory_outofstock");
    	if (inventoryOutOfStockPref != null) {
	    	boolean showOnHand = company.getBooleanSetting("co_inv_showonhand", false);
	    	inventoryOutOfStockPref.setChecked(showOnHand);
    	}
	}

	// Remove the hidden (non-necessary) categories on Preferences screen
	private void removeHiddenCategories() {
		PreferenceScreen screen = (PreferenceScreen) findPreference("root_category");
		
		Preference category1 = findPreference("co_category");
		Preference category2 = findPreference("tax_category");
		Preference category3 = findPreference("tranno_category");
		Preference category4 = findPreference("invoicing_category");
		Preference category5 = findPreference("printing_category");
		Preference category6 = findPreference("doc_category");
		Preference category7 = findPreference("inventory_category");
		findPreference("services_category");
		Preference category9 = findPreference("permissions_category");

		// On a device that is not the default, only the services and permissions categories can
		// remain.
		if (!SyncDeviceMatcher.isDefaultDevice(this)) {
			screen.removePreference(category1);
			screen.removePreference(category2);
			screen.removePreference(category3);
			screen.removePreference(category4);
			screen.removePreference(category5);
			screen.removePreference(category6);
			screen.removePreference(category7);
		}
		
		// The permissions category survives only when isOtherDevice is true, so a default device
		// that is not also "other" shows no permissions.
		if (!SyncDeviceMatcher.isOtherDevice(this)) {
			screen.removePreference(category9);
		}
	}
	
	
	private void updateTaxTypeTitle() {
		if (taxTypePref != null) {
			int taxMode = company.getTaxMode();
			String taxTypeLabel = AppUtils.getTaxTypeLabel(this, taxMode);
			String vat1Rate = company.getTax1Rate();
			String vat2Rate = company.getTax2Rate();
			// Rates are appended only when non-blank; a label "Tax" with rates 5 and 8 gives "Tax
			// 5% 8%", and with both rates blank the title is just "Tax".
			String rate = "";
			if (AppUtils.isNotBlank(vat1Rate)) {
				rate = " " + vat1Rate + "%";
			}
			if (AppUtils.isNotBlank(vat2Rate)) {
				rate = rate + " " + vat2Rate + "%";
			}
			taxTypePref.setTitle(taxTypeLabel + rate);
		}		
	}

	/**
	 * Opens the server's login/pre_ page with the account code and e-mail and redirects to the
	 * transaction-number format page; openNextNumberWeb differs only in its redirect path.
	 */
	protected void openTranFormatWeb() {
		String accountCode = SynchManager.getPref(this, SyncPref.ACCOUNT);
		String username = SynchManager.getPref(this, SyncPref.EMAIL);
		Intent localIntent = new Intent("android.intent.action.VIEW");
		// Each query value is passed through urlEncode, so the redirect target's own "://" and "/"
		// and the e-mail's "@" or "+" stay inside their parameters.
		localIntent.setData(Uri.parse("https://" + SynchManager.serverHost + "/" + SynchManager.appPath + "/login/pre_?ccd=" 
				+ AppUtils.urlEncode(accountCode) + "&email=" + AppUtils.urlEncode(username) + "&redirect=" + AppUtils.urlEncode("https://" + SynchManager.serverHost + "/" + SynchManager.appPath + "/setup/trannos/view_format")));
		startActivity(localIntent);
	}

	protected void openNextNumberWeb() {
		String accountCode = SynchManager.getPref(this, SyncPref.ACCOUNT);
		String username = SynchManager.getPref(this, SyncPref.EMAIL);
		Intent localIntent = new Intent("android.intent.action.VIEW");
		localIntent.setData(Uri.parse("https://" + SynchManager.serverHost + "/" + SynchManager.appPath + "/login/pre_?ccd=" 
				+ AppUtils.urlEncode(accountCode) + "&email=" + AppUtils.urlEncode(username) + "&redirect=" + AppUtils.urlEncode("https://" + SynchManager.serverHost + "/" + SynchManager.appPath + "/setup/trannos/view_nextno")));
		startActivity(localIntent);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The id 1 is the one matched in onOptionsItemSelected.
		MenuItem item = menu.add(0, 1, 0, "Close");
		item.setIcon(R.drawable.actbar_content_remove);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Close finishes directly, without the SyncPrompt step that back and home go through.
			this.finish();
			break;
		case android.R.id.home:
			// Sync, then go back to the home screen
			new SyncPrompt(this).syncIfNeeded(true, new SyncPrompt.CompletionCallback() {
				public void onDone() {
					AppUtils.restartToHome(PreferencesActivity.this);
				}
			});
			break;
		}

		// Returns true for every item, including ids that no case handles.
		return true;
	}

	
	@Override
	protected void onPause() {
		super.onPause();

		// Stop listening for preference changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}    

	@Override
	protected void onResume() {
		super.onResume();

		// Listen for preference changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String loggedInCompanyId = prefs.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
		// The company is reloaded on each resume so the title and checkboxes reflect the stored
		// record rather than the copy read in onCreate.
		company = dataAccess.getCompany(Long.parseLong(loggedInCompanyId));

		updateTaxTypeTitle();
		// The listener is already registered here, so a setChecked that changes a box's state
		// fires onSharedPreferenceChanged, which passes the just-loaded value back to hasName.
		loadCompanyPreferences();
	}

	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each branch reads the checkbox state instead of sharedPreferences and passes "1" or "0"
		// to dataAccess.hasName under the company setting key; for example, checking notes_nodate
		// sends "1" under co_notes_nodate.
		if ("discount_beforetax".equals(key)) {
			int checked = discountBeforeTaxPref.isChecked() ? 1 : 0;
			AppUtils.booleanToInt(checked != 0);
			dataAccess.hasName(company.getUserId(), "co_discb4tax", "" + checked);
		} else if ("notes_nodate".equals(key)) {
			int checked = notesNoDatePref.isChecked() ? 1 : 0;
			AppUtils.booleanToInt(checked != 0);
			dataAccess.hasName(company.getUserId(), "co_notes_nodate", "" + checked);
		} else if ("tran_nodelete".equals(key)) {
			int checked = tranNoDeletePref.isChecked() ? 1 : 0;
			AppUtils.booleanToInt(checked != 0);
			dataAccess.hasName(company.getUserId(), "co_tran_nodelete", "" + checked);
		} else if ("notes_afteremail".equals(key)) {
			int checked = notesAfterEmailPref.isChecked() ? 1 : 0;
			AppUtils.booleanToInt(checked != 0);
			dataAccess.hasName(company.getUserId(), "co_notes_afteremail", "" + checked);
		} else if ("inventory_unavailable".equals(key)) {
			int checked = inventoryUnavailablePref.isChecked() ? 1 : 0;
			// The inventory keys map to settings with different wording: inventory_unavailable to
			// co_inv_showavail and inventory_outofstock to co_inv_showonhand.
			dataAccess.hasName(company.getUserId(), "co_inv_showavail", "" + checked);
		} else if ("inventory_outofstock".equals(key)) {
			int checked = inventoryOutOfStockPref.isChecked() ? 1 : 0;
			dataAccess.hasName(company.getUserId(), "co_inv_showonhand", "" + checked);
		}
	}

}
