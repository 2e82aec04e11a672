/*
 * Exercises DashboardHomeActivity under Robolectric: its action bar, banner layout and four-entry
 * grid, dropping the adapter on destroy, the share and home menu items, entry taps that open a
 * player or the store link, and the grid's span count at phone and tablet widths. It also runs
 * Googleplay_1581031920_c897d37cb5 through its fallback and manufacturer branches, and checks that
 * the manifest declares the Glide configuration. start() builds a visible activity and idles the
 * main looper so posted work has run before the assertions.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private DashboardHomeActivity start() {
        DashboardHomeActivity activity = Robolectric.buildActivity(DashboardHomeActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(DashboardHomeActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void opensWithActionBarBannerAndFourEntries() {
        DashboardHomeActivity activity = start();
        assertTrue(activity.getSupportActionBar().isShowing());
        // The ad container is expected to hold exactly one child view.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        RecyclerView list = list(activity);
        assertEquals(4, list.getAdapter().getItemCount());
        // Children follow adapter order, so child 1 is the second entry.
        assertEquals("Evening Songs", ((TextView) list.getChildAt(1)).getText().toString());
        // selectedIndex is -1 while no entry has been tapped.
        assertEquals(-1, activity.selectedIndex);
    }

    @Test
    public void listLetsGoOfItsAdapterWhenTheScreenCloses() {
        // destroy() after visible() runs the full teardown; by then the list must have let go of
        // its adapter.
        RecyclerView list = list(Robolectric.buildActivity(DashboardHomeActivity.class).setup().visible().destroy().get());
        assertNull(list.getAdapter());
    }

    @Test
    public void menuSharesAndSendsOtherItemsToMenuActions() {
        DashboardHomeActivity activity = start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Share is expected to start a chooser wrapping an ACTION_SEND whose text holds the store
        // details link for this package.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + activity.getPackageName()));

        // Home is passed as a bare RoboMenuItem since the options menu need not contain it;
        // handling it finishes the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void entryTapOpensPlayerOrStoreLink() {
        DashboardHomeActivity activity = start();
        list(activity).getChildAt(0).performClick();
        // Tapping child 0 opens the player activity of this class name within the app's package.
        assertEquals(activity.getPackageName() + ".Audioplayer_1581031908_7631eeb54d",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, starting an intent nothing resolves fails, so the market intent
        // is given a ResolveInfo first.
        shadowOf(app).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + activity.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, new android.content.pm.ResolveInfo());
        list(activity).getChildAt(3).performClick();
        // The store entry is child 3, the last of the four.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeLinkFallsBackAndTakesAmazonAndSamsungBranches() {
        Application app = RuntimeEnvironment.getApplication();
        String id = app.getPackageName();
        Googleplay_1581031920_c897d37cb5 store = new Googleplay_1581031920_c897d37cb5();
        // With the check on and only the web link resolvable, runIntent is expected to fall back
        // from the market link to the web link.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=" + id));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        store.runIntent(app);
        assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
        // Turning the check off lets the manufacturer branches start their links without
        // registering them.
        shadowOf(app).checkActivities(false);

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        store.runIntent(app);
        assertEquals("amzn://apps/" + id, shadowOf(app).getNextStartedActivity().getDataString());
        // On this manufacturer branch a sublink of the developer form is expected to end in the
        // unable_to_open_market_link toast with no activity started.
        store.runIntent(new SublinkContext(app, "developer?id=Someone"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        store.runIntent(app);
        assertEquals("samsungapps://ProductDetail/" + id, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void spanCountStaysDefaultOnPhone() {
        // With the default phone configuration the span count stays 2 even at twice the screen
        // width.
        assertEquals(2, spanCountAtTwiceScreenWidth());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void spanCountWidensOnTablet() {
        // On an 800dp-wide screen the same steps are expected to give 4 spans.
        assertEquals(4, spanCountAtTwiceScreenWidth());
    }

    private int spanCountAtTwiceScreenWidth() {
        DashboardHomeActivity activity = start();
        RecyclerView list = list(activity);
        GridLayoutManager layout = (GridLayoutManager) list.getLayoutManager();
        // Laying the list out at twice the screen width and re-attaching the manager lets a
        // width-based span rule apply before the count is read.
        list.layout(0, 0, 2 * DeviceUtils.getScreenWidth(activity), 100);
        layout.onAttachedToWindow(list);
        return layout.getSpanCount();
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        // ManifestParser reads the GlideModule entries from manifest meta-data; exactly one, a
        // GlideConfiguration, is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    /** An application context whose store sublink is the given text. */
    private static final class SublinkContext extends ContextWrapper {
        /**
         * Built on the application's own assets, metrics and configuration, overriding only the
         * sublink string.
         */
        private final Resources resources;

        SublinkContext(Application app, final String sublink) {
            super(app);
            Resources base = app.getResources();
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    // Every other string id falls through to the real resources.
                    return id == R.string.Googleplay_1581031920_c897d37cb5_sublink ? sublink : super.getString(id);
                }
            };
        }

        @Override
        public android.content.Context getApplicationContext() {
            // Returning this means code asking this context for its application context still gets
            // the changed sublink, not the real application's.
            return this;
        }

        @Override
        public Resources getResources() {
            return resources;
        }
    }
}
