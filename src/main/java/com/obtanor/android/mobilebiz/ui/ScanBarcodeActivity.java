package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

/**
 * Screen hosting a {@link ScanBarcodeFragment}.
 */
public class ScanBarcodeActivity extends BaseActivity_ {

    /**
     * Only set on first creation. After recreation the restored fragment stays in the
     * FragmentManager under "scan".
     */
    private ScanBarcodeFragment scanFragment;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results go through the base class first and are then forwarded to dialog and to the
		// fragment, whose category picker is started through this activity.
		dialog.onActivityResult(requestCode, resultCode, intent);
		getSupportFragmentManager().findFragmentByTag("scan").onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// set theme prior to call super which creates view hierarchy
		Screens.applyThemeFromPreferences(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanbarcode);

		ActionBar ab = getActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
		
		setTitle(R.string.menu_scan_barcodes);

		// On recreation the FragmentManager restores the fragment. Adding it again would duplicate
		// it.
		if (savedInstanceState == null) {
			scanFragment = new ScanBarcodeFragment();

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			ft.replace(R.id.fragment, scanFragment, "scan");
			ft.commit();
		}
		
		// Runs on every creation, including after recreation.
		createDialog(this, 34, 30);
	
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	            // Respond to the action bar's Up/Home button
	        	AppUtils.restartToHome(this);
	        	return true;

		}
		// Other menu items are not consumed here.
		return false;
	}
}
