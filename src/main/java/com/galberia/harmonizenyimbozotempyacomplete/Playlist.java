/*
 * A player's playlist: its metadata and its tracks. PlaylistStore saves it to and loads it from an
 * app-private JSON file; PlaylistExpander builds it from the player's four resource arrays.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
	public String id;
	public String name;
	public String description;
	public String author;
	public String imageUrl;
	public String version;
	public String genre;
	public String coverArt;
	public String albumName;
	public String thumbnailName;
	public String artistName;
	public String yearName;
	public List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	private static final String[] METADATA = { "description", "author", "imageUrl", "version",
			"genre", "coverArt", "albumName", "thumbnailName", "artistName", "yearName" };

	private String[] metadata() {
		return new String[] { description, author, imageUrl, version, genre, coverArt, albumName,
				thumbnailName, artistName, yearName };
	}

	private void setMetadata(String[] values) {
		description = values[0];
		author = values[1];
		imageUrl = values[2];
		version = values[3];
		genre = values[4];
		coverArt = values[5];
		albumName = values[6];
		thumbnailName = values[7];
		artistName = values[8];
		yearName = values[9];
	}

	/**
	 * Loads (made with no playlist) or saves (made with one) a playlist file. The file is one JSON
	 * object: "timestamp" (when it was saved, in ms), "id", "name", the metadata fields by their
	 * names, and "tracks", an array of {"title", "url", "description", "type"}; null values are
	 * left out. Setting state to CANCELLED from another thread stops a load or save in progress.
	 */
	public static class PlaylistStore {
		public enum StoreState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile StoreState state = StoreState.PENDING;
		/** When the loaded file was saved. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none. A cancelled load returns with
		 * state CANCELLED and no playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = StoreState.LOADING;
			try {
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(context.openFileInput(filename), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (isCancelled()) {
							return;
						}
						text.append(line).append('\n');
					}
				} finally {
					reader.close();
				}
				JSONObject json = new JSONObject(text.toString());
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
				String[] values = new String[METADATA.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = json.optString(METADATA[i], null);
				}
				loaded.setMetadata(values);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					if (isCancelled()) {
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					loaded.tracks.add(new AudioItem(track.optString("title", null),
							track.optString("url", null), track.optString("description", null),
							track.optString("type", null)));
				}
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				state = StoreState.DONE;
			} catch (JSONException e) {
				state = StoreState.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			} catch (IOException e) {
				state = StoreState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist with the current time as its timestamp. A cancelled save writes
		 * nothing and throws InterruptedIOException, so the caller does not report it as saved.
		 */
		public void save(Context context, String filename) throws IOException {
			try {
				stopIfCancelled();
				state = StoreState.SAVING;
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				String[] values = playlist.metadata();
				for (int i = 0; i < values.length; i++) {
					json.put(METADATA[i], values[i]);
				}
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					stopIfCancelled();
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("url", item.url);
					track.put("description", item.description);
					track.put("type", item.type);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				long now = System.currentTimeMillis();
				json.put("timestamp", now);
				byte[] bytes = json.toString().getBytes("UTF-8");
				stopIfCancelled();
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				timestamp = now;
				state = StoreState.DONE;
			} catch (JSONException e) {
				state = StoreState.FAILED;
				throw new IOException("Unwritable playlist " + playlist.id, e);
			} catch (IOException e) {
				if (!isCancelled()) {
					state = StoreState.FAILED;
				}
				throw e;
			}
		}

		private void stopIfCancelled() throws InterruptedIOException {
			if (isCancelled()) {
				throw new InterruptedIOException("Saving cancelled");
			}
		}

		/** The playlist loaded, or null when none was. */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == StoreState.FAILED;
		}

		public boolean isPending() {
			return state == StoreState.PENDING;
		}

		public boolean isRunning() {
			return isLoading() || isSaving();
		}

		public boolean isLoading() {
			return state == StoreState.LOADING;
		}

		public boolean isSaving() {
			return state == StoreState.SAVING;
		}
	}

	/**
	 * Builds a new playlist with the given id, name and metadata and one track per index of the
	 * four arrays. cancel() may be called from another thread; expand() then returns null.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		public String description;
		public String author;
		public String imageUrl;
		public String version;
		public String genre;
		public String coverArt;
		public String albumName;
		public String thumbnailName;
		public String artistName;
		public String yearName;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public Playlist expand() {
			started = true;
			try {
				Playlist playlist = new Playlist(id, name);
				playlist.setMetadata(new String[] { description, author, imageUrl, version, genre,
						coverArt, albumName, thumbnailName, artistName, yearName });
				for (int i = 0; i < files.length; i++) {
					if (cancelled) {
						return null;
					}
					playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
				}
				return cancelled ? null : playlist;
			} finally {
				finished = true;
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished && !cancelled;
		}
	}
}
