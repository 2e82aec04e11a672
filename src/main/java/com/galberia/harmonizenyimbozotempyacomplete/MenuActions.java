/*
 * Options-menu items shared by the screens: the action bar's home item closes the screen.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.Activity;
import android.view.MenuItem;

public final class MenuActions {
	private MenuActions() {
	}

	/** Returns true when the item was handled. */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
