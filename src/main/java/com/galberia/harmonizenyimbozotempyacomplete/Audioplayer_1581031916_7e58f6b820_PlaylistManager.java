/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist from a file
 * and publishes it. EXPAND builds a new playlist from four string-array resources, based on the
 * shared current playlist. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, where the static readStatus
 * helpers can poll it, and each outcome is announced with a local broadcast. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running store or expander; the worker checks
 * those flags after its long steps.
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

public class Audioplayer_1581031916_7e58f6b820_PlaylistManager extends IntentService {
		/**
		 * Written by the worker thread and read on the main thread by onStartCommand and onDestroy
		 * to cancel work, hence volatile.
		 */
		private volatile Playlist.PlaylistStore store;
		private volatile Playlist.PlaylistExpander expander;
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		private android.support.v4.content.LocalBroadcastManager broadcaster;
		/**
		 * Set by a CANCEL intent and never reset in this class, so it also aborts every later LOAD
		 * or EXPAND handled by the same instance.
		 */
		private volatile boolean cancelled;
		/**
		 * Shared across service instances: LOAD and EXPAND replace it on success, while EXPAND and
		 * SAVE read it.
		 */
		private static Playlist currentPlaylist;

		/**
		 * The max age of 0 makes loadPlaylist skip its age check, so a file of any age is
		 * accepted.
		 */
		static Intent createLoadIntent(final Context context, final String fileName) {
				final Intent intent;

				intent = new Intent("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager.action.LOAD", null, context, Audioplayer_1581031916_7e58f6b820_PlaylistManager.class);
				intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.FILENAME", fileName);
				intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
				return intent;
		}

		/**
		 * Returns null on cancel, failure, stale file, missing file or IO error; every path except
		 * cancel records the reason with setStatus first.
		 */
		private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
				Playlist playlist;

				// A new store is created for each load and kept in the field, so a CANCEL can mark
				// it cancelled while load runs.
				store = new Playlist.PlaylistStore();
				playlist = null;

				if (store != null) {
						try {
								final long now;
								final long age;

								// The time is taken before loading, so the age is measured from
								// when the load started.
								now = System.currentTimeMillis();
								store.load(this, fileName);

								// A cancelled store returns null without setting a status;
								// onHandleIntent then records CANCELLED_LOADING.
								if (store.isCancelled() || store.hasFailed()) {
										if (store.hasFailed()) {
												this.setStatus(PlaylistStatus.ERROR_LOADING);
										}
										return playlist;
								}
								age = now - store.timestamp;

								// A max age of zero or less disables the check, and a negative age
								// (a timestamp in the future) also counts as stale. Example: with
								// a one-day limit of 86,400,000 ms, a file saved 25 hours earlier
								// gives an age of 90,000,000, so the status becomes STALE.
								if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
										this.setStatus(PlaylistStatus.STALE);
										return playlist;
								}
								// AudioService is told about the playlist before onHandleIntent
								// stores it in currentPlaylist and broadcasts PLAYLIST_LOADED.
								playlist = store.toPlaylist(this);
								this.setStatus(PlaylistStatus.FRESH);
								AudioService.onPlaylistLoaded(playlist);
						} catch (FileNotFoundException e) {
								this.setStatus(PlaylistStatus.NOT_FOUND);
						} catch (IOException e) {
								e.printStackTrace();
								this.setStatus(PlaylistStatus.ERROR_LOADING);
						}
				}
				return playlist;
		}

		/**
		 * Returns the prefix shared by this service's action and broadcast strings; the extra keys
		 * use a different prefix.
		 */
		public static String getPrefix() {
				return "com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager.";
		}

		/**
		 * Every status change goes through here, which keeps the in-memory value used in broadcast
		 * extras and the persisted copy read by readStatus in step.
		 */
		private void setStatus(final PlaylistStatus playlistStatus) {
				this.status = playlistStatus;
				this.saveStatus("STATUS", playlistStatus);
		}

		/**
		 * A null playlist or an empty file name fails at once with ERROR_SAVING. Otherwise the
		 * status moves from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING if
		 * the store throws IOException.
		 */
		private void savePlaylist(final Playlist playlist, final String fileName) {
				if (playlist == null || fileName == null || "".equals(fileName)) {
						this.setStatus(PlaylistStatus.ERROR_SAVING);
						this.broadcastError(fileName, null);
						return;
				}
				this.setStatus(PlaylistStatus.SAVING);
				// Kept in the field so that onDestroy can see it; onDestroy leaves the store alone
				// while the status is SAVING.
				store = new Playlist.PlaylistStore(playlist);

				if (store != null) {
						try {
								store.save(this, fileName);
								this.setStatus(PlaylistStatus.SAVED);
								this.broadcastSaved(fileName);
								return;
						} catch (IOException e) {
								e.printStackTrace();
						}
				}
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(fileName, null);
		}

		/**
		 * The reason sent is the current status name, so callers must set the error status before
		 * calling. The file name and playlist ID extras are added only when non-null.
		 */
		private void broadcastError(final String fileName, final String playlistID) {
				final Intent intent;

				intent = new Intent();
				intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager.broadcast.ERROR");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.STATUS", status.name());
				if (fileName != null) {
						intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.FILENAME", fileName);
				}
				if (playlistID != null) {
						intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.PLAYLIST_ID", playlistID);
				}
				this.broadcaster.sendBroadcast(intent);
		}

		private void broadcastSaved(final String fileName) {
				final Intent intent;

				intent = new Intent();
				intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.FILENAME", fileName);
				this.broadcaster.sendBroadcast(intent);
		}


		static Playlist getCurrentPlaylist() {
				return currentPlaylist;
		}

		static void setCurrentPlaylist(final Playlist playlist) {
				Audioplayer_1581031916_7e58f6b820_PlaylistManager.currentPlaylist = playlist;
		}

		/**
		 * commit writes synchronously, so a readStatus call made right after sees the new value.
		 */
		private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
				SharedPreferences settings;

				settings = this.getSharedPreferences("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager", Context.MODE_PRIVATE);

				if (settings != null) {
						SharedPreferences.Editor editor;

						editor = settings.edit();

						if (editor != null) {
								editor.putString(key, playlistStatus.name());
								editor.commit();
						}
				}
		}

		/**
		 * Returns UNKNOWN when nothing was saved. valueOf throws IllegalArgumentException if the
		 * stored string is not a constant name.
		 */
		static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
				SharedPreferences settings;
				PlaylistStatus status;

				status = PlaylistStatus.UNKNOWN;
				settings = contextWrapper.getSharedPreferences("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager", Context.MODE_PRIVATE);

				if (settings != null) {
						if (settings.contains("STATUS")) {
								status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
						}
				}
				return status;
		}

		/**
		 * Reads the persisted status, so it reflects the last recorded step even after the service
		 * has stopped.
		 */
		static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
				PlaylistStatus status;

				status = readStatus(contextWrapper);
				return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

		static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
				PlaylistStatus status;

				status = readStatus(contextWrapper);
				return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

		static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

		public Audioplayer_1581031916_7e58f6b820_PlaylistManager() {
				super("Audioplayer_1581031916_7e58f6b820_PlaylistManager");
		}

		@Override
		public void onCreate() {
				super.onCreate();
				// Must be set before any intent is handled, since every broadcast goes through it.
				this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		}

		@Override
    public void onDestroy() {
        // A store is not cancelled while a save is in progress, so the save can finish; load work
        // and any running or pending expansion are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isLoading() || store.isSaving()) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

		@Override
		protected void onHandleIntent(final Intent intent) {
				if (intent != null) {
						final String action = intent.getAction();

						if ("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager.action.LOAD".equals(action)) {
								final Playlist playlist;

								// LOADING is recorded before the arguments are checked, so pollers
								// see work has started.
								this.setStatus(PlaylistStatus.LOADING);

								final String fileName = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.FILENAME");
								// Without the extra the default is one day; createLoadIntent always
								// sends 0 instead.
								final long maxAgeMillis = intent.getLongExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

								if (fileName == null || "".equals(fileName)) { // bad parameters
										this.setStatus(PlaylistStatus.ERROR_LOADING);
										this.broadcastError(fileName, null);
										return;
								}
								playlist = loadPlaylist(fileName, maxAgeMillis);

								// Checked after loadPlaylist because a cancelled load returns null
								// without a status. The service-wide flag, or an expander
								// cancelled earlier, also aborts the load.
								if (cancelled || (store != null && store.isCancelled())
										|| (expander != null && expander.isCancelled())
										) {
										this.setStatus(PlaylistStatus.CANCELLED_LOADING);
										this.broadcastError(fileName, null);
										return;
								}

								if (playlist != null) {
										Intent intentBroadcast;

										intentBroadcast = new Intent();
										intentBroadcast.setAction("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager.broadcast.PLAYLIST_LOADED");
										intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
										// The shared playlist is replaced before the broadcast
										// goes out, so receivers that call getCurrentPlaylist see
										// the new one.
										Audioplayer_1581031916_7e58f6b820_PlaylistManager.currentPlaylist = playlist;
										intentBroadcast.putExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.FILENAME", fileName);
										intentBroadcast.putExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
										broadcaster.sendBroadcast(intentBroadcast);
								} else {
										Intent intentBroadcast;

										intentBroadcast = new Intent();
										intentBroadcast.setAction("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
										intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
										// Carries the reason set by loadPlaylist, such as STALE or
										// NOT_FOUND.
										intentBroadcast.putExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.STATUS", status.name());
										intentBroadcast.putExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.FILENAME", fileName);
										this.broadcaster.sendBroadcast(intentBroadcast);
								}
						} else if ("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager.action.EXPAND".equals(action)) {
								this.setStatus(PlaylistStatus.EXPANDING);

								Playlist newPlaylist;
								final Playlist currentPlaylist;
								Resources resources;

								// A local snapshot of the shared field, so a concurrent
								// setCurrentPlaylist cannot change what gets expanded.
								currentPlaylist = Audioplayer_1581031916_7e58f6b820_PlaylistManager.currentPlaylist;
								newPlaylist = null;

								if (currentPlaylist != null) {
										String[] fileList;
										String[] titles;
										String[] descriptions;
										String[] types;

										resources = this.getResources();
										fileList = null;
										titles = null;
										descriptions = null;
										types = null;

										{
												final int filesResID;
												final int titlesResID;
												final int descriptionsResID;
												final int typesResID;
												final String fileName;
												final boolean saveAfterExpanding;

												// A missing resource ID defaults to 0, which is not
												// a valid resource ID, so getStringArray would throw
												// Resources.NotFoundException.
												filesResID = intent.getIntExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.FILES_RES_ID", 0);
												titlesResID = intent.getIntExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.TITLES_RES_ID", 0);
												descriptionsResID = intent.getIntExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
												typesResID = intent.getIntExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
												fileName = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.FILENAME");
												// An empty file name turns saving off. A null name
												// still passes this check, and savePlaylist then
												// reports ERROR_SAVING.
												saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

												if (cancelled) {
														this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
														this.broadcastError(null, currentPlaylist.id);
														return;
												} else if (currentPlaylist != null && resources != null) {

														// Kept in the field so that a CANCEL arriving in
														// onStartCommand can stop it mid-expansion.
														this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

														if (this.expander != null) {
																fileList = resources.getStringArray(filesResID);
																titles = resources.getStringArray(titlesResID);
																descriptions = resources.getStringArray(descriptionsResID);
																types = resources.getStringArray(typesResID);

																// The album, thumbnail, artist and year are copied
																// over, so the expanded playlist keeps them.
																this.expander.albumName = currentPlaylist.albumName;
																this.expander.thumbnailName = currentPlaylist.thumbnailName;
																this.expander.artistName = currentPlaylist.artistName;
																this.expander.yearName = currentPlaylist.yearName;
																// setTracks returns the expander itself, so expand
																// runs on the tracks just set.
																newPlaylist = this.expander.setTracks(fileList, titles, descriptions, types).expand();
														}
												}

												// The expander may have been cancelled from
												// onStartCommand during setTracks/expand; its result is
												// then thrown away.
												if (this.expander != null && this.expander.isCancelled()) {
														this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
														this.broadcastError(null, currentPlaylist.id);
														return;
												}

												if (newPlaylist != null) {
														this.setStatus(PlaylistStatus.EXPANDED);

														// Receives the expanded playlist; the shared field
														// is swapped to it just below.
														AudioService.onPlaylistExpanded(newPlaylist);

														if (newPlaylist != null) {
																Intent intentBroadcast;

																intentBroadcast = new Intent();
																intentBroadcast.setAction("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
																intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
																Audioplayer_1581031916_7e58f6b820_PlaylistManager.currentPlaylist = newPlaylist;
																intentBroadcast.putExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
																broadcaster.sendBroadcast(intentBroadcast);
														}

														if (saveAfterExpanding) { // save the expanded playlist
																this.savePlaylist(newPlaylist, fileName);
														}
												} else {
														// A null result from expand is reported with the
														// current playlist's ID.
														this.setStatus(PlaylistStatus.ERROR_EXPANDING);
														this.broadcastError(null, currentPlaylist.id);
												}
												return;
										}
								} else {
										// With no current playlist there is nothing to expand, so
										// the error broadcast carries neither a file name nor an
										// ID.
										this.setStatus(PlaylistStatus.ERROR_EXPANDING);
										this.broadcastError(null, null);
										return;
								}
						} else if ("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager.action.SAVE".equals(action)) {
								// SAVING is set here and again inside savePlaylist. If the shared
								// playlist is null, the save ends in ERROR_SAVING.
								this.setStatus(PlaylistStatus.SAVING);
								this.savePlaylist(Audioplayer_1581031916_7e58f6b820_PlaylistManager.currentPlaylist, intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.FILENAME"));
						} else if ("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager.action.CANCEL".equals(action)) {

								// cancelling is handled in onStartCommand
						}
				}
		}

		@Override
		public int onStartCommand(final Intent intent, final int flags, final int startId) {
				// Runs on the main thread before the intent is queued, so a CANCEL takes effect
				// while the worker is busy. The CANCEL intent still reaches onHandleIntent, where
				// it does nothing.
				if (intent != null) {
						if ("com.galberia.harmonizenyimbozotempyacomplete.Audioplayer_1581031916_7e58f6b820.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
								this.cancelled = true;

								if (store != null) {
										store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
								}
								if (expander != null) {
										expander.cancel();
								}
								// Asks the service to stop once the running store and expander
								// have been flagged.
								this.stopSelf();
						}
				}
				return super.onStartCommand(intent, flags, startId);
		}
}
