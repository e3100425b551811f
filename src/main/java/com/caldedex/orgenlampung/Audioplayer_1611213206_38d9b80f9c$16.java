package com.caldedex.orgenlampung;

final class Audioplayer_1611213206_38d9b80f9c$16
  implements StreamLoader.LoadListener
{

  final Audioplayer_1611213207_61e304d0d2 this$0;
  final AudioItem val$item;

  /**
   * Bound to one item, so results and status messages are tied to the request that created it.
   */
  Audioplayer_1611213206_38d9b80f9c$16( Audioplayer_1611213207_61e304d0d2 Audioplayer_1611213206_38d9b80f9c,  AudioItem AudioItem)
  {
    this$0 = Audioplayer_1611213206_38d9b80f9c;
    val$item = AudioItem;
  }

  @Override
  public final void onLoaded( StreamResult StreamResult)
  {
    this$0.onStreamLoaded(val$item, StreamResult);
  }

  @Override
  public final void onStatus( String s, int i)
  {
    // Only status codes -3 and -1 keep their message in errorMessage; every other code is ignored.
    if (i == -3 || i == -1)
    {
      this$0.errorMessage = s;
    }
  }
}
