package com.caldedex.orgenlampung;

/**
 * The playback side's notice of the playlist managers' work. It keeps the playlist that was last
 * loaded or expanded, which the player reads for the playlist it plays from.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
