package com.caldedex.orgenlampung;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (issue 5)
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
