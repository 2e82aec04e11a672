/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, while
 * a cancel request takes effect at once from onStartCommand. A load reads a store from a file and
 * accepts it only if its timestamp is recent enough. An expand builds a new playlist from the
 * current one plus string-array resources, and can save it afterwards. Every step reports through
 * setStatus, which updates the volatile field and commits the status name to shared preferences
 * for the static query methods. Outcomes go out as local broadcasts, and a loaded or expanded
 * playlist replaces the static currentPlaylist that later expand and save jobs read.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling load, expand and save
 * requests (and cancelling them) in a background thread.
 * 
 * Results and errors are sent as local broadcasts, and the status of the
 * current operation is kept in shared preferences.
 */
public class Audioplayer_1581031913_975090904d_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share ACTION_PREFIX, while extra keys use their own prefix;
     * receivers must match these exact concatenated strings.
     */
    private static final String ACTION_PREFIX = "com.example.harmonizenyimbozotempyacomplete.Audioplayer_1581031913_975090904d.PlaylistManager.";
    private static final String PREFS_NAME = "com.example.harmonizenyimbozotempyacomplete.Audioplayer_1581031913_975090904d.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "com.example.harmonizenyimbozotempyacomplete.PlaylistManager.extra."; 
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    /** The store used by the current load or save */
    private volatile Playlist.PlaylistStore playlistLoader;
    /** The expander used by the current expand */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** The current playlist */
    private static Playlist currentPlaylist;
    /** Used to broadcast that the Playlist has been loaded/saved/expanded */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /** Stores the current status of the Service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Whether loading or expanding has been cancelled */
    private volatile boolean cancelled;

    /**
     * Reads the store for the file and converts it only when it is recent enough. It returns null
     * on cancel, failure, staleness or a missing file, and leaves the reason in the status. An
     * acceptableAge of zero or less accepts any age. Example: with the one-day default of
     * 86,400,000 ms and a store timestamp two hours old, age is 7,200,000, so the playlist is
     * FRESH. A timestamp three days old, or one later than now, gives STALE.
     */
    private Playlist loadPlaylist(String filename, long acceptableAge) {
        Playlist playlist = null;
        try {
            playlistLoader = new Playlist.PlaylistStore();
            if (playlistLoader != null) {
                // Taken before load, so the age is measured from the start of the read rather than
                // its end.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // Failure counts here too, so a failed load skips conversion. The else branch then
                // separates failure (ERROR_LOADING) from a plain cancel, which leaves the status
                // at LOADING for onHandleIntent to turn into CANCELLED_LOADING.
                boolean isCancelled = playlistLoader.isCancelled() || playlistLoader.hasFailed();
                if (!isCancelled) {
                    long age = now - playlistLoader.timestamp;
                    if (acceptableAge <= 0 || (age >= 0 && age <= acceptableAge)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it in
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public Audioplayer_1581031913_975090904d_PlaylistManager() {
        super("Audioplayer_1581031913_975090904d_PlaylistManager");
    }

    /**
     * Builds an Intent to load the specified file.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Audioplayer_1581031913_975090904d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored playlist however old it is; without
        // this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gets and returns the prefix that all PlaylistManager actions start with.
     * 
     * @return the prefix that all PlaylistManager actions start with.
     */
    public static String getActionPrefix() {
      return ACTION_PREFIX;
    }

    /**
     * Reads the status last committed by setStatus from any component that has a context, and
     * returns UNKNOWN when nothing has been stored yet. saveStatus writes the value as
     * status.name(), so valueOf maps it back; a string that matches no constant would make valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current playlist. Nobody is notified of this change.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so this value is shared by every instance of the service and by
        // callers outside it.
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an error
     * broadcast before any file is touched. Otherwise it wraps the playlist in a new store held in
     * playlistLoader, which onDestroy leaves alone while the status is SAVING. It then reports
     * SAVED with a saved broadcast, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistStore(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the in-memory field and the persisted copy stay in
     * step. broadcastError and the not-loaded broadcast read the in-memory field; getStatus reads
     * the persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,
            filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after setStatus already sees the
     * new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
          }
        }
    }

    /**
     * Carries the current status name, so callers must set the failure status before calling this.
     * The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null) {
        intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist, or <code>null</code> if none has been
     * set yet.
     * 
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status, not an instance field, so they need no reference to
     * a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, because every broadcast path dereferences
        // broadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is marked cancelled, and
        // a pending or running expand is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued intent at a time, and dispatches on
        // the action.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so an empty filename moves from LOADING to ERROR_LOADING
                // and the error broadcast carries that status.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long acceptableAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The cancel check comes after loading because a cancel can arrive from
                // onStartCommand on the main thread while the load runs. When it applies, it
                // overrides whatever status loadPlaylist set.
                playlist = loadPlaylist(filename, acceptableAge);
                // cancelled on request, or by the loader or the expander
                boolean isCancelled =
                    cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled());
                if (isCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored only on success; a stale or failed load keeps the previous
                        // current playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } else {
                        // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell these cases apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS,
                            status.name());
                        broadcastIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the static current playlist, so a load or
                // setCurrentPlaylist must have supplied one; otherwise it fails with
                // ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId =
                    sourcePlaylist != null ? sourcePlaylist.id : null;
                boolean saveOnCompletion = false;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                Playlist expandedPlaylist = null;

                // Each resource id defaults to 0 when its extra is missing. Each id is read as a
                // string array, and the arrays go to setTracks in the order files, titles,
                // descriptions, types.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String outputFileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename other than the empty string. A null
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                saveOnCompletion = !"".equals(outputFileName) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before this point stops the job before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources resources = sourcePlaylist != null ?
                        getResources() : null;
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                            sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String[] trackFiles =
                                resources.getStringArray(filesId);
                            String[] trackTitles =
                                resources.getStringArray(titlesId);
                            String[] trackDescriptions =
                                resources.getStringArray(descriptionsId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesId);
                            // The source playlist's description, genre, author and cover art are
                            // handed to the expander along with the new tracks.
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.genre = sourcePlaylist.genre;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.coverArt = sourcePlaylist.coverArt;
                            expandedPlaylist = playlistExpander.setTracks(
                                trackFiles, trackTitles, trackDescriptions,
                                trackTypes).expand();
                        }
                    }
                }

                // An expander cancelled during expansion takes precedence over any result it
                // returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source, so a later save or expand
                        // works on it.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs in the same job and moves the status on to SAVING, then SAVED
                    // or ERROR_SAVING, so EXPANDED is not the final state in that case.
                    if (saveOnCompletion) {
                        savePlaylist(expandedPlaylist, outputFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and its null checks deal with a missing current
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
              // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
              this.cancelled = true;
              if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
              }
              if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
              }
              stopSelf();
            }
        }
        // A cancel intent is still passed to super and queued, but onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
