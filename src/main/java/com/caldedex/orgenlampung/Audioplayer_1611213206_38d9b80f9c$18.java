package com.caldedex.orgenlampung;

final class Audioplayer_1611213206_38d9b80f9c$18
  implements Runnable
{

  final Audioplayer_1611213207_61e304d0d2 this$0;
  final AudioItem val$item;

  Audioplayer_1611213206_38d9b80f9c$18( Audioplayer_1611213207_61e304d0d2 Audioplayer_1611213206_38d9b80f9c,  AudioItem AudioItem)
  {
    this$0 = Audioplayer_1611213206_38d9b80f9c;
    val$item = AudioItem;
  }

  @Override
  public final void run()
  {
    // Fills the same fields as the track-info callback but takes only title and description from the item;
    // the rest are blank.
    this$0.removeDialog(3);
    this$0.stopTrackInfoLookup();
    this$0.prepareTrackInfoDialog();
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    this$0.updateTrackInfo();
    this$0.showTrackInfo = true;
    this$0.showDialog(2);
  }
}
