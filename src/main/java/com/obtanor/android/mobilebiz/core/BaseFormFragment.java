/*
 * Base fragment for form screens. On creation it takes the shared database from the application,
 * reads the logged-in company id from the default preferences and loads that company. It then
 * keeps a currency format without symbol in numberFormat for subclasses. The click handlers are
 * empty hooks to override, except cancel, which finishes the host activity, and home, which calls
 * AppUtils.restartToHome.
 */
package com.obtanor.android.mobilebiz.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;

import java.text.DecimalFormat;

public abstract class BaseFormFragment extends Fragment {

	public BizDatabase dataManager;
	
	public SharedPreferences preferences;
	
	public DecimalFormat numberFormat;
	
    public CompanySettings company;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dataManager = ((MyApplication)getActivity().getApplication()).getDataManager();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String companyId = preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
		if (AppUtils.isBlank(companyId)) {
			companyId = "1";
		}
		
		// Long.parseLong throws NumberFormatException if the stored id is not a plain number; a
		// missing or blank id has already become "1".
		company = dataManager.getCompany(Long.parseLong(companyId));
		AppUtils.getCurrencyFormat(company);
		numberFormat = AppUtils.getCurrencyFormatNoSymbol(company);
	}
	
	public void onCancelClick(View v) {
		getActivity().finish();
	}

	public void onSearchClick(View v) {
	}

	public void onEditClick(View v) {
	}

	public void onDeleteClick(View v) {
	}

	public void onSaveClick(View v) {
	}
	
	public void onHomeClick(View v) {
		
		AppUtils.restartToHome(getActivity());
	}
}
