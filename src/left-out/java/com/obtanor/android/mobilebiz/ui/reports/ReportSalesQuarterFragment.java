/*
 * Shows sales totals per quarter for one year, which onCreate sets to the current calendar year.
 * Each onResume or setYear call starts a new QuarterTotalsTask. renderQuarterTotals folds a cursor
 * of month and totalamt rows into a month-to-total map and lets QuarterRowBuilder add one row per
 * index it reports. openSalesByMonth opens the monthly report for a chosen quarter of this year.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.Calendar;
import java.util.HashMap;

public class ReportSalesQuarterFragment extends BaseFragment  {

	int year;

	private View progressView;

	/**
	 * The year is replaced and the totals reload at once, so the shown totals follow the new year.
	 */
	public void setYear(int year) {
		this.year = year;
		loadTotals();
	}

	private void loadTotals() {
		new QuarterTotalsTask(this).execute();
	}

	protected void openSalesByMonth(int quarter) {
		// Launch sales by month report
		Bundle args = new Bundle();
		// The quarter and year are both passed as strings.
		args.putString("quarter", String.valueOf(quarter));
		args.putString("year", String.valueOf(year));
		AppUtils.openReport(getActivity(), ReportType.SALES_BY_MONTH, args);
	}

	protected void renderQuarterTotals(Cursor cursor) {
		try {
			HashMap<Integer,Double> map = new HashMap<Integer,Double>();
			for (int i=0; i< cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				double totalSales = AppUtils.getDoubleColumn(cursor, "totalamt"); 
				// The month column is read as text and parsed, so a non-numeric value throws; the
				// finally block still closes the cursor.
				int month = Integer.valueOf(AppUtils.getStringColumn(cursor, "month"));
				// When two rows carry the same month, the later row's total replaces the earlier
				// one.
				map.put(month, totalSales);
			}

			QuarterRowBuilder builder = new QuarterRowBuilder(this, map);

			for (int i=0; i<builder.rowCount(); i++) {
				builder.addRow(i);
			}

		} finally {
			cursor.close();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Calendar cal = Calendar.getInstance();
		this.year = cal.get(Calendar.YEAR);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View mainView = inflater.inflate(R.layout.fragment_rpt_dashboard_quarter_totals, null);
		progressView = (View)inflater.inflate(R.layout.fragment_progressbar, null);

		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadTotals();
	}
}
