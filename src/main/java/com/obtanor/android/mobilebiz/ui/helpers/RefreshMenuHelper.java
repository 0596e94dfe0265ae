/*
 * Shows the refresh menu item with a red icon, pinned to the action bar, when the sync preference
 * DATA_CHANGED reads true; otherwise it restores the normal icon and the caller's show-as-action
 * mode.
 */
package com.obtanor.android.mobilebiz.ui.helpers;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

public class RefreshMenuHelper {
	/**
	 * A generic method to update the Refresh/Synch Icon in the menu
	 * @param ctx
	 * @param menu
	 * @param menuId
	 * @param defaultShowAsAction
	 */
	public static void updateRefreshItem(Context ctx, Menu menu, int menuId, int defaultShowAsAction) {
		if(menu == null) return;
		
		MenuItem item = menu.findItem(menuId);
		if(item == null) return;
		
		// Boolean.valueOf yields true only for the text "true", ignoring case, so any other stored
		// value counts as unchanged.
		boolean changed = Boolean.valueOf(SynchManager.getPrefOrDefault(ctx, SyncPref.DATA_CHANGED, "false"));
		if(changed) {
			item.setIcon(ctx.getResources().getDrawable(R.drawable.actbar_navigation_refresh_red));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setVisible(true);
		} else {
			item.setIcon(ctx.getResources().getDrawable(R.drawable.actbar_navigation_refresh));
			item.setShowAsAction(defaultShowAsAction);
			if (defaultShowAsAction == MenuItem.SHOW_AS_ACTION_NEVER)
				item.setVisible(false);
			else
				item.setVisible(true);
		}
	}
}
