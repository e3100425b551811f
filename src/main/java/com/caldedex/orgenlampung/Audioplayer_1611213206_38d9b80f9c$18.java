package com.caldedex.orgenlampung;

final class Audioplayer_1611213206_38d9b80f9c$18
  implements Runnable
{

  final Audioplayer_1611213207_61e304d0d2 player;
  final AudioItem item;

  Audioplayer_1611213206_38d9b80f9c$18(Audioplayer_1611213207_61e304d0d2 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fills the same fields as the track-info callback but takes only title and description from the item;
    // the rest are blank.
    player.removeDialog(3);
    player.stopTrackInfoLookup();
    player.prepareTrackInfoDialog();
    player.infoTitle = item.title;
    player.infoArtist = "";
    player.infoAlbum = "";
    player.infoGenre = "";
    player.infoComment = "";
    player.infoDescription = item.description;
    player.updateTrackInfo();
    player.showTrackInfo = true;
    player.showDialog(2);
  }
}
