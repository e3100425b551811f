/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. A static current playlist carries
 * data between requests, so EXPAND and SAVE need an earlier LOAD, EXPAND or setCurrentPlaylist
 * call. Each status change is kept in a field and also written to shared preferences, which lets
 * the static status queries answer from any context. Outcomes go out as local broadcasts, and
 * AudioService is told of each loaded or expanded playlist. CANCEL is acted on in onStartCommand,
 * on the main thread, before it is queued.
 */
package com.caldedex.orgenlampung;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service worker for loading and saving playlists and expanding them from string array resources.
 */
public class Audioplayer_1611213206_898fcbaa4a_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names use this prefix, but extra keys use a shorter one without the
     * class segment.
     */
    private static final String PACKAGE_PREFIX = "com.caldedex.orgenlampung.Audioplayer_1611213206_898fcbaa4a.PlaylistManager.";

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.caldedex.orgenlampung.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.caldedex.orgenlampung.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.caldedex.orgenlampung.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.orgenlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.orgenlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.caldedex.orgenlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When this extra is missing, onHandleIntent uses 86400000 ms, one day. createLoadIntent sets
     * it to 0, which accepts a playlist of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.orgenlampung.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives a service instance that stops when its queue empties. LOAD and EXPAND
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Copy of the stored status. broadcastError puts its name into the STATUS extra, and onDestroy
     * checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * The current expander and loader are kept in fields so that a cancel in onStartCommand or
     * onDestroy can reach the one at work.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set in onCreate, which runs before any onHandleIntent call, so the broadcast helpers can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1611213206_898fcbaa4a_PlaylistManager() {
        super("Audioplayer_1611213206_898fcbaa4a_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, so the saved playlist loads however old its
     * timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611213206_898fcbaa4a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null. Every null path sets a status, except a cancelled or
     * busy loader, which leaves the caller's LOADING in place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // A new loader for each call, stored in the field so that onStartCommand can mark it
        // cancelled while load runs.
        this.loader = new Playlist.PlaylistLoader();
        try
        {
            // The time is taken before loading, so age is measured from when the load began. With
            // maxAge = 86400000 and a timestamp 90000000 ms earlier, the age is 90000000 > 86400000,
            // giving STALE. A timestamp in the future gives a negative age and is also STALE.
            final long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A loader cancelled during load, or one that is still busy, gives null.
            // onHandleIntent then reports either a cancel or NOT_LOADED with status LOADING.
            if (this.loader.isCancelled() || this.loader.isBusy()) {
                return null;
            }
            // a maximum age of zero or less accepts a playlist of any age
            final long age = now - this.loader.timestamp;
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent makes it the current one
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the value written by writeStatus, so it works from any ContextWrapper without a
     * running service. When no value is stored it gives UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one used in writeStatus.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.caldedex.orgenlampung.Audioplayer_1611213206_898fcbaa4a.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // writeStatus stores constant names through name(), which valueOf maps back. valueOf
            // throws IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets a caller set the playlist that EXPAND and SAVE act on, without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1611213206_898fcbaa4a_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null or empty filename fails before any loader is made. The error broadcast then has no
     * filename extra when filename is null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // SAVING is set before the save begins, so onDestroy leaves this loader alone.
        this.setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist being saved and is kept in the field, like the
        // one used for loading.
        this.loader = new Playlist.PlaylistLoader(playlist);
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value stay the same.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The callers shown pass only the key STATUS. A null preferences object or a null editor skips
     * the write without any report.
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences("com.caldedex.orgenlampung.Audioplayer_1611213206_898fcbaa4a.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes before it returns, so a status query made right after setStatus already
        // sees the new value.
        editor.commit();
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so receivers can tell, for example,
     * ERROR_SAVING from CANCELLED_EXPANDING. A null filename or id leaves that extra out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the stored status, so they reflect the last step written by any instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * For example, a stored EXPANDING makes all three queries true, while a stored LOADING makes
     * only this one true.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The context is attached by the time onCreate runs, so the broadcast manager is fetched here
     * rather than in the constructor.
     */
    @Override public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is marked cancelled unless a save is in progress. A pending or
     * running expander is cancelled.
     */
    @Override public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is written before the filename check, so a request without a filename still
            // goes from LOADING to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Checked after loading, so a cancel that arrived mid-load wins over the result. An
            // expander cancelled by an earlier request also counts here.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // The STATUS extra tells why: NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, or
            // LOADING when the loader was busy. For example, a playlist saved two days ago,
            // checked against the default one-day limit, gives STALE.
            if (playlist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast, so a receiver that calls
            // getCurrentPlaylist gets this one.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
            return;
        }
        else {
            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current. If there is none, it ends in
                // ERROR_EXPANDING with no extra besides STATUS.
                final Playlist sourcePlaylist = Audioplayer_1611213206_898fcbaa4a_PlaylistManager.currentPlaylist;
                if (sourcePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts at the end of this branch.
                final String playlistId = sourcePlaylist.id;
                // All four ids must be sent. A missing one reads as 0, which is not a valid
                // resource id, so getStringArray throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty. A null filename
                // passes this test, because equals on the empty string returns false, and
                // savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // A cancel that arrived before this request ran stops it before any resource is
                // read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylist.id);
                    return;
                }
                final Resources resources = this.getResources();
                // With null resources, expanded stays null, and the branch ends with an error or
                // cancel broadcast below.
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The source's metadata is copied, so the expanded playlist keeps its
                    // category, image, description and source.
                    this.expander.category = sourcePlaylist.category;
                    this.expander.image = sourcePlaylist.image;
                    this.expander.description = sourcePlaylist.description;
                    this.expander.source = sourcePlaylist.source;
                    expanded = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
                }
                // A cancel that arrives during setTracks throws away the expanded result.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded(expanded);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current, so a later SAVE or EXPAND works
                        // on it.
                        Audioplayer_1611213206_898fcbaa4a_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        if (!saveAfterExpanding) {
                            return;
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING.
                        this.savePlaylist(expanded, filename);
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            else {
                if (ACTION_SAVE.equals(action)) {
                    // savePlaylist overwrites this SAVING with ERROR_SAVING when there is no
                    // current playlist or no filename.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(Audioplayer_1611213206_898fcbaa4a_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    return;
                }
                // The work for CANCEL is done in onStartCommand, so when it reaches the worker it
                // does nothing.
                if (ACTION_CANCEL.equals(action)) {
                    return;
                }
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before IntentService queues it, so a cancel
     * reaches the loader or expander at work instead of waiting behind it. stopSelf then ends the
     * service, and onDestroy repeats the cancel checks.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still handed to IntentService, which queues it like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
