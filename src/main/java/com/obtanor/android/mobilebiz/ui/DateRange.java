/*
 * Turns a range key into a two-element array of start and end dates. Keys are either fixed names
 * or a prefix followed by an integer count, tested in turn by resolveDates. Most cases delegate to
 * AppUtils, while custom keys carry epoch milliseconds and quarter offsets are computed here. A
 * null or unrecognised key yields today for both ends. getDateMillis and toString both recompute
 * the range on each call.
 */
package com.obtanor.android.mobilebiz.ui;

import com.obtanor.android.mobilebiz.database.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateRange {
	
	public static String customKey = "custom";
	public static String weekToDateKey = "wtd";
	public static String monthToDateKey = "mtd";
	public static String quarterToDateKey = "qtd";
	public static String yearToDateKey = "ytd";
	public static String yesterdayKey = "yesterday";
	public static String tomorrowKey = "tomorrow";
	public static String dayMinusKey = "d-";
	public static String dayPlusKey = "d+"; 
	public static String weekMinusKey = "w-";
	public static String weekPlusKey = "w+";
	public static String monthMinusKey = "m-";
	public static String monthPlusKey = "m+";
	public static String quarterMinusKey = "q-";
	public static String quarterPlusKey = "q+";
	public static String yearMinusKey = "y-";
	public static String yearPlusKey = "y+";
	public static String lastMonthKey = "lm";
	public static String lastWeekKey = "lw";
	public static String nextWeekKey = "nw";
	public static String nextMonthKey = "nm";
	
	
	public String key;
	/**
	 * Captured at construction and used only for the today fallback, so that fallback reflects
	 * when the object was made, not when it is resolved.
	 */
	public Calendar calendar;

	public DateRange(String key) {
		this.key = key;
		calendar = Calendar.getInstance();
	}
	
	public Date[] resolveDates() {
		if (key != null) {
			
			if (key.startsWith(customKey)) {
				return parseCustomRange(key);
			} else if (weekToDateKey.equals(key)) {
				return AppUtils.getCurrentWeekRange();
			} else if (monthToDateKey.equals(key)) {
				return AppUtils.getMonthToDateRange();
			} else if (quarterToDateKey.equals(key)) {
				return AppUtils.getQuarterToDateRange();
			} else if (yearToDateKey.equals(key)) {
				return AppUtils.getYearToDateRange();
			} else if (key.equals(yesterdayKey)) {
				// Yesterday and tomorrow use a separate one-day helper from the one behind the d-
				// and d+ keys.
				return AppUtils.getDayRange2(1, true);
			} else if (key.equals(tomorrowKey)) {
				return AppUtils.getDayRange2(1, false);
			} else if (key.startsWith(dayMinusKey)) {
				int days = Integer.valueOf(key.replace(dayMinusKey, ""));
				return AppUtils.getDayRange(days, true);
			} else if (key.startsWith(dayPlusKey)) {
				int days = Integer.valueOf(key.replace(dayPlusKey, ""));
				return AppUtils.getDayRange(days, false);
			} else if (key.startsWith("dtw")) {
				int weeks = Integer.valueOf(key.replace("dtw", ""));
				return AppUtils.getWeekDateRange(weeks, true);
			} else if (key.startsWith("dtm")) {
				int months = Integer.valueOf(key.replace("dtm", ""));
				return AppUtils.getMonthRange(months, true);
			} else if (key.startsWith("dty")) {
				int years = Integer.valueOf(key.replace("dty", ""));
				return AppUtils.getYearRange(years, true);
			} else if (key.startsWith(weekMinusKey)) {
				int weeks = Integer.valueOf(key.replace(weekMinusKey, ""));
				return AppUtils.getWeekRange(weeks, true);
			} else if (key.startsWith(weekPlusKey)) {
				int weeks = Integer.valueOf(key.replace(weekPlusKey, ""));
				return AppUtils.getWeekRange(weeks, false);
			} else if (key.startsWith(monthMinusKey)) {
				int months = Integer.valueOf(key.replace(monthMinusKey, ""));
				return AppUtils.getMonthRange2(months, true);
			} else if (key.startsWith(monthPlusKey)) {
				int months = Integer.valueOf(key.replace(monthPlusKey, ""));
				return AppUtils.getMonthRange2(months, false);
			} else if (key.startsWith(quarterMinusKey)) {
				int quarters = Integer.valueOf(key.replace(quarterMinusKey, ""));
				// Only the first date of the quarter-to-date range is used, as the anchor for
				// whole-quarter shifts.
				Date[] qdates = AppUtils.getQuarterToDateRange();
				Calendar start = Calendar.getInstance();
				start.setTime(qdates[0]);
				// Moves back three months per quarter, and the end is three months after the start
				// minus one day; with an anchor on the first day of April, q-1 runs from the first
				// of January to the last of March.
				start.add(Calendar.MONTH, (quarters * -3));
				
				Calendar end = Calendar.getInstance();
				end.setTime(start.getTime());
				end.add(Calendar.MONTH, 3);
				end.add(Calendar.DATE, -1);
				
				return new Date[] { start.getTime(), end.getTime() };
				
			} else if (key.startsWith(quarterPlusKey)) {
				int quarters = Integer.valueOf(key.replace(quarterPlusKey, ""));
				Date[] qdates = AppUtils.getQuarterToDateRange();
				Calendar start = Calendar.getInstance();
				start.setTime(qdates[0]);
				// Same as q- but forward; a count of 0 in either direction gives the whole anchor
				// quarter.
				start.add(Calendar.MONTH, (quarters * 3));
				
				Calendar end = Calendar.getInstance();
				end.setTime(start.getTime());
				end.add(Calendar.MONTH, 3);
				end.add(Calendar.DATE, -1);
				
				return new Date[] { start.getTime(), end.getTime() };
			} else if (key.startsWith(yearMinusKey)) {
				int years = Integer.valueOf(key.replace(yearMinusKey, ""));
				return AppUtils.getYearRange2(years, true);
			} else if (key.startsWith(yearPlusKey)) {
				int years = Integer.valueOf(key.replace(yearPlusKey, ""));
				return AppUtils.getYearRange2(years, false);
			} else if (key.startsWith(lastMonthKey)) {
				int months = Integer.valueOf(key.replace(lastMonthKey, ""));
				return AppUtils.getRecentMonthsRange(months);
			} else if (key.startsWith(nextMonthKey)) {
				int months = Integer.valueOf(key.replace(nextMonthKey, ""));
				return AppUtils.getMonthSpan(months);
			} else if (key.startsWith(lastWeekKey)) {
				int weeks = Integer.valueOf(key.replace(lastWeekKey, ""));
				return AppUtils.getDateRange(weeks);
			} else if (key.startsWith(nextWeekKey)) {
				int weeks = Integer.valueOf(key.replace(nextWeekKey, ""));
				return AppUtils.getRecentDateRange(weeks);
			} 
		}

		// Two separate Date objects come from the same captured instant, so start and end do not
		// share one mutable instance.
		Date currentDate = calendar.getTime();
		AppUtils.truncateDateToDay(currentDate);
		Date currentDateCopy = calendar.getTime();
		AppUtils.truncateDateToDay(currentDateCopy);
		
		return new Date[] {
				currentDate, 
				currentDateCopy}; // today
	}
	
	public long[] getDateMillis() {
		long[] millis = null;
		Date[] range = resolveDates();
		millis = new long[] {
				range[0].getTime(),
				range[1].getTime() };
		return millis;
	}
	
	@Override
	public boolean equals(Object another) {
		// Equality depends only on key; a null key is never equal to anything, not even itself,
		// and the argument must be a DateRange.
		DateRange other = (DateRange) another;
		if (key != null) {
			return (key.equals(other.key));
		}
		return false;
	}
	
	@Override
	public String toString() {
		// Renders both ends as month abbreviation, day and year, recomputed from resolveDates on
		// each call.
		SimpleDateFormat format = new SimpleDateFormat("MMM-dd-yyyy");
		Date[] range = resolveDates();
		return "From(" + format.format(range[0]) + ")  To(" + format.format(range[1]) + ")";
	}
	
	private Date[] parseCustomRange(String key) {
		// Missing parts default to the current time: custom_1000_2000 gives Date(1000) to
		// Date(2000), while a bare custom gives now for both.
		Date[] range = new Date[] { new Date(), new Date() };
		if (AppUtils.isNotBlank(key)) {
			String[] values = key.split("_");
			if (values.length > 1) {
				range[0] = new Date(Long.valueOf(values[1]).longValue());
			}
			if (values.length > 2) {
				range[1] = new Date(Long.valueOf(values[2]).longValue());
			}
		}
		return range;
	}
	
}
