/*
 * Keeps a cache map of audio items keyed by source URI and drives helper services to fill and
 * persist it: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write
 * named maps, and AudioCacheUpdater records downloads against a map that is not current. Requests
 * arrive as onStartCommand actions or as calls through the bound AudioCacheApi. The helpers answer
 * with local broadcasts, which four inner receivers registered in onCreate turn into map updates
 * and this service's own ACTION_BROADCAST_* intents. Maps are passed between components through a
 * static registry keyed by cache name, and currentKey names the active one. lastChangeTime against
 * lastSaveTime decides whether a save is due, and foregroundCount keeps the service in the
 * foreground while tracked downloads run.
 */
package com.caldedex.orgenlampung;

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

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Stamped by statusListener on every item status change and after a load or merge, so a change
	 * at 1000 ms after a confirmed save at 900 ms makes hasUnsavedChanges true.
	 */
	private long lastChangeTime;
	/**
	 * Set only when AudioCacheSaverReceiver gets SAVED for the name held in savingFile, so a save
	 * that is cancelled or fails leaves the changes counted as unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Name of the map held in cache, or empty before one is chosen. It goes to FileDownloader as
	 * AUDIO_CACHE_FILENAME so the receiver can tell whether a result belongs to this map.
	 */
	private String currentKey = "";
	/**
	 * Name of a cache whose load waits for the running save. Each saver outcome starts it and
	 * clears it, and startLoader or a finished load clears it too.
	 */
	private String queuedKey = "";
	/**
	 * Name the loader is working on. It stops a second loader for the same name and filters the
	 * loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts. onCreate, the end of a load and
	 * onDestroy reset it to "".
	 */
	private String loadingFile;
	/**
	 * Name the saver is writing. It stops a duplicate save and is the only name whose saver
	 * broadcasts are acted on.
	 */
	private String savingFile;
	/**
	 * Extra in-process listener that statusListener calls after broadcasting, only when it is
	 * non-null.
	 */
	private AudioCacheApi.StatusListener listener;
	/**
	 * URIs handed to FileDownloader whose end has not been seen yet. It is created lazily and set
	 * back to null whenever a receiver empties it, so a null value means none.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads that keep the service in the foreground; see
	 * startForegroundNotification.
	 */
	private int foregroundCount;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Called by an AudioCacheMap with the outcome of deleting an item's file. Success is sent as a
	 * DELETED broadcast, and failure as an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteResultListener mapListener = (key, path, isDeleted) -> {
		if (isDeleted)
			broadcastDeleted(key, path);
		else
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
	};
	/**
	 * Declared after mapListener because field initializers run in order, so the listener is
	 * already set here. statusListener is declared below and still null at this point, so onCreate
	 * attaches it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
	/**
	 * Marks the map as changed and sends STATUS_CHANGE with the state's enum name. It relies on
	 * broadcastManager, which onCreate sets, so it must only fire after onCreate.
	 */
	private AudioCacheApi.StatusListener statusListener = (key, status) -> {
		lastChangeTime = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, key);
		this.broadcastManager.sendBroadcast(intent);
		if (listener != null)
			listener.onStatusChanged(key, status);
	};

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Each download that is handed to FileDownloader raises this count by one. The receivers lower
	 * it as tracked downloads end, and stop the foreground state when it reaches zero, clamping it
	 * there.
	 */
	private void startForegroundNotification(Notification notification) {
		this.foregroundCount++;
		// Uses the same notification id as the PROGRESS handler, so progress updates replace this
		// notification instead of adding another.
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Static registry shared with the loader and saver, whose intents carry only the cache name.
	 * It is created lazily as a ConcurrentHashMap, which rejects null keys and values, hence the
	 * checks below.
	 */
	private static Map<String, AudioCacheMap> caches = null;
	public static void putCacheMap(String key, AudioCacheMap cache) {
		// A null or empty name is ignored, so such a map is never registered.
		if (key == null || key.length() <= 0) return;
		if (caches == null)
			caches = new ConcurrentHashMap<>();
		// Passing null removes the entry, because ConcurrentHashMap.put would throw on a null
		// value.
		if (cache != null)
			caches.put(key, cache);
		else
			caches.remove(key);
	}

	/**
	 * Returns null for an empty name, before anything has been registered, or when the name has no
	 * entry.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key == null || key.length() <= 0 || caches == null)
			return null;
		else
			return caches.get(key);
	}

	/**
	 * Writes a "notfound_<name>" flag that mergeCache checks, so a cache that was merged away or
	 * missing is not loaded for merging again. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * Skips a null map, an empty name and a name already being saved. The saver finds the map
	 * through the registry by name, so putCacheMap has to run before the service starts.
	 */
	private void startSaver(String key, AudioCacheMap cache) {
		if (key == null || key.length() <= 0 || cache == null || key.equals(savingFile)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(key, cache);
		intent.putExtra(EXTRA_FILENAME, key);
		savingFile = key;
		// startForegroundService lets this start while the app is in the background on Android O
		// and later; the started service is then expected to call startForeground promptly.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * If nothing is registered under the key, a load is started, and the interim map is a fresh
	 * empty one, or with merge set the current map, whose entries are to be merged. When the load
	 * reports LOADED, this method runs again with merge set. The registered map then absorbs the
	 * interim map, but only if it is a different object.
	 */
	private void selectCache(String key, boolean merge) {
		AudioCacheMap cache = getCacheMap(key);
		if (cache == null) {
			if (!merge || this.cache == null)
				this.cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			// Attached now so status changes made before the load finishes still stamp
			// lastChangeTime.
			this.cache.statusListener = statusListener;
			// Registered before the loader starts, so a lookup by this name finds the interim map
			// while the load runs.
			putCacheMap(key, this.cache);
			startLoader(key);
		} else {
			// onDestroy detaches both listeners from the map it drops, so a map taken from the
			// registry gets them back here.
			cache.deleteListener = mapListener;
			cache.statusListener = statusListener;
			if (merge && this.cache != null && cache != this.cache)
				cache.merge(this.cache);
			this.cache = cache;
		}
		// Set in both branches, after any loader start, so later downloads are tagged with the new
		// name.
		this.currentKey = key;
	}

	/**
	 * Saves only if something changed since the last confirmed save. It runs when the last tracked
	 * download ends and in onDestroy.
	 */
	private void saveCurrentCache() {
		if (hasUnsavedChanges())
			saveCache(currentKey);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
	 */
	private boolean hasUnsavedChanges() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Built once and reused. setContentText and setProgress change this shared builder, so each
	 * build shows whatever was set last, which is why download() resets the text to "".
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * The ACTION_* values without "broadcast" are onStartCommand requests. The broadcast ones go
	 * out through LocalBroadcastManager, so only receivers in this process registered there get
	 * them.
	 */
	public static final String ACTION_START = "com.caldedex.orgenlampung.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.caldedex.orgenlampung.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.caldedex.orgenlampung.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM = "com.caldedex.orgenlampung.AudioCache.action.SET_ITEM";
	public static final String ACTION_LOAD_CACHE = "com.caldedex.orgenlampung.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.caldedex.orgenlampung.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_BROADCAST_STATUS_CHANGE = "com.caldedex.orgenlampung.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_BROADCAST_LOADED = "com.caldedex.orgenlampung.AudioCache.broadcast.LOADED";
	public static final String ACTION_BROADCAST_DOWNLOADING = "com.caldedex.orgenlampung.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_BROADCAST_DELETED = "com.caldedex.orgenlampung.AudioCache.broadcast.DELETED";
	public static final String ACTION_BROADCAST_DOWNLOADED = "com.caldedex.orgenlampung.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_BROADCAST_SAVED = "com.caldedex.orgenlampung.AudioCache.broadcast.SAVED";
	public static final String ACTION_BROADCAST_CANCELLED = "com.caldedex.orgenlampung.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_BROADCAST_ERROR = "com.caldedex.orgenlampung.AudioCache.broadcast.ERROR";
	public static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.caldedex.orgenlampung.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String EXTRA_FILENAME = "com.caldedex.orgenlampung.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.caldedex.orgenlampung.extra.STATUS";
	public static final String EXTRA_FILE = "com.caldedex.orgenlampung.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.caldedex.orgenlampung.extra.ERROR_MESSAGE";
	public static final String EXTRA_OVERWRITE = "com.caldedex.orgenlampung.extra.OVERWRITE";
	public static final String EXTRA_FROM_URI = "com.caldedex.orgenlampung.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.caldedex.orgenlampung.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.caldedex.orgenlampung.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.caldedex.orgenlampung.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.caldedex.orgenlampung.extra.ONLY_IF_CHANGED";
	/**
	 * Channel id used by the builder; onCreate creates the channel on Android O and later.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Always saves the map now in cache under the given name. setCurrentCache relies on this by
	 * saving before selectCache swaps the map.
	 */
	private void saveCache(String key) {
		startSaver(key, cache);
	}

	/**
	 * ArraySet keeps one copy of each URI, so queuing the same URI twice leaves it listed once.
	 */
	private void addPendingDownload(String filename) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(filename);
	}

	/**
	 * Skips an empty name and the name already loading. The loader reports back through
	 * AudioCacheLoaderReceiver.
	 */
	void startLoader(String key) {
		if (key == null || key.length() <= 0 || key.equals(loadingFile)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, key);
		loadingFile = key;
		this.startService(intent);
		// A queued name that is now loading no longer needs to wait for a save.
		if (key.equals(queuedKey))
			queuedKey = "";
	}

	/**
	 * These setters forward to the current map and do nothing when cache is null, as it is after
	 * onDestroy. Any status change comes back as a STATUS_CHANGE broadcast through statusListener.
	 */
	public void setProgress2(String key, int progress) {
		if (cache != null)
			cache.setProgress(key, progress);
	}

	public void setProgressWithState(String key, int progress, CacheItem.DownloadState status) {
		if (cache != null)
			cache.setProgressAndStatus(key, progress, status);
	}

	public void setStatus(String key, CacheItem.DownloadState status) {
		if (cache != null)
			cache.setStatus(key, status);
	}

	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error with an empty file name and no message, used when the failing item is not known or no
	 * message came with it.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		this.broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String key) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, key);
		this.broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String key) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, key);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stored as the map's downloaded flag, the same one the DOWNLOADED handler sets and
	 * deleteCache clears.
	 */
	public void setPinned(String key, boolean pinned) {
		if (cache != null)
			cache.setDownloaded(key, pinned);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or newly
	 * queued. It returns false with no map, an empty URI, or no network.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayAction) {
		if (isPending(fromUri))
			return true;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isCached(fromUri)) {
				String toPath = cache.getPath(fromUri);
				// An entry whose file has gone falls through to a fresh download instead of being
				// reported as cached.
				if (new File(toPath).exists()) {
					cache.setStatus(fromUri, CacheItem.DownloadState.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}
			if (NetworkUtils.isAvailable()) {
				cache.setStatus(fromUri, CacheItem.DownloadState.QUEUED);
				// mkdirs result is not checked; the downloader finds out if the directory is
				// missing.
				new File(cache.getDirectory()).mkdirs();
				// A new path is generated and stored first, and the intent reads it back from the
				// map.
				String toPath = cache.generatePath(fromUri);
				cache.setPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
				intent.putExtra("com.caldedex.orgenlampung.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Tags the download with the map that is current now, so the result is still
				// routed correctly if setCurrentCache switches maps before it finishes.
				intent.putExtra("com.caldedex.orgenlampung.extra.AUDIO_CACHE_FILENAME", currentKey);
				intent.putExtra("com.caldedex.orgenlampung.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayAction != null)
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayAction);
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.caldedex.orgenlampung.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Foreground starts before the downloader, once per queued download, matching the
				// single decrement each receiver makes when a tracked download ends.
				this.startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
				this.startService(intent);
				this.addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	public boolean download(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Acts only on QUEUED or DOWNLOADING items. The downloader answers with a CANCELLED broadcast,
	 * which sets the status and ends tracking.
	 */
	public void cancelDownload(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) return;
		CacheItem.DownloadState status = cache.getStatus(fromUri);
		if (status != CacheItem.DownloadState.QUEUED && status != CacheItem.DownloadState.DOWNLOADING)
			return;
		Intent cancelIntent = new Intent("com.caldedex.orgenlampung.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
		cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
		cancelIntent.putExtra("com.caldedex.orgenlampung.extra.TIMESTAMP", System.currentTimeMillis());
		cancelIntent.putExtra("com.caldedex.orgenlampung.extra.AUDIO_CACHE_FILENAME", currentKey);
		this.startService(cancelIntent);
	}

	/**
	 * Returns false with no map, an empty URI, no network, or an item not cached. Otherwise it
	 * returns true before any async delete finishes, and an empty stored path returns true with no
	 * change.
	 */
	public boolean deleteCache(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtils.isAvailable())
			return false;
		if (!cache.isCached(fromUri))
			return false;
		String toPath = cache.getPath(fromUri);
		if (toPath == null || toPath.length() <= 0)
			return true;
		if (new File(toPath).exists()) {
			// Runs when the background delete ends: success clears the flag, resets the status and
			// broadcasts DELETED, and failure broadcasts an error naming the path.
			FileDeleteTask deleteTask = new FileDeleteTask(success -> {
				if (success) {
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.DownloadState.READY);
					broadcastDeleted(fromUri, toPath);
				} else
					broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			});
			deleteTask.execute(toPath);
		} else {
			// File already gone: the flags are reset without a DELETED broadcast.
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, CacheItem.DownloadState.READY);
		}
		return true;
	}

	/**
	 * Returns CacheItem.empty() instead of null when there is no map.
	 */
	public CacheItem getItem(String key) {
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	/**
	 * isReady uses contains, true for any entry, while hasCache uses isCached on the map.
	 */
	public boolean isReady(String key) {
		return cache != null && cache.contains(key);
	}

	public boolean hasCache(String key) {
		return cache != null && cache.isCached(key);
	}

	public String getCacheDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}

	public String getCachedPath(String key) {
		return cache != null ? cache.getPath(key) : "";
	}

	public String getDisplayName(String key) {
		return cache != null ? cache.getDisplayName(key) : "";
	}

	/**
	 * Null-safe, so it returns false for a null URI or when no downloads are tracked.
	 */
	boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// IMPORTANCE_LOW shows the download notification without sound. The other settings
			// hide it from the lock screen and turn off the badge, lights and vibration.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		// Gives the service its own map instead of null or the shared AudioCacheMap.EMPTY
		// instance, then attaches statusListener, which the field initializer could not do.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
			this.cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		this.cache.statusListener = statusListener;
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.caldedex.orgenlampung.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.caldedex.orgenlampung.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.caldedex.orgenlampung.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.caldedex.orgenlampung.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.caldedex.orgenlampung.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.caldedex.orgenlampung.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.caldedex.orgenlampung.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.caldedex.orgenlampung.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			this.broadcastManager.registerReceiver(this.saverReceiver, filter);
			this.savingFile = "";
		}
		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.caldedex.orgenlampung.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.caldedex.orgenlampung.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.caldedex.orgenlampung.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.caldedex.orgenlampung.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
			this.loadingFile = "";
		}
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.caldedex.orgenlampung.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.caldedex.orgenlampung.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.caldedex.orgenlampung.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// ACTION_START only brings the service up.
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String key = intent.getStringExtra(EXTRA_FILENAME);
			if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0)
				key = currentKey;
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With onlyIfChanged set, a map changed at 1000 ms and saved at 1200 ms is not saved
			// again; without the flag it always is.
			if (!onlyIfChanged || hasUnsavedChanges())
				saveCache(key);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String key = intent.getStringExtra(EXTRA_FILENAME);
			if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0)
				key = currentKey;
			startLoader(key);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// do nothing
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoplay, autoplayPendingIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(fromUri);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFile = "";
		}
		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}
		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		saveCurrentCache();

		// The map may stay in the static registry, so its listeners are cleared to stop it calling
		// back into this destroyed service.
		if (this.cache != null){
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a LocalBinder wrapping this instance, so clients in the same process call the
		// AudioCacheApi methods directly.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	/**
	 * Set in onCreate; every broadcast and receiver registration goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Handles FileDownloader results. A result is applied to the current map when it was tagged
	 * with currentKey or when the map already holds the URI; a DOWNLOADED result for another map
	 * is also sent to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String EXTRA_AUDIO_CACHE_FILENAME = "com.caldedex.orgenlampung.extra.AUDIO_CACHE_FILENAME";
			String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// False when the download was tagged with another map or with no map name.
			boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentKey));
			if ("com.caldedex.orgenlampung.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADING);
						// Also tracks downloads this service did not queue itself, once they
						// report DOWNLOADING.
						addPendingDownload(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
						downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.caldedex.orgenlampung.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayPendingIntent != null)
								try {
									autoplayPendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
						}
						// Read before the URI leaves pendingDownloads, since the check would fail
						// afterwards and foregroundCount would never drop for this download.
						boolean isPending = isCurrent || AudioCacheService.this.isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						// Ends one tracked download. The count is clamped at zero, and when it
						// reaches zero the map is saved if changed and the notification is removed
						// with the foreground state.
						if (isPending) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// The result belongs to another map, so AudioCacheUpdater records it under
					// that map's name. All the downloader's extras are copied, so the updater's
					// SAVED broadcast can still carry autoplay.
					if (!isCurrent) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (audioCacheFilename != null && audioCacheFilename.length() > 0 && toPath != null && toPath.length() > 0) {
							Intent updaterIntent = new Intent("com.caldedex.orgenlampung.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
							updaterIntent.putExtra("com.caldedex.orgenlampung.extra.KEY", fromUri);
							updaterIntent.putExtra("com.caldedex.orgenlampung.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			// Updates the shared foreground notification with the file name and the byte progress.
			if ("com.caldedex.orgenlampung.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						final String EXTRA_PROGRESS_BYTES = "com.caldedex.orgenlampung.extra.PROGRESS_BYTES";
						final String EXTRA_TOTAL_BYTES = "com.caldedex.orgenlampung.extra.TOTAL_BYTES";
						long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						String displayName = "";
						// Shows only the last path segment, so "/a/b/song.mp3" becomes "song.mp3".
						// Backslashes are tried only when no '/' is found.
						if (toPath != null) {
							displayName = toPath;
							int slashIndex = displayName.lastIndexOf('/');
							if (slashIndex < 0)
								slashIndex = displayName.lastIndexOf('\\');
							if (slashIndex >= 0)
								displayName = displayName.substring(slashIndex + 1);
						}
						Notification notification = getNotificationBuilder()
								.setContentText(displayName)
								.setProgress((int) total, (int) progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// A cancelled download sets the status and, if tracked, ends its tracking; no
			// broadcast of its own is sent here.
			if ("com.caldedex.orgenlampung.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.DownloadState.CANCELLED);

						boolean isPending = isCurrent || AudioCacheService.this.isPending(fromUri);
						if (isPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.caldedex.orgenlampung.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.DownloadState.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// A message from the downloader is forwarded with the URI; otherwise the
						// generic error with an empty file name is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorMessageIntent = new Intent();
							errorMessageIntent.setAction(ACTION_BROADCAST_ERROR);
							errorMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorMessageIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							errorMessageIntent.putExtra(EXTRA_FILE, fromUri);
							broadcastManager.sendBroadcast(errorMessageIntent);
						} else
							broadcastError();

						boolean isPending = isCurrent || AudioCacheService.this.isPending(fromUri);
						if (isPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded against a non-current map. SAVED
	 * fires autoplay and broadcasts DOWNLOADED for any key, while each outcome ends foreground
	 * tracking only for keys still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.caldedex.orgenlampung.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.caldedex.orgenlampung.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.caldedex.orgenlampung.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayPendingIntent != null)
							try {
								autoplayPendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
					}
					boolean isPending = AudioCacheService.this.isPending(key);
					if (isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			if ("com.caldedex.orgenlampung.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.caldedex.orgenlampung.extra.KEY");
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.caldedex.orgenlampung.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.caldedex.orgenlampung.extra.KEY");
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on broadcasts for savingFile. Every outcome clears savingFile and starts any
	 * queued load, and only SAVED stamps lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.caldedex.orgenlampung.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				if (key != null && key.equals(savingFile)) {
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, key);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					if (queuedKey != null && queuedKey.length() > 0) {
						startLoader(queuedKey);
						queuedKey = "";
					}
				}
			}
			if ("com.caldedex.orgenlampung.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				if (key != null && key.equals(savingFile)) {
					broadcastCancelled(key);
					savingFile = "";
					if (queuedKey != null && queuedKey.length() > 0) {
						startLoader(queuedKey);
						queuedKey = "";
					}
				}
			}
			if ("com.caldedex.orgenlampung.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				if (key != null && key.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedKey != null && queuedKey.length() > 0) {
						startLoader(queuedKey);
						queuedKey = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE comes from mergeCache. Without it, a load counts only if it is
	 * for currentKey, and selectCache then adopts the loaded map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.caldedex.orgenlampung.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				if (key != null && key.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.caldedex.orgenlampung.extra.MERGE_AND_DELETE", false);
					if (merge) {
						boolean deleteAndDoNotCheckAgain = false;
						// Merge path: the map loaded under key absorbs the current one, becomes
						// current and is registered under currentKey. The stored file for key is
						// deleted, flagged not found and dropped from the registry, so it is never
						// merged twice.
						if (!key.equals(currentKey)) {
							AudioCacheMap cache = getCacheMap(key);
							if (cache != null) {
								cache.deleteListener = mapListener;
								cache.statusListener = statusListener;
								if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
									cache.merge(AudioCacheService.this.cache);
								AudioCacheService.this.cache = cache;
								putCacheMap(currentKey, AudioCacheService.this.cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(key);
								String filePath = file.getAbsolutePath();
								if (file.exists()) {
									// The delete result is ignored; markNotFound below already
									// stops a retry.
									FileDeleteTask deleteTask = new FileDeleteTask(success -> {
									});
									deleteTask.execute(filePath);
								}
								markNotFound(AudioCacheService.this, key);
								if (caches != null)
									caches.remove(key);
								deleteAndDoNotCheckAgain = true;
							}
						}
						// Stamping lastChangeTime makes the merged result count as unsaved, so the
						// next conditional save writes it.
						if (deleteAndDoNotCheckAgain) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
						}
					} else if (key.equals(currentKey)) {
						selectCache(key, true);
						if (key.equals(queuedKey))
							queuedKey = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(key);
						loadingFile = "";
					}
				}
			}
			// Only the load in progress is reported as cancelled; stale broadcasts are ignored.
			if ("com.caldedex.orgenlampung.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				if (key != null && key.equals(loadingFile)) {
					broadcastCancelled(key);
					loadingFile = "";
				}
			}
			if ("com.caldedex.orgenlampung.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra("com.caldedex.orgenlampung.extra.MERGE_AND_DELETE", false);
				// A missing file during a merge is only flagged, so mergeCache does not try it
				// again; for a normal load it becomes a generic error.
				if (merge) {
					markNotFound(AudioCacheService.this, key);
				} else {
					if (key != null && key.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			if ("com.caldedex.orgenlampung.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra("com.caldedex.orgenlampung.extra.MERGE_AND_DELETE", false);
				// Errors while merging are dropped; only the load in progress reports an error.
				if (!merge) {
					if (key != null && key.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Starts a background load of another cache to merge into the current one. It is skipped when
	 * the name is current or already flagged not found; the result is handled by the merge branch
	 * of AudioCacheLoaderReceiver.
	 */
	public void mergeCache(String key) {
		if (key.length() <= 0) return;
		boolean notFound = false;
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null)
			notFound = prefs.getBoolean("notfound_" + key, false);
		if (!notFound && !key.equals(currentKey)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, key);
			intent.putExtra("com.caldedex.orgenlampung.extra.MERGE_AND_DELETE", true);
			this.startService(intent);
		}
	}

	/**
	 * Selecting the current name does nothing. With no current name yet, the items already tracked
	 * are merged into the selected cache. Otherwise, going from "A" to "B" registers and saves A,
	 * then selects B without merging, loading it unless it is already registered.
	 */
	public void setCurrentCache(String key) {
		if (key.length() <= 0) return;
		if (cache != null) {
			if (key.equals(currentKey)) return;
			if (currentKey == null || currentKey.length() <= 0) {
				selectCache(key, true);
				return;
			}
			putCacheMap(currentKey, cache);
			saveCache(currentKey);
		}
		selectCache(key, false);
	}
}
