/*
 * Records a downloaded audio sample in a cache map and reports the result through local
 * broadcasts. A SET_DOWNLOADED request must carry a cache file name, a key and a path. The worker
 * thread loads the map from that file, marks the key as downloaded at that path and saves the map
 * back, then broadcasts SAVED, ERROR or CANCELLED. onStartCommand runs on the main thread for each
 * delivered intent, and handles CANCEL at once by cancelling the DownloadTask that the worker
 * keeps in the shared volatile field during each load and save.
 */
package com.caldedex.orgenlampung;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	/**
	 * onCreate uses this id to create the channel and onStartCommand uses it to build the
	 * notification, so both must use the same value.
	 */
	private static final String CHANNEL_ID = "audio_cache";
	private static final int NOTIFICATION_ID = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The worker thread writes this field and the main thread reads it in onStartCommand and
	 * onDestroy, so it is volatile.
	 */
	private volatile DownloadTask downloadTask;
	/**
	 * Set when onStartCommand calls startForeground, so the cleanup paths only stop the foreground
	 * state when it was started.
	 */
	private boolean isForeground;
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	/**
	 * Copies the request's extras into the broadcast so receivers can tell which cache file and
	 * key the cancelled request was for.
	 */
	private void sendCancelledBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.caldedex.orgenlampung.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Used for a missing extra, a failed load and a failed save, and carries the request's extras
	 * when there are any.
	 */
	private void sendErrorBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.caldedex.orgenlampung.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if ((intent != null) && (intent.getExtras() != null))
			broadcastIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. Low importance and no lights, vibration
		// or badge keep the saving notice quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancels any load or save still running, so the worker sees the task as cancelled. The
		// local copy keeps the field from changing between the null check and the call.
		DownloadTask task = downloadTask;
		if (task != null) {
			task.cancel();
			downloadTask = null;
		}
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Every break out of this block skips the trailing error broadcast but still reaches the
		// foreground cleanup at the end.
		handleIntent: {
			if (intent != null) {
				final String action = intent.getAction();
				if ("com.caldedex.orgenlampung.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
					String cacheFile = intent.getStringExtra("com.caldedex.orgenlampung.extra.AUDIO_CACHE_FILENAME");
					// Cache file, key and path must all be non-empty. If any one is missing,
					// control falls through to the error broadcast.
					if ((cacheFile != null) && (cacheFile.length() > 0)) {
						String cacheKey = intent.getStringExtra("com.caldedex.orgenlampung.extra.KEY");
						if ((cacheKey != null) && (cacheKey.length() > 0)) {
							String samplePath = intent.getStringExtra("com.caldedex.orgenlampung.extra.PATH");
							if ((samplePath != null) && (samplePath.length() > 0)) {
								AudioCacheMap audioCacheMap = new AudioCacheMap();
								// Kept in the field so a CANCEL handled in onStartCommand can
								// signal the load running on this worker thread. The worker checks
								// its own reference, which onDestroy does not clear.
								final DownloadTask loadTask = new DownloadTask();
								downloadTask = loadTask;
								// FileNotFoundException is caught before IOException, its
								// superclass, so a missing cache file leaves the map as created
								// and the update goes ahead instead of failing.
								try {
									audioCacheMap.load(this, cacheFile, loadTask);
									// Cancellation is read from the task's flag after load
									// returns.
									if (loadTask.isCancelled()) {
										sendCancelledBroadcast(intent);
										downloadTask = null;
										break handleIntent;
									}
									downloadTask = null;
								}
								catch (FileNotFoundException ex) {
									// missing cache file: continue
								}
								catch (IOException ex) {
									ex.printStackTrace();
									sendErrorBroadcast(intent);
									downloadTask = null;
									break handleIntent;
								}
								// Path, downloaded flag and DOWNLOADED status are all set before
								// the save, so the saved file holds all three together.
								audioCacheMap.setPath(cacheKey, samplePath);
								audioCacheMap.setDownloaded(cacheKey, true);
								audioCacheMap.setStatus(cacheKey, CacheItem.DownloadState.DOWNLOADED);
								// The save gets a fresh task, so its cancel state does not depend
								// on the load task.
								final DownloadTask saveTask = new DownloadTask();
								downloadTask = saveTask;
								try {
									audioCacheMap.save(this, cacheFile, saveTask);
									if (saveTask.isCancelled()) {
										sendCancelledBroadcast(intent);
										break handleIntent;
									}
									downloadTask = null;
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.caldedex.orgenlampung.AudioCacheUpdater.broadcast.SAVED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The request's extras tell listeners which key was stored.
									broadcastIntent.putExtras(intent.getExtras());
									broadcastManager.sendBroadcast(broadcastIntent);
									break handleIntent;
								}
								catch (IOException ex) {
									// A failed save leaves the try and reaches the error broadcast
									// below.
									ex.printStackTrace();
								}
							}
						}
					}
					sendErrorBroadcast(intent);
				}
				else if ("com.caldedex.orgenlampung.AudioCacheUpdater.action.CANCEL".equals(action)) {
					// cancelling is handled in onStartCommand
				}
			}
		}
		// Removes the saving notification once this request has finished on the worker thread.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// On Android O and later, each delivered intent, CANCEL included, first puts the
			// service in the foreground with a silent saving notice.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String title = getString(R.string.audio_notification_saving);
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
						.setContentTitle(title)
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				
				isForeground = true;
				startForeground(NOTIFICATION_ID, notification);
			}
			
			String action = intent.getAction();
			// CANCEL is handled here instead of waiting in the queue behind the running work. It
			// signals the current task and stops the service, and onDestroy also cancels the task.
			if ((action != null) && action.equals("com.caldedex.orgenlampung.AudioCacheUpdater.action.CANCEL")) {
				DownloadTask task = downloadTask;
				if (task != null)
					task.cancel();
				stopForeground(true);
				isForeground = false;
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent on the worker thread, where a CANCEL
		// is then ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
