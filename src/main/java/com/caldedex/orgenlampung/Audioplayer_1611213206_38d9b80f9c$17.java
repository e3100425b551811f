package com.caldedex.orgenlampung;

final class Audioplayer_1611213206_38d9b80f9c$17
  implements ResultCallback
{

  final Audioplayer_1611213207_61e304d0d2 player;
  final AudioItem item;

  Audioplayer_1611213206_38d9b80f9c$17(Audioplayer_1611213207_61e304d0d2 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    // Removes dialog 3 before showing dialog 2, so the two are never shown together.
    player.removeDialog(3);
    player.stopTrackInfoLookup();
    player.infoTitle = item.title;
    // A null result leaves artist, album and genre as empty strings rather than null.
    if (trackInfo != null)
    {
      player.infoArtist = trackInfo.artist;
      player.infoAlbum = trackInfo.album;
      player.infoGenre = trackInfo.genre;
    } else
    {
      player.infoArtist = "";
      player.infoAlbum = "";
      player.infoGenre = "";
    }
    player.infoComment = "";
    player.infoDescription = item.description;
    player.updateTrackInfo();
    // showTrackInfo is set before showDialog(2), so the dialog is built from the filled fields.
    player.showTrackInfo = true;
    player.prepareTrackInfoDialog();
    player.showDialog(2);
  }
}
