/*
 * A worker that streams one HTTP response into a file, reporting progress through the shared
 * broadcast and deleting partial output on any failure or stop. Every update reuses the request
 * intent, so later broadcasts also carry the progress extras added earlier.
 */
package com.quavebex.surgaku;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. It sends DOWNLOADING, PROGRESS
 * now and then, and DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED; only DOWNLOADED leaves
 * a file.
 */
public class FileDownloader extends AudioCacheWorker {
	/**
	 * Progress goes out at most once per 65,536 bytes read, plus once when the bytes read equal
	 * the announced length.
	 */
	private static final int PROGRESS_STEP = 64 * 1024;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final File file = new File(intent.getStringExtra("com.quavebex.surgaku.extra.TO_PATH"));
		// An existing file is kept unless OVERWRITE is true. In that case the ERROR answer goes
		// out before any DOWNLOADING.
		if (file.exists() && !intent.getBooleanExtra("com.quavebex.surgaku.extra.OVERWRITE", false)) {
			intent.putExtra("com.quavebex.surgaku.extra.ERROR_MESSAGE", file + " already exists");
			finish("ERROR", intent);
			return;
		}
		send("DOWNLOADING", intent);
		boolean done = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.quavebex.surgaku.extra.FROM_URI")).openConnection();
			final String accept = intent.getStringExtra("com.quavebex.surgaku.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Only codes of 400 and above count as failures here.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final String type = connection.getContentType();
			final List<String> unacceptable = intent.getStringArrayListExtra("com.quavebex.surgaku.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are stripped and the type is lowercased, so text/html; charset=UTF-8
			// matches an entry text/html. The list entries must therefore be lowercase.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + type);
			}
			// This is -1 when the length is unknown. Then read never equals total, and only the 64
			// KiB steps report.
			final long total = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				long read = 0, reported = 0;
				// cancelled is checked before each read, so a stop ends the loop after at most one
				// more buffer.
				for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, n);
					read += n;
					if (read - reported >= PROGRESS_STEP || read == total) {
						reported = read;
						intent.putExtra("com.quavebex.surgaku.extra.PROGRESS_BYTES", read);
						intent.putExtra("com.quavebex.surgaku.extra.TOTAL_BYTES", total);
						send("PROGRESS", intent);
					}
				}
			}
			// A loop ended by a stop leaves done false, so the partial file is deleted, and finish
			// answers CANCELLED rather than ERROR.
			done = !cancelled;
		} catch (IOException e) {
			intent.putExtra("com.quavebex.surgaku.extra.ERROR_MESSAGE", e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (!done) {
			file.delete();
		}
		finish(done ? "DOWNLOADED" : "ERROR", intent);
	}
}
