/*
 * Holds the sliding menu's two-level model and the behaviour behind each entry. Groups are kept in
 * a TreeMap keyed by insertion index, and each MenuEntry keeps its children the same way, so a
 * position passed in by the adapter is also the map key. Selecting an entry calls execute, which
 * switches on its numeric action code. Depending on the code, it launches a screen, opens a web
 * page, store listing or mail chooser, or hands off to the NavigationMenu callbacks supplied at
 * construction. DualButtonEntry adds a second title, two click listeners and its own layout for
 * rows showing two buttons.
 */
package com.obtanor.android.mobilebiz.ui.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.DropboxSettings;
import com.obtanor.android.mobilebiz.ui.ManageDataActivity;
import com.obtanor.android.mobilebiz.ui.OtherAppsActivity;
import com.obtanor.android.mobilebiz.ui.PreferencesSubFeatureRecurringTransactions;
import com.obtanor.android.mobilebiz.ui.PreferencesSubFeatureSignatures;
import com.obtanor.android.mobilebiz.ui.reports.ReportsHomeActivity;
import com.slidingmenu.lib.SlidingMenu;

import java.util.TreeMap;

/**
 * 
 * Helper class that contains all the menu definitions needed to build the sliding menu
 * 
 *
 */
public class SlidingMenuItems {
	/**
	 * Group type codes whose groups act as plain links rather than expanding;
	 * SlidingMenuAdapter.onGroupClick loops over this array to decide.
	 */
	public static int[] groupActions = {
			100,
			10
	};
	
	/**
	 * addGroup assigns keys 0, 1, 2 and so on in order, which keeps each key equal to the group's
	 * list position.
	 */
	TreeMap<Integer, MenuEntry> groups = new TreeMap<Integer, MenuEntry>();
	private NavigationMenu callbacks;

	SlidingMenuItems(NavigationMenu callbacks) {
		this.callbacks = callbacks;
		groups = new TreeMap<Integer, MenuEntry>();
	}
	
	public long getGroupId(int groupPosition) {
		// An unknown position yields null from the map and then a NullPointerException on
		// entry.id.
		MenuEntry entry = groups.get(groupPosition);
		return entry.id;
	}
	
	public class MenuEntry {
		/**
		 * Keyed by insertion index, like the groups map, so child positions are map keys.
		 */
		TreeMap<Integer, MenuEntry> children = new TreeMap<Integer, MenuEntry>();
		public Integer action;
		public Integer type;
		public String title;
		public Integer iconResource;
		public int id;
		/**
		 * Controls whether SlidingMenuAdapter.getGroupView shows the expand/next indicator for a
		 * group.
		 */
		boolean showIndicator;
		
		public MenuEntry() {}
		
		public long getId() {
			return id;
		}
		
		public String toString() {
			return "title(" + title + ") "
					+ "action(" + action + ") "
					+ "type(" + type + ") "
					+ "iconResource(" + iconResource + ") "
					+ "showIndicator(" + showIndicator + ") ";
		}
		
		/**
		 * The child inherits this group's type and takes the current child count as both map key
		 * and id, with no indicator; on a group that already has two children, the new one gets id
		 * 2.
		 */
		public MenuEntry addChild(String title, Integer action,  Integer resId) {
			int id = children.size();
			MenuEntry entry = new MenuEntry(title, id, action, this.type, resId, false);
			children.put(id, entry);
			return entry;
		}
		
		public MenuEntry(String title, int id, Integer action, Integer type, Integer resId, boolean showIndicator) {
			this.title = title;
			this.action = action;
			this.id = id;
			this.type = type;
			this.iconResource = resId;
			this.showIndicator = showIndicator;
		}
		
		/**
		 * Only the map key follows the child count; the entry's type and icon stay null and its id
		 * field stays 0, so getChildId reports 0 for it at any position.
		 */
		public DualButtonEntry addButtonChild(int layoutResource, 
				String title, Integer action, View.OnClickListener listener1, 
				String title2, Integer type2, View.OnClickListener listener2) {
			
			DualButtonEntry entry = new DualButtonEntry();
			
			entry.layoutResource = layoutResource;
			entry.title = title;
			entry.action = action;
			entry.secondTitle = title2;
			entry.firstListener = listener1;
			entry.secondListener = listener2;
			
			int id = children.size();
			children.put(id, entry);
			return entry;
		}
		
		
		/**
		 * A null action does nothing, and a code with no case passes through the switch without
		 * effect; isDefault is read on every call but only the Companies case uses it.
		 */
		public void execute(Activity activity, SlidingMenu menu) {
			boolean isDefault = SyncDeviceMatcher.isDefaultDevice(activity);
			
			if(action != null) {
				switch(action) {
					// ########################################################################################
					// Home
					case 10:
						AppUtils.restartToHome(activity);
						menu.c(false);
						break;
					// ########################################################################################	
					// Transactions
					case 11:
						AppUtils.openSalesList(activity, null, true);
						menu.c(false);
						break;
					// ########################################################################################	
					// Customers (All contacts will be displayed)
					case 12:
						AppUtils.openContacts(activity, 2);
						menu.c(false);
						break;
					// ########################################################################################	
					// Products
					case 13:
						AppUtils.openProducts(activity);
						menu.c(false);
						break;
					// ########################################################################################	
					// Vendors
					case 14:
						AppUtils.openContacts(activity, 1);
						menu.c(false);
						break;
					// ########################################################################################	
					// Purchase orders
					case 15:
						AppUtils.openSalesList(activity, "purchaseorder", true);  
						menu.c(false);
						break;
					// ########################################################################################
					// Summary reports
					case 21:
						AppUtils.openReports(activity, ReportsHomeActivity.REPORT_SUMMARY);
						menu.c(false);
						break;
					// ########################################################################################	
					// Profit and loss reports
					case 22:
						AppUtils.openReports(activity, ReportsHomeActivity.REPORT_PROFIT_LOSS);
						menu.c(false);
						break;
					// ########################################################################################	
					// Top reports
					case 23:
						AppUtils.openReports(activity, ReportsHomeActivity.REPORT_TOP);
						menu.c(false);
						break;
					// ########################################################################################	
					// Signatures
					case 33:
						Intent window1 = new Intent(activity, PreferencesSubFeatureSignatures.class);
						// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target on the
						// back stack and removes the activities above it, instead of stacking a
						// second copy.
						window1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(window1);
						menu.c(false);
						break;
					// ########################################################################################	
					// Scan barcode
					case 34:
						AppUtils.openBarcodeScanner(activity);
						menu.c(false);
						break;
					 
					// ########################################################################################	
					// Companies (only on the default device)
					case 35:
						// On a non-default device this case opens nothing and does not call
						// menu.c.
						if (isDefault) {
							AppUtils.openCompanies(activity);
							menu.c(false);
						}
						break;
					// ########################################################################################	
					// Report H
					case 36:
						AppUtils.openQuickbooksExport(activity);
						menu.c(false);
						break;
					// ########################################################################################
					// Customer statement
					case 37:
						AppUtils.openCustomerStatement(activity, 0L, true);
						menu.c(false);
						break;
					// ########################################################################################	
					// Recurring transactions
					case 38:
						Intent window2 = new Intent(activity, PreferencesSubFeatureRecurringTransactions.class);
						window2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(window2);
						menu.c(false);
						break;
					// ########################################################################################	
					// Advanced lists
					case 41:
						AppUtils.openListsMenu(activity);
						menu.c(false);
						break;
					// ########################################################################################	
					// App preferences
					case 42:
						AppUtils.openPreferences(activity);
						menu.c(false);
						break;
					// ########################################################################################	
					// Manage data
					case 43:
						Intent window3 = new Intent(activity, ManageDataActivity.class);
						window3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(window3);
						menu.c(false);
						break;	
					// ########################################################################################	
					// Backup and restore
					case 44:
						Intent window4 = new Intent(activity, DropboxSettings.class);
						// Started without FLAG_ACTIVITY_CLEAR_TOP, so an existing instance on the
						// back stack is not brought forward.
						activity.startActivity(window4);
						menu.c(false);
						break;	
					// ########################################################################################	
					// Sync settings
					case 51:
						AppUtils.openSynchOptions(activity);
						menu.c(false);
						break;
					// ########################################################################################	
					// Reset device
					case 52:
						AppUtils.openSynchResetDevice(activity);
						menu.c(false);
						break;
					// ########################################################################################	
					// Reset cloud
					case 53:
						AppUtils.openSynchResetCloud(activity);
						menu.c(false);
						break;
					// ########################################################################################
					// Link users
					case 54:
						// Both web cases check connectivity first and stop with a toast when
						// offline, before any preference is read or a page opened.
						if(!AppUtils.isNetworkConnected(activity)) {
							AppUtils.showToast(activity, activity.getString(R.string.msg_internet_connection_is_required));
							break;
						}
						final String account = SynchManager.getPref(activity, SyncPref.ACCOUNT);
						final String userEmail = SynchManager.getPref(activity, SyncPref.EMAIL);

						Intent windos = new Intent(Intent.ACTION_VIEW);
						// Every query value goes through urlEncode: the redirect target is a full
						// URL nested inside a query parameter.
						String url = "https://" + SynchManager.serverHost + "/" + SynchManager.appPath + "/login/pre_?ccd=" + AppUtils.urlEncode(account) + "&email=" + AppUtils.urlEncode(userEmail) + "&redirect=" +
								AppUtils.urlEncode("https://" + SynchManager.serverHost + "/" + SynchManager.appPath + "/setup/userlist");
						// Uri.parse takes the already encoded string as is, and ACTION_VIEW leaves
						// the choice of app, normally a browser, to the system.
						windos.setData(Uri.parse(url));
						activity.startActivity(windos);
						menu.c(false);
						break;
						
					// ########################################################################################	
					// Manage users
					case 55:
						if(!AppUtils.isNetworkConnected(activity)) {
							AppUtils.showToast(activity, activity.getString(R.string.msg_internet_connection_is_required));
							break;
						}
						String id = SynchManager.getPref(activity, SyncPref.ACCOUNT);
						String email = SynchManager.getPref(activity, SyncPref.EMAIL);

						Intent setupWindow = new Intent(Intent.ACTION_VIEW);
						// Same login link as Link users but without a redirect parameter; unlike
						// that case, this one does not call menu.c afterwards.
						String setupUrl = "https://" + SynchManager.serverHost + "/" + SynchManager.appPath + "/login/pre_?ccd=" + AppUtils.urlEncode(id) + "&email=" + AppUtils.urlEncode(email);
						setupWindow.setData(Uri.parse(setupUrl));
						activity.startActivity(setupWindow);
						break;
					// ########################################################################################	
					// Log out
					case 56:
						// Log out, sync now and change role are delegated to the NavigationMenu
						// callbacks and do not call menu.c.
						callbacks.showLogoutDialog();
						break;
					// ########################################################################################	
					// Sync now
					case 57:
						callbacks.syncNow();
						break;
					// ########################################################################################	
					// Change role
					case 58:
						callbacks.changeRole();
						break;
					// ########################################################################################	
					// About
					case 61:
						AppUtils.openAbout(activity); 
						menu.c(false);
						break;
					// ########################################################################################	
					// Rate app
					case 62:
						try {
							String packageName = activity.getPackageName();
							// If no app handles the market: URI, startActivity throws
							// ActivityNotFoundException, which the empty catch swallows so
							// menu.c(false) still runs; FLAG_ACTIVITY_NO_HISTORY keeps the store
							// screen off the back stack once the user leaves it.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NO_HISTORY);
			    	    	activity.startActivity(intent);							
						} catch (Exception e) {}
		    	    	menu.c(false);
		    	    	break;
					// ########################################################################################	
					// Get support
					case 63:
					    // This launch has no catch, so a device with no app for the link throws
					    // ActivityNotFoundException out of execute and on into the adapter's click
					    // handler.
					    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.vendor.example")));
		    	    	menu.c(false);
		    	    	break;
					// ########################################################################################	
					// Other apps
					case 64:
						Intent windowapps = new Intent(activity, OtherAppsActivity.class);
						windowapps.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(windowapps);	
						menu.c(false);
						break;
					// ########################################################################################	
					// Switch device
					case 65:
						Intent windowswitch = new Intent(activity, com.obtanor.android.mobilebiz.ui.Screens.class);
						windowswitch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(windowswitch);	
						menu.c(false);
						break;
					// ########################################################################################	
					// Send support mail
					case 66:
						try {
							// The body starts with blank lines so the user writes above a block of
							// app, OS and device details.
							String versionName = "\n\n\n\n\n\n======================\n App Version: " + "1.5.2 - 43";
							versionName += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
							versionName += "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
							versionName += "\n Device: " + android.os.Build.DEVICE;
							versionName += "\n Model: " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
							
							final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
							// ACTION_SENDTO with a bare mailto: URI limits the chooser to mail
							// apps; the recipient comes from EXTRA_EMAIL and the subject is this
							// entry's title.
							emailIntent.setData(Uri.parse("mailto:"));
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "info@vendor.example" });
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, versionName);
							try {
								// A failure to start the chooser shows the exception text in a
								// toast; any other exception while building the intent is
								// swallowed by the outer catch, and menu.c(false) runs in both
								// cases.
								activity.startActivity(Intent.createChooser(emailIntent, "Email Support"));
							} catch (Exception e) {
								Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
							}
							
						} catch (Exception e1) {}
		    	    	menu.c(false);
		    	    	break;
				}
			}
		}
	}
	
	public int getGroupCount() {
		return groups.size();
	}

	public MenuEntry addGroup(String title, Integer type) {
		// Shorthand for heading groups: no action, no icon, indicator shown.
		return addGroup(title, type, null, null, true);
	}

	/**
	 * The new group's id and map key are both the current group count, e.g. 0 for the first group
	 * and 3 for the fourth.
	 */
	public MenuEntry addGroup(String title, Integer type, Integer action,  Integer resId, boolean showIndicator) {
		int id = groups.size();
		MenuEntry entry = new MenuEntry(title, id, action, type, resId, showIndicator);
		groups.put(id, entry);
		return entry;
	}

	public MenuEntry getChild(int groupPosition, int childPosition) {
		// Throws NullPointerException for an unknown group position and returns null for an
		// unknown child position.
		MenuEntry entry = groups.get(groupPosition);
		return entry.children.get(childPosition); 
	}

	public MenuEntry getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}
	
	
	/**
	 * Row model for a two-button child; SlidingMenuAdapter.getChildView checks for this type and
	 * builds the row from layoutResource, putting firstListener and secondListener on its buttons.
	 */
	class DualButtonEntry extends MenuEntry {
		public String secondTitle;
		public View.OnClickListener firstListener;
		public View.OnClickListener secondListener;
		
		/**
		 * The inflated layout must contain slide_button_1 and slide_button_2 for getChildView to
		 * work; a last_sync view is optional.
		 */
		public int layoutResource;

		public DualButtonEntry() {
			super();
		}
	}
}
