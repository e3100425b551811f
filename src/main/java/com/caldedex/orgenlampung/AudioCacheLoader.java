package com.caldedex.orgenlampung;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map file named by EXTRA_FILENAME on a worker thread and publishes the map with
 * AudioCacheService.putCacheMap, then reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR by local
 * broadcast. Each broadcast carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcastManager;
	private DownloadTask downloadTask;
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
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
	}
	
	@Override
	public void onDestroy() {
		// Stops a load still running when the service is destroyed.
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String key = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DownloadTask task = new DownloadTask();
		downloadTask = task;
		try {
			audioCacheMap.load(this, key, task);
			if (task.isCancelled()) {
				broadcast(intent, "com.caldedex.orgenlampung.AudioCacheLoader.broadcast.CANCELLED");
			} else {
				// Published before LOADED is sent: the receiver reads the map from there.
				AudioCacheService.putCacheMap(key, audioCacheMap);
				broadcast(intent, "com.caldedex.orgenlampung.AudioCacheLoader.broadcast.LOADED");
			}
		}
		catch (FileNotFoundException ex) {
			broadcast(intent, "com.caldedex.orgenlampung.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		}
		catch (IOException ex) {
			ex.printStackTrace();
			broadcast(intent, "com.caldedex.orgenlampung.AudioCacheLoader.broadcast.ERROR");
		}
		downloadTask = null;
	}
}
