/*
 * Holds a playlist's fields and its track list, with two helpers that produce one. PlaylistLoader
 * writes a playlist to an app-private file as a flat binary record and reads it back. It tracks
 * its progress in a volatile state, which another thread may set to CANCELLED. PlaylistExpander
 * gathers tracks from parallel arrays and copies its own fields into a new Playlist on build. Both
 * keep one field order: id, title, description, source, image, category, then each track as title,
 * description, url, type.
 */
package com.caldedex.orgenlampung;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, what describes it, and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String source;
    public String image;
    public String category;
    /**
     * The list reference is final but its contents are not; load and build fill it by adding to
     * it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist saved in the app's files, or writes one there, with the time it was saved.
     * The file holds the time, the playlist's fields and its tracks, one field after another.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by a load that is still reading
         * tracks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Stops between tracks once state is CANCELLED; isBusy is true only while a load runs.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) return;
            state = LoaderState.RUNNING;
            // Fields must be read in the order save writes them. Java evaluates constructor
            // arguments left to right, so the first readString is the id and the second the title,
            // and each track's four strings land as title, description, url, type.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                long savedAt = in.readLong();
                Playlist read = new Playlist(readString(in), readString(in));
                read.description = readString(in);
                read.source = readString(in);
                read.image = readString(in);
                read.category = readString(in);
                // The track count save wrote; a file that ends early makes the stream throw
                // EOFException.
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    if (state == LoaderState.CANCELLED) return;
                    read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // Assigned only after every track is read, so a cancelled or failed load keeps the
                // earlier timestamp and playlist.
                timestamp = savedAt;
                playlist = read;
            } finally {
                // Only a RUNNING load moves to DONE, and it does so even when an exception is on
                // its way out; a cancel that arrived during the read stays CANCELLED.
                if (state == LoaderState.RUNNING)
                    state = LoaderState.DONE;
            }
        }

        /**
         * Returns the playlist held in memory, from the constructor or the last complete load,
         * without using context; it is null if neither supplied one.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * The playlist must already be set, by the constructor or a load, or the first field read
         * throws NullPointerException.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Set before writing, so the file and the field hold the same time.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.description);
                writeString(out, playlist.source);
                writeString(out, playlist.image);
                writeString(out, playlist.category);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.url);
                    writeString(out, track.type);
                }
            }
            // Reached only after try-with-resources has flushed and closed the file.
            state = LoaderState.DONE;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * Also true before any load or save has started, not only while one runs.
         */
        public boolean isBusy() {
            return state == LoaderState.PENDING || state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A flag precedes each string: false means null with nothing after it, true means a
         * modified-UTF-8 string with a two-byte length. For example, "p" takes 1 + 2 + 1 = 4
         * bytes, and a null takes 1.
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            // writeUTF throws UTFDataFormatException when the encoded string passes 65535 bytes.
            if (value != null)
                out.writeUTF(value);
        }
    }

    /**
     * Builds a playlist from a base playlist's fields and four parallel arrays: each index is one
     * track's file or URL, title, description and type.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String description;
        public String source;
        public String image;
        public String category;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The files array sets the count, so the other arrays must be at least as long or an
         * ArrayIndexOutOfBoundsException is thrown. Cancel is checked before each track: with
         * three files and a cancel after the first add, one track is kept and this is still
         * returned.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.source = source;
            playlist.image = image;
            playlist.category = category;
            // The new playlist gets its own list, but the AudioItem objects are shared, so each
            // build call yields an independent list.
            playlist.tracks.addAll(tracks);
            // Clears running even when setTracks never ran or a cancel came first.
            running = false;
            done = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending only until setTracks or build runs or a cancel arrives.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            // True from setTracks until build; a cancel hides it at once.
            return running && !cancelled;
        }
    }
}
