/*
 * An IntentService that, one intent at a time on its worker thread, loads a saved playlist,
 * expands the current playlist from string-array resources, or saves the current playlist. Every
 * step records a PlaylistStatus both in a volatile field and, through a synchronous commit, in
 * private SharedPreferences under "STATUS", so other components can poll it with the static
 * isLoading, isSaving and isExpanding helpers. Outcomes go out as local broadcasts that carry the
 * filename, the playlist id or the status name. The loaded or expanded playlist is kept in a
 * static field shared across the process. A CANCEL intent is caught in onStartCommand before it is
 * queued; the worker checks the flag it sets after loading and before expanding.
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

public class Audioplayer_1611213198_baa9a254f7_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so a status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so it is
     * volatile. Nothing here clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
  /**
   * Replaced on each load or save. onDestroy and onStartCommand read it from another thread to
   * cancel work.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so a playlist loaded by one service instance is still available to a later instance
   * after this one is destroyed.
   */
  private static Playlist currentPlaylist;

    /**
     * Builds a LOAD intent addressed to this service. The extra overrides the one-day default that
     * onHandleIntent applies when no age is given.
     */
    static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.action.LOAD", null, context, Audioplayer_1611213198_baa9a254f7_PlaylistManager.class);
    intent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.FILENAME", filename);
    // a maximum age of 0 accepts any saved copy
    intent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
    }

  /**
   * Returns null on a stale, missing or unreadable file and sets the matching status. If the
   * loader ends cancelled or busy, it also returns null but leaves the status the caller set,
   * LOADING. Example: with maxAgeMillis of 86,400,000 and a saved timestamp 90,000,000 ms before
   * now, age exceeds the limit, the status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    try {

        // Captured before load, so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isBusy()) {
            long age = now - loader.timestamp;
            // A negative age, meaning a timestamp later than now, is also treated as stale, but
            // only when a positive limit is set.
            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          }
          else {

          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          // The audio service is told here, before onHandleIntent checks for cancellation.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    }
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Reads the persisted status and returns UNKNOWN when the key is absent. valueOf throws on a
   * name that is not a PlaylistStatus constant; putStatus only ever writes constant names.
   */
  static PlaylistStatus loadStatus
    (ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(name);
    }
    return result;
  }

  /**
   * Matches the start of the action and broadcast names. It does not match the extra keys, which
   * use the shorter "com.caldedex.orgenlampung.PlaylistManager.extra." prefix.
   */
  public static String getPrefix() {
    return "com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.";
  }

    public Audioplayer_1611213198_baa9a254f7_PlaylistManager() {
        // The name is given to the service's worker thread.
        super("Audioplayer_1611213198_baa9a254f7_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

    /**
     * A null playlist, or a null or empty filename, sets ERROR_SAVING and broadcasts an error
     * without writing anything.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    else {
        setStatus(PlaylistStatus.SAVING);
      // Replacing the loader lets onDestroy see the saving loader. The SAVING status keeps
      // onDestroy from cancelling it.
      loader = new Playlist.PlaylistLoader(playlist);
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

    /**
     * The field and the preferences are updated together. commit blocks the worker until the value
     * is stored, so the static status helpers see it at once.
     */
    private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
    }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs =
      getSharedPreferences("com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
            editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

    /**
     * The STATUS extra always comes from the current field. The filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
        intent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
        intent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
    return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = loadStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = loadStatus(contextWrapper);
    // EXPANDING also counts as saving, so during an expansion both isLoading and isSaving return
    // true.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

  @Override
    public void onCreate() {
    super.onCreate();
    // Set here before any intent is handled; every broadcast in this class relies on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

  @Override
  public void onDestroy() {
    // A pending or running loader is cancelled unless a save is in progress, so a save is not
    // abandoned midway.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

    @Override
    protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.caldedex.orgenlampung.PlaylistManager.extra.FILENAME");
        // Used only when the intent lacks the extra; intents from createLoadIntent always carry 0.
        final long MAX_AGE = 86400000L; // one day
        long maxAgeMillis = intent.getLongExtra("com.caldedex.orgenlampung.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE);
        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked after the load from three sources: the service flag, the
          // loader and the expander.
          if (cancelled
                  || ((loader != null) && loader.isCancelled())
                  || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          else {
            // A null playlist here means the status is STALE, NOT_FOUND or ERROR_LOADING. It can
            // also still be LOADING if the loader was busy. That status goes out in the broadcast.
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is set before the broadcast, so receivers that call
              // getCurrentPlaylist see the new one.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.caldedex.orgenlampung.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
        else {
          // A null or empty filename fails immediately without touching the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist basePlaylist = getCurrentPlaylist();
        if (basePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else {
          String basePlaylistId = basePlaylist.id;

          // All four resource ids must be supplied; a missing extra yields 0, which is not a valid
          // resource id for getStringArray.
          int filesResId = intent.getIntExtra("com.caldedex.orgenlampung.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.caldedex.orgenlampung.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId =
            intent.getIntExtra("com.caldedex.orgenlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId =
            intent.getIntExtra("com.caldedex.orgenlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.caldedex.orgenlampung.PlaylistManager.extra.FILENAME");
          // A null filename passes this test because "".equals(null) is false. savePlaylist then
          // rejects it with ERROR_SAVING.
          boolean save = !"".equals(filename) &&
            intent.getBooleanExtra("com.caldedex.orgenlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist fullPlaylist = null;

          // The service flag is checked only before expanding. Cancellation during the build is
          // caught through the expander below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
              String files[] = res.getStringArray(filesResId);
              String titles[] = res.getStringArray(titlesResId);
              String descriptions[] = res.getStringArray(descriptionsResId);
              String trackTypeNames[] = res.getStringArray(trackTypesResId);
              expander.source = basePlaylist.source;
              expander.image = basePlaylist.image;
              expander.description = basePlaylist.description;
              expander.category = basePlaylist.category;
              fullPlaylist = expander
                  .setTracks(files, titles, descriptions, trackTypeNames).build();
            }
          }

            if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
          else if (fullPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // The audio service is told before the current playlist is replaced and the broadcast
            // is sent.
            AudioService.onPlaylistExpanded(fullPlaylist);
            Intent broadcastIntent = new Intent();
            broadcastIntent
                    .setAction("com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(fullPlaylist);
            broadcastIntent.putExtra(
                "com.caldedex.orgenlampung.PlaylistManager.extra.PLAYLIST_ID", fullPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Saving runs after the broadcast, so the status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(fullPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        }
      }
      else if ("com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist was last loaded or expanded; savePlaylist handles a null one.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.caldedex.orgenlampung.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
    }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as each intent arrives, so a CANCEL takes effect while the
    // worker is still busy with an earlier intent. stopSelf() without a start id stops the service
    // regardless of queued intents, which leads to onDestroy.
    if ((intent != null) && "com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued here and reaches onHandleIntent, which does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
