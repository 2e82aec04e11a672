/*
 * Drives the player activities the way a user would, opening each from DashboardHomeActivity and
 * running the services it starts through ServiceHost. The tests check that a first open expands
 * and saves the playlist and a second open reads it as FRESH, that a tap downloads a track from a
 * local server into AudioCacheService and plays the cached file, that a tap without a network
 * shows the no-network toast, and that a long press shows track info with or without details, or a
 * failure toast. Every media source reports 1000 ms, and AsyncTasks run inline.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer audioHost;

    @Before
    public void setUp() {
        // ServiceHost starts clean with a bound AudioCacheService before any player opens;
        // tearDown destroys that service again.
        ServiceHost.reset();
        ServiceHost.bind(AudioCacheService.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Runnable::run makes AsyncTasks such as TrackDetailsTask run inline, so their results are
        // in place by the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the cache service lets go of its receivers
        ServiceHost.running(AudioCacheService.class).onDestroy();
        if (audioHost != null) {
            audioHost.stop(0);
        }
    }

    /** Opens a player as the dashboard does, and lets the services it started run. */
    private <T extends Activity> T open(Class<T> player) {
        DashboardHomeActivity dashboard = Robolectric.buildActivity(DashboardHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A player's position in the dashboard list is the index of its simple class name in
        // getDashboardActivities.
        int position = Arrays.asList(dashboard.getDashboardActivities()).indexOf(player.getSimpleName());
        dashboard.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Robolectric records started activities rather than launching them, so the recorded
        // intent is used to build the player.
        T activity = Robolectric.buildActivity(player, shadowOf(dashboard).getNextStartedActivity()).setup().visible().get();
        // Runs the services the new player started during setup.
        ServiceHost.runStartedServices();
        return activity;
    }

    private static RecyclerView list(Activity player) {
        RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler_view);
        // Measuring and laying out at 1000 by 2000 pixels creates the child views that label() and
        // performClick use.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static String label(Activity player, int position) {
        return ((TextView) list(player).getChildAt(position)).getText().toString();
    }

    @Test
    public void firstOpenExpandsAndSavesThenReopenLoadsTheSavedPlaylist() {
        Activity player = open(Audioplayer_1581031908_7631eeb54d.class);
        assertEquals(2, list(player).getAdapter().getItemCount());
        assertEquals("Morning One", label(player, 0));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1581031908_7631eeb54d_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("Audioplayer_1581031908_7631eeb54d.playlist").exists());

        Activity again = open(Audioplayer_1581031908_7631eeb54d.class);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1581031908_7631eeb54d_PlaylistManager.readStatus(app));
        assertEquals("Morning Two", label(again, 1));
    }

    /** Serves the tracks on a free port of this machine; returns its address. */
    private String serveTracks() throws Exception {
        audioHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        audioHost.createContext("/", exchange -> {
            // Each body is RIFF followed by the request path, so a downloaded file shows which url
            // it came from, e.g. RIFF/choir_2.wav.
            byte[] body = ("RIFF" + exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        audioHost.start();
        return "http://127.0.0.1:" + audioHost.getAddress().getPort();
    }

    @Test
    public void tapDownloadsTheTrackIntoTheCacheAndPlaysItThenPlaysTheCachedFileAtOnce() throws Exception {
        String host = serveTracks();
        Activity player = open(Audioplayer_1581031916_7e58f6b820.class);
        // getCurrentPlaylist is static, so rewriting the track's url here sends the next tap to
        // the local server in place of localhost:8765.
        AudioItem track = Audioplayer_1581031916_7e58f6b820_PlaylistManager.getCurrentPlaylist().tracks.get(1);
        String url = track.url = track.url.replace("http://localhost:8765", host);
        // The tap starts a download that runStartedServices then carries out through the cache
        // service.
        list(player).getChildAt(1).performClick();
        ServiceHost.runStartedServices();

        AudioCacheService cache = ServiceHost.running(AudioCacheService.class);
        assertTrue(cache.isDownloaded(url));
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());
        // The file's bytes show it came from /choir_2.wav, the second track.
        assertEquals("RIFF/choir_2.wav", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(DataSource.toDataSource(file.getPath()), playing());

        // With the server stopped, the second tap can only work from the cache: it must start a
        // single PLAY with the cached file's path and nothing more.
        audioHost.stop(0);
        audioHost = null;
        list(player).getChildAt(1).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(file.getPath(), play.getStringExtra(AudioService.EXTRA_LOCATION));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The data source of AudioService's player. */
    private static DataSource playing() {
        return shadowOf(ServiceHost.running(AudioService.class).getPlayer()).getDataSource();
    }

    @Test
    public void withoutNetworkTheTapShowsTheNoNetworkMessage() {
        Activity player = open(Audioplayer_1581031913_975090904d.class);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed after opening, so only the tap finds none.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list(player).getChildAt(0).performClick();
        assertEquals(app.getString(R.string.status_no_network), ShadowToast.getTextOfLatestToast());
    }

    private static String longPressForInfo(Activity player, int position) {
        // Toasts are reset so a toast from an earlier press is not taken for this one; a dialog
        // that is not showing gives null.
        ShadowToast.reset();
        list(player).getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void longPressShowsTrackInfoWithAndWithoutDetailsOrTheFailureToast() {
        Audioplayer_1581031913_975090904d player = open(Audioplayer_1581031913_975090904d.class);
        String url = "http://localhost:8765/evening_1.wav";
        // The metadata is keyed by url with an empty header map, matching the setDataSource(url,
        // HashMap) call TrackDetailsTask makes for http sources.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        String info = longPressForInfo(player, 0);
        // With artist and year seeded, the dialog lists both along with the url, and
        // trackInfoReady is set.
        assertTrue(info, info.contains("Artist: The Choir") && info.contains("Year: 2019") && info.contains(url));
        assertTrue(player.trackInfoReady);

        info = longPressForInfo(player, 1);
        // Track two has no metadata, so TrackDetailsTask hands back null details and the dialog
        // still opens with an empty Artist line.
        assertTrue(info, info.contains("Title: Evening Two\nArtist: \n"));

        // IllegalArgumentException is a RuntimeException, so TrackDetailsTask marks itself failed
        // and runs onFailure, which the test expects to show the unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/evening_2.wav", new HashMap<String, String>()), new IllegalArgumentException());
        // Resetting ShadowDialog keeps the earlier dialog from being read as this press's result.
        ShadowDialog.reset();
        longPressForInfo(player, 1);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressWithoutNetworkShowsTheTrackWithoutDetails() {
        Audioplayer_1581031916_7e58f6b820 player = open(Audioplayer_1581031916_7e58f6b820.class);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a network the long press still opens a dialog with the title, an empty Artist
        // line and the url, and showDetails is set.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String info = longPressForInfo(player, 2);
        assertTrue(info, info.startsWith("Title: Choir Three\nArtist: \n") && info.contains("http://localhost:8765/choir_3.wav"));
        assertTrue(player.showDetails);
    }
}
