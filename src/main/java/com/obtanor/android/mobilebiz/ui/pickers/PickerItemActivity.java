/*
 * Hosts ItemPickerFragment as the single pane of a picker screen, passing the launching intent's
 * extras on as the fragment's arguments.
 */
package com.obtanor.android.mobilebiz.ui.pickers;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.core.SimpleSinglePaneActivity;

/**
 * Can be used to pick an Item
 */
public class PickerItemActivity extends SimpleSinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		ItemPickerFragment fragment = new ItemPickerFragment();
        fragment.setArguments(BaseActivity_.bundleFromIntent(getIntent()));
		return fragment;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so the no-title request
		// comes before super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
