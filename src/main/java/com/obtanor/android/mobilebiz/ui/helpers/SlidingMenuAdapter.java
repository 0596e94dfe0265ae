/*
 * Adapts a SlidingMenuItems tree to an ExpandableListView and handles its clicks. Group and child
 * lookups, counts and ids are delegated to the items object. The view methods inflate a fresh row
 * on each call and pick its background by comparing the entry's action with the currentAction
 * given at construction. Clicks run the entry's execute against the stored activity and sliding
 * menu. getGroupView also writes each group's expanded state to the default shared preferences
 * under "c_" plus the group position.
 */
package com.obtanor.android.mobilebiz.ui.helpers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.ui.Screens;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingMenuAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
	private Activity activity;
	/**
	 * Action code of the screen that owns this menu; rows whose entry action matches it get the
	 * highlighted background.
	 */
	private Integer currentAction;

	private SlidingMenuItems menuItems;
	private SlidingMenu slidingMenu;

	private Drawable expandIcon;
	private Drawable nextIcon;
	private SharedPreferences prefs;

	/**
	 * Read when a dual-button row is built, so setLastSync only affects rows created after the
	 * call.
	 */
	private String lastSyncText;

	public SlidingMenuAdapter(Activity activity, SlidingMenu slidingMenu, SlidingMenuItems items, Integer currentAction) {
		this.slidingMenu = slidingMenu;
		this.menuItems = items;
		this.activity = activity;
		this.currentAction = currentAction;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		expandIcon = activity.getResources().getDrawable(R.drawable.actbar_navigation_s_expand);
		nextIcon = activity.getResources().getDrawable(R.drawable.actbar_navigation_s_next);
	}

	public void setLastSync(String text) {
		lastSyncText = text;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return menuItems.getChild(groupPosition, childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		SlidingMenuItems.MenuEntry entry = (SlidingMenuItems.MenuEntry) getChild(groupPosition, childPosition);
		return entry.getId();
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is ignored; each call inflates a new row, so nothing carries over from a
		// recycled view.
		View v = activity.getLayoutInflater().inflate(R.layout.slidingmenu_expandable_child, null);
		SlidingMenuItems.MenuEntry entry = (SlidingMenuItems.MenuEntry) getChild(groupPosition, childPosition);

		// Dual-button entries replace the default child layout with their own layoutResource and
		// attach the entry's two listeners directly to the buttons.
		if (entry instanceof SlidingMenuItems.DualButtonEntry) {
			SlidingMenuItems.DualButtonEntry dual = (SlidingMenuItems.DualButtonEntry) entry;

			v = activity.getLayoutInflater().inflate(dual.layoutResource, null);

			Button btn1 = (Button) v.findViewById(R.id.slide_button_1);
			Button btn2 = (Button) v.findViewById(R.id.slide_button_2);

			// Set first Button
			btn1.setText(dual.title);
			btn1.setCompoundDrawables(null, null, null, null);
			btn1.setBackgroundResource(Screens.getGrayStateColorDrawable(activity));

			// Set second Button
			btn2.setBackgroundResource(Screens.getGrayStateColorDrawable(activity));
			btn2.setText(dual.secondTitle);
			btn1.setCompoundDrawables(null, null, null, null);

			// Set click listeners
			btn1.setOnClickListener(dual.firstListener);
			btn2.setOnClickListener(dual.secondListener);

			// Set sync text
			TextView syncText = (TextView) v.findViewById(R.id.last_sync);
			// Only layouts that contain a last_sync view show the sync text.
			if (syncText != null) syncText.setText(lastSyncText);
		} else {
			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			if (entry.iconResource != null) {
				icon.setImageDrawable(activity.getResources().getDrawable(entry.iconResource));
			} else {
				icon.setVisibility(View.GONE);
			}

			if (entry.action == currentAction) {
				v.setBackgroundResource(R.drawable.state_color_android_blue);
			}

			String title = entry.title;
			((TextView) v.findViewById(R.id.text1)).setText(title);
		}

		// Runs for both branches above, so this is the background the child row ends up with.
		if (entry.action == currentAction) {
			v.setBackgroundResource(Screens.getAndroidStateColorDrawable(activity));
		} else {
			v.setBackgroundResource(Screens.getGrayStateColorDrawable(activity));
		}
		return v;
	}

	public int getChildrenCount(int groupPosition) {
		// Counts the group's children map, which holds entries from both addChild and
		// addButtonChild.
		SlidingMenuItems.MenuEntry entry = (SlidingMenuItems.MenuEntry) getGroup(groupPosition);
		return entry.children.size();
	}

	public Object getGroup(int groupPosition) {
		return menuItems.getGroup(groupPosition);
	}

	public int getGroupCount() {
		return menuItems.getGroupCount();
	}

	public long getGroupId(int groupPosition) {
		return menuItems.getGroupId(groupPosition);
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		SlidingMenuItems.MenuEntry entry = (SlidingMenuItems.MenuEntry) menuItems.getGroup(groupPosition);

		View v;
		// Groups with an icon reuse the child row layout, the others the group layout; the null
		// checks below cover a layout lacking the drop or icon view.
		if (entry.iconResource == null) {
			v = activity.getLayoutInflater().inflate(R.layout.slidingmenu_expandable_group, null);
		} else {
			v = activity.getLayoutInflater().inflate(R.layout.slidingmenu_expandable_child, null);
		}

		ImageView drop = (ImageView) v.findViewById(R.id.drop);
		if (drop != null) {
			if (isExpanded) {
				drop.setImageDrawable(expandIcon);
			} else {
				drop.setImageDrawable(nextIcon);
			}
			drop.setVisibility(entry.showIndicator ? View.VISIBLE : View.GONE);
		}

		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		if (icon != null) {
			if (entry.iconResource != null) {
				icon.setImageDrawable(activity.getResources().getDrawable(entry.iconResource));
			} else {
				icon.setVisibility(View.GONE);
			}
		}
		((TextView) v.findViewById(R.id.text1)).setText(entry.title);

		if (entry.action == currentAction) {
			v.setBackgroundResource(Screens.getAndroidStateColorDrawable(activity));
		} else {
			v.setBackgroundResource(Screens.getBlackStateColorDrawable(activity));
		}

		// Set the expanded state to preferences
		prefs.edit().putBoolean("c_" + groupPosition, isExpanded).commit();
		return v;
	}

	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		((SlidingMenuItems.MenuEntry) getChild(groupPosition, childPosition)).execute(activity, slidingMenu);
		return true;
	}

	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// The group's action runs before the type check, so even a group that expands normally
		// also runs its action on each tap.
		SlidingMenuItems.MenuEntry entry = menuItems.getGroup(groupPosition);
		entry.execute(activity, slidingMenu);

		// True means it doesn't use an expandable mechanism
		int[] groupActions = SlidingMenuItems.groupActions;

		// Only groups whose type is listed in SlidingMenuItems.groupActions return true and so do
		// not expand or collapse; a null type never matches and gives false.
		for (int groupAction : groupActions) {
			if (entry.type != null && entry.type == groupAction)
				return true;
		}
		return false;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
