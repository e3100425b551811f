/*
 * Keeps one CacheItem per URI key in a map ordered from least to most recently used, and deletes
 * the eldest item's file once more than maxSize items are held. Writers and readers share the map
 * under the object's own lock. Status changes are reported to statusListener after that lock is
 * released. generatePath picks a free file name in the download folder for a URI. load and save
 * move the items to and from a private file, and both stop early when their DownloadTask is
 * cancelled.
 */
package com.caldedex.orgenlampung;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by URI, least recently used first. Past maxSize items the eldest is dropped and
 * its file deleted.
 */
public class AudioCacheMap {
	public interface DeleteResultListener {
		void onDeleteResult(String key, String path, boolean isDeleted);
	}

	/**
	 * A shared instance with the default size and no listeners.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Called from setStatus and setProgressAndStatus outside the lock, so a listener may call back
	 * into this map without deadlocking.
	 */
	public AudioCacheApi.StatusListener statusListener;
	public DeleteResultListener deleteListener;
	private final int maxSize;
	/**
	 * With access order set to true, every get moves its entry to the end. Reads through item(),
	 * getPath, getStatus and the other getters therefore count as use and keep an item from being
	 * evicted.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Runs after each put. With maxSize 3, the fourth distinct key makes the size 4, and
			// the least recently used item is removed.
			if (size() <= maxSize)
				return false;
			String path = eldest.getValue().path;
			// An item that never got a path ("") has no file to delete and is dropped without
			// notice.
			if (path.length() > 0) {
				File file = new File(path);
				// A file that is already missing also counts as deleted.
				boolean deleted = file.delete() || !file.exists();
				// The field is read once into a local so that the null check and the call see the
				// same listener.
				DeleteResultListener listener = deleteListener;
				if (listener != null)
					listener.onDeleteResult(eldest.getKey(), path, deleted);
			}
			// The entry leaves the map whether or not its file could be deleted.
			return true;
		}
	};

	public AudioCacheMap(int maxSize, DeleteResultListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	public AudioCacheMap() {
		this(AudioCacheService.getDefaultCacheSize(), null);
	}

	// Returns the item for the key, adding an empty one when missing.
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Callers get copies, so changing a returned item never changes the stored one.
	 */
	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.path = item.path;
		copy.downloaded = item.downloaded;
		copy.status = item.status;
		copy.progress = item.progress;
		return copy;
	}

	private void notifyStatus(String key, CacheItem.DownloadState status) {
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, status);
	}

	/**
	 * The lock is held only for the write, and the listener is notified after it is released.
	 */
	public void setStatus(String key, CacheItem.DownloadState status) {
		synchronized (this) {
			item(key).status = status;
		}
		notifyStatus(key, status);
	}

	public synchronized void setPath(String key, String path) {
		// A null path is stored as "", so an item's path is never null once it is set here.
		item(key).path = path != null ? path : "";
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/**
	 * Progress and status change in one locked step, so no reader sees one updated without the
	 * other.
	 */
	public void setProgressAndStatus(String key, int progress, CacheItem.DownloadState status) {
		synchronized (this) {
			CacheItem item = item(key);
			item.progress = progress;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}

	public synchronized CacheItem.DownloadState getStatus(String key) {
		CacheItem item = items.get(key);
		// An unknown key reads as READY, the same state an empty CacheItem starts in.
		return item != null ? item.status : CacheItem.DownloadState.READY;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key gives a fresh empty item rather than null.
		return item != null ? copy(item) : CacheItem.empty();
	}

	public String getDisplayName(String key) {
		// A missing item has the path "", so its display name is "".
		return new File(getPath(key)).getName();
	}

	public String getDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.caldedex.orgenlampung/cache/audio";
	}

	/**
	 * A path in the download folder that no file and no other item uses yet, named after the URI's
	 * last segment; "-1", "-2", ... go before the extension when the name is taken.
	 */
	public synchronized String generatePath(String uri) {
		// Example: for ".../music/song.mp3" the name is "song.mp3", the base is "song" and the
		// extension is ".mp3". If that file exists or another key uses it, "song-1.mp3", then
		// "song-2.mp3", and so on are tried.
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() <= 0)
			name = "audio";
		int dot = name.lastIndexOf('.');
		// A leading dot is not treated as an extension, so ".hidden" keeps the whole name as its
		// base.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// The URI's own item is excluded, so a URI can be given back its current path as long as
		// no file exists there.
		for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath(), uri); i++)
			file = new File(getDirectory(), base + "-" + i + extension);
		return file.getAbsolutePath();
	}

	private boolean isPathUsed(String path, String exceptKey) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			if (!entry.getKey().equals(exceptKey) && path.equals(entry.getValue().path))
				return true;
		return false;
	}

	// Adds the other map's items; on a key that both hold, the other's item wins.
	public void merge(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		// The other map's entries are copied under its own lock, and that lock is released before
		// this map's lock is taken. No thread ever holds both locks at once.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries)
				items.put(entry.getKey(), copy(entry.getValue()));
		}
	}

	/**
	 * Reads the items saved under filename in the app's files folder. Throws
	 * FileNotFoundException when there is no such file; stops when the task is cancelled.
	 */
	public void load(Context context, String filename, DownloadTask task) throws IOException {
		// Items are read into a separate map first, so readers never see a half-read file. If the
		// load is cancelled, the items read so far are still added.
		LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
		try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
			// The format is an item count, then for each item its key, path, downloaded flag,
			// status name and progress, in that order. save writes the same format.
			int count = in.readInt();
			for (int i = 0; i < count && !task.isCancelled(); i++) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.path = in.readUTF();
				item.downloaded = in.readBoolean();
				// A status name that matches no constant makes valueOf throw
				// IllegalArgumentException.
				item.status = CacheItem.DownloadState.valueOf(in.readUTF());
				item.progress = in.readInt();
				loaded.put(key, item);
			}
		}
		synchronized (this) {
			// Loaded items go in after the existing ones, so they count as the most recently used
			// and can push older ones out.
			items.putAll(loaded);
		}
	}

	/**
	 * Writes the items to filename in the app's files folder, through a temporary file so that a
	 * cancelled or failed save leaves the last saved file as it was.
	 */
	public void save(Context context, String filename, DownloadTask task) throws IOException {
		// A copy is taken under the lock, so writing to the file happens without holding it.
		LinkedHashMap<String, CacheItem> snapshot = new LinkedHashMap<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
				snapshot.put(entry.getKey(), copy(entry.getValue()));
		}
		String tempName = filename + ".tmp";
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE))) {
			// The full count is written even if the loop stops early. That temp file is deleted
			// below, so it never replaces the saved file.
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				if (task.isCancelled())
					break;
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		}
		// Only a completed write is renamed onto filename. A cancelled write's temp file is
		// removed, and a failed rename is reported as an IOException.
		if (task.isCancelled())
			context.deleteFile(tempName);
		else if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename)))
			throw new IOException("Unable to rename " + tempName + " to " + filename);
	}
}
