package com.caldedex.orgenlampung;

import android.content.Context;

import java.io.IOException;

// SKELETON: to be written (issue 3)
public class AudioCacheMap {
	public interface DeleteResultListener {
		void onDeleteResult(String key, String path, boolean isDeleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public AudioCacheApi.StatusListener statusListener;
	public DeleteResultListener deleteListener;

	public AudioCacheMap(int maxSize, DeleteResultListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public AudioCacheMap() {
	}

	public void setStatus(String key, CacheItem.DownloadState status) {
	}

	public void setPath(String key, String path) {
	}

	public void setProgress(String key, int progress) {
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.DownloadState status) {
	}

	public void setDownloaded(String key, boolean downloaded) {
	}

	public boolean contains(String key) {
		return false;
	}

	public boolean isCached(String key) {
		return false;
	}

	public String getPath(String key) {
		return "";
	}

	public CacheItem.DownloadState getStatus(String key) {
		return CacheItem.DownloadState.READY;
	}

	public CacheItem getItem(String key) {
		return CacheItem.empty();
	}

	public String getDisplayName(String key) {
		return "";
	}

	public String getDirectory() {
		return "";
	}

	public String generatePath(String uri) {
		return "";
	}

	public void merge(AudioCacheMap other) {
	}

	public void load(Context context, String filename, DownloadTask task) throws IOException {
	}

	public void save(Context context, String filename, DownloadTask task) throws IOException {
	}
}
