/*
 * Declares the calls a client bound to the audio cache service can make: start, cancel and delete
 * downloads by URI; read an item's state, file path and display name by key; and set its pinned
 * flag, status and progress. StatusListener is handed each status change together with its key.
 */
package com.caldedex.orgenlampung;

import android.app.PendingIntent;

/**
 * What a caller bound to AudioCacheService can ask of it.
 */
public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.DownloadState status);
	}

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayAction);

	boolean download(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCache(String fromUri);

	CacheItem getItem(String key);

	boolean isReady(String key);

	boolean hasCache(String key);

	String getCacheDirectory();

	String getCachedPath(String key);

	String getDisplayName(String key);

	void setPinned(String key, boolean pinned);

	void setStatus(String key, CacheItem.DownloadState status);

	void setProgress2(String key, int progress);

	void setProgressWithState(String key, int progress, CacheItem.DownloadState status);

	void mergeCache(String key);

	void setCurrentCache(String key);
}
