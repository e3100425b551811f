/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, genre
 * and comment left empty.
 */
package com.caldedex.orgenlampung;

final class TrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1611213207_61e304d0d2 audioplayer;
    final AudioItem audioItem;

    TrackInfoRunnable(final Audioplayer_1611213207_61e304d0d2 audioplayer, final AudioItem audioItem)
    {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        audioplayer.stopTrackInfoLookup();
        // Unlike in TrackInfoCallback, prepareTrackInfoDialog runs here before the info fields are
        // set.
        audioplayer.prepareTrackInfoDialog();
        audioplayer.infoTitle = audioItem.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = audioItem.description;
        audioplayer.updateTrackInfo();
        audioplayer.showTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
