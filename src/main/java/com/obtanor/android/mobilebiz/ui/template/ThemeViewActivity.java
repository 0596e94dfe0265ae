/*
 * Hosts a ThemeViewFragment for one theme, passing the uuid from the launching intent as its
 * argument and showing the window's indeterminate progress indicator while the fragment reports
 * loading.
 */
package com.obtanor.android.mobilebiz.ui.template;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;

public class ThemeViewActivity extends BaseActivity_ implements ThemeViewFragment.LoadingCallback{
	private String uuid;
	
	@Override
	public void setLoading(boolean isLoading) {
		// Called through the fragment's LoadingCallback to show or hide the title-bar spinner.
		setProgressBarIndeterminateVisibility(isLoading);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_theme_view);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		
		setProgressBarVisibility(true);
		uuid = getIntent().getStringExtra("uuid");
		// Create the detail fragment and add it to the activity
        if (savedInstanceState == null) {
            // Only on first creation; after recreation the fragment manager restores the existing
            // fragment, and adding again would stack a second copy.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment detailFragment = new ThemeViewFragment();
            
            Bundle bundle = new Bundle();
            bundle.putString("uuid", uuid);
            detailFragment.setArguments(bundle);
            
            ft.add(R.id.embedded, detailFragment);
            ft.commit();
        }
		setTitle("Theme");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.theme_view, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
        	// Up simply closes this screen rather than navigating to a parent activity.
        	finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
