/*
 * Exercises four playlist manager IntentServices under Robolectric by building a service, feeding
 * it action intents, draining its worker and main loopers, then checking the local broadcasts, the
 * manager's static current playlist, its stored status and the saved file. One receiver,
 * registered in setUp, collects every broadcast from all four managers in arrival order. Actions
 * and broadcasts are per-manager strings, a prefix plus "action." or "broadcast." plus a name,
 * while extras use one key prefix shared by all managers. Static current playlists are cleared
 * before each test, and AudioService's playlist is expected to follow whichever manager last
 * loaded or expanded.
 */
package com.caldedex.orgenlampung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix across all four managers; only action and broadcast names
     * carry a per-manager prefix.
     */
    private static final String EXTRA = "com.caldedex.orgenlampung.PlaylistManager.extra.";
    private static final String PREFIX = "com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager.";
    /**
     * The application context is used for saved playlist files, shared preferences and local
     * broadcasts alike.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds broadcasts in arrival order; last() reads the newest, and cancelThenExpand clears the
     * list to count one manager's output.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Current playlists are static, so each is reset here to keep one test's playlist from
        // reaching the next.
        Audioplayer_1611213207_61e304d0d2_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1611213206_898fcbaa4a_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1611213206_38d9b80f9c_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1611213198_baa9a254f7_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Four prefixes times five names gives twenty actions, so one receiver sees every
        // manager's results.
        for (String prefix : new String[] {PREFIX, "com.caldedex.orgenlampung.Audioplayer_1611213206_898fcbaa4a.PlaylistManager.",
                "com.caldedex.orgenlampung.Audioplayer_1611213206_38d9b80f9c.PlaylistManager.", "com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager."})
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix + "broadcast." + name);
        // A filter rejects an intent that carries a category the filter lacks, so broadcasts sent
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service as Android does and waits until its worker has handled every intent. */
    private static <T extends IntentService> void start(ServiceController<T> service, Intent... intents) {
        // startCommand hands each intent to IntentService.onStartCommand, which queues it for the
        // worker in the order given here.
        for (Intent intent : intents)
            service.withIntent(intent).startCommand(0, 1);
        // mServiceLooper is IntentService's private worker looper; idling it runs the queued
        // onHandleIntent calls one after another.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        // Local broadcasts are delivered on the main looper, so it must be idled after the worker
        // has sent them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an explicit intent aimed at the manager class; a null filename leaves the extra out,
     * which is how the unnamed-file error case is produced.
     */
    private static Intent intent(String prefix, Class<?> manager, String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Points the expand at the playlist resource arrays and asks for a save afterwards, so one
     * intent yields an expanded broadcast followed by a saved one.
     */
    private static Intent expand(String prefix, Class<?> manager, String filename) {
        return intent(prefix, manager, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * With no broadcasts this throws IndexOutOfBoundsException, failing the test instead of
     * comparing against null.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * create() runs onCreate, which sets up the worker looper that start() reads by reflection.
     */
    private ServiceController<Audioplayer_1611213207_61e304d0d2_PlaylistManager> manager() {
        return Robolectric.buildService(Audioplayer_1611213207_61e304d0d2_PlaylistManager.class).create();
    }

    /**
     * Id "base" and title "Base" are checked after save and load; description "songs" is checked
     * to survive both load and expand.
     */
    private static Playlist base() {
        Playlist playlist = new Playlist("base", "Base");
        playlist.description = "songs";
        return playlist;
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        Playlist saved = base();
        saved.tracks.add(new AudioItem("One", "First", "https://example.com/audio/one.mp3", "audio/mpeg"));
        new Playlist.PlaylistLoader(saved).save(app, "list");

        start(manager(), Audioplayer_1611213207_61e304d0d2_PlaylistManager.createLoadIntent(app, "list"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1611213207_61e304d0d2_PlaylistManager.getStatus(app));
        Playlist loaded = Audioplayer_1611213207_61e304d0d2_PlaylistManager.getCurrentPlaylist();
        assertEquals("Base", loaded.title);
        assertEquals("songs", loaded.description);
        assertEquals("https://example.com/audio/one.mp3", loaded.tracks.get(0).url);
        // The load is expected to hand AudioService the same playlist object the manager keeps.
        assertEquals(loaded, AudioService.getPlaylist());
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        new Playlist.PlaylistLoader(base()).save(app, "old");
        // After 20 ms of sleep, a 5 ms maximum age makes the saved file too old, so the load ends
        // as STALE rather than FRESH.
        Thread.sleep(20);
        start(manager(), intent(PREFIX, Audioplayer_1611213207_61e304d0d2_PlaylistManager.class, "LOAD", "old")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        // No file named "missing" exists, so the load reports NOT_FOUND through
        // PLAYLIST_NOT_LOADED rather than ERROR.
        start(manager(), Audioplayer_1611213207_61e304d0d2_PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        // With no filename the result is an ERROR broadcast instead, and the current playlist
        // stays null.
        start(manager(), intent(PREFIX, Audioplayer_1611213207_61e304d0d2_PlaylistManager.class, "LOAD", null));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertNull(Audioplayer_1611213207_61e304d0d2_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsFromResourcesAndSavesForTheNextLoad() {
        Audioplayer_1611213207_61e304d0d2_PlaylistManager.setCurrentPlaylist(base());

        start(manager(), expand(PREFIX, Audioplayer_1611213207_61e304d0d2_PlaylistManager.class, "list"));

        // The first broadcast is the expansion and the last the save, so both steps ran in that
        // order.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        Playlist expanded = Audioplayer_1611213207_61e304d0d2_PlaylistManager.getCurrentPlaylist();
        // Three tracks come from the resource arrays; the base playlist's own fields such as its
        // description are kept.
        assertEquals(3, expanded.tracks.size());
        assertEquals(expanded, AudioService.getPlaylist());
        assertEquals("Sample Song Two", expanded.tracks.get(1).title);
        assertEquals("songs", expanded.description);

        // Clearing the current playlist before loading "list" shows the expand really wrote the
        // file, track descriptions included.
        Audioplayer_1611213207_61e304d0d2_PlaylistManager.setCurrentPlaylist(null);
        start(manager(), Audioplayer_1611213207_61e304d0d2_PlaylistManager.createLoadIntent(app, "list"));
        assertEquals("The second sample track", Audioplayer_1611213207_61e304d0d2_PlaylistManager.getCurrentPlaylist().tracks.get(1).description);
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // setUp left the current playlist null, so expanding fails with ERROR_EXPANDING.
        start(manager(), expand(PREFIX, Audioplayer_1611213207_61e304d0d2_PlaylistManager.class, "list"));
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));

        start(manager(), intent(PREFIX, Audioplayer_1611213207_61e304d0d2_PlaylistManager.class, "SAVE", "list"));
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
        // A failed save must not leave a file behind.
        assertFalse(app.getFileStreamPath("list").exists());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        Audioplayer_1611213207_61e304d0d2_PlaylistManager.setCurrentPlaylist(base());

        start(manager(), intent(PREFIX, Audioplayer_1611213207_61e304d0d2_PlaylistManager.class, "SAVE", "list"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1611213207_61e304d0d2_PlaylistManager.getStatus(app));
        // A fresh loader reads the file back, checking the save independently of the manager's
        // static state.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list");
        assertEquals("base", loader.getPlaylist(app).id);
    }

    @Test
    public void cancelBeforeWorkEndsTheLoadAsCancelled() throws Exception {
        new Playlist.PlaylistLoader(base()).save(app, "list");

        // CANCEL is queued before LOAD and the worker handles them in that order, so the load ends
        // as CANCELLED_LOADING with no playlist set.
        start(manager(), intent(PREFIX, Audioplayer_1611213207_61e304d0d2_PlaylistManager.class, "CANCEL", null),
                Audioplayer_1611213207_61e304d0d2_PlaylistManager.createLoadIntent(app, "list"));

        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertNull(Audioplayer_1611213207_61e304d0d2_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelBeforeAnExpandEndsItOnceAsCancelledInEachManager() {
        // Each manager gets a current playlist so its expand would otherwise succeed; any failure
        // comes only from the cancel.
        Audioplayer_1611213207_61e304d0d2_PlaylistManager.setCurrentPlaylist(base());
        Audioplayer_1611213206_898fcbaa4a_PlaylistManager.setCurrentPlaylist(base());
        Audioplayer_1611213206_38d9b80f9c_PlaylistManager.setCurrentPlaylist(base());
        Audioplayer_1611213198_baa9a254f7_PlaylistManager.setCurrentPlaylist(base());
        cancelThenExpand(Audioplayer_1611213207_61e304d0d2_PlaylistManager.class);
        cancelThenExpand(Audioplayer_1611213206_898fcbaa4a_PlaylistManager.class);
        cancelThenExpand(Audioplayer_1611213206_38d9b80f9c_PlaylistManager.class);
        cancelThenExpand(Audioplayer_1611213198_baa9a254f7_PlaylistManager.class);
    }

    private <T extends IntentService> void cancelThenExpand(Class<T> manager) {
        // Turns a class name such as
        // com.caldedex.orgenlampung.Audioplayer_1611213206_898fcbaa4a_PlaylistManager into
        // com.caldedex.orgenlampung.Audioplayer_1611213206_898fcbaa4a.PlaylistManager., the
        // matching action prefix.
        String prefix = manager.getName().replace("_PlaylistManager", ".PlaylistManager.");
        broadcasts.clear();
        start(Robolectric.buildService(manager).create(), intent(prefix, manager, "CANCEL", null), expand(prefix, manager, "list"));
        // A count of one means neither the cancel itself nor the requested save sends a further
        // broadcast.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandingCountsAsLoadingAndSaving() {
        // The preferences file is named after the manager's prefix without its trailing dot;
        // commit() writes synchronously, so the static checks below read the new value at once.
        app.getSharedPreferences("com.caldedex.orgenlampung.Audioplayer_1611213207_61e304d0d2.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // An EXPANDING status is expected to count as loading, saving and expanding all at once.
        assertTrue(Audioplayer_1611213207_61e304d0d2_PlaylistManager.isLoading(app));
        assertTrue(Audioplayer_1611213207_61e304d0d2_PlaylistManager.isSaving(app));
        assertTrue(Audioplayer_1611213207_61e304d0d2_PlaylistManager.isExpanding(app));
    }

    @Test
    public void otherManagersExpandSaveAndLoad() {
        // The other three managers expose the same behaviour under different method names
        // (readStatus, loadIntent, getPrefsName, loadStatus); each one does an expand-then-load
        // round trip through its own file.
        String prefix = "com.caldedex.orgenlampung.Audioplayer_1611213206_898fcbaa4a.PlaylistManager.";
        Audioplayer_1611213206_898fcbaa4a_PlaylistManager.setCurrentPlaylist(base());
        start(Robolectric.buildService(Audioplayer_1611213206_898fcbaa4a_PlaylistManager.class).create(),
                expand(prefix, Audioplayer_1611213206_898fcbaa4a_PlaylistManager.class, "a"));
        // AudioService's playlist is shared, so after this manager's expand it must hold the three
        // expanded tracks.
        assertEquals(3, AudioService.getPlaylist().tracks.size());
        Audioplayer_1611213206_898fcbaa4a_PlaylistManager.setCurrentPlaylist(null);
        start(Robolectric.buildService(Audioplayer_1611213206_898fcbaa4a_PlaylistManager.class).create(),
                Audioplayer_1611213206_898fcbaa4a_PlaylistManager.createLoadIntent(app, "a"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1611213206_898fcbaa4a_PlaylistManager.readStatus(app));
        assertEquals(3, Audioplayer_1611213206_898fcbaa4a_PlaylistManager.getCurrentPlaylist().tracks.size());

        prefix = "com.caldedex.orgenlampung.Audioplayer_1611213206_38d9b80f9c.PlaylistManager.";
        Audioplayer_1611213206_38d9b80f9c_PlaylistManager.setCurrentPlaylist(base());
        start(Robolectric.buildService(Audioplayer_1611213206_38d9b80f9c_PlaylistManager.class).create(),
                expand(prefix, Audioplayer_1611213206_38d9b80f9c_PlaylistManager.class, "b"));
        assertEquals(3, AudioService.getPlaylist().tracks.size());
        Audioplayer_1611213206_38d9b80f9c_PlaylistManager.setCurrentPlaylist(null);
        start(Robolectric.buildService(Audioplayer_1611213206_38d9b80f9c_PlaylistManager.class).create(),
                Audioplayer_1611213206_38d9b80f9c_PlaylistManager.loadIntent(app, "b"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1611213206_38d9b80f9c_PlaylistManager.readStatus(app));
        // Mode 0 is MODE_PRIVATE; the status is expected to be stored as the string "FRESH" under
        // the key "STATUS".
        assertEquals("FRESH", app.getSharedPreferences(Audioplayer_1611213206_38d9b80f9c_PlaylistManager.getPrefsName(), 0).getString("STATUS", null));
        assertEquals(3, Audioplayer_1611213206_38d9b80f9c_PlaylistManager.getCurrentPlaylist().tracks.size());

        prefix = "com.caldedex.orgenlampung.Audioplayer_1611213198_baa9a254f7.PlaylistManager.";
        Audioplayer_1611213198_baa9a254f7_PlaylistManager.setCurrentPlaylist(base());
        start(Robolectric.buildService(Audioplayer_1611213198_baa9a254f7_PlaylistManager.class).create(),
                expand(prefix, Audioplayer_1611213198_baa9a254f7_PlaylistManager.class, "c"));
        assertEquals(3, AudioService.getPlaylist().tracks.size());
        Audioplayer_1611213198_baa9a254f7_PlaylistManager.setCurrentPlaylist(null);
        start(Robolectric.buildService(Audioplayer_1611213198_baa9a254f7_PlaylistManager.class).create(),
                Audioplayer_1611213198_baa9a254f7_PlaylistManager.createLoadIntent(app, "c"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1611213198_baa9a254f7_PlaylistManager.loadStatus(app));
        assertEquals(3, Audioplayer_1611213198_baa9a254f7_PlaylistManager.getCurrentPlaylist().tracks.size());
    }
}
