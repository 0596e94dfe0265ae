/*
 * Lists all saved reports in a single ReportsFragment, with an up arrow that finishes the screen.
 * The fragment reports the chosen report through onReportSelected, and that id is kept across
 * recreation. When a request code 1 result arrives, it is passed with that id to the fragment's
 * saveCriteria. Without storage permission the activity hands over to the permissions screen and
 * finishes.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.ui.PermissionsActivity;
import com.obtanor.android.mobilebiz.ui.ReportsFragment;
import com.obtanor.android.mobilebiz.ui.Screens;

public class SavedReportsActivity extends BaseActivity_ implements
		ReportsFragment.Callbacks {

	private long selectedId;
	private ReportsFragment reportsFragment;

	@Override
	public void onReportSelected(long reportid) {
		selectedId = reportid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// On recreation onCreate adds no fragment, so the field is unset and the restored
			// fragment is found by its container id.
			if (reportsFragment == null) {
				reportsFragment = (ReportsFragment) getSupportFragmentManager()
						.findFragmentById(R.id.fragment_1);
			}
			// If no fragment is found, the result is dropped.
			if (reportsFragment != null) {
				reportsFragment.saveCriteria(selectedId, data, resultCode);
			}
			break;
		default:
			; // ignore
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			selectedId = savedInstanceState.getLong("selectedId", selectedId);
		}
		// The permission check comes before setContentView, so no layout is set when it fails.
		if (!PermissionsActivity.hasStoragePermissions(this)) {
			Intent intent = new Intent(this, PermissionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.activity_savedreports_list);
		this.setTitle("All Saved Reports");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		// A fresh start adds the fragment; on recreation the manager restores the existing one.
		if (savedInstanceState == null) {
			FragmentTransaction ft = this.getSupportFragmentManager()
					.beginTransaction();
			reportsFragment = new ReportsFragment();
			ft.add(R.id.fragment_1, reportsFragment);
			ft.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("selectedId", selectedId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			// Other items return false so default handling continues.
			return false;
		}
	}

	@Override
	public int getViewType() {
		return 1;
	}

}
