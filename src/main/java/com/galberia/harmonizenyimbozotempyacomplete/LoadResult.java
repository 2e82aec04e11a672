/*
 * What AudioLoader loaded: the file to play, or that the track is downloading, or that it failed.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

public class LoadResult {
	/** The file to play, or null when there is none yet. */
	public final String path;
	public final boolean downloading;

	private LoadResult(String path, boolean downloading) {
		this.path = path;
		this.downloading = downloading;
	}

	static LoadResult loaded(String path) {
		return new LoadResult(path, false);
	}

	static LoadResult downloading() {
		return new LoadResult(null, true);
	}

	static LoadResult failed() {
		return new LoadResult(null, false);
	}

	public boolean hasFailed() {
		return path == null && !downloading;
	}
}
