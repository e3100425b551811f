/*
 * Writes the cache map that AudioCacheService holds under the key in EXTRA_FILENAME to the private
 * file of the same name, one request at a time on the worker thread. It answers each request with
 * a SAVED, CANCELLED or ERROR local broadcast that copies the request's extras. On Android O and
 * later, onStartCommand puts the service in the foreground with a low-importance notification
 * before the work is queued. onHandleIntent leaves the foreground after each request, and
 * onDestroy cancels a save still running and leaves the foreground too.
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

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService holds under EXTRA_FILENAME to the file of that name on
 * a worker thread, then reports SAVED, CANCELLED or ERROR by local broadcast. Each broadcast carries
 * the request's extras.
 */
public class AudioCacheSaver extends IntentService {
	private static final String CHANNEL_ID = "audio_cache";
	/**
	 * One fixed id, so each foreground start replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcastManager;
	private DownloadTask downloadTask;
	/**
	 * Set when startForeground is called, and cleared wherever stopForeground is called, so the
	 * service stops the foreground only when it is actually in it.
	 */
	private boolean isForeground;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	private void broadcast(Intent intent, String action) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from O on. This matches onStartCommand, which posts the
		// notification only on those versions.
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
		// Stops a save still running when the service is destroyed.
		if (downloadTask != null) {
			downloadTask.cancel();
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
		if (intent != null) {
			String key = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// Without a map for this key there is nothing to save, and the request is reported as
			// ERROR.
			AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(key);
			if (audioCacheMap == null) {
				broadcast(intent, "com.caldedex.orgenlampung.AudioCacheSaver.broadcast.ERROR");
			} else {
				DownloadTask task = new DownloadTask();
				downloadTask = task;
				try {
					audioCacheMap.save(this, key, task);
					if (task.isCancelled())
						broadcast(intent, "com.caldedex.orgenlampung.AudioCacheSaver.broadcast.CANCELLED");
					else
						broadcast(intent, "com.caldedex.orgenlampung.AudioCacheSaver.broadcast.SAVED");
				}
				catch (IOException ex) {
					ex.printStackTrace();
					broadcast(intent, "com.caldedex.orgenlampung.AudioCacheSaver.broadcast.ERROR");
				}
				downloadTask = null;
			}
		}
		// Runs after every request, including a null intent or a missing map, so the notification
		// is removed once the work is handled.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so on O and later it must go to the foreground soon.
		if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setContentText("")
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
			isForeground = true;
			startForeground(NOTIFICATION_ID, notification);
		}
		// The intent is then queued for onHandleIntent as usual.
		return super.onStartCommand(intent, flags, startId);
	}
}
