/*
 * Shows SalesGraphFragment full screen under an action bar with an up arrow and the company name
 * as subtitle.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.ui.Screens;

public class ReportSalesGraphActivity extends BaseActivity_ {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it is in effect when the window is set up.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setSubtitle(company.getName());
		this.setTitle("Reports");
		setContentView(R.layout.activity_report_sales_graph);
		// On recreation the fragment manager restores the existing fragment, so one is added only
		// on a fresh start.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			SalesGraphFragment fragment = new SalesGraphFragment();
			Bundle extras = this.getIntent().getExtras();
			// The fullview flag is added only when the intent had extras; otherwise the fragment
			// receives null arguments.
			if (null != extras) {
				extras.putBoolean("fullview", true);
			}
			fragment.setArguments(extras);
			ft.add(R.id.fragment_1, fragment);
			ft.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// true is returned for every item, so no menu event is passed on, although only the home
		// item finishes the activity.
		return true;
	}

}
