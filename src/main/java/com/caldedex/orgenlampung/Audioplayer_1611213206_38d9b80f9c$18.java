package com.caldedex.orgenlampung;

final class Audioplayer_1611213206_38d9b80f9c$18
  implements Runnable
{

  final Audioplayer_1611213206_38d9b80f9c this$0;
  final AudioItem val$item;

  Audioplayer_1611213206_38d9b80f9c$18( Audioplayer_1611213206_38d9b80f9c Audioplayer_1611213206_38d9b80f9c,  AudioItem AudioItem)
  {
    this$0 = Audioplayer_1611213206_38d9b80f9c;
    val$item = AudioItem;
  }

  @Override
  public final void run()
  {
    // Fills the same fields as the track-info callback but takes only title and url from the item;
    // the rest are blank.
    this$0.removeDialog(3);
    Audioplayer_1611213206_38d9b80f9c.access$5300(this$0);
    Audioplayer_1611213206_38d9b80f9c.access$5500(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoUrl = val$item.url;
    Audioplayer_1611213206_38d9b80f9c.access$5100(this$0);
    this$0.infoReady = true;
    this$0.showDialog(2);
  }
}
