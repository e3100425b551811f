package com.caldedex.orgenlampung;

/**
 * One cached URI: the path of its file, whether that file is downloaded, its download state and
 * its download progress.
 */
public class CacheItem {
	public enum DownloadState {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String path = "";
	public boolean downloaded;
	public DownloadState status = DownloadState.READY;
	public int progress;

	/**
	 * Stands for "no such item": no path, not downloaded, READY.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
