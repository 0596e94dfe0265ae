package com.obtanor.android.mobilebiz.ui;

import android.os.Bundle;

import com.obtanor.android.mobilebiz.core.BaseActivity;

/**
 * Adds nothing to BaseActivity; onCreate only calls the superclass.
 */
public class MBQBS extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
