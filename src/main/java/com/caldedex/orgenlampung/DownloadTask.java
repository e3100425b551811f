package com.caldedex.orgenlampung;

/**
 * A cancel signal shared between the thread that runs a load, save or download and the thread
 * that cancels it.
 */
public class DownloadTask {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
