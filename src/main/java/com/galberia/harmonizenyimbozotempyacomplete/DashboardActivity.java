/*
 * Provides shared behaviour for dashboard screens built on AndromoRecyclerActivity. Subclasses
 * decide, through shouldHideActionBar and shouldShowAds, whether the action bar is hidden and
 * whether a banner is shown. onCreate records which entry of getDashboardActivities the running
 * class is. The options menu combines the inflated dashboard menu with a share item that always
 * shows, and a selection goes first to sharing, then to MenuActions, then to the superclass.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
	protected abstract boolean shouldHideActionBar();
	protected abstract boolean shouldShowAds();

	private ImageView backgroundImage;
	/**
	 * Index of this activity within getDashboardActivities, or -1 while still unknown or when the
	 * class is not listed there.
	 */
	int selectedIndex = -1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (shouldHideActionBar()) {
			ActionBar bar = getSupportActionBar();
			if (bar != null)
				bar.hide();
		} else {
			// If we're showing the action bar...

			if (selectedIndex == -1) {
				// Find the index of the current activity
				String className = getClass().getName();
				String packageName = getPackageName();
				String[] lsDashboardActivities = getDashboardActivities();
				int i = 0;
				for (String str : lsDashboardActivities) {
					// Entries are class names relative to the package: with package com.x, the
					// entry Home matches the class com.x.Home.
					if (className.equals(packageName + "." + str)) {
						break;
					}
					++i;
				}
				// When no entry matched, the loop ends with i equal to the array length, and that
				// value is turned into -1.
				if (i >= lsDashboardActivities.length)
					i = -1;
				selectedIndex = i;
			}
		}

		// The banner depends on the subclass, but loadAds below runs on every create whether or
		// not a banner is shown.
		if (shouldShowAds()) {
			// Show the banner ad
			LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdManager.showBannerAd(this, layout);
		}

		AdManager.loadAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		if (inflater != null) {
			inflater.inflate(R.menu.dashboard_options_menu, menu);
		}

		//region This code adds a share menu icon so that it shows in the toolbar
		MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			//besides that you also need this line to show the share icon otherwise it will
			//not show
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		//endregion

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing both drawables and dropping the reference keeps the destroyed activity from
		// holding on to the images.
		if (backgroundImage != null) {
			// Release the background image
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The share id is the one given to the item added in onCreateOptionsMenu. Other items go
		// to MenuActions first and reach the superclass only when MenuActions returns false.
		if (item.getItemId()==R.id.share) {
			//Create share intent and start the activity
			Intent shareIntent = IntentUtils.createShareIntent(this);
			startActivity(shareIntent);
			return true;
		} else {
			return MenuActions.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
        super.onPause();
    }

	@Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
