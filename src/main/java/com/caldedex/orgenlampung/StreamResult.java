package com.caldedex.orgenlampung;

import android.media.MediaPlayer;

/**
 * A loaded stream: a MediaPlayer prepared on the track's URL, ready to start.
 */
public class StreamResult {
    public final MediaPlayer mediaPlayer;

    public StreamResult(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }
}
