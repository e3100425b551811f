package com.caldedex.orgenlampung;

final class Audioplayer_1611213206_38d9b80f9c$17
  implements ResultCallback
{

  final Audioplayer_1611213206_38d9b80f9c this$0;
  final AudioItem val$item;

  Audioplayer_1611213206_38d9b80f9c$17( Audioplayer_1611213206_38d9b80f9c Audioplayer_1611213206_38d9b80f9c,  AudioItem AudioItem)
  {
    this$0 = Audioplayer_1611213206_38d9b80f9c;
    val$item = AudioItem;
  }

  @Override
  public final void onResult( TrackInfo TrackInfo)
  {
    // Removes dialog 3 before showing dialog 2, so the two are never shown together.
    this$0.removeDialog(3);
    Audioplayer_1611213206_38d9b80f9c.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (TrackInfo != null)
    {
      this$0.infoArtist = TrackInfo.artist;
      this$0.infoAlbum = TrackInfo.album;
      this$0.infoYear = TrackInfo.year;
    } else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoUrl = val$item.url;
    Audioplayer_1611213206_38d9b80f9c.access$5100(this$0);
    // infoReady is set before showDialog(2), so the dialog is built from the filled fields.
    this$0.infoReady = true;
    Audioplayer_1611213206_38d9b80f9c.access$5500(this$0);
    this$0.showDialog(2);
  }
}
