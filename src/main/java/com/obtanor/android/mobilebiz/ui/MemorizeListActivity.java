/*
 * Hosts the recurring-transaction screen as three tabs (today, this week, all), each embedding
 * MemorizeListAllActivity with date-range and mode extras. The mode field switches every tab,
 * label and button between the schedule view and the created-transactions view ("tnx"), and
 * onSwitchClick flips it and reopens the screen through AppUtils. A confirmation dialog starts
 * CreateTodayTransactionsTask, which counts today's matching memorized entries off the UI thread.
 * The task then reports the count in a toast and reopens the screen on the today tab before
 * finishing.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseTabActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncPrompt;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import java.util.Date;

public class MemorizeListActivity extends BaseTabActivity {

	/**
	 * Compared only against "tnx"; any other value, including null, selects the schedule view. It
	 * is passed on to every tab and to reopened screens.
	 */
	private String mode;
	private ActionBar actionBar;

	/**
	 * Tag of the tab to select once all tabs exist ("today", "thisweek" or "all"); null leaves the
	 * TabHost on its default tab.
	 */
	private String tab;

	/*-- overriding methods --*/

	@Override
	protected void onCreate(Bundle icicle) {
		// The theme is applied before super.onCreate so that views inflated afterwards pick it up.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(icicle);

		setContentView(R.layout.activity_memorize_list);

		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));

		actionBar.setTitle(R.string.dashbd_reminders_recur_trans);

		// mode and tab must be read here, before addTabs, because each tab's intent, label and the
		// preselected tab all depend on them.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mode = extras.getString("mode");
			tab = extras.getString("tab");
			// A launch from a notification carries its id under notifykey, so that notification is
			// cancelled as soon as the screen opens.
			if (extras.containsKey("notifykey")) {
				int cancelCode = extras.getInt("notifykey");
				NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notifManager.cancel(cancelCode);
			}
		}

		// setup tabs
		addTabs();

		// setup text
		Button switchBtn = (Button) findViewById(R.id.mem_switch_btn);
		TextView label = (TextView) findViewById(R.id.subheader_txt);
		// In "tnx" mode the button offers the schedule view; otherwise it offers the transactions
		// view, and the subheader matches the current one.
		if ("tnx".equals(mode)) {
			switchBtn.setText(R.string.btn_switch_sched_view);
			label.setText(R.string.recurr_trans_created_lbl);
		} else {
			switchBtn.setText(R.string.btn_switch_trans_view);
			label.setText(R.string.recurr_settings_schedule_lbl);
		}
		// show the footer when the transaction limit is reached
		AppUtils.setViewVisible(this, R.id.sub_footer,
				SynchManager.isTransactionLimitReached(this));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
		case RUN_TODAY_DIALOG:
			builder = new AlertDialog.Builder(this);
			Dialog dialog = builder.setMessage(R.string.recurr_trans_create_confirm)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int which) {
									// The limit is checked again at click time; when it is
									// reached, AppUtils.startSynchRecordLimit is called instead of
									// running the task.
									if (!SynchManager.isTransactionLimitReached(MemorizeListActivity.this)) {
										new CreateTodayTransactionsTask(MemorizeListActivity.this)
												.execute();
									} else {
										AppUtils.startSynchRecordLimit(
												MemorizeListActivity.this,
												2,
												2);
									}
								}
							}).setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// nothing to do
								}
							}).create();
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}


	/**
	 * Adds one settings action, shown on the action bar with its text; selecting it opens
	 * PreferencesSubFeatureRecurringTransactions.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		int groupId = 0;
		menu
				.add(groupId, OPTION_ID_SETTINGS, 0, "Settings")
				.setIcon(R.drawable.actbar_action_settings)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	/*-- listeners --*/

	public void onListClick(View view) {
		AppUtils.openListsMenu(this);
	}

	/*-- overriding methods --*/

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTION_ID_SETTINGS:
			Intent prefs = new Intent(this,
					PreferencesSubFeatureRecurringTransactions.class);
			startActivity(prefs);
			return true;
		case android.R.id.home:
			// The app icon does not navigate up here; it hands control to SyncPrompt.syncIfNeeded
			// instead.
			new SyncPrompt(this).syncIfNeeded(true, null);
			return true;
		default:
			return true;
		}
	}

	public void onRunTodayClick(View view) {
		showDialog(RUN_TODAY_DIALOG);
	}

	public void onSwitchClick(View view) {
		// Toggles between null and "tnx", then relaunches through AppUtils.openMemorizeList with
		// the new mode and no tab tag.
		if ("tnx".equals(mode)) {
			mode = null;
		} else {
			mode = "tnx";
		}
		AppUtils.openMemorizeList(this, mode, null);
	}

	/*-- support methods --*/

	private static final int RUN_TODAY_DIALOG = 1;
	private static final int OPTION_ID_SETTINGS = 1;

	/**
	 * The all tab passes no from or to extras, so MemorizeListAllActivity gets null dates for it.
	 */
	private void addAllTab() {
		TabHost tabHost = getTabHost();
		Intent listIntent = new Intent(this, MemorizeListAllActivity.class);
		if (mode != null) {
			listIntent.putExtra("mode", mode);
		}

		tabHost.addTab(tabHost
				.newTabSpec("all")
				.setIndicator(createTabIndicator(R.string.recurr_tab_all))
				.setContent(listIntent));
	}

	private void addTabs() {

		// setup Today tab
		addTodayTab();

		// setup Week tab
		addThisWeekTab();

		// setup All tab
		addAllTab();

		// switch to the selected tab if needed
		if (tab != null) {
			// Must run after all three addTab calls, since the tag can only match a tab that
			// already exists.
			getTabHost().setCurrentTabByTag(tab);
		}
	}

	private void addThisWeekTab() {
		TabHost tabHost = getTabHost();
		Intent listIntent = new Intent(this, MemorizeListAllActivity.class);
		// The range spec "w+0" resolves to a two-element array whose entries become this tab's
		// from and to bounds.
		DateRange dateRange = new DateRange("w+0");
		Date[] dateRangeDates = dateRange.resolveDates();
		listIntent.putExtra("from", dateRangeDates[0]);
		listIntent.putExtra("to", dateRangeDates[1]);
		if (mode != null) {
			listIntent.putExtra("mode", mode);
		}

		int stringId = "tnx".equals(mode) ? R.string.recurr_created_this_week_tab
				: R.string.recurr_due_this_week_tab;
		tabHost.addTab(tabHost
				.newTabSpec("thisweek")
				.setIndicator(
						createTabIndicator(getString(stringId)))
				.setContent(listIntent));
	}

	private void addTodayTab() {
		TabHost tabHost = getTabHost();
		Intent listIntent = new Intent(this, MemorizeListAllActivity.class);
		if (mode != null) {
			listIntent.putExtra("mode", mode);
		}
		Date today = new Date();
		// truncateDateToDay changes the Date in place, so from and to are the same day-start
		// instant.
		AppUtils.truncateDateToDay(today);
		listIntent.putExtra("from", today);
		listIntent.putExtra("to", today);

		int stringId = "tnx".equals(mode) ? R.string.recurr_created_today_tab : R.string.recurr_due_today_tab;
		tabHost.addTab(tabHost
				.newTabSpec("today")
				.setIndicator(
						createTabIndicator(getString(stringId)))
				.setContent(listIntent));
	}

	/*-- inner classes --*/

	public class CreateTodayTransactionsTask extends
			AsyncTask<Void, Void, Integer> {

		private Context context;
		private ProgressDialog progressDialog;

		/**
		 * Constructed on the UI thread from the dialog click, so the non-cancelable progress
		 * dialog is up before execute() is called.
		 */
		CreateTodayTransactionsTask(Context context) {
			this.context = context;
			progressDialog = ProgressDialog.show(MemorizeListActivity.this,
					null, getString(R.string.please_wait_lbl), false, false);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Date today = new Date();
			AppUtils.truncateDateToDay(today);
			// The count is limited to reminder types 3 and 1, with today as both bounds of the
			// date range.
			final int[] includeReminderTypes = { 3, 1 };
			return dataManager.countMemorizedMatching(company, today, today, includeReminderTypes, true);
		}

		@Override
		protected void onPostExecute(Integer count) {
			// Any exception from dismissing is swallowed so the toast and the refresh still run.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}

			AppUtils.showToast(context, getString(
					R.string.recurr_created_no_trans_summary, count));

			// refresh the list
			AppUtils.openMemorizeList(MemorizeListActivity.this, mode,
					"today");
			// The list is refreshed by opening a new instance on the today tab and finishing this
			// one, rather than requerying the embedded tabs.
			finish();
		}
	}
}
