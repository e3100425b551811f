package com.caldedex.orgenlampung;

/**
 * One track of a playlist: its title, description, the URL or file it plays from, and its type.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String url;
    public final String type;

    public AudioItem(String title, String description, String url, String type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }
}
