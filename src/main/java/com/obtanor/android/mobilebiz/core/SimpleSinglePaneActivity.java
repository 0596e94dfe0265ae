package com.obtanor.android.mobilebiz.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.android.mobilebiz.R;

/**
 * A base activity that hosts a single fragment and
 * correctly sets it up.
 */
public abstract class SimpleSinglePaneActivity extends BaseActivity_ {
	
	/**
	 * Either the newly added fragment or the one restored by tag; it can be null if nothing
	 * carries that tag.
	 */
	private Fragment paneFragment;
	
	/**
	 * Called in <code>onCreate</code> when the fragment constituting this activity is needed.
	 * The returned fragment's arguments will be set to the intent used to invoke this activity.
	 */
	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlepane_empty);
		
		if(getIntent().hasExtra(Intent.EXTRA_TITLE)) {
			String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
			this.setTitle(title);
		}
		
		// EXTRA_TITLE is used when present; otherwise the activity keeps its own title.
		CharSequence title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		if (title == null) {
			title = this.getTitle();
		}
		this.setTitle(title);
		
		// After recreation the fragment manager restores the fragment itself. Adding it again
		// would stack a duplicate, so it is only looked up by tag.
		if (savedInstanceState == null) {
			
			// Add the fragment on initial activity setup
			paneFragment = createFragment();
			// createFragment must not return null. The intent extras become the fragment's
			// arguments.
			paneFragment.setArguments(bundleFromIntent(getIntent()));
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root_container, paneFragment, "single_pane")
				.commit();
		} else {

			// Or reuse the existing fragment if it exists
			paneFragment = getSupportFragmentManager().findFragmentByTag("single_pane");
		}
	}
}
