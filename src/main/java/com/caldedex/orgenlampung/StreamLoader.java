package com.caldedex.orgenlampung;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Prepares a MediaPlayer on an item's URL without blocking the calling thread.
 */
public class StreamLoader {
    public interface LoadListener {
        void onLoaded(StreamResult result);

        void onStatus(String message, int status);
    }

    private final Context context;
    private final LoadListener listener;

    public StreamLoader(Context context, LoadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Ends with onLoaded: a prepared stream, or null after onStatus(message, -1) when the stream
     * cannot be played.
     */
    public void load(final AudioItem item) {
        final MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(mp -> listener.onLoaded(new StreamResult(mp)));
        player.setOnErrorListener((mp, what, extra) -> {
            fail(mp, item);
            return true;
        });
        try {
            player.setDataSource(item.url);
            player.prepareAsync();
        } catch (Exception e) {
            fail(player, item);
        }
    }

    private void fail(MediaPlayer player, AudioItem item) {
        player.release();
        listener.onStatus(context.getString(R.string.unable_to_play, item.title), -1);
        listener.onLoaded(null);
    }
}
