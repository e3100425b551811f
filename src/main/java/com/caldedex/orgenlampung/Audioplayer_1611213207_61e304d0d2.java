package com.caldedex.orgenlampung;

import android.app.Activity;

// SKELETON: to be written (issue 7)
public class Audioplayer_1611213207_61e304d0d2 extends Activity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showTrackInfo;

    void onStreamLoaded(AudioItem item, StreamResult result) {
    }

    void stopTrackInfoLookup() {
    }

    void updateTrackInfo() {
    }

    void prepareTrackInfoDialog() {
    }
}
