/*
 * Keeps the ordered list of report ids shown on a company's dashboard as a JSON array string under
 * the "rpt_in_dash" user preference, and turns it into TemplateRecord rows. Readers go through
 * readDashboardIds, which falls back to an empty array, and every writer stores a whole array
 * string back under the same key. Ids are taken as strings from the "_id" column, which is why
 * setOnDashboard compares them against the id's decimal text.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.template.TemplateRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DashboardReports {

	/*
	 * Reports dashboard methods
	 */

	public static ArrayList<TemplateRecord> loadDashboardReports(Context ctx, SharedPreferences prefs,	BizDatabase dbHelper, CompanySettings userData) {
		// Reloads the company record so the user id used below comes from the database rather than
		// the caller's copy.
		userData = dbHelper.getCompany(userData.getUserId());
		
		ArrayList<String> reportIds = new ArrayList<String>();
		try {
			// When nothing is stored yet, the default is the ids of the reports returned by
			// queryReports with the filter value 8; writing the result back below makes that
			// default the stored list from then on.
			JSONArray saveOrder = readDashboardIds(ctx, dbHelper, prefs, userData, encodeReportIds(dbHelper, userData.getUserId()));
			for (int n=0; n<saveOrder.length(); n++) {
				String id = saveOrder.getString(n);
				reportIds.add(id);
			}
			// Initialize the dashboard ids
			UserPrefs.setStringPref(ctx, dbHelper, userData,"rpt_in_dash", saveOrder.toString());
		} catch (JSONException e) {
			// On a JSON error the id list stays empty or partial and loading carries on with what
			// was collected.
			e.printStackTrace();
		}
		
		ArrayList<TemplateRecord> data = new ArrayList<TemplateRecord>();
		
		Cursor c = dbHelper.getReports(userData.getUserId(), reportIds);
		// moveToFirst guards against an empty cursor; the cursor is closed either way.
		if (c.moveToFirst()) {
			for (int n=0; n<c.getCount(); n++) {
				c.moveToPosition(n);
				long id = AppUtils.getLongColumn(c, "_id");
				String title = AppUtils.getStringColumn(c, "rpt_title");
				int type = AppUtils.getIntColumn(c, "rpt_type");
				boolean summarycount = AppUtils.getBooleanColumn(c, "rpt_summarycount");
				
				long total = 0L;
				// calcReportValue runs only for reports flagged for a summary count; the others
				// get a total of 0.
				if (summarycount) {
					total = dbHelper.calcReportValue(id, userData.getUserId());
				}				
				data.add(new TemplateRecord(id, type, title, summarycount, total));
			}
		}
		c.close();
		
		return data;
	}	
	
	public static boolean saveAllToDashboard(Context ctx, BizDatabase dbHelper, SharedPreferences prefs, CompanySettings userData) {
		// Replaces the stored list with every report of the user, as returned by queryReports with
		// a null id filter.
		return UserPrefs.setStringPref(ctx, dbHelper, userData,"rpt_in_dash", encodeReportIds(dbHelper, userData.getUserId(), true));
	}	
	
	
	
	
	private static JSONArray readDashboardIds(Context ctx, BizDatabase dbHelper, SharedPreferences prefs, CompanySettings userData, String defaultIdJsonArray) {
		String s = UserPrefs.getStringPref(ctx, userData, "rpt_in_dash", defaultIdJsonArray);
		// A blank preference is read as an empty list, and text that does not parse as JSON also
		// yields an empty array, so callers never get null.
		if (AppUtils.isBlank(s)) { s = "[]"; }
		JSONArray stored = null;
		
		try {
			stored = new JSONArray(s);
		} catch (JSONException e) {
			e.printStackTrace();
			stored = new JSONArray();
		}
		return stored;
	}	
	
	private static String encodeReportIds(BizDatabase dbHelper, long userId) {
		return encodeReportIds(dbHelper, userId, false);
	}

	
	private static String encodeReportIds(BizDatabase dbHelper, long userId, boolean getAll) {
		// getAll passes no id filter; otherwise only the fixed filter value 8 is passed.
		Cursor c = getAll ? dbHelper.queryReports(userId, (long[])null) : dbHelper.queryReports(userId, new long[]{8L});
		JSONArray idsArray = new JSONArray();
		
		for (int n=0; n<c.getCount(); n++) {
			c.moveToPosition(n);
			String id = AppUtils.getStringColumn(c, "_id");
			idsArray.put(id);
		}
		c.close();
		return idsArray.toString();
	}
	
	
	public static void setOnDashboard(Context ctx, BizDatabase dbHelper, SharedPreferences prefs, CompanySettings userData, long id, boolean onDashboard) {
        try {
			// No default list is supplied here, unlike in loadDashboardReports.
			JSONArray stored = readDashboardIds(ctx, dbHelper, prefs, userData, null);
			JSONArray updated = new JSONArray();
			
			boolean foundId = false;
			// Copy all but the updated record
			for (int n=0; n<stored.length(); n++) {
				String value = stored.getString(n);
				if (("" + id).equals(value)) {
					foundId = true;
				} else {
					updated.put(value);
				}
			}
			
			// The preference is written only when the state changes. Example: stored ["3","7"]
			// with id 7 and onDashboard false stores ["3"]; id 9 with onDashboard true appends 9
			// to the original array, giving ["3","7",9].
			if (onDashboard) { // add control to dashboard
				if (!foundId) {
					stored.put(id);
					UserPrefs.setStringPref(ctx, dbHelper, userData,"rpt_in_dash", stored.toString());
				}
			} else { // remove control from dashboard
				if (foundId) {
					UserPrefs.setStringPref(ctx, dbHelper, userData,"rpt_in_dash", updated.toString());
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public static boolean clearDashboard(Context ctx, BizDatabase dbHelper, SharedPreferences prefs, CompanySettings userData) {
		// Stores an empty JSON array rather than removing the value.
		return UserPrefs.setStringPref(ctx, dbHelper, userData,"rpt_in_dash", "[]");
	}	
	
}
