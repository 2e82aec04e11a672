/*
 * Boots the dashboard activity under Robolectric and reports what it shows, optionally following
 * one entry and one track. start drives the flow and calls ServiceHost between steps so that bound
 * and started services take effect. show prints the activity's title and visible texts through
 * printTexts, then draws the decor view into a bitmap and writes it as a PNG.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: runs the launcher under Robolectric, the app's host here, prints what the
 * screen shows and saves it as target/start.png. With -Dentry=ClassName it taps that dashboard
 * entry and shows the screen it opens (target/entry.png); with -Dplay=N it then taps track N of
 * that player and prints what AudioService plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The host's part: the cache service that players bind, and media for the MediaPlayer.
        ServiceHost.bind(AudioCacheService.class);
        // Every data source reports a 1000 ms duration and no preparation delay, so the shadow
        // MediaPlayer can prepare any url it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DashboardHomeActivity dashboard = Robolectric.buildActivity(DashboardHomeActivity.class).setup().visible().get();
        // Idling runs the work the activity posted during setup, so the screenshot shows its
        // settled state.
        shadowOf(Looper.getMainLooper()).idle();
        show(dashboard, "target/start.png");

        String entry = System.getProperty("entry", "");
        if (entry.isEmpty()) {
            return;
        }
        // An entry name that getDashboardActivities does not list gives position -1.
        int position = Arrays.asList(dashboard.getDashboardActivities()).indexOf(entry);
        dashboard.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Under Robolectric the tap only records the intent; the activity is then built by hand
        // from it below.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        System.out.println("tapped " + entry + ", started: " + next);
        // An intent without a component is only printed, because there is no class to build.
        if (next != null && next.getComponent() != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity opened = Robolectric.buildActivity(cls, next).setup().visible().get();
            // Runs the services that the new activity started during setup, so their results reach
            // the screen before it is captured.
            ServiceHost.runStartedServices();
            show(opened, "target/entry.png");
            String track = System.getProperty("play", "");
            // Tracks are only tapped in AndromoRecyclerActivity screens, whose recyclerView holds
            // the rows; position N is the adapter position.
            if (!track.isEmpty() && opened instanceof AndromoRecyclerActivity) {
                ((AndromoRecyclerActivity) opened).recyclerView.findViewHolderForAdapterPosition(Integer.parseInt(track)).itemView.performClick();
                ServiceHost.runStartedServices();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                // Comes from ServiceHost's kept instances, so it is null unless something bound or
                // started AudioService through the host.
                AudioService audio = ServiceHost.running(AudioService.class);
                // Reads the private dataSource field of the shadow's data source to print the url
                // or path that was set, followed by the player state.
                System.out.println("AudioService plays: " + (audio == null ? "nothing"
                        : ReflectionHelpers.getField(shadowOf(audio.getPlayer()).getDataSource(), "dataSource")
                        + " (" + shadowOf(audio.getPlayer()).getState() + ")"));
            }
        }
    }

    private static void show(Activity activity, String png) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("action bar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Uses the decor view's laid-out size, which the class qualifiers fix at 360x640 dp at
        // xhdpi, which is 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void printTexts(View view) {
        // Walks the tree depth first and prints only visible TextViews with text; a TextView is
        // not a ViewGroup, so hidden or empty ones are skipped without recursing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
