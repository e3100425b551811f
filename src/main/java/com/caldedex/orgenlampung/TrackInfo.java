package com.caldedex.orgenlampung;

/**
 * The metadata a stream gives for a track.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String genre = "";
}
