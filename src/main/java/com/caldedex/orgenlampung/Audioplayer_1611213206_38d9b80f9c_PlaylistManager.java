/*
 * Runs playlist work on an IntentService worker thread. A LOAD intent reads a saved playlist file
 * and accepts it only if it is young enough. EXPAND builds a fuller playlist from the current one
 * plus four string-array resources, and SAVE writes the current playlist to a file. Each step's
 * outcome is kept as a status, both in a volatile field and in private SharedPreferences, so the
 * static helpers can query it from any ContextWrapper. Results go out as local broadcasts, and a
 * loaded or expanded playlist becomes the static currentPlaylist that later EXPAND and SAVE
 * intents read. A CANCEL intent is acted on in onStartCommand rather than waiting in the queue, so
 * it can flag work that is already running.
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

public class Audioplayer_1611213206_38d9b80f9c_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file holding the persisted status under STATUS_PREFS_KEY; the stored value
     * is always a PlaylistStatus name written by putStatus.
     */
    public static final String PREFS_NAME = "com.caldedex.orgenlampung.Audioplayer_1611213206_38d9b80f9c.PlaylistManager";
    public static final String STATUS_PREFS_KEY = "STATUS";

    /**
     * LOAD, EXPAND and SAVE are handled one by one on the worker thread; CANCEL is handled in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.caldedex.orgenlampung.Audioplayer_1611213206_38d9b80f9c.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.caldedex.orgenlampung.Audioplayer_1611213206_38d9b80f9c.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.caldedex.orgenlampung.Audioplayer_1611213206_38d9b80f9c.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.caldedex.orgenlampung.Audioplayer_1611213206_38d9b80f9c.PlaylistManager.action.CANCEL";

    /**
     * The four RES_ID extras name string-array resources read during EXPAND, and STATUS carries a
     * PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME = "com.caldedex.orgenlampung.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.caldedex.orgenlampung.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.caldedex.orgenlampung.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.orgenlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.orgenlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.orgenlampung.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.orgenlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.caldedex.orgenlampung.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.caldedex.orgenlampung.PlaylistManager.extra.STATUS";

    /**
     * Sent through broadcastManager with CATEGORY_DEFAULT; the ERROR and NOT_LOADED broadcasts
     * carry the status that explains the failure.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.caldedex.orgenlampung.Audioplayer_1611213206_38d9b80f9c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.caldedex.orgenlampung.Audioplayer_1611213206_38d9b80f9c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.caldedex.orgenlampung.Audioplayer_1611213206_38d9b80f9c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.caldedex.orgenlampung.Audioplayer_1611213206_38d9b80f9c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.caldedex.orgenlampung.Audioplayer_1611213206_38d9b80f9c.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance: set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read as input by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from the main thread by a CANCEL intent and never cleared, so for the rest of this
     * instance every LOAD ends as CANCELLED_LOADING and every EXPAND with a current playlist ends
     * as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * The most recent loader and expander are kept in fields so that onStartCommand and onDestroy,
     * on the main thread, can cancel them while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1611213206_38d9b80f9c_PlaylistManager() {
        super("Audioplayer_1611213206_38d9b80f9c_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as accepting any age. This replaces the
     * one-day default that onHandleIntent uses when the extra is absent.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611213206_38d9b80f9c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled and the file is
     * fresh enough, after notifying AudioService. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or leaves the status at LOADING if the loader ended busy or
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        try {
            // now is taken before loading, so the time spent reading the file does not count
            // toward the age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isBusy() && !loader.isCancelled()) {
                // Example: with maxAge 86400000 and a timestamp 3600000 ms before now, age is
                // 3600000, so the playlist is FRESH. A timestamp later than now gives a negative
                // age, which is rejected whenever maxAge is positive.
                final long age = now - loader.timestamp;
                // a non-positive maximum age accepts a playlist of any age
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Enum.valueOf would throw
     * IllegalArgumentException for a stored string that is not a constant name, but putStatus only
     * stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefsName() {
        // The name that readStatus and putStatus open.
        return PREFS_NAME;
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE intent works from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. A missing one, or an IOException from
     * save, ends as ERROR_SAVING with an error broadcast, which leaves out the filename extra when
     * the filename is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist and does the writing. Keeping it in the field lets a
            // CANCEL reach it, while onDestroy leaves it alone as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both copies together: the field for this service's own broadcasts and the
     * preferences for the static readStatus queries.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_PREFS_KEY, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a receiver that calls readStatus after the following
     * broadcast already sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status as it stands, so callers set the failure status first. Null filename or
     * id extras are left out rather than stored as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read only the persisted status, so they answer from any context whether or not
     * the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onStartCommand or onHandleIntent; every broadcast in
        // this service depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread. It marks a running or pending loader as cancelled unless a save is
     * in progress, and cancels a running or pending expander.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms, one day, applies only when the extra is missing;
                // loadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The load counts as cancelled if a CANCEL arrived, the loader still reports
                    // busy, or an expander left over from an earlier EXPAND in this instance was
                    // cancelled.
                    if (!cancelled && (loader == null || !loader.isBusy()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist replaces currentPlaylist only on this success
                            // path, so later EXPAND and SAVE intents work from it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // An empty or missing filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a concurrent setCurrentPlaylist cannot change the
                // source partway through the build.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename makes !"".equals(null) true, so with
                    // SAVE_AFTER_EXPANDING set, savePlaylist is still called and reports
                    // ERROR_SAVING.
                    final boolean savePlaylist = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies id, title, description, source, image and
                            // category from the source playlist. Its tracks come from four
                            // parallel resource arrays.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = sourcePlaylist.description;
                            expander.source = sourcePlaylist.source;
                            expander.image = sourcePlaylist.image;
                            expander.category = sourcePlaylist.category;
                            playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked after building, because a CANCEL on the main thread can cancel the
                    // expander while build runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving happens after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (savePlaylist)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and it fails with ERROR_SAVING when
                // currentPlaylist is still null.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is busy instead of waiting behind the current job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf asks the service to stop, and onDestroy then cancels whatever loader or
                // expander is still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, which queues it; that is why onHandleIntent
        // has an empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
