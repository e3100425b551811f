/*
 * Takes the result of a track-info lookup for one AudioItem, fills the player's info fields from
 * it, and shows dialog 2.
 */
package com.caldedex.orgenlampung;

final class TrackInfoCallback
    implements ResultCallback
{

    final Audioplayer_1611213207_61e304d0d2 audioplayer;
    final AudioItem audioItem;

    TrackInfoCallback(final Audioplayer_1611213207_61e304d0d2 audioplayer, final AudioItem audioItem)
    {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed and the lookup stopped before any field is set. Title and description
     * always come from the AudioItem, the comment is always cleared, and a null result blanks
     * artist, album and genre.
     */
    @Override
    public final void onResult(final TrackInfo trackInfo)
    {
        audioplayer.removeDialog(3);
        audioplayer.stopTrackInfoLookup();
        audioplayer.infoTitle = audioItem.title;
        if (trackInfo != null)
        {
            audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoGenre = trackInfo.genre;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoDescription = audioItem.description;
        audioplayer.updateTrackInfo();
        audioplayer.showTrackInfo = true;
        // Here prepareTrackInfoDialog follows the field updates, just before dialog 2 opens.
        audioplayer.prepareTrackInfoDialog();
        audioplayer.showDialog(2);
    }
}
