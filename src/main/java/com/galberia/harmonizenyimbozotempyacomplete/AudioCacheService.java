/*
 * Keeps the audio cache map that is in use, starts helper services to download, save, load and
 * update cache files, and follows their results through local broadcasts. Requests come in as
 * start commands in onStartCommand or as direct calls on this instance, reached through the binder
 * from onBind. Each request starts work in another service and records what it waits on:
 * saveFilename for a save, loadFilename for a load, pendingDownloads for downloads. Four inner
 * receivers registered in onCreate match incoming broadcasts against those fields, update cacheMap
 * and rebroadcast AudioCache.broadcast.* intents. The static registry shares cache maps by
 * filename, and activeDownloads keeps the service in the foreground while downloads run.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a LocalBinder built around this instance, so the public methods below act on
 * the same cacheMap and fields that the receivers and onStartCommand use.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Handles AudioCacheLoader results in two modes. A MERGE_AND_DELETE load comes from
     * mergeAndDeleteCache and is folded into the cache in use. A plain load comes from loadCache.
     * A plain LOADED is accepted only for currentFilename. CANCELLED, FILE_NOT_FOUND and ERROR are
     * reported only when they match loadFilename, which only loadCache sets.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean isMergeAndDelete = intent.getBooleanExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.MERGE_AND_DELETE", false);

                    // mergeLoadedCache returns false when the name is the cache in use or no map
                    // is registered under it. In that case nothing is marked changed and no LOADED
                    // is broadcast.
                    if (isMergeAndDelete) {
                        if (mergeLoadedCache(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merge set to true, switchCache adopts the map registered under this
                        // name and first merges the entries of the map in use into it. If no map
                        // is registered, it starts over with an empty map.
                        switchCache(filename, true);
                        // A queued load of this same file has now been satisfied, so the queue is
                        // cleared. Otherwise the saver receiver would start the load a second
                        // time.
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        markChanged();
                        broadcastLoaded(filename);
                        // loadFilename is cleared last. After that, a later loadCache for this
                        // name starts a new loader instead of being ignored as a duplicate.
                        loadFilename = "";
                    }
                }
            } else if ("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME");
                // Only the load being tracked is reported. A cancelled merge-and-delete load does
                // not set loadFilename, so it passes silently unless the two names happen to
                // match.
                if (filename != null && filename.equals(loadFilename)) {
                    broadcastCancelled(filename);
                    loadFilename = "";
                }
            } else if ("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME");

                boolean isMergeAndDelete = intent.getBooleanExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.MERGE_AND_DELETE", false);

                // For a merge-and-delete load, the missing file is flagged in preferences, so
                // later mergeAndDeleteCache calls for this name return early. No broadcast is
                // sent.
                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadFilename)) {
                    broadcastError();
                    loadFilename = "";
                }
            } else if ("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME");

                boolean isMergeAndDelete = intent.getBooleanExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.MERGE_AND_DELETE", false);

                // Errors from merge-and-delete loads are dropped. An error on the tracked load
                // sends the generic error, which has an empty FILE extra and no message.
                if (!isMergeAndDelete) {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. isCurrent is true when the download was requested for the
     * cache in use: enqueueDownload puts currentFilename into AUDIO_CACHE_FILENAME. An event for
     * another cache is still applied when its URI is also an entry of the map in use. A null
     * AUDIO_CACHE_FILENAME makes isCurrent false.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.AUDIO_CACHE_FILENAME");

            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Either condition lets the event update this map. For example, a URI
                    // downloaded for cache "b" while "a" is current is still updated here if "a"
                    // also holds that URI.
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        // The URI is normally already pending from enqueueDownload, and the set
                        // ignores duplicates. Adding it here also covers downloads that reach this
                        // service without going through enqueueDownload, so their later completion
                        // is counted.
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // This is a plain if, not else if. An intent carries one action, so at most one of the
            // branches still runs.
            if ("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TO_PATH");

                        // The item is marked saved before its status changes to DOWNLOADED, so a
                        // status listener reacting to the change already sees it as saved.
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // The PendingIntent comes from whoever requested autoplay. If it has been
                        // cancelled, the send failure is ignored and processing continues.
                        boolean isAutoplay = intent.getBooleanExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.AUTOPLAY", false);
                        if (isAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // This is computed before removePendingDownload. Once the URI is removed,
                        // isDownloadPending turns false, and a download started for another cache
                        // would no longer be counted down.
                        boolean shouldDecrement = isCurrent || isDownloadPending(fromUri);
                        removePendingDownload(fromUri);

                        // The DOWNLOADED broadcast goes out before the decrement. If the decrement
                        // reaches zero, it saves the changed cache and leaves the foreground.
                        broadcastDownloaded(fromUri, toPath);
                        if (shouldDecrement) {
                            decrementActiveDownloads();
                        }
                    }
                    // A download for another cache is passed to AudioCacheUpdater so it is
                    // recorded in that cache, even if this map was updated as well.
                    // startUpdaterService does nothing unless the cache name, URI and path are all
                    // non-empty.
                    if (!isCurrent) {
                        // Not the current cache: let AudioCacheUpdater record the download in its own cache
                        String toPath = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TO_PATH");
                        startUpdaterService(cacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Missing extras default to 0. Both values are cast to int for
                        // setProgress, so sizes above Integer.MAX_VALUE wrap.
                        long progress = intent.getLongExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TO_PATH");
                        // The notification shows only the last path segment. For example, a
                        // TO_PATH of "/files/audio/song.mp3" gives the text "song.mp3".
                        String fileName = toPath != null ? fileNameOf(toPath) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This uses the same id as startForeground, so it replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Apart from the status change, a cancel sends no broadcast. The pending
                        // entry is removed only together with the decrement.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        boolean shouldDecrement = isCurrent || isDownloadPending(fromUri);
                        if (shouldDecrement) {
                            removePendingDownload(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            } else if ("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded as is, in ERROR_MESSAGE. Without
                        // one, a generic error with an empty FILE is broadcast.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // This follows the same counting rule as DOWNLOADED. Each download that
                        // showed the notification is counted down once, when its final broadcast
                        // arrives.
                        boolean shouldDecrement = isCurrent || isDownloadPending(fromUri);
                        if (shouldDecrement) {
                            removePendingDownload(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in progress only. Each outcome clears
     * saveFilename and then starts any load that loadCache queued because it targeted the file
     * being saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME");

                if (filename != null && filename.equals(saveFilename)) {
                    // lastSaveTime becomes now, so hasChanges stays false until the next
                    // markChanged.
                    markSaved();

                    broadcastSaved(filename);
                    // saveFilename must be cleared before the queued load starts. Otherwise
                    // loadCache would still see the name as being saved and queue it again.
                    saveFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    // A cancelled save does not call markSaved, so hasChanges remains true and a
                    // later saveIfChanged tries again.
                    broadcastCancelled(filename);
                    saveFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    // An error is treated like a cancel: the generic error is broadcast, the
                    // change time stays ahead of the save time, and the queued load still runs.
                    broadcastError();
                    saveFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to another cache. KEY holds the
     * URI that startUpdaterService put under KEY. Only a URI still in pendingDownloads is counted
     * down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.PATH");

                    boolean isAutoplay = intent.getBooleanExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.AUTOPLAY", false);
                    // The autoplay flag and PendingIntent are read from the updater's broadcast.
                    // startUpdaterService copied the downloader's extras, which include AUTOPLAY
                    // and AUTOPLAY_INTENT, into the updater request.
                    if (isAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // If the downloader receiver already closed out this URI, because it was also
                    // in the map in use and pending, the else branch runs. DOWNLOADED is then
                    // broadcast again without a second decrement.
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.KEY");
                // A cancel or error sends no broadcast here. It only releases the pending entry
                // and its share of activeDownloads.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    removePendingDownload(key);
                    decrementActiveDownloads();
                }
            } else if ("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.KEY");
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    removePendingDownload(key);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * This registry maps a cache filename to its map and is shared by every instance.
     * registerCache creates it lazily. It is a ConcurrentHashMap, so puts, gets and removes from
     * different threads do not interfere.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * This value is passed as the first constructor argument of every AudioCacheMap this service
     * creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * All broadcasts this service sends or receives go through this LocalBroadcastManager, so they
     * stay within the app process. It is null until onCreate runs.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * This counts the requests holding the foreground notification. showForegroundNotification
     * raises it and decrementActiveDownloads lowers it, never below zero.
     */
    private int activeDownloads;

    /**
     * These are the URIs whose download has started and whose final result has not yet been
     * counted. The set is null when empty: it is created on the first add and dropped when the
     * last entry is removed.
     */
    private Set<String> pendingDownloads;

    /**
     * An empty string means no cache has been selected. setCurrentCache then merges the entries in
     * use into the first cache chosen.
     */
    private String currentFilename = "";
    /**
     * This is the name of the save in progress, or empty. saveCache skips a second save of this
     * name, and loadCache queues loads of it.
     */
    private String saveFilename;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds. hasChanges is true only while
     * the last change is later than the last completed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * This is the name of the plain load in progress. It is null until onCreate sets it to empty,
     * and equals(null) is false, so loadCache works before that too.
     */
    private String loadFilename;
    /**
     * This holds a load deferred until the save of the same file finishes. Only one name is kept,
     * so a newer request replaces an older one.
     */
    private String queuedLoadFilename = "";

    /**
     * This callback is attached to every map the service adopts. It turns each delete result into
     * a DELETED broadcast or an ERROR broadcast that carries a formatted message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This map is built at instance creation, before onCreate. It has a delete callback but no
     * status listener until onCreate attaches one.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    private StatusListener listener;

    /**
     * Each status change from the map is marked as a change, so saveIfChanged will save. It is
     * then broadcast as STATUS_CHANGE and forwarded to listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            markChanged();

            AudioCacheService.this.broadcastStatusChange(key, status);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    private void showForegroundNotification(Notification notification) {
        // Each call adds one to activeDownloads, and decrementActiveDownloads takes one away as
        // each download finishes, is cancelled or fails, or as a request starts none. The service
        // stays in the foreground until the count falls back to zero.
        activeDownloads += 1;
        // Keep the service in the foreground while downloads are active
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Each bind gets a new LocalBinder wrapping this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the notification channel, makes sure a usable map exists, and registers the four
     * receivers. Each receiver is registered only if its field is null, which onDestroy restores.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android O and later need the channel to exist before any notification with channel id
        // "audio_cache" is shown. getNotificationBuilder uses that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // This replaces a missing or EMPTY map. The status listener is attached to whichever map
        // is kept, including the one from the field initializer.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Catch any audio file downloads the Service performs

                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Catch any audio cache save completions that the Service performs

                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with no save in progress lets the first saveCache for any name proceed.
                saveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Catch any audio cache loads the Service performs

                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first. saveIfChanged then starts a saver whose result this
     * instance no longer receives. saveCache registers the map under currentFilename, so the saver
     * can still reach it after cacheMap is set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The callbacks are detached because the map may stay in the static registry. Without
        // this, it could keep calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start commands by action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
     * when FILENAME is missing or empty. DOWNLOAD and DELETE read the URI from FROM_URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.action.START")) {
            // The service has been started. Nothing more to do here.
        } else if (action.equals("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, nothing is saved unless a change is newer than the last
            // save. For example, a change time of 1000 and a save time of 2000 means no save.
            if (!onlyIfChanged || hasChanges()) {
                saveCurrentCache(filename);
            }
        } else if (action.equals("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // If neither the extra nor currentFilename gives a name, loadCache receives an empty
            // or null string and does nothing.
            loadCache(filename);
        } else if (action.equals("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI");

            boolean forceOverwrite = intent.getBooleanExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.OVERWRITE", false);

            boolean isAutoplay = intent.getBooleanExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.AUTOPLAY_INTENT");

            // The result of enqueueDownload is not returned to the sender. Its outcome is visible
            // only through the broadcasts and status changes it triggers.
            enqueueDownload(fromUri, forceOverwrite, isAutoplay, autoplayIntent);
        } else if (action.equals("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.action.DELETE")) {
            final String filename = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI");
            deleteItem(filename);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in cache "key". All of the downloader's
     * extras are copied first, then AUDIO_CACHE_FILENAME, KEY (the URI) and PATH are overwritten.
     * The updater's results come back to AudioCacheUpdaterReceiver.
     */
    private void startUpdaterService(final String key, String fromUri, String path, Intent sourceIntent) {
        if (key != null && !key.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.galberia.harmonizenyimbozotempyacomplete.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.AUDIO_CACHE_FILENAME", key);
            intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.KEY", fromUri);
            intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.PATH", path);
            // On Android O and later, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Passing a null map removes the entry. A null or empty filename is ignored, so a cache with
     * no name is never registered.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cacheMap != null) {
                    audioCaches.put(filename, cacheMap);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an unknown or empty name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && audioCaches != null) {
            result = audioCaches.get(filename);
        }
        return result;
    }

    /**
     * Stores the flag under "notfound_" plus the filename in private preferences named
     * "AudioCacheService". For example, "old" becomes "notfound_old". apply() writes to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver unless a save of this same name is already running. A save of a
     * different name replaces saveFilename, so the saver receiver matches only the latest save's
     * result.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(saveFilename)) {
                // We are not already performing a save of this filename

                // Start up a file save service
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // The file save service will need access to the cache to save the file
                registerCache(filename, cacheMap);

                // Send the filename to the service so it can access the cache
                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME", filename);

                // This is set before the saver starts, so the result broadcast can be matched
                // against it.
                saveFilename = filename;

                ContextCompat.startForegroundService(this, intent);

                // The service saves the file in the background, then broadcasts the result
            }
        }
    }

    private void saveCurrentCache(String filename) {
        saveCache(filename, cacheMap);
    }

    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A second request for the file already being loaded is ignored until a loader
            // broadcast clears loadFilename. A load of the file being saved is queued, and the
            // saver's SAVED, CANCELLED or ERROR broadcast starts it.
            if (filename.equals(saveFilename)) {
                queuedLoadFilename = filename;
            } else if (!filename.equals(loadFilename)) {
                // We are not already performing a load of this filename

                Intent intent = new Intent(this, AudioCacheLoader.class);

                // Send the filename to the service so it can load the cache
                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME", filename);

                // This is set before the loader starts. The loader receiver compares CANCELLED,
                // FILE_NOT_FOUND and ERROR results against it.
                loadFilename = filename;

                startService(intent);

                // Starting a load directly also satisfies a queued request for the same file, so
                // the saver receiver will not start it again.
                if (filename.equals(queuedLoadFilename)) {
                    queuedLoadFilename = "";
                }
            }
        }
    }

    // Merges a loaded cache with the current entries, makes it the current cache and deletes its file
    private boolean mergeLoadedCache(String filename) {
        boolean result = false;

        // Merging the cache in use into itself is refused. The loaded map must already be
        // registered under filename.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap loadedCache = getCache(filename);
            if (loadedCache != null) {
                loadedCache.deleteCallback = deleteCallback;
                loadedCache.statusListener = statusListener;

                // The merge direction is that the loaded map absorbs the entries of the map in
                // use, and then replaces it as cacheMap.
                if (loadedCache != cacheMap && cacheMap != null) {
                    loadedCache.mergeFrom(cacheMap);
                }

                cacheMap = loadedCache;
                // The merged map is registered under currentFilename, not under the loaded name,
                // so the name of the cache in use stays the same. If currentFilename is empty,
                // registerCache ignores it.
                registerCache(currentFilename, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete result is ignored.
                File cacheFile = getFileStreamPath(filename);
                String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // Do nothing
                        }
                    });
                    task.execute(cacheFilePath);
                }

                // Recording the file as not found makes later mergeAndDeleteCache calls for it
                // return early. The file is being deleted and must not be
                // loaded again.
                markNotFound(this, filename);

                // The loaded name is dropped from the registry. For example, merging "old" into
                // current "main" leaves one map, registered under "main", and the "old" file is
                // deleted and flagged.
                if (filename != null && filename.length() > 0 && audioCaches != null) {
                    audioCaches.remove(filename);
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Makes filename the cache in use. If a registered map exists, it is adopted, merged first
     * when merge is true. Otherwise a new empty map is registered under the name and a load of the
     * file is started, and the previous entries are left behind. currentFilename is updated in
     * both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;

            registerCache(filename, cacheMap);

            loadCache(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }

            cacheMap = newCache;
        }

        currentFilename = filename;
    }

    /**
     * Saves under currentFilename. saveCache ignores an empty name, so nothing is saved until a
     * cache has been selected.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            saveCurrentCache(currentFilename);
        }
    }

    /**
     * This is a strict comparison, so a change and a save stamped in the same millisecond count as
     * saved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * One builder is created and reused. It keeps whatever text and progress the last caller set:
     * PROGRESS sets both, and enqueueDownload sets the text to empty before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each finished, cancelled, failed or skipped request calls this once. For example, two
     * downloads go 2 to 1, staying in the foreground, then 1 to 0, which saves changes and removes
     * the notification. A call at zero is clamped back to zero and saves and stops again.
     */
    private void decrementActiveDownloads() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The set is created on first use. ArraySet keeps a small set of URIs compactly.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Dropping the emptied set lets isDownloadPending answer false from the null check alone.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    // Returns the part of the path after the last '/' (or '\' if there is no '/')
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int idx = path.lastIndexOf('/');
        // '\' is used only when the path has no '/'. For example, "C:\a\b.mp3" gives "b.mp3",
        // "a\b/c.mp3" gives "c.mp3", and "x.mp3" is returned unchanged.
        if (idx < 0) idx = path.lastIndexOf('\\');
        if (idx >= 0) {
            return path.substring(idx + 1);
        }
        return path;
    }

    /**
     * A null URI or an absent set both give false.
     */
    final boolean isDownloadPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * This is a plain download request: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadItem(String fromUri) {
        boolean force = false;
        boolean isAutoplay = false;
        return enqueueDownload(fromUri, force, isAutoplay, null);
    }

    public final boolean enqueueDownload(String fromUri, boolean forceOverwrite, boolean isAutoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true without showing the notification or raising the count
        // again. Its existing download will be counted down once.
        if (isDownloadPending(fromUri)) {
            // Pre-queued as a download
            return true;
        }

        // Everything past the pending check shows the notification and counts as an active
        // download. A request that starts no download (already in the cache, no map, an empty URI
        // or no network) takes its count off again before it returns.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached copy is reused only when the item is marked downloaded and its file still
            // exists. If the file is missing, the request falls through to a new download.
            if (!forceOverwrite && cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getItemPath(fromUri);

                File f = new File(toPath);
                if (f.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    broadcastAlreadyInCache(fromUri, toPath);

                    decrementActiveDownloads();
                    return true;
                }
            }

            // If no network is available, no download is queued. The request ends at the final
            // decrement and returns false.
            if (NetworkUtils.isNetworkAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // The cache directory is created if needed before the downloader writes into it.
                // The result of mkdirs is ignored.
                new File(cacheMap.getDirectory()).mkdirs();

                // The temp path is computed by the map and stored on the item before the download
                // starts, so getItemTempPath can report it while the file is in flight.
                String tempPath = cacheMap.getTempPath(fromUri);
                cacheMap.setTempPath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI", fromUri);
                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.AUTOPLAY", isAutoplay);
                // The downloader echoes this name back. FileDownloaderReceiver compares it with
                // currentFilename to decide whether the result belongs to the cache in use.
                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);

                // The download service downloads, then broadcasts the result
                addPendingDownload(fromUri);
                return true;
            }
        }
        decrementActiveDownloads();
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request. The count is lowered later by the
     * downloader's CANCELLED broadcast, not here.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI", fromUri);
                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteItem(final String filename) {
        // Deletion requires an item marked downloaded. Otherwise nothing changes and false is
        // returned.
        if (cacheMap != null && filename != null && filename.length() > 0
                && cacheMap.isDownloaded(filename)) {
            final String path = cacheMap.getItemPath(filename);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // An existing file is deleted asynchronously, and the item is reset in the
                // callback. A file that is already gone is reset right away, with no DELETED
                // broadcast.
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                // This uses the cacheMap field as it is when the callback runs,
                                // which may be a different map if the cache was switched in the
                                // meantime.
                                cacheMap.setSaved(filename, false);
                                cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);

                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cacheMap.setSaved(filename, false);
                    cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
                }
            }

            // true means the request was accepted. It is also returned when the path is empty, and
            // before an asynchronous delete has finished.
            return true;
        }
        return false;
    }

    /**
     * The accessors below fall back when cacheMap is null, which it is after onDestroy: getters
     * return an empty item, false or an empty string, and setters do nothing.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    public final boolean isDownloaded(String uri) {
        return cacheMap != null ? cacheMap.isDownloaded(uri) : false;
    }

    public final String getItemPath(String uri) {
        return cacheMap != null ? cacheMap.getItemPath(uri) : "";
    }

    public final String getItemTempPath(String uri) {
        return cacheMap != null ? cacheMap.getItemTempPath(uri) : "";
    }

    public final void setItemProgress(String key, int queuePosition) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, queuePosition);
        }
    }

    public final void setItemProgressAndStatus(String key, int queuePosition, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, queuePosition, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemSaved(String key, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(key, saved);
        }
    }

    /**
     * There are three outcomes. Choosing the cache already in use does nothing. The first cache
     * ever chosen takes over the entries in use. Any other switch saves the old map in the
     * background and adopts the new one without merging. If cacheMap is null, it switches directly
     * without saving.
     */
    public final void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    // The requested cache is the one already in use
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No cache was selected yet, so keep the current entries in the new cache
                    switchCache(filename, true);
                    return;
                }

                // The old map stays registered under its name, so switching back later finds it
                // through getCache instead of starting a load.
                registerCache(currentFilename, cacheMap);

                // Switch to the new cache right away while the old one is saved in the background
                saveCurrentCache(currentFilename);
            }

            switchCache(filename, false);
        }
    }

    /**
     * Starts a MERGE_AND_DELETE load unless the file was flagged as not found or is the cache in
     * use. No field tracks this request; AudioCacheLoaderReceiver merges the result into the map
     * in use and deletes the file.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean alreadyNotFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    alreadyNotFound = sp.getBoolean("notfound_" + filename, false);
                }
            }

            if (!alreadyNotFound) {
                if (!filename.equals(currentFilename)) {
                    // Load the cache in the background; once loaded it is merged
                    // into the current cache and its file is deleted.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME", filename);

                    intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Sent when enqueueDownload finds the item already downloaded and its file present, in place
     * of any download broadcasts.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI", fromUri);
        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI", fromUri);
        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED can be sent by both the downloader and updater receivers for the same URI, as
     * traced in AudioCacheUpdaterReceiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI", fromUri);
        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI", fromUri);
        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes under STATUS as its enum name, and the item key goes under FILE, not
     * FROM_URI.
     */
    private void broadcastStatusChange(String filename, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.STATUS", status.name());
        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This is a generic error with an empty FILE and no ERROR_MESSAGE. Listeners cannot tell which
     * request failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for delete failures, with the item key under FILE and the message text under
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the directory of the map in use, or an empty string once cacheMap has been set to
     * null.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }
}
