/*
 * Checks AudioCacheMap under Robolectric. It covers least-recently-used eviction at a set capacity
 * with its delete listener, and merging where the absorbed map wins on shared keys. It also covers
 * a save and load round trip that keeps use order, where a cancelled save leaves the earlier file
 * in place.
 */
package com.caldedex.orgenlampung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.caldedex.orgenlampung.CacheItem.DownloadState.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void evictsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
		List<String> reported = new ArrayList<>();
		// Capacity 2; the listener records key, path and whether the file was deleted.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, isDeleted) -> reported.add(key + " " + path + " " + isDeleted));
		File one = new File(app.getCacheDir(), "one.mp3"), two = new File(app.getCacheDir(), "two.mp3");
		assertTrue(one.createNewFile() && two.createNewFile());
		map.setPath("one", one.getPath());
		map.setPath("two", two.getPath());
		// Reading one makes two the least recently used, so adding three evicts two.
		map.getStatus("one");
		map.setStatus("three", QUEUED);
		assertEquals(Arrays.asList("two " + two.getPath() + " true"), reported);
		assertFalse(two.exists() || map.contains("two"));
		assertTrue(one.exists() && map.contains("one"));
	}

	@Test
	public void mergeLetsTheAbsorbedItemsWinAndKeepsTheLoadedOnes() {
		AudioCacheMap loaded = new AudioCacheMap(), live = new AudioCacheMap();
		loaded.setStatus("one", ERROR);
		loaded.setPath("two", "/x/two.mp3");
		live.setStatus("one", DOWNLOADED);
		// On the shared key one, live's DOWNLOADED replaces ERROR, while two, present only in
		// loaded, stays.
		loaded.merge(live);
		assertEquals(DOWNLOADED, loaded.getStatus("one"));
		assertEquals("/x/two.mp3", loaded.getPath("two"));
	}

	@Test
	public void survivesASaveAndLoadInItsUseOrderAndACancelledSaveKeepsTheLastFile() throws Exception {
		AudioCacheMap map = new AudioCacheMap();
		map.setPath("one", "/x/one.mp3");
		map.setPath("two", "/x/two.mp3");
		// Touching one makes two the eldest in the saved order, so the capacity-2 load evicts two
		// once three arrives.
		map.getPath("one");
		map.save(app, "m", new DownloadTask());
		AudioCacheMap loaded = new AudioCacheMap(2, null);
		loaded.load(app, "m", new DownloadTask());
		loaded.setStatus("three", QUEUED);
		assertFalse(loaded.contains("two"));
		assertEquals("/x/one.mp3", loaded.getPath("one"));
		DownloadTask cancelled = new DownloadTask();
		cancelled.cancel();
		// The cancelled task leaves file m as the first save wrote it, so a fresh load still finds
		// two.
		loaded.save(app, "m", cancelled);
		AudioCacheMap again = new AudioCacheMap();
		again.load(app, "m", new DownloadTask());
		assertTrue(again.contains("two"));
	}
}
