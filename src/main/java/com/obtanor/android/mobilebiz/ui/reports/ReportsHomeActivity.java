/*
 * Presents the reports home as three swipeable pages, with action bar tabs kept in step with the
 * ViewPager both ways. The dashboard page fills four containers with a period selector and three
 * year-driven fragments. The activity finds these by container id to pass on period changes,
 * filter changes and show or hide requests. The sync menu action uses request code 2, and a
 * successful result rebuilds the pages. A receiver held between onResume and onPause refreshes the
 * menu after each sync broadcast. The saved report last chosen is remembered across recreation and
 * paired with request code 1 results.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncPrompt;
import com.obtanor.android.mobilebiz.synch.SyncResultReceiver;
import com.obtanor.android.mobilebiz.ui.PermissionsActivity;
import com.obtanor.android.mobilebiz.ui.Screens;
import com.obtanor.android.mobilebiz.ui.helpers.RefreshMenuHelper;

import java.util.Calendar;

public class ReportsHomeActivity extends BaseActivity_ implements
		ActionBar.TabListener, PeriodSelectorFragment.OnPeriodChangeListener,
		ReportsFragment.Callbacks, TopCustomersFilterDialog.FilterListener {

	private long selectedId;
	public static int TAB_MIDDLE = 1;
	public static int TAB_LAST = 2;
	/**
	 * Left at its default of 0, the first page, and used by onCreate when the intent has no
	 * extras.
	 */
	public static int DEFAULT_TAB;
	/**
	 * The pages the drawer opens (its entries 21, 22 and 23): the dashboard, the summary reports
	 * and the saved reports, matching the entry each tab marks in onCreate.
	 */
	public static int REPORT_SUMMARY = 0;
	public static int REPORT_PROFIT_LOSS = TAB_MIDDLE;
	public static int REPORT_TOP = TAB_LAST;

	ReportsPagerAdapter pagerAdapter;
	private SyncResultReceiver syncReceiver;
	ViewPager pager;
	private ReportsFragment reportListFragment;

	public static class DashboardFragment extends Fragment {
		/**
		 * Static, so a single inflated dashboard view is shared by every instance of this fragment
		 * and outlives any one of them.
		 */
		private static View cachedView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// A view can have only one parent, so the cached view is detached from its old
			// container first.
			if (cachedView != null) {
				ViewGroup parent = (ViewGroup) cachedView.getParent();
				if (parent != null)
					parent.removeView(cachedView);
			}
			// Inflate the layout for this fragment
			try {
				cachedView = inflater.inflate(
						R.layout.fragment_rpt_dashboard_home, container, false);
				// Add sub fragments
				getFragmentManager().beginTransaction()
						.replace(R.id.fragment_1, new PeriodSelectorFragment())
						.replace(R.id.fragment_2, new QuarterTotalsFragment())
						.replace(R.id.fragment_3, new TopCustomersFragment())
						.replace(R.id.fragment_4, new TopItemsFragment()).commit();
			} catch (InflateException e) {
				/* ignored, the cached view is returned */
			}
			return cachedView;
		}
	}

	public class ReportsPagerAdapter extends FragmentPagerAdapter {

		public ReportsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			switch (i) {
			case 0:
				return new DashboardFragment();
			case 1:
				return new SummaryReportsFragment();
			case 2:
				// The saved reports fragment is kept for onActivityResult. That method searches
				// the manager when this is not called, such as after recreation when the adapter
				// reuses existing pages.
				reportListFragment = new ReportsFragment();
				return reportListFragment;
			}
			return null;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.title_activity_reports_section1)
						.toUpperCase();
			case 1:
				return getString(R.string.title_activity_reports_section2)
						.toUpperCase();
			case 2:
				return getString(R.string.title_activity_reports_section3)
						.toUpperCase();
			}
			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages, which is
			// how a successful sync refreshes them.
			return POSITION_NONE;
		}
	}

	private String formatYearOffset(int viewYear) {
		String period = "";
		final int currYear = Calendar.getInstance().get(Calendar.YEAR);
		int vy = Integer.valueOf(viewYear).intValue();
		// Example: the year before the current one gives y-1, the current year y+0 and the next
		// year y+1.
		int yearDiff = vy - currYear;
		if (yearDiff >= 0) {
			period = "y+" + yearDiff;
		} else {
			period = "y" + yearDiff;
		}
		return period;
	}

	private void registerSyncReceiver() {
		// Rebuilding the menu on each registration brings the sync item up to date whenever the
		// screen returns.
		invalidateOptionsMenu();
		// The receiver is built once and registered again on each resume; onPause unregisters it.
		if (syncReceiver == null) {
			syncReceiver = new SyncResultReceiver() {
				@Override
				public void onSyncSuccess() {
					invalidateOptionsMenu();
				}
			};
		}
		IntentFilter filter = new IntentFilter("SYNC_SUCCESSFUL");
		registerReceiver(syncReceiver, filter);
	}

	@Override
	public void onPeriodChanged(int year) {
		// pass refresh to children expecting the year parameter
		QuarterTotalsFragment fragment = (QuarterTotalsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_2);
		if (null != fragment)
			fragment.setYear(year);
		TopCustomersFragment fragment2 = (TopCustomersFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_3);
		if (null != fragment2)
			fragment2.setFilter(formatYearOffset(year), "10");
		TopItemsFragment fragment3 = (TopItemsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_4);
		if (null != fragment3)
			fragment3.setFilter(formatYearOffset(year), "10");
		return;
	}

	@Override
	public void setFragmentsVisible(int visible) {
		QuarterTotalsFragment fragment1;
		TopCustomersFragment fragment2;
		TopItemsFragment fragment3;
		// hide yearly reports if year selection shows "All"
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		fragment1 = (QuarterTotalsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_2);
		fragment2 = (TopCustomersFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_3);
		fragment3 = (TopItemsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_4);
		if (visible == PeriodSelectorFragment.PERIOD_NONE) {
			if (null != fragment1)
				ft.hide(fragment1);
			if (null != fragment2)
				ft.hide(fragment2);
			if (null != fragment3)
				ft.hide(fragment3);
		} else {
			if (null != fragment1)
				ft.show(fragment1);
			if (null != fragment2)
				ft.show(fragment2);
			if (null != fragment3)
				ft.show(fragment3);
		}
		ft.commit();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			android.app.FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			android.app.FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			android.app.FragmentTransaction ft) {
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is offered to the inherited dialog first, whatever its request code.
		dialog.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// The field can be unset after recreation because the pager reuses existing fragments
			// without calling getItem, so the manager's fragments are searched instead.
			if (reportListFragment == null) {
				for (Fragment f : getSupportFragmentManager().getFragments()) {
					if (f instanceof ReportsFragment)
						reportListFragment = (ReportsFragment) f;
				}
			}
			reportListFragment.updateCriteria(selectedId, data, resultCode);
			break;
		case 2:
			// Request code 2 comes from the sync started in onOptionsItemSelected. Only a
			// successful sync rebuilds the pages, but the menu is refreshed either way.
			if (resultCode == Activity.RESULT_OK) {
				pager.getAdapter().notifyDataSetChanged();
			}
			invalidateOptionsMenu();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			selectedId = savedInstanceState.getLong("selectedId", selectedId);
		}
		setContentView(R.layout.activity_reports_home);
		// Without storage permission the permissions screen is opened with CLEAR_TOP and this
		// activity finishes, skipping all setup below.
		if (!PermissionsActivity.hasStoragePermissions(this)) {
			Intent intent = new Intent(this, PermissionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}

		// Setup the action bar
		final ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
		// Show Tabs Only in Reports Home View No Drop Down
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Setup the pager
		pagerAdapter = new ReportsPagerAdapter(getSupportFragmentManager());
		pager = ((ViewPager) findViewById(R.id.pager));
		pager.setAdapter(pagerAdapter);
		// When swiping between different sections, select the corresponding
		// tab
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		// Create a tab for each of the three pages
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
		}
		Bundle extras = this.getIntent().getExtras();
		int tab = DEFAULT_TAB; // Default to first tab Dashboard View
		if (null != extras) {
			// With extras but no tab key, getInt returns 0, the dashboard. Without extras the
			// pager stays on its first page.
			tab = extras.getInt("tab");
			pager.setCurrentItem(tab);
		}
		int current;
		// The entry passed to createDialog follows the starting tab: 23 for TAB_LAST, 22 for
		// TAB_MIDDLE and 21 otherwise.
		if (tab == TAB_LAST) {
			current = 23;
		} else
			current = 21;
		if (tab == TAB_MIDDLE) {
			current = 22;
		}
		createDialog(this, current, 20);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_reports_home, menu);
		// The sync item is redrawn each time the menu is built, which invalidateOptionsMenu
		// triggers after syncs and results.
		RefreshMenuHelper.updateRefreshItem(this, menu, R.id.menu_sync, 0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_sync) {
			AppUtils.startSynchActionForResult(this, "1", 2);
			return true;
		} else if (itemId == android.R.id.home) {
			// Going home first offers a sync if one is needed and restarts to the home screen only
			// once that is done.
			new SyncPrompt(this).syncIfNeeded(true,
					new SyncPrompt.CompletionCallback() {
						@Override
						public void onDone() {
							AppUtils.restartToHome(ReportsHomeActivity.this);
						}
					});
			return true;
		}
		// Other items return false so default handling continues.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering throws when the receiver is not registered, so any failure here is
		// ignored.
		try {
			unregisterReceiver(syncReceiver);
		} catch (Exception e) {
			// ignored
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// register synch result receiver
		registerSyncReceiver();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// selectedId is saved so a report chosen before recreation still pairs with a request code
		// 1 result afterwards.
		outState.putLong("selectedId", selectedId);
	}

	@Override
	public void onSavedReportSelected(long reportid) {
		selectedId = reportid;
	}

	@Override
	public void updateFilter(String period, String resultCount) {
		// Called by the top customers filter dialog with a period code and result count, which go
		// straight to the top customers fragment.
		TopCustomersFragment fragment2 = (TopCustomersFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_3);
		fragment2.setFilter(period, resultCount);
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

}
