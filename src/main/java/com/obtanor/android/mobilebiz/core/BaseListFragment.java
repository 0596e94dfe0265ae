/*
 * Base for list fragments. onCreate takes the database from the application, reads the logged-in
 * company id from the default preferences and loads that company into company for subclasses. Both
 * currency format helpers are called with it. Cancel finishes the host activity, home calls
 * AppUtils.restartToHome, and the remaining click handlers are empty hooks.
 */
package com.obtanor.android.mobilebiz.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.ListFragment;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.synch.SyncPref;

public abstract class BaseListFragment extends ListFragment {

	protected BizDatabase dataManager;
	
	protected SharedPreferences preferences;
	
    protected CompanySettings company;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataManager = ((MyApplication)getActivity().getApplication()).getDataManager();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The id is stored as text and parsed to a long below, so a non-numeric stored value
		// throws NumberFormatException.
		String companyId = preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
		// With no stored id, or a blank one, company 1 is used as elsewhere.
		if (companyId == null || companyId.trim().isEmpty()) {
			companyId = "1";
		}
		if (companyId != null) {
			company = dataManager.getCompany(Long.parseLong(companyId));
		}
		
		AppUtils.getCurrencyFormat(company);
		AppUtils.getCurrencyFormatNoSymbol(company);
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
