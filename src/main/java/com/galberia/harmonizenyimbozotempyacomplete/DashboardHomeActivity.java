/*
 * The launcher: shows the entries of getDashboardActivities with their titles. A tap on an
 * Activity entry starts it; any other entry is a store link whose runIntent opens it.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

public class DashboardHomeActivity extends DashboardActivity {
	@Override
	protected boolean shouldHideActionBar() {
		return false;
	}

	@Override
	protected boolean shouldShowAds() {
		return true;
	}

	@Override
	protected int getDefaultSpanCount() {
		return 2;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showLabels(Arrays.asList(getResources().getStringArray(R.array.dashboard_titles)));
	}

	@Override
	protected void onItemClick(int position) {
		String[] entries = getDashboardActivities();
		if (position < 0 || position >= entries.length) {
			return;
		}
		try {
			Class<?> entry = Class.forName(getPackageName() + "." + entries[position]);
			if (Activity.class.isAssignableFrom(entry)) {
				startActivity(new Intent(this, entry));
			} else {
				new Googleplay_1581031920_c897d37cb5().runIntent(this);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
