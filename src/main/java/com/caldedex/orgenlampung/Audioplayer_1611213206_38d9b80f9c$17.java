package com.caldedex.orgenlampung;

final class Audioplayer_1611213206_38d9b80f9c$17
  implements ResultCallback
{

  final Audioplayer_1611213207_61e304d0d2 this$0;
  final AudioItem val$item;

  Audioplayer_1611213206_38d9b80f9c$17( Audioplayer_1611213207_61e304d0d2 Audioplayer_1611213206_38d9b80f9c,  AudioItem AudioItem)
  {
    this$0 = Audioplayer_1611213206_38d9b80f9c;
    val$item = AudioItem;
  }

  @Override
  public final void onResult( TrackInfo TrackInfo)
  {
    // Removes dialog 3 before showing dialog 2, so the two are never shown together.
    this$0.removeDialog(3);
    this$0.stopTrackInfoLookup();
    this$0.infoTitle = val$item.title;
    // A null result leaves artist, album and genre as empty strings rather than null.
    if (TrackInfo != null)
    {
      this$0.infoArtist = TrackInfo.artist;
      this$0.infoAlbum = TrackInfo.album;
      this$0.infoGenre = TrackInfo.genre;
    } else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    this$0.updateTrackInfo();
    // showTrackInfo is set before showDialog(2), so the dialog is built from the filled fields.
    this$0.showTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
