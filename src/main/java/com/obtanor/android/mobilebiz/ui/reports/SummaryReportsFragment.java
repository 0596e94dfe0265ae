/*
 * Shows a fixed grid of built-in summary reports taken from a string-array resource and opens the
 * matching report when one is tapped. onCreate builds the name list and drops the profit-and-loss
 * entry on devices matched by SyncDeviceMatcher.isSpecialDevice. openReport maps the tapped name
 * back to a ReportType by comparing it with string resources. For profit and loss it first checks
 * that a companion expenses app is installed, and if it is not, offers to open its store listing.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFormFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

public class SummaryReportsFragment extends BaseFormFragment {
	/**
	 * Names in grid order; openReport indexes this array with the tapped position, so it must be
	 * the same array the adapter shows.
	 */
	String[] reportNames;
	
	public SummaryReportsFragment() {}

	//#region override methods ---------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reportNames = getResources().getStringArray(R.array.list_rpt_summary_reports);
		if(SyncDeviceMatcher.isSpecialDevice(getActivity())) {
			// One slot fewer, for the single profit-and-loss entry the loop skips; for example, 8
			// names become 7.
			String[] names = new String[reportNames.length-1];
			for(int i = 0, j=0; i < reportNames.length; i++) {
				if(!reportNames[i].equals(getString(R.string.rpt_profit_loss))) {
					names[j] = reportNames[i];
					j++;
				}
			}
			reportNames = names;
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rpt_dashboard_summaryreports, null);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Report fragment does not contain menu.
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Hides both the chart and the saved-report action groups while this list is shown.
		menu.setGroupVisible(R.id.menu_group_charts, false);
		menu.setGroupVisible(R.id.menu_group_savedreports, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The adapter gets the already filtered names, so grid positions line up with reportNames.
		StringArrayAdapter adp = new StringArrayAdapter(getActivity(), reportNames, R.layout.simple_grid_item, R.id.text1);
		
		GridView gridView = (GridView)view.findViewById(R.id.list); 
		gridView.setAdapter(adp);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				openReport(position);
			}
		});		
	}
	//#endregion override methods -------------------------------------------------------------------------
	
	private void openReport(int pos0) {
		// Matching by display text rather than by position keeps the mapping right after onCreate
		// removes an entry; each check is a separate if, so every name that matches runs its open
		// call.
		String reportName = reportNames[pos0];
		
		if(reportName.equals(getString(R.string.rpt_sales_by_month))) {
			AppUtils.openReport(getActivity(), ReportType.SALES_BY_MONTH, null);
		}
		if(reportName.equals(getString(R.string.rpt_sales_by_quarter))) {
			AppUtils.openReport(getActivity(), ReportType.SALES_BY_QTR, null);
		}
		if(reportName.equals(getString(R.string.rpt_sales_by_year))) {
			AppUtils.openReport(getActivity(), ReportType.SALES_BY_YEAR, null);
		}
		if(reportName.equals(getString(R.string.rpt_sales_by_customer))) {
			AppUtils.openReport(getActivity(), ReportType.SALES_BY_CUSTOMER, null);
		}
		if(reportName.equals(getString(R.string.rpt_sales_by_item))) {
			AppUtils.openReport(getActivity(), ReportType.SALES_BY_ITEM, null);
		}
		if(reportName.equals(getString(R.string.rpt_customer_aging))) {
			AppUtils.openReport(getActivity(), ReportType.CUSTOMER_AGING, null);
		}
		// Profit and loss never opens on special devices, in line with its removal from the list
		// there.
		if(!SyncDeviceMatcher.isSpecialDevice(getActivity())) {
			if(reportName.equals(getString(R.string.rpt_profit_loss))) {
				if(AppUtils.isExpensesAppInstalled(getActivity())) {
					AppUtils.openReport(getActivity(), ReportType.PROFIT_LOSS, null);
				}
				else {
					// Yes opens the app's store listing through a store URI, and No only closes
					// the dialog.
					new AlertDialog.Builder(getActivity()).setMessage("To generate this report, you need to have Expenses @t Work app on this device. Do you want to install this ?")
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id=com.example.companionapp"));
							startActivity(myIntent);
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.show();
				}
			}
		}
		if(reportName.equals(getString(R.string.rpt_sales_by_users))) {
			AppUtils.openReport(getActivity(), ReportType.SALES_BY_USERS, null);
		}
	}
}
