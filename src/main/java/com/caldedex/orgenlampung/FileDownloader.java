/*
 * Downloads URIs to files one request at a time on the worker thread. It streams each response
 * into a ".part" file beside the target and renames that file onto the target only when the
 * download is complete. Every outcome is sent as a local broadcast that copies the request's
 * extras, and PROGRESS also carries the bytes received and the total. A CANCEL request is handled
 * twice. On the main thread, onStartCommand records the URI and stops a matching download in
 * progress. In the queue, onHandleIntent drops the record again, so downloads of that URI queued
 * after the cancel still run.
 */
package com.caldedex.orgenlampung;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Downloads one URI to a file on a worker thread, writing a temporary file beside it that is renamed
 * when complete. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast;
 * each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.caldedex.orgenlampung.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.caldedex.orgenlampung.FileDownloader.broadcast.";
	private static final String EXTRA_ACCEPT_HEADER = "com.caldedex.orgenlampung.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.caldedex.orgenlampung.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.caldedex.orgenlampung.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.caldedex.orgenlampung.extra.TOTAL_BYTES";
	/**
	 * At most one PROGRESS broadcast is sent per 500 ms of download time.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;
	private LocalBroadcastManager broadcastManager;
	// One entry per CANCEL the worker has not reached yet: downloads of these URIs are cancelled.
	private final List<String> cancelledUris = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while the
	 * worker writes them.
	 */
	private volatile DownloadTask downloadTask;
	private volatile String downloadingUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	private void broadcast(Intent intent, String name, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null)
			broadcastIntent.putExtras(intent.getExtras());
		if (errorMessage != null)
			broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The field is read once into a local, since the worker may set it to null at any moment.
		DownloadTask task = downloadTask;
		if (task != null)
			task.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL acts here on the main thread: the running download is stopped now, and a queued
		// one is stopped when the worker reaches it. The intent still goes to the queue, where it
		// ends the cancel once every download queued before it has been handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fromUri != null) {
				cancelledUris.add(fromUri);
				DownloadTask task = downloadTask;
				// Only the running download is stopped here, and only if it is for the same URI.
				// Queued downloads are checked when the worker reaches them.
				if (task != null && fromUri.equals(downloadingUri))
					task.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// List.remove drops one occurrence, which matches the single entry this cancel added
			// in onStartCommand.
			cancelledUris.remove(fromUri);
			return;
		}
		DownloadTask task = new DownloadTask();
		downloadTask = task;
		downloadingUri = fromUri;
		// A request queued before its CANCEL is processed finds its URI still listed and is
		// cancelled before any network work.
		if (cancelledUris.contains(fromUri))
			task.cancel();
		download(intent, fromUri, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH), task);
		downloadingUri = null;
		downloadTask = null;
	}

	private void download(Intent intent, String fromUri, String toPath, DownloadTask task) {
		if (task.isCancelled()) {
			broadcast(intent, "CANCELLED", null);
			return;
		}
		// Both the URI and the target path must be non-empty. Otherwise the request ends with an
		// ERROR message.
		if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
			broadcast(intent, "ERROR", "No URI or path to download");
			return;
		}
		File file = new File(toPath);
		// Unless EXTRA_OVERWRITE is true, an existing target counts as done and nothing is
		// fetched.
		if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
			broadcast(intent, "DOWNLOADED", null);
			return;
		}
		broadcast(intent, "DOWNLOADING", null);
		// Writing goes to "<path>.part", so the target never holds a partly written file.
		File tempFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status outside 200–299 is an error. For example, a 404 response gives the
			// message "HTTP 404 <uri>".
			if (code < 200 || code >= 300) {
				broadcast(intent, "ERROR", "HTTP " + code + " " + fromUri);
				return;
			}
			// The MIME type without parameters such as "; charset=utf-8".
			String mimeType = connection.getContentType();
			if (mimeType != null)
				mimeType = mimeType.split(";")[0].trim().toLowerCase();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType)) {
				broadcast(intent, "ERROR", "Unacceptable type " + mimeType + " " + fromUri);
				return;
			}
			// getContentLengthLong gives -1 when the server sends no length, and that value is
			// passed on as the total.
			long total = connection.getContentLengthLong();
			long done = 0;
			long lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked before every read of up to 8192 bytes, so a cancel takes
				// effect after at most one more chunk.
				while (!task.isCancelled() && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk is always reported.
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
						lastProgressTime = now;
						// Each PROGRESS intent is a copy of the request, so it carries the
						// original extras along with the byte counts.
						Intent progressIntent = new Intent(intent);
						progressIntent.putExtra(EXTRA_PROGRESS_BYTES, done);
						progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
						broadcast(progressIntent, "PROGRESS", null);
					}
				}
			}
			// This check runs after both streams are closed, so the temp file is complete, or no
			// longer in use, before it is renamed or deleted.
			if (task.isCancelled()) {
				tempFile.delete();
				broadcast(intent, "CANCELLED", null);
			} else if (tempFile.renameTo(file)) {
				broadcast(intent, "DOWNLOADED", null);
			} else {
				tempFile.delete();
				broadcast(intent, "ERROR", "Unable to write " + toPath);
			}
		} catch (IOException e) {
			// On an I/O failure the partial file is removed. The exception's message, which may be
			// null, becomes the error message.
			tempFile.delete();
			broadcast(intent, "ERROR", e.getMessage());
		} finally {
			// The connection is closed on every path out of the try block, including the early
			// returns for a bad status or type.
			if (connection != null)
				connection.disconnect();
		}
	}
}
