/*
 * Lets the user pick a from/to day range on two date pickers and returns it to the caller as an
 * activity result. onCreate inflates the layout and finds both pickers before restoreDates seeds
 * them from the "from"/"to" millisecond strings in the launching intent. The four buttons route to
 * applyDateRange or finishWithMore. These put an "action" extra of "custom" or "more" in the
 * result; the custom result carries the range as millisecond strings, or empty strings when
 * cleared. The "customdateonly" extra hides the More and Done & Apply buttons.
 */
package com.obtanor.android.mobilebiz.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.core.BaseActivity_;

import java.util.Calendar;

public class GetDateRangeActivity extends BaseActivity_ {

	private DatePicker fromPicker;
	private DatePicker toPicker;

	/**
	 * Parses a millisecond timestamp into a calendar truncated to the day; uses today when blank.
	 * @param ccd
	 * @return
	 */
	private Calendar parseToCalendar(String ccd) {
		Calendar cal = Calendar.getInstance();
		// A blank value keeps the current time, which truncation then turns into today; any other
		// non-numeric string makes Long.valueOf throw NumberFormatException.
		if (AppUtils.isNotBlank(ccd)) cal.setTimeInMillis(Long.valueOf(ccd));
		AppUtils.truncateCalendarToDay(cal);
		return cal;
	}

	private void restoreDates() {
		Bundle extras = getIntent().getExtras();
		// Without extras the pickers keep the layout's initial dates.
		if (extras != null) {
			String from = extras.getString("from");
			String to = extras.getString("to");

			Calendar calFrom = parseToCalendar(from);
			Calendar calTo = parseToCalendar(to);

			// Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so it passes through
			// unchanged.
			fromPicker.updateDate(calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH), calFrom.get(Calendar.DAY_OF_MONTH));
			toPicker.updateDate(calTo.get(Calendar.YEAR), calTo.get(Calendar.MONTH), calTo.get(Calendar.DAY_OF_MONTH));
		}
	}


	/**
	 * clear takes priority over apply: it returns empty from/to strings without reading the
	 * pickers or setting the "apply" extra.
	 */
	protected void applyDateRange(boolean clear, boolean apply) {
		if (clear) {
			Intent intentResult = new Intent();
			intentResult.putExtra("action", "custom");
			intentResult.putExtra("from", "");
			intentResult.putExtra("to", "");
			setResult(RESULT_OK, intentResult);
			finish();
			return;
		}
		// From
		int year = fromPicker.getYear();
		int month = fromPicker.getMonth();
		int day = fromPicker.getDayOfMonth();

		// getInstance carries the current time of day, which the truncation removes so that
		// picking the same day in both pickers gives equal values.
		Calendar calFrom = Calendar.getInstance();
		calFrom.set(Calendar.YEAR, year);
		calFrom.set(Calendar.MONTH, month);
		calFrom.set(Calendar.DAY_OF_MONTH, day);
		AppUtils.truncateCalendarToDay(calFrom);
		long startTime = calFrom.getTimeInMillis();

		// To
		year = toPicker.getYear();
		month = toPicker.getMonth();
		day = toPicker.getDayOfMonth();
		Calendar calTo = Calendar.getInstance();
		calTo.set(Calendar.YEAR, year);
		calTo.set(Calendar.MONTH, month);
		calTo.set(Calendar.DAY_OF_MONTH, day);
		AppUtils.truncateCalendarToDay(calTo);
		long endTime = calTo.getTimeInMillis();

		// before is strict, so a one-day range with from equal to to is accepted; an earlier
		// to-date keeps the dialog open and shows a toast instead of finishing.
		if (calTo.before(calFrom)) {
			AppUtils.showCustomToast(GetDateRangeActivity.this, "TO DATE should be on or after " + AppUtils.formatDate(company, calFrom.getTime()));
			return;
		}

		Intent intentResult = new Intent();
		intentResult.putExtra("action", "custom");
		intentResult.putExtra("apply", apply);
		// Timestamps go back as decimal strings, the form parseToCalendar reads, so passing this
		// result back as the next launch's extras restores the same picker dates.
		intentResult.putExtra("from", "" + startTime);
		intentResult.putExtra("to", "" + endTime);
		setResult(RESULT_OK, intentResult);
		finish();
	}

	protected void finishWithMore() {
		Intent intentResult = new Intent();
		intentResult.putExtra("action", "more");
		setResult(RESULT_OK, intentResult);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.searchfilter_title_trandates);
		setContentView(R.layout.activity_custom_daterange);

		fromPicker = (DatePicker) findViewById(R.id.from);
		toPicker = (DatePicker) findViewById(R.id.to);

		// Must follow the findViewById calls above, since restoreDates writes into both pickers.
		restoreDates();

		// DONE
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyDateRange(false, false);
			}
		});

		// DONE & APPLY
		findViewById(R.id.btn_doneapply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyDateRange(false, true);
			}
		});

		// MORE
		findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithMore();
			}
		});

		// NONE
		findViewById(R.id.btn_none).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyDateRange(true, false);
			}
		});

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key reads as false, leaving both buttons visible.
			boolean customonly = extras.getBoolean("customdateonly");
			AppUtils.setViewVisible(this, R.id.btn_more, !customonly);
			AppUtils.setViewVisible(this, R.id.btn_doneapply, !customonly);
		}
	}

}
