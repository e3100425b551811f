/*
 * Exercises AudioCacheService under Robolectric against a real loopback HTTP server. setUp clears
 * the static per-filename cache maps and resets the local broadcast manager. It records each cache
 * broadcast as its action suffix plus status, and starts both the server and a bound service. Work
 * arrives as started-service intents, which the tests drain with run or runStarted before idling
 * the main looper so broadcasts arrive. The tests then check statuses, files, requests and
 * broadcast order for downloading, cancelling, deleting, saving only on change, switching and
 * merging named caches, and an updater destroyed mid-load or mid-save.
 */
package com.caldedex.orgenlampung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.caldedex.orgenlampung.CacheItem.DownloadState.*;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every cache broadcast action starts with this prefix; the receiver strips it so assertions
	 * compare only the suffix.
	 */
	private static final String B = "com.caldedex.orgenlampung.AudioCache.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> seen = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private String url;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Cache maps are static per filename, so each test clears the default name and the two it
		// uses.
		for (String key : new String[] {"", "a", "b"})
			AudioCacheService.putCacheMap(key, null);
		// A fresh manager, so no receiver of an earlier test's services hears this test's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "LOADED", "DOWNLOADING", "DELETED", "DOWNLOADED", "SAVED", "CANCELLED", "ERROR", "ALREADY_IN_CACHE"})
			filter.addAction(B + action);
		// An intent matches only if the filter lists all of the intent's categories, so broadcasts
		// carrying the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
				seen.add(intent.getAction().substring(B.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
		// Port 0 picks a free port, read back into url below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			synchronized (requests) {
				// The handler runs on server threads, so the list is guarded; each entry is the
				// path plus the Accept header.
				requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
			}
			// Every response announces 16384 bytes, sent as two 8192-byte blocks; /missing answers
			// 404 and /page declares HTML, and the tests expect both to end as ERROR.
			int code = path.startsWith("/missing") ? 404 : 200;
			exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(code, 16384);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[8192]);
				// For /slow, the first half is flushed and slowStarted is signalled, then the
				// handler waits up to ten seconds for slowRelease. This holds the download open
				// while a test cancels it.
				if (path.startsWith("/slow")) {
					out.flush();
					slowStarted.countDown();
					slowRelease.await(10, TimeUnit.SECONDS);
				}
				out.write(new byte[8192]);
			} catch (InterruptedException e) {
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		service = start();
	}

	@After
	public void tearDown() {
		// Frees a /slow handler still waiting, so no server thread stays blocked after the test.
		slowRelease.countDown();
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private AudioCacheService start() {
		Intent intent = new Intent(AudioCacheService.ACTION_START);
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
		// The binder for ACTION_START is a LocalBinder carrying the service, which the tests then
		// call directly.
		return ((LocalBinder<AudioCacheService>) controller.get().onBind(intent)).getService();
	}

	// Starts a service as Android would, lets its worker finish and delivers local broadcasts.
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void run(Intent intent) throws Exception {
		Service started = (Service) Robolectric.buildService((Class) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1).get();
		// The worker looper is taken by reflection and idled, so the service's queued work
		// finishes before the main looper delivers the broadcasts.
		shadowOf((Looper) ReflectionHelpers.getField(started, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void runStarted() throws Exception {
		Intent intent;
		// Polls until no start is left, so starts made while running one intent are run too.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			run(intent);
	}

	// Sends the service one command, ONLY_IF_CHANGED set, and delivers local broadcasts.
	private void command(String action, String extra, String value) {
		// Calls onStartCommand on the existing instance instead of building a new service.
		service.onStartCommand(new Intent(action).putExtra(extra, value).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadsIntoTheCacheAndAutoplays() throws Exception {
		String uri = url + "song.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		// Besides the URI it passes false, true and a PendingIntent, which should be broadcast
		// once the file is downloaded.
		assertTrue(service.download(uri, false, true, autoplay));
		runStarted();
		// Each state change sends STATUS_CHANGE with its status, followed by a DOWNLOADING or
		// DOWNLOADED broadcast for those stages.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), seen);
		String path = service.getCachedPath(uri);
		assertTrue(path.startsWith(service.getCacheDirectory() + "/"));
		assertEquals("song.mp3", service.getDisplayName(uri));
		// 16384 is both 8192-byte blocks, so the whole body reached the file.
		assertEquals(16384, new File(path).length());
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// A second download of a cached URI still returns true and an empty URI returns false;
		// neither starts a service or makes a request.
		assertTrue(service.download(uri));
		assertFalse(service.download(""));
		shadowOf(Looper.getMainLooper()).idle();
		// neither raised the foreground count, so the download notification stays down
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Arrays.asList("/song.mp3 audio/*"), requests);
		assertTrue(seen.contains("ALREADY_IN_CACHE"));
	}

	@Test
	public void aWrongTypeOrAnHttpErrorIsAnError() throws Exception {
		service.download(url + "page.mp3");
		service.download(url + "missing.mp3");
		runStarted();
		for (String uri : new String[] {url + "page.mp3", url + "missing.mp3"}) {
			assertEquals(ERROR, service.getItem(uri).status);
			// A failed download leaves no file at its cached path.
			assertFalse(new File(service.getCachedPath(uri)).exists());
		}
		assertEquals(2, seen.stream().filter("ERROR"::equals).count());
	}

	@Test
	public void cancelsARunningAndAQueuedDownload() throws Exception {
		String slow = url + "slow.mp3", queued = url + "song.mp3";
		service.download(slow);
		service.download(queued);
		// The downloader is driven by hand: the first started intent creates it and begins the
		// slow download, and the second queues song.mp3 behind it on the same instance.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Waits until the server has sent the first half, so the cancel meets a download in
		// progress.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		service.cancelDownload(slow);
		service.cancelDownload(queued);
		// The next two started intents, from the cancels, go to the same downloader with new start
		// ids.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
		slowRelease.countDown();
		// With the server released, idling the worker lets the slow download see its cancel and
		// the queued one be skipped.
		shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CANCELLED, service.getItem(slow).status);
		assertEquals(CANCELLED, service.getItem(queued).status);
		// Neither download leaves a file, and the queued one never reached the server.
		assertEquals(0, new File(service.getCacheDirectory()).list().length);
		assertEquals(1, requests.size());
	}

	@Test
	public void deletesACachedFile() throws Exception {
		// AsyncTasks run at once on the calling thread, so the delete finishes inside command.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String uri = url + "song.mp3";
		service.download(uri);
		runStarted();
		String path = service.getCachedPath(uri);
		command(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
		assertFalse(new File(path).exists());
		assertTrue(seen.contains("DELETED"));
		// A deleted item returns to READY; deleting again returns false because nothing is cached.
		assertEquals(READY, service.getItem(uri).status);
		assertFalse(service.deleteCache(uri));
	}

	@Test
	public void savesOnlyIfChangedAndLoadsTheSameItems() throws Exception {
		// With nothing changed and ONLY_IF_CHANGED set, a save starts no service.
		command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "a");
		assertNull(shadowOf(app).getNextStartedService());
		service.setPinned("u", true);
		service.setProgressWithState("u", 40, DOWNLOADED);
		command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "a");
		runStarted();
		assertTrue(seen.contains("SAVED"));
		// Dropping the static map for a makes the next service read file a, not the map in memory.
		AudioCacheService.putCacheMap("a", null);
		AudioCacheService loaded = start();
		loaded.setStatus("v", QUEUED);
		loaded.setCurrentCache("a");
		runStarted();
		assertTrue(seen.contains("LOADED"));
		// what was gathered before the first selection is merged into the loaded cache
		assertTrue(loaded.isReady("v"));
		CacheItem item = loaded.getItem("u");
		assertTrue(item.downloaded);
		assertEquals(40, item.progress);
		assertEquals(DOWNLOADED, item.status);
		seen.clear();
		command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "b");
		runStarted();
		// File b was never written, so loading it yields only ERROR.
		assertEquals(Arrays.asList("ERROR"), seen);
	}

	@Test
	public void switchesCachesAndMergesOneOnce() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service.setCurrentCache("a");
		runStarted();
		service.setStatus("u1", DOWNLOADED);
		service.setCurrentCache("b");
		runStarted();
		// Switching to b wrote a's items to file a, and b starts without them.
		assertTrue(app.getFileStreamPath("a").exists());
		assertFalse(service.isReady("u1"));
		service.setStatus("u2", READY);
		service.mergeCache("a");
		runStarted();
		assertTrue(service.isReady("u1") && service.isReady("u2"));
		// Merging moved u1 into b and deleted file a, so the second merge below has nothing to
		// start.
		assertFalse(app.getFileStreamPath("a").exists());
		service.mergeCache("a");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void setsAndReadsItemsThroughTheBinder() {
		service.setStatus("u", QUEUED);
		service.setProgress2("u", 10);
		service.setProgressWithState("u", 50, DOWNLOADING);
		service.setPinned("u", true);
		shadowOf(Looper.getMainLooper()).idle();
		CacheItem item = service.getItem("u");
		assertEquals(50, item.progress);
		assertEquals(DOWNLOADING, item.status);
		assertTrue(service.isReady("u") && service.hasCache("u"));
		assertFalse(service.isReady("v") || service.hasCache("v"));
		// An unknown key gives an empty path, not null.
		assertEquals("", service.getCachedPath("v"));
		// Only the two status changes broadcast; setProgress2 and setPinned sent nothing here.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING"), seen);
	}

	@Test
	public void aDownloadForAnotherCacheIsRecordedInItsFile() throws Exception {
		String uri = url + "song.mp3";
		service.setCurrentCache("a");
		runStarted();
		service.download(uri);
		// The download intent is held back until b is the current cache.
		Intent download = shadowOf(app).getNextStartedService();
		service.setCurrentCache("b");
		runStarted();
		run(download);
		runStarted();
		assertTrue(seen.contains("DOWNLOADED"));
		// The result is recorded in file a, the cache that was current when the download was
		// queued, and not in b.
		assertFalse(service.isReady(uri));
		AudioCacheMap map = new AudioCacheMap();
		map.load(app, "a", new DownloadTask());
		assertTrue(map.isCached(uri));
		assertTrue(new File(map.getPath(uri)).exists());
	}

	@Test
	public void anUpdaterDestroyedWhileLoadingOrSavingLeavesTheCacheFileAsItWas() throws Exception {
		AudioCacheMap map = new AudioCacheMap();
		map.setStatus("u", DOWNLOADED);
		// File a starts with u only.
		map.save(app, "a", new DownloadTask());
		for (boolean whileSaving : new boolean[] {false, true}) {
			DestroyedUpdater updater = Robolectric.buildService(DestroyedUpdater.class).create().get();
			updater.whileSaving = whileSaving;
			// The updater is destroyed while opening the file, for the load in the first pass and
			// the save in the second; either way file a keeps u and never gains k.
			updater.onHandleIntent(new Intent("com.caldedex.orgenlampung.AudioCacheUpdater.action.SET_DOWNLOADED")
					.putExtra("com.caldedex.orgenlampung.extra.AUDIO_CACHE_FILENAME", "a")
					.putExtra("com.caldedex.orgenlampung.extra.KEY", "k")
					.putExtra("com.caldedex.orgenlampung.extra.PATH", "/k.mp3"));
			AudioCacheMap saved = new AudioCacheMap();
			saved.load(app, "a", new DownloadTask());
			assertTrue(saved.contains("u"));
			assertFalse(saved.contains("k"));
		}
	}

	/** Destroyed, as a CANCEL does, while its worker opens the cache file to load or to save it. */
	public static class DestroyedUpdater extends AudioCacheUpdater {
		boolean whileSaving;

		/**
		 * Destroys itself before delegating, only in the load pass.
		 */
		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			if (!whileSaving)
				onDestroy();
			return super.openFileInput(name);
		}

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			if (whileSaving)
				onDestroy();
			return super.openFileOutput(name, mode);
		}
	}
}
