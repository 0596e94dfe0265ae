/*
 * Gives chart builders a base that copies the activity, view, dataManager and company of a
 * BaseFormFragment when it is constructed.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.obtanor.android.mobilebiz.chart.ChartBuilderBase;
import com.obtanor.android.mobilebiz.core.BaseFormFragment;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;

public class BaseReportFragment extends ChartBuilderBase {

	protected FragmentActivity activity;
	protected BizDatabase preferences;
	protected View view;
	protected CompanySettings dataHelper;
	
	/**
	 * The values are read once here, with preferences holding dataManager and dataHelper holding
	 * company. getView yields null if the form's view has not been created yet, and later changes
	 * to the form are not seen.
	 */
	public BaseReportFragment(BaseFormFragment baseform) {
		this.activity = baseform.getActivity();
		this.view = baseform.getView();
		this.preferences = baseform.dataManager;
		this.dataHelper = baseform.company;
	}
	
}
