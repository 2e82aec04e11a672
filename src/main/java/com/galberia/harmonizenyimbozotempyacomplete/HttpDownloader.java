/*
 * Plain HTTP(S) downloads for FileDownloader: opens a connection, checks its content type and
 * writes the response body to a file, reporting progress to a DownloadCallback.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

public final class HttpDownloader {
	public interface DownloadCallback {
		int getBufferSize();

		/** Called with the bytes written so far; returning true stops the download. */
		boolean onProgress(long downloadedBytes);

		void setTotalBytes(long totalBytes);
	}

	private HttpDownloader() {
	}

	public static HttpURLConnection openConnection(String uri, String acceptHeader, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return connection;
	}

	/** Whether the response's media type (without parameters such as charset) is one of types. */
	public static boolean isContentTypeIn(HttpURLConnection connection, Collection<String> types) {
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		type = type.split(";")[0].trim();
		for (String t : types) {
			if (type.equalsIgnoreCase(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the response body to file. A response other than 2xx throws an IOException; a
	 * download that fails or is stopped by the callback leaves no file behind.
	 */
	public static void download(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
		try {
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			callback.setTotalBytes(connection.getContentLengthLong());
			byte[] buffer = new byte[callback.getBufferSize()];
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				long total = 0;
				boolean stopped = false;
				int filled;
				do {
					// Fill the whole buffer (or up to the end of the body) before reporting progress
					filled = 0;
					for (int n; filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0; ) {
						filled += n;
					}
					if (filled > 0) {
						out.write(buffer, 0, filled);
						total += filled;
						stopped = callback.onProgress(total);
					}
				} while (filled == buffer.length && !stopped);
				complete = !stopped;
			} finally {
				if (!complete) {
					file.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
