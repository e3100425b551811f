/*
 * Shows the saved playlist's tracks in a list, plays a tapped track and shows a long-pressed
 * track's metadata in a dialog. onCreate registers for the playlist manager's broadcasts before
 * asking it to load the "playlist" file. If nothing is loaded, the playlist is built from resource
 * arrays and saved. A loaded or expanded playlist fills the list. Tapping a track hands it to
 * StreamLoader, and onStreamLoaded starts it only if it is still the last tapped track. A long
 * press runs a metadata lookup off the main thread, with a progress dialog and a timeout that
 * shares the lookup's state and is stopped with it.
 */
package com.caldedex.orgenlampung;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player: lists the playlist's tracks, plays a tapped one and shows a long-pressed one's info.
 */
public class Audioplayer_1611213207_61e304d0d2 extends Activity {
    private static final String PLAYLIST_FILE = "playlist";
    /**
     * Milliseconds to wait for metadata: 10000 is 10 seconds.
     */
    static final long TRACK_INFO_TIMEOUT = 10000;

    /**
     * Prefix of the manager's action and broadcast names. Its broadcasts end in
     * "broadcast.PLAYLIST_LOADED" and similar suffixes.
     */
    private static final String MANAGER = Audioplayer_1611213207_61e304d0d2_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.caldedex.orgenlampung.PlaylistManager.extra.";

    /**
     * Package-private: errorMessage is shown by onStreamLoaded when a stream fails, and the info
     * fields are joined into the dialog text by updateTrackInfo.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showTrackInfo;
    MediaPlayer player;

    /**
     * Compared by reference in onStreamLoaded, so only the most recent tap wins.
     */
    private AudioItem lastTapped;
    private String trackInfoText;
    private TrackInfoLookup lookup;
    /**
     * removeCallbacksAndMessages(null) clears everything posted here, so this handler must carry
     * only the track-info timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * Given the filter below, any action other than PLAYLIST_NOT_LOADED is PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and both show the list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView view = findViewById(R.id.tracks);
        view.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        view.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        // the manager's broadcasts carry this category
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // The load starts only after the receiver is registered, so its answer cannot arrive
        // unheard.
        startService(Audioplayer_1611213207_61e304d0d2_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so the manager's later broadcasts no longer reach a finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        stopTrackInfoLookup();
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    // Nothing saved yet: the sample playlist from the resources is expanded and saved for the next start.
    private void expandPlaylist() {
        // The current playlist is set before expansion starts, giving it the id and title from the
        // resources.
        Audioplayer_1611213207_61e304d0d2_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audioplayer_1611213207_61e304d0d2_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILE, so the next start
        // finds it there.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        Playlist playing = AudioService.getPlaylist();
        // The title is left unchanged when no playlist has been loaded or expanded yet.
        if (playing != null) {
            setTitle(playing.title);
        }
        // The tracks are copied into the activity's own list, which is the only list the adapter
        // reads.
        tracks.clear();
        tracks.addAll(Audioplayer_1611213207_61e304d0d2_PlaylistManager.getCurrentPlaylist().tracks);
        adapter.notifyDataSetChanged();
    }

    private void play(AudioItem item) {
        lastTapped = item;
        // Each tap starts its own stream load, and earlier loads are not stopped. onStreamLoaded
        // sorts out which one plays.
        new StreamLoader(this, new TrackLoadListener(this, item)).load(item);
    }

    // A null result means the stream failed; the listener has left its message in errorMessage.
    // Only the last tapped track starts: a stream for an earlier tap, or one after onDestroy, is released.
    void onStreamLoaded(AudioItem item, StreamResult result) {
        if (result == null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        // For example, tapping A and then B before A is ready releases A's player when it arrives,
        // so only B plays.
        if (item != lastTapped || isDestroyed()) {
            result.mediaPlayer.release();
            return;
        }
        // The previous player is released before it is replaced, so only one track plays at a
        // time.
        if (player != null) {
            player.release();
        }
        player = result.mediaPlayer;
        player.start();
    }

    // Dialog 2 shows the stream's metadata, or the item's own info when none comes in time.
    private void lookUpTrackInfo(AudioItem item) {
        // Any earlier lookup and its pending timeout are dropped first, so only one lookup is ever
        // live.
        stopTrackInfoLookup();
        // Dialog 3 is the progress dialog that onCreateDialog builds.
        showDialog(3);
        // If the lookup has not finished within TRACK_INFO_TIMEOUT, TrackInfoRunnable runs for
        // this item.
        handler.postDelayed(new TrackInfoRunnable(this, item), TRACK_INFO_TIMEOUT);
        lookup = new TrackInfoLookup(item);
        lookup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void stopTrackInfoLookup() {
        handler.removeCallbacksAndMessages(null);
        if (lookup != null) {
            // Cancelling with false lets doInBackground run on, but AsyncTask then skips
            // onPostExecute, so its result is dropped.
            lookup.cancel(false);
            lookup = null;
        }
    }

    void updateTrackInfo() {
        // The six values fill the format string in this order: title, artist, album, genre,
        // comment, description.
        trackInfoText = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    void prepareTrackInfoDialog() {
        // Dialogs are cached by id, so removing dialog 2 makes the next showDialog(2) call
        // onCreateDialog again with the current trackInfoText.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // When showTrackInfo is false, id 2 falls through to the default, which creates no dialog.
        if (id == 2 && showTrackInfo) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            // Listeners are set again on every bind, so a recycled row acts on the track it now
            // shows.
            view.setOnClickListener(v -> play(item));
            view.setOnLongClickListener(v -> {
                lookUpTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    // Reads artist, album and genre from the stream off the main thread.
    private final class TrackInfoLookup extends AsyncTask<Void, Void, TrackInfo> {
        private final AudioItem item;
        private boolean failed;

        TrackInfoLookup(AudioItem item) {
            this.item = item;
        }

        @Override
        protected TrackInfo doInBackground(Void... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                try {
                    // An empty header map is passed with the URL.
                    retriever.setDataSource(item.url, new HashMap<String, String>());
                    TrackInfo info = new TrackInfo();
                    info.artist = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.genre = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                    return info;
                } finally {
                    // The retriever is released both when reading succeeds and when it throws.
                    retriever.release();
                }
            } catch (Exception e) {
                failed = true;
                return null;
            }
        }

        // Not called once cancelled, so a late result is dropped.
        @Override
        protected void onPostExecute(TrackInfo info) {
            // On failure the timeout is removed before the failure notice runs, so the timeout
            // cannot fire afterwards.
            if (failed) {
                stopTrackInfoLookup();
                new UnableToGetTrackInfoRunnable(Audioplayer_1611213207_61e304d0d2.this).run();
            } else {
                new TrackInfoCallback(Audioplayer_1611213207_61e304d0d2.this, item).onResult(info);
            }
        }
    }

    /**
     * A missing metadata value becomes "", so the formatted text never has gaps.
     */
    private static String metadata(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
