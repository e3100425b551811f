package com.caldedex.orgenlampung;

/**
 * Receives the result of a track info lookup; null when the stream gave none.
 */
public interface ResultCallback {
    void onResult(TrackInfo trackInfo);
}
