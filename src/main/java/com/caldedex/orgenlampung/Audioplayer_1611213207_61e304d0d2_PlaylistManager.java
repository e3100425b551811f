/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, dispatching on the intent's action string. Results are kept in a static current-playlist
 * slot, and progress is mirrored into a SharedPreferences status string so the static getStatus
 * and isLoading checks work from any component. Outcomes go out as LocalBroadcastManager
 * broadcasts and, for load and expand, as AudioService callbacks. Expand and save both work on
 * whatever playlist is current, so one must be set by an earlier load or by setCurrentPlaylist.
 * Cancel is caught in onStartCommand on the main thread and reaches the running job through
 * volatile fields.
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

public class Audioplayer_1611213207_61e304d0d2_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. Successful loads and expands write it;
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * Error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    private LocalBroadcastManager broadcastManager;
    /**
     * Both are replaced on the worker thread and cancelled from the main thread in onStartCommand
     * or onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only a CANCEL intent sets this, and it stays true for this service instance, so any later
     * load or expand handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return "com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager.";
    }

    private static String getStatusBroadcastExtra() {
        return "com.caldedex.orgenlampung.PlaylistManager.extra.STATUS";
    }

    private static String getLoadAction() {
        return "com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager.action.LOAD";
    }

    private static String getExpandAction() {
        return "com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager.action.EXPAND";
    }

    private static String getCancelAction() {
        return "com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager.action.CANCEL";
    }

    private static String getSaveAction() {
        return "com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager.action.SAVE";
    }

    private static String getFilenameExtra() {
        return "com.caldedex.orgenlampung.PlaylistManager.extra.FILENAME";
    }

    private static String getPlaylistIdExtra() {
        return "com.caldedex.orgenlampung.PlaylistManager.extra.PLAYLIST_ID";
    }

    private static String getSharedPrefsName() {
        return "com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager";
    }

    private static String getSharedPrefsStatusKey() {
        return "STATUS";
    }

    public Audioplayer_1611213207_61e304d0d2_PlaylistManager() {
        super("Audioplayer_1611213207_61e304d0d2_PlaylistManager");
    }

    /**
     * Reads the persisted value rather than the instance field, so it works without a running
     * service. Returns UNKNOWN when the prefs are null or the key is absent; a stored name must
     * match an enum constant for valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(getSharedPrefsStatusKey())) {
            status = PlaylistStatus.valueOf(prefs.getString(getSharedPrefsStatusKey(), PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit() writes synchronously, blocking the worker thread until the new status is stored.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(getSharedPrefsStatusKey(), newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading as well as LOADING.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Reports true for EXPANDING as well as SAVING.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent, so every broadcast path can rely on this being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // can't unload while a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // The state is written directly to CANCELLED rather than via a method, just as
            // onStartCommand does.
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled regardless of status, unlike the loader above.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (getLoadAction().equals(action)) {

                // LOADING is persisted before the filename is checked, so even a request that
                // fails at once briefly reads as loading.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(getFilenameExtra());
                // The 24-hour default applies only when the extra is absent; intents from
                // createLoadIntent carry 0, which turns the expiry check off.
                final long maxAge = intent.getLongExtra("com.caldedex.orgenlampung.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // report a cancelled load instead of a result
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and also a busy
                    // loader, which leaves the status at LOADING. The status extra lets receivers
                    // tell these cases apart.
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getLoadedBroadcastName());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before sending, so a receiver that calls getCurrentPlaylist sees the
                        // new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(getFilenameExtra(), filename);
                        broadcast.putExtra(getPlaylistIdExtra(), playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getNotLoadedBroadcastName());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(getStatusBroadcastExtra(), status.name());
                        broadcast.putExtra(getFilenameExtra(), filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is reported without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (getExpandAction().equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                int filesResource = 0;
                int titlesResource = 0;
                int descriptionsResource = 0;
                int trackTypesResource = 0;
                boolean savePlaylist = false;
                String filename = null;
                Playlist playlist = null;

                // The static slot is copied to a local, so a concurrent setCurrentPlaylist cannot
                // swap the playlist partway through the expand.
                Playlist loaded = currentPlaylist;
                if (loaded != null) {
                    String loadedId = loaded.id;

                    filesResource = intent.getIntExtra("com.caldedex.orgenlampung.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResource = intent.getIntExtra("com.caldedex.orgenlampung.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResource = intent.getIntExtra("com.caldedex.orgenlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResource = intent.getIntExtra("com.caldedex.orgenlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(getFilenameExtra());
                    // A save follows only when the flag is true and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then ends in ERROR_SAVING.
                    savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.caldedex.orgenlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedId);
                        return;
                    } else {

                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the loaded id and title, and the lines below copy
                            // the remaining metadata, so the expanded playlist replaces the
                            // current one under the same id.
                            playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.title);

                            String[] tracks = resources.getStringArray(filesResource);
                            String[] titles = resources.getStringArray(titlesResource);
                            String[] descriptions = resources.getStringArray(descriptionsResource);
                            String[] trackTypes = resources.getStringArray(trackTypesResource);

                            playlistExpander.description = loaded.description;
                            playlistExpander.source = loaded.source;
                            playlistExpander.image = loaded.image;
                            playlistExpander.category = loaded.category;

                            playlist = playlistExpander.setTracks(tracks, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel from onStartCommand can land while build() runs, so the expander is
                    // checked again afterwards.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedId);
                        return;
                    }

                    if (playlist != null) {
                        // The order is EXPANDED, then the callback, then the broadcast, then an
                        // optional save that moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // call the callback
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast intent
                        Intent broadcast = new Intent();
                        broadcast.setAction(getExpandedBroadcastName());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(getPlaylistIdExtra(), playlist.id);

                        broadcastManager.sendBroadcast(broadcast);

                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedId);
                    }

                } else {
                    // Expanding needs a current playlist; with none, neither a filename nor an id
                    // can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (getSaveAction().equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(getFilenameExtra());
                // With no current playlist, savePlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (getCancelAction().equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches a job that is
     * already running on the worker. The cancel intent is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (getCancelAction().equals(action)) {
                cancelled = true;

                // stop loading
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // stop expanding
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // stop the service
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The intent names this service class explicitly. A max age of 0 makes loadPlaylist accept a
     * saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {

        Intent intent = new Intent(getLoadAction(), null, context, Audioplayer_1611213207_61e304d0d2_PlaylistManager.class); // no data URI; targets this service explicitly
        // pass in the playlist filename
        intent.putExtra(getFilenameExtra(), playlistFilename);
        intent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null unless the loader finished, was not cancelled and the playlist was fresh. The
     * status records which case occurred. Example: with maxAge 86400000 and a timestamp 90000000
     * ms old, age exceeds maxAge, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        try {
            // The time is taken before load(), so age is measured from the start of the load. A
            // timestamp in the future gives a negative age, which also counts as stale when maxAge
            // is positive.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // A busy or cancelled loader leaves the status as it was; the caller turns a cancel
            // into CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.isBusy()) {
                // nothing to read yet
            } else {
                long age = now - playlistLoader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // the playlist has expired
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // call the callback
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Success returns early; a null playlist, a null or empty filename, or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now holds this saver, and onDestroy skips cancelling it while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private static String getLoadedBroadcastName() {
        return "com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    }

    private static String getNotLoadedBroadcastName() {
        return "com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    }

    private static String getExpandedBroadcastName() {
        return "com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    }

    private static String getSavedBroadcastName() {
        return "com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    }

    private static String getErrorBroadcastName() {
        return "com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager.broadcast.ERROR";
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(getSavedBroadcastName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(getFilenameExtra(), filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The current status name is always included; the filename and id are added only when
     * non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(getErrorBroadcastName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(getStatusBroadcastExtra(), status.name());

        if (filename != null)
            broadcast.putExtra(getFilenameExtra(), filename);

        if (playlistId != null)
            broadcast.putExtra(getPlaylistIdExtra(), playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

}
