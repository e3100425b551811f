package com.caldedex.orgenlampung;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be written (issue 6)
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String source;
    public String image;
    public String category;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
        }

        public void load(Context context, String filename) throws IOException {
        }

        public Playlist getPlaylist(Context context) {
            return null;
        }

        public void save(Context context, String filename) throws IOException {
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isBusy() {
            return false;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    public static class PlaylistExpander {
        public String description;
        public String source;
        public String image;
        public String category;

        public PlaylistExpander(String id, String title) {
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        public Playlist build() {
            return null;
        }

        public void cancel() {
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isPending() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }
    }
}
